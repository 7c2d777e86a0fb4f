package net.evsavo.chart.chartdirector;

import java.util.Locale;

import net.evsavo.chart.ChartDataSet;
import net.evsavo.chart.ChartInfo;
import net.evsavo.chart.ChartProvider;
import net.evsavo.chart.ChartServer;
import net.evsavo.document.DocHeader;
import net.evsavo.document.Theme;
import net.evsavo.env.ChartDirectorInfo;
import net.evsavo.chart.options.ChartRenderOptions;
import net.evsavo.format.IChartPart;
import net.evsavo.format.TemplateParseException;
import net.evsavo.tags.ChartTag;
import net.evsavo.tags.TagException;
import net.evsavo.xmlreport.EvsavoReports;

import org.apache.log4j.Logger;

/**
 * Implementation of ChartProvider for ChartDirector backend.
 */
public class ChartDirectorFactory implements ChartProvider {

    public static Logger log = Logger.getLogger(ChartDirectorFactory.class);

    /**
     * The dpi to use for charts if not told otherwise. Defaults to 300 unless set in the evsavo properties.
     */
    private int defaultDpi = 300;

    /**
     * Creates a new ChartDirectorFactory instance.
     */
    public ChartDirectorFactory() {
        // The property is read once per factory. A non-empty value that is not an integer makes
        // the constructor throw NumberFormatException.
        final String num = EvsavoReports.getProperty("default.chart.dpi");
        if ((num != null) && (num.length() > 0))
            this.defaultDpi = Integer.parseInt(num);
    }

    /**
     * Not implemented by this provider.
     *
     * @param data         The data for the chart.
     * @param width        The width of the resulting rendering.
     * @param height       The height of the resulting rendering.
     * @param locale       The locale for anything that depends on it - such as a date chart.
     * @param theme        The theme that applies to this chart.
     * @param dpi          The DPI the chart will be displayed at.
     * @param bitmapFormat The image format to render to.
     * @return never returns.
     * @throws RuntimeException always.
     */
    @Override
    public ChartDataSource createChartUnsupported(final ChartDataSet data, final int width, final int height, final Locale locale, final Theme theme, final int dpi, final int bitmapFormat) {
        // This provider offers no chart without ChartML; callers always get this exception.
        throw new RuntimeException("Not Implemented.");
    }

    /**
     * Creates a chart at the default dpi.
     *
     * @param chartml      The ChartML of the chart.
     * @param data         The data for the chart.
     * @param width        The width of the resulting rendering.
     * @param height       The height of the resulting rendering.
     * @param locale       The locale for anything that depends on it - such as a date chart.
     * @param theme        The theme that applies to this chart.
     * @param bitmapFormat The image format to render to.
     * @param docHdr       The header of the document the chart is in.
     * @return The datasource with the rendered chart.
     * @throws TemplateParseException if we cannot create the chart.
     */
    @Override
    public ChartDataSource createChart(final IChartPart chartml, final ChartDataSet data, final int width, final int height, final Locale locale, final Theme theme, final int bitmapFormat, final DocHeader docHdr) throws TemplateParseException {
        // Same as renderChartSized, with the dpi fixed to the factory default (300 unless the
        // property sets it).
        return this.renderChartSized(chartml, data, width, height, locale, theme, this.defaultDpi, bitmapFormat, docHdr);
    }

    /**
     * Render a chart using the given render options.
     *
     * @param chartml       The parsed ChartML representing the chart.
     * @param data          The data for the chart.
     * @param locale        The locale (day labels, formats, etc) to render the graph in.
     * @param renderOptions the options for the render.
     * @param bitmapFormat  The image format to render to.
     * @param docHdr        The header of the document the chart is in.
     * @return the datasource with the rendered chart.
     * @throws TemplateParseException if we cannot create the chart.
     */
    @Override
    public ChartDataSource renderChart(final IChartPart chartml, final ChartDataSet data, final Locale locale, final ChartRenderOptions renderOptions, final int bitmapFormat, final DocHeader docHdr) throws TemplateParseException {
        // The renderer is kept in the returned data source together with its rendered output. The
        // render happens before the data source is built, so a TemplateParseException from render
        // leaves nothing to return.
        net.evsavo.chart.chartdirector.ChartRenderer driver = new net.evsavo.chart.chartdirector.ChartRenderer(chartml, data, renderOptions, docHdr, locale);
        return new ChartDataSource(driver, driver.render(bitmapFormat));
    }

    /**
     * Render a chart at the given size and dpi.
     *
     * @param chartml      The parsed ChartML representing the chart.
     * @param data         The data for the chart.
     * @param width        the width of the image.
     * @param height       the height of the image.
     * @param locale       The locale (day labels, formats, etc) to render the graph in.
     * @param theme        The theme to render the chart in.
     * @param dpi          the DPI to render the chart for.
     * @param bitmapFormat The image format to render to.
     * @param docHdr       The header of the document the chart is in.
     * @return the datasource with the rendered chart.
     * @throws TemplateParseException if we cannot create the chart.
     */
    @Override
    public ChartDataSource renderChartSized(final IChartPart chartml, final ChartDataSet data, final int width, final int height, final Locale locale, final Theme theme, final int dpi, final int bitmapFormat, final DocHeader docHdr) throws TemplateParseException {
        // The size and dpi go directly to the renderer here, instead of coming from a
        // RenderOptions object.
        net.evsavo.chart.chartdirector.ChartRenderer driver = new net.evsavo.chart.chartdirector.ChartRenderer(chartml, data, width, height, dpi, docHdr, locale);
        return new ChartDataSource(driver, driver.render(bitmapFormat));
    }

    /**
     * Create a chart info object for this provider.
     *
     * @return the ChartInfo instance.
     */
    @Override
    public ChartInfo createInfo() {
        // The info object is tied to this factory instance.
        return new ChartDirectorInfo(this);
    }

    /**
     * Not implemented by this provider.
     *
     * @param command the command.
     * @return never returns.
     * @throws RuntimeException always.
     */
    @Override
    public ChartServer.ChartCommand createCommand(final String command) {
        // Chart server commands are not offered by this provider; every call throws, whatever the
        // command.
        throw new RuntimeException("Not Implemented.");
    }

    /**
     * Does nothing for this provider.
     *
     * @param tag the tag of the chart being rendered.
     */
    @Override
    public void handleTag(final ChartTag tag) {
    }

    /**
     * Does nothing for this provider: it accepts every chart tag.
     *
     * @param tag the chart tag read by the data source.
     */
    @Override
    public void validateTag(final ChartTag tag) throws TagException {
    }

    /**
     * Does nothing for this provider.
     */
    @Override
    public void close() {
    }
}
