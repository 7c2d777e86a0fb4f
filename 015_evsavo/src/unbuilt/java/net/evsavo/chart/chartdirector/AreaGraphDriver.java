/*
 * Builds a ChartDirector area layer for one graph data set on an XY chart. setGraphDataSet must
 * run first: it wraps the chosen data set and registers it with the chart driver. buildChart then
 * picks overlay, stacked or percentage combining, adds each series with its color, sets the x-axis
 * labels by column type, and scales the value axis, recording that scale in the style cache.
 * addDataLabels runs after buildChart, because it reads the area layer, value axis, stored series
 * points and x labels that buildChart leaves in fields.
 */
package net.evsavo.chart.chartdirector;

import ChartDirector.AreaLayer;
import ChartDirector.Axis;
import ChartDirector.Chart;
import ChartDirector.DataSet;
import ChartDirector.TextBox;
import ChartDirector.XYChart;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.evsavo.chart.chartml.AxisElements;
import net.evsavo.chart.chartml.AxisProps;
import net.evsavo.chart.chartml.DataLabelProps;
import net.evsavo.chart.datasource.IGraphDataSet;
import net.evsavo.env.SystemWrapper;
import net.evsavo.env.EvsavoWrapper;
import net.evsavo.format.TemplateParseException;
import net.evsavo.util.datetime.EvsavoDateTime;

/**
 * Builds the Area Chart.
 */
public class AreaGraphDriver extends GraphDriver {
    public static net.evsavo.env.LogFactory logger = net.evsavo.env.LogFactory.getLog(net.evsavo.chart.chartdirector.AreaGraphDriver.class);

    protected boolean dataLoaded;

    private Axis valueAxis;
    private AreaLayer areaLayer;
    /**
     * Holds each series' points in the order the data sets were added to the area layer, so entry
     * i matches area layer data set i.
     */
    private List<double[]> seriesPoints;
    private String[] stringLabels;
    private EvsavoDateTime[] dateLabels;
    private double[] numericLabels;

    protected TextBox textBox = null;

    /**
     * Set by setGraphDataSet; buildChart and addSeries read it, so they need that call to have run
     * first.
     */
    private DataSets.GraphSet graphDataSet;

    protected AreaGraphDriver(net.evsavo.chart.chartml.graph.GraphProps graph, XYChartDriver baseDriver) {
        super(graph, baseDriver);
        // Created here so addSeries can append to it from the first call.
        seriesPoints = new ArrayList<double[]>();
    }

    /**
     * Registering the wrapper with the chart driver puts it in the shared collection, whose
     * per-axis and stacked min/max buildChart later reads.
     */
    @Override
    public void setGraphDataSet(int graphDataSetIndex) {
        IGraphDataSet graphDataSet =
                (IGraphDataSet) chartDriver.getChartBuilder().getChartData().graphs().get(graphDataSetIndex);

        this.graphDataSet = new DataSets.GraphSet(graphDataSet);// get the graph at the specified index for this graph
        chartDriver.addDataSet(this.graphDataSet);
    }

    @Override
    public void buildChart() throws TemplateParseException {
        XYChart c = chartDriver.getChart();
        AxisElements chartml = chartDriver.getChartBuilder().getChartDocument();
        int dpi = chartDriver.getChartBuilder().getDpi();

        // ChartDirector combine methods: 0 = overlay, 1 = stack, 4 = percentage
        int combineMethod = 0;
        // Any grouping other than "stacked" or "percentStacked" keeps the overlay method 0.
        String groupMode = graphProps.getGrouping().getMode();
        if ("stacked".equals(groupMode))
            combineMethod = 1;
        else if ("percentStacked".equals(groupMode)) {
            combineMethod = 4;
            chartDriver.setPercentStacked(true);
        }

        // Only the "right" axis maps to the secondary y axis; any other value, including null,
        // uses the primary axis.
        valueAxis = "right".equals(graphDataSet.getAxis()) ? c.yAxis2() : c.yAxis();
        valueAxis.setLabelFormat("{value}");
        areaLayer = c.addAreaLayer2(combineMethod);
        chartDriver.setSeriesLayer(graphDataSet.getSeriesLabels(), areaLayer);
        areaLayer.setBorderColor(0xff000000);

        int numSeries = graphDataSet.getSeriesCount();
        int[] indexByOrder = graphDataSet.getSeriesOrder();
        if (combineMethod == 0) {
            // If overlapping, the order in which the series are added affects the appearance (i.e the first one added does not get obscured)
            // So add them in the opposite order of their defined order
            for (int index = indexByOrder.length - 1; index >= 0; index--) {
                // Colors are taken in mirrored order and swapped back by reverseSeriesColors. With
                // 3 series in order [0,1,2], data set 0 is series 2 with color 0, and data set 2
                // is series 0 with color 2. After the reversal, series 2 gets color 2 and series 0
                // gets color 0.
                int colorInd = numSeries - indexByOrder[index] - 1;
                addSeries(chartml, areaLayer, indexByOrder[index], colorInd, valueAxis == c.yAxis2());
            }
        } else {
            // If it's a stacked area chart, series are added in reverse order as they are displayed.
            for (int index = 0; index < indexByOrder.length; index++) {
                // In stacked and percentage modes, the color index equals the series index, so no
                // reversal follows.
                addSeries(chartml, areaLayer, indexByOrder[index], indexByOrder[index], valueAxis == c.yAxis2());
            }
        }


        if (combineMethod == 0)
            reverseSeriesColors();

        // If there are no x values, no axis labels are set and all three label fields stay null.
        ArrayList xVals = graphDataSet.getXValues();
        if (graphDataSet.getXValues().size() > 0) {
            switch (graphDataSet.getXColumnType()) {
                case 2:
                    try {
                        // toArray into a String[] throws ArrayStoreException if any element is not
                        // a String. The catch then converts each element with toString and keeps
                        // nulls as nulls.
                        stringLabels = (String[]) xVals.toArray(new String[xVals.size()]);
                    } catch (ArrayStoreException ex) {
                        if (logger.isWarnEnabled()) logger.warn("Treating non-string data as string data in chart.");
                        stringLabels = new String[xVals.size()];
                        for (int i1 = 0; i1 < xVals.size(); i1++) {
                            Object xVal = xVals.get(i1);
                            stringLabels[i1] = (xVal == null) ? null : xVal.toString();
                        }
                    }
                    c.xAxis().setLabels(stringLabels);
                    break;
                case 1:
                    // Each x value must be a Number; anything else fails the cast.
                    numericLabels = new double[xVals.size()];
                    for (int i1 = 0; i1 < numericLabels.length; i1++)
                        numericLabels[i1] = ((Number) xVals.get(i1)).doubleValue();
                    c.xAxis().setLabels2(numericLabels);
                    break;
                case 3:
                    dateLabels = createDateLabels(this, c, areaLayer, chartml, xVals);
                    break;
                default:
                    throw new RuntimeException("Invalid column type.");
            }
        }

        // the Y or value axis
        DataSets.GraphSetCollection datasets = (DataSets.GraphSetCollection) chartDriver.getDataSets();
        net.evsavo.env.Diagnostics.check(datasets == null);

        // Limits are computed only for overlay (per-axis min/max) and stacked (stacked min/max).
        // Percentage mode leaves yMin null and uses the fixed branch below.
        Double yMin = null, yMax = null;
        if (graphDataSet.getXValues().size() > 0) {
            if (combineMethod == 0) {
                yMin = datasets.getMinForAxis(graphDataSet.getAxis());
                yMax = datasets.getMaxForAxis(graphDataSet.getAxis());
            } else if (combineMethod == 1) {
                yMin = datasets.getStackedMin(graphDataSet.getAxis());
                yMax = datasets.getStackedMax(graphDataSet.getAxis());
            }
        }
        if (yMin != null && combineMethod != 4) {
            AxisProps valAx = valueAxis == c.yAxis() ? chartml.getAxes().getPrimaryValueAxis() : chartml.getAxes().getSecondaryValueAxis();
            double[] scale;
            double minorUnit;
            // The calculated scale is laid out as [major unit, lower limit, upper limit]. The
            // minor unit is a fifth of the major, so a major of 20 gives a minor of 4.
            if (!valAx.hasScaling()) {
                scale = ScaleCalculator.calculate(yMax, yMin);
                minorUnit = scale[0] / 5;
                valueAxis.setLinearScale(scale[1], scale[2], scale[0], minorUnit);
            } else {
                // Each minimum, maximum and unit set on the axis overrides the calculated value
                // independently. The default minor unit is derived from the final major, so an
                // axis major of 50 gives a minor of 10.
                scale = ScaleCalculator.calculate(yMax, yMin);
                double lowerLimit = scale[1];
                if (valAx.hasMinimum())
                    lowerLimit = valAx.getMinimum();
                double upperLimit = scale[2];
                if (valAx.hasMaximum())
                    upperLimit = valAx.getMaximum();
                double majorInc = scale[0];
                if (valAx.hasMajorUnit())
                    majorInc = valAx.getMajorUnit();
                double minorInc = majorInc / 5;
                if (valAx.hasMinorUnit())
                    minorInc = valAx.getMinorUnit();
                valueAxis.setLinearScale(lowerLimit, upperLimit, majorInc, minorInc);
                // The scale is rebuilt from the applied values so the style cache records what the
                // axis really uses, not the calculated suggestion.
                scale = new double[] { majorInc, lowerLimit, upperLimit };
                minorUnit = minorInc;
            }
            Double nan = Double.NaN;
            // The cache is first reset to NaN, then given the scale applied to the axis.
            chartDriver.getChartBuilder().getStyleCache().setRange(new AxisRange(nan, nan, nan, nan));
            Double axMin = scale[1];
            Double axMax = scale[2];
            Double majorUnit = scale[0];
            chartDriver.getChartBuilder().getStyleCache().setRange(new AxisRange(axMin, axMax, majorUnit, minorUnit));
        } else if (combineMethod == 4) {
            // Percentage stacking always spans 0 to 100 with a major step of 10. The cache records
            // a minor unit of 0.
            valueAxis.setLinearScale(0d, 100d, 10d);
            Double nan = Double.NaN;
            chartDriver.getChartBuilder().getStyleCache().setRange(new AxisRange(nan, nan, nan, nan));
            Double axMin = 0d;
            Double axMax = 100d;
            Double majorUnit = 10d;
            Double minorUnit = 0d;
            chartDriver.getChartBuilder().getStyleCache().setRange(new AxisRange(axMin, axMax, majorUnit, minorUnit));
        }

        // format the independant (X) axis
        if (datasets.hasDates()) {
            // This depends on any data set in the collection holding dates, and every x value here
            // must unbox to a EvsavoDateTime.
            AxisProps indAx = chartml.getAxes().getCategoryAxis();
            // With no x values, this date array is empty and setDateAxis receives zero dates.
            EvsavoDateTime[] dates = new EvsavoDateTime[xVals.size()];
            for (int i1 = 0; i1 < xVals.size(); i1++)
                dates[i1] = (EvsavoDateTime) EvsavoWrapper.unbox(xVals.get(i1));
            setDateAxis(c, indAx, dates);
        }

        // The legend order is reversed whenever a legend exists, whatever the combine method.
        if (chartDriver.getChartBuilder().hasLegend())
            c.getLegend().setReverse();
    }

    /**
     * serInd selects the points and name, and colorInd selects the color, so the two can differ in
     * overlay mode.
     */
    private void addSeries(AxisElements chartml, AreaLayer areaLayer, int serInd, int colorInd, boolean isSecondaryAxis) {
        double[] pts = graphDataSet.getSeriesPoints(serInd);
        seriesPoints.add(pts);

        // Because the points are appended before the data set is added, seriesPoints and the area
        // layer stay index-aligned.
        DataSet cdDataSet = areaLayer.addDataSet(pts);
        if (isSecondaryAxis)
            cdDataSet.setUseYAxis2();
        net.evsavo.env.Diagnostics.ensure();
        // A data name is set only when the document has series names and the filter does not
        // report the series column as included.
        if (chartml.hasSeriesNames() && !chartml.getSeriesNameFilter().isIncluded(graphDataSet.getSeriesColumn(serInd)))
            cdDataSet.setDataName((String) graphDataSet.getSeriesNames().get(serInd));

        // An explicit series color takes precedence over the palette entry, although the palette
        // is looked up either way. If serColor stays -1, no color is set on the data set.
        Integer oColor = (Integer) graphDataSet.getSeriesColors().get(colorInd);
        int serColor = -1;
        int paletteColor = chartDriver.getPaletteEntry(graphDataSet.getSeriesColumn(colorInd)).color;
        if (oColor != null)
            serColor = oColor.intValue();
        else
            serColor = paletteColor;
        if (serColor != -1)
            cdDataSet.setDataColor(serColor);
    }


    @Override
    public void clear() {
    }


    @Override
    public void addDataLabels() {
        XYChart c = chartDriver.getChart();
        AxisElements chartml = chartDriver.getChartBuilder().getChartDocument();
        int dpi = chartDriver.getChartBuilder().getDpi();
        // Converts from the 96-dpi baseline; for example, 144 dpi gives a factor of 1.5.
        double dpiScaleFactor = dpi / 96D;
        Integer dlblMaxWidthPx = null;
        if (c.xAxis().getTicks().length > 0) {
            // Each label gets an equal share of the plot width per x tick; for example, 600 px
            // over 12 ticks allows 50 px, or 51 px on J# after the 1.02 factor. With no ticks, the
            // limit stays null.
            dlblMaxWidthPx = c.getPlotArea().getWidth() / c.xAxis().getTicks().length;
            double mod = 1.02;
            if (SystemWrapper.isJSharp())
                dlblMaxWidthPx = (int) (dlblMaxWidthPx * mod);
        }

        // Returns the x value for a point from whichever label array buildChart filled, preferring
        // dates, then numbers, then strings.
        class XValueAccessor {
            String[] strings = stringLabels;
            EvsavoDateTime[] dates = dateLabels;
            double[] numbers = numericLabels;


            Object get(int ind) {
                if (dates != null)
                    return dates[ind];
                else if (numbers != null)
                    return numbers[ind];
                else
                    return strings[ind];
            }
        }

        XValueAccessor xVals = new XValueAccessor();

        // Placed far off the canvas so it can be used to measure label text without showing on the
        // chart.
        TextBox measurer = c.addText(-9999, -9999, ""); /*scratch box for measuring labels*/
        for (int serInd = 0; serInd < graphDataSet.getSeriesCount(); serInd++) {
            DataLabelProps dlblProps;
            // Series without their own label properties fall back to the graph's default data
            // label properties.
            if (graphProps.getDataLabelProps().size() > serInd)
                dlblProps = (DataLabelProps) graphProps.getDataLabelProps().get(serInd);
            else
                dlblProps = graphProps.getDefaultDataLabelProps();

            int dsInd = serInd;
            // Data set index and series index are treated as equal, which matches the add order
            // recorded in seriesPoints.
            DataSet cdDataSet = areaLayer.getDataSet(dsInd);
            double[] pts = seriesPoints.get(serInd);
            for (int ptInd = 0; ptInd < pts.length; ptInd++) {
                // Points ChartDirector holds as NoValue get no label.
                if (cdDataSet.getValue(ptInd) == Chart.NoValue)
                    continue;
                DataLabelWriter.addDataLabel(graphProps, valueAxis, areaLayer, c, dsInd, ptInd,
                        pts[ptInd], graphDataSet.getSeriesFormat(dsInd), xVals.get(ptInd), chartml.getAxes(),
                        dlblProps == null ? null : dlblProps.getPointProps(ptInd),
                        dlblMaxWidthPx, dpiScaleFactor, false, measurer,
                        chartDriver.getChartBuilder(),
                        dlblProps == null ? null : dlblProps.getTextBody());
            }
        }
    }


    /**
     * Reverses the order of the colors assigned to the area layer's data sets.
     */
    private void reverseSeriesColors() {
        // Reads every data set's color, then writes them back reversed; for example, colors [A, B,
        // C] become [C, B, A].
        ArrayList<Integer> seriesColors = new ArrayList<Integer>();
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
