/*
 * Adapts ChartDirector rendering to the ChartProvider interface. Each overload that takes a chart
 * definition builds a ChartDirectorDriver from the definition, data, size or render options,
 * header and locale, then renders it to the requested bitmap format. The result pairs the driver
 * with its image. The overload without a dpi argument falls back to the dpi read once from the
 * report properties at construction.
 */
package net.evsavo.chart.chartdirector;

import java.util.Locale;

import net.evsavo.chart.ChartProvider;
import net.evsavo.chart.IChartResults;
import net.evsavo.chart.datasource.IChartDataSet;
import net.evsavo.document.DocHeader;
import net.evsavo.document.Theme;
import net.evsavo.env.ChartRenderResults;
import net.evsavo.env.Logger;
import net.evsavo.format.TemplateParseException;
import net.evsavo.tags.ChartTag;
import net.evsavo.xmlreport.ReportProperties;

public class ChartDirectorProvider implements ChartProvider
{

	public static Logger log = Logger.getLogger(ChartDirectorProvider.class);
	/**
	 * Dpi used by the buildChart overload that takes no dpi, read from the "default.chart.dpi"
	 * report property.
	 */
	private int defaultDpi;

	/**
	 * Construct a new ChartDirectorProvider.
	 *
	 * @param properties The Report properties the provider should use.
	 */
	public ChartDirectorProvider(ReportProperties properties) {
		this.defaultDpi = properties.getInt("default.chart.dpi");
	}

	@Override
	public ChartDirectorResult buildChart(IChartDataSet data,
	                                   int chartWidth, int chartHeight, Locale locale, Theme theme, int dpi, int bitmapFormat) {
		throw new RuntimeException("Not Implemented.");
	}

	@Override
	public ChartDirectorResult buildChart(net.evsavo.chart.chartml.ChartDefinition chartml, IChartDataSet data,
	                                   int chartWidth, int chartHeight, Locale locale, Theme theme, int dpi, int bitmapFormat, DocHeader docHdr)
			throws TemplateParseException {
		ChartDirectorDriver driver = new ChartDirectorDriver(chartml, data, chartWidth, chartHeight, dpi, docHdr, locale);
		// The driver is kept in the result next to the rendered image, so later users of the
		// result can still reach it.
		return new ChartDirectorResult(driver, driver.renderImage(bitmapFormat));
	}

	@Override
	public ChartDirectorResult buildChart(net.evsavo.chart.chartml.ChartDefinition chartml, IChartDataSet data,
	                                   int chartWidth, int chartHeight, Locale locale, Theme theme, int bitmapFormat, DocHeader docHdr)
			throws TemplateParseException {
		// Delegates to the dpi overload, substituting the default dpi from construction.
		return buildChart(chartml, data, chartWidth, chartHeight, locale, theme, defaultDpi, bitmapFormat, docHdr);
	}

	@Override
	public ChartDirectorResult buildChart(net.evsavo.chart.chartml.ChartDefinition chartml, IChartDataSet data, Locale locale, ChartProvider.RenderOptions renderOptions, int bitmapFormat, DocHeader docHdr) throws TemplateParseException {
		// Same flow as the explicit overload, but size and dpi come from the render options object
		// instead of separate arguments.
		ChartDirectorDriver driver = new ChartDirectorDriver(chartml, data, renderOptions, docHdr, locale);
		return new ChartDirectorResult(driver, driver.renderImage(bitmapFormat));
	}

	@Override
	public IChartResults setupChartRendering() {
		// The render results object is given this provider, so it can call back into it.
		return new ChartRenderResults(this);
	}

	@Override
	public void validateTag (ChartTag tag) {
	}

	@Override
	public void close() {
	}
}
