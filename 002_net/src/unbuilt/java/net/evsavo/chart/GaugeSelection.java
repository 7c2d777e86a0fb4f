package net.evsavo.chart;

import java.util.ArrayList;
import java.util.Date;

import net.evsavo.datasource.ChartDataImpl;
import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.DataSourceException;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.GaugeTag;

/**
 * The data for a single dial in a gauge tag.
 */
public class GaugeSelection {

    /**
     * The large value; a Date or a Number depending on the data type.
     */
    protected Object large;

    /**
     * The small value in the range.
     */
    protected Object small;

    /**
     * The marker value (if any).
     */
    protected Object marker;

    /**
     * Create an array of selections from a gauge tag. If there is an error, throw an exception.
     *
     * @param tag   the chart tag that initiated this drawing.
     * @param nodes the data nodes to use in processing the tag.
     * @return an array of the selections to use to create a gauge.
     * @throws net.evsavo.env.DataSourceException
     *          if there is a fatal error converting data.
     */
    public static GaugeSelection[] parseSelections(GaugeTag tag, DataSourceNode[] nodes) throws DataSourceException {
        // Null or empty nodes give an empty array, never null. Only the last node is used as the
        // context for every lookup.
        if (nodes == null || nodes.length == 0)
            return new GaugeSelection[0];
        ArrayList gauges = new ArrayList();
        DataSourceNode node = nodes[nodes.length - 1];
        // Dials are indexed from 0 with no upper bound. The first index whose data-type attribute
        // is missing or empty ends the loop, so indices after a gap are never read.
        for (int ind = 0; ; ind++) {
            String type = tag.getAttribute(BaseTag.indexProperty("gauge{0}-data-type", ind));
            if (type == null || type.length() == 0)
                break;
            // The large select is always evaluated; small and marker are evaluated only when their
            // attribute is non-empty.
            String sel = tag.getAttribute(BaseTag.indexProperty("gauge{0}-select-large", ind));
            String min = tag.getAttribute(BaseTag.indexProperty("gauge{0}-select-small", ind));
            String mark = tag.getAttribute(BaseTag.indexProperty("gauge{0}-select-marker", ind));
            // Only the exact type "date" takes the Date path. Every other type, including unknown
            // ones, is treated as numeric.
            if ("date".equals(type)) {
                Date largeDate = null;
                Date smallDate = null;
                Date markDate = null;
                Object largeO = ChartDataImpl.convertSelect(node, tag.getDatasource(), sel, nodes, type);
                // A null result stays null. A result that is not a Date becomes the epoch, new
                // Date(0), instead of failing.
                if (largeO != null) {
                    if (largeO instanceof Date)
                        largeDate = (Date) largeO;
                    else
                        largeDate = new Date(0);
                }
                if (min != null && min.length() > 0) {
                    // largeO is reused for the small and marker lookups; each result is copied out
                    // before the next lookup.
                    largeO = ChartDataImpl.convertSelect(node, tag.getDatasource(), min, nodes, type);
                    if (largeO != null) {
                        if (largeO instanceof Date)
                            smallDate = (Date) largeO;
                        else
                            smallDate = new Date(0);
                    }
                }
                if (mark != null && mark.length() > 0) {
                    largeO = ChartDataImpl.convertSelect(node, tag.getDatasource(), mark, nodes, type);
                    if (largeO != null) {
                        if (largeO instanceof Date)
                            markDate = (Date) largeO;
                        else
                            markDate = new Date(0);
                    }
                }
                gauges.add(new GaugeSelection(largeDate, smallDate, markDate));
            }
            else {
                Number largeNum = null;
                Number smallNum = null;
                Number markNum = null;
                Object largeO = ChartDataImpl.convertSelect(node, tag.getDatasource(), sel, nodes, type);
                if (largeO != null) {
                    // A result that is not a Number becomes NaN, so the dial still gets a value;
                    // null still means no value.
                    if (largeO instanceof Number)
                        largeNum = (Number) largeO;
                    else
                        largeNum = new Double(Double.NaN);
                }
                if (min != null && min.length() > 0) {
                    largeO = ChartDataImpl.convertSelect(node, tag.getDatasource(), min, nodes, type);
                    if (largeO != null) {
                        if (largeO instanceof Number)
                            smallNum = (Number) largeO;
                        else
                            smallNum = new Double(Double.NaN);
                    }
                }
                if (mark != null && mark.length() > 0) {
                    largeO = ChartDataImpl.convertSelect(node, tag.getDatasource(), mark, nodes, type);
                    if (largeO != null) {
                        if (largeO instanceof Number)
                            markNum = (Number) largeO;
                        else
                            markNum = new Double(Double.NaN);
                    }
                }
                gauges.add(new GaugeSelection(largeNum, smallNum, markNum));
            }
        }
        // Array order matches dial index, starting at 0.
        return (GaugeSelection[]) gauges.toArray(new GaugeSelection[gauges.size()]);
    }

    /**
     * Create the selections for this dial.
     *
     * @param large  the large number in the dial.
     * @param small  the smallest number in the dial. Can be null.
     * @param marker the marker number in the dial. Can be null.
     */
    public GaugeSelection(Number large, Number small, Number marker) {
        // The fields are typed Object, so one class holds either a numeric dial or a date dial.
        this.large = large;
        this.small = small;
        this.marker = marker;
    }

    /**
     * Create the selections for this dial.
     *
     * @param large  the large date in the dial.
     * @param small  the smallest date in the dial. Can be null.
     * @param marker the marker date in the dial. Can be null.
     */
    public GaugeSelection(Date large, Date small, Date marker) {
        this.large = large;
        this.small = small;
        this.marker = marker;
    }

    /**
     * The large number in the dial.
     *
     * @return the large (largest) number in the dial.
     */
    public Number getLarge() {
        // Valid only for numeric dials. On a date dial the field holds a Date and this cast throws
        // ClassCastException; getSmall and getMarker behave the same way.
        return (Number) large;
    }

    /**
     * The smallest number in the dial. Can be null.
     *
     * @return the small (smallest) number in the dial.
     */
    public Number getSmall() {
        return (Number) small;
    }

    /**
     * The marker number in the dial. Can be null.
     *
     * @return the marker number in the dial.
     */
    public Number getMarker() {
        return (Number) marker;
    }
}
