/*
 * Holds numbered preset tables of layout properties for each chart family and returns one preset
 * for a given chart. Each preset is an array of two-element rows: a section key such as
 * layout-chart, layout-axis0-options, layout-axis1-options or graph0-data-label-option, paired
 * with a semicolon-terminated list of name:value pairs made from the keyword constants declared
 * here. selectLayout picks a family table by testing the ChartTag's type predicates in a fixed
 * order, then indexes that table by the layout number. An out-of-range number drops to entry 0.
 * The property strings are never parsed in this class; callers read them.
 */
package net.evsavo.chart;

import net.evsavo.env.Checks;
import net.evsavo.tags.ChartTag;

/**
 * Provides default property values for chart layouts.
 */
public class ChartLayoutDefaults {
    /**
     * Graph property names.
     */

    /** gap-width */
    public static final String gapWidth = "gap-width";
    /** series-overlap */
    public static final String seriesOverlap = "series-overlap";
    /** align */
    public static final String align = "align";
    /** bold */
    public static final String bold = "bold";
    /** font */
    public static final String font = "font";
    /** font-color */
    public static final String fontColor = "font-color";
    /** font-size */
    public static final String fontSize = "font-size";
    /** graph-color-start */
    public static final String graphColorStart = "graph-color-start";
    /** graph-color-end */
    public static final String graphColorEnd = "graph-color-end";
    /** graph-gradient */
    public static final String graphGradient = "graph-gradient";
    /** italic */
    public static final String italic = "italic";
    /** line-color */
    public static final String lineColor = "line-color";
    /** line-width */
    public static final String lineWidth = "line-width";
    /** number-format */
    public static final String numberFormat = "number-format";

    /**
     * Axis and layout property names.
     */

    /** axis */
    public static final String axis = "axis";
    /** axis text format */
    public static final String format = "format";
    /** grid */
    public static final String grid = "grid";
    /** label */
    public static final String label = "label";
    /** legend */
    public static final String legend = "legend";
    /** plot-area */
    public static final String plotArea = "plot-area";
    /** chart-floor */
    public static final String chartFloor = "chart-floor";
    /** chart-wall */
    public static final String chartWall = "chart-wall";
    /** reverse */
    public static final String reverse = "reverse";
    /** title */
    public static final String title = "title";
    /** data label text, may contain {S}, {C}, {V} and {%} tokens */
    public static final String text = "text";
    /** solid */
    public static final String solid = "solid";
    /** horizontal */
    public static final String horizontal = "horizontal";
    /** vertical */
    public static final String vertical = "vertical";
    /** centered-horizontal */
    public static final String centeredHorizontal = "centered-horizontal";
    /** centered-vertical */
    public static final String centeredVertical = "centered-vertical";
    /** character '~' */
    public static final char tildeChar = '~';
    /** character '^' */
    public static final char caretChar = '^';
    /** tick interval */
    public static final String tickInterval = "tickInt";
    /** label interval */
    public static final String labelInterval = "labelInt";
    /** minimum */
    public static final String minimum = "min";
    /** maximum */
    public static final String maximum = "max";
    /** major */
    public static final String major = "major";
    /** minor */
    public static final String minor = "minor";
    /** major units */
    public static final String majorUnits = "majorUnits";
    /** minor units */
    public static final String minorUnits = "minorUnits";
    /** log */
    public static final String log = "log";

    /** display */
    public static final String display = "display";
    /** show units */
    public static final String showUnits = "showUnits";
    /** value: none */
    public static final String noneDisplay = "none";
    /** value: default */
    public static final String defaultDisplay = "default";
    /** right-to-left */
    public static final String rightToLeft = "right-to-left";


    /**
     * These are the single keyword values used by the Tick system.
     */

    /** value: none */
    public static final String noneTick = "none";
    /** value: default */
    public static final String defaultTick = "default";


    /**
     * These are the single keyword values used by the Grid system.
     */

    /** value: none */
    public static final String noneGrid = "none";
    /** value: default */
    public static final String defaultGrid = "default";


    /**
     * These are the single keyword values used by the Label system.
     */

    /** value: none */
    public static final String noneLabel = "none";
    /** value: default */
    public static final String defaultLabel = "default";
    /** value: vertical */
    public static final String verticalOrientation = "vertical";
    /** value: horizontal */
    public static final String horizontalOrientation = "horizontal";


    /**
     * These are the single keyword values used by the Grid Lines system.
     */

    /** value: none */
    public static final String noneGridLines = "none";
    /** value: major */
    public static final String majorGrid = "major";
    /** value: minor */
    public static final String minorGrid = "minor";
    /** value: both */
    public static final String bothGrid = "both";


    /**
     * These are the single keyword values used by the Label position system.
     */

    /** value: none */
    public static final String noneLabelPosition = "none";
    /** value: centered */
    public static final String centeredLabel = "centered";
    /** value: inside-end */
    public static final String insideEnd = "inside-end";
    /** value: outside-end */
    public static final String outsideEnd = "outside-end";
    /** value: inside-base */
    public static final String insideBase = "inside-base";
    /** value: best-fit */
    public static final String bestFit = "best-fit";
    /** value: left */
    public static final String leftAlign = "left";
    /** value: right */
    public static final String rightAlign = "right";
    /** value: above */
    public static final String aboveLabel = "above";
    /** value: below */
    public static final String belowLabel = "below";


    /**
     * These are the single keyword values used by the Legend system.
     */

    /** value: none */
    public static final String noneLegendPosition = "none";
    /** value: left */
    public static final String leftLegend = "left";
    /** value: right */
    public static final String rightLegend = "right";
    /** value: top */
    public static final String topLegend = "top";
    /** value: top-right */
    public static final String topRightLegend = "top-right";
    /** value: bottom */
    public static final String bottomLegend = "bottom";


    /**
     * Time unit keyword values.
     */

    /** value: days */
    public static final String days = "days";
    /** value: months */
    public static final String months = "months";
    /** value: years */
    public static final String years = "years";

    /** value: hours */
    public static final String hours = "hours";
    /** value: minutes */
    public static final String minutes = "minutes";
    /** value: seconds */
    public static final String seconds = "seconds";

    /** value: true (boolean value) */
    public static final String trueValue = "true";
    /** value: false (boolean value) */
    public static final String falseValue = "false";
    /** value: on (boolean value) */
    public static final String onValue = "on";
    /** value: off (boolean value) */
    public static final String offValue = "off";
    /** value: hide (boolean value) */
    public static final String hideValue = "hide";
    /** value: show (boolean value) */
    public static final String showValue = "show";


    /**
     * Special tokens in the data label text string.
     */

    /** series name */
    public static final String seriesToken = "{S}";
    /** category name */
    public static final String categoryToken = "{C}";
    /** data number value */
    public static final String valueToken = "{V}";
    /** data number value as a % of category total */
    public static final String percentToken = "{%}";


    /**
     * Returned only when the tag matches none of the ten family predicates in selectLayout. Unlike
     * every family preset, its layout-chart row also sets plot-area, chart-wall and chart-floor to
     * show. Each property list ends with a semicolon, so "title:none;axis:default;grid:major;"
     * holds three name:value pairs: title none, axis default and grid major.
     */
    private static String[][] fallbackLayout = {
        {"layout-chart", "title:above;legend:right;plot-area:show;chart-wall:show;chart-floor:show;"},
        {"layout-axis0-options", "title:none;axis:default;grid:none;"},
        {"layout-axis1-options", "title:none;axis:default;grid:major;"},
        {"graph0-data-label-option", "label:none;"}
    };

    /**
     * Entry 0 of the area table is empty. selectLayout also hands it back for any out-of-range
     * layout number, so such a request yields a zero-length array, not fallbackLayout.
     */
    private static String[][] areaLayout0 = new String[][] {
    };
    /**
     * Legend on the right, axis1 title set to horizontal, major gridlines on axis1 only, and no
     * data labels.
     */
    private static String[][] areaLayout1 = new String[][] {
            {"layout-chart", "title:above;legend:right;"},
            {"layout-axis0-options", "title:none;axis:default;grid:none;"},
            {"layout-axis1-options", "title:horizontal;axis:default;grid:major;"},
            {"graph0-data-label-option", "label:none;"}
    };
    /**
     * Like areaLayout1, but the legend is on top and axis1 carries no title.
     */
    private static String[][] areaLayout2 = new String[][] {
            {"layout-chart", "title:above;legend:top;"},
            {"layout-axis0-options", "title:none;axis:default;grid:none;"},
            {"layout-axis1-options", "title:none;axis:default;grid:major;"},
            {"graph0-data-label-option", "label:none;"}
    };
    /**
     * Same as areaLayout2 except that the legend sits at the bottom.
     */
    private static String[][] areaLayout3 = new String[][] {
            {"layout-chart", "title:above;legend:bottom;"},
            {"layout-axis0-options", "title:none;axis:default;grid:none;"},
            {"layout-axis1-options", "title:none;axis:default;grid:major;"},
            {"graph0-data-label-option", "label:none;"}
    };
    /**
     * Drops the chart title, keeps the legend at the bottom and turns on centered data labels, the
     * only area preset with labels shown.
     */
    private static String[][] areaLayout4 = new String[][] {
            {"layout-chart", "title:none;legend:bottom;"},
            {"layout-axis0-options", "title:none;axis:default;grid:none;"},
            {"layout-axis1-options", "title:none;axis:default;grid:major;"},
            {"graph0-data-label-option", "label:centered;"}
    };
    /**
     * Empty preset at index 5, so asking for area layout 5 returns no rows, the same result as an
     * out-of-range number.
     */
    private static String[][] areaLayout5 = new String[][] {
    };
    /**
     * Puts the axis0 title below, gives axis1 a horizontal title and draws both major and minor
     * gridlines on axis1.
     */
    private static String[][] areaLayout6 = new String[][] {
            {"layout-chart", "title:above;legend:right;"},
            {"layout-axis0-options", "title:below;axis:default;grid:none;"},
            {"layout-axis1-options", "title:horizontal;axis:default;grid:both;"},
            {"graph0-data-label-option", "label:none;"}
    };
    /**
     * Moves the major gridlines from axis1 to axis0 and leaves axis1 without gridlines, the
     * reverse of areaLayout2's grid settings.
     */
    private static String[][] areaLayout7 = new String[][] {
            {"layout-chart", "title:above;legend:right;"},
            {"layout-axis0-options", "title:none;axis:default;grid:major;"},
            {"layout-axis1-options", "title:none;axis:default;grid:none;"},
            {"graph0-data-label-option", "label:none;"}
    };
    /**
     * Same axis and label settings as areaLayout2, but with no chart title and the legend on the
     * right.
     */
    private static String[][] areaLayout8 = new String[][] {
            {"layout-chart", "title:none;legend:right;"},
            {"layout-axis0-options", "title:none;axis:default;grid:none;"},
            {"layout-axis1-options", "title:none;axis:default;grid:major;"},
            {"graph0-data-label-option", "label:none;"}
    };

    /**
     * Nine area presets at indices 0 to 8; selectLayout maps a number of 9 or more, or a negative
     * number, to index 0.
     */
    private static String[][][] areaLayouts = new String[][][] {
            areaLayout0, areaLayout1, areaLayout2, areaLayout3,
            areaLayout4, areaLayout5, areaLayout6, areaLayout7,
            areaLayout8
    };

    /**
     * Empty entry 0 of the bar table, also the result for out-of-range bar layout numbers.
     */
    private static String[][] barLayout0 = new String[][] {
    };
    /**
     * Baseline bar preset: title above, legend right, major gridlines on axis1 and no data labels.
     * barLayout9 and columnLayout1 carry the same rows.
     */
    private static String[][] barLayout1 = new String[][] {
            {"layout-chart", "title:above;legend:right;"},
            {"layout-axis0-options", "title:none;axis:default;grid:none;"},
            {"layout-axis1-options", "title:none;axis:default;grid:major;"},
            {"graph0-data-label-option", "label:none;"}
    };
    /**
     * Hides axis1 (axis:none, no gridlines) and shows data labels at outside-end in its place,
     * with the legend on top.
     */
    private static String[][] barLayout2 = new String[][] {
            {"layout-chart", "title:above;legend:top;"},
            {"layout-axis0-options", "title:none;axis:default;grid:none;"},
            {"layout-axis1-options", "title:none;axis:none;grid:none;"},
            {"graph0-data-label-option", "label:outside-end;"}
    };
    /**
     * Same as barLayout1 except that the legend is at the bottom.
     */
    private static String[][] barLayout3 = new String[][] {
            {"layout-chart", "title:above;legend:bottom;"},
            {"layout-axis0-options", "title:none;axis:default;grid:none;"},
            {"layout-axis1-options", "title:none;axis:default;grid:major;"},
            {"graph0-data-label-option", "label:none;"}
    };
    /**
     * No chart title, legend at the bottom, no gridlines on either axis, and data labels at
     * outside-end.
     */
    private static String[][] barLayout4 = new String[][] {
            {"layout-chart", "title:none;legend:bottom;"},
            {"layout-axis0-options", "title:none;axis:default;grid:none;"},
            {"layout-axis1-options", "title:none;axis:default;grid:none;"},
            {"graph0-data-label-option", "label:outside-end;"}
    };
    /**
     * Empty preset at index 5; bar layout 5 therefore returns no rows.
     */
    private static String[][] barLayout5 = new String[][] {
    };
    /**
     * Removes the legend and gives axis1 a default title, keeping major gridlines on axis1.
     */
    private static String[][] barLayout6 = new String[][] {
            {"layout-chart", "title:above;legend:none;"},
            {"layout-axis0-options", "title:none;axis:default;grid:none;"},
            {"layout-axis1-options", "title:default;axis:default;grid:major;"},
            {"graph0-data-label-option", "label:none;"}
    };
    /**
     * No chart title; both axes get default titles, and axis1 draws major and minor gridlines.
     */
    private static String[][] barLayout7 = new String[][] {
            {"layout-chart", "title:none;legend:right;"},
            {"layout-axis0-options", "title:default;axis:default;grid:none;"},
            {"layout-axis1-options", "title:default;axis:default;grid:both;"},
            {"graph0-data-label-option", "label:none;"}
    };
    /**
     * No legend and no gridlines, with default titles on both axes and the chart title above.
     */
    private static String[][] barLayout8 = new String[][] {
            {"layout-chart", "title:above;legend:none;"},
            {"layout-axis0-options", "title:default;axis:default;grid:none;"},
            {"layout-axis1-options", "title:default;axis:default;grid:none;"},
            {"graph0-data-label-option", "label:none;"}
    };
    /**
     * Same rows as barLayout1, so bar layouts 1 and 9 render alike.
     */
    private static String[][] barLayout9 = new String[][] {
            {"layout-chart", "title:above;legend:right;"},
            {"layout-axis0-options", "title:none;axis:default;grid:none;"},
            {"layout-axis1-options", "title:none;axis:default;grid:major;"},
            {"graph0-data-label-option", "label:none;"}
    };
    /**
     * Like barLayout1 but without a chart title; columnLayout11 carries the same rows.
     */
    private static String[][] barLayout10 = new String[][] {
            {"layout-chart", "title:none;legend:right;"},
            {"layout-axis0-options", "title:none;axis:default;grid:none;"},
            {"layout-axis1-options", "title:none;axis:default;grid:major;"},
            {"graph0-data-label-option", "label:none;"}
    };

    /**
     * Eleven bar presets at indices 0 to 10; layout 11 or higher, or a negative number, falls to
     * barLayout0.
     */
    private static String[][][] barLayouts = new String[][][] {
            barLayout0, barLayout1, barLayout2, barLayout3,
            barLayout4, barLayout5, barLayout6, barLayout7,
            barLayout8, barLayout9, barLayout10
    };

    /**
     * Empty entry 0 of the bubble table, the only empty bubble preset and the result for
     * out-of-range numbers.
     */
    private static String[][] bubbleLayout0 = new String[][] {
    };

    /**
     * Default titles on both axes and major gridlines on axis1, with the chart title above and the
     * legend right.
     */
    private static String[][] bubbleLayout1 = new String[][] {
            {"layout-chart", "title:above;legend:right;"},
            {"layout-axis0-options", "title:default;axis:default;grid:none;"},
            {"layout-axis1-options", "title:default;axis:default;grid:major;"},
            {"graph0-data-label-option", "label:none;"}
    };

    /**
     * Hides both axes and all gridlines, shows data labels to the right and puts the legend on
     * top.
     */
    private static String[][] bubbleLayout2 = new String[][] {
            {"layout-chart", "title:above;legend:top;"},
            {"layout-axis0-options", "title:none;axis:none;grid:none;"},
            {"layout-axis1-options", "title:none;axis:none;grid:none;"},
            {"graph0-data-label-option", "label:right;"}
    };
    /**
     * No chart title; both axes carry default titles with major and minor gridlines.
     * bubbleLayout10 repeats these rows.
     */
    private static String[][] bubbleLayout3 = new String[][] {
            {"layout-chart", "title:none;legend:right;"},
            {"layout-axis0-options", "title:default;axis:default;grid:both;"},
            {"layout-axis1-options", "title:default;axis:default;grid:both;"},
            {"graph0-data-label-option", "label:none;"}
    };
    /**
     * No chart title, no axis titles and no gridlines, with the legend at the bottom.
     */
    private static String[][] bubbleLayout4 = new String[][] {
            {"layout-chart", "title:none;legend:bottom;"},
            {"layout-axis0-options", "title:none;axis:default;grid:none;"},
            {"layout-axis1-options", "title:none;axis:default;grid:none;"},
            {"graph0-data-label-option", "label:none;"}
    };

    /**
     * bubbleLayout1 plus data labels placed to the right.
     */
    private static String[][] bubbleLayout5 = new String[][] {
            {"layout-chart", "title:above;legend:right;"},
            {"layout-axis0-options", "title:default;axis:default;grid:none;"},
            {"layout-axis1-options", "title:default;axis:default;grid:major;"},
            {"graph0-data-label-option", "label:right;"}
    };

    /**
     * Same rows as bubbleLayout5, so bubble layouts 5 and 6 give the same result.
     */
    private static String[][] bubbleLayout6 = new String[][] {
            {"layout-chart", "title:above;legend:right;"},
            {"layout-axis0-options", "title:default;axis:default;grid:none;"},
            {"layout-axis1-options", "title:default;axis:default;grid:major;"},
            {"graph0-data-label-option", "label:right;"}
    };
    /**
     * Major gridlines on both axes, no axis titles, and data labels to the right.
     */
    private static String[][] bubbleLayout7 = new String[][] {
            {"layout-chart", "title:above;legend:right;"},
            {"layout-axis0-options", "title:none;axis:default;grid:major;"},
            {"layout-axis1-options", "title:none;axis:default;grid:major;"},
            {"graph0-data-label-option", "label:right;"}
    };
    /**
     * Major gridlines on both axes with no labels and the legend at the bottom.
     */
    private static String[][] bubbleLayout8 = new String[][] {
            {"layout-chart", "title:above;legend:bottom;"},
            {"layout-axis0-options", "title:none;axis:default;grid:major;"},
            {"layout-axis1-options", "title:none;axis:default;grid:major;"},
            {"graph0-data-label-option", "label:none;"}
    };
    /**
     * Like bubbleLayout1, but axis1 draws both major and minor gridlines.
     */
    private static String[][] bubbleLayout9 = new String[][] {
            {"layout-chart", "title:above;legend:right;"},
            {"layout-axis0-options", "title:default;axis:default;grid:none;"},
            {"layout-axis1-options", "title:default;axis:default;grid:both;"},
            {"graph0-data-label-option", "label:none;"}
    };

    /**
     * Same rows as bubbleLayout3.
     */
    private static String[][] bubbleLayout10 = new String[][] {
            {"layout-chart", "title:none;legend:right;"},
            {"layout-axis0-options", "title:default;axis:default;grid:both;"},
            {"layout-axis1-options", "title:default;axis:default;grid:both;"},
            {"graph0-data-label-option", "label:none;"}
    };

    /**
     * Chart title above and legend right, with no axis titles and no gridlines at all.
     */
    private static String[][] bubbleLayout11 = new String[][] {
            {"layout-chart", "title:above;legend:right;"},
            {"layout-axis0-options", "title:none;axis:default;grid:none;"},
            {"layout-axis1-options", "title:none;axis:default;grid:none;"},
            {"graph0-data-label-option", "label:none;"}
    };

    /**
     * Twelve bubble presets at indices 0 to 11; only index 0 is empty.
     */
    private static String[][][] bubbleLayouts = new String[][][] {
            bubbleLayout0, bubbleLayout1, bubbleLayout2, bubbleLayout3,
            bubbleLayout4, bubbleLayout5, bubbleLayout6, bubbleLayout7,
            bubbleLayout8, bubbleLayout9, bubbleLayout10, bubbleLayout11
    };

    /**
     * Empty entry 0 of the column table, also returned for out-of-range column layout numbers.
     */
    private static String[][] columnLayout0 = new String[][] {
    };
    /**
     * Same rows as barLayout1; column presets 1 through 8 mirror bar presets 1 through 8 entry for
     * entry.
     */
    private static String[][] columnLayout1 = new String[][] {
            {"layout-chart", "title:above;legend:right;"},
            {"layout-axis0-options", "title:none;axis:default;grid:none;"},
            {"layout-axis1-options", "title:none;axis:default;grid:major;"},
            {"graph0-data-label-option", "label:none;"}
    };
    /**
     * Hides axis1 and shows data labels at outside-end, with the legend on top; matches
     * barLayout2.
     */
    private static String[][] columnLayout2 = new String[][] {
            {"layout-chart", "title:above;legend:top;"},
            {"layout-axis0-options", "title:none;axis:default;grid:none;"},
            {"layout-axis1-options", "title:none;axis:none;grid:none;"},
            {"graph0-data-label-option", "label:outside-end;"}
    };
    /**
     * Legend at the bottom with major gridlines on axis1; matches barLayout3.
     */
    private static String[][] columnLayout3 = new String[][] {
            {"layout-chart", "title:above;legend:bottom;"},
            {"layout-axis0-options", "title:none;axis:default;grid:none;"},
            {"layout-axis1-options", "title:none;axis:default;grid:major;"},
            {"graph0-data-label-option", "label:none;"}
    };
    /**
     * No chart title, no gridlines and outside-end labels; matches barLayout4.
     */
    private static String[][] columnLayout4 = new String[][] {
            {"layout-chart", "title:none;legend:bottom;"},
            {"layout-axis0-options", "title:none;axis:default;grid:none;"},
            {"layout-axis1-options", "title:none;axis:default;grid:none;"},
            {"graph0-data-label-option", "label:outside-end;"}
    };
    /**
     * Empty preset at index 5, so column layout 5 returns no rows.
     */
    private static String[][] columnLayout5 = new String[][] {
    };
    /**
     * No legend, with a default axis1 title; matches barLayout6.
     */
    private static String[][] columnLayout6 = new String[][] {
            {"layout-chart", "title:above;legend:none;"},
            {"layout-axis0-options", "title:none;axis:default;grid:none;"},
            {"layout-axis1-options", "title:default;axis:default;grid:major;"},
            {"graph0-data-label-option", "label:none;"}
    };
    /**
     * No chart title, default titles on both axes and major plus minor gridlines on axis1; matches
     * barLayout7.
     */
    private static String[][] columnLayout7 = new String[][] {
            {"layout-chart", "title:none;legend:right;"},
            {"layout-axis0-options", "title:default;axis:default;grid:none;"},
            {"layout-axis1-options", "title:default;axis:default;grid:both;"},
            {"graph0-data-label-option", "label:none;"}
    };
    /**
     * No legend and no gridlines, with default titles on both axes; matches barLayout8.
     */
    private static String[][] columnLayout8 = new String[][] {
            {"layout-chart", "title:above;legend:none;"},
            {"layout-axis0-options", "title:default;axis:default;grid:none;"},
            {"layout-axis1-options", "title:default;axis:default;grid:none;"},
            {"graph0-data-label-option", "label:none;"}
    };
    /**
     * Default titles on both axes, major gridlines on axis1 and the legend on the right; this is
     * where the column table departs from the bar table.
     */
    private static String[][] columnLayout9 = new String[][] {
            {"layout-chart", "title:above;legend:right;"},
            {"layout-axis0-options", "title:default;axis:default;grid:none;"},
            {"layout-axis1-options", "title:default;axis:default;grid:major;"},
            {"graph0-data-label-option", "label:none;"}
    };
    /**
     * columnLayout1 with data labels at inside-end, the only column preset using that position.
     */
    private static String[][] columnLayout10 = new String[][] {
            {"layout-chart", "title:above;legend:right;"},
            {"layout-axis0-options", "title:none;axis:default;grid:none;"},
            {"layout-axis1-options", "title:none;axis:default;grid:major;"},
            {"graph0-data-label-option", "label:inside-end;"}
    };
    /**
     * columnLayout1 without a chart title; same rows as barLayout10.
     */
    private static String[][] columnLayout11 = new String[][] {
            {"layout-chart", "title:none;legend:right;"},
            {"layout-axis0-options", "title:none;axis:default;grid:none;"},
            {"layout-axis1-options", "title:none;axis:default;grid:major;"},
            {"graph0-data-label-option", "label:none;"}
    };

    /**
     * Twelve column presets at indices 0 to 11, one more than the bar table, so column layout 11
     * is valid while bar layout 11 falls back to index 0.
     */
    private static String[][][] columnLayouts = new String[][][] {
        columnLayout0, columnLayout1, columnLayout2, columnLayout3,
        columnLayout4, columnLayout5, columnLayout6, columnLayout7,
        columnLayout8,columnLayout9, columnLayout10, columnLayout11
    };

    /**
     * Empty entry 0 of the doughnut table, also the out-of-range result.
     */
    private static String[][] doughnutLayout0 = new String[][] {
    };
    /**
     * The label text is built by concatenating the token constants, giving
     * "label:centered;text:{C} - {%};", so each label shows the category name, a dash and the
     * percent of the category total.
     */
    private static String[][] doughnutLayout1 = new String[][] {
            {"layout-chart", "title:above;legend:none;"},
            {"graph0-data-label-option", "label:centered;text:" + ChartLayoutDefaults.categoryToken + " - " + ChartLayoutDefaults.percentToken + ";"}
    };
    /**
     * Legend on top, with labels showing only the percent token, giving
     * "label:centered;text:{%};".
     */
    private static String[][] doughnutLayout2 = new String[][] {
            {"layout-chart", "title:above;legend:top;"},
            {"graph0-data-label-option", "label:centered;text:" + ChartLayoutDefaults.percentToken +";"}
    };
    /**
     * No chart title and no data labels; the legend value here is below.
     */
    private static String[][] doughnutLayout3 = new String[][] {
            {"layout-chart", "title:none;legend:below;"},
            {"graph0-data-label-option", "label:none;"}
    };
    /**
     * No title and no legend; labels combine category and value, giving "text:{C} - {V};".
     */
    private static String[][] doughnutLayout4 = new String[][] {
            {"layout-chart", "title:none;legend:none;"},
            {"graph0-data-label-option", "label:centered;text:" + ChartLayoutDefaults.categoryToken + " - " + ChartLayoutDefaults.valueToken +";"}
    };
    /**
     * Title above and no legend, with labels showing only the value token {V}.
     */
    private static String[][] doughnutLayout5 = new String[][] {
            {"layout-chart", "title:above;legend:none;"},
            {"graph0-data-label-option", "label:centered;text:" + ChartLayoutDefaults.valueToken +";"}
    };
    /**
     * Legend on the right, with labels showing only the percent token {%}.
     */
    private static String[][] doughnutLayout6 = new String[][] {
            {"layout-chart", "title:above;legend:right;"},
            {"graph0-data-label-option", "label:centered;text:" + ChartLayoutDefaults.percentToken +";"}
    };
    /**
     * No chart title and no labels, with the legend on the right.
     */
    private static String[][] doughnutLayout7 = new String[][] {
            {"layout-chart", "title:none;legend:right;"},
            {"graph0-data-label-option", "label:none;"}
    };

    /**
     * Eight doughnut presets at indices 0 to 7. None has axis rows, only layout-chart and
     * graph0-data-label-option.
     */
    private static String[][][] doughnutLayouts = new String[][][] {
            doughnutLayout0, doughnutLayout1, doughnutLayout2, doughnutLayout3,
            doughnutLayout4, doughnutLayout5, doughnutLayout6, doughnutLayout7
    };

    /**
     * Empty entry 0 of the line table, also the out-of-range result.
     */
    private static String[][] lineLayout0 = new String[][] {
    };
    /**
     * Default axis1 title with major gridlines on axis1, title above and legend right.
     */
    private static String[][] lineLayout1 = new String[][] {
            {"layout-chart", "title:above;legend:right;"},
            {"layout-axis0-options", "title:none;axis:default;grid:none;"},
            {"layout-axis1-options", "title:default;axis:default;grid:major;"},
            {"graph0-data-label-option", "label:none;"}
    };
    /**
     * Hides axis1 and puts data labels to the right, with the legend on top.
     */
    private static String[][] lineLayout2 = new String[][] {
            {"layout-chart", "title:above;legend:top;"},
            {"layout-axis0-options", "title:none;axis:default;grid:none;"},
            {"layout-axis1-options", "title:none;axis:none;grid:none;"},
            {"graph0-data-label-option", "label:right;"}
    };
    /**
     * Legend at the bottom and major gridlines on axis1, with no axis titles.
     */
    private static String[][] lineLayout3 = new String[][] {
            {"layout-chart", "title:above;legend:bottom;"},
            {"layout-axis0-options", "title:none;axis:default;grid:none;"},
            {"layout-axis1-options", "title:none;axis:default;grid:major;"},
            {"graph0-data-label-option", "label:none;"}
    };
    /**
     * No chart title, no gridlines and legend at the bottom.
     */
    private static String[][] lineLayout4 = new String[][] {
            {"layout-chart", "title:none;legend:bottom;"},
            {"layout-axis0-options", "title:none;axis:default;grid:none;"},
            {"layout-axis1-options", "title:none;axis:default;grid:none;"},
            {"graph0-data-label-option", "label:none;"}
    };
    /**
     * Empty preset at index 5, so line layout 5 returns no rows.
     */
    private static String[][] lineLayout5 = new String[][] {
    };
    /**
     * No legend, with a default axis1 title and major gridlines on axis1.
     */
    private static String[][] lineLayout6 = new String[][] {
            {"layout-chart", "title:above;legend:none;"},
            {"layout-axis0-options", "title:none;axis:default;grid:none;"},
            {"layout-axis1-options", "title:default;axis:default;grid:major;"},
            {"graph0-data-label-option", "label:none;"}
    };
    /**
     * No chart title, with default titles on both axes and the legend on the right.
     */
    private static String[][] lineLayout7 = new String[][] {
            {"layout-chart", "title:none;legend:right;"},
            {"layout-axis0-options", "title:default;axis:default;grid:none;"},
            {"layout-axis1-options", "title:default;axis:default;grid:major;"},
            {"graph0-data-label-option", "label:none;"}
    };
    /**
     * Hides axis1 and shows centered data labels instead, with the legend at the bottom.
     */
    private static String[][] lineLayout8 = new String[][] {
            {"layout-chart", "title:above;legend:bottom;"},
            {"layout-axis0-options", "title:none;axis:default;grid:none;"},
            {"layout-axis1-options", "title:none;axis:none;grid:none;"},
            {"graph0-data-label-option", "label:centered;"}
    };
    /**
     * Default titles on both axes and major axis1 gridlines, with data labels to the right.
     */
    private static String[][] lineLayout9 = new String[][] {
            {"layout-chart", "title:above;legend:right;"},
            {"layout-axis0-options", "title:default;axis:default;grid:none;"},
            {"layout-axis1-options", "title:default;axis:default;grid:major;"},
            {"graph0-data-label-option", "label:right;"}
    };
    /**
     * Same as lineLayout9 except that data labels are off.
     */
    private static String[][] lineLayout10 = new String[][] {
            {"layout-chart", "title:above;legend:right;"},
            {"layout-axis0-options", "title:default;axis:default;grid:none;"},
            {"layout-axis1-options", "title:default;axis:default;grid:major;"},
            {"graph0-data-label-option", "label:none;"}
    };
    /**
     * Neither chart title nor legend, and axis1 is hidden; only axis0 is drawn.
     */
    private static String[][] lineLayout11 = new String[][] {
            {"layout-chart", "title:none;legend:none;"},
            {"layout-axis0-options", "title:none;axis:default;grid:none;"},
            {"layout-axis1-options", "title:none;axis:none;grid:none;"},
            {"graph0-data-label-option", "label:none;"}
    };
    /**
     * No chart title, legend right and major gridlines on axis1, with no axis titles.
     */
    private static String[][] lineLayout12 = new String[][] {
            {"layout-chart", "title:none;legend:right;"},
            {"layout-axis0-options", "title:none;axis:default;grid:none;"},
            {"layout-axis1-options", "title:none;axis:default;grid:major;"},
            {"graph0-data-label-option", "label:none;"}
    };

    /**
     * Thirteen line presets at indices 0 to 12; indices 0 and 5 are empty.
     */
    private static String[][][] lineLayouts = new String[][][] {
        lineLayout0, lineLayout1, lineLayout2,	lineLayout3,
        lineLayout4, lineLayout5, lineLayout6,	lineLayout7,
        lineLayout8, lineLayout9, lineLayout10, lineLayout11,
        lineLayout12
    };

    /**
     * Empty entry 0 of the pie table, also the out-of-range result.
     */
    private static String[][] pieLayout0 = new String[][] {
    };
    /**
     * Pie presets 1 to 7 have the same rows as doughnut presets 1 to 7. Here the labels read "{C}
     * - {%}", category and percent of total.
     */
    private static String[][] pieLayout1 = new String[][] {
            {"layout-chart", "title:above;legend:none;"},
            {"graph0-data-label-option", "label:centered;text:" + ChartLayoutDefaults.categoryToken + " - " + ChartLayoutDefaults.percentToken + ";"}
    };
    /**
     * Legend on top, with labels showing only the percent token.
     */
    private static String[][] pieLayout2 = new String[][] {
            {"layout-chart", "title:above;legend:top;"},
            {"graph0-data-label-option", "label:centered;text:" + ChartLayoutDefaults.percentToken +";"}
    };
    /**
     * No chart title and no data labels; the legend value is below.
     */
    private static String[][] pieLayout3 = new String[][] {
            {"layout-chart", "title:none;legend:below;"},
            {"graph0-data-label-option", "label:none;"}
    };
    /**
     * No title and no legend, with labels of category and value, "{C} - {V}".
     */
    private static String[][] pieLayout4 = new String[][] {
            {"layout-chart", "title:none;legend:none;"},
            {"graph0-data-label-option", "label:centered;text:" + ChartLayoutDefaults.categoryToken + " - " + ChartLayoutDefaults.valueToken +";"}
    };
    /**
     * Title above and no legend, with labels showing only the value token.
     */
    private static String[][] pieLayout5 = new String[][] {
            {"layout-chart", "title:above;legend:none;"},
            {"graph0-data-label-option", "label:centered;text:" + ChartLayoutDefaults.valueToken +";"}
    };
    /**
     * Legend on the right, with labels showing only the percent token.
     */
    private static String[][] pieLayout6 = new String[][] {
            {"layout-chart", "title:above;legend:right;"},
            {"graph0-data-label-option", "label:centered;text:" + ChartLayoutDefaults.percentToken +";"}
    };
    /**
     * No chart title and no labels, with the legend on the right.
     */
    private static String[][] pieLayout7 = new String[][] {
            {"layout-chart", "title:none;legend:right;"},
            {"graph0-data-label-option", "label:none;"}
    };

    /**
     * Eight pie presets at indices 0 to 7, each without axis rows.
     */
    private static String[][][] pieLayouts = new String[][][] {
        pieLayout0, pieLayout1, pieLayout2, pieLayout3,
        pieLayout4, pieLayout5, pieLayout6, pieLayout7
    };

    /**
     * Empty entry 0 of the radar table, also the out-of-range result.
     */
    private static String[][] radarLayout0 = new String[][] {
    };
    /**
     * Radar presets carry only a layout-chart row, so axis and data-label settings are left to
     * whatever the caller already has.
     */
    private static String[][] radarLayout1 = new String[][] {
            {"layout-chart", "title:above;legend:right;"},
    };
    /**
     * Same as radarLayout1 but with the legend on top.
     */
    private static String[][] radarLayout2 = new String[][] {
            {"layout-chart", "title:above;legend:top;"},
    };
    /**
     * Empty preset at index 3, so radar layout 3 returns no rows.
     */
    private static String[][] radarLayout3 = new String[][] {
    };
    /**
     * No chart title, with the legend on the right.
     */
    private static String[][] radarLayout4 = new String[][] {
            {"layout-chart", "title:none;legend:right;"},
    };

    /**
     * Only five radar presets, indices 0 to 4; layout 5 or higher maps to the empty radarLayout0.
     */
    private static String[][][] radarLayouts = new String[][][] {
        radarLayout0, radarLayout1, radarLayout2, radarLayout3, radarLayout4
    };

    /**
     * Empty entry 0 of the xy table, also the out-of-range result.
     */
    private static String[][] xyLayout0 = new String[][] {
    };
    /**
     * Default titles on both axes and major axis1 gridlines; same rows as bubbleLayout1.
     */
    private static String[][] xyLayout1 = new String[][] {
            {"layout-chart", "title:above;legend:right;"},
            {"layout-axis0-options", "title:default;axis:default;grid:none;"},
            {"layout-axis1-options", "title:default;axis:default;grid:major;"},
            {"graph0-data-label-option", "label:none;"}
    };
    /**
     * Hides axis1 but keeps axis0 drawn, with labels to the right; unlike bubbleLayout2, which
     * hides both axes.
     */
    private static String[][] xyLayout2 = new String[][] {
            {"layout-chart", "title:above;legend:top;"},
            {"layout-axis0-options", "title:none;axis:default;grid:none;"},
            {"layout-axis1-options", "title:none;axis:none;grid:none;"},
            {"graph0-data-label-option", "label:right;"}
    };
    /**
     * No chart title, with default titles and major plus minor gridlines on both axes; same as
     * bubbleLayout3.
     */
    private static String[][] xyLayout3 = new String[][] {
            {"layout-chart", "title:none;legend:right;"},
            {"layout-axis0-options", "title:default;axis:default;grid:both;"},
            {"layout-axis1-options", "title:default;axis:default;grid:both;"},
            {"graph0-data-label-option", "label:none;"}
    };
    /**
     * No chart title, no axis titles, no gridlines and the legend at the bottom; same as
     * bubbleLayout4.
     */
    private static String[][] xyLayout4 = new String[][] {
            {"layout-chart", "title:none;legend:bottom;"},
            {"layout-axis0-options", "title:none;axis:default;grid:none;"},
            {"layout-axis1-options", "title:none;axis:default;grid:none;"},
            {"graph0-data-label-option", "label:none;"}
    };

    /**
     * Default axis titles, major axis1 gridlines and labels to the right; same as bubbleLayout5.
     */
    private static String[][] xyLayout5 = new String[][] {
            {"layout-chart", "title:above;legend:right;"},
            {"layout-axis0-options", "title:default;axis:default;grid:none;"},
            {"layout-axis1-options", "title:default;axis:default;grid:major;"},
            {"graph0-data-label-option", "label:right;"}
    };

    /**
     * Same rows as xyLayout5, so xy layouts 5 and 6 give the same result.
     */
    private static String[][] xyLayout6 = new String[][] {
            {"layout-chart", "title:above;legend:right;"},
            {"layout-axis0-options", "title:default;axis:default;grid:none;"},
            {"layout-axis1-options", "title:default;axis:default;grid:major;"},
            {"graph0-data-label-option", "label:right;"}
    };

    /**
     * Empty preset at index 7, so xy layout 7 returns no rows.
     */
    private static String[][] xyLayout7 = new String[][] {
    };

    /**
     * Major gridlines on both axes with labels to the right; same as bubbleLayout7.
     */
    private static String[][] xyLayout8 = new String[][] {
            {"layout-chart", "title:above;legend:right;"},
            {"layout-axis0-options", "title:none;axis:default;grid:major;"},
            {"layout-axis1-options", "title:none;axis:default;grid:major;"},
            {"graph0-data-label-option", "label:right;"}
    };
    /**
     * Major gridlines on both axes, legend at the bottom and no labels; same as bubbleLayout8.
     */
    private static String[][] xyLayout9 = new String[][] {
            {"layout-chart", "title:above;legend:bottom;"},
            {"layout-axis0-options", "title:none;axis:default;grid:major;"},
            {"layout-axis1-options", "title:none;axis:default;grid:major;"},
            {"graph0-data-label-option", "label:none;"}
    };
    /**
     * Default axis titles with major and minor gridlines on axis1; same as bubbleLayout9.
     */
    private static String[][] xyLayout10 = new String[][] {
            {"layout-chart", "title:above;legend:right;"},
            {"layout-axis0-options", "title:default;axis:default;grid:none;"},
            {"layout-axis1-options", "title:default;axis:default;grid:both;"},
            {"graph0-data-label-option", "label:none;"}
    };

    /**
     * Same rows as xyLayout3 and bubbleLayout10.
     */
    private static String[][] xyLayout11 = new String[][] {
            {"layout-chart", "title:none;legend:right;"},
            {"layout-axis0-options", "title:default;axis:default;grid:both;"},
            {"layout-axis1-options", "title:default;axis:default;grid:both;"},
            {"graph0-data-label-option", "label:none;"}
    };
    /**
     * Like bubbleLayout11 but with no chart title: no axis titles, no gridlines, legend right.
     */
    private static String[][] xyLayout12 = new String[][] {
            {"layout-chart", "title:none;legend:right;"},
            {"layout-axis0-options", "title:none;axis:default;grid:none;"},
            {"layout-axis1-options", "title:none;axis:default;grid:none;"},
            {"graph0-data-label-option", "label:none;"}
    };




    /**
     * Thirteen xy presets at indices 0 to 12; indices 0 and 7 are empty.
     */
    private static String[][][] xyLayouts = new String[][][] {
        xyLayout0, xyLayout1, xyLayout2, xyLayout3,
        xyLayout4, xyLayout5, xyLayout6, xyLayout7,
        xyLayout8, xyLayout9, xyLayout10, xyLayout11,
        xyLayout12
    };

    /**
     * Empty entry 0 of the stock table, also the out-of-range result.
     */
    private static String[][] stockLayout0 = new String[][] {
    };
    /**
     * Stock presets have no graph0-data-label-option row. This one hides both axes and all
     * gridlines, with the title above and no legend.
     */
    private static String[][] stockLayout1 = new String[][] {
            {"layout-chart", "title:above;legend:none;"},
            {"layout-axis0-options", "title:none;axis:none;grid:none;"},
            {"layout-axis1-options", "title:none;axis:none;grid:none;"},
    };
    /**
     * Same as stockLayout1 but without a chart title.
     */
    private static String[][] stockLayout2 = new String[][] {
            {"layout-chart", "title:none;legend:none;"},
            {"layout-axis0-options", "title:none;axis:none;grid:none;"},
            {"layout-axis1-options", "title:none;axis:none;grid:none;"},
    };
    /**
     * Like stockLayout1, with major gridlines added on axis0 while both axes stay hidden.
     */
    private static String[][] stockLayout3 = new String[][] {
            {"layout-chart", "title:above;legend:none;"},
            {"layout-axis0-options", "title:none;axis:none;grid:major;"},
            {"layout-axis1-options", "title:none;axis:none;grid:none;"},
    };
    /**
     * Empty preset at index 4, so stock layout 4 returns no rows.
     */
    private static String[][] stockLayout4 = new String[][] {
    };
    /**
     * Gives both axes default titles while keeping the axes hidden; the chart title value here is
     * bottom.
     */
    private static String[][] stockLayout5 = new String[][] {
            {"layout-chart", "title:bottom;legend:none;"},
            {"layout-axis0-options", "title:default;axis:none;grid:none;"},
            {"layout-axis1-options", "title:default;axis:none;grid:none;"},
    };
    /**
     * Default titles on both axes, major axis0 gridlines and the title above.
     */
    private static String[][] stockLayout6 = new String[][] {
            {"layout-chart", "title:above;legend:none;"},
            {"layout-axis0-options", "title:default;axis:none;grid:major;"},
            {"layout-axis1-options", "title:default;axis:none;grid:none;"},
    };
    /**
     * No chart title, with the legend on the right and major gridlines on axis0.
     */
    private static String[][] stockLayout7 = new String[][] {
            {"layout-chart", "title:none;legend:right;"},
            {"layout-axis0-options", "title:none;axis:none;grid:major;"},
            {"layout-axis1-options", "title:none;axis:none;grid:none;"},
    };

    /**
     * Eight stock presets at indices 0 to 7; indices 0 and 4 are empty.
     */
    private static String[][][] stockLayouts = new String[][][] {
        stockLayout0, stockLayout1, stockLayout2, stockLayout3,
        stockLayout4, stockLayout5, stockLayout6, stockLayout7
    };

    /**
     * Returns the specified layout for the passed chart.
     *
     * @param tag
     *            The ChartTag that you want the layout for.
     * @param layout
     *            The # of the layout for that type of chart.
     * @return A string array of layout strings.
     */
    public static String[][] selectLayout(ChartTag tag, int layout) {
        // Holds the chosen preset. It is the stored static array itself, not a copy, so a caller
        // that writes into it changes what every later call for that family and number returns.
        String[][] results;
        // The family table, where index n holds preset n for that chart type.
        String[][][] chartLayout;

        // The predicates are tested in this order, each with argument 0, and the first that holds
        // picks the table. If a tag satisfied more than one, the earlier family wins, so
        // reordering the chain can change which presets a tag receives. For example, a tag with
        // isArea(0) true gets areaLayouts whatever later tests would say.
        if (tag.isArea(0))
            chartLayout = areaLayouts;
        else if (tag.isBar(0))
            chartLayout = barLayouts;
        else if (tag.isBubble(0))
            chartLayout = bubbleLayouts;
        else if (tag.isColumn(0))
            chartLayout = columnLayouts;
        else if (tag.isDoughnut(0))
            chartLayout = doughnutLayouts;
        else if (tag.isLine(0))
            chartLayout = lineLayouts;
        else if (tag.isPie(0))
            chartLayout = pieLayouts;
        else if (tag.isRadar(0))
            chartLayout = radarLayouts;
        else if (tag.isXY(0))
            chartLayout = xyLayouts;
        else if (tag.isStock(0))
            chartLayout = stockLayouts;
        else {
            // Reached only when all ten predicates are false; Checks.unexpected is called before
            // the generic preset is returned.
            Checks.unexpected();
            // The layout number is ignored on this path, and the same shared fallbackLayout
            // instance is returned on every such call.
            return fallbackLayout;
        }

        // out-of-range layout numbers fall back to the first layout
        if ((layout < 0) || (chartLayout.length <= layout)) {
            // The test catches negatives and any number equal to or above the table length. For
            // columnLayouts, with 12 entries, layout 12 or -1 comes here, while 11 returns
            // columnLayout11.
            Checks.unexpected();
            // Entry 0 is empty in every family table, so this branch returns a zero-length array
            // rather than fallbackLayout; callers must cope with having no rows.
            results = chartLayout[0];
        }
        else
            results = chartLayout[layout];

        // Presets differ in which sections they carry: pie, doughnut and radar presets have no
        // axis rows, and stock presets have no data-label row. Callers therefore cannot assume
        // four rows or a fixed row order.
        return results;
    }
}
