/*
 * Builds a ChartDirector XY chart (bar, line, box-whisker and similar layers) from a ChartML
 * description and lays it out. createChart makes the XYChart and captures the ChartML and a text
 * measurer. prepare then styles the plot area and the four axes, registers one sub-driver per
 * supported graph node, runs each sub-driver's prepare and process, and orders the layers they
 * add. render sizes the plot area from computed margins or manual percentages, rewrites and trims
 * tick labels, packs the plot area, runs each sub-driver's layout and applies backgrounds and grid
 * colors. Sub-drivers share this object's layer lists, bar count, auto-scale range and data-point
 * format counter through the public methods below, and prepare must run after createChart, and
 * render after prepare, because each step reads fields the earlier one sets.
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
import java.util.Iterator;

import net.evsavo.env.ChartBitmaps;
import net.evsavo.env.SystemWrapper;
import net.evsavo.format.TemplateParseException;
import net.evsavo.format.chartml.Axis;
import net.evsavo.format.chartml.ChartML;
import net.evsavo.format.chartml.ChartStyle;
import net.evsavo.format.chartml.GridlineProperties;
import net.evsavo.format.chartml.chartprops.ChartProps;
import net.evsavo.format.drawingml.color.BaseFill;
import net.evsavo.format.drawingml.shape.OutlineProps;
import net.evsavo.format.drawingml.shape.ShapeProps;
import net.evsavo.format.drawingml.shape.TextRunProperties;
import net.evsavo.format.drawingml.text.RichTextBody;
import net.evsavo.format.drawingml.text.TextProperties;
import net.evsavo.format.number.NumberFormatter;
import net.evsavo.format.number.Color2;

import org.apache.log4j.Logger;

/**
 * Chart driver for ChartDirector XY charts (bar, line, scatter and similar graphs).
 */
public class XYChartDriver extends CDChartDriver {
    public static Logger LOG = Logger.getLogger(XYChartDriver.class);
    /**
     * Filled by applyAxisLabelStyle during prepare for the bottom (x) and left (y) axes only;
     * render reads them to choose the bottom and left margins, and they stay false when the axis
     * has no text or run properties.
     */
    private AxisLabelState xAxisLabelState = new AxisLabelState();
    private AxisLabelState yAxisLabelState = new AxisLabelState();
    /**
     * The drivers for each graph in the chart.
     */
    private ChartDriver.DriverList layerBuilder = new ChartDriver.DriverList();

    /**
     * Counts the formats handed out by nextDataPointFormat; it selects the legend color for each
     * successive data point and stops advancing once it passes 29.
     */
    private int formatIndex = 0;

    /**
     * The ChartDirector layers of all graphs.
     */
    private ArrayList layers = new ArrayList();

    /**
     * Bar layers kept in the order they were registered, separately from layers; render uses the
     * first entry for the label overhang of horizontal bar charts.
     */
    private ArrayList<BarLayer> barLayers = new ArrayList<BarLayer>();
    /**
     * Bar layers registered through addBarLayerBefore; addBarLayer uses the last of them to decide
     * where a normal bar layer goes in layers.
     */
    private ArrayList<BarLayer> reverseBarLayers = new ArrayList<BarLayer>();
    /**
     * Set by sub-drivers; when it exceeds one on a continuous date bottom axis, render widens the
     * x-axis auto scale by autoScaleRange.
     */
    private int barCount = 0;
    private double autoScaleRange = 0;

    /**
     * Passed negated to the NumberFormatter that rewrites the y-axis tick labels in render.
     */
    private boolean sourceFormatted;

    /**
     * Filled in prepare from the bottom axis and the axis that owns the horizontal grid; widths
     * are applied there and colors at the end of render.
     */
    private GridlineProperties gridlines = new GridlineProperties();

    /**
     * These five colors go to every setPlotArea call, so the plot area keeps them when render
     * moves and resizes it; plotBgColor may be replaced in prepare from the ChartML plot
     * background.
     */
    int plotBgColor = 0xFFFFFF;
    int plotLineColor = -1;
    int defaultLineColor = ChartDirector.Chart.Transparent;
    int defaultAxisColor = 0x868686;
    int plotBorderColor = ChartDirector.Chart.Transparent;
    /**
     * Label box of the bottom (x) axis, or null when that axis has no text or run properties;
     * render limits its width in compress mode.
     */
    private TextBox xAxisLabelBox;
    /**
     * Measures label text with ChartML fonts; render uses it for truncation, overhang and packing.
     */
    private ChartTextMeasurer labelMeasurer;
    private ChartML chartml;
    /**
     * Set in prepare; they name ChartDirector positions, so leftAxis styles yAxis(), bottomAxis
     * styles xAxis(), and so on, even when a horizontal bar chart maps ChartML's horizontal axes
     * onto the left and right.
     */
    private Axis leftAxis;
    private Axis bottomAxis;
    private Axis topAxis;
    private Axis rightAxis;


    /**
     * Create a new XY chart driver.
     *
     * @param renderer This object's parent.
     */
    public XYChartDriver(final ChartRenderer renderer) {
        super(renderer);
    }


    @Override
    public BaseChart createChart(int width, int height) {
        // The chart goes into the inherited field; chartml and labelMeasurer are captured here
        // because prepare and render both read them.
        chart = new XYChart(width, height);
        chartml = baseDriver.getChartML();
        labelMeasurer = new ChartTextMeasurer(this, chartml);
        return chart;
    }

    @Override
    public void prepare() throws TemplateParseException {
        XYChart chart = (XYChart) this.chart;
        chart.setAntiAlias(true);

        // Only an explicit ChartML plot background replaces the default white; the cast requires
        // createFill to return an Integer for this fill.
        if (chartml.hasPlotBgColor())
            plotBgColor = (Integer) getHelper().createFill(chartml.getPlotBackgroundColor());
        // Position and size are set for real in render, which calls setPlotArea again with
        // computed bounds and these same colors.
        chart.setPlotArea(-1, -1, -1, -1, plotBgColor, plotLineColor, defaultLineColor, defaultAxisColor, plotBorderColor);

        boolean hasLineLayer = false;

        // find all the graphs, and add a layer for them.
        for (Iterator chartIter = chartml.getChartNodes().iterator(); chartIter.hasNext();) {
            ChartProps graph = (ChartProps)chartIter.next();
            // Graph nodes of unsupported types get no sub-driver and so no layer; hasLineLayer
            // records whether the driver just added is a LineGraph, which later decides whether
            // line layers are brought to the front.
            if (ChartDriver.isSupportedChartType(graph.getChartType())) {
                layerBuilder.addDriver(graph, this);
                if (!hasLineLayer && layerBuilder.getDriver(layerBuilder.getDriverCount() - 1) instanceof LineGraph)
                    hasLineLayer = true;
            }
        }

        layerBuilder.assignIndexes();

        // title
        if (baseDriver.hasTitle()) {
            // A title that exists but has no CDML text gets one: with exactly one data set the
            // first series name is used and the overlay flag cleared so render reserves space for
            // it; with any other count the default "Chart Title" is added. A single unnamed series
            // leaves the title without CDML.
            String chartTitleCdml = baseDriver.getTitle().getCdml();
            if (chartTitleCdml == null) {
                if (dataSet.size() == 1) {
                    // use name of 1st (only) data series as the title
                    String serTitle = dataSet.get(0).getSeriesName(0);
                    if (serTitle != null) {
                        chartTitleCdml = buildTitleCdml(serTitle);
                        baseDriver.addTitle(chartTitleCdml);
                        baseDriver.getTitle().setTitleOverlay(false);
                    }
                } else {
                    // create default title "Chart Title".
                    chartTitleCdml = buildTitleCdml("Chart Title");
                    baseDriver.addTitle(chartTitleCdml);
                }
            }
        }

        // axes
        leftAxis = chartml.getXYChartProps().getVertAxLeft();
        rightAxis = chartml.getXYChartProps().getVertAxRight();
        bottomAxis = chartml.getXYChartProps().getHorzAxBot();
        topAxis = chartml.getXYChartProps().getHorzAxTop();
        // isBarChart is true when any graph has bar direction "bar"; then ChartML's horizontal
        // axes drive ChartDirector's y axes and the vertical axes drive the x axes, matching the
        // swapped orientation of a horizontal bar chart.
        if (isBarChart(chartml)) {
            leftAxis = chartml.getXYChartProps().getHorzAxBot();
            rightAxis = chartml.getXYChartProps().getHorzAxTop();
            bottomAxis = chartml.getXYChartProps().getVertAxLeft();
            topAxis = chartml.getXYChartProps().getVertAxRight();
        }

        // Bottom and left axes are required; the messages name the ChartML axis before the swap,
        // so a bar chart missing its bottom axis reports a missing left vertical axis.
        if (bottomAxis == null) {
            if (isBarChart(chartml))
                throw new TemplateParseException("Missing left vertical axis on bar chart. Note: having only a right axis is not supported at this time.");
            throw new TemplateParseException("Missing bottom horizontal axis. Note: having only a top axis is not supported at this time.");
        }
        if (leftAxis == null) {
            if (isBarChart(chartml))
                throw new TemplateParseException("Missing bottom horizontal axis on bar chart. Note: having only a top axis is not supported at this time.");
            throw new TemplateParseException("Missing left vertical axis. Note: having only a right axis is not supported at this time.");
        }

        // The horizontal gridlines follow the right axis only when it exists and has major or
        // minor gridlines; in every other case they follow the left axis.
        final boolean isHorzGridRight = rightAxis != null && (rightAxis.hasMajorGridlines() || rightAxis.hasMinorGridlines());
        final Axis horzGridAxis = isHorzGridRight ? rightAxis : leftAxis;
        if (isHorzGridRight) {
            // the horizontal grid lines follow the right axis.
            chart.getPlotArea().setGridAxis(chart.xAxis(), chart.yAxis2());
        }

        // The four widths go in the order horizontal major, vertical major, horizontal minor,
        // vertical minor, converted from twips to pixels; applyGridColors uses the same order for
        // colors.
        gridlines.determineGridlines(bottomAxis, horzGridAxis);
        chart.getPlotArea().setGridWidth(twipsToPixels(gridlines.getHorzMajor().width),
                twipsToPixels(gridlines.getVertMajor().width),
                twipsToPixels(gridlines.getHorzMinor().width),
                twipsToPixels(gridlines.getVertMinor().width));

        // A null axis (right or top when absent) only gets transparent tick marks through
        // applyDefaultAxisStyle.
        applyAxisStyle(leftAxis, chart.yAxis());
        applyAxisStyle(rightAxis, chart.yAxis2());
        // A "between" cross on the bottom axis shifts the y-axis ticks by half a step, and the
        // same on the left axis shifts both x axes below, so values sit between ticks.
        if ("between".equals(bottomAxis.getCrossBetween()))
            chart.yAxis().setTickOffset(0.5);
        // Only the left and bottom axes record their label state; render's margin choice reads
        // nothing for the right and top axes, so they pass null.
        applyAxisLabelStyle(leftAxis, chart.yAxis(), yAxisLabelState);
        applyAxisLabelStyle(rightAxis, chart.yAxis2(), null);

        // Axis titles are formatted at a fixed 10 points before DPI scaling is applied by the
        // formatter.
        double vertAxLeftTitleFontSz = 10;
        double vertAxRightTitleFontSz = 10;
        // Left and right titles are rendered vertical for normal charts and horizontal for
        // horizontal bar charts; the bottom and top titles below do the opposite.
        if (leftAxis.hasTitle()) {
            // standard: left axis title vertical except for column.
            boolean treatAsVert = !isBarChart(chartml);
            String yAxLeftTitle = baseDriver.getTextFormatter().toCdml(leftAxis.getTitle(), treatAsVert, vertAxLeftTitleFontSz);
            chart.yAxis().setTitle(withDefaultAxisTitle(yAxLeftTitle));
        }
        if (rightAxis != null && rightAxis.hasTitle()) {
            // standard: right axis title vertical except for column.
            boolean treatAsVert = !isBarChart(chartml);
            String yAxRightTitle = baseDriver.getTextFormatter().toCdml(rightAxis.getTitle(), treatAsVert, vertAxRightTitleFontSz);
            chart.yAxis2().setTitle(withDefaultAxisTitle(yAxRightTitle));
        }
        applyAxisStyle(bottomAxis, chart.xAxis());
        applyAxisStyle(topAxis, chart.xAxis2());
        // The bottom label box is kept so render can cap each label's width when x-axis labels may
        // wrap.
        xAxisLabelBox = applyAxisLabelStyle(bottomAxis, chart.xAxis(), xAxisLabelState);
        applyAxisLabelStyle(topAxis, chart.xAxis2(), null);
        if ("between".equals(leftAxis.getCrossBetween())) {
            chart.xAxis().setTickOffset(0.5);
            chart.xAxis2().setTickOffset(0.5);
        }
        double horzAxBotTitleFontSize = 10;
        double horzAxTopTitleFontSize = 10;
        if (bottomAxis.hasTitle()) {
            // standard: bottom axis title horizontal except for column.
            boolean treatAsVert = isBarChart(chartml);
            String xAxBotTitle = getLabelHelper().toCdml(bottomAxis.getTitle(), treatAsVert, horzAxBotTitleFontSize);
            chart.xAxis().setTitle(withDefaultAxisTitle(xAxBotTitle));
        }
        if (topAxis != null && topAxis.hasTitle()) {
            // standard: top axis title horizontal except for column.
            boolean treatAsVert = isBarChart(chartml);
            String xAxTopTitle = getLabelHelper().toCdml(topAxis.getTitle(), treatAsVert, horzAxTopTitleFontSize);
            chart.xAxis2().setTitle(withDefaultAxisTitle(xAxTopTitle));
        }

        // Prepare and process all of the sub-graphs.
        for (int idx = 0; idx < layerBuilder.getDriverCount(); idx++) {
            // Each sub-driver runs prepare then process before the next one starts; the baseline
            // and layer-ordering steps below work on whatever layers the sub-drivers have added by
            // then.
            layerBuilder.getDriver(idx).prepare();
            layerBuilder.getDriver(idx).process();
        }

        // When the bottom axis sets a crossing value, every layer's baseline moves there and a
        // y-axis mark with color 0 is added at that value.
        if (bottomAxis.hasCrossesAt()) {
            Iterator it = layers.iterator();
            while (it.hasNext()) {
                Layer layer = (Layer)it.next();
                layer.setBaseLine(bottomAxis.getCrossesAt());
                chart.yAxis().addMark(bottomAxis.getCrossesAt(), 0);
            }
        }

        // Ticks whose index is not a multiple of the interval get a single-space label, hiding
        // them; with an interval of 3, ticks 0, 3, 6 keep their labels. The interval must be
        // nonzero, since the modulo would otherwise throw.
        if (bottomAxis.hasLabelInterval()) {
            int labelStep = bottomAxis.getLabelInterval();
            double[] ticks = chart.xAxis().getTicks();
            for (int idx = 0; idx < ticks.length; idx++)
                if (idx % labelStep != 0)
                    chart.xAxis().addLabel(ticks[idx], " ");
        }
        if (topAxis != null && topAxis.hasLabelInterval()) {
            int labelStep = topAxis.getLabelInterval();
            double[] ticks = chart.xAxis2().getTicks();
            for (int idx = 0; idx < ticks.length; idx++)
                if (idx % labelStep != 0)
                    chart.xAxis2().addLabel(ticks[idx], " ");
        }

        // move all of the graphs into the background except the last one
        // (Except for the bar charts ...).
        if (layers.size() > 1) {
            // Walking from the second-to-last layer down to the first, each non-bar layer is moved
            // back, so the last-added layer and all bar layers stay above them.
            for (int idx = layers.size() - 2; idx >= 0; idx--) {
                Layer layerOn = (Layer)layers.get(idx);
                if (!(layerOn instanceof BarLayer))
                    layerOn.moveBack();
            }
            // Line layers are then moved front from the last listed to the first, so the
            // first-listed line layer receives the final moveFront call.
            if (hasLineLayer) {
                ArrayList lineLayers = new ArrayList();
                for (int idx = 0; idx < layers.size(); idx++)
                    if (layers.get(idx) instanceof LineLayer)
                        lineLayers.add(layers.get(idx));
                for (int idx = lineLayers.size() - 1; idx >= 0; idx--)
                    ((Layer)lineLayers.get(idx)).moveFront();
            }
        }
        // Box-whisker layers are brought forward after the line layers, so they end on top, and
        // this runs even when there is only one layer.
        for (int idx = 0; idx < layers.size(); idx++)
            if (layers.get(idx) instanceof BoxWhiskerLayer)
                ((Layer)layers.get(idx)).moveFront();
    }

    /**
     * Colors the axis line from the outline fill (default 0x868686), hides line and ticks with a
     * transparent color when the axis has no labels, and scales tick width, tick length and line
     * width by the DPI; at a DPI scale of 1.5 ticks are 1 pixel wide and 6 pixels long.
     */
    private void applyAxisStyle(Axis axisProps, ChartDirector.Axis axis) {
        if (axisProps == null) {
            applyDefaultAxisStyle(axis);
            return;
        }

        ShapeProps shapeProps = axisProps.getShapeProperties();
        OutlineProps outlineProps = shapeProps == null ? null : shapeProps.getOutlineProps();

        // 1st use theme color
        int axisColor = 0x868686;
        if (shapeProps != null && shapeProps.getOutlineProps() != null) {
            // then override what themes color.
            axisColor = (Integer) getHelper().createFill(shapeProps.getOutlineProps().getFill());
        }
        if (!axisProps.hasAxisLabels())
            // without axis labels the axis is drawn transparent.
            axisColor = ChartUnits.TRANSPARENT;
        // Label and title colors use ChartDirector's default text color; the last argument makes
        // the tick color transparent before setTickColor below picks the real one.
        axis.setColors(axisColor, ChartDirector.Chart.TextColor, ChartDirector.Chart.TextColor, ChartDirector.Chart.Transparent);

        final int defaultTickWidth = (int) (1 * baseDriver.getDpiScale());
        axis.setTickWidth(defaultTickWidth, defaultTickWidth);

        final int defaultTickLength = (int) (4 * baseDriver.getDpiScale());
        axis.setTickLength2(defaultTickLength, defaultTickLength);

        final int axisBorderWidth;
        {
            // An outline width of zero counts as unset and falls back to one pixel scaled by the
            // DPI.
            if (outlineProps != null && outlineProps.getWidthTwips() != 0) {
                axisBorderWidth = (int) ChartUnits.twipsToPixels(outlineProps.getWidthTwips(), baseDriver.getDpi());
            } else {
                axisBorderWidth = (int) (1 * baseDriver.getDpiScale());
            }
        }

        axis.setWidth(axisBorderWidth);

        // Each tick kind takes the axis color only when the ChartML axis enables it; otherwise it
        // is transparent.
        int majorTickColor = axisProps.hasMajorTickMarks() ? axisColor : ChartDirector.Chart.Transparent;
        int minorTickColor = axisProps.hasMinorTickMarks() ? axisColor : ChartDirector.Chart.Transparent;
        axis.setTickColor(majorTickColor, minorTickColor);

        // A gap of one twelfth of an inch separates labels from the axis; the max with 0 keeps it
        // from going negative.
        int defaultLabelGap = (int) Math.max(ChartUnits.inchesToPixels(1.0 / 12.0, baseDriver.getDpi()), 0);
        axis.setLabelGap(defaultLabelGap);

    }

    /**
     * Used for axes absent from the ChartML; only ticks are hidden, the rest stays at
     * ChartDirector's settings.
     */
    private void applyDefaultAxisStyle(ChartDirector.Axis axis) {
        axis.setTickColor(ChartDirector.Chart.Transparent, ChartDirector.Chart.Transparent);
    }

    /**
     * Returns null, leaving ChartDirector's label style, when the axis, its text properties or its
     * run properties are missing; otherwise sets font, scaled size, color and rotation and returns
     * the label box. textProps must carry body properties and a typeface, as both are read without
     * checks.
     */
    private TextBox applyAxisLabelStyle(Axis axisProps, ChartDirector.Axis axis, AxisLabelState axisData) {
        TextBox axisTextBox = null;
        TextProperties textProps = axisProps != null ? axisProps.getTextProperties() : null;
        if (textProps == null)
            return axisTextBox;

        TextRunProperties runProps = textProps.getRunProperties();
        if (runProps == null)
            return axisTextBox;

        int fontColor = -65534;
        if (runProps.getFill() != null)
            fontColor = (Integer) getFormatHelper().createFill(runProps.getFill());

        // This flag both turns the font transparent when false and is stored in axisData so render
        // can pick the narrower label margin.
        boolean hasAxisLabels = axisProps.isTickLblPosNone() && !axisProps.isDelete();
        if (!hasAxisLabels)
            // hide the labels by making the font transparent.
            fontColor = ChartUnits.TRANSPARENT;

        if (axisData != null)
            axisData.setHasValueLabels(hasAxisLabels);

        // toChartAngle converts the ChartML body rotation into the angle ChartDirector expects for
        // labels.
        int rotation = ChartUnits.toChartAngle(textProps.getBodyProperties().getRotation(), false);
        String typeFace = textProps.getRunProperties().getTypeface().getValue();
        double fontSize = textProps.getRunProperties().getFontSizePts();
        // The point size is multiplied by the DPI scale, e.g. 9 points at scale 2 gives 18; the
        // color is set again on the returned box so the box itself carries it.
        axisTextBox = axis.setLabelStyle(typeFace, fontSize * baseDriver.getDpiScale(),
                fontColor, rotation);
        axisTextBox.setFontColor(fontColor);

        return axisTextBox;
    }


    /**
     * Return the ChartDirector CDML string for a default chart title with the given text.
     *
     * @return The ChartDirector CDML string for the title of the chart.
     */
    private String buildTitleCdml(final String title) {
        // The title body comes from ChartML's default title styling, and the base driver's
        // formatter turns it into CDML.
        RichTextBody titleBody = chartml.createDefaultTitleBody(title);
        return baseDriver.getTextFormatter().toCdml(titleBody, false);
    }

    /**
     * A title whose CDML conversion yields null is replaced by "Axis Title" in 10-point Calibri
     * scaled by the DPI.
     */
    private String withDefaultAxisTitle(String title) {
        if (title == null)
            title = buildFontCdml("Axis Title", "Calibri", 10, baseDriver.getDpiScale());
        return title;
    }

    /**
     * Produces a CDML font tag followed by the text; ("Axis Title", "Calibri", 10, 1.5) gives
     * "<*font=Calibri,size=15.0*>Axis Title".
     */
    private String buildFontCdml(String title, String fontName, double fontSize, double dpiScaleFactor) {
        StringBuilder cdmlBuf = new StringBuilder();
        cdmlBuf.append("<*font=");
        cdmlBuf.append(fontName);
        cdmlBuf.append(",size=");
        cdmlBuf.append(fontSize * dpiScaleFactor);
        cdmlBuf.append("*>");
        cdmlBuf.append(title);
        return cdmlBuf.toString();
    }
    
    /**
     * Rescans every graph node on each call and returns true at the first one whose bar direction
     * is "bar"; columns or graphs without bar properties yield false.
     */
    private boolean isBarChart(ChartML chartml) {
        for (Iterator chartIter = chartml.getChartNodes().iterator(); chartIter.hasNext();) {
            ChartProps graph = (ChartProps)chartIter.next();
            if (graph.getBarChartProps() != null && "bar".equals(graph.getBarChartProps().getBarDirection()))
                return true;
        }
        return false;
    }

    @Override
    public void render() {
        final XYChart xyChart = (XYChart) chart;

        ChartML chartml = baseDriver.getChartML();

        final boolean isNotBarOrientation = !isBarChart(chartml);

        final int dpi = baseDriver.getDpi();

        // Reads ChartML's bottom horizontal axis directly rather than the mapped bottomAxis; for a
        // continuous date axis the scale is rounded at both ends, and with more than one bar
        // series half of autoScaleRange pads each end, so a range of 2 adds 1 on each side.
        final boolean isContinuous = chartml.getXYChartProps().getHorzAxBot().isContinuous();
        if (isContinuous && dataSet.hasAnyDateCategories()) {
            xyChart.xAxis().setRounding(true, true);
            if (barCount > 1)
                xyChart.xAxis().setAutoScale(autoScaleRange / 2, autoScaleRange / 2);
        }

        // Detect if there are layout overrides
        boolean isAutoLayout = !chartml.hasPALayoutOverrides();

        // Determine amount of padding for margins from a variety of possible factors

        // bottom margin
        int botMarPxAuto = -1;
        // left margin
        int leftMarPxAuto = -1;
        // right margin
        int rightMarPxAuto = -1;
        // top margin
        int topMarPxAuto = -1;
        int paLeftXPxManual = -1;
        int paTopYPxManual = -1;
        int paWidthPxManual = -1;
        int paHeightPxManual = -1;

        // Auto layout starts from margins of 7/48 inch, except that the bottom and left margins
        // shrink to 1/12 inch when their axis has no title but shows value labels.
        if (isAutoLayout) {
            // by default we assume we need room for labels
            botMarPxAuto = bottomAxis.hasTitle() ? (int) ChartUnits.inchesToPixels(7 / 48.0, dpi) :
                    xAxisLabelState.getHasValueLabels() ? (int) ChartUnits.inchesToPixels(1 / 12.0, dpi) : (int) ChartUnits.inchesToPixels(7 / 48.0, dpi);
            leftMarPxAuto = leftAxis.hasTitle() ? (int) ChartUnits.inchesToPixels(7 / 48.0, dpi) :
                    yAxisLabelState.getHasValueLabels() ? (int) ChartUnits.inchesToPixels(1 / 12.0, dpi) : (int) ChartUnits.inchesToPixels(7 / 48.0, dpi);
            rightMarPxAuto = (int) ChartUnits.inchesToPixels(7 / 48.0, dpi);
            topMarPxAuto = (int) ChartUnits.inchesToPixels(7 / 48.0, dpi);

        } else {

            // Override PA position

            final double paLeftXPct = chartml
                    .getPALayoutOverrides().getLeftPercent();
            final double paTopYPct = chartml
                    .getPALayoutOverrides().getTopPercent();
            final double paWidthPct = chartml
                    .getPALayoutOverrides().getWidthPercent();
            final double paHeightPct = chartml
                    .getPALayoutOverrides().getHeightPercent();
            // The override values are used as fractions of the chart size: a left value of 0.1 on
            // a 600-pixel-wide chart places the plot area at x = 60.
            paLeftXPxManual = (int) (xyChart.getWidth() * paLeftXPct);
            paTopYPxManual = (int) (xyChart.getHeight() * paTopYPct);
            paWidthPxManual = (int) (xyChart.getWidth() * paWidthPct);
            paHeightPxManual = (int) (xyChart.getHeight() * paHeightPct);

        }

        int newPaRightPxAuto = -1;

        if (isAutoLayout) {

            // legend space
            if (baseDriver.hasLegend() && !baseDriver.getLegend().isLegendOverlay2()) {
                // A non-overlay legend widens the margin on its side by its width or height; "l"
                // also adds a 7/48-inch gap. Any other position code reserves nothing.
                String legendPos =  baseDriver.getLegend().getLegendPos2();
                if ("r".equals(legendPos))
                    rightMarPxAuto += xyChart.getLegend().getWidth();
                else if ("l".equals(legendPos))
                    leftMarPxAuto += xyChart.getLegend().getWidth() + (int) ChartUnits.inchesToPixels(7 / 48.0, dpi);
                else if ("t".equals(legendPos))
                    topMarPxAuto += xyChart.getLegend().getHeight();
                else if ("b".equals(legendPos))
                    botMarPxAuto += xyChart.getLegend().getHeight();
            }

            // title space
            if (baseDriver.hasTitle() && !baseDriver.getTitle().isTitleOverlay()) {
                // A non-overlay title pushes the top margin down: with manual edge layout by the
                // title's top Y plus its height, otherwise by its height plus 7/48 inch.
                TextBox titleBox = baseDriver.getTitle().getTitleBox();
                if (baseDriver.getTitle().isEdgeModeManualLayout())
                    topMarPxAuto += titleBox.getTopY() + titleBox.getHeight();
                else
                    topMarPxAuto += titleBox.getHeight() + (int) ChartUnits.inchesToPixels(7 / 48.0, dpi);
            }

            // Now we know how much space to reserve around the chart for labels etc. Use this space for the plot area.

            newPaRightPxAuto = baseDriver.getWidthPx() - rightMarPxAuto;
            // On a 600 by 400 chart with left 14, right 14, top 40 and bottom 8 margins, this
            // places the plot at (14, 40) with size 572 by 352.
            xyChart.setPlotArea(leftMarPxAuto, topMarPxAuto,
                    newPaRightPxAuto - leftMarPxAuto, baseDriver.getHeightPx()
                    - (botMarPxAuto + topMarPxAuto), plotBgColor,
                    plotLineColor, defaultLineColor, defaultAxisColor, plotBorderColor);

        } else {

            // Override PA
            xyChart.setPlotArea(paLeftXPxManual, paTopYPxManual, paWidthPxManual,
                    paHeightPxManual, plotBgColor, plotLineColor, defaultLineColor, defaultAxisColor, plotBorderColor);
        }

        // Axis scales and ticks are computed here, and every later step reads the tick positions
        // and labels this produces.
        xyChart.layoutAxes();

        // Add units to tick numbers (e.g. $, %, x1000).
        // We do this here instead of above, because we need to know the actual labels of the ticks.
        {
            // Each labelled y-axis tick is relabelled through the axis number format, with an
            // optional CDML color prefix. For a negative tick whose formatted text lacks a leading
            // minus, one is prepended: -5 formatted as "5" becomes "-5", then "\-5" after
            // escaping.
            Axis yAxPrimary = leftAxis;
            if (yAxPrimary.hasNumFmt()) {
                String formatCode = yAxPrimary.getNumFmt().getFormatCode();
                NumberFormatter formatCodeParser = new NumberFormatter(formatCode, !sourceFormatted);
                double[] ticks = xyChart.yAxis().getTicks();
                for (int i = 0; i < ticks.length; i++) {
                    String label = xyChart.yAxis().getLabel(ticks[i]);
                    if (label != null) {
                        Color2 formatResult = formatCodeParser.format(ticks[i]);
                        if (ticks[i] < 0 && !formatResult.getLabel().startsWith("-"))
                            formatResult.setLabel("-" + formatResult.getLabel());
                        String colorPart = "";
                        if (formatResult.getHexValue() != null)
                            colorPart = "<*color= " + formatResult.getHexValue() + "*>";
                        // escape a leading minus sign for CDML
                        String ftext = formatResult.getLabel();
                        if (ftext != null && ftext.length() > 0 && ftext.charAt(0) == '-')
                            ftext = "\\" + ftext;
                        xyChart.yAxis().addLabel(ticks[i], colorPart + ftext);
                    }
                }
            }
            // The right axis gets the same relabelling from its own format code and yAxis2's
            // ticks.
            if (rightAxis != null && rightAxis.hasNumFmt()) {
                String formatCode = rightAxis.getNumFmt().getFormatCode();
                NumberFormatter formatCodeParser = new NumberFormatter(formatCode, !sourceFormatted);
                double[] ticks = xyChart.yAxis2().getTicks();
                for (int i = 0; i < ticks.length; i++) {
                    String label = xyChart.yAxis2().getLabel(ticks[i]);
                    if (label != null) {
                        Color2 formatResult = formatCodeParser.format(ticks[i]);
                        String colorPart = "";
                        if (formatResult.getHexValue() != null)
                            colorPart = "<*color= " + formatResult.getHexValue() + "*>";
                        String ftext = formatResult.getLabel();
                        if (ftext != null && ftext.length() > 0 && ftext.charAt(0) == '-')
                            ftext = "\\" + ftext;
                        xyChart.yAxis2().addLabel(ticks[i], colorPart + ftext);
                    }
                }
            }
        }

        // Decide whether the x-axis labels may wrap.
        boolean okToWrapXAxis = isLeftAxisOnlyContinuous();
        // Bottom label rotation in chart degrees, 0 when the axis has no text properties; the
        // overhang check below only acts when it is positive.
        final double horzAxBotLblRot = bottomAxis.getTextProperties() == null ? 0
                : ChartUnits.toChartAngle(bottomAxis.getTextProperties().getBodyProperties().getRotation(), false);

        // Wrapping is allowed when the left axis is continuous and the bottom one is not, or when
        // the bottom axis is a continuous date axis with a number format and a major time unit,
        // and in both cases only if the bottom axis permits wrapped labels.
        boolean isManualTimeIncSet = chartml.getXYChartProps().getHorzAxBot().isContinuous() && dataSet.hasAnyDateCategories()
                && chartml.getXYChartProps().getHorzAxBot().hasNumFmt() && chartml.getXYChartProps().getHorzAxBot().hasMajorTimeUnit();
        okToWrapXAxis = okToWrapXAxis || isManualTimeIncSet;
        // only if the axis allows wrapped labels.
        okToWrapXAxis = okToWrapXAxis && bottomAxis.canWrapAxisLabels();

        // Truncate x-axis labels that are too tall.
        if (isAutoLayout && !okToWrapXAxis && isNotBarOrientation && xyChart.xAxis().getTicks().length > 0) {
            // Make sure the labels do not intrude too much on the plot area.
            double[] ticks = xyChart.xAxis().getTicks();
            // Truncation only happens under auto layout, without wrapping, in vertical orientation
            // and with at least one tick.
            TextProperties textProps = bottomAxis.getTextProperties();
            Dimension labelSizeOn = labelMeasurer.measureText(textProps, "");
            // We limit vertical labels to half of the chart's height.

            double lblHeightLimit = xyChart.getHeight() / 2 - (topMarPxAuto + botMarPxAuto);
            // The height limit is half the chart height minus the top and bottom margins: 400 high
            // with margins 40 and 14 gives 146 pixels. Characters are dropped from the end until
            // the label plus an ellipsis fits, and a label cut down to nothing becomes a lone
            // ellipsis.
            for (int i = 0; i < ticks.length; i++) {
                String label = xyChart.xAxis().getLabel(ticks[i]);
                if (label != null && label.length() > 0) {

                    labelSizeOn = labelMeasurer.measureText(textProps, label);
                    boolean truncated = false;
                    while (labelSizeOn.height > lblHeightLimit) {
                        label = label.substring(0, label.length() - 1);
                        truncated = true;
                        if (label.length() == 0)
                            break;
                        labelSizeOn = labelMeasurer.measureText(textProps, label + '…');
                    }
                    if (truncated)
                        xyChart.xAxis().addLabel(ticks[i], label + '…');

                }
            }
        }

        // For "midCat" crossing, the first and last category labels are centred on the plot edges,
        // so the left margin grows to half the first label's width and the right margin to half
        // the last label's width plus 1/12 inch; an 80-pixel last label needs at least 40 pixels
        // plus that gap.
        if (isAutoLayout && "midCat".equals(leftAxis.getCrossBetween())
                && xyChart.xAxis().getTicks().length > 0) {

            // Make room for half of the first label on the left side of the plot area.

            // Find the width of the left most label.
            final String firstLabel = xyChart.xAxis().getLabel(xyChart.xAxis().getTicks()[0]);
            Dimension firstLabelSize = labelMeasurer.measureText(
                    bottomAxis.getTextProperties(), firstLabel);

            if (leftMarPxAuto < firstLabelSize.width / 2)
                leftMarPxAuto = firstLabelSize.width / 2;

            // Make room for half of the last label on the right side of the plot area.

            // Find the width of the right most label.
            final String lastLabel = xyChart.xAxis().getLabel(xyChart.xAxis().getTicks()[xyChart.xAxis().getTicks().length - 1]);
            Dimension lastLabelSize = labelMeasurer.measureText(
                    bottomAxis.getTextProperties(), lastLabel);

            int spaceForEndOfLabel = lastLabelSize.width / 2
                    + (int) ChartUnits.inchesToPixels(1 / 12.0, dpi);
            if (rightMarPxAuto < spaceForEndOfLabel)
                rightMarPxAuto = spaceForEndOfLabel;
        }

        // Stays -1 when wrapping is off and is passed that way to measureText below.
        int xAxisLabelMaxWidthPx = -1;
        if (xyChart.xAxis().getTicks().length > 0 && okToWrapXAxis) {
            // Compress mode: limit the width of each label.
            xAxisLabelMaxWidthPx = computeXAxisLabelMaxWidth(isNotBarOrientation, xyChart.xAxis(), xAxisLabelBox);

            if (xAxisLabelBox != null)
                xAxisLabelBox.setMaxWidth(xAxisLabelMaxWidthPx);
        }

        if (isAutoLayout && xyChart.xAxis().getTicks().length > 0) {

            // Auto layout and at least one point.

            double xFirstTick = xyChart.xAxis().getTicks()[0];
            // The first label is measured at the capped width so a wrapped label's height and
            // width are used.
            String xFirstLabel = xyChart.xAxis().getLabel(xFirstTick);
            Dimension firstTickSize = labelMeasurer.measureText(
                    bottomAxis.getTextProperties(), xFirstLabel, xAxisLabelMaxWidthPx);

            if (isNotBarOrientation) {
                // Find left most point (in case of gaps in the data).
                int southWestHorzFirstTick = Integer.MAX_VALUE;
                // The smallest x pixel of the first tick across all layers is used, since layers
                // with gaps may place it differently.
                for (Iterator it = layers.iterator(); it.hasNext(); ) {
                    Layer layer = (Layer) it.next();
                    int pxFirstTick = layer.getXCoor(xFirstTick);

                    if (pxFirstTick < southWestHorzFirstTick) {
                        southWestHorzFirstTick = pxFirstTick;
                    }
                }

                // Overhang example: plot left 50 minus axis thickness 30 gives 20; a tick at 60
                // with a 100-pixel label starts at -40, so 60 pixels overhang and the left margin
                // grows to 60, only when labels are rotated.
                int packLeftX = xyChart.getPlotArea().getLeftX() - xyChart.yAxis().getThickness(); // include axis line in plot area.
                int xFirstLabelLeftX = southWestHorzFirstTick - firstTickSize.width;
                int xFirstLblOver = packLeftX - xFirstLabelLeftX;
                if (horzAxBotLblRot > 0) {
                    if (leftMarPxAuto < xFirstLblOver) {
                        leftMarPxAuto = xFirstLblOver;
                    }
                }

            } else {

                // In the swapped bar orientation the x coordinate is vertical, so the first
                // label's bottom is compared with the plot bottom plus the y-axis thickness and
                // any excess enlarges the bottom margin. At least one bar layer must exist here.
                int soutWestVertFirstTick = barLayers.get(0).getXCoor(xFirstTick);
                int yPxPaBot = xyChart.getPlotArea().getTopY()
                        + xyChart.getPlotArea().getHeight();
                int xFirstLblOver = soutWestVertFirstTick
                        + firstTickSize.height
                        - (yPxPaBot + xyChart.yAxis().getThickness());

                if (botMarPxAuto < xFirstLblOver) {
                    botMarPxAuto = xFirstLblOver;
                }

            }

        }

        if (isAutoLayout) {

            // The right edge is recomputed because the midCat step may have enlarged the right
            // margin.
            newPaRightPxAuto = baseDriver.getWidthPx() - rightMarPxAuto;

            int packLeftX = leftMarPxAuto;
            int packTopY = topMarPxAuto;
            int packRightX = baseDriver.getWidthPx() - rightMarPxAuto;
            int packBottomY = baseDriver.getHeightPx() - botMarPxAuto;

            Rectangle2D plotAreaRect = labelMeasurer.plotArea(new Dimension(xyChart
                    .getWidth(), xyChart.getHeight()));

            // packPlotArea fits the plot and its axes inside the margin box, with a minimum width
            // of a quarter of the chart width and a minimum height from the measurer's plot-area
            // estimate.
            xyChart.packPlotArea(packLeftX, packTopY, packRightX, packBottomY, xyChart.getWidth() / 4, (int) plotAreaRect.getHeight());

            if (baseDriver.hasLegend() && !baseDriver.getLegend().isLegendOverlay2() && "r".equals(baseDriver.getLegend().getLegendPos2())) {
                int lgdSpc = (int) ChartUnits.inchesToPixels(7 / 48.0, dpi) / 2;
                // A right-side legend is moved to half of 7/48 inch beyond the margin-based right
                // edge, keeping its top.
                xyChart.getLegend().setPos(newPaRightPxAuto + lgdSpc, xyChart.getLegend().getTopY());
            }
        }

        // Sub-driver layout runs only now, after the plot area has its final bounds.
        for (int idx = 0; idx < layerBuilder.getDriverCount(); idx++)
            layerBuilder.getDriver(idx).layout();

        // For a continuous date bottom axis with a number format, all x labels are blanked and
        // every tickInc-th tick is relabelled with the formatted date from
        // ChartBitmaps.epochToDate.
        boolean isContinuous1 = bottomAxis.isContinuous();
        if (dataSet.hasAnyDateCategories() && isContinuous1 && bottomAxis.hasNumFmt()) {
            // epoch time.
            double[] ticks = xyChart.xAxis().getTicks();
            final int tickInc;
            // 1st try to use the tick date info to bump up or down by the time unit.
            if (bottomAxis.hasMajorTimeUnit()) {
                // With a major time unit every tick is labelled; otherwise the step spreads labels
                // by width: a 500-pixel plot and a 40-pixel label give 500 / 70 = 7 labels, so 30
                // ticks use a step of 4.
                tickInc = 1;
            } else {
                // then see how wide each tick is, and adjust to spread the labels out.
                String xFirstLabel = " ";
                if (ticks.length > 0) {
                    xFirstLabel = xyChart.xAxis().getLabel(ticks[0]);
                }

                Dimension labelSize = labelMeasurer.measureText(
                        bottomAxis.getTextProperties(), xFirstLabel);

                final int numLbl = Math.max(1, xyChart.getPlotArea().getWidth() / (int) (labelSize.width * 1.75));
                tickInc = Math.max(ticks.length / numLbl, 1);
            }

            blankAxisLabels(xyChart.xAxis());

            String formatCode = bottomAxis.getNumFmt().getFormatCode();
            NumberFormatter formatCodeParser = new NumberFormatter(formatCode);
            String prevLbl = null;
            for (int tickInd = 0; tickInd < ticks.length; tickInd += tickInc) {
                double tick = ticks[tickInd];

                Color2 formatResult = formatCodeParser.format(ChartBitmaps.epochToDate(tick));
                String colorPart = "";
                if (formatResult.getHexValue() != null)
                    colorPart = "<*color= " + formatResult.getHexValue() + "*>";
                String fmtLbl = colorPart + formatResult.getLabel();
                // A label equal to the previous one is replaced by a single space, so repeated
                // dates such as the same month show only once.
                if (prevLbl != null && prevLbl.equals(fmtLbl))
                    xyChart.xAxis().addLabel(tick, " ");
                else {
                    prevLbl = fmtLbl;
                    xyChart.xAxis().addLabel(tick, fmtLbl);
                }
            }

        }

        // Background and grid colors come last so they are built against the final plot area.
        applyPlotAreaBackground();

        applyGridColors();

    }

    private void applyPlotAreaBackground() {
        ShapeProps plotAreaShape = chartml.getPlotAreaProperties();
        if (null != plotAreaShape && null != plotAreaShape.getFill()) {
            // The fill is built for the final plot-area rectangle and used for both background
            // colors, with a transparent edge.
            final int plotAreaFill = createFill2(plotAreaShape.getFill(), getPlotAreaRect());
            ((XYChart) chart).getPlotArea().setBackground(plotAreaFill, plotAreaFill, ChartDirector.Chart.Transparent);
        }
    }

    /**
     * Gives every tick an empty label, so only labels added afterwards appear.
     */
    private void blankAxisLabels(ChartDirector.Axis axis) {
        double[] ticks = axis.getTicks();
        for (int i = 0; i < ticks.length; i++) {
            axis.addLabel(ticks[i], "");
        }
    }

    /**
     * True for a value left axis paired with a category bottom axis.
     */
    private boolean isLeftAxisOnlyContinuous() {
        return leftAxis.isContinuous() && !bottomAxis.isContinuous();
    }


    /**
     * Gives each label an equal share of the plot width, e.g. 500 pixels over 10 ticks is 50;
     * under J# it becomes 51 after scaling by 1.02 and truncating. Bar orientation uses half the
     * plot width. Callers must ensure there is at least one tick.
     */
    private int computeXAxisLabelMaxWidth(boolean isNotBarOrientation, ChartDirector.Axis axis, TextBox axisLabel) {
        int maxWidthPx;
        final XYChart xyChart = (XYChart) chart;
        if (isNotBarOrientation) {
            int plotWidth = xyChart.getPlotArea().getWidth();
            int ticks = axis.getTicks().length;
            maxWidthPx = plotWidth / ticks;

            double mod = 1.02;
            if (SystemWrapper.isJSharp())
                maxWidthPx *= mod;

        } else {

            // For bar charts we split the area in two.

            maxWidthPx = xyChart.getPlotArea().getWidth() / 2;
        }
        return maxWidthPx;
    }

    public ChartRenderer getDriver() {
        return baseDriver;
    }

    public XYChart getXYChart() {
        return (XYChart) chart;
    }

    /**
     * Builds the next data point's format from the legend palette and the ChartML style, advancing
     * formatIndex; once formatIndex exceeds 29 it returns a new ChartFormat with default fields
     * and no longer advances.
     */
    public ChartFormat nextDataPointFormat() {
        final ChartFormat format = new ChartFormat();

        if (this.formatIndex > 29) {
            return format;
        }

        final ChartStyle style = this.chartml.getChartStyle();
        // Color and fill style come from the legend for the current index and the number of data
        // sets.
        format.setColor(this.createLegend().getFillColor(this.formatIndex,
                dataSet.size()));
        format.fillStyle = this.createLegend().createFill(this.formatIndex,
                dataSet.size());

        // use the style, so we can turn off the fill or set the outline as the style says.
        final boolean dataPointStyleExists = (style != null)
                && (style.dataPointStyle != null)
                && (style.dataPointStyle.shapeProps != null);
        // A style with no fill makes the interior transparent, overriding the color setColor just
        // assigned.
        if (dataPointStyleExists) {
            if (style.dataPointStyle.fillReference.isNoFill()) {
                format.fillColor = ChartDirector.Chart.Transparent;
            }
        }

        // An outline in the style gives the border the chart-wide pixel width; otherwise
        // borderWidthPx stays -1.
        if (dataPointStyleExists && style.dataPointStyle.shapeProps.getOutlineProps() != null) {
            format.borderWidthPx = chartml.getBorderWidthPx();
        }

        this.formatIndex++;

        return format;
    }

    /**
     * Appended to the end of layers, whose order prepare uses when moving layers back and front.
     */
    public void addLayer(final Layer layer) {
        this.layers.add(layer);
    }


    /**
     * With no reverse bar layers the layer is appended; otherwise it goes right after the most
     * recent reverse layer, so [R1] followed by B1 then B2 gives [R1, B1] and then [R1, B2, B1].
     */
    public void addBarLayer(final BarLayer barLayer) {
        this.barLayers.add(barLayer);
        if (this.reverseBarLayers.size() > 0)
            this.layers.add(this.layers.indexOf(this.reverseBarLayers
                    .get(this.reverseBarLayers.size() - 1)) + 1, barLayer);
        else
            this.layers.add(barLayer);

    }

    /**
     * Inserted at the position of the first layer passed to addBarLayer, so [B1] followed by R1
     * gives [R1, B1]; with no normal bar layers it is appended.
     */
    public void addBarLayerBefore(final BarLayer barLayer) {
        this.reverseBarLayers.add(barLayer);
        if (this.barLayers.size() > 0)
            this.layers.add(this.layers.indexOf(barLayers.get(0)), barLayer);
        else
            this.layers.add(barLayer);
    }

    /**
     * Returns the list itself, so changes made by callers also change this driver's list.
     */
    public ArrayList<BarLayer> getBarLayers() {
        return barLayers;
    }

    public ArrayList<BarLayer> getReverseBarLayers() {
        return reverseBarLayers;
    }


    /**
     * Read in render, where half of it pads each end of a continuous date x axis when more than
     * one bar series exists.
     */
    public void setAutoScaleRange(double range) {
        this.autoScaleRange = range;

    }

    public void setBarCount(int count) {
        barCount = count;
    }

    public int getBarCount() {
        return barCount;
    }

    /**
     * Read in render, which passes its negation to the NumberFormatter for y-axis tick labels.
     */
    public void setSourceFormatted(final boolean formatted) {
        this.sourceFormatted = formatted;
    }

    public boolean isSourceFormatted() {
        return this.sourceFormatted;
    }

    /*
     * Get the helper to turn plain text into CDML.
     */
    @Override
    public ChartTextFormatter getLabelHelper() {
        // A new formatter is built on each call, scaled by the current DPI scale.
        ChartTextFormatter builder = new ChartTextFormatter(getHelper(),
                baseDriver.getDpiScale());
        return builder;
    }

    /*
     * If the plot area has a fill but no plot background color, it gets the chart's background color.
     */
    @Override
    protected void setBackground2(int backgroundColor) {
        // The base behavior runs first; then only the plot area's background is repainted, with
        // transparent alternate and edge colors.
        super.setBackground2(backgroundColor);
        if (null != chartml.getPlotAreaProperties() && chartml.getPlotAreaProperties().isFillSet() && !chartml.hasPlotBgColor()) {
            ((XYChart) chart).getPlotArea().setBackground(backgroundColor, ChartDirector.Chart.Transparent, ChartDirector.Chart.Transparent);
        }
    }


    /**
     * Each gridline fill is converted with createFill3, in the same horizontal major, vertical
     * major, horizontal minor, vertical minor order as the widths set in prepare.
     */
    public void applyGridColors() {
        ((XYChart) this.chart).getPlotArea().setGridColor(
                createFill3(this.gridlines.getHorzMajor().fill),
                createFill3(this.gridlines.getVertMajor().fill),
                createFill3(this.gridlines.getHorzMinor().fill),
                createFill3(this.gridlines.getVertMinor().fill));
    }

    /**
     * A snapshot of the plot area at call time; before render's final packing it reflects the
     * earlier bounds.
     */
    public Rectangle2D.Double getPlotAreaRect() {
        PlotArea plotArea = ((XYChart) this.chart).getPlotArea();
        return new Rectangle2D.Double(plotArea.getLeftX(), plotArea.getTopY(),
                plotArea.getWidth(), plotArea.getHeight());
    }

    /**
     * Colors and fills for one data point.
     */
    public static class ChartFormat {
        /**
         * The base color for this data point.
         */
        public int color;
        /**
         * The color to fill in the interior (e.g. a pie wedge).
         */
        public int fillColor = -1;
        /**
         * The color to use for a border.
         */
        public int lineColor = -1;

        /**
         * The width of the border, in pixels, or -1 to not set the border width.
         */
        public int borderWidthPx = -1;

        /**
         * Only fillStyle is assigned by nextDataPointFormat, from the legend.
         */
        public BaseFill fillStyle, lineStyle;

        /**
         * Set all of the colors to the specified color.
         *
         * @param color The new color.
         */
        public void setColor(final int color) {
            // fillColor, lineColor and color all take the same value, so any later override such
            // as a transparent fill must come after this call.
            this.fillColor = color;
            this.lineColor = color;
            this.color = color;
        }
    }

    /*
     * General class with data on axis label state.
     */
    public static class AxisLabelState
    {
        /**
         * False until applyAxisLabelStyle records a value; render then chooses the wider 7/48-inch
         * margin.
         */
        private boolean hasValueLabels;

        public boolean getHasValueLabels() {
            return hasValueLabels;
        }

        public void setHasValueLabels(boolean hasValueLabels) {
            this.hasValueLabels = hasValueLabels;
        }
    }
}
