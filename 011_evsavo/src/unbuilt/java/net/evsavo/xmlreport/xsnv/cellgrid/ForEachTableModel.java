package net.evsavo.xmlreport.xsnv.cellgrid;

import java.util.ArrayList;
import java.util.List;

import net.evsavo.document.DocBody;
import net.evsavo.document.DocIterator;
import net.evsavo.document.ListBody;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.tags.EndForEachTag;
import net.evsavo.tags.ForEachTag;
import net.evsavo.util.Pair;

/**
 * Model for representing ForEach behaviors contained in an {@link ElementTable}. Note that this class is read-only.
 * Changes to the iterated table should not be made through the model.
 */
public class ForEachTableModel {


    public CellInfo[][] cells;
    public List<Pair<TagPosition, TagPosition>> endPairs;
    /**
     * One entry per table row, true when an end tag asks for that row to be removed.
     */
    private final boolean[] rowDeleted;

    /**
     * Creates a new model for the specified table
     *
     * @param table The table to create the model from.
     */
    public ForEachTableModel(ElementTable table) {
        int numRows = table.getRowCount();
        // Jagged: each row gets its own length from its cell count.
        cells = new CellInfo[numRows][];
        endPairs = new ArrayList<Pair<TagPosition, TagPosition>>();
        rowDeleted = new boolean[numRows];

        // Open start tags in scan order. Shared across all cells, so a ForEach can close in a
        // later cell or row.
        List<TagPosition> startTagPositions = new ArrayList<TagPosition>();

        for (int rowOn = 0; rowOn < numRows; rowOn++) {
            ElementRow row = table.getRow(rowOn);

            int numCells = row.getCellCount();
            cells[rowOn] = new CellInfo[numCells];
            rowDeleted[rowOn] = false;

            for (int colOn = 0; colOn < numCells; colOn++) {
                ElementCell cell = row.getCell(colOn);
                DocBody bodyOn = new DocBody(new ListBody());
                boolean containsForEach = false;
                boolean containsEndForEach = false;
                boolean ignoredColumn = false;

                DocIterator it = new DocIterator(cell.getBody());

                while (it.hasNext()) {
                    // Elements are duplicated into the model; the table itself is never modified
                    // here.
                    Element elem = it.nextElement().duplicate(1, 0);
                    if (elem instanceof ForEachTag) {
                        startTagPositions.add(new TagPosition(rowOn, colOn, (ForEachTag) elem));
                        containsForEach = true;
                    } else if (elem instanceof EndForEachTag) {
                        EndForEachTag endTag = (EndForEachTag) elem;
                        containsEndForEach = true;

                        // Pairing happens when an end tag is met, so its start must come earlier
                        // in row-major scan order.
                        Pair<TagPosition, TagPosition> pair = matchEndTag(startTagPositions, new TagPosition(rowOn, colOn, endTag));
                        if (pair.first == null) {
                            bodyOn.add(elem);
                            continue;
                        }
                        endPairs.add(pair);

                        ForEachTag startTag = (ForEachTag) pair.first.tag;
                        boolean differentRows = rowOn != pair.first.row;
                        // Only a ForEach that spans rows, or one that is not column order, deletes
                        // this row. A column-order one closing in its own row drops the column
                        // instead.
                        rowDeleted[rowOn] |= endTag.isDeleteRow() && (differentRows || !startTag.isColumnOrder());
                        // Marks only this cell, the one holding the end tag, as belonging to an
                        // ignored column.
                        ignoredColumn = startTag.isColumnOrder() && endTag.isDeleteRow();
                    }
                    bodyOn.add(elem);
                }
                cells[rowOn][colOn] = new CellInfo(cell, bodyOn.getListBody(), rowOn, colOn, containsForEach, containsEndForEach);
                cells[rowOn][colOn].ignoredColumn = ignoredColumn;
            }
        }
    }

    /**
     * Returns a boolean that signifies if the specified row index should be deleted or not.
     *
     * @param rowIndex The row to check.
     * @return True if the row should be deleted, false otherwise.
     */
    public boolean isRowDeleted(int rowIndex) {
        return rowDeleted[rowIndex];
    }

    /**
     * Returns a boolean for whether a cell should be ignored or not.
     *
     * @param rowIndex  The row of the cell to check.
     * @param cellIndex The index of the cell to check
     * @return True if the cell should be ignored, false otherwise.
     */
    public boolean isCellIgnored(int rowIndex, int cellIndex) {
        return cells[rowIndex][cellIndex].ignoredColumn;
    }

    /**
     * Determines if a cell should be skipped when copying and populating a model.
     *
     * @param rowIndex  The row of the cell to check.
     * @param cellIndex The index of the cell to check
     * @return True if the cell should be skipped, false otherwise.
     */
    public boolean isCellSkipped(int rowIndex, int cellIndex) {
        // A cell is skipped if its row is deleted or its column is ignored.
        return isRowDeleted(rowIndex) || isCellIgnored(rowIndex, cellIndex);
    }

    /**
     * Matches an end tag to a start tag and removes the start tag from the list of start tags.
     *
     * @param startList The list of start tag positions to search
     * @param end       The tag to find a match for.
     * @return A pair consisting of the found start tag and end tag.
     */
    private Pair<TagPosition, TagPosition> matchEndTag(List<TagPosition> startList, TagPosition end) {
        return new Pair<TagPosition, TagPosition>(findStartTag(startList, end), end);
    }

    /**
     * Returns the ForEach start tag position that matches the specified end tag: by column for block
     * tags, by level otherwise. Also removes the found tag from the provided list
     *
     * @param startList The list of start tags to check for a match.
     * @param end       The end tag to get a match for.
     * @return The correct matching For Each start tag, or null if none matches
     */
    private TagPosition findStartTag(List<TagPosition> startList, net.evsavo.xmlreport.xsnv.cellgrid.TagPosition end) {
        TagPosition start = null;

        // Searches from the most recent start backwards, so nested tags match innermost first.
        // Block tags match the first start at or left of the end's column; others need an equal
        // level.
        for (int i = startList.size() - 1; i >= 0; i--) {
            start = startList.get(i);
            ForEachTag startTag = (ForEachTag) start.tag;
            if ((startTag.isBlock() && (end.column >= start.column)) ||
                    (!startTag.isBlock() && (startTag.getLevel() == end.tag.getLevel()))) {
                break;
            } else {
                start = null;
            }
        }

        // When nothing matches, the list is left unchanged and null is returned.
        if (start != null) {
            startList.remove(start);
        }

        return start;
    }
}
