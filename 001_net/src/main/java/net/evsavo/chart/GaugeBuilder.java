package net.evsavo.chart;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import net.evsavo.env.DataSourceException;
import net.evsavo.tags.GaugeTag;

/**
 * This is the interface of an external gauge engine.
 *
 */
public interface GaugeBuilder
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
}
