/*
 * Reads a chart's XML part, and its user-shapes drawing part when one is declared, into plain
 * property objects for a chart renderer. The outer constructor parses the chart XML once, walks
 * fixed paths under chartSpace, and passes each element it finds (legend, title, plot area layout,
 * each chart element, chart space fill and line) to a nested reader class that pulls values in its
 * own constructor. Chart elements of the plot area are visited in document order. The first one
 * with axes creates a shared axis set, and each later chart element with axes is merged into it
 * through addChart, so the final axis placement depends on that order. All XML reading happens in
 * constructors, while the getters return stored values and the has-methods report which optional
 * parts were found.
 */
package net.evsavo.chart.chartdirector;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import net.evsavo.document.DocHeader;
import net.evsavo.env.Checks;
import net.evsavo.env.xml.DomDocument;
import net.evsavo.env.xml.DomElement;
import net.evsavo.env.xml.NodeList;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.ChartTypeUtils;
import net.evsavo.format.DrawingReferences;
import net.evsavo.format.wordml.UnitConverter;
import net.evsavo.util.QueryModes;

import org.apache.log4j.Logger;

/**
 * Converts MS chartml object into higher level objects for easier use.
 */
public class ChartPropsReader {
    /**
     * Standard Log4j logger.
     */
    public static Logger log = Logger.getLogger(ChartPropsReader.class);

    /**
     * True if the chart has rounded corners, from the input.
     */
    private boolean roundedCorners = false;
    /**
     * Chart user shapes, from the input.
     */
    private UserShapes userShapes;
    /**
     * Chart legend, from the input.
     */
    private Legend legend = null;
    /**
     * Background chart color, from the input.
     */
    private String backgroundColor = null;
    /**
     * Background plot area color, from the input.
     */
    private String plotAreaColor = null;
    /**
     * Chart layout, from the input.
     */
    private LayoutOverrides layoutOverrides = null;
    /**
     * Chart title, from the input.
     */
    private ChartTitle chartTitle = null;
    /**
     * Chart graphs, from the input.
     */
    private ArrayList graphs = new ArrayList();
    /**
     * Chart donut graph (if any), from the input.
     */
    private DonutChartProps donutChartProps;
    /**
     * Chart x-y properties (if any), from the input.
     */
    private XYChartProps xyChartProps;
    /**
     * if specified, this chart is an x,y chart.
     */
    private boolean hasXyAxes = false;

    /**
     * Axis set shared by the plot area's chart elements that have axes; the first such element
     * creates it and later ones are merged into it, and it stays null when no chart element has
     * axes.
     */
    XYAxisSet xyAxisSet;

    /**
     * Border width kept at 15 unless the chart space's a:ln has a w attribute that
     * QueryModes.isNumber accepts, in which case the UnitConverter.toPoints result replaces it.
     */
    private int borderWidth = 15;
    /**
     * True when the chart space line contains a:noFill; in that case borderColor is not read and
     * keeps its default.
     */
    private boolean borderNoFill;
    /**
     * Hex sRGB string from the border line's a:srgbClr val; this default stays when the line is
     * absent, has no fill, or has no solid sRGB fill.
     */
    private String borderColor = "868686";

    /**
     * Reads all chart-level properties in one pass: drawingRefs supplies the chart XML text and
     * the index of the user-shapes drawing, and header supplies that drawing's bytes. A reader
     * object exists only when the chart XML parsed, because parse failures end construction with
     * an unchecked exception.
     */
    public ChartPropsReader(DrawingReferences drawingRefs, DocHeader header) {
        DomDocument chartDoc = null;
        try {
            // The chart XML string is encoded as UTF-8 bytes so the parser can read it from a byte
            // stream.
            chartDoc = DomDocument.parse(new ByteArrayInputStream(drawingRefs.getChartXmlString().getBytes("UTF8")));
        } catch (TinyException e) {
            // Both failure branches do the same three things: Checks.check() runs, the failure is
            // logged at fatal level, and it is rethrown as a RuntimeException that keeps the
            // cause.
            Checks.check();
            String msg = "Could not load chart XML in chart provider.";
            log.fatal(msg, e);
            throw new RuntimeException(msg, e);
        } catch (UnsupportedEncodingException e) {
            Checks.check();
            String msg = "Could not load chart XML in chart provider.";
            log.fatal(msg, e);
            throw new RuntimeException(msg, e);
        }

        // Prefix c is bound to the chart namespace and prefix a to the main drawing namespace;
        // every XPath below must use these prefixes for its steps to match.
        final String qNamespace = "http://schemas.openxmlformats.org/drawingml/2006/chart";
        final String pNamespace = "http://schemas.openxmlformats.org/drawingml/2006/main";
        final String pPrefix = "a";
        final String qPrefix = "c";

        // Rounded corners are on only when the element exists with val exactly "1". A missing
        // element or attribute, or any other value such as "true", leaves the default false.
        DomElement roundedEl = (DomElement) chartDoc.selectNodeNs(qPrefix, qNamespace, "/c:chartSpace/c:roundedCorners");
        if (roundedEl != null)
            if (roundedEl.hasAttribute("val") && "1".equals(roundedEl.getAttributeValueOf("val")))
                roundedCorners = true;

        // The user-shapes drawing is a separate part and is loaded only when chartSpace declares
        // c:userShapes; its bytes come from the header entry at the drawing index held by
        // drawingRefs.
        DomElement userShapeEl = (DomElement) chartDoc.selectNodeNs(qPrefix, qNamespace, "/c:chartSpace/c:userShapes");
        if (userShapeEl != null) {
            DocHeader.BlindCopyFile userDrawingFile = header.getChartDrawing(drawingRefs.getRefDrawingInd());
            DomDocument userDrawingDoc = null;
            try {
                // Any exception from parsing the drawing bytes is wrapped in a RuntimeException
                // without being logged.
                userDrawingDoc = DomDocument.parse(new ByteArrayInputStream(userDrawingFile.data));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            // UserShapes receives the drawing's root element and keeps only the text-box anchors.
            userShapes = new UserShapes(userDrawingDoc.getRoot());
        }

        // Legend and title are optional; when either is absent its field stays null and hasLegend
        // or hasChartTitle reports false.
        DomElement legendEl = (DomElement) chartDoc.selectNodeNs(qPrefix, qNamespace, "/c:chartSpace/c:chart/c:legend");
        if (legendEl != null)
            legend = new Legend(legendEl);

        DomElement titleEl = (DomElement) chartDoc.selectNodeNs(qPrefix, qNamespace, "/c:chartSpace/c:chart/c:title");
        if (titleEl != null)
            chartTitle = new ChartTitle(titleEl);

        // The plot area is expected to exist, because it is dereferenced without a null check by
        // the chart loop and by the layout and fill lookups below.
        final DomElement PLOTAREA = (DomElement) chartDoc.selectNodeNs(qPrefix, qNamespace, "/c:chartSpace/c:chart/c:plotArea");
        // Selects each plot area child whose qualified name contains Chart, such as c:barChart or
        // c:pieChart, so axis, layout and spPr children are skipped. The selection order decides
        // which chart element creates the axis set.
        for (Iterator iterator = PLOTAREA.selectNodeListNs(qPrefix, qNamespace, "*[contains(name(), 'Chart')]").iterator(); iterator.hasNext(); ) {
            final DomElement CHART = (DomElement) iterator.next();

            // Every chart element gets a Graph in plot area order, including elements without axes
            // such as pie charts.
            graphs.add(new Graph(CHART));

            // When the first chart element with axes has a category axis, it creates an
            // IndDepAxProps. Any later chart with a category axis goes through addChart of
            // whichever set already exists, even one created as a ScatterAxProps.
            boolean hasCateagoryAxis = ChartTypeUtils.hasCategoryAxis(CHART);
            if (hasCateagoryAxis) {
                if (xyAxisSet == null)
                    xyAxisSet = new IndDepAxProps(PLOTAREA, CHART);
                else
                    xyAxisSet.addChart(PLOTAREA, CHART);
            }

            // When ChartTypeUtils.hasValueAxes is true and no axis set exists yet, a
            // ScatterAxProps is created; otherwise this chart is merged into the existing set,
            // which may be an IndDepAxProps created by an earlier chart.
            boolean hasValueAxis = ChartTypeUtils.hasValueAxes(CHART);
            if (hasValueAxis) {
                if (xyAxisSet == null)
                    xyAxisSet = new ScatterAxProps(PLOTAREA, CHART);
                else
                    xyAxisSet.addChart(PLOTAREA, CHART);
            }

            // Only a doughnut chart element sets donutChartProps, and the object holds no values,
            // so being non-null is its whole meaning.
            if (ChartTypeUtils.isDoughnutChart(CHART))
                donutChartProps = new DonutChartProps();

            // hasXyAxes is reassigned for each chart element, so after the loop it holds the
            // result for the last one. Each later chart with axes builds a new xyChartProps
            // wrapper around the same axis set, and an earlier wrapper is never cleared.
            hasXyAxes = hasCateagoryAxis || hasValueAxis;
            if (hasXyAxes)
                xyChartProps = new XYChartProps(xyAxisSet);
        }

        // The manual layout is read from the plot area, not the chart space, so it places the plot
        // area; only its c:x, c:y, c:w and c:h values are taken.
        DomElement layoutEl = (DomElement) PLOTAREA.selectNodeNs(qPrefix, qNamespace, "c:layout/c:manualLayout");
        if (layoutEl != null)
            layoutOverrides = new LayoutOverrides(layoutEl);

        // The plot area color is set only for a solid sRGB fill; any other fill kind leaves it
        // null.
        DomElement spPrEl = (DomElement) PLOTAREA.selectNodeNs(qPrefix, qNamespace, "c:spPr");
        if (spPrEl != null) {
            DomElement colorEl = (DomElement) spPrEl.selectNodeNs(pPrefix, pNamespace, "a:solidFill/a:srgbClr");
            if (colorEl != null)
                plotAreaColor = colorEl.getAttributeValueOf("val");
        }

        // The chart space shape properties give both the background fill and the outer border
        // line.
        DomElement chartSpPrEl = (DomElement) chartDoc.selectNodeNs(qPrefix, qNamespace, "/c:chartSpace/c:spPr");
        if (chartSpPrEl != null) {
            DomElement colorEl = (DomElement) chartSpPrEl.selectNodeNs(pPrefix, pNamespace, "a:solidFill/a:srgbClr");
            if (colorEl != null)
                backgroundColor = colorEl.getAttributeValueOf("val");

            DomElement lineEl = (DomElement) chartSpPrEl.selectNodeNs(pPrefix, pNamespace, "a:ln");
            if (lineEl != null) {
                // A missing or non-numeric w keeps the default width, because parseInt runs only
                // after QueryModes.isNumber accepts the string.
                final String W = lineEl.getAttributeValueOf("w");
                if (QueryModes.isNumber(W))
                    borderWidth = UnitConverter.toPoints(Integer.parseInt(W));

                // noFill is computed only when a:ln exists; without a:ln it stays false, the
                // primitive default.
                borderNoFill = ((DomElement) lineEl.selectNodeNs(pPrefix, pNamespace, "a:noFill")) != null;
                if (!borderNoFill) {
                    // The border color is read only for a solid sRGB fill on the line; any other
                    // fill or color kind keeps the default string.
                    final DomElement COLOR_EL = (DomElement) lineEl.selectNodeNs(pPrefix, pNamespace, "a:solidFill/a:srgbClr");
                    if (COLOR_EL != null)
                        borderColor = COLOR_EL.getAttributeValueOf("val");
                }
            }
        }
    }

    /**
     * True only for val "1" on c:roundedCorners, as read in the constructor.
     */
    public boolean isRoundedCorners() {
        return roundedCorners;
    }

    /**
     * Chart user shapes from the input.
     *
     * @return true if the input file has user shapes.
     */
    public boolean hasUserShapes() {
        return userShapes != null;
    }

    /**
     * Chart user shapes from the input.
     */
    public UserShapes getUserShapes() {
        return userShapes;
    }

    /**
     * Chart legend from the input.
     *
     * @return true if the input file has a legend.
     */
    public boolean hasLegend() {
        return legend != null;
    }

    /**
     * Chart legend from the input.
     */
    public Legend getLegend() {
        return legend;
    }

    /**
     * The background chart color
     *
     * @return true if this value is set
     */
    public boolean hasBackgroundColor() {
        return backgroundColor != null;
    }

    /**
     * The background chart color
     */
    public String getBackgroundColor() {
        return backgroundColor;
    }

    /**
     * The background plot area color
     *
     * @return true if this value is set
     */
    public boolean hasPlotAreaColor() {
        return plotAreaColor != null;
    }

    /**
     * The background plot area color
     */
    public String getPlotAreaColor() {
        return plotAreaColor;
    }

    /**
     * Layout of the plot area.
     */
    public boolean hasLayoutOverrides() {
        return layoutOverrides != null;
    }

    /**
     * Layout of the plot area.
     */
    public LayoutOverrides getLayoutOverrides() {
        return layoutOverrides;
    }

    /**
     * Chart title, from the input.
     *
     * @return true if the input file has a title.
     */
    public boolean hasChartTitle() {
        return chartTitle != null;
    }

    /**
     * Chart title, from the input.
     */
    public ChartTitle getChartTitle() {
        return chartTitle;
    }

    /**
     * Chart graphs from the input.
     */
    public ArrayList getGraphs() {
        // Returns the internal list itself, one Graph per chart element in plot area order, so
        // changes made by a caller affect this reader.
        return graphs;
    }

    /**
     * Chart donut graph (if any), from the input.
     *
     * @return this objects, or null if not in the input file.
     */
    public DonutChartProps getDonutChartProps() {
        return donutChartProps;
    }

    /**
     * Chart x-y properties (if any), from the input.
     *
     * @return this objects, or null if not in the input file.
     */
    public XYChartProps getXyChartProps() {
        return xyChartProps;
    }

    /**
     * Border width after the UnitConverter.toPoints conversion, or 15 when the chart space line
     * has no numeric w.
     */
    public int getBorderWidth() {
        return borderWidth;
    }

    /**
     * Check this before using getBorderColor: when true, the line has a:noFill and no color was
     * read.
     */
    public boolean isBorderNoFill() {
        return borderNoFill;
    }

    /**
     * Hex sRGB string from the border line, or the field's default string when none was read.
     */
    public String getBorderColor() {
        return borderColor;
    }

    /**
     * Holds the plot area manualLayout numbers exactly as parsed from each val attribute, such as
     * 0.25; xMode, yMode and any other manualLayout children are not read here.
     */
    public static class LayoutOverrides {
        /**
         * value - 0 if not set.
         */
        double x;
        /**
         * value - 0 if not set.
         */
        double y;
        /**
         * value - 0 if not set.
         */
        double w;
        /**
         * value - 0 if not set.
         */
        double h;

        /**
         * Each of the four elements is optional and parsed on its own with Double.parseDouble, so
         * a present element whose val is not a number throws NumberFormatException and stops
         * construction.
         */
        public LayoutOverrides(DomElement layoutEl) {
            DomElement xEl = (DomElement) layoutEl.selectNodeNs("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:x");
            if (xEl != null)
                x = Double.parseDouble(xEl.getAttributeValueOf("val"));

            DomElement yEl = (DomElement) layoutEl.selectNodeNs("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:y");
            if (yEl != null)
                y = Double.parseDouble(yEl.getAttributeValueOf("val"));

            DomElement wEl = (DomElement) layoutEl.selectNodeNs("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:w");
            if (wEl != null)
                w = Double.parseDouble(wEl.getAttributeValueOf("val"));

            DomElement hEl = (DomElement) layoutEl.selectNodeNs("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:h");
            if (hEl != null)
                h = Double.parseDouble(hEl.getAttributeValueOf("val"));
        }

        /**
         * value - 0 if not set.
         */
        public double getX() {
            return x;
        }

        /**
         * value - 0 if not set.
         */
        public double getY() {
            return y;
        }

        /**
         * value - 0 if not set.
         */
        public double getW() {
            return w;
        }

        /**
         * value - 0 if not set.
         */
        public double getH() {
            return h;
        }
    }

    /**
     * Placement and text of one text-box user shape, with its corners taken from the relSizeAnchor
     * from and to points.
     */
    public static class TextBox {
        private double left;
        private double top;
        private double right;
        private double bottom;

        DomElement txBody;

        /**
         * The anchor must contain cdr:from and cdr:to, each with x and y children, whose element
         * text (not an attribute) is parsed as a double. txBody stays null when the shape has no
         * cdr:sp/cdr:txBody.
         */
        public TextBox(DomElement anchor) {
            left = Double.parseDouble(anchor.selectNodeNs("cdr", "http://schemas.openxmlformats.org/drawingml/2006/chartDrawing", "cdr:from/cdr:x").getText());
            top = Double.parseDouble(anchor.selectNodeNs("cdr", "http://schemas.openxmlformats.org/drawingml/2006/chartDrawing", "cdr:from/cdr:y").getText());
            right = Double.parseDouble(anchor.selectNodeNs("cdr", "http://schemas.openxmlformats.org/drawingml/2006/chartDrawing", "cdr:to/cdr:x").getText());
            bottom = Double.parseDouble(anchor.selectNodeNs("cdr", "http://schemas.openxmlformats.org/drawingml/2006/chartDrawing", "cdr:to/cdr:y").getText());
            txBody = (DomElement) anchor.selectNodeNs("cdr", "http://schemas.openxmlformats.org/drawingml/2006/chartDrawing", "cdr:sp/cdr:txBody");
        }

        /**
         * X of left of box. As a proportion of the size of the entire chart area.
         */
        public double getLeft() {
            return left;
        }

        /**
         * Y of top of box. As a proportion of the size of the entire chart area.
         */
        public double getTop() {
            return top;
        }

        /**
         * Valid if the user shape is a textbox. This is the text body element with the shape. Is sp/txBody element in the shape XML.
         */
        public DomElement getTxBody() {
            return txBody;
        }
    }

    /**
     * Collects the text-box shapes of a chart drawing; only relSizeAnchor children of the drawing
     * root are examined, and other anchor kinds are not read.
     */
    public static class UserShapes {
        private ArrayList textBoxes = new ArrayList();

        public UserShapes(DomElement USER_SHAPES) {
            for (Iterator iterator = USER_SHAPES.selectNodeListNs("cdr", "http://schemas.openxmlformats.org/drawingml/2006/chartDrawing", "cdr:relSizeAnchor").iterator(); iterator.hasNext(); ) {
                DomElement anchor = (DomElement) iterator.next();

                // An anchor is kept only when its shape's cNvSpPr has txBox equal to '1'; any
                // other shape under a relSizeAnchor is skipped.
                if (anchor.selectNodeNs("cdr", "http://schemas.openxmlformats.org/drawingml/2006/chartDrawing", "cdr:sp/cdr:nvSpPr/cdr:cNvSpPr[@txBox = '1']") != null)
                    textBoxes.add(new TextBox(anchor));
            }
        }

        /**
         * False when the drawing has no text-box anchors, even though the chart declared user
         * shapes.
         */
        public boolean hasShapes() {
            return textBoxes.size() > 0;
        }

        /**
         * Returns the internal list of TextBox objects in selection order.
         */
        public ArrayList getShapes() {
            return textBoxes;
        }
    }

    /**
     * Keeps only the formatCode attribute of a c:numFmt element; its other attributes are not
     * read.
     */
    public static class NumberFormat {
        private String formatCode;

        public NumberFormat(DomElement numFmtEl) {
            // formatCode is stored as the raw string, for example 0.0%, and callers interpret it.
            formatCode = numFmtEl.getAttributeValueOf("formatCode");
        }

        public String getFormatCode() {
            return formatCode;
        }
    }

    /**
     * Line style of major or minor gridlines, taken from the gridlines element's c:spPr/a:ln.
     */
    public static class Gridlines {
        private boolean noFill = false;
        private String color;

        /**
         * Without c:spPr both values keep their defaults, noFill false and color null. a:noFill
         * and a solid color are read independently, so both can be set at once.
         */
        public Gridlines(DomElement gridlinesEl) {
            DomElement spPrEl = (DomElement) gridlinesEl.selectNodeNs("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:spPr");
            if (spPrEl != null) {
                noFill = spPrEl.selectNodeNs("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:ln/a:noFill") != null;

                DomElement colorEl = (DomElement) spPrEl.selectNodeNs("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:ln/a:solidFill/a:srgbClr");
                if (colorEl != null)
                    color = colorEl.getAttributeValueOf("val");
            }
        }

        public boolean isNoFill() {
            return noFill;
        }

        public String getColor() {
            return color;
        }
    }

    /**
     * x-y chart, dependent values axis properties.
     */
    public static class DepAxProps implements XYAxisProps{
        /**
         * IndDepAxProps reads this through isHorz to decide whether the axis fills a top/bottom
         * slot or a left/right slot.
         */
        private boolean horz = false;

        private Axis axis;

        /**
         * Uses the second c:axId of the chart element as the dependent axis id and finds the plot
         * area child axis with that id. The c:axPos test keeps the match to axis elements, since
         * the chart element, also a plot area child, carries c:axId children too.
         */
        public DepAxProps(DomElement plotAreaEl, DomElement chartEl) {
            // Only a bar chart can change the default: barDir bar makes the dependent axis
            // horizontal, and a barChart must then contain c:barDir.
            if ("barChart".equals(chartEl.getName()))
                horz = "bar".equals(((DomElement) chartEl.selectNodeNs("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:barDir")).getAttributeValueOf("val"));

            String depAxisId = ((DomElement) chartEl.selectNodeNs("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:axId[2]")).getAttributeValueOf("val");
            DomElement depAxisEl = (DomElement) plotAreaEl.selectNodeNs("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "./*[c:axId/@val='" + depAxisId + "' and c:axPos]");
            axis = new Axis(depAxisEl);
        }

        @Override
        public boolean isHorz() {
            return horz;
        }

        /**
         * The position tests pass through the c:axPos value stored in the Axis; exactly one of
         * them is true when axPos is l, r, b or t, and none for any other value.
         */
        public boolean isLeft() {
            return axis.isLeft();
        }


        public boolean isRight() {
            return axis.isRight();
        }

        public boolean isBottom() {
            return axis.isBottom();
        }

        public boolean isTop() {
            return axis.isTop();
        }

        @Override
        public Axis getAxis() {
            return axis;
        }
    }

    /**
     * x-y chart, independent values axis properties.
     */
    public static class IndAxProps implements XYAxisProps {
        /**
         * The independent axis is horizontal by default; for a barChart it stays horizontal only
         * when barDir is col, so horizontal bars make it vertical.
         */
        private boolean horz = true;

        private Axis axis;

        /**
         * Same lookup as DepAxProps but with the first c:axId. Example: barDir bar gives
         * IndAxProps.horz false and DepAxProps.horz true, so IndDepAxProps puts the independent
         * axis on a left/right slot and the dependent axis on a bottom/top slot.
         */
        public IndAxProps(DomElement plotAreaEl, DomElement chartEl) {
            if ("barChart".equals(chartEl.getName()))
                horz = "col".equals(((DomElement) chartEl.selectNodeNs("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:barDir")).getAttributeValueOf("val"));

            String indAxisId = ((DomElement) chartEl.selectNodeNs("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:axId[1]")).getAttributeValueOf("val");
            DomElement indAxisEl = (DomElement) plotAreaEl.selectNodeNs("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "./*[c:axId/@val='" + indAxisId + "' and c:axPos]");
            axis = new Axis(indAxisEl);
        }

        @Override
        public boolean isHorz() {
            return horz;
        }

        /**
         * The position tests delegate to the wrapped Axis and its c:axPos value.
         */
        public boolean isLeft() {
            return axis.isLeft();
        }


        public boolean isBottom() {
            return axis.isBottom();
        }

        public boolean isTop() {
            return axis.isTop();
        }

        @Override
        public Axis getAxis() {
            return axis;
        }
    }

    /**
     * Common view over the axis wrappers: each one gives access to its parsed Axis.
     */
    public interface AxisProps {
        Axis getAxis();
    }

    /**
     * Adds whether the axis runs horizontally, which IndDepAxProps uses to map an axis pair onto
     * the four sides.
     */
    public interface XYAxisProps extends AxisProps{
        boolean isHorz();
    }

    /**
     * Axis set that places axes by their own c:axPos: the first c:axId of a chart is treated as
     * the horizontal axis and the second as the vertical one, and each goes to the side it names.
     */
    public static class ScatterAxProps implements XYAxisSet{
        private Axis horzAxBot;
        private Axis horzAxTop;
        private Axis vertAxLeft;
        private Axis vertAxRight;

        /**
         * The first axis takes the bottom slot when axPos is b and the top slot for any other
         * value; the second takes the left slot when axPos is l and the right slot for any other
         * value.
         */
        public ScatterAxProps(DomElement plotAreaEl,DomElement chartEl) {
            String axisId = ((DomElement) chartEl.selectNodeNs("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:axId[1]")).getAttributeValueOf("val");
            DomElement axisEl = (DomElement) plotAreaEl.selectNodeNs("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "./*[c:axId/@val='" + axisId + "' and c:axPos]");
            Axis xAxis = new Axis(axisEl);
            if (xAxis.isBottom())
                horzAxBot = xAxis;
            else
                horzAxTop = xAxis;

            axisId = ((DomElement) chartEl.selectNodeNs("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:axId[2]")).getAttributeValueOf("val");
            axisEl = (DomElement) plotAreaEl.selectNodeNs("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "./*[c:axId/@val='" + axisId + "' and c:axPos]");
            Axis yAxis = new Axis(axisEl);
            if (yAxis.isLeft())
                vertAxLeft = yAxis;
            else
                vertAxRight = yAxis;
        }

        /**
         * Adds a chart to the axis set. For scatter axis an axis is only added on a side that has none yet.
         */
        @Override
        public void addChart(DomElement plotAreaEl,DomElement chartEl) {
            // Example: the set holds bottom and left axes and the new chart's axes have axPos b
            // and r. The b axis finds horzAxBot taken and is not t, so it is dropped with a
            // warning, while the r axis fills the empty vertAxRight.
            String axisId = ((DomElement) chartEl.selectNodeNs("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:axId[1]")).getAttributeValueOf("val");
            DomElement axisEl = (DomElement) plotAreaEl.selectNodeNs("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "./*[c:axId/@val='" + axisId + "' and c:axPos]");
            Axis xAxis = new Axis(axisEl);
            if (horzAxBot == null && xAxis.isBottom())
                horzAxBot = xAxis;
            else if (horzAxTop == null && xAxis.isTop())
                horzAxTop = xAxis;
            else {
                log.warn("chartml contains multiple xaxis on the same side in scatter chart. ignoring additional axis.");
                Checks.check();
            }

            axisId = ((DomElement) chartEl.selectNodeNs("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:axId[2]")).getAttributeValueOf("val");
            axisEl = (DomElement) plotAreaEl.selectNodeNs("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "./*[c:axId/@val='" + axisId + "' and c:axPos]");
            Axis yAxis = new Axis(axisEl);

            // A new vertical axis fills only an empty slot on its own side; a taken slot, or an
            // axPos other than l or r, leads to a warning and the axis is dropped.
            if (vertAxLeft == null && yAxis.isLeft())
                vertAxLeft = yAxis;
            else if (vertAxRight == null && yAxis.isRight())
                vertAxRight = yAxis;
            else {
                log.warn("chartml contains multiple yaxis on the same side in scatter chart. ignoring additional axis.");
                Checks.check();
            }
        }

        /**
         * Each slot stays null until an axis for that side has been read.
         */
        @Override
        public Axis getHorzAxBot() {
            return horzAxBot;
        }

        @Override
        public Axis getHorzAxTop() {
            return horzAxTop;
        }

        @Override
        public Axis getVertAxLeft() {
            return vertAxLeft;
        }

        @Override
        public Axis getVertAxRight() {
            return vertAxRight;
        }
    }

    /**
     * Axis set built from independent/dependent axis pairs: the horizontal flags of IndAxProps and
     * DepAxProps decide which axis of the pair runs horizontally, and c:axPos then picks its side.
     */
    public static class IndDepAxProps implements XYAxisSet {
        /**
         * The first chart's axis pair; addChart compares new axes with these, not with slots
         * filled by later charts.
         */
        private IndAxProps indAxProps;
        /**
         * Set when addChart accepts an axis from a later chart; each accepted axis replaces the
         * previous one.
         */
        private IndAxProps addedIndAxProps;
        private DepAxProps depAxProps;
        private DepAxProps addedDepAxProps;
        private Axis horzAxBot;
        private Axis horzAxTop;
        private Axis vertAxLeft;
        private Axis vertAxRight;

        /**
         * When the independent axis is horizontal it takes the bottom slot for axPos b and the top
         * slot otherwise, and the dependent axis takes left for axPos l and right otherwise; when
         * it is vertical the roles swap. Example: a column chart with axes b and l fills horzAxBot
         * and vertAxLeft and leaves the other two slots null.
         */
        public IndDepAxProps(DomElement PLOTAREA,DomElement CHART) {
            indAxProps = new IndAxProps(PLOTAREA, CHART);
            depAxProps = new DepAxProps(PLOTAREA, CHART);

            if (indAxProps.isHorz()) {
                if (indAxProps.isBottom())
                    horzAxBot = indAxProps.getAxis();
                else
                    horzAxTop = indAxProps.getAxis();

                if (depAxProps.isLeft())
                    vertAxLeft = depAxProps.getAxis();
                else
                    vertAxRight = depAxProps.getAxis();
            } else {
                if (depAxProps.isBottom())
                    horzAxBot = depAxProps.getAxis();
                else
                    horzAxTop = depAxProps.getAxis();

                if (indAxProps.isLeft())
                    vertAxLeft = indAxProps.getAxis();
                else
                    vertAxRight = indAxProps.getAxis();
            }
        }

        /**
         * Adds a chart to the axis set. For ind-dep axis we allow an additional axis only on the side opposite
         * the existing one.
         */
        @Override
        public void addChart(DomElement plotAreaEl,DomElement chartEl) {
            // The new chart's full axis pair is read before any check, so both its axis elements
            // must be found even if both are then ignored.
            IndAxProps newIndAxProps = new IndAxProps(plotAreaEl, chartEl);
            DepAxProps newDepAxProps = new DepAxProps(plotAreaEl, chartEl);
            //check that the new axis does not duplicate an existing one, ie; it is on the opposite side.
            if (indAxProps.horz) {
                // Acceptance is tested against the first chart's dependent axis: left accepts only
                // a new right axis and right only a new left one. Accepting writes the slot even
                // if an earlier addChart call already filled it.
                if (depAxProps.isLeft() && newDepAxProps.isRight()) {
                    vertAxRight = newDepAxProps.getAxis();
                    addedDepAxProps = newDepAxProps;
                } else if (depAxProps.isRight() && newDepAxProps.isLeft()) {
                    vertAxLeft = newDepAxProps.getAxis();
                    addedDepAxProps = newDepAxProps;
                } else
                    log.warn("chartml contains more than one vertical axes on a side. ignoring additional axis.");

                // A new independent axis also counts as opposite when
                // ChartTypeUtils.getAxisPosition reports top or bottom for the new chart, so its
                // own c:axPos need not say t or b. Example: first axis b and reported position
                // top, so horzAxTop takes the new axis.
                if (indAxProps.isBottom() && (newIndAxProps.isTop() || "top".equals(ChartTypeUtils.getAxisPosition(plotAreaEl, chartEl)))){
                    horzAxTop = newIndAxProps.getAxis();
                    addedIndAxProps = newIndAxProps;
                }else if (indAxProps.isTop() && (newIndAxProps.isBottom() || "bottom".equals(ChartTypeUtils.getAxisPosition(plotAreaEl, chartEl)))){
                    horzAxBot = newIndAxProps.getAxis();
                    addedIndAxProps = newIndAxProps;
                }else
                    log.warn("chartml contains more than one horizontal axes on a side. ignoring additional axis.");
            } else {
                // With a vertical independent axis, the new dependent axis is checked against the
                // first chart's dependent axis: b accepts only a new t axis and t only a new b
                // axis.
                if (depAxProps.isBottom() && newDepAxProps.isTop()){
                    horzAxTop = newDepAxProps.getAxis();
                    addedDepAxProps = newDepAxProps;
                }else if (depAxProps.isTop() && newDepAxProps.isBottom()){
                    horzAxBot = newDepAxProps.getAxis();
                    addedDepAxProps = newDepAxProps;
                }else
                    log.warn("chartml contains more than one horizontal axes on a side. ignoring additional axis.");
            }
        }

        @Override
        public Axis getHorzAxBot() {
            return horzAxBot;
        }

        @Override
        public Axis getHorzAxTop() {
            return horzAxTop;
        }

        @Override
        public Axis getVertAxLeft() {
            return vertAxLeft;
        }

        @Override
        public Axis getVertAxRight() {
            return vertAxRight;
        }
    }

    /**
     * Four slots for axes around the plot area, one per side, any of which may be null; each
     * implementation decides how addChart merges a later chart's axes into the slots.
     */
    public interface XYAxisSet {
        /**
         * Adds a chart to the axis set. Axes that collide with existing ones are ignored and a warning is logged.
         */
        void addChart(DomElement plotAreaEl,DomElement chartEl);

        Axis getHorzAxBot();

        Axis getHorzAxTop();

        Axis getVertAxLeft();

        Axis getVertAxRight();
    }

    /**
     * Additional properties of x-y (scatter/bar) chart. Is a simple wrapper.
     */
    public static class XYChartProps {

        /**
         * Keeps a reference to the axis set rather than copies of its axes, so the getters below
         * show charts merged into the set after this wrapper was built.
         */
        public XYChartProps(XYAxisSet axSet){
            this.xyAxisSet =axSet;
        }

        /**
         * Horizontal axis at the bottom, or null.
         */
        public Axis getHorzAxBot2() {
            return xyAxisSet.getHorzAxBot();
        }

        /**
         * Horizontal axis at the top, or null.
         */
        public Axis getHorzAxTop2() {
            return xyAxisSet.getHorzAxTop();
        }

        /**
         * Vertical axis on the left, or null.
         */
        public Axis getVertAxLeft2() {
            return xyAxisSet.getVertAxLeft();
        }

        /**
         * Vertical axis on the right, or null.
         */
        public Axis getVertAxRight2() {
            return xyAxisSet.getVertAxRight();
        }

        private XYAxisSet xyAxisSet;
    }

    /**
     * Holds no properties: its presence alone marks a doughnut chart, while the hole size is read
     * by PieGraphProps.
     */
    public static class DonutChartProps {
    }

    /**
     * Axis properties.
     */
    public static class Axis {
        /**
         * The raw c:txPr element, kept alongside its parsed textProperties; null when the axis has
         * no c:txPr.
         */
        private DomElement textPropsEl = null;
        private DefaultTextProperties textProperties;
        private Gridlines majorGridlines = null;
        private Gridlines minorGridlines = null;
        /**
         * Defaults to cross when c:majorTickMark is absent, while the minor tick mark has no
         * default and stays null.
         */
        private String majorTickMark = null;
        private String minorTickMark = null;
        /**
         * Raw c:tickLblPos value, or null when the element is absent.
         */
        private String tickLabelPos = null;
        private boolean hasTickLabels = false;
        private boolean noLine = false;
        /**
         * Raw c:delete val, kept so callers can see the value that deleted was derived from.
         */
        private String deleteValue = null;
        private boolean deleted = false;
        private AxisTitle title = null;
        private NumberFormat numberFormat;
        /**
         * The four scale values are boxed so null means absent; hasScaling is true when any of
         * them is set.
         */
        private Double minScale;
        private Double maxScale;
        private Double majorUnit;
        private Double minorUnit;
        private String majorTimeUnit;
        private String minorTimeUnit;
        /**
         * Built with new Integer from the val string, so a non-integer val throws
         * NumberFormatException and stops construction.
         */
        private Integer tickLabelSkip;
        private String crossBetween;
        /**
         * Boxed; getCrossesAt unboxes it, so callers must check hasCrossesAt first.
         */
        private Double crossesAt;
        /**
         * True for dateAx and valAx elements, and false for any other axis element such as catAx.
         */
        private boolean dateOrValueAxis;
        /**
         * Exactly one of the four position flags is true when c:axPos is l, r, b or t.
         */
        private boolean leftPos = false;
        private boolean rightPos = false;
        private boolean bottomPos = false;
        private boolean topPos = false;

        /**
         * Reads every optional child of an axis element; an absent child leaves its field null or
         * false, except majorTickMark. c:axPos is read without a null check, which the
         * axPos-filtered selections in the axis wrappers make sure of.
         */
        public Axis(DomElement axisEl) {
            dateOrValueAxis = axisEl.getName().equals("dateAx") || axisEl.getName().equals("valAx");
            // DefaultTextProperties needs an a:bodyPr child inside this c:txPr.
            textPropsEl = (DomElement) axisEl.selectNodeNs("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:txPr");
            if (textPropsEl != null)
                textProperties = new DefaultTextProperties(textPropsEl);

            // Major and minor gridlines are independent; each is created only when its element
            // exists, and the has-methods report that.
            DomElement gridlinesEl = (DomElement) axisEl.selectNodeNs("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:majorGridlines");
            if (gridlinesEl != null)
                majorGridlines = new Gridlines(gridlinesEl);

            gridlinesEl = (DomElement) axisEl.selectNodeNs("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:minorGridlines");
            if (gridlinesEl != null)
                minorGridlines = new Gridlines(gridlinesEl);

            DomElement tickEl = (DomElement) axisEl.selectNodeNs("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:majorTickMark");
            if (tickEl == null)
                majorTickMark = "cross";//default
            else
                majorTickMark = tickEl.getAttributeValueOf("val");

            tickEl = (DomElement) axisEl.selectNodeNs("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:minorTickMark");
            if (tickEl != null)
                minorTickMark = tickEl.getAttributeValueOf("val");

            // Tick labels count as shown for any value except "none".
            tickEl = (DomElement) axisEl.selectNodeNs("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:tickLblPos");
            if (tickEl != null)
                tickLabelPos = tickEl.getAttributeValueOf("val");
            // An absent element leaves tickLabelPos null, and null is not "none", so labels count
            // as shown in that case too.
            hasTickLabels = !"none".equals(tickLabelPos);

            DomElement spPrEl = (DomElement) axisEl.selectNodeNs("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:spPr");
            // noLine depends only on a:ln/a:noFill; a colored line without noFill keeps it false.
            if (spPrEl != null)
                noLine = spPrEl.selectNodeNs("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:ln/a:noFill") != null;

            DomElement deleteEl = (DomElement) axisEl.selectNodeNs("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:delete");
            if (deleteEl != null) {
                deleteValue = deleteEl.getAttributeValueOf("val");
                // deleted is true for val on, 1 or true; any other value, such as 0 or false,
                // gives false while deleteValue still records it.
                deleted = "on".equals(deleteValue) || "1".equals(deleteValue) || "true".equals(deleteValue);
            }

            DomElement titleEl = (DomElement) axisEl.selectNodeNs("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:title");
            if (titleEl != null)
                title = new AxisTitle(titleEl);

            DomElement numFmtEl = (DomElement) axisEl.selectNodeNs("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:numFmt");
            if (numFmtEl != null)
                numberFormat = new NumberFormat(numFmtEl);

            DomElement scaleEl = (DomElement) axisEl.selectNodeNs("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:scaling/c:min");
            // Scale bounds and units are parsed as doubles, and an absent element leaves its field
            // null rather than zero, so the has-methods can tell unset from 0.
            if (scaleEl != null)
                minScale = new Double(scaleEl.getAttributeValueOf("val"));

            scaleEl = (DomElement) axisEl.selectNodeNs("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:scaling/c:max");
            if (scaleEl != null)
                maxScale = new Double(scaleEl.getAttributeValueOf("val"));

            scaleEl = (DomElement) axisEl.selectNodeNs("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:majorUnit");
            if (scaleEl != null)
                majorUnit = new Double(scaleEl.getAttributeValueOf("val"));

            scaleEl = (DomElement) axisEl.selectNodeNs("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:minorUnit");
            if (scaleEl != null)
                minorUnit = new Double(scaleEl.getAttributeValueOf("val"));

            scaleEl = (DomElement) axisEl.selectNodeNs("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:majorTimeUnit");
            // Time units are kept as the raw val strings, without parsing or checking.
            if (scaleEl != null)
                majorTimeUnit = scaleEl.getAttributeValueOf("val");

            scaleEl = (DomElement) axisEl.selectNodeNs("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:minorTimeUnit");
            if (scaleEl != null)
                minorTimeUnit = scaleEl.getAttributeValueOf("val");

            scaleEl = (DomElement) axisEl.selectNodeNs("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:tickLblSkip");
            if (scaleEl != null)
                tickLabelSkip = new Integer(scaleEl.getAttributeValueOf("val"));

            scaleEl = (DomElement) axisEl.selectNodeNs("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:crossBetween");
            if (scaleEl != null)
                crossBetween = scaleEl.getAttributeValueOf("val");

            scaleEl = (DomElement) axisEl.selectNodeNs("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:crossesAt");
            // crossesAt is parsed with Double.parseDouble and then boxed, which gives the same
            // result as the new Double(String) used for the other values.
            if (scaleEl != null)
                crossesAt = new Double(Double.parseDouble(scaleEl.getAttributeValueOf("val")));

            DomElement axPosEl = (DomElement) axisEl.selectNodeNs("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:axPos");
            // Each side flag compares the same axPos val; example: val r sets only rightPos.
            leftPos = "l".equals(axPosEl.getAttributeValueOf("val"));
            rightPos = "r".equals(axPosEl.getAttributeValueOf("val"));
            bottomPos = "b".equals(axPosEl.getAttributeValueOf("val"));
            topPos = "t".equals(axPosEl.getAttributeValueOf("val"));
        }

        public DefaultTextProperties getTextProperties() {
            return textProperties;
        }

        public boolean hasMajorGridlines() {
            return majorGridlines != null;
        }

        public Gridlines getMajorGridlines() {
            return majorGridlines;
        }

        public boolean hasMinorGridlines() {
            return minorGridlines != null;
        }

        public Gridlines getMinorGridlines() {
            return minorGridlines;
        }

        public String getMajorTickMark() {
            return majorTickMark;
        }

        public String getMinorTickMark() {
            return minorTickMark;
        }

        public String getTickLabelPos() {
            return tickLabelPos;
        }

        public boolean isTickLabelsShown() {
            return hasTickLabels;
        }

        public boolean isLineHidden() {
            return noLine;
        }

        public String getDeleteValue() {
            return deleteValue;
        }

        public boolean isDeleted() {
            return deleted;
        }

        public boolean hasTitle() {
            return title != null;
        }

        public AxisTitle getTitle() {
            return title;
        }

        public boolean hasNumberFormat() {
            return numberFormat != null;
        }

        public NumberFormat getNumberFormat() {
            return numberFormat;
        }

        /**
         * True when a min, max, major unit or minor unit is present; time units, tick label skip
         * and crossesAt do not count.
         */
        public boolean hasScaling() {
            return hasMinScale() || hasMaxScale() || hasMajorUnit() || hasMinorUnit();
        }

        public boolean hasMinScale() {
            return minScale != null;
        }

        public Double getMinScale() {
            return minScale;
        }

        public boolean hasMaxScale() {
            return maxScale != null;
        }

        public Double getMaxScale() {
            return maxScale;
        }

        public boolean hasMajorUnit() {
            return majorUnit != null;
        }

        public Double getMajorUnit() {
            return majorUnit;
        }

        public boolean hasMinorUnit() {
            return minorUnit != null;
        }

        public Double getMinorUnit() {
            return minorUnit;
        }

        public boolean hasMajorTimeUnit() {
            return majorTimeUnit != null;
        }

        public String getMajorTimeUnit() {
            return majorTimeUnit;
        }

        public String getMinorTimeUnit() {
            return minorTimeUnit;
        }

        public boolean hasTickLabelSkip() {
            return tickLabelSkip != null;
        }

        public Integer getTickLabelSkip() {
            return tickLabelSkip;
        }

        public String getCrossBetween() {
            return crossBetween;
        }

        public boolean hasCrossesAt() {
            return crossesAt != null;
        }

        /**
         * Unboxes crossesAt, so this may be called only when hasCrossesAt is true.
         */
        public double getCrossesAt() {
            return crossesAt;
        }

        public boolean isDateOrValueAxis() {
            return dateOrValueAxis;
        }

        public boolean isLeft() {
            return leftPos;
        }

        public boolean isRight() {
            return rightPos;
        }

        public boolean isBottom() {
            return bottomPos;
        }

        public boolean isTop() {
            return topPos;
        }
    }


    /**
     * Properties of a pieChart or doughnutChart element, including the fill colors of individual
     * data points.
     */
    public static class PieGraphProps {
        private DataLabelProps dataLabels;
        private double firstSliceAngle;
        private int explosion;
        private double holeSize;

        /**
         * Maps a data point index (Integer from c:idx) to its RGB color (Integer parsed from hex).
         */
        private HashMap pointColors = new HashMap();

        public PieGraphProps(DomElement pieEl) {
            // Series data labels come from a single-node selection over c:ser/c:dLbls, so one
            // DataLabelProps stands for this pie's series labels.
            DomElement dLblsEl = (DomElement) pieEl.selectNodeNs("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:ser/c:dLbls");
            if (dLblsEl != null)
                dataLabels = new DataLabelProps(dLblsEl);

            // The angle is 0 when c:firstSliceAng is absent, and otherwise val parsed as a double.
            DomElement firstSliceEl = (DomElement) pieEl.selectNodeNs("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:firstSliceAng");
            if (firstSliceEl == null)
                firstSliceAngle = 0;
            else
                firstSliceAngle = Double.parseDouble(firstSliceEl.getAttributeValueOf("val"));

            // Explosion is read at series level through a single-node selection; a point's own
            // explosion is not read.
            DomElement explosionEl = (DomElement) pieEl.selectNodeNs("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:ser/c:explosion");
            if (explosionEl == null)
                explosion = 0;
            else
                explosion = Integer.parseInt(explosionEl.getAttributeValueOf("val"));

            DomElement holeSizeEl = (DomElement) pieEl.selectNodeNs("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:holeSize");
            // holeSize is parsed as an int and stored as a double; a pie chart without c:holeSize
            // also gets 50.
            if (holeSizeEl == null)
                holeSize = 50;
            else
                holeSize = Integer.parseInt(holeSizeEl.getAttributeValueOf("val"));

            // Each c:dPt with a solid sRGB fill adds one entry; points without c:spPr or without
            // a:solidFill/a:srgbClr are skipped. Points of all series go into the same map, so a
            // later point with the same idx replaces an earlier one.
            NodeList pts = pieEl.selectNodeListNs("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:ser/c:dPt");
            if(pts!=null)
                for (Iterator iterator = pts.iterator(); iterator.hasNext(); ) {
                    DomElement ptEl = (DomElement) iterator.next();
                    DomElement spPrEl = (DomElement) ptEl.selectNodeNs("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:spPr");
                    if (spPrEl == null)
                        continue;

                    DomElement colorEl = (DomElement) spPrEl.selectNodeNs("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:solidFill/a:srgbClr");
                    if (colorEl == null)
                        continue;

                    final String COLOR = colorEl.getAttributeValueOf("val");
                    // Parses the hex string in base 16; example: FF0000 becomes 16711680.
                    final Integer C = new Integer(Integer.parseInt(COLOR, 16));

                    DomElement idxEl = (DomElement) ptEl.selectNodeNs("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:idx");
                    // c:idx is expected on every colored point, and its val becomes the map key.
                    Integer ptInd = new Integer(Integer.parseInt(idxEl.getAttributeValueOf("val")));

                    pointColors.put(ptInd, C);
                }
        }

        /**
         * Returns the internal map, keyed by Integer point index with Integer RGB values.
         */
        public HashMap getPointColors() {
            return pointColors;
        }

        /**
         * Data labels of the series, or null.
         */
        public DataLabelProps getDataLabels() {
            return dataLabels;
        }

        /**
         * Starting angle of first point.
         */
        public double getFirstSliceAngle() {
            return firstSliceAngle;
        }

        /**
         * Explosion of the series slices, 0 if not set.
         */
        public int getExplosion() {
            return explosion;
        }

        /**
         * The inner hole size (for doughnut) as a proportion of the total pie size. Default is 50.
         */
        public double getHoleSize() {
            return holeSize;
        }
    }

    public static class AreaGraphProps {
        private String grouping;

        public AreaGraphProps(DomElement areaEl) {
            // When c:grouping is absent the default shown is used; otherwise val is stored as
            // given, for example stacked.
            DomElement groupingEl = (DomElement) areaEl.selectNodeNs("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:grouping");
            if (groupingEl == null)
                grouping = "standard";//default
            else
                grouping = groupingEl.getAttributeValueOf("val");
        }

        public String getGrouping() {
            return grouping;
        }
    }

    public static class LineGraphProps {
        private String grouping;

        public LineGraphProps(DomElement lineEl) {
            // The same rule applies as for area charts, but with a different default grouping.
            DomElement groupingEl = (DomElement) lineEl.selectNodeNs("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:grouping");
            if (groupingEl == null)
                grouping = "clustered";//default
            else
                grouping = groupingEl.getAttributeValueOf("val");
        }

        public String getGrouping() {
            return grouping;
        }
    }

    /**
     * Bar layout settings from a barChart element: barDir is required and the other values fall
     * back to defaults.
     */
    public static class BarGraphProps {
        private String grouping;
        private String barDir;
        private int gapWidth;
        private int overlap;

        public BarGraphProps(DomElement barEl) {
            DomElement groupingEl = (DomElement) barEl.selectNodeNs("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:grouping");
            if (groupingEl == null)
                grouping = "clustered";//default
            else
                grouping = groupingEl.getAttributeValueOf("val");

            // c:barDir is read without a null check, so a barChart must contain it.
            barDir = ((DomElement) barEl.selectNodeNs("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:barDir")).getAttributeValueOf("val");

            DomElement gapWidthEl = (DomElement) barEl.selectNodeNs("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:gapWidth");
            if (gapWidthEl == null)
                gapWidth = 150;
            else
                gapWidth = Integer.parseInt(gapWidthEl.getAttributeValueOf("val"));

            // gapWidth and overlap are both parsed with Integer.parseInt and kept as given, with
            // no range check.
            DomElement overlapEl = (DomElement) barEl.selectNodeNs("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:overlap");
            if (overlapEl == null)
                overlap = 0;
            else
                overlap = Integer.parseInt(overlapEl.getAttributeValueOf("val"));

        }

        /**
         * Bar graph grouping: percentStacked, standard, stacked, clustered.
         */
        public String getGrouping() {
            return grouping;
        }

        /**
         * Direction of the bars: barDir: bar or col.
         */
        public String getBarDir() {
            return barDir;
        }

        /**
         * Gap between the bar groups: gapWidth. Default is 150.
         */
        public int getGapWidth() {
            return gapWidth;
        }

        /**
         * overlap (when clustered, distance between bars in a group). Default is 0.
         */
        public int getOverlap() {
            return overlap;
        }
    }

    /**
     * One chart element of the plot area with its type-specific properties; at most one of the
     * four property objects is non-null, chosen by the element name.
     */
    public static class Graph {
        private String type;
        private boolean varyColors = false;
        private BarGraphProps barProps;
        private LineGraphProps lineProps;
        private AreaGraphProps areaProps;
        private PieGraphProps pieProps;
        private DataLabelProps dataLabels;
        private List seriesLabels = new ArrayList();

        public Graph(DomElement graphEl) {
            // getName is compared with unprefixed names, so type holds values such as barChart; a
            // name not in the list, such as scatterChart, gets no type-specific object.
            type = graphEl.getName();

            //create the type specific properties if available
            if ("barChart".equals(type))
                barProps = new BarGraphProps(graphEl);
            else if ("lineChart".equals(type))
                lineProps = new LineGraphProps(graphEl);
            else if ("areaChart".equals(type))
                areaProps = new AreaGraphProps(graphEl);
            else if ("pieChart".equals(type) || "doughnutChart".equals(type))
                pieProps = new PieGraphProps(graphEl);

            // varyColors is true for val 1, on or true; an absent element or any other value
            // leaves it false.
            DomElement varyColorsEl = (DomElement) graphEl.selectNodeNs("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:varyColors");
            if (varyColorsEl != null) {
                final String VARY_COLORS = varyColorsEl.getAttributeValueOf("val");
                varyColors = "1".equals(VARY_COLORS) || "on".equals(VARY_COLORS) || "true".equals(VARY_COLORS);
            }

            // Graph-level labels come from the chart element's own c:dLbls and are kept apart from
            // the per-series labels below.
            DomElement dLblsEl = (DomElement) graphEl.selectNodeNs("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:dLbls");
            if (dLblsEl != null)
                dataLabels = new DataLabelProps(dLblsEl);

            // Adds one DataLabelProps for each series that has c:dLbls, in selection order; series
            // without labels add nothing, so a list index is not a series index.
            NodeList dLblsNl = graphEl.selectNodeListNs("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:ser/c:dLbls");
            if(dLblsNl!=null)
                for (Iterator iterator = dLblsNl.iterator(); iterator.hasNext(); ) {
                    dLblsEl = (DomElement) iterator.next();
                    seriesLabels.add(new DataLabelProps(dLblsEl));
                }
        }

        /**
         * Chart type (source ML name). barChart, lineChart, areaChart, pieChart, doughnutChart.
         */
        public String getType() {
            return type;
        }

        /**
         * True to give a color to each point.
         */
        public boolean isVaryColors() {
            return varyColors;
        }

        /**
         * Data labels of the graph, or null.
         */
        public DataLabelProps getDataLabels() {
            return dataLabels;
        }

        /**
         * Returns the internal list of per-series DataLabelProps.
         */
        public List getSeriesLabels() {
            return seriesLabels;
        }

        /**
         * Bar (if a bar) properties.
         */
        public BarGraphProps getBarProps() {
            return barProps;
        }

        /**
         * Line (if a line) properties.
         */
        public LineGraphProps getLineProps() {
            return lineProps;
        }

        /**
         * Area (if a area) properties.
         */
        public AreaGraphProps getAreaProps() {
            return areaProps;
        }

        /**
         * Pie (if a pie/donut) properties.
         */
        public PieGraphProps getPieProps() {
            return pieProps;
        }
    }

    /**
     * Label settings of a c:dLbls element; each flag is three-state: null when its element is
     * absent, true for val 1, on or true, and false for any other value.
     */
    public static class DataLabelProps {
        private String position;
        private NumberFormat numberFormat;
        /**
         * Boxed so absence can be detected; each is-method unboxes, so its matching has-method
         * must be true first.
         */
        private Boolean showVal;
        private Boolean showPercent;
        private Boolean showCatName;
        private Boolean showSerName;
        private String separator;
        private Boolean deleted;
        private DefaultTextProperties textProperties;

        public DataLabelProps(DomElement dLblsEl) {
            // A number format is created only when c:numFmt exists, and hasNumberFormat reports
            // that.
            DomElement dPtNumberFormatEl = (DomElement) dLblsEl.selectNodeNs("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:numFmt");
            if (dPtNumberFormatEl != null)
                numberFormat = new NumberFormat(dPtNumberFormatEl);

            DomElement showValEl = (DomElement) dLblsEl.selectNodeNs("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:showVal");
            if (showValEl != null) {
                final String SHOW_VAL = showValEl.getAttributeValueOf("val");
                // The val string is compared with equals, so val must be present whenever
                // c:showVal is.
                showVal = new Boolean(SHOW_VAL.equals("1") || SHOW_VAL.equals("on") || SHOW_VAL.equals("true"));
            }

            DomElement showPercentEl = (DomElement) dLblsEl.selectNodeNs("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:showPercent");
            if (showPercentEl != null) {
                final String SHOW_PERCENT = showPercentEl.getAttributeValueOf("val");
                showPercent = new Boolean(SHOW_PERCENT.equals("1") || SHOW_PERCENT.equals("on") || SHOW_PERCENT.equals("true"));
            }

            DomElement showCatNameEl = (DomElement) dLblsEl.selectNodeNs("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:showCatName");
            if (showCatNameEl != null) {
                final String SHOW_CAT_NAME = showCatNameEl.getAttributeValueOf("val");
                showCatName = new Boolean(SHOW_CAT_NAME.equals("1") || SHOW_CAT_NAME.equals("on") || SHOW_CAT_NAME.equals("true"));
            }

            DomElement showSerNameEl = (DomElement) dLblsEl.selectNodeNs("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:showSerName");
            if (showSerNameEl != null) {
                final String SHOW_SER_NAME = showSerNameEl.getAttributeValueOf("val");
                showSerName = new Boolean(SHOW_SER_NAME.equals("1") || SHOW_SER_NAME.equals("on") || SHOW_SER_NAME.equals("true"));
            }

            DomElement deleteEl = (DomElement) dLblsEl.selectNodeNs("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:delete");
            if (deleteEl != null) {
                final String DELETE = deleteEl.getAttributeValueOf("val");
                deleted = new Boolean(DELETE.equals("1") || DELETE.equals("on") || DELETE.equals("true"));
            }

            // Text properties use the shared DefaultTextProperties reader, which needs a:bodyPr
            // inside c:txPr.
            DomElement txPrEl = (DomElement) dLblsEl.selectNodeNs("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:txPr");
            if (txPrEl != null)
                textProperties = new DefaultTextProperties(txPrEl);

            DomElement dLblPosEl = (DomElement) dLblsEl.selectNodeNs("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:dLblPos");
            if (dLblPosEl != null)
                position = dLblPosEl.getAttributeValueOf("val");

            DomElement separatorEl = (DomElement) dLblsEl.selectNodeNs("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:separator");
            // The separator comes from the element's text rather than a val attribute, so it can
            // hold characters such as a comma and a space.
            if (separatorEl != null)
                separator = separatorEl.getText();
        }

        /**
         * Unboxes all four show flags, so it can be called only when showCatName, showPercent,
         * showSerName and showVal were all present; evaluation stops at the first true.
         */
        public boolean isShowingAnything() {
            return isShowCatName() || isShowPercent() || isShowSerName() || isShowVal();
        }

        public boolean hasNumberFormat() {
            return numberFormat != null;
        }

        public NumberFormat getNumberFormat() {
            return numberFormat;
        }

        public boolean hasShowVal() {
            return showVal != null;
        }

        public boolean isShowVal() {
            return showVal.booleanValue();
        }

        public boolean hasShowPercent() {
            return showPercent != null;
        }

        public boolean isShowPercent() {
            return showPercent.booleanValue();
        }

        public boolean hasShowCatName() {
            return showCatName != null;
        }

        public boolean isShowCatName() {
            return showCatName.booleanValue();
        }

        public boolean hasShowSerName() {
            return showSerName != null;
        }

        public boolean isShowSerName() {
            return showSerName.booleanValue();
        }

        public boolean hasDeleted() {
            return deleted != null;
        }

        public boolean isDeleted() {
            return deleted.booleanValue();
        }

        public boolean hasTextProperties() {
            return textProperties != null;
        }

        public DefaultTextProperties getTextProperties() {
            return textProperties;
        }

        /**
         * Best fit label position.
         */
        public boolean isBestFit() {
            // An absent c:dLblPos leaves position null, which gives false here.
            return "bestFit".equals(position);
        }

        /**
         * Label position, or null.
         */
        public String getPosition() {
            return position;
        }

        /**
         * Separator string between labels.
         */
        public String getSeparator() {
            return separator;
        }
    }

    /**
     * Title of an axis.
     */
    public static class AxisTitle {
        private DomElement richText;

        public AxisTitle(DomElement titleEl) {
            // Null when the title has no c:tx/c:rich child.
            richText = (DomElement) titleEl.selectNodeNs("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:tx/c:rich");
        }

        /**
         * The rich txBody (tx/rich) element with the title.
         */
        public DomElement getRichText() {
            return richText;
        }
    }

    /**
     * Title of the entire chart.
     */
    public static class ChartTitle {
        private DomElement richText = null;
        private String overlay = null;
        private Double[] manualPos;

        /**
         * The rich text element is kept as found, and is null when the title has no c:tx/c:rich.
         */
        public ChartTitle(DomElement titleEl) {
            richText = (DomElement) titleEl.selectNodeNs("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:tx/c:rich");

            DomElement overlayEl = (DomElement) titleEl.selectNodeNs("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:overlay");
            // overlay keeps the raw val string, and is off when c:overlay is absent.
            overlay = overlayEl == null ? "off" : overlayEl.getAttributeValueOf("val");

            // A manual position is kept only when both xMode and yMode are edge; any other mode,
            // or a missing mode element, leaves manualPos null, and in the edge case c:x and c:y
            // must exist.
            DomElement manualEl = (DomElement) titleEl.selectNodeNs("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:layout/c:manualLayout");
            if (manualEl != null) {
                DomElement modeEl = (DomElement) manualEl.selectNodeNs("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:xMode[@val='edge']");
                DomElement modeEl2 = (DomElement) manualEl.selectNodeNs("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:yMode[@val='edge']");
                if (modeEl != null && modeEl2 != null) {
                    modeEl = (DomElement) manualEl.selectNodeNs("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:x");
                    modeEl2 = (DomElement) manualEl.selectNodeNs("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:y");
                    // Index 0 holds x and index 1 holds y, each parsed with Double.valueOf.
                    manualPos = new Double[2];
                    manualPos[0] = Double.valueOf(modeEl.getAttributeValueOf("val"));
                    manualPos[1] = Double.valueOf(modeEl2.getAttributeValueOf("val"));
                }
            }
        }

        /**
         * The rich txBody (tx/rich) element with the title.
         */
        public DomElement getRichText() {
            return richText;
        }

        /**
         * Overlay on graph.
         */
        public String getOverlay() {
            return overlay;
        }

        /**
         * If this returns true, use getPosition() to place the title where it was specified.
         */
        public boolean hasPosition() {
            return manualPos != null;
        }

        /**
         * If hasPosition() returns true, this returns the x,y position of the chart title as the upper left corner
         * (ie; x=0.1 is 10% of the way across the entire output). Returns null if there is no
         * manual position.
         */
        public Double[] getPosition() {
            return manualPos;
        }
    }

    /**
     * Legend.
     */
    public static class Legend {
        private boolean overlay = false;
        private String position = null;
        private DefaultTextProperties textProperties;

        /**
         * overlay is true for val on, 1 or true; c:legendPos must be present because it is read
         * without a null check, and position keeps its raw val.
         */
        public Legend(DomElement legendEl) {
            DomElement txPrEl = (DomElement) legendEl.selectNodeNs("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:txPr");
            if (txPrEl != null)
                textProperties = new DefaultTextProperties(txPrEl);

            DomElement overlayEl = (DomElement) legendEl.selectNodeNs("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:overlay");
            if (overlayEl != null) {
                final String OVERLAY = overlayEl.getAttributeValueOf("val");
                overlay = "on".equals(OVERLAY) || "1".equals(OVERLAY) || "true".equals(OVERLAY);
            }

            position = ((DomElement) legendEl.selectNodeNs("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:legendPos")).getAttributeValueOf("val");
        }

        public boolean isOverlay() {
            return overlay;
        }

        public String getPosition() {
            return position;
        }

        /**
         * Null when the legend has no c:txPr.
         */
        public DefaultTextProperties getTextProperties() {
            return textProperties;
        }
    }

    /**
     * Common properties of text.
     */
    public static class DefaultTextProperties {
        /**
         * All three are kept as raw attribute strings, with no unit conversion.
         */
        private String rotation = null;
        private String fontSize = null;
        private String typeface = null;

        /**
         * a:bodyPr must exist in the text properties element; rotation is taken from its rot
         * attribute only when that attribute is present.
         */
        public DefaultTextProperties(DomElement textPropsEl) {
            DomElement bodyPrEl = (DomElement) textPropsEl.selectNodeNs("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:bodyPr");
            if (bodyPrEl.hasAttribute("rot"))
                rotation = bodyPrEl.getAttributeValueOf("rot");

            // Font size and typeface come only from the first paragraph's default run properties,
            // a:p/a:pPr/a:defRPr; when any level is missing, both stay null.
            DomElement pEl = (DomElement) textPropsEl.selectNodeNs("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:p");
            if (pEl != null) {
                DomElement pPrEl = (DomElement) pEl.selectNodeNs("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:pPr");
                if (pPrEl != null) {
                    DomElement defRPrEl = (DomElement) pPrEl.selectNodeNs("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:defRPr");
                    if (defRPrEl != null) {
                        if (defRPrEl.hasAttribute("sz"))
                            fontSize = defRPrEl.getAttributeValueOf("sz");

                        // The Latin font is preferred; the complex-script font a:cs is used only
                        // when a:latin is absent.
                        DomElement fontEl = (DomElement) defRPrEl.selectNodeNs("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:latin");
                        if (fontEl != null)
                            typeface = fontEl.getAttributeValueOf("typeface");
                        else {
                            fontEl = (DomElement) defRPrEl.selectNodeNs("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:cs");
                            if (fontEl != null)
                                typeface = fontEl.getAttributeValueOf("typeface");
                        }
                    }
                }
            }
        }

        /**
         * Font rotation: 0 for horizontal, -5400000 for vertical.
         *
         * @return this value, or null if not set
         */
        public String getRotation() {
            return rotation;
        }

        /**
         * Font size (if this is used).
         *
         * @return this value, or null if not set
         */
        public String getFontSize() {
            return fontSize;
        }

        /**
         * Font name (if this is used).
         *
         * @return this value, or null if not set
         */
        public String getTypeface() {
            return typeface;
        }
    }
}
