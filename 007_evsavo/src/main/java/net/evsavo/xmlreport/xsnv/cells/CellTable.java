package net.evsavo.xmlreport.xsnv.cells;

import net.evsavo.document.ListWrapper;

/**
 * This class represents the state of the cell table after all the cells have been scanned
 * for tags and before the cells are processed.
 */
public class CellTable
{
    /**
     * create a cell table state.
     *
     * @param cellData   the 2d Jagged array of cells
     * @param tagPairs The pairs of for-each, end-for-each positions in the table.
     * @param ignoredRows list of ignored rows.
     */
    public CellTable (CellInfo[][] cellData, ListWrapper tagPairs, Boolean[] ignoredRows)
    {
        // The arrays and the list are stored as given, not copied. Changes made through this
        // object are seen by every other holder of them.
        cells = cellData;
        this.tagPairs = tagPairs;
        this.ignoredRows = ignoredRows;
    }

    /**
     * the 2d Jagged array of cells
     */
    public CellInfo[][] cells;

    /**
     * The pairs of for-each, end-for-each tag positions in the table.
     */
    public ListWrapper tagPairs;

    /**
     * the list of ignored rows.
     */
    public Boolean[] ignoredRows;
}
