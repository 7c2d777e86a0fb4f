package net.evsavo.chart;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import net.evsavo.document.DocHeader;
import net.evsavo.document.Theme;
import net.evsavo.env.DataSourceException;
import net.evsavo.format.IChartPart;
import net.evsavo.format.TemplateParseException;
import net.evsavo.tags.ChartTag;
import net.evsavo.tags.TagException;

/**
 * Turns chart data into an image stream. Shape settings build up through applyTag, and reset
 * clears them before the next set of chartShape tags.
 */
public interface ChartRenderer {
    /**
     * Settings for the RenderOptions render overload.
     */
    public static class RenderOptions {
        /**
         * Width and height are left at 0 by the constructor.
         */
        public int width;
        public int height;
        public boolean antiAlias;
        public int resolution;

        public RenderOptions() {
            // Anti-aliasing is on and the resolution is 300 unless changed.
            antiAlias = true;
            resolution = 300;
        }
    }

    /// <summary>
    /// Load the default template to use for the charts.
    /// </summary>
    /// <param name="fileName">The file name of the template.</param>
    /// <returns>The default template to use for charts, or null if there is none defined.</returns>
    public EmbeddedResource.ResourceEntry loadTemplate(String fileName) throws TagException, DataSourceException, IOException;

    /**
     * Applies a shape definition which can be used to to set the contents of a particular item (e.g. chart title) in a chart.
     *
     * @param chartShapeTag The tag to apply to the current chart object.
     * @throws TagException If errors are raised in the use of the tag.
     */
    public void applyTag(ChartTag chartShapeTag) throws TagException;

    /**
     * Resets the previously defined shape information and prepares to start again with the chartShape tag definitions.
     */
    public void reset();

    /**
     * Renders the passed in chart dataSet.
     *
     * @param chartDataSet The chart dataSet to convert to the image.
     * @param texWidth     The width of the output.
     * @param texHeight    The height of the output.
     * @param locale       The locale to format values with.
     * @param theme        The document theme.
     * @param imageType    The requested output format for the image to return.
     * @return The graphic object rendered.
     * @throws java.io.IOException If I/O errors occur.
     * @throws DataSourceException If dataSource errors occur.
     */
    public InputStream render(ChartDataSet chartDataSet, int texWidth, int texHeight, Locale locale,
                              Theme theme,
                              int scale,
                              int imageType) throws IOException, DataSourceException;

    /**
     * Renders the passed in chart dataSet with the explicit height/width and format.
     *
     * @param chartML          The tag to get the settings
     * @param chartDataSet     The chart dataset to convert to the graphic object.
     * @param nativeUnitsWidth The width of the graphic output (in native units).
     * @param nativeUnitsHeight
     *                         The height of the graphic output (in native units).
     * @param imageType        The requested output format for the image to return.
     * @return The graphic object rendered.
     * @throws TemplateParseException If the template cannot be parsed.
     */
    public InputStream render(IChartPart chartML, ChartDataSet chartDataSet,
                              int nativeUnitsWidth, int nativeUnitsHeight,
                              Locale locale,
                              Theme theme,
                              int scale,
                              int imageType, DocHeader docheader) throws TemplateParseException;

    /**
     * Takes width, height, anti-aliasing and resolution from RenderOptions. It has no locale,
     * theme or scale parameter, and it can throw IOException and DataSourceException as well as
     * TemplateParseException.
     */
    public InputStream render(IChartPart chartML, ChartDataSet chartDataSet,
                              RenderOptions renderOptions,
                              int imageType, DocHeader docheader) throws IOException, DataSourceException,
            TemplateParseException;

    /**
     * Same as the overload above but without a scale argument. Unlike that one, it also declares
     * IOException and DataSourceException.
     */
    public InputStream render(IChartPart chartML, ChartDataSet chartDataSet,
                              int nativeUnitsWidth, int nativeUnitsHeight,
                              Locale locale,
                              Theme theme,
                              int imageType, DocHeader docheader) throws IOException,
            DataSourceException, TemplateParseException;

    /**
     * Creates a new ChartWriter instance.
     */
    ChartWriter createOutput() throws IOException, DataSourceException;
}
