/*
 * Collects a document's streamed elements (characters, text runs, tabs, links, bookmarks,
 * pictures, table, cell, field and text box markers) into a pending line, and turns finished
 * lines, list bullets, shaded paragraph groups, cell backgrounds, table rows, footnote separators
 * and text box frames into render items. Those items are held in one ordered list and drawn
 * through the PageWriter only when a page ends or the document finishes, after which the list is
 * emptied. Headers, footers and text boxes are written inside a startState/endState pair, so their
 * content starts from fresh line state and the body's state comes back afterwards. Most page
 * breaks are only recorded in pendingBreak and taken when the next accepted element arrives. The
 * constructor draws the first page's borders and headers; finish must be called last to flush,
 * render, take any remaining break and close the output.
 */
package net.evsavo.format;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;

import net.evsavo.document.Border;
import net.evsavo.document.BodyIterator;
import net.evsavo.document.Document;
import net.evsavo.document.PageHeader;
import net.evsavo.document.ParaSubList;
import net.evsavo.document.PointInt;
import net.evsavo.document.RectangleInt;
import net.evsavo.document.RgbColor;
import net.evsavo.document.element.ElementSource;
import net.evsavo.document.element.ElementCheckBox;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementBreak;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementDisplay;
import net.evsavo.document.element.ElementEoln;
import net.evsavo.document.element.ElementLine;
import net.evsavo.document.element.ElementLink;
import net.evsavo.document.element.ElementLinkEnd;
import net.evsavo.document.element.ElementMark;
import net.evsavo.document.element.ElementMarkEnd;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementPdf;
import net.evsavo.document.element.ElementPict;
import net.evsavo.document.element.ElementSection;
import net.evsavo.document.element.ElementTab;
import net.evsavo.document.element.ElementText;
import net.evsavo.document.element.ElementList;
import net.evsavo.document.element.ElementTextBox;
import net.evsavo.document.element.content_control.ElementContentControl;
import net.evsavo.document.element.content_control.ElementContentControlEnd;
import net.evsavo.document.element.excel.ElementWorksheet;
import net.evsavo.document.element.field.ElementField;
import net.evsavo.document.element.field.ElementFieldEnd;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementCellEnd;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementRowEnd;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.document.element.table.ElementTableEnd;
import net.evsavo.document.element.word.ElementFootnote;
import net.evsavo.document.element.word.ElementTextbox;
import net.evsavo.document.element.word.ElementTextboxEnd;
import net.evsavo.env.Checks;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.env.xml.TinyException;
import net.evsavo.util.AssertException;
import net.evsavo.xmlreport.ProcessReportAPI;
import net.evsavo.xmlreport.EvsavoReports;

/**
 * Builds page output by collecting render items and passing them to a page writer.
 */
public abstract class PageWriter2 extends OutputBuilder {
    /**
     * Set in the constructor before reset() runs, because reset() reads the document header to
     * build its default character.
     */
    private Document document = null;

    /**
     * Queued drawing items, keyed by the open text box (null outside one), by the picture itself,
     * or by null for cell backgrounds; renderAll draws them in the list's order and then clears
     * it.
     */
    private SortedElementList renderItems = new SortedElementList();
    // elements of the line being collected, written out as a line buffer.
    private ArrayList pendingElements = new ArrayList();

    /**
     * Becomes true only when buildText adds displayed text, so characters, links or tabs alone
     * never make flushLines build a line buffer.
     */
    boolean linePending;
    boolean documentClosed;

    /**
     * Assigned in the constructor after reset() and told via setParent that this builder is its
     * parent; every drawing and page call goes through it.
     */
    protected PageWriter pageWriter;
    /**
     * The current character, to be used for measuring text.
     */
    private ElementChar currentChar;

    /**
     * true while nothing has been drawn on the current page.
     */
    public boolean pageOpen = true;

    /**
     * Zeroed by reset() and carried through State snapshots, like elementCount.
     */
    private int levelCount = 0;

    /**
     * Zeroed by reset() and saved and restored by State.
     */
    private int elementCount = 0;

    /**
     * The last paragraph or end of line seen.
     */
    private ElementLine lastElement = null;

    /**
     * Set to zero at each paragraph start and incremented at each end of line, so it counts the
     * lines ended in the current paragraph.
     */
    private int lineIndex = 0;

    /**
     * Open text box, or null; it is the key for queued render items and, when its text runs past
     * the box, the source of the clip rectangle.
     */
    private ElementTextbox currentTextbox;

    /**
     * Paragraph that closes a ParagraphRange and is passed to line buffers built in write(section)
     * and handleBreak; beginPara fills it from previousPara when reset() has left it null.
     */
    private ElementPara pendingPara;
    /**
     * Lets updateBackground ignore a second call for the same paragraph, so a group is not flushed
     * or restarted twice.
     */
    private ElementPara lastBackgroundPara;

    /**
     * This is the first paragraph of the group with the same background or border, but only if this group has a
     * non-null background or border.
     */
    private ElementPara bodyPara;
    /**
     * Most recently started paragraph; flushLines hands it to each line buffer it builds.
     */
    public ElementPara previousPara;

    /**
     * Section whose geometry and headers apply to the page being filled; newPage replaces it with
     * pendingSection.
     */
    private ElementSection currentSection;
    /**
     * The section of the next page (post page break if there has been one).
     */
    private ElementSection pendingSection;

    /**
     * The last tab written.
     */
    private ElementTab lastTab = null;

    /**
     * Scratch list used to write the bullet line.
     */
    private ArrayList borderItems = new ArrayList();


    /**
     * There is a pending bullet to write.
     */
    private boolean bulletPending;
    /**
     * The bullet fields below are captured by startBullet and read by flushBullet, so the bullet
     * is drawn with the paragraph, line and section that were current when it was prepared.
     */
    private ElementChar bulletChar;
    private ElementSection bulletSection;
    private ElementLine bulletLine;
    private ElementPara bulletPara;
    private ElementText bulletText;

    /**
     * Open bookmark; bookmarkColumns and bookmarkCrop hold the smallest x and y recorded for it,
     * with -1 meaning no position yet.
     */
    private ElementMark bookmark;
    private int bookmarkColumns;
    private int bookmarkCrop;

    /**
     * The subList of the bullet for the current paragraph, or null if not bullet for the current
     * paragraph.
     */
    private ParaSubList bulletSubList = null;

    /**
     * The current link, or null if none.
     */
    ElementLink currentLink = null;

    /**
     * Page height, as reported by the page writer.
     */
    private int footnoteType = 15840;

    /**
     * Rotation in degrees for text in the current cell, passed to each line buffer; zero outside
     * rotated cells.
     */
    private float cellRotation = 0f;

    /**
     * Last element passed to setCurrentElement; finish checks whether it was a PDF.
     */
    private Element currentElement;

    /**
     * Snapshots the outer state before reset(), so nested content such as a header or text box
     * starts clean and the outer values survive for endState.
     */
    @Override
    protected void startState() {
        super.startState();
        stateStack.add(new State());
        reset();
    }

    /**
     * Pops the newest snapshot, so calls must pair in last-in, first-out order with startState.
     */
    @Override
    protected void endState() {
        super.endState();
        State prevState = (State) stateStack.removeLast();
        prevState.restore();
    }

    private LinkedList stateStack = new LinkedList();

    /**
     * Clears the per-flow line state; previousPara, currentSection, bookmark and the bullet fields
     * are left untouched.
     */
    protected void reset() {
        // A default paragraph built from the document header gives the default character used for
        // measuring until real text arrives.
        currentChar = new ElementChar(new ElementPara(document.getHeader()));
        pageOpen = true;
        elementCount = 0;
        levelCount = 0;
        pendingPara = null;
        lineIndex = 0;
        lastElement = null;
        lastTab = null;
        bulletSubList = null;
        bodyPara = null;
        pendingBreak = false;
        columnCounter = 0;
    }

    @Override
    public void setCurrentElement(Element item) {
        super.setCurrentElement(item);
        this.currentElement = item;
    }

    /**
     * Snapshot of the per-flow fields that reset() clears, plus previousPara, taken by startState
     * and applied by endState.
     */
    private class State {
        private ElementChar savedChar;
        private boolean savedPageOpen;
        private int savedElementCount;
        private int savedLevelCount;
        private ElementPara savedPendingPara;
        private ElementPara savedPrevious;
        private ElementLine savedLast;
        private int savedLineIndex;
        private ElementTab savedTab;
        private ParaSubList savedSubList;
        private ElementPara savedBodyPara;
        private boolean savedPendingBreak;
        private int savedColumnCounter;

        State() {
            savedChar = currentChar;
            savedPageOpen = pageOpen;
            savedElementCount = elementCount;
            savedLevelCount = levelCount;
            savedPendingPara = pendingPara;
            savedPrevious = previousPara;
            savedLast = lastElement;
            savedLineIndex = lineIndex;
            savedTab = lastTab;
            savedSubList = bulletSubList;
            savedBodyPara = bodyPara;
            savedPendingBreak = pendingBreak;
            savedColumnCounter = columnCounter;
        }

        /**
         * Restores every saved field, except that a null pendingPara or previousPara in the
         * snapshot leaves the value set by the nested content in place.
         */
        void restore() {
            currentChar = savedChar;
            pageOpen = savedPageOpen;
            elementCount = savedElementCount;
            levelCount = savedLevelCount;
            if (savedPendingPara != null)
                pendingPara = savedPendingPara;
            if (savedPrevious != null)
                previousPara = savedPrevious;
            lastElement = savedLast;
            lineIndex = savedLineIndex;
            lastTab = savedTab;
            bulletSubList = savedSubList;
            bodyPara = savedBodyPara;
            pendingBreak = savedPendingBreak;
            columnCounter = savedColumnCounter;
        }
    }

    /**
     * Image DPI to store in file.
     */
    private int imageDpi = 96;
    /**
     * If true, we will write form fields as actual fields.
     */
    private boolean writeFieldsAsFields = true;

    /**
     * Reads two report properties, sets up the first section and state, attaches the page writer,
     * then draws the first page's borders and, except for Excel templates, its headers and
     * footers.
     */
    public PageWriter2(Document document, ProcessReportAPI report, PageWriter tempwriter)
            throws IOException, OutputLimitationException, TinyException {
        // A non-empty value must parse as an integer, or Integer.parseInt throws
        // NumberFormatException and construction fails.
        String prop = EvsavoReports.getProperty("default.image.dpi");
        if ((prop != null) && (prop.length() > 0))
            this.imageDpi = Integer.parseInt(prop);

        // Any non-empty value other than "false" (trimmed, case ignored) enables form fields; "
        // FALSE " disables them, "no" leaves them enabled.
        prop = EvsavoReports.getProperty("report.write-fields-as-fields");
        if ((prop != null) && (prop.length() > 0))
            writeFieldsAsFields = !prop.toLowerCase().trim().equals("false");

        verticalMergeRows = new HashMap();

        this.document = document;
        currentSection = document.getHeader().getSection();
        bookmark = null;
        reset();
        prepare();

        // Field data supplies page and section numbers for field results and for choosing header
        // and footer variants.
        fieldData = new ElementField.FieldData(this.document.getHeader());
        linePending = false;
        documentClosed = false;
        this.pageWriter = tempwriter;
        this.pageWriter.setParent(this);

        // The page writer's height is stored in footnoteType and passed to the draw calls in
        // renderAll, newPage and drawBorders.
        footnoteType = pageWriter.getHeight();
        drawBorders();
        // Excel templates get their headers and footers from beginWorksheet instead.
        if (!document.getHeader().isExcelTemplate())
            writeHeadersAndFooters();
    }

    private void prepare() {
    }

    @Override
    protected boolean supportsLines() {
        return true;
    }

    /**
     * Notification that a section has begun.
     */
    @Override
    public void write(ElementSection section) throws IOException, OutputLimitationException, TinyException {
        // pendingSection is set before breaking pages, so the first newPage already switches to
        // this section's size, margins and background.
        int breaks = section.getNumPageBreaksOutput();
        pendingSection = section;
        fieldData.setSection(section, -1);

        if (breaks > 0)
            breakPages(breaks);

        // The background image is set only when the section background has a picture.
        if (section.getBackground().getPicInd() != null)
            pageWriter.setBackgroundImage(imageDpi, section);

        // With no displayed text pending, leftover characters or links are dropped instead of
        // being written.
        if (!linePending)
            pendingElements.clear();

        // we have a word and we havent processed it yet
        if (pendingElements.size() > 0) {
            // Pending text is queued with lastLineSizeAll true and pendingPara as its paragraph,
            // closing the line before the new section's columns start.
            RenderItem.LineBuffer lineBuffer = new RenderItem.LineBuffer(pendingElements, currentSection, bookmark,
                    currentClipRect(), pendingPara, lastElement,
                    currentChar, false, true, false, cellRotation);
            renderItems.put(currentTextbox, lineBuffer);
            pendingElements.clear();
            linePending = false;
        }
        // A pending bullet is discarded rather than written once no line remains pending.
        if ((!linePending) && bulletPending)
            bulletPending = false;
        // Column breaks are counted afresh for the new section.
        columnCounter = 0;

    }

    /**
     * @return true if we want this element
     * @throws IOException
     * @throws OutputLimitationException
     * @throws TinyException
     */
    @Override
    public boolean acceptsElement(Element e) throws IOException, OutputLimitationException, TinyException {
        // While a field or content control is open, everything up to its matching end element is
        // rejected, so its body is not written after the field or control has been output.
        if ((openFieldDepth > 0) && !(e instanceof ElementFieldEnd))
            return false;
        if ((openControlDepth > 0) && !(e instanceof ElementContentControlEnd))
            return false;

        // A deferred page break is taken before any element except a PDF, because writePdfElement
        // passes the pending break to the page writer itself.
        if (pendingBreak && !(e instanceof ElementPdf)) {
            pendingBreak = false;
            newPage(false, true);
        }
        // Elements are accepted only when the output state has no suppression in effect.
        return getOutputState().getSuppressDepth() == 0;
    }

    private void clearCells() {
    }

    /**
     * Add a character to pending elements - but only if there is no character already in pendingElements.
     */
    private void addCurrentChar() {
        // Keeps at most one character (the style for measuring) in a line; with [char, text]
        // pending, a second char is not added.
        if ((pendingElements.size() != 0) && containsChar(pendingElements))
            return;

        pendingElements.add(currentChar);
    }

    /**
     * Return true if there is an char in the array.
     */
    private boolean containsChar(ArrayList elements) {
        for (Iterator itor = elements.iterator(); itor.hasNext();) {
            if (itor.next() instanceof ElementChar)
                return true;
        }

        return false;
    }

    /**
     * Header and footer indexes are computed from the current page and section page numbers, then
     * each existing one is written through a nested ElementWriter that calls back into this
     * builder.
     */
    private void writeHeadersAndFooters() throws IOException, OutputLimitationException, TinyException {
        int header = currentSection.getIndex(fieldData.getPageNumber(), true, fieldData.getSectionPageNumber());
        int footer = currentSection.getIndex(fieldData.getPageNumber(), false, fieldData.getSectionPageNumber());
        // Body text still pending is queued first, so it does not merge with header content.
        flushLines(false, true, false);

        PageHeader ph = currentSection.getHeader(header);
        if ((ph != null) && ph.exists()) {
            // Header content runs in its own state with a default character, and endState puts the
            // body's line state back afterwards.
            startState();
            currentChar = new ElementChar(new ElementPara(document));

            ElementWriter hw = new ElementWriter(ph.getBody(), this, currentSection);
            hw.writeContent(true);

            // pull the paragraphs off the page body - it will be in the drawing list
            flushParagraphs();
            flushLines(false, true, false);
            endState();
        }

        ph = currentSection.getHeader(footer);
        if ((ph != null) && ph.exists()) {
            startState();
            currentChar = new ElementChar(new ElementPara(document));

            ElementWriter hw = new ElementWriter(ph.getBody(), this, currentSection);
            hw.writeContent(true);

            // pull the paragraphs off the page body - it will be in the drawing list
            flushParagraphs();
            flushLines(false, true, false);
            endState();
        }
        // Nothing written by a header or footer is left in the line for the body to pick up.
        pendingElements.clear();
    }

    /**
     * Start of a table.
     */
    @Override
    public void beginTable(ElementTable table) throws IOException {
        // Text before the table is queued; a table with no rows gets no level, and endTable makes
        // the same check so the two stay matched.
        flushLines(false, true, false);
        if (table.getNumRows() == 0)
            return;

        // add an empty level for the table
        pushLevel(new TableLevel());
    }

    /**
     * End of a table; its rows are queued for drawing.
     */
    @Override
    public void endTable(ElementTableEnd table) throws IOException {
        // Expects the last cell's end to have flushed all text and a table level to exist before
        // the rows are queued.
        if (table.getTable().getNumRows() == 0)
            return;
        AssertException._assert(pendingElements.size() == 0);
        AssertException._assert(getCurrentLevel() != null);
        addTable(table.getTable());
    }

    /**
     * Start of a row.
     */
    @Override
    public void beginRow(ElementRow row) throws IOException {
        // No text may be pending between rows; a row without cells skips the reset below.
        AssertException._assert(pendingElements.size() == 0);
        // if we ever find an empty row, we have to just skip it.
        if (row.getNumCells() == 0)
            return;

        // Clears the background colour remembered from the previous row's cells.
        AssertException._assert(getCurrentLevel() != null);
        ((TableLevel) getCurrentLevel()).cellBackground = null;
    }

    /**
     * End of a row.
     */
    @Override
    public void endRow(ElementRowEnd table) throws IOException, OutputLimitationException {
        // Queues any text left in the last cell of the row.
        flushLines(false, true, false);
    }

    /**
     * Called as we start each cell.
     */
    @Override
    public void beginCell(ElementCell cell) throws IOException {
        ((TableLevel) getCurrentLevel()).clipRect = cell.getCrop();


        // The cell's crop rectangle is stored on the table level first, so currentClipRect clips
        // this cell's lines.
        addCellBackground(cell);

        clearCells();

        // remember the page count at which a vertically merged cell starts
        if ((cell.getVertMergeParent() != null) && (verticalMergeRows.get(cell.getVertMergeParent()) == null))
            verticalMergeRows.put(cell.getVertMergeParent(), rowIndex);

        // Converts the text direction angle to a rotation: 90 gives (360 - 90) % 360 = 270, and 0
        // gives 0.
        if (isInCell() && getCurrentCell().getProps().getTextDirection().isSet())
            cellRotation = (360 - getCurrentCell().getProps().getTextDirection().getAngle()) % 360;
    }

    /**
     * Returns the crop rectangle from the open textbox (if its text runs past the box) or the current
     * table level. If none, return null.
     */
    private RectangleInt currentClipRect() {
        // An overflowing text box clips to its own box; otherwise only a table level supplies a
        // clip rectangle, and no level or a non-table level gives null.
        if ((currentTextbox != null) && currentTextbox.isTextPastEndOfBox())
            return new RectangleInt(currentTextbox.getXPos(), currentTextbox.getYPos(),
                    currentTextbox.getWidth().getValue(), currentTextbox.getHeight().getValue());
        if (getLevelCount() == 0)
            return null;

        Object lo = getCurrentLevel();
        if (!(lo instanceof TableLevel))
            return null;

        return ((TableLevel) lo).clipRect;
    }

    private static class TableLevel {
        RectangleInt clipRect = null;
        RgbColor cellBackground = null;
    }

    /**
     * Queues a background item for the current table cell and records its solid colour on the
     * table level; vertically merged continuation cells keep the earlier background.
     */
    private void addCellBackground(ElementCell cell) {
        // if this is a cell whose background is holding over a prior background, we are done
        if (cell.getVertMergeParent() != null)
            return;

        ((TableLevel) getCurrentLevel()).cellBackground = null;
        // A cell without a background leaves the recorded colour null and queues nothing.
        if (cell.getProps().getBackground().isNull())
            return;

        RenderItem.CellBackground cellBackgroundItem =
                new RenderItem.CellBackground(getCurrentTable(), getCurrentRow(), getCurrentColumn());
        // Cell backgrounds are queued under a null key, not the current text box.
        renderItems.put(null, cellBackgroundItem);

        ((TableLevel) getCurrentLevel()).cellBackground = cell.getProps().getBackground().getAsSolidColor();
    }

    /**
     * End of a cell.
     */
    @Override
    public void endCell(ElementCellEnd cell) throws IOException {
        // Text of the cell is queued before the clip rectangle and rotation are cleared, so it
        // still uses them.
        this.flushLines(false, true, false);
        ((TableLevel) getCurrentLevel()).clipRect = null;
        cellRotation = 0f;
    }

    /**
     * Normal (char) character we will receive.
     */
    @Override
    public void writeChar(ElementChar c) throws IOException {
        // A character only sets the style for the text after it; it does not mark a line as
        // pending.
        pendingElements.add(c);

        currentChar = c;
    }

    /**
     * End of line.
     */
    @Override
    public void endLine(ElementEoln ce) throws IOException {
        // Queues the line as an end-of-line line, then records the line end so the next line knows
        // what came before.
        flushLines(true, false, false);

        lastElement = ce;
        ++lineIndex;
    }

    /**
     * Start of a paragraph.
     */
    @Override
    public void beginPara(ElementPara para, ElementChar ec) throws IOException, OutputLimitationException {
        // After reset(), the previous paragraph stands in, so a group closed below still has an
        // end paragraph.
        if (pendingPara == null)
            pendingPara = previousPara;

        // Runs before pendingPara changes, so a group closed here ends at the previous paragraph,
        // not this one.
        updateBackground(para);

        // Lines of the previous paragraph are queued before its paragraph fields are replaced.
        flushLines(false, true, false);

        previousPara = para;
        pendingPara = para;
        lastElement = para;
        lineIndex = 0;
        // A bullet is prepared only for a list paragraph that has bullet text and does not
        // continue from a previous page.
        if (para.isList() && (para.getBullet() != null) && (para.getPreviousPage() == null))
            startBullet(para, ec);
    }

    /**
     * Prepares the bullet of a list paragraph. The values are saved so it is written with the next
     * flush of the lines.
     */
    private void startBullet(ElementPara para, ElementChar ec) throws OutputLimitationException, IOException {
        // Builds the bullet's character and text from the paragraph's list entry and holds them
        // until the next flushLines writes them.
        bulletSubList = document.getHeader().getSubListByIndex(para.getListIndex().getValue(),
                para.getListLevel().getValue());
        bulletChar = bulletSubList.getChar(ec);
        bulletChar.assign(para.getProps().getrPr(), 70);
        // The bullet reads left to right exactly when the paragraph is not bidirectional.
        bulletChar.getLtr().setValue(!para.getProps().getBidi().getValue());

        // Bullet baseline is the paragraph top plus its ascent: y 1000 and ascent 200 place it at
        // 1200.
        int ypos = para.getRect().y + para.getAscent();
        bulletText = new ElementText(para.getBullet());
        bulletText.setXPos(para.getBulletX());
        bulletText.setYPos(ypos);
        // Width is measured by the page writer with the bullet's own character style.
        bulletText.setWidth(pageWriter.getTextWidth(bulletChar, para.getBullet()));


        bulletPending = true;
        bulletPara = para;
        bulletLine = lastElement;
        bulletSection = currentSection;
        bulletSubList = null;
    }

    /**
     * Queues the pending line (if any) for drawing, then any pending bullet.
     */
    private void flushLines(boolean thisIsEndLine, boolean lastLineSizeAll,
                            boolean finishingFrame) throws IOException {
        // Queues the pending line, if any, with previousPara and the current line state, always
        // empties the element list, then queues a waiting bullet after the line.
        if (linePending) {
            RenderItem.LineBuffer buffer = new RenderItem.LineBuffer(pendingElements,
                    currentSection, bookmark, currentClipRect(), previousPara, lastElement,
                    currentChar, thisIsEndLine, lastLineSizeAll, finishingFrame, cellRotation);

            renderItems.put(currentTextbox, buffer);

            linePending = false;
        }

        // Emptied even when no line was built, so lone characters and links never carry over.
        pendingElements.clear();

        if (bulletPending)
            flushBullet();
    }

    /**
     * Queues the pending bullet for drawing.
     */
    private void flushBullet() throws IOException {
        // Bullet character and text go through the reusable scratch list, with finishingFrame true
        // and the section and line captured at startBullet.
        borderItems.add(bulletChar);
        borderItems.add(bulletText);

        RenderItem.LineBuffer lineBuffer = new RenderItem.LineBuffer(borderItems,
                bulletSection, bookmark, currentClipRect(), bulletPara, bulletLine,
                bulletChar, false, false, true, cellRotation);

        renderItems.put(currentTextbox, lineBuffer);
        // The scratch list is cleared for the next bullet.
        borderItems.clear();
        bulletPending = false;
    }


    /**
     * Tracks groups of paragraphs sharing a background or border.
     */
    private void updateBackground(ElementPara para) throws IOException {
        // Keeps bodyPara as the first paragraph of a run with the same background and borders, and
        // queues the run as one range when it ends.
        if (para == lastBackgroundPara)
            return;
        lastBackgroundPara = para;

        // True when the paragraph has a background or any border, not only when it differs from
        // the last one.
        boolean backgroundChange = !para.getProps().getBackground().isNull() || !para.getProps().getBorder().isNil();

        // Example: a shaded paragraph opens a group; a plain one closes it; a shaded one with a
        // different colour, pattern or border closes it and opens a new group.
        if ((bodyPara == null) && backgroundChange)
            bodyPara = para;
        else if ((bodyPara != null) && !backgroundChange)
            flushParagraphs();
        else if ((bodyPara != null) && backgroundChange) {
            if (!para.matchingBorders(bodyPara)
                    || !para.getProps().getBackground().getColorBackground().equals(
                    bodyPara.getProps().getBackground().getColorBackground())
                    || !para.getProps().getBackground().getColorPattern().equals(
                    bodyPara.getProps().getBackground().getColorPattern())) {
                flushParagraphs();
                bodyPara = para;
            }
        }
    }

    /**
     * Empty tables add nothing; otherwise all rows are queued as one item under the current text
     * box.
     */
    protected void addTable(ElementTable table) {
        if (table.getNumRows() == 0)
            return;
        RenderItem.TableRows rows = new RenderItem.TableRows(table);
        renderItems.put(currentTextbox, rows);
    }

    /**
     * Queues the range from bodyPara to pendingPara when a group is open, and closes the group.
     */
    protected void flushParagraphs() throws IOException {
        if (bodyPara != null) {
            RenderItem.ParagraphRange range =
                    new RenderItem.ParagraphRange(bodyPara, pendingPara);
            renderItems.put(currentTextbox, range);
            bodyPara = null;
        }
    }

    /**
     * Counter incremented for each new page.
     */
    private int rowIndex;

    /**
     * For each cell with a vert merge parent, we add the vert merge parent and the current row.
     * If already in list, we ignore.
     */
    private HashMap verticalMergeRows;

    /**
     * Number of open fields whose content is being skipped; acceptsElement rejects elements while
     * it is above zero.
     */
    private int openFieldDepth = 0;
    /**
     * Same as openFieldDepth, for content controls written as form fields.
     */
    private int openControlDepth = 0;


    private ElementField.FieldData fieldData;

    /**
     * Write content for a field - i.e. the page number or author name - or begin a formfield.
     */
    @Override
    public void beginField(ElementField field) throws IOException, OutputLimitationException {
        // A form field that has an extent is written as a real field and its body is skipped up to
        // its end; without an extent it falls through to the normal path below.
        if (writeFieldsAsFields && pageWriter.hasForms() && (field instanceof ElementSource)) {
            ElementSource formField = (ElementSource) field;
            field.setResult(fieldData, currentChar);
            if (writeFormField(formField)) {
                ++openFieldDepth;
                return;
            }
        }

        // fields not written to all reports are skipped up to their end
        if (!field.isWriteToAllReports()) {
            // Fields not meant for all reports are skipped up to their end, with no result set.
            ++openFieldDepth;
            return;
        }

        // Otherwise the field computes its result from the page data with the current character
        // style.
        field.setResult(fieldData, currentChar);
    }

    /**
     * End of a field.
     */
    @Override
    public void endField(ElementFieldEnd field) throws IOException, OutputLimitationException {
        // The check stops the depth from going negative when a field was never counted.
        if (openFieldDepth > 0)
            --openFieldDepth;
    }

    /**
     * Start of a content control; form controls are written as form fields.
     */
    @Override
    public void beginContentControl(ElementContentControl control)
            throws IOException, OutputLimitationException {
        // Only a form control that writeFormField could place gets a placeholder and has its body
        // skipped; other controls' content is written normally.
        if (writeFieldsAsFields && pageWriter.hasForms() && (control instanceof ElementSource)
                && writeFormField((ElementSource) control)) {
            // write a placeholder text with the styling of the first text in the control, sized to
            // the width of the control.
            writePlaceholder(control);

            ++openControlDepth;
        }
    }

    /**
     * End of a content control.
     */
    @Override
    public void endContentControl(ElementContentControlEnd control) throws IOException, OutputLimitationException {
        // Guards against ends that were not counted in beginContentControl.
        if (openControlDepth > 0)
            --openControlDepth;
    }

    /**
     * @return true if the field has an extent on the page
     * @throws IOException
     * @throws OutputLimitationException
     */
    private boolean writeFormField(ElementSource field) throws IOException, OutputLimitationException {
        // A field with no extent relative to the last line or paragraph is not written, and the
        // caller handles it as ordinary content.
        RectangleInt rect = field.getExtent(lastElement);
        if (rect == null)
            return false;
        // Text boxes, lists and check boxes each get their own page writer call; any other form
        // source returns true without writing.
        if (field instanceof ElementTextBox) {
            pageWriter.writeTextBox(rect, field.getName(), ((ElementTextBox) field).getDefaultText(), field.isEnabled());
        } else if (field instanceof ElementList) {
            pageWriter.writeList(rect, field.getName(), ((ElementList) field).getIndexResult(), ((ElementList) field).getListEntries(), field.isEnabled());
        } else if (field instanceof ElementCheckBox) {
            pageWriter.writeCheckBox(rect, field.getName(), ((ElementCheckBox) field).isChecked(), field.isEnabled());
        }

        return true;
    }


    /**
     * Adds displayed text to the pending line, first flushing the line if the text does not continue
     * the prior text.
     */
    @Override
    public void buildText(ElementDisplay display) throws IOException {
        // Hidden text is dropped entirely and does not mark the line pending.
        if (currentChar.getHidden().getValue())
            return;

        // Scans back to the most recent text in the line; only that one is compared, after which
        // the loop breaks.
        for (ListIterator it = pendingElements.listIterator(pendingElements.size()); it.hasPrevious();) {
            Element lastElement = (Element) it.previous();

            if (!(lastElement instanceof ElementText))
                continue;

            // if we are not on the same line right after the prior text output, flush the line
            if ((((ElementText) lastElement).getYPos() != display.getYPos())
                    || (pendingPara.getProps().getBidi().getValue()
                    ? (display.getXPos() + display.getWidth() != ((ElementText) lastElement).getXPos())
                    : (((ElementText) lastElement).getXPos() + ((ElementText) lastElement).getWidth() != display.getXPos()))) {
                // New text must touch the previous text on the same y: left to right, a run at x
                // 100 with width 50 needs the next at x 150; right to left, the new run's right
                // edge must equal the previous x. Otherwise the line is flushed, with a trailing
                // character moved over so its style stays in force.
                ElementChar newTabChar = null;
                Element lastPending = (Element) pendingElements.get(pendingElements.size() - 1);
                if (lastPending instanceof ElementChar) {
                    newTabChar = (ElementChar) lastPending;
                    pendingElements.remove(pendingElements.size() - 1);
                }
                flushLines(true, false, false);
                if (newTabChar != null)
                    pendingElements.add(newTabChar);
            }

            break;
        }

        // A style character is ensured before the text, so every queued line carries one.
        addCurrentChar();
        pendingElements.add(display);

        linePending = true;
        // Text marks the page as used, so no empty page is written for it.
        pageOpen = false;
    }

    @Override
    public void beginLink(ElementLink link) throws IOException {
        // Link start and end markers travel inside the line buffer, so the link covers the text
        // between them.
        pendingElements.add(link);

        currentLink = link;
    }

    @Override
    public void endLink(ElementLinkEnd item) throws IOException, OutputLimitationException {
        pendingElements.add(item);

        currentLink = null;
    }

    @Override
    public void beginBookmark(ElementMark item) throws IOException {
        // Text so far is queued under the previous bookmark before the new one takes over.
        if (linePending)
            flushLines(false, false, false);

        // A previous bookmark that received a position is written now; one never placed is
        // dropped.
        if ((bookmark != null) && (bookmarkColumns != -1))
            writeBookmark(bookmark);

        bookmark = item;
        bookmarkCrop = -1;
        bookmarkColumns = -1;
    }

    /**
     * Keeps the smallest position seen for the open bookmark.
     *
     * @param columns x position
     * @param crop    y position
     */
    public void updateColumnCrop(int columns, int crop) {
        // Keeps the smallest x and y: (500, 900) then (300, 1200) leaves 300 and 900.
        if (bookmarkColumns == -1) {
            bookmarkColumns = columns;
            bookmarkCrop = crop;
            return;
        }

        bookmarkColumns = Math.min(bookmarkColumns, columns);
        bookmarkCrop = Math.min(bookmarkCrop, crop);
    }

    @Override
    public void endBookmark(ElementMarkEnd item) throws IOException {
        // Text is queued while the bookmark is still set, so the lines can record its position.
        if (linePending)
            flushLines(false, true, false);

        // A bookmark without a recorded position is dropped without writing.
        if ((bookmark == null) || (bookmarkColumns == -1)) {
            bookmark = null;
            return;
        }

        writeBookmark(bookmark);
        bookmark = null;
    }

    /**
     * We are writing a bookmark scope (begin/end or self-closing) for the bookmark passed in.
     */
    private void writeBookmark(ElementMark bookmark) throws IOException {
        // The trimmed bookmark text is the only key; with no text the key array is empty.
        String[] key;
        if ((bookmark.getText() != null) && (bookmark.getText().length() > 0)) {
            key = new String[1];
            key[0] = bookmark.getText().trim();
        } else
            key = new String[0];
        pageWriter.writeBookmark(bookmark, bookmarkColumns, bookmarkCrop, 0, key);
    }

    @Override
    public void writePictElement(ElementPict mc) throws IOException {
        // just in case some text was drawn before, make sure it is out there
        flushLines(true, false, false);
        // An open bookmark takes the picture's position into account.
        if (bookmark != null)
            updateColumnCrop(mc.getXPos(), mc.getYPos());
        // Pictures are keyed by themselves rather than by the text box.
        renderItems.put(mc, mc);
        pageOpen = false;
    }

    @Override
    public void handleBreak(ElementBreak eb) throws IOException, OutputLimitationException, TinyException {
        // The next element is only peeked; if it is a paragraph, the final line is queued with
        // lastLineSizeAll true.
        Element nextElement = null;
        if (elements.hasNext())
            nextElement = elements.peek();

        // end the line then page
        if (linePending) {
            RenderItem.LineBuffer buffer = new RenderItem.LineBuffer(
                    pendingElements, currentSection, bookmark, currentClipRect(),
                    pendingPara, lastElement, currentChar, true,
                    (nextElement instanceof ElementPara), false, cellRotation);

            renderItems.put(currentTextbox, buffer);
            pendingElements.clear();
            linePending = false;

            // The bullet is queued right after the line so it stays with its paragraph before the
            // break.
            if (bulletPending) {
                flushBullet();
                bulletPending = false;
            }
        }

        switch (eb.getBreak()) {
            // page breaks
            case 1:
            case 2:
                breakSection(false);
                break;

            // column breaks - a new page once all columns are used
            case 5:
            case 6:
                columnCounter++;
                // Example: with two columns, the first column break sets the counter to 1 and
                // stays on the page; the second reaches 2 and requests a page break. The upcoming
                // section's column count wins over the current one.
                if (columnCounter >= ((pendingSection != null) ? pendingSection : currentSection).getColumns().getNumColumns())
                    breakSection(false);
                break;

            default:
                break;
        }
    }

    /**
     * Column breaks taken on the current page; cleared at each page or section break.
     */
    private int columnCounter = 0;

    /**
     * Only the last of several breaks gets borders and headers; earlier pages are written blank
     * and their headers skipped in the field data.
     */
    private void breakPages(int breaks) throws IOException, OutputLimitationException, TinyException {
        for (int i = 0; i < breaks; ++i)
            newPage(true, (i == (breaks - 1)));

        columnCounter = 0;
    }

    /**
     * A page break to make before the next element.
     */
    private boolean pendingBreak;

    /**
     * Breaks the page now if immediate, else marks the break as pending.
     */
    private void breakSection(boolean immediate) throws IOException, OutputLimitationException, TinyException {
        // Either breaks now or defers the break until acceptsElement or finish sees another
        // element.
        if (immediate)
            newPage(false, true);
        else
            pendingBreak = true;

        columnCounter = 0;
    }

    /**
     * True until the first worksheet, so only later worksheets start a new page.
     */
    private boolean worksheetStarted = true;

    /**
     * Start of a worksheet: breaks the page (except for the first worksheet) and writes the headers and footers.
     */
    @Override
    public void beginWorksheet(ElementWorksheet worksheet) throws
            IOException, OutputLimitationException, TinyException {
        if (!worksheetStarted)
            breakSection(false);
        worksheetStarted = false;

        // Both fields are set so headers and footers are written for this worksheet now, and the
        // next newPage keeps it as the section.
        pendingSection = worksheet;
        currentSection = worksheet;

        writeHeadersAndFooters();
    }

    /**
     * Adds a tab to the line and flushes the line.
     */
    @Override
    public void writeTab(ElementTab element) throws IOException {
        // Each tab is queued and the line flushed at once, so text after it starts a new line
        // buffer.
        pendingElements.add(element);

        lastTab = element;

        flushLines(true, false, false);
    }

    /**
     * Writes an embedded PDF; a page break follows it.
     */
    @Override
    public void writePdfElement(ElementPdf item) throws
            IOException, OutputLimitationException {
        // The page writer is told whether a break was already pending; afterwards a break always
        // follows the PDF, unless it was the last element (see finish).
        pageWriter.writePdf(item, currentSection, pendingBreak);
        pendingBreak = true;
    }


    @Override
    public void writeFootnote(ElementFootnote item) throws IOException, OutputLimitationException {
        // Footnote type 3 draws nothing.
        if (item.getFootnoteType().getValue() == 3)
            return;

        // Only a body whose first element is a paragraph gives a separator position.
        if ((item.getElementBody().size() == 0)
                || !(item.getElementBody().getFirst() instanceof ElementPara))
            return;
        ElementPara para = (ElementPara) item.getElementBody().getFirst();

        RectangleInt rect = para.getRect();
        // Separator line uses border type 1 and width 4.
        Border border = new Border();
        border.setType(1);
        border.setWidth(4);

        // Line runs through the vertical middle: y 2000 and height 300 give 2150.
        int ypos = rect.y + (rect.height / 2);
        switch (item.getFootnoteType().getValue()) {
            // Type 2 spans the paragraph's full width.
            case 2: {
                RenderItem.LineSegment lineSegment = new RenderItem.LineSegment(border,
                        new PointInt(rect.x, ypos),
                        new PointInt(rect.x + rect.width, ypos));
                renderItems.put(currentTextbox, lineSegment);
            }
            break;

            // Type 4 spans a third of the width: 9000 becomes 3000.
            case 4: {
                RenderItem.LineSegment lineSegment = new RenderItem.LineSegment(border,
                        new PointInt(rect.x, ypos),
                        new PointInt(rect.x + (rect.width / 3), ypos));
                renderItems.put(currentTextbox, lineSegment);
            }
            break;

            default:
                break;
        }
    }

    @Override
    public void beginTextbox(ElementTextbox shape) throws IOException {
        // Text box content runs in its own state, and its lines, frame and clip rectangle are
        // keyed by this box until endTextbox.
        startState();
        currentTextbox = shape;

        // draw the background and border rects
        if (!shape.getBackground().isNull() || !shape.getBorder().isNil()) {
            RenderItem.TextboxBackAndBorder buffer =
                    new RenderItem.TextboxBackAndBorder(shape);
            renderItems.put(currentTextbox, buffer);
        }
    }

    @Override
    public void endTextbox(ElementTextboxEnd shape) throws IOException {
        // Lines are flushed before endState and before the box is cleared, so they are keyed and
        // clipped by the box.
        flushLines(false, true, false);

        endState();
        currentTextbox = null;
    }

    @Override
    public void finish() throws IOException, OutputLimitationException, TinyException {
        // Finishing order: close any shaded group, queue the last line, draw everything, take a
        // remaining break, write an empty page if nothing was drawn, then close.
        if (bodyPara != null)
            flushParagraphs();
        flushLines(false, true, false);
        renderAll();

        // A break left by a final PDF is dropped, so no blank page follows it.
        if (currentElement instanceof ElementPdf)
            pendingBreak = false;
        if (pendingBreak) {
            pendingBreak = false;
            newPage(false, true);
        }

        writeEmptyPageIfNeeded();

        pageWriter.closeDocument();
    }

    /**
     * Used when a page ends and when output finishes; pageOpen is true only if nothing was drawn
     * since the page began.
     */
    private void writeEmptyPageIfNeeded() throws IOException, OutputLimitationException {
        // nothing has been drawn on this page yet
        if (pageOpen)
            pageWriter.writeEmptyPage();
    }

    /**
     * Renders what is queued and starts a new page. If liveSection, the section borders and the
     * headers and footers are written on the new page.
     */
    public void newPage(boolean breakPages, boolean liveSection)
            throws IOException, OutputLimitationException, TinyException {
        // Draws all queued items on the current page before the page writer moves to a new one.
        if (linePending)
            flushLines(false, true, false);
        flushParagraphs();
        renderAll();

        bodyPara = null;
        rowIndex++;
        // Rows of each table level still open (level 0 excluded) are queued again, so they are
        // drawn with the next page's items.
        for (int level = 1; level < getLevelCount(); ++level) {
            if (getLevel(level) == null)
                continue;

            ElementTable table = getTable(level);
            addTable(table);
        }

        writeEmptyPageIfNeeded();

        // A waiting section changes the page size, margins and background colour before the new
        // page starts.
        if (pendingSection != null) {
            currentSection = pendingSection;
            pendingSection = null;

            RgbColor color;
            // Template format 10 takes the colour from the section background; other formats take
            // it from the document background; an unset background gives null.
            if (document.getHeader().getTemplateFormat() == 10)
                color = !currentSection.getBackground().isSet() ? null :
                        currentSection.getBackground().getColorBackground().getRgbColor();
            else
                color = !document.getHeader().getBackground().isSet() ? null :
                        document.getHeader().getBackground().getColorBackground().getRgbColor();
            pageWriter.setPageProperties(currentSection.getPaperWidth().getValue(),
                    currentSection.getPaperHeight().getValue(),
                    currentSection.getMarginLeft().getValue(),
                    currentSection.getMarginRight().getValue(),
                    currentSection.getMarginTop().getValue(),
                    currentSection.getMarginBottom().getValue(),
                    color);
        }
        pageWriter.writeNewPage();
        // Page numbers advance, marked as an explicit page run when breakPages is true.
        fieldData.nextPage(breakPages);
        // Page height is read again because the new section may have changed the paper size.
        footnoteType = pageWriter.getHeight();

        // Without a live section the page gets no borders or headers, and the field data skips
        // them.
        if (liveSection) {
            drawBorders();
            writeHeadersAndFooters();
        } else
            fieldData.skipHeaders();
        // The new page starts empty until text or a picture is written.
        pageOpen = true;
    }

    /**
     * Draws each queued item by its content type in list order; an unknown type fails via
     * Checks.fail.
     */
    private void renderAll() throws IOException, OutputLimitationException {
        for (Iterator iterator = renderItems.iterator(); iterator.hasNext();) {
            RenderItem renderItem = (RenderItem) iterator.next();

            if (renderItem.getContent() instanceof RenderItem.LineBuffer)
                ((RenderItem.LineBuffer) renderItem.getContent()).write(pageWriter);
            else if (renderItem.getContent() instanceof ElementPict) {
                ElementPict pict = (ElementPict) renderItem.getContent();
                pageWriter.writePict(pict, imageDpi, null, pict.getBehindDoc().getValue() ? -1 : 0);
            } else if (renderItem.getContent() instanceof RenderItem.ParagraphRange)
                ((RenderItem.ParagraphRange) renderItem.getContent()).draw(pageWriter, footnoteType);
            else if (renderItem.getContent() instanceof RenderItem.CellBackground)
                ((RenderItem.CellBackground) renderItem.getContent()).draw(pageWriter, footnoteType);
            else if (renderItem.getContent() instanceof RenderItem.TableRows)
                ((RenderItem.TableRows) renderItem.getContent()).drawTable(pageWriter, footnoteType);
            else if (renderItem.getContent() instanceof RenderItem.LineSegment)
                ((RenderItem.LineSegment) renderItem.getContent()).draw(pageWriter, footnoteType);
            else if (renderItem.getContent() instanceof RenderItem.TextboxBackAndBorder)
                ((RenderItem.TextboxBackAndBorder) renderItem.getContent()).draw(pageWriter, footnoteType);
            else
                Checks.fail();
        }

        // Cleared so no item is drawn on two pages.
        renderItems.clear();
    }

    /**
     * Section borders are drawn only if at least one side is set.
     */
    private void drawBorders() {
        if (currentSection.getBorder().getLeft().isNil() && currentSection.getBorder().getTop().isNil()
                && currentSection.getBorder().getRight().isNil() && currentSection.getBorder().getBottom().isNil())
            return;

        RenderItem.drawSectionBorders(pageWriter, footnoteType, currentSection);
    }

    /**
     * Builds a placeholder from the control's first text element: the text keeps that element's
     * style, is filled with no-break spaces to the control's width, and is tagged with the
     * control's name.
     */
    private void writePlaceholder(ElementContentControl control) {
        ElementText text = null;
        BodyIterator itorElement = new BodyIterator(control.getElementBody());
        while (itorElement.hasNext()) {
            Element element = itorElement.next();
            if (element instanceof ElementText) {
                text = (ElementText) element;
                break;
            }
        }
        Checks.check(text == null);

        RectangleInt rectangle = control.getExtent(lastElement);

        StringBuilder buffer = new StringBuilder();
        int charWidth = 49;
        // One no-break space per 49 units of width: a width of 490 gives ten spaces.
        for (int ii = 0; ii < (int) (rectangle.getWidth() / charWidth); ++ii) {
            buffer.append("\u00A0");
        }

        text = text.duplicate(1, 0);
        text.setText(buffer.toString());
        // Width is set to the control's full width, not to the sum of the spaces.
        text.setWidth((int) rectangle.getWidth());

        pendingElements.add(text);

        text.setComment(control.getName());
    }
}
