/*
 * Holds a POI CellRangeAddress; the constructor reorders its arguments so rows come first, then
 * columns.
 */
package hssf;

import base.TypedHolder;
import org.apache.poi.ss.util.CellRangeAddress;

public class RegionHolder extends TypedHolder
{
    public RegionHolder(int row1, short col1, int row2, short col2)
    {
        super();

        setValue(new CellRangeAddress(row1, row2, col1, col2));
    }
}
