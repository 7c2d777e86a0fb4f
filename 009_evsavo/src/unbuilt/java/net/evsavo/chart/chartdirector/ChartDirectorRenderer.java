package net.evsavo.chart.chartdirector;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import net.evsavo.chart.ChartDataSet;
import net.evsavo.chart.ChartRenderer;
import net.evsavo.chart.ChartRenderer.RenderOptions;
import net.evsavo.chart.ChartWriter;
import net.evsavo.chart.EmbeddedResource;
import net.evsavo.document.DocHeader;
import net.evsavo.document.Theme;
import net.evsavo.env.CachedChartSource;
import net.evsavo.env.DataSourceException;
import net.evsavo.format.IChartPart;
import net.evsavo.format.TemplateParseException;
import net.evsavo.tags.ChartTag;
import net.evsavo.tags.TagException;
import net.evsavo.xmlreport.EvsavoReports;

import org.apache.log4j.Logger;

/**
 * Renders a ChartDirector graphic and returns a png, jpg, gif, etc stream.
 */
public class ChartDirectorRenderer implements ChartRenderer {
    /**
     * The class logger.
     */
    public static Logger log = Logger.getLogger(ChartDirectorRenderer.class);

    /**
     * Used as the resolution when a caller gives no resolution. Set in the constructor from the
     * property when it is present.
     */
    private int dpi = 300;

    private ChartBuilder job;

    /**
     * Init the chart renderer.
     */
    public ChartDirectorRenderer() {
        // get default dpi
        String strDpi = EvsavoReports.getProperty("default.chart.dpi");
        // A non-numeric property value makes the constructor throw NumberFormatException.
        if (strDpi != null && strDpi.length() > 0)
            dpi = Integer.parseInt(strDpi);
    }

    /**
     * This overload is not supported and always throws.
     */
    @Override
    public InputStream render(ChartDataSet dataset, int width, int height, Locale locale, Theme theme, int dataRow, int sheetNum) throws IOException, DataSourceException {
        throw new RuntimeException("Not Implemented.");
    }

    /**
     * Renders a row of the chart.
     *
     * @param template the chart template
     * @param dataset  data set to use to populate the chart
     * @param width    width in points
     * @param height   height in points
     * @param locale   if using format spec, what language is default, null for best guess.<br>
     *                 Example: "en" (english), "xp" (pig latin), "de" (german), etc
     * @param theme    default document theme
     * @param rowNum   the row number to render.
     * @return an InputStream to read the chart image from.
     * @throws IOException
     * @throws net.evsavo.env.DataSourceException
     *
     * @throws net.evsavo.format.TemplateParseException
     *
     */
    @Override
    public InputStream render(IChartPart template, ChartDataSet dataset, int width, int height, Locale locale, Theme theme, int rowNum, DocHeader header) throws IOException, DataSourceException, TemplateParseException {
        // Delegates with the renderer's default dpi as the resolution.
        return render(template, dataset, width, height, locale, theme, dpi, rowNum, header);
    }

    /**
     * Renders a row of the chart.
     *
     * @param template the chart template
     * @param dataset  data set to use to populate the chart
     * @param options  information about the available width, height, etc
     * @param rowNum   the row number to render.
     * @return an InputStream to read the chart image from.
     * @throws IOException
     * @throws net.evsavo.env.DataSourceException
     *
     * @throws net.evsavo.format.TemplateParseException
     *
     */
    @Override
    public InputStream render(IChartPart template, ChartDataSet dataset, RenderOptions options, int rowNum, DocHeader header) throws IOException, DataSourceException, TemplateParseException {
        // Each render replaces job, so the accessors below only see the latest chart. One instance
        // cannot serve overlapping renders.
        job = new ChartBuilder(template, dataset, options, header);
        return job.render(template, rowNum);
    }

    @Override
    public InputStream render(IChartPart template, ChartDataSet dataset, int width, int height, Locale locale, Theme theme, int resolution, int rowNum, DocHeader header) throws TemplateParseException {
        job = new ChartBuilder(template, dataset, width, height, resolution, header);
        return job.render(template, rowNum);
    }

    /**
     * Called to create each output document.
     *
     * @return the image source to set up using the returned values inside the report.
     * @throws DataSourceException
     */
    @Override
    public ChartWriter createOutput() throws IOException, DataSourceException {
        // The returned source wraps this renderer.
        return new CachedChartSource(this);
    }

    /**
     * Loads a named image from the target document (docx, xlsx, pptx, etc).
     *
     * @param resId the id defined in the embeddedResources XML tag
     * @return the data if found, else null.
     */
    @Override
    public EmbeddedResource.ResourceEntry loadTemplate(String resId) throws TagException, DataSourceException, IOException {
       // Not supported; always throws.
       throw new RuntimeException("Not Implemented.");
    }

    /**
     * Called when the &lt;tag:image&gt; node is reached, if it has any attribute properties (not being replaced).
     *
     * @param tag the image tag
     * @throws TagException
     */
    @Override
    public void applyTag(ChartTag tag) throws TagException {
        //Do nothing
    }

    /**
     * Reset the instance so it is ready to be called with the tags for an new image (placed after this one in the document). This allows
     * images to be reused rather than reloaded/recreated.
     */
    @Override
    public void reset() {
        //Do nothing
    }

    /**
     * These accessors read the SeriesList of the last rendered chart. Call them only after a
     * render; before that job is null. An index outside the list throws.
     */
    public Object getCategory(int row){
        return this.job.getExtraState().getSeries(row).getCategory();
    }

    public Object getValue(int series){
        return this.job.getExtraState().getSeries(series).getValue();
    }

    public Object getColor(int row){
        return this.job.getExtraState().getSeries(row).getColor();
    }

    public Object getFlag(int row){
        return this.job.getExtraState().getSeries(row).getFlag();
    }
}
