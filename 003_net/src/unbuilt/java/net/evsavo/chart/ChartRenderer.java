package net.evsavo.chart;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import net.evsavo.document.DocHeader;
import net.evsavo.document.Theme;
import net.evsavo.env.DataSourceException;
import net.evsavo.format.TemplateParseException;
import net.evsavo.format.X;
import net.evsavo.tags.ChartTag;
import net.evsavo.tags.TagException;

/**
 * <p>A ChartRenderer renders a chart to an array of bytes for inclusion in some version of the doc.</p>
 */
public interface ChartRenderer {

	/**
	 * Produce a stream of bytes which comprise the image of this chart.
	 *
	 * @param xml  The current template being rendered.
	 * @param data  The data to use for the chart.
	 * @param width  The width in pixels of the chart. Note: this is not resolution, but the space to use.
	 * @param height  The height in pixels of the chart. Note: this is not resolution, but the space to use.
	 * @param locale  Current locale (used to format text - numbers/dates/<I>etc</I>.)
	 * @param theme  The style for this chart.
	 * @param header  header for the document.
	 * @return An image of the chart
	 * @throws IOException
	 */
	public InputStream render(X xml, ChartDataSet data, int width, int height, Locale locale, Theme theme, DocHeader header)
			throws IOException, DataSourceException, TemplateParseException;

	/**
	 * Render any tags that are specific for this conversion (usually a format). 
	 *
	 * @param ct The current tag to try to process.
	 * @throws net.evsavo.tags.TagException
	 */
	public void applyTag(ChartTag ct)
			throws TagException;

}
