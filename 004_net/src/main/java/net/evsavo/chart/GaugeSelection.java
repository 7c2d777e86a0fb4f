/*
 * Builds the list of value ranges for a gauge dial by reading numbered gauge attributes from a
 * GaugeTag and evaluating them against the data nodes. buildRanges walks the indexes 0, 1, 2 and
 * so on. For each index it evaluates the large, small and marker selects through
 * ChartDataImpl.convertSelect against the last node, keeping Date or Number results according to
 * that index's data type. Each index becomes one GaugeSelection, and the returned array keeps
 * index order.
 */
package net.evsavo.chart;

import java.util.ArrayList;
import java.util.Date;

import net.evsavo.datasource.ChartDataImpl;
import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.DataSourceException;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.GaugeTag;

/**
 * Utility class to build a range (eg 10-30, .8-1.2) for a range that the gauge could be in.
 *
 */
public class GaugeSelection
{
    /**
     * The value selected by gauge{n}-select-large.
     */
    protected Object large;
    /**
     * The value selected by gauge{n}-select-small. Null if not set.
     */
    protected Object small;
    /**
     * The value selected by gauge{n}-select-marker. Null if not set.
     */
    protected Object marker;

    /**
     * Make a gauge map from a gauge tag.
     *
     * @param tag  The gauge tag we are defining ranges for.
     * @param nodes The nodes to get values from.
     * @return The list of GaugeSelection (ranges) that make up this dial.
     */
    public static GaugeSelection[] buildRanges(GaugeTag tag, DataSourceNode[] nodes) throws DataSourceException
    {
        // Indexes must be contiguous: the loop stops at the first index whose data-type attribute
        // is missing or empty, so gauge2 is never read if gauge1 has no data type.
        int ndx = 0;
        ArrayList arr = new ArrayList();
        // Every select is evaluated against the last node, so nodes must hold at least one entry
        // or this throws ArrayIndexOutOfBoundsException.
        DataSourceNode fnode = nodes[nodes.length - 1];

        while (true)
        {
            String dataType = tag.getAttribute(BaseTag.indexProperty("gauge{0}-data-type", ndx));
            if (dataType == null || dataType.length() == 0)
                break;

            // Small and marker are optional and are only evaluated below when non-empty; large is
            // always passed to convertSelect, even when its attribute is absent.
            String selectLarge = tag.getAttribute(BaseTag.indexProperty("gauge{0}-select-large", ndx));
            String selectSmall = tag.getAttribute(BaseTag.indexProperty("gauge{0}-select-small", ndx));
            String selectMarker = tag.getAttribute(BaseTag.indexProperty("gauge{0}-select-marker", ndx));

            // Only the exact string date takes the Date branch; every other data type, whatever
            // its text, is handled as numeric.
            if (dataType.equals("date"))
            {
                Date large = null;
                Date small = null;
                Date marker = null;
                Object selectVal = ChartDataImpl.convertSelect(fnode, tag.getDatasource(), selectLarge, nodes, dataType);
                if (selectVal != null)
                {
                    // A non-null result that is not a Date is kept as the epoch date, while a null
                    // result leaves the value null.
                    if (selectVal instanceof Date)
                        large = (Date) selectVal;
                    else
                        large = new Date(0);
                }

                if (selectSmall != null && selectSmall.length() > 0)
                {
                    selectVal = ChartDataImpl.convertSelect(fnode, tag.getDatasource(), selectSmall, nodes,
                        dataType);
                    if (selectVal != null)
                    {
                        if (selectVal instanceof Date)
                            small = (Date) selectVal;
                        else
                            small = new Date(0);
                    }
                }

                if (selectMarker != null && selectMarker.length() > 0)
                {
                    selectVal = ChartDataImpl.convertSelect(fnode, tag.getDatasource(), selectMarker, nodes,
                        dataType);
                    if (selectVal != null)
                    {
                        if (selectVal instanceof Date)
                            marker = (Date) selectVal;
                        else
                            marker = new Date(0);
                    }
                }

                arr.add(new GaugeSelection(large, small, marker));
            }
            else
            {
                Number large = null;
                Number small = null;
                Number marker = null;
                Object selectVal = ChartDataImpl.convertSelect(fnode, tag.getDatasource(), selectLarge, nodes, dataType);
                if (selectVal != null)
                {
                    // A non-null result that is not a Number becomes NaN rather than failing, so a
                    // select of the wrong kind still yields a range entry.
                    if (selectVal instanceof Number)
                        large = (Number) selectVal;
                    else
                        large = new Double(Double.NaN);
                }

                if (selectSmall != null && selectSmall.length() > 0)
                {
                    selectVal = ChartDataImpl.convertSelect(fnode, tag.getDatasource(), selectSmall, nodes,
                        dataType);
                    if (selectVal != null)
                    {
                        if (selectVal instanceof Number)
                            small = (Number) selectVal;
                        else
                            small = new Double(Double.NaN);
                    }
                }

                if (selectMarker != null && selectMarker.length() > 0)
                {
                    selectVal = ChartDataImpl.convertSelect(fnode, tag.getDatasource(), selectMarker, nodes,
                        dataType);
                    if (selectVal != null)
                    {
                        if (selectVal instanceof Number)
                            marker = (Number) selectVal;
                        else
                            marker = new Double(Double.NaN);
                    }
                }

                arr.add(new GaugeSelection(large, small, marker));
            }
            ndx++;
        }

        // Returns an empty array, not null, when gauge0 has no data type.
        return (GaugeSelection[]) arr.toArray(new GaugeSelection[arr.size()]);
    }


    /**
     * The two constructors keep all three values of one kind, Number or Date, even though the
     * fields are typed Object.
     */
    public GaugeSelection(Number large, Number small, Number marker)
    {
        this.large = large;
        this.small = small;
        this.marker = marker;
    }

    public GaugeSelection(Date large, Date small, Date marker)
    {
        this.large = large;
        this.small = small;
        this.marker = marker;
    }
}
