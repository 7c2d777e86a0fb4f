package app.format;

import org.apache.poi.ss.util.CellRangeAddress;

import app.attribute.AttributeHolder;

/**
 * Encapsulates a POI represented region (a CellRangeAddress).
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
        // POI's CellRangeAddress (which replaced its Region) takes the rows first, then the
        // columns; the bounds are stored unchecked.
        setValue(new CellRangeAddress(firstRow, lastRow, firstCol, lastColumn));
    }
}
