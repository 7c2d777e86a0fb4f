package net.evsavo.chart;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import net.evsavo.document.Theme;
import net.evsavo.env.DataSourceException;
import net.evsavo.format.TemplateParseException;
import net.evsavo.format.Template;

/**
 * An object used to render a chart.
 *
 */
public interface ChartRenderer
{
    /**
     * Set axis data.
     *
     * @param data
     * @throws IOException            If we have an issue reading a resource (usually a file).
     * @throws DataSourceException    If we have an issue with the data source (InvalidSQL, connection id not found, etc).
     */
    public void setData(ChartDataSet data)
        throws IOException, DataSourceException;

    /**
     * Retrieve the maximum value from the data on the given axis
     * @param axisId the axis
     * @return a chart value that represents the maximum value in the axis
     */
    public Object getAxisMaximum(int axisId);

    /**
     * Retrieve the minimum value from the data on the given axis
     * @param axisId the axis
     * @return a chart value that represents the minimum value in the axis
     */
    public Object getAxisMinimum(int axisId);

    /**
     * Get the major units of the given axis
     * @param axisId the axis
     * @return an object that represents the size of an interval in the axis
     */
    public Object getAxisMajorUnits(int axisId);

    /**
     * Get the minor units of the given axis.
     * @param axisId the axis
     * @return an object that represents the size of an interval in the axis
     */
    public Object getAxisMinorUnits(int axisId);

    /**
     * Render a chart.
     *
     * @param template                The template (template holds default chart info)
     * @param width                   Maxmum width of the image.
     * @param height                  Maxmum height of the image.
     * @param locale                  The locale to use for this chart.
     * @param forceTheme              If not null, which theme it to be used (overriding what was set in the doc).
     * @param insideImgWidth          Inside cell width (no margins/padding) of the cell the image is being placed into.
     * @param insideImgHeight         Inside cell height (no margins/padding) of the cell the image is being placed into; same as imgWidth if no cell.
     * @return An input stream wtih the image.
     * @throws IOException            If we have an issue reading a resource (usually a file).
     * @throws DataSourceException    If we have an issue with the data source (InvalidSQL, connection id not found, etc).
     * @throws TemplateParseException If there was an error parsing the template.
     */
    public InputStream renderChart(Template template, int width, int height, Locale locale, Theme forceTheme,
                                   int insideImgWidth, int insideImgHeight)
        throws IOException, DataSourceException,
            TemplateParseException;

    /**
     * Render a chart.
     *
     * @param template                The template (template holds default chart info)
     * @param width                   Maxmum width of the image.
     * @param height                  Maxmum height of the image.
     * @param locale                  The locale to use for this chart.
     * @param forceTheme              If not null, which theme it to be used (overriding what was set in the doc).
     * @return
     * @throws IOException            If we have an issue reading a resource (usually a file).
     * @throws DataSourceException    If we have an issue with the data source (InvalidSQL, connection id not found, etc).
     * @throws TemplateParseException If there was an error parsing the template.
     */
    public InputStream renderChart(Template template, int width, int height, Locale locale, Theme forceTheme)
        throws IOException, DataSourceException,
            TemplateParseException;

    /**
     * Clean up resources.
     */
    public void close();
}
