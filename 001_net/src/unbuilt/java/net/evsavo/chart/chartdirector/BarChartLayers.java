/*
 * Builds the ChartDirector bar layers for one category graph, giving each distinct point color its
 * own layer so that single points can be colored while clustering and stacking still work.
 * generateDataSets wraps the chosen graph data and registers it with the driver. addLayers then
 * picks the stack mode from the grouping and builds the layers, either one color-indexed layer or
 * a shared list of per-color layers. It also sets the category labels, the value-axis scale and
 * the legend. adjustAfterPackPlotArea runs once the plot area has its size: it sets bar gaps and
 * overlap, aligns the error-bar whisker layers, and lays out data labels. The three calls share
 * the instance fields and must run in that order.
 */
package net.evsavo.chart.chartdirector;

import ChartDirector.ArrayMath;
import ChartDirector.Axis;
import ChartDirector.BarLayer;
import ChartDirector.BoxWhiskerLayer;
import ChartDirector.Chart;
import ChartDirector.DataSet;
import ChartDirector.Layer;
import ChartDirector.TextBox;
import ChartDirector.XYChart;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;

import net.evsavo.chart.GraphDataSet;
import net.evsavo.chart.chartdirector.ChartPropsReader.DataLabelProps;
import net.evsavo.chart.chartdirector.ChartPropsReader.Graph;
import net.evsavo.chart.chartdirector.XYCategoryGraphData.ValWithColor;
import net.evsavo.chart.chartdirector.XYCategoryGraphData.XYCategoryGraphDataSet;
import net.evsavo.chart.chartdirector.XYCategoryGraphData.XYCategoryGraphDataSetCollection;
import net.evsavo.env.Checks;
import net.evsavo.env.SystemWrapper;
import net.evsavo.env.EvsavoWrapper;
import net.evsavo.format.TemplateParseException;

import org.apache.log4j.Logger;

/**
 * This class controls the creation of all bar charts that have one layer for each color. Note that this is used
 * even if it is not vary colors - since there is only one layer in that case - and is also used for stackeds.
 */
public class BarChartLayers extends GraphDriver {
    public static Logger logger = Logger.getLogger(BarChartLayers.class);

    /**
     * Set by generateDataSets and read by every later step, so addLayers and
     * adjustAfterPackPlotArea fail if generateDataSets has not run first.
     */
    private XYCategoryGraphDataSet categoryDataSet;
    /**
     * True only when vary-colors is on and the driver's data sets hold exactly one series. A graph
     * with vary-colors and two series still takes the per-color layer path.
     */
    Boolean useColorLayer;
    /**
     * The secondary Y axis when the data set's Y axis side is "right", otherwise the primary one.
     * Data sets bound to it and the computed scale both follow this choice.
     */
    private Axis valueAxis;
    /**
     * Filled only in the single color-indexed layer path, with null values replaced by zero, so it
     * holds one number per category.
     */
    private double[] barValues;
    /**
     * the set of datasets to display.
     */
    private ColorSetData colorSetData;
    /**
     * error bar layers.
     */
    private java.util.ArrayList errorBarLayers = new java.util.ArrayList();

    /**
     * the type of stacking to do.
     */
    private int stackMode;

    /**
     * addLayers sets at most one of these three arrays, chosen by the value column count.
     * MultiArray checks the dates first, then the numbers, then the strings.
     */
    private String[] stringLabels = null;
    private java.util.Date[] dateLabels = null;
    private double[] numericLabels = null;

    /**
     * The driver's primary or secondary bar layer list, one entry per color slot. Graphs on the
     * same axis side share it, which is why ensureBarLayers only fills it when it is empty.
     */
    private ArrayList barLayers;

    private java.util.LinkedList pendingList = new java.util.LinkedList();

    public BarChartLayers(Graph graph, XYChartDriver chartRenderer) {
        super(graph, chartRenderer);
    }

    @Override
    public void generateDataSets(int gdsIndex) {
        // Valid indices run from 0 to graphs().length - 1. Anything else is reported to Checks and
        // logged as fatal before the array is read.
        if (gdsIndex < 0 || gdsIndex > chartRenderer.getTemplateContext().getChartData().graphs().length - 1) {
            Checks.check();
            logger.fatal("gdsIndex out of bounds. gdsIndex: " + gdsIndex + " GDS.length: " + chartRenderer.getTemplateContext().getChartData().graphs().length);
        }
        GraphDataSet gds = chartRenderer.getTemplateContext().getChartData().graphs()[gdsIndex];
        // The wrapped data set is kept as categoryDataSet and also added to the driver's
        // collection. addLayers later casts that collection to XYCategoryGraphDataSetCollection to
        // read the series count and the value extremes.
        categoryDataSet = new XYCategoryGraphDataSet(gds);
        chartRenderer.addDataSet(categoryDataSet);
    }

    @Override
    public void addLayers() throws TemplateParseException {
        XYChart chart = chartRenderer.getChart();
        ChartPropsReader props = chartRenderer.getTemplateContext().getChartProps();
        // Scales pixel sizes to the output resolution. For example, 192 dpi gives 2.0, which
        // doubles the whisker line width in addErrorBars.
        double ratio = chartRenderer.getTemplateContext().getDpi() / 96.0;

        chart.setClipping();
        // Stack mode 3 (clustered) is the default for a missing or unknown grouping. "stacked"
        // gives 1 and "percentStacked" gives 4, and addBarLayer2 receives these values directly.
        stackMode = 3;

        String grouping = graph.getBarProps().getGrouping();
        if ("clustered".equals(grouping)) {
            stackMode = 3;
        } else if ("stacked".equals(grouping)) {
            stackMode = 1;
        } else if ("percentStacked".equals(grouping)) {
            stackMode = 4;
            chartRenderer.setPlainLabels(true);
        }

        // Compares against the series count of every data set in the driver, not just this
        // graph's.
        useColorLayer = graph.isVaryColors() && (chartRenderer.getDataSets().getSeriesCount() == 1);

        //set up x & y axes
        if ("right".equals(categoryDataSet.getYAxisSide()))
            valueAxis = chart.yAxis2();
        else
            valueAxis = chart.yAxis();
        valueAxis.setLabelFormat("{value}");
        // The category axis is the top axis only when the data set's X axis side is "top".
        Axis catAxis = ("top".equals(categoryDataSet.getXAxisSide())) ? chart.xAxis2() : chart.xAxis();

        XYCategoryGraphDataSetCollection dsColl = (XYCategoryGraphDataSetCollection) chartRenderer.getDataSets();
        // minY and maxY stay null for percent stacking and when there are no categories, and a
        // null minY later skips the computed scale. Clustered bars take the extreme single values;
        // stacked bars take the extreme sums, because a stacked bar's height is the sum of its
        // segments.
        Double minY = null;
        Double maxY = null;
        if (categoryDataSet.getCategories().size() > 0) {
            if (stackMode == 3) {
                minY = new Double(dsColl.getMinY(categoryDataSet.getYAxisSide()));
                maxY = new Double(dsColl.getMaxY(categoryDataSet.getYAxisSide()));
            } else if (stackMode == 1) {
                minY = new Double(dsColl.getMinSum(categoryDataSet.getYAxisSide()));
                maxY = new Double(dsColl.getMaxSum(categoryDataSet.getYAxisSide()));
            }
        }

        if (useColorLayer) {
            ArrayList colorIndices = new ArrayList();
            int categoryCount = categoryDataSet.getCategories().size();
            // defaultPalettes is indexed by color count minus one, so 5 categories take entry 4. A
            // count of zero or above 30 uses the 30-color entry at index 29.
            if (categoryCount > 30 || categoryCount <= 0) {
                int[] defaultPalette = (int[]) ChartTextUtil.defaultPalettes[30 - 1];
                for (int i = 0; i < defaultPalette.length; i++) colorIndices.add(new Integer(defaultPalette[i]));
            } else {
                int[] defaultPalette = (int[]) ChartTextUtil.defaultPalettes[categoryCount - 1];
                for (int i = 0; i < defaultPalette.length; i++) colorIndices.add(new Integer(defaultPalette[i]));
            }

            // Adds one legend key per category. A category beyond the palette's length gets color
            // -1.
            if (chartRenderer.getTemplateContext().isShowLegend()) {
                ArrayList categories = categoryDataSet.getCategories();
                for (int i = 0; i < categories.size(); i++) {
                    int categoryColor = -1;
                    if (i < categoryCount && i < colorIndices.size()) {
                        categoryColor = ((Integer) colorIndices.get(i)).intValue();
                    }
                    chart.getLegend().addKey(categories.get(i).toString(), categoryColor);
                }
            }

            // Only the first color row is read, since this path requires exactly one series.
            ValWithColor[] yValues = (ValWithColor[]) categoryDataSet.getColorRows().get(0);

            Double[] doubleBarValues = new Double[yValues.length];
            for (int i = 0; i < yValues.length; i++) {
                doubleBarValues[i] = (yValues[i] == null) ? null : yValues[i].value;
            }
            ChartTextUtil.fillNullValuesWithZero(doubleBarValues);
            barValues = ChartTextUtil.toPrimitiveArray(doubleBarValues);

            // Per-point colors override the palette position by position: a colored point replaces
            // palette entry i, or is appended when i equals the list size. An uncolored point
            // keeps its palette color, or gets -1 if it has to be appended. For example, a 3-color
            // palette with 4 values, the fourth uncolored, ends as [p0, p1, p2, -1].
            for (int i = 0; i < yValues.length; i++) {
                if (yValues[i] == null || yValues[i].color == null) {
                    if (i == colorIndices.size())
                        colorIndices.add(new Integer(-1));
                    continue;
                }
                if (i == colorIndices.size()) {
                    colorIndices.add(yValues[i].color);
                } else {
                    colorIndices.remove(i);
                    colorIndices.add(i, yValues[i].color);
                }
            }
            int[] indices = new int[colorIndices.size()];
            for (int i = 0; i < indices.length; i++) {
                indices[i] = ((Integer) colorIndices.get(i)).intValue();
            }
            // addBarLayer3 draws one bar per value, colored by the entry at the same position in
            // indices.
            BarLayer barLayer = chart.addBarLayer3(barValues, indices);
            barLayer.setBorderColor(Chart.Transparent);
            barLayer.setMinLabelSize(0);
            chartRenderer.addPrimaryBarLayer(barLayer);
            // The field is refreshed from the driver so that adjustAfterPackPlotArea works on the
            // driver's list.
            barLayers = chartRenderer.getPrimaryBarLayers();

            if (categoryDataSet.hasErrorBars()) {
                addErrorBars(chart, ratio, barValues, barLayer, 0);
            }
        } else {
            // Splits every series into one ColorSet per color slot. The slot count decides how
            // many bar layers are needed.
            colorSetData = ColorSetData.build(categoryDataSet, chartRenderer);

            // The category axis picks the primary layer list (bottom axis) or the secondary one.
            ensureBarLayers(chart, catAxis, colorSetData.getColorCount());

            // Series i puts its j-th ColorSet into bar layer j. When the layers start empty, data
            // set i of every layer therefore belongs to series i, and adjustAfterPackPlotArea
            // relies on this when it calls getDataSet(i). Each ColorSet holds NoValue where a
            // point has a different color, so each point is drawn in one layer only.
            for (int i = 0; i < colorSetData.getSeriesCount(); i++) {
                ColorSetSeries colorSetSeries = colorSetData.getSeries(i);
                BarLayer barLayer = null;
                for (int j = 0; j < colorSetSeries.getCount(); j++) {
                    ColorSet colorSet = colorSetSeries.getColorSet(j);
                    if (j == 0) {
                        barLayer = (BarLayer) barLayers.get(0);
                    }
                    DataSet ds = ((BarLayer) barLayers.get(j)).addDataSet(colorSet.getValues());
                    if (valueAxis == chart.yAxis2())
                        ds.setUseYAxis2();
                    ds.setDataName(colorSetSeries.getName());
                    // The ColorSet's seriesIndex holds a color value taken from the point colors
                    // or from the series fill, not a position.
                    ds.setDataColor(colorSet.getSeriesIndex());
                }
                if (categoryDataSet.hasErrorBars() && barLayer != null) {
                    // Passes the index of the data set just added to the first layer for this
                    // series. The whiskers use the values of series i.
                    addErrorBars(chart, ratio, categoryDataSet.getValuesAt(i), barLayer, barLayer.getDataSetCount() - 1);
                }
            }
        }

        ArrayList categories = categoryDataSet.getCategories();
        if (categoryDataSet.getCategories().size() > 0) {
            // The label step passed to the driver is the number of categories.
            chartRenderer.setLabelStep(categories.size());
            // The value column count selects the label type: 1 for numeric, 2 for string and 3 for
            // date. Any other count throws.
            switch (categoryDataSet.getValueColumnCount()) {
                case 1:
                    numericLabels = new double[categories.size()];
                    for (int i = 0; i < numericLabels.length; i++)
                        numericLabels[i] = ((Number) EvsavoWrapper.unbox(categories.get(i))).doubleValue();
                    catAxis.setLabels2(numericLabels);
                    break;
                case 2:
                    // toArray into a String[] throws ArrayStoreException when any category is not
                    // a String. The fallback then converts each category with toString and keeps
                    // nulls as null.
                    try {
                        stringLabels = (String[]) categories.toArray(new String[categories.size()]);
                    } catch (ArrayStoreException ae) {
                        if (logger.isDebugEnabled())
                            logger.debug("Treating non-string data as string data in chart.");
                        stringLabels = new String[categories.size()];
                        for (int i = 0; i < categories.size(); i++) {
                            Object o = categories.get(i);
                            stringLabels[i] = (o == null) ? null : o.toString();
                        }
                    }
                    catAxis.setLabels(stringLabels);
                    break;
                case 3:
                    // The date path hands the first bar layer to prepareDates and keeps the
                    // returned dates for label layout.
                    dateLabels = prepareDates(this, chart, (Layer) barLayers.get(0), props, categories);
                    break;
                default:
                    throw new RuntimeException("Invalid column type.");
            }
        }

        boolean isBarDirection = "bar".equals(graph.getBarProps().getBarDirection());
        // The computed scale applies only when the value extremes are known and the graph is not
        // percent stacked.
        if (minY != null && stackMode != 4) {
            ChartPropsReader.Axis aprops;
            // For horizontal bars the horizontal axis properties are read, since the value axis is
            // drawn horizontally after swapXY.
            if (isBarDirection)
                aprops = (valueAxis == chart.yAxis()) ? props.getXyChartProps().getPrimaryAxis() : props.getXyChartProps().getSecondaryAxis();
            else
                aprops = (valueAxis == chart.yAxis()) ? props.getXyChartProps().getPrimaryVerticalAxis() : props.getXyChartProps().getSecondaryVerticalAxis();
            // computeRange returns the major unit at index 0, the minimum at index 1 and the
            // maximum at index 2. The minor unit defaults to a fifth of the major unit, so a major
            // unit of 20 gives 4.
            double[] scaleRange = DataRangeUtil.computeRange(maxY, minY);

            double minScale = scaleRange[1];
            double maxScale = scaleRange[2];
            double majorUnit = scaleRange[0];
            double minorUnit = majorUnit / 5.0;

            // Each of the four values can be overridden separately by the axis properties.
            if (aprops.hasMinScale())
                minScale = aprops.getMinScale();
            if (aprops.hasMaxScale())
                maxScale = aprops.getMaxScale();
            if (aprops.hasMajorUnit())
                majorUnit = aprops.getMajorUnit();
            if (aprops.hasMinorUnit())
                minorUnit = aprops.getMinorUnit();

            valueAxis.setLinearScale(minScale, maxScale, majorUnit, minorUnit);

            // Each scaled branch appends two ValueQuads to the context's axis scale list: first an
            // all-NaN one, then the minimum, maximum, major unit and minor unit actually used.
            Double nullD = new Double(Double.NaN);
            chartRenderer.getTemplateContext().getAxisScales().add(new ValueQuad(nullD, nullD, nullD, nullD));

            Double minScaleD = new Double(minScale); Double maxScaleD = new Double(maxScale);
            Double majorUnitD = new Double(majorUnit); Double minorUnitD = new Double(minorUnit);
            ValueQuad scaleQuadD = new ValueQuad(minScaleD, maxScaleD,majorUnitD, minorUnitD);
            chartRenderer.getTemplateContext().getAxisScales().add(scaleQuadD);
        } else if (stackMode == 4) {
            // Percent stacking always uses a fixed 0 to 100 scale in steps of 10, and records 0 as
            // its minor unit.
            valueAxis.setLinearScale(0, 100, 10);
            Double nullD = new Double(Double.NaN);
            chartRenderer.getTemplateContext().getAxisScales().add(new ValueQuad(nullD, nullD, nullD, nullD));

            Double minScaleD = new Double(0); Double maxScaleD = new Double(100);
            Double majorUnitD = new Double(10); Double minorUnitD = new Double(0);
            chartRenderer.getTemplateContext().getAxisScales().add(new ValueQuad(minScaleD, maxScaleD, majorUnitD, minorUnitD));

        }

        // When error values are present, the categories are read as dates for the primary axis.
        // Each category must unbox to a Date or the cast throws ClassCastException.
        if (dsColl.hasErrorValues()) {
            ChartPropsReader.Axis aprops = props.getXyChartProps().getPrimaryAxis();
            Date[] datesD = new Date[categories.size()];
            for (int i = 0; i < categories.size(); i++)
                datesD[i] = (Date) EvsavoWrapper.unbox(categories.get(i));
            configureDateAxis(chart, aprops, datesD);
        }
        if (isBarDirection) {
            // swapXY runs after both axes have been configured, turning the bars horizontal.
            chart.swapXY();
            // With "between" crossing, the category ticks are shifted by half a category while the
            // value ticks stay put.
            if ("between".equals(props.getXyChartProps().getPrimaryAxis().getCrossBetween())) {
                valueAxis.setTickOffset(0);
                catAxis.setTickOffset(0.5);
            }
        }

        // The legend is reversed for horizontal bars and for both stacked modes, but only when the
        // legend is shown.
        boolean reverseLegend = isBarDirection ||
                stackMode == 1 ||
                stackMode == 4;

        if (chartRenderer.getTemplateContext().isShowLegend() && reverseLegend) {
            chart.getLegend().setReverse();
        }
    }

    /**
     * The whiskers run from data minus downs to data plus ups. For example, a value of 10 with up
     * 2 and down 3 gives a whisker from 7 to 12. The error arrays come from categoryDataSet
     * whatever the series. The layer is recorded so that adjustAfterPackPlotArea can align it to
     * bar data set dataSetNum. Its line width is 2 * ratio truncated, so a ratio of 1.5 gives 3.
     */
    private void addErrorBars(XYChart chart, double ratio, double[] data, BarLayer barLayer, int dataSetNum) {
        double[] ups = ChartTextUtil.toPrimitiveArray(categoryDataSet.getErrUps());
        double[] downs = ChartTextUtil.toPrimitiveArray(categoryDataSet.getErrDowns());

        BoxWhiskerLayer boxLayer = chart.addBoxWhiskerLayer(null, null,
                new ArrayMath(data).add(ups).result(), new ArrayMath(data).sub(downs).result(), null,
                Chart.Transparent, 0);
        errorBarLayers.add(new ErrBarLayer(boxLayer, barLayer, dataSetNum));
        chartRenderer.addLayer(boxLayer);
        boxLayer.setLineWidth((int) (2 * ratio));
    }

    /**
     * Pairs a whisker layer with the bar layer and data set index it must line up with. align is
     * called only after the bar gaps have been set.
     */
    private static class ErrBarLayer {
        private BoxWhiskerLayer alignLayer;
        private BarLayer layer;
        private int index;

        public ErrBarLayer(BoxWhiskerLayer alignLayer, BarLayer layer, int index) {
            this.alignLayer = alignLayer;
            this.layer = layer;
            this.index = index;
        }

        public void align() {
            alignLayer.alignLayer(layer, index);
        }
    }


    /**
     * Fills the driver's list for the given axis only if that list is empty, creating colorCount
     * bar layers with the current stack mode, transparent borders and no minimum label size. In
     * every case it then points barLayers at that list.
     */
    private void ensureBarLayers(XYChart chart, Axis ax, int colorCount) {
        if (ax == chart.xAxis()) {
            if (chartRenderer.getPrimaryBarLayers().size() < 1)
                for (int i = 0; i < colorCount; i++) {
                    BarLayer barLayer = chart.addBarLayer2(stackMode);
                    barLayer.setMinLabelSize(0);
                    barLayer.setBorderColor(Chart.Transparent);
                    chartRenderer.addPrimaryBarLayer(barLayer);
                }
            barLayers = chartRenderer.getPrimaryBarLayers();
        } else {
            if (chartRenderer.getSecondaryBarLayers().size() < 1)
                for (int i = 0; i < colorCount; i++) {
                    BarLayer barLayer = chart.addBarLayer2(stackMode);
                    barLayer.setMinLabelSize(0);
                    barLayer.setBorderColor(Chart.Transparent);
                    chartRenderer.addSecondaryBarLayer(barLayer);
                }
            barLayers = chartRenderer.getSecondaryBarLayers();
        }
    }


    @Override
    public void adjustAfterPackPlotArea() {
        XYChart chart = chartRenderer.getChart();
        ChartPropsReader cp = chartRenderer.getTemplateContext().getChartProps();
        double ratio = chartRenderer.getTemplateContext().getDpi() / 96.0;
        boolean bars = "bar".equals(graph.getBarProps().getBarDirection());

        double overlap = graph.getBarProps().getOverlap() / 100.0;
        double width = graph.getBarProps().getBarWidth() / 100.0;

        int seriesCount = categoryDataSet.getSeriesCount();

        // For n series with overlap o and width w: lumpSum = n - (n-1)*o and dataGap =
        // w/(w+lumpSum). For example, 3 series with 50% overlap and 150% width give lumpSum 2 and
        // a dataGap of 1.5/3.5, about 0.43.
        double lumpSum = seriesCount - ((seriesCount - 1) * overlap);
        double dataGap = width / (width + lumpSum);
        for (Iterator iterator = barLayers.iterator(); iterator.hasNext();) {
            BarLayer barLayer = (BarLayer) iterator.next();
            barLayer.setBarGap(dataGap, 0);
            barLayer.setOverlapRatio(overlap, false);
        }
        for (Iterator iterator = errorBarLayers.iterator(); iterator.hasNext();) {
            ErrBarLayer layer = (ErrBarLayer) iterator.next();
            // Continuing that example, the whisker gap is 1 - ((1 - 0.43)/3)*0.8, about 0.85.
            layer.alignLayer.setDataGap(1 - (((1 - dataGap) / seriesCount) * 0.8));
            layer.align();
        }

        Integer labelStep = null;
        // Applies to vertical bars only; it stays null for horizontal bars. It is the integer plot
        // width per tick, so 600 px over 12 ticks gives 50. When SystemWrapper.isJSharp() is true
        // it is scaled by 1.02, giving 51.
        if (chart.xAxis().getTicks().length > 0 && !bars) {
            labelStep = chart.getPlotArea().getWidth() / chart.xAxis().getTicks().length;
            double factor = 1.02;
            if (SystemWrapper.isJSharp())
                labelStep = (int) (labelStep * factor);
        }

        // Captures the three label arrays and returns the category label at an index as a Date, a
        // Double or a String, in that order of preference.
        class MultiArray {
            String[] stringLabels = BarChartLayers.this.stringLabels;
            Date[] dateLabels = BarChartLayers.this.dateLabels;
            double[] numericLabels = BarChartLayers.this.numericLabels;

            Object get(int index) {
                if (dateLabels != null)
                    return dateLabels[index];
                else if (numericLabels != null)
                    return new Double(numericLabels[index]);
                else
                    return stringLabels[index];
            }
        }
        MultiArray labelData = new MultiArray();

        // One empty text box, placed far outside the chart, is passed to every layoutDataLabel
        // call.
        TextBox labelQueryBox = chart.addText(-9999, -9999, "");

        // The single-layer path uses the first series label properties if any exist, otherwise the
        // graph's data labels. Points holding NoValue get no label.
        if (useColorLayer) {
            DataLabelProps labelProps = null;
            if (graph.getSeriesLabels().size() > 0)
                labelProps = (DataLabelProps) graph.getSeriesLabels().get(0);
            else
                labelProps = graph.getDataLabels();

            BarLayer barLayer = (BarLayer) barLayers.get(0);
            for (int j = 0; j < barLayer.getDataSetCount(); j++) {
                for (int i = 0; i < barValues.length; i++) {
                    if (barLayer.getDataSet(j).getValue(i) == Chart.NoValue)
                        continue;

                    DataLabelLayout.layoutDataLabel(graph, valueAxis, barLayer, j, i, barValues[i], categoryDataSet.getSeriesTitle(0),
                            labelData.get(i), cp.getXyChartProps(), labelProps, labelStep, ratio, bars, labelQueryBox);
                }
            }
        } else {
            // Series i uses series label properties i when enough exist, otherwise the graph's
            // data labels. It reads data set i from each color layer and skips NoValue entries, so
            // every point is labeled once, in the layer of its own color.
            for (int i = 0; i < colorSetData.getSeriesCount(); i++) {
                ColorSetSeries colorSetSeries = colorSetData.getSeries(i);

                DataLabelProps labelProps = null;
                if (graph.getSeriesLabels().size() > i)
                    labelProps = (DataLabelProps) graph.getSeriesLabels().get(i);
                else
                    labelProps = graph.getDataLabels();

                for (int j = 0; j < colorSetSeries.getCount(); j++) {
                    ColorSet colorSet = colorSetSeries.getColorSet(j);
                    BarLayer barLayer = (BarLayer) barLayers.get(j);
                    int layerNum = i;
                    DataSet ds = barLayer.getDataSet(layerNum);
                    double[] values = colorSet.getValues();
                    for (int k = 0; k < values.length; k++) {
                        if (ds.getValue(k) == Chart.NoValue)
                            continue;
                        DataLabelLayout.layoutDataLabel(graph, valueAxis, barLayer, layerNum, k, values[k], categoryDataSet.getSeriesTitle(layerNum),
                                labelData.get(k), cp.getXyChartProps(), labelProps, labelStep, ratio, bars, labelQueryBox);
                    }
                }
            }
        }
    }

    /**
     * One color's share of a series: one value per category, left at NoValue except at the points
     * that have this color.
     */
    private static class ColorSet {
        private int seriesIndex;
        double values[];

        public ColorSet(int seriesIndex, int valueCount) {
            this.seriesIndex = seriesIndex;
            values = new double[valueCount];
            for (int i = 0; i < values.length; i++)
                values[i] = Chart.NoValue;
        }

        public void setValue(int index, double value) {
            values[index] = value;
        }

        public double[] getValues() {
            return values;
        }

        public int getSeriesIndex() {
            return seriesIndex;
        }
    }

    /**
     * Holds, for every series, its ColorSets in one common slot order, together with the number of
     * slots, which is also the number of bar layers.
     */
    private static class ColorSetData {
        private ArrayList colorSetSeries = new ArrayList();
        private int colorCount;

        public static ColorSetData build(XYCategoryGraphDataSet ds, XYChartDriver ld) {
            // The first pass collects the distinct non-null point colors across all rows, in the
            // order first seen, and notes whether any point has a null color. Null points are
            // ignored.
            boolean hasNull = false;

            ArrayList colorIndices = new ArrayList();
            ArrayList values = ds.getColorRows();
            for (Iterator iterator = values.iterator(); iterator.hasNext();) {
                ValWithColor[] dsets = (ValWithColor[]) iterator.next();
                for (int i = 0; i < dsets.length; i++) {
                    ValWithColor valWithColor = dsets[i];
                    if (valWithColor == null) {
                        continue;
                    }
                    if (valWithColor.color == null) {
                        hasNull = true;
                        continue;
                    }
                    boolean found = false;
                    for (Iterator iterator1 = colorIndices.iterator(); iterator1.hasNext();) {
                        Integer colorIndex = (Integer) iterator1.next();
                        if (colorIndex.intValue() == valWithColor.color.intValue()) {
                            found = true;
                            break;
                        }
                    }
                    if (found)
                        continue;
                    colorIndices.add(valWithColor.color);
                }
            }
            // Uncolored points add one extra slot, at index 0, drawn in the series color. For
            // example, point colors 5, null and 7 give 3 slots: series color, 5 and 7.
            int totalColors = colorIndices.size();
            if (hasNull)
                totalColors++;

            ArrayList colorDataSets = new ArrayList();
            for (int i = 0; i < ds.getColorRows().size(); i++) {
                ValWithColor[] colors = (ValWithColor[]) ds.getColorRows().get(i);
                // The series color is the row's fill color when set, otherwise the driver's bar
                // series index.
                int seriesColor = ld.getBarSeriesIndex();
                Integer fc = (Integer) ds.getFillColors().get(i);
                if (fc != null) {
                    seriesColor = fc.intValue();
                }
                ArrayList colorSets = new ArrayList(totalColors);
                for (int j = 0; j < totalColors; j++) {
                    Integer setColor = null;
                    if (hasNull) {
                        if (j == 0) {
                            colorSets.add(new ColorSet(seriesColor, colors.length));
                            continue;
                        }
                        setColor = (Integer) colorIndices.get(j - 1);
                    } else {
                        setColor = (Integer) colorIndices.get(j);
                    }
                    colorSets.add(new ColorSet(setColor.intValue(), colors.length));
                }
                // Points with a null value stay NoValue in every slot. An uncolored point goes to
                // slot 0, and a colored point goes to every slot whose color value equals its own.
                for (int j = 0; j < colors.length; j++) {
                    if (colors[j] == null || colors[j].value == null)
                        continue;
                    for (int k = 0; k < colorSets.size(); k++) {
                        ColorSet cs = (ColorSet) colorSets.get(k);
                        boolean matchesSeries = (hasNull && k == 0 && colors[j].color == null) ||
                                (colors[j].color != null && cs.seriesIndex == colors[j].color.intValue());
                        if (matchesSeries)
                            cs.setValue(j, colors[j].value.doubleValue());
                    }
                }
                // Series titles and fill colors are read by the same row index as the color rows,
                // so the lists must line up.
                colorDataSets.add(new ColorSetSeries(colorSets, (String) ds.getSeriesTitles().get(i)));
            }
            return new ColorSetData(totalColors, colorDataSets);
        }

        public ColorSetData(int totalColors, ArrayList colorDataSets) {
            colorCount = totalColors;
            colorSetSeries = colorDataSets;
        }

        public int getColorCount() {
            return colorCount;
        }

        public int getSeriesCount() {
            return colorSetSeries.size();
        }

        public ColorSetSeries getSeries(int i) {
            return (ColorSetSeries) colorSetSeries.get(i);
        }
    }

    /**
     * One series' ColorSets in the shared slot order, so slot j always feeds bar layer j, together
     * with the series title used as the data set name.
     */
    private static class ColorSetSeries {
        private ArrayList colorSets;
        private String name;

        public ColorSetSeries(ArrayList colorSets, String name) {
            this.colorSets = colorSets;
            this.name = name;
        }

        public int getCount() {
            return colorSets.size();
        }

        public ColorSet getColorSet(int i) {
            return (ColorSet) colorSets.get(i);
        }

        public String getName() {
            return name;
        }
    }

    /**
     * Does nothing. The only legend keys this class adds itself are the per-category ones in
     * addLayers.
     */
    @Override
    public void setLegendKeyStyle() {
    }
}
