/*
 * Builds gauge readings from a tag's numbered attribute groups. Each index supplies a data type
 * and up to three select paths, and each path is converted against the last data node through
 * ChartDataImpl.convertSelect. A "date" type yields a Date triple; any other type yields a Number
 * triple.
 */
package net.evsavo.chart;

import java.util.ArrayList;
import java.util.Date;

import net.evsavo.datasource.ChartDataImpl;
import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.DataSourceException;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.GaugeTag;

public class
GaugeValue
{
  protected Object low;
  protected Object high;
  protected Object marker;

	/**
	 * Parse the low, high, and marker values of a gauge return in an array. We will stop at the first one missing.
	 * 
	 * @return The parsed values, empty if there are no nodes.
	 * @throws DataSourceException
	 */
	public static GaugeValue[]
	parseValues(GaugeTag tag, DataSourceNode[] nodes)
	        throws DataSourceException
	{
		// With no nodes there is nothing to select against, so no attributes are read.
		if ((nodes == null) || (nodes.length == 0))
			return new GaugeValue[0];
		
		ArrayList lst = new ArrayList ();
		
		int ind = 0;
        // Every select in every group is evaluated against this last node.
        DataSourceNode node = nodes[nodes.length - 1];
		// The indexes run 0, 1, 2 and so on until the data-type attribute for an index is null or
		// empty; with types at 0, 1 and 3, only two values result and index 3 is never read.
		while (true)
		{
			String dfltStr = tag.getAttribute(BaseTag.indexProperty ("gauge{0}-data-type", ind));
			if ((dfltStr == null) || (dfltStr.length() == 0))
				break;
			
			String largeSelect = tag.getAttribute(BaseTag.indexProperty ("gauge{0}-select-large", ind));
			String smallSelect = tag.getAttribute(BaseTag.indexProperty ("gauge{0}-select-small", ind));
			String markerSelect = tag.getAttribute(BaseTag.indexProperty ("gauge{0}-select-marker", ind));

			// The match is case-sensitive, so "Date" falls to the numeric branch.
			if (dfltStr.equals ("date"))
			{
				Date low = null;
				Date high = null;
				Date marker = null;
				// The large select is converted even when it is absent, unlike the small and
				// marker selects. A non-Date result becomes the epoch date, and a null result
				// leaves the field null.
				Object o = ChartDataImpl.convertSelect(node, tag.getDatasource(), largeSelect, nodes, dfltStr);
				if (o != null)
				{
					if (o instanceof Date)
						low = (Date) o;
					else
						// in case that fails
						low = new Date (0);
				}

				// The small select fills the high field.
				if ((smallSelect != null) && (smallSelect.length () > 0))
					{
						o = ChartDataImpl.convertSelect(node, tag.getDatasource(), smallSelect, nodes, dfltStr);
						if (o != null)
						{
							if (o instanceof Date)
								high = (Date) o;
							else
								// in case that fails
								high = new Date (0);
						}					
					}

				if ((markerSelect != null) && (markerSelect.length () > 0))
				{
					o = ChartDataImpl.convertSelect(node, tag.getDatasource(), markerSelect, nodes, dfltStr);
					if (o != null)
					{
						if (o instanceof Date)
							marker = (Date) o;
						else
							// in case that fails
							marker = new Date (0);
                    }
				}
				lst.add(new GaugeValue(low, high, marker));
			}
			else
			{
				// In this branch a non-numeric result becomes NaN instead of the epoch date.
				Number low = null;
				Number high = null;
				Number marker = null;
				Object o = ChartDataImpl.convertSelect(node, tag.getDatasource(), largeSelect, nodes, dfltStr);
				if (o != null)
				{
					if (o instanceof Number)
						low = (Number) o;
					else
					{
						// in case that fails
						low = new Double (Double.NaN);
					}
				}

				if ((smallSelect != null) && (smallSelect.length () > 0))
					{
						o = ChartDataImpl.convertSelect(node, tag.getDatasource(), smallSelect, nodes, dfltStr);
						if (o != null)
						{
							if (o instanceof Number)
								high = (Number) o;
							else
							{
								// in case that fails
								high = new Double (Double.NaN);
							}
						}					
					}

				if ((markerSelect != null) && (markerSelect.length () > 0))
				{
					o = ChartDataImpl.convertSelect(node, tag.getDatasource(), markerSelect, nodes, dfltStr);
					if (o != null)
					{
						if (o instanceof Number)
							marker = (Number) o;
                        else
                        {
                            // in case that fails
                            marker = new Double (Double.NaN);
                        }
                    }
				}
				lst.add(new GaugeValue(low, high, marker));
			}
			ind++;
		}
		// The values keep index order, so element 0 comes from group 0.
		return (GaugeValue[]) lst.toArray(new GaugeValue[lst.size ()]);
	}

	public GaugeValue (Number low, Number high, Number marker)
	{
		this.low = low;
		this.high = high;
		this.marker = marker;
	}

  public GaugeValue (Date low, Date high, Date marker)
  {
      this.low = low;
      this.high = high;
      this.marker = marker;
  }

  /**
   * These getters cast to Number, so a value built with Dates throws ClassCastException when read
   * through them.
   */
  public Number
	getLow ()
	{
		return (Number) low;
	}
	
	public Number
	getHigh ()
	{
		return (Number) high;
	}
	
	public Number
	getMarker ()
	{
		return (Number) marker;
	}
}
