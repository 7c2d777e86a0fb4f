package net.evsavo.env;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import net.evsavo.chart.ChartDataSet;
import net.evsavo.chart.ChartWriter;
import net.evsavo.chart.chartdirector.ChartDirectorRenderer;
import net.evsavo.document.Theme;
import net.evsavo.format.IChartPart;
import net.evsavo.format.TemplateParseException;

import org.apache.log4j.Logger;

/**
 * Chart source that keeps a data set and hands it to the renderer. render needs setDataSet to have
 * been called with a non-null set, and release needs it too.
 */
public class CachedChartSource implements ChartWriter {

	public static Logger log = Logger.getLogger(CachedChartSource.class);

	private ChartDirectorRenderer chartRenderer;
	private ChartDataSet dataSet;

	/** Create a new ChartWriter that delegates to the given renderer once the
	 * dataSet setter is called.
	 * @param cd the ChartDirectorRenderer that will actually do the work.
	 */
	public CachedChartSource(ChartDirectorRenderer cd) {
		chartRenderer = cd;
	}
	/**
	 * Set the data on this datasource.
	 * 
	 * @param ds the dataset to be used
	 */
	@Override
	public void setDataSet(ChartDataSet ds) throws IOException, DataSourceException {
		dataSet = ds;
	}

	/**
	 * Get the data value of the given (index) chart datum.
	 * 
	 * @param index which chart datum to get the data for.
	 * @return the data at the given index.
	 */
	@Override
	public Object getCellValue(int index) {
		// The cell accessors read from the renderer by index. The stored data set is not
		// consulted.
		return chartRenderer.getValue(index);
	}

	/**
	 * Get the text to display of the given (index) chart datum.
	 * 
	 * @param index which chart datum to get the text for.
	 * @return the text at the given index.
	 */
	@Override
	public Object getCellText(int index) {
		return chartRenderer.getCategory(index);
	}

	/**
	 * Get the color of the given (index) chart datum.
	 * 
	 * @param index which chart datum to get the color for.
	 * @return the color at the given index.
	 */
	@Override
	public Object getCellColor(int index) {
		return chartRenderer.getColor(index);
	}

	/**
	 * Get the flag indicating how to format the data for the given (index) chart datum.
	 * 
	 * @param index which chart datum to get flag for.
	 * @return the value of the flag (or null) at the given index.
	 */
	@Override
	public Object getCellFormat(int index) {
		return chartRenderer.getFlag(index);
	}

    /**
     * Render the chart as an image stream using the cached data set.
     *
     * @param partTemplate The model of the chart.
     * @param width        width of chart.
     * @param height       height of chart.
     * @param locale       The desired locale to use when formatting the chart
     * @param theme        The current document chart theme
     * @param dpi          The output scaling
     * @param qualityScalar The scaling to use in rendering charts.
     * @return a stream of bytes representing this chart as an image.
     * @throws java.io.IOException if error writing generated chart image file
     * @throws DataSourceException if error getting needed data to generate chart
     */
    @Override
    public InputStream render(IChartPart partTemplate, int width, int height, Locale locale, Theme theme, int dpi, int qualityScalar) throws IOException, DataSourceException, TemplateParseException {
    	// A missing data set is logged as fatal and raised as an unchecked RuntimeException rather
    	// than a DataSourceException.
    	if (dataSet == null) {
    		String msg = "Internal error: null data in cached chart results.";
    		RuntimeException err = new RuntimeException(msg);
    		log.fatal(msg, err);
    		throw err;
    	}
    	// The trailing null is passed straight to the renderer. This overload also forwards
    	// qualityScalar.
    	return chartRenderer.render(partTemplate, dataSet, width, height, locale, theme, dpi, qualityScalar, null);
	}

    /**
     * Render the chart as an image stream using the cached data set.
     *
     * @param partTemplate The model of the chart.
     * @param width        width of chart.
     * @param height       height of chart.
     * @param locale       The desired locale to use when formatting the chart
     * @param theme        The current document chart theme
     * @param dpi          The output scaling
     * @return a stream of bytes representing this chart as an image.
     * @throws java.io.IOException if error writing generated chart image file
     * @throws DataSourceException if error getting needed data to generate chart
     */
    @Override
    public InputStream render(IChartPart partTemplate, int width, int height, Locale locale, Theme theme, int dpi) throws IOException, DataSourceException, TemplateParseException {
    	if (dataSet == null) {
    		String msg = "Internal error: null data in cached chart results.";
    		RuntimeException err = new RuntimeException(msg);
    		log.fatal(msg, err);
    		throw err;
    	}
    	return chartRenderer.render(partTemplate, dataSet, width, height, locale, theme, dpi, null);
    }

	 /** Called after all calls on this generating one chart. Release any resources committed to produce the chart.
	   */
	  @Override
	  public void release() {
		  // The renderer is reset before the data set is closed. If dataSet is still null, close
		  // throws NullPointerException after the reset has already happened.
		  chartRenderer.reset();
		  dataSet.close();
	  }
}
