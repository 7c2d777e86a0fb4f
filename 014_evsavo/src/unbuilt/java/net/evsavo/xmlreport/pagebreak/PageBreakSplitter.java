package net.evsavo.xmlreport.pagebreak;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.evsavo.env.Assertions;
import net.evsavo.document.IElementBody;
import net.evsavo.document.ListBody;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementBreak;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementEoln;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.IElementPageBreak;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementTable;

/**
 * Divides elements and tables at a page boundary. The row cursor map is static, shared by every
 * call, and its entries are never removed here, so a reference id seen before resumes where its
 * last scan stopped.
 */
public class PageBreakSplitter {

    /**
     * First row not yet placed on a page, per table reference id
     */
    private static Map<Integer, Integer> rowCursors = new ConcurrentHashMap<>();

    /**
     * Split an element depending on whether table or body and return list of new elements
     *
     * @param elementOriginal  Element to split
     * @param prevIsPageBreak true if previous is a pagebreak.
     * @return the list of split elements
     */
    static SplitResult splitElement(Element elementOriginal, int breakType, boolean prevIsPageBreak) {
        // A type 1 break is returned unchanged with splitCount 1, so it stays on the current page.
        if ((elementOriginal instanceof ElementBreak) && (((ElementBreak) elementOriginal).getBreakType() == 1)) {
            // leave non-page breaks
            Assertions.trap();

            SplitResult rtn = new SplitResult();
            rtn.elements.add(elementOriginal);
            rtn.splitCount = 1;
            return rtn;
        }

        if (elementOriginal instanceof ElementTable)
            return splitTable((ElementTable) elementOriginal, breakType, prevIsPageBreak);

        return splitBody(elementOriginal, breakType, prevIsPageBreak);
    }

    /**
     * Split the given table with a fragment in an new page
     *
     * @param tableFirst Table to split
     * @return the split elements of one and second table
     */
    private static SplitResult splitTable(ElementTable tableFirst, int breakType, boolean prevIsPageBreakOrHeaderRow) {
        // Resets status 4 to 3 on the leading run of non-header rows. The run stops at the first
        // non-header row with another status, and header rows are skipped rather than ending it.
        if (prevIsPageBreakOrHeaderRow) {
            // Need to clear before because rows are not removed.
            for (int ind = 0; ind < tableFirst.getRowCount(); ind++) {
                ElementRow row = tableFirst.getRow(ind);
                if (row.getRowProperties().isHeader())
                    continue;
                if (row.getStatus() == 4)
                    row.setStatus((byte) 3);
                else
                    break;
            }
        }

        // get correct status for first row
        int statusFirstRow = 0; // do not know it

        for (int ind = 0; ind < tableFirst.getRowCount(); ind++) {
            ElementRow row = tableFirst.getRow(ind);
            if (row.getRowProperties().isHeader())
                continue;
            statusFirstRow = row.getStatus();
            break;
        }
        // When the first non-header row has status 3 or 2, header rows marked 4 are set to 3 to
        // stay on this page with it.
        if ((statusFirstRow == 3) || (statusFirstRow == 2)) {
            for (int ind = 0; ind < Math.min(tableFirst.getRowCount(), tableFirst.getHeaderRowCount()); ind++) {
                ElementRow row = tableFirst.getRow(ind);
                if (row.getRowProperties().isHeader() && (row.getStatus() == 4))
                    row.setStatus((byte) 3);
            }
        }

        SplitResult rtn = new SplitResult();
        int rowFirstCurrentPage = 0; // keep all rows on fist page

        // Stays null only when the scan starts at or past the row count. That case returns at the
        // all-rows-placed check before rowSplit is read.
        ElementRow rowSplit = null;

        // find first row not printed
        for (rowFirstCurrentPage = rowCursors.containsKey(tableFirst.getReferenceId()) ? rowCursors.get(tableFirst.getReferenceId()) : 0;
             rowFirstCurrentPage < tableFirst.getRowCount();
             rowFirstCurrentPage++) {
            rowSplit = tableFirst.getRow(rowFirstCurrentPage);
            if (rowSplit.getStatus() != 3)
                break;
        }
        // The cursor is stored before any return below, so the next call for this reference id
        // starts at this row and never re-examines earlier rows, even if their status has changed.
        rowCursors.put(tableFirst.getReferenceId(), rowFirstCurrentPage);

        if (rowFirstCurrentPage >= tableFirst.getRowCount()) {
            rtn.elements.add(tableFirst);
            ElementBreak paginBreak = new ElementBreak(breakType);
            rtn.elements.add(paginBreak);
            // A page break is counted on this page with the table. Any other break type goes to
            // the start of the next part.
            rtn.splitCount = paginBreak.isPageBreak() ? 2 : 1;
            return rtn;      // all rows stay on this page
        }

        // A row with status 1 or 4 moves whole. Any other status, other than 3, which ended the
        // scan, divides the row itself.
        if ((rowSplit.getStatus() != 1) && (rowSplit.getStatus() != 4)) {
            // the row itself is split across the two pages
            ElementTable tableSecond = splitTableAtRow(tableFirst, rowFirstCurrentPage + 1);
            ElementRow rowSecond = rowSplit.duplicateRow(3, 0);
            rowSplit.setNextPage(rowSecond);
            rowSecond.setPreviousPage(rowSplit);
            tableSecond.insertRow(0, rowSecond);
            rowSplit.setSplit(true);
            splitRowCells(rowSplit, rowSecond);
            // False because the split row exists in both tables. Example: a cell spanning rows 5
            // to 8, split inside row 6, keeps a span of 2 (rows 5 and 6), while the second-page
            // cell grows from 1 to 3 as rows 7 and 8 are repointed.
            linkSplitCells(tableSecond, tableFirst.getLastRow(), false);
            for (int ind = 0; ind < rowSplit.getCellCount(); ind++) {
                ElementCell cell = rowSplit.getCell(ind);
                if (cell.isSpanned())
                    cell.setBottomHidden(true); // row split, so set end bottom => invisible
            }
            // The trailing test applies to both alternatives: there is no repeat when
            // isSingleRowRemainder is true. Unlike the row-move path, a split row counts when it
            // sits at the header count, not only past it.
            if (needsNewPage(tableFirst, rowFirstCurrentPage))
                repeatHeaderRows(tableSecond);
            tableSecond.rebuildGrid();

            tableSecond.refreshAnchors();

            // make sure top doesn't change
            int bkTop = rowSplit.getBounds().y;
            rowSplit.fitToTable(tableFirst, true, false);
            if (rowSplit.getBounds().y > bkTop)
                rowSplit.getBounds().setTop(bkTop);
            else
                rowSplit.getBounds().y = bkTop;
            rowSecond.fitToTable(tableSecond, false, false);

            rtn.elements.add(tableFirst);
            rtn.elements.add(new ElementBreak(breakType));
            rtn.elements.add(tableSecond);
            rtn.splitCount = 2;
            return rtn;
        }

        // When the very first row moves, none of the table stays here. splitCount 1 keeps only the
        // break on this page and puts the whole table after it.
        if (rowFirstCurrentPage == 0) {
            // first row goes to the next page, so the whole table moves
            rtn.elements.add(new ElementBreak(breakType));
            rtn.elements.add(tableFirst);
            rtn.splitCount = 1;
            return rtn;
        }

        // split the two tables
        ElementTable tableSecond = splitTableAtRow(tableFirst, rowFirstCurrentPage);

        // link the two split cells
        linkSplitCells(tableSecond, tableFirst.getLastRow(), true);

        // split only moves rows
        if (tableFirst.getLastRow().getGrowMode() != 1)
            tableFirst.getLastRow().setGrowMode(2); // means don't grow

        tableFirst.getLastRow().fitToTable(tableFirst, false, true);

        // Headers repeat only when the move point lies strictly past the header rows, or when
        // repeat rows are set. They also need some row in the second table to be non-empty.
        if ((((tableFirst.getHeaderRowCount() > 0) && (rowFirstCurrentPage > tableFirst.getHeaderRowCount())) || (tableFirst.getTableProperties().getRepeatRows() != null))) {
            // do we have anything to repeat?
            boolean headerEmpty = true;
            for (int ind = 0; ind < tableSecond.getRowCount(); ind++) {
                if (!tableSecond.getRow(ind).isEmpty(true))
                    headerEmpty = false;
            }
            if (!headerEmpty)
                repeatHeaderRows(tableSecond);
        }

        tableSecond.refreshAnchors();

        rtn.elements.add(tableFirst);
        rtn.elements.add(new ElementBreak(breakType));
        rtn.elements.add(tableSecond);
        rtn.splitCount = 2;
        return rtn;
    }

    /**
     * Whether the header rows need to be repeated on the second table after a row split.
     *
     * @param tableFirst table being split
     * @param rowLastUpperTable index of the row that is split
     * @return true if the header rows are to be repeated
     */
    private static boolean needsNewPage(ElementTable tableFirst, int rowLastUpperTable) {
        // -- non-header row on new page and table has header rows
        // -- or table has rows to repeat
        return ((tableFirst.getHeaderRowCount() > 0) && (rowLastUpperTable >= tableFirst.getHeaderRowCount()) || (tableFirst.getTableProperties().getRepeatRows() != null))
                && !isSingleRowRemainder(tableFirst);
    }

    /**
     * True only when exactly one non-header row remains and that last row is itself a duplicate.
     */
    private static boolean isSingleRowRemainder(ElementTable tableFirst) {
        // -- Rows that are dup'ed at end of 1st table by splitter for page breaks are
        // leaving us with a 2nd table with only one row.
        // -- This 1 row is dup'ed again if preceded by header rows, bring us to page
        // with 2 rows total
        // when we really want the page to have 1 row
        boolean isOneRowRemainder = ((tableFirst.getRowCount() - tableFirst.getHeaderRowCount()) == 1);
        if (isOneRowRemainder)
            return tableFirst.getLastRow().isDuplicated();
        return false;
    }

    /**
     * Splits off all the rows from rowFirstInTableSecond on into a new table
     * that is linked to the original table.
     *
     * @param tableFirst table to split
     * @param rowFirstInTableSecond first row that moves to the new table
     * @return second fragmented table
     */
    public static ElementTable splitTableAtRow(ElementTable tableFirst, int rowFirstInTableSecond) {
        // clone the table, set table links, but do no real changes (start = 0, end = 0)
        ElementTable tableSecond = tableFirst.duplicateTable(3, 0);
        // Callers here always pass an index of at least 1, so the first table keeps a row for
        // getLastRow below. An index equal to the row count leaves the second table empty, which
        // the row-0 guard allows.
        tableFirst.setNextPage(tableSecond);
        tableSecond.setPreviousPage(tableFirst);

        // if have header rows, need to dup them when refresh anchors
        tableSecond.setSplitFragment(true);

        // split off into new table
        tableFirst.moveRowsTo(tableSecond, rowFirstInTableSecond, tableFirst.getRowCount());

        // clear the cell caches on both sides of the split
        for (int ind = 0; ind < tableFirst.getLastRow().getCellCount(); ind++) {
            ElementCell cell = tableFirst.getLastRow().getCell(ind);
            cell.clearCache();
        }
        if (tableSecond.getRowCount() > 0) {
            for (int ind = 0; ind < tableSecond.getRow(0).getCellCount(); ind++) {
                ElementCell cell = tableSecond.getRow(0).getCell(ind);
                cell.clearCache();
            }
        }

        return tableSecond;
    }

    /**
     * When breaking a table on successive pages, need to repeat the initial rows of the table.
     * Original table has repeated rows.
     * Dups repeated rows at top of second page for their original row but from the firstTable.
     * After rows cloned, reset merging links so headers on each page are independent of other headers
     *
     * @param tableSecond Second page fragment of the split table
     */
    public static void repeatHeaderRows(ElementTable tableSecond) {
        // Walks back to the first fragment, so headers are copied from the original table rather
        // than from a fragment that already holds duplicated rows.
        ElementTable tableFirst = tableSecond.getPreviousTable();
        while (tableFirst.getPreviousTable() != null)
            tableFirst = tableFirst.getPreviousTable();

        int rowCountHeader = tableFirst.getHeaderRowCount();

        int rowCountOriginalTableHeader = 0;

        int rowHeaderFirstPrinted = 0;
        if (tableFirst.getRowCount() <= rowCountHeader)
            return; // table didn't have any non-header rows! Just return

        if (tableSecond.getTableProperties().getRepeatRows() == null) {
            rowHeaderFirstPrinted = 0;
            Assertions.trapIf(tableFirst.getRowCount() < rowCountHeader);
            // Copies rows 0 through the last header row inclusive. Example: 2 header rows in a
            // 10-row table copy rows 0 and 1. With no header rows the bound is -1 and nothing is
            // copied.
            rowCountOriginalTableHeader = Math.min(tableFirst.getRowCount() - 1, (rowCountHeader) - 1);
        } else {
            rowHeaderFirstPrinted = tableFirst.getTableProperties().getRepeatRows()[0];
            Assertions.trapIf(tableFirst.getRowCount() < tableFirst.getTableProperties().getRepeatRows()[1]);
            // The second repeat-rows value is an inclusive last index. Example: repeat rows {1, 3}
            // in a 10-row table copy rows 1, 2 and 3 to positions 0, 1 and 2. The null test above
            // reads the second table's properties, but these indexes come from the first table's.
            rowCountOriginalTableHeader = Math.min(tableFirst.getRowCount() - 1, (tableFirst.getTableProperties().getRepeatRows()[1]));
        }

        int rowSource = rowHeaderFirstPrinted;
        int rowDest = 0;
        for (; rowSource <= rowCountOriginalTableHeader; rowSource++, rowDest++) {
            ElementRow row = tableFirst.getRow(rowSource);
            ElementRow rowDup = row.duplicateRow(3, 3);
            rowDup.setDuplicated(true); // mark as dup'ed

            tableSecond.insertRow(rowDest, rowDup);
        }

        // Checks positions 1 through the copy count. This covers the copies after the first and
        // the first row that was already in the second table. Example: 2 copied headers check
        // positions 1 and 2.
        int numRowsDup = Math.min(rowCountOriginalTableHeader - rowHeaderFirstPrinted + 1, tableSecond.getRowCount() - 1);
        for (int ind = 1; ind <= numRowsDup; ind++) {
            ElementRow row = tableSecond.getRow(ind);
            for (int ind1 = 0; ind1 < row.getCellCount(); ind1++) {
                ElementCell cell = row.getCell(ind1);
                if (!cell.isSpanned())
                    continue;

                // Repointing assumes row i of the first table matches row i of the second, which
                // holds only when copying began at row 0, so this traps when repeat rows are set.
                Assertions.trapIf((tableSecond.getTableProperties().getRepeatRows() != null));
                for (int indHeaderRow = 0; indHeaderRow < ind; indHeaderRow++) {
                    if (indHeaderRow >= tableFirst.getRowCount()) {
                        Assertions.trap();
                        continue;
                    }
                    ElementRow rowHeader = tableFirst.getRow(indHeaderRow);

                    for (int indHeaderCell = 0; indHeaderCell < rowHeader.getCellCount(); indHeaderCell++) {
                        ElementCell celHeader = rowHeader.getCell(indHeaderCell);
                        if (celHeader.getReferenceId() == cell.getSpanParent().getReferenceId()) {
                            cell.setSpanParent(tableSecond.getRow(indHeaderRow).getCell(indHeaderCell));
                            // Ends the outer loop too, once the matching parent has been
                            // repointed.
                            indHeaderRow = ind; // end loop
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * if top row of second table starts with a row that straddles boundary of first table,
     * we need its cells to use the same contents.
     * This routine modifies the cells to have the same content and size as in the first table,
     * except for bottom which is 1 less to adjust for the split cell.
     *
     * @param tableSecond Split off table
     * @param lastRowInFirstTable Last row of upper part of split that is closing
     */
    private static void linkSplitCells(ElementTable tableSecond, ElementRow lastRowInFirstTable, boolean rowSplit) {
        ElementRow rowSecondFirst = tableSecond.getRow(0);

        boolean needToFixBody = true;
        // find straddled cells
        for (int ind = 0; ind < rowSecondFirst.getCellCount(); ind++) {
            ElementCell parentCellSecondPage = rowSecondFirst.getCell(ind);
            if (!parentCellSecondPage.isSpanned())
                continue;

            // p1 contains the contents for both cells
            ElementCell savedParenCellForPage2 = parentCellSecondPage.getSpanParent();

            // link the two cells (xml logical child elements)
            savedParenCellForPage2.setNextLinked(parentCellSecondPage);
            parentCellSecondPage.setPreviousLinked(savedParenCellForPage2);

            if (needToFixBody) {
                // Status 3 children stay with the parent, status 2 children are split, and all
                // others go to the second-page cell. This reads the body, so it must run before
                // the clear below.
                ListBody[] bodies = splitBodyElements(savedParenCellForPage2.getCellBody(), 3, false);
                savedParenCellForPage2.getCellBody().clear();
                savedParenCellForPage2.getCellBody().addAll(bodies[0]);
                parentCellSecondPage.getCellBody().addAll(bodies[1]);
            }

            if (rowSplit)
                savedParenCellForPage2.setRowSpan(savedParenCellForPage2.getRowSpan() - 1);

            parentCellSecondPage.setSpanParent(null);
            parentCellSecondPage.setRowSpan(1);

            // Stops at the first row with no cell pointing at the old parent, so rows after a gap
            // are not examined.
            for (int ind1 = 1; ind1 < tableSecond.getRowCount(); ind1++) {
                ElementRow rowChildren = tableSecond.getRow(ind1);
                boolean hitIt = false;
                for (int ind2 = 0; ind2 < rowChildren.getCellCount(); ind2++) {
                    ElementCell cellChildren = rowChildren.getCell(ind2);
                    if (cellChildren.getSpanParent() == savedParenCellForPage2) {
                        cellChildren.setSpanParent(parentCellSecondPage);
                        parentCellSecondPage.setRowSpan(parentCellSecondPage.getRowSpan() + 1);
                        savedParenCellForPage2.setRowSpan(savedParenCellForPage2.getRowSpan() - 1); // don't need it any more
                        hitIt = true;
                    }
                }
                if (!hitIt)
                    break;
            }

            // A span below 2 no longer covers other rows, so its span state is reset.
            if (savedParenCellForPage2.getRowSpan() < 2)
                savedParenCellForPage2.resetSpan();
            if (parentCellSecondPage.getRowSpan() < 2)
                parentCellSecondPage.resetSpan();
        }
    }

    /**
     * Split the row in two and add the row to the next table.
     *
     * @param rowThisPage row to split, changed to be first page
     * @param rowNextPage row that was created, to be next page
     */
    private static void splitRowCells(ElementRow rowThisPage, ElementRow rowNextPage) {

        for (int ind = 0; ind < rowThisPage.getCellCount(); ind++) {
            ElementCell cellThisPage = rowThisPage.getCell(ind);
            ElementCell cellNextPage = cellThisPage.duplicateCell(3, 0);
            cellThisPage.setNextPage(cellNextPage);
            cellNextPage.setPreviousPage(cellThisPage);

            // A linked cell shares one body with its previous-page cell. Its next-page copy
            // becomes a zero-span child of it, and the body is left unsplit.
            if (cellThisPage.isLinked()) {
                // we have been split off from cell on previous page. Ensure remains
                // linked with that cell.
                cellNextPage.setSpanParent(cellThisPage);
                cellNextPage.setRowSpan(0);
            }
            // move content to the next page cells
            if (!cellThisPage.isLinked()) {
                // don't split body if we are link (share contents of single _cell)

                ListBody[] bodies = splitBodyElements(cellThisPage.getCellBody(), 3, false);
                cellThisPage.getCellBody().clear();
                cellThisPage.getCellBody().addAll(bodies[0]);
                // Appends a type 3 break when the first-page part is empty or does not begin with
                // a break, except in spanned cells.
                if (((bodies[0].size() == 0) || !(bodies[0].getFirstElement() instanceof ElementBreak)) && !cellThisPage.isSpanned()) {
                    cellThisPage.getCellBody().addElement(new ElementBreak(3));
                }
                cellNextPage.getCellBody().addAll(bodies[1]);
            }
            rowNextPage.addCell(cellNextPage);
        }
    }

    /**
     * Creates two page element lists with breaks as necessary.
     *
     * @param body body contains list of elements to be split
     * @return [0] is body page 1 elements, [1] is body page 2
     */
    private static ListBody[] splitBodyElements(ListBody body, int breakType, boolean prevIsPageBreak) {
        ListBody[] rtn = new ListBody[2];
        rtn[0] = new ListBody();
        rtn[1] = new ListBody();

        // walk through each element in the body
        for (Element element : body) {
            if (element.getStatus() == 3) { // keep same page
                rtn[0].addElement(element);
                continue;
            }
            if (element.getStatus() != 2) { // not split
                rtn[1].addElement(element);
                continue;
            }
            // must split element
            SplitResult rslt = splitElement(element, breakType, prevIsPageBreak);
            // Elements before splitCount join the first-page list and the rest the second. A
            // splitCount of 0 sends everything to the second.
            if (rslt.splitCount > 0)
                rtn[0].addAll(rslt.elements.subList(0, rslt.splitCount));
            if (rslt.elements.size() > rslt.splitCount)
                rtn[1].addAll(rslt.elements.subList(rslt.splitCount, rslt.elements.size()));
        }

        return rtn;
    }

    /**
     * Splits the body and returns the elements that go on each of the pages.
     *
     * @param elementBody    element with body to split.
     * @param prevIsPageBreak true if previous is a pagebreak.
     * @return array of elements for all pages.
     */

    private static SplitResult splitBody(Element elementBody, int breakType, boolean prevIsPageBreak) {
        SplitResult rtn = new SplitResult();

        Element elemBreak = new ElementBreak(breakType);

        // Status 3 keeps the element and the new break on this page.
        if (elementBody.getStatus() == 3) { // keep together
            rtn.elements.add(elementBody);
            rtn.elements.add(elemBreak);
            rtn.splitCount = 2;
            return rtn;
        }

        if (elementBody.getStatus() == 1) { // move to next page
            rtn.elements.add(elemBreak);
            rtn.elements.add(elementBody);
            rtn.splitCount = 1;
            return rtn;
        }

        // Reached with any status other than 3 or 1: an element without page links is kept whole
        // on this page.
        if (!(elementBody instanceof IElementPageBreak)) {
            // this is all it can do with this element
            rtn.elements.add(elementBody);
            rtn.elements.add(elemBreak);
            rtn.splitCount = 2;
            return rtn;
        }

        // move fraction to new elements
        Element elemNextPage = elementBody.duplicate(3, 0);
        ((IElementPageBreak) elementBody).setNextPage(elemNextPage);
        ((IElementPageBreak) elemNextPage).setPreviousPage(elementBody);
        ((IElementPageBreak) elemNextPage).setNextPage(null);
        ElementChar charLast = null;
        List<Element> addToThisPage = new ArrayList<>();
        ListBody bodyNextPage = ((IElementBody) elemNextPage).getElements();
        boolean addToNextPage = false;
        ElementChar firstChar = null;
        boolean firstElement = true;

        // move elements to new page (both n pages and one page cases)

        // walk each element entry to see what goes where
        for (Iterator<Element> iterator = ((IElementBody) elementBody).getElements().iterator(); iterator
                .hasNext(); ) {
            Element elemOn = iterator.next();

            // A table child with status 0 is marked 2, so it is divided below rather than moved
            // whole.
            if ((elemOn instanceof ElementTable) && (elemOn.getStatus() == 0)) {
                // table has no status yet, mark it to be split
                elemOn.setStatus((byte) 2);
            }
            // Once any child has moved, later children move too, even if marked 3, which keeps
            // their order on the next page.
            if ((elemOn.getStatus() == 3) && !addToNextPage) { // keep together
                if (elemOn instanceof ElementChar)
                    charLast = (ElementChar) elemOn;
                firstElement = false;
                continue;
            }
            if ((elemOn instanceof ElementChar) && (elemOn.getStatus() == 1)
                    && (elemOn.equals(((IElementBody) elementBody).getElements().getLastElement()))) { // potential linebreak, keep on this page

                elemOn.setStatus((byte) 3);

                charLast = (ElementChar) elemOn;
                firstElement = false;
                continue;
            }

            // got to here, element goes on new page. Remove from first page list.
            iterator.remove();
            addToNextPage = true;

            if (charLast != null) {
                // if last character on this page moved, created space before it and page breaks in word
                if (elemOn instanceof ElementChar)
                    charLast = null; // OK, did not split a word
                else if (!(elemOn instanceof ElementEoln)) {// create broken hyphen
                    // When a non-character, non-line-end child moves right after a kept character,
                    // a copy of that character with status 1 starts the next page part.
                    charLast = charLast.duplicateChar(3, 1);
                    charLast.setStatus((byte) 1);
                    bodyNextPage.addElement(charLast);
                    charLast = null;
                }
            }

            if (elemOn.getStatus() != 2) { // not split
                // the first element stays on this page
                if (firstElement) {
                    if (elemOn instanceof ElementChar)
                        firstChar = (ElementChar) elemOn;
                    addToThisPage.add(elemOn);
                    firstElement = false;
                    continue;
                }
                if (!(elemOn instanceof ElementChar)) {
                    if ((firstChar != null)
                            && ((bodyNextPage.size() == 0) || !(bodyNextPage.getLastElement() instanceof ElementChar))) {
                        // A copy of the first kept character goes ahead of the first non-character
                        // child on the next page, unless that page already ends with a character.
                        // It is added at most once.
                        bodyNextPage.addElement(new ElementChar(firstChar));
                        firstChar = null;
                    }
                }
                bodyNextPage.addElement(elemOn);
                continue;
            }
            // must split element
            SplitResult brkElements = splitElement(elemOn, 7, prevIsPageBreak);
            if (firstElement && (brkElements.splitCount == 0)) {
                // empty page
                Assertions.trap();
                // Forcing splitCount to 1 keeps at least the first split element on this page.
                brkElements.splitCount = 1;
            }
            firstElement = false;
            if (brkElements.splitCount > 0) {
                // still one int upper page
                addToThisPage.addAll(brkElements.elements.subList(0, brkElements.splitCount));
            }
            if (brkElements.elements.size() > brkElements.splitCount) {
                // goes to next page
                if (!(brkElements.elements.get(brkElements.splitCount) instanceof ElementChar)
                        && (firstChar != null)
                        && ((bodyNextPage.size() == 0) || !(bodyNextPage.getLastElement() instanceof ElementChar))) {
                    bodyNextPage.addElement(new ElementChar(firstChar));
                    firstChar = null;
                }

                bodyNextPage.addAll(brkElements.elements.subList(brkElements.splitCount,
                        brkElements.elements.size()));
            }
        }

        // move elements that are to stay on original page (and remain touched) back
        if (addToThisPage.size() > 0)
            ((IElementBody) elementBody).getElements().addAll(addToThisPage);

        if (elementBody instanceof ElementPara)
            ((ElementPara) elementBody).setEmpty(false); // ensure first page para
        // is not considered empty
        if (elemNextPage instanceof ElementPara) {
            // do NOT split prefix down pages
            ((ElementPara) elemNextPage).setEmpty(false);
            ((ElementPara) elemNextPage).setPrefix(null);
        }

        rtn.elements.add(elementBody);
        rtn.elements.add(elemBreak);
        rtn.elements.add(elemNextPage);
        rtn.splitCount = 2;
        return rtn;
    }

    /**
     * elements[0, splitCount) go on the current page and the rest on the next. splitCount may be 0
     * or the full size.
     */
    static class SplitResult {
        int splitCount;
        List<Element> elements = new ArrayList<>();
    }
}
