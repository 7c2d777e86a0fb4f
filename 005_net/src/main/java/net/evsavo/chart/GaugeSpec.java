/*
 * Holds one gauge's optional label and its parsed values, both computed once in the constructor
 * from a gauge tag and its data nodes.
 */
package net.evsavo.chart;

import net.evsavo.datasource.ChartDataImpl;
import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.DataSourceException;
import net.evsavo.tags.GaugeTag;

public class
GaugeSpec
{
  protected GaugeValue[] values;
    protected String label;
    protected net.evsavo.env.ColorDecoder colorDecoder = null;

	public
	GaugeSpec (GaugeTag tag, DataSourceNode[] nodes)
	throws DataSourceException
	{	  
        label = null;
        String selectPath = tag.getAttribute("gauge-label");
        if ((selectPath != null) && (selectPath.length() > 0))
        {
        	// The label path is evaluated against the last node with an empty type string, and a
        	// null result leaves the label null.
        	Object o = ChartDataImpl.convertSelect (nodes[nodes.length - 1], tag.getDatasource(), selectPath, nodes, "");
            if (o != null)
                label = o.toString ();
        }

        values = GaugeValue.parseValues(tag, nodes);
	}
	
	public GaugeValue[]
	getValues ()
	{
		return values;
	}
	
    /* The label for the graph or null. */
    public String getLabel() {return label;}

}
