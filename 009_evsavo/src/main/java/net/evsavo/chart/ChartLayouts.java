/*
 * Holds fixed chart layout tables, grouped by chart family and numbered by variant, and picks one
 * for a given ChartTag. Each table is an array of two-string rows. The first string names a
 * section, such as layout-chart, layout-axis0-options or graph0-data-label-option. The second is a
 * settings string of semicolon-terminated key:value pairs whose keys and values match many of the
 * string constants declared first. Each family's tables are gathered in order into one three-level
 * array, so a variant number is just an index into that array. layoutTableFor asks the ChartTag
 * which family it is, then indexes that family's array; it uses index 0 when the number is out of
 * range and the general table when no family matches.
 */
package net.evsavo.chart;

import net.evsavo.env.Diagnostics;
import net.evsavo.tags.ChartTag;

/**
 * Has only static members: string constants for setting names and values, the per-family tables,
 * and one lookup method. Nothing in this class writes to the tables once they are built. The
 * arrays are still mutable, though, so every caller must treat what it receives as read-only.
 */
public class ChartLayouts {

    //  parameters for the layouts
    public static final String gapWidth = "gap-width";
    /**
     * No table in this class uses gap-width or series-overlap, or the formatting keys from align
     * through number-format, so within this class they are names only.
     */
    public static final String seriesOverlap = "series-overlap";
    public static final String align = "align";
    public static final String bold = "bold";
    public static final String font = "font";
    public static final String fontColor = "font-color";
    public static final String fontSize = "font-size";
    public static final String graphColorStart = "graph-color-start";
    public static final String graphColorEnd = "graph-color-end";
    public static final String graphGradient = "graph-gradient";
    public static final String italic = "italic";
    public static final String lineColor = "line-color";
    public static final String lineWidth = "line-width";
    public static final String numberFormat = "number-format";
    /**
     * axis, grid, label, legend, plot-area, chart-floor, chart-wall, title and text are the keys
     * that do appear in the settings strings below. A table entry spelled differently would not
     * equal any of these constants.
     */
    public static final String axis = "axis";
    public static final String format = "format";
    public static final String grid = "grid";
    public static final String label = "label";
    public static final String legend = "legend";
    public static final String plotArea = "plot-area";
    public static final String chartFloor = "chart-floor";
    public static final String chartWall = "chart-wall";
    public static final String reverse = "reverse";
    public static final String title = "title";
    public static final String text = "text";

    public static final String solid = "solid";

    /**
     * horizontal and vertical are the same strings as horizontalOrientation and
     * verticalOrientation further down. In the tables, horizontal appears only as title:horizontal
     * on the layout-axis1-options section of areaVariant1 and areaVariant6.
     */
    public static final String horizontal = "horizontal";
    public static final String vertical = "vertical";
    public static final String centeredHorizontal = "centered-horizontal";
    public static final String centeredVertical = "centered-vertical";


    /**
     * These are single characters, not strings, and nothing in this class reads them.
     */
    public static final char tildeChar = '~';
    public static final char caretChar = '^';

    /**
     * These key texts are mixed case with no hyphen ("tickInt", "labelInt", "majorUnits"), unlike
     * the hyphenated keys above, so a lookup must use these exact spellings and not a hyphenated
     * form of the Java name.
     */
    public static final String tickInterval = "tickInt";
    public static final String labelInterval = "labelInt";
    public static final String min = "min";
    public static final String max = "max";
    public static final String major = "major";
    public static final String minor = "minor";
    public static final String majorUnits = "majorUnits";
    public static final String minorUnits = "minorUnits";
    public static final String log = "log";

    /**
     * display and showUnits follow the same unhyphenated spelling as the axis-scale names just
     * above.
     */
    public static final String display = "display";
    public static final String showUnits = "showUnits";

    /**
     * none and default are the values most tables use, as in axis:default and grid:none;
     * right-to-left appears in no table here.
     */
    public static final String noneOption = "none";
    public static final String defaultOption = "default";
    public static final String rightToLeft = "right-to-left";

    /**
     * The First to Sixth suffixes exist only in Java. noneFirst through noneSixth and noneOption
     * all hold "none", and every default constant holds "default". A comparison against any of
     * them therefore matches the same text and cannot tell which option it came from.
     */
    public static final String noneFirst = "none";
    public static final String defaultFirst = "default";
    public static final String noneSecond = "none";
    public static final String defaultSecond = "default";
    public static final String noneThird = "none";
    public static final String defaultThird = "default";
    /**
     * These two hold the same strings as vertical and horizontal above, so either pair may be used
     * to test the same value.
     */
    public static final String verticalOrientation = "vertical";
    public static final String horizontalOrientation = "horizontal";
    public static final String noneFourth = "none";
    /**
     * majorGrid and bothGrids match the grid:major and grid:both values in the axis sections
     * below. No table uses minor, and majorGrid holds the same text as the major constant.
     */
    public static final String majorGrid = "major";
    public static final String minorGrid = "minor";
    public static final String bothGrids = "both";
    public static final String noneFifth = "none";
    /**
     * centered, inside-end and outside-end appear as label values in the tables. inside-base and
     * best-fit do not. The label:right entries in the bubble, line and XY tables match
     * rightPosition rather than a label-named constant.
     */
    public static final String centeredLabel = "centered";
    public static final String insideEndLabel = "inside-end";
    public static final String outsideEndLabel = "outside-end";
    public static final String insideBaseLabel = "inside-base";
    public static final String bestFitLabel = "best-fit";
    /**
     * "right" serves both as legend:right in layout-chart and as label:right in data-label
     * sections; leftPosition appears in no table.
     */
    public static final String leftPosition = "left";
    public static final String rightPosition = "right";
    /**
     * above is the usual layout-chart title value. below appears as title:below on an axis in
     * areaVariant6 and as legend:below in pie and doughnut variant 3, so the same constant covers
     * different keys.
     */
    public static final String aboveTitle = "above";
    public static final String belowTitle = "below";
    public static final String noneSixth = "none";

    /**
     * leftSide and rightSide hold the same text as leftPosition and rightPosition. top and bottom
     * are used as legend:top and legend:bottom; top-right appears in no table.
     */
    public static final String leftSide = "left";
    public static final String rightSide = "right";
    public static final String topPosition = "top";
    public static final String topRightPosition = "top-right";
    public static final String bottomPosition = "bottom";

    /**
     * These time-unit names appear in no table in this class.
     */
    public static final String days = "days";
    public static final String months = "months";
    public static final String years = "years";
    public static final String hours = "hours";
    public static final String minutes = "minutes";
    public static final String seconds = "seconds";

    /**
     * Of these values, only show appears in the tables, and only in defaultLayouts as
     * plot-area:show, chart-wall:show and chart-floor:show.
     */
    public static final String trueValue = "true";
    public static final String falseValue = "false";
    public static final String onValue = "on";
    public static final String offValue = "off";
    public static final String hideValue = "hide";
    public static final String showValue = "show";

    /**
     * {C}, {V} and {%} are the tokens inside the text: values of the pie and doughnut tables; {S}
     * appears in no table. For example, "text:{C} - {%};" holds a category token and a percent
     * token joined by " - ".
     */
    public static final String seriesPlaceholder = "{S}";
    public static final String categoryPlaceholder = "{C}";
    public static final String valuePlaceholder = "{V}";
    public static final String percentPlaceholder = "{%}";

//
//  Variant 0 is the default.

    /**
     * Layout used when the chart type is not recognized: the main chart, X axis, Y axis and data label sections.
     * Chart side: title, legend, plot-area, chart-wall, chart-floor
     */
    private static String[][] defaultLayouts = {
            {"layout-chart", "title:above;legend:right;plot-area:show;chart-wall:show;chart-floor:show;"},
            {"layout-axis0-options", "title:none;axis:default;grid:none;"},
            {"layout-axis1-options", "title:none;axis:default;grid:major;"},
            {"graph0-data-label-option", "label:none;"}
    };

//#region ~Area

    private static String[][] areaVariant0 = {
    };


    /**
     * Index 1 of areaVariants. Unlike defaultLayouts, its chart section sets only title and
     * legend, with no plot-area, chart-wall or chart-floor keys. Its axis1 section has
     * title:horizontal where the general table has title:none.
     */
    private static String[][] areaVariant1 = {
            {"layout-chart", "title:above;legend:right;"},
            {"layout-axis0-options", "title:none;axis:default;grid:none;"},
            {"layout-axis1-options", "title:horizontal;axis:default;grid:major;"},
            {"graph0-data-label-option", "label:none;"}
    };

     /**
      * Same as areaVariant1 except that the legend moves to top and the axis1 title goes back to
      * none.
      */
     private static String[][] areaVariant2 =  {
             {"layout-chart", "title:above;legend:top;"},
             {"layout-axis0-options", "title:none;axis:default;grid:none;"},
             {"layout-axis1-options", "title:none;axis:default;grid:major;"},
             {"graph0-data-label-option", "label:none;"}
     };

     /**
      * Differs from areaVariant2 only in legend:bottom.
      */
     private static String[][] areaVariant3 = {
             {"layout-chart", "title:above;legend:bottom;"},
             {"layout-axis0-options", "title:none;axis:default;grid:none;"},
             {"layout-axis1-options", "title:none;axis:default;grid:major;"},
             {"graph0-data-label-option", "label:none;"}
     };

     /**
      * The only area table with a data label: label:centered. It also turns the chart title off
      * and keeps the legend at the bottom.
      */
     private static String[][] areaVariant4 = {
             {"layout-chart", "title:none;legend:bottom;"},
             {"layout-axis0-options", "title:none;axis:default;grid:none;"},
             {"layout-axis1-options", "title:none;axis:default;grid:major;"},
             {"graph0-data-label-option", "label:centered;"}
     };

     /**
      * Empty like variant 0, so index 5 yields a table with no rows, the same result an
      * out-of-range area variant produces.
      */
     private static String[][] areaVariant5 = {
     };

     /**
      * Sets a title on both axes (below on axis0, horizontal on axis1) and grid:both on axis1; no
      * other area table uses grid:both.
      */
     private static String[][] areaVariant6 = {
             {"layout-chart", "title:above;legend:right;"},
             {"layout-axis0-options", "title:below;axis:default;grid:none;"},
             {"layout-axis1-options", "title:horizontal;axis:default;grid:both;"},
             {"graph0-data-label-option", "label:none;"}
    };

     /**
      * Swaps the gridlines compared with areaVariant1: axis0 has grid:major and axis1 has
      * grid:none.
      */
     private static String[][] areaVariant7 = {
             {"layout-chart", "title:above;legend:right;"},
             {"layout-axis0-options", "title:none;axis:default;grid:major;"},
             {"layout-axis1-options", "title:none;axis:default;grid:none;"},
             {"graph0-data-label-option", "label:none;"}
     };

     /**
      * Same axis and label rows as areaVariant1 but with the axis1 title at none and the chart
      * title turned off.
      */
     private static String[][] areaVariant8 = {
            {"layout-chart", "title:none;legend:right;"},
            {"layout-axis0-options", "title:none;axis:default;grid:none;"},
            {"layout-axis1-options", "title:none;axis:default;grid:major;"},
            {"graph0-data-label-option", "label:none;"}
    };

    /**
     * Nine entries, so valid area variants are 0 to 8. layoutTableFor indexes by position in this
     * list, not by the digit in a field name, so reordering or inserting an entry renumbers every
     * later variant.
     */
    private static String[][][] areaVariants = {areaVariant0, areaVariant1, areaVariant2, areaVariant3, areaVariant4, areaVariant5, areaVariant6, areaVariant7, areaVariant8};

//#endregion ~Area
//#region ~Bar

    private static String[][] barVariant0 = {
     };

     /**
      * Has the same rows as columnVariant1. Indexes 2 to 4 and 6 to 8 also match the column table
      * at the same index.
      */
     private static String[][] barVariant1 = {
             {"layout-chart", "title:above;legend:right;"},
             {"layout-axis0-options", "title:none;axis:default;grid:none;"},
             {"layout-axis1-options", "title:none;axis:default;grid:major;"},
             {"graph0-data-label-option", "label:none;"}
     };

     /**
      * Hides axis1 entirely (axis:none, grid:none) and puts data labels at outside-end instead,
      * with the legend on top.
      */
     private static String[][] barVariant2 = {
             {"layout-chart", "title:above;legend:top;"},
             {"layout-axis0-options", "title:none;axis:default;grid:none;"},
             {"layout-axis1-options", "title:none;axis:none;grid:none;"},
             {"graph0-data-label-option", "label:outside-end;"}
     };

     private static String[][] barVariant3 = {
             {"layout-chart", "title:above;legend:bottom;"},
             {"layout-axis0-options", "title:none;axis:default;grid:none;"},
             {"layout-axis1-options", "title:none;axis:default;grid:major;"},
             {"graph0-data-label-option", "label:none;"}
     };

     /**
      * Turns off the chart title and both grids, keeping outside-end labels and a bottom legend.
      */
     private static String[][] barVariant4 = {
             {"layout-chart", "title:none;legend:bottom;"},
             {"layout-axis0-options", "title:none;axis:default;grid:none;"},
             {"layout-axis1-options", "title:none;axis:default;grid:none;"},
             {"graph0-data-label-option", "label:outside-end;"}
     };

     /**
      * Empty, so bar variant 5 returns a zero-row table just as variant 0 does.
      */
     private static String[][] barVariant5 = {
     };

     /**
      * Drops the legend (legend:none) and gives axis1 a default title with major gridlines.
      */
     private static String[][] barVariant6 = {
             {"layout-chart", "title:above;legend:none;"},
             {"layout-axis0-options", "title:none;axis:default;grid:none;"},
             {"layout-axis1-options", "title:default;axis:default;grid:major;"},
             {"graph0-data-label-option", "label:none;"}
     };

     /**
      * The only bar table with grid:both; it sets default titles on both axes and turns off the
      * chart title.
      */
     private static String[][] barVariant7 = {
             {"layout-chart", "title:none;legend:right;"},
             {"layout-axis0-options", "title:default;axis:default;grid:none;"},
             {"layout-axis1-options", "title:default;axis:default;grid:both;"},
             {"graph0-data-label-option", "label:none;"}
     };

     /**
      * No legend and no gridlines, but default titles on both axes.
      */
     private static String[][] barVariant8 = {
             {"layout-chart", "title:above;legend:none;"},
             {"layout-axis0-options", "title:default;axis:default;grid:none;"},
             {"layout-axis1-options", "title:default;axis:default;grid:none;"},
             {"graph0-data-label-option", "label:none;"}
     };

     /**
      * Identical rows to barVariant1, so bar variants 1 and 9 give the same layout through two
      * separate arrays.
      */
     private static String[][] barVariant9 = {
             {"layout-chart", "title:above;legend:right;"},
             {"layout-axis0-options", "title:none;axis:default;grid:none;"},
             {"layout-axis1-options", "title:none;axis:default;grid:major;"},
             {"graph0-data-label-option", "label:none;"}
     };

     /**
      * Same as barVariant1 with the chart title turned off; columnVariant11 has the same rows.
      */
     private static String[][] barVariant10 = {
             {"layout-chart", "title:none;legend:right;"},
             {"layout-axis0-options", "title:none;axis:default;grid:none;"},
             {"layout-axis1-options", "title:none;axis:default;grid:major;"},
             {"graph0-data-label-option", "label:none;"}
     };

     /**
      * Eleven entries, so valid bar variants are 0 to 10; a request for 11 is out of range and
      * falls back to index 0.
      */
     private static String[][][] barVariants = {barVariant0, barVariant1, barVariant2, barVariant3, barVariant4, barVariant5, barVariant6, barVariant7, barVariant8, barVariant9, barVariant10};

//#endregion ~Bar
//#region ~Bubble

    private static String[][] bubbleVariant0 = {
    };

    /**
     * Unlike the bar and column variant 1, both axes get a default title here; the rows match
     * xyVariant1.
     */
    private static String[][] bubbleVariant1 = {
            {"layout-chart", "title:above;legend:right;"},
            {"layout-axis0-options", "title:default;axis:default;grid:none;"},
            {"layout-axis1-options", "title:default;axis:default;grid:major;"},
            {"graph0-data-label-option", "label:none;"}
    };

    /**
     * Turns off both axis lines and all gridlines, and puts data labels at right with the legend
     * on top.
     */
    private static String[][] bubbleVariant2 =  {
            {"layout-chart", "title:above;legend:top;"},
            {"layout-axis0-options", "title:none;axis:none;grid:none;"},
            {"layout-axis1-options", "title:none;axis:none;grid:none;"},
            {"graph0-data-label-option", "label:right;"}
    };

    /**
     * grid:both on both axes, with default axis titles and no chart title; xyVariant3 has the same
     * rows.
     */
    private static String[][] bubbleVariant3 = {
            {"layout-chart", "title:none;legend:right;"},
            {"layout-axis0-options", "title:default;axis:default;grid:both;"},
            {"layout-axis1-options", "title:default;axis:default;grid:both;"},
            {"graph0-data-label-option", "label:none;"}
    };

    private static String[][] bubbleVariant4 = {
            {"layout-chart", "title:none;legend:bottom;"},
            {"layout-axis0-options", "title:none;axis:default;grid:none;"},
            {"layout-axis1-options", "title:none;axis:default;grid:none;"},
            {"graph0-data-label-option", "label:none;"}
    };

    private static String[][] bubbleVariant5 = {
            {"layout-chart", "title:above;legend:right;"},
            {"layout-axis0-options", "title:default;axis:default;grid:none;"},
            {"layout-axis1-options", "title:default;axis:default;grid:major;"},
            {"graph0-data-label-option", "label:right;"}
    };

    /**
     * Has the same rows as bubbleVariant5, so indexes 5 and 6 give the same layout. Rows from
     * bubbleVariant7 through bubbleVariant10 reappear one index higher as xyVariant8 to
     * xyVariant11.
     */
    private static String[][] bubbleVariant6 = {
            {"layout-chart", "title:above;legend:right;"},
            {"layout-axis0-options", "title:default;axis:default;grid:none;"},
            {"layout-axis1-options", "title:default;axis:default;grid:major;"},
            {"graph0-data-label-option", "label:right;"}
    };

    private static String[][] bubbleVariant7 = {
            {"layout-chart", "title:above;legend:right;"},
            {"layout-axis0-options", "title:none;axis:default;grid:major;"},
            {"layout-axis1-options", "title:none;axis:default;grid:major;"},
            {"graph0-data-label-option", "label:right;"}
    };

    private static String[][] bubbleVariant8 = {
            {"layout-chart", "title:above;legend:bottom;"},
            {"layout-axis0-options", "title:none;axis:default;grid:major;"},
            {"layout-axis1-options", "title:none;axis:default;grid:major;"},
            {"graph0-data-label-option", "label:none;"}
    };

    private static String[][] bubbleVariant9 = {
            {"layout-chart", "title:above;legend:right;"},
            {"layout-axis0-options", "title:default;axis:default;grid:none;"},
            {"layout-axis1-options", "title:default;axis:default;grid:both;"},
            {"graph0-data-label-option", "label:none;"}
    };

    private static String[][] bubbleVariant10 = {
            {"layout-chart", "title:none;legend:right;"},
            {"layout-axis0-options", "title:default;axis:default;grid:both;"},
            {"layout-axis1-options", "title:default;axis:default;grid:both;"},
            {"graph0-data-label-option", "label:none;"}
    };

    /**
     * Last bubble table: title above, legend right, axis lines but no gridlines and no labels.
     */
    private static String[][] bubbleVariant11 = {
            {"layout-chart", "title:above;legend:right;"},
            {"layout-axis0-options", "title:none;axis:default;grid:none;"},
            {"layout-axis1-options", "title:none;axis:default;grid:none;"},
            {"graph0-data-label-option", "label:none;"}
    };

    /**
     * Twelve entries, with valid bubble variants 0 to 11. Only index 0 holds an empty table here.
     */
    private static String[][][] bubbleVariants = {bubbleVariant0, bubbleVariant1, bubbleVariant2, bubbleVariant3, bubbleVariant4, bubbleVariant5, bubbleVariant6, bubbleVariant7, bubbleVariant8, bubbleVariant9, bubbleVariant10, bubbleVariant11};

//#endregion ~Bubble
//#region ~Column

    private static String[][] columnVariant0 = {
    };

    /**
     * Index 1 of columnVariants; a plain layout with major gridlines on axis1 and no data labels.
     */
    private static String[][] columnVariant1 = {
            {"layout-chart", "title:above;legend:right;"},
            {"layout-axis0-options", "title:none;axis:default;grid:none;"},
            {"layout-axis1-options", "title:none;axis:default;grid:major;"},
            {"graph0-data-label-option", "label:none;"}
    };

    /**
     * Hides axis1 (axis:none, grid:none) in favour of outside-end data labels, with the legend on
     * top.
     */
    private static String[][] columnVariant2 = {
            {"layout-chart", "title:above;legend:top;"},
            {"layout-axis0-options", "title:none;axis:default;grid:none;"},
            {"layout-axis1-options", "title:none;axis:none;grid:none;"},
            {"graph0-data-label-option", "label:outside-end;"}
    };

    private static String[][] columnVariant3 = {
            {"layout-chart", "title:above;legend:bottom;"},
            {"layout-axis0-options", "title:none;axis:default;grid:none;"},
            {"layout-axis1-options", "title:none;axis:default;grid:major;"},
            {"graph0-data-label-option", "label:none;"}
    };

    private static String[][] columnVariant4 = {
            {"layout-chart", "title:none;legend:bottom;"},
            {"layout-axis0-options", "title:none;axis:default;grid:none;"},
            {"layout-axis1-options", "title:none;axis:default;grid:none;"},
            {"graph0-data-label-option", "label:outside-end;"}
    };

    /**
     * Empty, so column variant 5 returns a zero-row table like variant 0.
     */
    private static String[][] columnVariant5 = {
    };

    private static String[][] columnVariant6 = {
            {"layout-chart", "title:above;legend:none;"},
            {"layout-axis0-options", "title:none;axis:default;grid:none;"},
            {"layout-axis1-options", "title:default;axis:default;grid:major;"},
            {"graph0-data-label-option", "label:none;"}
    };

    private static String[][] columnVariant7 = {
            {"layout-chart", "title:none;legend:right;"},
            {"layout-axis0-options", "title:default;axis:default;grid:none;"},
            {"layout-axis1-options", "title:default;axis:default;grid:both;"},
            {"graph0-data-label-option", "label:none;"}
    };

    private static String[][] columnVariant8 = {
            {"layout-chart", "title:above;legend:none;"},
            {"layout-axis0-options", "title:default;axis:default;grid:none;"},
            {"layout-axis1-options", "title:default;axis:default;grid:none;"},
            {"graph0-data-label-option", "label:none;"}
    };

    private static String[][] columnVariant9 = {
            {"layout-chart", "title:above;legend:right;"},
            {"layout-axis0-options", "title:default;axis:default;grid:none;"},
            {"layout-axis1-options", "title:default;axis:default;grid:major;"},
            {"graph0-data-label-option", "label:none;"}
    };

    /**
     * The only table in this class that uses label:inside-end; everything else matches
     * columnVariant1.
     */
    private static String[][] columnVariant10 = {
            {"layout-chart", "title:above;legend:right;"},
            {"layout-axis0-options", "title:none;axis:default;grid:none;"},
            {"layout-axis1-options", "title:none;axis:default;grid:major;"},
            {"graph0-data-label-option", "label:inside-end;"}
    };

    private static String[][] columnVariant11 = {
            {"layout-chart", "title:none;legend:right;"},
            {"layout-axis0-options", "title:none;axis:default;grid:none;"},
            {"layout-axis1-options", "title:none;axis:default;grid:major;"},
            {"graph0-data-label-option", "label:none;"}
    };

    /**
     * Twelve entries, so valid column variants are 0 to 11. Example: variant 10 reaches
     * columnVariant10, and variant 12 fails the range check and falls back to index 0.
     */
    private static String[][][] columnVariants = {columnVariant0, columnVariant1, columnVariant2, columnVariant3, columnVariant4, columnVariant5, columnVariant6, columnVariant7, columnVariant8, columnVariant9, columnVariant10, columnVariant11};

//#endregion ~Column
//#region ~Doughnut

    private static String[][] doughnutVariant0 = {
    };

    /**
     * Pie-style tables have no axis sections, only the chart row and a data-label row. Here the
     * label text combines the {C} and {%} tokens, and the legend is turned off.
     */
    private static String[][] doughnutVariant1 = {
            {"layout-chart", "title:above;legend:none;"},
            {"graph0-data-label-option", "label:centered;text:{C} - {%};"}
     };

    private static String[][] doughnutVariant2 = {
            {"layout-chart", "title:above;legend:top;"},
            {"graph0-data-label-option", "label:centered;text:{%};"}
    };

    /**
     * Labels are turned off and the legend uses below, where the axis-based families use bottom.
     */
    private static String[][] doughnutVariant3 = {
            {"layout-chart", "title:none;legend:below;"},
            {"graph0-data-label-option", "label:none;"}
    };

    private static String[][] doughnutVariant4 = {
            {"layout-chart", "title:none;legend:none;"},
            {"graph0-data-label-option", "label:centered;text:{C} - {V};"}
    };

    private static String[][] doughnutVariant5 = {
            {"layout-chart", "title:above;legend:none;"},
            {"graph0-data-label-option", "label:centered;text:{V};"}
    };

    private static String[][] doughnutVariant6 = {
            {"layout-chart", "title:above;legend:right;"},
            {"graph0-data-label-option", "label:centered;text:{%};"}
    };

    private static String[][] doughnutVariant7 = {
            {"layout-chart", "title:none;legend:right;"},
            {"graph0-data-label-option", "label:none;"}
    };

    /**
     * Eight entries, so valid doughnut variants are 0 to 7. Each doughnut table has the same rows
     * as the pie table at the same index.
     */
    private static String[][][] doughnutVariants = {doughnutVariant0, doughnutVariant1, doughnutVariant2, doughnutVariant3, doughnutVariant4, doughnutVariant5, doughnutVariant6, doughnutVariant7};

//#endregion ~Doughnut
//#region ~Line

    private static String[][] lineVariant0 = {
    };

    /**
     * Index 1 of lineVariants; like columnVariant1 but with a default title on axis1.
     */
    private static String[][] lineVariant1 = {
            {"layout-chart", "title:above;legend:right;"},
            {"layout-axis0-options", "title:none;axis:default;grid:none;"},
            {"layout-axis1-options", "title:default;axis:default;grid:major;"},
            {"graph0-data-label-option", "label:none;"}
    };

    private static String[][] lineVariant2 = {
            {"layout-chart", "title:above;legend:top;"},
            {"layout-axis0-options", "title:none;axis:default;grid:none;"},
            {"layout-axis1-options", "title:none;axis:none;grid:none;"},
            {"graph0-data-label-option", "label:right;"}
    };

    private static String[][] lineVariant3 = {
            {"layout-chart", "title:above;legend:bottom;"},
            {"layout-axis0-options", "title:none;axis:default;grid:none;"},
            {"layout-axis1-options", "title:none;axis:default;grid:major;"},
            {"graph0-data-label-option", "label:none;"}
    };

    private static String[][] lineVariant4 = {
            {"layout-chart", "title:none;legend:bottom;"},
            {"layout-axis0-options", "title:none;axis:default;grid:none;"},
            {"layout-axis1-options", "title:none;axis:default;grid:none;"},
            {"graph0-data-label-option", "label:none;"}
    };

    private static String[][] lineVariant5 = {
    };

    private static String[][] lineVariant6 = {
            {"layout-chart", "title:above;legend:none;"},
            {"layout-axis0-options", "title:none;axis:default;grid:none;"},
            {"layout-axis1-options", "title:default;axis:default;grid:major;"},
            {"graph0-data-label-option", "label:none;"}
    };

    private static String[][] lineVariant7 = {
            {"layout-chart", "title:none;legend:right;"},
            {"layout-axis0-options", "title:default;axis:default;grid:none;"},
            {"layout-axis1-options", "title:default;axis:default;grid:major;"},
            {"graph0-data-label-option", "label:none;"}
    };

    /**
     * The only line table with centered data labels, with axis1 hidden and the legend at the
     * bottom.
     */
    private static String[][] lineVariant8 = {
            {"layout-chart", "title:above;legend:bottom;"},
            {"layout-axis0-options", "title:none;axis:default;grid:none;"},
            {"layout-axis1-options", "title:none;axis:none;grid:none;"},
            {"graph0-data-label-option", "label:centered;"}
    };

    private static String[][] lineVariant9 = {
            {"layout-chart", "title:above;legend:right;"},
            {"layout-axis0-options", "title:default;axis:default;grid:none;"},
            {"layout-axis1-options", "title:default;axis:default;grid:major;"},
            {"graph0-data-label-option", "label:right;"}
    };

    private static String[][] lineVariant10 = {
            {"layout-chart", "title:above;legend:right;"},
            {"layout-axis0-options", "title:default;axis:default;grid:none;"},
            {"layout-axis1-options", "title:default;axis:default;grid:major;"},
            {"graph0-data-label-option", "label:none;"}
    };

    /**
     * Turns off the chart title, the legend and axis1, leaving only axis0 with no gridlines and no
     * labels.
     */
    private static String[][] lineVariant11 = {
            {"layout-chart", "title:none;legend:none;"},
            {"layout-axis0-options", "title:none;axis:default;grid:none;"},
            {"layout-axis1-options", "title:none;axis:none;grid:none;"},
            {"graph0-data-label-option", "label:none;"}
    };

    private static String[][] lineVariant12 = {
            {"layout-chart", "title:none;legend:right;"},
            {"layout-axis0-options", "title:none;axis:default;grid:none;"},
            {"layout-axis1-options", "title:none;axis:default;grid:major;"},
            {"graph0-data-label-option", "label:none;"}
    };

    /**
     * Thirteen entries, so valid line variants are 0 to 12; indexes 0 and 5 hold empty tables.
     */
    private static String[][][] lineVariants = {lineVariant0, lineVariant1, lineVariant2, lineVariant3, lineVariant4, lineVariant5, lineVariant6, lineVariant7, lineVariant8, lineVariant9, lineVariant10, lineVariant11, lineVariant12};

//#endregion ~Line
//#region ~Pie

    private static String[][] pieVariant0 = {
    };

    /**
     * Same rows as doughnutVariant1: two rows only, with the label text built from the {C} and {%}
     * tokens.
     */
    private static String[][] pieVariant1 = {
            {"layout-chart", "title:above;legend:none;"},
            {"graph0-data-label-option", "label:centered;text:{C} - {%};"}
    };

    private static String[][] pieVariant2 = {
            {"layout-chart", "title:above;legend:top;"},
            {"graph0-data-label-option", "label:centered;text:{%};"}
    };

    private static String[][] pieVariant3 = {
            {"layout-chart", "title:none;legend:below;"},
            {"graph0-data-label-option", "label:none;"}
    };

    /**
     * Label text uses the {C} and {V} tokens, and both the chart title and the legend are turned
     * off.
     */
    private static String[][] pieVariant4 = {
            {"layout-chart", "title:none;legend:none;"},
            {"graph0-data-label-option", "label:centered;text:{C} - {V};"}
    };
    private static String[][] pieVariant5 = {
            {"layout-chart", "title:above;legend:none;"},
            {"graph0-data-label-option", "label:centered;text:{V};"}
    };

    private static String[][] pieVariant6 = {
            {"layout-chart", "title:above;legend:right;"},
            {"graph0-data-label-option", "label:centered;text:{%};"}
    };

    private static String[][] pieVariant7 = {
            {"layout-chart", "title:none;legend:right;"},
            {"graph0-data-label-option", "label:none;"}
    };

    /**
     * Eight entries, with valid pie variants 0 to 7 and an empty table at index 0.
     */
    private static String[][][] pieVariants = {pieVariant0, pieVariant1, pieVariant2, pieVariant3, pieVariant4, pieVariant5, pieVariant6, pieVariant7};

//#endregion ~Pie
//#region ~Radar

    private static String[][] radarVariant0 = {
    };

    /**
     * Radar tables carry only the layout-chart row, with no axis or data-label sections.
     */
    private static String[][] radarVariant1 = {
            {"layout-chart", "title:above;legend:right;"}
    };

    private static String[][] radarVariant2 = {
            {"layout-chart", "title:above;legend:top;"}
    };

    /**
     * Empty, so radar variant 3 returns a zero-row table like variant 0.
     */
    private static String[][] radarVariant3 = {
    };

    private static String[][] radarVariant4 = {
            {"layout-chart", "title:none;legend:right;"}
    };

    /**
     * Only five entries, the fewest of any family, so a radar variant of 5 or more is out of range
     * even though other families accept it.
     */
    private static String[][][] radarVariants = {radarVariant0, radarVariant1, radarVariant2, radarVariant3, radarVariant4};

//#endregion ~Radar
//#region ~XY

    private static String[][] xyVariant0 = {
    };

    /**
     * Same rows as bubbleVariant1. From index 8 on, the XY tables repeat bubble tables 7 to 10
     * shifted up by one.
     */
    private static String[][] xyVariant1 = {
            {"layout-chart", "title:above;legend:right;"},
            {"layout-axis0-options", "title:default;axis:default;grid:none;"},
            {"layout-axis1-options", "title:default;axis:default;grid:major;"},
            {"graph0-data-label-option", "label:none;"}
    };

    private static String[][] xyVariant2 = {
            {"layout-chart", "title:above;legend:top;"},
            {"layout-axis0-options", "title:none;axis:default;grid:none;"},
            {"layout-axis1-options", "title:none;axis:none;grid:none;"},
            {"graph0-data-label-option", "label:right;"}
    };

    private static String[][] xyVariant3 = {
            {"layout-chart", "title:none;legend:right;"},
            {"layout-axis0-options", "title:default;axis:default;grid:both;"},
            {"layout-axis1-options", "title:default;axis:default;grid:both;"},
            {"graph0-data-label-option", "label:none;"}
    };

    private static String[][] xyVariant4 = {
            {"layout-chart", "title:none;legend:bottom;"},
            {"layout-axis0-options", "title:none;axis:default;grid:none;"},
            {"layout-axis1-options", "title:none;axis:default;grid:none;"},
            {"graph0-data-label-option", "label:none;"}
    };

    private static String[][] xyVariant5 = {
            {"layout-chart", "title:above;legend:right;"},
            {"layout-axis0-options", "title:default;axis:default;grid:none;"},
            {"layout-axis1-options", "title:default;axis:default;grid:major;"},
            {"graph0-data-label-option", "label:right;"}
    };

    /**
     * Same rows as xyVariant5, so XY variants 5 and 6 give the same layout.
     */
    private static String[][] xyVariant6 = {
            {"layout-chart", "title:above;legend:right;"},
            {"layout-axis0-options", "title:default;axis:default;grid:none;"},
            {"layout-axis1-options", "title:default;axis:default;grid:major;"},
            {"graph0-data-label-option", "label:right;"}
    };

    /**
     * Empty, so XY variant 7 returns a zero-row table like variant 0.
     */
    private static String[][] xyVariant7 = {
    };

    private static String[][] xyVariant8 = {
            {"layout-chart", "title:above;legend:right;"},
            {"layout-axis0-options", "title:none;axis:default;grid:major;"},
            {"layout-axis1-options", "title:none;axis:default;grid:major;"},
            {"graph0-data-label-option", "label:right;"}
    };

    private static String[][] xyVariant9 = {
            {"layout-chart", "title:above;legend:bottom;"},
            {"layout-axis0-options", "title:none;axis:default;grid:major;"},
            {"layout-axis1-options", "title:none;axis:default;grid:major;"},
            {"graph0-data-label-option", "label:none;"}
    };

    private static String[][] xyVariant10 = {
            {"layout-chart", "title:above;legend:right;"},
            {"layout-axis0-options", "title:default;axis:default;grid:none;"},
            {"layout-axis1-options", "title:default;axis:default;grid:both;"},
            {"graph0-data-label-option", "label:none;"}
    };

    private static String[][] xyVariant11 = {
            {"layout-chart", "title:none;legend:right;"},
            {"layout-axis0-options", "title:default;axis:default;grid:both;"},
            {"layout-axis1-options", "title:default;axis:default;grid:both;"},
            {"graph0-data-label-option", "label:none;"}
    };

    private static String[][] xyVariant12 = {
            {"layout-chart", "title:none;legend:right;"},
            {"layout-axis0-options", "title:none;axis:default;grid:none;"},
            {"layout-axis1-options", "title:none;axis:default;grid:none;"},
            {"graph0-data-label-option", "label:none;"}
    };

    /**
     * Thirteen entries, so valid XY variants are 0 to 12.
     */
    private static String[][][] xyVariants = {xyVariant0, xyVariant1, xyVariant2, xyVariant3, xyVariant4, xyVariant5,
        xyVariant6, xyVariant7, xyVariant8, xyVariant9, xyVariant10, xyVariant11, xyVariant12};

//#endregion ~XY
//#region ~Stock

    private static String[][] stockVariant0 = {
     };

    /**
     * Stock tables have no data-label row. Every non-empty one sets axis:none on both axes and
     * varies only titles, legend and gridlines.
     */
    private static String[][] stockVariant1 = {
            {"layout-chart", "title:above;legend:none;"},
            {"layout-axis0-options", "title:none;axis:none;grid:none;"},
            {"layout-axis1-options", "title:none;axis:none;grid:none;"}
    };

    private static String[][] stockVariant2 = {
            {"layout-chart", "title:none;legend:none;"},
            {"layout-axis0-options", "title:none;axis:none;grid:none;"},
            {"layout-axis1-options", "title:none;axis:none;grid:none;"}
    };

    /**
     * Adds major gridlines on axis0 and keeps the chart title above.
     */
    private static String[][] stockVariant3 = {
            {"layout-chart", "title:above;legend:none;"},
            {"layout-axis0-options", "title:none;axis:none;grid:major;"},
            {"layout-axis1-options", "title:none;axis:none;grid:none;"}
    };

    /**
     * Empty, so stock variant 4 returns a zero-row table like variant 0.
     */
    private static String[][] stockVariant4 = {
    };

    private static String[][] stockVariant5 = {
            {"layout-chart", "title:bottom;legend:none;"},
            {"layout-axis0-options", "title:default;axis:none;grid:none;"},
            {"layout-axis1-options", "title:default;axis:none;grid:none;"}
    };

    private static String[][] stockVariant6 = {
            {"layout-chart", "title:above;legend:none;"},
            {"layout-axis0-options", "title:default;axis:none;grid:major;"},
            {"layout-axis1-options", "title:default;axis:none;grid:none;"}
    };

    private static String[][] stockVariant7 = {
            {"layout-chart", "title:none;legend:right;"},
            {"layout-axis0-options", "title:none;axis:none;grid:major;"},
            {"layout-axis1-options", "title:none;axis:none;grid:none;"}
    };

    /**
     * Eight entries, so valid stock variants are 0 to 7; indexes 0 and 4 hold empty tables.
     */
    private static String[][][] stockVariants = {stockVariant0, stockVariant1, stockVariant2, stockVariant3, stockVariant4, stockVariant5, stockVariant6, stockVariant7};

//#endregion ~Stock
    /**
     * Return the layout table for the specified chart and variant
     *
     * @param chartTag the created chart that we need the layout table for
     * @param variant the variant of the chart 0= the default
     * @return the layout table for the specified chart and variant
     */
    public static String[][] layoutTableFor(ChartTag chartTag, int variant) {
        // Holds the chosen family's variant array. It stays unset only on the branch that returns
        // early.
        String[][][] allvariants;
        // Each query is passed 0, and the first one that answers true decides the family. If a tag
        // could answer true to more than one query, this order decides the result: area before
        // bar, bar before bubble, and so on down to stock. With a null chartTag, this first call
        // throws NullPointerException.
        if (chartTag.isArea(0))
            allvariants = areaVariants;
        else if (chartTag.isBar(0))
            allvariants = barVariants;
        else if (chartTag.isBubble(0))
            allvariants = bubbleVariants;
        else if (chartTag.isColumn(0))
            allvariants = columnVariants;
        else if (chartTag.isDoughnut(0))
            allvariants = doughnutVariants;
        else if (chartTag.isLine(0))
            allvariants = lineVariants;
        else if (chartTag.isPie(0))
            allvariants = pieVariants;
        else if (chartTag.isRadar(0))
            allvariants = radarVariants;
        else if (chartTag.isXY(0))
            allvariants = xyVariants;
        else if (chartTag.isStock(0))
            allvariants = stockVariants;
        else {
            // unknown chart type: use the general layout
            Diagnostics.throwIfDebug();
            // The general table is returned as it is and the variant argument is ignored, so an
            // unrecognised chart type gets the same rows for every variant. It is also the only
            // table with plot-area, chart-wall and chart-floor keys.
            return defaultLayouts;
        }
        // Checks the index against the chosen family's length. For a radar tag, variant 5 and
        // variant -1 both fail here, while variant 4 passes and reaches radarVariant4.
        if (variant < 0 || variant >= allvariants.length) {
            // Diagnostics is called before the fallback; if that call returns, the method goes on
            // with variant 0.
            Diagnostics.throwIfDebug();
            // Resetting to 0 rather than to the nearest valid index gives an out-of-range request
            // the family's first table. That table is empty in every family here, so the caller
            // gets an array of length zero.
            variant = 0;
        }
        // Returns the shared static array itself, never a copy and never null. A caller that
        // writes into its rows changes the table for every later call with the same family and
        // variant.
        return allvariants[variant];
    }

}
