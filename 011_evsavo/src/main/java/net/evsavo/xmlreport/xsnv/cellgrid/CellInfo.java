/*
 * Holds one table cell together with a body of its content, its grid position, and flags recording
 * whether the cell holds a ForEach start or end tag.
 */
package net.evsavo.xmlreport.xsnv.cellgrid;

import net.evsavo.document.ListBody;
import net.evsavo.document.element.table.ElementCell;

/**
 * Contains a cell and its containing body.
 */
public class CellInfo {

    public ElementCell cell;
    public ListBody body;
    public int rowIndex;
    public int columnIndex;
    public boolean containsForEach;
    public boolean containsEndForEach;
    public boolean skipped;
    /**
     * The constructor leaves this false; callers set it afterwards.
     */
    public boolean ignoredColumn;

    public CellInfo(ElementCell cell, ListBody body, int rowIndex, int columnIndex, boolean containsForEach, boolean containsEndForEach) {
        this.cell = cell;
        this.body = body;
        this.rowIndex = rowIndex;
        this.columnIndex = columnIndex;
        this.containsForEach = containsForEach;
        this.containsEndForEach = containsEndForEach;
        this.skipped = false;
    }
}
