package net.evsavo.chart.chartdirector;

import ChartDirector.Axis;
import ChartDirector.BaseChart;
import ChartDirector.DataSet;
import ChartDirector.LineLayer;
import ChartDirector.TextBox;
import ChartDirector.XYChart;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import net.evsavo.chart.GraphDataSet;
import net.evsavo.env.Checks;
import net.evsavo.env.SystemWrapper;
import net.evsavo.env.EvsavoWrapper;
import net.evsavo.format.TemplateParseException;
import net.evsavo.format.chartml.ChartML;
import net.evsavo.format.chartml.DataLabelProps;
import net.evsavo.format.chartml.chartprops.ChartProps;
import net.evsavo.util.DateConverter;

import org.apache.log4j.Logger;

/**
 * Implementation of a line graph for the ChartDirector driver.
 */
 public class LineGraph extends ChartDriver {
	public static Logger logger = Logger.getLogger(LineGraph.class);
	/** The default value to use for the width of a line in pixels (if not otherwise specified). */
	private static final int defaultLineWidth = 3;

	/** Ready flag. */
	protected boolean ready;

	/** The axes this graph is on (primary or secondary). */
	private Axis valueAxis;

	/** The line layer for this graph. */
	private LineLayer lineLayer;

    /**
     * y-values for all of the series
     */
    private List<double[]> seriesValues = new ArrayList<double[]>();

	/** The category labels, or null if the axis is not text. */
	private String[] categoryLabels;

	/** The date labels, or null if the axis is not dates. */
	private Date[] dateLabels;

	/** The numeric labels, or null if the axis is not numeric. */
	private double[] numericLabels;

	/**
	 * Text box used to measure labels.
	 */
	protected TextBox labelMeasurer = null;

	private ChartDataModels.BarDataSet dataSource;

    /**
	 * Constructor.
	 *
	 * @param graph The ChartML node for this graph.
	 * @param baseDriver the base driver
	 */
	public LineGraph(ChartProps graph, XYChartDriver baseDriver) {
        super(graph, baseDriver);
	}

	/**
	 * Set the index of the graph data set to use.
     * This is an index into the calling context's collection of graphs.
	 *
	 * @param gdsIndex
     *            the gds index
	 */
	@Override
	public void setIndex(int gdsIndex) {
        // gdsIndex must be a valid index into graphs(). This also registers the data source with
        // baseDriver, so it has to run before process.
        GraphDataSet graphDataSet = baseDriver.getDriver().getDataSet().graphs()[gdsIndex];
		dataSource = new ChartDataModels.BarDataSet(graphDataSet);
		baseDriver.addData(dataSource);
	}

    /**
     * Process the data.
     *
     * @throws net.evsavo.format.TemplateParseException if the graph is stacked.
     */
	@Override
	public void process() throws TemplateParseException {
		XYChart chart = baseDriver.getXYChart();
		ChartML chartml = baseDriver.getDriver().getChartML();

		int dpi = baseDriver.getDriver().getDpi();
		// Sizes are specified at 96 dpi and scaled, e.g. 192 dpi gives factor 2 and the default
		// width 3 becomes 6 px. 120 dpi gives 3.75, truncated to 3.
		double dpiScaleFactor = dpi / 96.0;

        int combineMethod = 0;
		String groupMode = graph.getLineChartProps().getGrouping();
		if ("stacked".equals(groupMode)) {
			combineMethod = 1;
		}
		// With the right side, the series are also bound to yAxis2 in the loop below.
		valueAxis = "right".equals(dataSource.getYAxisSide()) ? chart.yAxis2() : chart.yAxis();
		valueAxis.setLabelFormat("{value}");
		if ("between".equals(chartml.getXYChartProps().getVertAxLeft().getCrossBetween()))
			chart.xAxis().setIndent(true);

        lineLayer = chart.addLineLayer2();
        baseDriver.addLayer(lineLayer);

        lineLayer.setDataCombineMethod(combineMethod);

        // default line width for the layer
		int defLineWidthPx = (int)(defaultLineWidth * dpiScaleFactor);
		lineLayer.setLineWidth(defLineWidthPx);

		for (int serInd = 0; serInd < dataSource.getPointCount(); serInd++) {
			// The check sits inside the loop, so a stacked graph with no series passes through
			// without an exception.
			if(combineMethod == 1)
				throw new TemplateParseException("Stacked line graph not supported.");

			double[] yVals = dataSource.getSeriesArray(serInd);
            seriesValues.add(yVals);
            DataSet cdDataSet = lineLayer.addDataSet(yVals);

            if (dataSource.isSeriesVisible(serInd))
                cdDataSet.setDataSymbol(2, (int) (8*dpiScaleFactor));

            if (valueAxis == chart.yAxis2())
				cdDataSet.setUseYAxis2();

			// set up series line width, defaulting to defLineWidthPx if not set
			Integer lnWtTwips = (Integer) dataSource.getSeriesLineWidths().get(serInd);
			int lnWidthPx = lnWtTwips == null ? defLineWidthPx : (int) ChartUnits.twipsToPixels(lnWtTwips, dpi);
			if (lnWtTwips != null)
				cdDataSet.setLineWidth((int) ChartUnits.twipsToPixels(lnWtTwips, dpi));

			cdDataSet.setDataName((String) dataSource.getSeriesNames().get(serInd));

			// set up series line color, defaulting to the palette color
			Integer oColor = (Integer) dataSource.getSeriesFillColors().get(serInd);
			int serColor = -1;
			// The palette is advanced for every series, even one with its own color, so palette
			// colors stay aligned with series positions.
			int paletteColor = baseDriver.nextDataPointFormat().color;
			if (oColor != null) {
				serColor = (int) oColor;
			} else {
				serColor = paletteColor;
			}

			String dash = (String) dataSource.getSeriesExtras().get(serInd);
			if ((dash != null) && (dashPatterns.containsKey(dash))) {
				// The dashed color replaces the plain color, with segment lengths scaled by this
				// series' pixel width.
				serColor = dashedLineColor(serColor, dash, lnWidthPx, chart);
			}
            cdDataSet.setDataColor(serColor);

            lineLayer.setGapColor(-65529);        // gap color for missing points
		}

		ArrayList xVals = dataSource.getCategories();
		if (dataSource.getCategories().size() > 0) {
			switch (dataSource.getCategoryType()) {
				case 2:
					// toArray throws ArrayStoreException if any category is not a String; the
					// fallback converts each one with toString and keeps nulls as null.
					try {
						categoryLabels = (String[]) xVals.toArray(new String[xVals.size()]);
					} catch (ArrayStoreException ex) {
						if (logger.isDebugEnabled())
							logger.debug("Treating non-string data as string data in chart.");

						categoryLabels = new String[xVals.size()];
						for (int i = 0; i < xVals.size(); i++) {
							Object xVal = xVals.get(i);
							categoryLabels[i] = xVal == null ? null : xVal.toString();
						}
					}

					chart.xAxis().setLabels(categoryLabels);
					break;
                case 3:
                    dateLabels = LineGraph.applyDateValues(this, chart, lineLayer, chartml, xVals);
                    break;
                case 1:
                    numericLabels = new double[xVals.size()];
                    for (int i = 0; i < numericLabels.length; i++)
                        numericLabels[i] = ((Number) xVals.get(i)).doubleValue();

                    chart.xAxis().setLabels2(numericLabels);
                    break;
				default:
					// An unknown category type only throws when there are categories.
					throw new RuntimeException("Invalid column type.");
			}
		}

		// set value axes scale
		ChartDataModels.AxisRangeCalculator datasets = (ChartDataModels.AxisRangeCalculator) baseDriver.getDataSet();
        Checks.trap(datasets == null);
		Double yMin = null, yMax = null;
		// With no categories yMin stays null, and the value axis scale is left unset here.
		if (dataSource.getCategories().size() > 0) {
			if (combineMethod == 0) {
				yMin = datasets.getMinValue(dataSource.getYAxisSide());
				yMax = datasets.getMaxValue(dataSource.getYAxisSide());
			} else if (combineMethod == 1) {
				yMin = datasets.getMinStackedValue(dataSource.getYAxisSide());
				yMax = datasets.getMaxStackedValue(dataSource.getYAxisSide());
			}
		}

		if (yMin != null) {
			net.evsavo.format.chartml.Axis valAx = valueAxis == chart.yAxis() ? chartml.getXYChartProps().getVertAxLeft() : chartml.getXYChartProps().getVertAxRight();
			double[] scale;
			double minorUnit;

			if (!valAx.hasScaleOverrides()) {
				 // The calculated scale is laid out as [0] major unit, [1] minimum, [2] maximum.
				 // The minor unit is a fifth of the major, e.g. major 10 gives minor 2.
				 scale = AxisScale.computeScale(yMax, yMin);
				minorUnit = scale[0] / 5;
				valueAxis.setLinearScale(scale[1], scale[2], scale[0], minorUnit);
			} else {
				// scale is overriden from that given in the ChartML file
				scale = AxisScale.computeScale(yMax, yMin);
				// Each override replaces only its own value. The default minor unit is derived
				// from the major unit after any major override.
				double lowerLimit = scale[1];
				if (valAx.hasMinValue())
					lowerLimit = valAx.getMinValue();
				double upperLimit = scale[2];
				if (valAx.hasMaxValue())
					upperLimit = valAx.getMaxValue();
				double majorInc = scale[0];
				if (valAx.hasMajorUnit())
					majorInc = valAx.getMajorUnit();
				double minorInc = majorInc / 5;
				if (valAx.hasMinorUnit())
					minorInc = valAx.getMinorUnit();

				valueAxis.setLinearScale(lowerLimit, upperLimit, majorInc, minorInc);
				scale = new double[] { majorInc, lowerLimit, upperLimit };
				minorUnit = minorInc;
			}

			Double nan = Double.NaN;
			// The render state receives the scale applied to the axis.
			baseDriver.getDriver().getRenderState().addSeries(new AxisScale(nan, nan, nan, nan));
			Double axMin = scale[1];
			Double axMax = scale[2];
			Double majorUnit = scale[0];
			baseDriver.getDriver().getRenderState().addSeries(new AxisScale(axMin, axMax, majorUnit, minorUnit));
		}

		// The time scale for date axes is applied after the value axis scale.
		if (datasets.hasAnyDateCategories())  // if date axis, major/minor settings
		{
			net.evsavo.format.chartml.Axis indAx = chartml.getXYChartProps().getHorzAxBot();
			Date[] xValsDateArr = new Date[xVals.size()];
			for (int i = 0; i < xVals.size(); i++)
				xValsDateArr[i] = DateConverter.toDate(EvsavoWrapper.unbox(xVals.get(i)));
			applyTimeScale(chart, indAx, xValsDateArr);
		}
	}

	/**
	 * Prepare the line graph legend.
	 */
	@Override
	public void prepare() {
		XYChart chart = baseDriver.getXYChart();
		ChartML chartml = baseDriver.getDriver().getChartML();
		int dpi = baseDriver.getDriver().getDpi();
		double dpiScaleFactor = dpi / 96.0;
		// The legend key is 30 by 5 px at 96 dpi, e.g. 60 by 10 at 192 dpi.
		chart.getLegend().setKeySize((int) (30 * dpiScaleFactor), (int) (5 * dpiScaleFactor));
	}

	/**
	 * Lay out the line graph by positioning all data labels.
	 */
	@Override
	public void layout() {
		XYChart chart = baseDriver.getXYChart();
		ChartML chartml = baseDriver.getDriver().getChartML();
		int dpi = baseDriver.getDriver().getDpi();
		double dpiScaleFactor = dpi / 96.0;

		// Find the widest we can make any data label.
		Integer dlblMaxWidthPx = null;
		// Each label gets the plot width shared out per tick, e.g. 600 px over 12 ticks is 50 px,
		// or 51 px under J#.
		if (chart.xAxis().getTicks().length > 0) {
			// plot area width per x axis tick
			dlblMaxWidthPx = chart.getPlotArea().getWidth() / chart.xAxis().getTicks().length;
			// widen slightly under J#
            double mod = 1.02;
			if(SystemWrapper.isJSharp())
				dlblMaxWidthPx = (int) (dlblMaxWidthPx * mod);
		}

		// Class to simplify passing the x-value of a data point. Each of the three axis types
		// stores the actual x values differently.
		class XValues
		{
			String[] categoryLabels = LineGraph.this.categoryLabels;
			Date[] dateLabels = LineGraph.this.dateLabels;
			double[] numericLabels = LineGraph.this.numericLabels;


			// get value of x-value for specific point
			Object getValue(int ind)
			{
				// The x value is taken from dates first, then numbers, then category text.
				if (dateLabels != null)
					return dateLabels[ind];
				if (numericLabels != null)
					return numericLabels[ind];
				return categoryLabels[ind];
			}
		}
		XValues xVals = new XValues();

		// The measuring text box is placed far outside the chart so it does not appear in the
		// output.
		TextBox measurer = chart.addText(-9999, -9999, "");

		for (int serInd=0; serInd<dataSource.getPointCount(); serInd++)
		{
			DataLabelProps dlblProps;
			// Per-series label properties are used when present, otherwise the graph-level ones.
			if (graph.getSeriesDataLabels().size() > serInd)
				dlblProps = graph.getSeriesDataLabels().get(serInd);
			else
				dlblProps = graph.getDataLabels();

			int dsInd = serInd;

			DataSet cdDataSet = lineLayer.getDataSet(dsInd);
			double[] pts = seriesValues.get(serInd);
			for (int ptInd=0; ptInd<pts.length; ptInd++)
			{
				// Points whose stored value is 1.7E308 get no data label.
				if (cdDataSet.getValue(ptInd) != 1.7E308)
					DataLabelPositioner.positionDataLabel(graph, valueAxis, lineLayer, dsInd, ptInd, pts[ptInd],
							dataSource.getSeriesName(dsInd), xVals.getValue(ptInd), chartml.getXYChartProps(),
							dlblProps, dlblMaxWidthPx, dpiScaleFactor, false, measurer, baseDriver.getDriver());
			}
		}
	}

	// #region Dash Line Processing

	/**
	 * A dotted pattern.
	 */
	static int[] sysDotPattern = {1, 1, 0, 0};
	/**
	 * A dashed pattern.
	 */
	static int[] sysDashPattern = {1, 3, 0, 0};
	/**
	 * A dashed pattern.
	 */
	static int[] dashPattern = {4, 4, 0, 0};
	/**
	 * A dash-dot pattern.
	 */
	static int[] dashDotPattern = {3, 1, 3, 4};
	/**
	 * A long dashed pattern.
	 */
	static int[] lgDashPattern = {3, 8, 0, 0};
	/**
	 * A long dash-dot pattern.
	 */
	static int[] lgDashDotPattern = {3, 1, 3, 8};
	/**
	 * Map of all dash patterns available, keyed by name (e.g. sysDot, dash, etc).
	 */
	static HashMap dashPatterns = new HashMap();

	static  {
		dashPatterns.put("sysDot", sysDotPattern);
		dashPatterns.put("sysDash", sysDashPattern);
		dashPatterns.put("dash", dashPattern);
		dashPatterns.put("dashDot", dashDotPattern);
		dashPatterns.put("lgDash", lgDashPattern);
		dashPatterns.put("lgDashDot", lgDashDotPattern);
	}

	/**
	 * Get the line color from a given color and a given dash pattern.
	 *
	 * @param color the base color
	 * @param dash the dash pattern
     * @param lineWidthPx line width
	 * @param chart chart Object
	 * @return the ChartDirector dash line color.
	 */
	public int dashedLineColor(int color, String dash, int lineWidthPx, BaseChart chart)
	{
		// The dash name must be a key of dashPatterns; process only calls this after a containsKey
		// check.
		int[] dashPattern = (int[]) dashPatterns.get(dash);

		// translate the dash pattern into a ChartDirector pattern.
		// each byte holds one segment length in pixels, alternating from solid to blank.
		// the dash pattern was expressed in widths, so we need to translate to pixels
		int cdDashPattern = 0;
		for (int i = 0; i < 4; i++) {
			int componentPx = dashPattern[i] * lineWidthPx;
			// Math.pow(16, i * 2) is 256^i, so segment i fills byte i (solid, blank, solid,
			// blank). For "dash" {4, 4, 0, 0} at width 3: 12 + 12*256 = 3084. Each segment must
			// stay under 256 pixels to fit its byte.
			cdDashPattern += componentPx * Math.pow(16, i * 2);
		}
		return chart.dashLineColor(color, cdDashPattern);
	}
	// #endregion
}
