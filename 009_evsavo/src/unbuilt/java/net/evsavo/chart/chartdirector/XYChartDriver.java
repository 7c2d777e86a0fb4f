/*
 * Builds a ChartDirector XYChart from a ChartML model in three calls that must run in order:
 * createChart, then parseTemplate, then finish. createChart makes the chart and a text measurer.
 * parseTemplate registers a builder for each supported chart node and resolves the four axes,
 * swapping roles for horizontal bar charts. It also styles axes, labels and titles, runs each
 * builder's apply and build steps, and restacks the layers. finish sizes the plot area from the
 * legend, title and label measurements or from percentage overrides, rewrites and trims tick
 * labels, packs the plot area, renders each builder, and applies the background and grid colors.
 * The layer lists, label states and axis fields are shared by these steps; layers, groupCount,
 * autoScaleMargin and rawNumberFormat are filled only through the public add methods and setters,
 * which this class never calls itself.
 */
package net.evsavo.chart.chartdirector;

import ChartDirector.BarLayer;
import ChartDirector.BaseChart;
import ChartDirector.BoxWhiskerLayer;
import ChartDirector.Layer;
import ChartDirector.LineLayer;
import ChartDirector.PlotArea;
import ChartDirector.TextBox;
import ChartDirector.XYChart;

import java.awt.Dimension;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;

import net.evsavo.chart.ModifiedColorProperty;
import net.evsavo.env.ChartImageRenderer;
import net.evsavo.env.SystemWrapper;
import net.evsavo.format.TemplateParseException;
import net.evsavo.format.chartml.Axis;
import net.evsavo.format.chartml.ChartML;
import net.evsavo.format.chartml.ChartStyle;
import net.evsavo.format.chartml.GridlineProperties;
import net.evsavo.format.chartml.chartprops.ChartProps;
import net.evsavo.format.drawingml.text.RichTextBody;
import net.evsavo.format.number.Color2;
import net.evsavo.format.number.NumberFormatter;

import org.apache.log4j.Logger;

public class XYChartDriver extends CDChartDriver {
    public static Logger logger = Logger.getLogger(XYChartDriver.class);
    /**
     * Tick-label enablement for the bottom and left axes. styleAxisLabels sets it in
     * parseTemplate, and finish reads it to choose the smaller border when labels are shown; both
     * start disabled.
     */
    private LabelState bottomLabelState = new LabelState();
    private LabelState leftLabelState = new LabelState();
    /**
     * Label box returned when the bottom axis labels were styled; it stays null when that axis has
     * no text or run properties, and finish caps its width only when bottom labels may wrap.
     */
    private TextBox bottomLabelBox;

    /**
     * One builder per supported chart node. parseTemplate calls apply then build on each in index
     * order, and finish later calls render on each in the same order.
     */
    private net.evsavo.chart.chartdirector.ChartBuilder2.ChartList layerManager = new net.evsavo.chart.chartdirector.ChartBuilder2.ChartList();
    /**
     * Count of styles handed out by nextDataPointStyle, used as the series index into the layout
     * colors; it stops growing once it passes 29.
     */
    private int seriesCount = 0;
    /**
     * Every registered layer, including bar layers, in registration order. parseTemplate uses it
     * to restack layers and set baselines, and finish reads each layer's x coordinate for the
     * first tick.
     */
    private ArrayList layers = new ArrayList();
    /**
     * Bar layers and reverse bar layers are kept apart so addBarLayer and addReverseBarLayer can
     * place new entries in layers next to their own group.
     */
    private ArrayList<BarLayer> barLayers = new ArrayList<BarLayer>();
    private ArrayList<BarLayer> reverseBarLayers = new ArrayList<BarLayer>();
    /**
     * Read only in finish: when above 1 and the bottom axis is continuous with numeric categories,
     * autoScaleMargin is split in half for each end of the x axis.
     */
    private int groupCount = 0;
    private double autoScaleMargin = 0;
    /**
     * When false, the left and right tick-label formatters are built with true as their second
     * argument.
     */
    private boolean rawNumberFormat;
    private ChartTextMeasurer textMeasurer;
    private ChartML chartModel;
    /**
     * After parseTemplate, leftAxis and bottomAxis are never null because it throws otherwise;
     * rightAxis and topAxis may be null and every use of them checks, so finish must not run
     * before parseTemplate.
     */
    private Axis leftAxis;
    /**
     * Holds widths and fills for the major and minor gridlines in both directions, chosen in
     * parseTemplate; widths are applied there and fills only by applyGridColors at the end of
     * finish.
     */
    private GridlineProperties gridlines = new GridlineProperties();
    private Axis bottomAxis;
    private Axis topAxis;
    private Axis rightAxis;
    /**
     * Colors passed to every setPlotArea call; plotBackgroundColor is replaced by the model's plot
     * background fill when one is set.
     */
    int plotBackgroundColor = 0xffffff;
    int plotBorderColor = -1;
    int plotGridColor = -0x1000000;
    int defaultAxisColor = 0x868686;
    int plotAltColor = -0x1000000;

    public XYChartDriver(DriverContext ctx) {
        super(ctx);
    }

    @Override
    public BaseChart createChart(int width, int height) {
        // parseTemplate and finish cast chart to XYChart and use chartModel and textMeasurer, all
        // of which are set only here.
        chart = new XYChart(width, height);
        chartModel = driverContext.getChartML();
        textMeasurer = new ChartTextMeasurer(this, chartModel);

        return chart;
    }

    @Override
    public void parseTemplate() throws TemplateParseException {
        XYChart c = (XYChart) chart;
        c.setAntiAlias(true);

        if (chartModel.hasPlotBgColor())
            plotBackgroundColor = (Integer) getHelper().createFill(chartModel.getPlotBackgroundColor());

        // Starts with a plot area whose position and size are -1; finish replaces it once the
        // borders are known.
        c.setPlotArea(-1, -1, -1, -1, plotBackgroundColor, plotBorderColor, plotGridColor, defaultAxisColor, plotAltColor);

        boolean hasLine = false;
        // Chart nodes of unsupported types get no builder and are skipped without error; hasLine
        // turns true when the builder just appended, the last in the list, is a LineChartBuilder.
        for (ChartProps cp : (ArrayList<ChartProps>) chartModel.getChartNodes()) {
            if (ChartBuilder2.isSupported(cp.getChartType())) {
                layerManager.addChart(cp, this);
                if (!hasLine && (layerManager.getChart(layerManager.getChartCount() - 1) instanceof LineChartBuilder))
                    hasLine = true;
            }
        }
        // Indexes are assigned only after every node has been added, so each builder sees the
        // final count.
        layerManager.assignIndexes();

        // A title is generated only when one is enabled but has no text. With exactly one series,
        // that series' first label becomes the title and is kept out of overlay mode; if the label
        // is null no title is added. Any other series count gets "Chart Title".
        if (driverContext.hasTitle() && driverContext.getTitleState().getText() == null) {
            if (elementWriter.getSeriesCount() != 1) {
                String title = makeTitleText("Chart Title");
                driverContext.addTitle(title);
            } else {
                String title1 = elementWriter.getSeries(0).getLabel(0);
                if (title1 != null) {
                    String title = makeTitleText(title1);
                    driverContext.addTitle(title);
                    driverContext.getTitleState().setOverlay(false);
                }
            }
        }

        leftAxis = chartModel.getXYChartProps().getVertAxLeft();
        rightAxis = chartModel.getXYChartProps().getVertAxRight();
        bottomAxis = chartModel.getXYChartProps().getHorzAxBot();
        topAxis = chartModel.getXYChartProps().getHorzAxTop();
        // When any node is a horizontal bar chart, the model's vertical axes take the bottom and
        // top roles and its horizontal axes take left and right. Every step below then styles them
        // on the swapped chart axes.
        if (hasBarChart(chartModel)) {
            leftAxis = chartModel.getXYChartProps().getHorzAxBot();
            rightAxis = chartModel.getXYChartProps().getHorzAxTop();
            bottomAxis = chartModel.getXYChartProps().getVertAxLeft();
            topAxis = chartModel.getXYChartProps().getVertAxRight();
        }
        // A missing bottom or left role aborts parsing; the messages name the model axis that is
        // missing under the current mapping.
        if (bottomAxis == null)
            if (hasBarChart(chartModel))
                throw new TemplateParseException("Missing left vertical axis on bar chart. Note: having only a right axis is not supported at this time.");
            else
                throw new TemplateParseException("Missing bottom horizontal axis. Note: having only a top axis is not supported at this time.");
        if (leftAxis == null)
            if (hasBarChart(chartModel))
                throw new TemplateParseException("Missing bottom horizontal axis on bar chart. Note: having only a top axis is not supported at this time.");
            else
                throw new TemplateParseException("Missing left vertical axis. Note: having only a right axis is not supported at this time.");

        // Gridlines follow the right axis when it has major or minor gridlines, and the plot grid
        // is then bound to yAxis2; otherwise the left axis supplies them.
        boolean rightGridlines = rightAxis != null && (rightAxis.hasMajorGridlines() || rightAxis.hasMinorGridlines());
        Axis gridAxis = rightGridlines ? rightAxis : leftAxis;
        if (rightGridlines)
            c.getPlotArea().setGridAxis(c.xAxis(), c.yAxis2());
        gridlines.determineGridlines(bottomAxis, gridAxis);
        // Widths are passed in the order horizontal major, vertical major, horizontal minor,
        // vertical minor, matching the fill order in applyGridColors.
        c.getPlotArea().setGridWidth(toPoints(gridlines.getHorzMajor().width), toPoints(gridlines.getVertMajor().width), toPoints(gridlines.getHorzMinor().width), toPoints(gridlines.getVertMinor().width));

        styleAxis(leftAxis, c.yAxis());
        styleAxis(rightAxis, c.yAxis2());
        // The bottom axis's crossBetween value shifts the y axis ticks by half a unit, and further
        // down the left axis's value shifts both x axes the same way.
        if ("between".equals(bottomAxis.getCrossBetween()))
            c.yAxis().setTickOffset(0.5);

        styleAxisLabels(leftAxis, c.yAxis(), leftLabelState);
        // Right and top axes pass a null label state, so only bottom and left enablement is
        // recorded for finish.
        styleAxisLabels(rightAxis, c.yAxis2(), null);

        // Title width is limited for left and right titles only when there is no horizontal bar
        // chart, and for bottom and top titles only when there is one. A null encoded title
        // becomes "Axis Title" in Calibri 10 scaled.
        double leftFormattedTitleSize1 = 10;
        double rightFormattedTitleSize1 = 10;
        if (leftAxis.hasTitle()) {
            boolean titleWidthLimited = !hasBarChart(chartModel);
            String leftFormattedTitle = driverContext.getTextEncoder().encodeBody(
                    leftAxis.getTitle(), titleWidthLimited, leftFormattedTitleSize1);
            c.yAxis().setTitle(withDefaultAxisTitle(leftFormattedTitle));
        }

        if (rightAxis != null && rightAxis.hasTitle()) {
            boolean titleWidthLimited = !hasBarChart(chartModel);
            String rightFormattedTitle = driverContext.getTextEncoder().encodeBody(
                    rightAxis.getTitle(), titleWidthLimited, rightFormattedTitleSize1);
            c.yAxis2().setTitle(withDefaultAxisTitle(rightFormattedTitle));
        }

        styleAxis(bottomAxis, c.xAxis());
        styleAxis(topAxis, c.xAxis2());
        bottomLabelBox = styleAxisLabels(bottomAxis, c.xAxis(), bottomLabelState);
        styleAxisLabels(topAxis, c.xAxis2(), null);

        if ("between".equals(leftAxis.getCrossBetween())) {
            c.xAxis().setTickOffset(0.5);
            c.xAxis2().setTickOffset(0.5);
        }

        double bottomFormattedTitleSize = 10;
        double topFormattedTitleSize = 10;

        if (bottomAxis.hasTitle()) {
            boolean titleWidthLimited = hasBarChart(chartModel);
            // Bottom and top titles use a fresh RichTextEncoder from getTextHelper, while left and
            // right titles use the context's shared text encoder.
            String formattedTitle = getTextHelper().encodeBody(bottomAxis.getTitle(), titleWidthLimited, bottomFormattedTitleSize);
            c.xAxis().setTitle(withDefaultAxisTitle(formattedTitle));
        }

        if (topAxis != null && topAxis.hasTitle()) {
            boolean titleWidthLimited = hasBarChart(chartModel);
            String formattedTitle = getTextHelper().encodeBody(topAxis.getTitle(), titleWidthLimited, topFormattedTitleSize);
            c.xAxis2().setTitle(withDefaultAxisTitle(formattedTitle));
        }

        // Builders run only after all axes are styled; the baseline, label-interval and restacking
        // steps below act on whatever the layers list holds once this loop ends.
        for (int i = 0; i < layerManager.getChartCount(); i++) {
            layerManager.getChart(i).apply();
            layerManager.getChart(i).build();
        }

        // When the bottom axis sets a crossing value, every layer's baseline moves there and a
        // mark at that value is added to the y axis; the addMark call sits inside the loop and so
        // runs once per layer.
        if (bottomAxis.hasCrossesAt()) {
            for (Layer l : (ArrayList<Layer>) layers) {
                l.setBaseLine(bottomAxis.getCrossesAt());
                c.yAxis().addMark(bottomAxis.getCrossesAt(), 0);
            }
        }
        // Keeps only every interval-th tick label and blanks the others with a space; an interval
        // of 3 over ticks 0 through 6 keeps the labels at 0, 3 and 6.
        if (bottomAxis.hasLabelInterval()) {
            int interval = bottomAxis.getLabelInterval();
            double[] ticks = c.xAxis().getTicks();
            for (int i = 0; i < ticks.length; ++i)
                if (i % interval != 0)
                    c.xAxis().addLabel(ticks[i], " ");
        }
        if (topAxis != null && topAxis.hasLabelInterval()) {
            int interval = topAxis.getLabelInterval();
            double[] ticks = c.xAxis2().getTicks();
            for (int i = 0; i < ticks.length; ++i)
                if (i % interval != 0)
                    c.xAxis2().addLabel(ticks[i], " ");
        }
        // Moving each non-bar layer to the back, from the second-to-last down to the first, leaves
        // the first layer rearmost and bar layers ahead of the moved ones. Line layers are then
        // pulled forward last-to-first, so the first line layer ends frontmost among them.
        if (layers.size() > 1) {
            for (int i = layers.size() - 2; i >= 0; --i) {
                Layer l = (Layer) layers.get(i);
                if (!(l instanceof BarLayer))
                    l.moveBack();
            }
            if (hasLine) {
                ArrayList lineLayers = new ArrayList();
                for (int i = 0; i < layers.size(); ++i)
                    if (layers.get(i) instanceof LineLayer)
                        lineLayers.add(layers.get(i));
                for (int i = lineLayers.size() - 1; i >= 0; --i)
                    ((Layer) lineLayers.get(i)).moveFront();
            }
        }

        // Box-whisker layers are moved forward last, in list order, so the last one ends in front
        // of everything, line layers included.
        for (int i = 0; i < layers.size(); ++i)
            if (layers.get(i) instanceof BoxWhiskerLayer)
                ((Layer) layers.get(i)).moveFront();
    }

    /**
     * A null model only sets the axis tick colors through hideAxisTicks. Otherwise the axis color
     * is 0x868686 or the outline fill, and it is forced transparent when the model has no axis
     * labels.
     */
    private void styleAxis(Axis axisModel, ChartDirector.Axis axis) {
        if (axisModel == null) {
            hideAxisTicks(axis);
            return;
        }
        net.evsavo.format.drawingml.shape.ShapeProps shapeProps =
                axisModel.getShapeProperties();
        net.evsavo.format.drawingml.shape.OutlineProps outlineProps =
                shapeProps == null ? null : shapeProps.getOutlineProps();
        int color = 0x868686;
        if (shapeProps != null && shapeProps.getOutlineProps() != null) {
            Object o = getHelper().createFill(shapeProps.getOutlineProps().getFill());
            color = (Integer) o;
        }
        if (!axisModel.hasAxisLabels())
            color = ModifiedColorProperty.TRANSPARENT;
        axis.setColors(color, -0xfffe, -0xfffe, -0x1000000);
        // Tick width 1 and tick length 4 are scaled and then truncated; at scale 2.5 that gives
        // width 2 and length 10.
        int tickSize = (int) (1 * driverContext.getScale());
        axis.setTickWidth(tickSize, tickSize);
        tickSize = (int) (4 * driverContext.getScale());
        axis.setTickLength2(tickSize, tickSize);
        int width = (int) (1 * driverContext.getScale());
        // A zero outline width in twips keeps the scaled default of 1; any other value is
        // converted through the DPI.
        if ((outlineProps != null) && (outlineProps.getWidthTwips() != 0))
            width = (int) ChartUtil.scaleValue(outlineProps.getWidthTwips(), driverContext.getDpi());
        axis.setWidth(width);

        // Major and minor ticks take the axis color only when the model enables them; otherwise
        // both get -0x1000000.
        axis.setTickColor(axisModel.hasMajorTickMarks() ? color : -0x1000000, axisModel.hasMinorTickMarks() ? color : -0x1000000);
        // Tick labels sit 1/12 inch from the axis.
        double gap = ChartUtil.scaleValue(1/12.0, driverContext.getDpi());
        // The gap is truncated to whole pixels and clamped so it is never negative.
        axis.setLabelGap((int) Math.max(gap, 0));
    }

    private void hideAxisTicks(ChartDirector.Axis axis) {
        axis.setTickColor(-0x1000000, -0x1000000);
    }

    /**
     * Returns null and leaves labelState untouched when the model, its text properties or its run
     * properties are missing. Otherwise it styles the labels with the scaled font size and
     * converted rotation, and returns the label box.
     */
    private TextBox styleAxisLabels(Axis axisModel, ChartDirector.Axis axis, LabelState labelState) {
        TextBox labelBox = null;
        net.evsavo.format.drawingml.text.TextProperties textProperties =
                axisModel != null ? axisModel.getTextProperties() : null;
        if (textProperties == null)
            return labelBox;
        net.evsavo.format.drawingml.shape.TextRunProperties runProperties = textProperties.getRunProperties();
        if (runProperties == null)
            return labelBox;
        // Without a run fill the label color stays -0xfffe; when labelsEnabled is false it becomes
        // transparent in either case.
        int color = -0xfffe;
        if (runProperties.getFill() != null) {
            color = (Integer) getAxisHelper().createFill(runProperties.getFill());
        }
        boolean labelsEnabled = axisModel.isTickLblPosNone() && !axisModel.isDelete();
        if (!labelsEnabled)
            color = ModifiedColorProperty.TRANSPARENT;
        if (labelState != null)
            labelState.setEnabled(labelsEnabled);
        int rotation = ChartUtil.convertRotation(textProperties.getBodyProperties().getRotation(), false);
        labelBox = axis.setLabelStyle(textProperties.getRunProperties().getTypeface().getValue(),
                textProperties.getRunProperties().getFontSizePts() * driverContext.getScale(),
                color, rotation);
        // The same color is set again directly on the returned box.
        labelBox.setFontColor(color);
        return labelBox;
    }

    /**
     * Wraps the text in the model's default title body, then encodes it with false as the flag, so
     * the result carries the default title styling as chart markup.
     */
    private String makeTitleText(String title) {
        RichTextBody titleBody = chartModel.createDefaultTitleBody(title);

        return driverContext.getTextEncoder().encode(titleBody, false);
    }

    private String withDefaultAxisTitle(String formattedTitle) {
        if (formattedTitle == null)
            formattedTitle = fontTag("Axis Title", "Calibri", 10, driverContext.getScale());
        return formattedTitle;
    }

    /**
     * Produces an open font markup prefix followed by the text; font "Calibri", size 10 and scale
     * 2 give "<*font=Calibri,size=20.0*>Axis Title", the size printed as a double.
     */
    private String fontTag(String text, String font, double size, double scale) {
        StringBuilder pattern = new StringBuilder();
        pattern.append("<*font=");
        pattern.append(font);
        pattern.append(",size=");
        pattern.append(size * scale);
        pattern.append("*>");
        pattern.append(text);

        return pattern.toString();
    }

    /**
     * True as soon as any chart node has bar properties with direction "bar"; nodes with other
     * directions or no bar properties do not count.
     */
    private boolean hasBarChart(ChartML model) {
        for (ChartProps cp: (ArrayList<ChartProps>) model.getChartNodes()) {
            if (cp.getBarChartProps() != null && "bar".equals(cp.getBarChartProps().getBarDirection()))
                return true;
        }
        return false;
    }

    @Override
    public void finish() {
        XYChart c = (XYChart) chart;
        ChartML chartModel = driverContext.getChartML();
        // isChartType is true when no horizontal bar chart exists; later it selects between
        // x-coordinate spacing and first-bar-layer spacing.
        boolean isChartType = !hasBarChart(chartModel);

        int dpi = driverContext.getDpi();

        // A continuous bottom axis with numeric categories gets rounded ends; with more than one
        // group, autoScaleMargin 0.4 gives 0.2 at each end.
        if (chartModel.getXYChartProps().getHorzAxBot().isContinuous() && elementWriter.hasNumericCategories()) {
            c.xAxis().setRounding(true, true);
            if (groupCount > 1)
                c.xAxis().setAutoScale(autoScaleMargin / 2, autoScaleMargin / 2);
        }

        int borderLeft = -1;
        int borderRight = -1;
        int borderTop = -1;
        int borderBottom = -1;
        // autoLayout is 1 when the model has no plot layout overrides. In that case borders are
        // fixed distances converted through the DPI; bottom and left use the smaller distance only
        // when the axis has no title and its labels are enabled.
        int autoLayout = !chartModel.hasPALayoutOverrides() ? 1 : 0;
        int workableX = -1;
        int workableY = -1;
        int workableWidth = -1;
        int workableHeight = -1;
        if (autoLayout != 0) {
            borderBottom = bottomAxis.hasTitle() ? (int) ChartUtil.scaleValue(0.14583333333333334, dpi) :
                bottomLabelState.getEnabled() ? (int) ChartUtil.scaleValue(0.08333333333333333, dpi) : (int)ChartUtil.scaleValue(0.14583333333333334, dpi);
            borderLeft = leftAxis.hasTitle() ? (int) ChartUtil.scaleValue(0.14583333333333334, dpi) : leftLabelState.getEnabled() ? (int) ChartUtil.scaleValue(0.08333333333333333, dpi) : (int)ChartUtil.scaleValue(0.14583333333333334, dpi);
            borderRight = (int) ChartUtil.scaleValue(0.14583333333333334, dpi);
            borderTop = (int) ChartUtil.scaleValue(0.14583333333333334, dpi);
        } else {
            // Overrides are fractions of the chart size: a left value of 0.1 on a 600 px wide
            // chart puts the plot at x 60, truncated to int.
            double x = chartModel.getPALayoutOverrides().getLeftPercent();
            double y = chartModel.getPALayoutOverrides().getTopPercent();
            double w = chartModel.getPALayoutOverrides().getWidthPercent();
            double h = chartModel.getPALayoutOverrides().getHeightPercent();

            workableX = (int) (c.getWidth() * x);
            workableY = (int) (c.getHeight() * y);
            workableWidth = (int) (c.getWidth() * w);
            workableHeight = (int) (c.getHeight() * h);
        }

        int legendLocation = -1;
        if (autoLayout != 0) {
            // A non-overlay legend widens the border on its own side by its width or height; on
            // the left the larger gap is added as well.
            if (driverContext.hasLegend() && !driverContext.getLegendState().isOverlay()) {
                String pos = driverContext.getLegendState().getPosition();
                if ("r".equals(pos)) {
                    borderRight += c.getLegend().getWidth();
                } else if ("l".equals(pos)){
                    borderLeft += c.getLegend().getWidth() + (int) ChartUtil.scaleValue(0.14583333333333334, dpi);
                } else if ("t".equals(pos)){
                    borderTop += c.getLegend().getHeight();
                } else if ("b".equals(pos)) {
                    borderBottom += c.getLegend().getHeight();
                }
            }

            if (driverContext.hasTitle() && !driverContext.getTitleState().isOverlay()) {
                TextBox box = driverContext.getTitleState().getTextBox();
                // A custom-positioned title reserves space down to its bottom edge (top y plus
                // height); otherwise its height plus the larger gap is reserved.
                if (driverContext.getTitleState().hasCustomPosition()) {
                    borderTop += box.getTopY() + box.getHeight();
                } else {
                    borderTop += box.getHeight() + (int) ChartUtil.scaleValue(0.14583333333333334, dpi);
                }

            }

            // Width and height are what the borders leave: on an 800 by 600 chart with left 40,
            // right 20, top 50 and bottom 30, the plot area is 740 by 520 at (40, 50).
            c.setPlotArea(borderLeft, borderTop, driverContext.getWidthPx() - borderRight - borderLeft, driverContext.getHeightPx() - (borderBottom + borderTop), plotBackgroundColor, plotBorderColor, plotGridColor, defaultAxisColor, plotAltColor);
        } else c.setPlotArea(workableX, workableY, workableWidth, workableHeight, plotBackgroundColor, plotBorderColor, plotGridColor, defaultAxisColor, plotAltColor);

        // Axes are laid out here so getTicks and getLabel return real values for the label
        // rewriting below.
        c.layoutAxes();

        // The axis exists if we have a model.
        {
            {
                Axis axisModel = leftAxis;
                // Only ticks that already have a label are rewritten. A negative tick whose
                // formatted text lacks a minus sign gets one, a leading minus is then prefixed
                // with a backslash, and any color from the formatter is prepended as color markup.
                if (axisModel.hasNumFmt()) {
                    String formatCode = axisModel.getNumFmt().getFormatCode();
                    NumberFormatter formatter = new NumberFormatter(formatCode, !rawNumberFormat);
                    double[] ticks = c.yAxis().getTicks();
                    for (int i = 0; i < ticks.length; i++) {
                        if (c.yAxis().getLabel(ticks[i]) != null) {
                            Color2 result = formatter.format((ticks[i]));
                            if ((ticks[i] < 0) && (!result.getText().startsWith("-")))
                                result.setText("-" + result.getText());
                            String colorHex = "";
                            if (result.getColor() != null)
                                colorHex = "<*color= " + result.getColor() + "*>";
                            String val = result.getText();
                            if ((val != null) && (val.length() > 0) && (val.charAt(0) == '-'))
                                val = "\\" + val;
                            c.yAxis().addLabel(ticks[i], colorHex + val);
                        }
                    }
                }
            }

            // The right axis is rewritten the same way, but without the sign fix or backslash
            // prefix.
            if (rightAxis != null) {
                Axis axisModel = rightAxis;
                if (axisModel.hasNumFmt()) {
                    String formatCode = axisModel.getNumFmt().getFormatCode();
                    NumberFormatter formatter = new NumberFormatter(formatCode, !rawNumberFormat);
                    double[] ticks = c.yAxis2().getTicks();
                    for (int i = 0; i < ticks.length; i++) {
                        if (c.yAxis2().getLabel(ticks[i]) != null) {
                            Color2 result = formatter.format((ticks[i]));
                            String colorHex = "";
                            if (result.getColor() != null)
                                colorHex = "<*color= " + result.getColor() + "*>";
                            c.yAxis2().addLabel(ticks[i], colorHex + result.getText());
                        }
                    }
                }
            }

            boolean leftContinuous = isLeftContinuousOnly();
            double horzAxBotRotation = bottomAxis.getTextProperties() == null ? 0
                    : ChartUtil.convertRotation(bottomAxis.getTextProperties().getBodyProperties().getRotation(), false);
            boolean bottomContinuous = chartModel.getXYChartProps().getHorzAxBot().isContinuous() && elementWriter.hasNumericCategories();
            boolean bottomDates = bottomContinuous
                    && chartModel.getXYChartProps().getHorzAxBot().hasNumFmt()
                    && (chartModel.getXYChartProps().getHorzAxBot().hasMajorTimeUnit());

            // Bottom labels may wrap only when the left axis is continuous and the bottom is not,
            // or the bottom is a date axis, and the bottom model also allows wrapping.
            boolean bottomAxisCanWrapLabels = leftContinuous || bottomDates;
            bottomAxisCanWrapLabels = bottomAxisCanWrapLabels && bottomAxis.canWrapAxisLabels();
            // Otherwise, in auto layout for non-horizontal-bar charts, labels taller than
            // maxHeight are trimmed. maxHeight is half the chart height, integer-divided, minus
            // the top and bottom borders: 600 px with borders 40 and 60 gives 200.
            if (autoLayout != 0 && !bottomAxisCanWrapLabels && isChartType && c.xAxis().getTicks().length > 0) {
                double[] xTicks = c.xAxis().getTicks();
                net.evsavo.format.drawingml.text.TextProperties modelBottomAxisProperties = bottomAxis.getTextProperties();

                textMeasurer.measureText(modelBottomAxisProperties, "");
                double maxHeight = c.getHeight() / 2 - (borderTop + borderBottom);
                for (int i = 0; i < xTicks.length; i++) {
                    String label = c.xAxis().getLabel(xTicks[i]);
                    if (label != null && label.length() > 0) {
                        Dimension axisStringMeasures = textMeasurer.measureText(modelBottomAxisProperties, label);
                        boolean wereDotsAdded = false;
                        // One character is dropped per pass and the text is remeasured with an
                        // ellipsis until it fits. A label trimmed to nothing ends up as just the
                        // ellipsis; labels that already fit are left unchanged.
                        while (axisStringMeasures.height > maxHeight) {
                            label = label.substring(0, label.length() - 1);
                            wereDotsAdded = true;
                            if (label.length() == 0)
                                break;
                            axisStringMeasures = textMeasurer.measureText(modelBottomAxisProperties, label + '\u2026');
                        }
                        if (wereDotsAdded)
                            c.xAxis().addLabel(xTicks[i], label + '\u2026');
                    }
                }
            }

            // With midCat crossing, the left border grows to at least half the first label's
            // width, and the right border to half the last label's width plus the smaller gap.
            if (autoLayout != 0 && "midCat".equals(leftAxis.getCrossBetween()) && c.xAxis().getTicks().length > 0) {
                String xLabel = c.xAxis().getLabel(c.xAxis().getTicks()[0]);
                Dimension xDim = textMeasurer.measureText(bottomAxis.getTextProperties(), xLabel);
                if (borderLeft < xDim.width / 2)
                    borderLeft = xDim.width / 2;
                xLabel = c.xAxis().getLabel(c.xAxis().getTicks()[c.xAxis().getTicks().length - 1]);
                xDim = textMeasurer.measureText(bottomAxis.getTextProperties(), xLabel);
                int rightSpace = xDim.width / 2 + (int) ChartUtil.scaleValue(0.08333333333333333, dpi);
                if (borderRight < rightSpace)
                    borderRight = rightSpace;
            }

            // Stays -1 unless bottom labels can wrap; then it is the per-tick slot width from
            // computeLabelWidth and also caps the bottom label box.
            int bottomLabelWidth = -1;
            if (c.xAxis().getTicks().length > 0 && bottomAxisCanWrapLabels) {
                bottomLabelWidth = computeLabelWidth(isChartType, c.xAxis(), bottomLabelBox);
                if (bottomLabelBox != null)
                    bottomLabelBox.setMaxWidth(bottomLabelWidth);
            }

            if (autoLayout != 0 && c.xAxis().getTicks().length > 0) {
                double xTick = c.xAxis().getTicks()[0];
                String xLabel = c.xAxis().getLabel(xTick);
                Dimension xDim = textMeasurer.measureText(bottomAxis.getTextProperties(), xLabel, bottomLabelWidth);
                // For non-horizontal-bar charts, the smallest layer x coordinate of the first
                // tick, minus the label width, is compared with the plot's left edge less the y
                // axis thickness. The left border is widened only when the bottom labels are
                // rotated by a positive angle.
                if (isChartType) {
                    int xLeft = Integer.MAX_VALUE;
                    for (Layer l: (ArrayList<Layer>) layers) {
                        int location = l.getXCoor(xTick);
                        if (location < xLeft)
                            xLeft = location;
                    }
                    int xSpace = (c.getPlotArea().getLeftX() - c.yAxis().getThickness()) - (xLeft - xDim.width);
                    if (horzAxBotRotation > 0) {
                        if (borderLeft < xSpace)
                            borderLeft = xSpace;
                    }
                } else {
                    // For horizontal bar charts, the first bar layer's coordinate plus the label
                    // height is compared with the plot bottom plus the y axis thickness, and
                    // borderBottom grows to cover the overflow.
                    int xTop = barLayers.get(0).getXCoor(xTick);
                    int xHeight = c.getPlotArea().getTopY() + c.getPlotArea().getHeight();
                    int xSpace = (xTop + xDim.height) - (xHeight + c.yAxis().getThickness());
                    if (borderBottom < xSpace){
                        borderBottom = xSpace;
                    }
                }
            }

            if (autoLayout != 0) {
                // packTo and the third packPlotArea argument are the same x value, the right limit
                // of the plot. The minimum width is a quarter of the chart width and the minimum
                // height comes from the measurer.
                int packTo = driverContext.getWidthPx() - borderRight;
                int plotLeft = borderLeft;
                int plotTop = borderTop;
                int width = driverContext.getWidthPx() - borderRight;
                int height = driverContext.getHeightPx() - borderBottom;
                Rectangle2D requiredSize = textMeasurer.plotArea(new Dimension(c.getWidth(), c.getHeight()));
                c.packPlotArea(plotLeft, plotTop, width, height, (int) c.getWidth() /4, (int) requiredSize.getHeight());
                if (driverContext.hasLegend() && !driverContext.getLegendState().isOverlay()) {
                    String pos = driverContext.getLegendState().getPosition();
                    // A right legend is moved to half the larger gap past packTo, keeping its
                    // current top.
                    if ("r".equals(pos)) {
                        int xBorderBetweenLegendAndPlot = (int) ChartUtil.scaleValue(0.14583333333333334, dpi) / 2;
                        c.getLegend().setPos(packTo + (xBorderBetweenLegendAndPlot), c.getLegend().getTopY());
                    }
                }
            }

            // Builders render only after the plot area is final, so their output uses the packed
            // geometry.
            for (int i = 0; i < layerManager.getChartCount(); i++) {
                layerManager.getChart(i).render();
            }

            boolean manualContinuousX = bottomAxis.isContinuous();
            if (elementWriter.hasNumericCategories() && manualContinuousX && bottomAxis.hasNumFmt()) {
                double[] xTicks = c.xAxis().getTicks();
                int step = 1;
                // Each tick gets a label when the axis has a major time unit. Otherwise the first
                // label's width times 1.75 sets the spacing: a 700 px plot with a 40 px label fits
                // 10 labels, so 30 ticks give step 3.
                if (bottomAxis.hasMajorTimeUnit())
                    step = 1;
                else {
                    String xDate = c.xAxis().getLabel(xTicks[0]);
                    Dimension xDim = textMeasurer.measureText(bottomAxis.getTextProperties(), xDate);
                    int maxLabels = Math.max(1, c.getPlotArea().getWidth() / (int) (xDim.width * 1.75));
                    step = Math.max(xTicks.length / maxLabels, 1);
                }

                // All labels are cleared first, so ticks skipped by the step stay blank.
                clearTickLabels(c.xAxis());

                String formatCode = bottomAxis.getNumFmt().getFormatCode();
                NumberFormatter formatter = new NumberFormatter(formatCode);

                String pLabel = null;
                for (int i = 0; i < xTicks.length; i += step) {
                    double tick = xTicks[i];
                    double xDate = tick;
                    // Tick values are converted with toChartDate before formatting, and formatter
                    // colors are prepended as color markup.
                    Color2 result = formatter.format(ChartImageRenderer.toChartDate(xDate));
                    String colorHex = "";
                    if (result.getColor() != null)
                        colorHex = "<*color= " + result.getColor() + "*>";
                    String label = colorHex + result.getText();
                    // Each label is compared with the last one written, not the last tick, so a
                    // run of equal values shows only its first label.
                    if (pLabel != null && pLabel.equals(label))
                        // Blank out a label that repeats the previous one.
                        c.xAxis().addLabel(tick, " ");
                    else {
                        pLabel = label;
                        c.xAxis().addLabel(tick, label);
                    }
                }
            }

            // Fill and grid colors are applied last because the plot background fill uses the
            // final plot area bounds.
            applyPlotBackground();
            applyGridColors();
        }
    }

    /**
     * Does nothing when the model has no plot area properties or no fill; otherwise it sizes the
     * fill to the current plot bounds and sets it as the plot background.
     */
    private void applyPlotBackground() {
        net.evsavo.format.drawingml.shape.ShapeProps shapeProps =
                chartModel.getPlotAreaProperties();
        if (shapeProps == null)
            return;
        if (shapeProps.getFill() == null)
            return;
        int color = createFillWithBounds(shapeProps.getFill(), getPlotAreaBounds());

        ((XYChart) chart).getPlotArea().setBackground(color, color, -0x1000000);
    }

    /**
     * Sets an empty label on each current tick, so only labels added afterwards show.
     */
    private void clearTickLabels(ChartDirector.Axis axis) {
        double[] ticks = axis.getTicks();
        for (int i = 0; i < ticks.length; i++)
            axis.addLabel(ticks[i], "");
    }

    /**
     * True only when the left axis is continuous and the bottom axis is not.
     */
    private boolean isLeftContinuousOnly() {
        return leftAxis.isContinuous() && !bottomAxis.isContinuous();
    }

    /**
     * A non-horizontal-bar chart gets one tick slot: a 600 px plot with 12 ticks gives 50. Under
     * J# that is multiplied by 1.02 and truncated back to int, giving 51. Horizontal bar charts
     * get half the plot width.
     */
    private int computeLabelWidth(boolean isChartType, ChartDirector.Axis axis, TextBox bottomLabelBox) {
        XYChart c = (XYChart) chart;
        int bottomLabelWidth;
        if (isChartType) {
            bottomLabelWidth = c.getPlotArea().getWidth() / axis.getTicks().length;
            double errorMultiplier = 1.02;
            if (SystemWrapper.isJSharp())
                bottomLabelWidth *= errorMultiplier;
        } else
            bottomLabelWidth = c.getPlotArea().getWidth() / 2;
        return bottomLabelWidth;
    }

    /**
     * Returns the driver context.
     */
    public DriverContext getContext() {
        return driverContext;
    }

    public XYChart getXYChart() {
        return (XYChart) chart;
    }

    /**
     * Past 29 series a default style is returned and the counter is not advanced. Otherwise all
     * colors and the fill come from the layout for this series index, then the chart style may
     * override the line color and width, and the counter advances.
     */
    public DataPointStyle nextDataPointStyle() {
        DataPointStyle style = new DataPointStyle();
        if (seriesCount > 29)
            return style;
        ChartStyle chartStyle = chartModel.getChartStyle();
        style.setAllColors(
                createLayout().getSeriesColor(seriesCount, elementWriter.getSeriesCount()));
        style.fill = createLayout().getSeriesFill(seriesCount, elementWriter.getSeriesCount());
        boolean isChartStyled = chartStyle != null && chartStyle.dataPointStyle != null && chartStyle.dataPointStyle.shapeProps != null;
        if (isChartStyled && chartStyle.dataPointStyle.fillReference.isNoFill())
            style.lineColor = -0x1000000;
        if (isChartStyled && chartStyle.dataPointStyle.shapeProps.getOutlineProps() != null)
            style.lineWidth = chartModel.getBorderWidthPx();

        seriesCount++;
        return style;
    }

    public void addLayer(Layer layer) {
        layers.add(layer);
    }

    /**
     * Each bar layer is inserted right after the last reverse bar layer, or appended when there is
     * none. With [R1, B1], adding B2 gives [R1, B2, B1].
     */
    public void addBarLayer(BarLayer layer) {
        barLayers.add(layer);
        if (reverseBarLayers.size() > 0) {
            layers.add(layers.indexOf(reverseBarLayers.get(reverseBarLayers.size() -1)) + 1, layer);
        } else
            layers.add(layer);
    }


    /**
     * Each reverse bar layer is inserted just before the first bar layer, or appended when there
     * is none, so reverse bars come before the bar group in layers.
     */
    public void addReverseBarLayer(BarLayer layer) {
        reverseBarLayers.add(layer);
        if (barLayers.size() > 0) {
            layers.add(layers.indexOf(barLayers.get(0)), layer);
        } else
            layers.add(layer);
    }

    public ArrayList<BarLayer> getBarLayers() {
        return barLayers;
    }

    public ArrayList<BarLayer> getReverseBarLayers() {
        return reverseBarLayers;
    }

    /**
     * finish applies this value halved at each end of the x axis, and only when the group count
     * exceeds 1.
     */
    public void setAutoScaleMargin(double margin) {
        autoScaleMargin = margin;
    }

    public void setGroupCount(int i) {
        groupCount = i;
    }

    public int getGroupCount() {
        return groupCount;
    }

    /**
     * Stored for finish, which passes its negation to the left and right tick-label formatters.
     */
    public void setRawNumberFormat(boolean b) {
        rawNumberFormat = b;
    }

    public boolean getRawNumberFormat() {
        return rawNumberFormat;
    }

    /**
     * Each call builds a new encoder bound to the current helper and scale.
     */
    @Override
    public RichTextEncoder getTextHelper() {
        return new RichTextEncoder(getHelper(), driverContext.getScale());
    }
    /**
     * Labels start disabled until styleAxisLabels records the real state.
     */
    public static class LabelState
    {
        public boolean getEnabled(){ return enabled;}

        public void setEnabled(boolean setVal) { enabled = setVal; }
        private boolean enabled;

        public LabelState()
        {
            enabled = false;
        }

    }

    /**
     * Style handed to callers of nextDataPointStyle. fillColor starts at 0 and the other colors
     * and lineWidth at -1 until set; outlineFill is never set by this class.
     */
    public static class DataPointStyle
    {
        /**
         * Sets the line, hover and fill colors to one value in a single call.
         */
        public void setAllColors(int color)
        {
            lineColor = color;
            hoverColor = color;
            fillColor = color;
        }

        public int fillColor;
        public int lineColor = -1;
        public int hoverColor = -1;
        public int lineWidth = -1;

        public net.evsavo.format.drawingml.color.BaseFill fill;

        public net.evsavo.format.drawingml.color.BaseFill outlineFill;

        public DataPointStyle()
        {
        }
    }

    /**
     * Besides the base background, the same color also fills the plot area, but only when the plot
     * area has a fill set and the model has no explicit plot background color.
     */
    @Override
    protected void setBackground2(int color) {
        super.setBackground2(color);

        if ((chartModel.getPlotAreaProperties() != null) && (chartModel.getPlotAreaProperties().isFillSet()) && !chartModel.hasPlotBgColor())
            ((XYChart) chart).getPlotArea().setBackground(color, -0x1000000, -0x1000000);
    }

    /**
     * Fills go in the same order as the widths set in parseTemplate: horizontal major, vertical
     * major, horizontal minor, vertical minor.
     */
    public void applyGridColors() {
        ((XYChart) chart).getPlotArea().setGridColor(createFill2(gridlines.getHorzMajor().fill),
                createFill2(gridlines.getVertMajor().fill),
                createFill2(gridlines.getHorzMinor().fill),
                createFill2(gridlines.getVertMinor().fill));
    }

    /**
     * Reads the plot area as it stands now; after packPlotArea in finish it reflects the packed
     * geometry.
     */
    public Rectangle2D.Double getPlotAreaBounds() {
        PlotArea area = ((XYChart) chart).getPlotArea();
        return new Rectangle2D.Double(area.getLeftX(), area.getTopY(), area.getWidth(), area.getHeight());
    }

}
