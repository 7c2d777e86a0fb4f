/*
 * Chart tag whose constructor rewrites older flat chart attributes into the indexed graph, axis
 * and layout keys declared below. It walks every attribute once, rewrites ${row and ${column
 * references in the value, maps each known name to its new key or keys, and copies unrecognised
 * names into a fresh map with their rewritten values. After the loop it converts scatter graph
 * types, replaces the attribute map with the new one, spreads a plain select value onto every
 * counted graph, and only then checks the inline and linked flags. getNumGraphs counts graphs by
 * probing consecutive indexed type keys.
 */
package net.evsavo.tags;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.evsavo.chart.TextStyle;
import net.evsavo.document.Element;
import net.evsavo.env.TraceException;

/**
 * <p>The chart tag. Older chart attributes are converted to the indexed graph properties.</p>
 */
public class ChartTag extends BaseTag {
    /**
     * Replacement variable names: during conversion a value's ${row prefix becomes ${series and
     * ${column becomes ${data.
     */
    public static final String   ROW_VAR = "series", COLUMN_VAR = "data";

    ChartTag(ChartTag tag) {
        super(tag);
    }

    public ChartTag(final Map props, boolean inlineValue, boolean linkedValue) throws TagException {
        super(props, 15, 0);

        // Collects the converted properties; attributes is replaced only after every entry has
        // been read, so the loop and the lookups of orientation and y-value still see the original
        // names.
        Map nProps = new HashMap();
        // Value of a select attribute, held back so it can be copied to each graph's select key
        // after the swap.
        String ext = null;
        Iterator iterator = attributes.entrySet().iterator();
        while(iterator.hasNext()) {
            Map.Entry name_value = (Map.Entry) iterator.next();
            String pname = (String) name_value.getKey(), pvalue = (String) name_value.getValue();

            // handle ${row.xx} and ${column.xx}
            int ii;
            // Each pass replaces the first "${row" (5 chars) with "${series", e.g. "${row.name}"
            // becomes "${series.name}"; the loop ends because the new text no longer contains
            // "${row". Any name after the brace that starts with row is matched, so "${rowId}"
            // becomes "${seriesId}".
            while ((ii = pvalue.indexOf("${row")) != -1)
                pvalue = pvalue.substring(0, ii) + "${" + ROW_VAR + pvalue.substring(ii + 5);
            // Same for "${column" (8 chars): "${column.id}" becomes "${data.id}".
            while ((ii = pvalue.indexOf("${column")) != -1)
                pvalue = pvalue.substring(0, ii) + "${" + COLUMN_VAR + pvalue.substring(ii + 8);

            // These two are not carried over; orientation is still read from the original map when
            // a BAR type is converted.
            if (pname.equals("orientation") || pname.equals("layout")) {
                // dropped
            } else if (pname.equals("x-label")) {
                // Axis labels x, y and z go to the indexed label-axis key with index 0, 1 and 2;
                // the axis formats below use the same index order.
                nProps.put(indexProperty(PROP_LABEL_AXIS, 0), pvalue);
            } else if (pname.equals("y-label")) {
                nProps.put(indexProperty(PROP_LABEL_AXIS, 1), pvalue);
            } else if (pname.equals("z-label")) {
                nProps.put(indexProperty(PROP_LABEL_AXIS, 2), pvalue);
            } else if (pname.equals("layout-data-labels-number")) {
                // Graph 0 only. A layout-data-labels-number pair inside layout-format writes this
                // same key, wrapped as label:value;, and whichever is visited last wins.
                nProps.put(indexProperty(PROP_DATA_LABEL_NUMBER, 0), pvalue);
            } else if (pname.equals("format-x-axis")) {
                nProps.put(indexProperty(PROP_FORMAT_AXIS, 0), pvalue);
            } else if (pname.equals("format-y-axis")) {
                nProps.put(indexProperty(PROP_FORMAT_AXIS, 1), pvalue);
            } else if (pname.equals("format-z-axis")) {
                TraceException.trace();
                nProps.put(indexProperty(PROP_FORMAT_AXIS, 2), pvalue);
            } else if (pname.equals("format-label")) {
                // format-label maps to the label format of axis index 0 only.
                nProps.put(indexProperty(PROP_FORMAT_AXIS_LABEL, 0), pvalue);
            } else if (pname.equals("layout-format")) {
                // Splits the layout value into name/value pairs; each recognised pair goes into
                // one of four buffers or a graph-0 data label key, and unrecognised pairs are
                // dropped.
                String[][] layoutProps = TextStyle.parsePairs(pvalue);
                StringBuffer layoutOverall = new StringBuffer(), layoutX = new StringBuffer(),
                    layoutY = new StringBuffer(), layoutZ = new StringBuffer();
                for (int ii2 = 0; ii2 < layoutProps.length; ii2++) {
                    String s = layoutProps[ii2][0] + ":" + layoutProps[ii2][1] + ";";
                    // Chart-wide sections (title, legend, plot area, wall, floor) keep their own
                    // names, e.g. {"legend","right"} gives "legend:right;"; the per-axis pairs
                    // below are renamed to title: or axis: and split by axis, e.g.
                    // {"axis-y","off"} adds "axis:off;" to the y buffer.
                    if (layoutProps[ii2][0].equals("title") || layoutProps[ii2][0].equals("legend") ||
                        layoutProps[ii2][0].equals("plot-area") || layoutProps[ii2][0].equals("chart-wall") ||
                        layoutProps[ii2][0].equals("chart-floor"))
                        layoutOverall.append(s);
                    else if (layoutProps[ii2][0].equals("layout-data-labels-number")) {
                        TraceException.trace();
                        nProps.put(indexProperty(PROP_DATA_LABEL_NUMBER, 0), "label:" + layoutProps[ii2][1] + ";");
                    } else if (layoutProps[ii2][0].equals("data-labels"))
                        nProps.put(indexProperty(PROP_DATA_LABEL_OPTION, 0), "label:" + layoutProps[ii2][1] + ";");
                    else if (layoutProps[ii2][0].equals("title-x"))
                        layoutX.append("title:").append(layoutProps[ii2][1]).append(';');
                    else if (layoutProps[ii2][0].equals("title-y"))
                        layoutY.append("title:").append(layoutProps[ii2][1]).append(';');
                    else if (layoutProps[ii2][0].equals("title-z")) {
                        TraceException.trace();
                        layoutZ.append("title:").append(layoutProps[ii2][1]).append(';');
                    } else if (layoutProps[ii2][0].equals("axis-x"))
                        layoutX.append("axis:").append(layoutProps[ii2][1]).append(';');
                    else if (layoutProps[ii2][0].equals("axis-y"))
                        layoutY.append("axis:").append(layoutProps[ii2][1]).append(';');
                    else if (layoutProps[ii2][0].equals("axis-z")) {
                        TraceException.trace();
                        layoutZ.append("axis:").append(layoutProps[ii2][1]).append(';');
                    }
                }

                // A buffer that stayed empty writes no key, so an absent layout section leaves no
                // empty override; the x, y and z buffers go to axis options index 0, 1 and 2.
                if (layoutOverall.length() > 0)
                    nProps.put(PROP_LAYOUT_OVERRIDE, layoutOverall.toString());
                if (layoutX.length() > 0)
                    nProps.put(indexProperty(PROP_LAYOUT_AXIS_OPTION, 0), layoutX.toString());
                if (layoutY.length() > 0)
                    nProps.put(indexProperty(PROP_LAYOUT_AXIS_OPTION, 1), layoutY.toString());
                if (layoutZ.length() > 0)
                    nProps.put(indexProperty(PROP_LAYOUT_AXIS_OPTION, 2), layoutZ.toString());
            } else if (pname.equals("select"))
                ext = pvalue;
            else if (pname.equals("type")) {
                // A trailing 3D is stripped, so "BAR3D" and "BAR" convert alike.
                if (pvalue.endsWith("3D"))
                    pvalue = pvalue.substring(0, pvalue.length() - 2);
                // A BAR with orientation horizontal becomes the column type; the stored value is
                // lower-cased, so BAR3D horizontal gives "column" for graph 0 and PIE3D gives
                // "pie".
                if (pvalue.equals("BAR") && attributes.containsKey("orientation") &&
                        attributes.get("orientation").equals("horizontal"))
                    pvalue = TYPE_CHART_COLUMN;
                nProps.put(indexProperty(PROP_GRAPH_TYPE, 0), pvalue.toLowerCase());
                // This test sees the upper-case value because toLowerCase above returned a new
                // string; a pie chart also types graph 0's data0 as number.
                if (pvalue.equals("PIE"))
                    nProps.put("graph0-data0-type", "number");
            } else if (pname.equals("schema"))
                nProps.put("style", pvalue);
            else if (pname.equals("data-type")) {
                // CATEGORY sets only data1 to number, XY sets both data0 and data1 to number, DATE
                // sets data0 to date and data1 to number; any other value writes nothing.
                if (pvalue.equals("CATEGORY"))
                    nProps.put("graph0-data1-type", "number");
                else if (pvalue.equals("XY")) {
                    nProps.put("graph0-data0-type", "number");
                    nProps.put("graph0-data1-type", "number");
                } else if (pvalue.equals("DATE")) {
                    nProps.put("graph0-data0-type", "date");
                    nProps.put("graph0-data1-type", "number");
                }
            } else if (pname.equals("date"))
                nProps.put("graph0-data0-date", pvalue.toLowerCase());
            else if (pname.equals("row-title"))
                nProps.put("graph0-series-select", pvalue);
            else if (pname.equals("column-select"))
                nProps.put("graph0-rows-select", pvalue);
            else if (pname.equals("x-value")) {
                nProps.put("graph0-data0-select", pvalue);
                // data0 defaults to number only when nothing has typed it yet and there is no
                // y-value attribute; because type, data-type, x-value and y-value write
                // overlapping keys, the result for those keys depends on the order in which the
                // attribute map is iterated.
                if (!nProps.containsKey("graph0-data0-type") && !attributes.containsKey("y-value"))
                    nProps.put("graph0-data0-type", "number");
            } else if (pname.equals("x-format"))
                nProps.put("graph0-data0-format", pvalue);
            else if (pname.equals("y-value")) {
                nProps.put("graph0-data1-select", pvalue);
                nProps.put("graph0-data1-type", "number");
            } else if (pname.equals("y-format"))
                nProps.put("graph0-data1-format", pvalue);
            else
                nProps.put(pname, pvalue);
        }

        // clean up graph types
        for (int ii = 0; ii < getNumGraphs(); ii++) {
            // Graph types are read from the original map, since the swap comes after this loop; a
            // type such as "scatter:smooth" is written to the new map as "xy:smooth", keeping the
            // text after the 8-char prefix.
            String s1 = indexProperty(PROP_GRAPH_TYPE, ii);
            String type = (String) attributes.get(s1);
            if (type != null && type.startsWith("scatter:"))
                nProps.put(s1, TYPE_CHART_XY + ":" + type.substring(8));
        }
        // done - swap attributes
        attributes = nProps;

        // if the select property, swap to all
        if (ext != null) {
            // Every graph counted by getNumGraphs gets the same select value; if none is counted,
            // the select value is not stored anywhere.
            for (int ii = 0; ii < getNumGraphs(); ii++)
                attributes.put(indexProperty(PROP_GRAPH_SELECT, ii), ext);
        }

        // The flag check runs only after conversion, so a rejected tag still goes through the
        // whole rewrite before the exception.
        if (!inlineValue && !linkedValue)
            throw new TagException(12, toText());
    }

    protected String getModeText() {
        return "graph0-select";
    }

    public String toText() throws TagException {
        return toTagText("<wr:chart", 15, true);
    }

    public String tagNodeName() {
        return "chart";
    }

    public String toDisplay(int spaces) {
        return toDisplay(spaces, "[chart]");
    }

    public Element dup(boolean deep) {
        return new ChartTag(this);
    }

    public int getXmlType() {
        return 15;
    }

    public String toString() {
        return "<wr:chart />";
    }

    /**
     * Key patterns passed to indexProperty; {0} takes the graph or axis index and {1} the data
     * column index, matching literal keys such as graph0-data1-type used in the constructor.
     */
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
    public static final String PROP_GRAPH_SELECT = "graph{0}-select";
    public static final String PROP_GRAPH_SERIES_SELECT = "graph{0}-series-select";
    public static final String PROP_GRAPH_SERIES_FORMAT = "graph{0}-series-format";
    public static final String PROP_GRAPH_ROWS_SELECT = "graph{0}-rows-select";
    public static final String PROP_GRAPH_DATA_SELECT = "graph{0}-data{1}-select";
    public static final String PROP_GRAPH_DATA_TYPE = "graph{0}-data{1}-type";
    public static final String PROP_GRAPH_DATA_FORMAT = "graph{0}-data{1}-format";
    public static final String PROP_GRAPH_DATA_DATE = "graph{0}-data{1}-date";

    /**
     * Chart types.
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
     * Chart sides.
     */
    public static final String CHART_SIDE_LEFT = "left";
    public static final String CHART_SIDE_RIGHT = "right";

    /**
     * Date ranges.
     */
    public static final String   DATE_RANGE_MILLISECOND = "millisecond";
    public static final String   DATE_RANGE_SECOND = "second";
    public static final String   DATE_RANGE_MINUTE = "minute";
    public static final String   DATE_RANGE_HOUR = "hour";
    public static final String   DATE_RANGE_DAY = "day";
    public static final String   DATE_RANGE_WEEK = "week";
    public static final String   DATE_RANGE_MONTH = "month";
    public static final String   DATE_RANGE_QUARTER = "quarter";
    public static final String   DATE_RANGE_YEAR = "year";

    /**
     * Counts consecutive indexed graph types from index 0 and stops at the first gap, e.g. types
     * at index 0 and 2 but not 1 give 1.
     */
    public int getNumGraphs() {
        int ii = 0;
        while (containsAttribute(indexProperty(PROP_GRAPH_TYPE, ii)))
            ii++;
        return ii;
    }
}
