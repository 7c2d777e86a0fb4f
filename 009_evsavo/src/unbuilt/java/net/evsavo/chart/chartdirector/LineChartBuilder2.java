/*
 * Adds ChartDirector line or spline layers to the shared XY chart, one per series entry,
 * optionally drawing sized bubble symbols, then sets axis scales and later attaches data labels.
 * setIndex picks a graph data set and registers it with the driver context; build reads that
 * series, creates the layers and records each layer with its y and x arrays in three index-aligned
 * lists; render walks those lists. setIndex must run before build, and build before render,
 * because later calls read series, layers and valueAxis. Bubble mode is chosen when the series has
 * error values.
 */
package net.evsavo.chart.chartdirector;

import ChartDirector.Axis;
import ChartDirector.DataSet;
import ChartDirector.LineLayer;
import ChartDirector.TextBox;
import ChartDirector.XYChart;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.evsavo.chart.GraphDataSet;
import net.evsavo.format.TemplateParseException;
import net.evsavo.format.chartml.ChartML;
import net.evsavo.format.chartml.DataLabelProps;
import net.evsavo.format.chartml.chartprops.ChartProps;

import org.apache.log4j.Logger;

/**
 * Builds the line, spline and bubble layers of an XY chart.
 */
public class LineChartBuilder2 extends ChartBuilder2 {

    public static Logger logger = Logger.getLogger(AreaChartRenderer.class);
    /**
     * Base width at 96 dpi; build multiplies it by dpi/96, so 144 dpi gives 3 * 1.5 = 4.5,
     * truncated to 4.
     */
    private static final int DEFAULT_LINE_WIDTH = 3;

    private ChartData.ScatterSeries series;
    private Axis valueAxis;
    /**
     * Same position in layers, yValues and xValues refers to the same series entry; build appends
     * to all three together and render reads them by that shared index.
     */
    private List<LineLayer> layers = new ArrayList<LineLayer>();
    private List<double[]> yValues = new ArrayList<double[]>();
    private List<double[]> xValues = new ArrayList<double[]>();

    protected LineChartBuilder2(ChartProps chartProperties, XYChartDriver context) {
        super(chartProperties, context);
    }

    /**
     * Set the current series to render.
     *
     * @param idx Current series index (0 to number of series -1).
     */
    @Override
    public void setIndex(int idx) {
        // Each call creates a new ScatterSeries and adds it to the context, so calling twice
        // registers two series while this builder keeps only the last.
        final GraphDataSet gd = context.getContext().getGraphData().graphs()[idx];
        series = new ChartData.ScatterSeries(gd);
        context.addSeries(series);
    }

    @Override
    public void build() throws TemplateParseException {
        XYChart chart = this.context.getXYChart();
        ChartML templateOut = context.getContext().getChartML();

        final int dpi = context.getContext().getDpi();
        // At 96 dpi the scale is 1.0; symbol sizes and line widths below scale linearly from
        // there.
        final double scale = ((double) dpi) / 96;
        chart.xAxis().setLabelFormat("{value}");

        // Only the exact string "right" selects the secondary axis; null or any other value uses
        // the primary one.
        valueAxis = "right".equals(series.getYAxSide()) ? chart.yAxis2() : chart.yAxis();
        valueAxis.setLabelFormat("{value}");
        boolean bubbles = series.getErrorValues() != null;
        // ChartDirector symbol ids
        int symbolType = bubbles ? 7 : 1;

        // compute max bubble value.
        double maxBubble = 0;
        // The maximum is taken over every value of every entry, so all bubbles share one reference
        // size; starting at 0 means negative values never lower it.
        if (bubbles) {
            for (int i = 0; i < series.getCount(); i++) {
                double[] report = (double[]) series.getErrorValues().get(i);
                for (int idx = 0; idx < report.length; idx++) {
                    if (maxBubble < report[idx])
                        maxBubble = report[idx];
                }
            }
        }

        for (int i = 0; i < series.getCount(); i++) {
            int lineWidth = (int) ((double) DEFAULT_LINE_WIDTH * scale);
            // A TRUE bold flag selects a spline layer; null or false gives a straight-line layer.
            boolean smooth = Boolean.TRUE.equals(series.getBoldFlags().get(i));

            // One layer per line.
            LineLayer lines;
            if (smooth) {
                lines = chart.addSplineLayer();
                lines.setLineWidth(lineWidth);
            } else {
                lines = chart.addLineLayer2();
                lines.setLineWidth(lineWidth);
            }
            layers.add(lines);

            double[] dataY = (double[]) series.getYValues().get(i);
            yValues.add(dataY);
            DataSet dataSet = lines.addDataSet(dataY);

            double[] dataX = (double[]) series.getXValues().get(i);
            xValues.add(dataX);
            lines.setXData(dataX);

            dataSet.setDataName((String) series.getSeriesNames().get(i));
            Integer color = (Integer) series.getSecondaryColors().get(i);
            int defaultColor = context.getDefaultColor().rgb;
            int secondaryColor = color != null ? color : defaultColor;
            dataSet.setDataColor(secondaryColor);
            int symbolFillColor = secondaryColor;
            // The colors list may be shorter than the series, so positions past its end fall back
            // to the secondary color for the symbol fill.
            Integer c = series.getColors().size() > i ? (Integer) series.getColors().get(i) : null;
            if (c != null)
                symbolFillColor = c;
            // Symbols are drawn only for visible entries; the size is 8 pixels at 96 dpi, scaled
            // with dpi.
            if (series.isVisible(i))
                dataSet.setDataSymbol(symbolType, (int) (8 * scale), symbolFillColor, 0xFF000000);

            // A null or true label flag keeps the line, unless bubbles are drawn; otherwise the
            // width is set to 0.
            if ((series.getLabelFlags().get(i) == null || (Boolean) series.getLabelFlags().get(i)) && !bubbles) {
                Integer size = (Integer) series.getSizes().get(i);
                int width = lineWidth;
                if (size != null) {
                    width = (size == null ? lineWidth : (int) ChartUtil.minutesToDayFraction(size, dpi));
                }
                // Size is converted with size * dpi / 1440, so a size of 30 at 96 dpi gives a
                // 2-pixel line.
                if (size != null) dataSet.setLineWidth((int) ChartUtil.minutesToDayFraction(size, dpi));
            } else {
                dataSet.setLineWidth(0);
            }

            if (series.hasLabel(i)) {
                try {
                    throw new IOException("bugbug - Can't handle dataset");
                } catch (IOException e) {
                    logger.warn("Failed to load image symbol.");
                }
            }

            // The layer is bound to the same axis chosen for valueAxis above.
            if (valueAxis == chart.yAxis2()) {
                lines.setUseYAxis2();
            }

            if (bubbles) {
                // Each point gets its own symbol scale relative to the shared maxBubble.
                lines.setSymbolScale(computeBubbleScale(chartElement.getBubbleProps().getSizeRepresents(),
                        (double[]) series.getErrorValues().get(i),
                        chart.getWidth(),
                        chart.getHeight(), maxBubble, chartElement.getBubbleProps().getBubbleScale()));
            }
        }

        // Axis scales are set only for series reporting three or four columns, using the context's
        // value range.
        if (series.hasThreeOrFourColumns()) {
            ChartData.ValueRange vr = (ChartData.ValueRange) context.getValueRange();
            net.evsavo.env.Diagnostics.trap(vr == null);
            if (!templateOut.getXYChartProps().getHorzAxBot().hasScaleOverrides()) {
                // Index 0 is the major unit and indexes 1 and 2 the lower and upper limits,
                // matching the setLinearScale argument order; the minor unit is a fifth of the
                // major, so a major of 10 gives 2.
                double[] var = AxisScale.computeScale(vr.getMaxX(), vr.getMinX());
                chart.xAxis().setLinearScale(var[1], var[2], var[0], var[0] / 5);
                context.getContext().getAxisRanges().add(new AxisRange(var[1], var[2],
                        (Double) var[0], var[0] / 5));
            } else {
                // Each override replaces only its own value; the minor default uses the possibly
                // overridden major, so an overridden major of 20 gives a minor of 4.
                double[] var = AxisScale.computeScale(vr.getMaxX(), vr.getMinX());
                double min = var[1];
                if (templateOut.getXYChartProps().getHorzAxBot().hasMinValue())
                    min = (Double) templateOut.getXYChartProps().getHorzAxBot().getMinValue();
                double max = var[2];
                if (templateOut.getXYChartProps().getHorzAxBot().hasMaxValue())
                    max = (Double) templateOut.getXYChartProps().getHorzAxBot().getMaxValue();
                double maj = (Double) var[0];
                if (templateOut.getXYChartProps().getHorzAxBot().hasMajorUnit())
                    maj = (Double) templateOut.getXYChartProps().getHorzAxBot().getMajorUnit();
                double min2 = maj / 5;
                if (templateOut.getXYChartProps().getHorzAxBot().hasMinorUnit())
                    min2 = (Double) templateOut.getXYChartProps().getHorzAxBot().getMinorUnit();
                chart.xAxis().setLinearScale(min, max, maj, min2);
                context.getContext().getAxisRanges().add(new AxisRange(min, max, maj, min2));
            }

            // Overrides here come from the left vertical axis properties whichever axis valueAxis
            // is; the y range is appended to the axis range list after the x range.
            if (!templateOut.getXYChartProps().getVertAxLeft().hasScaleOverrides()) {
                double[] var = AxisScale.computeScale(vr.getMaxY(series.getYAxSide()), vr.getMinY(series.getYAxSide()));
                valueAxis.setLinearScale(var[1], var[2], var[0], var[0] / 5);
                context.getContext().getAxisRanges().add(new AxisRange(var[1], var[2],
                        (Double) var[0], var[0] / 5));
            } else {
                double[] var = AxisScale.computeScale(vr.getMaxY(series.getYAxSide()), vr.getMinY(series.getYAxSide()));
                double min = var[1];
                if (templateOut.getXYChartProps().getVertAxLeft().hasMinValue())
                    min = (Double) templateOut.getXYChartProps().getVertAxLeft().getMinValue();
                double max = var[2];
                if (templateOut.getXYChartProps().getVertAxLeft().hasMaxValue())
                    max = (Double) templateOut.getXYChartProps().getVertAxLeft().getMaxValue();
                double maj = var[0];
                if (templateOut.getXYChartProps().getVertAxLeft().hasMajorUnit())
                    maj = (Double) templateOut.getXYChartProps().getVertAxLeft().getMajorUnit();
                double min2 = maj / 5;
                if (templateOut.getXYChartProps().getVertAxLeft().hasMinorUnit())
                    min2 = (Double) templateOut.getXYChartProps().getVertAxLeft().getMinorUnit();
                valueAxis.setLinearScale(min, max, maj, min2);
                context.getContext().getAxisRanges().add(new AxisRange(min, max, maj, min2));
            }
        }
    }

    /**
     * Compute the bubble scale for each bubble in the set.
     *
     * @param sizeRep      "w" or "area"
     * @param values       All values for the current layer.
     * @param chartWidth   Chart width.
     * @param chartHeight  Chart height.
     * @param maxVal       Max value for any series.
     * @param scalePercent Percent to scale the result.
     * @return Symbol scale for each value.
     */
    private static double[] computeBubbleScale(String sizeRep, double[] values, double chartWidth, double chartHeight, double maxVal, int scalePercent) {
        // Fraction of the smaller chart dimension used as the full-size bubble radius.
        final double CHART_COVERAGE = 0.11;

        double radius = Math.min(chartWidth, chartHeight) * CHART_COVERAGE;
        double area = Math.PI * Math.pow(radius, 2);

        double[] retVal = new double[values.length];
        for (int i = 0; i < values.length; i++) {
            // A maxVal of 0 makes every ratio infinite or NaN under double division.
            double val = values[i] / maxVal;
            if ("w".equals(sizeRep)) {
                // Width mode grows diameter linearly: a 500x400 chart gives radius 44, so a value
                // at half the maximum and 100 percent yields 2 * 22 = 44.
                retVal[i] = 2 * (radius * val) * (scalePercent / 100.0);
            } else {
                if (!"area".equals(sizeRep))
                    logger.warn("Unidentified scale mode for bubbles - treating as area." + sizeRep);
                // Area mode reduces to 2 * radius * sqrt(val) * percent / 100, so the same
                // half-maximum value gives about 62.2, making bubble area proportional to the
                // value.
                retVal[i] = 2 * Math.sqrt((area * val) / Math.PI) * (scalePercent / 100.0);
            }
        }
        return retVal;
    }

    /**
     * Nothing to apply for this chart type.
     */
    @Override
    public void apply() {
    }

    /**
     * Render the chart.
     */
    @Override
    public void render() {
        XYChart chart = this.context.getXYChart();
        ChartML templateOut = context.getContext().getChartML();
        final int dpi = context.getContext().getDpi();
        final double scale = ((double) dpi) / 96;
        // A single empty text box placed far outside the chart area is passed to every data label
        // call.
        TextBox out = chart.addText(-9999, -9999, "");

        for (int i = 0; i < series.getCount(); i++) {
            // Uses the data label set at the series position when one exists, else the chart's
            // default label.
            DataLabelProps dataLabel = chartElement.getDataLabels().size() > i ? (DataLabelProps) chartElement.getDataLabels().get(i) : chartElement.getDefaultDataLabel();

            LineLayer lineLayer = layers.get(i);
            // Each layer holds exactly one data set, added in build.
            DataSet dataSet = lineLayer.getDataSet(0);
            double[] dataY = yValues.get(i);
            for (int idx = 0; idx < dataY.length; idx++) {
                // skip points that have no value.
                if (dataSet.getValue(idx) != 1.7E308) {
                    DataLabelRenderer.applyDataLabel(chartElement, valueAxis, lineLayer, 0, idx, dataY[idx],
                            series.getName(0), xValues.get(i)[idx], templateOut.getXYChartProps(),
                            dataLabel, null, scale, false, out, context.getContext());
                }
            }
        }
    }
}
