/*
 * Implements the chart builder interface, drawing charts with ChartRenderer2 and gauges with
 * GaugeRenderer. Building thumbnails and the seven-argument buildChart throw a RuntimeException.
 * The constructor settles a default dpi, and the shorter overloads pass that dpi and a scale of 1
 * to the full overloads. buildChart keeps the ChartRenderer2 it creates. The getFirst to getFourth
 * accessors read the i-th quad of that renderer's chart XML list, so they can only be used after a
 * buildChart call.
 */
package net.evsavo.chart.chartdirector;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import net.evsavo.chart.ChartAxisData;
import net.evsavo.chart.ChartBuilder;
import net.evsavo.chart.ChartDataSet;
import net.evsavo.chart.ChartRenderingSession;
import net.evsavo.chart.ThumbnailStyles;
import net.evsavo.document.DocHeader;
import net.evsavo.document.Theme;
import net.evsavo.env.CachedChartRenderer;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.GaugeRenderer;
import net.evsavo.format.DrawingReferences;
import net.evsavo.format.TemplateParseException;
import net.evsavo.tags.ChartTag;
import net.evsavo.tags.GaugeTag;
import net.evsavo.tags.TagException;
import net.evsavo.xmlreport.EvsavoReports;

import org.apache.log4j.Logger;

public class ChartDirectorRenderer implements ChartBuilder {

    /***
     * log4j handle
     */
    public static Logger logger = Logger.getLogger(ChartDirectorRenderer.class);

    /*** default pixels per inch. */
    private int dpi;

    /**
     * Replaced on each buildChart call and null until the first one, so it reflects only the most
     * recent chart.
     */
    private ChartRenderer2 renderer;
    
    public ChartDirectorRenderer() {
        // check for dpi property 
        dpi = 300;
        // The dpi stays at 300 when the property is missing or empty; a non-numeric value makes
        // parseInt throw NumberFormatException here, in the constructor.
        String ds = EvsavoReports.getProperty("default.chart.dpi");
        if (ds != null && ds.length() > 0)
            dpi = Integer.parseInt(ds);       
    }
    
    @Override
    public InputStream buildGauge(ChartAxisData data, GaugeTag tag, int width, int height,
                                     boolean embedded, Locale locale, int dpi, int scale)
            throws IOException, DataSourceException {
        // A new GaugeRenderer is made for every gauge, so no gauge state is kept in this object.
        return new GaugeRenderer().buildGauge(data, tag, width, height, embedded, locale, dpi, scale);
    }

    @Override
    public InputStream buildGauge(ChartAxisData data, GaugeTag tag, int width, int height, boolean embedded, Locale locale)
        throws IOException, DataSourceException {
        // Uses the configured default dpi from the constructor, not a caller value, and scale 1.
        return buildGauge(data, tag, width, height, embedded, locale, dpi, 1);
    }

    @Override
    public ThumbnailStyles.StyleThumbnailSet buildGaugeThumbnails(String saveDir)
        throws TagException, DataSourceException, IOException {
        throw new RuntimeException("Not Implemented.");
    }

    @Override
    public InputStream buildChart(ChartDataSet data, int width, int height, Locale locale, Theme theme, int dpi, int scale)
        throws IOException, DataSourceException {
        throw new RuntimeException("Not Implemented.");
    }

    @Override
    public InputStream buildChart(DrawingReferences references, ChartDataSet data, int width, int height, Locale locale, Theme theme, DocHeader docHeader)
    throws IOException, DataSourceException, TemplateParseException {
        // Forwards the configured default dpi and scale 1 to the nine-argument overload below.
        return buildChart(references, data, width, height, locale, theme, dpi, 1, docHeader);
    }

    @Override
    public InputStream buildChart(DrawingReferences references, ChartDataSet data, int width,
                                    int height, Locale locale, Theme theme, int dpi, int scale, DocHeader docHeader)
        throws TemplateParseException {
        // Uses the dpi argument passed in, not the default field, and keeps the renderer so the
        // quad accessors can read its chart XML afterwards.
        renderer = new ChartRenderer2(references, data, width, height, dpi, docHeader);
        return renderer.render();
    }

    @Override
    public ChartRenderingSession setupChartRendering()
        throws IOException, DataSourceException {
        // The session wraps this builder, so the charts it renders go through the methods above.
        return new CachedChartRenderer(this);
    }

    @Override
    public ThumbnailStyles.StyleThumbnailSet buildThumbnails(String saveDir)
        throws TagException, DataSourceException, IOException {
        throw new RuntimeException("Not Implemented.");
    }

    @Override
    public void validateTag(ChartTag tag)
            throws TagException {
    }

    @Override
    public void close() {
    }

    /**
     * Throws NullPointerException if no buildChart call has run yet, because renderer is still
     * null.
     */
    public Object getFirst(int i) {
        return this.renderer.getChartXml().get(i).getSecond();
    }

    public Object getSecond(int i) {
        return this.renderer.getChartXml().get(i).getFirst();
    }
    
    public Object getThird(int i) {
        return this.renderer.getChartXml().get(i).getThird();
    }
    
    public Object getFourth(int i) {
        return this.renderer.getChartXml().get(i).getFourth();
    }    
}
