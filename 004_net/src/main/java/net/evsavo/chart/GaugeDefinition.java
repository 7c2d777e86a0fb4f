package net.evsavo.chart;

import java.awt.Color;

import net.evsavo.datasource.ChartDataImpl;
import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.DataSourceException;
import net.evsavo.tags.GaugeTag;

/**
 * Utility class to build and keep a gauge dial's information.
 *
 */
public class GaugeDefinition
{
    /**
     * The list of selection ranges for the gauge (empty if none).
     */
    protected GaugeSelection[] ranges;

    /**
     * The evaluated gauge-label, or null if not present.
     */
    protected String label;

    /**
     * The color of the dial.
     */
    protected Color color = null;


    /**
     * Build the gauge definition from the gauge tag's label and ranges.<br/>
     *
     * @param tag  The gauge tag to build a gauge from.
     * @param nodes The current node list; the last node is the one selects are evaluated against.
     */
    public GaugeDefinition(GaugeTag tag, DataSourceNode[] nodes) throws DataSourceException
    {
        // An absent or empty gauge-label, or a select that gives null, leaves the label null.
        label = null;
        String exp = tag.getAttribute("gauge-label");
        if (exp != null && exp.length() > 0)
        {
            // The label select runs against the last node with an empty data type, so nodes must
            // not be empty.
            Object val = ChartDataImpl.convertSelect(nodes[nodes.length - 1], tag.getDatasource(), exp, nodes, "");
            if (val != null)
                label = val.toString();
        }

        // This gives an empty array, not null, when gauge0-data-type is absent.
        ranges = GaugeSelection.buildRanges(tag, nodes);
    }
}
