package layout2;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.evsavo.document.ElementContainer;
import net.evsavo.document.ElementList;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementBreak;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementEoln;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.PageLinks;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.env.DebugTrace;

/**
 * Routines to split an element or table across a break.
 */
class PageSplitter {

    /**
     * Split an element on a boundary. The breakType is the type of break - page, column, section.
     * We return the list of elements to use.
     *
     * @param element   element that needs to be split.
     * @param breakType Type of break.
     * @return the list of elements to use
     */
    static BreakResult splitElement(Element element, int breakType) {
        // A break with getBreak() of 1 is returned whole, before the split.
        if (element instanceof ElementBreak && ((ElementBreak) element).getBreak() == ElementBreak.HARD_PAGE) {
            DebugTrace.trace();
            BreakResult result = new BreakResult();
            result.elements.add(element);
            result.splitIndex = 1;
            return result;
        }
        if (element instanceof ElementTable)
            return splitTable((ElementTable) element, breakType);
        else
            return splitNonTableElement(element, breakType);
    }

    /**
     * Split a table.
     *
     * @param table     table to split
     * @param breakType type of break
     * @return the list of elements to use
     */
    private static BreakResult splitTable(ElementTable table, int breakType) {
        // header rows marked to break stay with the table instead.
        for (int ii = 0; ii < Math.min(table.getNumRows(), table.getNumHeaderRows()); ii++) {
            ElementRow row = table.getRow(ii);
            if (row.getIsHeader().getValue() && row.getStatus() == 4) {
                row.setStatus((byte) 3);
            }
        }
        BreakResult result = new BreakResult();

        int iRow;
        ElementRow row = null;
        for (iRow = 0; iRow < table.getNumRows(); iRow++) {
            row = table.getRow(iRow);
            if (row.getStatus() != 3)
                break;
        }

        // Status 1 on the first unplaced row means the break falls between rows; at row 0 the
        // whole table moves and nothing stays.
        if (row.getStatus() == 1) {
            if (iRow == 0) {
                result.elements.add(new ElementBreak(breakType));
                result.elements.add(table);
                result.splitIndex = 1;
                return result;
            }
            // Read before continueTable moves rows away from iRow - 1.
            int fBottomSpace = table.getRowBottomBorderWidth(iRow - 1);
            ElementTable newTbl = continueTable(table, iRow);
            moveMergedCellBodies(newTbl, table.getLastRow(), true);
            table.getLastRow().setBreakAfter(2);
            // The new last row grows by its widest bottom border minus the border width between
            // rows. Example: 4 and 1 add 3.
            table.getLastRow().getRect().height += table.getLastRow().getMaxBottomBorderWidth() - fBottomSpace;
            // Headers repeat only if a body row stays on this page; when the split row itself
            // moves, that takes iRow above the header count.
            if (table.getNumHeaderRows() > 0 && iRow > table.getNumHeaderRows()) {
                addHeaderRows(newTbl);
            }
            result.elements.add(table);
            result.elements.add(new ElementBreak(breakType));
            result.elements.add(newTbl);
            result.splitIndex = 2;
            return result;
        }

        // The break falls inside row iRow: later rows move, and a duplicate of the row opens the
        // new table at index 0, holding the part of each cell body that moves.
        ElementTable newTbl = continueTable(table, iRow + 1);
        ElementRow newRow = row.duplicate(3, 0);
        row.setNextPage(newRow);
        newRow.setPreviousPage(row);
        newTbl.addRow(0, newRow);
        row.setBreakWithin(true);
        addContinuationCells(row, newRow);
        moveMergedCellBodies(newTbl, table.getLastRow(), false);

        // if a vertical merged cell is last, set the lastVertMerged flag.
        for (int ii = 0; ii < row.getNumCells(); ii++) {
            ElementCell cell = row.getCell(ii);
            if (cell.isChildVertMerged())
                cell.setLastVertMerged(true);
        }

        // The row keeps its original top y after recalculation, whichever way calcRect moved it.
        int y = row.getRect().y;
        row.calcRect(table);
        if (row.getRect().y > y)
            row.getRect().setTop(y);
        else
            row.getRect().y = y;

        newRow.calcRect(newTbl);
        // Here the split row keeps part of its content, so iRow equal to the header count is
        // enough.
        if (table.getNumHeaderRows() > 0 && iRow >= table.getNumHeaderRows()) {
            addHeaderRows(newTbl);
        }
        result.elements.add(table);
        result.elements.add(new ElementBreak(breakType));
        result.elements.add(newTbl);
        result.splitIndex = 2;
        return result;
    }

    /**
     * Move the rows from rowBreak to the end into a new table that continues masterTbl on the next page,
     * and return that new table.
     */
    static ElementTable continueTable(ElementTable masterTbl, int rowBreak) {
        ElementTable newTbl = masterTbl.duplicate(3, 0);
        masterTbl.setNextPage(newTbl);
        newTbl.setPreviousPage(masterTbl);
        masterTbl.moveRows(newTbl, rowBreak, masterTbl.getNumRows());
        return newTbl;
    }

    /**
     * Adjust a table that has been split to add the header rows from the first instance of the table.  This must
     * account for merged cells as well.
     */
    private static void addHeaderRows(ElementTable table) {
        // Headers come from the first instance of the table, not from the previous page.
        ElementTable firstTbl = table.getPreviousPage();
        while (firstTbl.getPreviousPage() != null)
            firstTbl = firstTbl.getPreviousPage();

        // this handles the case of the table having only header rows
        if (firstTbl.getNumRows() <= firstTbl.getNumHeaderRows())
            return;

        int iRow;
        for (iRow = 0; iRow < firstTbl.getNumHeaderRows(); iRow++) {
            ElementRow row = firstTbl.getRow(iRow).duplicate(3, 3);
            row.setDuplicatedHeader(true);
            table.addRow(iRow, row);
        }

        // fix vert merge into header rows
        for (iRow = 1; iRow < firstTbl.getNumHeaderRows(); iRow++) {
            ElementRow row = table.getRow(iRow);
            for (int ii = 0; ii < row.getNumCells(); ii++) {
                ElementCell cell = row.getCell(ii);
                if (!cell.isChildVertMerged())
                    continue;

                for (int jj = 0; jj < iRow; jj++) {
                    ElementRow cRow = firstTbl.getRow(jj);
                    for (int kk = 0; kk < cRow.getNumCells(); kk++) {
                        if (cRow.getCell(kk).getReferenceId() == cell.getVertMergeParent().getReferenceId()) {
                            cell.setVertMergeParent(table.getRow(jj).getCell(kk));
                            // Ends the outer search once the parent is found.
                            jj = iRow;
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Move all remaining body elements of row to the equivalent cells of table instead.
     *
     * @param table table to move the remaining body elements to the other cells
     * @param row   row in the first table with all the body elements on it.
     * @param fixMergeCnt true if we need to reduce the merge count of first.
     */
    private static void moveMergedCellBodies(ElementTable table, ElementRow row, boolean fixMergeCnt) {
        ElementRow firstRow = table.getRow(0);
        boolean moveBody = true;
        for (int ii = 0; ii < firstRow.getNumCells(); ii++) {
            ElementCell last = firstRow.getCell(ii);
            ElementCell first;
            if (last.isChildVertMerged())
                first = last.getVertMergeParent();
            else {
                int trueCol = firstRow.getTrueCol(ii);
                if (trueCol < row.getProps().getCellsBefore())
                    continue;
                int rowCol = row.getColIndex(trueCol);
                if (rowCol < 0 || rowCol >= row.getNumCells())
                    continue;
                first = row.getCell(rowCol);
                if (first.getVertMergePrevPage() == null)
                    continue;

                DebugTrace.traceIf(fixMergeCnt);
                fixMergeCnt = false;
                moveBody = false;
            }
            first.setVertMergeNextPage(last);
            last.setVertMergePrevPage(first);

            if (moveBody) {
                ElementList[] split = splitList(first.getBody(), ElementBreak.SOFT_CELL);
                first.getBody().clear();
                first.getBody().addAll(split[0]);
                last.getBody().addAll(split[1]);
            }
            if (fixMergeCnt)
                first.setNumVertMerged(first.getNumVertMerged() - 1);
            last.setVertMergeParent(null);
            last.setNumVertMerged(1);

            // handle if there are now more cells with this merge.
            for (int jj = 1; jj < table.getNumRows(); jj++) {
                ElementRow tblRow = table.getRow(jj);
                boolean multipleMerge = false;
                for (int kk = 0; kk < tblRow.getNumCells(); kk++) {
                    ElementCell cell = tblRow.getCell(kk);
                    if (cell.getVertMergeParent() == first) {
                        cell.setVertMergeParent(last);
                        last.setNumVertMerged(last.getNumVertMerged() + 1);
                        first.setNumVertMerged(first.getNumVertMerged() - 1);
                        multipleMerge = true;
                    }
                }
                if (!multipleMerge)
                    break;
            }
            // A count below 2 means the cell no longer spans anything, so its merge state is
            // cleared.
            if (first.getNumVertMerged() < 2)
                first.setNotVertMerged();
            if (last.getNumVertMerged() < 2)
                last.setNotVertMerged();
        }
    }

    /**
     * Add cells to the row for table break.
     */
    private static void addContinuationCells(ElementRow masterRow, ElementRow newRow) {
        for (int ii = 0; ii < masterRow.getNumCells(); ii++) {
            ElementCell masterCell = masterRow.getCell(ii);
            ElementCell newCell = masterCell.duplicate(3, 0);
            masterCell.setNextPage(newCell);
            newCell.setPreviousPage(masterCell);
            // A cell that starts a vertical merge keeps its whole body; its continuation becomes a
            // merge child of it with a count of 0.
            if (masterCell.isFirstVertMerged()) {
                newCell.setVertMergeParent(masterCell);
                newCell.setNumVertMerged(0);
            }
            if (!masterCell.isFirstVertMerged()) {
                ElementList[] split = splitList(masterCell.getBody(), ElementBreak.SOFT_CELL);
                masterCell.getBody().clear();
                masterCell.getBody().addAll(split[0]);

                // An ElementBreak(3) closes the kept part unless it already ends in a break;
                // merge-child cells get none.
                if ((split[0].size() == 0 || !(split[0].getLastElement() instanceof ElementBreak)) && !masterCell.isChildVertMerged())
                    masterCell.getBody().addLinked(new ElementBreak(ElementBreak.SOFT_CELL));
                newCell.getBody().addAll(split[1]);
            }
            newRow.addCell(newCell);
        }
    }

    /**
     * Add elements with status 3 to the 'first' list.  If the status is 2, we need to
     * call splitElement to split the element before adding it to the page. Any other status goes on
     * the new page list.
     */
    private static ElementList[] splitList(ElementList list, int breakType) {
        ElementList[] split = new ElementList[2];
        split[0] = new ElementList();
        split[1] = new ElementList();
        for (Element element : (Iterable<Element>) list) {
            if (element.getStatus() == 3)
                split[0].addLinked(element);
            else if (element.getStatus() == 2) {
                // Status 2 elements are split recursively; their parts go to both lists by
                // splitIndex.
                BreakResult result = splitElement(element, breakType);
                if (result.splitIndex > 0)
                    split[0].addAll(result.elements.subList(0, result.splitIndex));
                if (result.elements.size() > result.splitIndex)
                    split[1].addAll(result.elements.subList(result.splitIndex, result.elements.size()));
            } else
                split[1].addLinked(element);
        }
        return split;
    }

    /**
     * Split a non-table element by moving the part of its body that goes on the next page into a duplicate.
     */
    private static BreakResult splitNonTableElement(Element element, int breakType) {
        BreakResult result = new BreakResult();
        // Status 3 keeps the whole element with a break after it; status 1 moves it whole behind a
        // break.
        if (element.getStatus() == 3) {
            result.elements.add(element);
            result.elements.add(new ElementBreak(breakType));
            result.splitIndex = 2;
            return result;
        }
        if (element.getStatus() == 1) {
            result.elements.add(new ElementBreak(breakType));
            result.elements.add(element);
            result.splitIndex = 1;
            return result;
        }
        Element newElement = element.duplicate(3, 0);
        ((PageLinks) element).setNextPage(newElement);
        ((PageLinks) newElement).setPreviousPage(element);
        ((PageLinks) newElement).setNextPage(null);

        ElementChar noSplit = null;
        List<Element> splitStuff = new ArrayList<>();
        ElementList newElementList = ((ElementContainer) newElement).getElementBody();
        boolean first = false;
        for (Iterator iter = ((ElementContainer) element).getElementBody().iterator(); iter.hasNext(); ) {
            Element item = (Element) iter.next();
            // An unplaced nested table gets status 2 so it is split below rather than moved whole.
            if (item instanceof ElementTable && item.getStatus() == 0)
                item.setStatus((byte) 2);
            // leading items that stay on this page remain in the original element
            if (item.getStatus() == 3 && first == false) {
                if (item instanceof ElementChar)
                    noSplit = (ElementChar) item;
                continue;
            }
            first = true;
            // Once any item moves, all later items move too, even ones with status 3, so the body
            // stays in order.
            iter.remove();

            // When the first moved item is neither a char nor an end of line, a copy of the last
            // kept char, with status 1, opens the new body. A moved char needs no copy, and an end
            // of line leaves it pending for the next item.
            if (noSplit != null) {
                if (item instanceof ElementChar)
                    noSplit = null;
                else if (!(item instanceof ElementEoln)) {
                    ElementChar chr = noSplit.duplicate(3, 1);
                    chr.setStatus((byte) 1);
                    newElementList.addLinked(chr);
                    noSplit = null;
                }
            }

            if (item.getStatus() != 2)
                newElementList.addLinked(item);
            else {
                // Nested items are always split with break type 7, whatever breakType the caller
                // passed.
                BreakResult itemResult = splitElement(item, ElementBreak.SOFT_BLOCK);
                if (itemResult.splitIndex > 0)
                    splitStuff.addAll(itemResult.elements.subList(0, itemResult.splitIndex));
                if (itemResult.elements.size() > itemResult.splitIndex)
                    newElementList.addAll(itemResult.elements.subList(itemResult.splitIndex, itemResult.elements.size()));
            }
        }
        // Kept pieces of split children are gathered during the loop and added back only after
        // iterating the original body.
        if (splitStuff.size() > 0)
            ((ElementContainer) element).getElementBody().addAll(splitStuff);
        if (element instanceof ElementPara)
            ((ElementPara) element).recalcRect(false);
        if (newElement instanceof ElementPara) {
            ((ElementPara) newElement).recalcRect(false);
            ((ElementPara) newElement).setBullet(null);
        }

        result.elements.add(element);
        result.elements.add(new ElementBreak(breakType));
        result.elements.add(newElement);
        result.splitIndex = 2;
        return result;
    }

    /**
     * The data to send back to the caller on an element/table split.
     */
    static class BreakResult {
        /**
         * Elements before splitIndex stay on the current page and the rest go after it; every
         * producer puts the ElementBreak in the first part.
         */
        int splitIndex;
        List elements = new ArrayList();
    }

}
