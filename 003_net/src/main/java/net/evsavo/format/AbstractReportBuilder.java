package net.evsavo.format;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;

import net.evsavo.document.Border;
import net.evsavo.document.Document;
import net.evsavo.document.PageHeader;
import net.evsavo.document.ParaSubList;
import net.evsavo.document.PointInt;
import net.evsavo.document.RectangleInt;
import net.evsavo.document.RgbColor;
import net.evsavo.document.element.NamedElement;
import net.evsavo.document.element.CheckableElement;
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
import net.evsavo.document.element.ListControl;
import net.evsavo.document.element.TextFormField;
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
import net.evsavo.document.Property;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.env.DebugTrace;
import net.evsavo.env.xml.TinyException;
import net.evsavo.util.AssertException;
import net.evsavo.xmlreport.ProcessReportAPI;
import net.evsavo.xmlreport.EvsavoReports;
import net.evsavo.xmlreport.ProcessReport;

public abstract class AbstractReportBuilder extends OutputBuilder {
    protected OutputBuilder2 output;

    private Document document = null;

    private SortedBlockList blockList = new SortedBlockList();
    private ArrayList pending = new ArrayList();
    boolean bufferDirty, started;
    private ElementChar currentChar;
    public boolean visibleFlag = true;
    private int rotation = 0;
    private int currentShading = 0;
    private ElementLine lastLine = null;
    private int eolnCount = 0;
    private ElementTextbox currentTextbox;
    private ElementPara bidiPara;            // pg we pass to output (to tell bidi stuff) - usually current.
    private ElementPara bodyPara;
    public ElementPara currentPara;  // current 'displayed' paragraph.
    private ElementSection currentSection;
    private ElementSection pendingSection;
    private ElementTab lastTab = null;

    /**
     * list of the two entries (ElementChar and ElementText) for the current (pending) line buffer of the list.
     */
    private ArrayList bulletItems = new ArrayList();
    private ElementChar bulletChar;
    private ElementSection bulletSection;
    private ElementLine bulletLine;
    private ElementPara bulletPara;
    private boolean bulletPending;
    /**
     * The bullet itself for this line. If it its not null, we start with that.
     */
    private ElementText bulletText;

    private ElementMark currentMark;
    private int markBodyStart;
    private int markExtent;

    /**
     * Holds the sublist while a bullet is being set up.
     */
    private ParaSubList bulletSubList = null;
    /**
     * Current paragraph for the header (background/border) drawn above this line.
     */
    private ElementPara headerPara = null;
    ElementLink currentLink = null;      // set while inside a link, cleared at its end
    private int hiddenFlags = 0x3de0;

    private float textDirectionAngle = 0f;  // for table cell vertical text.

    private int columnIndex = 0;
    private ElementField.FieldData fieldData;
    /**
     * flag that the next char we get will begin a new page.
     */
    private boolean listPending = false;
    private boolean firstSheet = true;

    private int dpi = 96;   // DPI for images - 96 unless set by the default.image.dpi property.

    /**
     * Counts the pages started.
     */
    private int rowIndex;

    /**
     * We must push/pop on table. This is the info that needs saving.
     */
    private class State {
        private ElementChar savedChar;
        private boolean savedVisible;
        private int savedRotation;
        private int savedShading;
        private ElementPara savedBidi;
        private ElementPara savedCurrentPara;
        private ElementLine savedLine;
        private int savedBackground;
        private ElementTab savedTab;
        private ParaSubList savedSubList;
        private ElementPara savedHeader;
        private boolean savedListPending;
        private int savedColumnIndex;

        /**
         * This must run before resetState in pushTableStack, or it would capture the reset values
         * instead of the outer level's.
         */
        State() {
            savedChar = currentChar;
            savedVisible = visibleFlag;
            savedRotation = rotation;
            savedShading = currentShading;
            savedBidi = bidiPara;
            savedCurrentPara = currentPara;
            savedLine = lastLine;
            savedBackground = eolnCount;
            savedTab = lastTab;
            savedSubList = bulletSubList;
            savedHeader = headerPara;
            savedListPending = listPending;
            savedColumnIndex = columnIndex;
        }

        void restore() {
            currentChar = savedChar;
            visibleFlag = savedVisible;
            rotation = savedRotation;
            currentShading = savedShading;
            // A saved null leaves the inner level's bidiPara and currentPara in place rather than
            // clearing them.
            if (savedBidi != null)
                bidiPara = savedBidi;
            if (savedCurrentPara != null)
                currentPara = savedCurrentPara;
            lastLine = savedLine;
            eolnCount = savedBackground;
            lastTab = savedTab;
            bulletSubList = savedSubList;
            headerPara = savedHeader;
            listPending = savedListPending;
            columnIndex = savedColumnIndex;
        }
    }

    /**
     * If we have a nested table or textbox, we need to save state on the stack.
     */
    private LinkedList stateStack = new LinkedList();

    @Override
    protected void pushTableStack() {
        super.pushTableStack();
        stateStack.add(new State());
        resetState();
    }

    @Override
    protected void popTableStack() {
        // The base stack is popped before this level's fields are restored, the reverse of the
        // order in pushTableStack.
        super.popTableStack();
        ((State) stateStack.removeLast()).restore();
    }

    /**
     * Table cell data we need to keep around.
     */
    private static class TableLevel {
        /**
         * The background color for the cell - null if none.
         */
        RgbColor shading = null;      // cell shading (background)
        /**
         * If present we need to restrict the extent of some elements to this rectangle. Null to use default.
         */
        RectangleInt clipRect = null;
        /**
         * The first row whose borders belong to the current page; the rows above it were drawn on earlier pages.
         */
        int firstRow = 0;
    }

    /**
     * Map from the vertical merge parent (ElementCell) to the page count when it was first seen.
     */
    private HashMap mergedCellHeights;

    /**
     * A table begins.
     *
     * @param userObject The table.
     * @throws IOException
     */
    @Override
    public void visitTable(ElementTable userObject) throws IOException {
        // The open line is ended as a block before the table begins.
        flushLineBuffer(false, true, false);
        // Tables without rows get no TableLevel. visitTableEnd makes the same check, so the two
        // must stay in step.
        if (userObject.getNumRows() == 0)
            return;

        this.setUserObject(new TableLevel());
    }

    /**
     * Our table ended.
     *
     * @param element
     * @throws IOException
     */
    @Override
    public void visitTableEnd(ElementTableEnd element) throws IOException {
        if (element.getTable().getNumRows() == 0)
            return;
        // The table's end is expected right after a line end, with nothing pending.
        AssertException._assert(pending.size() == 0);               // end should be after an eoln or eop
        AssertException._assert(currentUserObject() != null);

        TableLevel level = (TableLevel) currentUserObject();
        this.addTableRows(element.getTable(), level == null ? 0 : level.firstRow, element.getTable().getNumRows() - 1);
    }

    @Override
    public void visitRow(ElementRow element) throws IOException {
        AssertException._assert(pending.size() == 0);
        if (element.getNumCells() == 0)
            return;
        AssertException._assert(currentUserObject() != null);
        ((TableLevel) currentUserObject()).shading = null;
    }

    @Override
    public void visitRowEnd(ElementRowEnd element) throws IOException, OutputLimitationException {
        flushLineBuffer(false, true, false);
    }

    @Override
    public void visitCell(
            ElementCell element)
            throws IOException {
        ((TableLevel) currentUserObject()).clipRect = element.getCrop();
        applyCellBackground(element);
        resetCell();
        // Only the first sighting of a vertical merge parent is recorded, with the page count at
        // that time. Later continuation cells leave it unchanged.
        if (element.getVertMergeParent() != null && mergedCellHeights.get(element.getVertMergeParent()) == null)
            mergedCellHeights.put(element.getVertMergeParent(), rowIndex);
        if (hasTable() && currentCell().getProps().getTextDirection().isSet())
            textDirectionAngle = (360 - currentCell().getProps().getTextDirection().getAngle()) % 360;
    }

    /**
     * Queue the borders of the table's rows for drawing.
     */
    protected void addTableRows(ElementTable table) {
        if (table.getNumRows() == 0)
            return;
        DrawOrderEntry.TableRows rows = new DrawOrderEntry.TableRows(table);
        blockList.insertSorted(currentTextbox, rows);
    }

    /**
     * Queue the borders of rows first through last (and the rows their vertical merges reach), so a
     * table broken by a page break gets on each page the rows it has there.
     */
    private void addTableRows(ElementTable table, int first, int last) {
        for (int r = first; r <= last; r++)
            for (int c = 0; c < table.getRow(r).getNumCells(); c++)
                if (table.getRow(r).getCell(c).isFirstVertMerged())
                    last = Math.min(table.getNumRows() - 1, Math.max(last, r + table.getRow(r).getCell(c).getNumVertMerged() - 1));
        ElementTable rows = new ElementTable(table, 1, 1);
        rows.deleteRows(last + 1, table.getNumRows() - last - 1);
        rows.deleteRows(0, first);
        addTableRows(rows);
    }

    /**
     * Reset our state when a nested level is pushed and when we start.
     */
    protected void resetState() {
        currentChar = new ElementChar(new ElementPara(document.getHeader()));
        visibleFlag = true;
        rotation = 0;
        currentShading = 0;
        bidiPara = null;
        eolnCount = 0;
        lastLine = null;
        lastTab = null;
        bulletSubList = null;
        headerPara = null;
        listPending = false;
        columnIndex = 0;
    }

    private void resetCell() {
    }

    @Override
    public void updateTablePos(
            Element e) {
        super.updateTablePos(e);
        lastElement = e;
    }

    /**
     * Get the current table cell clip rectangle.
     *
     * @return null if none.
     */
    private RectangleInt currentClipRect() {
        // A textbox whose text runs past its end clips to the whole textbox. This takes precedence
        // over any table cell clip.
        if (this.currentTextbox != null && currentTextbox.isTextPastEndOfBox())
            return new RectangleInt(currentTextbox.getXPos(), currentTextbox.getYPos(), currentTextbox.getWidth().getValue(), currentTextbox.getHeight().getValue());
        if (tableDepth() == 0)
            return null;
        Object obj = currentUserObject();
        if (!(obj instanceof TableLevel))
            return null;
        return ((TableLevel) obj).clipRect;
    }

    /**
     * extract color of cell background, and assume that the current user object is the one to place it in.
     *
     * @param element
     */
    private void applyCellBackground(
            ElementCell element) {
        // Continuation cells of a vertical merge queue no background and keep the row's shading as
        // it is.
        if (element.getVertMergeParent() != null)
            return;
        ((TableLevel) currentUserObject()).shading = null;
        if (element.getProps().getBackground().isNull())
            return;
        DrawOrderEntry.CellBackground cellBackground = new DrawOrderEntry.CellBackground(currentTable(), currentRowIndex(), currentCellIndex());
        // Cell backgrounds are queued with a null textbox key, unlike line buffers, which use the
        // current textbox.
        blockList.insertSorted(null, cellBackground);
        ((TableLevel) currentUserObject()).shading = element.getProps().getBackground().getAsSolidColor();
    }

    @Override
    public void visitCellEnd(
            ElementCellEnd e)
            throws IOException {
        flushLineBuffer(false, true, false);
        ((TableLevel) currentUserObject()).clipRect = null;
        textDirectionAngle = 0;
    }

    @Override
    public void visitChar(
            ElementChar e)
            throws IOException {
        // Character formatting only joins the pending list. It does not mark the buffer dirty.
        pending.add(e);
        currentChar = e;
    }

    @Override
    public void visitEoln(
            ElementEoln e)
            throws IOException {
        flushLineBuffer(true, false, false);      // ie we are ended as a line
        lastLine = e;
        // This counts the lines since the current paragraph began; visitParaChar resets it to 0.
        eolnCount++;
    }

    @Override
    public void visitParaChar(
            ElementPara e,
            ElementChar mark)
            throws IOException, OutputLimitationException {
        // Before the first paragraph, the previous current paragraph stands in, so a right-to-left
        // opening paragraph is handled from its start.
        if (bidiPara == null)
            bidiPara = currentPara;     // so if the first one is a RTL, we start there.
        // The frame is updated before the line buffer is flushed, while currentPara still names
        // the previous paragraph.
        updateHeader(e);
        flushLineBuffer(false, true, false);
        currentPara = e;
        bidiPara = e;
        lastLine = e;
        eolnCount = 0;

        // A bullet is drawn only on the first part of a list paragraph, not on the parts continued
        // from a previous page.
        if (e.isList() && e.getBullet() != null && e.getPreviousPage() == null) {
            startBullet(e, mark);
        }
    }

    /**
     * Begin writing a bullet.
     *
     * @param e
     * @param mark  just to get reused
     * @throws OutputLimitationException
     * @throws IOException
     */
    private void startBullet(ElementPara e, ElementChar mark)
            throws OutputLimitationException, IOException {
        bulletSubList = document.getHeader().getSubListByIndex(e.getListIndex().getValue(), e
                .getListLevel().getValue());
        bulletChar = bulletSubList.getChar(mark);
        bulletChar.assign(e.getProps().getrPr(), Property.MODE_ASSIGN_DEST_UNSET_SRC_SET);
        // Bullet direction follows the paragraph: a bidi paragraph gets a right-to-left bullet.
        bulletChar.getLtr().setValue(!e.getProps().getBidi().getValue());

        // The bullet sits on the paragraph's first baseline. For example, a rect at y 1000 with
        // ascent 180 puts it at 1180.
        int baseline = e.getRect().y + e.getAscent();

        bulletText = new ElementText(e.getBullet());
        bulletText.setXPos(e.getBulletX());
        bulletText.setYPos(baseline);
        bulletText.setWidth(output.measureText(bulletChar, e.getBullet()));
        bulletPending = true;
        bulletPara = e;
        bulletLine = lastLine;
        bulletSection = currentSection;
        // The sublist is only needed while the bullet is set up.
        bulletSubList = null;
    }

    private void flushLineBuffer(boolean eol, boolean eoBlock, boolean eop)
            throws IOException {
        if (bufferDirty) {
            DrawOrderEntry.LineBuffer buf = new DrawOrderEntry.LineBuffer(pending, currentSection, currentMark,
                    currentClipRect(), currentPara, lastLine, currentChar, eol, eoBlock, eop, textDirectionAngle);
            blockList.insertSorted(currentTextbox, buf);
            bufferDirty = false;
        }

        // The pending list is cleared even when nothing was written. The bullet is queued after
        // the line it belongs to.
        pending.clear();
        if (bulletPending)
            flushBullet();
    }

    private void flushBullet() throws IOException {
        bulletItems.add(bulletChar);
        bulletItems.add(bulletText);

        DrawOrderEntry.LineBuffer buf = new DrawOrderEntry.LineBuffer(bulletItems, bulletSection, currentMark,
                currentClipRect(), bulletPara, bulletLine, bulletChar, false, false, true, this.textDirectionAngle);
        blockList.insertSorted(currentTextbox, buf);
        // The same list is reused for every bullet, so it is emptied after being handed to the
        // buffer.
        bulletItems.clear();
        bulletPending = false;
    }

    /**
     * Tracks the paragraph whose background or border must be drawn. The pending header is flushed when a paragraph
     * without a frame, or with a different frame, begins.
     *
     * @param body
     * @throws IOException
     */
    private void updateHeader(ElementPara body)
            throws IOException {
        // The same paragraph reported again, for example once per page it spans, does not reset
        // the frame tracking.
        if (body == this.bodyPara)
            return;

        bodyPara = body;
        boolean hasFrame = (!body.getProps().getBackground().isNull() || !body.getProps().getBorder().isNil());

        if (headerPara == null && hasFrame) {
            headerPara = body;
            return;
        }

        if (headerPara != null && !hasFrame) {
            flushHeader();
            return;
        }

        // A following paragraph with the same borders and background keeps the first paragraph as
        // headerPara, so a run of matching paragraphs is queued as one range when it is flushed.
        if (headerPara != null && hasFrame && (!body.matchingBorders(headerPara) ||
                !body.getProps().getBackground().getColorBackground().equals(headerPara.
                        getProps().getBackground().getColorBackground()) ||
                !body.getProps().getBackground().getColorPattern().equals(headerPara.
                        getProps().getBackground().getColorPattern()))) {
            flushHeader();
            headerPara = body;
        }
    }

    /**
     * Queue the pending paragraph header (background/border) for drawing.
     */
    protected void flushHeader()
            throws IOException {
        if (headerPara != null) {
            DrawOrderEntry.ParagraphRange pr = new DrawOrderEntry.ParagraphRange(headerPara, bidiPara);
            blockList.insertSorted(currentTextbox, pr);
            headerPara = null;
        }
    }

    public AbstractReportBuilder(Document document, ProcessReportAPI api, OutputBuilder2 output2)
            throws IOException, OutputLimitationException, TinyException {
        {
            // A non-numeric value makes Integer.parseInt throw NumberFormatException out of the
            // constructor.
            String dpi = EvsavoReports.getProperty("default.image.dpi");
            if (dpi != null && dpi.length() > 0)
                this.dpi = Integer.parseInt(dpi);
        }

        {
            String prop = EvsavoReports.getProperty("report.write-fields-as-fields");
            if (prop != null && prop.length() > 0)
                writeFieldsAsFields = !prop.toLowerCase().trim().equals("false");
        }

        mergedCellHeights = new HashMap();
        // document must be set before resetState, which reads its header.
        this.document = document;
        currentSection = document.getHeader().getSection();
        currentMark = null;
        resetState();
        clearPending();
        fieldData = new ElementField.FieldData(this.document.getHeader());
        bufferDirty = false;
        started = false;
        // output must be set before setState, getDepth and drawPageBorders, which all use it.
        this.output = output2;
        this.output.setState(this);

        hiddenFlags = this.output.getDepth();

        drawPageBorders();
        // Excel templates skip headers here. visitWorksheet processes them for each sheet.
        if (!document.getHeader().isExcelTemplate())
            this.processHeaders();
    }

    private void clearPending() {
    }

    @Override
    protected boolean isEnabled() {
        return true;
    }

    /**
     * If anything (mark, echar, etc) is accumulated for this pending line buffer, draw it and start a new one.
     *
     * @param element
     * @throws IOException
     */
    @Override
    public void visitSection(
            ElementSection element)
            throws IOException, OutputLimitationException, TinyException {
        int pb;

        pb = element.getNumPageBreaksOutput();
        pendingSection = element;

        fieldData.enterSection(element, -1);

        // Page breaks are started only after pendingSection is set, so startNewPage switches to
        // the new section. With no breaks, the switch waits for the next new page.
        if (pb > 0)
            startPages(pb);

        if (element.getBackground().getPicInd() != null) {
            output.beginSection(dpi, element);
        }

        // Pending items that never made the buffer dirty are dropped. A dirty buffer is queued as
        // the end of a block before the section changes.
        if (!bufferDirty)
            pending.clear();          // even if has stuff from last line.
        if (pending.size() > 0) {
            DrawOrderEntry.LineBuffer buf = new DrawOrderEntry.LineBuffer(pending, currentSection, currentMark,
                    currentClipRect(), bidiPara,
                    lastLine, currentChar, false, true, false, this.textDirectionAngle);
            blockList.insertSorted(currentTextbox, buf);
            pending.clear();
            bufferDirty = false;
        }
        // A bullet still waiting when no buffer is dirty is dropped rather than written.
        if (!bufferDirty && bulletPending) {
            bulletPending = false;
        }

        columnIndex = 0;
    }

    /**
     * Checks to see if the writer is prepared to handle this element, or if it should be ignored.
     *
     * @param element The element being processed.
     * @return True to accept this element.
     * @throws IOException
     */
    @Override
    public boolean acceptsElement(
            Element element)
            throws IOException, OutputLimitationException, TinyException {
        // skip the content of fields and content controls we handle ourselves
        if (fieldDepth > 0 && !(element instanceof ElementFieldEnd))
            return false;
        if (contentControlDepth > 0 && !(element instanceof ElementContentControlEnd))
            return false;

        // if we need to start a new page, do so now.
        if (listPending && !(element instanceof ElementPdf)) {
            listPending = false;
            startNewPage(false, true);
        }


        return (getContext().getState() == 0);
    }

    /**
     * Form controls may be drawn as fields; fields not written to all reports have their content skipped until
     * their end.
     *
     * @param element
     * @throws IOException
     */
    @Override
    public void visitField(
            ElementField element)
            throws IOException, OutputLimitationException {
        // The result is set before the control is drawn. A control drawn here has its content
        // skipped until the matching end.
        if (writeFieldsAsFields && output.isEnabled() && element instanceof NamedElement) {
            NamedElement field = (NamedElement) element;
            element.setResult(fieldData, currentChar);
            if (processFormControl(field)) {
                fieldDepth++;
                return;
            }
        }
        // Fields not written to all reports get no result, and their content is skipped.
        if (!element.isWriteToAllReports()) {
            fieldDepth++;
            return;
        }
        element.setResult(fieldData, currentChar);
    }

    // if we have field or content controls (we turn off processing the content), these are set to > 0.
    private int fieldDepth = 0;
    private int contentControlDepth = 0;
    private boolean writeFieldsAsFields = true;

    @Override
    public void visitFieldEnd(
            ElementFieldEnd element)
            throws IOException, OutputLimitationException {
        // Depths never drop below zero, even on an end without a matching start.
        if (fieldDepth > 0)
            fieldDepth--;
    }

    @Override
    public void visitContentControl(
            ElementContentControl element)
            throws IOException, OutputLimitationException {
        if (writeFieldsAsFields && output.isEnabled() && element instanceof NamedElement) {
            NamedElement field = (NamedElement) element;
            if (processFormControl(field)) {
                contentControlDepth++;
                return;
            }
        }
    }

    @Override
    public void visitContentControlEnd(
            ElementContentControlEnd element)
            throws IOException, OutputLimitationException {
        if (contentControlDepth > 0)
            contentControlDepth--;
    }

    /**
     * Draws a form control if it has an extent.
     *
     * @param field
     * @return true if the control has an extent and was handled.
     * @throws IOException
     * @throws OutputLimitationException
     */
    private boolean processFormControl(NamedElement field)
            throws IOException, OutputLimitationException {
        RectangleInt rect = field.getExtent(lastLine);
        if (rect == null)
            return false;
        // Any control with an extent counts as handled, including one that is none of the three
        // types listed.
        if (field instanceof TextFormField)
            output.writeTextBox(rect, field.getName(), ((TextFormField) field).getDefaultText(), field.isEnabled());
        else if (field instanceof ListControl)
            output.writeCellText(rect, field.getName(), ((ListControl) field).getIndexResult(),
                    ((ListControl) field).getListEntries(), field.isEnabled());
        else if (field instanceof CheckableElement)
            output.writeBoxText(rect, field.getName(), ((CheckableElement) field).isChecked(), field.isEnabled());
        return true;
    }

    @Override
    public void visitDisplay(
            ElementDisplay element)
            throws IOException {
        if (!currentChar.getHidden().getValue()) {
            ListIterator iter;
            boolean ok = true;
            // Only the most recent ElementText is compared. Other entries are skipped, and the
            // loop stops at the first text it finds. With no text at all, ok stays true.
            for (iter = pending.listIterator(pending.size()); iter.hasPrevious();) {
                Object obj = iter.previous();
                if (!(obj instanceof ElementText))        // RtKeys or ElementChar?
                    continue;
                ElementText t = (ElementText) obj;
                if (t.getYPos() != element.getYPos())
                    ok = false;                  // not same line
                else if (!bidiPara.getProps().getBidi().getValue()) {
                    // In left-to-right text the new run must start exactly where the last one
                    // ends. For example, text at x 100 with width 40 only continues with a run at
                    // x 140. In right-to-left text the new run must end where the last one starts.
                    if (t.getXPos() + t.getWidth() != element.getXPos())
                        ok = false;                      // not same place
                } else if (element.getXPos() + element.getWidth() != t.getXPos())
                    ok = false;                      // not same place
                break;
            }
            // A run that does not continue the last text run on the same line ends the buffer. A
            // trailing ElementChar is taken off first and put back afterwards, so the new buffer
            // still starts with its formatting.
            if (!ok) {
                // if char already written, we must flush it
                Object obj = pending.get(pending.size() - 1);
                ElementChar echar = null;
                if (obj instanceof ElementChar) {
                    echar = (ElementChar) obj;
                    pending.remove(pending.size() - 1);
                }
                flushLineBuffer(true, false, false);
                if (echar != null)
                    pending.add(echar);
            }
            addCurrentChar();
            pending.add(element);
            bufferDirty = true;
            visibleFlag = false;
        }
    }

    private void addCurrentChar() {
        // Each buffer needs an ElementChar before any text so it can be replayed with formatting.
        // The current one is added only when the buffer has none.
        if (pending.size() == 0 || !containsChar(pending)) {
            pending.add(currentChar);
        }
    }

    private boolean containsChar(ArrayList pending) {
        for (Iterator iter = pending.iterator(); iter.hasNext();) {
            Object obj = iter.next();
            if (obj instanceof ElementChar)
                return true;
        }
        return false;
    }

    @Override
    public void visitLink(
            ElementLink element)
            throws IOException {
        pending.add(element);
        currentLink = element;
    }

    @Override
    public void visitLinkEnd(
            ElementLinkEnd element)
            throws IOException, OutputLimitationException {
        pending.add(element);
        currentLink = null;
    }

    @Override
    public void visitMark(
            ElementMark element)
            throws IOException {
        if (bufferDirty)
            flushLineBuffer(false, false, false);
        // A previous mark is written only if some element reported a range for it. A mark with no
        // range is replaced silently.
        if (currentMark != null && markBodyStart != -1)
            flushMark(currentMark);
        currentMark = element;
        markExtent = -1;
        markBodyStart = -1;
    }

    public void updateMarkRange(
            int body,
            int extent) {
        // The value -1 means no range yet, so the first call takes both values. Later calls keep
        // the smaller of each.
        if (markBodyStart == -1) {
            markBodyStart = body;
            markExtent = extent;
        } else {
            markBodyStart = Math.min(markBodyStart, body);
            markExtent = Math.min(markExtent, extent);
        }
    }

    @Override
    public void visitMarkEnd(
            ElementMarkEnd element)
            throws IOException {
        if (bufferDirty)
            flushLineBuffer(false, true, false);
        // Either way the mark ends here. It is written only if it received a range.
        if (currentMark != null && markBodyStart != -1) {
            flushMark(currentMark);
            currentMark = null;
        } else
            currentMark = null;
    }

    /**
     * Write the completed mark range.
     */
    private void flushMark(ElementMark mark)
            throws IOException {
        String[] bookmark;
        // Mark text is trimmed. Null or empty text gives an empty bookmark array rather than a
        // blank name.
        if (mark.getText() != null && mark.getText().length() > 0)
            bookmark = new String[]{mark.getText().trim()};
        else
            bookmark = new String[0];

        output.writeMark(mark, markBodyStart, markExtent, 0, bookmark);
    }

    @Override
    public void visitPict(
            ElementPict element)
            throws IOException {
        // The open line is queued first, so text before the picture is ordered ahead of it. The
        // picture serves as its own sort key.
        flushLineBuffer(true, false, false);
        if (currentMark != null) {
            updateMarkRange(element.getXPos(), element.getYPos());
        }
        blockList.insertSorted(element, element);
        visibleFlag = false;
    }

    /**
     * A break always ends the line; page breaks, and column breaks past the last column, start a new page.
     */
    @Override
    public void visitBreak(
            ElementBreak element)
            throws IOException, OutputLimitationException, TinyException {
        // the line buffer is written here directly rather than through flushLineBuffer.
        Element nextElement = null;
        if (context.hasNext()) {
            nextElement = context.currentElement();
        }
        if (bufferDirty) {
            DrawOrderEntry.LineBuffer buf = new DrawOrderEntry.LineBuffer(pending, currentSection, currentMark,
                    currentClipRect(), bidiPara,
                    lastLine, currentChar, true, nextElement instanceof ElementPara, false, textDirectionAngle);
            blockList.insertSorted(currentTextbox, buf);
            pending.clear();
            bufferDirty = false;
            // The bullet is written only together with a dirty buffer here. Otherwise it stays
            // pending.
            if (bulletPending) {
                flushBullet();
                bulletPending = false;
            }
        }

        switch (element.getBreak()) {
            case 1:
            case 2:
                endLine(false);
                break;
            case 5:
            case 6:
                // Codes 5 and 6 advance the column. A page is flagged only once columnIndex
                // reaches the column count. With two columns, the first such break makes it 1 and
                // stays on the page; the second makes it 2 and flags a new page.
                if (++columnIndex >= (pendingSection != null ? pendingSection : currentSection).getColumns().getNumColumns())
                    endLine(false);
                break;
            default:
                break;
        }
    }

    /**
     * Start the number of pages given. The last MUST be marked with this as the final page (so any follow-up will know
     * it needs to start a new page).
     *
     * @param pb page break value.
     * @throws IOException
     */
    private void startPages(
            int pb)
            throws IOException, OutputLimitationException, TinyException {
        // Only the last page started gets borders and headers, because drawBorder is true only
        // when j is pb - 1. With pb of 3, pages one and two are started bare.
        for (int j = 0; j < pb; j++)
            startNewPage(true, j == pb - 1);

        columnIndex = 0;
    }

    /**
     * Starts a new page now if forced, otherwise flags a new page as pending.
     */
    private void endLine(
            boolean force)
            throws IOException, OutputLimitationException, TinyException {
        // Without force, the page is only flagged. acceptsElement starts it just before the next
        // accepted element.
        if (force)
            startNewPage(false, true);
        else
            listPending = true;
        columnIndex = 0;
    }

    @Override
    public void visitWorksheet(
            ElementWorksheet element)
            throws IOException, OutputLimitationException, TinyException {
        // do not end the page before the first sheet.
        if (!firstSheet) {
            pendingSection = element;
            endLine(true);
            return;
        }
        firstSheet = false;
        pendingSection = element;
        currentSection = pendingSection;
        processHeaders();
    }

    @Override
    public void visitTab(
            ElementTab element)
            throws IOException {
        pending.add(element);
        lastTab = element;
        // The tab is the last item of the buffer it closes.
        flushLineBuffer(true, false, false);
    }

    /**
     * Writes the PDF and forces a new page afterwards.
     */
    @Override
    public void visitPdf(
            ElementPdf element)
            throws IOException, OutputLimitationException {
        // The PDF gets the page flag as it stood before this call. The flag is then set so
        // whatever follows starts on a new page.
        output.writePdf(element, currentSection, listPending);
        listPending = true; // force new page
    }

    @Override
    public void visitFootnote(
            ElementFootnote element)
            throws IOException, OutputLimitationException {
        // Footnote type 3 draws nothing. Otherwise the body must start with a paragraph, which
        // gives the separator's rectangle.
        if (element.getFootnoteType().getValue() == 3)
            return;
        if (element.getElementBody().size() == 0 || !(element.getElementBody().getFirstElement() instanceof ElementPara))
            return;

        RectangleInt rect = ((ElementPara) element.getElementBody().getFirstElement()).getRect();
        Border b = new Border();
        // the separator is drawn across the middle of the rect.
        b.setType(1);
        b.setWidth(4);

        // The separator runs across the vertical middle of the rectangle. For example, y 200 with
        // height 30 gives 215. Type 4 spans a third of the width, so 600 gives 200.
        int y = rect.y + rect.height / 2;
        DrawOrderEntry.LineSegment seg;
        switch (element.getFootnoteType().getValue()) {
            case 2:
                seg = new DrawOrderEntry.LineSegment(b, new PointInt(rect.x, y), new PointInt(rect.x + rect.width, y));
                blockList.insertSorted(currentTextbox, seg);
                break;
            case 4:
                int width = rect.width / 3;
                seg = new DrawOrderEntry.LineSegment(b, new PointInt(rect.x, y), new PointInt(rect.x + width, y));
                blockList.insertSorted(currentTextbox, seg);
                break;
            default:
                break;
        }
    }

    @Override
    public void visitTextbox(
            ElementTextbox element)
            throws IOException {
        // Textbox contents get their own state, so they do not disturb the surrounding paragraph.
        // The paragraph's text before the box is queued first, outside the box; the background
        // and border are queued before any content.
        flushLineBuffer(false, false, false);
        pushTableStack();

        currentTextbox = element;
        if (!element.getBackground().isNull() || !element.getBorder().isNil()) {
            DrawOrderEntry.TextboxBackAndBorder book = new DrawOrderEntry.TextboxBackAndBorder(element);
            blockList.insertSorted(currentTextbox, book);
        }
    }

    @Override
    public void visitTextboxEnd(
            ElementTextboxEnd element)
            throws IOException {
        // The buffer is flushed before the pop so it uses the textbox's state. currentTextbox is
        // not part of State, so it is cleared to null even for a nested textbox.
        flushLineBuffer(false, true, false);
        popTableStack();
        currentTextbox = null;
    }

    /**
     * End the document: flush everything still pending.
     */
    @Override
    public void endDocument()
            throws IOException, OutputLimitationException, TinyException {
        // The paragraph header is queued before the last line and both are drained before any
        // final page. Nothing queued after drainBuffers here is written by this method.
        if (headerPara != null)
            flushHeader();
        flushLineBuffer(false, true, false);
        drainBuffers();
        // ignore ending list stuff if we already have done so
        if (lastElement instanceof ElementPdf)
            listPending = false;
        if (listPending) {
            listPending = false;
            startNewPage(false, true);
        }
        flushVisible();
        output.beginGroup();
    }

    /**
     * Flush the output's pending content while visibleFlag is set.
     *
     * @throws IOException
     * @throws OutputLimitationException
     */
    private void flushVisible()
            throws IOException, OutputLimitationException {
        // visibleFlag is cleared by displayed text and pictures and set again on each new page.
        if (visibleFlag)
            output.flushPending();
    }

    private Element lastElement;

    /**
     * Start a new page, flushing everything pending for the current one first.
     *
     * @throws IOException
     */
    public void startNewPage(boolean nextPage, boolean drawBorder)
            throws IOException, OutputLimitationException, TinyException {
        // Order matters here. The open line, the paragraph header and the queued draw list are
        // written before the page count and section change, so they land on the page that is
        // ending.
        if (bufferDirty)
            flushLineBuffer(false, true, false);
        flushHeader();
        // flush table pieces
        for (int i = 1; i < tableDepth(); ++i) {
            if (userObjectAt(i) != null && rowAt(i) != null) {
                TableLevel t = (TableLevel) userObjectAt(i);
                int row = tableAt(i).rowToInd(rowAt(i));
                addTableRows(tableAt(i), t.firstRow, row);
                t.firstRow = row;
            }
        }
        drainBuffers();
        headerPara = null;

        ++rowIndex;

        flushVisible();

        // A section from visitSection or visitWorksheet takes effect only here. Template format 10
        // takes the background from the section; every other format takes it from the document
        // header.
        if (pendingSection != null) {
            currentSection = pendingSection;
            pendingSection = null;
            RgbColor bkColor;
            if (document.getHeader().getTemplateFormat() == ProcessReport.TEMPLATE_TYPE_PPTX)
                bkColor = (!currentSection.getBackground().isSet()) ? null : currentSection.getBackground()
                        .getColorBackground().getRgbColor();
            else
                bkColor = (!document.getHeader().getBackground().isSet()) ? null :
                        document.getHeader().getBackground().getColorBackground().getRgbColor();
            output.drawBorder(currentSection.getPaperWidth().getValue(), currentSection.getPaperHeight().getValue(),
                    currentSection.getMarginLeft().getValue(), currentSection.getMarginRight().getValue(),
                    currentSection.getMarginTop().getValue(), currentSection.getMarginBottom().getValue(),
                    bkColor);
        }
        output.endBlock();

        fieldData.advance(nextPage);

        // Refreshed after endBlock so later drawing uses the output's new depth.
        hiddenFlags = output.getDepth();
        // Page borders and headers are queued after the drain, so they belong to the new page.
        // Only a call with drawBorder set adds them.
        if (drawBorder) {
            drawPageBorders();
            processHeaders();
        }
        visibleFlag = true;
    }

    /**
     * Write everything collected in the draw-order list, then empty it.
     */
    private void drainBuffers()
            throws IOException, OutputLimitationException {
        // Entries are written in the order the sorted block list gives, not the order they were
        // visited. The list is emptied afterwards, so each entry is written once.
        Iterator iter = blockList.iterator();
        while (iter.hasNext()) {
            DrawOrderEntry entry = (DrawOrderEntry) iter.next();
            if (entry.getContent() instanceof DrawOrderEntry.LineBuffer) {
                ((DrawOrderEntry.LineBuffer) entry.getContent()).replay(output);
            } else if (entry.getContent() instanceof ElementPict) {
                ElementPict pict = (ElementPict) entry.getContent();
                output.writePicture(pict, dpi, null, pict.getBehindDoc().getValue() ? -1 : 0);
            } else if (entry.getContent() instanceof DrawOrderEntry.ParagraphRange)
                ((DrawOrderEntry.ParagraphRange) entry.getContent()).draw(output, hiddenFlags);
            else if (entry.getContent() instanceof DrawOrderEntry.CellBackground)
                ((DrawOrderEntry.CellBackground) entry.getContent()).draw(output, hiddenFlags);
            else if (entry.getContent() instanceof DrawOrderEntry.TableRows)
                ((DrawOrderEntry.TableRows) entry.getContent()).drawBorders(output, hiddenFlags);
            else if (entry.getContent() instanceof DrawOrderEntry.LineSegment) {
                ((DrawOrderEntry.LineSegment) entry.getContent()).draw(output, hiddenFlags);
            } else if (entry.getContent() instanceof DrawOrderEntry.TextboxBackAndBorder) {
                ((DrawOrderEntry.TextboxBackAndBorder) entry.getContent()).draw(output, hiddenFlags);
            } else
                DebugTrace.trace();
            // bad item in set
        }

        blockList.clear();
    }

    /**
     * Write the page header and footer of the current section, each on its own pushed state.
     */
    private void processHeaders()
            throws IOException, OutputLimitationException, TinyException {
        // Both indexes are computed from the page state before either body is walked.
        int headerIndex = currentSection.getIndex(fieldData.getInstanceCount(), true, fieldData.isWithinSection());
        int footerIndex = currentSection.getIndex(fieldData.getInstanceCount(), false, fieldData.isWithinSection());
        flushLineBuffer(false, true, false);
        PageHeader header = currentSection.getHeader(headerIndex);
        if (header != null && header.exists()) {
            // Each body is walked on its own pushed state, so the main body's character, paragraph
            // and line state come back unchanged afterwards. Its buffer and header are flushed
            // before the pop so they are built from the body's own state.
            pushTableStack();
            currentChar = new ElementChar(new ElementPara(document));
            new ElementWriter(header.getBody(), this, currentSection).writeBody(true);
            flushHeader();
            flushLineBuffer(false, true, false);
            popTableStack();
        }
        PageHeader footer = currentSection.getHeader(footerIndex);
        if (footer != null && footer.exists()) {
            pushTableStack();
            currentChar = new ElementChar(new ElementPara(document));
            new ElementWriter(footer.getBody(), this, currentSection).writeBody(true);
            flushHeader();
            flushLineBuffer(false, true, false);
            popTableStack();
        }
        // Anything still in the pending list from the surrounding text is dropped here.
        pending.clear();
    }

    /**
     * Draw the document borders - called whenever the page is outputted.
     */
    private void drawPageBorders() {
        // A section with all four borders nil draws nothing.
        if (currentSection.getBorder().getLeft().isNil() && currentSection.getBorder().getTop().isNil() &&
                currentSection.getBorder().getRight().isNil() && currentSection.getBorder().getBottom().isNil())
            return;

        DrawOrderEntry.drawPageBorder(output, hiddenFlags, currentSection);
    }
}
