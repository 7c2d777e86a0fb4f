/*
 * Drives ChartDirector XYChart output from a chart model. createChart builds the XYChart and a
 * LabelMeasurer. configureChart turns the model's graphs, axes, titles and grid into ChartDirector
 * settings, and layoutChart later sizes the plot area and rewrites axis labels. Graph-specific
 * work goes to layer drivers kept in layerManager, while addLayer, addBarLayer and
 * addSecondaryBarLayer collect ChartDirector layers into orderedLayers, which configureChart
 * filters, rebases and stacks. The role fields leftAxis, rightAxis, bottomAxis and topAxis are
 * filled and possibly swapped in configureChart and read by every later step, so configureChart
 * must run before layoutChart.
 */
package net.evsavo.chart.chartdirector;

import ChartDirector.Axis;
import ChartDirector.BarLayer;
import ChartDirector.BaseChart;
import ChartDirector.Layer;
import ChartDirector.PlotArea;
import ChartDirector.TextBox;
import ChartDirector.XYChart;

import java.awt.Dimension;
import java.awt.geom.Rectangle2D;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import net.evsavo.chart.ChartColors;
import net.evsavo.chart.chartml.ChartAxis;
import net.evsavo.chart.chartml.ChartModel;
import net.evsavo.chart.chartml.ChartNamespaces;
import net.evsavo.chart.chartml.ChartStyle;
import net.evsavo.chart.chartml.GridStyle;
import net.evsavo.chart.chartml.graph.Graph;
import net.evsavo.env.Logger;
import net.evsavo.env.SystemWrapper;
import net.evsavo.env.xml.TinyException;
import net.evsavo.env.xml.XmlElement;
import net.evsavo.env.xml.XmlNode;
import net.evsavo.format.TemplateParseException;
import net.evsavo.format.drawingml.color.BaseFill;
import net.evsavo.format.drawingml.shape.OutlineProps;
import net.evsavo.format.drawingml.shape.ShapeProps;
import net.evsavo.format.drawingml.shape.TextRunProperties;
import net.evsavo.format.drawingml.text.BodyProperties;
import net.evsavo.format.drawingml.text.RichTextBody;
import net.evsavo.format.drawingml.text.TextProperties;
import net.evsavo.format.numfmt.FormatCodeParser;
import net.evsavo.format.numfmt.FormatResult;
import net.evsavo.util.datetime.EvsavoDateTime;

/**
 * Chart driver for ChartDirector XY charts.
 */
public class XYChartDriver extends CDChartDriver {
    /**
     * Shared logger, used for the bodyPr lookup warning and the font-name replacement debug line.
     */
    public static Logger log = Logger.getLogger(XYChartDriver.class);

    /**
     * Pairs a layer with a float sort key; configureChart sorts ascending on order and then moves
     * each layer to the back in turn, so the highest order ends up furthest back and lower orders
     * are drawn in front.
     */
    private static class OrderedLayer {
        private float order;
        private Layer layer;

        public OrderedLayer(float order, Layer layer) {
            this.order = order;
            this.layer = layer;
        }
    }

    /**
     * Holds layers in registration order until configureChart drops null entries and sorts them;
     * adjustMarginsForLabels also scans it to find where the first x tick lands.
     */
    private ArrayList<OrderedLayer> orderedLayers = new ArrayList<OrderedLayer>();

    /**
     * Primary bar layers, each also placed in orderedLayers; adjustMarginsForLabels reads entry 0
     * in bar orientation, so at least one must be registered there.
     */
    private ArrayList<BarLayer> barLayers = new ArrayList<BarLayer>();
    private ArrayList<BarLayer> secondaryBarLayers = new ArrayList<BarLayer>();

    /**
     * Set through setBarGroupCount; applyContinuousScale pads the date axis only when this exceeds
     * 1.
     */
    private int barGroupCount = 0;
    /**
     * Range of one bar group on the date axis; half of it is added at each end of the x axis when
     * padding applies.
     */
    private double autoScaleRange = 0;

    /**
     * The y-axis FormatCodeParser instances receive the negation of this flag as their second
     * argument.
     */
    private boolean invertFormat;

    /**
     * Label text box of the xAxis labels, kept so layoutChart can truncate wrapped labels; null
     * when styleAxisLabels returned early.
     */
    private TextBox horzLabelBox;

    /**
     * configureChart binds this to the bottom axis and the horizontal-grid axis and reads its
     * widths; applyGridColor reads its colors later, so configureChart must run first.
     */
    private GridStyle gridStyle = new GridStyle();

    /**
     * Colors passed to every setPlotArea call; plotBgColor is replaced by the model's plot
     * background fill when one exists.
     */
    int plotBgColor = 0xFFFFFF;
    int plotExtColor = 0xFFFFFFFF;
    int plotBorderColor = 0xFF000000;
    int plotGridColor = 0x868686;
    int plotFrameColor = 0xFF000000;

    /**
     * Created in createChart; measures label text for ellipsis truncation, first/last label
     * margins and the minimum plot-area height estimate.
     */
    private LabelMeasurer labelMeasurer;

    /**
     * Axis roles, not model positions: leftAxis styles c.yAxis() and bottomAxis styles c.xAxis(),
     * and configureChart assigns the model's bottom/top axes to these left/right roles when any
     * graph draws horizontal bars.
     */
    private ChartAxis leftAxis;
    private ChartAxis rightAxis;

    private ChartAxis bottomAxis;

    /**
     * Returns the bottom role, which in bar orientation is the model's left axis.
     */
    protected ChartAxis getBottomAxis() {
        return bottomAxis;
    }

    private ChartAxis topAxis;

    /**
     * Concatenated category labels, set in configureChart; getAxisLabelText falls back to it for
     * bottom and top role axes that have no tick labels yet.
     */
    private String seriesLabelText = "";

    public XYChartDriver(BaseDriver baseDriver) {
        super(baseDriver);
    }

    /**
     * Records whether an axis shows value labels; styleAxisLabels writes it and layoutPlotArea
     * uses it to choose the smaller margin when an axis has no title but shows labels.
     */
    public static class AxisLabelState {
        public boolean getShowValueLabels() {
            return showValueLabels;
        }

        public void setShowValueLabels(boolean showValueLabels) {
            this.showValueLabels = showValueLabels;
        }

        private boolean showValueLabels;
    }

    /**
     * Only the bottom and left roles get a state; the right and top axes are styled with null.
     */
    private AxisLabelState horzLabelState = new AxisLabelState();
    private AxisLabelState vertLabelState = new AxisLabelState();

    /**
     * Holds one layer driver per supported graph; configureChart adds, creates and configures
     * them, and layoutChart calls layout on each.
     */
    private GraphDrivers.DriverList layerManager = new GraphDrivers.DriverList();

    /**
     * Must run first: configureChart and layoutChart cast chart to XYChart and use labelMeasurer,
     * both of which are set here.
     */
    @Override
    public BaseChart createChart(int width, int height) {
        chart = new XYChart(width, height);
        labelMeasurer = new LabelMeasurer(this, baseDriver.getChartModel());
        return chart;
    }

    /**
     * Works in a fixed order: layer drivers and their layers, title defaults, axis-role mapping
     * and null checks, grid, axis styles and titles, per-driver configure, baseline and scale
     * fixes, label skipping, and finally layer stacking, which must follow every driver's
     * configure so all registered layers are sorted.
     */
    @Override
    protected void configureChart() throws TemplateParseException {
        XYChart c = (XYChart) chart;

        ChartModel cp = baseDriver.getChartModel();

        // The fill factory result is cast to Integer, so the plot background must resolve to a
        // single color value here.
        if (cp.hasPlotBackground())
            plotBgColor = (Integer) getFillFactory().createFill(cp.getPlotBackground());

        // configure the plot area
        c.setPlotArea(-1, -1, -1, -1, plotBgColor, plotExtColor, plotBorderColor, plotGridColor, plotFrameColor);

        boolean firstLineGraphLayerOnPA = false;

        // Add a layer driver for each supported graph.
        for (Object oGraph : cp.getGraphs()) {
            Graph graph = (Graph) oGraph;

            if (GraphDrivers.isSupported(graph.getType())) {
                layerManager.add(graph, this);    // note: populates chart
                if (!firstLineGraphLayerOnPA) {
                    if (layerManager.get(layerManager.size() - 1) instanceof LineDriver)
                        firstLineGraphLayerOnPA = true;
                }
            }
        }

        layerManager.createLayers();   // create the plot area layers.

        // Category text is captured before any axis labels are styled, because getAxisLabelText
        // falls back to it.
        seriesLabelText = getCategoryText();
        if (baseDriver.hasTitle())
        {
            String title = baseDriver.getTitle().getCdml();
            // A title is filled in only when none was given: one series uses its first label and
            // the title is unhidden, otherwise a generic 'Chart Title' is built; a single series
            // with a null label leaves the title null.
            if (title == null) {
                if (chartData.getSeriesCount() == 1) {
                    String sertitle = chartData.getSeries(0).getLabel(0);
                    if (sertitle != null) {
                        title = buildChartTitle(sertitle);
                        baseDriver.setTitleCdml(title);
                        baseDriver.getTitle().setHidden(false);
                    }
                } else {
                    title = buildChartTitle("Chart Title");
                    baseDriver.setTitleCdml(title);
                }
            }
        }

        // get axis.
        leftAxis = cp.getAxes().getLeft();
        rightAxis = cp.getAxes().getRight();
        bottomAxis = cp.getAxes().getBottom();
        topAxis = cp.getAxes().getTop();

        // bar chart orientation
        if (hasBarGraph(cp)) {
            // Horizontal bars swap roles, so the model's bottom axis is styled onto c.yAxis() and
            // its left axis onto c.xAxis(), with top and right following the same pattern.
            leftAxis = cp.getAxes().getBottom();
            rightAxis = cp.getAxes().getTop();
            bottomAxis = cp.getAxes().getLeft();
            topAxis = cp.getAxes().getRight();
        }

        // Both null checks run after the swap, so in bar orientation a null bottomAxis means the
        // model's left axis is absent, which is what the messages report.
        if (bottomAxis == null)
            if (hasBarGraph(cp))
                throw new TemplateParseException("Missing left vertical axis on bar chart. Note: having only a right axis is not supported at this time.", 5);
            else
                throw new TemplateParseException("Missing bottom horizontal axis. Note: having only a top axis is not supported at this time.", 5);

        if (leftAxis == null) {
            if (hasBarGraph(cp))
                throw new TemplateParseException("Missing bottom horizontal axis on bar chart. Note: having only a top axis is not supported at this time.", 5);
            else
                throw new TemplateParseException("Missing left vertical axis. Note: having only a right axis is not supported at this time.", 5);
        }

        // Horizontal gridlines follow yAxis2 when the right axis asks for major or minor
        // gridlines; otherwise they follow the left role, and the grid style is given the matching
        // axis.
        boolean horzGridRight = rightAxis != null && (rightAxis.hasMajorGridlines() || rightAxis.hasMinorGridlines());
        ChartAxis horzGridAxis = horzGridRight ? rightAxis : leftAxis;

        if (horzGridRight)
            c.getPlotArea().setGridAxis(c.xAxis(), c.yAxis2());

        gridStyle.setAxes(bottomAxis, horzGridAxis);
        // Widths go through toPixels, in the order major horizontal, minor horizontal, major
        // vertical, minor vertical.
        c.getPlotArea().setGridWidth(toPixels(gridStyle.getMajorHorizontal().width), toPixels(gridStyle.getMinorHorizontal().width),
                toPixels(gridStyle.getMajorVertical().width), toPixels(gridStyle.getMinorVertical().width));

        styleAxis(leftAxis, c.yAxis());
        styleAxis(rightAxis, c.yAxis2());
        // The bottom role's crossBetween offsets the y-axis ticks by half a step, and further down
        // the left role's crossBetween does the same for both x axes.
        if ("between".equals(bottomAxis.getCrossBetween()))
            c.yAxis().setTickOffset(0.5);

        // The right axis gets no label state, so only the left axis's label visibility reaches
        // layoutPlotArea.
        styleAxisLabels(leftAxis, c.yAxis(), vertLabelState, cp.getTextProperties());
        styleAxisLabels(rightAxis, c.yAxis2(), null, cp.getTextProperties());

        // Left and right titles are rotated and marked vertical only outside bar orientation,
        // while bottom and top titles are vertical only inside it; a null CDML result becomes the
        // default 'Axis Title'.
        if (leftAxis.hasTitle()) {
            boolean vertAxLeftTitleVert = !hasBarGraph(cp);
            if (vertAxLeftTitleVert)
                setTitleRotation(leftAxis);

            double vertAxLeftTitleFontSz = 10;
            String yAxLeftTitle = baseDriver.getCdmlBuilder().buildTitleCdml(leftAxis.getTitleBody(), vertAxLeftTitleVert, vertAxLeftTitleFontSz);
            c.yAxis().setTitle(defaultAxisTitle(yAxLeftTitle));
        }

        if (rightAxis != null) {
            if (rightAxis.hasTitle()) {
                boolean vertAxRightTitleVert = !hasBarGraph(cp);
                if (vertAxRightTitleVert)
                    setTitleRotation(rightAxis);

                double vertAxRightTitleFontSz = 10;
                String yAxRightTitle = baseDriver.getCdmlBuilder().buildTitleCdml(rightAxis.getTitleBody(), vertAxRightTitleVert, vertAxRightTitleFontSz);
                c.yAxis2().setTitle(defaultAxisTitle(yAxRightTitle));
            }
        }

        styleAxis(bottomAxis, c.xAxis());
        styleAxis(topAxis, c.xAxis2());

        if ("between".equals(leftAxis.getCrossBetween())) {
            c.xAxis().setTickOffset(0.5);
            c.xAxis2().setTickOffset(0.5);
        }

        horzLabelBox = styleAxisLabels(bottomAxis, c.xAxis(), horzLabelState, cp.getTextProperties());
        styleAxisLabels(topAxis, c.xAxis2(), null, cp.getTextProperties()); // note: the top axis gets no label state.

        // This is the reverse of the left/right case: bottom titles turn vertical only when a
        // horizontal bar graph exists.
        if (bottomAxis.hasTitle()) {
            boolean horzAxBotTitleVert = hasBarGraph(cp);
            if (horzAxBotTitleVert)
                setTitleRotation(bottomAxis);

            double horzAxBotTitleFontSize = 10;
            String xAxBotTitle = createTextBuilder().buildTitleCdml(bottomAxis.getTitleBody(), horzAxBotTitleVert, horzAxBotTitleFontSize);
            c.xAxis().setTitle(defaultAxisTitle(xAxBotTitle));
        }

        if (topAxis != null) {
            if (topAxis.hasTitle()) {
                boolean horzAxBotTitleVert = hasBarGraph(cp);
                if (horzAxBotTitleVert)
                    setTitleRotation(topAxis);

                double horzAxTopTitleFontSize = 10;
                String xAxTopTitle = createTextBuilder().buildTitleCdml(topAxis.getTitleBody(), horzAxBotTitleVert, horzAxTopTitleFontSize);
                c.xAxis2().setTitle(defaultAxisTitle(xAxTopTitle));
            }
        }

        // Per-driver configure runs only after all axes are styled and titled.
        for (int x = 0; x < layerManager.size(); ++x) {
            layerManager.get(x).configure();
        }

        // remove(x--) steps the index back so the element that slides into slot x is checked too;
        // with nulls at slots 1 and 2, both are removed.
        for (int x = 0; x < orderedLayers.size(); ++x)
            if (orderedLayers.get(x) == null || orderedLayers.get(x).layer == null)
                orderedLayers.remove(x--);

        // A crossing value on the category axis becomes every layer's baseline and a y-axis mark
        // at that value; the mark call sits inside the loop, so it runs once per layer.
        if (bottomAxis.hasCrossesAt()) {
            for (OrderedLayer orderedLayer : orderedLayers) {
                orderedLayer.layer.setBaseLine(bottomAxis.getCrossesAt());
                c.yAxis().addMark(bottomAxis.getCrossesAt(), 0);
            }
        }

        // An explicit linear scale is applied only when the value axis has a major unit, a min and
        // a max; otherwise the automatic scale stays.
        if (leftAxis.hasMajorUnit() && leftAxis.hasMax() && leftAxis.hasMin()) {
            applyLinearScale(leftAxis, c.yAxis());
        }

        // Keeps every labelStep-th tick label and replaces the rest with a space; with a skip of
        // 3, ticks 0, 3 and 6 keep their labels while 1, 2, 4 and 5 show ' '.
        if (bottomAxis.hasLabelSkip()) {

            int labelStep = bottomAxis.getLabelSkip();

            double[] ticks = c.xAxis().getTicks();

            for (int i = 0; i < ticks.length; i++) {
                if (i % labelStep != 0)
                    c.xAxis().addLabel(ticks[i], " ");
            }
        }

        if (topAxis != null) {
            if (topAxis.hasLabelSkip()) {
                int labelStep = topAxis.getLabelSkip();
                double[] ticks = c.xAxis2().getTicks();

                for (int i = 0; i < ticks.length; i++) {
                    if (i % labelStep != 0)
                        c.xAxis2().addLabel(ticks[i], " ");
                }
            }
        }

        // Ascending sort followed by moveBack leaves the last layer moved, the highest order, at
        // the very back. Secondary bar layers registered at order - 0.1 sort just ahead of a
        // primary at the same order, so they end up in front of it.
        Collections.sort(orderedLayers, (f1, f2) -> Float.compare( ((OrderedLayer) f1).order, ((OrderedLayer) f2).order));
        for (OrderedLayer orderedLayer : orderedLayers) {
            orderedLayer.layer.moveBack();
        }
    }

    /**
     * If no rotation property has been set for the axis, then make it vertical (-90 deg).
     *
     * @param ax
     */
    private void setTitleRotation(ChartAxis ax) {
        // fixRot becomes true when there is no title element, no a:bodyPr is found, the lookup
        // throws, or bodyPr has no rot attribute; an explicit rot is left alone.
        boolean fixRot = false;
        XmlElement title = ax.getTitleElement();
        if (title != null) {
            XmlNode bodyPr = null;
            try {
                bodyPr = title.selectSingleNode(ChartNamespaces.namespaceManager, "//a:bodyPr");
            } catch (TinyException ex) {
                log.warn("select single node a:bodyPr", ex);
                fixRot = true;
            }
            if (bodyPr != null) {
                if (((XmlElement) bodyPr).getAttribute("rot") == null) fixRot = true;
            } else
                fixRot = true;
        } else
            fixRot = true;

        if (fixRot) {
            // The rotation is written onto the title body, which configureChart passes to
            // buildTitleCdml right after this call; a missing BodyProperties is created first.
            RichTextBody t = ax.getTitleBody();

            if (t.getBodyProperties() == null) {
                BodyProperties bf = new BodyProperties();
                t.setBodyProperties(bf);
            }

            // DrawingML angles are in 60000ths of a degree, so -5400000 is -90 degrees.
            t.getBodyProperties().setRotation("-5400000");
        }
    }

    /**
     * A model range of exactly 0 to 1 is treated as a percentage and every value is multiplied by
     * 100: min 0, max 1, major 0.25 with no minor unit becomes setLinearScale(0, 100, 25, 0).
     * Absent units or bounds stay 0.
     */
    private void applyLinearScale(ChartAxis axisProps, Axis axis) {
        double majUnit = 0;
        double minUnit = 0;

        int percentMultiplier = 1;
        if (axisProps.getMax().doubleValue() == 1.0 && axisProps.getMin().doubleValue() == 0.0)
            percentMultiplier = 100;

        if (axisProps.hasMajorUnit())
            majUnit = axisProps.getMajorUnit() * percentMultiplier;

        if (axisProps.hasMinorUnit())
            minUnit = axisProps.getMinorUnit() * percentMultiplier;

        double minVal = 0;
        double maxVal = 0;
        if (axisProps.hasMin())
            minVal = axisProps.getMin() * percentMultiplier;

        if (axisProps.hasMax())
            maxVal = axisProps.getMax() * percentMultiplier;

        axis.setLinearScale(minVal, maxVal, majUnit, minUnit);
    }

    private void styleAxis(ChartAxis axisProps, Axis axis) {
        // With a model, the line color comes from the outline fill, tick width and length scale by
        // 1 and 4 times the driver scale, the line width comes from outline twips when nonzero,
        // and tick marks take the line color only when the model enables them.
        if (axisProps == null) {
            // no axis model - make sure ticks still get a color
            setDefaultTickColor(axis);
            return;
        }

        // Every color parameter is set explicitly so each axis part keeps its own color.

        ShapeProps shapeProps = axisProps.getShapeProps();

        OutlineProps outlinePr = (shapeProps == null) ? null : shapeProps.getOutlineProps();

        int axisColor = 0x868686; // Default color for all axes is this gray.
        // The fill factory result is cast to Integer, so the outline fill must resolve to a single
        // color value.
        if (shapeProps != null && shapeProps.getOutlineProps() != null)
            axisColor = (Integer) getFillFactory().createFill(shapeProps.getOutlineProps().getFill());
        if (!axisProps.isLineVisible())
            axisColor = ChartColors.TRANSPARENT; // do not display axis line

        axis.setColors(axisColor, 0xFFFF0002, 0xFFFF0002, 0xFF000000);
        // Casting truncates: at scale 1.5, tick width becomes 1 and tick length becomes 6.
        int tickWidth = (int) (1 * baseDriver.getScale());
        axis.setTickWidth(tickWidth, tickWidth);
        int tickLength = (int) (4 * baseDriver.getScale());
        axis.setTickLength2(tickLength, tickLength);

        int width = (int) (1 * baseDriver.getScale());
        if (outlinePr != null && outlinePr.getWidthTwips() != 0)
            width = (int) ChartUtils.twipsToPixels(outlinePr.getWidthTwips(), baseDriver.getDpi());

        axis.setWidth(width);

        // When the model turns tick marks off, the tick color is the fixed constant instead of the
        // line color.
        int majorTickColor = axisProps.hasMajorTickMarks() ? axisColor : 0xFF000000;
        int minorTickColor = axisProps.hasMinorTickMarks() ? axisColor : 0xFF000000;

        axis.setTickColor(majorTickColor, minorTickColor);

        int labelGap = (int) Math.max(ChartUtils.inchesToPixels(0.08333333333333333, baseDriver.getDpi()), 0); // never a negative gap

        axis.setLabelGap(labelGap);
    }

    private void setDefaultTickColor(Axis axis) {
        axis.setTickColor(0xFF000000, 0xFF000000);
    }

    /**
     * Applies font, size and color to one ChartDirector axis and returns its label TextBox, or
     * null when the axis model, its text properties or run properties are missing. Hidden labels
     * are made transparent rather than removed, and visibility is recorded in axisData when one is
     * passed. layoutChart calls this again after layoutAxes so the font choice sees the laid-out
     * labels.
     */
    private TextBox styleAxisLabels(ChartAxis axisProps,
                                    Axis axis,
                                    AxisLabelState axisData,
                                    TextProperties chartTextProps) {
        TextBox axisTextBox = null;

        TextProperties textProps = (axisProps != null) ? axisProps.getTextProperties() : null;
        if (textProps == null)
            return axisTextBox;

        TextRunProperties runProps = textProps.getRunProperties();
        if (runProps == null)
            return axisTextBox;

        // This writes the chart-level size into the axis model's run properties, so it persists
        // for later calls; the chart text properties' run properties must not be null here.
        if (runProps.getFontSize() == null && chartTextProps != null)
            runProps.setFontSizePts(chartTextProps.getRunProperties().getFontSizePts());

        int fontColor = 0xFFFF0002;
        if (runProps.getFill() != null)
            fontColor = (Integer) getTextFillFactory().createFill(runProps.getFill());

        // value labels are shown only when the axis has tick labels and is not deleted.
        boolean hasAxisLabels = axisProps.hasTickLabels() && !axisProps.isDeleted();
        if (!hasAxisLabels)
            fontColor = ChartColors.TRANSPARENT;

        if (axisData != null)
            axisData.setShowValueLabels(hasAxisLabels);

        // Bar orientation is passed as false here, unlike layoutChart's parse of the bottom axis
        // rotation.
        int axLblRot = ChartUtils.parseRotation(textProps.getBodyProperties().getRotation(), false);

        String typeFace = textProps.getRunProperties().getTypeface().getValue();
        double fontSize = textProps.getRunProperties().getFontSizePts();
        // The typeface is resolved through the theme fonts and locale, and a null or blank result
        // falls back to the locale's default font.
        typeFace = BaseDriver.resolveTypeface(baseDriver.getTheme().getFonts(), baseDriver.getLocale(), typeFace);

        if (typeFace == null || typeFace.trim().isEmpty())
            typeFace = ChartUtils.getDefaultFont(baseDriver.getLocale());

        // Drop everything from a "(" on in the font name.
        int parenIdx;
        // For example, 'Sans (Body)' becomes 'Sans'.
        if ((parenIdx = typeFace.indexOf('(')) > -1) {
            String fixedTypeFace = typeFace.substring(0, parenIdx).trim();
            if (log.isDebugEnabled())
                log.debug("Replace font name: " + typeFace + " with: " + fixedTypeFace);
            typeFace = fixedTypeFace;
        }

        // The current label text, or the category fallback, is passed to findCoveringFont together
        // with the typeface.
        String axLabelsText = getAxisLabelText(axisProps, axis);
        typeFace = findCoveringFont(typeFace, axLabelsText);

        //get fontstyle
        String fontStyle = getFontStyle(typeFace);
        // The size is scaled by the driver scale, so 10 pt at scale 2 becomes 20.
        axisTextBox = axis.setLabelStyle(fontStyle, fontSize * baseDriver.getScale(), fontColor, axLblRot);
        axisTextBox.setFontColor(fontColor);

        return axisTextBox;
    }

    /**
     * Concatenates the axis's current non-null tick labels. When there are none and the model axis
     * is the bottom or top role, the category text is returned instead; the role test uses
     * identity comparison against the fields set in configureChart.
     */
    private String getAxisLabelText(ChartAxis axisProps, Axis axis) {
        StringBuilder text = new StringBuilder();

        if (axis != null) {
            double[] ticks = axis.getTicks();
            for (double tick : ticks) {
                String label = axis.getLabel(tick);

                if (label != null)
                    text.append(label);
            }
        }

        if (text.length() == 0) {
            if (axisProps == bottomAxis || axisProps == topAxis)
                text.append(seriesLabelText);
        }

        return text.toString();
    }

    /**
     * Joins category labels with no separator and skips nulls, so labels Q1, null, Q3 give 'Q1Q3'.
     */
    private String getCategoryText() {
        StringBuilder text = new StringBuilder();
        for (Object label : getCategoryData().getLabels()) {
            if (label != null)
                text.append(label.toString());
        }

        return text.toString();
    }

    /**
     * Convert the regular font list to a font list that is specified with a fontstyle
     * program.
     *
     * @param fontNames list of font names
     * @return adjusted string
     */
    private String getFontStyle(String fontNames) {
        return baseDriver.toFontStyle(fontNames);
    }

    /**
     * Create a CDML formatted string consisting of title and appropriately sized font
     * indication
     *
     * @param title String
     */
    private String buildChartTitle(String title) {
        // The plain string goes through the model's rich-text factory, so it is rendered by the
        // same CDML builder used for model titles.
        RichTextBody titleBody = baseDriver.getChartModel().createRichText(title);
        return baseDriver.getCdmlBuilder().buildCdml(titleBody, false);
    }

    private String defaultAxisTitle(String txAx) {
        // Only a null builder result is replaced; any non-null CDML, even an empty one, is
        // returned unchanged.
        if (txAx == null) {
            String baseFont = ChartUtils.getDefaultFont(baseDriver.getLocale());
            String axTitle = "Axis Title";
            double axTitleFontSz = 10;
            txAx = buildCdmlTitle(axTitle, baseFont, axTitleFontSz, baseDriver.getScale());
        }

        return txAx;
    }

    /**
     * Build a CDML title element from the input parameters.
     *
     * @param title
     * @param fontName
     * @param fontSize
     * @param dpiScaleFactor
     * @return
     */
    private String buildCdmlTitle(String title, String fontName, double fontSize, double dpiScaleFactor) {
        // Example: title 'Axis Title', font 'Sans', size 10 and factor 1.5 give
        // '<*font=Sans,size=15.0*>Axis Title'; the size is appended as a double, so it prints as
        // 15.0.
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
     * Returns true as soon as any graph has bar direction 'bar'; this one test drives the
     * axis-role swap, title rotations and the label-size logic in layoutChart.
     */
    private boolean hasBarGraph(ChartModel cp) {
        for (Object oGraph : cp.getGraphs())
        {
            Graph graph = (Graph) oGraph;
            if (graph.getBarDirection() != null && "bar".equals(graph.getBarDirection().getValue()))
                return true;
        }

        return false;
    }

    /**
     * && binds tighter than ||, so the base case is (wrap allowed and verticalX) or (not verticalX
     * and rotation exactly -90). A date category axis over date data with both a number format and
     * a base time unit also allows wrapping, read from the model's bottom axis rather than the
     * role field, and the bottom role's label-wrap switch can still veto the result.
     */
    private boolean shouldWrapXAxis(ChartModel cp, boolean verticalX, double horzAxBotLblRot) {
        // ChartDir does NOT support true word wrapping, so decide here if labels may be wrapped.
        boolean okToWrapXAxis = isWrapAllowed() && verticalX || !verticalX && horzAxBotLblRot == -90;

        boolean isManualTimeIncSet = cp.getAxes().getBottom().isDateAxis() && chartData.isDateBased() &&
                cp.getAxes().getBottom().hasNumberFormat() && cp.getAxes().getBottom().hasBaseTimeUnit();
        okToWrapXAxis = okToWrapXAxis || isManualTimeIncSet;

        okToWrapXAxis = okToWrapXAxis && bottomAxis.isLabelWrapEnabled();

        return okToWrapXAxis;
    }

    /**
     * Sets the position and size of the plot area.
     *
     * @param c1
     * @param cp
     * @return Array of marginPx {left, right, top, bottom}.
     */
    private int[] layoutPlotArea(XYChart c1, ChartModel cp) {
        // Manual layout places the plot area from model fractions and returns four -1 margins.
        // Auto layout builds margins from titles, label visibility and legend placement, sets a
        // provisional plot area, and returns the margins for layoutChart to refine.
        boolean isAutoLayout = !cp.isManualLayout();
        int dpi = baseDriver.getDpi();

        int leftMarPxAuto = -1;
        int rightMarPxAuto = -1;
        int topMarPxAuto = -1;
        int botMarPxAuto = -1;

        int paLeftXPxManual = -1;
        int paTopYPxManual = -1;
        int paWidthPxManual = -1;
        int paHeightPxManual = -1;

        if (!isAutoLayout) {
            // Manual layout: size and position are percentages of the chart.
            double paLeftXPct = cp.getLayout().getLeftPercent();
            double paTopYPct = cp.getLayout().getTopPercent();
            double paWidthPct = cp.getLayout().getWidthPercent();
            double paHeightPct = cp.getLayout().getHeightPercent();

            // Set pa rect size.
            paLeftXPxManual = (int) (c1.getWidth() * paLeftXPct);
            paTopYPxManual = (int) (c1.getHeight() * paTopYPct);
            // Layout percentages are fractions, so a chart width of 600 with a width fraction of
            // 0.8 gives 480 px, truncated by the cast.
            paWidthPxManual = (int) (c1.getWidth() * paWidthPct);
            paHeightPxManual = (int) (c1.getHeight() * paHeightPct);

            // The first bar driver with a secondary axis moves the plot area right by twice the
            // y-axis thickness and narrows it by one thickness; break stops after one such shift.
            for (Object driver : layerManager.drivers) {
                if (driver instanceof BarDriver) {
                    BarDriver bd = (BarDriver) driver;
                    if (bd.hasSecondaryAxis()) {
                        int thicc = c1.yAxis().getThickness();
                        paLeftXPxManual = paLeftXPxManual + 2 * thicc;
                        paWidthPxManual = paWidthPxManual - thicc;
                        break;
                    }
                }
            }
        } else {
            // Make room for axis titles/number labels.
            botMarPxAuto = bottomAxis.hasTitle() ? (int) ChartUtils.inchesToPixels(0.14583333333333334, dpi) :
                    horzLabelState.getShowValueLabels() ? (int) ChartUtils.inchesToPixels(0.08333333333333333, dpi) : (int) ChartUtils.inchesToPixels(0.14583333333333334, dpi);
            // Left and bottom margins use the smaller 1/12 inch only when the axis has no title
            // but shows value labels; a title or hidden labels keep the larger margin.
            leftMarPxAuto = leftAxis.hasTitle() ? (int) ChartUtils.inchesToPixels(0.14583333333333334, dpi) :
                    vertLabelState.getShowValueLabels() ? (int) ChartUtils.inchesToPixels(0.08333333333333333, dpi) : (int) ChartUtils.inchesToPixels(0.14583333333333334, dpi);
            rightMarPxAuto = (int) ChartUtils.inchesToPixels(0.14583333333333334, dpi);
            topMarPxAuto = (int) ChartUtils.inchesToPixels(0.14583333333333334, dpi);
        }

        int newPaRightPxAuto = -1;

        if (isAutoLayout) {
            // Make room for chart title.
            if (baseDriver.hasTitle() && !baseDriver.getTitle().isHidden()) {
                TextBox titleBox = baseDriver.getTitle().getTextBox();
                // An overlaid title pushes the top margin only down to its bottom edge (top plus
                // height); a normal title adds its height plus a fixed gap.
                if (baseDriver.getTitle().isOverlay()) // if title is overlayed...
                    topMarPxAuto += titleBox.getTopY() + titleBox.getHeight();
                else
                    topMarPxAuto += titleBox.getHeight() + (int) ChartUtils.inchesToPixels(0.14583333333333334, dpi);
            }

            // Handle legend margin and update.
            newPaRightPxAuto = baseDriver.getWidth() - rightMarPxAuto;

            // newPaRightPxAuto is taken before the legend widens the right margin, so the plot
            // area set below ignores a right legend; the widened margin reaches layoutChart only
            // through the returned array.
            if (baseDriver.hasLegend() && !baseDriver.getLegend().isOverlay()) {
                String legendPos = baseDriver.getLegend().getPosition();
                if ("r".equals(legendPos)) {
                    rightMarPxAuto += c1.getLegend().getWidth();
                } else if ("l".equals(legendPos)) {
                    leftMarPxAuto += c1.getLegend().getWidth() + (int) ChartUtils.inchesToPixels(0.14583333333333334, dpi);
                } else if ("t".equals(legendPos)) {
                    topMarPxAuto += c1.getLegend().getHeight();
                } else if ("b".equals(legendPos)) {
                    botMarPxAuto += c1.getLegend().getHeight();
                } else if ("OVERRIDDEN".equals(legendPos)) {
                    // For a freely placed legend, its rectangle is compared with the region left
                    // by the current margins, and each overlapped side gains the legend's width
                    // plus a gap.
                    int legendLeft = c1.getLegend().getLeftX();
                    int legendRight = legendLeft + c1.getLegend().getWidth();
                    int legendTop = c1.getLegend().getTopY();
                    int legendBottom = legendTop + c1.getLegend().getHeight();
                    int chartLeft = leftMarPxAuto;
                    int chartRight = c1.getWidth() - rightMarPxAuto;
                    int chartTop = topMarPxAuto;
                    int chartBottom = c1.getHeight() - botMarPxAuto;

                    // add margin on the side(s) the legend overlaps
                    if (legendLeft < chartLeft) {
                        leftMarPxAuto += c1.getLegend().getWidth() + (int) ChartUtils.inchesToPixels(0.14583333333333334, dpi);
                    }
                    if (legendRight > chartRight) {
                        rightMarPxAuto += c1.getLegend().getWidth() + (int) ChartUtils.inchesToPixels(0.14583333333333334, dpi);
                    }

                    // Top and bottom are adjusted only for legends at least as wide as they are
                    // tall, and the side is chosen by midpoint: on a 400 px chart a legend
                    // spanning 350 to 380 has midpoint 365, so with a chart bottom of 386 the
                    // bottom margin grows by 36 plus the spacing.
                    if (c1.getLegend().getWidth() >= c1.getLegend().getHeight()) {
                        int lgdSpacingPx = (int) ChartUtils.inchesToPixels(0.14583333333333334, dpi);

                        if ((legendTop + legendBottom) / 2 >= c1.getHeight() / 2) {
                            //b
                            if (legendTop < chartBottom) {
                                botMarPxAuto += chartBottom - legendTop + lgdSpacingPx;
                            }
                        } else {
                            //t
                            if (legendBottom > chartTop) {
                                topMarPxAuto += legendBottom - chartTop + lgdSpacingPx;
                            }
                        }
                    }
                }
            }

            // Example: width 600 with right and left margins of 14 gives newPaRight 586 and a plot
            // width of 572.
            int paWidthPxAuto = newPaRightPxAuto - leftMarPxAuto;
            int paHeightPxAuto = baseDriver.getHeight() - (botMarPxAuto + topMarPxAuto);

            c1.setPlotArea(leftMarPxAuto, topMarPxAuto, paWidthPxAuto, paHeightPxAuto,
                    plotBgColor, plotExtColor, plotBorderColor, plotGridColor, plotFrameColor);
        } else
            c1.setPlotArea(paLeftXPxManual, paTopYPxManual, paWidthPxManual, paHeightPxManual,
                    plotBgColor, plotExtColor, plotBorderColor, plotGridColor, plotFrameColor);

        // Manual layout returns {-1, -1, -1, -1}.
        return new int[]{leftMarPxAuto, rightMarPxAuto, topMarPxAuto, botMarPxAuto};
    }

    /**
     * Applies only to a date-type model bottom axis over date-based data. Rounding is enabled at
     * both ends, and with more than one bar group each end is padded by half of autoScaleRange, so
     * a range of 2 pads 1 on each side.
     */
    private void applyContinuousScale(XYChart c, ChartModel cp) {
        boolean isContinuous = cp.getAxes().getBottom().isDateAxis();
        if (isContinuous && chartData.isDateBased()) {
            c.xAxis().setRounding(true, true);
            if (barGroupCount > 1) {
                // pad both ends by half the range of one group
                c.xAxis().setAutoScale(autoScaleRange / 2, autoScaleRange / 2);
            }
        }
    }

    /**
     * Lays out the plot area, the axes and their labels.
     */
    @Override
    protected void layoutChart() {
        // Order matters: the continuous scale and plot area are set before layoutAxes fixes the
        // ticks; labels are restyled and reformatted on the laid-out axes; margins grown by label
        // checks feed packPlotArea before layer drivers lay out; and label gaps are computed from
        // the final coordinates.
        XYChart c1 = (XYChart) chart;
        ChartModel cp = baseDriver.getChartModel();

        boolean isNotBarOrientation = !hasBarGraph(cp);
        int dpi = baseDriver.getDpi();

        applyContinuousScale(c1, cp);

        boolean isAutoLayout = !cp.isManualLayout();

        int[] mars = layoutPlotArea(c1, cp);
        int leftMarPxAuto = mars[0];
        int rightMarPxAuto = mars[1];
        int topMarPxAuto = mars[2];
        int botMarPxAuto = mars[3];

        // formatXAxisDates compares these pre-layout ticks with the laid-out ones to decide how to
        // place its labels.
        double[] xTicksPreLayout = c1.xAxis().getTicks();
        double[] yTicksPreLayout = c1.yAxis().getTicks();

        double horzAxBotLblRot = ChartUtils.parseRotation(bottomAxis.getTextProperties().getBodyProperties().getRotation(), !isNotBarOrientation);
        // Only plus or minus 90 counts as vertical; -45, for example, does not.
        boolean xAxisIsVertical = Math.abs(horzAxBotLblRot) == 90;

        layoutAxesAt(c1, xAxisIsVertical);

        // Labels are restyled after layoutAxes so the font covers the laid-out labels, and
        // horzLabelBox is replaced with the new box.
        styleAxisLabels(leftAxis, c1.yAxis(), vertLabelState, cp.getTextProperties());
        if (rightAxis != null) styleAxisLabels(rightAxis, c1.yAxis2(), null, cp.getTextProperties());
        horzLabelBox = styleAxisLabels(bottomAxis, c1.xAxis(), horzLabelState, cp.getTextProperties());
        if (topAxis != null) styleAxisLabels(topAxis, c1.xAxis2(), null, cp.getTextProperties());

        formatYAxisLabels(c1, yTicksPreLayout);

        // Right-axis labels are formatted from the tick value itself instead of by parsing the
        // label, ticks without a label are skipped, and any format color is prepended as CDML
        // color markup.
        if (rightAxis != null && rightAxis.hasNumberFormat()) {
            String formatCode = rightAxis.getNumberFormat().getFormatCode();
            FormatCodeParser formatCodeParser = new FormatCodeParser(formatCode, !invertFormat);

            double[] ticks = c1.yAxis2().getTicks();

            for (int i = 0; i < ticks.length; i++) {
                String label = c1.yAxis2().getLabel(ticks[i]);
                if (label == null)
                    continue;

                FormatResult formatResult = formatCodeParser.formatNumber(ticks[i]);

                String colorPart = "";
                if (formatResult.getColor() != null)
                    colorPart = "<*color= " + formatResult.getColor() + "*>";

                c1.yAxis2().addLabel(ticks[i], colorPart + formatResult.getText());
            }
        }

        boolean okToWrapXAxis = shouldWrapXAxis(cp, isNotBarOrientation, horzAxBotLblRot);

        Axis wrapAxis = c1.xAxis();

        // The limit is half the chart height, or half the width in bar orientation, minus the two
        // margins on that dimension: height 400 with margins of 14 and 14 gives 200 - 28 = 172.
        double lblHeightLimit;
        if (isNotBarOrientation)
            lblHeightLimit = baseDriver.getHeight() / 2 - (topMarPxAuto + botMarPxAuto);
        else
            lblHeightLimit = baseDriver.getWidth() / 2 - (leftMarPxAuto + rightMarPxAuto);

        // Ellipsis shortening runs only in auto layout when wrapping is not allowed.
        if (isAutoLayout && !okToWrapXAxis) {
            if (wrapAxis.getTicks().length > 0) {
                double[] ticks = wrapAxis.getTicks();
                TextProperties textProps = bottomAxis.getTextProperties();
                Dimension s1 = labelMeasurer.measure(textProps, "");
                for (int i = 0; i < ticks.length; i++) {
                    String label = wrapAxis.getLabel(ticks[i]);
                    if (label == null || label.length() <= 0)
                        continue;

                    s1 = labelMeasurer.measure(textProps, label);

                    // shorten the label until it fits, then end it with an ellipsis
                    boolean ellipsisAdded = false;
                    // Height is compared in normal orientation and width in bar orientation, both
                    // scaled by the driver scale.
                    int lblSizePx = (int) ((isNotBarOrientation ? s1.height : s1.width) * baseDriver.getScale());
                    // Each pass drops one character and remeasures with the ellipsis appended; if
                    // every character goes, the label becomes the ellipsis alone. Labels that fit
                    // on the first measure are left untouched.
                    while (lblSizePx > lblHeightLimit) {
                        label = label.substring(0, label.length() - 1);
                        ellipsisAdded = true;

                        if (label.length() == 0)
                            break;

                        s1 = labelMeasurer.measure(textProps, label + "\u2026");
                        lblSizePx = (int) ((isNotBarOrientation ? s1.height : s1.width) * baseDriver.getScale());
                    }
                    if (ellipsisAdded)
                        wrapAxis.addLabel(ticks[i], label + "\u2026");
                }
            }
        }

        // with midCat, make room for half of the first and last labels
        if (isAutoLayout && "midCat".equals(leftAxis.getCrossBetween())) {
            if (c1.xAxis().getTicks().length > 0) {
                String firstLabel = c1.xAxis().getLabel(c1.xAxis().getTicks()[0]);
                Dimension firstLabelSize = labelMeasurer.measure(bottomAxis.getTextProperties(), firstLabel);

                // For example, a first label 60 px wide needs at least 30 px of left margin, while
                // the right side adds 1/12 inch to half of the last label's width.
                if (leftMarPxAuto < (firstLabelSize.width / 2))
                    leftMarPxAuto = firstLabelSize.width / 2;

                String lastLabel = c1.xAxis().getLabel(c1.xAxis().getTicks()[c1.xAxis().getTicks().length - 1]);
                Dimension lastLabelSize = labelMeasurer.measure(bottomAxis.getTextProperties(), lastLabel);

                int spaceForEndOfLabel = lastLabelSize.width / 2 + (int) ChartUtils.inchesToPixels(0.08333333333333333, dpi);
                if (rightMarPxAuto < spaceForEndOfLabel)
                    rightMarPxAuto = spaceForEndOfLabel;
            }
        }

        // -1 means no wrap width; adjustMarginsForLabels passes it unchanged to measureWrapped.
        int xAxisLabelMaxWidthPx = -1;
        if (c1.xAxis().getTicks().length > 0 && okToWrapXAxis) {
            TextProperties textProps = bottomAxis.getTextProperties();
            int rotation = ChartUtils.parseRotation(textProps.getBodyProperties().getRotation(), !isNotBarOrientation);
            // In normal orientation the width is the plot width shared among the labelled ticks;
            // in bar orientation it is half the chart width.
            xAxisLabelMaxWidthPx = computeLabelMaxWidth(isNotBarOrientation, c1.xAxis(), rotation);
            if (horzLabelBox != null)
                horzLabelBox.setTruncate(xAxisLabelMaxWidthPx, 2);
        }

        // Need to update tick labels for date time axis.
        formatXAxisDates(c1, xTicksPreLayout);

        // Margins only grow here, and the right and top margins are not touched.
        int[] newMars = adjustMarginsForLabels(c1, xAxisLabelMaxWidthPx, isAutoLayout, isNotBarOrientation, horzAxBotLblRot, leftMarPxAuto, botMarPxAuto);
        leftMarPxAuto = newMars[0];
        botMarPxAuto = newMars[1];

        // Horizontal labels placed 'high' sit above the plot area, so the top margin gains the
        // label offset.
        if (bottomAxis.getLabelPosition().equals("high") && c1.xAxis().getTicks().length > 0 && !xAxisIsVertical)
            topMarPxAuto += toPixels(bottomAxis.getLabelOffset());

        // packPlotArea fits the plot area inside the margin box, with a minimum width of a quarter
        // of the chart and a minimum height taken from the measurer's estimate.
        if (isAutoLayout) {
            int newPaRightPxAuto = baseDriver.getWidth() - rightMarPxAuto;

            int packLeftX = leftMarPxAuto;
            int packTopY = topMarPxAuto;
            int packRightX = baseDriver.getWidth() - rightMarPxAuto;
            int packBottomY = baseDriver.getHeight() - botMarPxAuto;

            Rectangle2D paRect = labelMeasurer.estimatePlotArea(new Dimension(c1.getWidth(), c1.getHeight()));
            int plotAreaMinWidth = c1.getWidth() / 4;
            int plotAreaMinHeight = (int) paRect.getHeight();

            int thicc = c1.yAxis().getThickness();
            // For vertical x labels placed 'high', the whole box shifts left by twice the y-axis
            // thickness.
            if (bottomAxis.getLabelPosition().equals("high") && xAxisIsVertical) {
                packRightX -= thicc * 2;
                packLeftX -= thicc * 2;
            }

            c1.packPlotArea(packLeftX, packTopY, packRightX, packBottomY, plotAreaMinWidth, plotAreaMinHeight);

            // A right legend is moved to just past newPaRightPxAuto, which here uses the final
            // right margin, plus half the standard gap, keeping its vertical position.
            if (baseDriver.hasLegend() && !baseDriver.getLegend().isOverlay() && "r".equals(baseDriver.getLegend().getPosition())) {
                int lgdSpc = (int) ChartUtils.inchesToPixels(0.14583333333333334, dpi) / 2; //space bet pa rt and lgd left
                c1.getLegend().setPos(newPaRightPxAuto + lgdSpc, c1.getLegend().getTopY());
            }
        }

        // Layer drivers lay out only after the plot area is packed, so the coordinates they see
        // are final.
        for (int x = 0; x < layerManager.size(); ++x) {
            layerManager.get(x).layout();
        }

        // Place the axes labels correctly below axis.
        if (bottomAxis.getLabelPosition().equals("low")) {
            // minY is the axis minimum when negative, truncated toward zero by the int cast, and 0
            // otherwise, so a minimum of -12.7 gives -12 and labels sit at the lowest drawn value.
            int minY = (c1.yAxis().getMinValue() < 0) ? (int) c1.yAxis().getMinValue() : 0;
            if (!xAxisIsVertical) // horz axis
                c1.xAxis().setLabelGap(c1.xAxis().getY() - c1.getYCoor(minY));
            else {
                // vert axis
                boolean minYCoordSyncedWithX = (c1.getYCoor(minY) == c1.xAxis().getX());
                if (minYCoordSyncedWithX) //no negs
                    c1.xAxis().setLabelGap(c1.getYCoor(0) - c1.xAxis().getX());
                else
                    c1.xAxis().setLabelGap(c1.xAxis().getX() - c1.getYCoor(minY));
            }
        }

        // with 'high' the labels are placed on the far side of the plot area
        if (bottomAxis.getLabelPosition().equals("high")) {
            // Horizontal case: a negative gap of the plot height plus the offset moves labels
            // above the plot area. Vertical case: the gap runs from x = 0 to the plot area's right
            // edge plus twice the y-axis thickness.
            if (!xAxisIsVertical) //horz
                c1.xAxis().setLabelGap(-c1.getPlotArea().getHeight() - toPixels(bottomAxis.getLabelOffset()));
            else //vert
                c1.xAxis().setLabelGap((c1.getXCoor(0) - c1.getPlotArea().getRightX()) + c1.yAxis().getThickness() * 2);
        }

        // Background and grid colors are applied last, after the plot area has its final size; the
        // background fill is built against that rectangle.
        applyPlotAreaBackground();
        applyGridColor();
    }

    /**
     * layoutAxes fixes the axis scales and ticks, and setAxisAtOrigin(1) is called only when x
     * labels are vertical.
     */
    private void layoutAxesAt(XYChart c, boolean verticalX) {
        c.layoutAxes();

        if (verticalX)
            c.setAxisAtOrigin(1);
    }

    /**
     * Reformats date category labels with the bottom role's number format, only when that format
     * exists and the data is date-based. Each non-null label is parsed with a format code guessed
     * from its own text; a parse failure keeps the raw label, and null labels are skipped.
     */
    private void formatXAxisDates(XYChart c1, double[] ticksPreLayout) {
        ChartAxis xPrimaryAxis = bottomAxis;
        if (!xPrimaryAxis.hasNumberFormat() || !chartData.isDateBased())
            return;

        double[] ticks = c1.xAxis().getTicks();
        String[] formatLabels = new String[ticks.length];
        ArrayList<Integer> tickIndeces = new ArrayList<>();
        String[] labels = new String[ticks.length];

        for (int i = 0; i < ticks.length; i++)
            labels[i] = c1.xAxis().getLabel(ticks[i]);

        String formatCode = xPrimaryAxis.getNumberFormat().getFormatCode();
        FormatCodeParser formatCodeParser = new FormatCodeParser(formatCode);

        for (int i = 0; i < ticks.length; ) {
            if (labels[i] == null) {
                i++;
                continue;
            }

            // Attempt to parse the label as a date
            String label = labels[i];
            String simpleFormatCode = ChartUtils.getDateFormatCode(label);
            String fmtLbl;
            EvsavoDateTime key = null;

            try {
                key = EvsavoDateTime.parse(label, simpleFormatCode);
                FormatResult formatResult = formatCodeParser.formatDate(key.getDateIgnoreOffset());

                String colorPart = "";
                if (formatResult.getColor() != null)
                    colorPart = "<*color= " + formatResult.getColor() + "*>";

                fmtLbl = colorPart + formatResult.getText();
            } catch (ParseException e) {
                fmtLbl = label;
            }

            formatLabels[i] = fmtLbl;
            tickIndeces.add(i);
            i++;
        }

        // If every label was null, the axis is left untouched.
        if (tickIndeces.isEmpty()) // no labels...
            return;

        //If any layers are bargraphs, we need to use index and not values to put labels.
        boolean useInd = false;
        // Any BarLayer on the chart switches label placement to index positions 0, 1, 2 and so on
        // instead of tick values.
        for (int i = 0; i < c1.getLayerCount(); ++i) {
            if (c1.getLayer(i)instanceof BarLayer)
                useInd = true;
        }

        // If layout kept the tick count, labels are placed by index or tick value, and an index
        // without a formatted label shows '-'.
        if (ticksPreLayout.length == ticks.length) {
            setEmptyLabels(c1.xAxis(), useInd);

            for (int i = 0; i < formatLabels.length; i++) {
                double labelPosition = i;
                if (!useInd)
                    labelPosition = ticks[i];
                if (tickIndeces.contains(i))
                    c1.xAxis().addLabel(labelPosition, formatLabels[i]);
                else
                    c1.xAxis().addLabel(labelPosition, "-");
            }
        } else {
            // Otherwise every tick is blanked first, and only ticks equal to the next pre-layout
            // tick are relabelled, walking both arrays in order: ticks 1, 2, 3, 4 with pre-layout
            // 2, 4 relabel only 2 and 4. The match is an exact double comparison.
            clearAxisLabels(c1.xAxis());
            int realTickInd = 0;
            // the pre-layout ticks are a subset of ticks; label only the matching ones.
            for (int i = 0; i < ticks.length && realTickInd < ticksPreLayout.length; i++) {
                if (ticks[i] == ticksPreLayout[realTickInd]) {
                    String label = formatLabels[i];
                    c1.xAxis().addLabel(ticks[i], label);
                    realTickInd++;
                    if (realTickInd == ticksPreLayout.length)
                        break;
                }
            }

        }
    }

    /**
     * Returns {left, bottom} margins, widened only in auto layout so the first x-axis label does
     * not run past the plot edge; with no ticks the inputs come back unchanged.
     */
    private int[] adjustMarginsForLabels(XYChart c,
                                         int xAxisLabelMaxWidthPx,
                                         boolean isAutoLayout,
                                         boolean isNotBarOrientation,
                                         double horzAxBotLblRot,
                                         int leftMarPxAuto,
                                         int botMarPxAuto) {
        if (c.xAxis().getTicks().length == 0) // no labels...
            return new int[]{leftMarPxAuto, botMarPxAuto};

        // Widen the margins so the first x-axis label fits.
        if (isAutoLayout) {
            double xFirstTick = c.xAxis().getTicks()[0];
            String xFirstLabel = c.xAxis().getLabel(xFirstTick);
            Dimension firstTickSize = labelMeasurer.measureWrapped(bottomAxis.getTextProperties(), xFirstLabel, xAxisLabelMaxWidthPx);

            if (isNotBarOrientation) {
                // leftmost coordinate of the first tick over all layers
                int southWestHorzFirstTick = Integer.MAX_VALUE;
                for (OrderedLayer l : orderedLayers) {
                    int pxFirstTick = l.layer.getXCoor(xFirstTick);
                    if (pxFirstTick < southWestHorzFirstTick)
                        southWestHorzFirstTick = pxFirstTick;
                }

                int packLeftX = c.getPlotArea().getLeftX() - c.yAxis().getThickness();
                int xFirstLabelLeftX = southWestHorzFirstTick - firstTickSize.width;
                // Example: plot left 60 and axis thickness 20 give packLeftX 40; a first tick at
                // 70 with a 50 px label starts at 20, an overrun of 20 that raises a 14 px margin
                // to 20. This applies only when the rotation is positive.
                int xFirstLblOver = packLeftX - xFirstLabelLeftX;

                if (horzAxBotLblRot > 0 && leftMarPxAuto < xFirstLblOver)
                    leftMarPxAuto = xFirstLblOver;
            } else {
                // Bar orientation reads the first primary bar layer, so barLayers must not be
                // empty; the overrun is how far the label height extends past the plot bottom plus
                // the y-axis thickness.
                int soutWestVertFirstTick = barLayers.get(0).getXCoor(xFirstTick);
                int yPxPaBot = c.getPlotArea().getTopY() + c.getPlotArea().getHeight();
                int xFirstLblOver = soutWestVertFirstTick + firstTickSize.height - (yPxPaBot + c.yAxis().getThickness());
                if (botMarPxAuto < xFirstLblOver)
                    botMarPxAuto = xFirstLblOver;
            }
        }

        return new int[]{leftMarPxAuto, botMarPxAuto};
    }

    /**
     * Replaces left-role tick labels with number-format output unless the format is absent or
     * 'General'. Each label is parsed back to a double, formatted, given a '-' if the tick is
     * negative and the format dropped it, then escaped, so tick -5 with a format printing '5'
     * becomes '-5' and then '\-5'. Unparsable labels are re-added unchanged, and only the
     * non-percent branch ends with setLinearScale3.
     */
    private void formatYAxisLabels(XYChart c1, double[] ticksPreLayout) {
        ChartAxis yAxPrimary = leftAxis;
        if (!yAxPrimary.hasNumberFormat() || "General".equals(yAxPrimary.getNumberFormat().getFormatCode()))
            return;

        if (!yAxPrimary.isPercentScale()) {
            double[] ticks = c1.yAxis().getTicks();
            String[] labels = new String[ticks.length];

            for (int i = 0; i < ticks.length; i++)
                labels[i] = c1.yAxis().getLabel(ticks[i]);

            String formatCode = yAxPrimary.getNumberFormat().getFormatCode();
            FormatCodeParser formatCodeParser = new FormatCodeParser(formatCode, !invertFormat);

            for (int i = 0; i < labels.length; i++) {
                String label = labels[i];
                if (label == null)
                    continue;

                try {
                    double labelAsNumber = Double.parseDouble(label);

                    FormatResult formatResult = formatCodeParser.formatNumber(labelAsNumber);
                    if (ticks[i] < 0 && !formatResult.getText().startsWith("-"))
                        formatResult.setText("-" + formatResult.getText());

                    String colorPart = "";
                    if (formatResult.getColor() != null)
                        colorPart = "<*color= " + formatResult.getColor() + "*>";

                    String ftext = formatResult.getText();
                    // escape a leading '-' so it is not read as markup
                    if (ftext != null && ftext.length() > 0 && ftext.charAt(0) == '-')
                        ftext = "\\" + ftext;

                    c1.yAxis().addLabel(ticks[i], colorPart + ftext);
                }
                catch (NumberFormatException cce) {
                    // keep the label unformatted
                    c1.yAxis().addLabel(ticks[i], label);
                }

            }

            c1.yAxis().setLinearScale3();
        } else {
            // Percent-scale axes use the same per-label formatting but skip the setLinearScale3
            // call.
            String formatCode = yAxPrimary.getNumberFormat().getFormatCode();
            FormatCodeParser formatCodeParser = new FormatCodeParser(formatCode, !invertFormat);

            double[] ticks = c1.yAxis().getTicks();

            for (int i = 0; i < ticks.length; i++) {
                String label = c1.yAxis().getLabel(ticks[i]);
                if (label == null)
                    continue;

                try {
                    double labelAsNumber = Double.parseDouble(label);

                    FormatResult formatResult = formatCodeParser.formatNumber(labelAsNumber);

                    if (ticks[i] < 0 && !formatResult.getText().startsWith("-"))
                        formatResult.setText("-" + formatResult.getText());

                    String colorPart = "";
                    if (formatResult.getColor() != null)
                        colorPart = "<*color= " + formatResult.getColor() + "*>";

                    String ftext = formatResult.getText();
                    if (ftext != null && ftext.length() > 0 && ftext.charAt(0) == '-')
                        ftext = "\\" + ftext;

                    c1.yAxis().addLabel(ticks[i], colorPart + ftext);
                }
                catch (NumberFormatException cce) {
                    c1.yAxis().addLabel(ticks[i], label);
                }
            }
        }
    }

    /**
     * Does nothing unless the model has a plot-area shape with a fill; the fill is built against
     * the current plot rectangle, so this must run after the plot area is placed.
     */
    private void applyPlotAreaBackground() {
        ShapeProps plotAreaShape = baseDriver.getChartModel().getPlotAreaShape();
        if (plotAreaShape == null || plotAreaShape.getFill() == null)
            return;

        XYChart c = (XYChart) chart;
        int plotAreaFill = createFillColor(plotAreaShape.getFill(), getPlotAreaRect());
        c.getPlotArea().setBackground(plotAreaFill, plotAreaFill, 0xFF000000);
    }

    /**
     * Puts an empty label on every current tick before date labels are selectively re-added.
     */
    private void clearAxisLabels(Axis axis) {
        double[] ticks = axis.getTicks();
        for (int i = 0; i < ticks.length; i++)
            axis.addLabel(ticks[i], "");
    }

    /**
     * Non-bar charts pass an empty array, while bar charts pass one entry per tick, each set to
     * -1.7E308, to setLabels2.
     */
    private void setEmptyLabels(Axis axis, boolean useInd) {
        double[] ticks = axis.getTicks();
        double[] emptyLabels;
        if (!useInd)
            emptyLabels = new double[0];
        else
            emptyLabels = new double[ticks.length];
        Arrays.fill(emptyLabels, -1.7E308);
        axis.setLabels2(emptyLabels);
    }

    /**
     * Wrapping requires a date-type left role and a non-date bottom role, so both role fields must
     * already be set.
     */
    private boolean isWrapAllowed() {
        return ((leftAxis.isDateAxis()) && !bottomAxis.isDateAxis());
    }

    /**
     * In normal orientation the plot width is divided by the number of labelled ticks and
     * stretched by 1/cos(rotation): width 500 with 5 labels gives 100 px, and rotation 60 gives
     * 200. Rotation 90 or 270 (mod 360) returns Integer.MAX_VALUE; -90 passes neither test, but
     * cos(-90°) is near zero, so the int cast saturates at Integer.MAX_VALUE anyway.
     */
    private int computeLabelMaxWidth(boolean horizontalX, Axis axis, int rotation) {
        XYChart c = (XYChart) chart;

        if (horizontalX) {
            int plotWidth = c.getPlotArea().getWidth();
            int ticks = axis.getTicks().length;

            int labelCt = 0;
            for (int i = 0; i < ticks; ++i)
                if (axis.getLabel(axis.getTicks()[i]) != null)
                    labelCt++;

            double maxWidthPx = (double) plotWidth / (double) labelCt;

            double mod = 1.02;
            if (SystemWrapper.isJSharp())
                maxWidthPx = maxWidthPx * mod;

            if (rotation == 90 || rotation % 360 == 270)
                return Integer.MAX_VALUE;
            else
                return (int) (maxWidthPx / Math.cos(Math.toRadians(rotation)));
        } else
            return c.getWidth() / 2;
    }

    public BaseDriver getBaseDriver() {
        return baseDriver;
    }

    public XYChart getXYChart() {
        return (XYChart) chart;
    }

    /**
     * Indexes above 29 get the bare defaults. Otherwise fill, line and outline colors come from
     * the palette for this index and series count, a visible data-point border overrides the
     * outline color, and a data-point outline sets the marker color from the model.
     */
    public SeriesStyle getSeriesStyle(int index) {
        SeriesStyle format = new SeriesStyle();

        if (index > 29)
            return format;

        ChartStyle style = baseDriver.getChartModel().getStyle();

        format.setAllColors(getPalette().getColor(index, chartData.getSeriesCount()));
        format.fill = getPalette().getFill(index, chartData.getSeriesCount());

        boolean dataPointStyleExists = (style != null) && (style.dataPoint != null) && (style.dataPoint.shapeProps != null);

        if (dataPointStyleExists && style.dataPoint.border.isVisible())
            format.outlineColor = 0xFF000000;

        if (dataPointStyleExists && style.dataPoint.shapeProps.getOutlineProps() != null) {
            format.markerColor = baseDriver.getChartModel().getOutlineColor();
        }
        return format;
    }

    /**
     * Add a layer to the chart.
     *
     * @param layer .
     */
    public void addLayer(float order, Layer layer) {
        // Null layers are accepted here and dropped later in configureChart.
        orderedLayers.add(new OrderedLayer(order, layer));
    }

    public void addBarLayer(int order, BarLayer l) {
        barLayers.add(l);
        addLayer(order, l);
    }

    /**
     * Secondary bar layers are ordered 0.1 below their given position, so after sorting they sit
     * in front of a primary layer with the same order.
     */
    public void addSecondaryBarLayer(int order, BarLayer l) {
        secondaryBarLayers.add(l);
        addLayer(order - 0.1f, l);
    }

    public ArrayList<BarLayer> getBarLayers() {
        return barLayers;
    }

    public ArrayList<BarLayer> getSecondaryBarLayers() {
        return secondaryBarLayers;
    }

    public void setAutoScaleRange(double autoScaleRange) {
        this.autoScaleRange = autoScaleRange;
    }

    public void setBarGroupCount(int barGroupCount) {
        this.barGroupCount = barGroupCount;
    }

    public int getBarGroupCount() {
        return barGroupCount;
    }

    public void setInvertFormat(boolean invertFormat) {
        this.invertFormat = invertFormat;
    }

    public boolean isInvertFormat() {
        return invertFormat;
    }

    @Override
    public CdmlBuilder createTextBuilder() {
        // Each call returns a new builder bound to the current fill factory and scale;
        // configureChart uses it for the bottom and top axis titles.
        CdmlBuilder builder = new CdmlBuilder(getFillFactory(), baseDriver.getScale());
        return builder;
    }

    @Override
    protected void applyBackground(int backgroundFill) {
        super.applyBackground(backgroundFill);

        // After the base background is applied, the plot area takes the same fill when the model
        // sets a plot-area shape fill but no explicit plot background.
        ChartModel cp = baseDriver.getChartModel();
        if (cp.getPlotAreaShape() != null && cp.getPlotAreaShape().isFillSet() && !cp.hasPlotBackground()) {
            XYChart c = (XYChart) chart;
            c.getPlotArea().setBackground(backgroundFill, 0xFF000000, 0xFF000000);
        }
    }

    /**
     * Per-series colors returned by getSeriesStyle; setAllColors covers outline, line and fill but
     * not markerColor.
     */
    public static class SeriesStyle {
        public int fillColor;
        public int outlineColor = 0xFFFFFFFF;
        public int lineColor = 0xFFFFFFFF;
        public int markerColor = 0xFFFFFFFF;
        public BaseFill fill;
        public BaseFill altFill;

        public void setAllColors(int color) {
            this.outlineColor = color;
            this.lineColor = color;
            this.fillColor = color;
        }
    }

    /**
     * Apply the grid line colors from the grid style.
     */
    public void applyGridColor() {
        // Reads the colors gridStyle took from its axes in configureChart, in the same argument
        // order as setGridWidth.
        XYChart c = (XYChart) chart;
        c.getPlotArea().setGridColor(toColor(gridStyle.getMajorHorizontal().color), toColor(gridStyle.getMinorHorizontal().color),
                toColor(gridStyle.getMajorVertical().color), toColor(gridStyle.getMinorVertical().color));
    }

    /**
     * Return the plot area's rectangle coordinates.
     */
    public Rectangle2D.Double getPlotAreaRect() {
        // Built from the live plot area, so the result reflects the latest setPlotArea or
        // packPlotArea call.
        XYChart c = (XYChart) chart;
        PlotArea r = c.getPlotArea();
        return new Rectangle2D.Double(r.getLeftX(), r.getTopY(), r.getWidth(), r.getHeight());
    }

}
