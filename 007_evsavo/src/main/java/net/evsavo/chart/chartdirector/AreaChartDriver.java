package net.evsavo.chart.chartdirector;

import ChartDirector.AreaLayer;
import ChartDirector.Axis;
import ChartDirector.DataSet;
import ChartDirector.TextBox;
import ChartDirector.XYChart;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import net.evsavo.chart.GraphDataSet;
import net.evsavo.env.SystemWrapper;
import net.evsavo.env.Checks;
import net.evsavo.env.EvsavoWrapper;
import net.evsavo.format.TemplateParseException;
import net.evsavo.format.chartml.ChartML;
import net.evsavo.format.chartml.DataLabelProps;
import net.evsavo.format.chartml.chartprops.ChartProps;

import org.apache.log4j.Logger;

/**
 * Order of use is setIndex, then process, then layout. Layout reads the layer, the axis and the
 * cached points that process builds.
 */
public class AreaChartDriver  extends ChartDriver {
    public static Logger logger = Logger.getLogger(AreaChartDriver.class);


    /**
     * <c>true</c> if any changes to chart properties occurred. Simpler to set this way then always using setChanged in the code.
     */
    protected boolean dirty;

    /**
     * The CDML y-axis object
     */
    private Axis valueAxis;

    /**
     * The text box.
     */
    protected TextBox textBox;

    private AreaLayer areaLayer;

    /**
     * Since the points must be applied after the bounds are set (which depend on the layout), we cache this.
     */
    private List<double[]> seriesPoints = new ArrayList<double[]>();

    /// <summary>
    /// The labels of the x values when they are strings.
    /// </summary>
    private String[] stringXValues;

    /// <summary>
    /// The x values if they are dates.
    /// </summary>
    private Date[] dateXValues;

    /// <summary>
    /// Numeric labels of the x values.
    /// </summary>
    private double[] numericXValues;

    /// <summary>
    /// The data series
    /// </summary>
    private ChartDataModels.BarDataSet seriesData;

    /**
     * Initializes a new instance of the AreaChartDriver class.
     *
     * @param graph         the graph node
     * @param baseDriver The renderer object
     */
    protected AreaChartDriver(ChartProps graph, XYChartDriver baseDriver) {
        super(graph, baseDriver);
    }

    /**
     * Index of series.
     *
     * @param ser the ser
     */
    @Override
    public void setIndex(int ser) {
        // Must run before process and layout, which both read seriesData.
        GraphDataSet gds = baseDriver.getDriver().getDataSet().graphs()[ser];
        seriesData = new ChartDataModels.BarDataSet(gds);

        // Because this is a BarDataSet, a first add creates an AxisRangeCalculator; the cast in
        // process depends on that.
        baseDriver.addData(seriesData);
    }

    /**
     * Prepares simple things for the chart.
     * Nothing specific to a chart type.
     * This should always be called first.
     *
     * @throws TemplateParseException
     */
    @Override
    public void process() throws TemplateParseException {
        XYChart xyChart = baseDriver.getXYChart();
        ChartML chartml = baseDriver.getDriver().getChartML();
        int dpi = baseDriver.getDriver().getDpi();

        // Determine the values combine method (0 = overlay, 1 = stacked, 4 = percentage).
        int combineMethod = 0;
        // Any grouping other than "stacked" or "percentStacked" gives an overlay.
        String groupMode = graph.getAreaChartProps().getGrouping();
        if ("stacked".equals(groupMode))
            combineMethod = 1;
        else if ("percentStacked".equals(groupMode)) {
            combineMethod = 4;
            baseDriver.setSourceFormatted(true); // We are going to provide fully formatted plot points.
        }

        // Determine axis to assign series to.
        valueAxis = "right".equals(seriesData.getYAxisSide()) ? xyChart.yAxis2() : xyChart.yAxis();
        valueAxis.setLabelFormat("{value}"); // We provide fully formatted points.

        // Define an Area Layer.
        areaLayer = xyChart.addAreaLayer2(combineMethod);
        baseDriver.addLayer(areaLayer);

        areaLayer.setBorderColor(ChartDirector.Chart.Transparent);

        // The point count is used as the number of series here and in layout.
        int numSeries = seriesData.getPointCount();

        // Overlaid series are added in reverse order.
        if (combineMethod == 0) {
            for (int serInd = numSeries - 1; serInd >= 0 && serInd < numSeries; serInd--) {
                // seriesPoints receives arrays in the same order that data sets join the layer.
                // That keeps index i in seriesPoints matching areaLayer.getDataSet(i) in layout.
                addSeries(areaLayer, serInd, numSeries - 1 - serInd, valueAxis == xyChart.yAxis2());
            }
        } else {
            for (int serInd = 0; serInd >= 0 && serInd < numSeries; serInd++) {
                addSeries(areaLayer, serInd, serInd, valueAxis == xyChart.yAxis2());
            }
        }

        // Since our series are in opposite order for an overlaid chart, we need to reverse the colors.
        if (combineMethod == 0) {
            // This must follow all addSeries calls, because it swaps the colors those calls
            // assigned.
            reverseSeriesColors();
        }

        ArrayList xVals = seriesData.getCategories();
        if (seriesData.getCategories().size() > 0) {
            // Only non-empty categories are classified. With empty categories no x labels are set
            // and no exception is thrown.
            switch (seriesData.getCategoryType()) {
                case 1:
                    // Numeric x values.
                    numericXValues = new double[xVals.size()];
                    for (int i = 0; i < numericXValues.length; i++) {
                        // Each category must be a non-null Number.
                        final Number doubleVal = (Number) xVals.get(i);
                        numericXValues[i] = doubleVal.doubleValue();
                    }

                    xyChart.xAxis().setLabels2(numericXValues);
                    break;

                case 2:
                    // String x values.
                    try {
                        // toArray throws ArrayStoreException if any category is not a String. The
                        // fallback converts each one with toString and keeps nulls as null.
                        stringXValues = (String[]) xVals.toArray(new String[xVals.size()]);
                    } catch (ArrayStoreException ex) {
                        if (logger.isDebugEnabled()) {
                            logger.debug("Treating non-string data as string data in chart.");
                        }
                        // The categories hold non-string objects.
                        stringXValues = new String[xVals.size()];
                        for (int i = 0; i < xVals.size(); i++) {
                            final Object xVal = xVals.get(i);
                            stringXValues[i] = (xVal == null) ? null : xVal.toString();
                        }
                    }

                    xyChart.xAxis().setLabels(stringXValues);
                    break;

                case 3:
                    // Date x values.
                    dateXValues = applyDateValues(this, xyChart, areaLayer, chartml, xVals);
                    break;

                default:
                    throw new RuntimeException("Invalid column type.");
            }
        }

        // This cast relies on the first series added to the driver being a BarDataSet.
        ChartDataModels.AxisRangeCalculator datasets = (ChartDataModels.AxisRangeCalculator) baseDriver.getDataSet();
        Checks.trap(null == datasets);

        // Figure out the min and max value on the chart.
        Double yMin = null;
        Double yMax = null;
        // With no categories, yMin stays null, so no scale is set unless the chart is
        // percent-stacked.
        if (seriesData.getCategories().size() > 0) {
            if (combineMethod == 0) {
                yMin = datasets.getMinValue(seriesData.getYAxisSide());
                yMax = datasets.getMaxValue(seriesData.getYAxisSide());
            } else if (combineMethod == 1) {
                yMin = datasets.getMinStackedValue(seriesData.getYAxisSide());
                yMax = datasets.getMaxStackedValue(seriesData.getYAxisSide());
            }
        }

        if ((null != yMin) && (combineMethod != 4)) {
            double[] scale;
            double minorUnit;
            net.evsavo.format.chartml.Axis valAx = (valueAxis == xyChart.yAxis()) ? chartml.getXYChartProps().getVertAxLeft() : chartml.getXYChartProps().getVertAxRight();

            // See if we have any overrides for the axis.
            if (!valAx.hasScaleOverrides()) {
                // Scale entries: [0] is the major unit, [1] the minimum, [2] the maximum. The
                // minor unit is a fifth of the major, so a major of 20 gives a minor of 4.
                scale = AxisScale.computeScale(yMax, yMin);
                minorUnit = scale[0] / 5;
                valueAxis.setLinearScale(scale[1], scale[2], scale[0], minorUnit);
            } else // we have at least one scale override. Compute what the scale would be (to get defaults) and then override that.
            {
                scale = AxisScale.computeScale(yMax, yMin);
                // Each override replaces only its own default. The minor unit defaults to a fifth
                // of the possibly overridden major, so an override of 50 gives 10.
                double lowerLimit = scale[1];
                if (valAx.hasMinValue())
                    lowerLimit = valAx.getMinValue();
                double upperLimit;
                upperLimit = scale[2];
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
            baseDriver.getDriver().getRenderState().addSeries(new AxisScale(nan, nan, nan, nan));
            // The render state receives the scale applied to the axis.
            Double axMin = scale[1];
            Double axMax = scale[2];
            Double majorUnit = scale[0];
            baseDriver.getDriver().getRenderState().addSeries(new AxisScale(axMin, axMax, majorUnit, minorUnit));
        } else if (combineMethod == 4) {
            // Percent-stacked always spans 0 to 100, with a tick every 10.
            valueAxis.setLinearScale(0, 100, 10);
            Double nan = Double.NaN;
            baseDriver.getDriver().getRenderState().addSeries(new AxisScale(nan, nan, nan, nan));
            Double axMin = 0.0;
            Double axMax = 100.0;
            Double majorUnit = 10.0;
            Double minorUnit = 0.0;
            baseDriver.getDriver().getRenderState().addSeries(new AxisScale(axMin, axMax, majorUnit, minorUnit));
        }

        // Each category must unbox to a Date, or the cast throws.
        if (datasets.hasAnyDateCategories()) {

            net.evsavo.format.chartml.Axis indAx = chartml.getXYChartProps().getHorzAxBot();
            Date[] dates = new Date[xVals.size()];
            for (int i = 0; i < xVals.size(); i++)
                dates[i] = (Date) EvsavoWrapper.unbox(xVals.get(i));
            applyTimeScale(xyChart, indAx, dates);

        }

        if (baseDriver.getDriver().hasLegend()) {
            // The legend is reversed whenever one is shown, whatever the combine method.
            xyChart.getLegend().setReverse();

        }

    }

    private void addSeries(AreaLayer areaLayer, int serInd, int colorInd, boolean isSecondaryAxis) {
        double[] pts = seriesData.getSeriesArray(serInd);
        seriesPoints.add(pts); // We have to cache this as it needs to be applied after bounds are set.

        DataSet cdDataSet = areaLayer.addDataSet(pts);
        if (isSecondaryAxis)
            cdDataSet.setUseYAxis2();
        cdDataSet.setDataName((String) seriesData.getSeriesNames().get(serInd));
        Integer oColor = (Integer) seriesData.getSeriesFillColors().get(colorInd);
        int serColor = -1;
        // The palette advances for every series, even one with its own fill. That keeps palette
        // positions aligned with series order.
        int paletteColor = baseDriver.nextDataPointFormat().color;
        if (oColor != null) {
            serColor = oColor;
        } else {
            serColor = paletteColor;
        }

        // With -1, the data set keeps ChartDirector's default color.
        if (serColor != -1) {
            cdDataSet.setDataColor(serColor);
        }
    }


    /**
     * Allows the driver to prepare what it will do in <c>Render</c>.
     * The default behavior is to do nothing.
     */
    @Override
    public void prepare() {
    }

    /**
     * Lays out the graph (including the axes), but leaves empty space for the labels, if any.
     */
    @Override
    public void layout() {
        XYChart xyChart = baseDriver.getXYChart();
        ChartML chartml = baseDriver.getDriver().getChartML();
        int dpi = baseDriver.getDriver().getDpi();
        // At 144 dpi, this factor is 1.5.
        double dpiScaleFactor = ((double) dpi) / 96;

        Integer dlblMaxWidthPx = null;
        if (xyChart.xAxis().getTicks().length > 0) {
            // Integer division: a plot 600 px wide with 7 ticks gives 85 px, which becomes 86
            // under the 1.02 J# factor.
            dlblMaxWidthPx = xyChart.getPlotArea().getWidth() / xyChart.xAxis().getTicks().length;
            double mod = 1.02;
            if (SystemWrapper.isJSharp())
                dlblMaxWidthPx = (int) (dlblMaxWidthPx.intValue() * mod);
        }


        // When categories exist, process sets one of these arrays. Dates are checked first, then
        // numbers, then strings.
        class XValues {
            String[] stringValues = AreaChartDriver.this.stringXValues;
            Date[] dateValues = AreaChartDriver.this.dateXValues;
            double[] numberValues = AreaChartDriver.this.numericXValues;

            Object valueAt(int ind) {
                if (dateValues != null)
                    return dateValues[ind];
                if (numberValues != null)
                    return numberValues[ind];
                return stringValues[ind];
            }
        }
        XValues xVals = new XValues();

        // Layout the data labels.
        TextBox measurer = xyChart.addText(-9999, -9999, "");
        for (int serInd = 0; serInd < seriesData.getPointCount(); serInd++) {

            DataLabelProps dlblProps;
            // Per-series label settings apply when present; otherwise the chart-wide data labels
            // apply.
            if (graph.getSeriesDataLabels().size() > serInd)
                dlblProps = graph.getSeriesDataLabels().get(serInd);
            else
                dlblProps = graph.getDataLabels();

            // Overlaid series were added to the layer in reverse order.
            String groupMode = graph.getAreaChartProps().getGrouping();
            int dsInd = ("stacked".equals(groupMode) || "percentStacked".equals(groupMode))
                    ? serInd : seriesData.getPointCount() - 1 - serInd;
            DataSet cdDataSet = areaLayer.getDataSet(dsInd);

            double[] pts = seriesPoints.get(dsInd);
            for (int ptInd = 0; ptInd < pts.length; ptInd++) {
                // 1.7E308 marks a missing value.
                if (cdDataSet.getValue(ptInd) != 1.7E308) {
                    DataLabelPositioner.positionDataLabel(graph, valueAxis, areaLayer, dsInd, ptInd, pts[ptInd],
                            seriesData.getSeriesName(serInd),
                            xVals.valueAt(ptInd),
                            chartml.getXYChartProps(), dlblProps, dlblMaxWidthPx,
                            dpiScaleFactor, false, measurer, baseDriver.getDriver());
                }
            }
        }
    }

    /**
     * Reverses the colors of the series on the area layer.
     */
    private void reverseSeriesColors() {
        // Build a list of reversed colors.
        ArrayList<Integer> seriesColors = new ArrayList<Integer>();
        // Colors A, B, C become C, B, A on the same data sets.
        for (int i = 0; i < areaLayer.getDataSetCount(); i++) {
            seriesColors.add(areaLayer.getDataSet(i).getDataColor());
        }
        Collections.reverse(seriesColors);

        for (int i = 0; i < areaLayer.getDataSetCount(); i++) {
            DataSet dataSetOn = areaLayer.getDataSet(i);
            dataSetOn.setDataColor(seriesColors.get(i));
        }
    }


}
