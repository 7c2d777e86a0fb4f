package net.evsavo.xmlreport;

import java.awt.Rectangle;
import java.io.IOException;
import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedList;

import net.evsavo.bean.BeanProviderException;
import net.evsavo.document.BodyHolder;
import net.evsavo.document.DocIterator;
import net.evsavo.document.DocumentSettings;
import net.evsavo.document.Element;
import net.evsavo.document.ElementBlock;
import net.evsavo.document.ElementBreak;
import net.evsavo.document.ElementCell;
import net.evsavo.document.ElementEoln;
import net.evsavo.document.ElementLine;
import net.evsavo.document.ElementPara;
import net.evsavo.document.ElementRow;
import net.evsavo.document.ElementSection;
import net.evsavo.document.ElementStack;
import net.evsavo.document.ElementTable;
import net.evsavo.document.ElementText;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.TraceException;
import net.evsavo.tags.TagException;
import net.evsavo.util.AssertException;

import org.apache.log4j.Logger;

/**
 * Format a list of nodes into rects.
 */
public class ColumnLayout implements ElementVisitor {

    /**
     * The report we are part of.
     */
    private ProcessReport report;

    private DocumentSettings documentSettings;

    private ElementStack stack;

    /**
     * Set once a forced break has been laid out.
     */
    private boolean breakPending = false;

    private boolean addedFirst = false;

    private TextMeasurer metrics = new TextMeasurer();

    /** Logger for this class. */
    private static Logger logger = Logger.getLogger(ColumnLayout.class);

    /**
     * Layout state is changed in place. Cells run between pushState and popState, so their changes
     * are undone afterwards.
     */
    private State current;


    /**
     * Lay out the elements of the current list from the given break location on.
     *
     * @param loc        where to start.
     * @param forced     if true, a start page break is added instead of a column or cell break.
     * @param skipBreaks if true no break is added after the laid out part.
     * @param level      the current stack level
     * @return true if the elements were laid out, false if the break was at the end of the list.
     */
    private boolean runFromBreak(BreakLoc loc, boolean forced, boolean skipBreaks, int level) throws IOException, DataSourceException, BeanProviderException, TagException {

        LinkedList elements = stack.currentList();
        // Types 2 and 3 are the table breaks handled by runRowBreak and runCellBreak. The element
        // at the break index is expected to be the table.
        if ((loc.getType() == 2 || loc.getType() == 3)) {
            // should be at start of a table
            ElementTable table = (ElementTable) elements.get(loc.getIndBreakInPara());
            stack.addElement(table);
            stack.setBottomRight(loc.getRowBreak(), 0);

            boolean oursDone;
            if (loc.getType() == 2)
                oursDone = runRowBreak(loc, level);
            else
                oursDone = runCellBreak(loc, forced, level);

            stack.popLevel();
            // if we have room on the page, move on
            if (current.hasRoomOnPage())
                current.breakLoc.setParaBreak(stack.currentList().size());
            // If the table was the last element, nothing follows it to lay out.
            if (loc.getIndBreakInPara() >= elements.size() - 1) {
                return oursDone;
            }
            // The elements after the table are taken off the list and laid out again behind it.
            elements = extractTail(elements, loc.getIndBreakInPara() + 1); // removes them from the stored list
            cleanList(elements);
            Element elementBeg;
            for (DocIterator iter = new DocIterator(elements); iter.hasNext(); ) {
                elementBeg = (Element) iter.next();
                elementBeg.resetFormatting();
                iter = elementBeg.accept(this, iter, 0);
            }
            endLine(null, false, true);
            return oursDone;
        }

        // A break at or past the end adds only the closing break and records its position. The
        // return is false because nothing was laid out.
        if (loc.getIndBreakInPara() >= elements.size()) {
            if (forced)
                stack.addElement(new ElementBreak(5));
            else {
                if (!stack.isCurrentFlagged())
                    stack.addElement(new ElementBreak(2));
                else {      // nested
                    stack.addElement(new ElementBreak(3));
                }
                if (current.sectionFormat.isColumns()) {
                    // In columns, the next state starts right after the break just added.
                    current.nextState = new State(current);
                    current.nextState.breakLoc.setParaBreak(stack.currentList().size());
                }
            }
            current.breakLoc.setParaBreak(stack.currentList().size());
            return false;
        }

        // remove breaks left at the break position (types 1 and 6 stay)
        while (stack.currentList().size() > loc.getIndBreakInPara()) {
            Element elementEnd = (Element) stack.currentList().get(loc.getIndBreakInPara());
            if (!(elementEnd instanceof ElementBreak))
                break;
            ElementBreak breakEnd = (ElementBreak) elementEnd;
            if (breakEnd.getBreak() == 1 || breakEnd.getBreak() == 6)
                break;
            stack.currentList().remove(loc.getIndBreakInPara());
            if (stack.currentList().size() <= loc.getIndBreakInPara())
                loc.setParaBreak(stack.currentList().size() - 1);
        }

        BreakInfo block = measureBody(stack, loc.getIndBreakInPara());

        // A forced break in columns records the bottom of the measured block as this column's
        // offset.
        if (forced && current.sectionFormat.isColumns())
            current.columnOffsets[current.column - 1] = block.rect.y + block.rect.height;

        if (elements.size() <= block.breakState.breakLoc.getIndBreakInPara() + 1) {
            // at end of list
            TraceException.traceIf(!forced);
            TraceException.traceIf(forced);
            if (forced)
                stack.addElement(new ElementBreak(5));
            else {
                if (!stack.isCurrentFlagged())
                    stack.addElement(new ElementBreak(2));
                else {      // nested
                    stack.addElement(new ElementBreak(3));
                }
                if (current.sectionFormat.isColumns()) {
                    TraceException.trace();
                    current.nextState = new State(current);
                    current.nextState.breakLoc.setParaBreak(stack.currentList().size());
                }
            }
            current.breakLoc.setParaBreak(stack.currentList().size());
            return false;

        }

        // From here on, elements no longer holds the tail. The break added below therefore goes
        // after the part kept on this page.
        LinkedList paraStart = extractTail(elements, loc.getIndBreakInPara()); // removes them from the stored list
        cleanList(paraStart);
        if (stack.currentList().size() <= loc.getIndBreakInPara())
            loc.setParaBreak(stack.currentList().size() - 1);

        if (!skipBreaks) {
            if (forced)
                stack.addElement(new ElementBreak(5));
            else if (!stack.isCurrentFlagged())
                elements.add(new ElementBreak(2));
            else {      // nested
                elements.add(new ElementBreak(3));
            }
        }

        State state = new State(current);
        state.copyFrom(block.breakState);
        nextBreakLoc(state);
        if (current.sectionFormat.isColumns() && !forced) {
            current.nextState = new State(current);
            current.nextState.breakLoc.setParaBreak(stack.currentList().size());
        }

        if (block.blank)
            current.listPara = null;
        else {
            // Rects beyond the page count reached are deleted. The page count is 1 plus the number
            // of breaks from startIndex up to, but not including, the last element.
            if (block.state.listPara.getNumPages() > 1) {
                int page = 1;
                Element elementPrev = null;
                // counts the breaks before the last element
                for (Iterator iter = elements.listIterator(block.startIndex); iter.hasNext(); ) {
                    Element elementBeg = (Element) iter.next();
                    if (elementPrev instanceof ElementBreak)
                        page++;
                    elementPrev = elementBeg;
                }
                int pagesToDel = block.state.listPara.getNumPages() - page;
                if (pagesToDel > 0)
                    block.state.listPara.deleteRect(page, pagesToDel);
            }
            // update height of last rect
            block.state.listPara.getLastRect().height = block.rect.height;
            Rectangle rectNew = new Rectangle(block.rect); // copy so we don't double reference it
            if (forced || current.sectionFormat.isColumns())
                rectNew.x = current.textX;
            rectNew.y = current.yPos;
            // The x position is only reset for forced breaks and columns. Otherwise the measured x
            // is kept.
            rectNew.width = getParaWidth(current, block.state.listPara);
            rectNew.height = 0;
            // new empty rect at the current position
            block.breakState.listPara.addRect(rectNew);
            block.breakState.listPara.setNumLines(block.lineCount + 1);
        }

        current.resetFlags();
        // yCurrent sits one line below yPos, using the container's line metrics, or 0 without a
        // container.
        current.yCurrent = current.yPos + (current.container == null ? 0 : current.container.getAscent() + current.container.getDescent() + current.container.getLeading());
        // breakPending is set before the tail is laid out, so the elements visited next see it.
        if (forced)
            breakPending = true;

        Element elementBeg;
        for (DocIterator iter = new DocIterator(paraStart); iter.hasNext(); ) {
            elementBeg = (Element) iter.next();
            elementBeg.resetFormatting();
            iter = elementBeg.accept(this, iter, 0);
        }
        endLine(null, false, true);

        // move the next break past this one if it is too close
        if (current.breakLoc.getType() == 1 && current.breakLoc.getIndBreakInPara() <= loc.getIndBreakInPara() + 1)
            current.breakLoc.setParaBreak(Math.min(loc.getIndBreakInPara() + 2, stack.currentList().size()));

        return true;

    }

    /**
     * Continue a table that was broken after a row.
     *
     * @return false if the break was on the last row, else true.
     */
    private boolean runRowBreak(BreakLoc loc, int level) throws IOException, DataSourceException, BeanProviderException, TagException {

        AssertException._assert(stack.getEmptyState() == 1);

        ElementTable table = stack.currentTable();
        current.yPos += table.getTrueHeaderHeight(loc.getRowBreak());
        table.getRow(loc.getRowBreak()).setBreakAfter(2);
        // A break on the last row leaves nothing to continue, so no rows are moved.
        if (loc.getRowBreak() == table.getNumRows() - 1)
            return false;

        // move the rows after the break row into a new table
        ElementTable tableTop = new ElementTable(table, false);
        // Each removed last row is inserted at index 0, so tableTop keeps the original order. For
        // example, with 6 rows and rowBreak 2, rows 3 to 5 move and rows 0 to 2 stay.
        while (table.getNumRows() > loc.getRowBreak() + 1)
            tableTop.addRow(0, table.removeLastRow());

        cleanTable(tableTop);
        DocIterator iter = new DocIterator(tableTop, null, level);

        int col = 0;
        ElementRow topRow = tableTop.getRow(0);
        for (; col < topRow.getNumCells(); col++) {
            ElementCell cell = topRow.getCell(col);
            if (cell.isChildVertMerged()) {
                // set the new location of the break cursor
                ElementCell cellHeader = cell.getVertMergeParent();
                CellBreakLoc cellHeaderBreakLoc = (CellBreakLoc) cellHeader.getBreakLoc();
                int trueCol = topRow.getTrueCol(col);
                int tableHeaderRow = cellHeaderBreakLoc.getRowInd();
                stack.setTopLeft(tableHeaderRow, stack.currentTable().getRow(tableHeaderRow).getColIndex(trueCol));
                pushState(true, false);
                Rectangle currentRect = new Rectangle(stack.currentRow().getLastRect());
                currentRect.y = current.yPos;
                currentRect.height = 0;
                startCell(topRow, currentRect, col, cell);

                // broke inside the cell: step back to a line that ends above the bottom of the rows kept
                if (cellHeaderBreakLoc.getBreakLoc().getType() == 1) {
                    // yMax is the bottom of the last row kept on this page. Lines of the merged
                    // cell must end at or above it.
                    int yMax = (int) (table.getLastRow().getLastRect().getY() + table.getLastRow().getLastRect().getHeight());
                    int yTextCandidate = 0;
                    int yBlockCandidate = 0;
                    int fromBottom = Math.min(cellHeaderBreakLoc.getBreakLoc().getIndBreakInPara(), cellHeader.getBody().size() - 1);
                    // This walks backward from the break index; index 0 is never examined. Each
                    // line whose preceding text or block reaches below yMax pulls the break back
                    // to that line.
                    for (int ind = fromBottom; ind > 0; ind--) {
                        Element element = (Element) cellHeader.getBody().get(ind);
                        if (element instanceof ElementText)
                            yTextCandidate = Math.max(yTextCandidate, ((ElementText) element).getYPos());
                        else if (element instanceof ElementBlock) {
                            TraceException.trace();
                            ElementBlock block = (ElementBlock) element;
                            yBlockCandidate = Math.max(yBlockCandidate, block.getYPos() + block.getDisplayHeight());
                        } else if (element instanceof ElementLine && (yTextCandidate != 0 || yBlockCandidate != 0)) {
                            ElementLine line = (ElementLine) element;
                            // The first line, scanning back, whose text plus descent and block
                            // bottom both fit within yMax ends the search.
                            if (yTextCandidate + line.getDescent() <= yMax && yBlockCandidate <= yMax)
                                break;
                            cellHeaderBreakLoc.getBreakLoc().setParaBreak(ind);
                            yBlockCandidate = 0;
                            yTextCandidate = 0;
                        }
                    }
                }

                runFromBreak(cellHeaderBreakLoc.getBreakLoc(), false, false, level + 1);

                // this sets the new spot for the split cursor on the next page.
                cell.getVertMergeParent().setBreakLoc(new CellBreakLoc(current.breakLoc, current.yCurrent, cellHeaderBreakLoc.getRowInd()));
                popState(false, false, true);
            }
        }

        stack.setTopLeft(table.getNumRows() - 1, 0);
        // running the table
        int xT = current.textX;
        int lX = current.leftX;
        int rX = current.rightX;
        Element elementRun;
        for (; iter.hasNext(); ) {
            elementRun = (Element) iter.next();
            elementRun.resetFormatting();
            iter = elementRun.accept(this, iter, 0);
        }
        current.textX = xT;
        current.leftX = lX;
        current.rightX = rX;

        if (current.breakLoc.getType() == 0) {
            AssertException._assert(false);
            current.breakLoc = new BreakLoc(loc);
            current.breakLoc.rowBreak++;
        }

        return true;
    }

    /**
     * Continue a table that was broken inside a row.
     *
     * @return true.
     */
    private boolean runCellBreak(BreakLoc loc, boolean forced, int level) throws IOException, DataSourceException, BeanProviderException, TagException {

        // Cell breaks are never forced; only runFromBreak's non-table path handles forced breaks.
        AssertException._assert(!forced);
        AssertException._assert(stack.getEmptyState() == 1);

        ElementTable table = stack.currentTable();
        current.yPos += table.getTrueHeaderHeight(loc.getRowBreak());

        ElementTable tableTop = new ElementTable(table, false);
        // move the rows after the break row into a new table
        while (table.getNumRows() > loc.getRowBreak() + 1)
            tableTop.addRow(0, table.removeLastRow());

        ElementRow row = table.getLastRow();
        row.setBreakWithin(true);

        // The continued row gets a new, zero-height rect at the top of this page. Its height is
        // filled in by calcRect.
        Rectangle currentRect = new Rectangle(row.getLastRect());
        currentRect.y = current.yPos;
        // height is 0 cause we are just starting the row and will need a new rect
        currentRect.height = 0;
        row.addRect(currentRect);

        // Cells start below the row's widest top border.
        current.yPos += stack.currentRow().getMaxTopBorderWidth();

        RowMarkers rowMarkers = current.rowMarkers = new RowMarkers();

        // run each cell from its break location and record where it stopped
        for (int col1 = 0; col1 < row.getNumCells(); col1++) {
            BreakLoc cellBreakLoc = null;
            int rowInd = 0;
            int colInd = 0;
            ElementCell cell = row.getCell(col1);
            // A vertically merged child continues from its merge parent's stored break, on the
            // parent's row and column. Other cells use the marker for their own column.
            if (cell.isChildVertMerged()) {
                ElementCell cellHeader = cell.getVertMergeParent();
                CellBreakLoc cellHeaderBreakLoc = (CellBreakLoc) cellHeader.getBreakLoc();
                rowInd = cellHeaderBreakLoc.getRowInd();
                cellBreakLoc = cellHeaderBreakLoc.getBreakLoc();
                int trueCol = row.getColIndex(col1);
                colInd = table.getRow(rowInd).getColIndex(trueCol);
            } else {
                cellBreakLoc = (BreakLoc) loc.getCellMarkers().get(col1);
                rowInd = table.getNumRows() - 1;
                colInd = col1;
            }
            stack.setTopLeft(rowInd, colInd);
            pushState(true, false);
            startCell(row, currentRect, col1, cell);

            runFromBreak(cellBreakLoc, false, false, level + 1);

            if (cell.isChildVertMerged()) {
                // this sets the new spot for the split cursor on the next page.
                cell.getVertMergeParent().setBreakLoc(new CellBreakLoc(current.breakLoc, current.yCurrent, rowInd));
            }

            boolean restartRow;
            boolean finishRow;
            // Type 1 restarts the row when the break is inside the body and finishes it otherwise.
            // Type 2 restarts, unless it broke after the last row of a table that ends the cell.
            // Type 3 always restarts, and other types do neither.
            switch (current.breakLoc.getType()) {
                case 1:
                    restartRow = current.breakLoc.getIndBreakInPara() < stack.currentCell().getBody().size();
                    finishRow = current.breakLoc.getIndBreakInPara() >= stack.currentCell().getBody().size();
                    break;
                case 2:
                    restartRow = true;
                    finishRow = false;
                    TraceException.traceIf(current.breakLoc.getIndBreakInPara() > stack.currentCell().getBody().size() - 1);
                    // broke after the last row of a table that ends the cell
                    if (current.breakLoc.getIndBreakInPara() == stack.currentCell().getBody().size() - 1) {
                        Element last = stack.currentCell().getBodyLast();
                        if (last instanceof ElementTable && current.breakLoc.getRowBreak() == ((ElementTable) last).getNumRows() - 1) {
                            restartRow = false;
                            finishRow = true;
                        }
                    }
                    break;
                case 3:
                    restartRow = true;
                    finishRow = false;
                    break;
                default:
                    finishRow = false;
                    restartRow = false;
                    break;
            }

            // A cell counts as restarting only if it did not also finish.
            rowMarkers.addCell(current, restartRow && !finishRow, finishRow, false);
            popState(false, false, true);

        }

        // get the height of the row at the current pos.
        stack.setTopLeft(table.getNumRows() - 1, -1);
        stack.currentRow().calcRect(table, current.pageSection.getMarginTop().getValue());
        completeRow();

        // Any cell that broke makes the whole row a cell break with the recorded markers.
        // Otherwise a row break is recorded; with neither, breakLoc is unchanged.
        if (rowMarkers.isCellBreak()) {
            current.breakLoc.setCellBreak(loc.getIndBreakInPara(), loc.getRowBreak(), rowMarkers.markers);
            current.keepStartOverridden = false;
        } else if (rowMarkers.isRowBreak()) {
            current.breakLoc.setRowBreak(loc.getIndBreakInPara(), loc.getRowBreak());
            current.keepStartOverridden = false;
        }

        // the rows we didn't do
        if (tableTop.getNumRows() > 0) {
            Element element;
            DocIterator iter = new DocIterator(tableTop, null, level);
            while (iter.hasNext()) {
                element = (Element) iter.next();
                element.resetFormatting();
                iter = element.accept(this, iter, 0);
            }
        }

        return true;
    }


    /**
     * Clean the cell bodies of all tables in the list, descending into nested bodies.
     *
     * @param elements the list to clean.
     */
    private void cleanList(LinkedList elements) {
        for (Iterator iter = elements.iterator(); iter.hasNext(); ) {
            Element element = (Element) iter.next();
            if (element instanceof ElementTable) {
                ElementTable table = (ElementTable) element;
                cleanTable(table);
            } else if (element instanceof BodyHolder) {
                BodyHolder holder = (BodyHolder) element;
                cleanList(holder.getElementBody());
            }
        }
    }

    /**
     * Clean the body of every cell in the table.
     *
     * @param table the table to clean.
     */
    private void cleanTable(ElementTable table) {
        for (int ind = 0; ind < table.getNumRows(); ind++) {
            ElementRow row = table.getRow(ind);
            for (int ind1 = 0; ind1 < row.getNumCells(); ind1++) {
                ElementCell cell = row.getCell(ind1);
                // The body is emptied first, then refilled with its cleaned copy. Adding before
                // extracting would duplicate the content.
                LinkedList body = extractTail(cell.getBody(), 0);
                cleanList(body);
                cell.getBody().addAll(body);
            }
        }
    }

    /**
     * Remove the elements from startIndex on from the list, dropping breaks and joining consecutive texts.
     *
     * @param in         the list to remove the elements from.
     * @param startIndex index of the first element to remove
     * @return the removed elements, starting with a paragraph, table, section or a new eoln.
     */
    private LinkedList extractTail(LinkedList in, final int startIndex) {
        LinkedList out = new LinkedList();
        while (in.size() > startIndex) {
            // we remove from the end
            Element element = (Element) in.removeLast();
            // Walking from the end, line ends other than type 1 are dropped, as are breaks other
            // than types 1 and 6. The breaks from an earlier layout pass therefore do not survive
            // into the re-laid tail.
            if ((element instanceof ElementEoln && ((ElementEoln) element).getBreak() != 1) ||
                    (element instanceof ElementBreak && ((ElementBreak) element).getBreak() != 6 && ((ElementBreak) element).getBreak() != 1))
                continue;

            // join consecutive texts
            if (out.size() > 0 && element instanceof ElementText && out.get(0) instanceof ElementText) {
                ((ElementText) out.get(0)).getBuffer().insert(0, ((ElementText) element).getText());
                continue;
            }

            if (element instanceof ElementLine)
                ((ElementLine) element).resetContentMetrics();
            out.addFirst(element);
        }

        if (out.size() > 0) {
            Element element2 = (Element) out.getFirst();
            // The tail must start at a line start. Anything other than a paragraph, table or
            // section gets a new type 2 line end in front.
            if (!((element2 instanceof ElementPara) || (element2 instanceof ElementTable) || (element2 instanceof ElementSection)))
                out.add(0, new ElementEoln(2));
        }

        return out;
    }

    /**
     * Apply keep-together, keep-with-next and widow control to the lines of a paragraph.
     *
     * @param lineNum   current line being considered.
     * @param lineCount the total number of lines.
     * @return the number of lines that should remain on the page.
     */
    private int linesToKeep(ElementPara paraOut, int lineNum, final int lineCount) {
        // With the keep-start override, whatever fits stays. When nothing fits, one line is still
        // kept, or none if the paragraph has no lines.
        if (current.keepStartOverridden) {
            if (lineNum > 0)
                return lineNum;
            else
                return Math.min(1, lineCount);
        }
        // When the last line fits, all lines stay, unless keep-with-next applies and is not
        // overridden.
        if ((lineNum == lineCount) && (!paraOut.getProps().getKeepWithNext().getValue() || current.keepNextOverridden))
            return lineNum;

        // Keep-together and keep-with-next move the whole paragraph: no lines stay.
        if (paraOut.getProps().getKeepTogether().getValue() || paraOut.getProps().getKeepWithNext().getValue())
            return 0;

        if (paraOut.getProps().getWidows().getValue()) {
            if (lineCount > 3 && lineNum != 1) {
                // Widow control keeps all but the last two lines. For example, 5 lines with
                // lineNum 5 keeps 3 and moves 2. With 3 or fewer lines, or at the first line,
                // nothing stays and the whole paragraph moves.
                return Math.min(lineNum, lineCount - 2);
            } else
                return 0;
        }
        return lineNum;
    }

    /**
     * Done adding a line. Set its metrics and move the y position below it.
     *
     * @param iter      iterator at current location, or null.
     * @param only      passed on to the line-end handling.
     * @param clearPara if true, the current paragraph is cleared afterwards.
     */
    private void endLine(final DocIterator iter, boolean only, final boolean clearPara) throws IOException, DataSourceException, TagException, BeanProviderException {
        // With no open paragraph, there is no line to end.
        if (current.listPara == null)
            return;

        AssertException._assert(current.container != null);

        // Negative leading is clamped to 0 before the line is measured.
        current.listPara.setLeading(Math.max(0, current.listPara.getLeading()));

        processAttributes(current.listPara);

        // an empty line still gets the height of a space
        if (!current.rowOpen && !current.listPara.isCollapsed()) {
            try {
                // The displayed font size is halved before measuring. The float metrics below are
                // multiplied by 20 into the integer units the paragraph stores.
                TextMetrics textMetrics = metrics.measureText(" ", documentSettings.findFontByName(current.currentChar.getFont(3).getValue()).getFontFace(), (float) ((float) (report == null ? current.currentChar.getDisplayedFontSize(0) : report.adjustFontSize(current.currentChar.getDisplayedFontSize(0))) / 2.0d), documentSettings.findFontByName(current.currentChar.getFont(3).getValue()).getFontStyle());
                updateAscent(current.listPara, (int) (textMetrics.getAscent() * 20.0f));
                current.listPara.setDescent(Math.max(current.listPara.getDescent(), (int) (textMetrics.getDescent() * 20.0f)));
                TraceException.traceIf(current.listPara.isCollapsed());
                current.listPara.setLeading(Math.max(current.listPara.getLeading(), (int) (textMetrics.getLeading() * 20.0f)));
                current.yCurrent = current.yPos + current.container.getAscent() + current.container.getDescent() + current.container.getLeading();
            } catch (NullPointerException e) {
            }
        }

        // The paragraph break is counted before yPos moves past the line.
        current.countParaBreak(current.hasRoomOnPage());

        // The line's top is saved for the height of the rect added below.
        int yPos = current.yPos;
        int textHeight = current.container.getTextHeight();
        current.yPos += textHeight;
        if (current.listPara != null) {
            if (current.listPara.getProps().getSpaceBetween().getValue() != 0) {
                int extra = 0;
                switch (current.listPara.getProps().getSpaceRule().getValue()) {
                    case -1:
                    case 1:
                        // A fixed rule adds the gap between the absolute rule value and the line
                        // height. For example, rule 300 and textHeight 200 add 100. A taller line
                        // gives a negative value, which is clamped to 0 below.
                        extra = Math.abs(current.listPara.getProps().getSpaceBetween().getValue()) - textHeight;
                        break;
                    case 0:
                        // Proportional spacing scales the line height by the rule value over 240,
                        // then keeps only the part above the line height. For example, textHeight
                        // 200 and spaceBetween 360 give 200*360/240 - 200 = 100 extra.
                        extra = (textHeight * Math.abs(current.listPara.getProps().getSpaceBetween().getValue()) / 240) - textHeight;
                        break;
                }
                extra = Math.max(0, extra);
                current.listPara.setBetweenLineSpaceAfterPara(extra);
                current.yPos += extra;
            }
        }
        if (current.listPara == null) {
            if (!current.keepStartOverridden) {
                AssertException._assert(false);
                Rectangle rect = new Rectangle(current.currentPara.getLastRect());
                rect.y = yPos;
                rect.height = current.yPos - yPos;
                current.currentPara.addRect(rect);
            }
            return;
        }

        // The last rect grows to reach the new yPos, including any between-line space.
        current.listPara.getLastRect().height = current.yPos - current.listPara.getLastRect().y;

        // an exact row height limits the line
        if (stack.getEmptyState() == 1 && !stack.currentCell().isVertMerged()) {
            ElementRow rowCurrent = stack.currentRow();
            if (rowCurrent != null && rowCurrent.getProps().getHeight().getValue() < 0) {
                ElementRow rowPrevious = null;
                // Without a usable iterator row, the previous row is taken from the deepest
                // flagged stack level that has a valid index. Level 0 is never checked.
                if (iter == null || iter.getDepth() <= 1 || iter.getIndex() == -1) {
                    for (int ind = stack.depth() - 1; ind > 0; ind--) {
                        if (stack.isLevelFlagged(ind) && stack.indexAt(ind) != -1) {
                            rowPrevious = stack.rowAt(ind);
                            break;
                        }
                    }
                } else
                    rowPrevious = iter.getRow();
                TraceException.traceIf(rowPrevious == null);
                // A negative row height is added to the row top as a distance. For example, with
                // row top 1000, height -400 and a previous bottom border of 20, the limit is 1380.
                // A line rect at y 1300 with height 200 is then cut to 80, and yPos becomes 1380.
                int heightLimit = rowCurrent.getLastRect().y - rowCurrent.getProps().getHeight().getValue() - (rowPrevious == null ? 0 : rowPrevious.getMaxBottomBorderWidth());
                Rectangle rect = current.listPara.getLastRect();
                rect.height = Math.max(0, Math.min(rect.height, heightLimit - rect.y));
                current.yPos = rect.y + rect.height;
            }
        }

        handleLineEnd(only);

        // Only with clearPara is the paragraph closed, so the next text starts a new one.
        if (clearPara)
            current.listPara = null;
    }

    /**
     * Returned by measureBody to tell where we went.
     */
    private static class BreakInfo {
        /**
         * The rect where we got to.
         */
        public Rectangle rect;

        /**
         * How many lines in the para we ran.
         */
        public int lineCount;

        /**
         * The state after the break.
         */
        public State breakState;

        /**
         * True if nothing was laid out.
         */
        public boolean blank;

        /**
         * The index into the elements where we need to start.
         */
        public int startIndex;

        /**
         * Our state when we got there.
         */
        public State state;

        public int endIndex;

        private BreakInfo() {
        }

    }

    /**
     * The information describing one cell break position.
     */
    private static class CellBreakLoc implements Serializable {
        /**
         * The break location in the cell.
         */
        private BreakLoc breakLoc;

        /**
         * Bottom position at the break.
         */
        private int yMax;

        /**
         * The index of the row this cell is on.
         */
        private int rowInd;

        /**
         * Create the cell break location.
         *
         * @param breakLoc the break location in the cell.
         * @param yMax     bottom position at the break.
         * @param rowInd   the index of the row this cell is on.
         */
        public CellBreakLoc(BreakLoc breakLoc, int yMax, int rowInd) {
            // The given BreakLoc is kept by reference, not copied.
            this.breakLoc = breakLoc;
            this.yMax = yMax;
            this.rowInd = rowInd;
        }

        /**
         * Get the break location in the cell.
         *
         * @return the break location in the cell.
         */
        public BreakLoc getBreakLoc() {
            return breakLoc;
        }

        /**
         * Get bottom position at the break.
         *
         * @return bottom position at the break.
         */
        public int getYMax() {
            return yMax;
        }

        /**
         * Get the index of the row this cell is on.
         *
         * @return the index of the row this cell is on.
         */
        public int getRowInd() {
            return rowInd;
        }

    }

}
