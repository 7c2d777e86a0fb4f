package net.evsavo.tags;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

import net.evsavo.env.Checks;

/**
 * Handles the chart tag.
 * <p>The chart settings are held as graph{n}-..., layout-... and format-... attributes. The older
 * (version 4) attributes such as <b>type</b>, <b>orientation</b>, <b>schema</b>, <b>data-type</b>,
 * <b>date</b>, <b>row-title</b>, <b>column-select</b>, <b>x-value</b>, <b>y-value</b>, <b>x-format</b>,
 * <b>y-format</b>, the axis labels and <b>layout-format</b> are converted into these attributes when the
 * tag is read.</p>
 * <p>The layout-format property is a list of "attribute:value" pairs separated by semicolons (";").
 * The settings title, legend, plot-area, chart-wall and chart-floor are kept as the chart layout,
 * data-labels and layout-data-labels-number go to the first graph, and title-x/y/z and axis-x/y/z
 * go to the options of the matching axis.</p>
 */
public class ChartTag extends BaseTag {

    /**
     * Replaces "row" in ${row...} references when a tag is read; see the Map constructor.
     */
    public static final String ROW_VAR = "series";
    /**
     * Replaces "column" in ${column...} references when a tag is read.
     */
    public static final String COLUMN_VAR = "data";

    public static final String PROP_SERIES_PER_GRAPH = "series-per-graph";
    public static final String PROP_CHART_TITLE = "chart-title";
    public static final String PROP_LABEL_AXIS = "label-axis{0}";
    public static final String PROP_LAYOUT_OVERRIDE = "layout-chart";
    public static final String PROP_LAYOUT_AXIS_OPTION = "layout-axis{0}-options";
    public static final String PROP_LAYOUT_AXIS_NUMBER = "layout-axis{0}-number";
    public static final String PROP_DATA_LABEL_OPTION = "graph{0}-data-label-option";
    public static final String PROP_DATA_LABEL_NUMBER = "graph{0}-data-label-number";
    public static final String PROP_FORMAT_TITLE = "format-title";
    public static final String PROP_FORMAT_LEGEND = "format-legend";
    public static final String PROP_FORMAT_BACKGROUND = "format-background";
    public static final String PROP_FORMAT_WALL = "format-wall";
    public static final String PROP_FORMAT_FLOOR = "format-floor";
    public static final String PROP_FORMAT_PLOT = "format-plot";
    public static final String PROP_FORMAT_GRAPH = "format-graph{0}";
    public static final String PROP_FORMAT_AXIS = "format-axis{0}";
    public static final String PROP_FORMAT_AXIS_LABEL = "format-axis{0}-label";
    public static final String PROP_FORMAT_DATA_LABEL = "format-graph{0}-data-label";
    public static final String PROP_FORMAT_COLUMN = "format-column{0}";

    public static final String PROP_GRAPH_TYPE = "graph{0}-type";
    public static final String PROP_GRAPH_AXIS = "graph{0}-axis";
    public static final String PROP_GRAPH_XAXIS = "graph{0}-xaxis";
    public static final String PROP_GRAPH_SELECT = "graph{0}-select";
    public static final String PROP_GRAPH_SERIES_SELECT = "graph{0}-series-select";
    public static final String PROP_GRAPH_SERIES_FORMAT = "graph{0}-series-format";
    public static final String PROP_GRAPH_ROWS_SELECT = "graph{0}-rows-select";
    public static final String PROP_GRAPH_COORD_SELECT = "graph{0}-data{1}-select";
    public static final String PROP_GRAPH_COORD_TYPE = "graph{0}-data{1}-type";
    public static final String PROP_GRAPH_COORD_FORMAT = "graph{0}-data{1}-format";
    public static final String PROP_GRAPH_COORD_DATE = "graph{0}-data{1}-date";
    public static final String PROP_GRAPH_COORD_ERRUP = "graph{0}-data{1}-errup";
    public static final String PROP_GRAPH_COORD_ERRDOWN = "graph{0}-data{1}-errdown";

    public static final String V4PROP_TYPE = "type";
    public static final String V4PROP_ORIENT = "orientation";

    public static final String V4ORIENT_HORZ = "horizontal";
    public static final String V4ORIENT_VERT = "vertical";


    public static final String TYPE_CHART_DEFAULT = "column:clustered";

    // Recognized normal base chart type settings.
    public static final String TYPE_CHART_COLUMN = "column"; // Column chart types.
    public static final String TYPE_CHART_LINE = "line"; // Line chart types.
    public static final String TYPE_CHART_PIE = "pie"; // Pie chart types.
    public static final String TYPE_CHART_BAR = "bar"; // Bar chart types.
    public static final String TYPE_CHART_AREA = "area"; // Area chart types.
    public static final String TYPE_CHART_XY = "xy"; // XY chart types.
    public static final String TYPE_CHART_SCATTER = "scatter"; // Scatter chart types.
    public static final String TYPE_CHART_STOCK = "stock"; // Stock chart types.
    public static final String TYPE_CHART_SURFACE = "surface"; // Surface chart types.

    // Other recognized chart base types:
    public static final String TYPE_CHART_DOUGHNUT = "doughnut";
    public static final String TYPE_CHART_BUBBLE = "bubble";
    public static final String TYPE_CHART_RADAR = "radar";

    // Subtypes for area base type.
    public static final String SUBTYPE_AREA_STANDARD = "standard"; // Standard area chart.
    public static final String SUBTYPE_AREA_STACKED = "stacked"; // Stacked area chart.
    public static final String SUBTYPE_AREA_PCTSTACKED = "100-stacked"; // Percent stacked area chart.

    public static final String SUBTYPE_AREA_3D_STANDARD = "3d-standard"; // 3D standard area chart.
    public static final String SUBTYPE_AREA_3D_STACKED = "3d-stacked"; // 3D stacked area chart.
    public static final String SUBTYPE_AREA_3D_PCTSTACKED = "3d-100-stacked"; // 3D percent stacked area chart.

    // Bar chart subtypes.
    public static final String SUBTYPE_BAR_STANDARD = "standard"; // Standard clustered bar chart.
    public static final String SUBTYPE_BAR_CLUSTERED = "clustered"; // Standard clustered bar chart.
    public static final String SUBTYPE_BAR_STACKED = "stacked"; // Stacked bar chart.
    public static final String SUBTYPE_BAR_PCTSTACKED = "100-stacked"; // 100% stacked bar chart.

    public static final String SUBTYPE_BAR_3D_CLUSTERED = "3d-clustered"; // 3D standard clustered bar chart.
    public static final String SUBTYPE_BAR_3D_STACKED = "3d-stacked"; // 3D stacked bar chart.
    public static final String SUBTYPE_BAR_3D_PCTSTACKED = "3d-100-stacked"; // 3D 100% stacked bar chart.

    // Cylinder subtypes
    public static final String SUBTYPE_BAR_CYLINDER_CLUSTERED = "cylinder-clustered";
    public static final String SUBTYPE_BAR_CYLINDER_STACKED = "cylinder-stacked";
    public static final String SUBTYPE_BAR_CYLINDER_PCTSTACKED = "cylinder-100-stacked";

    // Cone subtypes
    public static final String SUBTYPE_BAR_CONE_CLUSTERED = "cone-clustered";
    public static final String SUBTYPE_BAR_CONE_STACKED = "cone-stacked";
    public static final String SUBTYPE_BAR_CONE_PCTSTACKED = "cone-100-stacked";

    // Pyramid subtypes
    public static final String SUBTYPE_BAR_PYRAMID_CLUSTERED = "pyramid-clustered";
    public static final String SUBTYPE_BAR_PYRAMID_STACKED = "pyramid-stacked";
    public static final String SUBTYPE_BAR_PYRAMID_PCTSTACKED = "pyramid-100-stacked";

    // Bubble chart subtypes.
    public static final String SUBTYPE_BUBBLE_STANDARD = "standard";   // Standard bubble chart.
    public static final String SUBTYPE_BUBBLE_3D_STANDARD = "3d-standard";  // 3D bubble chart.

    // Column chart subtypes.
    public static final String SUBTYPE_COLUMN_STANDARD = "standard"; // Standard clustered column chart.
    public static final String SUBTYPE_COLUMN_CLUSTERED = "clustered"; // Standard clustered column chart.
    public static final String SUBTYPE_COLUMN_STACKED = "stacked"; // Stacked column chart.
    public static final String SUBTYPE_COLUMN_PCTSTACKED = "100-stacked"; // 100% stacked column chart

    public static final String SUBTYPE_COLUMN_3D_CLUSTERED = "3d-clustered"; // 3D standard clustered column chart.
    public static final String SUBTYPE_COLUMN_3D_STACKED = "3d-stacked"; // 3D stacked column chart.
    public static final String SUBTYPE_COLUMN_3D_PCTSTACKED = "3d-100-stacked"; // 3D 100% stacked column chart.

    // Cylinder subtypes
    public static final String SUBTYPE_COLUMN_CYLINDER_CLUSTERED = "cylinder-clustered";
    public static final String SUBTYPE_COLUMN_CYLINDER_STACKED = "cylinder-stacked";
    public static final String SUBTYPE_COLUMN_CYLINDER_PCTSTACKED = "cylinder-100-stacked";

    // Cone subtypes
    public static final String SUBTYPE_COLUMN_CONE_CLUSTERED = "cone-clustered";
    public static final String SUBTYPE_COLUMN_CONE_STACKED = "cone-stacked";
    public static final String SUBTYPE_COLUMN_CONE_PCTSTACKED = "cone-100-stacked";

    // Pyramid subtypes
    public static final String SUBTYPE_COLUMN_PYRAMID_CLUSTERED = "pyramid-clustered";
    public static final String SUBTYPE_COLUMN_PYRAMID_STACKED = "pyramid-stacked";
    public static final String SUBTYPE_COLUMN_PYRAMID_PCTSTACKED = "pyramid-100-stacked";

    // Doughnut chart subtypes.
    public static final String SUBTYPE_DOUGHNUT_STANDARD = "standard"; // Standard doughnut chart.
    public static final String SUBTYPE_DOUGHNUT_EXPLODED = "exploded"; // Exploded piece(s) doughnut chart.

    // Line chart subtypes.
    public static final String SUBTYPE_LINE_STANDARD = "standard";           // Standard straight line chart.
    public static final String SUBTYPE_LINE_STACKED = "stacked";             // Stacked line chart.
    public static final String SUBTYPE_LINE_PCTSTACKED = "100-stacked";          // 100% stacked line chart.

    public static final String SUBTYPE_LINE_MARKERS = "line-markers";                 // Standard straight line chart with markers
    public static final String SUBTYPE_LINE_STACKED_MARKERS = "stacked-markers";      // Stacked line chart with markers.
    public static final String SUBTYPE_LINE_PCTSTACKED_MARKERS = "100-stacked-markers";   // 100% stacked line chart with markers.

    public static final String SUBTYPE_LINE_3D_STANDARD = "3d-standard";

    // Pie chart subtypes.
    public static final String SUBTYPE_PIE_STANDARD = "standard";           // Standard plain chart.
    public static final String SUBTYPE_PIE_EXPLODED = "exploded";             // Exploded piece(s) chart.
    public static final String SUBTYPE_PIE_PIE = "pie-pie";               // Pie of pie chart.
    public static final String SUBTYPE_PIE_BAR = "bar";              // Bar of pie chart.

    public static final String SUBTYPE_PIE_3D_STANDARD = "3d-standard";        // 3D standard chart.
    public static final String SUBTYPE_PIE_3D_EXPLODED = "3d-exploded";          // Exploded piece(s) 3D chart.

    // Radar chart subtypes.
    public static final String SUBTYPE_RADAR_STANDARD = "standard";                // Standard radar chart.
    public static final String SUBTYPE_RADAR_MARKERS = "markers";                 // Standard radar chart with markers.
    public static final String SUBTYPE_RADAR_FILLED = "filled";                  // Filled radar chart.

    // Stock chart subtypes.
    public static final String SUBTYPE_STOCK_HLC = "hlc";                   // High low close stock chart.
    public static final String SUBTYPE_STOCK_OHLC = "ohlc";                  // Open high low close stock chart.
    public static final String SUBTYPE_STOCK_HLCV = "hlcv";                  // High low close volume stock chart.
    public static final String SUBTYPE_STOCK_OHLCV = "ohlcv";                 // Open high low close volume stock chart.

    // Surface chart subtypes.
    public static final String SUBTYPE_SURFACE_STANDARD = "standard";       // Surface chart.
    public static final String SUBTYPE_SURFACE_WIREFRAME_STANDARD = "wireframe-standard"; // Wireframe surface chart.
    public static final String SUBTYPE_SURFACE_CONTOUR = "contour";          // Contour surface chart.
    public static final String SUBTYPE_SURFACE_WIREFRAME_CONTOUR = "wireframe-contour"; // Wireframe surface contour chart.

    // XY chart subtypes.
    public static final String SUBTYPE_XY_MARKERS = "markers";            // No line XY chart.
    public static final String SUBTYPE_XY_MARKERS_SMOOTH = "markers-smooth"; // Smooth line, markers XY chart.
    public static final String SUBTYPE_XY_SMOOTH = "smooth";             // Smooth line XY chart, no markers.
    public static final String SUBTYPE_XY_MARKERS_STRAIGHT = "markers-straight";  // Straight line, markers XY chart.
    public static final String SUBTYPE_XY_STRAIGHT = "straight";           // Straight line XY chart, no markers.

    /**
     * Keys are full "base:subtype" strings; values are the subtype to use in their place.
     */
    private static HashMap subtypeAliases = new HashMap(); // Internal use, converting an alias subtype to the internal value.
    private static HashMap defaultSubtypes = new HashMap();

    public static final String FULLTYPE_AREA_STANDARD = TYPE_CHART_AREA + ':' + SUBTYPE_AREA_STANDARD;
    public static final String FULLTYPE_AREA_STACKED = TYPE_CHART_AREA + ':' + SUBTYPE_AREA_STACKED;
    public static final String FULLTYPE_AREA_PCTSTACKED = TYPE_CHART_AREA + ':' + SUBTYPE_AREA_PCTSTACKED;
    public static final String FULLTYPE_AREA_3D_STANDARD = TYPE_CHART_AREA + ':' + SUBTYPE_AREA_3D_STANDARD;
    public static final String FULLTYPE_AREA_3D_STACKED = TYPE_CHART_AREA + ':' + SUBTYPE_AREA_3D_STACKED;
    public static final String FULLTYPE_AREA_3D_PCTSTACKED = TYPE_CHART_AREA + ':' + SUBTYPE_AREA_3D_PCTSTACKED;

    public static final String FULLTYPE_BAR_STANDARD = TYPE_CHART_BAR + ':' + SUBTYPE_BAR_STANDARD;
    public static final String FULLTYPE_BAR_CLUSTERED = TYPE_CHART_BAR + ':' + SUBTYPE_BAR_CLUSTERED;
    public static final String FULLTYPE_BAR_STACKED = TYPE_CHART_BAR + ':' + SUBTYPE_BAR_STACKED;
    public static final String FULLTYPE_BAR_PCTSTACKED = TYPE_CHART_BAR + ':' + SUBTYPE_BAR_PCTSTACKED;
    public static final String FULLTYPE_BAR_3D_CLUSTERED = TYPE_CHART_BAR + ':' + SUBTYPE_BAR_3D_CLUSTERED;
    public static final String FULLTYPE_BAR_3D_STACKED = TYPE_CHART_BAR + ':' + SUBTYPE_BAR_3D_STACKED;
    public static final String FULLTYPE_BAR_3D_PCTSTACKED = TYPE_CHART_BAR + ':' + SUBTYPE_BAR_3D_PCTSTACKED;
    public static final String FULLTYPE_BAR_CYL_CLUSTERED = TYPE_CHART_BAR + ':' + SUBTYPE_BAR_CYLINDER_CLUSTERED;
    public static final String FULLTYPE_BAR_CYL_STACKED = TYPE_CHART_BAR + ':' + SUBTYPE_BAR_CYLINDER_STACKED;
    public static final String FULLTYPE_BAR_CYL_PCTSTACKED = TYPE_CHART_BAR + ':' + SUBTYPE_BAR_CYLINDER_PCTSTACKED;
    public static final String FULLTYPE_BAR_CON_CLUSTERED = TYPE_CHART_BAR + ':' + SUBTYPE_BAR_CONE_CLUSTERED;
    public static final String FULLTYPE_BAR_CON_STACKED = TYPE_CHART_BAR + ':' + SUBTYPE_BAR_CONE_STACKED;
    public static final String FULLTYPE_BAR_CON_PCTSTACKED = TYPE_CHART_BAR + ':' + SUBTYPE_BAR_CONE_PCTSTACKED;
    public static final String FULLTYPE_BAR_PYR_CLUSTERED = TYPE_CHART_BAR + ':' + SUBTYPE_BAR_PYRAMID_CLUSTERED;
    public static final String FULLTYPE_BAR_PYR_STACKED = TYPE_CHART_BAR + ':' + SUBTYPE_BAR_PYRAMID_STACKED;
    public static final String FULLTYPE_BAR_PYR_PCTSTACKED = TYPE_CHART_BAR + ':' + SUBTYPE_BAR_PYRAMID_PCTSTACKED;

    public static final String FULLTYPE_BUBBLE_STANDARD = TYPE_CHART_BUBBLE + ':' + SUBTYPE_BUBBLE_STANDARD;
    public static final String FULLTYPE_BUBBLE_3D_STANDARD = TYPE_CHART_BUBBLE + ':' + SUBTYPE_BUBBLE_3D_STANDARD;

    public static final String FULLTYPE_COL_STANDARD = TYPE_CHART_COLUMN + ':' + SUBTYPE_COLUMN_STANDARD;
    public static final String FULLTYPE_COL_CLUSTERED = TYPE_CHART_COLUMN + ':' + SUBTYPE_COLUMN_CLUSTERED;
    public static final String FULLTYPE_COL_STACKED = TYPE_CHART_COLUMN + ':' + SUBTYPE_COLUMN_STACKED;
    public static final String FULLTYPE_COL_PCTSTACKED = TYPE_CHART_COLUMN + ':' + SUBTYPE_COLUMN_PCTSTACKED;
    public static final String FULLTYPE_COL_3D_CLUSTERED = TYPE_CHART_COLUMN + ':' + SUBTYPE_COLUMN_3D_CLUSTERED;
    public static final String FULLTYPE_COL_3D_STACKED = TYPE_CHART_COLUMN + ':' + SUBTYPE_COLUMN_3D_STACKED;
    public static final String FULLTYPE_COL_3D_PCTSTACKED = TYPE_CHART_COLUMN + ':' + SUBTYPE_COLUMN_3D_PCTSTACKED;
    public static final String FULLTYPE_COL_CYL_CLUSTERED = TYPE_CHART_COLUMN + ':' + SUBTYPE_COLUMN_CYLINDER_CLUSTERED;
    public static final String FULLTYPE_COL_CYL_STACKED = TYPE_CHART_COLUMN + ':' + SUBTYPE_COLUMN_CYLINDER_STACKED;
    public static final String FULLTYPE_COL_CYL_PCTSTACKED = TYPE_CHART_COLUMN + ':' + SUBTYPE_COLUMN_CYLINDER_PCTSTACKED;
    public static final String FULLTYPE_COL_CON_CLUSTERED = TYPE_CHART_COLUMN + ':' + SUBTYPE_COLUMN_CONE_CLUSTERED;
    public static final String FULLTYPE_COL_CON_STACKED = TYPE_CHART_COLUMN + ':' + SUBTYPE_COLUMN_CONE_STACKED;
    public static final String FULLTYPE_COL_CON_PCTSTACKED = TYPE_CHART_COLUMN + ':' + SUBTYPE_COLUMN_CONE_PCTSTACKED;
    public static final String FULLTYPE_COL_PYR_CLUSTERED = TYPE_CHART_COLUMN + ':' + SUBTYPE_COLUMN_PYRAMID_CLUSTERED;
    public static final String FULLTYPE_COL_PYR_STACKED = TYPE_CHART_COLUMN + ':' + SUBTYPE_COLUMN_PYRAMID_STACKED;
    public static final String FULLTYPE_COL_PYR_PCTSTACKED = TYPE_CHART_COLUMN + ':' + SUBTYPE_COLUMN_PYRAMID_PCTSTACKED;

    public static final String FULLTYPE_DOUGHNUT_STANDARD = TYPE_CHART_DOUGHNUT + ':' + SUBTYPE_DOUGHNUT_STANDARD;
    public static final String FULLTYPE_DOUGHNUT_EXPLODED = TYPE_CHART_DOUGHNUT + ':' + SUBTYPE_DOUGHNUT_EXPLODED;

    public static final String FULLTYPE_LINE_STANDARD = TYPE_CHART_LINE + ':' + SUBTYPE_LINE_STANDARD;
    public static final String FULLTYPE_LINE_STACKED = TYPE_CHART_LINE + ':' + SUBTYPE_LINE_STACKED;
    public static final String FULLTYPE_LINE_PCTSTACKED = TYPE_CHART_LINE + ':' + SUBTYPE_LINE_PCTSTACKED;
    public static final String FULLTYPE_LINE_MARKERS = TYPE_CHART_LINE + ':' + SUBTYPE_LINE_MARKERS;
    public static final String FULLTYPE_LINE_STACKMARKERS = TYPE_CHART_LINE + ':' + SUBTYPE_LINE_STACKED_MARKERS;
    public static final String FULLTYPE_LINE_PCTSTKMARKERS = TYPE_CHART_LINE + ':' + SUBTYPE_LINE_PCTSTACKED_MARKERS;
    public static final String FULLTYPE_LINE_3D_STANDARD = TYPE_CHART_LINE + ':' + SUBTYPE_LINE_3D_STANDARD;

    public static final String FULLTYPE_PIE_STANDARD = TYPE_CHART_PIE + ':' + SUBTYPE_PIE_STANDARD;
    public static final String FULLTYPE_PIE_EXPLODED = TYPE_CHART_PIE + ':' + SUBTYPE_PIE_EXPLODED;
    public static final String FULLTYPE_PIE_PIE = TYPE_CHART_PIE + ':' + SUBTYPE_PIE_PIE;
    public static final String FULLTYPE_PIE_BAR = TYPE_CHART_PIE + ':' + SUBTYPE_PIE_BAR;
    public static final String FULLTYPE_PIE_3D_STANDARD = TYPE_CHART_PIE + ':' + SUBTYPE_PIE_3D_STANDARD;
    public static final String FULLTYPE_PIE_3D_EXPLODED = TYPE_CHART_PIE + ':' + SUBTYPE_PIE_3D_EXPLODED;

    public static final String FULLTYPE_RADAR_STANDARD = TYPE_CHART_RADAR + ':' + SUBTYPE_RADAR_STANDARD;
    public static final String FULLTYPE_RADAR_MARKERS = TYPE_CHART_RADAR + ':' + SUBTYPE_RADAR_MARKERS;
    public static final String FULLTYPE_RADAR_FILLED = TYPE_CHART_RADAR + ':' + SUBTYPE_RADAR_FILLED;

    public static final String FULLTYPE_STOCK_HLC = TYPE_CHART_STOCK + ':' + SUBTYPE_STOCK_HLC;
    public static final String FULLTYPE_STOCK_OHLC = TYPE_CHART_STOCK + ':' + SUBTYPE_STOCK_OHLC;
    public static final String FULLTYPE_STOCK_HLCV = TYPE_CHART_STOCK + ':' + SUBTYPE_STOCK_HLCV;
    public static final String FULLTYPE_STOCK_OHLCV = TYPE_CHART_STOCK + ':' + SUBTYPE_STOCK_OHLCV;

    public static final String FULLTYPE_SURFACE_STANDARD = TYPE_CHART_SURFACE + ':' + SUBTYPE_SURFACE_STANDARD;
    public static final String FULLTYPE_SURFACE_WIRESTD = TYPE_CHART_SURFACE + ':' + SUBTYPE_SURFACE_WIREFRAME_STANDARD;
    public static final String FULLTYPE_SURFACE_CONTOUR = TYPE_CHART_SURFACE + ':' + SUBTYPE_SURFACE_CONTOUR;
    public static final String FULLTYPE_SURFACE_WIRECTR = TYPE_CHART_SURFACE + ':' + SUBTYPE_SURFACE_WIREFRAME_CONTOUR;

    public static final String FULLTYPE_XY_MARKERS = TYPE_CHART_XY + ':' + SUBTYPE_XY_MARKERS;
    public static final String FULLTYPE_XY_MARKERSSMTH = TYPE_CHART_XY + ':' + SUBTYPE_XY_MARKERS_SMOOTH;
    public static final String FULLTYPE_XY_SMOOTH = TYPE_CHART_XY + ':' + SUBTYPE_XY_SMOOTH;
    public static final String FULLTYPE_XY_MARKERSSTRT = TYPE_CHART_XY + ':' + SUBTYPE_XY_MARKERS_STRAIGHT;
    public static final String FULLTYPE_XY_STRAIGHT = TYPE_CHART_XY + ':' + SUBTYPE_XY_STRAIGHT;

    static {
        // Only bar and column treat "standard" as an alias for "clustered"; for every other base
        // type "standard" is kept as given.
        subtypeAliases.put(FULLTYPE_BAR_STANDARD, SUBTYPE_BAR_CLUSTERED);
        subtypeAliases.put(FULLTYPE_COL_STANDARD, SUBTYPE_COLUMN_CLUSTERED);

        // Now set default subtypes when user doesn't specify subtype.
        defaultSubtypes.put(TYPE_CHART_AREA, SUBTYPE_AREA_STANDARD);
        defaultSubtypes.put(TYPE_CHART_BAR, SUBTYPE_BAR_CLUSTERED);
        defaultSubtypes.put(TYPE_CHART_BUBBLE, SUBTYPE_BUBBLE_STANDARD);
        defaultSubtypes.put(TYPE_CHART_COLUMN, SUBTYPE_COLUMN_CLUSTERED);
        defaultSubtypes.put(TYPE_CHART_DOUGHNUT, SUBTYPE_DOUGHNUT_STANDARD);
        defaultSubtypes.put(TYPE_CHART_LINE, SUBTYPE_LINE_STANDARD);
        defaultSubtypes.put(TYPE_CHART_PIE, SUBTYPE_PIE_STANDARD);
        defaultSubtypes.put(TYPE_CHART_RADAR, SUBTYPE_RADAR_STANDARD);
        defaultSubtypes.put(TYPE_CHART_STOCK, SUBTYPE_STOCK_HLC);
        defaultSubtypes.put(TYPE_CHART_SURFACE, SUBTYPE_SURFACE_STANDARD);
        defaultSubtypes.put(TYPE_CHART_XY, SUBTYPE_XY_MARKERS);

    }

    /**
     * Both graphs go through chartFullType, so aliases and missing subtypes are normalized before
     * comparing. For example, "column" and "column:standard" both become column:clustered and
     * match.
     */
    public static boolean isGraphCompatible(ChartTag tag0, int graphInd0, ChartTag tag1, int graphInd1) {
        String[] fullType0 = tag0.chartFullType(graphInd0);
        String[] fullType1 = tag1.chartFullType(graphInd1);
        String yAx0 = tag0.getAttribute(indexProperty(PROP_GRAPH_AXIS, graphInd0));
        String yAx1 = tag1.getAttribute(indexProperty(PROP_GRAPH_AXIS, graphInd1));
        String xAx0 = tag0.getAttribute(indexProperty(PROP_GRAPH_XAXIS, graphInd0));
        String xAx1 = tag1.getAttribute(indexProperty(PROP_GRAPH_XAXIS, graphInd1));

        return isGraphCompatible(fullType0[0], fullType0[1], yAx0, xAx0, fullType1[0], fullType1[1], yAx1, xAx1);
    }

    /**
     * Returns true only when base type, subtype, value axis side and category axis side all agree.
     * Both subtypes must be non-null, since equals is called on them.
     */
    public static boolean isGraphCompatible(String baseType0, String subtype0, String yAx0, String xAx0, String baseType1, String subtype1, String yAx1, String xAx1) {
        // a line with markers and a standard line can be combined
        if ((subtype0.equals(SUBTYPE_LINE_MARKERS) && subtype1.equals(SUBTYPE_LINE_STANDARD)) || (subtype1.equals(SUBTYPE_LINE_MARKERS) && subtype0.equals(SUBTYPE_LINE_STANDARD)))
            subtype0 = subtype1;
        // After the assignment above, "line-markers" and "standard" compare equal; the base types
        // must still match.
        boolean typesMatch = (baseType0.equals(baseType1) && subtype0.equals(subtype1));

        // Missing sides take the same defaults as getAxisSide and getXAxisSide, left and bottom,
        // so an absent value and an explicit "left" match. The comparison ignores case but not
        // surrounding blanks.
        if (yAx0 == null)
            yAx0 = CHART_SIDE_LEFT;
        if (yAx1 == null)
            yAx1 = CHART_SIDE_LEFT;

        if (xAx0 == null)
            xAx0 = CHART_SIDE_BOTTOM;
        if (xAx1 == null)
            xAx1 = CHART_SIDE_BOTTOM;
        boolean axesMatch = yAx0.equalsIgnoreCase(yAx1) && xAx0.equalsIgnoreCase(xAx1);

        return typesMatch && axesMatch;
    }

    /**
     * Returns the full chart type (&lt;base type&gt;:&lt;subtype&gt;) given a potentially incomplete
     * type request. For example, "bar:standard" returns "bar:clustered".
     * <p>This method converts alias subtypes and missing subtypes to the internal values and
     * "scatter" to "xy". It does not check the type/subtype combination's validity.</p>
     *
     * @param typeSpec The chart's full type (base:subtype), as specified in the template.
     * @return The chart type, as a String[2] in the order: base, subtype. <b>DO NOT</b>
     * change the order of the values in this array!
     */
    public static String[] effectiveType(String typeSpec) {
        String baseType;
        String subtype;

        // Blanks around the whole spec and around each part are removed, so " bar : stacked "
        // gives bar and stacked.
        typeSpec = (typeSpec == null ? null : typeSpec.trim()); // Eliminate any extra whitespace.
        if (typeSpec == null || typeSpec.length() < 1) {
            // The default is cut out of TYPE_CHART_DEFAULT by position. Characters 0 to 5 give
            // "column" and everything from 7 on gives "clustered". If the default ever changes to
            // a base type whose name is not six letters long, these offsets must change with it.
            return new String[]{TYPE_CHART_DEFAULT.substring(0, 6), TYPE_CHART_DEFAULT.substring(7)};
        } // The default type is "column:clustered".
        else {
            int indCol = typeSpec.indexOf(':');
            String baseTypeSpec = (indCol == -1 ? typeSpec.trim() : typeSpec.substring(0, indCol).trim());
            String subtypeSpec = (indCol == -1 ? null : typeSpec.substring(indCol + 1).trim());

            baseType = baseTypeSpec;

            // Only a base name of exactly "scatter", in lowercase, is converted.
            if (TYPE_CHART_SCATTER.equals(baseTypeSpec))
                baseType = TYPE_CHART_XY;

            // Get the internal format of the subtype.
            if (subtypeSpec == null) // No subtype specified, so select default.
            {
                // Base types with no entry in defaultSubtypes, including any unrecognized name,
                // get a null subtype here. "scatter" has already been turned into "xy" above, so
                // it picks up the xy default "markers". An empty subtype after the colon, as in
                // "bar:", is not treated as missing: it stays "".
                subtype = (String) defaultSubtypes.get(baseType);
            } else // Get the internal format of the subtype (remove aliases).
            {
                subtype = convertSubtypeAlias(baseType, subtypeSpec);
            }

            return new String[]{baseType, subtype};
        } // End else ... it was valid.
    }


    /**
     * For an unknown base type given without a subtype, the subtype part is null, so the result
     * ends in the text "null".
     */
    public static String effectiveTypeStr(String typeSpec) {
        String[] effectiveType = effectiveType(typeSpec);

        return effectiveType[0] + ':' + effectiveType[1];
    }


    public static String convertSubtypeAlias(String baseType, String subtype) {
        // Combinations not in the table, including unknown base types, return the subtype
        // unchanged.
        String fullType = baseType + ':' + subtype;

        if (subtypeAliases.containsKey(fullType)) {
            return (String) subtypeAliases.get(fullType);
        }

        return subtype;
    }

    private static ArrayList v4TypeNames = new ArrayList();
    private static HashMap v4TypeMap = new HashMap();

    // Version 4 chart types.
    public static final String TYPEV4_AREA = "AREA"; // Area chart types.
    public static final String TYPEV4_BAR = "BAR"; // Bar chart types.
    public static final String TYPEV4_BAR3D = "BAR3D"; // Bar chart types.
    public static final String TYPEV4_LINE = "LINE"; // Line chart types.
    public static final String TYPEV4_LINE3D = "LINE3D"; // Line chart types.
    public static final String TYPEV4_PIE = "PIE"; // Pie chart types.
    public static final String TYPEV4_PIE3D = "PIE3D"; // Pie chart types.

    static {
        // list of version 4 chart types.
        v4TypeNames.add(TYPEV4_AREA);
        v4TypeNames.add(TYPEV4_BAR);
        v4TypeNames.add(TYPEV4_BAR3D);
        v4TypeNames.add(TYPEV4_LINE);
        v4TypeNames.add(TYPEV4_LINE3D);
        v4TypeNames.add(TYPEV4_PIE);
        v4TypeNames.add(TYPEV4_PIE3D);

        // v4 to v5 conversion
        v4TypeMap.put(TYPEV4_AREA, TYPE_CHART_AREA); // Area chart types.
        v4TypeMap.put(TYPEV4_BAR + V4ORIENT_HORZ, TYPE_CHART_BAR); // Bar chart types.
        v4TypeMap.put(TYPEV4_BAR + V4ORIENT_VERT, TYPE_CHART_COLUMN); // Column chart types.
        v4TypeMap.put(TYPEV4_BAR3D + V4ORIENT_HORZ, FULLTYPE_BAR_3D_CLUSTERED); // Bar chart types.
        v4TypeMap.put(TYPEV4_BAR3D + V4ORIENT_VERT, FULLTYPE_COL_3D_CLUSTERED); // Column chart types.
        v4TypeMap.put(TYPEV4_LINE, TYPE_CHART_LINE); // Line chart types.
        v4TypeMap.put(TYPEV4_LINE3D, FULLTYPE_LINE_3D_STANDARD); // Line chart types.
        v4TypeMap.put(TYPEV4_PIE, TYPE_CHART_PIE); // Pie chart types.
        v4TypeMap.put(TYPEV4_PIE3D, FULLTYPE_PIE_3D_STANDARD); // Pie chart types.
    }

    public static final String CHART_SIDE_LEFT = "left";
    public static final String CHART_SIDE_RIGHT = "right";
    public static final String CHART_SIDE_BOTTOM = "bottom";
    public static final String CHART_SIDE_TOP = "top";

    public static final String DATA_TYPE_CATEGORY = "category";
    public static final String DATA_TYPE_NUMBER = "number";
    public static final String DATA_TYPE_DATE = "date";

    public static final String DATE_RANGE_MILLISECOND = "millisecond";
    public static final String DATE_RANGE_SECOND = "second";
    public static final String DATE_RANGE_MINUTE = "minute";
    public static final String DATE_RANGE_HOUR = "hour";
    public static final String DATE_RANGE_DAY = "day";
    public static final String DATE_RANGE_WEEK = "week";
    public static final String DATE_RANGE_MONTH = "month";
    public static final String DATE_RANGE_QUARTER = "quarter";
    public static final String DATE_RANGE_YEAR = "year";


    public static boolean isV4Type(String type) {
        return v4TypeNames.contains(type);
    }


    /**
     * Converts a version 4 chart type (and, for BAR, its orientation) to the full chart type.
     *
     * @return the converted type, or null if the type is not known.
     */
    public static String convertV4Type(String v4type, String v4Orient) {
        String key = v4type;

        // Only BAR and BAR3D take the orientation into the key, giving for example "BARvertical",
        // which maps to "column". A BAR with no orientation keeps the key "BAR", which has no entry, so
        // null is returned.
        if ((TYPEV4_BAR.equals(v4type) || TYPEV4_BAR3D.equals(v4type)) && (v4Orient != null))
            key = key + v4Orient;

        if (!v4TypeMap.containsKey(key))
            return null;

        return (String) v4TypeMap.get(key);
    }


    /*
     * Interrogation methods.
     */

    /**
     * Determines if the chart is a bar of pie or pie of pie chart.
     *
     * @return true If this is a Bar of Pie or Pie of Pie chart, false otherwise.
     */
    public static boolean isOfPie(String baseType, String subtype) {
        // baseType must be non-null; subtype may be null.
        return (baseType.equals(TYPE_CHART_PIE) && (SUBTYPE_PIE_BAR.equals(subtype) || SUBTYPE_PIE_PIE.equals(subtype)));
    }

    /**
     * Determines if the full chart type is an exploded pie (including 3D pie) or exploded doughnut.
     *
     * @return true If this is an exploded pie or doughnut chart type, false otherwise.
     */
    public static boolean isExploded(String type) {
        // Expects the exact normalized string that effectiveTypeStr produces. "pie: exploded" with
        // a blank, or "pie" alone, does not match.
        return (FULLTYPE_PIE_EXPLODED.equals(type) || FULLTYPE_PIE_3D_EXPLODED.equals(type) || FULLTYPE_DOUGHNUT_EXPLODED.equals(type));
    }

    /**
     * Checks if the chart type is a line or XY type drawn without markers.
     *
     * @param baseType the base chart type with no subtype.
     * @param subtype  the chart subtype.
     * @return true for the line types standard, stacked and 100-stacked and the XY types smooth
     * and straight, false otherwise.
     */
    public static boolean isMarkersOffType(String baseType, String subtype) {
        if (TYPE_CHART_LINE.equals(baseType)) {
            return (SUBTYPE_LINE_STANDARD.equals(subtype) || SUBTYPE_LINE_STACKED.equals(subtype)
                    || SUBTYPE_LINE_PCTSTACKED.equals(subtype));
        } else if (TYPE_CHART_XY.equals(baseType)) {
            return (SUBTYPE_XY_SMOOTH.equals(subtype) || SUBTYPE_XY_STRAIGHT.equals(subtype));
        }

        return false;
    }

    /**
     * Checks if the chart is a smoothed XY chart.
     *
     * @param baseType the base chart type with no subtype.
     * @param subtype  the chart subtype.
     * @return true if the chart is an XY chart with smooth lines, with or without markers.
     */
    public static boolean isSmoothScatter(String baseType, String subtype) {
        return TYPE_CHART_XY.equals(baseType)
                && (SUBTYPE_XY_SMOOTH.equals(subtype) || SUBTYPE_XY_MARKERS_SMOOTH.equals(subtype));
    }

    public ChartTag(ChartTag src) {
        super(src);
    }


    @Override
    public String textTagInObject() {
        ChartTag tag = new ChartTag(this);

        // The reduction runs on the new tag, not on this one, and its text is what is returned.
        tag.reduceToObjectAttributes();

        return tag.safeToText();
    }


    @Override
    public void reduceToObjectAttributes() {
        // Removal goes through the iterator so the map can change while it is walked. Layout and
        // format keys are all dropped. Of the graph keys, only those ending in "-type" or
        // containing "select" stay: graph0-data1-type and graph0-rows-select are kept, while
        // graph0-axis and graph0-series-format are removed. Keys with any other prefix are kept.
        for (Iterator it = attributes.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry entry = (Map.Entry) it.next();
            String key = (String) entry.getKey();

            if (key.startsWith("layout") || key.startsWith("format"))
                it.remove();

            else if (key.startsWith("graph")) {
                if (!key.endsWith("-type") && !key.contains("select"))
                    it.remove();
            }
        }
    }

    public ChartTag(Map map, boolean selfContained, boolean ignoreError) throws TagException {
        // CHART is the same value that getXmlType returns and toText passes.
        super(map, CHART, 0);

        // Converted entries are collected in tmp instead of being written back while the attribute
        // map is iterated. Keys that need no conversion are copied unchanged by the final else.
        HashMap<String, String> tmp = new HashMap<>();
        String select = null;
        for (Iterator it = attributes.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry item = (Map.Entry) it.next();
            String key = (String) item.getKey();
            String value = (String) item.getValue();

            // replace ${row and ${column
            int ind;
            // "${row" is 5 characters and "${column" is 8, which are the lengths skipped after
            // each match, so "${row.name}" becomes "${series.name}". The loops end because neither
            // replacement text contains the pattern it replaces. Any name that only starts with
            // row or column is rewritten as well, so "${rowCount}" becomes "${seriesCount}".
            while ((ind = value.indexOf("${row")) != -1)
                value = value.substring(0, ind) + "${" + ROW_VAR + value.substring(ind + 5);
            while ((ind = value.indexOf("${column")) != -1)
                value = value.substring(0, ind) + "${" + COLUMN_VAR + value.substring(ind + 8);

            // The orientation is used when the type entry is handled, and a bare layout attribute
            // is discarded.
            if (key.equals("orientation"))
                continue; // converted to type along with value
            else if (key.equals("layout"))
                continue; // never used
            else if (key.equals("x-label"))
                tmp.put(indexProperty(PROP_LABEL_AXIS, 0), value);
            else if (key.equals("y-label"))
                tmp.put(indexProperty(PROP_LABEL_AXIS, 1), value);
            else if (key.equals("z-label"))
                tmp.put(indexProperty(PROP_LABEL_AXIS, 2), value);

            else if (key.equals("layout-data-labels-number"))
                tmp.put(indexProperty(PROP_DATA_LABEL_NUMBER, 0), value);
            else if (key.equals("format-x-axis"))
                tmp.put(indexProperty(PROP_FORMAT_AXIS, 0), value);
            else if (key.equals("format-y-axis"))
                tmp.put(indexProperty(PROP_FORMAT_AXIS, 1), value);
            else if (key.equals("format-z-axis")) {
                Checks.checkpoint();
                tmp.put(indexProperty(PROP_FORMAT_AXIS, 2), value);
            } else if (key.equals("format-label"))
                tmp.put(indexProperty(PROP_FORMAT_AXIS_LABEL, 0), value);

            else if (key.equals("layout-format")) {
                String[][] items = BreakOutPairs(value); // attribute:value
                StringBuffer bufLayout = new StringBuffer();
                StringBuffer bufAxis0 = new StringBuffer();
                StringBuffer bufAxis1 = new StringBuffer();
                StringBuffer bufAxis2 = new StringBuffer();
                for (int ind2 = 0; ind2 < items.length; ind2++) {
                    // Every recognized pair is rewritten as "name:value;" so that the pieces can
                    // be joined into one property. For "title:Sales;axis-x:none" this yields
                    // layout-chart "title:Sales;" and layout-axis0-options "axis:none;". Pair
                    // names not listed below are dropped.
                    String val = items[ind2][0] + ':' + items[ind2][1] + ';';
                    if (items[ind2][0].equals("title") || items[ind2][0].equals("legend") || items[ind2][0].equals("plot-area") || items[ind2][0].equals("chart-wall") || items[ind2][0].equals("chart-floor"))
                        bufLayout.append(val);
                    else if (items[ind2][0].equals("layout-data-labels-number")) {
                        Checks.checkpoint();
                        // Inside layout-format the number setting is wrapped as "label:<value>;".
                        // The top-level layout-data-labels-number attribute above is copied
                        // unwrapped to the same key, so whichever of the two is handled last wins.
                        tmp.put(indexProperty(PROP_DATA_LABEL_NUMBER, 0), "label:" + items[ind2][1] + ';');
                    } else if (items[ind2][0].equals("data-labels"))
                        tmp.put(indexProperty(PROP_DATA_LABEL_OPTION, 0), "label:" + items[ind2][1] + ';');
                    else if (items[ind2][0].equals("title-x"))
                        bufAxis0.append("title:").append(items[ind2][1]).append(';');
                    else if (items[ind2][0].equals("title-y"))
                        bufAxis1.append("title:").append(items[ind2][1]).append(';');
                    else if (items[ind2][0].equals("title-z")) {
                        Checks.checkpoint();
                        bufAxis2.append("title:").append(items[ind2][1]).append(';');
                    } else if (items[ind2][0].equals("axis-x"))
                        bufAxis0.append("axis:").append(items[ind2][1]).append(';');
                    else if (items[ind2][0].equals("axis-y"))
                        bufAxis1.append("axis:").append(items[ind2][1]).append(';');
                    else if (items[ind2][0].equals("axis-z")) {
                        Checks.checkpoint();
                        bufAxis2.append("axis:").append(items[ind2][1]).append(';');
                    }
                }
                // A group with no pairs writes no key.
                if (bufLayout.length() > 0)
                    tmp.put(PROP_LAYOUT_OVERRIDE, bufLayout.toString());
                if (bufAxis0.length() > 0)
                    tmp.put(indexProperty(PROP_LAYOUT_AXIS_OPTION, 0), bufAxis0.toString());
                if (bufAxis1.length() > 0)
                    tmp.put(indexProperty(PROP_LAYOUT_AXIS_OPTION, 1), bufAxis1.toString());
                if (bufAxis2.length() > 0)
                    tmp.put(indexProperty(PROP_LAYOUT_AXIS_OPTION, 2), bufAxis2.toString());

                continue;
            } else if (key.equals("select"))
                select = value;

            else if (key.equals(V4PROP_TYPE)) {
                // The orientation is read from the source attributes, not from tmp, so it is found
                // whatever order the map yields the two keys in. The orientation key itself is
                // skipped above.
                String barOrient = (attributes.containsKey(V4PROP_ORIENT) ? attributes.get(V4PROP_ORIENT) : null);
                // convertV4Type returns null for a type or orientation it does not know, and that
                // null is stored as graph0-type.
                tmp.put(indexProperty(PROP_GRAPH_TYPE, 0), convertV4Type(value, barOrient));
                // Version 4 pies get a number first coordinate. A data-type entry handled later
                // can overwrite it.
                if (value.equals(ChartTag.TYPEV4_PIE) || value.equals(ChartTag.TYPEV4_PIE3D))
                    tmp.put("graph0-data0-type", DATA_TYPE_NUMBER);
            } else if (key.equals("schema"))
                tmp.put("style", value);
            else if (key.equals("data-type")) {
                // Values other than CATEGORY, XY and DATE set no data type, which leaves both
                // coordinates at the category default of getDataType.
                if (value.equals("CATEGORY"))
                    tmp.put("graph0-data1-type", DATA_TYPE_NUMBER);
                else if (value.equals("XY")) {
                    tmp.put("graph0-data0-type", DATA_TYPE_NUMBER);
                    tmp.put("graph0-data1-type", DATA_TYPE_NUMBER);
                } else if (value.equals("DATE")) {
                    tmp.put("graph0-data0-type", DATA_TYPE_DATE);
                    tmp.put("graph0-data1-type", DATA_TYPE_NUMBER);
                }
            } else if (key.equals("date"))
                tmp.put("graph0-data0-date", value.toLowerCase());
            else if (key.equals("row-title"))
                tmp.put("graph0-series-select", value);
            else if (key.equals("column-select"))
                tmp.put("graph0-rows-select", value);
            else if (key.equals("x-value")) {
                tmp.put("graph0-data0-select", value);
                // The default of number for x is applied only when the source has no y-value and
                // no entry handled earlier in this loop has set graph0-data0-type. A type or
                // data-type entry handled later overwrites it.
                if (!tmp.containsKey("graph0-data0-type") && !attributes.containsKey("y-value")) {
                    tmp.put("graph0-data0-type", DATA_TYPE_NUMBER);
                }
            } else if (key.equals("x-format"))
                tmp.put("graph0-data0-format", value);
            else if (key.equals("y-value")) {
                tmp.put("graph0-data1-select", value);
                tmp.put("graph0-data1-type", DATA_TYPE_NUMBER);
            } else if (key.equals("y-format"))
                tmp.put("graph0-data1-format", value);
            else
                tmp.put(key, value);
        }

        // convert scatter graph types to xy
        int numGraphs = 0;
        // Graphs are counted from the source attributes, as consecutive graph{n}-type keys
        // starting at graph0. A graph0-type produced from the version 4 type attribute exists only
        // in tmp and is not counted, so such charts have numGraphs 0.
        while (containsAttribute(indexProperty(PROP_GRAPH_TYPE, numGraphs)))
            numGraphs++;
        for (int ind = 0; ind < numGraphs; ind++) {
            String key = indexProperty(PROP_GRAPH_TYPE, ind);
            String type = attributes.get(key);
            if ((type == null) || !type.startsWith("scatter:"))
                continue;
            // 8 is the length of "scatter:", so "scatter:smooth" is stored as "xy:smooth". A bare
            // "scatter" with no colon is left unchanged here; effectiveType maps it to xy when it
            // is read.
            tmp.put(key, TYPE_CHART_XY + ':' + type.substring(8));
        }

        // From here on the tag holds only the converted names. orientation, layout and
        // layout-format no longer exist as attributes.
        attributes = tmp;

        // if a select, apply to all graphs (or create a graph0-select if there are none).
        if (select != null) {
            // Math.max makes sure at least graph0-select is written, which covers charts converted
            // from version 4 attributes where numGraphs is 0. The select value overwrites any
            // graph{n}-select already present for those graphs.
            for (int ind = 0; ind < Math.max(1, numGraphs); ind++)
                attributes.put(indexProperty(PROP_GRAPH_SELECT, ind), select);
        }

        // The check comes after the conversion, so the tag handed to the exception already holds
        // the converted attributes.
        if (!(selfContained || ignoreError))
            throw new TagException(12, this);
    }


    @Override
    public ChartTag duplicate(int copyProps, int copyBody) {
        return new ChartTag(this);
    }


    protected String getModeText() {
        return ("graph0-select");
    }


    @Override
    public String toText() throws TagException {
        return toTagText("<wr:chart", CHART, true);
    }


    @Override
    public String tagNodeName() {
        return "Chart";
    }


    @Override
    public String toDisplay(int type) {
        return toDisplay(type, "[chart]");
    }


    @Override
    public int getXmlType() {
        return CHART;
    }


    @Override
    public String toString() {
        return "<wr:chart />";
    }

    /**
     * Determine how many graphs this chart represents (graph0, graph1, etc.)
     * This does not do any checking that this is a valid graph tag. For example, if there are graph0 and graph2 properties,
     * this will only cover one graph and not graph2.
     *
     * @return The number of consecutive graph{n}-select properties starting at graph0.
     */
    public int getNumGraphs() {
        int numGraphs = 0;

        // This counts graph{n}-select keys, while the constructor counts graph{n}-type keys, so
        // the two counts can differ.
        while (containsAttribute(indexProperty(PROP_GRAPH_SELECT, numGraphs)))
            numGraphs++;

        return numGraphs;
    }

    /**
     * True: this chart's X axis (first axis) is date-based.
     * False: this chart's X axis (first axis) is not date based.
     *
     * @return true if graph0's first coordinate has the type date.
     */
    public boolean isDateBased() {
        String propXDataType = indexProperty(PROP_GRAPH_COORD_TYPE, 0, 0);
        // Only graph0's first coordinate is consulted. The comparison ignores case.
        return (containsAttribute(propXDataType) && (DATA_TYPE_DATE.equalsIgnoreCase(getAttribute(propXDataType))));
    }

    public String[] chartFullType(int graph) {
        String fullTypeSpec = getAttribute(indexProperty(PROP_GRAPH_TYPE, graph));
        return effectiveType(fullTypeSpec);
    }

    public String chartFullTypeStr(int graph) {
        String[] fulltype = chartFullType(graph);
        return (fulltype[0] + ':' + fulltype[1]);
    }

    public String chartBaseType(int graph) {
        return chartFullType(graph)[0];
    }

    public String chartSubtype(int graph) {
        return chartFullType(graph)[1];
    }

    /**
     * Determines if this is an area chart or not. Works with all area chart types.
     *
     * @return true If this is an area chart, false otherwise.
     */
    public boolean isArea(int graph) {
        return TYPE_CHART_AREA.equals(chartBaseType(graph));
    }

    /**
     * Determines if this is a bar chart or not. Works with all bar chart types.
     *
     * @return true If this is a bar chart, false otherwise.
     */
    public boolean isBar(int graph) {
        return TYPE_CHART_BAR.equals(chartBaseType(graph));
    }

    /**
     * Determines if this is a bubble chart or not.
     *
     * @return true If this is a bubble chart, false otherwise.
     */
    public boolean isBubble(int graph) {
        return TYPE_CHART_BUBBLE.equals(chartBaseType(graph));
    }

    /**
     * Determines if this is a column chart or not. Works with all column chart types.
     *
     * @return true If this is a column chart, false otherwise.
     */
    public boolean isColumn(int graph) {
        return TYPE_CHART_COLUMN.equals(chartBaseType(graph));
    }

    public boolean isDoughnut(int graph) {
        return TYPE_CHART_DOUGHNUT.equals(chartBaseType(graph));
    }

    public boolean isLine(int graph) {
        return TYPE_CHART_LINE.equals(chartBaseType(graph));
    }

    public boolean isPie(int graph) {
        return TYPE_CHART_PIE.equals(chartBaseType(graph));
    }

    public boolean isRadar(int graph) {
        return TYPE_CHART_RADAR.equals(chartBaseType(graph));
    }

    public boolean isStock(int graph) {
        return TYPE_CHART_STOCK.equals(chartBaseType(graph));
    }

    public boolean isSurface(int graph) {
        return TYPE_CHART_SURFACE.equals(chartBaseType(graph));
    }

    public boolean isXY(int graph) {
        return TYPE_CHART_XY.equals(chartBaseType(graph));
    }

    public boolean isCategoryType(int index) {
        // Bubble, radar, stock, surface and xy graphs, and any unrecognized base type, are not
        // category types.
        return (isArea(index) || isBar(index) || isColumn(index) || isDoughnut(index) || isLine(index) || isPie(index));
    }

    public boolean is3D(int graph) {
        String propType = indexProperty(PROP_GRAPH_TYPE, graph);
        // This tests the raw attribute, not the normalized type, and matches "3d" anywhere in it,
        // as in "bar:3d-clustered" or "pie:3d-exploded". A graph with no type attribute is never
        // 3D.
        return (containsAttribute(propType) && (getAttribute(propType).indexOf("3d") != -1));
    }

    public String getAxisSide(int graph) {
        String graphAxisSide = getAttribute(indexProperty(PROP_GRAPH_AXIS, graph));
        // Null or blank means the left side; a given value is trimmed but keeps its case.
        if (graphAxisSide == null)
            return CHART_SIDE_LEFT;

        graphAxisSide = graphAxisSide.trim();
        if (graphAxisSide.length() < 1)
            return CHART_SIDE_LEFT;

        return graphAxisSide;
    }

    public String getXAxisSide(int graph) {
        // Null or blank means the bottom side; a given value is trimmed but keeps its case.
        String xAxSide = getAttribute(indexProperty(PROP_GRAPH_XAXIS, graph));
        if (xAxSide == null)
            return CHART_SIDE_BOTTOM;

        xAxSide = xAxSide.trim();
        if (xAxSide.length() < 1)
            return CHART_SIDE_BOTTOM;

        return xAxSide;
    }


    public String getDataType(int graph, int coord) {
        String propCoord = indexProperty(PROP_GRAPH_COORD_TYPE, graph, coord);
        // Without a graph{g}-data{c}-type attribute, every coordinate is treated as category.
        if (containsAttribute(propCoord))
            return getAttribute(propCoord);

        return DATA_TYPE_CATEGORY;
    }


    public String getDataType(int axis) {
        // Axis 0 is the bottom axis and reads coordinate 0. Axes 1 and 2 are the left and right
        // axes and read coordinate 1. Any other index throws ArrayIndexOutOfBoundsException.
        String axisSide = (new String[]{ChartTag.CHART_SIDE_BOTTOM, ChartTag.CHART_SIDE_LEFT, ChartTag.CHART_SIDE_RIGHT})[axis];
        int coord = (new int[]{0, 1, 1})[axis];
        int graph = 0;
        // A graph matches when either its value axis side or its category axis side equals the
        // wanted side. If none matches, graph ends at getNumGraphs() and the lookup below reads a
        // graph with no select, which returns category unless that type key happens to exist.
        while ((graph < getNumGraphs()) && (!axisSide.equals(getAxisSide(graph)) && !axisSide.equals(getXAxisSide(graph))))
            graph++;

        return getDataType(graph, coord);
    }

    public static String[][] BreakOutPairs(String props) {
        ArrayList overs = new ArrayList();

        // StringTokenizer skips empty tokens, so doubled or trailing semicolons add no pair.
        StringTokenizer tok = new StringTokenizer(props, ";");
        while (tok.hasMoreElements()) {
            String str = tok.nextToken();
            int pos = str.indexOf(':');
            // Each non-empty token must contain a colon. For a token without one, indexOf returns
            // -1 and substring(0, -1) throws StringIndexOutOfBoundsException. The split is at the
            // first colon, so a value may hold further colons. For example, "title: Sales
            // ;legend:right" gives {"title", "Sales"} and {"legend", "right"}.
            overs.add(new String[]{str.substring(0, pos).trim(), str.substring(pos + 1).trim()});
        }

        return (String[][]) overs.toArray(new String[0][0]);
    }
}
