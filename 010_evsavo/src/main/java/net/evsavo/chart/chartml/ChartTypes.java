/*
 * Holds static lookup tables, all filled once in the class's static initializer. The tables lead
 * from a chart tag's base type or an Excel chart type name to the local name of a chart-type
 * element. They also lead from that element name to a NodeInfo, which says whether the element has
 * axes, whether its x values are sorted, and which data element holds each plot point value.
 * parseFullType combines the base-type table with the subtype to pick the flat, 3D or of-pie
 * element, and it uses NODE_INFO to check that a 3D element exists. The nested GraphData,
 * SeriesData and PointData are plain holders of the values written to a chart's data sheet.
 */
package net.evsavo.chart.chartml;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.evsavo.chart.ColumnMeta;

/**
 * The chart-type elements of a chart part (barChart, scatterChart, ...): whether each has axes,
 * the data element of each plot point value, and whether its x values are sorted. Also the keys
 * that lead to them from a chart tag's base type and from an Excel chart type name, and the data
 * of a chart's graphs and series as they are written to the chart's data sheet.
 */
public final class ChartTypes {

    /**
     * Prefix to namespace URI, for the XPath selects in a chart part ("//c:ser", "c:tx/c:v").
     */
    public static final HashMap<String, String> NAMESPACES = new HashMap<String, String>();

    /**
     * Local name of a chart-type element to its info.
     */
    public static final Map<String, NodeInfo> NODE_INFO = new HashMap<String, NodeInfo>();

    /**
     * Base type of a chart tag's type ("column", "xy", ...) to the local name of its chart-type
     * element.
     */
    public static final Map<String, String> BASE_TYPE_NODES = new HashMap<String, String>();

    /**
     * Excel chart type name (XlChartType, such as "xlColumnClustered") to the local name of its
     * chart-type element.
     */
    public static final Map<String, String> XL_TYPE_NODES = new HashMap<String, String>();

    /**
     * Each array is shared by every NodeInfo of its kind, and getAxisDataNames hands it out
     * without a copy. A change to one element of CATEGORY_DATA therefore shows in all fourteen
     * category chart types.
     */
    private static final String[] CATEGORY_DATA = {"cat", "val"};
    private static final String[] XY_DATA = {"xVal", "yVal"};
    private static final String[] BUBBLE_DATA = {"xVal", "yVal", "bubbleSize"};

    static {
        // Registered together with every table below when the class loads, before any caller can
        // reach parseFullType.
        NAMESPACES.put("c", "http://schemas.openxmlformats.org/drawingml/2006/chart");

        // Category charts keep their categories in the order of the data; scatter and bubble
        // charts plot against numeric x values, which are sorted.
        addNode("areaChart", true, false, CATEGORY_DATA);
        addNode("area3DChart", true, false, CATEGORY_DATA);
        addNode("barChart", true, false, CATEGORY_DATA);
        addNode("bar3DChart", true, false, CATEGORY_DATA);
        addNode("lineChart", true, false, CATEGORY_DATA);
        addNode("line3DChart", true, false, CATEGORY_DATA);
        addNode("radarChart", true, false, CATEGORY_DATA);
        addNode("stockChart", true, false, CATEGORY_DATA);
        addNode("surfaceChart", true, false, CATEGORY_DATA);
        addNode("surface3DChart", true, false, CATEGORY_DATA);
        addNode("pieChart", false, false, CATEGORY_DATA);
        addNode("pie3DChart", false, false, CATEGORY_DATA);
        addNode("ofPieChart", false, false, CATEGORY_DATA);
        addNode("doughnutChart", false, false, CATEGORY_DATA);
        addNode("scatterChart", true, true, XY_DATA);
        addNode("bubbleChart", true, true, BUBBLE_DATA);

        // the base types of ChartTag ("scatter" is the same as "xy")
        BASE_TYPE_NODES.put("area", "areaChart");
        BASE_TYPE_NODES.put("bar", "barChart");
        // Both bar and column lead to the same barChart element, so the element name alone does
        // not tell a horizontal chart from a vertical one.
        BASE_TYPE_NODES.put("column", "barChart");
        BASE_TYPE_NODES.put("bubble", "bubbleChart");
        BASE_TYPE_NODES.put("doughnut", "doughnutChart");
        BASE_TYPE_NODES.put("line", "lineChart");
        BASE_TYPE_NODES.put("pie", "pieChart");
        BASE_TYPE_NODES.put("radar", "radarChart");
        BASE_TYPE_NODES.put("stock", "stockChart");
        BASE_TYPE_NODES.put("surface", "surfaceChart");
        BASE_TYPE_NODES.put("xy", "scatterChart");
        BASE_TYPE_NODES.put("scatter", "scatterChart");

        // Each Excel name maps to one element. Because put replaces an existing entry, a name
        // listed under two elements would keep only its last mapping.
        addXlTypes("areaChart", "xlArea", "xlAreaStacked", "xlAreaStacked100");
        addXlTypes("area3DChart", "xl3DArea", "xl3DAreaStacked", "xl3DAreaStacked100");
        addXlTypes("barChart", "xlBarClustered", "xlBarStacked", "xlBarStacked100",
                "xlColumnClustered", "xlColumnStacked", "xlColumnStacked100");
        // The cone, cylinder and pyramid shapes all use the 3D bar element, matching
        // parseFullType, which sends those subtypes to the 3D element.
        addXlTypes("bar3DChart", "xl3DBarClustered", "xl3DBarStacked", "xl3DBarStacked100",
                "xl3DColumn", "xl3DColumnClustered", "xl3DColumnStacked", "xl3DColumnStacked100",
                "xlConeBarClustered", "xlConeBarStacked", "xlConeBarStacked100", "xlConeCol",
                "xlConeColClustered", "xlConeColStacked", "xlConeColStacked100",
                "xlCylinderBarClustered", "xlCylinderBarStacked", "xlCylinderBarStacked100", "xlCylinderCol",
                "xlCylinderColClustered", "xlCylinderColStacked", "xlCylinderColStacked100",
                "xlPyramidBarClustered", "xlPyramidBarStacked", "xlPyramidBarStacked100", "xlPyramidCol",
                "xlPyramidColClustered", "xlPyramidColStacked", "xlPyramidColStacked100");
        addXlTypes("lineChart", "xlLine", "xlLineMarkers", "xlLineStacked", "xlLineMarkersStacked",
                "xlLineStacked100", "xlLineMarkersStacked100");
        addXlTypes("line3DChart", "xl3DLine");
        addXlTypes("pieChart", "xlPie", "xlPieExploded");
        addXlTypes("pie3DChart", "xl3DPie", "xl3DPieExploded");
        addXlTypes("ofPieChart", "xlPieOfPie", "xlBarOfPie");
        addXlTypes("doughnutChart", "xlDoughnut", "xlDoughnutExploded");
        addXlTypes("radarChart", "xlRadar", "xlRadarMarkers", "xlRadarFilled");
        addXlTypes("stockChart", "xlStockHLC", "xlStockOHLC", "xlStockVHLC", "xlStockVOHLC");
        // The top-view surfaces map to the flat surfaceChart, and the other surfaces map to
        // surface3DChart.
        addXlTypes("surfaceChart", "xlSurfaceTopView", "xlSurfaceTopViewWireframe");
        addXlTypes("surface3DChart", "xlSurface", "xlSurfaceWireframe");
        addXlTypes("scatterChart", "xlXYScatter", "xlXYScatterLines", "xlXYScatterLinesNoMarkers",
                "xlXYScatterSmooth", "xlXYScatterSmoothNoMarkers");
        addXlTypes("bubbleChart", "xlBubble", "xlBubble3DEffect");
    }

    private ChartTypes() {
    }

    /**
     * The NodeInfo keeps the given array itself, and a second call for the same name replaces the
     * first entry.
     */
    private static void addNode(String nodeName, boolean hasAxes, boolean sortable, String[] axisDataNames) {
        NODE_INFO.put(nodeName, new NodeInfo(hasAxes, sortable, axisDataNames));
    }

    private static void addXlTypes(String nodeName, String... xlTypes) {
        for (String xlType : xlTypes)
            XL_TYPE_NODES.put(xlType, nodeName);
    }

    /**
     * The local name of the chart-type element of a graph's full type ("base:subtype", as
     * GraphDataSet.getGraphFullType gives it), or null for an unknown base type. The 3D,
     * cylinder, cone and pyramid subtypes give the 3D element where the type has one, and the
     * pie-of-pie and bar-of-pie subtypes give ofPieChart. Examples: "column:clustered" gives
     * "barChart", "column:3d-stacked" gives "bar3DChart".
     */
    public static String parseFullType(String fullType) {
        // A null type gives null, the same result as an unknown base type.
        if (fullType == null)
            return null;
        int indCol = fullType.indexOf(':');
        // Without a colon, the whole string is the base type and the subtype is empty, so "line"
        // gives "lineChart". Both parts are trimmed but not lower-cased, so "Line" matches nothing
        // and gives null.
        String baseType = (indCol == -1 ? fullType : fullType.substring(0, indCol)).trim();
        String subtype = (indCol == -1 ? "" : fullType.substring(indCol + 1).trim());
        String nodeName = BASE_TYPE_NODES.get(baseType);
        if (nodeName == null)
            return null;
        // This check runs before the 3D rule, so these two pie subtypes never reach it, while
        // "pie:3d" still gives "pie3DChart". The comparison is exact: "bar-of-pie" is not "bar".
        if ("pieChart".equals(nodeName) && ("pie-pie".equals(subtype) || "bar".equals(subtype)))
            return "ofPieChart";
        // startsWith is case sensitive, so a subtype of "3D-stacked" does not count as 3D.
        if (subtype.startsWith("3d") || subtype.startsWith("cylinder") || subtype.startsWith("cone") || subtype.startsWith("pyramid")) {
            // Every element name contains "Chart" once, so "barChart" becomes "bar3DChart". A type
            // without a 3D element falls back to its flat one: "xy:3d" builds "scatter3DChart",
            // which NODE_INFO lacks, and so gives "scatterChart".
            String nodeName3D = nodeName.replace("Chart", "3DChart");
            if (NODE_INFO.containsKey(nodeName3D))
                return nodeName3D;
        }
        return nodeName;
    }

    /**
     * What a chart-type element holds.
     */
    public static final class NodeInfo {
        private final boolean hasAxes;
        private final boolean sortable;
        private final String[] axisDataNames;

        NodeInfo(boolean hasAxes, boolean sortable, String[] axisDataNames) {
            this.hasAxes = hasAxes;
            this.sortable = sortable;
            this.axisDataNames = axisDataNames;
        }

        /**
         * False for the pie and doughnut charts, whose series reference no axis.
         */
        public boolean hasAxes() {
            return hasAxes;
        }

        /**
         * True when the x values of this type are sorted before they are written.
         */
        public boolean isSortable() {
            return sortable;
        }

        /**
         * The data element of a series for each plot point value, x first: "cat", "val" for the
         * category charts, "xVal", "yVal" (and "bubbleSize") for scatter and bubble charts.
         */
        public String[] getAxisDataNames() {
            return axisDataNames;
        }
    }

    /**
     * One graph of a chart's data set.
     */
    public static final class GraphData {
        /** local name of the chart-type element (parseFullType of fullType) */
        public String graphType;
        /** "base:subtype" */
        public String fullType;
        /**
         * Starts as an empty list, so a graph without series has an empty list rather than null.
         */
        public List<SeriesData> series = new ArrayList<SeriesData>();
        /** the distinct x values of the graph's x axis side, shared by the graphs on that side */
        public List<Object> xValues;
        /** the graph's column metadata, x first */
        public ColumnMeta[] columnMetaData;
        /** x axis at the bottom (else top) */
        public boolean xBottom;
        /** y axis at the left (else right) */
        public boolean yLeft;
    }

    /**
     * One series of a graph.
     */
    public static final class SeriesData {
        public String name;
        /** one entry per x value of the graph (null where the series has no point), x first */
        public List<Object[]> points;
        /** values in each plot point, x included */
        public int valuesPerPoint;
    }

    /**
     * The values of one plot point, x first, with its error bar values (null when unset).
     */
    public static final class PointData {
        /**
         * The fields are final, but the values list is the caller's own object, kept without a
         * copy.
         */
        public final List<Object> values;
        /**
         * These are Doubles so that null can mean the direction is unset, which is kept apart from
         * a set value of 0.0.
         */
        public final Double errUp;
        public final Double errDown;

        public PointData(List<Object> values, Double errUp, Double errDown) {
            this.values = values;
            this.errUp = errUp;
            this.errDown = errDown;
        }

        /**
         * True when at least one direction is set, so a point with only a minus value still
         * counts.
         */
        public boolean hasErrorBars() {
            return errUp != null || errDown != null;
        }
    }
}
