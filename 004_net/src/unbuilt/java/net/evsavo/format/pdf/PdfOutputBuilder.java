/*
 * Turns a stream of document elements into PDF pages through an ItextOutputBuilder, which does the
 * actual drawing. acceptElement queues text and inline elements into the pending list. The
 * paragraph, end-of-line, cell, row, table, section and break handlers then flush that list as one
 * drawn line, passing the current paragraph, list depth and the last character's formatting. Table
 * rows are collected per table level and their borders are drawn at table end or before a page
 * change, while consecutive paragraphs with matching borders are grouped and drawn together. Page
 * headers are laid out inside a pushed table-stack level whose State snapshot keeps body state
 * intact. The constructor opens the first page, and finish must be called last to flush everything
 * and close the output.
 */
package net.evsavo.format.pdf;

import pdf.itext.ItextOutputBuilder;

import java.awt.Rectangle;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;

import net.evsavo.document.Border;
import net.evsavo.document.DocumentBody;
import net.evsavo.document.Element;
import net.evsavo.document.ElementBreak;
import net.evsavo.document.ElementCell;
import net.evsavo.document.ElementCellEnd;
import net.evsavo.document.ElementChar;
import net.evsavo.document.ElementEoln;
import net.evsavo.document.ElementField;
import net.evsavo.document.ElementFieldTOC;
import net.evsavo.document.ElementHeader;
import net.evsavo.document.ElementHeaderEnd;
import net.evsavo.document.ElementLine;
import net.evsavo.document.ElementLink;
import net.evsavo.document.ElementLinkEnd;
import net.evsavo.document.ElementMark;
import net.evsavo.document.ElementMarkEnd;
import net.evsavo.document.ElementPara;
import net.evsavo.document.ElementPdf;
import net.evsavo.document.ElementPict;
import net.evsavo.document.ElementRow;
import net.evsavo.document.ElementSection;
import net.evsavo.document.ElementTab;
import net.evsavo.document.ElementTable;
import net.evsavo.document.ElementTableEnd;
import net.evsavo.document.ElementText;
import net.evsavo.document.ElementTextbox;
import net.evsavo.document.HeaderInfo;
import net.evsavo.document.ListLevel;
import net.evsavo.document.RgbColor;
import net.evsavo.document.Worksheet;
import net.evsavo.env.DebugTrap;
import net.evsavo.format.FormatException;
import net.evsavo.format.OutputBuilder;
import net.evsavo.format.PageSplitter;
import net.evsavo.util.AssertException;
import net.evsavo.xmlreport.ProcessPdfAPI;
import net.evsavo.xmlreport.TextMetricsService;
import net.evsavo.xmlreport.LocaleUtil;

import org.apache.log4j.Logger;

public class PdfOutputBuilder extends OutputBuilder {
    /**
     * Receives every drawing call; it is created last in the constructor because it takes this
     * builder and immediately starts the first page.
     */
    private ItextOutputBuilder output;

    private DocumentBody body = null;

    // elements waiting to be drawn as a line
    private LinkedList pending = new LinkedList();
    // true if pending holds text that still has to be drawn
    boolean hasPending;
    boolean flag;
    // the last character element seen; its formatting is used when drawing the pending line
    private ElementChar placeholder;
    /**
     * Set false once a picture is added and back to true on each new page or state reset; its
     * value is handed to output.drawSpacer.
     */
    private boolean rectOk = true;
    private int equalsCount = 0;
    private int savedIndex = 0;
    // the last line processed.
    private ElementLine lastLine = null;
    // how many \n's we have hit in the current paragraph.
    private int eolCount = 0;
    // paragraph element last seen
    private ElementPara currentPara;
    // paragraph whose borders were last checked
    private ElementPara bodyPara;
    // previous paragraph handled
    private ElementPara prevPara;
    // the section we are currently in.
    private ElementSection section;
    // last tab element seen.
    private ElementTab pendingTab = null;
    /**
     * Left edge for a bullet, recomputed on every paragraph and end of line from the section's
     * left margin, or the current cell's x, plus the paragraph's left indent.
     */
    private int bulletX;
    /**
     * true if we have a tab leader char somewhere on the current line.
     */
    private boolean hasTabLeader;
    // the text of the current bullet
    private ElementText bulletText;
    /**
     * Refreshed from getCellIndex() on each cell, with the prior value kept in prevCellIndex; a
     * table end adds one to prevCellIndex.
     */
    private int cellIndex = 0;
    private int prevCellIndex = 0;
    // current bookmark
    private ElementMark currentMark;
    // position the current bookmark starts at, -1 if not known yet
    private int minX, minY;
    // Table of contents entries
    private String[] tocEntries;
    /**
     * Starts at 0 and is passed with tocEntries to every bookmark that is added.
     */
    private int headerIndex;
    // list info for current paragraph
    private ListLevel listLevelInfo = null;
    // first paragraph of the pending paragraph borders
    private ElementPara pendingBorderPara = null;
    private int leaderCount = 0;
    // the last link seen.
    ElementLink leftBorderLink = null;
    /**
     * Copied from the API settings in the constructor.
     */
    private int fontLevel = 0;
    // height of the page in twips.
    private int pageHeightTwips = 15840;
    // how many line breaks in the current line
    private int listDepth = 0;
    // listDepth when the current paragraph started
    private int savedListDepth = 0;
    private int ltr = 0;
    /**
     * Supplies field results; handleSection enters each new section into it and newPage advances
     * it once per page.
     */
    private ElementField.FieldData fieldData;
    /**
     * false while inside a header/footer.
     */
    private boolean outsideHeader = true;
    /**
     * true when a page break was seen and the new page has not been started yet.
     */
    private boolean breakPending = false;
    /**
     * true until the first worksheet has been hit
     */
    private boolean firstSheet = true;
    /**
     * How many levels of tables we are in now.
     */
    private int tableDepth = 0;

    TextMetricsService textMetrics = new TextMetricsService();

    /**
     * Default resolution for pictures; the constructor replaces it with the "default.image.dpi"
     * locale property when that property is non-empty.
     */
    private int imageDpi = 96;

    private static Logger logger = Logger.getLogger(PdfOutputBuilder.class);

    // saved state, one entry per table stack level
    private LinkedList stateStack = new LinkedList();

    /**
     * Handed to output.addImages whenever images are flushed: before table borders are drawn,
     * before a page change and in finish.
     */
    private ArrayList images = new ArrayList();

    /**
     * cells we have entered.
     */
    private LinkedList cells = new LinkedList();

    // all rows we encounter.
    private LinkedList allRows = new LinkedList();

    // are we inside a cell
    private boolean inCell;

    // page number a vertically merged cell started on, keyed by its merge parent
    private HashMap vertMergeIndex;
    /**
     * Counts pages started after the first one: newPage adds one, so the opening page is 0.
     * handleCell stores the value per vertical merge parent.
     */
    int pageNumber;

    /**
     * pushTableStack() - push a level and save the current state
     */
    protected void pushTableStack() {
        // The base class level is pushed first and the current values are snapshotted next, so the
        // popped State restores exactly what was active before this call.
        super.pushTableStack();

        stateStack.add(new State());

        // After saving, the new level begins from defaults, so headers laid out here cannot change
        // the body's current paragraph, list depth or pending borders.
        resetState();
    }

    /**
     * popTableStack() - pop a level and restore the saved state
     */
    protected void popTableStack() {
        // Restores the most recently pushed snapshot, so every pop must match an earlier push;
        // with an empty stack, removeLast throws NoSuchElementException.
        super.popTableStack();
        ((State) stateStack.removeLast()).restore();
    }

    /**
     * resetState()
     */
    protected void resetState() {
        // A fresh character inside a new paragraph built from the document header gives a default
        // formatting to lines drawn before any ElementChar arrives; body must already be set.
        placeholder = new ElementChar(new ElementPara(body.getHeader()));
        rectOk = true;
        equalsCount = 0;
        savedIndex = 0;
        currentPara = null;
        eolCount = 0;
        lastLine = null;
        pendingTab = null;
        listLevelInfo = null;
        pendingBorderPara = null;
        bulletX = 0;
        hasTabLeader = false;
        // A deferred page break is dropped here, so only the State saved before the reset keeps
        // it.
        breakPending = false;
        listDepth = 0;
    }

    //
    // EVENT HANDLING
    //

    /**
     * Handle the start of an element.
     *
     * @param element element to handle.
     * @throws java.io.IOException - pass it on
     * @throws net.evsavo.format.FormatException
     *                             - pass it on
     */
    public void handleElement(Element element) throws IOException, FormatException {
        super.handleElement(element);
    }

    /**
     * Handle the end of an element.
     *
     * @param element element to handle.
     */
    public void endElement(Element element) {
        super.endElement(element);
    }

    /**
     * drawTableBorders() - draw the borders of the given rows. The borders are collected as paths of segments
     * and each path is then drawn.
     *
     * @param table the table
     * @param rows  rows we need to draw
     */
    protected void drawTableBorders(ElementTable table, LinkedList rows) {
        // An empty list returns here; getFirst on it would throw NoSuchElementException.
        if (rows.size() == 0)
            return;

        // With cell spacing, each cell is framed as its own box inside an outer table frame,
        // instead of the shared outline and separators drawn below.
        if (table.getProps().getCellSpacing().isSet()) {
            // need to draw the border around each cell, NOT what is done below
            int size = table.getProps().getCellSpacing().getValue();
            // The outer frame takes its x and width from the first row and reaches down to the
            // bottom of the last row. Example: first row y=1000 and last row y=1600 with height
            // 300 give a height of 1600+300-1000=900.
            Rectangle rect = new Rectangle(((ElementRow) rows.getFirst()).getRect(0));
            Rectangle last = new Rectangle(((ElementRow) rows.getLast()).getRect(0));

            rect.height = last.y + last.height - rect.y;
            ItextOutputBuilder.IterateBorder iter = output.createBorderIterator();

            // Every border path is built the same way: moveStart at the top-left corner, then top,
            // right, bottom and left segments clockwise, then end to emit it.
            iter.moveStart(rect.x, rect.y);
            iter.addSegment(table.getProps().getTopBorder(), rect.x + rect.width, rect.y);
            iter.addSegment(table.getProps().getRightBorder(), rect.x + rect.width, rect.y + rect.height);
            iter.addSegment(table.getProps().getBottomBorder(), rect.x, rect.y + rect.height);
            iter.addSegment(table.getProps().getLeftBorder(), rect.x, rect.y);
            iter.end();

            boolean first = true;
            for (Iterator it = rows.iterator(); it.hasNext();) {
                ElementRow row = (ElementRow) it.next();

                // Each cell box is inset by the spacing: x by twice the spacing, y by half the
                // widest top border plus the spacing, and the first row by one more spacing.
                // Example with spacing 20: the first row's y is rowY + topWidth/2 + 40, and later
                // rows use rowY + topWidth/2 + 20.
                int x = row.getRect(0).x + size * 2;
                int y = row.getRect(0).y + row.getMaxTopBorderWidth() / 2 + size;
                if (first) {
                    first = false;
                    y += size;
                }
                // The bottom edge rises by one spacing, and by one more on the last row, mirroring
                // the extra top inset of the first row.
                int bottom = row.getRect(0).y + row.getRect(0).height - size;
                if (!it.hasNext())
                    bottom -= size;

                for (int c = 0; c < row.getNumCells(); c++) {
                    ElementCell cell = row.getCell(c);
                    iter = output.createBorderIterator();
                    // Outer cells lose one more spacing of width. Example with width 2000 and
                    // spacing 20: a middle cell's right edge is x+1960 and x advances 2000, while
                    // a first or last cell's right edge is x+1940 and x advances 1980.
                    int sizeEnd = (cell.isFirstCell() || cell.isLastCell() ? size : 0);
                    final int right = x + cell.getProps().getWidth() - size * 2 - sizeEnd;
                    iter.moveStart(x, y);
                    iter.addSegment(cell.getProps().getTopBorder(), right, y);
                    iter.addSegment(cell.getProps().getRightBorder(), right, bottom);
                    iter.addSegment(cell.getProps().getBottomBorder(), x, bottom);
                    iter.addSegment(cell.getProps().getLeftBorder(), x, y);
                    iter.end();
                    x += cell.getProps().getWidth() - sizeEnd;
                }
            }
            return;
        }

        // Without spacing, the table outline is drawn as one clockwise path, followed by one path
        // under each row boundary and one per interior column line.
        ItextOutputBuilder.IterateBorder iter = output.createBorderIterator();

        // top
        ElementRow row = (ElementRow) rows.getFirst();
        int x = row.getRect(0).x;
        // The outline is moved down by half of the first row's widest top border; yTop is kept so
        // the left side can return to this exact point.
        int yTop = row.getRect(0).y + row.getMaxTopBorderWidth() / 2;
        int y = yTop;

        iter.moveStart(x, y);
        for (int c = 0; c < row.getNumCells(); c++) {
            ElementCell cell = row.getCell(c);
            x += cell.getProps().getWidth();
            iter.addSegment(cell.getProps().getTopBorder(), x, y);
        }
        // When the row reserves space after its cells, a null segment ends the drawn run and the
        // path restarts past that space, so the right side sits beyond it.
        if (row.getProps().getTwipsAfter() != 0) {
            iter.addSegment(null, x, y);
            x += row.getProps().getTwipsAfter();
            iter.moveStart(x, y);
        }

        // right
        int right = 0;
        // The right side goes down row by row using each row's last cell, and only the last row's
        // end is raised by half its widest bottom border. Example: a last row at y=2000 with
        // height 400 and widest bottom border 30 gives y=2385. Rows with space after their cells
        // get an undrawn segment.
        for (Iterator it = rows.listIterator(); it.hasNext();) {
            row = (ElementRow) it.next();
            ElementCell cell = row.getCell(row.getNumCells() - 1);
            if (!it.hasNext())
                right = row.getMaxBottomBorderWidth() / 2;
            y = row.getRect(0).y + row.getRect(0).height - right;
            if (row.getProps().getTwipsAfter() == 0)
                iter.addSegment(cell.getProps().getRightBorder(), x, y);
            else
                iter.addSegment(null, x, y);
        }

        // bottom
        row = (ElementRow) rows.getLast();
        // The bottom runs right to left across the last row's cells, first stepping back over any
        // space after the cells and, at the end, over any space before them.
        if (row.getProps().getTwipsAfter() != 0) {
            x -= row.getProps().getTwipsAfter();
            iter.moveStart(x, y);
        }
        for (int c = row.getNumCells() - 1; c >= 0; c--) {
            ElementCell cell = row.getCell(c);
            x -= cell.getProps().getWidth();
            iter.addSegment(cell.getProps().getBottomBorder(), x, y);
        }
        if (row.getProps().getTwipsBefore() != 0) {
            iter.addSegment(null, x, y);
            x -= row.getProps().getTwipsBefore();
            iter.moveStart(x, y);
        }

        // left
        for (ListIterator it = rows.listIterator(rows.size()); it.hasPrevious();) {
            // The left side climbs from the last row to the first using each row's first cell; the
            // first row ends at yTop to close the outline, and rows with space before their cells
            // get an undrawn segment.
            row = (ElementRow) it.previous();
            y = (it.hasPrevious() ? row.getRect(0).y : yTop);
            ElementCell cell = row.getCell(0);
            if (row.getProps().getTwipsBefore() == 0)
                iter.addSegment(cell.getProps().getLeftBorder(), x, y);
            else
                iter.addSegment(null, x, y);
        }
        iter.end();

        // A zero-width border is used for segments that must show no line, so the path still
        // advances across merged cells.
        Border nullBorder = new Border();
        nullBorder.setWidth(0);
        nullBorder.setLegit();
        Iterator i2 = rows.listIterator();
        row = (ElementRow) i2.next();
        // Rows are visited in adjacent pairs: each pass draws the bottom line of the upper row
        // and, when needed, the top line of the lower row.
        while (i2.hasNext()) {
            ElementRow lastRow = row;
            row = (ElementRow) i2.next();

            // self bottom
            iter = output.createBorderIterator();
            x = lastRow.getRect(0).x;
            y = lastRow.getRect(0).y + lastRow.getRect(0).height - lastRow.getMaxBottomBorderWidth() / 2;

            iter.moveStart(x, y);
            for (int c = 0; c < lastRow.getNumCells(); c++) {
                ElementCell cell = lastRow.getCell(c);
                x += cell.getProps().getWidth();
                // No bottom line is drawn for a cell that starts a vertical merge, or for a
                // continuation cell that is not the last of its merge, since the merged area
                // continues below.
                if (cell.getNumVertMerged() > 0 || (cell.getVertMergeParent() != null && !cell.isLastVertMerged())) {
                    iter.addSegment(nullBorder, x, y);
                } else {
                    iter.addSegment(cell.getProps().getBottomBorder(), x, y);
                }
            }
            iter.end();

            // next top - only if it differs from the bottom just drawn
            boolean nullNeedsToPaintBorder = !(lastRow.getNumCells() == row.getNumCells() && lastRow.getProps().getCellsBefore() == row.getProps().getCellsBefore());
            if (!nullNeedsToPaintBorder) {
                // The index-by-index comparison is reached only when the cell counts match, so
                // row.getCell(c) stays in range.
                for (int c = 0; c < lastRow.getNumCells(); c++) {
                    if (!lastRow.getCell(c).getProps().getBottomBorder().equals(row.getCell(c).getProps().getTopBorder())) {
                        nullNeedsToPaintBorder = true;
                        break;
                    }
                }
            }
            if (!nullNeedsToPaintBorder)
                continue;

            iter = output.createBorderIterator();
            x = row.getRect(0).x;
            y = row.getRect(0).y + row.getMaxTopBorderWidth() / 2;

            iter.moveStart(x, y);
            for (int c = 0; c < row.getNumCells(); c++) {
                ElementCell cell = row.getCell(c);
                x += cell.getProps().getWidth();
                // Cells continuing a vertical merge get no top line, which keeps the merged area
                // open.
                if (cell.getVertMergeParent() != null) {
                    iter.addSegment(nullBorder, x, y);
                } else
                    iter.addSegment(cell.getProps().getTopBorder(), x, y);
            }
            iter.end();
        }

        // Interior column lines sit at the boundaries of the table's column widths; the last
        // boundary is the right side of the outline and is not repeated.
        int cols[] = table.getProps().getCellWidths();

        ElementRow firstRow = (ElementRow) rows.getFirst();
        // Boundaries are measured from the first row's left edge minus its space before. Example:
        // widths {1000, 1500, 2000} and x=700 with no space before put the two boundaries at 1700
        // and 3200.
        x = firstRow.getRect(0).x - firstRow.getProps().getTwipsBefore();
        for (int c = 0; c < cols.length - 1; c++) {
            x += cols[c];
            int colXPos = x;

            // left side
            iter = null;
            // The first pass draws, for each row, the border of the cell whose right edge lies on
            // this boundary; a row with no cell edge here breaks the path, so one column line can
            // be drawn in several pieces.
            for (Iterator it = rows.listIterator(); it.hasNext();) {
                row = (ElementRow) it.next();
                Border border;
                // The boundary just before a row's first cell takes that cell's left border;
                // boundaries inside the skipped leading columns end the current path.
                if (c == row.getProps().getCellsBefore() - 1) {
                    border = row.getCell(0).getProps().getLeftBorder();
                } else if (c < row.getProps().getCellsBefore()) {
                    DebugTrap.check();
                    if (iter != null) {
                        iter.end();
                        iter = null;
                    }
                    continue;
                } else {
                    // Walks the row's cells, subtracting each horizontal merge span, until the
                    // boundary is reached; col ends at exactly 0 only on a cell edge. Example:
                    // boundary c=1 with no leading columns starts col at 2, single-span cells
                    // reach 0 after two cells, so cellNum becomes 1 and that cell's right border
                    // is used; if cell 0 spans three columns, col becomes -1 and the row is
                    // skipped.
                    int col = c - row.getProps().getCellsBefore() + 1;
                    int cellNum = 0;
                    while (col > 0 && cellNum < row.getNumCells()) {
                        col -= row.getCell(cellNum).getNumHorzMerge();
                        cellNum++;
                    }
                    cellNum--;
                    if (col != 0) {
                        if (iter != null) {
                            iter.end();
                            iter = null;
                        }
                        continue;
                    }
                    border = row.getCell(cellNum).getProps().getRightBorder();
                }
                // A path is opened at the first contributing row's top, and each row adds a
                // segment to its own bottom, so runs of consecutive rows form one line.
                if (iter == null) {
                    iter = output.createBorderIterator();
                    int y0 = row.getRect(0).y + row.getMaxTopBorderWidth() / 2;
                    iter.moveStart(colXPos, y0);
                }
                int y1 = row.getRect(0).y + row.getRect(0).height - row.getMaxBottomBorderWidth() / 2;
                iter.addSegment(border, colXPos, y1);
            }
            if (iter != null)
                iter.end();

            // right side - if the previous border != next, then, like above
            iter = null;
            // The second pass adds the right-hand neighbour's left border, but only where it
            // differs from the left cell's right border already drawn; the same merge walk finds
            // the cell.
            for (Iterator it = rows.listIterator(); it.hasNext();) {
                row = (ElementRow) it.next();
                if (c < row.getProps().getCellsBefore()) {
                    if (iter != null) {
                        iter.end();
                        iter = null;
                    }
                    continue;
                }
                int col = c - row.getProps().getCellsBefore() + 1;
                int cellNum = 0;
                while (col > 0 && cellNum < row.getNumCells()) {
                    col -= row.getCell(cellNum).getNumHorzMerge();
                    cellNum++;
                }
                cellNum--;
                // The boundary after a row's last cell has no neighbour to its right, so it also
                // breaks the path.
                if (col != 0 || cellNum >= row.getNumCells() - 1) {
                    if (iter != null) {
                        iter.end();
                        iter = null;
                    }
                    continue;
                }
                ElementCell leftCell = row.getCell(cellNum);
                ElementCell rightCell = row.getCell(cellNum + 1);

                if (leftCell.getProps().getRightBorder().equals(rightCell.getProps().getLeftBorder())) {
                    if (iter != null) {
                        iter.end();
                        iter = null;
                    }
                    continue;
                }
                if (iter == null) {
                    iter = output.createBorderIterator();
                    int y0 = row.getRect(0).y + row.getMaxTopBorderWidth() / 2;
                    iter.moveStart(colXPos, y0);
                }
                int y1 = row.getRect(0).y + row.getRect(0).height - row.getMaxBottomBorderWidth() / 2;
                iter.addSegment(rightCell.getProps().getLeftBorder(), colXPos, y1);
            }
            if (iter != null)
                iter.end();
        }
    }

    /**
     * flush any pending paragraph borders
     *
     * @throws IOException on error
     */
    protected void flushParaBorders() throws IOException {
        // Draws the border group from its first paragraph through currentPara, then empties the
        // group so the next bordered paragraph starts a new one.
        output.drawParaBorders(pendingBorderPara, currentPara);
        pendingBorderPara = null;
    }

    public PdfOutputBuilder(DocumentBody body, OutputStream out, ProcessPdfAPI api) throws IOException, FormatException {
        // A non-numeric property value makes parseInt throw NumberFormatException out of the
        // constructor.
        String imageDpiText = LocaleUtil.getProperty("default.image.dpi");
        if (imageDpiText != null && imageDpiText.length() > 0)
            imageDpi = Integer.parseInt(imageDpiText);

        vertMergeIndex = new HashMap();

        // body must be set before resetState, which builds the default placeholder from the
        // document header; the first section also comes from that header.
        this.body = body;
        section = body.getHeader().getSection();
        currentMark = null;
        resetState();
        initPending();

        // get the text entries of the first table of contents
        ArrayList toc = new ArrayList();
        // Only the first top-level ElementFieldTOC is read, and only the ElementText items
        // directly in its body; with no such field, tocEntries is an empty array.
        for (Iterator it = body.getBody().iterator(); it.hasNext();) {
            Element e = (Element) it.next();
            if (!(e instanceof ElementFieldTOC))
                continue;

            for (Iterator it2 = ((ElementFieldTOC) e).getElementBody().iterator(); it2.hasNext();) {
                e = (Element) it2.next();
                if (e instanceof ElementText) {
                    toc.add(((ElementText) e).getText());
                }
            }
            break;
        }
        tocEntries = (String[]) toc.toArray(new String[0]);
        headerIndex = 0;

        debugMode = api.isDebugMode();
        fontLevel = api.getFontLevel();

        fieldData = new ElementField.FieldData(this.body.getHeader());
        hasPending = false;
        flag = false;

        // The writer is built only after all state is ready, because the first page, its borders
        // and its headers are produced right away, and header layout feeds elements back through
        // this builder's handlers.
        output = new ItextOutputBuilder(body, out, api, this);
        // Set here from output.getTextHeight(); each newPage replaces it with
        // output.getPageHeight() times 20.
        pageHeightTwips = output.getTextHeight();
        output.newPage();
        drawPageBorders();
        layoutHeaders();
    }

    private void initPending() {
    }

    protected boolean isNestedTableAllowed() {
        return true;
    }

    public void handleSection(ElementSection newSection) throws IOException, FormatException {
        // Paper size and margins are compared in twips and sent to the writer only when they
        // change, converted to points by dividing by 20. Example: 12240 twips becomes 612 points.
        if (section.getPaperWidth().getValue() != newSection.getPaperWidth().getValue()
                || section.getPaperHeight().getValue() != newSection.getPaperHeight().getValue()) {
            output.setPageSize(newSection.getPaperWidth().getValue() / 20f, newSection.getPaperHeight().getValue() / 20f);
        }
        if (section.getMarginTop().getValue() != newSection.getMarginTop().getValue()
                || section.getMarginLeft().getValue() != newSection.getMarginLeft().getValue()
                || section.getMarginRight().getValue() != newSection.getMarginRight().getValue()
                || section.getMarginBottom().getValue() != newSection.getMarginBottom().getValue()) {
            output.setMargins(newSection.getMarginLeft().getValue() / 20f, newSection.getMarginRight().getValue() / 20f,
                    newSection.getMarginTop().getValue() / 20f, newSection.getMarginBottom().getValue() / 20f);
        }

        // Any queued line is drawn while the old section is still current, so it keeps that
        // section's layout.
        if (pending.size() > 0) {
            output.drawLine(pending, section, currentPara, lastLine, placeholder, listDepth, savedListDepth, false, true, false);
            pending.clear();
            hasPending = false;
        }

        // A section that asks for a page break starts the new page at once, with borders and
        // headers, instead of deferring it like other breaks.
        boolean pageBreak = newSection.isPageBreakOutput();
        section = newSection;
        listDepth = 0;
        fieldData.enterSection(newSection, -1);
        if (pageBreak)
            handlePageBreak(true);
    }

    public void handleHeader(ElementHeader header) throws IOException {
        // While outsideHeader is false, acceptElement queues nothing, so text between header start
        // and end never reaches the pending line.
        outsideHeader = false;
    }

    public void handleHeaderEnd(ElementHeaderEnd end) throws IOException, FormatException {
        outsideHeader = true;
    }

    public boolean acceptElement(Element element) throws IOException, FormatException {
        // A deferred page break is carried out by the first later element that is not an embedded
        // PDF; an ElementPdf instead receives the flag in handlePdf, and the flag stays set.
        if (breakPending && !(element instanceof ElementPdf)) {
            breakPending = false;
            newPage(true);
        }

        // When a bulleted paragraph spans pages, the bullet's y moves to the second page
        // rectangle's top plus the ascent.
        if (bulletText != null && element instanceof ElementBreak && currentPara != null && currentPara.getNumPages() > 1) {
            bulletText.setYPos(currentPara.getRect(1).y + currentPara.getAscent());
        }

        // Text is queued after a placeholder character where needed, so drawLine has formatting
        // for it; only text sets hasPending.
        if (isText(element) && outsideHeader) {
            addPlaceholder();
            pending.add(element);
            hasPending = true;
        }

        // Characters, tabs, and link starts and ends are queued as well, but they do not set
        // hasPending; a line holding only these is drawn only by handlers that flush
        // unconditionally, such as cell end, table end and finish.
        if (isInlineElement(element) && outsideHeader) {
            pending.add(element);
        }

        return true;
    }

    /**
     * updateCellIndex()
     */
    private void updateCellIndex() {
        prevCellIndex = cellIndex;
        cellIndex = getCellIndex();
    }

    /**
     * @return width of the current bullet text, 0 if there is none
     */
    public int getCellRectWidth() {
        // Returns the measured width of the latest bullet, which stays set after its paragraph
        // ends.
        int width = 0;
        if (bulletText != null) {
            width = bulletText.getWidth();
        }
        return width;
    }

    private void addPlaceholder() {
        // Decides whether to append the placeholder before new text. Examples: [] or [tab] get
        // one; [text] or [char] do not, so the text follows the existing char; [char, text] gets
        // one because containsTextAfterChar returns false.
        if (pending.size() == 0)
            pending.add(placeholder);
        else if (containsTextAfterChar(pending))
            return;
        else
            pending.add(placeholder);
    }

    // true if the first text comes before any char, or if there is a char and no text
    private boolean containsTextAfterChar(LinkedList pending) {
        // The first ElementText decides the answer; when there is no text, the result is whether
        // any ElementChar was seen.
        boolean hasSeenChar = false;
        ListIterator iter = pending.listIterator();
        while (iter.hasNext()) {
            Element element = (Element) iter.next();
            if (element instanceof ElementChar) {
                hasSeenChar = true;
            } else if (element instanceof ElementText) {
                if (hasSeenChar) {
                    return false;

                } else {
                    return true;

                }
            }
        }

        if (hasSeenChar)
            return true;
        else
            return false;
    }

    private boolean isText(Element element) {
        if (element instanceof ElementText) {
            return true;
        } else {
            return false;
        }
    }

    private boolean isInlineElement(Element element) {
        if (element instanceof ElementChar)
            return true;
        else if (element instanceof ElementTab)
            return true;
        else if (element instanceof ElementLink)
            return true;
        else if (element instanceof ElementLinkEnd)
            return true;
        else
            return false;
    }

    private void layoutHeaders() throws IOException, FormatException {
        // Two header entries are chosen through getIndex, with the flag true and then false, both
        // using the current field instance and time.
        int key1 = section.getIndex(fieldData.getInstance(), true, fieldData.getTime());
        int key2 = section.getIndex(fieldData.getInstance(), false, fieldData.getTime());

        // Headers are laid out inside their own table-stack level, so their paragraphs, list depth
        // and pending borders are discarded when the level is popped.
        pushTableStack();

        HeaderInfo info1 = section.getHeader(key1);
        if (info1.hasElements()) {
            // Each header gets a fresh default placeholder; PageSplitter then splits its body and
            // sends the elements to this builder.
            placeholder = new ElementChar(new ElementPara(body));
            new PageSplitter(info1.getBody(), this, section).splitElements();

            // Borders are flushed per header, so a border group never spans two headers or reaches
            // into the body.
            flushParaBorders();
        }

        HeaderInfo info2 = section.getHeader(key2);
        if (info2.hasElements()) {
            placeholder = new ElementChar(new ElementPara(body));
            new PageSplitter(info2.getBody(), this, section).splitElements();

            flushParaBorders();
        }

        // The pending list is not part of State, so header text still queued is drawn here before
        // the pop.
        if (hasPending) {
            output.drawLine(pending, section, currentPara, lastLine, placeholder, listDepth, savedListDepth, false, true, false);
            pending.clear();
            hasPending = false;
        }
        popTableStack();
    }

    public void handleTable(ElementTable table) throws IOException {
        // Text queued before the table is drawn first, using prevPara as its paragraph.
        if (hasPending) {
            output.drawLine(pending, section, prevPara, lastLine, placeholder, listDepth, savedListDepth, false, true, false);
            pending.clear();
            hasPending = false;
        }

        // Depth counts every table, including empty ones, because handleTableEnd decrements before
        // its own empty check.
        tableDepth++;
        if (table.getNumRows() == 0)
            return;

        // Rows of this table are collected in a fresh TableLevel held at the base class's current
        // stack level.
        setCurrentValue(new TableLevel());
    }

    public void handleTableEnd(ElementTableEnd end) throws IOException {
        tableDepth--;
        if (end.getTable().getNumRows() == 0)
            return;
        prevCellIndex++;

        // The last cell's queued elements are drawn without checking hasPending; then images are
        // flushed and borders are drawn for rows collected since the table started or since the
        // last page change.
        output.drawLine(pending, section, currentPara, lastLine, placeholder, listDepth, savedListDepth, false, true, false);
        pending.clear();
        hasPending = false;

        AssertException._assert(getCurrentValue() != null);
        flushImages();

        drawTableBorders(end.getTable(), ((TableLevel) getCurrentValue()).rows);

        // A fresh TableLevel replaces the drawn rows so they are not drawn again.
        setCurrentValue(new TableLevel());
    }

    /**
     * @return true if inside a table
     */
    public boolean isInTable() {
        return tableDepth > 0;
    }

    public void handleRow(ElementRow row) throws IOException {
        LinkedList cells = new LinkedList();
        cells.add(row);

        // A row boundary also ends any queued text line.
        if (hasPending) {
            output.drawLine(pending, section, currentPara, lastLine, placeholder, listDepth, savedListDepth, false, true, false);
            pending.clear();
            hasPending = false;
        }

        // Every row is recorded in allRows, but rows with no cells are not added to the level, so
        // they get no borders.
        this.allRows.add(row);
        if (row.getNumCells() == 0)
            return;

        // The current table level must exist; handleTable creates it for any table with rows.
        AssertException._assert(getCurrentValue() != null);

        ((TableLevel) getCurrentValue()).rows.add(row);

        ((TableLevel) getCurrentValue()).background = null;
    }

    public void handleCell(ElementCell cell) throws IOException {
        // The background is filled before the cell's content is queued, so text is drawn over it.
        drawCellBackground(cell);
        inCell = true;
        updateCellIndex();
        cells.add(cell);
        // The cell itself enters the pending list, so the next drawn line receives this cell.
        pending.add(cell);

        // For each merge parent, the page of the first continuation cell seen is stored; later
        // continuations compare the current page against it to pick a paragraph of the parent's
        // body.
        if (cell.getVertMergeParent() != null) {
            if (vertMergeIndex.get(cell.getVertMergeParent()) == null) {
                vertMergeIndex.put(cell.getVertMergeParent(), new Integer(pageNumber));
            }
            Integer startPage = (Integer) vertMergeIndex.get(cell.getVertMergeParent());

            selectBackgroundPara(cell.getVertMergeParent().getBody(), pageNumber, startPage.intValue());
        }

    }

    private void selectBackgroundPara(LinkedList body, int pageNumOn, int parentCellPageNum) {
        // Paragraphs of the parent's body are listed together with the count of break type 3
        // elements before them; a body without such a break leaves currentPara unchanged.
        if (body.size() <= 0)
            return;
        // page each paragraph is on, counted by the page breaks before it
        int pageCount = 0;
        LinkedList indexList = new LinkedList();
        LinkedList paraList = new LinkedList();
        for (ListIterator iter = body.listIterator(); iter.hasNext();) {
            Element next = (Element) iter.next();

            if (next instanceof ElementPara) {
                indexList.add(new Integer(pageCount));
                paraList.add((ElementPara) next);
                continue;
            }

            if (next instanceof ElementBreak && ((ElementBreak) next).getBreak() == 3) {
                pageCount++;
            }
        }
        if (pageCount == 0) {
            return;
        }

        ElementPara finalPara = null;
        int pageParaFound = 0;
        ListIterator listIter = paraList.listIterator();
        ListIterator listIndIter = indexList.listIterator();
        // Searches page pageNumOn - parentCellPageNum - 1 and falls back one page at a time; the
        // inner loop keeps the last match. Example: stored page 4, current page 6, paragraph pages
        // [0,0,1,2]: i=1, so the third paragraph is chosen with pageParaFound 1. When both pages
        // are equal, i is -1 and nothing is selected.
        int i = pageNumOn - parentCellPageNum - 1;
        // find the last paragraph on that page, going back a page at a time until one is found
        while (finalPara == null && i >= 0) {
            while (listIter.hasNext() && listIndIter.hasNext()) {
                Integer indexInt = (Integer) listIndIter.next();
                ElementPara tempPara = (ElementPara) listIter.next();
                if (indexInt.intValue() == i) {
                    finalPara = tempPara;
                    pageParaFound = indexInt.intValue();
                }
            }
            if (finalPara == null) {
                i--;
                listIter = paraList.listIterator(0);
                listIndIter = indexList.listIterator(0);
            }
        }
        // Only a paragraph spanning several pages is used: a copy has rectangles removed through
        // deleteRect(0, rectindex) and becomes currentPara. Continuing the example, rectindex = 2
        // - 1 = 1; an index past the last page is clamped to getNumPages() - 1.
        if (finalPara != null && finalPara.getNumPages() > 1) {

            ElementPara paraClone = new ElementPara(finalPara, true);
            int rectindex = (pageNumOn - parentCellPageNum) - pageParaFound;
            System.out.println("pageNumOn = " + pageNumOn + " parentCellPageNum = " + parentCellPageNum + " pageParaFound = " + pageParaFound + " rectindex= " + rectindex + "\\ para.getNumPages = " + finalPara.getNumPages());
            if (rectindex >= finalPara.getNumPages()) {
                rectindex = finalPara.getNumPages() - 1;
                currentPara = paraClone;
            }
            paraClone.deleteRect(0, rectindex);
            currentPara = paraClone;

        }
    }

    /**
     * drawCellBackground() - fill the background of the cell, if it has one.
     *
     * @param cell the cell
     */
    private void drawCellBackground(ElementCell cell) {
        // Only the first cell of a vertical merge draws, covering the whole merged height, so
        // continuation cells return here.
        if (cell.getVertMergeParent() != null) // draw from first vertical cell only
            return;

        // The level's background is cleared first and is set to the fill color only once a fill is
        // drawn.
        RgbColor background = cell.getProps().getBackground().getColor();
        ((TableLevel) getCurrentValue()).background = null;
        if (!background.isSet())
            return;

        ElementRow row = getCurrentRow();
        Rectangle rectRow = row.getRect(0);
        // The left edge is the row's x plus cellToCol(cell).
        int x = rectRow.x + row.cellToCol(cell);
        int y = rectRow.y;
        int h = rectRow.height;

        // For a merge start, the height sums the rows it spans, starting at the current row; the
        // row marked isBreakAfter is included and later rows are not. Both cases then subtract
        // half of the top and half of the bottom border widths.
        if (cell.isFirstVertMerged()) {
            // we only draw on the first vertically merged cell - so add all those we merged
            h = 0;
            h -= cell.getProps().getTopBorder().getWidth() / 2;
            h -= cell.getProps().getBottomBorder().getWidth() / 2;
            ElementTable table = getCurrentTable();
            int r = getRowIndex();
            for (int i2 = 0; i2 < cell.getNumVertMerged(); i2++) {
                row = table.getRow(r + i2);
                h += row.getRect(0).height;
                if (row.isBreakAfter())
                    break;
            }
        } else {
            h -= cell.getProps().getTopBorder().getWidth() / 2;
            h -= cell.getProps().getBottomBorder().getWidth() / 2;
        }
        // Spacing is twice the table's cell spacing when set; first and last cells get half of it
        // back as width.
        int spacing = (getCurrentTable().getProps().getCellSpacing().isSet() ? getCurrentTable().getProps().getCellSpacing().getValue() * 2 : 0);

        int sizeEnd = (cell.isFirstCell() || cell.isLastCell() ? spacing / 2 : 0);

        RgbColor color = cell.getProps().getBackground().getFillColor();
        // A zero line width with the stroke in the fill color keeps the rectangle's outline the
        // same color as its fill.
        output.setLineWidth(0);
        output.setFillColor(color.getRed(), color.getGreen(), color.getBlue());
        output.setStrokeColor(color.getRed(), color.getGreen(), color.getBlue());
        // Twips are turned into points and y is flipped against pageHeightTwips, since the PDF
        // origin is at the bottom left. Example: page height 15840, y 1440, h 400, no spacing and
        // top border 20 give a bottom edge of (15840 - 1850) / 20 = 699.5 points.
        output.addRectangle((x + spacing) / 20f, (pageHeightTwips - (y - spacing + cell.getProps().getTopBorder().getWidth() / 2 + h)) / 20f,
                (cell.getProps().getWidth() - (spacing * 2) + sizeEnd) / 20f, (h - (spacing * 2)) / 20f);
        output.fillStroke();
        ((TableLevel) getCurrentValue()).background = color;
    }

    public void handleCellEnd(ElementCellEnd endCell) throws IOException {
        // Drawn without checking hasPending, since the pending list holds at least the cell.
        output.drawLine(pending, section, currentPara, lastLine, placeholder, listDepth, savedListDepth, false, true, false);
        pending.clear();
        hasPending = false;
        inCell = false;
    }

    /**
     * handleChar() - remember the character; its formatting is used for the following lines.
     *
     * @param element the character
     */
    public void handleChar(ElementChar element) throws IOException {
        // Text queued later and field results use this character's formatting until another
        // character arrives.
        this.placeholder = element;
    }


    public void handleEoln(ElementEoln element) throws IOException {
        if (hasPending) {
            // End-of-line flushes pass the first of the three trailing flags as true, unlike
            // paragraph and cell flushes, which set the second.
            output.drawLine(pending, section, currentPara, lastLine, placeholder, listDepth, savedListDepth, true, false, false);
            pending.clear();
            hasPending = false;
        }
        // The end of line becomes lastLine, and the next line's leader count and bullet position
        // start over.
        lastLine = element;
        eolCount++;
        leaderCount = 0;

        updateBulletX();
    }

    /**
     * updateBulletX() - update the bulletX and hasTabLeader.
     */
    private void updateBulletX() {
        // Requires a current paragraph, since its left indent is read. Example outside a table:
        // margin 1440 and indent 720 give bulletX 2160.
        if (!hasTable()) {
            bulletX = section.getMarginLeft().getValue() + currentPara.getProps().getLeftIndent().getValue();
        } else {
            ElementRow row = getCurrentRow();
            int c = getCellIndex();
            Rectangle rect = row.getCellRect(c);
            bulletX = rect.x + currentPara.getProps().getLeftIndent().getValue();
        }
        hasTabLeader = false;
    }

    public void handlePara(ElementPara element, ElementChar ec) throws IOException {
        // The first paragraph also seeds currentPara, so the border check and line flush below
        // have a paragraph.
        if (currentPara == null)
            currentPara = element;
        // The border group is checked before currentPara moves on, so a flushed group ends at the
        // previous paragraph.
        updateBorderState(element);
        if (hasPending) {
            output.drawLine(pending, section, currentPara, lastLine, placeholder, listDepth, savedListDepth, false, true, false);
            pending.clear();
            hasPending = false;
        }

        // The list depth at paragraph start is kept and passed to every drawLine along with the
        // current depth.
        savedListDepth = listDepth;
        prevPara = element;
        this.currentPara = element;
        lastLine = element;
        eolCount = 0;
        leaderCount = 0;
        updateBulletX();

        // a list paragraph - draw its bullet
        if (element.getListIndex().getValue() != -1) {
            // Only paragraphs with a list index other than -1 get a bullet. The bullet is resolved
            // from the header's list level, takes the paragraph's direction, and sits at the
            // paragraph's bullet x, at its first rectangle's top plus ascent.
            listLevelInfo = body.getHeader().getListLevel(element.getListIndex().getValue(), element.getListLevel().getValue());
            ec = listLevelInfo.resolveChar(ec);
            ec.getLtr().setValue(this.currentPara.getLtr().getValue());
            int yPos = element.getRect(0).y + element.getAscent();
            bulletText = new ElementText(this.currentPara.getBullet());
            bulletText.setXPos(this.currentPara.getBulletX());
            bulletText.setYPos(yPos);
            bulletText.setWidth(output.measureBullet(ec, this.currentPara));
            pending.add(ec);
            pending.add(bulletText);
            // The bullet is drawn at once with the last flag set and then cleared from pending;
            // bulletText stays set for acceptElement and getCellRectWidth.
            output.drawLine(pending, section, this.currentPara, lastLine, ec, listDepth, savedListDepth, false, false, true);
            pending.clear();
            listLevelInfo = null;
        }
    }

    /**
     * updateBorderState() - track the paragraphs sharing the same borders and background; flush the pending
     * borders when they change.
     *
     * @param para the paragraph
     */
    private void updateBorderState(ElementPara para) throws IOException {
        // Seeing the same paragraph again changes nothing, which lets finish call this with
        // currentPara.
        if (para == bodyPara)
            return;
        bodyPara = para;

        // do we have any real borders?
        boolean hasBorders = (para.getProps().getBackground().getColor().isSet() ||
                para.getProps().getBackground().getPatternColor().isSet() ||
                0 != para.getProps().getBottomBorder().getStyle() ||
                0 != para.getProps().getLeftBorder().getStyle() ||
                0 != para.getProps().getRightBorder().getStyle() ||
                0 != para.getProps().getTopBorder().getStyle());
        // A group opens at the first bordered paragraph, closes at the first unbordered one, and
        // is flushed and reopened when borders or background colors differ. Example: A and B with
        // the same box followed by plain C: A opens the group, B joins it, and C draws A through
        // B.
        if (pendingBorderPara == null && hasBorders)
            pendingBorderPara = para;
        else if (pendingBorderPara != null && !hasBorders) {
            flushParaBorders();
        } else if (pendingBorderPara != null && hasBorders && !(para.matchingBorders(pendingBorderPara)
                && para.getProps().getBackground().getColor().equals(pendingBorderPara.getProps().getBackground().getColor()) &&
                para.getProps().getBackground().getPatternColor().equals(pendingBorderPara.getProps().getBackground().getPatternColor()))) {
            flushParaBorders();
            pendingBorderPara = para;
        }
    }

    public void handleField(ElementField field) throws IOException {
        // Results come from fieldData, whose counters newPage and handleSection move forward.
        field.setResult(fieldData, placeholder);
    }

    public void handleText(ElementText element) throws IOException {
    }

    public void handleLink(ElementLink element) throws IOException {
        // Kept after the link ends; each later picture is given the latest link seen.
        leftBorderLink = element;
    }

    public void handleLinkEnd(ElementLinkEnd element) throws IOException, FormatException {
        output.addLinkEnd(element);
    }

    /**
     * handle the start of a bookmark
     *
     * @throws java.io.IOException - on error
     */
    public void handleMark(ElementMark element) throws IOException {
        // A new mark while one is still open emits the old one first, if it has a position; a minX
        // of -1 means no position yet.
        if (currentMark != null && minX != -1) {
            addBookmark(currentMark);
        }
        currentMark = element;
        minX = minY = -1;
    }

    /**
     * set the min x/y of where the bookmark is
     *
     * @param x x
     * @param y y
     */
    private void updateMinPosition(int x, int y) {
        // Keeps the smallest x and the smallest y separately. Example: (500, 800) then (300, 900)
        // gives (300, 800).
        if (minX == -1) {
            minX = x;
            minY = y;
        } else {
            minX = Math.min(minX, x);
            minY = Math.min(minY, y);
        }
    }

    /**
     * handle the end of a bookmark
     *
     * @throws java.io.IOException - on error
     */
    public void handleMarkEnd(ElementMarkEnd element) throws IOException {
        // A mark without a position returns here and stays current, so a later picture can still
        // place it and the next mark then emits it.
        if (minX == -1)
            return; // no position known

        addBookmark(element.getMark());
        currentMark = null;
    }

    /**
     * add a bookmark at its current position
     *
     * @param mark the active bookmark
     */
    private void addBookmark(ElementMark mark) {
        output.addBookmark(mark, minX, minY, headerIndex, tocEntries);
    }

    /**
     * handlePict() - add the picture to the output
     *
     * @param element the picture
     */
    public void handlePict(ElementPict element)
            throws IOException {
        // The picture gets the image DPI and the last link seen; in this builder only pictures
        // give a bookmark its position.
        output.addPicture(element, imageDpi, body, leftBorderLink);
        if (currentMark != null) {
            updateMinPosition(element.getXPos(), element.getYPos());
        }
        rectOk = false;
    }

    /**
     * process a break - types 1 to 4 start a new page, types 5 and 6 increment listDepth
     *
     * @param element the break
     */
    public void handleBreak(ElementBreak element) throws IOException, FormatException {
        switch (element.getBreak()) {
            case 1:
            case 2:
            case 3:
            case 4:
                // Breaks of types 1 to 4 draw the queued line and only request a page; the new
                // page starts with the next element.
                if (hasPending) {
                    output.drawLine(pending, section, currentPara, lastLine, placeholder, listDepth, savedListDepth, true, false, false);
                    pending.clear();
                    hasPending = false;
                }
                handlePageBreak(false);
                break;

            case 5:
            case 6:
                // listDepth is raised before the flush, so the line drawn here already carries the
                // new depth.
                listDepth++;
                if (hasPending) {
                    output.drawLine(pending, section, currentPara, lastLine, placeholder, listDepth, savedListDepth, true, false, false);
                    pending.clear();
                    hasPending = false;
                }
                return;

            // Any other break type changes nothing.
            default:
                break;
        }
    }

    private void handlePageBreak(boolean remain) throws IOException, FormatException {
        // Both forms reset listDepth; remain true starts the page immediately, while false defers
        // it to acceptElement.
        if (remain)
            newPage(true);
        else
            breakPending = true;
        listDepth = 0;
    }

    public void handleDocument(Worksheet sheet) throws IOException, FormatException {
        // Every worksheet after the first begins on a new page through a deferred break.
        if (!firstSheet)
            handlePageBreak(false);
        firstSheet = false;
    }

    public void handleTab(ElementTab tab) throws IOException {
        pendingTab = tab;

        // Any leader other than a space marks the line; updateBulletX clears the mark at each
        // paragraph and end of line.
        if (tab.getLeader() != ' ')
            hasTabLeader = true;
    }

    public void handlePdf(ElementPdf pdf) throws IOException, FormatException {
        // The deferred page-break flag is passed along, and this handler does not clear it.
        output.addPdfPages(pdf, section, breakPending);
    }

    public void handleTextbox(ElementTextbox textbox) throws IOException {
        output.handleTextbox(textbox);
    }

    /**
     * Draw everything still pending and close the output.
     *
     * @throws java.io.IOException if output fails
     */
    public void finish() throws IOException {
        // Order: close the border group, draw the last line unconditionally, add images, draw the
        // spacer, then close the output; nothing may be drawn after this.
        updateBorderState(currentPara);
        flushParaBorders();
        output.drawLine(pending, section, currentPara, lastLine, placeholder, listDepth, savedListDepth, false, true, false);
        pending.clear();
        hasPending = false;
        flushImages();
        drawSpacer();
        output.close();
    }

    private void drawSpacer() throws IOException {
        output.drawSpacer(rectOk, body, placeholder);
    }

    /**
     * finish the current page and start a new one.
     *
     * @param layoutPage - true to draw the page borders and headers on the new page.
     */
    public void newPage(boolean layoutPage) throws IOException, FormatException {
        // Everything belonging to the old page is finished first: images, paragraph borders, and
        // the borders of rows collected so far for each open table level from 1 upward.
        pageNumber++;

        flushImages();
        flushParaBorders();
        for (int i = 1; i < getTableDepth(); i++) {
            if (getLevelValue(i) == null)
                continue;

            TableLevel level = (TableLevel) getLevelValue(i);
            if (level.rows != null && level.rows.size() > 0)
                drawTableBorders(getTable(i), level.rows);
            // Each level's rows restart empty, so a table spanning pages has its borders drawn
            // separately on each page.
            level.rows = new LinkedList();
        }
        drawSpacer();
        output.newPage();
        // Field data advances after the new page opens and before its headers are laid out below.
        fieldData.advance();
        // Points times 20 gives twips, the unit used by the cell background fills.
        pageHeightTwips = (int) (output.getPageHeight() * 20f);
        if (layoutPage) {
            drawPageBorders();
            layoutHeaders();
        }
        rectOk = true;
    }

    /**
     * Flush images onto current page.
     *
     * @throws java.io.IOException - on error
     */
    private void flushImages() throws IOException {
        output.addImages(images);
    }

    /**
     * Draw page border if needed.
     */
    private void drawPageBorders() {
        // Nothing is drawn unless at least one of the four page borders exists.
        if (!section.getPageBrdrLeft().hasBorder() && !section.getPageBrdrTop().hasBorder() &&
                !section.getPageBrdrRight().hasBorder() && !section.getPageBrdrBottom().hasBorder())
            return;

        ItextOutputBuilder.IterateBorder iter = output.createBorderIterator();
        // The frame is inset from each paper edge by that side's border space. Example: paper
        // width 12240 and right space 480 put the right edge at 11760.
        int x = section.getPageBrdrLeft().getSpace();
        int y = section.getPageBrdrTop().getSpace();
        int right = section.getPaperWidth().getValue() - section.getPageBrdrRight().getSpace();
        int bottom = section.getPaperHeight().getValue() - section.getPageBrdrBottom().getSpace();

        iter.moveStart(x, y);
        iter.addSegment(section.getPageBrdrTop(), right, y);
        iter.addSegment(section.getPageBrdrRight(), right, bottom);
        iter.addSegment(section.getPageBrdrBottom(), x, bottom);
        iter.addSegment(section.getPageBrdrLeft(), x, y);
        iter.end();
    }

    /**
     * Per table level: the rows collected for border drawing on the current page, and the fill
     * color of the last drawn cell background, or null when there is none.
     */
    private static class TableLevel {
        LinkedList rows = new LinkedList();
        RgbColor background = null;

        private TableLevel() {
        }
    }

    // the builder state saved while a table stack level is active
    private class State {
        /**
         * Holds most of the values resetState clears; bulletX and hasTabLeader are reset but not
         * restored, and the pending list, section, table depth, bullet and bookmark are not saved
         * at all.
         */
        private ElementChar clearChar;
        private boolean rectOk;
        private int equalsCount;
        private int savedIndex;
        private ElementPara currentPara;
        private ElementLine lastLine;
        private int eolCount;
        private ElementTab pendingTab;
        private ListLevel listLevelInfo;
        private ElementPara pendingBorderPara;
        private boolean breakPending;
        private int listDepth;

        /**
         * Captures the outer builder's fields at construction, which pushTableStack performs
         * before resetState runs.
         */
        State() {
            clearChar = placeholder;
            rectOk = PdfOutputBuilder.this.rectOk;
            equalsCount = PdfOutputBuilder.this.equalsCount;
            savedIndex = PdfOutputBuilder.this.savedIndex;
            currentPara = PdfOutputBuilder.this.currentPara;
            lastLine = PdfOutputBuilder.this.lastLine;
            eolCount = PdfOutputBuilder.this.eolCount;
            pendingTab = PdfOutputBuilder.this.pendingTab;
            listLevelInfo = PdfOutputBuilder.this.listLevelInfo;
            pendingBorderPara = PdfOutputBuilder.this.pendingBorderPara;
            breakPending = PdfOutputBuilder.this.breakPending;
            listDepth = PdfOutputBuilder.this.listDepth;
        }

        void restore() {
            placeholder = clearChar;
            PdfOutputBuilder.this.rectOk = rectOk;
            PdfOutputBuilder.this.equalsCount = equalsCount;
            PdfOutputBuilder.this.savedIndex = savedIndex;
            PdfOutputBuilder.this.currentPara = currentPara;
            PdfOutputBuilder.this.lastLine = lastLine;
            PdfOutputBuilder.this.eolCount = eolCount;
            PdfOutputBuilder.this.pendingTab = pendingTab;
            PdfOutputBuilder.this.listLevelInfo = listLevelInfo;
            PdfOutputBuilder.this.pendingBorderPara = pendingBorderPara;
            PdfOutputBuilder.this.breakPending = breakPending;
            PdfOutputBuilder.this.listDepth = listDepth;
        }
    }

    private static final int[] TOP_ORDER = new int[]{1, 4, 5, 2, 3, 6};
    private static final int[] PAPER_HEIGHT_ORDER = new int[]{1, 4, 5, 2, 3};


}
