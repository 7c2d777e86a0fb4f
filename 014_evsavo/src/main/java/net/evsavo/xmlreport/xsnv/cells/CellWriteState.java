/*
 * Mutable holder tying a cell range iterator to a document iterator and a destination row and
 * column; the constructor only stores the four values it is given.
 */
package net.evsavo.xmlreport.xsnv.cells;

import net.evsavo.document.DocIterator;

public class CellWriteState
{
    public CellWriteState(CellRangeIterator endForEachCellDataIterator, DocIterator cellDocIterator, int destRow, int destColumn)
    {
        rangeIterator = endForEachCellDataIterator;
        this.cellDocIterator = cellDocIterator;
        this.destRow = destRow;
        this.destColumn = destColumn;
    }

    public CellRangeIterator rangeIterator;
    public DocIterator cellDocIterator;
    public int destRow;
    public int destColumn;
}
