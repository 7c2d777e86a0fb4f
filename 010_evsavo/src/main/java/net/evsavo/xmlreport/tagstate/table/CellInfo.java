/*
 * Holds one table cell: the source cell, its copied contents, its row and column, and flags for
 * loop tags, merging and an ignored column.
 */
package net.evsavo.xmlreport.tagstate.table;

import net.evsavo.document.ListBody;
import net.evsavo.document.element.table.ElementCell;

/**
 * A class used to hold all data required for a cell.
 */
public class CellInfo {
    public ElementCell cell;
    public ListBody body;
    public int row, column;
    public boolean hasForEach, hasEndForEach, merged, ignoredColumn;

    public CellInfo(ElementCell cell, ListBody body, int row, int column, boolean hasForEach, boolean hasEndForEach) {
        this.cell = cell;
        this.body = body;
        this.row = row;
        this.column = column;
        this.hasForEach = hasForEach;
        this.hasEndForEach = hasEndForEach;
        // ignoredColumn is left false here and set by callers afterwards.
        merged = false;
    }

}
