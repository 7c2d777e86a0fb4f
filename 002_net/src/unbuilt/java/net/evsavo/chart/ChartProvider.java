package net.evsavo.chart;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import net.evsavo.document.pptTheme;
import net.evsavo.env.DataSourceException;
import net.evsavo.tags.ChartTag;
import net.evsavo.tags.GaugeTag;
import net.evsavo.tags.TagException;

/**
 * The plugin that generates the gauges and charts for the &lt;w:chart&gt; and &lt;w:function name="Gauge"&gt; tags.
 */
public interface ChartProvider  {

    /**
     * Create the gauge.
     *
     * @param data      the data to use to create the gauge.
     * @param tag       the gauge tag that initiated this drawing.
     * @param widthPts  The width of the gauge, in points (1/72 inch).
     * @param heightPts The height of the gauge, in points (1/72 inch).
     * @param locale    the Locale to use when we need to render as text or other locale type issues.
     * @param maxWidth  The maximum width, in points.
     * @param maxHeight The maximum height, in points.
     * @return the stream where the image is written.
     * @throws java.io.IOException if there is a fatal error
     * @throws net.evsavo.env.DataSourceException
     *                             if there is a fatal error 2
     */
    public abstract InputStream buildGauge(GaugeData data, GaugeTag tag, int widthPts, int heightPts, boolean ratio, Locale locale, int maxWidth, int maxHeight) throws IOException, DataSourceException;

    /**
     * A variant without maxWidth and maxHeight. Width and height are still in points, 1/72 inch,
     * as above.
     */
    public InputStream buildGauge(GaugeData data, GaugeTag tag, int widthPts, int heightPts, boolean ratio, Locale locale) throws IOException, DataSourceException;

    /**
     * Returns a StyleThumbnailSet, whose thumbnails all share one width and height.
     */
    public ChartImage.StyleThumbnailSet buildGaugeThumbnails(String imgSrc) throws TagException, DataSourceException, IOException;

    /**
     * Create the chart.
     *
     * @param data      the data to use to create the chart.
     * @param tag       the chart tag that initiated this drawing.
     * @param widthPts  The width of the chart, in points (1/72 inch).
     * @param heightPts The height of the chart, in points (1/72 inch).
     * @param locale    The locale this document is being created for (for date formatting, currency signs, etc.).
     * @param theme     The office theme (colors, etc) to use (if any).
     * @param maxWidth  The maximum width, in points.
     * @param maxHeight The maximum height, in points.
     * @return the stream where the image is written.
     * @throws java.io.IOException if there is a fatal error
     * @throws net.evsavo.env.DataSourceException
     *                             if there is a fatal error 2
     */
    public abstract InputStream buildChart(ChartDataSet data, ChartTag tag, int widthPts, int heightPts, Locale locale, pptTheme theme, int maxWidth, int maxHeight) throws IOException, DataSourceException;

    /**
     * A variant without maxWidth and maxHeight. theme may be null; ThemeColors.resolveColor then
     * falls back to fixed default colors.
     */
    public InputStream buildChart(ChartDataSet data, ChartTag tag, int widthPts, int heightPts, Locale locale, pptTheme theme) throws IOException, DataSourceException;

    public ChartRendering setupChartRendering() throws IOException, DataSourceException;

    /**
     * Chart counterpart of buildGaugeThumbnails, with the same result type and the same
     * exceptions.
     */
    public ChartImage.StyleThumbnailSet buildThumbnails(String imgSrc) throws TagException, DataSourceException, IOException;

    /**
     * Validate the tags when the target is a chart.
     * Throws an exception if there is a fatal error in the tags.
     *
     * @param tag the chart tag that initiated this drawing.
     * @throws net.evsavo.tags.TagException
     *          if error.
     */
    public abstract void validateTag(ChartTag tag) throws TagException;

    /**
     * Close this and all resources associate with it.
     */
    public void close();
}
