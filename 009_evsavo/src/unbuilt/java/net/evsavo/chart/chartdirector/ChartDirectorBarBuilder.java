/*
 * Turns one graph data set into bar layers on the XYChart that the driver context holds, then
 * styles those layers. setIndex must run first: it creates the BarSeries and registers it with the
 * context. build then picks the axes and creates or reuses bar layers. It adds data sets and
 * category labels, sets the value-axis scale and records that scale in the context's axis ranges.
 * render runs after build and sets bar gaps, whisker alignment, data labels and fill colors. A
 * single series with varied colors draws as one multi-colored layer; otherwise SeriesLayout splits
 * each category's points into one slot per distinct point color, and each slot gets its own layer.
 */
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

import net.evsavo.chart.GraphDataSet;
import net.evsavo.chart.chartdirector.BarSeries;
import net.evsavo.chart.chartdirector.StackedSeriesData;
import net.evsavo.chart.chartdirector.ValuePoint;
import net.evsavo.env.Diagnostics;
import net.evsavo.env.SystemWrapper;
import net.evsavo.env.EvsavoWrapper;
import net.evsavo.format.TemplateParseException;
import net.evsavo.format.chartml.ChartML;
import net.evsavo.format.chartml.DataLabelProps;
import net.evsavo.format.chartml.chartprops.ChartProps;
import net.evsavo.format.drawingml.color.SolidFill;
import net.evsavo.format.drawingml.shape.ShapeProps;

import org.apache.commons.lang.ArrayUtils;
import org.apache.log4j.Logger;

/** Builds a bar chart into a ChartDirector chart given the chart driver.
 */
public class ChartDirectorBarBuilder extends ChartBuilder2 {
    public static Logger logger = Logger.getLogger(ChartDirectorBarBuilder.class);
    private BarSeries series;

    /**
     * Set in build only when vary-colors is on and exactly one series is plotted; it selects the
     * single multi-colored layer path in both build and render.
     */
    Boolean boxWhisker;
    private Axis valueAxis;
    /**
     * Values for the multi-colored path, with missing entries passed through fillMissingWithZero;
     * render reads them for data labels.
     */
    private double[] plotValues;
    private SeriesLayout layout;
    /**
     * The context's primary or secondary layer list, not a private copy; slot s of every category
     * is drawn on element s.
     */
    private ArrayList<BarLayer> barLayers;
    /**
     * Holds WhiskerBinding entries; render casts the list back to that type.
     */
    private ArrayList whiskerLayers = new ArrayList();
    /**
     * ChartDirector layer type code: 3 clustered, 1 stacked, 4 percent stacked, and 3 when the
     * grouping is not recognised.
     */
    private int chartType;
    /**
     * At most one of the three label arrays is filled by build, according to the column type;
     * render's LabelSource reads whichever one is set.
     */
    private String[] labelStrings = null;
    private Date[] labelDates = null;
    private double[] labelValues = null;
    private XYChart chart;
    /**
     * One entry per data set added in addDataSets; render uses them to apply the final fill
     * colors.
     */
    private ArrayList<SeriesBinding> bindings = new ArrayList<SeriesBinding>();

    public ChartDirectorBarBuilder(ChartProps chartElement, XYChartDriver driver) {
        super(chartElement, driver);
    }


    /**
     * @param gdsIndex the index of the series being created. NOTE: this MUST be called before build().
     */
    @Override
    public void setIndex(int gdsIndex) {
        // The valid range is 0 to graphs().length - 1; an index outside it is trapped and logged
        // before the lookup below.
        if (gdsIndex < 0 || gdsIndex > context.getContext().getChartData().graphs().length - 1) {
            Diagnostics.trap();
            logger.fatal("gdsIndex out of bounds. gdsIndex: " + gdsIndex + " GDS.length: " + context.getContext().getChartData().graphs().length);
        }
        GraphDataSet gds = context.getContext().getChartData().graphs()[gdsIndex];
        // The series is registered with the shared context, so other builders on the same chart
        // can see it.
        this.series = new BarSeries(gds);
        context.addSeries(series);
    }


    /**
     * Builds the chart into the ChartDirector chart. Configures the axes, labels and bar layers. Call apply() and then
     * render() afterwards.
     */
    @Override
    public void build() throws TemplateParseException {
        this.chart = context.getXYChart();
        ChartML chartML = context.getContext().getChartML();
        // Scales from a 96 dpi base; for example 192 dpi gives 2.0.
        double zoomFactor = context.getContext().getDpi() / 96.0;

        chart.setClipping();

        // 3 = side by side, 1 = stacked, 4 = percentage
        chartType = 3;
        String type = chartElement.getBarChartProps().getGrouping();
        if ("clustered".equals(type))
            chartType = 3;
        else if ("stacked".equals(type))
            chartType = 1;
        else if ("percentStacked".equals(type)) {
            chartType = 4;
            // The flag is stored on the context so code outside this builder can tell the chart is
            // percent stacked.
            context.setPercentStacked(true);
        }

        StackedSeriesData plotSeries = (StackedSeriesData) context.getSeriesData();
        Diagnostics.trapIf(plotSeries == null);

        // For example, vary-colors on with two series gives false, so the clustered or stacked
        // path is used.
        boxWhisker = chartElement.isVaryColors() && plotSeries.getSeriesCount() == 1;
        valueAxis = "right".equals(series.getValueAxisPosition()) ? chart.yAxis2() : chart.yAxis();
        valueAxis.setLabelFormat("{value}");

        Axis catAxis = "top".equals(series.getCategoryAxisPosition()) ? chart.xAxis2() : chart.xAxis();

        // These stay null for percent stacked charts or when there are no categories, which skips
        // the computed-scale branch below. Stacked charts take their upper bound from the stacked
        // maximum, not the maximum of a single value.
        Double minValue = null, maxValue = null;
        if (series.getCategories().size() > 0) {
            if (chartType == 3) {
                minValue = plotSeries.getMinValue(series.getValueAxisPosition());
                maxValue = plotSeries.getMaxValue(series.getValueAxisPosition());
            } else if (chartType == 1) {
                minValue = plotSeries.getMinValue(series.getValueAxisPosition());
                maxValue = plotSeries.getStackedMaxValue(series.getValueAxisPosition());
            }
        }

        if (boxWhisker) {
            ArrayList colors = new ArrayList();
            int numPts = series.getCategories().size();
            // Palette colors are only taken for 1 to 30 categories; above that the list stays
            // empty and is filled by the point loop below.
            if (numPts <= 30 && numPts > 0) {
                for (int ii = 0; ii < numPts; ii++)
                    colors.add(context.getPalette().getColor(ii, numPts));
            }
            // if we have a key, create it.
            if (context.getContext().hasLegend()) {
                ArrayList c = series.getCategories();
                for (int ii = 0; ii < c.size(); ii++) {
                    // A category with no palette color gets a legend key of color -1.
                    int color = -1;
                    if (ii < numPts && ii < colors.size()) {
                        color = ((Integer) colors.get(ii)).intValue();
                    }
                    chart.getLegend().addKey(c.get(ii).toString(), color);
                }
            }


            // Only the first entry of getPoints() is read, since this path requires a single
            // series.
            ValuePoint[] pts = ((ValuePoint[]) series.getPoints().get(0));
            Double[] col = new Double[pts.length];
            for (int ii = 0; ii < pts.length; ii++)
                col[ii] = pts[ii] == null ? null : pts[ii].value;
            ChartUtil.fillMissingWithZero(col);
            plotValues = ChartUtil.toPrimitiveArray(col);
            // Keeps colors index-aligned with pts. A point's own color replaces the palette color
            // at its index, or is appended when the list is exactly that long. A point without a
            // color appends -1 only at the end of the list. Example: palette [p0, p1, p2] with
            // pts[1].color = X gives [p0, X, p2].
            for (int ii = 0; ii < pts.length; ii++) {
                if (pts[ii] != null && pts[ii].color != null) {
                    if (ii == colors.size()) {
                        colors.add(pts[ii].color);
                    } else {
                        colors.remove(ii);
                        colors.add(ii, pts[ii].color);
                    }
                } else {
                    if (ii == colors.size())
                        colors.add(-1);
                }
            }
            int[] c = new int[colors.size()];
            for (int ii = 0; ii < c.length; ii++)
                c[ii] = ((Integer) colors.get(ii)).intValue();
            // The whole series becomes one layer whose bars each take their color from c by index.
            BarLayer layer = chart.addBarLayer3(plotValues, c);
            layer.setBorderColor(0xff000000);
            layer.setMinLabelSize(0);

            // Added as a primary layer, so barLayers then points at the context's primary list,
            // with this layer in it.
            context.addPrimaryLayer(layer);
            barLayers = context.getPrimaryLayers();

            if (series.hasErrorBars()) {
                // Error bars align to data set 0 of the single layer.
                addWhiskerLayer(chart, zoomFactor, plotValues, layer, 0);
            }
        }
        // clustered & stacked bar chart
        else {
            // Each category holds seriesCount slots, so that count is the number of layers needed.
            layout = SeriesLayout.build(series, context, chartElement);
            // Layers are created only for slots that have none yet on this axis. When several
            // series share the chart, existing layers are reused. Slot s of every category goes into
            // barLayers.get(s).
            ensureBarLayers(chart, catAxis, layout.getSeriesCount());

            // Keys are collected during the data-set pass and added to the legend only after every
            // category is processed. Their order therefore follows the reversed or forward
            // traversal.
            ArrayList<LegendKey> keys = new ArrayList<LegendKey>();
            if (chartElement.getBarChartProps().isReversed()) {
                for (int ii = layout.getCategoryCount() - 1; ii >= 0; ii--)
                    this.addDataSets(keys, ii);
            } else {
                for (int ii = 0; ii < layout.getCategoryCount(); ii++)
                    this.addDataSets(keys, ii);
            }
            for (LegendKey key : keys)
                chart.getLegend().addKey(key.name, key.color);
        }

        // The column type decides which axis label call is used; type 3 also hands the first bar
        // layer to prepareDates, so at least one layer must exist by then.
        ArrayList labels = series.getCategories();
        if (series.getCategories().size() > 0) {
            context.setCategoryCount(labels.size());
            switch (series.getColumnType()) {
                case 1: // numeric
                    labelValues = new double[labels.size()];
                    for (int ii = 0; ii < labelValues.length; ii++)
                        labelValues[ii] = ((Number) EvsavoWrapper.unbox(labels.get(ii))).doubleValue();
                    catAxis.setLabels2(labelValues);
                    break;

                case 2: // string
                    // do we have non-string data in the labels?
                    try {
                        // toArray into a String[] throws ArrayStoreException as soon as an element
                        // is not a String; the fallback converts each element with toString and
                        // keeps nulls as nulls.
                        labelStrings = (String[]) labels.toArray(new String[labels.size()]);
                    } catch (ArrayStoreException ase) {
                        if (logger.isDebugEnabled())
                            logger.debug("Treating non-string data as string data in chart.");
                        labelStrings = new String[labels.size()];
                        for (int ii = 0; ii < labels.size(); ii++) {
                            Object s = labels.get(ii);
                            labelStrings[ii] = s == null ? null : s.toString();
                        }
                    }
                    catAxis.setLabels(labelStrings);
                    break;

                case 3: // date
                    labelDates = prepareDates(this, chart, barLayers.get(0), chartML, labels);
                    break;

                default:
                    throw new RuntimeException("Invalid column type.");
            }
        }

        // Horizontal bars are configured as vertical and turned with swapXY further down, so the
        // value axis settings come from the ChartML horizontal axes. The bottom axis goes with
        // yAxis and the top axis with yAxis2.
        boolean horizontal = "bar".equals(chartElement.getBarChartProps().getBarDirection());
        if (minValue != null && chartType != 4) {
            net.evsavo.format.chartml.Axis axis;
            if (horizontal)
                axis = valueAxis == chart.yAxis() ? chartML.getXYChartProps().getHorzAxBot() : chartML.getXYChartProps().getHorzAxTop();
            else
                axis = valueAxis == chart.yAxis() ? chartML.getXYChartProps().getVertAxLeft() : chartML.getXYChartProps().getVertAxRight();

            double[] scale;
            double minorUnit;
            // computeScale's result is read as [major unit, min, max]; the minor unit is always
            // major / 5 unless the ChartML axis gives one.
            if (!axis.hasScaleOverrides()) {
                scale = AxisScale.computeScale(maxValue, minValue);
                valueAxis.setLinearScale(scale[1], scale[2], scale[0], scale[0] / 5);
                minorUnit = scale[0] / 5;
            } else {
                // Overrides replace the computed bounds one at a time. The scale is then
                // recomputed on the final bounds to get a default major unit. Example: an override
                // max of 50 with a computed min of 0 calls computeScale(50, 0); with no unit
                // overrides its major unit m is used and the minor unit is m / 5.
                scale = AxisScale.computeScale(maxValue, minValue);
                double min = scale[1], max = scale[2];
                if (axis.hasMinValue())
                    min = axis.getMinValue();
                if (axis.hasMaxValue())
                    max = axis.getMaxValue();
                scale = AxisScale.computeScale(max, min);
                double major = scale[0];
                if (axis.hasMajorUnit())
                    major = axis.getMajorUnit();
                double minor = major / 5;
                if (axis.hasMinorUnit())
                    minor = axis.getMinorUnit();
                valueAxis.setLinearScale(min, max, major, minor);
                // Rebuilt in the same [major, min, max] order, so the axis-range code below reads
                // both branches alike.
                scale = new double[] { major, min, max };
                minorUnit = minor;
            }
            Double nan = Double.NaN;
            // Two ranges are appended in this order: an all-NaN range, then this value axis's
            // range.
            context.getContext().getAxisRanges().add(new AxisRange(nan, nan, nan, nan));
            context.getContext().getAxisRanges().add(new AxisRange(scale[1], scale[2], scale[0], minorUnit));
        } else if (chartType == 4) {
            // For "stacked100" charts, force 0-100 scale
            double scale[] = {0, 100, 10, 0};
            // Lower bound 0, upper bound 100 and a major tick every 10; the minor unit recorded is
            // 0.0.
            valueAxis.setLinearScale(scale[0], scale[1], scale[2]);
            Double nan = Double.NaN;
            context.getContext().getAxisRanges().add(new AxisRange(nan, nan, nan, nan));
            context.getContext().getAxisRanges().add(new AxisRange(scale[0], scale[1], scale[2], 0.0));
        }


        if (plotSeries.hasDateCategories()) {
            net.evsavo.format.chartml.Axis axis = chartML.getXYChartProps().getHorzAxBot();
            // Every category label must unbox to a Date for these casts; the scale is always set
            // on the bottom horizontal axis props.
            Date[] dates = new Date[labels.size()];
            for (int ii = 0; ii < labels.size(); ii++)
                dates[ii] = (Date) EvsavoWrapper.unbox(labels.get(ii));
            setDateAxisScale(chart, axis, dates);
        }


        if (horizontal) {
            chart.swapXY();
            // With the "between" crossing, category ticks are shifted half a category and value
            // ticks are not shifted.
            if ("between".equals(chartML.getXYChartProps().getHorzAxBot().getCrossBetween())) {
                valueAxis.setTickOffset(0);
                catAxis.setTickOffset(0.5);
            }
        }

        // Stacked and percent-stacked charts reverse the legend, so its order follows the visual
        // stacking.
        boolean showReversedLegend = (chartType == 1 || chartType == 4);
        if (context.getContext().hasLegend() && showReversedLegend) {
            chart.getLegend().setReverse();
        }

        // Runs last in build, so every bar layer, including ones reused from earlier series, is
        // moved to the front of the layers already on the chart.
        moveLayersFront();
    }

    /**
     * Adds one data set per slot of the given category, slot s going to barLayers.get(s). layer2
     * is always the slot 0 layer; its border and legend settings are applied once for every slot.
     * Each data set is recorded in bindings with its style and values for applyColors.
     */
    private void addDataSets(ArrayList<LegendKey> keys, int category) {
        Category cat = layout.getCategory(category);
        BarLayer layer2 = null;
        for (int style = 0; style < cat.getCount(); style++) {
            SeriesValues vals = cat.getSeries(style);
            BarLayer layer;
            if (style == 0) {
                layer2 = barLayers.get(0);
                layer = layer2;
            } else
                layer = barLayers.get(style);

            DataSet ds = layer.addDataSet(vals.getValues());
            XYChartDriver.DataPointStyle ptStyle = vals.style;
            SeriesBinding sb = new SeriesBinding(ds, ptStyle, layer);
            sb.values = ArrayUtils.toObject(vals.getValues());
            bindings.add(sb);

            // Series on the right value axis must bind each data set to yAxis2, or they would
            // scale against the left axis.
            if (valueAxis == chart.yAxis2())
                ds.setUseYAxis2();
            ds.setDataName(cat.getName());
            ds.setDataColor(vals.style.lineColor, ptStyle.hoverColor);

            layer2.setBorderColor(ptStyle.hoverColor, Chart.flatBorder(ptStyle.lineWidth));
            keys.add(new LegendKey(ptStyle.fillColor, cat.getName()));
            layer2.setLegend(2);
        }

        // Add the error bars for this category.
        if (series.hasErrorBars() && layer2 != null) {
            // The whiskers align to the data set just added to the slot 0 layer, that is its last
            // one; max keeps the index at 0 when the layer has no data sets.
            int dsIndex = Math.max(layer2.getDataSetCount() - 1, 0);
            double zoomFactor = context.metrics.getZoomFactor();
            addWhiskerLayer(chart, zoomFactor, series.getSeriesValues(category), layer2, dsIndex);
        }
    }

    private void addWhiskerLayer(XYChart chart, double zoomFactor, double[] mainVals, BarLayer layer, int layerIndex) {
        double[] hiValues = ChartUtil.toPrimitiveArray(series.getPlusErrors());
        double[] loValues = ChartUtil.toPrimitiveArray(series.getMinusErrors());
        // Only the whisker ends are given: top is value plus the plus error, bottom is value minus
        // the minus error. Example: value 10, +2 and -3 gives ends 12 and 7.
        BoxWhiskerLayer whiskerLayer = chart.addBoxWhiskerLayer(null, null, new ArrayMath(mainVals).add(hiValues).result(),
                new ArrayMath(mainVals).sub(loValues).result(),
                null, 0xff000000, 0);

        // Recorded so render can align the whisker to its bar data set once the bar gaps are
        // known.
        whiskerLayers.add(new WhiskerBinding(whiskerLayer, layer, layerIndex));

        context.addBoxWhiskerLayer(whiskerLayer);
        whiskerLayer.setLineWidth(context.scaleWidth(15));
    }

    /**
     * Creates layers only from the current list size up to numColors. Example: 2 existing and 3
     * needed adds one layer; 3 existing adds none. Layers go in the primary list for the bottom
     * category axis and in the secondary list otherwise.
     */
    private void ensureBarLayers(XYChart chart, Axis catAxis, int numColors) {
        if (catAxis == chart.xAxis()) {
            for (int ii = context.getPrimaryLayers().size(); ii < numColors; ii++) {
                    BarLayer layer = chart.addBarLayer2(chartType);
                    layer.setMinLabelSize(0);
                    layer.setBorderColor(0xff000000);
                    context.addPrimaryLayer(layer);
                }
            barLayers = context.getPrimaryLayers();
        } else {
            for (int ii = context.getSecondaryLayers().size(); ii < numColors; ii++) {
                    BarLayer layer = chart.addBarLayer2(chartType);
                    layer.setMinLabelSize(0);
                    layer.setBorderColor(0xff000000);
                    context.addSecondaryLayer(layer);
                }
            barLayers = context.getSecondaryLayers();
        }
    }


    @Override
    public void apply() {
    }


    /**
     * Applies the bar gaps, data labels and series colors to the built chart.
     */
    @Override
    public void render() {
        XYChart chart = context.getXYChart();
        ChartML chartML = context.getContext().getChartML();
        double zoomFactor = context.getContext().getDpi() / 96.0;


        boolean horizontal = "bar".equals(chartElement.getBarChartProps().getBarDirection());

        // Map the gap and overlap parameters to ChartDirector
        double overlap = chartElement.getBarChartProps().getOverlap() / 100.0;
        double gap = chartElement.getBarChartProps().getGapWidth() / 100.0;
        int seriesCount = series.getSeriesCount();
        // Gap as a share of gap plus the effective width of the group of bars. Example: gap 1.5,
        // overlap 0, two series gives 1.5 / (1.5 + 2) ≈ 0.43; with overlap 1.0 it gives 1.5 / (1.5
        // + 1) = 0.6.
        double barGap = gap / (gap + (seriesCount - (seriesCount - 1) * overlap));

        for (BarLayer layer : barLayers) {
            layer.setBarGap(barGap);
            layer.setOverlapRatio(overlap, false);
        }

        for (WhiskerBinding binding : (ArrayList<WhiskerBinding>) whiskerLayers) {
            // The whisker gap is derived from the bar width per series, with the whiskers narrowed
            // to 80 percent of it. Example: barGap 0.43 and two series gives 1 - 0.57 / 2 × 0.8 ≈
            // 0.77. The gap must be set before align.
            binding.whiskerLayer.setDataGap(1.0 - (1.0 - barGap) / seriesCount * 0.8);
            binding.align();
        }

        // Compute the maximum pixel width available for data labels.
        Integer dataLabelMaxWidth = null;
        if (chart.xAxis().getTicks().length > 0 && !horizontal) {
            // Plot width divided by the number of x-axis ticks; for example 600 pixels over 12
            // ticks gives 50, or 51 with the 1.02 factor. It stays null for horizontal bars or
            // when there are no ticks.
            dataLabelMaxWidth = chart.getPlotArea().getWidth() / chart.xAxis().getTicks().length;
            double widthFudge = 1.02;
            if (SystemWrapper.isJSharp())
                dataLabelMaxWidth = (int) (dataLabelMaxWidth * widthFudge);
        }

        // Cache the category labels
        class LabelSource {
            String[] strings = labelStrings; // may be null
            Date[] dates = labelDates; // may be null
            double[] values = labelValues;

            /**
             * Dates take precedence over numeric values, and numeric values over strings.
             */
            Object getLabel(int index) {
                if (dates != null)
                    return dates[index];
                else if (values != null)
                    return values[index];
                return strings[index];
            }
        }
        LabelSource labelSource = new LabelSource();

        // Create a scratch box for data label measurements.
        TextBox scratchBox = chart.addText(-9999, -9999, "");

        if (boxWhisker) {
            DataLabelProps labels;
            // The multi-colored path uses the first series-level data label settings and falls
            // back to the chart-level ones.
            if (chartElement.getSeriesDataLabels().size() > 0)
                labels = (DataLabelProps) chartElement.getSeriesDataLabels().get(0);
            else
                labels = chartElement.getDataLabels();

            BarLayer layer = barLayers.get(0);
            for (int ds = 0; ds < layer.getDataSetCount(); ds++) {
                for (int dp = 0; dp < plotValues.length; dp++) {
                    // Bars whose value is NoValue get no label.
                    if (layer.getDataSet(ds).getValue(dp) != Chart.NoValue)
                        DataLabelRenderer.applyDataLabel(chartElement, valueAxis, layer, ds, dp, plotValues[dp],
                                series.getSeriesLabel(0), labelSource.getLabel(dp), chartML.getXYChartProps(), labels,
                                dataLabelMaxWidth, zoomFactor, horizontal, scratchBox, context.getContext());
                }
            }
        } else {
            for (int i = 0; i < layout.getCategoryCount(); i++) {
                Category cat = layout.getCategory(i);
                DataLabelProps labels;
                // Category i uses the series-level label settings at index i when there are enough
                // of them, otherwise the chart-level ones.
                if (chartElement.getSeriesDataLabels().size() > i)
                    labels = (DataLabelProps) chartElement.getSeriesDataLabels().get(i);
                else
                    labels = chartElement.getDataLabels();

                for (int j = 0; j < cat.getCount(); j++) {
                    SeriesValues data = cat.getSeries(j);
                    BarLayer layer = barLayers.get(j);
                    int dsIndex;
                    // Mirrors the order of addDataSets: with reversed order, category i was added
                    // at position count - 1 - i. For example, with three categories, category 0 is
                    // data set 2 on each slot layer.
                    if (chartElement.getBarChartProps().isReversed())
                        dsIndex = layout.getCategoryCount() - i - 1;
                    else
                        dsIndex = i;
                    DataSet ds = layer.getDataSet(dsIndex);
                    double[] values = data.getValues();
                    for (int dataIndex = 0; dataIndex < values.length; dataIndex++) {
                        // Slots this category's points were not assigned to still hold NoValue and
                        // are skipped.
                        if (ds.getValue(dataIndex) != Chart.NoValue) {
                            DataLabelRenderer.applyDataLabel(chartElement, valueAxis, layer, dsIndex, dataIndex, values[dataIndex],
                                    series.getSeriesLabel(i), labelSource.getLabel(dataIndex), chartML.getXYChartProps(), labels,
                                    dataLabelMaxWidth, zoomFactor, horizontal, scratchBox, context.getContext());
                        }
                    }
                }
            }
        }


        // String categories get spacer labels offset from each tick.
        if (series.getColumnType() == 2) {
            addSpacerLabels(2);
        }

        applyColors();
    }

    /**
     * Adds a "-" label before each tick, offset by the first tick spacing divided by scale.
     * Example: ticks at 0, 1 and 2 with scale 2 give labels at -0.5, 0.5 and 1.5. Fewer than two
     * ticks leave no spacing to measure, so it returns early.
     */
    private void addSpacerLabels(double scale) {
        double[] tickCoordinates = chart.xAxis().getTicks();
        if (tickCoordinates.length < 2)
            return;
        double tickWidth = (tickCoordinates[1] - tickCoordinates[0]) / scale;
        for (int i = 0; i < tickCoordinates.length; i++) {
            chart.xAxis().addLabel(i - tickWidth, "-");
        }
    }

    private void moveLayersFront() {
        for (BarLayer layer : barLayers) {
            layer.moveFront();
        }
    }

    private void applyColors() {
        for (SeriesBinding binding : bindings) {
            applySeriesColor(binding);
        }
    }


    /**
     * Apply the specified series and point colors to the series.
     */

    private void applySeriesColor(SeriesBinding binding) {
        // Bindings whose style has no fill keep the colors set in addDataSets.
        if (binding.style.fill == null)
            return;

        // Compute the fill colors for the area from the top of the bar to the bottom of the plot.
        Rectangle2D.Double rect = context.getPlotBounds();
        // The rectangle runs from the bar's top to the plot's bottom edge, so a gradient fill
        // spans the bar's visible height. Example: plot y 50 and height 400 with a bar top at 200
        // gives y 200 and height 250.
        rect.height = (rect.y + rect.height) - binding.getBarTop();
        rect.y = binding.getBarTop();

        int data = context.getFillColor(binding.style.fill, rect);
        // With an outline fill, both the bar color and the edge color are computed over the same
        // rectangle.
        if (binding.style.outlineFill != null) {
            int outline = context.getFillColor(binding.style.outlineFill, rect);
            binding.dataSet.setDataColor(data, outline);
        } else {
            binding.dataSet.setDataColor(data);
        }
    }


    private static class SeriesValues {
        private XYChartDriver.DataPointStyle style;
        double values[];

        public SeriesValues(XYChartDriver.DataPointStyle style, int valueCount) {
            this.style = style;
            // Fill in all values with NoValue by default.
            this.values = new double[valueCount];
            // Every index starts as NoValue; build's assignment loop fills only the indices whose
            // point belongs to this slot.
            for (int i = 0; i < values.length; i++)
                values[i] = Chart.NoValue;
        }

        public void setValue(int i, double value) {
            values[i] = value;
        }

        public double[] getValues() {
            return values;
        }

        public int getColorIndex() {
            return style.lineColor;
        }

        public XYChartDriver.DataPointStyle getStyle() {
            return style;
        }
    }

    private static class LegendKey {
        public int color;
        public String name;

        public LegendKey(int color, String name) {
            this.color = color;
            this.name = name;
        }
    }

    private static class Category {
        public Category(ArrayList series, String name) {
            this.series = series;
            this.name = name;
        }

        private ArrayList series;
        private String name;

        public int getCount() {
            return series.size();
        }

        public SeriesValues getSeries(int i) {
            return (SeriesValues) series.get(i);
        }

        public String getName() {
            return name;
        }
    }

    private static class SeriesLayout {
        private ArrayList categories = new ArrayList();
        private int seriesCount;

        public SeriesLayout(int seriesCount, ArrayList categories) {
            this.seriesCount = seriesCount;
            this.categories = categories;
        }

        public int getSeriesCount() {
            return seriesCount;
        }

        public int getCategoryCount() {
            return categories.size();
        }

        public Category getCategory(int index) {
            return (Category) categories.get(index);
        }

        /** Creates data series of entries grouped by category.
         */
        public static SeriesLayout build(BarSeries series, XYChartDriver driver, ChartProps chartElement) {
            // Find distinct color indices in the chart.
            boolean hasNonNullKeys = false;
            ArrayList colors = new ArrayList();
            for (ValuePoint[] vpts : (ArrayList<ValuePoint[]>) series.getPoints()) {
                for (int i = 0; i < vpts.length; i++) {
                    ValuePoint vp = vpts[i];
                    if (vp == null)
                        continue;
                    if (vp.color == null) {
                        hasNonNullKeys = true;
                        continue;
                    }
                    boolean exists = false;
                    for (Integer c : (ArrayList<Integer>) colors) {
                        if (c.intValue() == vp.color.intValue()) {
                            exists = true;
                            break;
                        }
                    }
                    if (!exists)
                        colors.add(vp.color);
                }
            }

            // Determine the total number of data sets needed per category including possible null series.
            int seriesCount = colors.size() + (hasNonNullKeys ? 1 : 0);
            ArrayList cats = new ArrayList();

            // Convert the series we have into a normalized layout with
            // a series object for each category.
            for (int cat = 0; cat < series.getPoints().size(); cat++) {
                ValuePoint[] vpts = (ValuePoint[]) series.getPoints().get(cat);
                XYChartDriver.DataPointStyle style = driver.createPointStyle();
                // A series color gives both the line color and a solid fill. Without one, the
                // series shape props supply the fill and any outline fill.
                Integer color = (Integer) series.getSeriesColors().get(cat);
                if (color != null) {
                    style.lineColor = color;
                    style.fill = SolidFill.createFromRgbInt(color.intValue());

                } else if (chartElement.getSeriesShapeProps(cat) != null) {
                    ShapeProps pshape = chartElement.getSeriesShapeProps(cat);
                    if (pshape != null) {
                        style.fill = pshape.getFill();
                        if (pshape.getOutlineProps() != null)
                            style.outlineFill = pshape.getOutlineProps().getFill();
                    }
                }

                // The driver turns the fill into a single color measured over the plot bounds.
                if (style.fill != null)
                    style.setColor(driver.getFillColor(style.fill, driver.getPlotBounds()));

                // Create arrays for all series of values in a category.
                ArrayList seriesValues = new ArrayList(seriesCount);
                for (int seriesIndex = 0; seriesIndex < seriesCount; seriesIndex++) {
                    Integer lineColor;
                    if (hasNonNullKeys) {
                        // The colorless slot shares the category's own style; the colored slots
                        // get a fresh style carrying only their line color.
                        if (seriesIndex == 0) {
                            seriesValues.add(new SeriesValues(style, vpts.length));
                            continue;
                        }
                        lineColor = (Integer) colors.get(seriesIndex - 1);
                    } else {
                        lineColor = (Integer) colors.get(seriesIndex);
                    }
                    XYChartDriver.DataPointStyle ptStyle = new XYChartDriver.DataPointStyle();
                    ptStyle.lineColor = lineColor;
                    seriesValues.add(new SeriesValues(ptStyle, vpts.length));
                }

                for (int valueIndex = 0; valueIndex < vpts.length; valueIndex++) {
                    // Points with no value leave every slot at NoValue for that index.
                    if (vpts[valueIndex] == null || vpts[valueIndex].value == null)
                        continue;

                    for (int seriesIndex = 0; seriesIndex < seriesValues.size(); seriesIndex++) {
                        SeriesValues data = (SeriesValues) seriesValues.get(seriesIndex);
                        boolean assignTo;
                        if (hasNonNullKeys && seriesIndex == 0 && vpts[valueIndex].color == null)
                            assignTo = true;
                        else if (vpts[valueIndex].color != null && data.style.lineColor == vpts[valueIndex].color.intValue())
                            assignTo = true;
                        else
                            assignTo = false;
                        if (assignTo)
                            data.setValue(valueIndex, vpts[valueIndex].value.doubleValue());
                    }
                }
                cats.add(new Category(seriesValues, (String) series.getSeriesNames().get(cat)));
            }

            return new SeriesLayout(seriesCount, cats);
        }
    }

    private static class WhiskerBinding {
        private BoxWhiskerLayer whiskerLayer;
        private BarLayer barLayer;
        private int layerIndex;

        public WhiskerBinding(BoxWhiskerLayer whiskerLayer, BarLayer barLayer, int layerIndex) {
            this.whiskerLayer = whiskerLayer;
            this.barLayer = barLayer;
            this.layerIndex = layerIndex;
        }

        public void align() {
            // Places the whisker layer over data set layerIndex of its bar layer, so the whiskers
            // line up with the bars.
            whiskerLayer.alignLayer(barLayer, layerIndex);
        }
    }


    private static class SeriesBinding {
        public SeriesBinding(DataSet ds, XYChartDriver.DataPointStyle style, BarLayer layer) {
            this.dataSet = ds;
            this.style = style;
            this.layer = layer;
        }

        private BarLayer layer;
        public DataSet dataSet;
        public XYChartDriver.DataPointStyle style;
        public Double[] values;

        /** Returns the largest value in the series. */
        public double getMaxValue() {
            // values always comes from a data set's array in addDataSets, so no entry is null.
            return (Double) Collections.max(Arrays.asList(values));
        }

        /** Returns the y-coordinate of the top of the bar. */
        public double getBarTop() {
            // Converts the largest value to a pixel y coordinate on this binding's bar layer; it
            // is meant for render, after layout.
            return layer.getYCoor(getMaxValue());
        }
    }
}
