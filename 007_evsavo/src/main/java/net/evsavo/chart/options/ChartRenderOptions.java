package net.evsavo.chart.options;

/**
 * Size, resolution and smoothing with which a chart is rendered.
 */
public class ChartRenderOptions {

    /** Width of the chart in twips. */
    public int widthTwips;

    /** Height of the chart in twips. */
    public int heightTwips;

    /** Resolution of the rendered bitmap in dots per inch. */
    public int dpi;

    /** Whether the chart is drawn anti-aliased. */
    public boolean antiAlias = true;
}
