/*
 * Turns one graph of a chart's data into a line layer on a ChartDirector XYChart, then sizes the
 * value axis and places data labels. The driver must call setIndex first to pick the graph and
 * register its series with the shared driver. build then adds one data set per series and stores
 * the per-series values, the x labels and the chosen value axis in fields. apply and render run
 * after build and read those fields. The scale and axis ranges are taken from the driver's shared
 * series data and are also recorded back into the driver's chart info.
 */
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
import net.evsavo.env.Diagnostics;
import net.evsavo.env.SystemWrapper;
import net.evsavo.env.EvsavoWrapper;
import net.evsavo.format.TemplateParseException;
import net.evsavo.format.chartml.ChartML;
import net.evsavo.format.chartml.DataLabelProps;
import net.evsavo.format.chartml.chartprops.ChartProps;

import org.apache.log4j.Logger;

/**
 * A builder for one line graph; its state is filled in by build and read by render, so one
 * instance serves one graph.
 */
public class LineChartBuilder extends ChartBuilder2 {
    /**
     * log4j object for logging to.
     */
    public static Logger logger = Logger.getLogger(LineChartBuilder.class);


    private static final int DEFAULT_SCALE_FACTOR = 3;

    protected boolean ready;

    /**
     * Either the primary or the secondary y axis, chosen in build from the series axis side;
     * render also passes it to the label renderer.
     */
    private Axis valueAxis;
    /**
     * Kept so render can read back each data set by the same index used in build.
     */
    private LineLayer lineLayer;

    /** Double point series. */
    private List<double[]> seriesData = new ArrayList<double[]>();

    /**
     * X axis labels when the label column holds text.
     */
    private String[] stringLabels;

    /**
     * X axis labels when the label column holds dates.
     */
    private Date[] dateLabels;

    /**
     * Only one of stringLabels, dateLabels and numericLabels is filled by build, matching the
     * label type; the other two stay null.
     */
    private double[] numericLabels;


    protected TextBox labelBox = null;

    /**
     * Set by setIndex; every other method dereferences it, so setIndex must run first.
     */
    private ChartSeries.BarSeries graphData;

    /** Dot pattern. */
    static int[] sysDotPattern = { 1, 1, 0, 0 };
    /** Small Dash pattern. */
    static int[] sysDashPattern = { 1, 3, 0, 0 };
    /** Dash pattern. */
    static int[] dashPattern = { 4, 4, 0, 0 };
    /** Dash-Dot pattern. */
    static int[] dashDotPattern = { 3, 1, 3, 4 };
    /** Large-Dash pattern. */
    static int[] lgDashPattern = { 3, 8, 0, 0 };
    /** Large-Dash-Dot pattern. */
    static int[] lgDashDotPattern = { 3, 1, 3, 8 };
    /**
     * Dash patterns.
     */
    static HashMap dashPatterns = new HashMap();
    static {
        // Maps a dash style name to four segment lengths that dashColor later packs one per byte.
        dashPatterns.put("sysDot", sysDotPattern);
        dashPatterns.put("sysDash", sysDashPattern);

        dashPatterns.put("dash", dashPattern);
        dashPatterns.put("dashDot", dashDotPattern);

        dashPatterns.put("lgDash", lgDashPattern);
        dashPatterns.put("lgDashDot", lgDashDotPattern);

    }


    /**
     * Create a new chart builder.
     * 
     * @param chartElement our ChartElement.
     * @param context our chart driver.
     */
    public LineChartBuilder(ChartProps chartElement, XYChartDriver context) {
        // Only stores the props and driver; no chart objects exist until build runs.
        super(chartElement, context);
    }


    /* (non-Javadoc)
     * @see net.evsavo.chart.chartdirector.ChartBuilder2#setIndex(int)
     */
    @Override
    public void setIndex(int index) {
        // Wraps the graph at this index and publishes it to the driver, which other builders or
        // the driver can then read.
        GraphDataSet graph = context.getChartInfo().getData().graphs()[index];
        graphData = new ChartSeries.BarSeries(graph);
        context.setSeries(graphData);
    }

    /* (non-Javadoc)
     * @see net.evsavo.chart.chartdirector.ChartBuilder2#build()
     */
    @Override
    public void build() throws TemplateParseException {
        XYChart chart = context.getChart();
        ChartML template = context.getChartInfo().getTemplate();
        int dpi = context.getChartInfo().getDpi();
        // Converts sizes given at 96 dpi to the output resolution, for example 192 dpi gives 2.0,
        // so a 3 pixel line becomes 6.
        final double scale = dpi / 96D;
        
        // A grouping of exactly "stacked" selects stacking; any other value, including null,
        // overlays the lines.
        boolean stacked = "stacked".equals(chartElement.getGrouping().getValue());

        // Only the exact side "right" moves the series to the secondary axis; every other value
        // uses the primary one.
        valueAxis = "right".equals(graphData.getAxisSide()) ? chart.yAxis2() : chart.yAxis();
        valueAxis.setLabelFormat("{value}");
        
        // With the left axis crossing between categories, the x axis is indented so points sit
        // between ticks rather than on them.
        if ("between".equals(template.getXYChartProps().getVertAxLeft().getCrossBetween()))
            chart.xAxis().setIndent(true);

        // Add a line layer to the chart
        lineLayer = chart.addLineLayer2();
        // The driver keeps this layer so later steps can reach the same layer.
        context.setLayer(lineLayer);
        
        // Set the stack method. (1 = stack, 0 = overlay)
        lineLayer.setDataCombineMethod(stacked ? 1 : 0);
        
        // Widths are truncated to whole pixels; at 96 dpi the default is 3.
        int lineWidth = (int)(3 * scale);
        lineLayer.setLineWidth(lineWidth);
        // Each series becomes one data set, in order, so data set index equals series index in
        // render.
        for (int pos = 0; pos < graphData.getSeriesCount(); pos++) {
            if (stacked)
                throw new TemplateParseException("Stacked line graph not supported.");

            double[] data = graphData.getValues(pos);
            seriesData.add(data);

            DataSet set = lineLayer.addDataSet(data);
            // Marker size grows with scale, for example 8 pixels at 96 dpi and 16 at 192.
            if (graphData.showsMarker(pos))
                set.setDataSymbol(2, (int)(8 * scale));
            // Data sets default to the primary axis, so series on the right side must be moved
            // explicitly.
            if (valueAxis == chart.yAxis2())
                set.setUseYAxis2();
            
            // if they used different widths, we need to change that here
            Integer width = (Integer) graphData.getLineWidths().get(pos);
            // The per-series width, when set, replaces the layer default and is also the width
            // used to scale the dash pattern below.
            int seriesWidth = width == null ? lineWidth : (int)ChartUtil.minutesToDayFraction(width, dpi);
            if (width != null)
                set.setLineWidth((int)ChartUtil.minutesToDayFraction(width, dpi));

            set.setDataName((String) graphData.getSeriesNames().get(pos));

            Integer color = (Integer) graphData.getColors().get(pos);
            int defaultColor = context.getDefaults().color;
            // A missing series color falls back to the driver's default color.
            int lineColor = color != null ? color : defaultColor;
            // set dash style
            String dash = (String) graphData.getDashStyles().get(pos);
            // Unknown dash names are ignored and leave a solid line.
            if (dash != null && dashPatterns.containsKey(dash))
                lineColor = dashColor(lineColor, dash, seriesWidth, chart);

            set.setDataColor(lineColor);

            lineLayer.setGapColor(0xFFFF0007);
            
        }

        // Label type 1 means numbers, 2 text and 3 dates; any other type fails the build when
        // labels exist.
        ArrayList labels = graphData.getLabels();
        if (graphData.getLabels().size() > 0) {
            switch (graphData.getLabelType()) {
                case 1:
                    numericLabels = new double[labels.size()];
                    for (int pos = 0; pos < numericLabels.length; pos++)
                        numericLabels[pos] = ((Number)labels.get(pos)).doubleValue();
                    chart.xAxis().setLabels2(numericLabels);
                    break;
                case 2:
                    try {
                        // toArray throws ArrayStoreException when any label is not a String, so
                        // the fallback converts each label with toString and keeps nulls as null.
                        stringLabels = (String[])labels.toArray(new String[labels.size()]);
                    } catch (ArrayStoreException ase) {
                        if (logger.isDebugEnabled())
                            logger.debug("Treating non-string data as string data in chart.");
                        stringLabels = new String[labels.size()];
                        for (int pos = 0; pos < labels.size(); pos++) {
                            Object val = labels.get(pos);
                            stringLabels[pos] = val == null ? null : val.toString();
                        }
                    }
                    chart.xAxis().setLabels(stringLabels);
                    break;
                case 3:
                    // Date labels are prepared and applied to the axis by the shared helper, which
                    // also returns them for render.
                    dateLabels = prepareDates(this, chart, lineLayer, template, labels);
                    break;
                default:
                    throw new RuntimeException("Invalid column type.");
            }
        }
        
        ChartSeries.StackedSeriesData ss = (ChartSeries.StackedSeriesData)context.getSeriesData();
        Diagnostics.check(ss == null);

        // scale
        Double min = null, max = null;
        // Without labels no min and max are read, so the value axis keeps ChartDirector's
        // automatic scale.
        if (graphData.getLabels().size() > 0) {
            if (!stacked) {
                min = ss.getMin(graphData.getAxisSide());
                max = ss.getMax(graphData.getAxisSide());
            } else if (stacked) {
                min = ss.getMinStack(graphData.getAxisSide());
                max = ss.getMaxStack(graphData.getAxisSide());
            }
        }
        if (min != null) {
            // Overrides are read from the template axis that matches the side chosen for this
            // series.
            net.evsavo.format.chartml.Axis a = (valueAxis == chart.yAxis()) ? template.getXYChartProps().getVertAxLeft() : template.getXYChartProps().getVertAxRight();
            double[] vals;
            double minor;
            // computeScale returns major unit, minimum and maximum in that order; the minor unit
            // is a fifth of the major, for example 10 gives 2.
            if (!a.hasScaleOverrides()) {
                vals = AxisScale.computeScale(max, min);
                minor = vals[0] / 5;
                valueAxis.setLinearScale(vals[1], vals[2], vals[0], minor);
            } else {
                vals = AxisScale.computeScale(max, min);
                double axmin = vals[1];
                if (a.hasMinValue())
                    axmin = a.getMinValue();
                double axmax = vals[2];
                if (a.hasMaxValue())
                    axmax = a.getMaxValue();
                double axmajor = vals[0];
                if (a.hasMajorUnit())
                    axmajor = a.getMajorUnit();
                double axminor = axmajor / 5.;
                if (a.hasMinorUnit())
                    axminor = a.getMinorUnit();
                valueAxis.setLinearScale(axmin, axmax, axmajor, axminor);
                // Rebuilt in the same major, minimum, maximum order so the recorded range matches
                // what the axis received.
                vals = new double[] { axmajor, axmin, axmax };
                minor = axminor;
            }
            
            Double dummy = Double.NaN;
            // Each scaled axis adds two entries to the chart info: a range of NaN values followed
            // by the range actually applied.
            context.getChartInfo().getAxisRanges().add(new AxisRange(dummy, dummy, dummy, dummy));

            // Records the scale applied to the axis.
            context.getChartInfo().getAxisRanges().add(new AxisRange(vals[1], vals[2], vals[0], minor));
        }

        // On a date axis the raw labels are unboxed to Dates and the bottom axis template sets the
        // time scale.
        if (ss.isDateAxis()) {
            net.evsavo.format.chartml.Axis ma = template.getXYChartProps().getHorzAxBot();
            Date[] dates = new Date[labels.size()];
            for (int pos = 0; pos < labels.size(); pos++)
                dates[pos] = (Date)EvsavoWrapper.unbox(labels.get(pos));
            setDateAxisScale(chart, ma, dates);
        }

    }


    /* (non-Javadoc)
     * @see net.evsavo.chart.chartdirector.ChartBuilder2#apply()
     */
    @Override
    public void apply() {
        XYChart chart = context.getChart();
        ChartML template = context.getChartInfo().getTemplate();
        int dpi = context.getChartInfo().getDpi();
        final double scale = dpi / 96D;

        // Legend keys are drawn as short wide bars, 30 by 5 pixels at 96 dpi, matching a line
        // sample.
        chart.getLegend().setKeySize((int)(30 * scale), (int)(5 * scale));

    }

    /* (non-Javadoc)
     * @see net.evsavo.chart.chartdirector.ChartBuilder2#render()
     */
    @Override
    public void render() {
        XYChart chart = context.getChart();
        ChartML template = context.getChartInfo().getTemplate();
        int dpi = context.getChartInfo().getDpi();
        final double scale = dpi / 96D;


        Integer labelFrequency = null;

        // Label frequency is the plot width per x tick, for example 600 pixels over 12 ticks gives
        // 50; under J# it is widened by 2 percent, giving 51.
        if (chart.xAxis().getTicks().length > 0) {
            labelFrequency = chart.getPlotArea().getWidth() / chart.xAxis().getTicks().length;
            double WINSLOP = 1.02;
            if (SystemWrapper.isJSharp())
                labelFrequency = (int)(labelFrequency * WINSLOP);
        }


        // Sometimes we work with doubles, sometimes strings, sometimes Dates. abstract that away.
        class LabelSource {
            /**
             * Captures the label arrays at render time; dates win over numbers, and numbers over
             * strings.
             */
            String[] strings = stringLabels;
            Date[] dates = dateLabels;
            double[] numbers = numericLabels;

            Object valueAt(int index) {
                if (dates != null)
                    return dates[index];
                if (numbers != null)
                    return numbers[index];
                return strings[index];
            }
        }
        LabelSource labels = new LabelSource();

        // off-screen text box handed to the label renderer
        TextBox textBox = chart.addText(-9999, -9999, "");

        // Each series uses its own label props when one exists at its index, otherwise the
        // chart-wide label props.
        for (int pos = 0; pos < graphData.getSeriesCount(); pos++) {
            DataLabelProps props;
            if (chartElement.getSeriesLabelProps().size() > pos)
                props = (DataLabelProps) chartElement.getSeriesLabelProps().get(pos);
            else
                props = chartElement.getLabelProps();

            // The series index doubles as the data set index because build added data sets in
            // series order.
            int line = pos;
            DataSet dataSet = lineLayer.getDataSet(line);
    
            double[] data = seriesData.get(pos);
            // The point is tested on the ChartDirector data set, while the label value comes from
            // the stored array at the same index.
            for (int point = 0; point < data.length; point++) {

                // If null data point, do not do anything
                if (dataSet.getValue(point) == 1.7E308)
                    continue;

                // The shared text box is reused for every label, and the label value comes from
                // whichever label array build filled.
                DataLabelRenderer.applyDataLabel(chartElement, valueAxis, lineLayer, line, point, data[point], graphData.getSeriesTitle(line),
                    labels.valueAt(point), template.getXYChartProps(), props, labelFrequency, scale, 
                    false, textBox, context.getChartInfo());
            }
        }
    }

    /**
     * Builds a dashed line color from a named dash pattern scaled by the line width.
     * 
     * @param color our color.
     * @param dash our dash reference name.
     * @param lineWidth width of the line.
     * @param chart chart we are creating. 
     * @return correct line color.
     */
    public int dashColor(int color, String dash, int lineWidth, BaseChart chart) {
        int[] pattern = (int[])dashPatterns.get(dash);
        int patternCode = 0;
        // Each of the four lengths is multiplied by the width and placed in its own byte, since 16
        // to the power 2·pos is 1, 256, 65536 and 16777216; "dash" at width 3 gives 12 + 12·256 =
        // 3084.
        for (int pos = 0; pos < 4; pos++) {
            patternCode += pattern[pos] * lineWidth * Math.pow(16, pos * 2);
        }
        // ChartDirector turns the base color and the packed pattern into a dash color value that
        // is used in place of a plain color.
        return chart.dashLineColor(color, patternCode);
    }
}
