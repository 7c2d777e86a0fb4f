/*
 * Plain holder whose constructor stores the given references as they are; all three fields are
 * public, so callers may swap any of them later.
 */
package net.evsavo.xmlreport.xsnv.grid;

import table.TableCell;
import net.evsavo.document.ListWrapper;

/**
 * Holds a grid of cells, a list and an array of flags.
 */
public class GridData {
    public TableCell[][] grid;
    public ListWrapper list;
    public Boolean[] flags;

    public GridData(TableCell[][] grid, ListWrapper list, Boolean[] flags) {
        this.grid = grid;
        this.list = list;
        this.flags = flags;
    }
}
