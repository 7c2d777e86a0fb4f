/*
 * Groups a cell grid with an element list and an array of Boolean flags.
 */
package table;

import net.evsavo.document.ElementList;

public class TableContext
{
    public TableCell[][] grid;
    public ElementList query;
    public Boolean[] flags;

    public TableContext(TableCell[][] grid, ElementList query, Boolean[] flags)
    {
        this.grid = grid;
        this.query = query;
        this.flags = flags;
    }
}
