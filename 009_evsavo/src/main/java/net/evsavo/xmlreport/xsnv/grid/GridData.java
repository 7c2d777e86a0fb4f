package net.evsavo.xmlreport.xsnv.grid;

import net.evsavo.document.ListWrapper;

/**
 * Holds a grid of cells, a list and an array of flags.
 */
public class GridData {
    public Cell2[][] grid;
    public ListWrapper list;
    public Boolean[] flags;

    public GridData(Cell2[][] grid, ListWrapper list, Boolean[] flags) {
        this.grid = grid;
        this.list = list;
        this.flags = flags;
    }
}
