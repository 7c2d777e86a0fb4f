package net.evsavo.tags;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

import net.evsavo.env.Diagnostics;

/**
 * <p/>
 * This is a chart tag, written as "&lt;wr:chart ...&gt;".
 */
public class ChartTag extends BaseTag
{
    /**
     * Series var name.
     */
    public static final String ROW_VAR = "series";

    /**
     * data var name.
     */
    public static final String COLUMN_VAR = "data";

    /**
     * chart-title property name.
     */
    public static final String PROP_CHART_TITLE = "chart-title";

    /**
     * label-axis property name. Label for axis x, y, or z.
     */
    public static final String PROP_LABEL_AXIS = "label-axis{0}";

    /**
     * layout-chart property name. Layout of the title, legend, plot area, wall and floor.
     */
    public static final String PROP_LAYOUT_OVERRIDE = "layout-chart";

    /**
     * layout-axisN-options property name. Layout options of axis N.
     */
    public static final String PROP_LAYOUT_AXIS_OPTION = "layout-axis{0}-options";

    /**
     * layout-axisN-number property name. Number layout of axis N.
     */
    public static final String PROP_LAYOUT_AXIS_NUMBER = "layout-axis{0}-number";

    /**
     * graphN-data-label-option property name. Data label options of graph N.
     */
    public static final String PROP_DATA_LABEL_OPTION = "graph{0}-data-label-option";
    /**
     * graphN-data-label-number property name. Number layout of the data labels of graph N.
     */
    public static final String PROP_DATA_LABEL_NUMBER = "graph{0}-data-label-number";

    /**
     * format-title property name. Format of the chart title.
     */
    public static final String PROP_FORMAT_TITLE = "format-title";

    /**
     * format-legend property name. Format of the legend.
     */
    public static final String PROP_FORMAT_LEGEND = "format-legend";

    /**
     * format-background property name. Format on background of chart.
     */
    public static final String PROP_FORMAT_BACKGROUND = "format-background";

    /**
     * format-wall property name. Format on wall of chart.
     */
    public static final String PROP_FORMAT_WALL = "format-wall";

    /**
     * format-floor property name. Format on floor of chart.
     */
    public static final String PROP_FORMAT_FLOOR = "format-floor";

    /**
     * format-plot property name. Format on plot area.
     */
    public static final String PROP_FORMAT_PLOT = "format-plot";

    /**
     * format-graphN property name. Format on graph N.
     */
    public static final String PROP_FORMAT_GRAPH = "format-graph{0}";

    /**
     * format-axisN property name. Format on specified axis.
     */
    public static final String PROP_FORMAT_AXIS = "format-axis{0}";

    /**
     * format-axisN-label property name. Format on axis labels.
     */
    public static final String PROP_FORMAT_AXIS_LABEL = "format-axis{0}-label";

    /**
     * format-graphN-data-label property name. Format on data labels.
     */
    public static final String PROP_FORMAT_DATA_LABEL = "format-graph{0}-data-label";

    /**
     * format-columnN property name. Format of particular column (series).
     */
    public static final String PROP_FORMAT_COLUMN = "format-column{0}";

    /**
     * graphN-type property name. One of: bar, column, line, pie, xy, scatter, area, stock, surface,
     * doughnut, bubble, radar. May include graph subtype, seperated by colon: column:clustered
     */
    public static final String PROP_GRAPH_TYPE = "graph{0}-type";

    /**
     * graphN-axis property name. Axis side. One of left, right.
     */
    public static final String PROP_GRAPH_AXIS = "graph{0}-axis";

    /**
     * graphN-xaxis property name. X axis side. One of top, bottom.
     */
    public static final String PROP_GRAPH_XAXIS = "graph{0}-xaxis";

    /**
     * graphN-select property name. Select for graph N.
     */
    public static final String PROP_GRAPH_SELECT = "graph{0}-select";

    /**
     * graphN-series-format property name. Format for an individual series.
     */
    public static final String PROP_GRAPH_SERIES_FORMAT = "graph{0}-series-format";

    /**
     * graphN-series-select property name. Select for series name
     */
    public static final String PROP_GRAPH_SERIES_SELECT = "graph{0}-series-select";

    /**
     * graphN-rows-select property name. Select for row
     */
    public static final String PROP_GRAPH_ROWS_SELECT = "graph{0}-rows-select";

    /**
     * graphN-dataM-select property name. Select for data for coordinate.
     */
    public static final String PROP_GRAPH_COORD_SELECT = "graph{0}-data{1}-select";

    /**
     * graphN-dataM-type property name. Type of coordinate data. One of category,
     * number, date.
     */
    public static final String PROP_GRAPH_COORD_TYPE = "graph{0}-data{1}-type";

    /**
     * graphN-dataM-format property name. Number format to use on coordinate data.
     */
    public static final String PROP_GRAPH_COORD_FORMAT = "graph{0}-data{1}-format";

    /**
     * graphN-dataM-date property name. How to format a date on coordinate data. One of the
     * DATE_RANGE values.
     */
    public static final String PROP_GRAPH_COORD_DATE = "graph{0}-data{1}-date";

    /**
     * graphN-dataM-errup property name. Number of units on coordinate data to add (opposite of errdown).
     */
    public static final String PROP_GRAPH_COORD_ERRUP = "graph{0}-data{1}-errup";

    /**
     * graphN-dataM-errdown property name. Number of units on coordinate data to subtract (opposite
     * of errup).
     */
    public static final String PROP_GRAPH_COORD_ERRDOWN = "graph{0}-data{1}-errdown";

    /**
     * The V4 chart type property.
     */
    public static final String V4PROP_TYPE = "type";

    /**
     * The chart orientation property. Use only with BAR types.
     */
    public static final String V4PROP_ORIENT = "orientation";

    /**
     * Value for horizontal chart for V4PROP_ORIENT.
     */
    public static final String V4ORIENT_HORZ = "horizontal";

    /**
     * Value for vertical chart for V4PROP_ORIENT.
     */
    public static final String V4ORIENT_VERT = "vertical";

    /**
     * Default when the graph type is not specified.
     */
    public static final String TYPE_CHART_DEFAULT = "column:clustered";

    /**
     * The main chart type column.
     */
    public static final String TYPE_CHART_COLUMN = "column";

    /**
     * The main chart type line.
     */
    public static final String TYPE_CHART_LINE = "line";

    /**
     * The main chart type pie.
     */
    public static final String TYPE_CHART_PIE = "pie";

    /**
     * The main chart type bar.
     */
    public static final String TYPE_CHART_BAR = "bar";

    /**
     * The main chart type area.
     */
    public static final String TYPE_CHART_AREA = "area";

    /**
     * The main chart type XY (scatter/X-Y scatter).
     */
    public static final String TYPE_CHART_XY = "xy";

    /**
     * The main chart type scatter (old XY).
     */
    public static final String TYPE_CHART_SCATTER = "scatter";

    /**
     * The main chart type stock.
     */
    public static final String TYPE_CHART_STOCK = "stock";

    /**
     * The main chart type surface.
     */
    public static final String TYPE_CHART_SURFACE = "surface";

    /**
     * The main chart type doughnut.
     */
    public static final String TYPE_CHART_DOUGHNUT = "doughnut";

    /**
     * The main chart type bubble.
     */
    public static final String TYPE_CHART_BUBBLE = "bubble";

    /**
     * The main chart type radar.
     */
    public static final String TYPE_CHART_RADAR = "radar";

    /**
     * The default subtype for Area chart.
     */
    public static final String SUBTYPE_AREA_STANDARD = "standard";

    /**
     * The stacked subtype for Area chart.
     */
    public static final String SUBTYPE_AREA_STACKED = "stacked";

    /**
     * The 100% stacked (PctStacked) subtype for Area chart.
     */
    public static final String SUBTYPE_AREA_PCTSTACKED = "100-stacked";

    /**
     * The 3D standard subtype for Area chart.
     */
    public static final String SUBTYPE_AREA_3D_STANDARD = "3d-standard";

    /**
     * The 3D stacked subtype for Area chart.
     */
    public static final String SUBTYPE_AREA_3D_STACKED = "3d-stacked";

    /**
     * The 3D 100% stacked (PctStacked) subtype for Area chart.
     */
    public static final String SUBTYPE_AREA_3D_PCTSTACKED = "3d-100-stacked";

    /**
     * The standard subtype for Bar chart. This is aliased to clustered.
     */
    public static final String SUBTYPE_BAR_STANDARD = "standard";

    /**
     * The Clustered subtype for Bar chart.
     */
    public static final String SUBTYPE_BAR_CLUSTERED = "clustered";

    /**
     * The Stacked subtype for Bar chart.
     */
    public static final String SUBTYPE_BAR_STACKED = "stacked";

    /**
     * The 100% Stacked (PctStacked) subtype for Bar chart.
     */
    public static final String SUBTYPE_BAR_PCTSTACKED = "100-stacked";

    /**
     * The 3D Clustered subtype for Bar chart.
     */
    public static final String SUBTYPE_BAR_3D_CLUSTERED = "3d-clustered";

    /**
     * The 3D Stacked subtype for Bar chart.
     */
    public static final String SUBTYPE_BAR_3D_STACKED = "3d-stacked";

    /**
     * The 3D 100% Stacked (PctStacked) subtype for Bar chart.
     */
    public static final String SUBTYPE_BAR_3D_PCTSTACKED = "3d-100-stacked";

    /**
     * The Cylinder Clustered subtype for Bar chart.
     */
    public static final String SUBTYPE_BAR_CYLINDER_CLUSTERED = "cylinder-clustered";

    /**
     * The Cylinder Stacked subtype for Bar chart.
     */
    public static final String SUBTYPE_BAR_CYLINDER_STACKED = "cylinder-stacked";

    /**
     * The Cylinder 100% Stacked (PctStacked) subtype for Bar chart.
     */
    public static final String SUBTYPE_BAR_CYLINDER_PCTSTACKED = "cylinder-100-stacked";

    /**
     * The Cone Clustered subtype for Bar chart.
     */
    public static final String SUBTYPE_BAR_CONE_CLUSTERED = "cone-clustered";

    /**
     * The Cone Stacked subtype for Bar chart.
     */
    public static final String SUBTYPE_BAR_CONE_STACKED = "cone-stacked";

    /**
     * The Cone 100% Stacked (PctStacked) subtype for Bar chart.
     */
    public static final String SUBTYPE_BAR_CONE_PCTSTACKED = "cone-100-stacked";

    /**
     * The Pyramid Clustered subtype for Bar chart.
     */
    public static final String SUBTYPE_BAR_PYRAMID_CLUSTERED = "pyramid-clustered";

    /**
     * The Pyramid Stacked subtype for Bar chart.
     */
    public static final String SUBTYPE_BAR_PYRAMID_STACKED = "pyramid-stacked";

    /**
     * The Pyramid 100% Stacked (PctStacked) subtype for Bar chart.
     */
    public static final String SUBTYPE_BAR_PYRAMID_PCTSTACKED = "pyramid-100-stacked";

    /**
     * The default subtype for Bubble chart.
     */
    public static final String SUBTYPE_BUBBLE_STANDARD = "standard";

    /**
     * The 3D standard subtype for Bubble chart.
     */
    public static final String SUBTYPE_BUBBLE_3D_STANDARD = "3d-standard";

    /**
     * The standard subtype for Column chart. This is aliased to clustered.
     */
    public static final String SUBTYPE_COLUMN_STANDARD = "standard";

    /**
     * The Clustered subtype for Column chart.
     */
    public static final String SUBTYPE_COLUMN_CLUSTERED = "clustered";

    /**
     * The Stacked subtype for Column chart.
     */
    public static final String SUBTYPE_COLUMN_STACKED = "stacked";

    /**
     * The 100% Stacked (PctStacked) subtype for Column chart.
     */
    public static final String SUBTYPE_COLUMN_PCTSTACKED = "100-stacked";

    /**
     * The 3D Clustered subtype for Column chart.
     */
    public static final String SUBTYPE_COLUMN_3D_CLUSTERED = "3d-clustered";

    /**
     * The 3D Stacked subtype for Column chart.
     */
    public static final String SUBTYPE_COLUMN_3D_STACKED = "3d-stacked";

    /**
     * The 3D 100% Stacked (PctStacked) subtype for Column chart.
     */
    public static final String SUBTYPE_COLUMN_3D_PCTSTACKED = "3d-100-stacked";

    /**
     * The Cylinder Clustered subtype for Column chart.
     */
    public static final String SUBTYPE_COLUMN_CYLINDER_CLUSTERED = "cylinder-clustered";

    /**
     * The Cylinder Stacked subtype for Column chart.
     */
    public static final String SUBTYPE_COLUMN_CYLINDER_STACKED = "cylinder-stacked";

    /**
     * The Cylinder 100% Stacked (PctStacked) subtype for Column chart.
     */
    public static final String SUBTYPE_COLUMN_CYLINDER_PCTSTACKED = "cylinder-100-stacked";

    /**
     * The Cone Clustered subtype for Column chart.
     */
    public static final String SUBTYPE_COLUMN_CONE_CLUSTERED = "cone-clustered";

    /**
     * The Cone Stacked subtype for Column chart.
     */
    public static final String SUBTYPE_COLUMN_CONE_STACKED = "cone-stacked";

    /**
     * The Cone 100% Stacked (PctStacked) subtype for Column chart.
     */
    public static final String SUBTYPE_COLUMN_CONE_PCTSTACKED = "cone-100-stacked";

    /**
     * The Pyramid Clustered subtype for Column chart.
     */
    public static final String SUBTYPE_COLUMN_PYRAMID_CLUSTERED = "pyramid-clustered";

    /**
     * The Pyramid Stacked subtype for Column chart.
     */
    public static final String SUBTYPE_COLUMN_PYRAMID_STACKED = "pyramid-stacked";

    /**
     * The Pyramid 100% Stacked (PctStacked) subtype for Column chart.
     */
    public static final String SUBTYPE_COLUMN_PYRAMID_PCTSTACKED = "pyramid-100-stacked";

    /**
     * The default subtype for Doughnut chart.
     */
    public static final String SUBTYPE_DOUGHNUT_STANDARD = "standard";

    /**
     * The Exploded subtype for Doughnut chart.
     */
    public static final String SUBTYPE_DOUGHNUT_EXPLODED = "exploded";

    /**
     * The default subtype for Line chart.
     */
    public static final String SUBTYPE_LINE_STANDARD = "standard";

    /**
     * The Stacked subtype for Line chart.
     */
    public static final String SUBTYPE_LINE_STACKED = "stacked";

    /**
     * The 100% Stacked (PctStacked) subtype for Line chart.
     */
    public static final String SUBTYPE_LINE_PCTSTACKED = "100-stacked";

    /**
     * The line with markers subtype for Line chart.
     */
    public static final String SUBTYPE_LINE_MARKERS = "line-markers";

    /**
     * The stacked with markers subtype for Line chart.
     */
    public static final String SUBTYPE_LINE_STACKED_MARKERS = "stacked-markers";

    /**
     * The 100% stacked (pct stacked) with markers subtype for Line chart.
     */
    public static final String SUBTYPE_LINE_PCTSTACKED_MARKERS = "100-stacked-markers";

    /**
     * The 3D standard subtype for Line chart.
     */
    public static final String SUBTYPE_LINE_3D_STANDARD = "3d-standard";

    /**
     * The default subtype for Pie chart.
     */
    public static final String SUBTYPE_PIE_STANDARD = "standard";

    /**
     * The Exploded subtype for Pie chart.
     */
    public static final String SUBTYPE_PIE_EXPLODED = "exploded";

    /**
     * The pie of pie subtype for Pie chart.
     */
    public static final String SUBTYPE_PIE_PIE = "pie-pie";

    /**
     * The bar of pie subtype for Pie chart.
     */
    public static final String SUBTYPE_PIE_BAR = "bar";

    /**
     * The 3D standard subtype for Pie chart.
     */
    public static final String SUBTYPE_PIE_3D_STANDARD = "3d-standard";

    /**
     * The 3D Exploded subtype for Pie chart.
     */
    public static final String SUBTYPE_PIE_3D_EXPLODED = "3d-exploded";

    /**
     * The default subtype for Radar chart.
     */
    public static final String SUBTYPE_RADAR_STANDARD = "standard";

    /**
     * The Markers subtype for Radar chart.
     */
    public static final String SUBTYPE_RADAR_MARKERS = "markers";

    /**
     * The Filled subtype for Radar chart.
     */
    public static final String SUBTYPE_RADAR_FILLED = "filled";

    /**
     * The default subtype for Stock chart.
     */
    public static final String SUBTYPE_STOCK_HLC = "hlc";

    /**
     * The Open High Low Close subtype for Stock chart.
     */
    public static final String SUBTYPE_STOCK_OHLC = "ohlc";

    /**
     * The High Low Close Volume subtype for Stock chart.
     */
    public static final String SUBTYPE_STOCK_HLCV = "hlcv";

    /**
     * The Open High Low Close Volume subtype for Stock chart.
     */
    public static final String SUBTYPE_STOCK_OHLCV = "ohlcv";

    /**
     * The default subtype for Surface chart.
     */
    public static final String SUBTYPE_SURFACE_STANDARD = "standard";

    /**
     * The Wireframe Standard subtype for Surface chart.
     */
    public static final String SUBTYPE_SURFACE_WIREFRAME_STANDARD = "wireframe-standard";

    /**
     * The Contour subtype for Surface chart.
     */
    public static final String SUBTYPE_SURFACE_CONTOUR = "contour";

    /**
     * The Wireframe Contour subtype for Surface chart.
     */
    public static final String SUBTYPE_SURFACE_WIREFRAME_CONTOUR = "wireframe-contour";

    /**
     * The markers subtype for XY chart. This is the default subtype for XY chart.
     */
    public static final String SUBTYPE_XY_MARKERS = "markers";

    /**
     * The markers-smooth subtype for XY chart.
     */
    public static final String SUBTYPE_XY_MARKERS_SMOOTH = "markers-smooth";

    /**
     * The smooth subtype for XY chart.
     */
    public static final String SUBTYPE_XY_SMOOTH = "smooth";

    /**
     * The markers-straight subtype for XY chart.
     */
    public static final String SUBTYPE_XY_MARKERS_STRAIGHT = "markers-straight";

    /**
     * The straight subtype for XY chart.
     */
    public static final String SUBTYPE_XY_STRAIGHT = "straight";

    //Two subtypes are aliases for existing sub types
    private static HashMap subtypeAliases  = new HashMap();
    private static HashMap defaultSubtypes = new HashMap();
    static
    {
        // The keys are full type strings declared further down. The qualified forward reference
        // yields their text here because each is a compile-time constant built only from literals.
        // So the keys are "bar:standard" and "column:standard", and both map to "clustered".
        subtypeAliases.put(ChartTag.FULLTYPE_BAR_STANDARD,SUBTYPE_BAR_CLUSTERED);
        subtypeAliases.put(ChartTag.FULLTYPE_COL_STANDARD,SUBTYPE_COLUMN_CLUSTERED);

        // This is the subtype effectiveType uses when a type has no colon, e.g. "stock" becomes
        // {"stock","hlc"}. There is no "scatter" entry because effectiveType rewrites it to "xy"
        // before the lookup. A base type missing from this map gets a null subtype.
        defaultSubtypes.put(TYPE_CHART_AREA,SUBTYPE_AREA_STANDARD);
        defaultSubtypes.put(TYPE_CHART_BAR,SUBTYPE_BAR_CLUSTERED);
        defaultSubtypes.put(TYPE_CHART_BUBBLE,SUBTYPE_BUBBLE_STANDARD);
        defaultSubtypes.put(TYPE_CHART_COLUMN,SUBTYPE_COLUMN_CLUSTERED);
        defaultSubtypes.put(TYPE_CHART_DOUGHNUT,SUBTYPE_DOUGHNUT_STANDARD);
        defaultSubtypes.put(TYPE_CHART_LINE,SUBTYPE_LINE_STANDARD);
        defaultSubtypes.put(TYPE_CHART_PIE,SUBTYPE_PIE_STANDARD);
        defaultSubtypes.put(TYPE_CHART_RADAR,SUBTYPE_RADAR_STANDARD);
        defaultSubtypes.put(TYPE_CHART_STOCK,SUBTYPE_STOCK_HLC);
        defaultSubtypes.put(TYPE_CHART_SURFACE,SUBTYPE_SURFACE_STANDARD);
        defaultSubtypes.put(TYPE_CHART_XY,SUBTYPE_XY_MARKERS);
    }

    public static final String FULLTYPE_AREA_STANDARD      = TYPE_CHART_AREA + ':' + SUBTYPE_AREA_STANDARD;
    public static final String FULLTYPE_AREA_STACKED       = TYPE_CHART_AREA + ':' + SUBTYPE_AREA_STACKED;
    public static final String FULLTYPE_AREA_PCTSTACKED    = TYPE_CHART_AREA + ':' + SUBTYPE_AREA_PCTSTACKED;
    public static final String FULLTYPE_AREA_3D_STANDARD   = TYPE_CHART_AREA + ':' + SUBTYPE_AREA_3D_STANDARD;
    public static final String FULLTYPE_AREA_3D_STACKED    = TYPE_CHART_AREA + ':' + SUBTYPE_AREA_3D_STACKED;
    public static final String FULLTYPE_AREA_3D_PCTSTACKED = TYPE_CHART_AREA + ':' + SUBTYPE_AREA_3D_PCTSTACKED;

    public static final String FULLTYPE_BAR_STANDARD        = TYPE_CHART_BAR + ':' + SUBTYPE_BAR_STANDARD;
    public static final String FULLTYPE_BAR_CLUSTERED       = TYPE_CHART_BAR + ':' + SUBTYPE_BAR_CLUSTERED;
    public static final String FULLTYPE_BAR_STACKED         = TYPE_CHART_BAR + ':' + SUBTYPE_BAR_STACKED;
    public static final String FULLTYPE_BAR_PCTSTACKED      = TYPE_CHART_BAR + ':' + SUBTYPE_BAR_PCTSTACKED;
    public static final String FULLTYPE_BAR_3D_CLUSTERED    = TYPE_CHART_BAR + ':' + SUBTYPE_BAR_3D_CLUSTERED;
    public static final String FULLTYPE_BAR_3D_STACKED      = TYPE_CHART_BAR + ':' + SUBTYPE_BAR_3D_STACKED;
    public static final String FULLTYPE_BAR_3D_PCTSTACKED   = TYPE_CHART_BAR + ':' + SUBTYPE_BAR_3D_PCTSTACKED;
    public static final String FULLTYPE_BAR_CYL_CLUSTERED   = TYPE_CHART_BAR + ':' + SUBTYPE_BAR_CYLINDER_CLUSTERED;
    public static final String FULLTYPE_BAR_CYL_STACKED     = TYPE_CHART_BAR + ':' + SUBTYPE_BAR_CYLINDER_STACKED;
    public static final String FULLTYPE_BAR_CYL_PCTSTACKED  = TYPE_CHART_BAR + ':' + SUBTYPE_BAR_CYLINDER_PCTSTACKED;
    public static final String FULLTYPE_BAR_CON_CLUSTERED   = TYPE_CHART_BAR + ':' + SUBTYPE_BAR_CONE_CLUSTERED;
    public static final String FULLTYPE_BAR_CON_STACKED     = TYPE_CHART_BAR + ':' + SUBTYPE_BAR_CONE_STACKED;
    public static final String FULLTYPE_BAR_CON_PCTSTACKED  = TYPE_CHART_BAR + ':' + SUBTYPE_BAR_CONE_PCTSTACKED;
    public static final String FULLTYPE_BAR_PYR_CLUSTERED   = TYPE_CHART_BAR + ':' + SUBTYPE_BAR_PYRAMID_CLUSTERED;
    public static final String FULLTYPE_BAR_PYR_STACKED     = TYPE_CHART_BAR + ':' + SUBTYPE_BAR_PYRAMID_STACKED;
    public static final String FULLTYPE_BAR_PYR_PCTSTACKED  = TYPE_CHART_BAR + ':' + SUBTYPE_BAR_PYRAMID_PCTSTACKED;

    public static final String FULLTYPE_BUBBLE_STANDARD    = TYPE_CHART_BUBBLE + ':' + SUBTYPE_BUBBLE_STANDARD;
    public static final String FULLTYPE_BUBBLE_3D_STANDARD = TYPE_CHART_BUBBLE + ':' + SUBTYPE_BUBBLE_3D_STANDARD;

    public static final String FULLTYPE_COL_STANDARD        = TYPE_CHART_COLUMN + ':' + SUBTYPE_COLUMN_STANDARD;
    public static final String FULLTYPE_COL_CLUSTERED       = TYPE_CHART_COLUMN + ':' + SUBTYPE_COLUMN_CLUSTERED;
    public static final String FULLTYPE_COL_STACKED         = TYPE_CHART_COLUMN + ':' + SUBTYPE_COLUMN_STACKED;
    public static final String FULLTYPE_COL_PCTSTACKED      = TYPE_CHART_COLUMN + ':' + SUBTYPE_COLUMN_PCTSTACKED;
    public static final String FULLTYPE_COL_3D_CLUSTERED    = TYPE_CHART_COLUMN + ':' + SUBTYPE_COLUMN_3D_CLUSTERED;
    public static final String FULLTYPE_COL_3D_STACKED      = TYPE_CHART_COLUMN + ':' + SUBTYPE_COLUMN_3D_STACKED;
    public static final String FULLTYPE_COL_3D_PCTSTACKED   = TYPE_CHART_COLUMN + ':' + SUBTYPE_COLUMN_3D_PCTSTACKED;
    public static final String FULLTYPE_COL_CYL_CLUSTERED   = TYPE_CHART_COLUMN + ':' + SUBTYPE_COLUMN_CYLINDER_CLUSTERED;
    public static final String FULLTYPE_COL_CYL_STACKED     = TYPE_CHART_COLUMN + ':' + SUBTYPE_COLUMN_CYLINDER_STACKED;
    public static final String FULLTYPE_COL_CYL_PCTSTACKED  = TYPE_CHART_COLUMN + ':' + SUBTYPE_COLUMN_CYLINDER_PCTSTACKED;
    public static final String FULLTYPE_COL_CON_CLUSTERED   = TYPE_CHART_COLUMN + ':' + SUBTYPE_COLUMN_CONE_CLUSTERED;
    public static final String FULLTYPE_COL_CON_STACKED     = TYPE_CHART_COLUMN + ':' + SUBTYPE_COLUMN_CONE_STACKED;
    public static final String FULLTYPE_COL_CON_PCTSTACKED  = TYPE_CHART_COLUMN + ':' + SUBTYPE_COLUMN_CONE_PCTSTACKED;
    public static final String FULLTYPE_COL_PYR_CLUSTERED   = TYPE_CHART_COLUMN + ':' + SUBTYPE_COLUMN_PYRAMID_CLUSTERED;
    public static final String FULLTYPE_COL_PYR_STACKED     = TYPE_CHART_COLUMN + ':' + SUBTYPE_COLUMN_PYRAMID_STACKED;
    public static final String FULLTYPE_COL_PYR_PCTSTACKED  = TYPE_CHART_COLUMN + ':' + SUBTYPE_COLUMN_PYRAMID_PCTSTACKED;

    public static final String FULLTYPE_DOUGHNUT_STANDARD = TYPE_CHART_DOUGHNUT + ':' + SUBTYPE_DOUGHNUT_STANDARD;
    public static final String FULLTYPE_DOUGHNUT_EXPLODED = TYPE_CHART_DOUGHNUT + ':' + SUBTYPE_DOUGHNUT_EXPLODED;

    public static final String FULLTYPE_LINE_STANDARD     = TYPE_CHART_LINE + ':' + SUBTYPE_LINE_STANDARD;
    public static final String FULLTYPE_LINE_STACKED      = TYPE_CHART_LINE + ':' + SUBTYPE_LINE_STACKED;
    public static final String FULLTYPE_LINE_PCTSTACKED   = TYPE_CHART_LINE + ':' + SUBTYPE_LINE_PCTSTACKED;
    public static final String FULLTYPE_LINE_MARKERS      = TYPE_CHART_LINE + ':' + SUBTYPE_LINE_MARKERS;
    public static final String FULLTYPE_LINE_STACKMARKERS = TYPE_CHART_LINE + ':' + SUBTYPE_LINE_STACKED_MARKERS;
    public static final String FULLTYPE_LINE_PCTSTKMARKERS = TYPE_CHART_LINE + ':' + SUBTYPE_LINE_PCTSTACKED_MARKERS;
    public static final String FULLTYPE_LINE_3D_STANDARD = TYPE_CHART_LINE + ':' + SUBTYPE_LINE_3D_STANDARD;

    public static final String FULLTYPE_PIE_STANDARD  = TYPE_CHART_PIE + ':' + SUBTYPE_PIE_STANDARD;
    public static final String FULLTYPE_PIE_EXPLODED  = TYPE_CHART_PIE + ':' + SUBTYPE_PIE_EXPLODED;
    public static final String FULLTYPE_PIE_PIE       = TYPE_CHART_PIE + ':' + SUBTYPE_PIE_PIE;
    public static final String FULLTYPE_PIE_BAR       = TYPE_CHART_PIE + ':' + SUBTYPE_PIE_BAR;
    public static final String FULLTYPE_PIE_3D_STANDARD = TYPE_CHART_PIE + ':' + SUBTYPE_PIE_3D_STANDARD;
    public static final String FULLTYPE_PIE_3D_EXPLODED = TYPE_CHART_PIE + ':' + SUBTYPE_PIE_3D_EXPLODED;

    public static final String FULLTYPE_RADAR_STANDARD = TYPE_CHART_RADAR + ':' + SUBTYPE_RADAR_STANDARD;
    public static final String FULLTYPE_RADAR_MARKERS  = TYPE_CHART_RADAR + ':' + SUBTYPE_RADAR_MARKERS;
    public static final String FULLTYPE_RADAR_FILLED   = TYPE_CHART_RADAR + ':' + SUBTYPE_RADAR_FILLED;

    public static final String FULLTYPE_STOCK_HLC   = TYPE_CHART_STOCK + ':' + SUBTYPE_STOCK_HLC;
    public static final String FULLTYPE_STOCK_OHLC  = TYPE_CHART_STOCK + ':' + SUBTYPE_STOCK_OHLC;
    public static final String FULLTYPE_STOCK_HLCV  = TYPE_CHART_STOCK + ':' + SUBTYPE_STOCK_HLCV;
    public static final String FULLTYPE_STOCK_OHLCV = TYPE_CHART_STOCK + ':' + SUBTYPE_STOCK_OHLCV;

    public static final String FULLTYPE_SURFACE_STANDARD = TYPE_CHART_SURFACE + ':' + SUBTYPE_SURFACE_STANDARD;
    public static final String FULLTYPE_SURFACE_WIRESTD   = TYPE_CHART_SURFACE + ':' + SUBTYPE_SURFACE_WIREFRAME_STANDARD;
    public static final String FULLTYPE_SURFACE_CONTOUR = TYPE_CHART_SURFACE + ':' + SUBTYPE_SURFACE_CONTOUR;
    public static final String FULLTYPE_SURFACE_WIRECTR = TYPE_CHART_SURFACE + ':' + SUBTYPE_SURFACE_WIREFRAME_CONTOUR;

    public static final String FULLTYPE_XY_MARKERS     = TYPE_CHART_XY + ':' + SUBTYPE_XY_MARKERS;
    public static final String FULLTYPE_XY_MARKERSSMTH = TYPE_CHART_XY + ':' + SUBTYPE_XY_MARKERS_SMOOTH;
    public static final String FULLTYPE_XY_SMOOTH      = TYPE_CHART_XY + ':' + SUBTYPE_XY_SMOOTH;
    public static final String FULLTYPE_XY_MARKERSSTRT = TYPE_CHART_XY + ':' + SUBTYPE_XY_MARKERS_STRAIGHT;
    public static final String FULLTYPE_XY_STRAIGHT    = TYPE_CHART_XY + ':' + SUBTYPE_XY_STRAIGHT;

    //V4 chart type constants.
    public static final String TYPEV4_AREA   = "AREA";
    public static final String TYPEV4_BAR    = "BAR";
    public static final String TYPEV4_BAR3D  = "BAR3D";
    public static final String TYPEV4_LINE   = "LINE";
    public static final String TYPEV4_LINE3D = "LINE3D";
    public static final String TYPEV4_PIE    = "PIE";
    public static final String TYPEV4_PIE3D  = "PIE3D";
    private static ArrayList v4Types = new ArrayList();
    /**
     * v4Types holds the exact, upper-case V4 names accepted by isV4Type. For the bar entries,
     * v4TypeMap keys are the V4 name with the orientation text appended: "BAR" + "vertical" =
     * "BARvertical" maps to "column". Values are either a bare base type, left for effectiveType
     * to default, or a full type:subtype.
     */
    private static HashMap   v4TypeMap = new HashMap();
    static
    {
        v4Types.add(TYPEV4_AREA);
        v4Types.add(TYPEV4_BAR);
        v4Types.add(TYPEV4_BAR3D);
        v4Types.add(TYPEV4_LINE);
        v4Types.add(TYPEV4_LINE3D);
        v4Types.add(TYPEV4_PIE);
        v4Types.add(TYPEV4_PIE3D);

        v4TypeMap.put(TYPEV4_AREA,TYPE_CHART_AREA);
        v4TypeMap.put(TYPEV4_BAR + V4ORIENT_HORZ,TYPE_CHART_BAR);
        v4TypeMap.put(TYPEV4_BAR + V4ORIENT_VERT,TYPE_CHART_COLUMN);
        v4TypeMap.put(TYPEV4_BAR3D + V4ORIENT_HORZ,FULLTYPE_BAR_3D_CLUSTERED);
        v4TypeMap.put(TYPEV4_BAR3D + V4ORIENT_VERT,FULLTYPE_COL_3D_CLUSTERED);
        v4TypeMap.put(TYPEV4_LINE,TYPE_CHART_LINE);
        v4TypeMap.put(TYPEV4_LINE3D,FULLTYPE_LINE_3D_STANDARD);
        v4TypeMap.put(TYPEV4_PIE,TYPE_CHART_PIE);
        v4TypeMap.put(TYPEV4_PIE3D,FULLTYPE_PIE_3D_STANDARD);
    }
    public static final String CHART_SIDE_LEFT   = "left";
    public static final String CHART_SIDE_RIGHT  = "right";
    public static final String CHART_SIDE_BOTTOM = "bottom";
    public static final String CHART_SIDE_TOP    = "top";

    //Type of data on a coordinate
    public static final String DATA_TYPE_CATEGORY = "category";
    public static final String DATA_TYPE_NUMBER   = "number";
    public static final String DATA_TYPE_DATE     = "date";

    //How to format dates on coordinates
    public static final String DATE_RANGE_MILLISECOND = "millisecond";
    public static final String DATE_RANGE_SECOND      = "second";
    public static final String DATE_RANGE_MINUTE      = "minute";
    public static final String DATE_RANGE_HOUR        = "hour";
    public static final String DATE_RANGE_DAY         = "day";
    public static final String DATE_RANGE_WEEK        = "week";
    public static final String DATE_RANGE_MONTH       = "month";
    public static final String DATE_RANGE_QUARTER     = "quarter";
    public static final String DATE_RANGE_YEAR        = "year";

    /**
     * Check if two specific graphs in charts have the same type and axis.
     *
     * @param chart1_ The first chart.
     * @param graph1_ Index of graph to check in first chart.
     * @param chart2_ The second chart.
     * @param graph2_ Index of graph to check in second chart.
     * @return True if graphs are compatible.
     */
    public static boolean isGraphCompatible(ChartTag chart1_,
                                            int graph1_,
                                            ChartTag chart2_,
                                            int graph2_)
    {

        // Types are effective, so defaults and aliases are resolved before comparing. Axis sides
        // are passed as stored, and null is defaulted in the overload.
        String[] type1    = chart1_.chartFullType(graph1_);
        String[] type2    = chart2_.chartFullType(graph2_);
        String   axisSide1 = chart1_.getAttribute(indexProperty(PROP_GRAPH_AXIS,graph1_));
        String   axisSide2 = chart2_.getAttribute(indexProperty(PROP_GRAPH_AXIS,graph2_));
        String   xaxisSide1 = chart1_.getAttribute(indexProperty(PROP_GRAPH_XAXIS,graph1_));
        String   xaxisSide2 = chart2_.getAttribute(indexProperty(PROP_GRAPH_XAXIS,graph2_));

        return isGraphCompatible(type1[0],
                                 type1[1],
                                 axisSide1,
                                 xaxisSide1,
                                 type2[0],
                                 type2[1],
                                 axisSide2,
                                 xaxisSide2);
    }

    /**
     * Are these graph specs compatible enough to like on the same axis.
     *
     * @return True if compatible, false otherwise.
     */
    public static boolean isGraphCompatible(String  type1_,
                                            String  subtype1_,
                                            String  axisSide1_,
                                            String  xaxisSide1_,
                                            String  type2_,
                                            String  subtype2_,
                                            String  axisSide2_,
                                            String  xaxisSide2_)
    {        
        //'line-markers' and 'standard' are aliased
        if(subtype1_.equals(SUBTYPE_LINE_MARKERS) && subtype2_.equals(SUBTYPE_LINE_STANDARD) ||
           subtype2_.equals(SUBTYPE_LINE_MARKERS) && subtype1_.equals(SUBTYPE_LINE_STANDARD))
            subtype1_ = subtype2_;

        // Before this, a line-markers/standard pair is made equal by copying subtype2_ into
        // subtype1_. The base type is not checked there, but differing base types still fail this
        // test. Type and subtype compare exactly.
        boolean sameTypeSubtype = type1_.equals(type2_) && subtype1_.equals(subtype2_);

        // Null sides fall back to left and bottom, the same defaults getAxisSide and getXAxisSide
        // use.
        if(axisSide1_ == null)
            axisSide1_ = CHART_SIDE_LEFT;
        if(axisSide2_ == null)
            axisSide2_ = CHART_SIDE_LEFT;
        if(xaxisSide1_ == null)
            xaxisSide1_ = CHART_SIDE_BOTTOM;
        if(xaxisSide2_ == null)
            xaxisSide2_ = CHART_SIDE_BOTTOM;

        // Sides compare ignoring case, so "Left" and "left" are the same axis.
        boolean sameAxes = axisSide1_.equalsIgnoreCase(axisSide2_) && xaxisSide1_.equalsIgnoreCase(xaxisSide2_);

        return sameTypeSubtype && sameAxes;
    }

    /**
     * Returns an array of size two containing the base type and subtype. This is 'effective'
     * in that a missing subtype is replaced by the default subtype of the chart, and an empty
     * type gives column:clustered.
     *
     * @param fullType_ The full type to decompose. Format is type:subtype. May have null
     * subtype.
     *
     * @return String[] Two places, base type and subtype.
     */
    public static String[] effectiveType(String fullType_)
    {
        // Surrounding whitespace is removed first, so "  " gives column:clustered, the same as
        // TYPE_CHART_DEFAULT.
        String fullType = fullType_ == null ? null : fullType_.trim();

        if(fullType == null || fullType.length() < 1)
            return new String[] {TYPE_CHART_COLUMN,SUBTYPE_COLUMN_CLUSTERED};

        // Splits at the first ':' only and trims both parts. For example, "bar" gives
        // {"bar","clustered"}, "column : standard" gives {"column","clustered"} through the alias,
        // and "scatter:smooth" gives {"xy","smooth"}.
        int    index    = fullType.indexOf(':');
        String type     = (index == -1) ? fullType.trim() : fullType.substring(0,index).trim();
        String subtype  = (index == -1) ? null : fullType.substring(index + 1).trim();

        //'scatter' is now 'xy'
        if(TYPE_CHART_SCATTER.equals(type))
            type = TYPE_CHART_XY;

        // Only an explicit subtype goes through alias conversion; default subtypes are never
        // aliases. A subtype is not checked against its base type, so an unknown subtype passes
        // through.
        if(subtype == null)
            subtype = (String)defaultSubtypes.get(type);
        else
            subtype = convertSubtypeAlias(type,subtype);

        return new String[] {type,subtype};
    }

    /**
     * Same as calling effectiveType() and then connecting the items with a colon.
     *
     * @param fullType_ The full type to decompose. Format is type:subtype. May have null
     * subtype.
     *
     * @return effective type.
     */
    public static String effectiveTypeStr(String fullType_)
    {
        String[] type = effectiveType(fullType_);

        return type[0] + ':' + type[1];
    }

    /**
     * Some chart subtypes are aliases for other chart subtypes. When such as alias is found
     * the subtype is converted to the master subtype and returned.
     */
    public static String convertSubtypeAlias(String typeStr_,String subtype_)
    {
        // The key has the form type:subtype. Only bar:standard and column:standard are aliased,
        // and anything else comes back unchanged. The line-markers/standard pairing is handled
        // separately in isGraphCompatible.
        String    key    = typeStr_ + ':' + subtype_;

        return subtypeAliases.containsKey(key) ? (String)subtypeAliases.get(key) : subtype_;
    }
    
    /**
     * Checks if this is a V4 chart type.
     * 
     * @param  type_ The chart type.
     * @return Return true if V4 style type.
     */
    public static boolean isV4Type(String type_)
    {
        // Exact, case-sensitive match: "bar" or "Bar" is not a V4 type.
        return v4Types.contains(type_);
    }
    
    /**
     * Convert a V4 style type into a V5 one. For type BAR, the orientation needs to be passed
     * in; generally it comes from the orientation field.
     * 
     * @param  type_ V4 style type.
     * @param  orientation_ Can be horizontal, vertical, null.
     * @return V5 style type.
     */
    public static String convertV4Type(String type_,String orientation_)
    {
        String typeKey = type_;

        // The orientation is appended only for "BAR" and "BAR3D": "BAR" + "horizontal" gives
        // "BARhorizontal", which maps to "bar".
        if((TYPEV4_BAR.equals(type_) || TYPEV4_BAR3D.equals(type_)) && orientation_ != null)
            typeKey += orientation_;
        
        // Null when the built key is not in v4TypeMap.
        return !v4TypeMap.containsKey(typeKey) ? null : (String)v4TypeMap.get(typeKey);
    }

    public static boolean isOfPie(String base_,String subtype_)
    {
        // base_ must not be null. Only the "bar" and "pie-pie" subtypes of pie count.
        return base_.equals(TYPE_CHART_PIE) &&
               (SUBTYPE_PIE_BAR.equals(subtype_) || SUBTYPE_PIE_PIE.equals(subtype_));
    }

    public static boolean isExploded(String fullType_)
    {
        // Compares whole type:subtype strings, so pass the full effective form. A bare "pie" is
        // not exploded.
        return FULLTYPE_PIE_EXPLODED.equals(fullType_) ||
               FULLTYPE_PIE_3D_EXPLODED.equals(fullType_) ||
               FULLTYPE_DOUGHNUT_EXPLODED.equals(fullType_);
    }

    /**
     * Is Show Markers turned off by a particular subtype in the graph type. Do not use for
     * bubble or radar.
     */
    public static boolean isMarkersOffType(String base_,String subtype_)
    {
        // For line, standard, stacked and 100-stacked have markers off, while the -markers
        // variants keep them. For xy, smooth and straight are off. Every other base type gives
        // false.
        if(TYPE_CHART_LINE.equals(base_))
            return SUBTYPE_LINE_STANDARD.equals(subtype_) ||
                   SUBTYPE_LINE_STACKED.equals(subtype_) ||
                   SUBTYPE_LINE_PCTSTACKED.equals(subtype_);
        if(TYPE_CHART_XY.equals(base_))
            return SUBTYPE_XY_SMOOTH.equals(subtype_) || SUBTYPE_XY_STRAIGHT.equals(subtype_);

        return false;
    }

    /**
     * Is a smooth type. Only for scatter (xy).
     */
    public static boolean isSmoothScatter(String base_,String subtype_)
    {
        // Matches only "xy", so pass the effective base type, after the scatter rename.
        return TYPE_CHART_XY.equals(base_) &&
               (SUBTYPE_XY_SMOOTH.equals(subtype_) || SUBTYPE_XY_MARKERS_SMOOTH.equals(subtype_));
    }

    /**
     * Copy constructor.
     */
    public ChartTag(ChartTag src)
    {
        super(src);
    }

    /**
     * Constructor.
     *
     * @param attribs_ The tag attributes.
     * @param hasRows_ True if rows are defined.
     * @param hasColumns_ True if columns are defined.
     *
     * @throws TagException if neither rows nor columns are defined.
     */
    public ChartTag(Map     attribs_,
                    boolean hasRows_,
                    boolean hasColumns_)
           throws TagException
    {
        super(attribs_,15,0);

        // Converted attributes go into this separate map, which replaces attributes only after the
        // loop. The entry set of attributes is being iterated and is not changed while the loop
        // runs.
        HashMap   attribs = new HashMap();
        String    selectExpr = null;

        // Keys that no branch matches are copied unchanged, after the variable rename.
        // "orientation" and "layout" are dropped.
        for(Iterator iter = attributes.entrySet().iterator(); iter.hasNext();)
        {
            Map.Entry entry = (Map.Entry)iter.next();
            String    key   = (String)entry.getKey();
            // The loop below replaces every "${row" with "${series". The skip of 5 is the length
            // of "${row", so "${row.name}" becomes "${series.name}". Each pass searches from the
            // start again, and this ends because the inserted text never contains "${row".
            // Matching is by prefix only, so "${rowid}" is renamed as well.
            String    value = (String)entry.getValue();

            //Rename the ${row and ${column variables to the series and data variables
            for(int i = value.indexOf("${row"); i != -1; i = value.indexOf("${row"))
                value = value.substring(0,i) + "${" + ROW_VAR + value.substring(i + 5);
            // Same rename for "${column" (8 characters) to "${data". For example,
            // "${column.total}" becomes "${data.total}".
            for(int i = value.indexOf("${column"); i != -1; i = value.indexOf("${column"))
                value = value.substring(0,i) + "${" + COLUMN_VAR + value.substring(i + 8);

            // Orientation is not copied. The "type" branch reads it straight from the original
            // attributes map, so it is found whichever of the two keys is visited first.
            if(key.equals(V4PROP_ORIENT))
            {
                //This just becomes part of the type if they are a bar map.
            }
            else if(key.equals("layout"))
            {
                //Ignored.
            }
            else if(key.equals("x-label"))
                 attribs.put(indexProperty(PROP_LABEL_AXIS,0),value);
            else if(key.equals("y-label"))
                 attribs.put(indexProperty(PROP_LABEL_AXIS,1),value);
            else if(key.equals("z-label"))
                 attribs.put(indexProperty(PROP_LABEL_AXIS,2),value);
            else if(key.equals("layout-data-labels-number"))
                 attribs.put(indexProperty(PROP_DATA_LABEL_NUMBER,0),value);
            else if(key.equals("format-x-axis"))
                 attribs.put(indexProperty(PROP_FORMAT_AXIS,0),value);
            else if(key.equals("format-y-axis"))
                 attribs.put(indexProperty(PROP_FORMAT_AXIS,1),value);
            else if(key.equals("format-z-axis"))
            {
                 Diagnostics.check();
                 attribs.put(indexProperty(PROP_FORMAT_AXIS,2),value);
            }
            else if(key.equals("format-label"))
                 attribs.put(indexProperty(PROP_FORMAT_AXIS_LABEL,0),value);
            else if(key.equals("layout-format"))
            {
                // Each entry of the value is name:value, separated by ';'. Title, legend,
                // plot-area, chart-wall and chart-floor entries are collected together for the
                // layout-chart property. title-x/y/z and axis-x/y/z go to the option property of
                // axis 0, 1 or 2, prefixed "title:" or "axis:". Names not listed are dropped.
                // Example: "title-x:Sales;axis-x:none;legend:right" gives axis 0 options
                // "title:Sales;axis:none;" and layout "legend:right;".
                String[][] pairs = BreakOutPairs(value);
                StringBuffer layoutAttr = new StringBuffer();
                StringBuffer axisX = new StringBuffer();
                StringBuffer axisY = new StringBuffer();
                StringBuffer axisZ = new StringBuffer();
                for(int i = 0; i < pairs.length; i++)
                {
                    StringBuffer   sb = new StringBuffer();
                    // Entries are rebuilt with a trailing ';' so the appended text keeps the
                    // name:value; form. Whitespace around name and value was already trimmed by
                    // BreakOutPairs.
                    sb.append(pairs[i][0] + ':' + pairs[i][1] + ';');

                    if(pairs[i][0].equals("title") ||
                       pairs[i][0].equals("legend") ||
                       pairs[i][0].equals("plot-area") ||
                       pairs[i][0].equals("chart-wall") ||
                       pairs[i][0].equals("chart-floor"))
                        layoutAttr.append(sb);
                    else if(pairs[i][0].equals("layout-data-labels-number"))
                    {
                        Diagnostics.check();
                        // Data-label entries are stored for graph 0 with a "label:" prefix. A
                        // later entry of the same name replaces an earlier one rather than being
                        // appended.
                        attribs.put(indexProperty(PROP_DATA_LABEL_NUMBER, 0), "label:" + pairs[i][1] + ';');
                    }
                    else if(pairs[i][0].equals("data-labels"))
                        attribs.put(indexProperty(PROP_DATA_LABEL_OPTION, 0), "label:" + pairs[i][1] + ';');
                    else if(pairs[i][0].equals("title-x"))
                        axisX.append("title:" + pairs[i][1] + ';');
                    else if(pairs[i][0].equals("title-y"))
                        axisY.append("title:" + pairs[i][1] + ';');
                    else if(pairs[i][0].equals("title-z"))
                    {
                        Diagnostics.check();
                        axisZ.append("title:" + pairs[i][1] + ';');
                    }
                    else if(pairs[i][0].equals("axis-x"))
                        axisX.append("axis:" + pairs[i][1] + ';');
                    else if(pairs[i][0].equals("axis-y"))
                        axisY.append("axis:" + pairs[i][1] + ';');
                    else if(pairs[i][0].equals("axis-z"))
                    {
                        Diagnostics.check();
                        axisZ.append("axis:" + pairs[i][1] + ';');
                    }
                }

                // Each target property is written only when at least one entry fed it, so an empty
                // or unrecognised layout-format leaves them unset.
                if(layoutAttr.length() > 0)
                    attribs.put(PROP_LAYOUT_OVERRIDE, layoutAttr.toString());
                if(axisX.length() > 0)
                    attribs.put(indexProperty(PROP_LAYOUT_AXIS_OPTION, 0), axisX.toString());
                if(axisY.length() > 0)
                    attribs.put(indexProperty(PROP_LAYOUT_AXIS_OPTION, 1), axisY.toString());
                if(axisZ.length() > 0)
                    attribs.put(indexProperty(PROP_LAYOUT_AXIS_OPTION, 2), axisZ.toString());
            }
            else if(key.equals("select"))
            {
                selectExpr = value;
            }
            else if(key.equals("type"))
            {
                // Read from the original map, so it does not matter whether the orientation key
                // has been visited yet.
                String orientation = attributes.containsKey(V4PROP_ORIENT) ?
                                        (String)attributes.get(V4PROP_ORIENT) :
                                        null;

                attribs.put(indexProperty(PROP_GRAPH_TYPE,0),convertV4Type(value,orientation));
                // The V4 pie types also mark graph 0's first coordinate (data0) as number.
                if(value.equals(TYPEV4_PIE) || value.equals(TYPEV4_PIE3D))
                    attribs.put("graph0-data0-type",DATA_TYPE_NUMBER);
            }
            else if(key.equals("schema"))
                attribs.put("style",value);
            else if(key.equals("data-type"))
            {
                // V4 data-type values are matched exactly in upper case. CATEGORY sets only y
                // (data1) to number and leaves x to the category default. XY sets both to number.
                // DATE sets x to date and y to number. Any other value adds nothing.
                if(value.equals("CATEGORY"))
                    attribs.put("graph0-data1-type",DATA_TYPE_NUMBER);
                else if(value.equals("XY"))
                {
                    attribs.put("graph0-data0-type",DATA_TYPE_NUMBER);
                    attribs.put("graph0-data1-type",DATA_TYPE_NUMBER);
                }
                else if(value.equals("DATE"))
                {
                    attribs.put("graph0-data0-type",DATA_TYPE_DATE);
                    attribs.put("graph0-data1-type",DATA_TYPE_NUMBER);
                }
            }
            else if(key.equals("date"))
                attribs.put("graph0-data0-date",value.toLowerCase());
            else if(key.equals("row-title"))
                attribs.put(indexProperty(PROP_GRAPH_SERIES_SELECT,0),value);
            else if(key.equals("column-select"))
                attribs.put(indexProperty(PROP_GRAPH_ROWS_SELECT,0),value);
            else if(key.equals("x-value"))
            {
                attribs.put(indexProperty(PROP_GRAPH_COORD_SELECT,0,0),value);
                // x-value marks x as number only when nothing earlier in the loop set the data0
                // type and the tag has no y-value. With a y-value present, x keeps whatever type
                // is set elsewhere, and getDataType reports category when none is. An XY or DATE
                // data-type blocks this if visited earlier and overwrites it if visited later, so
                // those settings win in either order.
                if(!attribs.containsKey(indexProperty(PROP_GRAPH_COORD_TYPE,0,0)) && !attributes.containsKey("y-value"))
                    attribs.put(indexProperty(PROP_GRAPH_COORD_TYPE,0,0),DATA_TYPE_NUMBER);
            }
            else if(key.equals("x-format"))
                attribs.put(indexProperty(PROP_GRAPH_COORD_FORMAT,0,0),value);
            else if(key.equals("y-value"))
            {
                attribs.put(indexProperty(PROP_GRAPH_COORD_SELECT,0,1),value);
                // A y-value always makes the y coordinate (data1) numeric, replacing any type set
                // for it earlier in the loop.
                attribs.put(indexProperty(PROP_GRAPH_COORD_TYPE,0,1),DATA_TYPE_NUMBER);
            }
            else if(key.equals("y-format"))
                attribs.put(indexProperty(PROP_GRAPH_COORD_FORMAT,0,1),value);
            else
                attribs.put(key,value);
        }

        int numGraphs = 0;
        // Counts graphN-type keys from 0 upward and stops at the first missing index, so types for
        // graphs 0, 1 and 3 count as 2. The count is taken before the assignment below swaps in
        // the rebuilt map, so it is based on the tag's original keys.
        for(; containsAttribute(indexProperty(PROP_GRAPH_TYPE,numGraphs)); numGraphs++);

        //'scatter' is now 'xy'
        for(int i = 0; i < numGraphs; i++)
        {
            String key = indexProperty(PROP_GRAPH_TYPE,i);
            String val = (String)attributes.get(key);
            // Only "scatter:" followed by a subtype is rewritten here; "scatter:smooth" becomes
            // "xy:smooth", where 8 is the length of "scatter:". A bare "scatter" is left as is and
            // is turned into "xy" by effectiveType. The value is read from the original map and
            // the result replaces the copy the loop already put into attribs.
            if(val != null && val.startsWith("scatter:"))
                attribs.put(key,TYPE_CHART_XY + ':' + val.substring(8));
        }

        attributes = attribs;

        if(selectExpr != null)
        {
            // A select with no graph types still produces a select for graph 0, so getNumGraphs,
            // which counts select keys, reports at least one graph. Every counted graph gets the
            // same expression.
            numGraphs = Math.max(1,numGraphs);
            for(int i = 0; i < numGraphs; i++)
                attributes.put(indexProperty(PROP_GRAPH_SELECT,i),selectExpr);
        }

        // The check depends only on the two flags. It runs after the attributes are rebuilt, so
        // the tag given to the exception already holds the converted attributes.
        if(!hasRows_ && !hasColumns_)
            throw new TagException(12,this);
    }

    /**
     * {@inheritDoc}
     */
    public ChartTag duplicate(int row_, int column_)
    {
        // Row and column are not used. The result is a plain copy made by the copy constructor.
        return new ChartTag(this);
    }
    
    /**
     * Get the property that holds the mode (ie, select).
     * 
     * @return name of property that holds the mode.
     */
    protected String getModeText()
    {   
        // Same text as PROP_GRAPH_SELECT for graph 0, so the mode is held in the first graph's
        // select.
        return "graph0-select";
    }
    
    /**
     * {@inheritDoc}
     * 
     * This writes out a chart tag.
     *
     * @throws TagException
     */
    public String toText()
           throws TagException
    {  
        return toTagText("<wr:chart",15,true);
    }
    
    /**
     * {@inheritDoc}
     */
    public String tagNodeName()
    {
        return "Chart";
    }

    /**
     * {@inheritDoc}
     */
    public String toDisplay(int mode_)
    {
        return toDisplay(mode_,"[chart]");
    }

    /**
     * {@inheritDoc}
     */
    public int getXmlType()
    {
        // Kept equal to the 15 passed to the superclass constructor and to toTagText.
        return 15;
    }

    /**
     * {@inheritDoc}
     */
    public String toString()
    {
        return "<wr:chart />";
    }

    /**
     * Get the number of graphs on this chart.
     */
    public int getNumGraphs()
    {
        int i = 0;

        // The graph count is the number of consecutive graphN-select keys from 0, not graphN-type
        // keys. A gap ends the count.
        for (; this.containsAttribute(ChartTag.indexProperty(ChartTag.PROP_GRAPH_SELECT,i)); i++);

        return i;
    }

    /**
     * True if the x coordinate of the first graph is of type date.
     */
    public boolean isDateBased()
    {
        String key = indexProperty(ChartTag.PROP_GRAPH_COORD_TYPE,0,0);
        // Compared ignoring case, so "Date" also counts. False when graph 0 has no data0 type.
        return containsAttribute(key) && ChartTag.DATA_TYPE_DATE.equalsIgnoreCase(getAttribute(key));
    }

    /**
     * Returns this graph's effective full type. Effective means that defaults will be supplied if
     * no subtype is available. The string is broken into a base and a subtype.
     */
    public String[] chartFullType(int graphIndex_)
    {
        // effectiveType supplies the default subtype, alias conversion and the scatter-to-xy
        // rename for the stored type string.
        return effectiveType(getAttribute(indexProperty(PROP_GRAPH_TYPE,graphIndex_)));
    }

    /**
     * Returns this graph's effective full type. Effective means that defaults will be supplied if
     * no subtype is available. The result is of the format type:subtype.
     */
    public String chartFullTypeStr(int graphIndex_)
    {
        String[] type = chartFullType(graphIndex_);

        return type[0] + ':' + type[1];
    }

    /**
     * Returns this graph's effective base type.
     */
    public String chartBaseType(int graphIndex_)
    {
        return chartFullType(graphIndex_)[0];
    }

    /**
     * Returns this graph's effective subtype.
     */
    public String chartSubtype(int graphIndex_)
    {
        return chartFullType(graphIndex_)[1];
    }

    /**
     * Check if this graph is area.
     */
    public boolean isArea(int graphIndex_)
    {
        return TYPE_CHART_AREA.equals(chartBaseType(graphIndex_));
    }

    /**
     * Check if this graph is bar.
     */
    public boolean isBar(int graphIndex_)
    {
        return TYPE_CHART_BAR.equals(chartBaseType(graphIndex_));
    }

    /**
     * Check if this graph is bubble.
     */
    public boolean isBubble(int graphIndex_)
    {
        return TYPE_CHART_BUBBLE.equals(chartBaseType(graphIndex_));
    }

    /**
     * Check if this graph is column.
     */
    public boolean isColumn(int graphIndex_)
    {
        return TYPE_CHART_COLUMN.equals(chartBaseType(graphIndex_));
    }

    /**
     * Check if this graph is doughnut.
     */
    public boolean isDoughnut(int graphIndex_)
    {
        return TYPE_CHART_DOUGHNUT.equals(chartBaseType(graphIndex_));
    }

    /**
     * Check if this graph is line.
     */
    public boolean isLine(int graphIndex_)
    {
        return TYPE_CHART_LINE.equals(chartBaseType(graphIndex_));
    }

    /**
     * Check if this graph is pie.
     */
    public boolean isPie(int graphIndex_)
    {
        return TYPE_CHART_PIE.equals(chartBaseType(graphIndex_));
    }

    /**
     * Check if this graph is radar.
     */
    public boolean isRadar(int graphIndex_)
    {
        return TYPE_CHART_RADAR.equals(chartBaseType(graphIndex_));
    }

    /**
     * Check if this graph is stock.
     */
    public boolean isStock(int graphIndex_)
    {
        return TYPE_CHART_STOCK.equals(chartBaseType(graphIndex_));
    }

    /**
     * Check if this graph is surface.
     */
    public boolean isSurface(int graphIndex_)
    {
        return TYPE_CHART_SURFACE.equals(chartBaseType(graphIndex_));
    }

    /**
     * Check if this graph is XY.
     */
    public boolean isXY(int graphIndex_)
    {
        return TYPE_CHART_XY.equals(chartBaseType(graphIndex_));
    }

    /**
     * Is the graph a 'category' type -- that is, the item selected by x is typically a string.
     */
    public boolean isCategoryType(int graphIndex_)
    {
        // Area, bar, column, doughnut, line and pie are category types. xy, bubble, stock, surface
        // and radar return false. Each test parses the type again.
        return isArea(graphIndex_) || isBar(graphIndex_) || isColumn(graphIndex_) ||
               isDoughnut(graphIndex_) || isLine(graphIndex_) || isPie(graphIndex_);
    }

    /**
     * Is the graph a 3D.
     */
    public boolean is3D(int graphIndex_)
    {
        String key = ChartTag.indexProperty(PROP_GRAPH_TYPE,graphIndex_);

        // Looks at the raw attribute, not the effective type, for the lower-case text "3d"
        // anywhere. For example, "bar:3d-clustered" and "pie:3d-exploded" are 3D. A graph with no
        // type attribute is not.
        return containsAttribute(key) && getAttribute(key).indexOf("3d") != -1;
    }

    /**
     * Get the side of the charts graph data is on.
     */
    public String getAxisSide(int graphIndex_)
    {
        String val = getAttribute(indexProperty(PROP_GRAPH_AXIS,graphIndex_));

        // Null or blank falls back to left. Any other value is returned trimmed, with its case
        // kept.
        if(val == null)
            return CHART_SIDE_LEFT;

        val = val.trim();
        return val.length() < 1 ? CHART_SIDE_LEFT : val;
    }

    /**
     * Get the side of the charts x axis.
     */
    public String getXAxisSide(int graphIndex_)
    {
        String val = getAttribute(indexProperty(PROP_GRAPH_XAXIS,graphIndex_));

        // Null or blank falls back to bottom. Any other value is returned trimmed, with its case
        // kept.
        if(val == null)
            return CHART_SIDE_BOTTOM;

        val = val.trim();
        return val.length() < 1 ? CHART_SIDE_BOTTOM : val;
    }

    /**
     * Get the type of data on an axis for this graph. One of date, category, number.
     */
    public String getDataType(int graphIndex_,int dataIndex_)
    {
        String key = indexProperty(PROP_GRAPH_COORD_TYPE,graphIndex_,dataIndex_);

        // A graph or coordinate with no type key is category.
        return containsAttribute(key) ? getAttribute(key) : DATA_TYPE_CATEGORY;
    }

    /**
     * Get the type of data on a specific axis on the chart.
     * 
     * @param  index_ 0 = x axis; 1 = first y axis; 2 = second y axis.
     * @return data type on that axis.
     */
    public String getDataType(int index_)
    {    
        // index_ must be 0, 1 or 2. Index 0 looks for the bottom side with coordinate 0 (x); 1 and
        // 2 look for left and right with coordinate 1 (y). The first graph whose y-axis side or
        // x-axis side equals that text, compared case-sensitively, is used.
        String[] pos = new String[] {CHART_SIDE_BOTTOM,CHART_SIDE_LEFT,CHART_SIDE_RIGHT};
        int[]    num = new int[]    {0,1,1};

        String side = pos[index_];
        int    coorindex = num[index_];
        
        int i = 0;
        for( ; i < getNumGraphs(); i++)
            if(side.equals(getAxisSide(i)) || side.equals(getXAxisSide(i)))
                break;

        // If no graph matches, i equals getNumGraphs(), an index with no type key, so the result
        // is the category default.
        return getDataType(i,coorindex);
    }
    
    //----------------------------------------------------------------------------------------------------
    //----------------------------------------------------------------------------------------------------
    // Local Methods
    //----------------------------------------------------------------------------------------------------
    //----------------------------------------------------------------------------------------------------

    /**
     * Break out a data string where the data entries are seperated by ; for each entry a column:value
     *
     * @param str_ String to parse.
     *
     * @return The list of data entry, each element has two entries, the column and value, in that order.
     */
    public static String[][] BreakOutPairs(String str_)
    {
        ArrayList list = new ArrayList();

        // StringTokenizer skips empty tokens, so ";;" or a trailing ';' adds no entry. Each entry
        // is expected to contain ':'. Only the first one splits, so " title : a:b " gives
        // {"title","a:b"}.
        StringTokenizer st = new StringTokenizer(str_, ";");
        while (st.hasMoreElements())
        {
            String s = (String)st.nextToken();

            int pos = s.indexOf(':');
            list.add(new String[]{s.substring(0, pos).trim(), s.substring(pos + 1).trim()});
        }

        return (String[][])list.toArray(new String[0][0]);
    }

}
