package net.evsavo.format;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import net.evsavo.document.DocHeader;
import net.evsavo.env.Diagnostics;
import net.evsavo.env.xml.TinyException;
import net.evsavo.env.xml.XmlDocument;
import net.evsavo.env.xml.XmlElement2;
import net.evsavo.env.xml.XmlNodeList;
import net.evsavo.format.chartml.ChartTypeConverter;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.ChartTag;
import net.evsavo.tags.TagException;

/**
 * convert chart xml into chart tags.
 *
 */
public class ChartXmlBuilder {
    public static final String CHART_NAMESPACE = "http://schemas.openxmlformats.org/drawingml/2006/chart";

    /**
     * The "c" prefix here must be bound to CHART_NAMESPACE when the path is evaluated.
     */
    public static final String FORMULA_XPATH = "//c:f";

    public static final String CAT_AX = "catAx";

    public static final String POS_LEFT = "l";

    private static final String A_NAMESPACE = "http://schemas.openxmlformats.org/drawingml/2006/main";

    private static String currentMarkupNamespace;

    private static Map legendPosNames;

    private static Map radarStyleNames;

    private static Map defaultLabelPositions;

    private static class ChartInfo {
        private XmlElement2 elementChart;
        private List<ChartSeries> series;
        private int count;

        private ChartInfo(XmlElement2 elementChart) {
            this.elementChart = elementChart;
            series = new ArrayList<>();
        }
    }

    /**
     * creates the axis set for a graph main type.
     */
    private abstract static class AxisSetFactory {
        /**
         * Maps a group's local name to the factory for its axes. Area, bar and line groups share
         * one category-axis factory; scatter and bubble share another.
         */
        private static HashMap factories = new HashMap<>();

        static {
            XyCatAxisSetFactory xyCatAxisSetFactory = new XyCatAxisSetFactory();
            factories.put("areaChart", xyCatAxisSetFactory);
            factories.put("barChart", xyCatAxisSetFactory);
            factories.put("lineChart", xyCatAxisSetFactory);
            ScatterAxisSetFactory scatterAxisSetFactory = new ScatterAxisSetFactory();
            factories.put("scatterChart", scatterAxisSetFactory);
            factories.put("bubbleChart", scatterAxisSetFactory);
        }

        /**
         * Returns null for group types with no registered factory, such as pie charts.
         */
        public static AxisSet forType(String graphMainType) {
            if (!factories.containsKey(graphMainType)) {
                return null;
            }
            return ((AxisSetFactory) factories.get(graphMainType)).create();
        }

        protected abstract AxisSet create();
    }

    private static class SeriesXmlParts {
        String[] prevDataElements;
        String series;
        String[] axisData;
        String[] postDataElements;

        SeriesXmlParts(String[] prevDataElements, String series, String[] axisData, String[] postDataElements) {
            this.prevDataElements = prevDataElements;
            this.series = series;
            this.axisData = axisData;
            this.postDataElements = postDataElements;
        }
    }

    public static class NamedElement {
        private int index;
        private String name;
        private XmlElement2 element;

        private NamedElement(int index, String name, XmlElement2 element) {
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
    * convert xml for a chart into a chart tag.
    */
    public static ChartTag convertChart(DocHeader hdr, ChartTag tag, String xmlChart) throws TinyException, UnsupportedEncodingException, TagException {
        // Every attribute below is written to the duplicate, not to the argument, so callers must
        // use the returned tag.
        tag = tag.duplicate(1, 0);

        // The chart xml is parsed from its UTF-8 bytes. The "UTF8" charset name is why
        // UnsupportedEncodingException is declared.
        XmlDocument doc = XmlDocument.load(new ByteArrayInputStream(xmlChart.getBytes("UTF8")));

        // The style comes from c:style, or else from the c:style under the markup-compatibility
        // fallback. Without either, no style attribute is stored.
        XmlElement2 element = (XmlElement2) doc.selectSingleNode("c", CHART_NAMESPACE, "/c:chartSpace/c:style");
        if ((element != null) && element.hasAttribute("val")) {
            // template chart tag for a short description of the different ECMA-376 style attributes.
            tag.getAttributes().put("style", element.getAttribute("val"));
	    }
        else {
            element = (XmlElement2) doc.selectSingleNode("c", CHART_NAMESPACE, "/c:chartSpace");
            // currentMarkupNamespace is the namespace bound to the "mc" prefix for this lookup.
            element = (XmlElement2) element.selectSingleNode("mc", currentMarkupNamespace, "./mc:AlternateContent/mc:Fallback");
            if (element != null) {
                element = (XmlElement2) element.selectSingleNode("c", CHART_NAMESPACE, "./c:style");
                if ((element != null) && element.hasAttribute("val")) {
                    // template chart tag for a short description of the different ECMA-376 style attributes.
                    tag.getAttributes().put("style", element.getAttribute("val"));
                }
            }
        }

        // An empty extracted title is not stored. The title format is read only from c:rich.
        element = (XmlElement2) doc.selectSingleNode("c", CHART_NAMESPACE, "/c:chartSpace/c:chart/c:title/c:tx");
        if (element != null) {
            String title = extractText(element);
            if (title.length() > 0)
                tag.getAttributes().put("chart-title", title);

            element = (XmlElement2) element.selectSingleNode("c", CHART_NAMESPACE, "./c:rich");
            if (element != null) {
                String titleFormat = textFormat(hdr, element);
                if ((titleFormat != null) && (titleFormat.length() > 0))
                    tag.getAttributes().put("format-title", titleFormat);
            }
        }
        else if (doc.selectSingleNode("c", CHART_NAMESPACE, "/c:chartSpace/c:chart/c:title") != null){

            // the title has no text of its own: use a default, or the name of the only series.
            XmlNodeList list = doc.selectNodes("c", CHART_NAMESPACE, "/c:chartSpace/c:chart/c:plotArea/*/c:ser/c:tx/c:v");
            // A title with no c:tx of its own gets "Chart Title" when no series has a name, or the
            // series name when there is exactly one. With two or more, no chart-title is stored.
            if (list.getLength() == 0) {
                tag.getAttributes().put("chart-title", "Chart Title");
            }
            else if (list.getLength() == 1) {
                element = (XmlElement2) list.iterator().next();
                tag.getAttributes().put("chart-title", element.getText());
            }
        }

        // Collects "key:value;" entries for layout-chart, e.g. "title:above;legend:none;" for a
        // chart with a title and no legend position.
        StringBuffer layout = new StringBuffer();

        element = (XmlElement2) doc.selectSingleNode("c", CHART_NAMESPACE, "/c:chartSpace/c:chart/c:title");
        if (element == null) {
            layout.append("title:none;");
        }
        else {
            // template chart tag to indicate the position of the title.
            XmlElement2 elemOverlay = (XmlElement2) element.selectSingleNode("c", CHART_NAMESPACE, "./c:overlay");
            // A missing c:overlay means the title sits above the plot. An overlay whose val is
            // missing or empty counts as true through parseBoolean's default, giving
            // "title:centered;".
            boolean isOverlay = false;
            if (elemOverlay != null)
                isOverlay = parseBoolean(elemOverlay.getAttribute("val"), true);
            if (isOverlay)
                layout.append("title:centered;");
            else
                layout.append("title:above;");
        }

        element = (XmlElement2) doc.selectSingleNode("c", CHART_NAMESPACE, "/c:chartSpace/c:chart/c:legend/c:legendPos");
        // The legend format is read only when c:legendPos has a val. A c:legend without one is
        // laid out as "legend:none;". A position not found in legendPosNames adds no legend entry,
        // but its text format is still read.
        if (element != null && element.hasAttribute("val")) {
            String val = element.getAttribute("val");
            if (legendPosNames.containsKey(val))
                layout.append("legend:").append(legendPosNames.get(val)).append(';');

            element = (XmlElement2) doc.selectSingleNode("c", CHART_NAMESPACE, "/c:chartSpace/c:chart/c:legend/c:txPr");
            if (element != null) {
                // template chart tag to manually configure the text position and color of the chart's legend.
                String legendFormat = textFormat(hdr, element);
                if ((legendFormat != null) && (legendFormat.length() > 0))
                    tag.getAttributes().put("format-legend", legendFormat);
            }
        }
        else {
            // template chart tag to control the visibility of the chart's legend.
            layout.append("legend:none;");
        }

        // With no chart-space c:spPr, a black line of width 15 is used as the background.
        element = (XmlElement2) doc.selectSingleNode("c", CHART_NAMESPACE, "/c:chartSpace/c:spPr");
        if (element != null) {
            // template chart format tag to manually configure the type and color of the chart's background.
            String backgroundFormat = shapeFormat(hdr, element);
            if ((backgroundFormat != null) && (backgroundFormat.length() > 0))
                tag.getAttributes().put("format-background", backgroundFormat);
        }
        else {
            // hard coded default.
            tag.getAttributes().put("format-background", "line-color:0x000000;line-width:15;");
        }

        element = (XmlElement2) doc.selectSingleNode("c", CHART_NAMESPACE, "/c:chartSpace/c:chart/c:plotArea/c:spPr");
        if (element != null) {
            // Unlike the floor and wall below, a noFill plot area still has its shape format built
            // and stored as format-plot.
            if (element.selectSingleNode("a", A_NAMESPACE, "./a:noFill") != null) {

                // template chart tag to set the visibility of the plot area.
                // Used in conjunction with 'format-plot' attribute
                layout.append("plot-area:hide;");
            }

            // template chart tag to manually configure thw type and color of the chart's plot area.
            String plotFormat = shapeFormat(hdr, element);
            if ((plotFormat != null) && (plotFormat.length() > 0)) {
                tag.getAttributes().put("format-plot", plotFormat);
            }
        }

        element = (XmlElement2) doc.selectSingleNode("c", CHART_NAMESPACE, "/c:chartSpace/c:chart/c:floor/c:spPr");
        // For the floor and wall, noFill produces only the hide entry. The shape format is built
        // only when the element is filled.
        if (element != null) {
            if (element.selectSingleNode("a", A_NAMESPACE, "./a:noFill") != null) {
                // template chart tag to set the visibility of the floor of a 3d chart
                // Used in conjunction with 'format-floor' attribute.
                layout.append("chart-floor:hide;");
            }
            else {
                // template chart tag to manually configure the floor of a 3d chart
                // Used in conjunction with 'chart-floor' attribute.
                String fmt = shapeFormat(hdr, element);
                if ((fmt != null) && (fmt.length() > 0))
                    tag.getAttributes().put("format-floor", fmt);
            }
        }
        Diagnostics.check(layout.toString().indexOf("chart-floor") != -1);

        element = (XmlElement2) doc.selectSingleNode("c", CHART_NAMESPACE, "/c:chartSpace/c:chart/c:backWall/c:spPr");
        if (element != null) {
            if (element.selectSingleNode("a", A_NAMESPACE, "./a:noFill") != null) {

                // template chart tag to set the visibility of the wall of a 3d chart
                // Used in conjunction with 'format-wall' attribute
                layout.append("chart-wall:hide;");
            }
            else {
                // template chart tag to manually configure the wall of a 3d chart.
                // Used in conjunction with 'chart-wall' attribute.
                String fmt = shapeFormat(hdr, element);
                if ((fmt != null) && (fmt.length() > 0))
                    tag.getAttributes().put("format-wall", fmt);
            }
        }
        Diagnostics.check(layout.toString().indexOf("chart-wall") != -1);

        if (layout.length() > 0)
            tag.getAttributes().put("layout-chart", layout.toString());

        // axis formats: 0 = bottom, 1 = left, 2 = right
        element = (XmlElement2) doc.selectSingleNode("c", CHART_NAMESPACE, "/c:chartSpace/c:chart/c:plotArea/*[(name() = 'c:catAx' or name() = 'c:dateAx' or name() = 'c:valAx') and (./c:axPos/@val ='b')]");
        if (element != null)
            applyAxisFormat(hdr, tag, element, 0);
        element = (XmlElement2) doc.selectSingleNode("c", CHART_NAMESPACE, "/c:chartSpace/c:chart/c:plotArea/*[(name() = 'c:catAx' or name() = 'c:dateAx' or name() = 'c:valAx') and (./c:axPos/@val ='l')]");
        if (element != null)
            applyAxisFormat(hdr, tag, element, 1);
        element = (XmlElement2) doc.selectSingleNode("c", CHART_NAMESPACE, "/c:chartSpace/c:chart/c:plotArea/*[(name() = 'c:catAx' or name() = 'c:dateAx' or name() = 'c:valAx') and (./c:axPos/@val ='r')]");
        if (element != null)
            applyAxisFormat(hdr, tag, element, 2);

        // Each plotArea child whose name contains "Chart" is one graph group. indexGraph numbers
        // them in document order and becomes the {0} in every graph{0}-* key.
        XmlNodeList chartList = doc.selectNodes("c", CHART_NAMESPACE, "/c:chartSpace/c:chart/c:plotArea/*[contains(name(), 'Chart')]");
        int indexGraph = 0;
        for (Iterator chartIter = chartList.iterator(); chartIter.hasNext(); ) {
            XmlElement2 chartElement = (XmlElement2) chartIter.next();

            // Data-label settings are taken from the first series of the group only.
            element = (XmlElement2) chartElement.selectSingleNode("c", CHART_NAMESPACE, "./c:ser");
            if (element != null) {
                // The default label position is looked up by the group's local name, e.g.
                // "barChart".
                String defPosition = (String) defaultLabelPositions.get(chartElement.getLocalName());
                String dataLabelPos = getLabelPosition(chartElement, defPosition);
                String dataLabelFormat = buildDataLabelSpec(chartElement);

                // does the series have the flag enabled?
                if (!hasDataLabelFlags(element)) {
                    // no, get from the group
                    if (dataLabelPos.length() != 0)
                        tag.getAttributes().put(BaseTag.indexProperty("graph{0}-data-label-option", indexGraph), dataLabelPos);
                }
                else {
                    // yes, get from the series
                    String str = getLabelPosition(element, defPosition);
                    // A position on the series wins. The group position is the fallback when the
                    // series has label flags but no position.
                    if (str.length() != 0) {
                        tag.getAttributes().put(BaseTag.indexProperty("graph{0}-data-label-option", indexGraph), str);
                    }
                    else if (dataLabelPos.length() != 0) {
                        // bug where no ser flag is included. So use the group.
                        tag.getAttributes().put(BaseTag.indexProperty("graph{0}-data-label-option", indexGraph), dataLabelPos);
                    }
                }

                // A number format on the series wins over the group-level spec.
                String str = buildDataLabelSpec(element);
                if (str.length() != 0)
                    tag.getAttributes().put(BaseTag.indexProperty("graph{0}-data-label-number", indexGraph), str);
                else if ((dataLabelFormat != null) && (dataLabelFormat.length() > 0))
                    tag.getAttributes().put(BaseTag.indexProperty("graph{0}-data-label-number", indexGraph), dataLabelFormat);
                // template chart tag to manually configure the text position and color of the series data labels.
                element = (XmlElement2) chartElement.selectSingleNode("c", CHART_NAMESPACE, "./c:ser/c:dLbls/c:txPr");
                if (element != null) {
                    String legendFormat = textFormat(hdr, element);
                    if ((legendFormat != null) && (legendFormat.length() > 0))
                        tag.getAttributes().put(BaseTag.indexProperty("format-graph{0}-data-label", indexGraph), legendFormat);
                }
                else {
                    element = (XmlElement2) chartElement.selectSingleNode("c", CHART_NAMESPACE, "./c:dLbls/c:txPr");
                    // template chart tag to manually configure the text position and color of the chart's series data labels.
                    if (element != null) {
                        Diagnostics.trap();
                        String legendFormat = textFormat(hdr, element);
                        if ((legendFormat != null) && (legendFormat.length() > 0))
                            tag.getAttributes().put(BaseTag.indexProperty("format-graph{0}-data-label", indexGraph), legendFormat);
                    }
                }
            }

            // Per-series formats go to format-column{0}. When a series has no c:spPr of its own,
            // the per-data-point c:dPt/c:spPr entries are used instead, each taking its own index.
            XmlNodeList list = chartElement.selectNodes("c", CHART_NAMESPACE, "./c:ser");
            int seriesIndex = 0;
            for (Iterator it = list.iterator(); it.hasNext(); ) {
                XmlElement2 seriesElement = (XmlElement2) it.next();

                // template chart tag to specify the color and font for the series.
                XmlNodeList listProps = seriesElement.selectNodes("c", CHART_NAMESPACE, "./c:spPr");
                // c:spPr directly on the series is preferred. The data-point form is tried only
                // when there is none.
                if ((listProps == null) || (listProps.getLength() == 0))
                    // try partial based color (used by graphs like scatter)
                    listProps = seriesElement.selectNodes("c", CHART_NAMESPACE, "./c:dPt/c:spPr");
                if ((listProps != null) && (listProps.getLength() > 0)) {
                    for (Iterator itProps = listProps.iterator(); itProps.hasNext(); ) {
                        element = (XmlElement2) itProps.next();
                        String seriesFormat = shapeFormat(hdr, element);
                        if ((seriesFormat != null) && (seriesFormat.length() > 0)) {
                            tag.getAttributes().put(ChartTag.indexProperty("format-column{0}", seriesIndex++), seriesFormat);
                        }
                    }
                }
                seriesIndex++;
            }

            StringBuffer format = new StringBuffer();

            // template chart tag to specify the space between different sets of category in the chart.
            element = (XmlElement2) chartElement.selectSingleNode("c", CHART_NAMESPACE, "./c:gapWidth");
            // Values such as gap-width and series-overlap are copied through as written in the
            // xml.
            if ((element != null) && element.hasAttribute("val"))
                format.append("gap-width:").append(element.getAttribute("val")).append(';');

            // template chart tag specify row of overlapping the columns for the different series of
            // each category in the chart.
            element = (XmlElement2) chartElement.selectSingleNode("c", CHART_NAMESPACE, "./c:overlap");
            if ((element != null) && element.hasAttribute("val"))
                format.append("series-overlap:").append(element.getAttribute("val")).append(';');

            if (format.length() > 0)
                tag.getAttributes().put(ChartTag.indexProperty("format-graph{0}", indexGraph), format.toString());

            // specify what axis (left or right) the current chart group should be plotted on. left is default.
            if (!chartElement.getLocalName().equals(CAT_AX)  &&  !chartElement.getLocalName().equals("dateAx")  &&  !chartElement.getLocalName().equals("valAx")) {
                // Only the first axis id that resolves to a left or right axis decides. A left
                // axis removes any graph{0}-axis key, since left is the default. A right axis
                // stores "right". Ids that match neither are passed over. The id is spliced into
                // the XPath unquoted, so it is compared as a number.
                list = chartElement.selectNodes("c", CHART_NAMESPACE, "./c:axId");
                for (Iterator it = list.iterator(); it.hasNext(); ) {
                    String id = ((XmlElement2) it.next()).getAttribute("val");
                    element = (XmlElement2) doc.selectSingleNode("c", CHART_NAMESPACE, "/c:chartSpace/c:chart/c:plotArea/*[(name() = 'c:catAx' or name() = 'c:dateAx' or name() = 'c:valAx') and (./c:axId/@val =" + id + ") and (./c:axPos/@val ='l')]");
                    String key = BaseTag.indexProperty("graph{0}-axis", indexGraph);
                    if (element != null) {
                        if (tag.containsAttribute(key))
                            tag.getAttributes().remove(key);
                        break;
                    }
                    element = (XmlElement2) doc.selectSingleNode("c", CHART_NAMESPACE, "/c:chartSpace/c:chart/c:plotArea/*[(name() = 'c:catAx' or name() = 'c:dateAx' or name() = 'c:valAx') and (./c:axId/@val =" + id + ") and (./c:axPos/@val ='r')]");
                    if (element != null) {
                        tag.getAttributes().put(key, "right");
                        break;
                    }
                    seriesIndex++;
                }
            }

            String type = null;
            // These group types are mapped by ChartTypeConverter. Its checked conversion exception
            // is rethrown unchecked, so it does not appear in this method's throws clause.
            if (chartElement.getLocalName().equals("areaChart") || chartElement.getLocalName().equals("barChart") || chartElement.getLocalName().equals("doughnutChart") ||
                    chartElement.getLocalName().equals("lineChart") || chartElement.getLocalName().equals("pieChart") || chartElement.getLocalName().equals("scatterChart")) {

                try {
                    type = ChartTypeConverter.tagGraphTypeStr(chartElement);
                }
                catch (ChartTypeConverter.ChartTypeConversionException ex) {
                    Diagnostics.trap();
                    throw new RuntimeException("Unexpected chart type conversion exception.", ex);
                }
            }
            else if (chartElement.getLocalName().equals("area3DChart"))
                // template chart tag to specify the type of area chart.
                // The last part of the tag is the stacked or percentage part of the value
                type = "area:3d-" + getGroupingSubtype(chartElement); //stacked or percentage

            else if (chartElement.getLocalName().equals("bar3DChart")) {
                // template chart tag to specify the type of bar chart.
                // The last part of the tag is the stacked or percentage part of the value
                String shape = getShapeSubtype(chartElement);
                // Builds "<column|bar>:<shape>-<grouping>", with "3d" in place of the shape when
                // getShapeSubtype gives null.
                type = (isColumnChart(chartElement) ? "column" : "bar") + ':' + (shape == null ? "3d" : shape) + '-' + getGroupingSubtype(chartElement);
            }
            else if (chartElement.getLocalName().equals("bubbleChart")) {
                // template chart tag to specify the type of bubble chart.
                String is3D = getChartAttribute(chartElement, "./c:bubble3D", "val");
                Diagnostics.check(is3D != null);
                // Only the literal "1" selects "3d-standard". A missing c:bubble3D, or any other
                // value, gives "standard".
                type = "bubble:" + ((is3D != null) && is3D.equals("1") ? "3d-standard" : "standard");
            }
            else if (chartElement.getLocalName().equals("line3DChart")) {
                // template chart tag define the line graph variation, which represents only a single data point variation graph.
                type = "line:3d-" + getGroupingSubtype(chartElement);
            }
            else if (chartElement.getLocalName().equals("ofPieChart")) {
                // template chart tag to handle "of pie" graphs.
                String pieType = getChartAttribute(chartElement, "./c:ofPieType", "val");
                // Any ofPieType other than "bar", including a missing one, becomes "pie:pie-pie".
                if ((pieType != null) && pieType.equals("bar"))
                    type = "pie:bar";
                else
                    type = "pie:pie-pie";
            }
            else if (chartElement.getLocalName().equals("pie3DChart")) {
                // template chart tag to identify 3d pie graphs.
                if (getChartAttribute(chartElement, "./c:ser/c:explosion", "val") != null)
                    type = "pie:3d-exploded";
                else
                    type = "pie:3d-standard";
            }
            else if (chartElement.getLocalName().equals("radarChart")) {
                String radarStyle = getChartAttribute(chartElement, "./c:radarStyle", "val");
                // A radar style with no entry in radarStyleNames falls back to "standard".
                radarStyle = (String) radarStyleNames.get(radarStyle);
                type = "radar:" + (radarStyle == null ? "standard" : radarStyle);
            }
            else if (chartElement.getLocalName().equals("stockChart")) {
                // Up/down bars are what separate open-high-low-close from high-low-close.
                if (chartElement.selectSingleNode("c", CHART_NAMESPACE, "./c:upDownBars") == null)
                    type = "stock:hlc";
                else
                    type = "stock:ohlc";
            }
            else if (chartElement.getLocalName().equals("surfaceChart")) {
                // Any wireframe val, whatever its value, selects the wireframe variant.
                if (getChartAttribute(chartElement, "./c:wireframe", "val") != null)
                    type = "surface:wireframe-contour";
                else if (chartElement.selectNode("./c:bandFmts") != null)
                     type = "surface:contour";
                else {
                    Diagnostics.trap();
                    type = "surface:contour";
                }
            }
            else if (chartElement.getLocalName().equals("surface3DChart")) {
                // Any wireframe val, whatever its value, selects the wireframe variant.
                if (getChartAttribute(chartElement, "./c:wireframe", "val") != null)
                    type = "surface:wireframe-standard";
                else if (chartElement.selectNode("./c:bandFmts") != null)
                     type = "surface:standard";
                else {
                    Diagnostics.trap();
                    type = "surface:standard";
                }
            }

            // Groups with no type get no graph{0}-type attribute, while their other graph{0}-*
            // keys stay set.
            if (type == null) {
                // unsupported graph type
                Diagnostics.trap();
            }
            else
                tag.getAttributes().put(ChartTag.indexProperty("graph{0}-type", indexGraph), type);

            // Runs even when no type was stored, so an unsupported group still uses up its index
            // and later groups keep their positions.
            indexGraph++;
        }

        return tag;
    }

    /**
     * A null or empty value gives defValue. Only the exact, case-sensitive "true", "on" or "1"
     * count as true, so "TRUE" or "0" give false.
     */
    private static boolean parseBoolean(String value, boolean defValue) {
        if ((value == null) ||  (value.length() == 0))
            return defValue;
        if (value.equals("true") || value.equals("on") || value.equals("1"))
            return true;
        return false;
    }

}
