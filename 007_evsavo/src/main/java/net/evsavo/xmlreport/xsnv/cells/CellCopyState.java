package net.evsavo.xmlreport.xsnv.cells;

import net.evsavo.document.DocIterator;

/**
 * This class holds information used when copying the contents of foreach blocks from one cell to another.
 */
public class CellCopyState
{
    /**
     * creates a copy state
     * @param endForEachCellDataIterator the cells that are being copied to
     * @param cellDocIterator the document iterator for the current cell
     * @param destRow dest row
     * @param destColumn dest col
     */
    public CellCopyState (CellIterator endForEachCellDataIterator, DocIterator cellDocIterator, int destRow, int destColumn)
    {
        // The iterator is kept by reference, so advancing it here also moves the caller's
        // iterator. Pass copy() to get an independent position.
        endForEachCells = endForEachCellDataIterator;
        docIterator = cellDocIterator;
        this.destRow = destRow;
        this.destColumn = destColumn;
    }

    /**
     * the cells that are being copied to.
     */
    public CellIterator endForEachCells;

    /**
     * the doc iterator for the current cell.
     */
    public DocIterator docIterator;

    /**
     * destination row
     */
    public int destRow;

    /**
     * destination col.
     */
    public int destColumn;
}
