/*
 * Draws a category bar chart with ChartDirector from the data set chosen in initSeries. render
 * picks the combine mode from the grouping setting and fills the bars in one of two ways: one
 * layer with a color per bar for a single series with varied colors, or one layer per distinct
 * color otherwise. It then adds error whiskers, x labels and the y scale, and finish sets the bar
 * gaps, centers the whiskers and lifts data labels. The calls must run as initSeries, render,
 * finish, because render reads dataSet and finish reads the lists that render fills.
 */
package net.evsavo.chart.chartdirector;

import ChartDirector.ArrayMath;
import ChartDirector.Axis;
import ChartDirector.BarLayer;
import ChartDirector.BoxWhiskerLayer;
import ChartDirector.DataSet;
import ChartDirector.Layer;
import ChartDirector.TextBox;
import ChartDirector.XYChart;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;

import net.evsavo.chart.DataSetItem;
import net.evsavo.env.DebugTrace;
import net.evsavo.env.EvsavoWrapper;
import net.evsavo.format.TemplateParseException;

import org.apache.log4j.Logger;

public class BarDataSetRenderer extends GraphDriver {
    public static Logger logger = Logger.getLogger(BarDataSetRenderer.class);
    /**
     * Wrapped from the graph data in initSeries and null until then; render and finish both read
     * it.
     */
    private GraphTypes.XYCategoryGraphDataSet dataSet;
    /**
     * Bar layers this renderer filled, taken from the context's primary or leading list during
     * render and walked again in finish; null until render runs.
     */
    private ArrayList barLayers;
    /**
     * One entry per whisker layer added by addErrorBars, kept so finish can center each on its bar
     * data set once the bar gap is known.
     */
    private ArrayList errBarLayers = new ArrayList();

    /**
     * The ChartDirector data combine method for the bars.
     */
    private int stackMode;
    /**
     * Data label boxes created at the end of render, moved in finish when labels sit at the outer
     * end of vertical bars.
     */
    private LinkedList textBoxes = new LinkedList();

    /**
     * @param prop
     * @param builder
     */
    public BarDataSetRenderer(ChartXmlParser.Graph prop, XYChartBuilder builder) {
        super(prop, builder);
    }

    /**
     * Add the series to the chart.dataset.
     *
     * @param gdsIndex the index of the graph to initialize
     */
    @Override
    public void initSeries(int gdsIndex) {
        // Valid indices run from zero to the number of graphs minus one; an out-of-range index is
        // logged with a trace, and the lookup below still runs.
        if (gdsIndex < 0 || gdsIndex > context.getWrapper().getGraphData().graphs().length - 1) {
            DebugTrace.trace();
            logger.fatal("gdsIndex out of bounds. gdsIndex: " + gdsIndex + " GDS.length: "
                    + context.getWrapper().getGraphData().graphs().length);
        }
        DataSetItem ds = context.getWrapper().getGraphData().graphs()[gdsIndex];
        dataSet = new GraphTypes.XYCategoryGraphDataSet(ds);
        // Registering the wrapped set puts it in the collection that render later casts to a
        // category collection for the min and max values.
        context.addDataSet(dataSet);
    }

    /**
     * Render the chart.
     *
     * @throws net.evsavo.format.TemplateParseException
     *          on any errors.
     */
    @Override
    public void render() throws TemplateParseException {
        XYChart c = context.getXYChart();
        ChartXmlParser xi = context.getWrapper().getConfig();
        double dpiScale = context.getWrapper().getDpi() / 96.0;

        c.setClipping();

        // setup the grouping type (ChartDirector data combine method: 3 side by side, 1 stacked, 4 percentage)
        stackMode = 3;
        String grouping = graph.getBarChartProps().getGrouping();

        if ("clustered".equals(grouping)) {
            stackMode = 3;
        } else if ("stacked".equals(grouping)) {
            stackMode = 1;
        } else if ("percentStacked".equals(grouping)) {
            stackMode = 4;
            context.setAddText(true);
        }

        // Only a single series with varyColors set draws one layer with a color per bar; every
        // other case groups values by color further down.
        boolean hasMultiDim = (graph.isVaryColors() && context.getDataSets().getSeriesCount() == 1);
        // A right-positioned data set uses the secondary y axis, and its data sets are flagged
        // with setUseYAxis2 below.
        Axis yAxis = "right".equals(dataSet.getYAxisPosition()) ? c.yAxis2() : c.yAxis();
        yAxis.setLabelFormat("{value}");

        boolean xAxisOnTop = "top".equals(dataSet.getXAxisPosition());
        Axis xAxis = xAxisOnTop ? c.xAxis2() : c.xAxis();

        // value range of the data for the y axis
        GraphTypes.XYCategoryGraphDataSetCollection dsc = (GraphTypes.XYCategoryGraphDataSetCollection) context.getDataSets();
        Double min = null;
        Double max = null;
        // min and max stay null for percent stacking or when there are no x values, which later
        // skips the computed scale; clustered bars use the plain value range, stacked bars the
        // range of the summed stacks.
        if (dataSet.getXAxisValues().size() > 0) {
            if (stackMode == 3) {
                min = new Double(dsc.getMinValue(dataSet.getYAxisPosition()));
                max = new Double(dsc.getMaxValue(dataSet.getYAxisPosition()));
            } else if (stackMode == 1) {
                min = new Double(dsc.getStackedMin(dataSet.getYAxisPosition()));
                max = new Double(dsc.getStackedMax(dataSet.getYAxisPosition()));
            }
        }

        // add the data to the chart or chart plot
        if (hasMultiDim) {
            // prepare legend and list of colors
            ArrayList legendNames = new ArrayList();
            int count = dataSet.getXAxisValues().size();
            // The color table is picked by bar count: a count from 1 to 30 uses table count - 1,
            // and anything else, including zero, falls back to the last table at index 29.
            if (count <= 30 && count > 0) {
                int[] table = (int[]) SeriesTables.tableRefs[count - 1];
                for (int i = 0; i < table.length; i++)
                    legendNames.add(new Integer(table[i]));
            } else {
                int[] table = (int[]) SeriesTables.tableRefs[29];
                for (int i = 0; i < table.length; i++)
                    legendNames.add(new Integer(table[i]));
            }
            if (context.getWrapper().isShowLegend()) {
                ArrayList list = dataSet.getXAxisValues();
                for (int i = 0; i < list.size(); i++) {
                    int c2 = -1;
                    // Keys past the bar count or the table length get color -1.
                    if (i < count && i < legendNames.size())
                        c2 = (Integer) legendNames.get(i);
                    c.getLegend().addKey(list.get(i).toString(), c2);
                }
            }

            // only one series: each bar gets its own color
            GraphTypes.ValWithColor[] colors = (GraphTypes.ValWithColor[]) dataSet.getGraphXAxSide().get(0);
            Double[] rawVals = new Double[colors.length];
            for (int i = 0; i < colors.length; i++) {
                rawVals[i] = colors[i] == null ? null : colors[i].value;
            }
            SeriesTables.fillMissingWithZero(rawVals);
            double[] finalVals = SeriesTables.unboxAll(rawVals);
            // Overlays per-bar colors on the table colors: an explicit color replaces slot i or is
            // appended, and a missing one keeps the table color or appends -1. The list only grows
            // by one when i equals its size, so i never exceeds it and remove and add at i stay in
            // range. Example: a two-color table and bars colored [none, red, none] give [table0,
            // red, -1].
            for (int i = 0; i < colors.length; i++) {
                if (colors[i] == null || colors[i].color == null) {
                    if (i == legendNames.size()) {
                        legendNames.add(new Integer(-1));
                    }
                } else if (i == legendNames.size()) {
                    legendNames.add(colors[i].color);
                } else {
                    legendNames.remove(i);
                    legendNames.add(i, colors[i].color);
                }
            }
            int[] cols = new int[legendNames.size()];
            for (int i = 0; i < cols.length; i++) {
                cols[i] = (Integer) legendNames.get(i);
            }

            // add bar chart layer using the given data and colors
            BarLayer layer = c.addBarLayer3(finalVals, cols);

            layer.setBorderColor(0xff000000);
            context.addBarLayer(layer);
            barLayers = context.getBarLayers();

            if (dataSet.hasYValues()) {
                // The whiskers attach to data set 0, the only data set in this layer.
                addErrorBars(c, dpiScale, finalVals, layer, 0);
            }
        } else {
            // Groups each series' values into one array per distinct color, so bars of the same
            // color end up sharing a layer.
            ColorSetData series = ColorSetData.build(dataSet, context);

            // Creates one layer per color set, or reuses the layers the context already holds for
            // this x axis.
            addBarLayers(c, xAxis, series.getSetCount());

            for (int serCnt = 0; serCnt < series.getSeriesCount(); serCnt++) {
                BarLayer layer = null;
                ColorSetSeries seriesCur = series.getSeries(serCnt);

                for (int setCnt = 0; setCnt < seriesCur.getSetCount(); setCnt++) {
                    ColorSet set = seriesCur.getSet(setCnt);
                    if (setCnt == 0) {
                        // The first layer is kept as the anchor for this series' whiskers.
                        layer = (BarLayer) barLayers.get(0);
                    }
                    // Set k of every series goes into layer k, so each layer ends up with one data
                    // set per series, in series order.
                    DataSet ds = ((BarLayer) barLayers.get(setCnt)).addDataSet(set.getValues());
                    if (yAxis == c.yAxis2()) {
                        ds.setUseYAxis2();
                    }
                    ds.setDataName(seriesCur.getSeriesName());
                    ds.setDataColor(set.getColorKey());
                }
                if (dataSet.hasYValues() && layer != null) {
                    // Every series adds exactly one data set to the first layer, so its last index
                    // is this series' data set index.
                    addErrorBars(c, dpiScale, dataSet.getErrorBars(serCnt), layer, layer.getDataSetCount() - 1);
                }
            }
        }

        // set x axis label formatters
        ArrayList xAxVals = dataSet.getXAxisValues();

        if (dataSet.getXAxisValues().size() > 0) {
            context.setAddLabel(xAxVals.size());
            // Column type 1 takes numeric labels, 2 text labels and 3 date labels; any other type
            // throws.
            switch (dataSet.getColumnType()) {
                case 1:
                    double[] xAxisValsDouble = new double[xAxVals.size()];
                    for (int i = 0; i < xAxisValsDouble.length; i++)
                        xAxisValsDouble[i] = ((Number) EvsavoWrapper.unbox(xAxVals.get(i))).doubleValue();
                    xAxis.setLabels2(xAxisValsDouble);
                    break;
                case 2:
                    String[] xAxisValsString = null;
                    try {
                        // We'll get an ArrayStoreException here if any element is not a String.
                        xAxisValsString = (String[]) xAxVals.toArray(new String[xAxVals.size()]);
                    } catch (ArrayStoreException ex) {
                        if (logger.isDebugEnabled())
                            logger.debug("Treating non-string data as string data in chart.");
                        // Rebuilds every label with toString, leaving null entries null.
                        xAxisValsString = new String[xAxVals.size()];
                        for (int i = 0; i < xAxVals.size(); i++) {
                            Object val = xAxVals.get(i);
                            xAxisValsString[i] = (val == null) ? null : val.toString();
                        }
                    }
                    xAxis.setLabels(xAxisValsString);
                    break;
                case 3:
                    // Date labels are applied through the first bar layer.
                    applyDateLabels(this, c, (Layer) barLayers.get(0), xi, xAxVals);
                    break;
                default:
                    // should never arrive here
                    throw new RuntimeException("Invalid column type.");
            }
        }

        //horizontal bar chart
        boolean horiz = "bar".equals(graph.getBarChartProps().getDirection());

        // y axis, auto range if not specified
        if ((min != null) && (stackMode != 4)) {
            ChartXmlParser.Axis axisProp;
            // Horizontal bars are turned later with swapXY, so the primary y axis then draws along
            // the configured x axis, and the secondary one takes the y settings. Vertical bars map
            // the primary and secondary y axes to the y and y2 settings.
            if (horiz) {
                axisProp = yAxis == c.yAxis()
                        ? xi.getXyChartProps().getXAxis()
                        : xi.getXyChartProps().getYAxis();
            } else {
                axisProp = yAxis == c.yAxis()
                        ? xi.getXyChartProps().getYAxis()
                        : xi.getXyChartProps().getY2Axis();
            }
            // computeRange returns the major step at index 0 and the lower and upper limits at 1
            // and 2; the minor step defaults to a fifth of the major step, e.g. a major step of 10
            // gives 2.
            double[] scales = ScaleHelper.computeRange(max, min);
            double lowerLimit = scales[1], upperLimit = scales[2], majorTickStep = scales[0],
                    minorTickStep = majorTickStep / 5;

            // Each limit or step set in the axis configuration overrides the computed value.
            if (axisProp.hasMin()) lowerLimit = axisProp.getMin();
            if (axisProp.hasMax()) upperLimit = axisProp.getMax();
            if (axisProp.hasMajorStep()) majorTickStep = axisProp.getMajorStep();
            if (axisProp.hasMinorStep()) minorTickStep = axisProp.getMinorStep();

            yAxis.setLinearScale(lowerLimit, upperLimit, majorTickStep, minorTickStep);

            // record doc range
            Double unused = new Double(Double.NaN);
            // Two ranges are recorded each time, a NaN placeholder first and the applied scale
            // second; percent stacking below keeps the same pairing.
            context.getWrapper().getAxisRanges().addRange(new AxisScale(unused, unused, unused, unused));
            context.getWrapper().getAxisRanges().addRange(
                    new AxisScale(new Double(lowerLimit), new Double(upperLimit), new Double(majorTickStep), new Double(minorTickStep)));
        } else if (stackMode == 4) {
            // Percent stacking always spans 0 to 100 with a major step of 10, recorded with a
            // minor step of 0.
            yAxis.setLinearScale(0, 100, 10);
            // record doc values
            Double unused = new Double(Double.NaN);
            context.getWrapper().getAxisRanges().addRange(new AxisScale(unused, unused, unused, unused));
            context.getWrapper().getAxisRanges().addRange(new AxisScale(new Double(0), new Double(100), new Double(10), new Double(0)));
        }

        // Only date columns get a date scale, so every x value unboxes to a Date here.
        if (dsc.hasError() && dataSet.getColumnType() == 3) {
            ChartXmlParser.Axis xAxisPos = xi.getXyChartProps().getXAxis();
            Date[] ticks = new Date[xAxVals.size()];
            for (int i = 0; i < xAxVals.size(); i++)
                ticks[i] = (Date) EvsavoWrapper.unbox(xAxVals.get(i));
            applyDateScale(c, xAxisPos, ticks);
        }

        if (horiz) {
            // swapXY turns the vertical bars into horizontal ones, after the axis scales above are
            // set.
            c.swapXY();
            // In between mode the category axis gets a half-unit tick offset and the value axis
            // none.
            if ("between".equals(xi.getXyChartProps().getXAxis().getMode())) {
                yAxis.setTickOffset(0);
                xAxis.setTickOffset(0.5);
            }
        }

        boolean showDataLabels = horiz || stackMode == 1 || stackMode == 4;

        // reverse the legend order for horizontal and stacked bars
        if ((context.getWrapper().isShowLegend()) && showDataLabels) {
            c.getLegend().setReverse();
        }

        // add data label(s) to end of bars
        for (Object barLayersObj : barLayers) {
            BarLayer layer = (BarLayer) barLayersObj;

            // Each layer may yield one label box; null results are dropped, so finish only moves
            // real boxes.
            TextBox textBox = createDataLabel(graph.getDataLabelProps(), layer, dpiScale, horiz);
            if (textBox != null) {
                textBoxes.add(textBox);
            }
        }
    }

    /**
     * Adds a whisker-only layer for one bar data set. The upper whisker ends at the bar value plus
     * the y value and the lower one at the bar value minus the series y value, e.g. a bar of 10
     * with values 2 and 3 spans 7 to 12. Box top, bottom and middle are null. The layer is
     * recorded with its bar layer and data set index so finish can align it.
     */
    private void addErrorBars(XYChart c, double dpiScale, double[] xVals, BarLayer layer, int setIndex) {
        double[] yVals = SeriesTables.unboxAll(dataSet.getYValues());
        double[] errVals = SeriesTables.unboxAll(dataSet.getSeriesYValues());
        BoxWhiskerLayer errBar = c.addBoxWhiskerLayer(null, null, new ArrayMath(xVals).add(yVals).result(),
                new ArrayMath(xVals).sub(errVals).result(), null, 0xff000000, 0x000000);
        errBarLayers.add(new ErrBarLayer(errBar, layer, setIndex));
        context.addLayer(errBar);
        // The line is two pixels at 96 dpi, scaled with the dpi and truncated, e.g. 3 at 144 dpi.
        errBar.setLineWidth((int) (2 * dpiScale));
    }

    /**
     * Creates count bar layers with the current stackMode only when the context holds none for
     * this axis yet, so later renderers on the same axis add their data sets to the existing
     * layers. A chart on the top x axis uses the context's leading list instead.
     */
    private void addBarLayers(XYChart c, Axis xAx, int count) {
        if (xAx == c.xAxis()) {
            if (context.getBarLayers().size() < 1) {
                for (int i = 0; i < count; i++) {
                    BarLayer layer = c.addBarLayer2(stackMode);
                    layer.setBorderColor(0xff000000);
                    context.addBarLayer(layer);
                }
            }
            barLayers = context.getBarLayers();
        } else {
            if (context.getLeadingBarLayers().size() < 1) {
                for (int i = 0; i < count; i++) {
                    BarLayer layer = c.addBarLayer2(stackMode);
                    layer.setBorderColor(0xff000000);
                    context.addLeadingBarLayer(layer);
                }
            }
            barLayers = context.getLeadingBarLayers();
        }
    }

    @Override
    public void prepare() {
        // nothing to do for bar charts
    }

    /**
     * Sets the bar gaps and aligns the error bars and data labels.
     */
    @Override
    public void finish() {
        context.getXYChart();
        context.getWrapper().getConfig();
        double dpiScale = context.getWrapper().getDpi() / 96.0;

        // Both settings arrive as percentages, e.g. 150 becomes 1.5.
        double gapPct = graph.getBarChartProps().getGapPercent() / 100.0;
        double overlapPct = graph.getBarChartProps().getOverlapPercent() / 100.0;

        // Ratio of the bar group width, based on the number of bars in a group and the gap and overlap settings.
        int numBars = dataSet.getSeriesCount();
        // Example: three series, a gap of 50 percent and an overlap of 20 percent give 0.2 / (3 -
        // 2 * 0.5 + 0.2) = 0.2 / 2.2, about 0.091.
        double barGroupRatio = overlapPct / ((double) numBars - ((double) (numBars - 1) * gapPct) + overlapPct);

        // loop to set the bar gap and overlap ratio of each bar layer
        for (Object barLayersObj : barLayers) {
            BarLayer layer = (BarLayer) barLayersObj;
            // The ratio goes in as the bar gap and the gap percentage as the overlap ratio,
            // applied to every layer alike.
            layer.setBarGap(barGroupRatio, 0);
            layer.setOverlapRatio(gapPct, false);
        }

        // align error bars to be centered
        for (Object errBarLayersObj : errBarLayers) {
            ErrBarLayer layer = (ErrBarLayer) errBarLayersObj;
            // The whisker data gap depends on the bar count, e.g. a ratio of 0.091 and three
            // series give 1 - (0.909 / 3) * 0.8, about 0.76, before each whisker layer is aligned
            // to its bar data set.
            layer.alignLayer.setDataGap(1 - ((1 - barGroupRatio) / numBars) * 0.8);
            layer.alignBars();
        }

        ChartXmlParser.DataLabelProps dataLabelProps = graph.getDataLabelProps();
        if (dataLabelProps != null) {
            // move outEnd labels up
            if ("outEnd".equals(dataLabelProps.getPosition()) && !"bar".equals(graph.getBarChartProps().getDirection())) {
                for (Object textBox1 : textBoxes) {
                    TextBox textBox = (TextBox) textBox1;
                    // Lifts each box 20 pixels at 96 dpi, scaled with the dpi, and keeps its left
                    // edge.
                    int posY = textBox.getTopY() - (int) (20 * dpiScale);

                    textBox.setPos(textBox.getLeftX(), posY);
                }
            }
        }
    }

    /**
     * Pairs a whisker layer with the bar layer and data set index it belongs to, so alignment can
     * wait until finish has set the bar gaps.
     */
    private static class ErrBarLayer {
        /**
         * the error bar layer that gets aligned to the bar layer
         */
        private BoxWhiskerLayer alignLayer;

        private BarLayer barLayer;

        /**
         * Index of the data set inside barLayer that the whiskers line up with.
         */
        private int dataSetIndex;

        /**
         * @param alignLayer
         * @param barLayer
         * @param dataSetIndex
         */
        public ErrBarLayer(BoxWhiskerLayer alignLayer, BarLayer barLayer, int dataSetIndex) {
            this.alignLayer = alignLayer;
            this.barLayer = barLayer;
            this.dataSetIndex = dataSetIndex;
        }

        /**
         * Positions the whiskers over the bars of the given data set in the paired bar layer.
         */
        public void alignBars() {
            alignLayer.alignLayer(barLayer, dataSetIndex);
        }
    }

    /**
     * Holds one series' values for a single color: each position matches an x value, and positions
     * holding another color keep the filler, so no bar is drawn there.
     */
    private static class ColorSet {
        private int colorKey;
        double[] values;

        /**
         * @param colorKey
         * @param count
         */
        public ColorSet(int colorKey, int count) {
            this.colorKey = colorKey;
            this.values = new double[count];
            // initialize values to default value that will not get drawn
            for (int i = 0; i < values.length; i++)
                values[i] = 1.7E308;
        }

        /**
         * @param pos
         * @param val
         */
        public void setValue(int pos, double val) {
            // pos must lie within the count given to the constructor.
            this.values[pos] = val;
        }

        public double[] getValues() {
            return values;
        }

        public int getColorKey() {
            return colorKey;
        }
    }

    /**
     * The color sets of one series in slot order, with the series name used as each data set's
     * name.
     */
    private static class ColorSetSeries {
        private ArrayList colorSets;
        private String seriesName;

        /**
         * @param colorSets
         * @param name
         */
        public ColorSetSeries(ArrayList colorSets, String name) {
            this.colorSets = colorSets;
            this.seriesName = name;
        }

        /**
         * @return number of color sets
         */
        public int getSetCount() {
            return colorSets.size();
        }

        /**
         * @param i
         */
        public ColorSet getSet(int i) {
            return (ColorSet) colorSets.get(i);
        }

        public String getSeriesName() {
            return seriesName;
        }

    }

    /**
     * Color Sets for use in a multi dataset bar chart
     */
    private static class ColorSetData {
        private ArrayList seriesList = new ArrayList();
        private int setCount;

        /**
         * Groups the values of each series by their color.
         */
        public static ColorSetData build(GraphTypes.XYCategoryGraphDataSet ds, XYChartBuilder builder) {
            // Distinct non-null colors are collected in first-seen order across all series; any
            // entry without a color sets nullColor, which reserves slot 0 for the series' own
            // color.
            boolean nullColor = false;
            ArrayList fixedColors = new ArrayList();
            // build a list of all colors used in graph
            for (Object o1 : ds.getGraphXAxSide()) {
                GraphTypes.ValWithColor[] colorSeries = (GraphTypes.ValWithColor[]) o1;
                for (GraphTypes.ValWithColor vwc1 : colorSeries) {
                    if (vwc1 == null) {
                        continue;
                    }
                    if (vwc1.color == null) {
                        nullColor = true;
                        continue;
                    }
                    boolean alreadyInList = false;
                    for (Object o : fixedColors) {
                        Integer color = (Integer) o;
                        // Colors are compared by int value, so equal Integer objects count once.
                        if (color.intValue() == vwc1.color.intValue()) {
                            alreadyInList = true;
                            break;
                        }
                    }
                    if (!alreadyInList) {
                        fixedColors.add(vwc1.color);
                    }
                }
            }
            // Example: series A colored [red, none, blue] and series B colored [none, red, none]
            // give fixed colors [red, blue] plus the null slot, so three sets.
            int setCount = (nullColor ? 1 : 0) + fixedColors.size();
            ArrayList seriesList = new ArrayList();
            for (int series = 0; series < ds.getGraphXAxSide().size(); series++) {
                GraphTypes.ValWithColor[] values = (GraphTypes.ValWithColor[]) ds.getGraphXAxSide().get(series);
                // A palette color is drawn for every series, even when the series carries its own
                // color value that replaces it.
                Object o = builder.nextPaletteColor();
                Object opt = ds.getSeriesValues().get(series);
                if (opt != null) {
                    o = opt;
                }
                Integer color = (Integer) o;
                ArrayList sets = new ArrayList(setCount);
                // init list with empty color sets
                for (int i = 0; i < setCount; i++) {
                    if (nullColor && i == 0) {
                        // put series at pos 0 if one series has no color
                        sets.add(new ColorSet(color, values.length));
                        continue;
                    }
                    // only colors we use for our data
                    if (nullColor) {
                        color = (Integer) fixedColors.get(i - 1);   // shift by one to the left for nullColor
                    } else {
                        color = (Integer) fixedColors.get(i);
                    }
                    ColorSet set = new ColorSet(color, values.length);
                    sets.add(set);
                }
                // Each value goes into the set whose key equals its color, or into slot 0 when it
                // has no color. In the example, A's first value lands in the red set, its second
                // in slot 0 and its third in the blue set.
                for (int j = 0; j < values.length; j++) {
                    // check if value is set, else skip
                    if (values[j] == null || values[j].value == null) {
                        continue;
                    }
                    // set data value at the correct array position
                    for (int l = 0; l < sets.size(); l++) {
                        ColorSet sCur = (ColorSet) sets.get(l);
                        if ((nullColor && l == 0 && values[j].color == null) ||
                                (values[j].color != null && sCur.colorKey == values[j].color)) {
                            sCur.setValue(j, values[j].value);
                        }
                    }
                }
                // Series names are read by the same index as the value arrays.
                ColorSetSeries cs = new ColorSetSeries(sets, (String) ds.getSeriesNames().get(series));
                seriesList.add(cs);
            }
            return new ColorSetData(setCount, seriesList);
        }

        /**
         * @param setCount
         * @param seriesList
         */
        public ColorSetData(int setCount, ArrayList seriesList) {
            this.setCount = setCount;
            this.seriesList = seriesList;
        }

        public int getSetCount() {
            return setCount;
        }

        public int getSeriesCount() {
            return seriesList.size();
        }

        public ColorSetSeries getSeries(int i) {
            return (ColorSetSeries) seriesList.get(i);
        }
    }

}
