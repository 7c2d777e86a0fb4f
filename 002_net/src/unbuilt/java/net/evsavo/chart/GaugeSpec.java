package net.evsavo.chart;

import java.awt.Color;

import net.evsavo.datasource.ChartDataImpl;
import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.DataSourceException;
import net.evsavo.tags.GaugeTag;

/**
 * Gauge data resolved from a GaugeTag: an optional label and one selection per gauge index.
 */
public class GaugeSpec
{
       /**
     * Data to determine how the gauge looks
     */
    protected GaugeSelection selects[];

    /**
     * Label to put on the gauge itself. If null, none is used.
     */
    protected String label = null;

    /**
     * Default color, or null.
     */
    protected Color color = null;


     /**
     * Constructor that assigns the gauge and read in the lables.
     *
     * @param tag      the gauge to plot.
     * @param nodes    Array of nodes to the current element.
     * @throws DataSourceException failed to find or read a selection
     */
    public GaugeSpec(GaugeTag tag, DataSourceNode nodes[]) throws DataSourceException {
        String lbl = tag.getAttribute("gauge-label");
        if ((lbl != null) && (lbl.length() > 0)) {
            // The label select is evaluated against the last node, so nodes must not be empty
            // here. A null result leaves the label null.
            Object o = ChartDataImpl.convertSelect(nodes[nodes.length - 1], tag.getDatasource(), lbl, nodes, "");
            if (o != null)
                this.label = o.toString();
        }

        // This gives an empty array, not null, when nodes is null or empty.
        selects = GaugeSelection.readSelections(tag, nodes);
    }
    /**
     * The selections made for this GaugeSpec.
     * @return the selections made for this GaugeSpec
     */
    public net.evsavo.chart.GaugeSelection [] getSelects() {
        return selects;
    }
    /**
     * The label associated with this condition.
     * @return the label associated with this condition, or null if not
     * specified.
     */
    public String getLabel() {
        return label;
    }

}
