/*
 * Reads a chart's DrawingML chartSpace XML once, in the GraphConfig constructor, and turns it into
 * plain objects that a renderer reads through getters: rounded corners, title, legend, background
 * fills, border, manual plot-area layout, one Graph per plot, and text-box shapes taken from a
 * separate chart drawing part. Each nested class parses its own sub-element in its constructor,
 * and most optional settings come back as null fields behind has-methods. Axes are gathered across
 * plots: the first qualifying plot creates an XYAxisSet, later plots call addAxes on it, and
 * XYChartProps reads that same set.
 */
package net.evsavo.chart.chartdirector;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import net.evsavo.document.DocHeader;
import net.evsavo.env.DebugTrace;
import net.evsavo.env.xml.XmlDocument;
import net.evsavo.env.xml.XmlElement2;
import net.evsavo.env.xml.XmlNodeList;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.ChartTagXmlConverter;
import net.evsavo.format.wordml.WordMLReader;
import net.evsavo.util.TextUtil;
import net.evsavo.util.Units;

import org.apache.log4j.Logger;

/**
 * All fields are set by the constructor and the class has no setters, so a GraphConfig is
 * read-only after construction. The one exception is getGraphs, which hands out the internal list
 * itself.
 */
public class GraphConfig {

    /**
     * Shared by the nested static classes too; ScatterAxProps and IndDepAxProps log their
     * ignored-axis warnings through this logger.
     */
    public static Logger logger = Logger.getLogger(GraphConfig.class);

    /**
     * Stays false unless chartSpace has a c:roundedCorners element whose val is exactly "1".
     */
    private boolean roundedCorners = false;
    /**
     * Null unless chartSpace contains c:userShapes; hasUserShapes tests this field.
     */
    private UserShapes userShapes;
    private Legend legend = null;
    /**
     * Fill colour of the whole chartSpace (its c:spPr), as the raw srgbClr val string; null when
     * that fill is absent or is not a solid RGB fill.
     */
    private String chartBackground = null;
    /**
     * Fill colour of the plot area only (plotArea/c:spPr), kept separate from chartBackground;
     * null under the same conditions.
     */
    private String chartBackgroundColor = null;
    /**
     * Null unless the plot area carries c:layout/c:manualLayout.
     */
    private LayoutOverrides layoutOverrides = null;
    private ChartTitle chartTitle = null;
    private ArrayList<Graph> graphs = new ArrayList<Graph>(); //<Graph>
    /**
     * Holds no data; being non-null marks that at least one plot was a doughnut chart.
     */
    private DonutChartProps donutChartProps;
    /**
     * Created only for XY plots and wraps axisSet. Once set it is never reset to null, even if a
     * later plot is not an XY plot.
     */
    private XYChartProps xyChartProps;
    /**
     * Reassigned for every plot in the loop, so after construction it reflects only the last plot
     * in the plot area.
     */
    private boolean xyChart = false;
    /**
     * Package-private and shared across all plots. Whichever XY plot comes first decides its
     * concrete class, and every later XY plot extends it through addAxes.
     */
    XYAxisSet axisSet;
    /**
     * Used when chartSpace has no a:ln outline or its w attribute is not all digits. Otherwise it
     * is replaced by the value from Units.emuToTwips.
     */
    private int borderWidth = 15;
    /**
     * True only when the chartSpace outline has an a:noFill child. A missing spPr or a:ln leaves
     * it false.
     */
    private boolean borderHidden;
    /**
     * Hex RGB string in the same form as srgbClr val. It keeps this default when the border is
     * hidden or the outline has no solid RGB fill.
     */
    private String borderColor = "868686";

    /**
     * The chart XML string must be non-null, and the document must contain
     * /c:chartSpace/c:chart/c:plotArea, because plotArea is dereferenced without a null check. The
     * header is consulted only when the chart declares user shapes.
     */
    public GraphConfig(net.evsavo.format.DrawingReferences chartInfo, DocHeader header) {
        XmlDocument doc;
        try {
            // Encodes the stored XML string to UTF-8 bytes so that the XML parser reads the same
            // characters the string holds.
            doc = XmlDocument.parse(new ByteArrayInputStream(chartInfo.getChartXmlString().getBytes("UTF8")));
        } catch (TinyException e) {
            // Both failure paths log and rethrow unchecked, so a caller never receives a
            // GraphConfig built from XML that could not be loaded.
            DebugTrace.trace();
            String err = "Could not load chart XML in chart provider.";
            logger.fatal(err, e);
            throw new RuntimeException(err, e);
        } catch (UnsupportedEncodingException e) {
            DebugTrace.trace();
            String err = "Could not load chart XML in chart provider.";
            logger.fatal(err, e);
            throw new RuntimeException(err, e);

        }

        // Only the literal "1" turns the flag on; a val of "true" or "on" leaves roundedCorners
        // false, unlike the boolean checks used by Legend and Graph.
        XmlElement2 el = (XmlElement2) doc.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "/c:chartSpace/c:roundedCorners");
        if (el != null && el.hasAttribute("val") && "1".equals(el.readAttribute("val")))
            roundedCorners = true;

        // The c:userShapes element only signals that shapes exist. The shapes themselves are
        // parsed from the chart drawing that the header returns for this chart's drawing index,
        // and any parse failure there is rethrown as a RuntimeException.
        XmlElement2 us = (XmlElement2) doc.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "/c:chartSpace/c:userShapes");
        if (us != null) {
            DocHeader.BlindCopyFile cd = header.getChartDrawing(chartInfo.getRefDrawingInd());
            XmlDocument d = null;
            try {
                d = XmlDocument.parse(new ByteArrayInputStream(cd.data));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            userShapes = new UserShapes(d.getRoot());
        }

        XmlElement2 le = (XmlElement2) doc.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "/c:chartSpace/c:chart/c:legend");
        if (le != null)
            legend = new Legend(le);

        XmlElement2 ts = (XmlElement2) doc.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "/c:chartSpace/c:chart/c:title");
        if (ts != null)
            chartTitle = new ChartTitle(ts);

        XmlElement2 plotArea = (XmlElement2) doc.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "/c:chartSpace/c:chart/c:plotArea");
        // Picks every direct child of the plot area whose qualified name contains "Chart", for
        // example c:barChart or c:pieChart, in document order. Non-plot children such as c:valAx
        // or c:layout are skipped, and each match becomes one Graph.
        for (Iterator<XmlElement2> it = plotArea.selectNodesWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "*[contains(name(), 'Chart')]").iterator(); it.hasNext();) {
            XmlElement2 g = it.next();
            graphs.add(new Graph(g));
            // The first qualifying plot fixes the axis-set class. If a bar plot comes first and a
            // scatter plot follows, the scatter plot's axes are fed to IndDepAxProps.addAxes
            // rather than to a ScatterAxProps.
            boolean xyChart1 = ChartTagXmlConverter.isAreaBarLineChart(g);
            if (xyChart1) {
                if (axisSet == null)
                    axisSet = new IndDepAxProps(plotArea, g);
                else
                    axisSet.addAxes(plotArea, g);
            }
            boolean scatterChart = ChartTagXmlConverter.isScatterOrBubbleChart(g);
            if (scatterChart) {
                if (axisSet == null)
                    axisSet = new ScatterAxProps(plotArea, g);
                else
                    axisSet.addAxes(plotArea, g);
            }
            // A fresh empty object is made for each doughnut plot. Only its non-null presence
            // matters.
            if (ChartTagXmlConverter.isDoughnutChart(g))
                donutChartProps = new DonutChartProps();
            // A new XYChartProps is built for each XY plot, but each wraps the same axisSet
            // instance. The last one created is therefore equivalent to the earlier ones.
            xyChart = xyChart1 || scatterChart;
            if (xyChart)
                xyChartProps = new XYChartProps(axisSet);
        }

        // Only the plot area's own manual layout is read here. Title layout is handled separately
        // inside ChartTitle.
        XmlElement2 layout = (XmlElement2) plotArea.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:layout/c:manualLayout");
        if (layout != null)
            layoutOverrides = new LayoutOverrides(layout);

        // el is reused from the rounded-corner lookup. It now points at the plot area's shape
        // properties and then at their solid RGB fill.
        el = (XmlElement2) plotArea.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:spPr");
        if (el != null) {
            el = (XmlElement2) el.selectNodeWithNamespaces("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:solidFill/a:srgbClr");
            if (el != null)
                chartBackgroundColor = el.readAttribute("val");
        }

        // Chart-level shape properties supply both the chart background colour and the outer
        // border settings.
        XmlElement2 spPr = (XmlElement2) doc.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "/c:chartSpace/c:spPr");
        if (spPr != null) {
            el = (XmlElement2) spPr.selectNodeWithNamespaces("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:solidFill/a:srgbClr");
            if (el != null)
                chartBackground = el.readAttribute("val");
            XmlElement2 ln = (XmlElement2) spPr.selectNodeWithNamespaces("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:ln");
            if (ln != null) {
                // A digit string too long for an int passes the isAllDigits check, but
                // Integer.parseInt then throws NumberFormatException, which escapes the
                // constructor.
                String w = ln.readAttribute("w");
                // The width keeps its default unless w is all digits; the raw value is passed
                // through Units.emuToTwips before storing.
                if (TextUtil.isAllDigits(w))
                    borderWidth = Units.emuToTwips((float) Integer.parseInt(w));
                // The colour is read only for a visible outline. A hidden border therefore keeps
                // the default borderColor, and so does a visible one without an srgbClr fill.
                borderHidden = ((XmlElement2) ln.selectNodeWithNamespaces("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:noFill")) != null;
                if (!borderHidden) {
                    el = (XmlElement2) ln.selectNodeWithNamespaces("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:solidFill/a:srgbClr");
                    if (el != null)
                        borderColor = el.readAttribute("val");
                }
            }
        }
    }

    public boolean isRoundedCorners() {
        return roundedCorners;
    }

    public boolean hasUserShapes() {
        return userShapes != null;
    }

    public UserShapes getUserShapes() {
        return userShapes;
    }

    public boolean hasLegend() {
        return legend != null;
    }

    public Legend getLegend() {
        return legend;
    }

    public boolean hasChartBackground() {
        return chartBackground != null;
    }

    public String getChartBackground() {
        return chartBackground;
    }

    public boolean hasChartBackgroundColor() {
        return chartBackgroundColor != null;
    }

    public String getChartBackgroundColor() {
        return chartBackgroundColor;
    }

    public boolean hasLayoutOverrides() {
        return layoutOverrides != null;
    }

    public LayoutOverrides getLayoutOverrides() {
        return layoutOverrides;
    }

    public boolean hasChartTitle() {
        return chartTitle != null;
    }

    public ChartTitle getChartTitle() {
        return chartTitle;
    }

    /**
     * Returns the live internal list of Graph objects in plot-area order; changes made by a caller
     * are seen by this config.
     */
    public ArrayList getGraphs() {
        return graphs;
    }

    /**
     * Null when no plot is a doughnut chart.
     */
    public DonutChartProps getDonutChartProps() {
        return donutChartProps;
    }

    /**
     * Null when no plot area child qualified as an XY plot.
     */
    public XYChartProps getXyChartProps() {
        return xyChartProps;
    }

    public int getBorderWidth() {
        return borderWidth;
    }

    public boolean isBorderHidden() {
        return borderHidden;
    }

    public String getBorderColor() {
        return borderColor;
    }

    /**
     * Plot-area position and size taken verbatim from c:manualLayout. Any of c:x, c:y, c:w or c:h
     * that is absent stays at 0.0, and the xMode and yMode elements are not read.
     */
    public static class LayoutOverrides {

        double x;
        double y;
        double w;
        double h;

        /**
         * Each child that is present must carry a numeric val; otherwise Double.parseDouble
         * throws.
         */
        public LayoutOverrides(XmlElement2 el) {
            XmlElement2 x1 = (XmlElement2) el.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:x");
            if (x1 != null)
                x = Double.parseDouble(x1.readAttribute("val"));
            XmlElement2 y1 = (XmlElement2) el.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:y");
            if (y1 != null)
                y = Double.parseDouble(y1.readAttribute("val"));
            XmlElement2 w1 = (XmlElement2) el.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:w");
            if (w1 != null)
                w = Double.parseDouble(w1.readAttribute("val"));
            XmlElement2 h1 = (XmlElement2) el.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:h");
            if (h1 != null)
                h = Double.parseDouble(h1.readAttribute("val"));
        }

        public double getX() {
            return x;
        }

        public double getY() {
            return y;
        }

        public double getW() {
            return w;
        }

        public double getH() {
            return h;
        }
    }

    /**
     * One text-box shape from the chart drawing, anchored by its from and to corner coordinates.
     */
    public static class TextBox {

        private double fromX;
        private double fromY;
        private double toX;
        private double toY;
        XmlElement2 txBody;

        /**
         * All four coordinate elements must exist, since getText is called on each lookup without
         * a null check. txBody may be null when the shape has no text body.
         */
        public TextBox(XmlElement2 las) {
            fromX = Double.parseDouble(las.selectNodeWithNamespaces("cdr", "http://schemas.openxmlformats.org/drawingml/2006/chartDrawing", "cdr:from/cdr:x").getText());
            fromY = Double.parseDouble(las.selectNodeWithNamespaces("cdr", "http://schemas.openxmlformats.org/drawingml/2006/chartDrawing", "cdr:from/cdr:y").getText());
            toX = Double.parseDouble(las.selectNodeWithNamespaces("cdr", "http://schemas.openxmlformats.org/drawingml/2006/chartDrawing", "cdr:to/cdr:x").getText());
            toY = Double.parseDouble(las.selectNodeWithNamespaces("cdr", "http://schemas.openxmlformats.org/drawingml/2006/chartDrawing", "cdr:to/cdr:y").getText());
            txBody = (XmlElement2) las.selectNodeWithNamespaces("cdr", "http://schemas.openxmlformats.org/drawingml/2006/chartDrawing", "cdr:sp/cdr:txBody");
        }

        public double getFromX() {
            return fromX;
        }

        public double getFromY() {
            return fromY;
        }

        public XmlElement2 getTxBody() {
            return txBody;
        }
    }

    /**
     * Collects the text boxes of a chart drawing in document order.
     */
    public static class UserShapes {

        private ArrayList shapes = new ArrayList(); //<TextBox>

        public UserShapes(XmlElement2 us) {
            // Only cdr:relSizeAnchor anchors are selected, so anchors with other element names
            // never reach the txBox test.
            for (Iterator it = us.selectNodesWithNamespaces("cdr", "http://schemas.openxmlformats.org/drawingml/2006/chartDrawing", "cdr:relSizeAnchor").iterator(); it.hasNext();) {
                XmlElement2 ls = (XmlElement2) it.next();
                // A shape counts as a text box only when its non-visual properties carry
                // txBox="1". Pictures and plain shapes are skipped, so hasShapes can be false even
                // when anchors exist.
                XmlElement2 txBox = (XmlElement2) ls.selectNodeWithNamespaces("cdr", "http://schemas.openxmlformats.org/drawingml/2006/chartDrawing", "cdr:sp/cdr:nvSpPr/cdr:cNvSpPr[@txBox = '1']");
                if (txBox != null) //could be some other shape
                    shapes.add(new TextBox(ls));
            }
        }

        public boolean hasShapes() {
            return shapes.size() > 0;
        }

        public ArrayList getShapes() {
            return shapes;
        }
    }

    /**
     * Keeps the axis number format code exactly as written in the chart XML, without interpreting
     * it.
     */
    public static class NumberFormat {

        private String formatCode;

        public NumberFormat(XmlElement2 nf) {
            formatCode = nf.readAttribute("formatCode");
        }

        public String getFormatCode() {
            return formatCode;
        }
    }

    /**
     * Visibility and line colour of a major or minor gridline set.
     */
    public static class Gridlines {

        private boolean hidden = false;
        private String color;

        /**
         * Without c:spPr the gridlines count as visible and color stays null. With an a:noFill
         * line they are hidden, and color is read only from a solid RGB line fill.
         */
        public Gridlines(XmlElement2 gr) {
            XmlElement2 el = (XmlElement2) gr.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:spPr");
            if (el != null) {
                hidden = ((XmlElement2) el.selectNodeWithNamespaces("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:ln/a:noFill")) != null;
                el = (XmlElement2) el.selectNodeWithNamespaces("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:ln/a:solidFill/a:srgbClr");
                if (el != null)
                    color = el.readAttribute("val");
            }
        }

        public boolean isHidden() {
            return hidden;
        }

        public String getColor() {
            return color;
        }
    }

    /**
     * Locates a plot's dependent axis, which is the second c:axId the plot element lists.
     */
    public static class DepAxProps implements XYAxisProps {

        private boolean bar = false;
        private Axis axis;

        /**
         * For a barChart, c:barDir must be present, because its attribute is read without a null
         * check. bar becomes true only when barDir is "bar", so any other value, including "col",
         * leaves it false.
         */
        public DepAxProps(XmlElement2 plotArea, XmlElement2 chartType) {
            if ("barChart".equals(chartType.getName())) { //includes histogram
                XmlElement2 barDir = (XmlElement2) chartType.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:barDir");
                bar = "bar".equals(barDir.readAttribute("val"));
            }

            XmlElement2 xaa = (XmlElement2) chartType.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:axId[2]");
            String yaxId = xaa.readAttribute("val");
            // Searches the plot area for the element that has this axis id and a c:axPos. The
            // c:axPos condition skips the plot elements themselves, which list the same id but
            // have no position, and leaves only real axis elements such as c:valAx.
            XmlElement2 yae = (XmlElement2) plotArea.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "./*[c:axId/@val='" + yaxId + "' and c:axPos]");
            axis = new Axis(yae);
        }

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

        public Axis getAxis() {
            return axis;
        }
    }

    /**
     * Locates a plot's independent axis, the first c:axId listed, and records whether the plot
     * runs vertically.
     */
    public static class IndAxProps implements XYAxisProps {

        /**
         * Defaults to true, so every plot that is not a barChart, such as line or area, is handled
         * with column orientation.
         */
        private boolean column = true;

        private Axis axis;

        public IndAxProps(XmlElement2 plotArea, XmlElement2 chartType) {
            if ("barChart".equals(chartType.getName())) { //includes histogram
                XmlElement2 barDir = (XmlElement2) chartType.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:barDir");
                // Only the exact value "col" keeps column orientation. "bar" and any other value
                // switch the plot to bar layout.
                column = "col".equals(barDir.readAttribute("val"));
            }

            XmlElement2 xaa = (XmlElement2) chartType.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:axId[1]");
            String yaxId = xaa.readAttribute("val");
            XmlElement2 yae = (XmlElement2) plotArea.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "./*[c:axId/@val='" + yaxId + "' and c:axPos]");
            axis = new Axis(yae);
        }

        public boolean isColumn() {
            return column;
        }

        public boolean isLeft() {
            return axis.isLeft();
        }

        public boolean isBottom() {
            return axis.isBottom();
        }

        public boolean isTop() {
            return axis.isTop();
        }

        public Axis getAxis() {
            return axis;
        }
    }

    /**
     * Marker interface; it declares no methods of its own.
     */
    public interface XYAxisProps extends AxisProps {
    }

    public interface AxisProps {
    }

    /**
     * Axis set for scatter and bubble plots. The first c:axId of a plot is filled into an X slot
     * and the second into a Y slot, keyed by each axis's position.
     */
    public static class ScatterAxProps implements XYAxisSet {

        private Axis firstX;
        private Axis secondX;
        private Axis firstY;
        private Axis secondY;

        public ScatterAxProps(XmlElement2 plotArea, XmlElement2 chartType) {

            XmlElement2 xaa = (XmlElement2) chartType.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:axId[1]");
            String yaxId = xaa.readAttribute("val");
            XmlElement2 yae = (XmlElement2) plotArea.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "./*[c:axId/@val='" + yaxId + "' and c:axPos]");
            Axis axis = new Axis(yae);
            // In the constructor, an X axis that is not at the bottom lands in secondX whatever
            // its side. A later addAxes, by contrast, accepts secondX only for an axis at the top.
            if (axis.isBottom())
                firstX = axis;
            else
                secondX = axis;

            xaa = (XmlElement2) chartType.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:axId[2]");
            yaxId = xaa.readAttribute("val");
            yae = (XmlElement2) plotArea.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "./*[c:axId/@val='" + yaxId + "' and c:axPos]");
            axis = new Axis(yae);
            // In the same way, any Y axis not on the left becomes secondY here.
            if (axis.isLeft())
                firstY = axis;
            else
                secondY = axis;
        }

        @Override
        public void addAxes(XmlElement2 plotArea, XmlElement2 chartType) {
            XmlElement2 xaa = (XmlElement2) chartType.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:axId[1]");
            String yaxId = xaa.readAttribute("val");
            XmlElement2 yae = (XmlElement2) plotArea.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "./*[c:axId/@val='" + yaxId + "' and c:axPos]");
            Axis axis = new Axis(yae);
            if (firstX == null && axis.isBottom())
                firstX = axis;
            else if (secondX == null && axis.isTop())
                secondX = axis;
            else {
                logger.warn("chartml contains multiple xaxis on the same side in scatter chart. ignoring additional axis.");
                DebugTrace.trace();
            }

            xaa = (XmlElement2) chartType.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:axId[2]");
            yaxId = xaa.readAttribute("val");
            yae = (XmlElement2) plotArea.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "./*[c:axId/@val='" + yaxId + "' and c:axPos]");
            axis = new Axis(yae);
            if (firstY == null && axis.isLeft())
                firstY = axis;
            else if (secondY == null && axis.isRight())
                secondY = axis;
            else {
                logger.warn("chartml contains multiple yaxis on the same side in scatter chart. ignoring additional axis.");
                DebugTrace.trace();
            }
        }

        @Override
        public Axis getFirstAxis() {
            return firstX;
        }

        @Override
        public Axis getSecondAxis() {
            return secondX;
        }

        @Override
        public Axis getThirdAxis() {
            return firstY;
        }

        @Override
        public Axis getFourthAxis() {
            return secondY;
        }
    }

    /**
     * Axis set for plots where ChartTagXmlConverter.isAreaBarLineChart is true. Each plot's
     * independent and dependent axes are mapped to horizontal and vertical slots according to
     * whether the first plot is column- or bar-oriented.
     */
    public static class IndDepAxProps implements XYAxisSet {

        private IndAxProps indAxProps;
        /**
         * Assigned in addAxes to the props of the most recent plot whose axis was placed.
         */
        private IndAxProps lastIndAxProps; // used only with addAxes()
        private DepAxProps depAxProps;
        private DepAxProps lastDepAxProps; // used only with addAxes()
        private Axis firstAxis, secondAxis, thirdAxis, fourthAxis;

        /**
         * Column orientation puts the independent axis in a horizontal slot (first when at the
         * bottom, otherwise second) and the dependent axis in a vertical slot (third when on the
         * left, otherwise fourth). Bar orientation swaps the two roles.
         */
        public IndDepAxProps(XmlElement2 plotArea, XmlElement2 chartType) {
            indAxProps = new IndAxProps(plotArea, chartType);
            depAxProps = new DepAxProps(plotArea, chartType);

            if (indAxProps.isColumn()) {
                if (indAxProps.isBottom())
                    firstAxis = indAxProps.getAxis();
                else
                    secondAxis = indAxProps.getAxis();
                if (depAxProps.isLeft())
                    thirdAxis = depAxProps.getAxis();
                else
                    fourthAxis = depAxProps.getAxis();
            } else { // BAR
                if (depAxProps.isBottom())
                    firstAxis = depAxProps.getAxis();
                else
                    secondAxis = depAxProps.getAxis();
                if (indAxProps.isLeft())
                    thirdAxis = indAxProps.getAxis();
                else
                    fourthAxis = indAxProps.getAxis();
            }
        }

        @Override
        public void addAxes(XmlElement2 plotArea, XmlElement2 chartType) {
            IndAxProps ia = new IndAxProps(plotArea, chartType);
            DepAxProps da = new DepAxProps(plotArea, chartType);

            // The first plot's orientation decides the branch for every later plot, whatever
            // barDir the later plot has.
            if (indAxProps.isColumn()) {
                if (depAxProps.isLeft() && da.isRight()) {
                    fourthAxis = da.getAxis();
                    lastDepAxProps = da;
                } else if (depAxProps.isRight() && da.isLeft()) {
                    thirdAxis = da.getAxis();
                    lastDepAxProps = da;
                } else
                    logger.warn("chartml contains more than one vertical axes on a side. ignoring additional axis.");
                // When the new category axis's own position does not match,
                // ChartTagXmlConverter.getCategoryAxisSide for this plot can still qualify it for
                // the opposite horizontal slot.
                if (indAxProps.isBottom() && (ia.isTop() || "top".equals(ChartTagXmlConverter.getCategoryAxisSide(plotArea, chartType)))) {
                    secondAxis = ia.getAxis();
                    lastIndAxProps = ia;
                } else if (indAxProps.isTop() && (ia.isBottom() || "bottom".equals(ChartTagXmlConverter.getCategoryAxisSide(plotArea, chartType)))) {
                    firstAxis = ia.getAxis();
                    lastIndAxProps = ia;
                } else
                    logger.warn("chartml contains more than one horizontal axes on a side. ignoring additional axis.");
            } else { // BAR
                // In the bar branch only the new dependent axis, which is horizontal, is
                // considered; the new plot's independent axis is not placed in any slot.
                if (depAxProps.isBottom() && da.isTop()) {
                    secondAxis = da.getAxis();
                    lastDepAxProps = da;
                } else if (depAxProps.isTop() && da.isBottom()) {
                    firstAxis = da.getAxis();
                    lastDepAxProps = da;
                } else
                    logger.warn("chartml contains more than one horizontal axes on a side. ignoring additional axis.");
            }
        }

        @Override
        public Axis getFirstAxis() {
            return firstAxis;
        }

        @Override
        public Axis getSecondAxis() {
            return secondAxis;
        }

        @Override
        public Axis getThirdAxis() {
            return thirdAxis;
        }

        @Override
        public Axis getFourthAxis() {
            return fourthAxis;
        }
    }

    /**
     * Slot order shared by both implementations: first is the horizontal axis at the bottom,
     * second the other horizontal axis, third the vertical axis on the left, fourth the other
     * vertical axis. Any slot may be null.
     */
    public interface XYAxisSet {

        /**
         * Called once for each qualifying plot after the first, with the same plotArea element
         * that was passed to the constructor.
         */
        void addAxes(XmlElement2 plotArea, XmlElement2 chartType);

        Axis getFirstAxis();

        Axis getSecondAxis();

        Axis getThirdAxis();

        Axis getFourthAxis();
    }

    /**
     * Reads through to the shared axis set on every call, so slots that addAxes fills after this
     * object is created are still returned.
     */
    public static class XYChartProps {

        private XYAxisSet axisSet;

        public XYChartProps(XYAxisSet axisSet) {
            this.axisSet = axisSet;
        }

        public Axis getFirstAxis() {
            return axisSet.getFirstAxis();
        }

        public Axis getSecondAxis() {
            return axisSet.getSecondAxis();
        }

        public Axis getThirdAxis() {
            return axisSet.getThirdAxis();
        }

        public Axis getFourthAxis() {
            return axisSet.getFourthAxis();
        }
    }

    /**
     * Carries no properties; GraphConfig uses a non-null instance only as a doughnut marker.
     */
    public static class DonutChartProps {
    }

    /**
     * One chart axis element, such as c:valAx, c:catAx or c:dateAx, parsed with its defaults
     * applied. Exactly one of the four side flags is true when axPos is "l", "r", "b" or "t".
     */
    public static class Axis {

        private XmlElement2 textPropertiesElement = null;
        private DefaultTextProperties textProperties;
        private Gridlines majorGridlines = null;
        private Gridlines minorGridlines = null;
        private String majorTickMark = null;
        private String minorTickMark = null;
        private String tickLabelPos = null;
        private boolean tickLabelsShown = false;
        private boolean lineHidden = false;
        private String deleteValue = null;
        private boolean deleted = false;
        private AxisTitle title = null;
        private NumberFormat numberFormat;
        private Double min;
        private Double max;
        private Double majorUnit;
        private Double minorUnit;
        private String majorTimeUnit;
        private String minorTimeUnit;
        private Integer tickLblSkip;
        private String crossBetween;
        private Double crossesAt;
        private boolean valueOrDateAxis;
        private boolean left = false;
        private boolean right = false;
        private boolean bottom = false;
        private boolean top = false;

        public Axis(XmlElement2 axis) {
            // getName gives the local element name here, the same form Graph compares with
            // "barChart", so only c:dateAx and c:valAx count as value or date axes.
            valueOrDateAxis = axis.getName().equals("dateAx") || axis.getName().equals("valAx");
            textPropertiesElement = (XmlElement2) axis.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:txPr");
            if (textPropertiesElement != null)
                textProperties = new DefaultTextProperties(textPropertiesElement);
            XmlElement2 el2 = (XmlElement2) axis.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:majorGridlines");
            if (el2 != null)
                majorGridlines = new Gridlines(el2);
            el2 = (XmlElement2) axis.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:minorGridlines");
            if (el2 != null)
                minorGridlines = new Gridlines(el2);
            el2 = (XmlElement2) axis.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:majorTickMark");
            // An absent c:majorTickMark is recorded as "cross", while an absent c:minorTickMark
            // leaves minorTickMark null.
            if (el2 == null)
                majorTickMark = "cross"; // default
            else
                majorTickMark = el2.readAttribute("val");
            el2 = (XmlElement2) axis.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:minorTickMark");
            if (el2 != null)
                minorTickMark = el2.readAttribute("val");
            // Labels count as shown for every value except "none".
            el2 = (XmlElement2) axis.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:tickLblPos");
            if (el2 != null)
                tickLabelPos = el2.readAttribute("val");
            // An absent c:tickLblPos leaves tickLabelPos null, which is not "none", so the labels
            // count as shown.
            tickLabelsShown = !"none".equals(tickLabelPos);

            XmlElement2 spPr = (XmlElement2) axis.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:spPr");
            // Without c:spPr the axis line counts as visible.
            if (spPr != null)
                lineHidden = ((XmlElement2) spPr.selectNodeWithNamespaces("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:ln/a:noFill")) != null;
            el2 = (XmlElement2) axis.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:delete");
            if (el2 != null) {
                deleteValue = el2.readAttribute("val");
                // The raw val is kept as well, so getDeleteValue can tell a missing c:delete
                // (null) from an explicit "0".
                deleted = "on".equals(deleteValue) || "1".equals(deleteValue) || "true".equals(deleteValue);
            }
            el2 = (XmlElement2) axis.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:title");
            if (el2 != null)
                title = new AxisTitle(el2);
            el2 = (XmlElement2) axis.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:numFmt");
            if (el2 != null)
                numberFormat = new NumberFormat(el2);
            el2 = (XmlElement2) axis.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:scaling/c:min");
            // new Double throws NumberFormatException for non-numeric text, and that exception
            // escapes the GraphConfig constructor. The same holds for the other numeric settings
            // below.
            if (el2 != null)
                min = new Double(el2.readAttribute("val"));
            el2 = (XmlElement2) axis.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:scaling/c:max");
            if (el2 != null)
                max = new Double(el2.readAttribute("val"));
            el2 = (XmlElement2) axis.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:majorUnit");
            if (el2 != null)
                majorUnit = new Double(el2.readAttribute("val"));
            el2 = (XmlElement2) axis.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:minorUnit");
            if (el2 != null)
                minorUnit = new Double(el2.readAttribute("val"));
            el2 = (XmlElement2) axis.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:majorTimeUnit");
            if (el2 != null)
                majorTimeUnit = el2.readAttribute("val");
            el2 = (XmlElement2) axis.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:minorTimeUnit");
            if (el2 != null)
                minorTimeUnit = el2.readAttribute("val");
            el2 = (XmlElement2) axis.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:tickLblSkip");
            if (el2 != null)
                tickLblSkip = new Integer(el2.readAttribute("val"));
            el2 = (XmlElement2) axis.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:crossBetween");
            if (el2 != null)
                crossBetween = el2.readAttribute("val");
            el2 = (XmlElement2) axis.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:crossesAt");
            if (el2 != null)
                crossesAt = new Double(Double.parseDouble(el2.readAttribute("val")));

            // Every Axis built in this file comes from an XPath that requires c:axPos, so this
            // element is present whenever these lookups run.
            el2 = (XmlElement2) axis.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:axPos");
            left = "l".equals(el2.readAttribute("val"));
            right = "r".equals(el2.readAttribute("val"));
            bottom = "b".equals(el2.readAttribute("val"));
            top = "t".equals(el2.readAttribute("val"));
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

        public boolean hasTickLabels() {
            return tickLabelsShown;
        }

        public boolean isLineHidden() {
            return lineHidden;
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
         * Counts only min, max and the two numeric units; time units and crossesAt do not make an
         * axis count as scaled.
         */
        public boolean hasScaling() {
            return hasMin() || hasMax() || hasMajorUnit() || hasMinorUnit();
        }

        public boolean hasMin() {
            return min != null;
        }

        public Double getMin() {
            return min;
        }

        public boolean hasMax() {
            return max != null;
        }

        public Double getMax() {
            return max;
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

        public boolean hasTickLblSkip() {
            return tickLblSkip != null;
        }

        public Integer getTickLblSkip() {
            return tickLblSkip;
        }

        public String getCrossBetween() {
            return crossBetween;
        }

        public boolean hasCrossesAt() {
            return crossesAt != null;
        }

        /**
         * Unboxes the stored Double, so it may only be called when hasCrossesAt is true; otherwise
         * it throws NullPointerException.
         */
        public double getCrossesAt() {
            return crossesAt;
        }

        public boolean isValueOrDateAxis() {
            return valueOrDateAxis;
        }

        public boolean isLeft() {
            return left;
        }

        public boolean isRight() {
            return right;
        }

        public boolean isBottom() {
            return bottom;
        }

        public boolean isTop() {
            return top;
        }
    }

    /**
     * Pie and doughnut settings, with defaults for angle, explosion and hole size, plus per-point
     * fill colours keyed by point index.
     */
    public static class PieGraphProps {

        private DataLabelProps dataLabels;
        private double firstSliceAngle;
        private int explosion;
        private double holeSize;
        private HashMap pointColors = new HashMap(); //<Integer, Integer>

        public PieGraphProps(XmlElement2 g) {
            // Data labels are read from a c:ser child of the plot. Graph, by contrast, reads the
            // plot-level c:dLbls directly under the plot element.
            XmlElement2 series = (XmlElement2) g.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:ser/c:dLbls");
            if (series != null)
                dataLabels = new DataLabelProps(series);
            series = (XmlElement2) g.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:firstSliceAng");
            if (series == null)
                firstSliceAngle = 0; // default
            else
                firstSliceAngle = Double.parseDouble(series.readAttribute("val"));
            series = (XmlElement2) g.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:ser/c:explosion");
            if (series == null)
                explosion = 0; // default
            else
                explosion = Integer.parseInt(series.readAttribute("val"));
            series = (XmlElement2) g.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:holeSize");
            if (series == null)
                holeSize = 50; // default
            else
                holeSize = Integer.parseInt(series.readAttribute("val"));
            // Points from every series go into one map. If two series style the same idx, the
            // later one in the node list overwrites the earlier entry.
            XmlNodeList ns = g.selectNodesWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:ser/c:dPt");
            if (ns != null) {
                for (Iterator it = ns.iterator(); it.hasNext();) {
                    XmlElement2 dPt = (XmlElement2) it.next();
                    series = (XmlElement2) dPt.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:spPr");
                    // Points without a solid RGB fill are skipped and get no entry. A styled point
                    // must carry c:idx, because its attribute is read without a null check.
                    if (series == null)
                        continue;
                    series = (XmlElement2) series.selectNodeWithNamespaces("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:solidFill/a:srgbClr");
                    if (series == null)
                        continue;
                    String color = series.readAttribute("val");
                    // The colour string is parsed as base-16 RGB; for example, "FF8000" becomes
                    // 16744448.
                    Integer c = new Integer(Integer.parseInt(color, 16));

                    series = (XmlElement2) dPt.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:idx");
                    Integer i = new Integer(Integer.parseInt(series.readAttribute("val")));
                    pointColors.put(i, c);
                }
            }
        }

        public HashMap getPointColors() {
            return pointColors;
        }

        public DataLabelProps getDataLabels() {
            return dataLabels;
        }

        public double getFirstSliceAngle() {
            return firstSliceAngle;
        }

        public int getExplosion() {
            return explosion;
        }

        public double getHoleSize() {
            return holeSize;
        }
    }

    /**
     * Only grouping is read; it defaults to "standard" when c:grouping is absent.
     */
    public static class AreaGraphProps {

        private String grouping;

        public AreaGraphProps(XmlElement2 g) {
            XmlElement2 el = (XmlElement2) g.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:grouping");
            if (el == null)
                grouping = "standard"; // default
            else
                grouping = el.readAttribute("val");
        }

        public String getGrouping() {
            return grouping;
        }
    }

    /**
     * Unlike AreaGraphProps, grouping here defaults to "clustered" when absent.
     */
    public static class LineGraphProps {

        private String grouping;

        public LineGraphProps(XmlElement2 g) {
            XmlElement2 el = (XmlElement2) g.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:grouping");
            if (el == null)
                grouping = "clustered"; // default
            else
                grouping = el.readAttribute("val");
        }

        public String getGrouping() {
            return grouping;
        }
    }

    public static class BarGraphProps {

        private String grouping;
        private String barDir;
        private int gapWidth;
        private int overlap;

        /**
         * c:barDir must exist, because it is read without a null check. Absent grouping, gapWidth
         * and overlap default to "clustered", 150 and 0.
         */
        public BarGraphProps(XmlElement2 g) {
            XmlElement2 el = (XmlElement2) g.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:grouping");
            if (el == null)
                grouping = "clustered"; // default
            else
                grouping = el.readAttribute("val");
            el = (XmlElement2) g.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:barDir");
            barDir = el.readAttribute("val");
            el = (XmlElement2) g.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:gapWidth");
            if (el == null)
                gapWidth = 150; // default
            else
                gapWidth = Integer.parseInt(el.readAttribute("val"));
            el = (XmlElement2) g.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:overlap");
            if (el == null)
                overlap = 0; // default
            else
                overlap = Integer.parseInt(el.readAttribute("val"));
        }

        public String getGrouping() {
            return grouping;
        }

        public String getBarDir() {
            return barDir;
        }

        public int getGapWidth() {
            return gapWidth;
        }

        public int getOverlap() {
            return overlap;
        }
    }

    /**
     * One plot in the plot area. Exactly one type-specific props object is filled when the element
     * name matches a known type, and all of them stay null for other plot types such as
     * scatterChart.
     */
    public static class Graph {

        private String chartType;
        private boolean varyColors = false;
        private BarGraphProps barProps;
        private LineGraphProps lineProps;
        private AreaGraphProps areaProps;
        private PieGraphProps pieProps;
        private DataLabelProps dataLabels;

        public Graph(XmlElement2 g) {
            // The local name, for example "barChart", not "c:barChart"; the comparisons below
            // depend on that form.
            chartType = g.getName();
            if ("barChart".equals(chartType))
                barProps = new BarGraphProps(g);
            else if ("lineChart".equals(chartType))
                lineProps = new LineGraphProps(g);
            else if ("areaChart".equals(chartType))
                areaProps = new AreaGraphProps(g);
            else if ("pieChart".equals(chartType) || "doughnutChart".equals(chartType))
                pieProps = new PieGraphProps(g);
            XmlElement2 vc = (XmlElement2) g.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:varyColors");
            if (vc != null) {
                String s = vc.readAttribute("val");
                // "1", "on" and "true" count as true; any other value, and an absent element,
                // leave varyColors false.
                varyColors = "1".equals(s) || "on".equals(s) || "true".equals(s);
            }
            XmlElement2 d = (XmlElement2) g.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:dLbls");
            if (d != null)
                dataLabels = new DataLabelProps(d);
        }

        public String getChartType() {
            return chartType;
        }

        public boolean isVaryColors() {
            return varyColors;
        }

        public DataLabelProps getDataLabels() {
            return dataLabels;
        }

        public BarGraphProps getBarProps() {
            return barProps;
        }

        public LineGraphProps getLineProps() {
            return lineProps;
        }

        public AreaGraphProps getAreaProps() {
            return areaProps;
        }

        public PieGraphProps getPieProps() {
            return pieProps;
        }
    }

    /**
     * Data label flags kept as Boolean, so that each one has three states: absent (null), false
     * and true.
     */
    public static class DataLabelProps {

        private String position;
        private Boolean showVal;
        private Boolean showPercent;
        private Boolean showCatName;
        private Boolean showSerName;
        private String separator;
        private Boolean delete;
        private DefaultTextProperties textProperties;

        public DataLabelProps(XmlElement2 dsl) {
            XmlElement2 el = (XmlElement2) dsl.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:showVal");
            if (el != null) {
                String c = el.readAttribute("val");
                // Each flag counts "1", "on" and "true" as true, and any other value present as
                // false. A val attribute must exist, since equals is called on it directly.
                showVal = new Boolean(c.equals("1") || c.equals("on") || c.equals("true"));
            }
            el = (XmlElement2) dsl.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:showPercent");
            if (el != null) {
                String c = el.readAttribute("val");
                showPercent = new Boolean(c.equals("1") || c.equals("on") || c.equals("true"));
            }
            el = (XmlElement2) dsl.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:showCatName");
            if (el != null) {
                String c = el.readAttribute("val");
                showCatName = new Boolean(c.equals("1") || c.equals("on") || c.equals("true"));
            }
            el = (XmlElement2) dsl.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:showSerName");
            if (el != null) {
                String c = el.readAttribute("val");
                showSerName = new Boolean(c.equals("1") || c.equals("on") || c.equals("true"));
            }
            el = (XmlElement2) dsl.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:delete");
            if (el != null) {
                String c = el.readAttribute("val");
                delete = new Boolean(c.equals("1") || c.equals("on") || c.equals("true"));
            }
            el = (XmlElement2) dsl.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:txPr");
            if (el != null)
                textProperties = new DefaultTextProperties(el);
            el = (XmlElement2) dsl.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:dLblPos");
            if (el != null)
                position = el.readAttribute("val");
            el = (XmlElement2) dsl.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:separator");
            // The separator is taken from the element's text content, not from a val attribute.
            if (el != null)
                separator = el.getText();
        }

        /**
         * Evaluates left to right and stops at the first true. Each flag it reaches must have been
         * present, because unboxing an absent flag throws NullPointerException; for example, a
         * missing c:showCatName throws at once.
         */
        public boolean hasAnyLabel() {
            return isShowCatName() || isShowPercent() || isShowSerName() || isShowVal();
        }

        public boolean hasShowVal() {
            return showVal != null;
        }

        /**
         * Like the other is-methods, this auto-unboxes, so check hasShowVal first.
         */
        public boolean isShowVal() {
            return showVal;
        }

        public boolean hasShowPercent() {
            return showPercent != null;
        }

        public boolean isShowPercent() {
            return showPercent;
        }

        public boolean hasShowCatName() {
            return showCatName != null;
        }

        public boolean isShowCatName() {
            return showCatName;
        }

        public boolean hasShowSerName() {
            return showSerName != null;
        }

        public boolean isShowSerName() {
            return showSerName;
        }

        public boolean hasDelete() {
            return delete != null;
        }

        public boolean isDelete() {
            return delete;
        }

        public boolean hasTextProperties() {
            return textProperties != null;
        }

        public DefaultTextProperties getTextProperties() {
            return textProperties;
        }

        public boolean isBestFit() {
            return "bestFit".equals(position);
        }

        public String getPosition() {
            return position;
        }

        public String getSeparator() {
            return separator;
        }
    }

    /**
     * Keeps only the rich-text body of an axis title. rich is null when the title text is not
     * given as c:tx/c:rich.
     */
    public static class AxisTitle {

        private XmlElement2 rich;

        public AxisTitle(XmlElement2 title) {
            rich = (XmlElement2) title.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:tx/c:rich");
        }

        public XmlElement2 getRich() {
            return rich;
        }
    }

    public static class ChartTitle {

        private XmlElement2 richText = null;
        private String overlay = null;
        private Double[] manualPosition;

        /**
         * overlay keeps the raw val and defaults to the string "off" when absent. A manual
         * position is recorded only when both xMode and yMode are "edge". In that case c:x and c:y
         * must exist, and index 0 holds x, index 1 holds y.
         */
        public ChartTitle(XmlElement2 title) {
            richText = (XmlElement2) title.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:tx/c:rich");
            XmlElement2 el2 = (XmlElement2) title.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:overlay");
            overlay = el2 == null ? "off" : el2.readAttribute("val");
            el2 = (XmlElement2) title.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:layout/c:manualLayout");
            if (el2 != null) {
                XmlElement2 xmode = (XmlElement2) el2.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:xMode[@val='edge']");
                XmlElement2 ymode = (XmlElement2) el2.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:yMode[@val='edge']");
                if (xmode != null && ymode != null) {
                    XmlElement2 xel = (XmlElement2) el2.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:x");
                    XmlElement2 yel = (XmlElement2) el2.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:y");
                    manualPosition = new Double[2];
                    manualPosition[0] = Double.valueOf(xel.readAttribute("val"));
                    manualPosition[1] = Double.valueOf(yel.readAttribute("val"));
                }
            }
        }

        public XmlElement2 getRichText() {
            return richText;
        }

        public String getOverlay() {
            return overlay;
        }

        public boolean hasManualPosition() {
            return manualPosition != null;
        }

        public Double[] getManualPosition() {
            return manualPosition;
        }
    }

    public static class Legend {

        private boolean overlay = false;
        private String position = null;
        private DefaultTextProperties textProperties;

        /**
         * c:legendPos must be present, because its val is read without a null check. overlay turns
         * true for "on", "1" or "true".
         */
        public Legend(XmlElement2 legend) {
            XmlElement2 el2 = (XmlElement2) legend.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:txPr");
            if (el2 != null)
                textProperties = new DefaultTextProperties(el2);
            el2 = (XmlElement2) legend.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:overlay");
            if (el2 != null) {
                String s3 = el2.readAttribute("val");
                overlay = "on".equals(s3) || "1".equals(s3) || "true".equals(s3);
            }
            el2 = (XmlElement2) legend.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:legendPos");
            position = el2.readAttribute("val");
        }

        public boolean isOverlay() {
            return overlay;
        }

        public String getPosition() {
            return position;
        }

        public DefaultTextProperties getTextProperties() {
            return textProperties;
        }
    }

    public static class DefaultTextProperties {

        private String rotation = null;
        private String size = null;
        private String typeface = null;

        /**
         * a:bodyPr must be present, because hasAttribute is called on it directly. Rotation and
         * size are kept as the raw attribute strings. Only the first paragraph's default run
         * properties are read, and the typeface comes from a:latin, falling back to a:cs only when
         * a:latin is absent.
         */
        public DefaultTextProperties(XmlElement2 txPr) {
            XmlElement2 el2;

            el2 = (XmlElement2) txPr.selectNodeWithNamespaces("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:bodyPr");
            if (el2.hasAttribute("rot"))
                rotation = el2.readAttribute("rot");

            el2 = (XmlElement2) txPr.selectNodeWithNamespaces("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:p");
            if (el2 != null) {
                el2 = (XmlElement2) el2.selectNodeWithNamespaces("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:pPr");
                if (el2 != null) {
                    el2 = (XmlElement2) el2.selectNodeWithNamespaces("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:defRPr");
                    if (el2 != null) {
                        if (el2.hasAttribute("sz"))
                            size = el2.readAttribute("sz");

                        XmlElement2 el3 = (XmlElement2) el2.selectNodeWithNamespaces("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:latin");
                        if (el3 != null)
                            typeface = el3.readAttribute("typeface");
                        else {
                            el3 = (XmlElement2) el2.selectNodeWithNamespaces("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:cs");
                            if (el3 != null)
                                typeface = el3.readAttribute("typeface");
                        }
                    }
                }
            }
        }

        public String getRotation() {
            return rotation;
        }

        public String getSize() {
            return size;
        }

        public String getTypeface() {
            return typeface;
        }
    }
}
