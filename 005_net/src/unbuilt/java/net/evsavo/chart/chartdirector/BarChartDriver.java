/*
 * Renders one bar graph from the chart model into the ChartDirector XYChart held by the shared
 * ChartContext. bindDataSet must run first to pick the graph's data and register it with the
 * context. render then builds the bar layers, category labels, value-axis scale, error bars and
 * legend, and keeps the layers in fields. applyLayout runs last: it sets bar gap and overlap on
 * those layers and aligns the error-bar layers to their bars. Bar layers are stored in the
 * context, so bar graphs on the same category axis add their series to the same layers.
 */
package net.evsavo.chart.chartdirector;

import ChartDirector.ArrayMath;
import ChartDirector.Axis;
import ChartDirector.BarLayer;
import ChartDirector.BoxWhiskerLayer;
import ChartDirector.DataSet;
import ChartDirector.XYChart;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import net.evsavo.chart.ChartGraph;
import net.evsavo.env.Checks;
import net.evsavo.env.EvsavoWrapper;
import net.evsavo.format.TemplateParseException;

import org.apache.log4j.Logger;

/**
 * This is the driver for bar charts.
 */
public class BarChartDriver extends GraphDriver {
    public static Logger log = Logger.getLogger(BarChartDriver.class);

    /**
     * Set by bindDataSet and read by render and applyLayout, so bindDataSet must run first.
     */
    private ChartData.XYCategoryGraphDataSet dataSet;
    /**
     * Filled by render from the context's primary or secondary bar layer list; applyLayout walks
     * it, so render must come before applyLayout.
     */
    private ArrayList barLayers;
    private ArrayList errorBarLayers = new ArrayList();
    /**
     * ChartDirector bar layer mode chosen in render, and also read by addBarLayers when it creates
     * layers.
     */
    private int stackMode;

    public BarChartDriver(ChartModel.Graph graph, ChartContext context) {
        super(graph, context);
    }

    @Override
    public void bindDataSet(int gdsi) {
        // The valid range is 0 to graphs().length - 1; the trap and the fatal log happen before
        // the array lookup below.
        if ((gdsi < 0) || (gdsi > context.getChartInfo().getData().graphs().length - 1)) {
            Checks.trap();
            log.fatal("gdsIndex out of bounds. gdsIndex: " + gdsi + " GDS.length: " + context.getChartInfo().getData().graphs().length);
        }
        ChartGraph cg = context.getChartInfo().getData().graphs()[gdsi];
        // Registering the data set with the context makes it count in the context's data-set
        // total, which render checks before varying colors.
        dataSet = new ChartData.XYCategoryGraphDataSet(cg);
        context.addDataSet(dataSet);
    }

    @Override
    public void render() throws TemplateParseException {
        XYChart chart = context.getChart();
        ChartModel chartModel = context.getChartInfo().getModel();

        // Scales pixel sizes to the output resolution; at 144 dpi this is 1.5, so the 10 pt label
        // font becomes 15 and the 2 px error line becomes 3.
        double resMod = context.getChartInfo().getDpi() / 96.0;

        chart.setClipping();

        // Bar layer modes: 3 for clustered, 1 for stacked, 4 for percent stacked.
        stackMode = 3;
        // Any grouping other than the three known names, including null, keeps clustered mode 3.
        String stacking = graph.getBarSettings().getGrouping();
        if ("clustered".equals(stacking))
            stackMode = 3;
        else if ("stacked".equals(stacking))
            stackMode = 1;
        else if ("percentStacked".equals(stacking)) {
            stackMode = 4;

            // Marks the context as percent stacked; this driver uses a fixed 0 to 100 value scale
            // below in that mode.
            context.setPercentStacked(true);
        }

        // Vary the colors of the bars only if there is a single data set.
        boolean varyColors = false;
        if (graph.isVaryColors()) {
            // The count covers every data set added to the context by all bound drivers, so colors
            // vary only when this bar graph is the sole data set.
            varyColors = (context.getDataSets().getCount() == 1);
        }

        // Values go on the secondary y axis when the data set is on the right.
        Axis dataAxis;
        if ("right".equals(dataSet.getValueAxisPosition())) {
            dataAxis = chart.yAxis2();
        } else {
            dataAxis = chart.yAxis();
        }
        dataAxis.setLabelFormat("{value}");

        Axis catAxis;
        if ("top".equals(dataSet.getCategoryAxisPosition())) {
            catAxis = chart.xAxis2();
        } else {
            catAxis = chart.xAxis();
        }

        // Here we calculate the total of the stacked bars for the axis scaling.
        Double max = null, min = null;
        // The min and max come from the whole collection for the given value-axis side. For
        // stacked mode they are stacked totals. In percent-stacked mode both stay null, and they
        // also stay null when there are no categories, so no calculated scale is set.
        ChartData.XYCategoryGraphDataSetCollection chartData = (ChartData.XYCategoryGraphDataSetCollection) context.getDataSets();
        if (dataSet.getCategories().size() > 0) {
            if (stackMode == 3) {
                max = chartData.getMaxValue(dataSet.getValueAxisPosition());
                min = chartData.getMinValue(dataSet.getValueAxisPosition());
            } else if (stackMode == 1) {
                max = chartData.getMaxStackedValue(dataSet.getValueAxisPosition());
                min = chartData.getMinStackedValue(dataSet.getValueAxisPosition());
            }
        }


        if (varyColors) {
            // The color of each bar, -1 where no color is set.
            ArrayList densityStripColorIndex = new ArrayList();

            int nColors = dataSet.getCategories().size();

            // Start with the default color list for the number of categories.
            int[] defaultColorList;
            // COLOR_LISTS is indexed by category count minus one. A count of zero or above 30
            // falls back to the list at index 29.
            if (nColors <= 30 && nColors > 0)
                defaultColorList = (int[]) ChartScale.COLOR_LISTS[nColors - 1];
            else
                defaultColorList = (int[]) ChartScale.COLOR_LISTS[29];

            for (int dci = 0; dci < defaultColorList.length; dci++)
                densityStripColorIndex.add(new Integer(defaultColorList[dci]));

            // Add a legend key for each category.
            if (context.getChartInfo().isLegendShown()) {
                ArrayList categories = dataSet.getCategories();
                for (int ci = 0; ci < categories.size(); ci++) {
                    int chartColor = -1;
                    // A category past the end of the default list gets -1 as its legend key color.
                    if (ci < nColors && ci < densityStripColorIndex.size())
                        chartColor = ((Integer) densityStripColorIndex.get(ci)).intValue();
                    chart.getLegend().addKey(categories.get(ci).toString(), chartColor);
                }
            }

            // Only the first series is drawn when colors vary; each category becomes one bar.
            ChartData.ValWithColor[] points = (ChartData.ValWithColor[]) dataSet.getValues().get(0);
            Double[] dpoints = new Double[points.length];
            for (int pi = 0; pi < points.length; pi++)
                dpoints[pi] = points[pi] == null ? null : points[pi].value;
            ChartScale.normalize(dpoints);
            double[] values = ChartScale.toDoubleArray(dpoints);

            // Colors set on the data points replace the default colors.
            for (int dpi = 0; dpi < points.length; dpi++) {
                // The list is indexed by point position. An uncolored point keeps its default
                // color, or gets -1 if it lies just past the list's end. A colored point replaces
                // the color at its position or is appended at the end.
                if (points[dpi] == null || points[dpi].color == null) {
                    // pad the color list for points without a color
                    if (dpi == densityStripColorIndex.size())
                        densityStripColorIndex.add(-1);
                } else {
                    if (dpi == densityStripColorIndex.size())
                        densityStripColorIndex.add(points[dpi].color);
                    else {
                        densityStripColorIndex.remove(dpi);
                        densityStripColorIndex.add(dpi, points[dpi].color);
                    }
                }
            }

            int[] colorIndex = new int[densityStripColorIndex.size()];
            for (int ci = 0; ci < colorIndex.length; ci++)
                colorIndex[ci] = ((Integer) densityStripColorIndex.get(ci)).intValue();
            // A single bar layer draws the first series' values, each bar with its own color from
            // colorIndex.
            BarLayer barLayer = chart.addBarLayer3(values, colorIndex);
            barLayer.setBorderColor(0xFF000000);

            context.addBarLayer(barLayer);
            barLayers = context.getBarLayers();

            if (dataSet.hasErrorBars()) {
                addErrorBars(chart, resMod, values, barLayer, 0);
            }
        } else {
            // Groups each series' points into columns, one per distinct explicit color plus one
            // for uncolored points.
            ColorSetData colorSetData = ColorSetData.create(dataSet, context);
            // Creates one bar layer per column, but only if the context has none yet on this
            // category axis side; otherwise the existing layers are reused.
            addBarLayers(chart, catAxis, colorSetData.getColumnCount());
            for (int seriesIndex = 0; seriesIndex < colorSetData.getSeriesCount(); seriesIndex++) {
                ColorSetSeries series = colorSetData.getSeries(seriesIndex);
                BarLayer barLayer = null;
                int layerIndex = -1;
                for (int i = 0; i < series.getSetCount(); i++) {
                    ColorSet set = series.getSet(i);
                    if (i == 0) {
                        barLayer = (BarLayer) barLayers.get(i);
                        // The data set count of layer 0 before this series is added is the index
                        // its data set will get there; the error bars for the series are later
                        // aligned to that index.
                        layerIndex = barLayer.getDataSetCount();
                    }
                    // This local dataSet shadows the field only inside this inner loop; the field
                    // is used again just below. Column i of every series goes to layer i, so each
                    // layer holds one color across all series.
                    DataSet dataSet = ((BarLayer) barLayers.get(i)).addDataSet(set.getValues());
                    if (dataAxis == chart.yAxis2()) {
                        dataSet.setUseYAxis2();
                    }
                    dataSet.setDataName(series.getName());
                    dataSet.setDataColor(set.getColorIndex());
                }
                // barLayer is null only when the series has no columns.
                if (dataSet.hasErrorBars() && barLayer != null) {
                    addErrorBars(chart, resMod, dataSet.getSeriesValues(seriesIndex), barLayer, layerIndex);
                }
            }
        }

        // Add the values to the category axis
        ArrayList cats = dataSet.getCategories();
        if (dataSet.getCategories().size() > 0) {
            context.setCategoryCount(cats.size());
            switch (dataSet.getCategoryType()) {
                // numbers
                case 1: {
                    double[] dcats = new double[cats.size()];
                    for (int ii = 0; ii < dcats.length; ii++)
                        dcats[ii] = ((Number) EvsavoWrapper.unbox(cats.get(ii))).doubleValue();
                    catAxis.setLabels2(dcats);
                    break;
                }

                // strings
                case 2: {
                    String[] scats;
                    try {
                        // toArray into a String[] throws ArrayStoreException if any category is
                        // not a String; the fallback converts each element with toString and keeps
                        // nulls.
                        scats = (String[]) cats.toArray(new String[cats.size()]);
                    } catch (ArrayStoreException ex) {
                        // caused by categories that are not strings
                        if (log.isDebugEnabled())
                            log.debug("Treating non-string data as string data in chart.");
                        scats = new String[cats.size()];
                        for (int i = 0; i < cats.size(); i++) {
                            Object obj = cats.get(i);
                            scats[i] = obj == null ? null : obj.toString();
                        }
                    }
                    catAxis.setLabels(scats);
                    break;
                }

                // dates
                case 3: {
                    // Dates are set on the first bar layer; setDates may also record a data gap
                    // for bar charts on layer-based date axes.
                    setDates(this, chart, (BarLayer) barLayers.get(0), chartModel, cats);
                    break;
                }

                default:
                    throw new RuntimeException("Invalid column type.");
            }
        }

        // Direction "bar" means horizontal bars; the chart is built vertically and swapped after
        // scaling.
        boolean horizontal = "bar".equals(graph.getBarSettings().getDirection());

        // set the value axis scale, the model's settings override the calculated ones
        if (max != null && stackMode != 4) {
            // When horizontal, the overrides come from the model's category-axis entries, primary
            // or secondary according to which y axis holds the values. Otherwise they come from
            // the value-axis entries.
            ChartModel.Axis modelAxis;
            if (horizontal) {
                modelAxis =
                        dataAxis == chart.yAxis() ? chartModel.getAxes().getCategoryAxis()
                                : chartModel.getAxes().getSecondaryCategoryAxis();
            } else {
                modelAxis =
                        dataAxis == chart.yAxis() ? chartModel.getAxes().getValueAxis()
                                : chartModel.getAxes().getSecondaryValueAxis();
            }

            // The result is read as step, lower bound and upper bound, in that order.
            double[] ba = AxisScaler.calculate(min, max);
            double lowerBound = ba[1];
            double upperBound = ba[2];
            double majorTick = ba[0];
            // With a major tick of 20 the default minor tick is 4.
            double minorTick = majorTick / 5;

            if (modelAxis.hasMin())
                lowerBound = modelAxis.getMin();
            if (modelAxis.hasMax())
                upperBound = modelAxis.getMax();
            if (modelAxis.hasMajorUnit())
                majorTick = modelAxis.getMajorUnit();
            if (modelAxis.hasMinorUnit())
                minorTick = modelAxis.getMinorUnit();

            dataAxis.setLinearScale(lowerBound, upperBound, majorTick, minorTick);
            Double n = new Double(Double.NaN);
            // An all-NaN scale is recorded ahead of the scale actually applied. Both calls happen
            // in this branch and in the percent-stacked branch alike.
            context.getChartInfo().getAxisScales().addScale(new AxisScale(n, n, n, n));
            context.getChartInfo().getAxisScales().addScale(new AxisScale(
                    new Double(lowerBound), new Double(upperBound), new Double(majorTick), new Double(minorTick)));
        } else if (stackMode == 4) {
            // Percent-stacked bars always use 0 to 100 in steps of 10, and any model overrides are
            // ignored.
            dataAxis.setLinearScale(0.0, 100.0, 10.0);
            Double n = new Double(Double.NaN);
            context.getChartInfo().getAxisScales().addScale(new AxisScale(n, n, n, n));
            context.getChartInfo().getAxisScales().addScale(new AxisScale(
                    new Double(0.0), new Double(100.0), new Double(10.0), new Double(0.0)));
        }

        if (chartData.isDateCategories()) {
            // scale the date category axis
            ChartModel.Axis catAxis2 = chartModel.getAxes().getCategoryAxis();

            // Each category is unboxed and cast to Date; setDateScale returns at once unless the
            // model axis is a date axis.
            Date[] date = new Date[cats.size()];
            for (int ii = 0; ii < cats.size(); ii++)
                date[ii] = (Date) EvsavoWrapper.unbox(cats.get(ii));

            setDateScale(chart, catAxis2, date);
        }

        if (horizontal) {
            // The swap happens after the scales and labels are set. The calls above keep
            // addressing the axes by their unswapped names.
            chart.swapXY();

            // A between crossing offsets the category ticks by half a slot so that bars sit
            // between the tick marks.
            if ("between".equals(chartModel.getAxes().getCategoryAxis().getCrossBetween())) {
                dataAxis.setTickOffset(0.0);
                catAxis.setTickOffset(0.5);
            }
        }

        // The legend is reversed for horizontal, stacked and percent-stacked bars; clustered
        // vertical bars keep their order.
        boolean doReverse = horizontal || stackMode == 1 || stackMode == 4;
        if (context.getChartInfo().isLegendShown()) {
            // The legend order is reversed for horizontal and stacked bars.
            if (doReverse)
                chart.getLegend().setReverse();
        }

        this.dataLabelsEnabled = (graph.getDataLabels() != null) && graph.getDataLabels().isShowValue();
        if (this.dataLabelsEnabled) {
            // The same label style is applied to every bar layer; dataLabel keeps the text box
            // returned for the last layer.
            for (Iterator iterator = barLayers.iterator(); iterator.hasNext(); )
                this.dataLabel = ((BarLayer) iterator.next()).setDataLabelStyle("Calibri", 10 * resMod);
        }
    }

    /**
     * Builds a whisker-only layer: the top of each whisker is value plus errorPlus and the bottom
     * is value minus errorMinus, so a value of 10 with errors of 2 and 1 spans 9 to 12. It is kept
     * in errorBarLayers so applyLayout can align it.
     */
    private void addErrorBars(XYChart chart, double resMod, double[] values, BarLayer barLayer, int layerIndex) {
        double[] maxValues = ChartScale.toDoubleArray(dataSet.getErrorPlus());
        double[] minValues = ChartScale.toDoubleArray(dataSet.getErrorMinus());
        BoxWhiskerLayer errorBarLayer = chart.addBoxWhiskerLayer(
                null, null,
                new ArrayMath(values).add(maxValues).result(),
                new ArrayMath(values).sub(minValues).result(),
                null, 0xFF000000, 0);
        errorBarLayers.add(new ErrBarLayer(errorBarLayer, barLayer, layerIndex));
        context.addLayer(errorBarLayer);
        errorBarLayer.setLineWidth((int) (2 * resMod));
    }

    /**
     * Pairs an error-bar layer with the bar layer and data set index it belongs to, so alignment
     * can wait until applyLayout has set the bar gaps.
     */
    private static class ErrBarLayer {
        private BoxWhiskerLayer whiskerLayer;
        private BarLayer layer;
        private int index;

        public ErrBarLayer(BoxWhiskerLayer errorBarLayer, BarLayer barLayer, int dataSetIndex) {
            whiskerLayer = errorBarLayer;
            layer = barLayer;
            index = dataSetIndex;
        }

        public void alignBars() {
            whiskerLayer.alignLayer(layer, index);
        }
    }

    private void addBarLayers(XYChart chart, Axis catAxis, int dataSetCount) {
        // Primary and secondary category axes keep separate layer lists in the context, and each
        // list is filled only once with one layer per column.
        if (catAxis == chart.xAxis()) {
            if (context.getBarLayers().size() < 1) {
                for (int i = 0; i < dataSetCount; i++) {
                    BarLayer barLayer = chart.addBarLayer2(stackMode);
                    barLayer.setBorderColor(0xFF000000);
                    context.addBarLayer(barLayer);
                }
            }
            barLayers = context.getBarLayers();
        } else {
            if (context.getSecondaryBarLayers().size() < 1) {
                for (int i = 0; i < dataSetCount; i++) {
                    BarLayer barLayer = chart.addBarLayer2(stackMode);
                    barLayer.setBorderColor(0xFF000000);
                    context.addSecondaryBarLayer(barLayer);
                }
            }
            barLayers = context.getSecondaryBarLayers();
        }
    }

    @Override
    public void reset() {
    }

    @Override
    public void applyLayout() {
        XYChart chart = context.getChart();
        ChartModel chartModel = context.getChartInfo().getModel();

        double resMod = context.getChartInfo().getDpi() / 96.0;

        // Overlap and gap width arrive as percentages and are turned into fractions here.
        double effectiveOverlap = graph.getBarSettings().getOverlap() / 100.0;
        double effectiveWidth = graph.getBarSettings().getGapWidth() / 100.0;
        int groupsOfBars = dataSet.getSeriesCount();

        // Turns the gap width into a fraction of the category slot for n series with the given
        // overlap: gap / (gap + n - (n - 1) * overlap). With a gap of 150, no overlap and 2 series
        // this is 1.5 / 3.5 = 0.43; with 1 series it is 1.5 / 2.5 = 0.6.
        effectiveWidth = effectiveWidth / (effectiveWidth +
                (groupsOfBars -
                        (groupsOfBars - 1) * effectiveOverlap));

        for (Iterator it = barLayers.iterator(); it.hasNext(); ) {
            BarLayer bl = (BarLayer) it.next();
            bl.setBarGap(effectiveWidth, 0);
            bl.setOverlapRatio(effectiveOverlap, false);
        }

        for (Iterator it = errorBarLayers.iterator(); it.hasNext(); ) {
            ErrBarLayer ebl = (ErrBarLayer) it.next();
            // The whiskers get a gap narrower than a single bar, so they span part of it: with
            // width 0.43 and 2 series the gap is 1 - 0.57 / 2 * 0.8 = 0.77. Alignment must follow
            // the gap setting.
            ebl.whiskerLayer.setDataGap(1 - (1 - effectiveWidth) / groupsOfBars * 0.8);
            ebl.alignBars();
        }
    }

    /**
     * Splits every series into color columns of equal length, so that points with explicit colors
     * can be drawn in their own bar layer while keeping their category positions.
     */
    private static class ColorSetData {

        public static ColorSetData create(ChartData.XYCategoryGraphDataSet dataSet, ChartContext context) {
            // First pass over all series: collects the distinct explicit color indexes in
            // first-seen order, and notes whether any non-null point has no color.
            boolean uncoloredPointsExist = false;
            ArrayList existingColorIndex = new ArrayList();
            for (Iterator it = dataSet.getValues().iterator(); it.hasNext(); ) {
                ChartData.ValWithColor[] points = (ChartData.ValWithColor[]) it.next();
                for (int dpi = 0; dpi < points.length; dpi++) {
                    ChartData.ValWithColor point = points[dpi];
                    if (point != null) {
                        if (point.color == null)
                            uncoloredPointsExist = true;
                        else {
                            boolean found = false;
                            for (Iterator it2 = existingColorIndex.iterator(); it2.hasNext(); ) {
                                Integer colorIndex = (Integer) it2.next();
                                if (colorIndex.intValue() == point.color.intValue()) {
                                    found = true;
                                    break;
                                }
                            }
                            if (!found)
                                existingColorIndex.add(point.color);
                        }
                    }
                }
            }
            int columnCount = existingColorIndex.size();
            if (uncoloredPointsExist)
                columnCount++;
            ArrayList seriesList = new ArrayList();
            for (int seriesIndex = 0; seriesIndex < dataSet.getValues().size(); seriesIndex++) {
                ChartData.ValWithColor[] points = (ChartData.ValWithColor[]) dataSet.getValues().get(seriesIndex);
                // The series color, or the context default when none is set, colors column 0 of
                // uncolored points.
                int seriesColorIndex = context.getDefaultColor();
                Integer color = (Integer) dataSet.getSeriesColors().get(seriesIndex);
                if (color != null)
                    seriesColorIndex = color.intValue();
                ArrayList columnSetList = new ArrayList(columnCount);
                for (int columnIndex = 0; columnIndex < columnCount; columnIndex++) {
                    Integer columnColorIndex;

                    // When uncolored points exist, column 0 holds them, and the explicit colors
                    // shift one column to the right.
                    if (uncoloredPointsExist) {
                        if (columnIndex == 0) {
                            columnSetList.add(new ColorSet(seriesColorIndex, points.length));
                            continue;
                        }
                        columnColorIndex = (Integer) existingColorIndex.get(columnIndex - 1);
                    } else {
                        columnColorIndex = (Integer) existingColorIndex.get(columnIndex);
                    }
                    columnSetList.add(new ColorSet(columnColorIndex.intValue(), points.length));
                }
                for (int dpi = 0; dpi < points.length; dpi++) {
                    if (points[dpi] != null) {
                        if (points[dpi].value != null) {
                            for (int i = 0; i < columnSetList.size(); i++) {
                                ColorSet set = (ColorSet) columnSetList.get(i);
                                // A point goes into column 0 if it has no color, and into every
                                // column whose color index equals its own. Null points and null
                                // values leave every column at the missing marker. For example,
                                // the points a (no color), b (color 5) and c (color 7) give the
                                // columns [a,-,-], [-,b,-] and [-,-,c].
                                boolean place = (uncoloredPointsExist && i == 0 && points[dpi].color == null) || (points[dpi].color != null && set.colorIndex == points[dpi].color.intValue());
                                if (place)
                                    set.setValue(dpi, points[dpi].value.doubleValue());
                            }
                        }
                    }
                }
                seriesList.add(new ColorSetSeries(columnSetList, (String) dataSet.getSeriesNames().get(seriesIndex)));
            }
            return new ColorSetData(columnCount, seriesList);
        }

        private int columnCount;
        private ArrayList series = new ArrayList();

        public ColorSetData(int columnCount, ArrayList series) {
            this.columnCount = columnCount;
            this.series = series;
        }

        public int getColumnCount() {
            return columnCount;
        }

        public int getSeriesCount() {
            return series.size();
        }

        public ColorSetSeries getSeries(int seriesIndex) {
            return (ColorSetSeries) series.get(seriesIndex);
        }
    }

    private static class ColorSetSeries {
        private ArrayList sets;
        private String name;

        public ColorSetSeries(ArrayList sets, String name) {
            this.sets = sets;
            this.name = name;
        }

        public int getSetCount() {
            return sets.size();
        }

        public ColorSet getSet(int index) {
            return (ColorSet) sets.get(index);
        }

        public String getName() {
            return name;
        }
    }

    /**
     * One color column of one series, with one slot per category.
     */
    private static class ColorSet {
        private int colorIndex;
        double[] values;

        public ColorSet(int colorIndex, int size) {
            this.colorIndex = colorIndex;
            values = new double[size];
            // 1.7E308 marks a missing value
            for (int i = 0; i < values.length; i++)
                values[i] = 1.7E308;
        }

        public void setValue(int index, double value) {
            values[index] = value;
        }

        public double[] getValues() {
            return values;
        }

        public int getColorIndex() {
            return colorIndex;
        }

    }
}
