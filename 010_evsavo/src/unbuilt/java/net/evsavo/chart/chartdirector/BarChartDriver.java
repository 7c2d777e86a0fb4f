package net.evsavo.chart.chartdirector;

import ChartDirector.ArrayMath;
import ChartDirector.Axis;
import ChartDirector.BarLayer;
import ChartDirector.BoxWhiskerLayer;
import ChartDirector.Chart;
import ChartDirector.DataSet;
import ChartDirector.TextBox;
import ChartDirector.XYChart;

import java.awt.Dimension;
import java.awt.geom.Rectangle2D;
import java.time.Duration;
import java.time.Period;
import java.time.temporal.TemporalAmount;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import net.evsavo.chart.IChartSeries;
import net.evsavo.chart.chartdirector.data.ChartDataSets;
import net.evsavo.chart.chartdirector.data.ChartSeriesData;
import net.evsavo.chart.chartdirector.data.ValueWithColor;
import net.evsavo.chart.chartml.AxesProps;
import net.evsavo.chart.chartml.AxisProps;
import net.evsavo.chart.chartml.ChartmlDocument;
import net.evsavo.chart.chartml.LabelProps;
import net.evsavo.chart.chartml.props.ChartProps;
import net.evsavo.chart.datasource.ColumnMeta;
import net.evsavo.chart.datasource.IChartPlotPoint;
import net.evsavo.chart.datasource.IGraphDataSet;
import net.evsavo.env.Assertions;
import net.evsavo.env.Logger;
import net.evsavo.env.SystemWrapper;
import net.evsavo.env.EvsavoWrapper;
import net.evsavo.format.TemplateParseException;
import net.evsavo.format.drawingml.color.SolidFill;
import net.evsavo.format.drawingml.shape.ShapeProps;
import net.evsavo.util.datetime.DateTimeValue;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Renders chartml into a ChartDirector XYChart graphic.
 */
public class BarChartDriver extends ChartDriverBase {
    private static final Logger LOG = Logger.getLogger(BarChartDriver.class);

    /**
     * The series of data values to be looped through.
     */
    private ChartSeriesData series;
    private boolean singleSeriesLayout;
    private Axis valueAxis; // primary y axis, or secondary y axis
    private double[] scaledValues;
    private ColorSetLayout colorSets;
    /**
     * The Chart Director BarLayer(s) that we're currently drawing for.
     */
    private ArrayList<BarLayer> barLayers;
    /**
     * List of error bar layers for generating error bars.
     */
    private ArrayList errorBars = new ArrayList();
    /**
     * ChartDirector bar layout used to group the bars: 3 clustered, 1 stacked, 4 percentage stacked.
     */
    private int groupMode;
    private String[] categoryLabels = null;
    private DateTimeValue[] dateValues = null;
    private double[] numericValues = null;

    private XYChart chart;

    private ArrayList<RenderedBar> renderedBars = new ArrayList<RenderedBar>();

    /**
     * Construct our renderer to draw this chart.
     *
     * @param graph      chartml for this chart.
     * @param baseDriver  environment for this chart.
     */
    public BarChartDriver(ChartProps graph, ChartBaseDriver baseDriver) {
        super(graph, baseDriver);
    }

    /**
     * Pull data for a series of a dataset.
     *
     * @param gdsIndex  index of GDS.
     */
    @Override
    public void setSeriesIndex(int gdsIndex) {
        // The check only logs. The get below still throws IndexOutOfBoundsException for an index
        // out of range.
        if (gdsIndex < 0 || gdsIndex > baseDriver.getChartContext().getDataSource().graphs().size() - 1)
        {
            Assertions.check();
            LOG.error("gdsIndex out of bounds. gdsIndex: " + gdsIndex + " GDS.length: " + baseDriver.getChartContext().getDataSource().graphs().size());
        }
        IGraphDataSet graphDataSet = baseDriver.getChartContext().getDataSource().graphs().get(gdsIndex);
        // Each call builds a new ChartSeriesData and hands it to baseDriver.
        this.series = new ChartSeriesData(graphDataSet);
        baseDriver.setSeries(this.series);
    }

    /**
     * Draw the chart.
     * Fill the essentials like plot area, primary axes, dataset,
     * basic layout, etc.
     */
    @Override
    public void render() throws TemplateParseException {
        chart = baseDriver.getChart();
        ChartmlDocument chartml = baseDriver.getChartContext().getChartml();
        int dpi = baseDriver.getChartContext().getDpi();
        double dpiScaleFactor = dpi / 96d;

        chart.setClipping();

        // Clustered is the default; a grouping name not listed here keeps it.
        groupMode = 3;
        String groupModeName = chartElement.getBarSettings().getGrouping();
        if ("clustered".equals(groupModeName))
        {
            groupMode = 3;
        }
        else if ("stacked".equals(groupModeName))
        {
            groupMode = 1;
        }
        else if ("percentStacked".equals(groupModeName))
        {
            groupMode = 4;
            baseDriver.setPercentStacked(true);
        }

        // figure out how we need to do the bars and setup data points.
        ChartDataSets datasets = ((ChartDataSets) baseDriver.getDataSets());
        // Vary colors is honoured only with exactly one data set. All bars then go into a single
        // data set with one color per bar.
        singleSeriesLayout = chartElement.isVaryColors() && (datasets.getDataSetCount() == 1);

        valueAxis = "right".equals(series.getValueAxisSide()) ? chart.yAxis2() : chart.yAxis();
        valueAxis.setLabelFormat("{value}");

        boolean isSecondaryX = "top".equals(series.getCategoryAxisSide());
        Axis xAxis = isSecondaryX ? chart.xAxis2() : chart.xAxis();

        Double yMin = null;
        Double yMax = null;
        // Auto range is computed only for clustered and stacked charts with categories. Stacked
        // uses the largest stacked total so whole stacks fit. Percent stacked gets a fixed 0 to
        // 100 below.
        if (series.getCategories().size() > 0) {
            if (groupMode == 3) {
                yMin = datasets.getMinValue(series.getValueAxisSide());
                yMax = datasets.getMaxValue(series.getValueAxisSide());
            } else if (groupMode == 1) {
                yMin = datasets.getMinValue(series.getValueAxisSide());
                yMax = datasets.getMaxStackedValue(series.getValueAxisSide());
            }
        }

        // for single series layout, all the bars must be added to a single dataset.
        if (singleSeriesLayout) {
            ArrayList<Integer> palette = new ArrayList<Integer>();

            int numBars = series.getCategories().size();
            // limit to 30 bars.
            if (numBars <= 30 && numBars > 0) {
                // retrieve the custom colors to palette (GDS custom, user-override, or alternate color)
                List<IGraphDataSet> gds = baseDriver.getChartContext().getDataSource().graphs();
                for (int gInd = 0; gInd < gds.size(); gInd++) {
                    IGraphDataSet graphDataSet = gds.get(gInd);
                    ColumnMeta[] metaData = graphDataSet.getColumnMetaData();
                    if (metaData.length == 3) {
                        // there should only typically be one series in the GDS for a single layout.
                        Iterator serIt = graphDataSet.getSeries().iterator();
                        while (serIt.hasNext()) {
                            IChartSeries chartSeries = (IChartSeries) serIt.next();
                            IChartPlotPoint[] plotPointArray = chartSeries.getPlotPoints();
                            for (int ptInd = 0; ptInd < plotPointArray.length; ptInd++) {
                                IChartPlotPoint plotPoint = plotPointArray[ptInd];
                                Integer color = plotPoint.getColor();
                                if (color != null) {
                                    palette.add(plotPoint.getColor());
                                } else {
                                    // compute the color.
                                    palette.add(baseDriver.getColorPalette().getColor(ptInd, plotPointArray.length));
                                }
                            }
                        }
                    }
                }
            }

            // Add the bar chart legend if required
            if (baseDriver.getChartContext().isLegendVisible()) {
                ArrayList categories = series.getCategories();
                for (int i = 0; i < categories.size(); ++i) {
                    int keyColor = -1; // white
                    // Categories past the bar limit or past the palette end get -1.
                    if (((i < numBars) && (i < palette.size()))) {
                        keyColor = palette.get(i);
                    }
                    chart.getLegend().addKey(categories.get(i).toString(), keyColor);
                }
            }

            //one series means one set of values
            //valsWC contains the different values for each bar that's why values contains valsWC length
            ValueWithColor[] valsWC = (ValueWithColor[]) series.getYValues().get(0);
            Double[] values = new Double[valsWC.length];

            for (int i= 0; i < valsWC.length; i++){
                values[i] = (valsWC[i] == null) ? null : valsWC[i].value;
            }
            FontSizes.normalize(values);

            scaledValues = FontSizes.toDoubles(values);

            // A point's own color replaces the palette entry at its index, or is appended when the
            // palette ends exactly there. An uncolored point at the palette end gets -1, so the
            // palette length keeps pace with the index.
            for (int i = 0; i < valsWC.length; i++){
                if (valsWC[i] != null && valsWC[i].color != null){
                    if (i==palette.size()) {
                        palette.add(valsWC[i].color);   // in case of color index not preselected
                    } else {
                        palette.remove(i);
                        palette.add(i, valsWC[i].color);
                    }
                }
                else if (i==palette.size()){
                    palette.add(-1); //white color
                }
            }

            int[] arrPalette = new int[palette.size()];
            for (int i = 0; i< arrPalette.length; i++){
                arrPalette[i] = palette.get(i);
            }

            BarLayer barLayer = chart.addBarLayer3(scaledValues, arrPalette);
            // Uses the same border setting as createBarLayers, so the border does not shift the
            // bar edges.
            barLayer.setBorderColor(0xff000000);
            // we turn this off, and turn it on when we actually add a label, we we can keep track of the label width when deciding minor ticks to display.
            barLayer.setMinLabelSize(0);
            baseDriver.addPrimaryBarLayer(series.getOrder(), barLayer);
            // This list also holds any primary bar layers added earlier through baseDriver.
            barLayers = baseDriver.getPrimaryBarLayers();

            if (series.hasErrorBars()){
                addErrorBars(chart, series.getOrder(), dpiScaleFactor, this.scaledValues, barLayer, 0, FontSizes.toDoubles(series.getErrorUps()), FontSizes.toDoubles(series.getErrorDowns()));
            }
        } else {

            // Padding runs before the color sets are built from the y values.
            padDateSeries();

            colorSets = ColorSetLayout.create(chartml, series, baseDriver, chartElement, chartml.getAxes());

            // Layers are created only for the first series on an axis. Their count is fixed by
            // that series' color set count.
            createBarLayers(chart, series.getOrder(), xAxis, colorSets.getNumColorSets());

            // Add a data set per color set to the bar layers, collecting the legend keys.
            ArrayList<LegendKey> legendKeys = new ArrayList<>();
            // Reversing changes the order of data sets within each layer. finish mirrors this when
            // it picks dsInd.
            if (chartElement.getBarSettings().isReversed()) {
                for (int serInd = colorSets.getSeriesCount() - 1; serInd >= 0; --serInd) {
                    addSeriesLayers(chartml, legendKeys, serInd);
                }
            } else {
                for (int serInd = 0; serInd < colorSets.getSeriesCount(); ++serInd) {
                    addSeriesLayers(chartml, legendKeys, serInd);
                }
            }
            // Legend keys are added after all series, in the order the loop visited them.
            for (LegendKey keyOn : legendKeys) {
                chart.getLegend().addKey(keyOn.title, keyOn.color);
            }
        }

        ArrayList xVals = series.getCategories();
        if (series.getCategories().size() > 0) {
            // ChartDirector wants exactly one label for each. if more data then labels, it ignores the extra data. We fix this by adding in dummy labels, so every data point is displayed.
            baseDriver.setCategoryCount(xVals.size());

            // Type 1 gives numeric labels, 2 text labels, and 3 dates through applyXValues, which
            // needs at least one bar layer. Any other type throws.
            switch (series.getColumnType()) {
                case 1:
                    numericValues = new double[xVals.size()];
                    for (int i = 0; i < numericValues.length; ++i) {
                        numericValues[i] = ((Number) EvsavoWrapper.unbox(xVals.get(i))).doubleValue();
                    }
                    xAxis.setLabels2(numericValues);
                    break;

                case 2:
                    try {
                        // toArray throws ArrayStoreException if any element is not a String. Then
                        // every value falls back to toString, and null stays null.
                        categoryLabels = (String[]) xVals.toArray(new String[xVals.size()]);
                    } catch (ArrayStoreException ex) {
                        if (LOG.isDebugEnabled())
                            LOG.debug("Treating non-string data as string data in chart.");

                        // fall back to the string form of each value.
                        categoryLabels = new String[xVals.size()];
                        for (int i = 0; i < xVals.size(); ++i) {
                            Object xVal = xVals.get(i);
                            categoryLabels[i] = (xVal == null ? null : xVal.toString());
                        }
                    }
                    xAxis.setLabels(categoryLabels);
                    break;

                case 3:
                    dateValues = applyXValues(this, chart, barLayers.get(0), chartml, xVals);
                    break;

                default:
                    throw new RuntimeException("Invalid column type.");
            }
        }

        boolean isBarOrientation = "bar".equals(chartElement.getBarSettings().getDirection());
        if ((yMin != null) && (groupMode != 4)) {
            // Picks the axis properties for the value axis. In bar orientation the value axis
            // becomes horizontal after swapXY, so the horizontal props apply.
            AxisProps valAx = isBarOrientation ? ((valueAxis == chart.yAxis()) ? chartml.getAxes().getPrimaryHorizontalAxis() : chartml.getAxes().getSecondaryHorizontalAxis()) : ((valueAxis == chart.yAxis()) ? chartml.getAxes().getPrimaryVerticalAxis() : chartml.getAxes().getSecondaryVerticalAxis());
            double[] scale;
            if (!valAx.hasCustomScale()) {
                // calculate returns {major unit, min, max}, and the minor unit is a fifth of the
                // major. A major unit of 20 gives minor ticks every 4.
                scale = AxisScaleCalculator.calculate(yMax, yMin);
                valueAxis.setLinearScale(scale[1], scale[2], scale[0], scale[0] / 5);
            } else {
                // The automatic range comes first, then any user min or max replaces it. The range
                // is recalculated on those limits to get a major unit, and user units override
                // last.
                scale = AxisScaleCalculator.calculate(yMax, yMin);
                double lowerLimit = scale[1];
                if (valAx.hasMin()) lowerLimit = valAx.getMin();
                double upperLimit = scale[2];
                if (valAx.hasMax()) upperLimit = valAx.getMax();
                scale = AxisScaleCalculator.calculate(upperLimit, lowerLimit);
                double majorInc = scale[0];
                if (valAx.hasMajorUnit()) majorInc = valAx.getMajorUnit();
                double minorInc = majorInc / 5;
                if (valAx.hasMinorUnit()) minorInc = valAx.getMinorUnit();
                valueAxis.setLinearScale(lowerLimit, upperLimit, majorInc, minorInc);
            }
            Double nan = Double.NaN;
            // Each scale is recorded as two entries: an all-NaN one, then the computed scale.
            baseDriver.getChartContext().getScaleTracker().addScale(new AxisScale(nan, nan, nan, nan));
            Double axMin = scale[1];
            Double axMax = scale[2];
            Double majorUnit = scale[0];
            Double minorUnit = scale[0] / 5;
            baseDriver.getChartContext().getScaleTracker().addScale(new AxisScale(axMin, axMax, majorUnit, minorUnit));
        } else if (groupMode == 4) {
            // percentage graphs are always 0 -> 100.
            valueAxis.setLinearScale(0, 100, 10.0);
            Double nan = Double.NaN;
            baseDriver.getChartContext().getScaleTracker().addScale(new AxisScale(nan, nan, nan, nan));
            Double axMin = 0.0;
            Double axMax = 100.0;
            Double majorUnit = 10.0;
            Double minorUnit = 0.0;
            baseDriver.getChartContext().getScaleTracker().addScale(new AxisScale(axMin, axMax, majorUnit, minorUnit));
        }

        if (datasets.isDateBased()) {
            AxisProps indAx = isBarOrientation ? chartml.getAxes().getPrimaryVerticalAxis() : chartml.getAxes().getPrimaryHorizontalAxis();

            // need to convert raw values to dates.
            DateTimeValue[] dates = new DateTimeValue[xVals.size()];
            for (int i = 0; i < xVals.size(); ++i) {
                dates[i] = DateTimeValue.fromObject(EvsavoWrapper.unbox(xVals.get(i)));
            }

            applyDateAxis(chart, indAx, dates);
        }

        // horizontal bars: swap the axes.
        if (isBarOrientation) {
            // Axes are configured as vertical columns first and flipped here as the last axis
            // step.
            chart.swapXY();

            // if the crossing is "between labels", that is equiv to tick offset .5 in ChartDirector
            if ("between".equals(chartml.getAxes().getPrimaryHorizontalAxis().getCrossBetween())) {
                valueAxis.setTickOffset(0.0);
                xAxis.setTickOffset(0.5);
            }
        }

        // determine whether the legend is laid out vertically.
        boolean isVerticalLegend = true;
        if ((chartml.getLegend() != null) && (chartml.getLegend().getPosition() != null)) {
            String lPos = chartml.getLegend().getPosition();
            // Only r, tr and l count as vertical. Any other named position is horizontal, and no
            // position at all keeps vertical.
            isVerticalLegend = ("r".equals(lPos)) || ("tr".equals(lPos)) || ("l".equals(lPos));
            if ("OVERRIDDEN".equals(lPos)) {
                // explicitly defined position - put as specified.
                Dimension sizewh = chartml.getLegend().getShapeProps().getDimensionsForShapeSize(chart.getWidth(), chart.getHeight());
                isVerticalLegend = (sizewh.getHeight() > sizewh.width);
            }
        }

        // Stacked and percent charts with a vertical legend are reversed, so the top-to-bottom
        // order matches the stack.
        boolean isReverseLegend = ((groupMode == 1) || (groupMode == 4)) && isVerticalLegend;
        // need to reverse legend "top to bottom" if bar chart is stacked vertically
        if (baseDriver.getChartContext().isLegendVisible() && isReverseLegend) chart.getLegend().setReverse();
    }

    private void addSeriesLayers(ChartmlDocument chartml, ArrayList<LegendKey> legendKeys, int seriesIndex) {
        SeriesColorSets ser = colorSets.getSeries(seriesIndex);
        BarLayer firstBarLayer = null;
        for (int csi = 0; csi < ser.getColorSetCount(); ++csi) {
            ColorSet colorSet = ser.getColorSet(csi);
            if (csi == 0) {
                firstBarLayer = barLayers.get(0);
            }
            // Color set csi goes into layer csi, so each layer receives one data set per series.
            // The layer count must be at least this series' color set count.
            BarLayer layerOn = barLayers.get(csi);
            DataSet cdDataSet = layerOn.addDataSet(colorSet.getValues());

            ChartBaseDriver.SeriesFormat format = colorSet.format;
            RenderedBar renderedBar = new RenderedBar(cdDataSet, format, layerOn);
            renderedBar.values = ArrayUtils.toObject(colorSet.getValues());
            renderedBars.add(renderedBar);

            if (valueAxis == chart.yAxis2()) {
                cdDataSet.setUseYAxis2();
            }

            // When the legend entry for this series is deleted, the data set gets no name and no
            // legend key is collected.
            if (!chartml.hasLegend() || !chartml.getLegend().isEntryDeleted(series.getSeriesKey(seriesIndex))) {
                cdDataSet.setDataName(ser.getTitle());
            }
            cdDataSet.setDataColor(colorSet.format.color, format.edgeColor);
            // The border is set on the first layer on every pass, so the last color set's edge
            // format wins.
            firstBarLayer.setBorderColor(format.edgeColor, Chart.flatBorder(format.edgeWidth));

            if (!chartml.hasLegend() || !chartml.getLegend().isEntryDeleted(series.getSeriesKey(seriesIndex))) {
                legendKeys.add(new LegendKey(format.legendColor, ser.getTitle()));
            }
            // legend keys are added explicitly.
            firstBarLayer.setLegend(2);
        }
        if (series.hasErrorBars() && (firstBarLayer != null)) {
			// Index of the data set just added to the first layer, clamped to 0 when the layer is
			// empty.
			int dataset = Math.max(firstBarLayer.getDataSetCount() - 1, 0); // Getting the dataset which we just added(starts from 0)
			double dpiScaleFactor = baseDriver.renderContext.getDpiScaleFactor();
            // in case of stacking and manual errorbars...
            if (chartElement.getBarSettings().getGrouping().equals("stacked")) {
                // Stacked bars center their whiskers on cumulative values, so the whiskers sit on
                // the top of each stack.
                double[] values = series.getStackedValues(seriesIndex);
                addErrorBars(chart, series.getOrder(), dpiScaleFactor, values, firstBarLayer, dataset, FontSizes.toDoubles(series.getSeriesErrorUps(seriesIndex)), FontSizes.toDoubles(series.getSeriesErrorDowns(seriesIndex)));
            } else {
				addErrorBars(chart, series.getOrder(), dpiScaleFactor, series.getSeriesValues(seriesIndex), firstBarLayer, dataset, FontSizes.toDoubles(series.getErrorUps()), FontSizes.toDoubles(series.getErrorDowns()));
            }
        }
    }

    private void addErrorBars(XYChart c1, int order, double dpiScaleFactor, double[] arrValues, BarLayer barLayer, int dataSet, double[] errUps, double[] errDowns) {
        // Only the whisker ends are given: value plus error up and value minus error down. A value
        // of 10 with up 2 and down 1 gives 12 and 9.
        BoxWhiskerLayer errBarLayer = c1.addBoxWhiskerLayer(null, null,
                (new ArrayMath(arrValues)).add(errUps).result(),
                (new ArrayMath(arrValues)).sub(errDowns).result(),
                null, 0xff000000, 0);
        errorBars.add(new ErrorBarLayer(errBarLayer, barLayer, dataSet));

        baseDriver.addErrorBarLayer(((float) order) - 0.5f, errBarLayer); // Putting the layer on top of bar layer which is same order number.
        errBarLayer.setLineWidth(baseDriver.scalePixels(15));
    }

    private void createBarLayers(XYChart c1, int order, Axis xAxis, int numColorSet) {
        if (xAxis == c1.xAxis()) {
            // Layers are shared through baseDriver. They are created only when that axis has none,
            // and later calls reuse the existing ones.
            if (baseDriver.getPrimaryBarLayers().size() < 1) {
                for (int i = 0; i < numColorSet; i++) {
                    BarLayer l = c1.addBarLayer2(groupMode);
                    // we turn this off, and turn it on when we actually add a label, we we can keep track of the label width when deciding minor ticks to display.
                    l.setMinLabelSize(0);
                    // we set borders to invisible. that keeps the line cap from affecting the position of the bar (line cap splits the line width -.5 to each side)
                    l.setBorderColor(0xff000000);
                    baseDriver.addPrimaryBarLayer(order, l);
                }
            }
            barLayers = baseDriver.getPrimaryBarLayers();
        } else {
            if (baseDriver.getSecondaryBarLayers().size() < 1) {
                for (int i = 0; i < numColorSet; i++) {
                    BarLayer l = c1.addBarLayer2(groupMode);
                    // we turn this off, and turn it on when we actually add a label, we we can keep track of the label width when deciding minor ticks to display.
                    l.setMinLabelSize(0);
                    // we set borders to invisible. that keeps the line cap from affecting the position of the bar (line cap splits the line width -.5 to each side)
                    l.setBorderColor(0xff000000);
                    baseDriver.addSecondaryBarLayer(order, l);
                }
            }
            barLayers = baseDriver.getSecondaryBarLayers();
        }
    }

    /*
     * If any date is missing, Fill out the series with skip values (1.7E308), which will not be displayed.
     */
    private void padDateSeries() {
        if (!(baseDriver.dataSets.isDateBased())) return;

        ChartDataSets dataSetCollection = ((ChartDataSets) baseDriver.dataSets);
        ArrayList xVals = dataSetCollection.getXValues();
        // Padding applies only when the first x value is a DateTimeValue; an empty list returns
        // here.
        if ((xVals.size() == 0) || (!(xVals.get(0) instanceof DateTimeValue))) return; // no dates - for example a category based chart.

        AxisProps xPrimaryAxis = baseDriver.getPrimaryXAxisProps();

        // One month is the step when no base time unit is set or the unit is not one of the names
        // below.
        TemporalAmount step = Period.ofMonths(1);
        if (xPrimaryAxis.hasBaseTimeUnit()) {
            if ("seconds".equals(xPrimaryAxis.getBaseTimeUnit()))
                step = Duration.ofSeconds(1);
            else if ("minutes".equals(xPrimaryAxis.getBaseTimeUnit()))
                step = Duration.ofMinutes(1);
            else if ("hours".equals(xPrimaryAxis.getBaseTimeUnit()))
                step = Duration.ofHours(1);
            else if ("days".equals(xPrimaryAxis.getBaseTimeUnit()))
                step = Period.ofDays(1);
            else if ("months".equals(xPrimaryAxis.getBaseTimeUnit()))
                step = Period.ofMonths(1);
            else if ("years".equals(xPrimaryAxis.getBaseTimeUnit()))
                step = Period.ofYears(1);
        }

        // Only the y values of the first series data set are padded; the x values are left as they
        // are.
        ChartSeriesData series = (ChartSeriesData)dataSetCollection.seriesList.get(0);
        ArrayList<ValueWithColor[]> seriesYVals = series.getYValues();
        for (int seriesIndex = 0; seriesIndex < seriesYVals.size(); ++seriesIndex) {

            // The walk restarts at the first rounded date for every series, since each series is
            // padded on its own.
            DateTimeValue current = DateTimeValue.fromObject(xVals.get(0)).roundTo(step);
            ValueWithColor[] serArr = seriesYVals.get(seriesIndex);
            ArrayList<ValueWithColor> serVals = new ArrayList<ValueWithColor>(Arrays.asList(serArr));

            /*
            * 1. take current: no matter what, we need this value. add it's value
            * 2. keep timescaling by step: to get the next, check against category of curDate
            * 2a. if category matches, add the value
            * 2b. if it does not, add skip value
            * 3. stop at end date.
            */
            int catIndex = 0;
            int yIndex = 0;
            DateTimeValue last = DateTimeValue.fromObject(xVals.get(xVals.size() - 1)).roundTo(step);
            // Walks from the first date to the last in steps and inserts a skip value wherever no
            // category sits on the current step. Monthly categories Jan, Mar, Apr give Jan, skip,
            // Mar, Apr. The last date is never visited because its value is already in the list.
            while (current.compareTo(last) < 0) {
                DateTimeValue potential = DateTimeValue.fromObject(xVals.get(catIndex)).roundTo(step);
                if (current.compareTo(potential) != 0)
                    serVals.add(yIndex, new ValueWithColor(1.7E308, null));
                else
                    catIndex++;
                yIndex++;
                current = current.plus2(step).roundTo(step);
            }

            ValueWithColor[] goodArray = new ValueWithColor[serVals.size()];
            // Stored back into the list, so later readers of these y values see the padded array.
            seriesYVals.set(seriesIndex, serVals.toArray(goodArray));
        }
    }

    @Override
    public void prepare() {
        // not used here.
    }

    /**
     * Applies bar gaps, error bar alignment, data labels, minor ticks and bar colors to the laid out chart.
     */
    @Override
    public void finish() {
        XYChart c1 = baseDriver.getChart();
        final ChartmlDocument chartml = baseDriver.getChartContext().getChartml();
        final int dpi = baseDriver.getChartContext().getDpi();
        double dpiScaleFactor = dpi / 96d;
        boolean isBarOrientation = "bar".equals(chartElement.getBarSettings().getDirection());

        final double overlap = chartElement.getBarSettings().getOverlap() / 100d;
        double ogwPct = chartElement.getBarSettings().getGapWidth() / 100d;
        int numSer = series.getSeriesCount();
        // ns is the width of one overlapped group, measured in bar widths. Three series at 50%
        // overlap give 3 - 2 * 0.5 = 2, and 100% overlap collapses them to 1. The gap width is
        // then turned into a fraction of the whole category slot. For example, gap width 150 with
        // ns = 2 gives 1.5 / (1.5 + 2) ≈ 0.43.
        double ns = numSer - ((numSer - 1) * overlap);
        // gap relative to the width of the overlapped group of bars.
        double cdgwPct = ogwPct / (ogwPct + ns);

        // apply gap width and overlap to every bar layer.
        for (BarLayer l : barLayers) {
            l.setBarGap(cdgwPct);
            l.setOverlapRatio(overlap, false);
        }

        //error bar settings
        for (Iterator it = errorBars.iterator(); it.hasNext(); ) {
            ErrorBarLayer errBarLayer = (ErrorBarLayer) it.next();
            // This is one bar's share of the slot, and the whisker takes 80% of it. For example, a
            // gap of 0.43 with 3 series gives (1 - 0.43) / 3 = 0.19, so the data gap is 1 - 0.19 *
            // 0.8 ≈ 0.85.
            double oneBarPct = (1 - cdgwPct) / numSer; // /numSer os the overlapped group width is same as regular group width.
            errBarLayer.errorLayer.setDataGap(1 - oneBarPct * 0.8);
            // Alignment runs after the bar gap and overlap have been set on every bar layer above.
            errBarLayer.align();
        }

        // find the maximum size of a labels field.
        Integer dlblMaxWidthPx = null;
        // The label width limit is the plot width divided by the tick count, for column
        // orientation only; otherwise it stays null. 600 px and 12 ticks give 50 px.
        if (c1.xAxis().getTicks().length > 0 && !isBarOrientation) {
            dlblMaxWidthPx = c1.getPlotArea().getWidth() / c1.xAxis().getTicks().length;

            double mod = 1.02;
            if (SystemWrapper.isJSharp()) {
                dlblMaxWidthPx = (int) (dlblMaxWidthPx.intValue() * mod);
            }
        }

        // need to get both category and num/date values.
        class XValues {
            String[] categories;
            DateTimeValue[] dates;
            double[] numbers;

            /**
             * Takes the x values set during render; all but one of them may be null.
             */
            XValues() {
                categories = categoryLabels;
                dates = dateValues;
                numbers = numericValues;
            }

            /**
             * Dates win over numbers, and numbers win over categories.
             */
            Object valueAt(int ind) {
                if (dates != null) return dates[ind];
                if (numbers != null) return numbers[ind];

                return categories[ind];
            }
        }

        XValues xVals = new XValues();

        //dlbl position item
        TextBox measurer = c1.addText(-9999, -9999, "");

        // set the data labels
        if (singleSeriesLayout) {
            LabelProps dlblProps;
            if (chartElement.getSeriesLabelProps().size() > 0)
                dlblProps = (LabelProps) chartElement.getSeriesLabelProps().get(0);
            else
                dlblProps = chartElement.getDefaultLabelProps();
            BarLayer layer = barLayers.get(0);

            for (int dsInd = 0; dsInd < layer.getDataSetCount(); ++dsInd) {
                for (int ptInd = 0; ptInd < scaledValues.length; ++ptInd) {
                    // Points holding the skip value get no label.
                    if (layer.getDataSet(dsInd).getValue(ptInd) != 1.7E308) {
                        DataLabelLayout.applyDataLabel(chartElement, valueAxis, layer, c1, dsInd, ptInd, scaledValues[ptInd], series.getSeriesName(0),
                                xVals.valueAt(ptInd), chartml.getAxes(), dlblProps == null ? null : dlblProps.getPointLabelProps(ptInd), dlblMaxWidthPx, dpiScaleFactor, isBarOrientation, measurer, baseDriver.getChartContext());
                    }
                }
            }
        } else {
            for (int serInd = 0; serInd < colorSets.getSeriesCount(); ++serInd) {
                SeriesColorSets ser = colorSets.getSeries(serInd);
                // now add data labels.
                LabelProps dlblProps;
                if (chartElement.getSeriesLabelProps().size() > serInd)
                    dlblProps = (LabelProps) chartElement.getSeriesLabelProps().get(serInd);
                else
                    dlblProps = chartElement.getDefaultLabelProps();
                for (int csi = 0; csi < ser.getColorSetCount(); ++csi) {
                    ColorSet colorSet = ser.getColorSet(csi);
                    BarLayer layer = barLayers.get(csi);

                    // when the series order is reversed we need to switch the sequence of series. In all the other cases the index of series stays the same.
                    int dsInd;
                    if (chartElement.getBarSettings().isReversed()) {
                        // Mirrors the reversed data set order used in render.
                        dsInd = colorSets.getSeriesCount() - serInd - 1;
                    } else {
                        dsInd = serInd;
                    }
                    DataSet cdDataSet = layer.getDataSet(dsInd);
                    double[] pts = colorSet.getValues();
                    int catInd = 0;
                    for (int ptInd = 0; ptInd < pts.length; ++ptInd) {
                        // catInd advances only for labelled points, so a label's category is the
                        // count of labelled points before it, not ptInd.
                        if (cdDataSet.getValue(ptInd) != 1.7E308 && pts[ptInd] != 1.7E308) {
                            DataLabelLayout.applyDataLabel(chartElement, valueAxis, layer, c1, dsInd, ptInd, pts[ptInd], series.getSeriesName(serInd),
                                    xVals.valueAt(catInd), chartml.getAxes(), dlblProps == null ? null : dlblProps.getPointLabelProps(ptInd), dlblMaxWidthPx, dpiScaleFactor, isBarOrientation, measurer, baseDriver.getChartContext());
                            ++catInd;
                        }
                    }
                }
            }
        }


        // Only text category axes get the "-" minor labels.
        if (series.getColumnType() == 2) {
            // want at least "minorTickCount"+1 to appear between each major tick
            double minorTickDensity = 2;
            addMinorTicks(minorTickDensity);
        }

        // we need to be able to support any gradient, so we do this ourself.
        // Initially, the bars are created with the solid colors found, so this may modify them.
        applyBarColors();
    }

    /**
     * add little "-" labels between the major ticks of the x axis.
     *
     * @param minorTickDensity how many minor ticks for each major
     */
    private void addMinorTicks(double minorTickDensity) {
        double[] ticks = chart.xAxis().getTicks();
        if (ticks.length < 2) return; // not interesting if only 1 tick.
        // Each "-" goes at i - stepping. With ticks at 0, 1, 2 and density 2, stepping is 0.5, so
        // labels land at -0.5, 0.5 and 1.5.
        double stepping = (ticks[1] - ticks[0]) / minorTickDensity;
        for (int i = 0; i < ticks.length; ++i) {
            // start one before each tick.
            chart.xAxis().addLabel(i - stepping, "-");
        }
    }

    private void applyBarColors() {
        // add colored shading.
        for (RenderedBar barOn : renderedBars) {
            colorBar(barOn);
        }
    }

    private void colorBar(RenderedBar barSeries) {
        // not defined for this series - done.
        if (barSeries.format.fill == null) return;

        // need to set from top of bar to bottom, which makes finding the rect not easy. so we make a pretend rect that goes there instead.
        Rectangle2D.Double barRect = baseDriver.getPlotRect();
        // The rectangle runs from the y coordinate of the largest value down to the bottom of the
        // plot, so a gradient spans the bar height rather than the whole plot.
        barRect.height = (barRect.y + barRect.height) - barSeries.getYCoord();
        barRect.y = barSeries.getYCoord();

        int fillColor = baseDriver.toColor(barSeries.format.fill, barRect);

        if (barSeries.format.outlineFill != null) {
            // they have a different line color.
            int lineColor = baseDriver.toColor(barSeries.format.outlineFill, barRect);
            // An outline fill gives a separate edge color; otherwise only the fill color is set.
            barSeries.dataSet.setDataColor(fillColor, lineColor);
        } else
            barSeries.dataSet.setDataColor(fillColor);
    }

    private static class ColorSetLayout {
        public static ColorSetLayout create(ChartmlDocument chartml,
                                            ChartSeriesData gds,
                                            ChartBaseDriver baseDriver,
                                            ChartProps graph,
                                            AxesProps chartProps) {
            // we are going to make one colorset per color used plus one.
            // so for red red red blue blue blue green green green, red would get red 0's, blue 0's, green 0's for the 1st series.
            // blue blue blue red green green blue blue blue would be: blue (yes same result, its how it is), red (0's), green (0's)
            boolean hasNull = false;
            ArrayList colors = new ArrayList();
            for (Iterator serIt = gds.getYValues().iterator(); serIt.hasNext(); ) {
                ValueWithColor[] valsWC = (ValueWithColor[]) serIt.next();
                for (int i = 0; i < valsWC.length; ++i) {
                    ValueWithColor v = valsWC[i];
                    if (v == null) continue;
                    if (v.color != null) {
                        //check if a color is already in colors
                        boolean alreadyHasColor = false;
                        for (Iterator colorIt = colors.iterator(); colorIt.hasNext(); ) {
                            Integer color = (Integer) colorIt.next();
                            if (color == v.color.intValue()) {
                                alreadyHasColor = true;
                                break;
                            }
                        }
                        if (alreadyHasColor)
                            continue;
                        colors.add(v.color);
                    }
                    else hasNull = true;
                }
            }
            // One set per distinct point color, plus one at index 0 for uncolored points that use
            // the series format. Red, blue and some uncolored points give 3 sets.
            int numColorSetsNeeded = colors.size() + (hasNull ? 1 : 0);

            ArrayList listOfColorSetSeries = new ArrayList();

            boolean checkRevert = false;
            boolean revertInvert = false;

            for (int s = 0; s < gds.getYValues().size(); ++s) {
                boolean invert = graph.getBarSettings().isInvertIfNegative(s);
                if (invert){
                    checkRevert = true;
                    revertInvert = true;
                    // Invert-if-negative adds a set at index 1 for uncolored points below the
                    // threshold. The count stays raised for every later series as well.
                    numColorSetsNeeded = colors.size() + (hasNull ? 2 : 0);
                }
                ValueWithColor[] valsWC = (ValueWithColor[]) gds.getYValues().get(s);

                ChartBaseDriver.SeriesFormat defaultFormat = baseDriver.getSeriesFormat(gds.getSeriesKey(s));

                Integer serColorOverride = (Integer)gds.getSeriesColors().get(s);
                // A series color override wins over the series shape properties and replaces both
                // the color and the fill.
                if (serColorOverride != null) {
                    defaultFormat.color = serColorOverride;
                    defaultFormat.fill = SolidFill.createFromRgbInt(serColorOverride);
                } else if (graph.getSeriesShapeProps(s) != null) {
                    ShapeProps shapeOverride = graph.getSeriesShapeProps(s);
                    if (shapeOverride != null) {
                        defaultFormat.fill = shapeOverride.getFill();
                        if (shapeOverride.getOutlineProps() != null) defaultFormat.outlineFill = shapeOverride.getOutlineProps().getFill();
                    }
                }

                // if Fill is a gradient, we want to use the cropped rect.
                if (defaultFormat.fill != null)
                    defaultFormat.applyColor(baseDriver.toColor(defaultFormat.fill, baseDriver.getPlotRect()));

                ChartBaseDriver.SeriesFormat invertFormat = new ChartBaseDriver.SeriesFormat();
                if (invert) {
                    invertFormat.applyColor(graph.getBarSettings().getInvertColor(s));
                }

                ArrayList<ColorSet> listColorSet = new ArrayList<ColorSet>(numColorSetsNeeded);

                //add a color set for each color
                for (int csi = 0; csi < numColorSetsNeeded; ++csi) {
                    Integer ptColor;
                    if (hasNull) {
                        if (csi == 0) {
                            listColorSet.add(new ColorSet(defaultFormat, valsWC.length));
                            continue;
                        }
                        if (checkRevert && csi == 1) {
                            listColorSet.add(new ColorSet(invert ? invertFormat : defaultFormat, valsWC.length));
                            continue;
                        }
                        ptColor = (Integer) colors.get(csi - (checkRevert ? 2 : 1));
                    } else
                        ptColor = (Integer) colors.get(csi);

                    ChartBaseDriver.SeriesFormat colorFormatOn = new ChartBaseDriver.SeriesFormat();
                    colorFormatOn.color = ptColor;
                    listColorSet.add(new ColorSet(colorFormatOn, valsWC.length));
                }

                //add the y values for each color to the corresponding collor set
                for (int vali = 0; vali < valsWC.length; ++vali) {
                    if (valsWC[vali] == null || valsWC[vali].value == null)
                        continue;

                    // The threshold is 0 unless the vertical axis on the value axis side has a
                    // crosses-at value. In that case "negative" means below the crossing.
                    double invertValue = 0;
                    if (chartProps != null) {
                        if (gds.getValueAxisSide().toLowerCase().equals("left") && chartProps.getPrimaryVerticalAxis().hasCrossesAt()) {
                            invertValue = chartProps.getPrimaryVerticalAxis().getCrossesAt();
                        } else if (gds.getValueAxisSide().toLowerCase().equals("right") && chartProps.getSecondaryVerticalAxis().hasCrossesAt()) {
                            invertValue = chartProps.getSecondaryVerticalAxis().getCrossesAt();
                        }
                    }

                    // The comparison is strict, so a value equal to the threshold stays in the
                    // normal set.
                    boolean shouldInvert = invert && valsWC[vali].value < invertValue;
                    for (int csi = 0; csi < listColorSet.size(); ++csi) {
                        ColorSet colorSetOn = (ColorSet) listColorSet.get(csi);
                        // Inverted points never go to the default set at index 0.
                        if ((csi == 0) && shouldInvert) {
                            continue;
                        }
                        if (hasNull && (csi == 1) && (valsWC[vali].color == null) && shouldInvert) {
                            // this could be invert (for no color) or invert by color. figure out which one.
                            revertInvert = false;
                            colorSetOn.setValue(vali, valsWC[vali].value);
                        } else if (((hasNull && ((csi == 0) && (valsWC[vali].color == null)))) || ((valsWC[vali].color != null) && (colorSetOn.format.color == valsWC[vali].color.intValue()))) {
                            colorSetOn.setValue(vali, valsWC[vali].value);
                        }
                    }
                }

                SeriesColorSets ser = new SeriesColorSets(listColorSet, (String) gds.getSeriesTitles().get(s));
                listOfColorSetSeries.add(ser);

            }

            // Invert was requested, but no uncolored point fell below the threshold. The set at
            // index 1 is removed from every series, and the count goes back to one per color plus
            // one.
            if (checkRevert && revertInvert && hasNull) {
                numColorSetsNeeded = colors.size() + (hasNull ? 1 : 0);

                listOfColorSetSeries.forEach(colorSetSeries -> ((SeriesColorSets) colorSetSeries).colorSets.remove(1));
            }

            return new ColorSetLayout(numColorSetsNeeded, listOfColorSetSeries);
        }

        private ArrayList seriesSets = new ArrayList();
        private int numColorSets;

        public ColorSetLayout(int numColorSets, ArrayList listColorSetSeries) {
            this.numColorSets = numColorSets;
            seriesSets = listColorSetSeries;
        }

        public int getNumColorSets() {
            return numColorSets;
        }

        public int getSeriesCount() {
            return seriesSets.size();
        }

        public SeriesColorSets getSeries(int i) {
            return (SeriesColorSets) seriesSets.get(i);
        }
    }

    private static class SeriesColorSets {
        private ArrayList colorSets;
        private String title;

        public SeriesColorSets(ArrayList listColorSet, String title) {
            this.colorSets = listColorSet;
            this.title = title;
        }

        public int getColorSetCount() {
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
        private ChartBaseDriver.SeriesFormat format;
        double[] values;

        public ColorSet(ChartBaseDriver.SeriesFormat format, int numVals) {
            this.format = format;

            // Every slot starts as the skip value, so a set shows only the points later given to
            // it.
            values = new double[numVals];

            //add 1.7E308 as default. that won't be displayed in the chart.
            for (int i = 0; i < values.length; i++) {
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
            return format.color;
        }

        public ChartBaseDriver.SeriesFormat getFormat() {
            return format;
        }
    }

    /**
     * An error bar layer together with the bar layer and data set it is aligned to.
     */
    private static class ErrorBarLayer {

        public ErrorBarLayer(BoxWhiskerLayer errBarLayer, BarLayer barLayer, int dataSet) {
            this.errorLayer = errBarLayer;
            this.barLayer = barLayer;
            dataSetIndex = dataSet;
        }

        private BoxWhiskerLayer errorLayer;
        private BarLayer barLayer;
        private int dataSetIndex;

        public void align() {
            errorLayer.alignLayer(barLayer, dataSetIndex);
        }

    }

    /**
     * for a recently rendered bar, tracks data.
     */
    private static class RenderedBar {
        public DataSet dataSet;
        public ChartBaseDriver.SeriesFormat format;

        public RenderedBar(DataSet cdDataSet, ChartBaseDriver.SeriesFormat format, BarLayer layer) {
            dataSet = cdDataSet;
            this.format = format;

            this.layer = layer;
        }

        private BarLayer layer;

        public double getMax() {
            return Collections.max(Arrays.asList(values));
        }

        public double getYCoord() {
            return layer.getYCoor(getMax());
        }

        public Double[] values;
    }

    private static class LegendKey{
        public int color;
        public String title;

        public LegendKey(int color, String title){
            this.color = color;
            this.title = title;
        }
    }
}
