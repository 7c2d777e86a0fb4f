/*
 * Bundles a cell-grid iterator, a document iterator and a destination row and column into one
 * mutable object that is passed around as a unit.
 */
package net.evsavo.xmlreport.xsnv.cellgrid;

import net.evsavo.document.DocIterator;

public class CellWriteState {
    public CellIteratorBase dataIterator;
    public DocIterator docIterator;
    public int destRow;
    public int destColumn;

    public CellWriteState(CellIteratorBase dataIterator, DocIterator docIterator, int destRow, int destColumn) {
        this.dataIterator = dataIterator;
        this.docIterator = docIterator;
        this.destRow = destRow;
        this.destColumn = destColumn;
    }
}
