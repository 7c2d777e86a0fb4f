package net.evsavo.format;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Map;

import net.evsavo.document.DocIterator;
import net.evsavo.document.Element;
import net.evsavo.document.ElementBreak;
import net.evsavo.document.ElementCell;
import net.evsavo.document.ElementCellEnd;
import net.evsavo.document.ElementChar;
import net.evsavo.document.ElementChart;
import net.evsavo.document.ElementContentControl;
import net.evsavo.document.ElementContentControlEnd;
import net.evsavo.document.ElementContentControlTag;
import net.evsavo.document.ElementCustom;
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
import net.evsavo.document.SubDocument;
import net.evsavo.env.TraceException;
import net.evsavo.util.AssertException;
import net.evsavo.xmlreport.ColumnLayout;

import org.apache.log4j.Logger;

/**
 * <p>Description: Implements the algorithm that sends output to the OutputBuilder</p>
 */

public class OutputDirector {

    private ElementStack stack;
    private OutputBuilder builder;
    private DocIterator iterator;
    private boolean directOutput;

    // How deep we are in tables that span pages
    private int pageLevel;

    // Information about the current page (as we're building it)
    private ArrayList pages;

    // Stack of data for the tables currently open.
    private LinkedList tableStack;

    // Indicates that we're showing cells as merged.
    private int mergeDepth;

    // The last character and paragraph - used to pass along last character on page when splitting paragraphs over pages.
    private ElementChar lastChar = null;
    private ElementPara lastPara = null;

    private ElementSection section;
    
    static private Logger log = Logger.getLogger(OutputDirector.class);

    /**
     * The information about a vertically merged cell.
     */
    private static class VertCellBody {
        /**
         * Elements replayed on a later page when the vertically merged child of the keyed cell is
         * processed.
         */
        private LinkedList body;

        private VertCellBody() {
            body = new LinkedList();
        }

        public LinkedList getBody2() {
            return body;
        }
    }

    /**
     * Data needed for each table in the table stack when processing multi-page tables.
     */
    private static class TableData {
        // Page level of the current row of the table.
        private int index;
        // The last page this table was added to.
        private int lastPage = 0;

        private TableData() {
            // do nothing
        }
    }

    /**
     * The information about each page of output.
     */
    private static class PageInfo {
        /**
         * Elements queued while a later page level is active, output when the pages are released.
         */
        private LinkedList pending;
        /**
         * Copied cell bodies keyed by ElementCell, waiting for their merged child cell on this
         * page.
         */
        private Map cellBodies;

        private PageInfo() {
            pending = new LinkedList();
            cellBodies = new HashMap();
        }
    }

    /**
     * Looks up the PageInfo for the specified page, creating it if necessary.
     */
    PageInfo pageInfoAt(int level) {
        // Grows the list so any non-negative level is valid. For example, level 3 on an empty list
        // adds four pages.
        while (pages.size() <= level) {
            pages.add(new PageInfo());
        }
        return (PageInfo) pages.get(level);
    }

    /**
     * Gets the TableData for the last table in the stack.
     * @return the data.
     */
    private TableData currentTableData() {
        // Throws NoSuchElementException when no table is open, so a row or cell must be inside a
        // table element.
        return (TableData) tableStack.getLast();
    }

    /**
     * Gets the TableData for the specified table.
     * @param index index starting from first in the stack.
     * @return the data.
     */
    private TableData tableDataAt(int index) {
        return (TableData) tableStack.get(index);
    }

    /**
     * Returns the number of tables in the current position.
     */
    private int tableDepth() {
        return tableStack.size();
    }

    /**
     * Creates an OutputDirector.
     */
    public OutputDirector(SubDocument subDocument, OutputBuilder builder) {
        this.stack = new ElementStack(subDocument.getBody(), null);
        this.builder = builder;
        this.section = subDocument.getHeader().getSection();
        // Merged-cell replay starts inactive.
        mergeDepth = 0;
    }

    /**
     * Creates an OutputDirector.
     */
    public OutputDirector(LinkedList list, OutputBuilder builder, ElementSection eSection) {
        this.stack = new ElementStack(list, null);
        this.builder = builder;
        this.section = eSection;
        mergeDepth = 0;
    }

    /**
     * Signals the builder, then processes all the elements.
     * @throws IOException Any IO error.
     */
    public void process() throws java.lang.IllegalArgumentException, IOException, OutputLimitationException {
        builder.beginDocument();
        this.processElements();
    }

    /**
     * Processes the elements passed in, and converts into pages.
     * @throws IOException Any IO error.
     */
    public void processElements() throws java.lang.IllegalArgumentException, IOException, OutputLimitationException {

        // Per-run state is rebuilt on each call.
        iterator = new DocIterator(stack.currentList());
        DocIterator save = builder.getContext();
        builder.setContext(iterator);

        directOutput = builder.isDirectOutput();

        pageLevel = 0;
        pages = new ArrayList();
        tableStack = new LinkedList();

        // Direct output goes through the page splitting logic; otherwise each element is emitted as is.
        if (directOutput) {
            while (iterator.hasNext()) {
                this.processElement((Element) iterator.next());
            }
        } else {
            while (iterator.hasNext()) {
                this.emit((Element) (iterator.next()));
            }
        }

        builder.endDocument();
        // Puts back the builder's previous context.
        builder.setContext(save);
    }

    /**
     * Processes the next element, adding it to the output page(s).
     * In most cases the element is added to the current page, but in some cases
     * it may be held back for a pending page.
     */
    private void processElement(Element elem) throws IOException, OutputLimitationException {

        // First we do these operations before the element is processed.
        switch (elem.getType()) {
            case 1: // break
                // ElmBreak is only for the next cell when split over pages.
                if (((ElementBreak) elem).getBreak() == 3) {
                    int depth;
                    ElementCell cell;
                    ElementRow row = iterator.currentRow();
                    // If the broken-within row started a new page, the break itself is never
                    // emitted.
                    if (row.isBreakWithin() && finishBreakRow(row))
                        return;

                    if (row.isBreakWithin() && !iterator.rowAt(1).isBreakWithin()) {
                        // we are closing a broken within row with a cell also on a different page,
                        // so we need to create a cell body for that...
                        depth = iterator.stackSize();
                        // This path requires a stack depth of exactly 3.
                        TraceException.traceIf(depth < 3);
                        TraceException.traceIf(depth > 3);

                        cell = iterator.cellAt(1);
                        VertCellBody body = new VertCellBody();
                        pageInfoAt(pageLevel + 1).cellBodies.put(cell, body);

                        // Sized by depth but filled only from index 2. Slots 0 and 1 stay null.
                        ElementTable[] tables = new ElementTable[depth];
                        for (int i = 2; i < depth; i++) {
                            tables[i] = new ElementTable(iterator.tableAt(i), false);
                            body.getBody2().add(tables[i]);

                            ElementRow row1 = new ElementRow(iterator.rowAt(i), true);
                            if (row1.getNumPages() > 1) {
                                row1.deleteRect(0, 1);
                            }

                            tables[i].addRow(row1);
                            body.getBody2().add(row1);
                            body.getBody2().add(iterator.cellAt(i));
                        }

                        // These elements are taken from the iterator here, so the main loop never
                        // sees them. They are output later through the merged-cell replay.
                        while (iterator.hasNext()) {
                            Element elem2 = (Element) iterator.next();

                            if (elem2 instanceof ElementRow) {
                                // Each row read is added to the copied table at its own stack
                                // depth.
                                tables[iterator.stackSize() - 1].addRow((ElementRow) elem2);
                            }

                            if (iterator.stackSize() <= 2 && elem2 instanceof ElementCellEnd) {
                                // do not include the cell end itself!
                                break;
                            }
                            body.getBody2().add(elem2);
                        }
                    } else {
                        // create a cell body for the cell on the new page
                        cell = iterator.currentCell();

                        VertCellBody body = new VertCellBody();
                        pageInfoAt(pageLevel + 1).cellBodies.put(cell, body);

                        // Copy over the body elements.
                        depth = iterator.stackSize();
                        // the first is going to be the text that was on the page but went over.
                        if (lastChar != null)
                            body.getBody2().add(lastChar);
                        while (iterator.hasNext()) {
                            Element elem2 = (Element) iterator.next();
                            // Only a cell end at the starting depth ends the copy. Cell ends of
                            // nested cells are kept in the body.
                            if (iterator.stackSize() == depth && elem2 instanceof ElementCellEnd) {
                                // include the cell end itself
                                this.emit(elem2);
                                break;
                            }

                            body.getBody2().add(elem2);
                        }
                    }
                    // Cleared so nextPage does not carry this paragraph over again.
                    lastPara = null;
                    lastChar = null;
                    return;
                }

                // A true break... means the current pages are all done.
                this.releasePages(-1);
                break;

            case 16: // row
                // Make sure we know which page this row is on.
                currentTableData().index = pageLevel;
                break;

            case 2: // cell
                // Back to the page level of the row this cell is in.
                pageLevel = currentTableData().index;
                // Paragraph carry-over never crosses a cell boundary.
                lastPara = null;
                lastChar = null;
                break;

            case 19: // cell end
                lastPara = null;
                lastChar = null;
                break;

            case 6: // para
                lastPara = (ElementPara) elem;
                break;

            case 3: // char
                lastChar = (ElementChar) elem;
                break;

            case 15: // table
                // Track the page level of this table.
                tableStack.addLast(new TableData());
                currentTableData().index = pageLevel;
                break;

            case 17: // table end
                tableStack.removeLast();
                break;
        }

        // Emit this element to the correct target (the specified page or the current page).
        this.emit(elem);

        // A vertically merged child cell gets the body stored for its parent on this page.
        if (elem instanceof ElementCell) {
            ElementCell cell = (ElementCell) elem;

            // mergeDepth stops a replayed body from triggering another body lookup for merged
            // cells inside it.
            if (cell.isChildVertMerged() && mergeDepth == 0) {
                mergeDepth++;
                if (iterator.currentRow().isBreakWithin())
                    finishBreakRow(iterator.currentRow());

                VertCellBody body = (VertCellBody) pageInfoAt(pageLevel).cellBodies.get(cell.getVertMergeParent());
                if (body != null) {
                    // Output the body
                    pageInfoAt(pageLevel).cellBodies.remove(cell.getVertMergeParent());
                    ListIterator iter = body.getBody2().listIterator();
                    while (iter.hasNext())
                        processElement((Element) iter.next());
                }

                mergeDepth--;
            }
        } else if (elem instanceof ElementRowEnd) {
            ElementRow row = ((ElementRowEnd) elem).getRow();

            // Pages are released only at the outermost table and outside a merged-cell replay. A
            // row broken within keeps one page back.
            if (iterator.tableCount() == 1 && mergeDepth == 0) {
                // Release the pending pages; a row broken within keeps one page back.
                this.releasePages(row.isBreakWithin() ? 1 : 0);
            }

            if (row.getBreakAfter() != 0) {
                // A break after a row is not expected while a merged body is being replayed.
                TraceException.traceIf(mergeDepth > 0);
                this.emit(new ElementTableEnd(iterator.currentTable()));
                int stackSize = iterator.stackSize();

                if (iterator.tableCount() == 1 || iterator.rowAt(iterator.firstTableIndex()).isBreakWithin()) {
                    // Close the outer cells, rows and tables on the old page, then start the new page.
                    for (int i = iterator.stackSize() - 1; i > 1; i--)
                        if (iterator.tableAt(i - 1) != null) {
                            // it is only cells in rows already open that are output...
                            this.emit(new ElementCellEnd(iterator.cellAt(i - 1)));
                            // we must be careful with the rows as they may not be broken within...
                            if (iterator.cellIndexAt(i - 1) != iterator.rowAt(i - 1).getNumCells() - 1)
                                break;
                            this.emit(new ElementRowEnd(iterator.rowAt(i - 1)));
                            this.emit(new ElementTableEnd(iterator.tableAt(i - 1)));
                        }

                    // Headers are reset and rows are not kept, so the next page starts after
                    // `row`.
                    this.nextPage(true, false, row);
                    if (mergeDepth == 0 && iterator.tableCount() == 1) {
                        // We are just in straight text again
                        this.releasePages(1);
                    }
                    return;
                }

                // The "body" for the cell consists of a copy of the table and all the elements up to the next cell end
                // of the enclosing cell.
                ElementTable table = new ElementTable(iterator.currentTable(), false);

                // The copied body is keyed by the enclosing cell, two stack levels up. It is
                // replayed when that cell's merged child is reached on the next page.
                ElementCell cell = iterator.cellAt(stackSize - 2);
                VertCellBody body = new VertCellBody();
                pageInfoAt(pageLevel + 1).cellBodies.put(cell, body);

                body.getBody2().add(table);

                while (iterator.hasNext()) {
                    Element elem2 = (Element) iterator.next();
                    if (elem2 instanceof ElementRow) {
                        table.addRow((ElementRow) elem2);
                    }

                    // The enclosing cell end is emitted now, so the cell closes on the current
                    // page.
                    if (iterator.stackSize() == stackSize - 1 && elem2 instanceof ElementCellEnd) {
                        // allow the body to close out the cell itself...
                        this.emit(elem2);
                        break;
                    }
                    body.getBody2().add(elem2);
                }
            }
        }
    }

    /**
     * Called when the end row of a cell body that is broken within found.
     * @param row the current row (assumed isBreakWithin() returns true).
     * @return true if new page was started.
     */
    private boolean finishBreakRow(ElementRow row) throws IOException, OutputLimitationException {
        // close the current cell, then close outer tables if just ending the last cell in currently open tables.
        this.emit(new ElementCellEnd(iterator.currentCell()));

        // We only do adjust table/rows on outer tables
        for (int i = iterator.stackSize() - 1; i > 0; i--)
            if (iterator.tableAt(i) != null) {
                // it is only cells in rows already open that are output...
                if (iterator.cellIndexAt(i) != iterator.rowAt(i).getNumCells() - 1)
                    break;

                if (!iterator.rowAt(i).isBreakWithin())
                    break;

                this.emit(new ElementRowEnd(iterator.rowAt(i)));
                this.emit(new ElementTableEnd(iterator.tableAt(i)));
                // we actually need to re-emit the cellEnd afterwards.
                int j = i - 1;
                // Skips stack levels that have no table to find the enclosing cell.
                while ((j > 0) && iterator.tableAt(j) == null)
                    j--;
                if (iterator.tableAt(j) != null)
                    this.emit(new ElementCellEnd(iterator.cellAt(j)));
            }

        // We now look for the outer most table being broken that we're within...
        int j;
        // j ends at the outermost table level, or at stackSize if there is none.
        for (j = 1; (j < iterator.stackSize()) && (iterator.tableAt(j) == null); j++) ;
        if ((j < iterator.stackSize()) && (!iterator.rowAt(j).isBreakWithin()))
            // Inside the table but the table isn't broken, so no new page
            return false;

        // Find the first cell of the row that has content.
        int firstCell = 0;
        // firstCell stays 0 when every cell is empty.
        for (int cellPos = 0; cellPos < row.getNumCells(); cellPos++) {
            if (row.getCell(cellPos).getBody().size() > 0) {
                firstCell = cellPos;
                break;
            }
        }

        // Tables are reset only for the first cell with content. Later cells of the row reuse the
        // tables reopened for it.
        this.nextPage(iterator.currentCellIndex() == firstCell, true, null);
        return true;
    }

    /**
     * Adds the specified element to the current page, or to the pending
     * elements of the previous page level.
     */
    private void emit(Element elem) throws IOException, OutputLimitationException {
        // At level 0, output goes straight to the builder. At level n > 0 it is queued on page n-1
        // and only reaches the builder when releasePages runs.
        if (pageLevel == 0) {
            // we pass the next element if at the start of a paragraph.
            Element nextElem = null;
            if ((elem instanceof ElementPara) && iterator.hasNext())
                nextElem = iterator.peekElement();
            this.processElem(elem, nextElem);
        } else {
            // This is for cell bodies that span across page breaks
            // and do cross page table headers.
            pageInfoAt(pageLevel - 1).pending.add(elem);
        }
    }

    /**
     * Releases all pending pages, allowing them to generate output.
     * @param count number of pages to remove from the list. -1 means all.
     * @throws IOException Any IO event.
     */
    private void releasePages(int count) throws IOException, OutputLimitationException {
        if (!directOutput)
            // storing entire doc, so no releasing needed
            return;

        if (pages.size() == 0)
            return;

        // Clear the pending pages, which lets them generate output...
        for (int i = 0; i < pages.size(); i++) {
            PageInfo pi = this.pageInfoAt(i);
            if (pi.pending.size() != 0) {
                Element elem = null;
                Element nextElem;
                // Each pending element is paired with the one after it, so writePara can see a
                // following char. nextElem becomes the next elem, so every element is processed
                // exactly once. For example, [para, char, eoln] gives (para,char), (char,eoln),
                // (eoln,null).
                for (Iterator iter = pi.pending.iterator();; elem = nextElem) {
                    nextElem = null;
                    if (elem == null) {
                        if (iter.hasNext())
                            elem = (Element) iter.next();
                        else
                            break;
                    }
                    if (iter.hasNext()) nextElem = (Element) iter.next();
                    this.processElem(elem, nextElem);
                }
                pi.pending.clear();
            }
        }

        // -1 drops every page. Otherwise only the first count pages are dropped, and each must
        // have no unreplayed cell bodies.
        if (count == -1) {
            pages.clear();
        } else {
            TraceException.traceIf(pages.size() < count);
            // Stops early when fewer pages exist than requested; traceIf flags that case.
            while (count-- > 0 && pages.size() > 0) {
                AssertException._assert(((PageInfo) pages.get(0)).cellBodies.size() == 0);
                pages.remove(0);
            }
        }

        // Whatever was released, later output goes straight to the builder again.
        pageLevel = 0;
    }

    /**
     * Creates a new page, and repositions everything on the new page.
     * Normally called just before generating a cellEnd, we may re-generate tables,
     * rows and cells so context is correct on the new page.
     * @param resetTables true to reset all the tables to start at top of page if in new table.
     * @param keepRows true to keep the report row fragments (false when done breaking row). 
     * @param row the last row, used to compute y position when keepRows is false.
     *
     * @throws IOException Any IO event.
     */
    private void nextPage(boolean resetTables, boolean keepRows, ElementRow row) throws IOException, OutputLimitationException {
        // Must be called with the iterator at position type 1.
        AssertException._assert(iterator.positionType() == 1);

        // After this, every emit queues into the pending list of page pageLevel-1.
        pageLevel++;

        // Nothing is queued yet for this page, so this is its first content. The break and every
        // reopened table go into the pending list, and resetTables is forced so all headers are
        // repeated.
        if (pageInfoAt(pageLevel - 1).pending.size() == 0) {
            // Add the page break...
            this.emit(new ElementBreak(4));

            // All tables must be re-opened on the new page.
            for (int j = 0; j < tableDepth(); j++) {
                tableDataAt(j).lastPage = 0;
            }

            resetTables = true;
        }

        if (resetTables) {
            int j = 0;

            // Step 1: Add the header rows of all the tables up to this point, adjusting for the y position of the first table body row
            //         on the current page
            for (int i = 0; i < iterator.stackSize() - 1; i++) {
                if (iterator.tableAt(i + 1) != null) {
                    int isLast;
                    TableData tData = tableDataAt(j);
                    isLast = j >= tableDepth() - 1 ? 1 : 0; // is the last table we're duping...
                    j++;

                    // If we haven't done the table already...
                    if (tData.lastPage < pageLevel) {
                        tData.lastPage = pageLevel;

                        // Copy of the table with all its rows.
                        ElementTable table = new ElementTable(iterator.tableAt(i + 1), false);
                        table.copyRows(iterator.tableAt(i + 1));

                        this.emit(table);
                        int yPos;
                        ElementRow currentRow;
                        int hrs = -1; // last header row in the table

                        // When rows are not kept, the innermost table continues with the row after
                        // `row`. If `row` is missing or is the last row, the top margin is used
                        // instead, because the search stops before the final row.
                        if (!keepRows && (isLast != 0)) {
                            int newStartIndex = -1;
                            // find the row after the last row, get its y position.
                            for (int r = 0; r < table.getNumRows() - 1; r++)
                                if (table.getRow(r) == row) {
                                    newStartIndex = r + 1;
                                    break;
                                }

                            if (newStartIndex == -1) {
                                yPos = section.getMarginTop().getValue();
                                currentRow = null;
                            } else {
                                currentRow = table.getRow(newStartIndex);
                                yPos = currentRow.getRect(0).y;
                            }
                        } else {
                            currentRow = iterator.rowAt(i + 1);
                            // A row that spans pages continues at the y of its second fragment. A
                            // single-page row restarts at the top margin.
                            if (currentRow.getNumPages() >= 2) {
                                yPos = currentRow.getRect(1).y;
                            } else {
                                yPos = section.getMarginTop().getValue();
                            }
                        }

                        // determine last header row in the table;
                        for (int r = 0; r < table.getNumRows(); r++) {
                            if (table.getRow(r).getIsHeader().getValue())
                                hrs = r;
                            else
                                break;
                        }

                        if (hrs >= 0) {
                            // adjust yPos to be the position of the new header row based on position of last header row (vs. first row).
                            ElementRow headerRow = table.getRow(hrs);
                            // Moves yPos up by the height of the header block, measured from the
                            // top of row 0 to the bottom of the last header row. For example, row
                            // 0 at y=100 and a last header row at y=140 with height 20 give a
                            // 60-high block, so yPos 500 becomes 440 and the repeated headers end
                            // where the body row starts.
                            yPos -= headerRow.getRect(0).y + headerRow.getRect(0).height - table.getRow(0).getRect(0).y;
                            // adjust by the minimum top/bottom border width
                            if (currentRow != null)
                                yPos += Math.min(headerRow.getMinBottomBorderWidth(), currentRow.getMinTopBorderWidth());
                        }

                        // shift the rows (and cells within these rows) so that the first row is positioned at top of page.
                        int yOffs = table.getYPos() - yPos;
                        table.setYPos(yPos);
                        
                        for (int r = 0; r < table.getNumRows(); r++) {
                            ElementRow row1 = table.getRow(r);
                            if (!row1.getIsHeader().getValue())
                                break;
                            ElementRow elRow = new ElementRow(row1, true);
                            elRow.getRect(0).y -= yOffs;

                            this.emit(elRow);
                            for (int c = 0; c < elRow.getNumCells(); c++) {
                                ElementCell cell = elRow.getCell(c);
                                this.emit(cell);
                                ColumnLayout.shiftYPositions(cell.getBody(), 0, yOffs, true);
                                DocIterator di = new DocIterator(cell.getBody());
                                while (di.hasNext()) {
                                    Element cellElem = (Element) di.next();
                                    // Breaks inside header cell bodies are not copied onto the new
                                    // page.
                                    if (!(cellElem instanceof ElementBreak))
                                        this.emit(cellElem);
                                }
                                this.emit(new ElementCellEnd(cell));
                            }
                            this.emit(new ElementRowEnd(elRow));
                        }

                        if (keepRows || isLast == 0) {
                            // Step 2: Create a new row that pertains to the fragment(s) on this page.  If multi-page row, skip fragment(s)
                            // shown on previous page(s).
                            ElementRow curRow = new ElementRow(iterator.rowAt(i + 1), false);
                            curRow.copyCells(iterator.rowAt(i + 1));
                            // Removes the fragments already shown on earlier pages but always
                            // keeps at least one. For example, a row started at level 0 with 3
                            // fragments, now at pageLevel 2, gives min(2, 2)=2, so only the third
                            // fragment remains.
                            int toDelete = Math.min(pageLevel - tData.index, curRow.getNumPages() - 1);
                            if (toDelete > 0) {
                                curRow.deleteRect(0, toDelete);
                                this.emit(curRow);
                                // Earlier cells of the row are emitted empty so the current cell
                                // keeps its position. The current cell itself is the original,
                                // because the same cell is being closed on both pages.
                                for (int c = 0; c < iterator.cellIndexAt(i + 1); c++) {
                                    ElementCell cell = curRow.getCell(c);
                                    this.emit(cell);
                                    this.emit(new ElementCellEnd(cell));
                                }
                                // cell we are closing is same on both pages.
                                this.emit(iterator.cellAt(i + 1));
                            }
                        }
                    } else {
                        // We are doing the cell on this new page also
                        this.emit(iterator.cellAt(i + 1));
                    }
                }
            }

            // When rows are not kept, the current cell is not reopened and a split paragraph is
            // not carried over.
            if (!keepRows) {
               return;
            }
        }

        // Step 3: Add the current cell (may not have been added already)
        if (!resetTables)
            this.emit(iterator.currentCell());

        // we may have both a character and a para.  If so, the paragraph was broken and the character is its
        // last character - pass them along on the new page.
        if ((lastPara != null) && (lastChar != null)) {
            // A broken paragraph is continued only when an eoln follows. The copy has zero metrics
            // and loses its first rect, and is followed by a copy of its last char.
            if (iterator.hasNext()) {
                Element elem = iterator.peekElement();
                if (elem.getType() != 4) {
                    // Any other next element must be a para, cell end, break or table.
                    AssertException._assert((elem.getType() == 6) || (elem.getType() == 19) ||
                            (elem.getType() == 1) || (elem.getType() == 15));
                } else {
                    lastPara = new ElementPara(lastPara, true);
                    lastPara.setAscent(0);
                    lastPara.setDescent(0);
                    lastPara.setLeading(0);
                    lastPara.setTextWidth(0);
                    lastPara.deleteRect(0, 1);
                    this.emit(lastPara);

                    lastChar = new ElementChar(lastChar);
                    this.emit(lastChar);
                }
            }
        }
    }

    /**
     * Sends a single element to the builder.
     *
     * @param elem         Pointer to element to add.
     * @param nextElement  next element for passing into paragraph.
     * @throws IOException Any IO error.
     */
    private void processElem(Element elem, Element nextElement) throws IOException, OutputLimitationException {
        if (log.isDebugEnabled()) {
            log.debug("OutputDirector-processElem: elem = " + elem.toString());
        }
        // The finally block pairs endElement with every beginElement, including skipped elements,
        // thrown errors and unknown types.
        builder.beginElement(elem);
        try {
            if (! builder.acceptsElement(elem))
                return;

            switch (elem.getType()) {
                case 1 :
                    builder.writeBreak((ElementBreak)elem);
                    break;
                case 2 :
                    builder.writeCell((ElementCell)elem);
                    break;
                case 3 :
                    builder.writeChar((ElementChar)elem);
                    break;
                case 19 :
                    builder.writeCellEnd((ElementCellEnd)elem);
                    break;
                case 32 :
                    builder.writeChart((ElementChart)elem);
                    break;
                case 31 :
                    builder.writeContentControl((ElementContentControl)elem);
                    break;
                case 33 :
                    builder.writeContentControlEnd((ElementContentControlEnd)elem);
                    break;
                case 34 :
                    builder.writeContentControlTag((ElementContentControlTag)elem);
                    break;
                case 18 :
                    builder.writeRowEnd((ElementRowEnd)elem);
                    break;
                case 4 :
                    builder.writeEoln((ElementEoln)elem);
                    break;
                case 14 :
                    builder.writeEscape((ElementEscape)elem);
                    break;
                case 5 :
                    builder.writeField((ElementField)elem);
                    break;
                case 25 :
                    builder.writeFieldEnd((ElementFieldEnd)elem);
                    break;
                case 36 :
                case 37 :
                    break; // nothing to write
                case 21 :
                    builder.writeHeader((ElementHeader)elem);
                    break;
                case 22 :
                    builder.writeHeaderEnd((ElementHeaderEnd)elem);
                    break;
                case 12 :
                    builder.writeLink((ElementLink)elem);
                    break;
                case 13 :
                    builder.writeLinkEnd((ElementLinkEnd)elem);
                    break;
                case 23 :
                    builder.writeMark((ElementMark)elem);
                    break;
                case 24 :
                    builder.writeMarkEnd((ElementMarkEnd)elem);
                    break;
                case 6 :
                    // A para gets the char that follows it when there is one, otherwise the char
                    // carried over from the previous page.
                    ElementChar character = lastChar; // character passed along with the paragraph
                    if (nextElement instanceof ElementChar)
                        character = (ElementChar)nextElement;
                    builder.writePara((ElementPara)elem, character);
                    break;
                case 26 :
                    builder.writePdf((ElementPdf)elem);
                    ((ElementPdf)elem).close();
                    break;
                case 7 :
                    builder.writePicture((ElementPict)elem);
                    break;
                case 16 :
                    builder.writeRow((ElementRow)elem);
                    break;
                case 20 :
                    builder.writeSection((ElementSection)elem);
                    break;
                case 15 :
                    builder.writeTable((ElementTable)elem);
                    break;
                case 17 :
                    builder.writeTableEnd((ElementTableEnd)elem);
                    break;
                case 8 :
                    builder.writeTab((ElementTab)elem);
                    break;
                case 9 :
                    builder.writeText((ElementText)elem);
                    break;
                case 29 :
                    builder.writeTextbox((ElementTextbox)elem);
                    break;
                case 30 :
                    builder.writeTextboxEnd((ElementTextboxEnd)elem);
                    break;
                case 10 :
                    builder.writeUnknown((ElementUnknown)elem);
                    break;
                case 28 :
                    builder.writeCustom((ElementCustom)elem);
                    break;
                // endElement still runs for an unknown type before the exception propagates.
                default : throw new IllegalArgumentException("Unknown element type: " +elem.getType());
            }
        } finally {
            builder.endElement(elem);
        }
    }
}
