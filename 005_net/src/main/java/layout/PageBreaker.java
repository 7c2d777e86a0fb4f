package layout;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.evsavo.document.ElementContainer;
import net.evsavo.document.ElementList;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementBreak;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementEoln;
import net.evsavo.document.element.PageLinks;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.env.Checks;

class PageBreaker {

    static BreakResult breakElement(Element contentElement, int breakType) {
        // A break of type 1 is not expected here. It is flagged and kept on this page as it is.
        if (contentElement instanceof net.evsavo.document.element.ElementBreak && ((net.evsavo.document.element.ElementBreak)contentElement).getBreak() == 1) {
            Checks.check();  // we shouldn't be here.
            BreakResult result = new BreakResult();
            result.elements.add(contentElement);
            result.firstCount = 1;
            return result;
        }
        if (contentElement instanceof ElementTable)
            return breakTable((ElementTable)contentElement, breakType);
        return calcRect(contentElement, breakType);
    }


    private static BreakResult breakTable(ElementTable table, int breakType) {
        // Header rows in status 4 are reset to 3 so the scan below counts them as already placed.
        for (int rowNo = 0; rowNo < Math.min(table.getNumRows(), table.getNumHeaderRows()); rowNo++) {
            ElementRow row = table.getRow(rowNo);
            // this has already has its header drawn.
            if (!row.getIsHeader().getValue() || (row.getStatus() != Element.FF_STATUS_MAYBE))
                continue;
            row.setStatus(Element.FF_STATUS_ON_PAGE);
        }

        BreakResult result = new BreakResult();
        ElementRow fullRow = null;
        int bodyRowNo = 0;
        // Skips rows already placed. fullRow ends as the first row with another status, or as the
        // last row if every row is placed.
        for(;bodyRowNo < table.getNumRows(); bodyRowNo++) {
            fullRow = table.getRow(bodyRowNo);
            if (fullRow.getStatus() != Element.FF_STATUS_ON_PAGE)
                break;
        }

        // if we have a full row - simple case: just break at row.
        if (fullRow.getStatus() == Element.FF_STATUS_NEXT_PAGE) {
            // No row of the table fits here, so only the break stays on this page (firstCount 1).
            if (bodyRowNo == 0) {
                // we are breaking before first body row. So move the entire table to next page.
                result.elements.add(new net.evsavo.document.element.ElementBreak(breakType));
                result.elements.add(table);
                result.firstCount = 1;
                return result;
            }
            // need to get the current bottom border.
            int orgBottom = table.getRowBottomBorderWidth(bodyRowNo - 1);
            // otherwise split the table on the current row.
            ElementTable nextTable = splitTable(table, bodyRowNo);
            // add this row so the border is set properly.
            addAll(nextTable, table.getLastRow(), true);
            // The height below grows by how much wider the last row's bottom border became,
            // measured against orgBottom read before the split.
            table.getLastRow().setBreakAfter(2);
            // they won't always shrink down - so adjust the height for the wider border.
            table.getLastRow().getRect().height += (table.getLastRow().getMaxBottomBorderWidth() - orgBottom);
            // if we are on the repeated header page we don't need to add the header again.
            if ((table.getNumHeaderRows()) > 0 && (bodyRowNo > table.getNumHeaderRows()))
                add(nextTable);

            result.elements.add(table);
            result.elements.add(new net.evsavo.document.element.ElementBreak(breakType));
            result.elements.add(nextTable);
            result.firstCount = 2;
            return result;
        }

        // Splits after fullRow so it stays in this table. Its continuation is inserted below as
        // the new first row.
        ElementTable nextTable = splitTable(table, bodyRowNo + 1);
        // now we break the fullRow into two.
        ElementRow nextRow = fullRow.duplicate(1, 0);
        fullRow.setNextPage(nextRow);
        nextRow.setPreviousPage(fullRow);
        // add the duplicated row as the first row on the next table.
        nextTable.addRow(0, nextRow);
        fullRow.setBreakWithin(true);
        addCell(fullRow, nextRow);
        addAll(nextTable, table.getLastRow(), false);
        // flag any cells below us as being defered for now.
        for (int cellNo = 0; cellNo < fullRow.getNumCells(); cellNo++) {
            ElementCell cell = fullRow.getCell(cellNo);
            // Vertically merged child cells in the broken row are marked as the last of their
            // merge on this page.
            if (cell.isChildVertMerged())
                cell.setLastVertMerged(true);
        }

        // calcRect repositions the row, so its top is restored to keep it where it was on this
        // page. Both calls come after the cells are split, so each row sizes to its own content.
        int orgTop = fullRow.getRect().y;
        // both tables are now set - all we need to do is draw the rects.
        fullRow.calcRect(table);
        nextRow.calcRect(nextTable);
        fullRow.getRect().y = orgTop;

        // if we are on the repeated header page we don't need to add the header again.
        if ((table.getNumHeaderRows()) > 0 && (bodyRowNo >= table.getNumHeaderRows()))
            add(nextTable);

        // The header copy above is made when bodyRowNo is at least the header count, since the
        // broken row has content here. The full row case needs it strictly greater.
        result.elements.add(table);
        result.elements.add(new net.evsavo.document.element.ElementBreak(breakType));
        result.elements.add(nextTable);
        result.firstCount = 2;
        return result;
    }

    static ElementTable splitTable(ElementTable table, int bodyRowNo) {
        // move the rows from bodyRowNo on into a new table.
        ElementTable nextTable = table.duplicate(1, 0);
        table.setNextPage(nextTable);
        nextTable.setPreviousPage(table);

        // The countdown leaves the first bodyRowNo rows in place and moves the rest, e.g.
        // bodyRowNo 2 on a five row table moves rows 2, 3 and 4. Removal goes through the iterator
        // so the walk stays valid.
        for (Iterator it = table.iterator(); it.hasNext();) {
            ElementRow row = (ElementRow)it.next();
            if (bodyRowNo <= 0) {
                nextTable.addRow(row);
                it.remove();
            }
            bodyRowNo--;
        }

        return nextTable;
    }

    /**
     * Copies the first table's header rows to the top of nextTable. Nothing is copied when that
     * table has no body rows.
     */
    private static void add(ElementTable nextTable) {
        // first search table for its first instance (which will contain header rows).
        ElementTable firstTable = nextTable.getPreviousPage();
        while (firstTable.getPreviousPage() != null)
            firstTable = firstTable.getPreviousPage();
        if (firstTable.getNumRows() <= firstTable.getNumHeaderRows())
            return;

        // we have a header - duplicate it.
        for (int rowNo = 0; rowNo < firstTable.getNumHeaderRows(); rowNo++) {
            ElementRow orgRow = firstTable.getRow(rowNo);
            ElementRow nextRow = orgRow.duplicate(3, 3);
            nextRow.setDuplicatedHeader(true);
            // Inserting at rowNo keeps the copies in their order at the top.
            nextTable.addRow(rowNo, nextRow);
        }

        // fix up the vertical merged cells so they are pointing to the correct cell.
        for (int rowNo = 1; rowNo < firstTable.getNumHeaderRows(); rowNo++) {
            // Row 0 is skipped because its cells have no header row above them to merge from.
            ElementRow row = nextTable.getRow(rowNo);
            for (int cellNo = 0; cellNo < row.getNumCells(); cellNo++) {
                ElementCell nextCell = row.getCell(cellNo);
                if (nextCell.isChildVertMerged()) {
                    for (int mergeRowNo = 0; mergeRowNo < rowNo; mergeRowNo++) {
                        ElementRow mergeRow = firstTable.getRow(mergeRowNo);
                        for (int mergeCellNo = 0; mergeCellNo < mergeRow.getNumCells(); mergeCellNo++) {
                            ElementCell mergeCell = mergeRow.getCell(mergeCellNo);
                            // The copies still point at parents in the first table, matched here
                            // by reference id and redirected to the copy at the same row and cell
                            // index. Setting mergeRowNo to rowNo ends the outer search.
                            if (mergeCell.getReferenceId() == nextCell.getVertMergeParent().getReferenceId()) {
                                nextCell.setVertMergeParent(nextTable.getRow(mergeRowNo).getCell(mergeCellNo));
                                mergeRowNo = rowNo;
                                break;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Links the first row of nextTable to the cells of nextRow whose vertical merge crosses the
     * break, moving merged row counts from the old parent to a new parent on the next page. For
     * example, a parent spanning 4 rows split after row 2 with sameRow true drops to 3 for the
     * first moved row, and re-parenting row 4 leaves the parent at 2 and the new parent at 2.
     */
    private static void addAll(ElementTable nextTable, ElementRow nextRow, boolean sameRow) {
        ElementRow row = nextTable.getRow(0);
        boolean added = true;

        for (int cellNo = 0; cellNo < row.getNumCells(); cellNo++) {
            ElementCell cell = row.getCell(cellNo);
            ElementCell mergeCell;
            if (cell.isChildVertMerged())
                mergeCell = cell.getVertMergeParent();
            else {
                // get current root TRUE column number - then figure out this rows column which needs to be merged.
                int col = row.getTrueCol(cellNo);
                if (col < nextRow.getProps().getCellsBefore())
                    continue;
                col = nextRow.getColIndex(col);
                if ((col < 0) || (nextRow.getNumCells() <= col))
                    continue;
                mergeCell = nextRow.getCell(col);
                if (mergeCell.getVertMergePrevPage() == null)
                    continue;

                // This path is expected only with sameRow true. Clearing sameRow and added here
                // also holds for every later cell in this loop.
                Checks.check(sameRow);
                sameRow = false;
                added = false;
            }

            mergeCell.setVertMergeNextPage(cell);
            cell.setVertMergePrevPage(mergeCell);
            if (added) {
                ElementList[] split = splitCellBody(mergeCell.getBody(), ElementBreak.SOFT_CELL);
                mergeCell.getBody().clear();
                mergeCell.getBody().addAll(split[0]);
                cell.getBody().addAll(split[1]);
            }

            // With sameRow true the moved row was counted in the parent's span, so the parent
            // gives it up. When a row is broken within, that row stays on this page and keeps its
            // count.
            if (sameRow)
                mergeCell.setNumVertMerged(mergeCell.getNumVertMerged() - 1);
            cell.setVertMergeParent(null);
            cell.setNumVertMerged(1);
            // Merged children are contiguous, so the walk stops at the first row below with no
            // cell under the old parent.
            for (int rowNo = 1; rowNo < nextTable.getNumRows(); rowNo++) {
                ElementRow belowRow = nextTable.getRow(rowNo);
                boolean cont = false;
                for (int mergeCellNo = 0; mergeCellNo < belowRow.getNumCells(); mergeCellNo++){
                    ElementCell mergeCell2 = belowRow.getCell(mergeCellNo);
                    if (mergeCell2.getVertMergeParent() == mergeCell) {
                        mergeCell2.setVertMergeParent(cell);
                        cell.setNumVertMerged(cell.getNumVertMerged() + 1);
                        mergeCell.setNumVertMerged(mergeCell.getNumVertMerged() - 1);
                        cont = true;
                    }
                }
                if (!cont)
                    break;
            }
            // A count under 2 means the cell no longer spans any row.
            if (mergeCell.getNumVertMerged() < 2)
                mergeCell.setNotVertMerged();
            if (cell.getNumVertMerged() < 2)
                cell.setNotVertMerged();
        }
    }

    private static void addCell(ElementRow orgRow, ElementRow nextRow) {
        for (int cellNo = 0; cellNo < orgRow.getNumCells(); cellNo++) {
            ElementCell nextCell = orgRow.getCell(cellNo).duplicate(1, 0);
            orgRow.getCell(cellNo).setNextPage(nextCell);
            nextCell.setPreviousPage(orgRow.getCell(cellNo));
            // Cells that start a vertical merge keep their body here. addAll moves their overflow
            // later, with the copy as a child of the original with count 0.
            if (orgRow.getCell(cellNo).isFirstVertMerged()) {
                // whole cell is on this page.
                nextCell.setVertMergeParent(orgRow.getCell(cellNo));
                nextCell.setNumVertMerged(0);
            }

            if (!orgRow.getCell(cellNo).isFirstVertMerged()) {
                ElementList[] split = splitCellBody(orgRow.getCell(cellNo).getBody(), ElementBreak.SOFT_CELL);
                orgRow.getCell(cellNo).getBody().clear();
                orgRow.getCell(cellNo).getBody().addAll(split[0]);
                // A type 3 break ends the kept part unless it already ends in a break or the cell
                // is a merge child. An empty kept part also gets one.
                if (((split[0].size() == 0) || !(split[0].getLastElement() instanceof ElementBreak)) && !orgRow.getCell(cellNo).isChildVertMerged())
                    orgRow.getCell(cellNo).getBody().addLinked(new net.evsavo.document.element.ElementBreak(ElementBreak.SOFT_CELL));
                nextCell.getBody().addAll(split[1]);
            }
            nextRow.addCell(nextCell);
        }
    }

    private static ElementList[] splitCellBody(ElementList cellElements, int breakType) {
        // Status 3 stays, status 2 is broken in two, and any other status moves whole. The source
        // list is left intact, so callers clear and refill it.
        ElementList[] split = new ElementList[2];
        split[0] = new ElementList();
        split[1] = new ElementList();
        // For ELEMENTS we search to find where we are going to break, then add content up to that point.
        //  We do this by breaking individual elements.
        for (Iterator cellIt = cellElements.iterator(); cellIt.hasNext();) {
            net.evsavo.document.element.Element element = (net.evsavo.document.element.Element)cellIt.next();
            if (element.getStatus() == Element.FF_STATUS_ON_PAGE) {
                split[0].addLinked(element);
            }
            else if (element.getStatus() != Element.FF_STATUS_PARTIAL) {
                split[1].addLinked(element);
            }
            else {
                BreakResult result = breakElement(element, breakType);
                if (result.firstCount > 0)
                    split[0].addAll(result.elements.subList(0, result.firstCount));
                if (result.elements.size() > result.firstCount)
                    split[1].addAll(result.elements.subList(result.firstCount, result.elements.size()));
            }
        }
        return split;
    }

    /**
     * We are breaking a part of an ELEMENT.
     */
    private static BreakResult calcRect(Element orgElement, int breakType) {
        BreakResult result = new BreakResult();

        // if we have a full element - simple case: just break at element.
        if (orgElement.getStatus() == Element.FF_STATUS_ON_PAGE) {
            // the entire element stays on this page, the break follows it.
            result.elements.add(orgElement);
            result.elements.add(new net.evsavo.document.element.ElementBreak(breakType));
            result.firstCount = 2;
            return result;
        } else if (orgElement.getStatus() == Element.FF_STATUS_NEXT_PAGE) {
            // we are breaking before content. So move the entire element to next page.
            result.elements.add(new net.evsavo.document.element.ElementBreak(breakType));
            result.elements.add(orgElement);
            result.firstCount = 1;
            return result;
        }

        // else we break the element into two.
        Element nextElement = orgElement.duplicate(1, 0);
        ((PageLinks)orgElement).setNextPage(nextElement);
        ((PageLinks)nextElement).setPreviousPage(orgElement);
        ((PageLinks)nextElement).setNextPage(null);
        ElementChar orphanogram = null;
        List temp = new ArrayList();
        ElementList eleBody = ((ElementContainer)nextElement).getElementBody();
        boolean foundFirst = false;
        for (Iterator it = ((ElementContainer)orgElement).getElementBody().iterator(); it.hasNext();) {
            Element subEle = (Element)it.next();
            // A table not yet laid out is forced to status 2 so it is broken by breakTable rather
            // than moved whole.
            if ((subEle instanceof ElementTable) && (subEle.getStatus() == 0))
                subEle.setStatus(Element.FF_STATUS_PARTIAL);   // hitting table - force it to be an overflow.

            // leading content that is already drawn stays on this page.
            if ((subEle.getStatus() == Element.FF_STATUS_ON_PAGE) && !foundFirst) {
                // The last char of the leading kept run is remembered for the check below.
                if (subEle instanceof ElementChar)
                    orphanogram = (ElementChar)subEle;
                continue;
            }
            // Only the leading run of status 3 children stays. From here on every child moves,
            // status 3 ones included.
            it.remove();
            foundFirst = true;
            // if we have a chars that won't fit on last page because of top, we have to force it to this page.
            if (orphanogram != null) {
                // If the next moved child is neither a char nor an end of line, a status 1 copy of
                // that char goes first in the continuation. A char drops it, and an end of line
                // leaves it pending.
                if (subEle instanceof ElementChar)
                    orphanogram = null;
                else if (!(subEle instanceof ElementEoln)) {
                    ElementChar fake = orphanogram.duplicate(1, 1);
                    fake.setStatus(Element.FF_STATUS_NEXT_PAGE);
                    eleBody.addLinked(fake);
                    orphanogram = null;
                }
            }
            if (subEle.getStatus() != Element.FF_STATUS_PARTIAL)
                eleBody.addLinked(subEle);
            else {
                // The first part of a broken child is held in temp and appended after the walk,
                // since the original body is still being iterated.
                BreakResult result2 = breakElement(subEle, 7);
                if (result2.firstCount > 0)
                    temp.addAll(result2.elements.subList(0, result2.firstCount));
                if (result2.elements.size() > result2.firstCount)
                    eleBody.addAll(result2.elements.subList(result2.firstCount, result2.elements.size()));
            }
        }
        if (temp.size() > 0)
            ((ElementContainer)orgElement).getElementBody().addAll(temp);
        if (orgElement instanceof net.evsavo.document.element.ElementPara)
            ((net.evsavo.document.element.ElementPara)orgElement).recalcRect(false);
        // The continuation paragraph carries no bullet.
        if (nextElement instanceof net.evsavo.document.element.ElementPara) {
            ((net.evsavo.document.element.ElementPara)nextElement).recalcRect(false);
            ((net.evsavo.document.element.ElementPara)nextElement).setBullet(null);
        }

        result.elements.add(orgElement);
        result.elements.add(new net.evsavo.document.element.ElementBreak(breakType));
        result.elements.add(nextElement);
        result.firstCount = 2;
        return result;
    }

    /**
     * The first firstCount entries of elements stay on the current page and the rest go to the
     * next, e.g. element, break, continuation with firstCount 2.
     */
    static class BreakResult {
        int firstCount;
        List elements = new ArrayList();
    }

}
