package net.evsavo.tags;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.evsavo.document.Element;

/**
 * Defines placeholder where a chart or graph will go.
 * <p/>
 * Example text:<br>
 * &lt;wr:chart select="${((selectTest==null) ? '' : selectTest)}" type="${chartType}" date="${((selectTest==null) ? '' : dateRange)}" column-select="${((columnSelect==null) ? '' : columnSelect)}" x-value="${((xValue==null) ? '' : xValue)}" y-value="${((yValue==null) ? '' : yValue)}" row-title="${((rowTitle==null) ? '' : rowTitle)}" x-label="${((xLabel==null) ? '' : xLabel)}" y-label="${((yLabel==null) ? '' : yLabel)}" x-format="${((xFormat==null) ? '' : xFormat)}" y-format="${((yFormat==null) ? '' : yFormat)}" orientation="${orientation}" format="${chartFormat}" data-type="${dataType}" schema="${((schema==null) ? '' : schema)}"/&gt;<br>
 * An example graph:<br>
 * &lt;wr:chart select="${((&quot;sheet1&quot;==null) ? &quot;&quot; : &quot;sheet1&quot;)}" type="${&quot;column&quot;}" date="${((&quot;day&quot;==null) ? &quot;&quot; : &quot;day&quot;)}" column-select="Employee" x-value="Name" row-title="Sales" x-label="Employee" y-label="Sales" style="Standard"/&gt;<br>
 */

public class ChartTag extends BaseTag {

    /**
     * Set how to display the marker for set range of axis.
     */
    public static final String PROP_LAYOUT_OVERRIDE = "layout-format";
    /**
     * Set various options for a set range of axis.
     */
    public static final String PROP_LAYOUT_AXIS_OPTION = "layout-axis{0}-options";
    /**
     * Set the number for set range of axis.
     */
    public static final String PROP_LAYOUT_AXIS_NUMBER = "layout-axis{0}-number";
    /**
     * Identifies the property for which we can set the labeling for the data.
     */
    public static final String PROP_LAYOUT_DATA_NUMBER = "layout-data-labels-number";
    /**
     * Specify the format of the title(s).
     */
    public static final String PROP_FORMAT_TITLE = "format-title";
    /**
     * Specify the format of the labels.
     */
    public static final String PROP_FORMAT_LABEL = "format-label";
    /**
     * Specify the format of the legend.
     */
    public static final String PROP_FORMAT_LEGEND = "format-legend";
    /**
     * Specify the format of the background.
     */
    public static final String PROP_FORMAT_BACKGROUND = "format-background";
    /**
     * Specify the format of the wall.
     */
    public static final String PROP_FORMAT_WALL = "format-wall";
    /**
     * Specify the format of the floor.
     */
    public static final String PROP_FORMAT_FLOOR = "format-floor";
    /**
     * Specify the format of the plot.
     */
    public static final String PROP_FORMAT_PLOT = "format-plot";
    /**
     * Specify the format of the columns or points.
     */
    public static final String PROP_FORMAT_COLUMN = "format-column{0}";
    /**
     * Specify the format of the columns or points of a graph.
     */
    public static final String PROP_FORMAT_GRAPH = "format-graph{0}";
    /**
     * Property keys for the chart title and the axis labels and formats. The legacy x-label and
     * y-label attributes pass through the constructor unchanged onto these keys. x-format and
     * y-format instead become graph0-data0-format and graph0-data1-format.
     */
    public static final String PROP_CHART_TITLE = "chart-title";
    public static final String PROP_X_LABEL = "x-label";
    public static final String PROP_Y_LABEL = "y-label";
    public static final String PROP_Z_LABEL = "z-label";
    public static final String PROP_X_FORMAT = "format-x-axis";
    public static final String PROP_Y_FORMAT  = "format-y-axis";
    public static final String PROP_Z_FORMAT  = "format-z-axis";

    /**
     * Set the graph's type. The selection from 0 to n are linked to the selection from 0 to n for all of the other graphx-* properties.
     * Values: see TYPE_CHART_*.<br>
     */
    public static final String PROP_GRAPH_TYPE = "graph{0}-type";
    /**
     * Set the graph's axis.
     */
    public static final String PROP_GRAPH_AXIS = "graph{0}-axis";
    /**
     * Set which anchors to use to select the data for the graph.<br>
     */
    public static final String PROP_GRAPH_SELECT = "graph{0}-select";
    /**
     * Set which anchors to use to select the series for the graph.<br>
     */
    public static final String PROP_GRAPH_SERIES_SELECT = "graph{0}-series-select";
    /**
     * Set which anchors to use to select the format of each series for the graph.<br>
     */
    public static final String PROP_GRAPH_SERIES_FORMAT = "graph{0}-series-format";
    /**
     * Set which anchors to use to select the rows for the graph.<br>
     */
    public static final String PROP_GRAPH_ROWS_SELECT = "graph{0}-rows-select";

    /**
     * Set which anchors to use to select the data used for this series (of the graph).<br>
     */
    public static final String PROP_GRAPH_DATA_SELECT = "graph{0}-data{1}-select";
    /**
     * The type of the data for this series, e.g. number or date.<br>
     */
    public static final String PROP_GRAPH_DATA_TYPE = "graph{0}-data{1}-type";
    /**
     * Defines how to format the data for the series.<br>
     */
    public static final String PROP_GRAPH_DATA_FORMAT = "graph{0}-data{1}-format";
    /**
     * If the data is a date, the date range to use.<br>
     * Values: Any DATE_RANGE_*.<br>
     */
    public static final String PROP_GRAPH_DATA_DATE = "graph{0}-data{1}-date";


    /**
     * Values stored under graph{n}-type. The constructor lowercases the type attribute, so
     * "COLUMN" or "COLUMN3D" is stored as "column".
     */
    public static final String TYPE_CHART_COLUMN = "column";
    public static final String TYPE_CHART_LINE = "line";
    public static final String TYPE_CHART_PIE = "pie";
    public static final String TYPE_CHART_BAR = "bar";
    public static final String TYPE_CHART_AREA = "area";
    public static final String TYPE_CHART_XY = "xy";
    public static final String TYPE_CHART_STOCK = "stock";
    public static final String TYPE_CHART_SURFACE = "surface";
    public static final String TYPE_CHART_DOUGHNUT = "doughnut";
    public static final String TYPE_CHART_BUBBLE = "bubble";
    public static final String TYPE_CHART_RADAR = "radar";

    /**
     * Values for graph{n}-data{m}-date. The legacy date attribute is lowercased into
     * graph0-data0-date, so "DAY" matches DATE_RANGE_DAY.
     */
    public static final String DATE_RANGE_MILLISECOND = "millisecond";
    public static final String DATE_RANGE_SECOND = "second";
    public static final String DATE_RANGE_MINUTE = "minute";
    public static final String DATE_RANGE_HOUR = "hour";
    public static final String DATE_RANGE_DAY = "day";
    public static final String DATE_RANGE_WEEK = "week";
    public static final String DATE_RANGE_MONTH = "month";
    public static final String DATE_RANGE_QUARTER = "quarter";
    public static final String DATE_RANGE_YEAR = "year";


    /**
     * Internal use only - used to clone node.
     */
    private ChartTag(ChartTag node) {
        super(node);
    }

    /**
     * Parses the legacy chart attributes and rewrites them into the indexed graph0-* properties.
     * Every attribute not named below is kept under its own name.
     */
    public ChartTag(Map attribs, boolean singleTag, boolean open) throws TagException {
        super(attribs, 15, 0);

        Map newAtt = new HashMap();
        String axis = null;
        for (Iterator iter = attributes.entrySet().iterator(); iter.hasNext(); ) {
            Map.Entry entry = (Map.Entry) iter.next();
            String name = (String) entry.getKey();
            String val = (String) entry.getValue();
            // Renames each "${row" reference to "${series" before any name is matched, so every
            // branch sees the renamed value. For example "${rowTitle}" becomes "${seriesTitle}".
            // The 5 is the length of "${row".
            while (val.indexOf("${row") != -1) {
                int pos = val.indexOf("${row");
                val = val.substring(0, pos) + "${" + "series" + val.substring(pos+5);
            }
            // Likewise "${column" becomes "${data", where 8 is the length of "${column". So
            // "${columnName}" becomes "${dataName}".
            while (val.indexOf("${column") != -1) {
                int pos = val.indexOf("${column");
                val = val.substring(0, pos) + "${" + "data" + val.substring(pos+8);
            }

            // Dropped from the result. The type branch reads it from the original map, so it is
            // found in whatever order the entries come.
            if (name.equals("orientation")) {
                // only read by the type branch below
            } else if (name.equals("select")) {
                // Held back until the loop ends, then copied to every graph's select property.
                axis = val;
            // strip a trailing 3D from the type
            } else if (name.equals("type")) {
                // Strips a trailing "3D", so "PIE3D" is handled as "PIE".
                if (val.endsWith("3D"))
                    val = val.substring(0, val.length() - 2);
                // Only upper-case values match here and at the PIE check, because lowercasing
                // happens when the value is stored. A BAR with orientation "horizontal" is stored
                // as "column".
                if (val.equals("BAR")) {
                    String styl = (String) attributes.get("orientation");
                    if ((styl != null) && styl.equals("horizontal"))
                        val = ChartTag.TYPE_CHART_COLUMN;
                }
                newAtt.put(indexProperty(PROP_GRAPH_TYPE, 0), val.toLowerCase());
                // A pie sets graph0-data0-type to number. A data-type attribute writes the same
                // key, so whichever entry is handled last is kept.
                if (val.equals("PIE"))
                    newAtt.put("graph0-data0-type", "number");
            } else if (name.equals("schema")) {
                newAtt.put("style", val);
            } else if (name.equals("data-type")) {
                // Maps the legacy data type onto per-series types. CATEGORY types only data1, XY
                // makes both numbers, and DATE makes data0 a date and data1 a number. Any other
                // value is dropped without effect.
                if (val.equals("CATEGORY")) {
                    newAtt.put("graph0-data1-type", "number");
                } else if (val.equals("XY")) {
                    newAtt.put("graph0-data0-type", "number");
                    newAtt.put("graph0-data1-type", "number");
                } else if (val.equals("DATE")) {
                    newAtt.put("graph0-data0-type", "date");
                    newAtt.put("graph0-data1-type", "number");
                }
            } else if (name.equals("date")) {
                newAtt.put("graph0-data0-date", val.toLowerCase());
            } else if (name.equals("row-title")) {
                // row-title becomes the series select and column-select becomes the rows select.
                newAtt.put("graph0-series-select", val);
            } else if (name.equals("column-select")) {
                newAtt.put("graph0-rows-select", val);
            } else if (name.equals("x-value")) {
                newAtt.put("graph0-data0-select", val);
                // Defaults data0 to number only when no y-value is given and no entry handled
                // earlier has set a data0 type.
                if (!newAtt.containsKey("graph0-data0-type") && !attributes.containsKey("y-value"))
                    newAtt.put("graph0-data0-type", "number");
            } else if (name.equals("x-format")) {
                newAtt.put("graph0-data0-format", val);
            } else if (name.equals("y-value")) {
                newAtt.put("graph0-data1-select", val);
                // y-value always types data1 as number, replacing any type set for it earlier.
                newAtt.put("graph0-data1-type", "number");
            } else if (name.equals("y-format")) {
                newAtt.put("graph0-data1-format", val);
            } else {
                newAtt.put(name, val);
            }
        }

        // From here on attributes holds only the converted map.
        attributes = newAtt;
        // Copies select to every graph counted by getNumGraphs. graph0-type exists only when a
        // type attribute was given.
        if (axis != null) {
            for (int ii = 0; ii < getNumGraphs(); ii++)
                attributes.put(indexProperty(PROP_GRAPH_SELECT, ii), axis);
        }
        // A chart must be self-closing or open; anything else is error 12.
        if (!singleTag && !open)
            throw new TagException(12);
    }

    /**
     * Return the select property for the current mode of the node.
     */
    protected String getModeText() {
        // Always graph0-select, whatever the mode. The constructor writes select there whenever a
        // graph0-type exists.
        return "graph0-select";
    }

    public String toText() throws TagException {
        return toTagText("<wr:chart", 15, true);
    }

    /**
     * Returns the XML tag for this node.
     */
    public String tagNodeName() {
        return "chart";
    }

    /**
     * Return a description of this node. Useful for debugging.
     * @param indent How much we are indented from the left margin.
     */
    public String toDisplay(int indent) {
        return toDisplay(indent, "<chart>");
    }

    /**
     * Make a copy of this node.
     */
    public Element copy(boolean extraCopy) {
        return new ChartTag(this);
    }

    /**
     * Returns the xmlType of this tag.
     */
    public int getXmlType() {
        return 15;
    }

    /**
     * Returns the internal text for this node (used for debugging).
     */
    public String toString() {
        return "<wr:chart />";
    }

    /**
     * Counts graph{n}-type keys from 0 up to the first gap. For example, graph0-type and
     * graph2-type without graph1-type give 1.
     */
    public int getNumGraphs() {
        int ii;
        for (ii = 0; containsAttribute(indexProperty(PROP_GRAPH_TYPE, ii)); ii++);
        return ii;
    }
}
