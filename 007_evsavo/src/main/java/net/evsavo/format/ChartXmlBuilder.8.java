package net.evsavo.format;
import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.evsavo.env.Diagnostics;
import net.evsavo.env.xml.XmlDocument;
import net.evsavo.env.xml.XmlElement2;
import net.evsavo.env.xml.XmlNode;
import net.evsavo.tags.BaseTag;

/**
 * Utility class for creating / modifying chart XML.
 */
public class ChartXmlBuilder {

    public static final String CHART_NAMESPACE = "http://schemas.openxmlformats.org/drawingml/2006/chart";
    public static final String CHART_DRAWING_NS = "http://schemas.openxmlformats.org/drawingml/2006/chartDrawing";
    public static final String WORDPROCESSING_DRAWING_NS = "http://schemas.openxmlformats.org/drawingml/2006/wordprocessingDrawing";
    public static final String FORMULA_XPATH = "//c:f";
    public static final String CAT_AX = "catAx";
    public static final String LEADER_LINES_TOKEN = "l";

    private static Map DATA_LABEL_POSITIONS;
    private static Map GROUPING_SUBTYPES;
    private static Map SHAPE_SUBTYPES;

    /**
     * Pairs a chart element name and its subtype element with the map from tag subtypes to chart
     * subtypes. Nothing changes it after construction.
     */
    private static class ChartTypeMapping {

        private String chartElement;

        private String subtypeElement;

        private Map subtypeMap;

        private ChartTypeMapping(String chartmlElement, String chartmlSubtypeElement, Map chartTagToChartmlSubtypeMap) {
            this.chartElement = chartmlElement;
            this.subtypeElement = chartmlSubtypeElement;
            this.subtypeMap = chartTagToChartmlSubtypeMap;
        }

        public String getChartElement() {
            return chartElement;
        }

        public String getSubtypeElement() {
            return subtypeElement;
        }

        public Map getSubtypeMap() {
            return subtypeMap;
        }
    }

    private abstract static class AxisSetFactory {
        private static HashMap factories;
        static {
            factories = new HashMap();
            // Area, bar and line charts share one factory instance, and scatter and bubble charts
            // share another.
            CategoryAxisSetFactory xyCatAxisSetFactory = new CategoryAxisSetFactory();
            factories.put("areaChart", xyCatAxisSetFactory);
            factories.put("barChart", xyCatAxisSetFactory);
            factories.put("lineChart", xyCatAxisSetFactory);
            ScatterAxisSetFactory scatterAxisSetFactory = new ScatterAxisSetFactory();
            factories.put("scatterChart", scatterAxisSetFactory);
            factories.put("bubbleChart", scatterAxisSetFactory);
        }

        /**
         * Returns null for chart types without a registered factory. Every call builds a new
         * AxisSet.
         */
        public static AxisSet forGraphType(String graphMainType) {
            if (!factories.containsKey(graphMainType)) {
                return null;
            }

            return ((AxisSetFactory) factories.get(graphMainType)).createAxisSet();
        }

        protected abstract AxisSet createAxisSet();
    }

    private abstract static class AxisSet {

        private boolean enabled;

        public abstract void applySeries(XmlElement2 plotArea, XmlElement2 chartElement, List seriesList);
        public abstract void applyBranch(AxisSet newChildSeriesSet, List seriesList);
        public abstract void appendAxes(XmlElement2 plotArea, XmlElement2 chartElement);

        public void setEnabled(boolean isEnabled) {
            this.enabled = isEnabled;
        }

        public boolean isEnabled() {
            return enabled;
        }
    }

    /**
     * The constructor is private, so only ChartXmlBuilder creates these. Fields are never
     * reassigned.
     */
    public static class ExistingChart {
        private int index;
        private String name;
        private XmlElement2 element;

        private ExistingChart(int index, String name, XmlElement2 element) {
            this.index = index;
            this.name = name;
            this.element = element;
        }

        public int getIndex() {
            return index;
        }

        public String getName() {
            return name;
        }

        public XmlElement2 getElement() {
            return element;
        }
    }

    /**
     * Charts without c:barDir, such as line or pie, are neither column nor horizontal bar charts.
     */
    public static boolean isColumnChart(XmlElement2 chartElement) {
        String dir = getChartAttribute(chartElement, "./c:barDir", "val");
        if (dir != null && dir.equals("col"))
            return true;
        return false;
    }

    public static boolean isHorizontalBar(XmlElement2 chartElement) {
        String dir = getChartAttribute(chartElement, "./c:barDir", "val");
        if (dir != null && dir.equals("bar"))
            return true;
        return false;
    }

    /**
     * A missing grouping, or one not in GROUPING_SUBTYPES, falls back to "standard".
     */
    public static String getGroupingSubtype(XmlElement2 chartElement) {
        String grouping = getChartAttribute(chartElement, "./c:grouping", "val");
        if (grouping == null)
            return "standard";

        String subType = (String) GROUPING_SUBTYPES.get(grouping);
        if (subType == null || subType.length() < 0) {
            Diagnostics.trace();
            return "standard";
        }

        return subType;
    }

    /**
     * Null when c:shape is absent or its value is not in SHAPE_SUBTYPES.
     */
    public static String getShapeSubtype(XmlElement2 chartElement) {
        String shape = getChartAttribute(chartElement, "./c:shape", "val");
        if (shape == null)
            return null;

        shape = (String) SHAPE_SUBTYPES.get(shape);
        if (shape == null || shape.length() < 0)
            return null;

        return shape;
    }

    /**
     * Null stands for "not set" and covers three cases: no matching node, no such attribute, or an
     * empty value. The xpath runs relative to element, with prefix "c" bound to CHART_NAMESPACE.
     */
    public static String getChartAttribute(XmlElement2 element, String xpath, String attr) {
        XmlElement2 element2 = (XmlElement2) element.selectSingleNode("c", CHART_NAMESPACE, xpath);
        if (element2 == null || !element2.hasAttribute(attr)) { return null; }
        String val = element2.getAttribute(attr);
        if (val == null || val.length() == 0) { return null; }
        return val;
    }

    /**
     * Builds a "key:value;" spec from the chart's data label settings. Returns an empty string
     * when neither a format nor any shown label part is found.
     */
    private static String buildDataLabelSpec(XmlElement2 chartElement) {
        StringBuffer buf = new StringBuffer();

        // Series-level number format wins over the chart-level one. An empty formatCode counts as
        // not set.
        String format = getChartAttribute(chartElement, "./c:ser/c:dLbls/c:numFmt", "formatCode");
        if (format == null || format.length() == 0)
            format = getChartAttribute(chartElement, "./c:dLbls/c:numFmt", "formatCode");
        if (format != null) {
            // ';' ends each entry of the spec and ':' splits key from value, so both are swapped
            // out of the format code. "0.0;-0.0" is stored as "format:0.0~-0.0;".
            format = format.replace(';', '~');
            format = format.replace(':', '^');
            buf.append("format:").append(format).append(';');
        }

        XmlNode el = chartElement.selectSingleNode("c", CHART_NAMESPACE, "./c:ser/c:dLbls/c:separator");
        String separator = (el != null ? el.getText() : null);
        // no separator on the series labels, try the chart-level labels
        if (separator == null || separator.length() == 0) {
            el = chartElement.selectSingleNode("c", CHART_NAMESPACE, "./c:dLbls/c:separator");
            separator = (el != null ? el.getText() : null);
        }
        // no separator anywhere, use the default
        if (separator == null || separator.length() == 0)
            separator = "\n";

        StringBuffer text = new StringBuffer();
        // Tokens always come out in this fixed order (S, L, C, V, %, B, leader lines), whatever
        // order the flags have in the XML.
        String str = getDataLabelValue(chartElement, "c:showSerName", null);
        if (str != null && parseBoolean(str, true))
            text.append("{S}").append(separator);
        str = getDataLabelValue(chartElement, "c:showLegendKey", null);
        if (str != null && parseBoolean(str, true))
            text.append("{L}").append(separator);
        str = getDataLabelValue(chartElement, "c:showCatName", null);
        if (str != null && parseBoolean(str, true))
            text.append("{C}").append(separator);
        str = getDataLabelValue(chartElement, "c:showVal", null);
        if (str != null && parseBoolean(str, true))
            text.append("{V}").append(separator);
        str = getDataLabelValue(chartElement, "c:showPercent", null);
        if (str != null && parseBoolean(str, true))
            text.append("{%}").append(separator);
        str = getDataLabelValue(chartElement, "c:showBubbleSize", null);
        if (str != null && parseBoolean(str, true))
            text.append("{B}").append(separator);
        str = getDataLabelValue(chartElement, "c:showLeaderLines", null);
        if (str != null && parseBoolean(str, true))
            text.append("{").append(LEADER_LINES_TOKEN).append("}").append(separator);

        if (text.length() > 0) {
            // Removes the trailing separator. With showVal and showPercent on and separator ", ",
            // "{V}, {%}, " becomes "{V}, {%}".
            text.delete(text.length() - separator.length(), text.length());
            buf.append("text:").append(text).append(';');
        }

        return buf.toString();
    }

    /**
     * Without any shown label part the result is "label:none;". A missing c:dLblPos gives defPos
     * as is, not through DATA_LABEL_POSITIONS. A value the map lacks throws.
     */
    private static String getLabelPosition(XmlElement2 parentElement, String defPos) {
        if (!hasDataLabelFlags(parentElement))
            return "label:none;";

        String val = getDataLabelValue(parentElement, "c:dLblPos", null);
        if (val == null)
            return "label:" + defPos + ';';

        if (DATA_LABEL_POSITIONS.containsKey(val))
            return "label:" + DATA_LABEL_POSITIONS.get(val) + ';';

        throw new RuntimeException("unknown c:dLblPos val=" + val);
    }

    // any "show" elements cause labels to be displayed
    private static boolean hasDataLabelFlags(XmlElement2 parentElement) {
            // Chart-level dLbls are checked before series-level ones, and only val=1 matches.
            // showLeaderLines is not among the flags, so leader lines alone do not turn labels on.
            XmlNode el = parentElement.selectSingleNode("c", CHART_NAMESPACE, "./c:dLbls/c:showSerName[@val=1]");
            if (el == null)
                el = parentElement.selectSingleNode("c", CHART_NAMESPACE, "./c:dLbls/c:showLegendKey[@val=1]");
            if (el == null)
                el = parentElement.selectSingleNode("c", CHART_NAMESPACE, "./c:dLbls/c:showCatName[@val=1]");
            if (el == null)
                el = parentElement.selectSingleNode("c", CHART_NAMESPACE, "./c:dLbls/c:showVal[@val=1]");
            if (el == null)
                el = parentElement.selectSingleNode("c", CHART_NAMESPACE, "./c:dLbls/c:showPercent[@val=1]");
            if (el == null)
                el = parentElement.selectSingleNode("c", CHART_NAMESPACE, "./c:dLbls/c:showBubbleSize[@val=1]");
        if (el == null) {
            el = parentElement.selectSingleNode("c", CHART_NAMESPACE, "./c:ser/c:dLbls/c:showSerName[@val=1]");
            if (el == null)
                el = parentElement.selectSingleNode("c", CHART_NAMESPACE, "./c:ser/c:dLbls/c:showLegendKey[@val=1]");
            if (el == null)
                el = parentElement.selectSingleNode("c", CHART_NAMESPACE, "./c:ser/c:dLbls/c:showCatName[@val=1]");
            if (el == null)
                el = parentElement.selectSingleNode("c", CHART_NAMESPACE, "./c:ser/c:dLbls/c:showVal[@val=1]");
            if (el == null)
                el = parentElement.selectSingleNode("c", CHART_NAMESPACE, "./c:ser/c:dLbls/c:showPercent[@val=1]");
            if (el == null)
                el = parentElement.selectSingleNode("c", CHART_NAMESPACE, "./c:ser/c:dLbls/c:showBubbleSize[@val=1]");
        }
        if (el == null)
            return false;

        return true;
    }

    /**
     * Any existing description on the first wp:docPr is removed. A null tag leaves it removed
     * rather than kept.
     */
    public static String replaceDrawingDescription(String drawingElementXml, BaseTag tag) {
        // On any exception the input string is returned unchanged.
        try {
            // The bytes are encoded as UTF-8 so the parser sees the same characters as the string.
            XmlDocument doc = XmlDocument.parse(new ByteArrayInputStream(drawingElementXml.getBytes("UTF8")));
            XmlElement2 element = (XmlElement2) doc.selectSingleNode("wp", WORDPROCESSING_DRAWING_NS, "//wp:docPr");
            if (element != null) {

                String attr = element.getAttribute("descr");
                if (attr != null && attr.length() > 0)
                    element.removeAttribute("descr");

                if (tag != null) {
                    Diagnostics.trace();

                    element.setAttribute("descr", tag.toText());
                }
            }
            return doc.toXmlString(false);
        } catch (Exception e) {}
        return drawingElementXml;
    }

    private static class ChartSpec {
        String[] prevElements;
        String seriesName;
        String[] axisData;
        String[] postElements;

        ChartSpec(String[] prevDataElements, String series, String[] axisData, String[] postDataElements) {
            this.prevElements = prevDataElements;
            this.seriesName = series;
            this.axisData = axisData;
            this.postElements = postDataElements;
        }
    }
}
