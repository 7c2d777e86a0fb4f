/*
 * Builds a working copy of a table: each cell's elements are duplicated, forEach and endForEach
 * tags outside nested tables are collected, and each end tag is paired with an earlier start. Open
 * starts are shared across the whole table in reading order, so a loop can begin in one cell or
 * row and end in a later one. Each pair's delete-row setting marks rows deleted or cells ignored,
 * which the query methods report.
 */
package net.evsavo.xmlreport.tagstate.table;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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
 * A class used to hold all the cell data for a table: a copy of each cell's contents, the matching
 * forEach/endForEach tag pairs, and which rows and cells are deleted or ignored.
 */
public class TableData {
    /**
     * Indexed [row][column]; each row array is sized to that row's own cell count, so rows may
     * differ in length.
     */
    public CellInfo cells[][];
    /**
     * Each entry pairs a forEach position with the endForEach that closed it, in the order the end
     * tags were met.
     */
    public List<Pair<CellPosition, CellPosition>> loopPairs;
    private final boolean deletedRows[];
    /**
     * Maps the reference id of an original cell whose o() is true to its duplicate; shared across
     * all cells of the table.
     */
    private Map<Integer, ElementCell> mergedCells = new HashMap<Integer, ElementCell>();


    public TableData(ElementTable table) {
        int numRows = table.N();
        cells = new CellInfo[numRows][];
        loopPairs = new ArrayList<Pair<CellPosition, CellPosition>>();
        deletedRows = new boolean[numRows];
        // Open forEach starts, kept across every cell and row so a loop may close in a later cell;
        // starts never matched are just left here.
        List<CellPosition> startTagPositions = new ArrayList<CellPosition>();
        for (int rowOn = 0; rowOn < numRows; rowOn++) {
            ElementRow row = table.e(rowOn);
            int numCells = row.s();
            cells[rowOn] = new CellInfo[numCells];
            deletedRows[rowOn] = false;
            for (int colOn = 0; colOn < numCells; colOn++) {
                ElementCell cell = row.c(colOn);
                DocBody bodyOn = new DocBody(new ListBody());
                boolean containsForEach = false, containsEndForEach = false, ignoredColumn = false;
                // Counts nested-table nesting so loop tags inside an inner table are copied but
                // not paired here.
                int tableDepth = 0;
                DocIterator it = new DocIterator(cell.H());
                while (it.hasNext()) {
                    Element oldElem = it.c();

                    boolean firstMerged = false;
                    if (oldElem instanceof ElementCell)
                        firstMerged = ((ElementCell)oldElem).o();
                    Element elem = oldElem.duplicate(1, 0 /*objectDepth*/);
                    if (firstMerged)
                        mergedCells.put(oldElem.getReferenceId(), (ElementCell)elem);
                    // A duplicate with a non-null n() gets, through c(), the copy registered under
                    // that element's id, or null if none was registered. The entry is kept for the
                    // later cells of the same merge.
                    if (elem instanceof ElementCell && ((ElementCell)elem).n() != null) {
                        int oldParentId = ((ElementCell)elem).n().getReferenceId();
                        ElementCell newParent = mergedCells.get(oldParentId);
                        ((ElementCell)elem).c(newParent);
                    }
                    // 15 starts a nested table, 17 ends it
                    if (elem.getType() == 15) {
                        tableDepth++;
                    } else if (elem.getType() == 17) {
                        tableDepth--;
                    } else if (tableDepth == 0 && elem instanceof ForEachTag) {
                        startTagPositions.add(new CellPosition(rowOn, colOn, (ForEachTag)elem));
                        containsForEach = true;
                    } else if (tableDepth == 0 && elem instanceof EndForEachTag) {
                        EndForEachTag endTag = (EndForEachTag)elem;
                        containsEndForEach = true;
                        Pair<CellPosition, CellPosition> pair = matchPair(startTagPositions, new CellPosition(rowOn, colOn, endTag));
                        // No start could be matched: the end tag is still copied and counted, and
                        // continue skips the pairing and the second add below.
                        if (pair.first == null) {
                            bodyOn.a(elem);
                            continue;
                        }
                        loopPairs.add(pair);
                        ForEachTag startTag = (ForEachTag)pair.first.tag;

                        boolean differentRows = rowOn != pair.first.row;
                        // The row is deleted when the end tag asks for it and the loop either
                        // spans rows or is not column-order.
                        deletedRows[rowOn] |= endTag.isDeleteRow() && (differentRows || !startTag.isColumnOrder());
                        // a column-order loop that deletes its row marks this cell's column as ignored
                        ignoredColumn = startTag.isColumnOrder() && endTag.isDeleteRow();
                    }
                    bodyOn.a(elem);
                }
                // The original cell is kept alongside the list of copied elements gathered in
                // bodyOn.
                cells[rowOn][colOn] = new CellInfo(cell, bodyOn.f(), rowOn, colOn, containsForEach, containsEndForEach);
                cells[rowOn][colOn].ignoredColumn = ignoredColumn;
            }
        }
    }

    public boolean isRowDeleted(int rowIndex) {
        return deletedRows[rowIndex];
    }

    public boolean isCellIgnored(int rowIndex, int cellIndex) {
        return cells[rowIndex][cellIndex].ignoredColumn;
    }

    /**
     * True when the row is deleted or the cell was flagged; indices out of range throw
     * ArrayIndexOutOfBoundsException.
     */
    public boolean isIgnored(int rowIndex, int cellIndex) {
        return isRowDeleted(rowIndex) || isCellIgnored(rowIndex, cellIndex);
    }

    private Pair<CellPosition, CellPosition> matchPair(List<CellPosition> startList, CellPosition end) {
        return new Pair<CellPosition, CellPosition>(findStart(startList, end), end);
    }

    /**
     * Scans newest first, so the latest acceptable start wins: a block start matches any end in
     * the same or a later column, a non-block start needs an equal level. With block starts at
     * columns 0 and 2, an end in column 1 skips the second and takes the first. The match is
     * removed so it pairs only once; null means none fit.
     */
    private CellPosition findStart(List<CellPosition> startList, CellPosition end) {
        CellPosition start = null;
        for (int i = startList.size() - 1; i >= 0; i--) {
            start = startList.get(i);
            ForEachTag startTag = (ForEachTag)start.tag;
            if (startTag.isBlock() && end.column >= start.column || !startTag.isBlock() && startTag.getLevel() == end.tag.getLevel())
                break;
            else
                start = null;
        }
        if (start != null)
            startList.remove(start);

        return start;
    }


}
