package net.evsavo.chart;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import net.evsavo.document.DocHeader;
import net.evsavo.document.Theme;
import net.evsavo.env.DataSourceException;
import net.evsavo.format.TemplateParseException;
import net.evsavo.format.DrawingReferences;
import net.evsavo.tags.ChartTag;
import net.evsavo.tags.GaugeTag;
import net.evsavo.tags.TagException;

/**
 * This is the interface of an external chart engine.
 *
 */
public interface ChartBuilder
{
    /**
     * Render a gauge chart.
     *
     * @param data                    The data for the chart.
     * @param gauge                   Teh template.
     * @param width                   Maxmum width of the image.
     * @param height                  Maxmum height of the image.
     * @param transparentFirst        If true, the first element of the list of colors is used as the background and made transparent.
     * @param locale                  The locale to use for this chart.
     * @param insideImgWidth          Inside cell width (no margins/padding) of the cell the image is being placed into.
     * @param insideImgHeight         Inside cell height (no margins/padding) of the cell the image is being placed into; same as imgWidth if no cell.
     * @return An input stream with the image.
     * @throws IOException            If we have an issue reading a resource (usually a file).
     * @throws DataSourceException    If we have an issue with the data source (InvalidSQL, connection id not found, etc).
     */
    public InputStream buildGauge(ChartAxisData data, GaugeTag gauge, int width, int height, boolean transparentFirst, Locale locale, int insideImgWidth, int insideImgHeight)
        throws IOException, DataSourceException;

    /**
     * Render a gauge chart.
     *
     * @param data                    The data for the chart.
     * @param gauge                   Teh template.
     * @param width                   Maxmum width of the image.
     * @param height                  Maxmum height of the image.
     * @param transparentFirst        If true, the first element of the list of colors is used as the background and made transparent.
     * @param locale                  The locale to use for this chart.
     * @return
     * @throws IOException            If we have an issue reading a resource (usually a file).
     * @throws DataSourceException    If we have an issue with the data source (InvalidSQL, connection id not found, etc).
     */
    public InputStream buildGauge(ChartAxisData data, GaugeTag gauge, int width, int height, boolean transparentFirst, Locale locale)
        throws IOException, DataSourceException;

    /**
     * Build the collection of thumbanils for the styles of this type of gauge built by this builder.
     *
     * @param uniqueName The name of this builder; this must be unique in the system.
     * @return collection of gauge style thumbnails, one for each style.
     * @throws TagException           There was a fatal error parsing/processing the tag.
     * @throws DataSourceException    If we have an issue with the data source (InvalidSQL, connection id not found, etc).
     * @throws IOException            If we have an issue reading a resource (usually a file).
     */
    public ThumbnailStyles.StyleThumbnailSet buildGaugeThumbnails(String uniqueName)
        throws TagException, DataSourceException, IOException;

    /**
     * Build the main/standard-type chart; pie, bar, line, etc.
     *
     * @param data                    The data for the chart.
     * @param width                   Maxmum width of the image.
     * @param height                  Maxmum height of the image.
     * @param locale                  The locale to use for this chart.
     * @param forceTheme              If not null, which theme it to be used (overriding what was set in the doc).
     * @param insideImgWidth          Inside cell width (no margins/padding) of the cell the image is being placed into.
     * @param insideImgHeight         Inside cell height (no margins/padding) of the cell the image is being placed into; same as imgWidth if no cell.
     * @return An input stream wtih the image.
     * @throws IOException            If we have an issue reading a resource (usually a file).
     * @throws DataSourceException    If we have an issue with the data source (InvalidSQL, connection id not found, etc).
     */
    public InputStream buildChart(ChartDataSet data, int width, int height,
                                    Locale locale, Theme forceTheme, int insideImgWidth, int insideImgHeight)
        throws IOException, DataSourceException;

    /**
     * Build the main/standard-type chart; pie, bar, line, etc.
     *
     * @param template                The template (template holds default chart info)
     * @param data                    The data for the chart.
     * @param width                   Maxmum width of the image.
     * @param height                  Maxmum height of the image.
     * @param locale                  The locale to use for this chart.
     * @param forceTheme              If not null, which theme it to be used (overriding what was set in the doc).
     * @param docHeader               Doc header.
     * @return An input stream wtih the image.
     * @throws IOException            If we have an issue reading a resource (usually a file).
     * @throws DataSourceException    If we have an issue with the data source (InvalidSQL, connection id not found, etc).
     * @throws TemplateParseException If there was an error parsing the template.
     */
    public InputStream buildChart(DrawingReferences template, ChartDataSet data, int width, int height,
                                    Locale locale, Theme forceTheme, DocHeader docHeader)
        throws IOException, DataSourceException, TemplateParseException;

    /**
     * Build the main/standard-type chart; pie, bar, line, etc.
     *
     * @param template                The template (template holds default chart info)
     * @param data                    The data for the chart.
     * @param width                   Maxmum width of the image.
     * @param height                  Maxmum height of the image.
     * @param locale                  The locale to use for this chart.
     * @param forceTheme              If not null, which theme it to be used (overriding what was set in the doc).
     * @param insideImgWidth          Inside cell width (no margins/padding) of the cell the image is being placed into.
     * @param insideImgHeight         Inside cell height (no margins/padding) of the cell the image is being placed into; same as imgWidth if no cell.
     * @param docHeader               Doc header.
     * @return
     * @throws TemplateParseException If there was an error parsing the template.
     */
    public InputStream buildChart(DrawingReferences template, ChartDataSet data, int width, int height,
                                    Locale locale, Theme forceTheme, int insideImgWidth, int insideImgHeight,
                                    DocHeader docHeader)
        throws TemplateParseException;

    /**
     * Build the collection of thumbanils for the styles of this type of chart built by this builder.
     *
     * @param uniqueName The name of this builder; this must be unique in the system.
     * @return collection of chart style thumbnails, one for each style.
     * @throws TagException           There was a fatal error parsing/processing the tag.
     * @throws DataSourceException    If we have an issue with the data source (InvalidSQL, connection id not found, etc).
     * @throws IOException            If we have an issue reading a resource (usually a file).
     */
    public ThumbnailStyles.StyleThumbnailSet buildThumbnails(String uniqueName)
        throws TagException, DataSourceException, IOException;

    /**
     * Validate the settings in this tag are valid; check for missing values, invalid values, etc..
     * @param tag                     The settings to check.
     * @throws TagException           The chart settings are invalid.
     */
    public void validateTag(ChartTag tag)
        throws TagException;

    /**
     * Setup to do bulk rendering (all charts in a document).
     * @return A renderer that can hold onto resources between renderings (data queryies, etc).
     * @throws IOException            If we have an issue reading a resource (usually a file).
     * @throws DataSourceException    If we have an issue with the data source (InvalidSQL, connection id not found, etc).
     */
    public ChartRenderer setupChartRendering()
        throws IOException, DataSourceException;

    /**
     * Free up any resources.
     */
    public void close();
}
