package net.evsavo.chart;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import net.evsavo.datasource.DataSourceException;
import net.evsavo.tags.ChartTag;
import net.evsavo.tags.GaugeTag;
import net.evsavo.tags.TagException;

/**
 * External interface for charts. Any code requiring charts would use this API.
 */
public interface ChartProvider
{
    /**
     * Convert the chart data into a gauge image.
     *
     * @param gauge The definition of the gauge.
     * @param tag   The gauge tag to build the gauge from
     * @param width       The width of the chart.
     * @param height      The height of the chart.
     * @param transparent True if background should be transparent (no fill color set).
     * @param locale         The language to use when displaying this.
     * @param xObscured   Additional horizontal value for the provider.
     * @param yObscured   Additional vertical value for the provider.
     * @return The image stream of the gauge.
     */
    InputStream buildGauge(GaugeDefinition gauge, GaugeTag tag, int width, int height, boolean transparent, Locale locale, int xObscured, int yObscured) throws IOException, DataSourceException;

    /**
     * Convert the chart data into a gauge image.
     *
     * @param gauge The definition of the gauge.
     * @param tag   The gauge tag to build the gauge from
     * @param width       The width of the chart.
     * @param height      The height of the chart.
     * @param transparent True if background should be transparent (no fill color set).
     * @param locale         The language to use when displaying this.
     * @return The image stream of the gauge.
     */
    InputStream buildGauge(GaugeDefinition gauge, GaugeTag tag, int width, int height, boolean transparent, Locale locale) throws IOException, DataSourceException;

    /**
     * Return the set of gauge thumbnails for this style.
     *
     * @param styleFile The style file.
     * @return The thumbnails of the style.
     * @throws TagException, DataSourceException, IOException
     */
    ChartStyle.StyleThumbnailSet buildGaugeThumbnails(String styleFile) throws TagException, DataSourceException, IOException;

    /**
     * Convert the chart data into a chart image.
     *
     * @param dataSet The data we are building the graph from.
     * @param tag   The chart tag to build the graph from
     * @param width       The width of the chart.
     * @param height      The height of the chart.
     * @param locale         The language to use when displaying this.
     * @param xObscured   Additional horizontal value for the provider.
     * @param yObscured   Additional vertical value for the provider.
     * @return The image stream of the chart.
     */
    InputStream buildChart(ChartDataSet dataSet, ChartTag tag, int width, int height, Locale locale, int xObscured, int yObscured) throws IOException, DataSourceException;

    /**
     * Convert the chart data into a chart image.
     *
     * @param dataSet The data we are building the graph from.
     * @param tag   The chart tag to build the graph from
     * @param width       The width of the chart.
     * @param height      The height of the chart.
     * @param locale         The language to use when displaying this.
     * @return The image stream of the chart.
     */
    InputStream buildChart(ChartDataSet dataSet, ChartTag tag, int width, int height, Locale locale) throws IOException, DataSourceException;


    /**
     * Setup the chart rendering engine.
     *
     * @return Arbitrary data used by the rendering engine.
     */
    ChartRendering setupChartRendering() throws IOException, DataSourceException;

    /**
     * Return the list of combined chart options for this chart.
     *
     * @return The combined options.
     */
    public String[][] getCombinedProperties(ChartTag chartTag);

    /**
     * Return the set of thumbnails for this style.
     *
     * @param styleFile The style file.
     * @return The thumbnails of the style.
     * @throws TagException, DataSourceException, IOException
     */
    ChartStyle.StyleThumbnailSet buildThumbnails(String styleFile) throws TagException, DataSourceException, IOException;

    /**
     * Let the provider check the tag that it will be asked to build.
     *
     * @param cTag The tag we are validating.
     */
    void validateTag(ChartTag cTag) throws TagException;

    /**
     * This is declared without a throws clause, so implementations cannot throw checked exceptions
     * from it.
     */
    void close();
}
