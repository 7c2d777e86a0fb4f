package net.evsavo.chart.chartdirector;

import ChartDirector.ArrayMath;
import ChartDirector.Axis;
import ChartDirector.BarLayer;
import ChartDirector.BoxWhiskerLayer;
import ChartDirector.Chart;
import ChartDirector.DataSet;
import ChartDirector.TextBox;
import ChartDirector.XYChart;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;

import net.evsavo.chart.DataPointColorizer;
import net.evsavo.chart.GraphDataSet;
import net.evsavo.chart.chartdirector.ChartDataModels.AxisRangeCalculator;
import net.evsavo.chart.chartdirector.ChartDataModels.BarDataSet;
import net.evsavo.chart.chartdirector.ChartDataModels.ColoredValue;
import net.evsavo.env.Checks;
import net.evsavo.env.SystemWrapper;
import net.evsavo.env.EvsavoWrapper;
import net.evsavo.format.TemplateParseException;
import net.evsavo.format.chartml.ChartML;
import net.evsavo.format.chartml.DataLabelProps;
import net.evsavo.format.chartml.chartprops.ChartProps;
import net.evsavo.format.drawingml.color.SolidFill;
import net.evsavo.format.drawingml.shape.ShapeProps;
import net.evsavo.util.DateConverter;

import org.apache.commons.lang.ArrayUtils;
import org.apache.log4j.Logger;

/**
 * Renders BarCharts and ColumnCharts using ChartDirector.
 */
public class BarChartRenderer extends ChartDriver {
    public static Logger logger = Logger.getLogger(BarChartRenderer.class);

    private BarDataSet graphData;

    /**
     * True when varying colors is on and there is a single side. All bars then share one layer,
     * with a color per category.
     */
    Boolean singleColorSet;
    private Axis valueAxis;
    /**
     * Bar values from the first series, with nulls set to 0. Used only when singleColorSet is
     * true.
     */
    private double[] layerValues;
    private SeriesColorSets colorSetSeries;
    /**
     * The base driver's bar layers for this renderer's x axis, indexed by color set.
     */
    private ArrayList<BarLayer> barLayers;

    private ArrayList errorBarSets = new ArrayList();

    private int groupType;

    /**
     * At most one of these label arrays is non-null, matching the category kind.
     */
    private String[] stringLabels = null;
    private Date[] dateLabels = null;
    private double[] numberLabels = null;
    private XYChart chart;
    private ArrayList<RenderedBar> renderedBars = new ArrayList<RenderedBar>();

    //region initialization
    public BarChartRenderer(ChartProps graph, XYChartDriver baseDriver) {
        super(graph, baseDriver);
    }

    /**
     * Set the GraphDataSet's index this class will work.
     *
     * @param gdsIndex
     */
    @Override
    public void setIndex(int gdsIndex) {
        // An out-of-range index is only logged. The array access below still throws.
        if (gdsIndex < 0 || gdsIndex > this.baseDriver.getDriver().getDataSet().graphs().length - 1) {
            Checks.mark(); //Do it here so that logger.fatal shows up in diagnostics
            logger.fatal("gdsIndex out of bounds. gdsIndex: " + gdsIndex + " GDS.length: " + this.baseDriver.getDriver().getDataSet().graphs().length);
        }
        GraphDataSet graphDataSet = this.baseDriver.getDriver().getDataSet().graphs()[gdsIndex];
        graphData = new BarDataSet(graphDataSet);

        this.baseDriver.addData(graphData);
    }

    //endregion

    //region Processing
    @Override
    public void process() throws TemplateParseException
	{
		chart = this.baseDriver.getXYChart();
		ChartML chartml = baseDriver.getDriver().getChartML();
		int dpi = baseDriver.getDriver().getDpi();
		// The scale is relative to 96 dpi. For example, 192 dpi gives 2.0.
		double dpiScaleFactor = (double) dpi / 96.0D;
		chart.setClipping();

		groupType = Chart.Side;
		// Process the template's group mode.
		String groupMode = graph.getBarChartProps().getGrouping();
		// An absent or unrecognized group mode leaves bars clustered side by side.
		if ("clustered".equals(groupMode) ){	//Default
			groupType = Chart.Side;
		}
		else if("stacked".equals(groupMode)){
			groupType = Chart.Stack;
		}
		else if ("percentStacked".equals(groupMode)){
			groupType = Chart.Percentage;
			this.baseDriver.setSourceFormatted(true);
		}

		// XYChart supports two forms of grouping, the "side-by-side" and the "stacked". In "side-by-side" mode,
		// the bars are placed from left to right. In "stacked" mode, later data sets are stacked on top of earlier ones.

		AxisRangeCalculator datasets = (AxisRangeCalculator)this.baseDriver.getDataSet();
		Checks.check(datasets==null);

		// vary colors with a single side puts all bars into one layer with a color per bar.
		singleColorSet = (graph.isVaryColors() && datasets.getTotalPoints() == 1);
		valueAxis = "right".equals(graphData.getYAxisSide()) ? chart.yAxis2() : chart.yAxis();
		valueAxis.setLabelFormat("{value}");

		boolean isSecondaryX = "top".equals(graphData.getXAxisSide());
		Axis xAxis = isSecondaryX ? chart.xAxis2() : chart.xAxis();
		Double yMin = null;
		Double yMax = null;
		if (graphData.getCategories().size()>0){
			if (groupType==Chart.Side){
				// get the min/max of all the sides and then make the yaxis to be the same
				yMin = datasets.getMinValue(graphData.getYAxisSide());
				yMax = datasets.getMaxValue(graphData.getYAxisSide());
			}
			else if (groupType==Chart.Stack){
				// get the min/max of the side's stacked data set values and then make the y axis to be the same.
				yMin = datasets.getMinValue(graphData.getYAxisSide());
				// Stacked charts size the axis to the largest stacked total rather than the
				// largest single value.
				yMax = datasets.getMaxStackedValue(graphData.getYAxisSide());
			}
		}

		// The colors are embedded in the data set values.
		if (singleColorSet) // if the colors of each bar are based on df
		{
			ArrayList<Integer> palette = new ArrayList<Integer>();
			int numBars = graphData.getCategories().size();
			// The colorizer palette is built only for 1 to 30 bars. Outside that range, bar colors
			// come only from the values' own colors.
			if (numBars <= 30 && numBars > 0) {
				DataPointColorizer clrPalette = baseDriver.createLegend();

				// Spread the colorizer's colors over all the bars; getCategories() forms the x-axis of the chart.
				for (int index = 0; index<numBars; index++){
					palette.add(clrPalette.getFillColor(index, numBars));
				}
			}

			if (baseDriver.getDriver().hasLegend()) {
				ArrayList categories = graphData.getCategories();
				for (int index = 0; index < categories.size(); index++) {
					// TODO: use templated color
					int keyColor = -1;
					if (index<numBars){
						if (index<palette.size()){
							keyColor = palette.get(index);
						}
					}
					chart.getLegend().addKey(categories.get(index).toString(), keyColor);
				}
			}

			// All the bars come from the first series.
			ColoredValue[] valsWC = (ColoredValue[]) graphData.getSeriesValues().get(0);

			Double[] values = new Double[valsWC.length];
			for (int index=0; index < valsWC.length; index++)
				values[index] = (valsWC[index] == null) ? null : valsWC[index].value;

			ChartUnits.fillNullsWithZero(values);	// fill the null values
			layerValues = ChartUnits.unboxAll( values );
			for (int index=0; index < valsWC.length; index++){
				// Keeps the palette aligned with bar positions. After each pass the palette holds
				// at least index + 1 entries, with -1 appended for uncolored bars beyond the
				// colorizer's range.
				if (valsWC[index]==null || valsWC[index].color==null){
					// if the set doesn't have a color specified, then let's go on to the next one
					if (index==palette.size())
						palette.add(-1);

					continue;
				}
				// Remove the old value of the palette at its index and add in its place the new one found in the
				// ColoredValue attribute.
				if (index==palette.size()){
					palette.add(valsWC[index].color);
				}
				else {
					// This replaces the colorizer's color at this bar with the value's own color.
					palette.remove(index);
					palette.add(index, valsWC[index].color);
				}
			}

			// Store the colors in an integer array that is used to specify the bar fill colors.
			int[] arrPalette = new int[palette.size()];
			for (int index=0; index < arrPalette.length; index++)
				arrPalette[index] = palette.get(index);

			// if a specific color is set for selected category, use that here
			// as the data value at that index will be non-null

			BarLayer barLayer = chart.addBarLayer3(layerValues, arrPalette);
			barLayer.setBorderColor(Chart.Transparent);
			barLayer.setMinLabelSize(0);
			baseDriver.addBarLayer(barLayer);
			// barLayers is the driver's own list, shared with other renderers, not a copy.
			barLayers = baseDriver.getBarLayers();  // reference the barlayer from the baseDriver
			if (graphData.hasErrorBars()) {
				addErrorBars(chart, dpiScaleFactor, layerValues, barLayer, 0);
			}
		}
		else { // one bar layer per color set
			colorSetSeries = SeriesColorSets.create(graphData, baseDriver, graph);
			createBarLayers(chart, xAxis, colorSetSeries.colorSetCount());

			ArrayList<LegendKey> legendKeys = new ArrayList<LegendKey>();
			if (graph.getBarChartProps().isReversed()) {
				// Counts down from seriesCount - 1 to 0. The order in which data sets are added
				// here is the order layout() maps back from.
				for (int serInd = colorSetSeries.seriesCount(); serInd-- > 0; ) {
					addSeriesLegend(legendKeys, serInd);
				}
			}
			else {
				for (int serInd = 0; serInd < colorSetSeries.seriesCount(); serInd++) {
					addSeriesLegend(legendKeys, serInd);
				}
			}
			for (LegendKey keyOn : legendKeys) {
				chart.getLegend().addKey(keyOn.title, keyOn.color);
			}
		}

		// The xVals will be either Dates, Numbers, or Strings.
		ArrayList xVals = graphData.getCategories();
		if (graphData.getCategories().size() > 0) {

			this.baseDriver.setBarCount(xVals.size());
			// Category kinds: 1 is numeric, 2 is string and 3 is date. Any other kind throws, but
			// only when there are categories.
			switch (graphData.getCategoryType()) {
				case 1:
					numberLabels = new double[xVals.size()];
					for (int index = 0; index < numberLabels.length; index++) {
						numberLabels[index] = ((Number) EvsavoWrapper.unbox(xVals.get(index))).doubleValue();
					}
					xAxis.setLabels2(numberLabels);
					break;
				case 2:
					try {
						// toArray throws ArrayStoreException if any category is not a String. The
						// fallback converts each one with toString and keeps nulls.
						stringLabels = (String[])xVals.toArray(new String[xVals.size()]);
					} catch (ArrayStoreException ex) {
						if (logger.isDebugEnabled()) {
							logger.debug("Treating non-string data as string data in chart.");
						}
						stringLabels = new String[xVals.size()];
						for (int index = 0; index < xVals.size(); index++) {
							Object xVal = xVals.get(index);
							stringLabels[index] = (xVal == null) ? null : xVal.toString();
						}
					}
					xAxis.setLabels(stringLabels);
					break;
				case 3: {
					dateLabels = applyDateValues(this, chart, barLayers.get(0), chartml, xVals);
					break;
				}
				default:
					throw new RuntimeException("Invalid column type.");
			}
		}

        // check if the barDir is "bar";  for "col" do not swap the XY.
		boolean isBarOrientation = "bar".equals(graph.getBarChartProps().getBarDirection());
        // yMin is set only for clustered or stacked charts with categories. Otherwise the value
        // axis keeps ChartDirector's automatic scale, unless the chart is percent stacked.
        if ((yMin!=null) && (groupType!=Chart.Percentage))
        {
            // set the value axis scale; the minor unit is the major unit divided by 5
		    net.evsavo.format.chartml.Axis valAx = isBarOrientation ?
				    (valueAxis==chart.yAxis() ? chartml.getXYChartProps().getHorzAxBot() : chartml.getXYChartProps().getHorzAxTop())
				    : (valueAxis==chart.yAxis() ? chartml.getXYChartProps().getVertAxLeft() : chartml.getXYChartProps().getVertAxRight());
		    double[] scale;
		    double minor;
		    if ( !valAx.hasScaleOverrides()) {
			    // computeScale returns {major unit, axis min, axis max}. The minor unit is always
			    // taken as major / 5.
			    scale = AxisScale.computeScale(yMax, yMin);
			    valueAxis.setLinearScale(scale[1], scale[2], scale[0], scale[0] / 5);
			    minor = scale[0] / 5;
		    }
		    else {
			    // at least one of major, minor, min, max is set in template and we need to honor it
			    // Might not have been set in chartML,
			    // and need to supply a default value since autoscale doesn't support partial redefinition
			    scale = AxisScale.computeScale(yMax, yMin);
			    double[] axisScaleParams = scale; // default values

			    double lowerLimit;
			    double upperLimit;
			    double majorInc;
			    double minorInc ;

			    lowerLimit = axisScaleParams[1];                   // axMin
			    if (valAx.hasMinValue()) {
				    lowerLimit = valAx.getMinValue();
			    }

			    upperLimit = axisScaleParams[2];                   // axMax
			    if (valAx.hasMaxValue()) {
				    upperLimit = valAx.getMaxValue();
			    }
			    // we've got full value set, find major and minor increments
			    scale = AxisScale.computeScale(upperLimit, lowerLimit);
			    majorInc = scale[0];
			    if (valAx.hasMajorUnit()) {
				    majorInc = valAx.getMajorUnit();
			    }

			    // by default, minorInc is majorInc/5
			    minorInc = majorInc / 5;
			    if (valAx.hasMinorUnit()) {
				    minorInc = valAx.getMinorUnit();
			    }
			    // have to set all values at once because setLinearScale will auto-adjust
			    valueAxis.setLinearScale(lowerLimit, upperLimit, majorInc,minorInc);
			    scale = new double[] { majorInc, lowerLimit, upperLimit };
			    minor = minorInc;
		    }
		    double axMin = Double.NaN;
		    double axMax = Double.NaN;
		    double majorUnit = Double.NaN;
		    double minorUnit = Double.NaN;
		    baseDriver.getDriver().getRenderState().addSeries(new AxisScale(axMin, axMax, majorUnit, minorUnit));

		    // After the modification is done, add the axis scale into RenderState
		    axMin = scale[1];
		    axMax = scale[2];
		    majorUnit = scale[0];
		    minorUnit = minor;
		    baseDriver.getDriver().getRenderState().addSeries(new AxisScale(axMin, axMax, majorUnit, minorUnit));
        }
        else if (groupType==Chart.Percentage){
            // make the value axis run from 0 to 100 in steps of 10
            valueAxis.setLinearScale(0, 100, 10);

            double axMin = Double.NaN;
            double axMax = Double.NaN;
            double majorUnit = Double.NaN;
            double minorUnit = Double.NaN;
            baseDriver.getDriver().getRenderState().addSeries(new AxisScale(axMin, axMax, majorUnit, minorUnit));

            // After the modification is done, add the axis scale into RenderState
            axMin = 0;
            axMax = 100;
            majorUnit = 10;
            minorUnit = 0;
            baseDriver.getDriver().getRenderState().addSeries(new AxisScale(axMin, axMax, majorUnit, minorUnit));
        }

        // for date based x axis, set the scale
        if (datasets.hasAnyDateCategories())
        {
		    net.evsavo.format.chartml.Axis indAx = chartml.getXYChartProps().getHorzAxBot();
            // x-axis is date-based.

            Date[] dates = new Date[xVals.size()];
            for (int index = 0; index < xVals.size(); index++)
                dates[index] = DateConverter.toDate(EvsavoWrapper.unbox(xVals.get(index)));

            // We want to override the auto scale and find a suitable scale to fully represent the specific axis
            applyTimeScale(chart, indAx, dates);
        }

		if (isBarOrientation) {
			chart.swapXY();

			// With "between", category ticks shift by half a unit so labels fall between
			// gridlines.
			if ("between".equals(chartml.getXYChartProps().getHorzAxBot().getCrossBetween())){
				valueAxis.setTickOffset(0);
				xAxis.setTickOffset(0.5);
			}
		}

        // For stacked and percent stacked charts, reverse the legend order.
        boolean isReverseLegend = (groupType==Chart.Stack || groupType==Chart.Percentage);
        if (baseDriver.getDriver().hasLegend() && isReverseLegend){
            chart.getLegend().setReverse();
        }

        // Moves every shared bar layer, including those created by other renderers, to the front
        // of the drawing order.
        this.moveBarLayersFront();
    }

	private void addSeriesLegend(ArrayList<LegendKey> legendKeys, int seriesIndex) {
        ColorSetSeries ser = colorSetSeries.getSeries(seriesIndex);
        BarLayer firstBarLayer = null;

        for (int csi=0; csi<ser.colorSetCount(); csi++) {
            ColorSet colorSet = ser.getColorSet(csi);
            if (csi==0) {
                // Border, legend style and error bars always go to the first bar layer, whatever
                // the color set. The border call below runs once per color set, so the last color
                // set's line settings win.
                firstBarLayer= barLayers.get(0);
            }
            BarLayer layerOn = barLayers.get(csi);
            DataSet cdDataSet = layerOn.addDataSet(colorSet.getValues());

            XYChartDriver.ChartFormat format = colorSet.formatting;

            RenderedBar renderedBar = new RenderedBar(cdDataSet, format, layerOn);
            renderedBar.values = ArrayUtils.toObject(colorSet.getValues());
            renderedBars.add(renderedBar);

            // Data sets plotted against the right-hand value axis must be bound to yAxis2.
            if (valueAxis == chart.yAxis2()){
                cdDataSet.setUseYAxis2();
            }
            cdDataSet.setDataName(ser.getTitle());
            cdDataSet.setDataColor(colorSet.formatting.fillColor, format.lineColor);

	        firstBarLayer.setBorderColor(format.lineColor, Chart.flatBorder(format.borderWidthPx));

            legendKeys.add(new LegendKey(format.color, ser.getTitle()));
            firstBarLayer.setLegend(2);
        }

        if (graphData.hasErrorBars() && firstBarLayer!=null) {
            // Error bars attach to the last data set of the first layer. Math.max turns an empty
            // layer's -1 into 0.
            int dataset = Math.max(firstBarLayer.getDataSetCount() - 1, 0); // put error bars on last set
	        double dpiScaleFactor = baseDriver.getDriver().getDpiScale();
            addErrorBars(chart, dpiScaleFactor, graphData.getSeriesArray(seriesIndex), firstBarLayer, dataset);
        }
    }

    private void addErrorBars(XYChart xyChart, double dpiScaleFactor, double[] arrValues, BarLayer barLayer, int dataSet) {
        // add the error bars on top of the data
        double[] errUps = ChartUnits.unboxAll(graphData.getErrorUps());
        double[] errDowns = ChartUnits.unboxAll(graphData.getErrorDowns());
        // Whiskers run from value + error-up to value - error-down, with no box. For example,
        // value 10, up 2 and down 1 span 12 to 9.
        BoxWhiskerLayer errBarLayer =  xyChart.addBoxWhiskerLayer(
                null, null,
                new ArrayMath(arrValues).add(errUps).result(),
                new ArrayMath(arrValues).sub(errDowns).result(),
                null,
                Chart.Transparent, 0);

        errorBarSets.add(new ErrorBarSet(errBarLayer, barLayer, dataSet));

        baseDriver.addLayer(errBarLayer);
        errBarLayer.setLineWidth(baseDriver.twipsToPixels(15));
    }

    private void createBarLayers(XYChart xyChart, Axis xAxis, int numColorSet) {
        if (xAxis == xyChart.xAxis()) {
            // Bar layers are shared through the base driver. They are created only by the first
            // renderer on this axis, and later renderers add their data sets to those same layers.
            if (baseDriver.getBarLayers().size()<1) {  // if do not contain any barlayers yet, create the barlayer
                for (int i = 0; i < numColorSet; i++) {
                    BarLayer l = xyChart.addBarLayer2(this.groupType);
	                l.setMinLabelSize(0);   // do not show any bar labels
                    l.setBorderColor(Chart.Transparent);
                    baseDriver.addBarLayer(l);
                }
            }
            barLayers = baseDriver.getBarLayers();
        }
        else {
            // The secondary x axis keeps its own list of layers, inserted with addBarLayerBefore.
            if (baseDriver.getReverseBarLayers().size()<1) {  // if do not contain any barlayers yet, create the barlayer
                for (int i = 0; i < numColorSet; i++) {
                    BarLayer l = xyChart.addBarLayer2(this.groupType);
	                l.setMinLabelSize(0);   // do not show any bar labels
                    l.setBorderColor(Chart.Transparent);
                    baseDriver.addBarLayerBefore(l);
                }
            }
            barLayers = baseDriver.getReverseBarLayers();
        }

    }

    // Nothing to prepare for this renderer.
    @Override
    public void prepare() {
    }

    @Override
    public void layout() {
    	XYChart xyChart = this.baseDriver.getXYChart();
    	ChartML chartml = this.baseDriver.getDriver().getChartML();
    	int dpi = baseDriver.getDriver().getDpi();
    	double dpiScaleFactor = (double) dpi / 96.0;

    	boolean isBarOrientation = "bar".equals(graph.getBarChartProps().getBarDirection());
    	// Overlap and gap width are template percentages, turned into ratios here.
    	double overlap = graph.getBarChartProps().getOverlap() / 100d;
    	double ogwPct =  (double) graph.getBarChartProps().getGapWidth() /100d;
    	
    	int numSer = this.graphData.getPointCount();
    	// This is the effective number of bar widths per category once bars overlap. For example,
    	// 3 points with 25% overlap give 3 - 2 * 0.25 = 2.5.
    	double ns = numSer - (numSer - 1) * overlap;
    	
    	// convert the template's gap width into ChartDirector's bar gap ratio
    	double cdgwPct = ogwPct/(ogwPct+ns);
    	
    	for (BarLayer l : barLayers) {
    		l.setBarGap(cdgwPct);
    		l.setOverlapRatio(overlap, false); // multiple barlayers affects the overlap. Just set the false for now (can make configurable if need)
    	}
    	
        for (ErrorBarSet errBarLayer: (ArrayList<ErrorBarSet>)errorBarSets) {
			// This is one bar's share of the category. The whisker is then narrowed to 80% of it.
			// For example, (1 - 0.375) / 3 ≈ 0.208, giving a data gap of 1 - 0.167 ≈ 0.833.
			double oneBarPct = (1 - cdgwPct) / numSer;
			errBarLayer.errorBars.setDataGap(1 - (oneBarPct*0.8));
			errBarLayer.align();
		}

        // get the width of the category. This will be used by the data labels to be word wrapped.
        // For now, if the x axis has no ticks, i.e. the default labels, there is no way to word wrap
        Integer dlblMaxWidthPx = null;
        if (xyChart.xAxis().getTicks().length>0 && !isBarOrientation){
            // get the max width of the label       //TODO: need to account for dpi scale
            dlblMaxWidthPx = xyChart.getPlotArea().getWidth() / xyChart.xAxis().getTicks().length;
            double mod = 1.02;
            if (SystemWrapper.isJSharp())
                dlblMaxWidthPx = (int)(dlblMaxWidthPx * mod);
        }
        class XValueSource
        {
            String[] labels;
            Date[] dates;
            double[] numbers;

            XValueSource()
            {
                // Only one of these arrays is filled by process(). getValue prefers dates, then
                // numbers, then labels.
                labels = stringLabels;
                dates = dateLabels;
                numbers = numberLabels;
            }

            Object getValue(int ind)
            {
                if (dates != null)
                    return dates[ind];
                if (numbers != null)
                    return numbers[ind];
                return labels[ind];
            }
        }
        XValueSource xVals = new XValueSource();

        // An empty text box placed far off the canvas, used only to measure label text.
        TextBox measurer = xyChart.addText(-9999, -9999, "");
        if (singleColorSet){
            // barlayer has a count equal to the number of categories, not series  (e.g. <b:numLit> with multiple
            // <b:pt> nodes
            // set the number format on the labels to the format if any
            DataLabelProps dlblProps;
            // In single-layer mode, the first series' label properties apply to every bar.
            if (graph.getSeriesDataLabels().size() > 0) {
                dlblProps = graph.getSeriesDataLabels().get(0);
            }
            else {
                dlblProps = graph.getDataLabels();
            }
            BarLayer layer = barLayers.get(0);
            for(int dsInd = 0; dsInd < layer.getDataSetCount(); dsInd++)
                for(int ptInd = 0; ptInd < layerValues.length; ptInd++) {
                    // Skips points equal to NoValue, which belong to another color set or had no
                    // value, so no label is placed for a gap.
                    if (layer.getDataSet(dsInd).getValue(ptInd)!= 1.7E308) {
                        DataLabelPositioner.positionDataLabel(this.graph, this.valueAxis, layer, dsInd, ptInd, layerValues[ptInd],
                                graphData.getSeriesName(0), xVals.getValue(ptInd),
                                chartml.getXYChartProps(), dlblProps, dlblMaxWidthPx, dpiScaleFactor, isBarOrientation, measurer, baseDriver.getDriver());
                    }
                }
        }
        else {
            for (int serInd = 0; serInd < colorSetSeries.seriesCount(); serInd++) {
                ColorSetSeries ser = colorSetSeries.getSeries(serInd);

                DataLabelProps dlblProps;
                if (graph.getSeriesDataLabels().size() > serInd) {
                    dlblProps = graph.getSeriesDataLabels().get(serInd);
                } else {
                    dlblProps = graph.getDataLabels();
                }

                for (int csi = 0; csi < ser.colorSetCount(); csi++) {
                    ColorSet colorSet = ser.getColorSet(csi);
                    BarLayer layer = barLayers.get(csi);
                    int dsInd;
                    // reversed series were added in reverse order, so map to their data set
                    if (graph.getBarChartProps().isReversed()) {
                        // With reversed order, addSeriesLegend added series last-to-first, so
                        // series serInd sits at data set seriesCount - 1 - serInd. For example,
                        // with 4 series, series 0 is data set 3.
                        dsInd = colorSetSeries.seriesCount() - serInd - 1;
                    } else {
                        dsInd = serInd;
                    }

                    DataSet cdDataSet = layer.getDataSet(dsInd);

                    double[] pts = colorSet.getValues();
                    for (int ptInd = 0; ptInd < pts.length; ptInd++) {
                        if (cdDataSet.getValue(ptInd)!= 1.7E308) {
                            DataLabelPositioner.positionDataLabel(this.graph, this.valueAxis, layer, dsInd, ptInd, pts[ptInd],
                                    graphData.getSeriesName(serInd), xVals.getValue(ptInd),
                                    chartml.getXYChartProps(), dlblProps, dlblMaxWidthPx, dpiScaleFactor, isBarOrientation, measurer, baseDriver.getDriver());
                        }
                    }
                }
            }
        }

        // Minor-tick labels are added only for string categories.
        if (this.graphData.getCategoryType() == 2) {
            this.addMinorTicks(2d);
        }   

        applyBarColors();
    }

    private void addMinorTicks(double minorTickDensity) {
    	// Mark minor ticks with "-" labels offset from the x axis ticks.
    	double[] ticks = chart.xAxis().getTicks();
    	// Fewer than two ticks give no spacing to derive a step from.
    	if (ticks.length < 2) {
    		return;
    	}

    	// Minor-tick labels sit half a step before each category. For example, ticks [0, 1, 2]
    	// with density 2 put "-" at -0.5, 0.5 and 1.5.
    	double stepping = (ticks[1] - ticks[0])/minorTickDensity;

    	for (int i=0; i < ticks.length; i++) {
    		chart.xAxis().addLabel(i - stepping, "-");
    	}
    }
    	
    private void moveBarLayersFront() {
    	for (BarLayer layerOn : barLayers) {
    		layerOn.moveFront();
    	}
	}
    
    private void applyBarColors() {
    	for (RenderedBar barOn : renderedBars) {
    		applyBarColor(barOn);
    	}
    }
    
    private void applyBarColor(RenderedBar barSeries) {
        // With no fill style, the colors set in addSeriesLegend are kept.
        if (barSeries.format.fillStyle == null)
            return;
        
        Rectangle2D.Double barRect = this.baseDriver.getPlotAreaRect();
    	// The fill area runs from the top of this bar's highest value down to the plot bottom. For
    	// example, a plot at y 50 with height 300 and a bar top at y 120 gives y 120 and height
    	// 230.
    	barRect.height = (barRect.y + barRect.height) - barSeries.yCoord();
    	barRect.y = barSeries.yCoord();

        int fillColor = this.baseDriver.createFill2(barSeries.format.fillStyle, barRect);

        if (barSeries.format.lineStyle != null) {
            int lineColor = this.baseDriver.createFill2(barSeries.format.lineStyle, barRect);
            barSeries.dataSet.setDataColor(fillColor, lineColor);
        } else {
            barSeries.dataSet.setDataColor(fillColor);
        }
    }
    //endregion processing

    //region inner classes
	private static class SeriesColorSets {

        /**
         * Splits each series into one data set per distinct point color, so per-point colors work
         * without varying colors by category. For example, series A colored [red, none, blue] and
         * series B colored [blue, red] give colors [red, blue] plus a leading set for uncolored
         * points: three sets in total, each as long as its series.
         */
        public static SeriesColorSets create(BarDataSet graphData, XYChartDriver baseDriver, ChartProps graph) {
            boolean hasNull = false;
            ArrayList colors = new ArrayList();
	        Iterator serIt = graphData.getSeriesValues().iterator();
            while (serIt.hasNext()) {
                ColoredValue[] valsWC = (ColoredValue[]) serIt.next();
                for (int i=0; i < valsWC.length; i++) {
	                ColoredValue v = valsWC[i];
	                if (v == null) {
                        continue;
                    }
                    if (v.color == null) {
                        hasNull = true;
                        continue;
                    }
                    boolean alreadyHasColor = false;
                    Iterator colorIt = colors.iterator();
                    while (colorIt.hasNext()) {
	                    Integer color = (Integer) colorIt.next();
	                    if (color.intValue() == v.color.intValue()) {
	                        alreadyHasColor = true;
	                        break;
                        }
                    }
                    if (alreadyHasColor) {
                        continue;
                    }
                    colors.add(v.color);
                }
            }

            // Set 0 is reserved for uncolored points only when at least one non-null point lacks a
            // color. Colored sets follow in first-seen order, with duplicates collapsed.
            int numColorSetsNeeded = colors.size() + (hasNull ? 1 : 0);
	        ArrayList listOfColorSetSeries = new ArrayList();
            for (int seriesIndex = 0; seriesIndex < graphData.getSeriesValues().size(); seriesIndex++) {
                ColoredValue[] valsWC = (ColoredValue[]) graphData.getSeriesValues().get(seriesIndex);
                // Each series takes the next format from the driver, so series colors advance in
                // series order.
                XYChartDriver.ChartFormat defaultFormat = baseDriver.nextDataPointFormat(); // We should lay on the series format as the base

				Integer serColorOverride = (Integer) graphData.getSeriesFillColors().get(seriesIndex);
                // An explicit series fill color takes precedence over the series shape's fill and
                // outline.
                if (serColorOverride != null) {
                    defaultFormat.fillColor = serColorOverride.intValue();
                    defaultFormat.fillStyle = SolidFill.createFromRgbInt(serColorOverride.intValue());
                } else if (graph.getPointShape(seriesIndex) != null) {
                    ShapeProps shapeOverride = graph.getPointShape(seriesIndex);
                    if (shapeOverride != null) {
                        defaultFormat.fillStyle = shapeOverride.getFill();
                        if (shapeOverride.getOutlineProps() != null) {
                            defaultFormat.lineStyle = shapeOverride.getOutlineProps().getFill();
                        }
                    }
                }

                if (defaultFormat.fillStyle != null) {
	                defaultFormat.setColor(baseDriver.createFill2(defaultFormat.fillStyle, baseDriver.getPlotAreaRect()));	// for dataset, need to set the color
                }
                
                ArrayList listColorSet = new ArrayList(numColorSetsNeeded);
                for (int csi = 0; csi < numColorSetsNeeded; csi++) {
	                Integer ptColor;
	                if (hasNull) {
                        if (csi == 0) {
                            // Uncolored points use the series format. Each colored set gets a
                            // fresh format carrying only its fill color.
                            listColorSet.add(new ColorSet(defaultFormat, valsWC.length));
                            continue;
                        }
                        ptColor = (Integer) colors.get(csi - 1);
                    }
                    else {
                        ptColor = (Integer) colors.get(csi);
                    }
                    XYChartDriver.ChartFormat colorFormatOn = new XYChartDriver.ChartFormat();
                    colorFormatOn.fillColor = ptColor;
                    listColorSet.add(new ColorSet(colorFormatOn, valsWC.length));
                }
	            for (int vali = 0; vali < valsWC.length; vali++) {
                    if (valsWC[vali] == null || valsWC[vali].value == null) {
                        continue;
                    }
                    for (int csi = 0; csi < listColorSet.size(); csi++) {
	                    ColorSet colorSetOn = (ColorSet) listColorSet.get(csi);
	                    // An uncolored point goes to set 0. A colored point goes to the set whose
	                    // fill color equals its color. Points with a null value were skipped above
	                    // and remain NoValue in every set.
	                    boolean matchesColorSet =
	                            (hasNull && (csi == 0) && (valsWC[vali].color == null)) || (
	                                    (valsWC[vali].color != null) &&
	                                    (colorSetOn.formatting.fillColor == valsWC[vali].color.intValue())
	                                    );
                        if (!matchesColorSet) {
                            continue;
                        }
                        colorSetOn.setValue(vali, valsWC[vali].value.doubleValue());
                    }
                }
	            ColorSetSeries ser = new ColorSetSeries(listColorSet, (String)graphData.getSeriesNames().get(seriesIndex));
                listOfColorSetSeries.add(ser);
            }

            return new SeriesColorSets(numColorSetsNeeded, listOfColorSetSeries);
        }

        private ArrayList series = new ArrayList();
        private int numColorSets;

        public SeriesColorSets(int numColorSets, ArrayList listColorSetSeries) {
            this.numColorSets = numColorSets;
            this.series = listColorSetSeries;
        }

        public int colorSetCount() {
            return numColorSets;
        }

        public int seriesCount() {
            return series.size();
        }

        public ColorSetSeries getSeries(int i) {
            return (ColorSetSeries) series.get(i);
        }
    }

	private static class ColorSetSeries {

        /**
         * Color sets in the same order as the shared bar layers, so color set i goes to layer i.
         */
        private ArrayList colorSets;
        private String title;

        public ColorSetSeries(ArrayList listColorSet, String seriesTitle) {
            this.colorSets = listColorSet;
            title = seriesTitle;
        }

        public int colorSetCount() {
            return colorSets.size();
        }

        public ColorSet getColorSet(int i) {
            return (ColorSet) colorSets.get(i);
        }

        public String getTitle() {
            return title;
        }
    }

	private static class ColorSet {

        /**
         * A copy of a series containing only the points of one color. All other positions hold
         * NoValue.
         */
        private XYChartDriver.ChartFormat formatting;
        double[] values;

        public ColorSet(XYChartDriver.ChartFormat formatting, int numVals) {
            this.formatting = formatting;
            values = new double[numVals];
            for (int i=0; i < values.length; i++) {
                // 1.7E308 is ChartDirector's NoValue marker, so every point that belongs to
                // another color set, or has no value, stays a gap in this set's data.
                values[i] = 1.7E308;
            }
        }

        public void setValue(int i, double v) {
            values[i] = v;
        }

        public double[] getValues() {
            return values;
        }

        public int getColor() {
            return formatting.fillColor;
        }

        public XYChartDriver.ChartFormat getFormatting() {
            return formatting;
        }
    }

	private static class ErrorBarSet {

        private BoxWhiskerLayer errorBars;
        private BarLayer barLayer;
        private int dataSet;

        public ErrorBarSet(BoxWhiskerLayer errBarLayer, BarLayer barLayer, int dataSet) {
            this.errorBars = errBarLayer;
            this.barLayer = barLayer;
            this.dataSet = dataSet;
        }

        /**
         * Aligns the whiskers with the bars of one data set in the bar layer.
         */
        public void align() {
            this.errorBars.alignLayer(this.barLayer, this.dataSet);
        }
    }

	private static class RenderedBar {
		/**
		 * Ties a series' color-set data set to its layer, so a fill that depends on area can be
		 * resolved once the bar's extent is known.
		 */
		public DataSet dataSet;
		public XYChartDriver.ChartFormat format;
		private BarLayer layer;
		public Double[] values;
		
		public double maxValue() {
			// values must be non-empty, because Collections.max throws on an empty list. NoValue
			// entries count toward the maximum.
			return Collections.max(Arrays.asList(values));
		}
		public double yCoord() {
			return layer.getYCoor(maxValue());
		}
		
		public RenderedBar(DataSet cdDataSet, XYChartDriver.ChartFormat format,
				BarLayer layer) {
			this.dataSet = cdDataSet;
			this.format = format;
			this.layer = layer;
		}
	}

	private static class LegendKey {
        /**
         * Legend entries are collected first, so reversed series order is applied before any key
         * is added.
         */
        public int color;
        public String title;

        public LegendKey(int color, String title) {
            this.color = color;
            this.title = title;
        }
    }

}
