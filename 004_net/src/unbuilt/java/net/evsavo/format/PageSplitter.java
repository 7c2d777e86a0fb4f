package net.evsavo.format;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

import net.evsavo.document.DocIterator;
import net.evsavo.document.DocumentBody;
import net.evsavo.document.Element;
import net.evsavo.document.ElementBreak;
import net.evsavo.document.ElementCell;
import net.evsavo.document.ElementCellEnd;
import net.evsavo.document.ElementChar;
import net.evsavo.document.ElementEoln;
import net.evsavo.document.ElementEscape;
import net.evsavo.document.ElementField;
import net.evsavo.document.ElementFieldEnd;
import net.evsavo.document.ElementHeader;
import net.evsavo.document.ElementHeaderEnd;
import net.evsavo.document.ElementLink;
import net.evsavo.document.ElementLinkEnd;
import net.evsavo.document.ElementMark;
import net.evsavo.document.ElementMarkEnd;
import net.evsavo.document.ElementPara;
import net.evsavo.document.ElementPdf;
import net.evsavo.document.ElementPict;
import net.evsavo.document.ElementRow;
import net.evsavo.document.ElementRowEnd;
import net.evsavo.document.ElementSection;
import net.evsavo.document.ElementStack;
import net.evsavo.document.ElementTab;
import net.evsavo.document.ElementTable;
import net.evsavo.document.ElementTableEnd;
import net.evsavo.document.ElementText;
import net.evsavo.document.ElementTextbox;
import net.evsavo.document.ElementTextboxEnd;
import net.evsavo.document.ElementUnknown;
import net.evsavo.document.Worksheet;
import net.evsavo.env.DebugTrap;
import net.evsavo.util.AssertException;
import net.evsavo.xmlreport.FormatNodeVisitor;

/**
 * This splits elements up by pages instead of just dumping a whole table, repeating the table
 * header rows on each following page.
 */

public class PageSplitter {
    private ElementStack stack;
    private OutputBuilder builder;
    /**
     * This is the index of the page we are currently working on.
     */
    private int pageIndex;
    private DocIterator docIterator;
    /**
     * True if the builder allows nested tables; only then are the elements split up by page.
     */
    private boolean nestedAllowed;
    /**
     * The pages holding elements that are pending output.
     */
    private ArrayList pages;

    /**
     * The data for each level of the table.
     */
    private LinkedList tableData;

    /**
     * The previous ElementChar, used to recreate a paragraph that is split across a page.
     */
    private ElementChar lastChar = null;

    /**
     * The previous ElementPara, used to recreate a paragraph that is split across a page.
     */
    private ElementPara lastPara = null;

    private ElementSection section;
    private int nesting;

    /**
     * A page of the document, subject to later processing and pending output.
     */
    private static class PageInfo {
        /**
         * The elements left to be written w/o processing.
         */
        private LinkedList pendingElements;
        /**
         * Cell bodies carried over to this page, keyed by the cell they were split from.
         */
        private Map cellBodies;

        private PageInfo() {
            pendingElements = new LinkedList();
            cellBodies = new HashMap();
        }
    }

    /**
     * Additional information kept for each level of the table.
     */
    private static class TableData {
        /**
         * The current page we are writing for the cells of this table.
         */
        private int currentPage;
        /**
         * The last page we copied the table start and header rows on. This is used to prevent re-copying these.
         */
        private int lastPage = 0;
    }

    /**
     * The elements of a cell body carried over to a later page.
     */
    private static class VertCellBody {
        private LinkedList elements = new LinkedList();

        private VertCellBody() {
        }

        public LinkedList getElements() {
            return elements;
        }
    }

    PageInfo pageAt(int index) {
        while (pages.size() <= index)
            pages.add(new PageInfo());

        return (PageInfo) pages.get(index);
    }

    /**
     * Create a splitter for a document.
     *
     * @param body     The document being processed.
     * @param builder  The builder to use to create the document.
     */
    public PageSplitter(DocumentBody body, OutputBuilder builder) {
        stack = new ElementStack(body.getBody(), null);
        this.builder = builder;
        section = body.getHeader().getSection();
        nesting = 0;
    }

    /**
     * Create a splitter for a list of elements.
     *
     * @param list     The elements being processed.
     * @param builder  The builder to use to create the document.
     * @param section  The section the elements are in.
     */
    public PageSplitter(LinkedList list, OutputBuilder builder, ElementSection section) {
        stack = new ElementStack(list, null);
        this.builder = builder;
        this.section = section;
        nesting = 0;
    }

    /**
     * Execute the builder we have been given.
     */
    public void execute() throws java.lang.IllegalArgumentException, java.io.IOException, FormatException {
        // split up each table

        splitElements();
        builder.finish();
    }

    /**
     * Organizes all of the elements and dumps them in the correct order.
     */
    public void splitElements() throws java.lang.IllegalArgumentException, java.io.IOException, FormatException {
        docIterator = new DocIterator(stack.currentList(), null);
        nestedAllowed = builder.isNestedTableAllowed();
        pageIndex = 0;
        pages = new ArrayList();
        tableData = new LinkedList();

        if (nestedAllowed)
            while (docIterator.hasNext())
                processElement((Element) docIterator.next());
        else
            while (docIterator.hasNext())
                emit((Element) docIterator.next());

        builder.close2();
    }

    private void processElement(Element element) throws java.io.IOException, FormatException {
        switch (element.getTypeCode()) {
            case 1:     // break
                // Only this break type marks a page boundary inside a table. The element itself is
                // never emitted: every path below returns, and the rows, cells and tables are
                // closed and reopened on the next page instead.
                if (((ElementBreak) element).getBreak() == 3) {
                    ElementRow lastRow = docIterator.getRow();
                    // check for tables that extend across pages

                    if (lastRow.isBreakWithin() && closeBreakWithin(lastRow))
                        return;

                    // An inner row breaks within the page while the outermost row does not. The
                    // rest of the outer cell goes into a VertCellBody for the next page, headed by
                    // copies of each enclosing inner table, row and cell, so the body can be
                    // replayed as a full nesting.
                    if (lastRow.isBreakWithin() && !docIterator.getRowAt(1).isBreakWithin()) {
                        // cell of an inner table crosses page
                        // dump rest of table

                        int depth = docIterator.getDepth();
                        // Together these two checks trap any depth other than 3.
                        DebugTrap.checkIf(depth < 3);
                        DebugTrap.checkIf(depth > 3);

                        ElementCell cell = docIterator.getCellAt(1);
                        VertCellBody body = new VertCellBody();
                        pageAt(pageIndex + 1).cellBodies.put(cell, body);

                        ElementTable[] tabs = new ElementTable[depth];
                        // Entries 0 and 1 stay null. Level 1 is the outer table, whose cell owns
                        // the carried body.
                        for (int i = 2; i < depth; i++) {
                            tabs[i] = new ElementTable(docIterator.getTableAt(i), false);
                            body.getElements().add(tabs[i]);
                            ElementRow row = new ElementRow(docIterator.getRowAt(i), true);
                            // A row spanning several pages loses its first page rectangle, because
                            // that page is already written.
                            if (row.getNumPages() > 1)
                                row.deleteRect(0, 1);
                            tabs[i].addRow(row);

                            body.getElements().add(row);
                            body.getElements().add(docIterator.getCellAt(i));
                        }
                        while (docIterator.hasNext()) {
                            Element e = (Element) docIterator.next();

                            if (e instanceof ElementRow)
                                tabs[docIterator.getDepth() - 1].addRow((ElementRow) e);

                            // Collection stops at the first cell end seen at depth 2 or less. That
                            // cell end is neither stored nor emitted here.
                            if (docIterator.getDepth() <= 2 && e instanceof ElementCellEnd)
                                break;

                            body.getElements().add(e);
                        }
                    }
                    else {
                        // table cell crosses page

                        // dump rest of table

                        ElementCell cell = docIterator.getCell();
                        VertCellBody body = new VertCellBody();
                        pageAt(pageIndex + 1).cellBodies.put(cell, body);

                        // The rest of the current cell, up to its own cell end at this depth, goes
                        // to the next page's carried body. The cell end itself is emitted now, so
                        // the cell closes on this page. The last char seen is placed first in the
                        // body.
                        int depth = docIterator.getDepth();
                        if (lastChar != null)
                            body.getElements().add(lastChar);

                        while (docIterator.hasNext()) {
                            Element e = (Element) docIterator.next();

                            if (docIterator.getDepth() == depth && e instanceof ElementCellEnd) {
                                emit(e);
                                break;
                            }

                            body.getElements().add(e);
                        }
                    }
                    // Paragraph tracking is cleared, so nextPage does not recreate a paragraph
                    // that was split here.
                    lastChar = null;
                    lastPara = null;
                    return;
                }
                // any other break: write all pending pages

                flushPages(-1);
                break;

            case 15:    // table
                // There is one TableData per open table, so table and table-end elements must
                // pair.
                tableData.addLast(new TableData());
                ((TableData) tableData.getLast()).currentPage = pageIndex;
                break;

            case 17:    // table end
                tableData.removeLast();
                break;

            case 16:    // row
                ((TableData) tableData.getLast()).currentPage = pageIndex;
                break;

            case 6:     // paragraph
                lastPara = (ElementPara) element;
                break;

            case 3:     // char
                lastChar = (ElementChar) element;
                break;

            case 2:     // cell
                // Each cell restarts on its row's starting page, so a cell that follows one
                // spilling onto later pages is written beside it. A cell outside any table throws
                // NoSuchElementException, because tableData is empty.
                pageIndex = ((TableData) tableData.getLast()).currentPage;
                lastPara = null;
                lastChar = null;
                break;

            case 19:    // cell end
                lastPara = null;
                lastChar = null;
                break;

            default:
                break;
        }
        emit(element);

        if (element instanceof ElementCell) {
            ElementCell ec = (ElementCell) element;
            // A vertically merged child cell at the top level replays the body that its merge
            // parent carried over to this page. The nesting count stops a replay from starting
            // another one and stops row ends inside it from flushing pages.
            if (ec.isChildVertMerged() && nesting == 0) {
                nesting++;
                // cell with a child?

                if (docIterator.getRow().isBreakWithin())
                    closeBreakWithin(docIterator.getRow());
                VertCellBody body = (VertCellBody) pageAt(pageIndex).cellBodies.get(ec.getVertMergeParent());

                if (body != null) {
                    // The body is removed before replay, so it is replayed once and flushPages
                    // finds no leftover cell bodies on pages it drops.
                    pageAt(pageIndex).cellBodies.remove(ec.getVertMergeParent());
                    for (final Iterator ie = body.getElements().iterator(); ie.hasNext(); )
                        processElement((Element) ie.next());
                }
                nesting--;
            }
        }

        if (element instanceof ElementRowEnd) {
            ElementRow row = ((ElementRowEnd) element).getRow();
            // Pending pages are written only at the end of an outermost row. One page entry is
            // dropped when that row breaks within the page, none otherwise.
            if (docIterator.countTables() == 1 && nesting == 0)
                flushPages(row.isBreakWithin() ? 1 : 0);

            if (row.isBreakAfter()) {
                DebugTrap.checkIf(nesting > 0);
                // close the table on this page

                emit(new ElementTableEnd(docIterator.getTable()));

                // This is either the outermost table, or the outer row itself breaks within the
                // page. Levels are closed upward, stopping at the first cell that is not the last
                // in its row, since that row continues.
                if (docIterator.countTables() == 1 || docIterator.getRowAt(1).isBreakWithin()) {
                    // break between cells
                    // go up a level at a time, closing the cells, rows and tables that end here

                    for (int i = docIterator.getDepth() - 1; i > 1; i--) {
                        if (i > 1)
                            emit(new ElementCellEnd(docIterator.getCellAt(i - 1)));

                        if (docIterator.getCellIndexAt(i - 1) != docIterator.getRowAt(i - 1).getNumCells() - 1)
                            break;

                        emit(new ElementRowEnd(docIterator.getRowAt(i - 1)));
                        emit(new ElementTableEnd(docIterator.getTableAt(i - 1)));
                    }
                    // Passing true copies table starts and header rows onto the new page.
                    nextPage(true, false, row);
                    if (nesting == 0 && docIterator.countTables() == 1)
                        flushPages(1);
                    return;
                }

                // crossed some boundary higher up, so carry the rest of the table over to the next page

                int depth = docIterator.getDepth();
                // The outer row carries this table's cell across the boundary. The rest of this
                // table, starting with a fresh table element, becomes the enclosing cell's body on
                // the next page. Collection runs up to that cell's end, which is emitted now.
                ElementCell cell = docIterator.getCellAt(depth - 2);
                VertCellBody body = new VertCellBody();
                pageAt(pageIndex + 1).cellBodies.put(cell, body);

                ElementTable table = new ElementTable(docIterator.getTable(), false);
                body.getElements().add(table);

                while (docIterator.hasNext()) {
                    Element e = (Element) docIterator.next();

                    if (e instanceof ElementRow)
                        table.addRow((ElementRow) e);

                    if (docIterator.getDepth() == depth - 1 && e instanceof ElementCellEnd) {
                        emit(e);
                        break;
                    }

                    body.getElements().add(e);
                }
            }
        }
    }

    /**
     * Close out the current cell and the enclosing rows that break within the page. Returns true if it
     * moved on to the next page.
     */
    private boolean closeBreakWithin(ElementRow row) throws java.io.IOException, FormatException {
        emit(new ElementCellEnd(docIterator.getCell()));
        // Levels are closed innermost first while the current cell is the last in its row and that
        // row breaks within the page. The loop stops at the first level where either test fails.
        for (int i = docIterator.getDepth() - 1; i > 0 && docIterator.getCellIndexAt(i) == docIterator.getRowAt(i).getNumCells() - 1 && docIterator.getRowAt(i).isBreakWithin(); i--) {
            emit(new ElementRowEnd(docIterator.getRowAt(i)));
            emit(new ElementTableEnd(docIterator.getTableAt(i)));
            if (i > 1)
                emit(new ElementCellEnd(docIterator.getCellAt(i - 1)));
        }

        // now we are at a break within

        if (!docIterator.getRowAt(1).isBreakWithin())
            return false;
        // minCell is the first cell with a non-empty body, or 0 when all are empty. For body sizes
        // [0, 0, 3] it is 2. Only a break in that cell copies table starts and headers; later
        // cells just reopen.
        int minCell = 0;
        for (int i = 0; i < row.getNumCells(); i++)
            if (row.getCell(i).getBody().size() > 0) {
                minCell = i;
                break;
            }
        nextPage(docIterator.getCellIndex() == minCell, true, null);
        return true;
    }

    /**
     * Write the element we have if it is for the current page. If not, add it to the pending list for the PageInfo for the
     * page of the current element.
     */
    private void emit(Element element) throws java.io.IOException, FormatException {
        // pageIndex 0 is the page being written. Page n (n >= 1) is deferred into pages[n-1], so
        // pages[0] holds the next page.
        if (pageIndex == 0) {
            // current page
            
            Element nextElement;
            // A paragraph gets the following element as look-ahead for the builder. Deferred
            // elements get theirs from the pending list in flushPages.
            if (element instanceof ElementPara && docIterator.hasNext())
                nextElement = docIterator.nextElement();
            else
            	nextElement = null;
            dispatchElement(element, nextElement);
            return;
        }

        pageAt(pageIndex - 1).pendingElements.add(element);
    }

    /**
     * Write out all pending pages, then drop pagesToDelete of them (-1 drops all).
     */
    private void flushPages(int pagesToDelete) throws java.io.IOException, FormatException {
        // Without nested tables nothing is ever deferred.
        if (!nestedAllowed)
            return;

        // nothing pending
        if (pages.size() == 0)
            return;

        // dump pending pages

        for (int pass = 0; pass < pages.size(); pass++) {
            PageInfo pageInfo = pageAt(pass);
            if (pageInfo.pendingElements.size() != 0) {
                Iterator iter = pageInfo.pendingElements.iterator();
                Element nextElement;
                // Each pending element is dispatched with its successor in the same list as
                // look-ahead; the last one gets null.
                for (Element curElement = (Element) iter.next(); curElement != null; curElement = nextElement) {
                    nextElement = iter.hasNext() ? (Element) iter.next() : null;
                    dispatchElement(curElement, nextElement);
                }
                pageInfo.pendingElements.clear();
            }
        }

        // drop completed pages

        if (pagesToDelete == -1)
            pages.clear();
        else {
            DebugTrap.checkIf(pages.size() < pagesToDelete);
            // Pages are dropped from the front, so deleting 1 discards the page just written and
            // moves the following page to index 0. A dropped page must hold no carried cell
            // bodies.
            while (pagesToDelete-- > 0 && pages.size() > 0) {
                AssertException._assert(((PageInfo) pages.get(0)).cellBodies.size() == 0);
                pages.remove(0);
            }
        }

        pageIndex = 0;
    }

    /**
     * Add pending info for the next page - finish off the current row and page, and open the new row, as needed.
     *
     * @param sameCell True to copy the table start and header rows onto the new page.<br>
     * False to just reopen the current cell.
     */
    private void nextPage(boolean sameCell, boolean rowBreak, ElementRow fromRow) throws java.io.IOException, FormatException {
        AssertException._assert(docIterator.getState() == 1);
        pageIndex++;

        // Nothing has been deferred to the new page yet. A break goes first on it, each table's
        // lastPage is reset so its start and headers are copied again, and sameCell is forced.
        if (pageAt(pageIndex - 1).pendingElements.size() == 0) {
            // empty page - force a page break and reset the copied pages of each table

            emit(new ElementBreak(4));
            for (int i = 0; i < tableData.size(); i++)
                ((TableData) tableData.get(i)).lastPage = 0;
            sameCell = true;
        }

        if (sameCell) {
            // add table start and header at start of page

            for (int tabLevel = 0; tabLevel < docIterator.getDepth() - 1; tabLevel++) {
                TableData tabData = (TableData) tableData.get(tabLevel);
                // A table's start and header rows are copied at most once per page; lastPage
                // records the page they went to.
                if (tabData.lastPage < pageIndex) {
                    tabData.lastPage = pageIndex;
                    ElementTable table = new ElementTable(docIterator.getTableAt(tabLevel + 1), false);
                    table.copyRows(docIterator.getTableAt(tabLevel + 1));
                    emit(table);

                    int newY, shift;
                    ElementRow nextRow;
                    // When a row continues (a row break, or an inner level whose outer row is
                    // still open), the copy starts at the row's second page rectangle. It starts
                    // at the top margin if the row has only one rectangle.
                    if (rowBreak || tabLevel < tableData.size() - 1) {
                        // the row continues on this page, so place it where its second page starts

                        nextRow = docIterator.getRowAt(tabLevel + 1);
                        if (nextRow.getNumPages() >= 2)
                            newY = nextRow.getRect(1).y;
                        else
                            newY = section.getMarginTop().getValue();
                    }
                    else {
                        // break after a row, find the row that follows it

                        int index = -1;
                        // fromRow is matched by identity among all rows except the last. If it is
                        // the last row or is not found, the table restarts at the top margin with
                        // no next row.
                        for (int i = 0; i < table.getNumRows() - 1; i++)
                            if (table.getRow(i) == fromRow) {
                                index = i + 1;
                                break;
                            }
                        if (index == -1) {
                            // no next row

                            nextRow = null;
                            newY = section.getMarginTop().getValue();
                        }
                        else {
                            nextRow = table.getRow(index);
                            newY = nextRow.getRect(0).y;
                        }
                    }

                    int headRow = -1;
                    for (int i = 0; i < table.getNumRows() && table.getRow(i).getProps().getIsHeader().getValue(); i++)
                        headRow = i;
                    if (headRow >= 0) {
                        ElementRow row = table.getRow(headRow);
                        // The header block height is subtracted so the headers end where the
                        // continued row begins. Example: row 0 at y=100, last header at y=130 with
                        // height 20, next row at 400 gives newY = 400 - (130 + 20 - 100) = 350.
                        // The smaller of the two border widths is then added.
                        newY -= row.getRect(0).y + row.getRect(0).height - table.getRow(0).getRect(0).y;
                        if (nextRow != null)
                            newY += Math.min(row.getMinBottomBorderWidth(), nextRow.getMinTopBorderWidth());
                    }

                    // Example: yPos 100 and newY 350 give shift = -250, so the header rows and
                    // their cell bodies move down by 250.
                    shift = table.getYPos() - newY;
                    table.setYPos(newY);

                    // Only the leading run of header rows is copied; the first non-header row ends
                    // it.
                    for (int pass = 0; pass < table.getNumRows(); pass++) {
                        ElementRow row = table.getRow(pass);
                        if (!row.getProps().getIsHeader().getValue())
                            break;

                        ElementRow newRow = new ElementRow(row, true);
                        newRow.getRect(0).y -= shift;
                        emit(newRow);

                        for (int i = 0; i < newRow.getNumCells(); i++) {
                            ElementCell cell = newRow.getCell(i);
                            emit(cell);
                            FormatNodeVisitor.shiftYPositions(cell.getBody(), 0, shift, true);

                            DocIterator it = new DocIterator(cell.getBody(), null);
                            while (it.hasNext())
                                emit((Element) it.next());

                            emit(new ElementCellEnd(cell));
                        }
                        emit(new ElementRowEnd(newRow));
                    }

                    // re-create the page-broken row on this subsequent page.

                    if (rowBreak || tabLevel < tableData.size() - 1) {
                        ElementRow row = new ElementRow(docIterator.getRowAt(tabLevel + 1), false);
                        row.copyCells(docIterator.getRowAt(tabLevel + 1));
                        // toDelete is the number of the row's page rectangles already written,
                        // capped so one remains. Example: row started on page 0, now page 2, row
                        // spans 4 pages gives 2. At 0 or less the row is not recreated at this
                        // level.
                        int toDelete = Math.min(pageIndex - tabData.currentPage, row.getNumPages() - 1);
                        if (toDelete <= 0)
                            continue;

                        row.deleteRect(0, toDelete);    // number of pages of the row that have already been written

                        emit(row);

                        // Cells before the current one are reopened empty, so the current cell
                        // keeps its column.
                        for (int i = 0; i < docIterator.getCellIndexAt(tabLevel + 1); i++) {
                            ElementCell cell = row.getCell(i);
                            emit(cell);
                            emit(new ElementCellEnd(cell));
                        }
                        emit(docIterator.getCellAt(tabLevel + 1));
                    }
                }
                else
                    emit(docIterator.getCellAt(tabLevel + 1));
            }

            // A break after a row leaves no split paragraph to recreate.
            if (!rowBreak)
                return;
        }

        if (!sameCell)
            emit(docIterator.getCell());

        // recreate split paragraphs

        if (lastPara == null || lastChar == null)
            return;
        Element next = docIterator.nextElement();
        // Type 4 dispatches as an end of line. Any other next element means the paragraph ended
        // exactly at the boundary, so nothing is carried over.
        if (next.getTypeCode() != 4) {
            AssertException._assert(next.getTypeCode() == 6 || next.getTypeCode() == 19 || next.getTypeCode() == 1 || next.getTypeCode() == 15);
            return;                // paragraph finished precisely on the page
        }

        // The copy gets zeroed metrics and loses its first page rectangle, so only the continued
        // part is laid out. The char copy follows it.
        lastPara = new ElementPara(lastPara, true);

        // make sure everything is blown away

        lastPara.setAscent(0);
        lastPara.setDescent(0);
        lastPara.setLeading(0);
        lastPara.setTextWidth(0);
        lastPara.deleteRect(0, 1);
        emit(lastPara);
        lastChar = new ElementChar(lastChar);
        emit(lastChar);
    }

    private void dispatchElement(Element element, Element nextElement) throws java.io.IOException, FormatException {
        // handleElement and endElement bracket every element. This holds even when acceptElement
        // refuses it, a handler throws, or the type code is unknown.
        builder.handleElement(element);
        try {
            if (!builder.acceptElement(element))
                return;
            switch (element.getTypeCode()) {
                case 1:
                    builder.handleBreak((ElementBreak) element);
                    break;
                case 2:
                    builder.handleCell((ElementCell) element);
                    break;
                case 19:
                    builder.handleCellEnd((ElementCellEnd) element);
                    break;
                case 3:
                    builder.handleChar((ElementChar) element);
                    break;
                case 28:
                    builder.handleDocument((Worksheet) element);
                    break;
                case 4:
                    builder.handleEoln((ElementEoln) element);
                    break;
                case 14:
                    builder.handleEscape((ElementEscape) element);
                    break;
                case 5:
                    builder.handleField((ElementField) element);
                    break;
                case 25:
                    builder.handleFieldEnd((ElementFieldEnd) element);
                    break;
                case 21:
                    builder.handleHeader((ElementHeader) element);
                    break;
                case 22:
                    builder.handleHeaderEnd((ElementHeaderEnd) element);
                    break;
                case 12:
                    builder.handleLink((ElementLink) element);
                    break;
                case 13:
                    builder.handleLinkEnd((ElementLinkEnd) element);
                    break;
                case 23:
                    builder.handleMark((ElementMark) element);
                    break;
                case 24:
                    builder.handleMarkEnd((ElementMarkEnd) element);
                    break;
                case 6:
                    // Uses the following char if the look-ahead is one, otherwise the last char
                    // seen.
                    builder.handlePara((ElementPara) element, nextElement instanceof ElementChar ? (ElementChar) nextElement : lastChar);
                    break;
                case 26:
                    builder.handlePdf((ElementPdf) element);
                    ((ElementPdf) element).close();
                    break;
                case 7:
                    builder.handlePict((ElementPict) element);
                    break;
                case 16:
                    builder.handleRow((ElementRow) element);
                    break;
                case 18:
                    builder.handleRowEnd((ElementRowEnd) element);
                    break;
                case 20:
                    builder.handleSection((ElementSection) element);
                    break;
                case 8:
                    builder.handleTab((ElementTab) element);
                    break;
                case 15:
                    builder.handleTable((ElementTable) element);
                    break;
                case 17:
                    builder.handleTableEnd((ElementTableEnd) element);
                    break;
                case 9:
                    builder.handleText((ElementText) element);
                    break;
                case 29:
                    builder.handleTextbox((ElementTextbox) element);
                    break;
                case 30:
                    builder.handleTextboxEnd((ElementTextboxEnd) element);
                    break;
                case 10:
                    builder.handleUnknown((ElementUnknown) element);
                    break;
                default:
                    throw new java.lang.IllegalArgumentException("Unknown element type: " + element.getTypeCode());
            }
        } finally {
            builder.endElement(element);
        }
    }
}
