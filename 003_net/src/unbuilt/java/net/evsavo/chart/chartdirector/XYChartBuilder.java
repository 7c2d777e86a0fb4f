/*
 * Turns a parsed chart description into a ChartDirector XYChart in two phases that share this
 * builder's fields. buildLayout styles the plot area, creates a graph driver for each supported
 * graph and resolves the four axes, which trade roles when any graph is a horizontal bar. It then
 * sets grid, axis, label and title styling, renders the drivers again, and applies baselines,
 * label skipping and layer stacking order. finishLayout runs afterwards and relies on the fonts,
 * label box and layer lists left by buildLayout. It sizes and packs the plot area around the
 * legend, title and measured labels, rewrites axis labels with Excel number formats, and finishes
 * each driver. Drivers call back through the layer, palette and addMark/addLabel/addText methods.
 */
package net.evsavo.chart.chartdirector;

import ChartDirector.BarLayer;
import ChartDirector.BaseChart;
import ChartDirector.BoxWhiskerLayer;
import ChartDirector.Layer;
import ChartDirector.LineLayer;
import ChartDirector.TextBox;
import ChartDirector.XYChart;

import java.util.ArrayList;

import net.evsavo.env.ChartUtils;
import net.evsavo.env.SystemWrapper;
import net.evsavo.format.TemplateParseException;
import net.evsavo.format.excel.ExcelNumberFormat;
import net.evsavo.format.excel.FormattedValue;

import org.apache.log4j.Logger;

/**
 * Holds the state that buildLayout fills and finishLayout reads: axis flags, grid colors, label
 * fonts, the x label box and the ordered layer lists.
 */
public class XYChartBuilder extends BaseChartBuilder {
    public static Logger logger = Logger.getLogger(XYChartBuilder.class);

    /**
     * Holds an on/off flag for an axis.
     */
    public static class AxisData {
        private boolean enabled;

        public boolean getEnabled() {
            return enabled;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }
    }

    /**
     * Four grid-line colors worked out in buildLayout and pushed to the plot area by
     * updateGridColors; buildLayout resets each one to Transparent before deciding it.
     */
    public static class GridColorData { //chart colors
        private int yGridColor = -16777216;
        private int y2GridColor = -16777216;
        private int xGridColor = -16777216;
        private int x2GridColor = -16777216;
    }

    /**
     * The enabled flags record whether tick labels are shown on the x and y axis; finishLayout
     * uses them to pick the narrower default margin when an axis has labels but no title.
     */
    private AxisData xAxisData = new AxisData();
    private AxisData yAxisData = new AxisData();
    /**
     * Drivers are kept in the order their graphs appear in the parser, and that order is used for
     * every render, reset and finish pass.
     */
    private GraphDriver.XYGraphDriverCollection graphDrivers = new GraphDriver.XYGraphDriverCollection();
    /**
     * Index of the next entry handed out by nextPaletteColor; it only grows, and after 30 calls no
     * more colors are returned.
     */
    private int paletteIndex = 0;

    /**
     * Every layer in stacking order; baselines, overhang measurement and the front/back reordering
     * at the end of buildLayout all walk this list.
     */
    private ArrayList layers = new ArrayList();
    /**
     * Bar layers in the order they were registered; finishLayout reads entry 0 to place the first
     * category label on horizontal bar charts.
     */
    private ArrayList barLayers = new ArrayList();
    /**
     * Bar layers that must sit before the ordinary bar layers inside layers; see
     * addLeadingBarLayer and addBarLayer.
     */
    private ArrayList leadingBarLayers = new ArrayList();

    /**
     * Set through setAddLabel and setAddMark; when addLabel is positive on a date category axis,
     * finishLayout widens the auto scale by addMark / 2 at each end.
     */
    private int addLabel = 0;
    private double addMark = 0;

    /**
     * Passed negated as the second argument of ExcelNumberFormat when finishLayout formats
     * value-axis labels.
     */
    private boolean addText;

    // label fonts, used again when laying out the plot area
    String xFontName;
    String x2FontName;
    double xLabelSize;
    double x2LabelSize;
    /**
     * Besides styling the labels, the angle decides in finishLayout whether label widths are
     * capped: only 0, ±90 and ±180 qualify.
     */
    double xLabelAngle;

    String yFontName;
    double yLabelSize;
    double yLabelAngle;

    private GridColorData gridColors = new GridColorData();

    /**
     * These five colors are passed to both setPlotArea calls, so the plot area keeps the same look
     * when finishLayout repositions it; plotBackgroundColor is replaced by the plot fill when one
     * is given.
     */
    int plotBackgroundColor = 0xffffff;
    int plotAltBackgroundColor = -1;

    int plotBorderColor = -16777216;
    int plotGridColor = 0x868686;
    int plotSecondaryGridColor = -16777216;

    /**
     * The TextBox returned by styling the x-axis labels; finishLayout caps its width through
     * setMaxWidth.
     */
    private TextBox xLabelBox;

    public XYChartBuilder(LayerContext context) {
        super(context);
    }


    /**
     * The chart is kept in the inherited field and cast back to XYChart by later methods, so this
     * must run before buildLayout.
     */
    @Override
    public BaseChart createChart(int width, int height) {
        chart = new XYChart(width, height);
        return chart;
    }

    /**
     * Must run before finishLayout. Any missing primary axis throws TemplateParseException before
     * axis styling starts, but the plot area and driver rendering have already been applied by
     * then.
     */
    @Override
    public void buildLayout() throws TemplateParseException {
        XYChart chartz = (XYChart) chart;
        ChartXmlParser parser = layerContext.getParser();
        layerContext.getDateAxis();
        int dpi = layerContext.getDpi();
        // Sizes below are given for 96 dpi and scaled by this factor; at 144 dpi it is 1.5, so an
        // 18-point title becomes size 27.0.
        double dpiAdjust = dpi / 96.0;
        // True as soon as one graph has bar direction "bar"; the axis roles below are swapped in
        // that case.
        boolean rotateGraph = isBarChart(parser);

        //most of look and feel of chart
        if (parser.hasPlotFill()) {
            // The fill color is parsed as hex, so "FF0000" gives 0xFF0000; text that is not hex
            // throws NumberFormatException.
            plotBackgroundColor = Integer.parseInt(parser.getPlotFillColor(), 16);
        }
        // Position and size are left as -1 here; finishLayout sets the real geometry once margins
        // are known.
        chartz.setPlotArea(-1, -1, -1, -1, plotBackgroundColor, plotAltBackgroundColor, plotBorderColor, plotGridColor,
                plotSecondaryGridColor);

        boolean foundLine = false;

        // Unsupported graph types are skipped without error; foundLine records whether any created
        // driver is a LineGraphLayer, so line layers can be raised to the front at the end.
        for (ChartXmlParser.Graph graph : (ArrayList<ChartXmlParser.Graph>) parser.getGraphs()) {
            if (GraphDriver.isSupported(graph.getType())) {
                graphDrivers.addDriver(graph, this);
                if (!foundLine && graphDrivers.getDriver(graphDrivers.size() - 1) instanceof LineGraphLayer)
                    foundLine = true;
            }
        }

        // This first render happens before the axes are styled; each driver is reset and rendered
        // again further down.
        graphDrivers.renderAll();

        //set the title
        if (layerContext.hasTitle() && (layerContext.getTitle().getRichText() == null)) //title
        {
            // Applies only when a title exists without rich text. With one series, that series'
            // first title is used and the title is undeleted; with any other count, a "Chart
            // Title" placeholder is used. At 144 dpi the markup starts
            // "<*font=Calibri,size=27.0*>".
            if (chartContext.getSeriesCount() == 1) {
                String title = chartContext.getSeries(0).getTitle(0);
                if (title != null) {
                    StringBuffer text = new StringBuffer();
                    text.append("<*font=");
                    text.append("Calibri");
                    text.append(",size=");
                    text.append(18 * dpiAdjust);
                    text.append("*>");
                    text.append(title);
                    title = text.toString();
                    layerContext.setTitleText(title);
                    // Undeleting matters because finishLayout only reserves top margin for a title
                    // that is not deleted.
                    layerContext.getTitle().setDeleted(false);
                }
            } else {
                StringBuffer text = new StringBuffer();
                text.append("<*font=");
                text.append("Calibri");
                text.append(",size=");
                text.append(18 * dpiAdjust);
                text.append("*>Chart Title");
                String title = text.toString();
                layerContext.setTitleText(title);
            }
        }

        //now add the axis
        //reverse in rotated...everything
        ChartXmlParser.Axis axisZ = parser.getAxes().getValueAxis();
        ChartXmlParser.Axis axisS = parser.getAxes().getSecondaryValueAxis();
        ChartXmlParser.Axis axisX = parser.getAxes().getCategoryAxis();
        ChartXmlParser.Axis axisX2 = parser.getAxes().getSecondaryCategoryAxis();

        // axisZ and axisS feed the chart's yAxis and yAxis2, and axisX and axisX2 feed xAxis and
        // xAxis2. On horizontal bar charts the category axes feed the y side and the value axes
        // feed the x side.
        if (rotateGraph) {
            axisZ = parser.getAxes().getCategoryAxis();
            axisS = parser.getAxes().getSecondaryCategoryAxis();
            axisX = parser.getAxes().getValueAxis();
            axisX2 = parser.getAxes().getSecondaryValueAxis();
        }

        // Both primary axes are required; only the secondary ones may be null, and the error text
        // names the side that matches the orientation.
        if (axisX == null)
            if (rotateGraph)
                throw new TemplateParseException("Missing left vertical axis on bar chart. Note: having only a right axis is not supported at this time.");
            else
                throw new TemplateParseException("Missing bottom horizontal axis. Note: having only a top axis is not supported at this time.");
        if (axisZ == null)
            if (rotateGraph)
                throw new TemplateParseException("Missing bottom horizontal axis on bar chart. Note: having only a top axis is not supported at this time.");
            else
                throw new TemplateParseException("Missing left vertical axis. Note: having only a right axis is not supported at this time.");

        // The secondary value axis takes over the horizontal grid only when it has major or minor
        // gridlines; the grid is then tied to yAxis2 and its gridline colors are used.
        boolean hasSecondary = ((axisS != null) && (axisS.hasMajorGridlines() || axisS.hasMinorGridlines()));
        ChartXmlParser.Axis mainYAxis = hasSecondary ? axisS : axisZ;
        if (hasSecondary) chartz.getPlotArea().setGridAxis(chartz.xAxis(), chartz.yAxis2());

        chartz.getPlotArea().setGridWidth((int) ChartDirectorUtils.toPixels(20, dpi), -1, (int) ChartDirectorUtils.toPixels(20, dpi), -1);

        // A major gridline colors the grid unless it is marked noFill; without an explicit color
        // the default 0xb7b7b7 applies. With no major gridlines the color stays Transparent.
        gridColors.yGridColor = ChartDirector.Chart.Transparent;
        if (mainYAxis.hasMajorGridlines()) {
            ChartXmlParser.Gridlines mgl = mainYAxis.getMajorGridlines();
            if (mgl.isNoFill())
                gridColors.yGridColor = ChartDirector.Chart.Transparent;
            else
                gridColors.yGridColor = (mgl.getColor() == null) ? 0xb7b7b7 : Integer.parseInt(mgl.getColor(), 16);
        }

        gridColors.y2GridColor = ChartDirector.Chart.Transparent;
        if (mainYAxis.hasMinorGridlines()) {
            ChartXmlParser.Gridlines mgl = mainYAxis.getMinorGridlines();
            if (mgl.isNoFill())
                gridColors.y2GridColor = ChartDirector.Chart.Transparent;
            else {
                gridColors.y2GridColor = (mgl.getColor() == null) ? 0xb7b7b7 : Integer.parseInt(mgl.getColor(), 16);
                // without visible major grid lines the minor color is used for both
                if ((mainYAxis.hasMajorGridlines()) && (!mainYAxis.getMajorGridlines().isNoFill()))
                    ;
                else
                    gridColors.yGridColor = gridColors.y2GridColor;
            }
        }


        // Vertical grid colors follow the same rules as the horizontal ones, using the x-side
        // axis; here too a visible minor grid supplies the major color when the major grid is
        // missing or noFill.
        gridColors.xGridColor = ChartDirector.Chart.Transparent;
        if (axisX.hasMajorGridlines()) {
            ChartXmlParser.Gridlines mgl = axisX.getMajorGridlines();
            if (mgl.isNoFill())
                gridColors.xGridColor = ChartDirector.Chart.Transparent;
            else
                gridColors.xGridColor = (mgl.getColor() == null) ? 0xb7b7b7 : Integer.parseInt(mgl.getColor(), 16);
        }

        gridColors.x2GridColor = ChartDirector.Chart.Transparent;
        if (axisX.hasMinorGridlines()) {
            ChartXmlParser.Gridlines mgl = axisX.getMinorGridlines();
            if (mgl.isNoFill())
                gridColors.x2GridColor = ChartDirector.Chart.Transparent;
            else {
                gridColors.x2GridColor = (mgl.getColor() == null) ? 0xb7b7b7 : Integer.parseInt(mgl.getColor(), 16);

                // without visible major grid lines the minor color is used for both
                if ((axisX.hasMajorGridlines()) && (!axisX.getMajorGridlines().isNoFill()))
                    ;
                else
                    gridColors.xGridColor = gridColors.x2GridColor;
            }
        }

        // An axis line counts as present unless its major tick mark is "none". Minor ticks need a
        // tick mark value that is both non-null and not "none". Every check on axisS first
        // requires it to exist.
        boolean mainYExists = ("none".equals(axisZ.getMajorTickMark())) ? false : true;
        boolean y2Exists = ((axisS != null) && (!("none".equals(axisS.getMajorTickMark())))) ? true : false;

        boolean mainYTickExists = (axisZ.getMinorTickMark() == null) ? false : ("none".equals(axisZ.getMinorTickMark())) ? false : true;
        boolean y2TickExists = ((axisS == null) || (axisS.getMinorTickMark() == null)) ? false : ("none".equals(axisS.getMinorTickMark())) ? false : true;

        // Each flag becomes either the fixed axis color or Transparent, so hidden parts are drawn
        // invisibly rather than removed.
        int yAxisCol = mainYExists ? 0x868686 : ChartDirector.Chart.Transparent;
        int y2AxisCol = y2Exists ? 0x868686 : ChartDirector.Chart.Transparent;
        int yTickCol = mainYTickExists ? 0x868686 : ChartDirector.Chart.Transparent;
        int y2TickCol = y2TickExists ? 0x868686 : ChartDirector.Chart.Transparent;

        // A noFill on the label text switches the label color away from the default axis color.
        int mainLabelCol = 0x868686;
        if (axisZ.hasNoLabelFill())
            mainLabelCol = -16777216;

        int y2LabelCol = 0x868686;
        if (axisS != null)
            if (axisS.hasNoLabelFill())
                y2LabelCol = -16777216;

        // Labels are hidden when the tick label position is "none" or when the delete attribute
        // has any value other than "off", "0" or "false"; for example, delete="1" hides them.
        boolean mainMajorGridExists = ("none".equals(axisZ.getTickLabelPosition())) ? false : true;
        if (mainMajorGridExists) {
            if ((axisZ.getDelete() != null)
                    && !(("off".equals(axisZ.getDelete())) || ("0".equals(axisZ.getDelete())) || ("false".equals(axisZ.getDelete()))))
                mainMajorGridExists = false;
        }

        // y2MajorGridExists starts false when axisS is null, so the delete check below only runs
        // with a secondary axis present.
        boolean y2MajorGridExists = ((axisS == null) || ("none".equals(axisS.getTickLabelPosition()))) ? false : true;
        if (y2MajorGridExists) {
            if ((axisS.getDelete() != null)
                    && !(("off".equals(axisS.getDelete())) || ("0".equals(axisS.getDelete())) || ("false".equals(axisS.getDelete()))))
                y2MajorGridExists = false;
        }

        // The flag feeds finishLayout's margin choice; the matching label color is Transparent
        // when labels are hidden.
        yAxisData.setEnabled(mainMajorGridExists);
        int yMajorTickCol = mainMajorGridExists ? -65534 : ChartDirector.Chart.Transparent;
        int y2MajorTickCol = y2MajorGridExists ? -65534 : ChartDirector.Chart.Transparent;

        // main y font
        yLabelSize = 10;
        // The defaults are 10-point Calibri at angle 0; each property below overrides them only
        // when the template supplies it.
        yLabelAngle = 0;
        yFontName = "Calibri";

        // now apply new settings
        ChartXmlParser.DefaultTextProperties textz = axisZ.getTextProperties();
        if (textz != null) {
            String sz = textz.getSize();
            if (sz != null)
                yLabelSize = ChartDirectorUtils.parseFontSize(sz);
            sz = textz.getRotation();
            if (sz != null)
                yLabelAngle = ChartDirectorUtils.parseAngle(sz, false);
            sz = textz.getFontName();
            if (sz != null)
                yFontName = sz;
        }

        // secondary y font
        double y2LabelSize = 10;
        double y2LabelAngle = 0;
        String y2FontName = "Calibri";

        // now apply new settings
        textz = (axisS != null) ? axisS.getTextProperties() : null;
        // The secondary y font uses the same defaults and overrides but stays local, because
        // finishLayout never measures its labels.
        if (textz != null) {
            String sz = textz.getSize();
            if (sz != null)
                y2LabelSize = ChartDirectorUtils.parseFontSize(sz);
            sz = textz.getRotation();
            if (sz != null)
                y2LabelAngle = ChartDirectorUtils.parseAngle(sz, false);
            sz = textz.getFontName();
            if (sz != null)
                y2FontName = sz;
        }

        //main y axis title
        double mainYTitleSize = 10;
        double y2YTitleSize = 10;

        // Label color comes first and the axis line color last, so a missing axis line turns
        // invisible while its labels can still show.
        chartz.yAxis().setColors(mainLabelCol, -65534, -65534, yAxisCol);
        chartz.yAxis2().setColors(y2LabelCol, -65534, -65534, y2AxisCol);


        // Line widths are truncated after scaling: at 144 dpi 1 * 1.5 becomes 1, and only at 192
        // dpi does it reach 2.
        chartz.yAxis().setWidth((int) (1 * dpiAdjust));
        chartz.yAxis2().setWidth((int) (1 * dpiAdjust));

        // The cross-between setting of the x-side axis decides the y axis tick offset; "between"
        // moves ticks half a unit.
        if ("between".equals(axisX.getCrossBetween()))
            chartz.yAxis().setTickOffset(.5);

        chartz.yAxis().setTickWidth((int) (1 * dpiAdjust), (int) (1 * dpiAdjust));
        chartz.yAxis2().setTickWidth((int) (1 * dpiAdjust), (int) (1 * dpiAdjust));

        // Tick lengths scale with dpi and are truncated, so at 144 dpi 4 * 1.5 gives 6 pixels.
        chartz.yAxis().setTickLength2((int) (4 * dpiAdjust), (int) (4 * dpiAdjust));
        chartz.yAxis2().setTickLength2((int) (4 * dpiAdjust), (int) (4 * dpiAdjust));

        chartz.yAxis().setTickColor(yAxisCol, yTickCol);
        chartz.yAxis2().setTickColor(y2AxisCol, y2TickCol);

        // Label size is scaled here rather than when parsed, so a template size of 10 at 144 dpi
        // renders at 15.
        chartz.yAxis().setLabelStyle(yFontName, yLabelSize * dpiAdjust, yMajorTickCol, yLabelAngle);
        chartz.yAxis2().setLabelStyle(y2FontName, y2LabelSize * dpiAdjust, y2MajorTickCol, y2LabelAngle);

        // The title is built from rich text with the horizontal flag set to !rotateGraph; when
        // that yields null, a 10-point "Axis Title" placeholder scaled by dpi is used.
        if (axisZ.hasTitle()) {
            String title = ChartDirectorUtils.buildRichText(axisZ.getTitle().getRichText(), !rotateGraph, mainYTitleSize, dpiAdjust, true);
            if (title == null) {
                StringBuffer text = new StringBuffer();
                text.append("<*font=");
                text.append("Calibri");
                text.append(",size=");
                text.append(10 * dpiAdjust);
                text.append("*>Axis Title");
                title = text.toString();
            }

            chartz.yAxis().setTitle(title);
        }
        if ((axisS != null) && (axisS.hasTitle())) {
            String title = ChartDirectorUtils.buildRichText(axisS.getTitle().getRichText(), !rotateGraph, y2YTitleSize, dpiAdjust, true);
            if (title == null) {
                StringBuffer text = new StringBuffer();
                text.append("<*font=");
                text.append("Calibri");
                text.append(",size=");
                text.append(10 * dpiAdjust);
                text.append("*>Axis Title");
                title = text.toString();
            }

            chartz.yAxis2().setTitle(title);
        }


        // The axisZ-named locals in this block describe axisX and axisX2, the x-side axes. Unlike
        // the y side, a null minor tick mark on axisX counts as present.
        boolean axisZExists = ("none".equals(axisX.getMajorTickMark())) ? false : true;
        boolean axisZ2Exists = ((axisX2 == null) || ("none".equals(axisX2.getMajorTickMark()))) ? false : true;

        boolean axisZTickExists = ("none".equals(axisX.getMinorTickMark())) ? false : true;
        boolean axisZ2TickExists = ((axisX2 == null) || ("none".equals(axisX2.getMinorTickMark()))) ? false : true;

        int axisZCol = axisZExists ? 0x868686 : ChartDirector.Chart.Transparent;
        int axisZ2Col = axisZ2Exists ? 0x868686 : ChartDirector.Chart.Transparent;
        int axisZTickCol = axisZTickExists ? 0x868686 : ChartDirector.Chart.Transparent;
        int axisZ2TickCol = axisZ2TickExists ? 0x868686 : ChartDirector.Chart.Transparent;

        boolean axisZMajorGridExists = false;
        boolean axisZ2MajorGridExists = false;

        // X labels show only when the axis has tick labels and is not hidden; for axisX2 both
        // tests also require the axis to exist.
        boolean noZ = axisX.isHidden();
        boolean noZ2 = (axisX2 != null) && (axisX2.isHidden());
        axisZMajorGridExists = (axisX.hasTickLabels() && (!noZ)) ? true : false;
        axisZ2MajorGridExists = ((axisX2 != null) && axisX2.hasTickLabels() && (!noZ2)) ? true : false;

        xAxisData.setEnabled(axisZMajorGridExists);
        int axisZMajorLabelCol = axisZMajorGridExists ? -65534 : ChartDirector.Chart.Transparent;
        int axis2ZMajorLabelCol = axisZ2MajorGridExists ? -65534 : ChartDirector.Chart.Transparent;

        // main z font
        xLabelSize = 10;
        // These x defaults live in fields because finishLayout measures and trims labels with the
        // same font, size and angle.
        xLabelAngle = 0;
        xFontName = "Calibri";

        // now apply new settings
        textz = axisX.getTextProperties();
        if (textz != null) {
            String sz = textz.getSize();
            if (sz != null)
                xLabelSize = ChartDirectorUtils.parseFontSize(sz);
            sz = textz.getRotation();
            if (sz != null)
                xLabelAngle = ChartDirectorUtils.parseAngle(sz, false);
            sz = textz.getFontName();
            if (sz != null)
                xFontName = sz;
        }

        //main z title
        double axisZ1TitleSize = 10;

        // secondary z font
        x2LabelSize = 10;
        // The secondary x label angle stays local, while its size and font name are kept in
        // fields.
        double x2LabelAngle = 0;
        x2FontName = "Calibri";

        // now apply new settings
        textz = (axisX2 != null) ? axisX2.getTextProperties() : null;
        if (textz != null) {
            String sz = textz.getSize();
            if (sz != null)
                x2LabelSize = ChartDirectorUtils.parseFontSize(sz);
            sz = textz.getRotation();
            if (sz != null)
                x2LabelAngle = ChartDirectorUtils.parseAngle(sz, false);
            sz = textz.getFontName();
            if (sz != null)
                x2FontName = sz;
        }

        double axisZ2TitleSize = 10;


        // tick lengths
        int axisZTickLength = (int) (4 * dpiAdjust);
        int axisZ2TickLength = (int) (4 * dpiAdjust);

        // The label gap is toPixels(1/12, dpi) truncated to an int, clamped so it is never
        // negative.
        int axisZLabelGap = (int) Math.max(ChartDirectorUtils.toPixels(1.0 / 12.0, dpi), 0);
        int axisZ2LabelGap = (int) Math.max(ChartDirectorUtils.toPixels(1.0 / 12.0, dpi), 0);

        // Unlike the y axes, both x axes get the same fixed color; visibility is controlled only
        // through the tick and label colors below.
        chartz.xAxis().setColors(0x868686);
        chartz.xAxis2().setColors(0x868686);

        chartz.xAxis().setWidth((int) (1 * dpiAdjust));
        chartz.xAxis2().setWidth((int) (1 * dpiAdjust));

        // The cross-between setting of the y-side axis decides the x tick offset, the mirror image
        // of the y axis rule above.
        if ("between".equals(axisZ.getCrossBetween())) {
            chartz.xAxis().setTickOffset(.5);
            chartz.xAxis2().setTickOffset(.5);
        }

        chartz.xAxis().setTickWidth((int) (1 * dpiAdjust), (int) (1 * dpiAdjust));
        chartz.xAxis2().setTickWidth((int) (1 * dpiAdjust), (int) (1 * dpiAdjust));

        chartz.xAxis().setTickColor(axisZCol, axisZTickCol);
        chartz.xAxis2().setTickColor(axisZ2Col, axisZ2TickCol);

        // The returned label box is kept so finishLayout can cap label widths after the plot area
        // is sized.
        xLabelBox = chartz.xAxis().setLabelStyle(xFontName, xLabelSize * dpiAdjust, axisZMajorLabelCol, xLabelAngle);
        chartz.xAxis2().setLabelStyle(x2FontName, x2LabelSize * dpiAdjust, axis2ZMajorLabelCol, x2LabelAngle);

        chartz.xAxis().setTickLength(axisZTickLength);
        chartz.xAxis2().setTickLength(axisZ2TickLength);

        chartz.xAxis().setLabelGap(axisZLabelGap);
        chartz.xAxis2().setLabelGap(axisZ2LabelGap);


        // X titles pass rotateGraph as the horizontal flag, the opposite of the y titles, because
        // the axes trade sides on horizontal bar charts.
        if (axisX.hasTitle()) {
            String title = ChartDirectorUtils.buildRichText(axisX.getTitle().getRichText(), rotateGraph, axisZ1TitleSize, dpiAdjust, true);
            if (title == null) {
                StringBuffer text = new StringBuffer();
                text.append("<*font=");
                text.append("Calibri");
                text.append(",size=");
                text.append(10 * dpiAdjust);
                text.append("*>Axis Title");
                title = text.toString();
            }

            chartz.xAxis().setTitle(title);
        }
        if ((axisX2 != null) && (axisX2.hasTitle())) {
            String title = ChartDirectorUtils.buildRichText(axisX2.getTitle().getRichText(), rotateGraph, axisZ2TitleSize, dpiAdjust, true);
            if (title == null) {
                StringBuffer text = new StringBuffer();
                text.append("<*font=");
                text.append("Calibri");
                text.append(",size=");
                text.append(10 * dpiAdjust);
                text.append("*>Axis Title");
                title = text.toString();
            }

            chartz.xAxis2().setTitle(title);
        }

        //render each graph now that the axes are styled
        for (int ii = 0; ii < graphDrivers.size(); ++ii) {
            // Each driver is reset and rendered again now that the axes carry their final styles.
            graphDrivers.getDriver(ii).reset();
            graphDrivers.getDriver(ii).render();
        }

        //any base line
        if (axisX.hasCrossesAt()) {
            for (Object layer1 : layers) {
                Layer layer = (Layer) layer1;
                layer.setBaseLine(axisX.getCrossesAt());
                chartz.yAxis().addMark(axisX.getCrossesAt(), 0);
            }
        }

        //x axis skip labels
        if (axisX.hasTickLabelSkip()) {
            // The skip count is read from the parser's category axis and used on the chart's x
            // axis. Ticks whose index is not a multiple of the count get a single space; a count
            // of 3 keeps indices 0, 3 and 6.
            int offset = parser.getAxes().getCategoryAxis().getTickLabelSkip();
            double[] labels = chartz.xAxis().getTicks();
            for (int ii = 0; ii < labels.length; ++ii) {
                if ((ii % offset) != 0) chartz.xAxis().addLabel(labels[ii], " ");
            }
        }

        if ((axisX2 != null) && (axisX2.hasTickLabelSkip())) {
            int offset = parser.getAxes().getSecondaryCategoryAxis().getTickLabelSkip();
            double[] labels = chartz.xAxis2().getTicks();
            for (int ii = 0; ii < labels.length; ++ii) {
                if ((ii % offset) != 0) chartz.xAxis2().addLabel(labels[ii], " ");
            }
        }


        //order the series
        if (layers.size() > 1) {
            // Moving layers back from the second-last down to the first leaves the list order as
            // back-to-front; with A, B and C, B and then A go behind everything else, giving A, B,
            // C.
            for (int ii = layers.size() - 2; ii >= 0; --ii)
                ((Layer) layers.get(ii)).moveBack();

            //everything line in the front
            if (foundLine) {
                // Line layers are raised from last to first, so all lines sit above the other
                // layers and the first line layer in the list ends up frontmost.
                ArrayList lineLayers = new ArrayList();
                for (int ii = 0; ii < layers.size(); ++ii) {
                    if (layers.get(ii) instanceof LineLayer)
                        lineLayers.add(layers.get(ii));
                }
                for (int ii = lineLayers.size() - 1; ii >= 0; --ii)
                    ((Layer) lineLayers.get(ii)).moveFront();
            }
        }

        //make box plot lines in front
        for (int ii = 0; ii < layers.size(); ++ii) {
            // Box-whisker layers are raised after the lines, so they cover lines as well, with
            // later box layers on top of earlier ones.
            if (layers.get(ii) instanceof BoxWhiskerLayer)
                ((Layer) layers.get(ii)).moveFront();
        }
    }

    /**
     * Scans every graph and returns true on the first with bar direction "bar"; both phases call
     * it instead of storing the result.
     */
    private boolean isBarChart(ChartXmlParser parser) {
        for (ChartXmlParser.Graph graph : (ArrayList<ChartXmlParser.Graph>) parser.getGraphs()) {
            if ((graph.getBarDir() != null) && ("bar".equals(graph.getBarDir().getValue())))
                return true;
        }
        return false;
    }

    /**
     * Relies on buildLayout having run, since it uses xLabelBox, the x font fields, the axis flags
     * and the layer lists. Margins are worked out first, then label measurements may widen them
     * before the final packPlotArea call.
     */
    @Override
    public void finishLayout() {
        XYChart chartz = (XYChart) chart;

        ChartXmlParser parser = layerContext.getParser();
        // isRotated is the negation of isBarChart, so it is true for charts without horizontal
        // bars.
        boolean isRotated = !isBarChart(parser);
        layerContext.getDateAxis();
        int dpi = layerContext.getDpi();
        double dpiAdjust = dpi / 96.0;

        // On a date category axis the scale is rounded at both ends; with addLabel positive and
        // addMark 1, the auto scale gets a 0.5 margin at each end.
        if (parser.getAxes().getCategoryAxis().isDateAxis() && chartContext.isDateCategory()) {
            chartz.xAxis().setRounding(true, true);
            if (addLabel > 0)
                chartz.xAxis().setAutoScale(addMark / 2, addMark / 2);
        }

        // Without a manual layout the plot area comes from margins; with one it comes from
        // fractions of the chart size.
        boolean defaultPlotArea = !parser.hasManualLayout();

        ChartXmlParser.Axis axisZ = parser.getAxes().getValueAxis();
        ChartXmlParser.Axis axisS = parser.getAxes().getSecondaryValueAxis();
        ChartXmlParser.Axis axisX = parser.getAxes().getCategoryAxis();
        parser.getAxes().getSecondaryCategoryAxis();

        // The -1 values are left in place for whichever layout path is not taken.
        int plotMarginLeft = -1;
        int plotMarginRight = -1;
        int plotMarginTop = -1;
        int plotMarginBottom = -1;

        int plotX = -1;
        int plotY = -1;
        int plotWidth = -1;
        int plotHeight = -1;

        int gapz = -1;

        if (defaultPlotArea) {
            // Bottom and left margins use the smaller toPixels(20/240) only when the axis shows
            // labels and has no title; otherwise both use toPixels(35/240), as do the right and
            // top margins.
            plotMarginBottom = axisX.hasTitle() ? (int) ChartDirectorUtils.toPixels(35.0 / 240.0, dpi) : ((xAxisData.getEnabled()) ? (int) ChartDirectorUtils.toPixels(20.0 / 240.0, dpi) : (int) ChartDirectorUtils.toPixels(35.0 / 240.0, dpi));
            plotMarginLeft = axisZ.hasTitle() ? (int) ChartDirectorUtils.toPixels(35.0 / 240.0, dpi) : ((yAxisData.getEnabled()) ? (int) ChartDirectorUtils.toPixels(20.0 / 240.0, dpi) : (int) ChartDirectorUtils.toPixels(35.0 / 240.0, dpi));

            plotMarginRight = (int) ChartDirectorUtils.toPixels(35.0 / 240.0, dpi);
            plotMarginTop = (int) ChartDirectorUtils.toPixels(35.0 / 240.0, dpi);
        } else {
            // The manual layout gives fractions of the chart size; x = 0.1 on a 600-pixel-wide
            // chart puts the plot at pixel 60.
            double plotLeft = parser.getPlotLayout().getX();
            double plotTop = parser.getPlotLayout().getY();
            double plotRight = parser.getPlotLayout().getWidth();
            double plotBottom = parser.getPlotLayout().getHeight();
            plotX = (int) (chartz.getWidth() * plotLeft);
            plotY = (int) (chartz.getHeight() * plotTop);
            plotWidth = (int) (chartz.getWidth() * plotRight);
            plotHeight = (int) (chartz.getHeight() * plotBottom);
        }

        //adjust for legend
        if (defaultPlotArea) {

            // A legend that is not an overlay widens the margin on its side by its size; on the
            // left an extra gap is added as well.
            if (layerContext.hasLegend() && (!layerContext.getLegend().isOverlay())) {
                String lpos = layerContext.getLegend().getPosition();

                if ("r".equals(lpos)) {
                    plotMarginRight += chartz.getLegend().getWidth();
                } else if ("l".equals(lpos)) {
                    plotMarginLeft += (chartz.getLegend().getWidth() + (int) ChartDirectorUtils.toPixels(35.0 / 240.0, dpi));
                } else if ("t".equals(lpos)) {
                    plotMarginTop += chartz.getLegend().getHeight();
                } else if ("b".equals(lpos)) {
                    plotMarginBottom += chartz.getLegend().getHeight();
                }
            }

            // An overlaid title pushes the top margin down to its bottom edge; otherwise its
            // height plus a gap is added.
            if (layerContext.hasTitle() && !layerContext.getTitle().isDeleted()) {
                TextBox title = layerContext.getTitle().getTextBox();

                if (layerContext.getTitle().isOverlay()) {
                    plotMarginTop += (title.getTopY() + title.getHeight());
                } else {
                    plotMarginTop += (title.getHeight() + (int) ChartDirectorUtils.toPixels(35.0 / 240.0, dpi));
                }

            }
            // The size is the chart size minus the margins; 600 wide with margins of 50 and 40
            // leaves 510.
            chartz.setPlotArea(plotMarginLeft, plotMarginTop, layerContext.getWidth() - plotMarginRight - plotMarginLeft,
                    layerContext.getHeight() - (plotMarginBottom + plotMarginTop),
                    plotBackgroundColor, plotAltBackgroundColor, plotBorderColor, plotGridColor, plotSecondaryGridColor);
        } else
            chartz.setPlotArea(plotX, plotY, plotWidth, plotHeight,
                    plotBackgroundColor, plotAltBackgroundColor, plotBorderColor, plotGridColor, plotSecondaryGridColor);

        // Laying out the axes now fills in ticks and labels, which everything below reads.
        chartz.layoutAxes();

        //axis label numbers
        ChartXmlParser.Axis mainYAxis = isBarChart(parser) ? axisX : axisZ;
        // Labels of the main value axis are rewritten with its Excel format code; ticks with no
        // label are skipped. A color from the format becomes a color markup prefix, and a leading
        // minus sign gets a backslash in front of it.
        if (mainYAxis.hasNumberFormat()) {
            String ff = mainYAxis.getNumberFormat().getFormatCode();
            ExcelNumberFormat empty = new ExcelNumberFormat(ff, !addText);
            double[] labels = chartz.yAxis().getTicks(); // this is really *all* the labels!
            for (int ii = 0; ii < labels.length; ++ii) {
                if (chartz.yAxis().getLabel(labels[ii]) == null) //skipped
                    continue;
                FormattedValue label = empty.format(labels[ii]);
                String text = "";
                if (label.getColor() != null)
                    text = "<*color= " + label.getColor() + "*>";
                String formattedlabel = label.getText();
                // escape a leading minus sign
                if ((formattedlabel != null) && (formattedlabel.length() > 0)) {
                    if (formattedlabel.charAt(0) == '-')
                        formattedlabel = "\\" + formattedlabel;
                }
                text += formattedlabel;

                chartz.yAxis().addLabel(labels[ii], text);
            }
        }
        // The secondary value axis gets the same formatting, using its own format code and
        // yAxis2's ticks.
        if ((axisS != null) && (axisS.hasNumberFormat())) {
            String ff = axisS.getNumberFormat().getFormatCode();
            ExcelNumberFormat empty = new ExcelNumberFormat(ff, !addText);
            double[] labels = chartz.yAxis2().getTicks(); // this is really *all* the labels!
            for (int ii = 0; ii < labels.length; ++ii) {
                if (chartz.yAxis2().getLabel(labels[ii]) == null) //skipped
                    continue;
                FormattedValue label = empty.format(labels[ii]);
                String text = "";
                if (label.getColor() != null)
                    text = "<*color= " + label.getColor() + "*>";
                String formattedlabel = label.getText();
                // escape a leading minus sign
                if ((formattedlabel != null) && (formattedlabel.length() > 0)) {
                    if (formattedlabel.charAt(0) == '-')
                        formattedlabel = "\\" + formattedlabel;
                }
                text += formattedlabel;
                chartz.yAxis2().addLabel(labels[ii], text);
            }
        }


        // The axis tested depends on orientation: axisX when isRotated, axisZ otherwise; a
        // non-date axis needs the fixup.
        boolean needZTickLabelFixup;
        if (isRotated)
            needZTickLabelFixup = !axisX.isDateAxis();
        else
            needZTickLabelFixup = !axisZ.isDateAxis();

        //see if we need a tick label suppression
        boolean needTickLabelSuppression = (axisX.isDateAxis() && chartContext.isDateCategory() &&
                axisX.hasNumberFormat() && (axisX.showAllLabels())) ? true : false;

        boolean isVertical = needZTickLabelFixup || needTickLabelSuppression;

        boolean fixupZLabels = false;
        // Width capping happens only at angles of 0, ±90 or ±180; a 45-degree angle leaves the
        // labels uncapped.
        if (isVertical && (xLabelAngle == 0.0 || xLabelAngle == -90.0 || xLabelAngle == 90.0 || xLabelAngle == -180.0 || xLabelAngle == 180.0))
            fixupZLabels = true;


        //trim x axis labels that do not fit
        if (defaultPlotArea && !fixupZLabels && isRotated && (chartz.xAxis().getTicks().length > 0)) {
            // A measuring box is placed off the chart at -9999 with the label font and angle. Each
            // label loses one character at a time, measured with an ellipsis added, until it fits
            // or becomes empty. On a 400-pixel chart with margins of 30 and 40, the height limit
            // is 200 - 70 = 130.
            double[] labels = chartz.xAxis().getTicks(); // this is really *all* the labels!
            TextBox textBox = chartz.addText(-9999, -9999, "", xFontName, xLabelSize * dpiAdjust);
            textBox.setAlignment(9);
            textBox.setBackground(ChartDirector.Chart.Transparent, 0);
            textBox.setFontAngle(xLabelAngle);

            double availHeight = (chartz.getHeight() / 2) - (plotMarginTop + plotMarginBottom);
            boolean textTrimmed;
            for (int ii = 0; ii < labels.length; ++ii) {
                String labelText = chartz.xAxis().getLabel(labels[ii]);
                if ((labelText == null) || labelText.length() <= 0)
                    continue;
                textTrimmed = false;
                // see if it fits
                textBox.setText(labelText);
                while (textBox.getHeight() > availHeight) {
                    labelText = labelText.substring(0, labelText.length() - 1);
                    textTrimmed = true;
                    if (labelText.length() == 0)
                        break;
                    textBox.setText(labelText + "\u2026");
                }
                // Only labels that were shortened are replaced; labels that fit keep their
                // original text.
                if (textTrimmed)
                    chartz.xAxis().addLabel(labels[ii], labelText + "\u2026");
            }
        }

        //midCat axis: make room for half of the first and last labels
        if (defaultPlotArea && "midCat".equals(axisZ.getCrossBetween())) {
            // With midCat crossing, the left margin grows to at least half the first label's width
            // and the right margin to at least half the last label's width plus toPixels(1/12).
            double[] labels = chartz.xAxis().getTicks(); // this is really *all* the labels!
            if (chartz.xAxis().getTicks().length > 0) {
                String firstLabelText = chartz.xAxis().getLabel(labels[0]);
                TextBox firstLabelBox = chartz.addText(-9999, -9999, "", xFontName, xLabelSize * dpiAdjust);
                firstLabelBox.setText(firstLabelText);
                if (plotMarginLeft < (firstLabelBox.getWidth() / 2))
                    plotMarginLeft = firstLabelBox.getWidth() / 2;

                firstLabelText = chartz.xAxis().getLabel(labels[chartz.xAxis().getTicks().length - 1]);
                firstLabelBox.setText(firstLabelText);
                int tick = (firstLabelBox.getWidth() / 2) + (int) ChartDirectorUtils.toPixels(1.0 / 12.0, dpi);
                if (plotMarginRight < tick)
                    plotMarginRight = tick;
            }
        }


        // A value of -1 means label width stays uncapped, both here and for the measuring box
        // below.
        int textBoxWidth = -1;

        // When isRotated, each tick gets an equal share of the plot width, so 500 pixels over 10
        // ticks gives 50. Under J# that share grows by 2% and is truncated, so 50 becomes 51.
        // Otherwise the cap is half the plot width.
        if ((chartz.xAxis().getTicks().length > 0) && (fixupZLabels)) {
            if (isRotated) {
                textBoxWidth = chartz.getPlotArea().getWidth() / chartz.xAxis().getTicks().length; // this is really *all* the labels!
                if (SystemWrapper.isJSharp())
                    textBoxWidth *= 1.02;
            } else
                textBoxWidth = chartz.getPlotArea().getWidth() / 2;
            xLabelBox.setMaxWidth(textBoxWidth);
        }

        //figure out plot margins to take care of angled stuff
        if ((defaultPlotArea) && (chartz.xAxis().getTicks().length > 0)) {
            // The first tick's label is measured with the same font, angle and width cap the axis
            // uses.
            double firstLabel = chartz.xAxis().getTicks()[0]; // this is really *all* the labels!
            TextBox firstLabelBox = chartz.addText(-9999, -9999, chartz.xAxis().getLabel(firstLabel), xFontName, xLabelSize * dpiAdjust);
            firstLabelBox.setAlignment(9);
            firstLabelBox.setBackground(ChartDirector.Chart.Transparent, 0);
            firstLabelBox.setFontAngle(xLabelAngle);

            if (textBoxWidth != -1)
                firstLabelBox.setMaxWidth(textBoxWidth);

            // For positive angles, the left margin grows to cover how far the first label reaches
            // left of the y axis. That uses the leftmost x coordinate any layer gives the first
            // tick.
            if (isRotated) {
                //find the position of the first label
                int minPos = Integer.MAX_VALUE;
                for (int ii = 0; ii < layers.size(); ++ii) {
                    int pos = ((Layer) layers.get(ii)).getXCoor(firstLabel);
                    if (pos < minPos)
                        minPos = pos;
                }

                //does the left label stick out too far
                int labelOverhang = chartz.getPlotArea().getLeftX() - chartz.yAxis().getThickness() - (minPos - firstLabelBox.getWidth());
                if ((xLabelAngle > 0.0) && (plotMarginLeft < labelOverhang))
                    plotMarginLeft = labelOverhang;
            } else {
                //find the position of the first label in a bar
                ArrayList barLayers = this.barLayers;
                int firstBarPos = ((BarLayer) barLayers.get(0)).getXCoor(firstLabel);

                //does the label stick out too far
                int bottomLine = chartz.getPlotArea().getTopY() + chartz.getPlotArea().getHeight();
                bottomLine += chartz.yAxis().getThickness();
                int labelOverhang = firstBarPos + firstLabelBox.getHeight() - bottomLine;
                if (plotMarginBottom < labelOverhang)
                    plotMarginBottom = labelOverhang;
            }

        }

        if (defaultPlotArea) {
            // The right edge is taken before packing so a right-side legend can be placed half a
            // margin gap beyond it, keeping its top position.
            int legendMarginRight = layerContext.getWidth() - plotMarginRight;
            // The last two arguments are a quarter of the chart width and half its height.
            chartz.packPlotArea(plotMarginLeft, plotMarginTop, layerContext.getWidth() - plotMarginRight,
                                layerContext.getHeight() - plotMarginBottom, chartz.getWidth() / 4, chartz.getHeight() / 2);

            if (layerContext.hasLegend() && (!layerContext.getLegend().isOverlay())) {
                String lpos = layerContext.getLegend().getPosition();
                if ("r".equals(lpos)) {
                    int padGap = (int) ChartDirectorUtils.toPixels(35.0 / 240.0, dpi) / 2;
                    chartz.getLegend().setPos(legendMarginRight + padGap, chartz.getLegend().getTopY());
                }
            }

        }


        //finish each graph, then update grid lines
        for (int ii = 0; ii < graphDrivers.size(); ++ii) {
            // Drivers are finished only after the final plot geometry is set.
            graphDrivers.getDriver(ii).finish();
        }

        // Grid colors are applied again after finishing the drivers, so the colors computed in
        // buildLayout are the ones in effect at the end.
        updateGridColors();

        // Date labels come from axisZ on horizontal bar charts and axisX otherwise, and are
        // rebuilt only for a date category with a number format.
        ChartXmlParser.Axis axisMain = isBarChart(parser) ? axisZ : axisX;
        if (axisMain.isDateAxis() && chartContext.isDateCategory() && axisMain.hasNumberFormat()) {
            double[] xLabels = chartz.xAxis().getTicks();

            int offset;
            // Showing all labels keeps every tick. Otherwise the spacing comes from the first
            // label's width times 1.75: a 500-pixel plot and a 40-pixel label give 7 labels, so 30
            // ticks give an offset of 4.
            if (axisMain.showAllLabels()) {
                offset = 1;
            } else {
                TextBox firstLabelBox = chartz.addText(-9999, -9999, chartz.xAxis().getLabel(xLabels[0]), xFontName, xLabelSize * dpiAdjust);
                firstLabelBox.setAlignment(9);
                firstLabelBox.setBackground(ChartDirector.Chart.Transparent, 0);
                firstLabelBox.setFontAngle(xLabelAngle);

                int labelCount = Math.max(1, chartz.getPlotArea().getWidth() / (int) (firstLabelBox.getWidth() * 1.75));
                offset = Math.max(xLabels.length / labelCount, 1);
            }


            // clear all labels first
            for (int ii = 0; ii < xLabels.length; ++ii)
                chartz.xAxis().addLabel(xLabels[ii], "");

            // Every tick was blanked first, so only every offset-th tick gets text. Values go
            // through ChartUtils.toChartDate before formatting, and a kept tick whose text matches
            // the previous kept label gets a single space, so runs of, say, the same month name
            // show once.
            String ff = axisMain.getNumberFormat().getFormatCode();
            ExcelNumberFormat empty = new ExcelNumberFormat(ff);
            String lastLabel = null;
            for (int ii = 0; ii < xLabels.length; ii += offset) {
                double xLabel = xLabels[ii];
                FormattedValue label = empty.format(ChartUtils.toChartDate(xLabel));
                String text = "";
                if (label.getColor() != null)
                    text = "<*color= " + label.getColor() + "*>";
                String formattedlabel = label.getText();
                text += formattedlabel;
                if ((lastLabel != null) && (lastLabel.equals(text)))
                    chartz.xAxis().addLabel(xLabel, " "); // repeated label is blanked with a space
                else {
                    lastLabel = text;
                    chartz.xAxis().addLabel(xLabel, text);
                }
            }
        }
    }

    /**
     * Returns the layer context this builder was created with.
     */
    public LayerContext getWrapper() {
        return layerContext;
    }

    /**
     * Only valid after createChart has stored an XYChart.
     */
    public XYChart getXYChart() {
        return (XYChart) chart;
    }

    /**
     * The palette table is chosen by series count: 1 to 30 series use PALETTES[count - 1], and any
     * other count uses PALETTES[29]. With 3 series the first call returns entry 0 of PALETTES[2];
     * after 30 calls it returns -1.
     */
    public int nextPaletteColor() {
        if (paletteIndex > 29)
            return -1;

        int[] table = (int[]) ChartDirectorUtils.PALETTES[29];
        if ((chartContext.getSeriesCount() <= 30) && (chartContext.getSeriesCount() > 0))
            table = (int[]) ChartDirectorUtils.PALETTES[chartContext.getSeriesCount() - 1];
        return table[paletteIndex++];
    }

    /**
     * Plain layers go at the end of the stacking list.
     */
    public void addLayer(Layer layer) {
        layers.add(layer);
    }

    /**
     * A bar layer goes right after the last leading bar layer; with layers X, LB, Y, adding B
     * gives X, LB, B, Y, and a second bar layer B2 gives X, LB, B2, B, Y. With no leading layers
     * it is appended.
     */
    public void addBarLayer(BarLayer barLayer) {
        barLayers.add(barLayer);
        if (leadingBarLayers.size() > 0)
            layers.add(layers.indexOf(leadingBarLayers.get(leadingBarLayers.size() - 1)) + 1, barLayer);
        else
            layers.add(barLayer);
    }

    /**
     * A leading bar layer goes right before the position of the first registered bar layer; with
     * layers B1, B2, adding LB gives LB, B1, B2. With no bar layers it is appended.
     */
    public void addLeadingBarLayer(BarLayer barLayer) {
        leadingBarLayers.add(barLayer);
        if (barLayers.size() > 0)
            layers.add(layers.indexOf(barLayers.get(0)), barLayer);
        else
            layers.add(barLayer);
    }

    /**
     * Returns the list itself rather than a copy, so changes made by callers change the builder's
     * bookkeeping.
     */
    public ArrayList getBarLayers() {
        return barLayers;
    }

    /**
     * Also returns the live list, which addBarLayer reads when placing new bar layers.
     */
    public ArrayList getLeadingBarLayers() {
        return leadingBarLayers;
    }

    public void setAddMark(double addMark) {
        this.addMark = addMark;
    }

    public void setAddLabel(int addLabel) {
        this.addLabel = addLabel;
    }

    /**
     * Read only in finishLayout, so it must be set before that phase to change the value-axis
     * label formatting.
     */
    public void setAddText(boolean addText) {
        this.addText = addText;
    }

    /**
     * Passes horizontal major, vertical major, horizontal minor and vertical minor colors, in that
     * order, to the plot area.
     */
    public void updateGridColors() {
        ((XYChart) chart).getPlotArea().setGridColor(gridColors.yGridColor, gridColors.xGridColor, gridColors.y2GridColor, gridColors.x2GridColor);
    }

}
