/*
 * Declares a chart renderer. A caller supplies a ChartDataSet through setDataSet, can read values,
 * labels, colors and sizes by index, and renders the chart to an InputStream for a given format,
 * size, locale, theme and resolution.
 */
package net.evsavo.chart;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import net.evsavo.document.Theme;
import net.evsavo.env.DataSourceException;
import net.evsavo.format.ChartFormat;
import net.evsavo.format.TemplateParseException;

public interface ChartRenderer {

    public void setDataSet(ChartDataSet chartDataSet) throws IOException, DataSourceException;

    public Object getValueAt(int ind_);
    public Object getLabelAt(int ind_);
    public Object getColorAt(int ind_);
    public Object getSizeAt(int ind_);

    /**
     * Render a chart to a stream.
     */
    public InputStream render(ChartFormat format_, int width_, int height_, Locale locale_, Theme theme_, int dpiX_,
                              int dpiY_) throws IOException, DataSourceException, TemplateParseException;

    /**
     * Variant of render that takes one dpi value in place of separate horizontal and vertical
     * ones.
     */
    public InputStream render(ChartFormat format_, int width_, int height_, Locale locale_, Theme theme_, int dpi_) throws
            IOException, DataSourceException, TemplateParseException;

    /**
     * Should be called to release the resources of the renderer.
     */
    public void dispose();

}
