package net.evsavo.chart;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import net.evsavo.document.Theme;
import net.evsavo.env.DataSourceException;
import net.evsavo.format.IChartPart;
import net.evsavo.format.TemplateParseException;

/**
 * Generically render any chart. This takes a graph and data set and renders it into a stream.
 */
public interface ChartWriter {
    /**
     * Set the data source for the chart.
     *
     * @param chartDataSetOrMergeLog the data set
     * @throws IOException         if the data could not be read
     * @throws DataSourceException if the DataSource has an issue
     */
    void setDataSet(ChartDataSet chartDataSetOrMergeLog) throws IOException, DataSourceException;

    /**
     * get the data info for a single cell.
     *
     * @return the data
     */
    Object getCellValue(int column);

    /**
     * get the data info for a single cell.
     *
     * @return the data
     */
    Object getCellText(int column);

    /**
     * get the data info for a single cell.
     *
     * @return the data
     */
    Object getCellColor(int column);

    /**
     * get the data info for a single cell.
     *
     * @return the data
     */
    Object getCellFormat(int column);

    /**
     * Render an embedded chart. This gives width & height.
     *
     * @param chartPart       a general description of the chart
     * @param width           desired width in pixels
     * @param height          desired height in pixels
     * @param locale          desired Locale to use for formatting strings
     * @param theme           our overall document theme
     * @param part            the part to render
     * @param getPartCount    the number of parts
     * @return stream containing the chart.
     * @throws IOException               if the chart could not be written
     * @throws DataSourceException       if the DataSource has an issue
     * @throws TemplateParseException    if the chart could not be parsed
     */
    InputStream render(IChartPart chartPart, int width, int height, Locale locale, Theme theme, int part, int getPartCount) throws IOException,
            DataSourceException, TemplateParseException;

    /**
     * Overload of render without the part count; the other parameters mean the same as in the
     * method above.
     */
    InputStream render(IChartPart chartPart, int width, int height, Locale locale, Theme theme, int part) throws IOException, DataSourceException, TemplateParseException;

    /**
     * Release anything held by the writer.
     */
    void release();
}
