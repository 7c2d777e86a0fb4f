package net.evsavo.chart.chartdirector;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import net.evsavo.chart.ChartRenderer;
import net.evsavo.chart.ChartDataSet;
import net.evsavo.document.DocHeader;
import net.evsavo.document.Theme;
import net.evsavo.env.DataSourceException;
import net.evsavo.format.ChartTemplate;
import net.evsavo.format.TemplateParseException;
import net.evsavo.tags.ChartTag;
import net.evsavo.tags.TagException;
import net.evsavo.xmlreport.EvsavoReports;

import org.apache.log4j.Logger;

/**
 * The class to render charts using the ChartDirector library.
 * <p/>
 * This is an implementation of a ChartRenderer.
 */
public class ChartDirectorRenderer implements ChartRenderer
{
    // The internal logging location.
    public static Logger logger = Logger.getLogger(ChartDirectorRenderer.class);

    //  the display DPI. Defaulted to 300.
    private int dpi = 300;

    // the context of the last rendered chart.
    private LayerContext layerContext;

    /**
     * Instantiates a new ChartDirectorRenderer.
     */
    public ChartDirectorRenderer()
    {
        // The property replaces the 300 DPI default, and a null or empty value keeps it. A value
        // that is not an integer makes Integer.parseInt throw NumberFormatException, so
        // construction fails.
        String def = EvsavoReports.getProperty("default.chart.dpi");
        if ((def != null) && (def.length() > 0))
            dpi = Integer.parseInt(def);
    }

    /**
     * Render the chart at the default DPI.
     * @param template The chart definition.
     * @param dataset  The data used to build the chart.
     * @param width    The width of the resulting chart image.
     * @param height   The height of the resulting chart image.
     * @param nationalization
     *                 The language etc to use for default text.
     * @param baseTheme
     *                 The theme used as a base for this chart.
     * @param baseFormat
     *                 The document header.
     * @return The rendered chart image.
     */
    @Override
    public InputStream render(ChartTemplate template, ChartDataSet dataset, int width, int height, Locale nationalization, Theme baseTheme,
            DocHeader baseFormat) throws IOException, DataSourceException, TemplateParseException
    {
        // Uses the DPI fixed at construction, with scale 1. The locale and theme are not passed on
        // by the overload below.
        return render(template, dataset, width, height, nationalization, baseTheme, dpi, 1, baseFormat);
    }

    /**
     * Render the chart with the specified DPI.
     * @param template The chart definition.
     * @param dataset  The data used to build the chart.
     * @param width    The width of the resulting chart image.
     * @param height   The height of the resulting chart image.
     * @param nationalization
     *                 The language etc to use for default text.
     * @param baseTheme
     *                 The theme used as a base for this chart.
     * @param baseFormat
     *                 The document header.
     * @param dpi      The display DPI.
     * @param scale    Not used.
     * @return The rendered chart image.
     */
    public InputStream render(ChartTemplate template, ChartDataSet dataset, int width, int height, Locale nationalization, Theme baseTheme, int dpi,
            int scale, DocHeader baseFormat) throws TemplateParseException
    {
        // Each call replaces layerContext, so it only ever holds the state of the most recent
        // chart rendered by this instance.
        layerContext = new LayerContext(template, dataset, width, height, dpi, baseFormat);

        return layerContext.render();
    }

    /**
     * Process the specified header/footer tag. It is ignored.
     * @param tag The tag. Data has been set into the tag.
     * @throws net.evsavo.tags.TagException
     *          If the data source could not process the tag.
     */
    @Override
    public void processTag(ChartTag tag)
            throws TagException
    {
    }
}
