package net.evsavo.chart;

import java.util.Locale;

import net.evsavo.chart.chartdirector.ChartDataSource;
import net.evsavo.chart.options.ChartRenderOptions;
import net.evsavo.document.DocHeader;
import net.evsavo.document.Theme;
import net.evsavo.format.IChartPart;
import net.evsavo.format.TemplateParseException;
import net.evsavo.tags.ChartTag;
import net.evsavo.tags.TagException;

/**
 * The plugin that renders the charts for the chart tags (ProcessReport.getChartProvider()).
 * A bitmapFormat of 10 renders SVG, 11 PDF (at 300 dpi), anything else PNG.
 */
public interface ChartProvider {

    /**
     * Create a chart that has no ChartML.
     */
    public ChartDataSource createChartUnsupported(ChartDataSet data, int width, int height, Locale locale, Theme theme, int dpi, int bitmapFormat);

    /**
     * Create a chart at the provider's default dpi.
     *
     * @return the datasource with the rendered chart (getStream() is the image).
     */
    public ChartDataSource createChart(IChartPart chartml, ChartDataSet data, int width, int height, Locale locale, Theme theme, int bitmapFormat, DocHeader docHdr) throws TemplateParseException;

    /**
     * Render a chart using the given render options.
     *
     * @return the datasource with the rendered chart (getStream() is the image).
     */
    public ChartDataSource renderChart(IChartPart chartml, ChartDataSet data, Locale locale, ChartRenderOptions renderOptions, int bitmapFormat, DocHeader docHdr) throws TemplateParseException;

    /**
     * Render a chart at the given size and dpi.
     *
     * @return the datasource with the rendered chart (getStream() is the image).
     */
    public ChartDataSource renderChartSized(IChartPart chartml, ChartDataSet data, int width, int height, Locale locale, Theme theme, int dpi, int bitmapFormat, DocHeader docHdr) throws TemplateParseException;

    /**
     * Information on this provider.
     */
    public ChartInfo createInfo();

    /**
     * The chart server command of the given name.
     */
    public ChartServer.ChartCommand createCommand(String command);

    /**
     * Handle the tag of the chart being rendered.
     */
    public void handleTag(ChartTag tag);

    /**
     * Check a chart tag when the data source reads it.
     *
     * @throws TagException if the tag cannot be rendered by this provider.
     */
    public void validateTag(ChartTag tag) throws TagException;

    /**
     * Release any resources.
     */
    public void close();
}
