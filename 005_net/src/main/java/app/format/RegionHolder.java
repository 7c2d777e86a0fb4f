package app.format;

import org.apache.poi.hssf.util.Region;

import app.attribute.AttributeHolder;

/**
 * Encapsulates a POI represented region.
 */
public class RegionHolder
    extends AttributeHolder
{
    /**
     * Creates a region holder.
     *
     * @param firstRow   The region's first row.
     * @param firstCol   The region's first column.
     * @param lastRow    The region's last row.
     * @param lastColumn The region's last column.
     */
    public RegionHolder(int firstRow, short firstCol, int lastRow, short lastColumn)
    {
        // Rows are ints and columns shorts, as the POI Region constructor takes them; the bounds
        // are stored unchecked.
        setValue(new Region(firstRow, firstCol, lastRow, lastColumn));
    }
}
