/*
 * Holds fixed chart layout presets as string tables and picks one for a chart. Each preset is an
 * array of rows, and each row pairs an attribute name such as layout-chart with a list of
 * key:value settings ended by semicolons. Presets are grouped into one array per chart type, where
 * a preset's position is its number. getStockLayout reads the type of the chart's first graph,
 * picks that type's group and returns the preset at the requested index. It falls back to
 * defaultLayout for an unrecognized type and to slot 0 for an out-of-range index. Many of the
 * public string constants spell the same keys and values, and the tables are static state shared
 * by every caller.
 */
package net.evsavo.chart;

import net.evsavo.env.TraceException;
import net.evsavo.tags.ChartTag;

/**
 * This class holds the stock layouts for each chart type.
 */
public class ChartLayoutProps {
    /**
     * Keys for bar and column spacing settings. Neither key appears in the preset strings of this
     * class.
     */
    public static final String KEY_GAP_WIDTH = "gap-width";
    public static final String KEY_SERIES_OVERLAP = "series-overlap";
    /**
     * Keys for text and graph formatting attributes. Like the two above, none of them occurs in
     * the preset tables here.
     */
    public static final String KEY_FORMAT_ALIGN = "align";
    public static final String KEY_FORMAT_BOLD = "bold";
    public static final String KEY_FORMAT_FONT = "font";
    public static final String KEY_FORMAT_FONT_COLOR = "font-color";
    public static final String KEY_FORMAT_FONT_SIZE = "font-size";
    public static final String KEY_FORMAT_GRAPH_COLOR_START = "graph-color-start";
    public static final String KEY_FORMAT_GRAPH_COLOR_END = "graph-color-end";
    public static final String KEY_FORMAT_GRAPH_GRADIENT = "graph-gradient";
    public static final String KEY_FORMAT_ITALIC = "italic";
    public static final String KEY_FORMAT_LINE_COLOR = "line-color";
    public static final String KEY_FORMAT_LINE_WIDTH = "line-width";
    public static final String KEY_FORMAT_NUMBER_FORMAT = "number-format";
    /**
     * Keys for the chart's main parts. title, legend, axis, grid, label, text, plot-area,
     * chart-wall and chart-floor are the keys that appear before the colon in the preset strings
     * below. For example, "legend:right;" uses KEY_LEGEND.
     */
    public static final String KEY_AXIS = "axis";
    public static final String KEY_FORMAT = "format";
    public static final String KEY_GRID = "grid";
    public static final String KEY_LABEL = "label";
    public static final String KEY_LEGEND = "legend";
    public static final String KEY_PLOT_AREA = "plot-area";
    public static final String KEY_PLOT_FLOOR = "chart-floor";
    public static final String KEY_PLOT_WALL = "chart-wall";
    public static final String KEY_REVERSE = "reverse";
    public static final String KEY_TITLE = "title";
    public static final String KEY_TEXT = "text";

    /**
     * Allowed values for the graph-gradient key, from a single solid color to gradients that run
     * across or out from the center.
     */
    public static final String VALUE_GRADIENT_SOLID = "solid";
    public static final String VALUE_GRADIENT_HORIZONTAL = "horizontal";
    public static final String VALUE_GRADIENT_VERTICAL = "vertical";
    public static final String VALUE_GRADIENT_CENTERED_HORIZONTAL = "centered-horizontal";
    public static final String VALUE_GRADIENT_CENTERED_VERTICAL = "centered-vertical";

    public static final char SEMI_CHAR = (char) 126;
    public static final char COLON_CHAR = (char) 94;

    /**
     * Keys for axis scale options: tick and label intervals, the range limits, major and minor
     * units, and logarithmic scaling.
     */
    public static final String KEY_AXIS_TICK_INT = "tickInt";
    public static final String KEY_AXIS_LABEL_INT = "labelInt";
    public static final String KEY_AXIS_MIN = "min";
    public static final String KEY_AXIS_MAX = "max";
    public static final String KEY_AXIS_MAJOR = "major";
    public static final String KEY_AXIS_MINOR = "minor";
    public static final String KEY_AXIS_LOG = "log";

    /**
     * Keys that control whether an axis is drawn and whether it shows its units.
     */
    public static final String KEY_AXIS_DISPLAY = "display";
    public static final String KEY_AXIS_SHOW_UNITS = "showUnits";

    /**
     * Values for the horizontal axis. The presets use only none and default, as in "axis:none;",
     * which hides the axis.
     */
    public static final String AXIS_HORZ_NONE = "none";
    public static final String AXIS_HORZ_DEFAULT = "default";
    public static final String AXIS_HORZ_RIGHT_TO_LEFT = "right-to-left";

    /**
     * Values for the vertical axis. They are spelled the same as the horizontal none and default,
     * so a preset string alone does not show which group a value came from.
     */
    public static final String AXIS_VERT_NONE = "none";
    public static final String AXIS_VERT_DEFAULT = "default";

    /**
     * Values for the title of the horizontal axis.
     */
    public static final String AXIS_TITLE_HORZ_NONE = "none";
    public static final String AXIS_TITLE_HORZ_DEFAULT = "default";

    /**
     * Values for the title of the vertical axis. The axis rows in the presets use none, default
     * and horizontal, as in "title:horizontal;" in areaLayout1.
     */
    public static final String AXIS_TITLE_VERT_NONE = "none";
    public static final String AXIS_TITLE_VERT_DEFAULT = "default";
    public static final String AXIS_TITLE_VERT_VERTICAL = "vertical";
    public static final String AXIS_TITLE_VERT_HORIZONTAL = "horizontal";

    /**
     * Grid line choices for an axis row. For example, "grid:both;" draws major and minor lines,
     * and "grid:none;" draws neither.
     */
    public static final String GRID_NONE = "none";
    public static final String GRID_MAJOR = "major";
    public static final String GRID_MINOR = "minor";
    public static final String GRID_BOTH = "both";

    /**
     * Value that turns data labels off. It is kept apart from the positions below because it
     * places nothing.
     */
    public static final String LABEL_NONE = "none";

    /**
     * Data label positions used by the graph0-data-label-option rows. The presets use centered,
     * inside-end, outside-end and right.
     */
    public static final String LABEL_CENTERED = "centered";
    public static final String LABEL_INSIDE_END = "inside-end";
    public static final String LABEL_OUTSIDE_END = "outside-end";
    public static final String LABEL_INSIDE_BASE = "inside-base";
    public static final String LABEL_BEST_FIT = "best-fit";
    public static final String LABEL_LEFT = "left";
    public static final String LABEL_RIGHT = "right";
    public static final String LABEL_ABOVE = "above";
    public static final String LABEL_BELOW = "below";

    /**
     * Legend placements used by the layout-chart rows. For example, "legend:top;" matches
     * LEGEND_TOP.
     */
    public static final String LEGEND_NONE = "none";
    public static final String LEGEND_LEFT = "left";
    public static final String LEGEND_RIGHT = "right";
    public static final String LEGEND_TOP = "top";
    public static final String LEGEND_TOP_RIGHT = "top-right";
    public static final String LEGEND_BOTTOM = "bottom";

    /**
     * Units for a date axis's major interval.
     */
    public static final String DATE_MAJOR_UNITS_DAYS = "days";
    public static final String DATE_MAJOR_UNITS_MONTHS = "months";
    public static final String DATE_MAJOR_UNITS_YEARS = "years";

    /**
     * Spellings for switch-type settings, in both true/false and on/off form.
     */
    public static final String VALUE_TRUE = "true";
    public static final String VALUE_FALSE = "false";
    public static final String VALUE_ON = "on";
    public static final String VALUE_OFF = "off";

    /**
     * Visibility values. defaultLayout uses show for plot-area, chart-wall and chart-floor.
     */
    public static final String PLOT_HIDE = "hide";
    public static final String PLOT_SHOW = "show";

    /**
     * Placeholders allowed in a label's text setting. "{C} - {%}" asks for the category, a dash
     * and then the percentage.
     */
    public static final String FORMAT_VAR_SERIES = "{S}";
    public static final String FORMAT_VAR_CATEGORY = "{C}";
    public static final String FORMAT_VAR_VALUE = "{V}";
    public static final String FORMAT_VAR_PERCENT = "{%}";

    /**
     * Layout returned when the first graph's type matches no known group. It is the only table
     * that also sets plot-area, chart-wall and chart-floor. In each row, element 0 is the
     * attribute name and element 1 holds the settings.
     */
    private static String[][]defaultLayout = {
        {"layout-chart", "title:above;legend:right;plot-area:show;chart-wall:show;chart-floor:show;"},
        {"layout-axis0-options", "title:none;axis:default;grid:none;"},
        {"layout-axis1-options", "title:none;axis:default;grid:major;"},
        {"graph0-data-label-option", "label:none;"}
    };

    /**
     * Slot 0 of every type's group is an empty table like this one. So index 0, and any index
     * rejected by the bounds check, yields a layout with no rows.
     */
    private static String[][]areaLayout0 = {
    };
    /**
     * Same as the default chart row without the plot settings, except that the value axis title is
     * set to horizontal.
     */
    private static String[][]areaLayout1 = {
        {"layout-chart", "title:above;legend:right;"},
        {"layout-axis0-options", "title:none;axis:default;grid:none;"},
        {"layout-axis1-options", "title:horizontal;axis:default;grid:major;"},
        {"graph0-data-label-option", "label:none;"}
    };
    private static String[][]areaLayout2 = {
        {"layout-chart", "title:above;legend:top;"},
        {"layout-axis0-options", "title:none;axis:default;grid:none;"},
        {"layout-axis1-options", "title:none;axis:default;grid:major;"},
        {"graph0-data-label-option", "label:none;"}
    };
    private static String[][]areaLayout3 = {
        {"layout-chart", "title:above;legend:bottom;"},
        {"layout-axis0-options", "title:none;axis:default;grid:none;"},
        {"layout-axis1-options", "title:none;axis:default;grid:major;"},
        {"graph0-data-label-option", "label:none;"}
    };
    /**
     * Drops the chart title, moves the legend to the bottom and centers value labels on the data.
     */
    private static String[][]areaLayout4 = {
        {"layout-chart", "title:none;legend:bottom;"},
        {"layout-axis0-options", "title:none;axis:default;grid:none;"},
        {"layout-axis1-options", "title:none;axis:default;grid:major;"},
        {"graph0-data-label-option", "label:centered;"}
    };
    /**
     * Index 5 is in range and returns this empty table directly, without the trace call that an
     * out-of-range index triggers.
     */
    private static String[][]areaLayout5 = {
    };
    /**
     * The only area preset that turns on both grid levels on axis1, and it sets a title on axis0
     * as well.
     */
    private static String[][]areaLayout6 = {
        {"layout-chart", "title:above;legend:right;"},
        {"layout-axis0-options", "title:below;axis:default;grid:none;"},
        {"layout-axis1-options", "title:horizontal;axis:default;grid:both;"},
        {"graph0-data-label-option", "label:none;"}
    };
    /**
     * Moves the major grid from axis1 to axis0, the reverse of the other area presets.
     */
    private static String[][]areaLayout7 = {
        {"layout-chart", "title:above;legend:right;"},
        {"layout-axis0-options", "title:none;axis:default;grid:major;"},
        {"layout-axis1-options", "title:none;axis:default;grid:none;"},
        {"graph0-data-label-option", "label:none;"}
    };
    private static String[][]areaLayout8 = {
        {"layout-chart", "title:none;legend:right;"},
        {"layout-axis0-options", "title:none;axis:default;grid:none;"},
        {"layout-axis1-options", "title:none;axis:default;grid:major;"},
        {"graph0-data-label-option", "label:none;"}
    };
    /**
     * Area presets by number. There are 9 entries, so valid indexes run from 0 to 8, and the order
     * of names here fixes each preset's number.
     */
    private static String[][][]areaLayouts = {
        areaLayout0, areaLayout1, areaLayout2, areaLayout3, areaLayout4,
        areaLayout5, areaLayout6, areaLayout7, areaLayout8
    };

    /**
     * Empty slot 0 for bar charts. It is also the fallback for a bad index.
     */
    private static String[][]barLayout0 = {
    };
    private static String[][]barLayout1 = {
        {"layout-chart", "title:above;legend:right;"},
        {"layout-axis0-options", "title:none;axis:default;grid:none;"},
        {"layout-axis1-options", "title:none;axis:default;grid:major;"},
        {"graph0-data-label-option", "label:none;"}
    };
    /**
     * Hides the value axis and its grid, and shows the values as labels outside the end of each
     * bar.
     */
    private static String[][]barLayout2 = {
        {"layout-chart", "title:above;legend:top;"},
        {"layout-axis0-options", "title:none;axis:default;grid:none;"},
        {"layout-axis1-options", "title:none;axis:none;grid:none;"},
        {"graph0-data-label-option", "label:outside-end;"}
    };
    private static String[][]barLayout3 = {
        {"layout-chart", "title:above;legend:bottom;"},
        {"layout-axis0-options", "title:none;axis:default;grid:none;"},
        {"layout-axis1-options", "title:none;axis:default;grid:major;"},
        {"graph0-data-label-option", "label:none;"}
    };
    private static String[][]barLayout4 = {
        {"layout-chart", "title:none;legend:bottom;"},
        {"layout-axis0-options", "title:none;axis:default;grid:none;"},
        {"layout-axis1-options", "title:none;axis:default;grid:none;"},
        {"graph0-data-label-option", "label:outside-end;"}
    };
    /**
     * Index 5 for bar charts gives an empty layout, like slot 0.
     */
    private static String[][]barLayout5 = {
    };
    private static String[][]barLayout6 = {
        {"layout-chart", "title:above;legend:none;"},
        {"layout-axis0-options", "title:none;axis:default;grid:none;"},
        {"layout-axis1-options", "title:default;axis:default;grid:major;"},
        {"graph0-data-label-option", "label:none;"}
    };
    private static String[][]barLayout7 = {
        {"layout-chart", "title:none;legend:right;"},
        {"layout-axis0-options", "title:default;axis:default;grid:none;"},
        {"layout-axis1-options", "title:default;axis:default;grid:both;"},
        {"graph0-data-label-option", "label:none;"}
    };
    private static String[][]barLayout8 = {
        {"layout-chart", "title:above;legend:none;"},
        {"layout-axis0-options", "title:default;axis:default;grid:none;"},
        {"layout-axis1-options", "title:default;axis:default;grid:none;"},
        {"graph0-data-label-option", "label:none;"}
    };
    private static String[][]barLayout9 = {
        {"layout-chart", "title:above;legend:right;"},
        {"layout-axis0-options", "title:none;axis:default;grid:none;"},
        {"layout-axis1-options", "title:none;axis:default;grid:major;"},
        {"graph0-data-label-option", "label:none;"}
    };
    private static String[][]barLayout10 = {
        {"layout-chart", "title:none;legend:right;"},
        {"layout-axis0-options", "title:none;axis:default;grid:none;"},
        {"layout-axis1-options", "title:none;axis:default;grid:major;"},
        {"graph0-data-label-option", "label:none;"}
    };
    /**
     * Bar presets by number. There are 11 entries, so valid indexes run from 0 to 10.
     */
    private static String[][][]barLayouts = {
        barLayout0, barLayout1, barLayout2, barLayout3, barLayout4,
        barLayout5, barLayout6, barLayout7, barLayout8, barLayout9,
        barLayout10
    };

    /**
     * Empty slot 0 for bubble charts.
     */
    private static String[][]bubbleLayout0 = {
    };
    private static String[][]bubbleLayout1 = {
        {"layout-chart", "title:above;legend:right;"},
        {"layout-axis0-options", "title:default;axis:default;grid:none;"},
        {"layout-axis1-options", "title:default;axis:default;grid:major;"},
        {"graph0-data-label-option", "label:none;"}
    };
    /**
     * Hides both axes and their grids and puts value labels to the right of each point.
     */
    private static String[][]bubbleLayout2 = {
        {"layout-chart", "title:above;legend:top;"},
        {"layout-axis0-options", "title:none;axis:none;grid:none;"},
        {"layout-axis1-options", "title:none;axis:none;grid:none;"},
        {"graph0-data-label-option", "label:right;"}
    };
    private static String[][]bubbleLayout3 = {
        {"layout-chart", "title:none;legend:right;"},
        {"layout-axis0-options", "title:default;axis:default;grid:both;"},
        {"layout-axis1-options", "title:default;axis:default;grid:both;"},
        {"graph0-data-label-option", "label:none;"}
    };
    private static String[][]bubbleLayout4 = {
        {"layout-chart", "title:none;legend:bottom;"},
        {"layout-axis0-options", "title:none;axis:default;grid:none;"},
        {"layout-axis1-options", "title:none;axis:default;grid:none;"},
        {"graph0-data-label-option", "label:none;"}
    };
    /**
     * bubbleLayout5 and bubbleLayout6 hold the same rows, so indexes 5 and 6 give equal layouts.
     */
    private static String[][]bubbleLayout5 = {
        {"layout-chart", "title:above;legend:right;"},
        {"layout-axis0-options", "title:default;axis:default;grid:none;"},
        {"layout-axis1-options", "title:default;axis:default;grid:major;"},
        {"graph0-data-label-option", "label:right;"}
    };
    private static String[][]bubbleLayout6 = {
        {"layout-chart", "title:above;legend:right;"},
        {"layout-axis0-options", "title:default;axis:default;grid:none;"},
        {"layout-axis1-options", "title:default;axis:default;grid:major;"},
        {"graph0-data-label-option", "label:right;"}
    };
    private static String[][]bubbleLayout7 = {
        {"layout-chart", "title:above;legend:right;"},
        {"layout-axis0-options", "title:none;axis:default;grid:major;"},
        {"layout-axis1-options", "title:none;axis:default;grid:major;"},
        {"graph0-data-label-option", "label:right;"}
    };
    private static String[][]bubbleLayout8 = {
        {"layout-chart", "title:above;legend:bottom;"},
        {"layout-axis0-options", "title:none;axis:default;grid:major;"},
        {"layout-axis1-options", "title:none;axis:default;grid:major;"},
        {"graph0-data-label-option", "label:none;"}
    };
    private static String[][]bubbleLayout9 = {
        {"layout-chart", "title:above;legend:right;"},
        {"layout-axis0-options", "title:default;axis:default;grid:none;"},
        {"layout-axis1-options", "title:default;axis:default;grid:both;"},
        {"graph0-data-label-option", "label:none;"}
    };
    private static String[][]bubbleLayout10 = {
        {"layout-chart", "title:none;legend:right;"},
        {"layout-axis0-options", "title:default;axis:default;grid:both;"},
        {"layout-axis1-options", "title:default;axis:default;grid:both;"},
        {"graph0-data-label-option", "label:none;"}
    };
    private static String[][]bubbleLayout11 = {
        {"layout-chart", "title:above;legend:right;"},
        {"layout-axis0-options", "title:none;axis:default;grid:none;"},
        {"layout-axis1-options", "title:none;axis:default;grid:none;"},
        {"graph0-data-label-option", "label:none;"}
    };
    /**
     * Bubble presets by number. There are 12 entries, so valid indexes run from 0 to 11.
     */
    private static String[][][]bubbleLayouts = {
        bubbleLayout0, bubbleLayout1, bubbleLayout2, bubbleLayout3,
        bubbleLayout4, bubbleLayout5, bubbleLayout6, bubbleLayout7,
        bubbleLayout8, bubbleLayout9, bubbleLayout10, bubbleLayout11
    };
    
    /**
     * Empty slot 0 for column charts.
     */
    private static String[][]columnLayout0 = {
    };
    private static String[][]columnLayout1 = {
        {"layout-chart", "title:above;legend:right;"},
        {"layout-axis0-options", "title:none;axis:default;grid:none;"},
        {"layout-axis1-options", "title:none;axis:default;grid:major;"},
        {"graph0-data-label-option", "label:none;"}
    };
    private static String[][]columnLayout2 = {
        {"layout-chart", "title:above;legend:top;"},
        {"layout-axis0-options", "title:none;axis:default;grid:none;"},
        {"layout-axis1-options", "title:none;axis:none;grid:none;"},
        {"graph0-data-label-option", "label:outside-end;"}
    };
    private static String[][]columnLayout3 = {
        {"layout-chart", "title:above;legend:bottom;"},
        {"layout-axis0-options", "title:none;axis:default;grid:none;"},
        {"layout-axis1-options", "title:none;axis:default;grid:major;"},
        {"graph0-data-label-option", "label:none;"}
    };
    private static String[][]columnLayout4 = {
        {"layout-chart", "title:none;legend:bottom;"},
        {"layout-axis0-options", "title:none;axis:default;grid:none;"},
        {"layout-axis1-options", "title:none;axis:default;grid:none;"},
        {"graph0-data-label-option", "label:outside-end;"}
    };
    private static String[][]columnLayout5 = {
    };
    private static String[][]columnLayout6 = {
        {"layout-chart", "title:above;legend:none;"},
        {"layout-axis0-options", "title:none;axis:default;grid:none;"},
        {"layout-axis1-options", "title:default;axis:default;grid:major;"},
        {"graph0-data-label-option", "label:none;"}
    };
    private static String[][]columnLayout7 = {
        {"layout-chart", "title:none;legend:right;"},
        {"layout-axis0-options", "title:default;axis:default;grid:none;"},
        {"layout-axis1-options", "title:default;axis:default;grid:both;"},
        {"graph0-data-label-option", "label:none;"}
    };
    private static String[][]columnLayout8 = {
        {"layout-chart", "title:above;legend:none;"},
        {"layout-axis0-options", "title:default;axis:default;grid:none;"},
        {"layout-axis1-options", "title:default;axis:default;grid:none;"},
        {"graph0-data-label-option", "label:none;"}
    };
    private static String[][]columnLayout9 = {
        {"layout-chart", "title:above;legend:right;"},
        {"layout-axis0-options", "title:default;axis:default;grid:none;"},
        {"layout-axis1-options", "title:default;axis:default;grid:major;"},
        {"graph0-data-label-option", "label:none;"}
    };
    /**
     * The only column preset that places labels inside the end of each column, keeping the major
     * grid on axis1.
     */
    private static String[][]columnLayout10 = {
        {"layout-chart", "title:above;legend:right;"},
        {"layout-axis0-options", "title:none;axis:default;grid:none;"},
        {"layout-axis1-options", "title:none;axis:default;grid:major;"},
        {"graph0-data-label-option", "label:inside-end;"}
    };
    private static String[][]columnLayout11 = {
        {"layout-chart", "title:none;legend:right;"},
        {"layout-axis0-options", "title:none;axis:default;grid:none;"},
        {"layout-axis1-options", "title:none;axis:default;grid:major;"},
        {"graph0-data-label-option", "label:none;"}
    };
    /**
     * Column presets by number. There are 12 entries, so valid indexes run from 0 to 11. Indexes 0
     * and 5 are empty.
     */
    private static String[][][]columnLayouts = {
        columnLayout0, columnLayout1, columnLayout2, columnLayout3,
        columnLayout4, columnLayout5, columnLayout6, columnLayout7,
        columnLayout8, columnLayout9, columnLayout10, columnLayout11
    };

    /**
     * Empty slot 0 for doughnut charts. Doughnut presets have no axis rows, only a chart row and a
     * data label row.
     */
    private static String[][]doughnutLayout0 = {
    };
    /**
     * The text setting fills the label from placeholders. For a slice in category "East" that is
     * 25 percent of the total, "{C} - {%}" stands for category, dash, percentage.
     */
    private static String[][]doughnutLayout1 = {
        {"layout-chart", "title:above;legend:none;"},
        {"graph0-data-label-option", "label:centered;text:{C} - {%};"}
    };
    private static String[][]doughnutLayout2 = {
        {"layout-chart", "title:above;legend:top;"},
        {"graph0-data-label-option", "label:centered;text:{%};"}
    };
    private static String[][]doughnutLayout3 = {
        {"layout-chart", "title:none;legend:below;"},
        {"graph0-data-label-option", "label:none;"}
    };
    private static String[][]doughnutLayout4 = {
        {"layout-chart", "title:none;legend:none;"},
        {"graph0-data-label-option", "label:centered;text:{C} - {V};"}
    };
    private static String[][]doughnutLayout5 = {
        {"layout-chart", "title:above;legend:none;"},
        {"graph0-data-label-option", "label:centered;text:{V};"}
    };
    private static String[][]doughnutLayout6 = {
        {"layout-chart", "title:above;legend:right;"},
        {"graph0-data-label-option", "label:centered;text:{%};"}
    };
    private static String[][]doughnutLayout7 = {
        {"layout-chart", "title:none;legend:right;"},
        {"graph0-data-label-option", "label:none;"}
    };
    /**
     * Doughnut presets by number. There are 8 entries, and they hold the same rows as the pie
     * presets at the same indexes.
     */
    private static String[][][]doughnutLayouts = {
        doughnutLayout0, doughnutLayout1, doughnutLayout2, doughnutLayout3,
        doughnutLayout4, doughnutLayout5, doughnutLayout6, doughnutLayout7
    };

    /**
     * Empty slot 0 for line charts.
     */
    private static String[][]lineLayout0 = {
    };
    private static String[][]lineLayout1 = {
        {"layout-chart", "title:above;legend:right;"},
        {"layout-axis0-options", "title:none;axis:default;grid:none;"},
        {"layout-axis1-options", "title:default;axis:default;grid:major;"},
        {"graph0-data-label-option", "label:none;"}
    };
    private static String[][]lineLayout2 = {
        {"layout-chart", "title:above;legend:top;"},
        {"layout-axis0-options", "title:none;axis:default;grid:none;"},
        {"layout-axis1-options", "title:none;axis:none;grid:none;"},
        {"graph0-data-label-option", "label:right;"}
    };
    private static String[][]lineLayout3 = {
        {"layout-chart", "title:above;legend:bottom;"},
        {"layout-axis0-options", "title:none;axis:default;grid:none;"},
        {"layout-axis1-options", "title:none;axis:default;grid:major;"},
        {"graph0-data-label-option", "label:none;"}
    };
    private static String[][]lineLayout4 = {
        {"layout-chart", "title:none;legend:bottom;"},
        {"layout-axis0-options", "title:none;axis:default;grid:none;"},
        {"layout-axis1-options", "title:none;axis:default;grid:none;"},
        {"graph0-data-label-option", "label:none;"}
    };
    private static String[][]lineLayout5 = {
    };
    private static String[][]lineLayout6 = {
        {"layout-chart", "title:above;legend:none;"},
        {"layout-axis0-options", "title:none;axis:default;grid:none;"},
        {"layout-axis1-options", "title:default;axis:default;grid:major;"},
        {"graph0-data-label-option", "label:none;"}
    };
    private static String[][]lineLayout7 = {
        {"layout-chart", "title:none;legend:right;"},
        {"layout-axis0-options", "title:default;axis:default;grid:none;"},
        {"layout-axis1-options", "title:default;axis:default;grid:major;"},
        {"graph0-data-label-option", "label:none;"}
    };
    /**
     * Hides the value axis and its grid and centers the values as labels on the line instead.
     */
    private static String[][]lineLayout8 = {
        {"layout-chart", "title:above;legend:bottom;"},
        {"layout-axis0-options", "title:none;axis:default;grid:none;"},
        {"layout-axis1-options", "title:none;axis:none;grid:none;"},
        {"graph0-data-label-option", "label:centered;"}
    };
    private static String[][]lineLayout9 = {
        {"layout-chart", "title:above;legend:right;"},
        {"layout-axis0-options", "title:default;axis:default;grid:none;"},
        {"layout-axis1-options", "title:default;axis:default;grid:major;"},
        {"graph0-data-label-option", "label:right;"}
    };
    private static String[][]lineLayout10 = {
        {"layout-chart", "title:above;legend:right;"},
        {"layout-axis0-options", "title:default;axis:default;grid:none;"},
        {"layout-axis1-options", "title:default;axis:default;grid:major;"},
        {"graph0-data-label-option", "label:none;"}
    };
    /**
     * The barest non-empty line preset: no chart title, no legend, no value axis and no labels.
     */
    private static String[][]lineLayout11 = {
        {"layout-chart", "title:none;legend:none;"},
        {"layout-axis0-options", "title:none;axis:default;grid:none;"},
        {"layout-axis1-options", "title:none;axis:none;grid:none;"},
        {"graph0-data-label-option", "label:none;"}
    };
    private static String[][]lineLayout12 = {
        {"layout-chart", "title:none;legend:right;"},
        {"layout-axis0-options", "title:none;axis:default;grid:none;"},
        {"layout-axis1-options", "title:none;axis:default;grid:major;"},
        {"graph0-data-label-option", "label:none;"}
    };
    /**
     * Line presets by number. There are 13 entries, so valid indexes run from 0 to 12.
     */
    private static String[][][]lineLayouts = {
        lineLayout0, lineLayout1, lineLayout2, lineLayout3, lineLayout4,
        lineLayout5, lineLayout6, lineLayout7, lineLayout8, lineLayout9,
        lineLayout10, lineLayout11, lineLayout12
    };

    /**
     * Empty slot 0 for pie charts.
     */
    private static String[][]pieLayout0 = {
    };
    /**
     * Same rows as doughnutLayout1. Labels sit centered on each slice and show the category and
     * its percentage.
     */
    private static String[][]pieLayout1 = {
        {"layout-chart", "title:above;legend:none;"},
        {"graph0-data-label-option", "label:centered;text:{C} - {%};"}
    };
    private static String[][]pieLayout2 = {
        {"layout-chart", "title:above;legend:top;"},
        {"graph0-data-label-option", "label:centered;text:{%};"}
    };
    private static String[][]pieLayout3 = {
        {"layout-chart", "title:none;legend:below;"},
        {"graph0-data-label-option", "label:none;"}
    };
    private static String[][]pieLayout4 = {
        {"layout-chart", "title:none;legend:none;"},
        {"graph0-data-label-option", "label:centered;text:{C} - {V};"}
    };
    private static String[][]pieLayout5 = {
        {"layout-chart", "title:above;legend:none;"},
        {"graph0-data-label-option", "label:centered;text:{V};"}
    };
    private static String[][]pieLayout6 = {
        {"layout-chart", "title:above;legend:right;"},
        {"graph0-data-label-option", "label:centered;text:{%};"}
    };
    private static String[][]pieLayout7 = {
        {"layout-chart", "title:none;legend:right;"},
        {"graph0-data-label-option", "label:none;"}
    };
    /**
     * Pie presets by number. There are 8 entries, so valid indexes run from 0 to 7.
     */
    private static String[][][]pieLayouts = {
        pieLayout0, pieLayout1, pieLayout2,  pieLayout3, pieLayout4,
        pieLayout5, pieLayout6, pieLayout7
    };

    /**
     * Empty slot 0 for radar charts.
     */
    private static String[][]radarLayout0 = {
    };
    /**
     * Radar presets set only the chart row. Axes, grids and labels are left out of the returned
     * layout.
     */
    private static String[][]radarLayout1 = {
        {"layout-chart", "title:above;legend:right;"},
    };
    private static String[][]radarLayout2 = {
        {"layout-chart", "title:above;legend:top;"},
    };
    /**
     * Index 3 for radar charts is empty, like slot 0.
     */
    private static String[][]radarLayout3 = {
    };
    private static String[][]radarLayout4 = {
        {"layout-chart", "title:none;legend:right;"},
    };
    /**
     * Radar presets by number. There are only 5 entries, so any index above 4 falls back to the
     * empty slot 0.
     */
    private static String[][][]radarLayouts = {
        radarLayout0, radarLayout1, radarLayout2, radarLayout3, radarLayout4
    };

    /**
     * Empty slot 0 for xy charts.
     */
    private static String[][]xyLayout0 = {
    };
    private static String[][]xyLayout1 = {
        {"layout-chart", "title:above;legend:right;"},
        {"layout-axis0-options", "title:default;axis:default;grid:none;"},
        {"layout-axis1-options", "title:default;axis:default;grid:major;"},
        {"graph0-data-label-option", "label:none;"}
    };
    private static String[][]xyLayout2 = {
        {"layout-chart", "title:above;legend:top;"},
        {"layout-axis0-options", "title:none;axis:default;grid:none;"},
        {"layout-axis1-options", "title:none;axis:none;grid:none;"},
        {"graph0-data-label-option", "label:right;"}
    };
    private static String[][]xyLayout3 = {
        {"layout-chart", "title:none;legend:right;"},
        {"layout-axis0-options", "title:default;axis:default;grid:both;"},
        {"layout-axis1-options", "title:default;axis:default;grid:both;"},
        {"graph0-data-label-option", "label:none;"}
    };
    private static String[][]xyLayout4 = {
        {"layout-chart", "title:none;legend:bottom;"},
        {"layout-axis0-options", "title:none;axis:default;grid:none;"},
        {"layout-axis1-options", "title:none;axis:default;grid:none;"},
        {"graph0-data-label-option", "label:none;"}
    };
    private static String[][]xyLayout5 = {
        {"layout-chart", "title:above;legend:right;"},
        {"layout-axis0-options", "title:default;axis:default;grid:none;"},
        {"layout-axis1-options", "title:default;axis:default;grid:major;"},
        {"graph0-data-label-option", "label:right;"}
    };
    private static String[][]xyLayout6 = {
        {"layout-chart", "title:above;legend:right;"},
        {"layout-axis0-options", "title:default;axis:default;grid:none;"},
        {"layout-axis1-options", "title:default;axis:default;grid:major;"},
        {"graph0-data-label-option", "label:right;"}
    };
    /**
     * For xy charts the empty in-range slot is index 7, not index 5 as in the area, bar, column
     * and line groups.
     */
    private static String[][]xyLayout7 = {
    };
    private static String[][]xyLayout8 = {
        {"layout-chart", "title:above;legend:right;"},
        {"layout-axis0-options", "title:none;axis:default;grid:major;"},
        {"layout-axis1-options", "title:none;axis:default;grid:major;"},
        {"graph0-data-label-option", "label:right;"}
    };
    private static String[][]xyLayout9 = {
        {"layout-chart", "title:above;legend:bottom;"},
        {"layout-axis0-options", "title:none;axis:default;grid:major;"},
        {"layout-axis1-options", "title:none;axis:default;grid:major;"},
        {"graph0-data-label-option", "label:none;"}
    };
    private static String[][]xyLayout10 = {
        {"layout-chart", "title:above;legend:right;"},
        {"layout-axis0-options", "title:default;axis:default;grid:none;"},
        {"layout-axis1-options", "title:default;axis:default;grid:both;"},
        {"graph0-data-label-option", "label:none;"}
    };
    private static String[][]xyLayout11 = {
        {"layout-chart", "title:none;legend:right;"},
        {"layout-axis0-options", "title:default;axis:default;grid:both;"},
        {"layout-axis1-options", "title:default;axis:default;grid:both;"},
        {"graph0-data-label-option", "label:none;"}
    };
    private static String[][]xyLayout12 = {
        {"layout-chart", "title:none;legend:right;"},
        {"layout-axis0-options", "title:none;axis:default;grid:none;"},
        {"layout-axis1-options", "title:none;axis:default;grid:none;"},
        {"graph0-data-label-option", "label:none;"}
    };
    /**
     * XY presets by number. There are 13 entries, so valid indexes run from 0 to 12.
     */
    private static String[][][]xyLayouts = {
        xyLayout0, xyLayout1, xyLayout2, xyLayout3, xyLayout4,
        xyLayout5, xyLayout6, xyLayout7, xyLayout8, xyLayout9,
        xyLayout10, xyLayout11, xyLayout12
    };

    /**
     * Empty slot 0 for stock charts. Stock presets have no data label row.
     */
    private static String[][]stockLayout0 = {
    };
    /**
     * Shows the chart title but hides the legend, both axes and both grids.
     */
    private static String[][]stockLayout1 = {
        {"layout-chart", "title:above;legend:none;"},
        {"layout-axis0-options", "title:none;axis:none;grid:none;"},
        {"layout-axis1-options", "title:none;axis:none;grid:none;"},
    };
    private static String[][]stockLayout2 = {
        {"layout-chart", "title:none;legend:none;"},
        {"layout-axis0-options", "title:none;axis:none;grid:none;"},
        {"layout-axis1-options", "title:none;axis:none;grid:none;"},
    };
    private static String[][]stockLayout3 = {
        {"layout-chart", "title:above;legend:none;"},
        {"layout-axis0-options", "title:none;axis:none;grid:major;"},
        {"layout-axis1-options", "title:none;axis:none;grid:none;"},
    };
    /**
     * Index 4 for stock charts is empty, like slot 0.
     */
    private static String[][]stockLayout4 = {
    };
    private static String[][]stockLayout5 = {
        {"layout-chart", "title:bottom;legend:none;"},
        {"layout-axis0-options", "title:default;axis:none;grid:none;"},
        {"layout-axis1-options", "title:default;axis:none;grid:none;"},
    };
    private static String[][]stockLayout6 = {
        {"layout-chart", "title:above;legend:none;"},
        {"layout-axis0-options", "title:default;axis:none;grid:major;"},
        {"layout-axis1-options", "title:default;axis:none;grid:none;"},
    };
    private static String[][]stockLayout7 = {
        {"layout-chart", "title:none;legend:right;"},
        {"layout-axis0-options", "title:none;axis:none;grid:major;"},
        {"layout-axis1-options", "title:none;axis:none;grid:none;"},
    };
    /**
     * Stock presets by number. There are 8 entries, so valid indexes run from 0 to 7.
     */
    private static String[][][]stockLayouts = {
        stockLayout0, stockLayout1, stockLayout2, stockLayout3,
        stockLayout4, stockLayout5, stockLayout6, stockLayout7
    };

    /**
     * Return the layout information for the graph of the specified chart for the specified index
     * (this is the specific layout index to return)
     * 
     * @param tag the chart whose first graph type selects the layout set
     * @param index the layout within that set
     * @return the layout as key/value pairs
     */
    public static String[][] getStockLayout(ChartTag tag, int index) {
        // Reads the first graph's type through an attribute name that ChartTag.indexProperty
        // builds from the pattern and index 0. The value must be non-null, or calling toLowerCase
        // throws a NullPointerException. It is lower-cased and trimmed so that " Bar " and "bar"
        // select the same group.
        String str = tag.getAttribute(ChartTag.indexProperty("graph{0}-type", 0)).toLowerCase().trim();
        // Only the text before the first colon names the type. For example, "column : 3d" has its
        // colon at 7, so the substring is "column ", which trims to "column". A value without a
        // colon is used whole.
        int k = str.indexOf(':');
        if (k == -1)
            str = str.toLowerCase().trim();
        else
            str = str.substring(0, k).toLowerCase().trim();

        // The group is chosen by exact match on the normalized name, so a type such as "bars" or
        // an empty string matches none of them.
        String[][][]thisArray;
        if (str.equals("area"))
            thisArray = areaLayouts;
        else if (str.equals("bar"))
            thisArray = barLayouts;
        else if (str.equals("bubble"))
            thisArray = bubbleLayouts;
        else if (str.equals("column"))
            thisArray = columnLayouts;
        else if (str.equals("doughnut"))
            thisArray = doughnutLayouts;
        else if (str.equals("line"))
            thisArray = lineLayouts;
        else if (str.equals("pie"))
            thisArray = pieLayouts;
        else if (str.equals("radar"))
            thisArray = radarLayouts;
        else if (str.equals("xy"))
            thisArray = xyLayouts;
        else if (str.equals("stock"))
            thisArray = stockLayouts;
        else {
            // An unrecognized type calls TraceException.trace() and returns defaultLayout,
            // whatever index was passed.
            TraceException.trace();
            return defaultLayout;
        }

        // Guards the array access. A negative index or one at or past the group's length calls
        // TraceException.trace() and returns slot 0. For example, index 9 with the 9-entry area
        // group returns the empty areaLayout0.
        if (index < 0 || thisArray.length <= index) {
            TraceException.trace();
            return thisArray[0];
        }

        // Returns the static table itself, so a caller that writes into the rows changes that
        // preset for every later call. Callers must treat the result as read-only.
        return thisArray[index];
    }
}
