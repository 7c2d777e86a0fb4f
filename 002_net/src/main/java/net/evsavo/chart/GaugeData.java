package net.evsavo.chart;

import java.awt.Color;

import net.evsavo.datasource.ChartDataImpl;
import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.DataSourceException;
import net.evsavo.tags.GaugeTag;

/**
 * The raw data that is used to create a gauge.
 */
public class GaugeData {

    /**
     * The data for this gauge.
     */
    protected GaugeSelection[] selections;

    /**
     * The label to use for this gauge, if any (set with the gauge-label attribute).
     */
    protected String label = null;

    /**
     * The color of this gauge; null if not set.
     */
    protected Color color = null;

    /**
     * Create the gauge data from the tag.
     *
     * @param tag   the chart tag that initiated this drawing.
     * @param nodes the data nodes to use in processing the tag.
     * @throws net.evsavo.env.DataSourceException
     *          if there is a fatal error converting data.
     */
    public GaugeData(GaugeTag tag, DataSourceNode[] nodes) throws DataSourceException {
        String select = tag.getAttribute("gauge-label");
        // A missing or empty gauge-label means no label, and the lookup below is skipped.
        if (select == null || select.length() <= 0)
            label = null;
        else {
            // The label is resolved against the last, innermost node, so nodes must hold at least
            // one entry here. A null result also means no label.
            Object lbl = ChartDataImpl.convertSelect(nodes[nodes.length - 1], tag.getDatasource(), select, nodes, "");
            if (lbl == null)
                label = null;
            else
                label = lbl.toString();
        }
        // buildRanges always returns an array, so selections is never null once this returns.
        selections = GaugeSelection.buildRanges(tag, nodes);
    }

    /**
     * The data for this gauge.
     */
    public GaugeSelection[] getSelections() {
        return selections;
    }

    /**
     * The label to use for this gauge, if any. If null, use no label.
     */
    public String getLabel() {
        return label;
    }
}
