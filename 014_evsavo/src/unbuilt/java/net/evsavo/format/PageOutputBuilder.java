/*
 * Turns a stream of document element callbacks into page output. Content is not drawn at once.
 * Callbacks buffer the current line's elements in elementBuffer, and flushLine packages them into
 * PageOperation entries in pendingObjects; the same queue holds borders, backgrounds, pictures and
 * shapes. The queue is written to the PageWriter only when a page is broken or the document ends.
 * Page breaks either run at once through breakPage or are deferred through pendingPageBreak until
 * shouldProcess sees the next element. Headers, footers and textboxes are laid out between
 * pushState and popState, so their line and paragraph tracking leaves the body's untouched.
 */
package net.evsavo.format;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Stack;

import net.evsavo.document.Border;
import net.evsavo.document.ColorProperty;
import net.evsavo.document.DocIterator;
import net.evsavo.document.Document;
import net.evsavo.document.PageHeader;
import net.evsavo.document.ParaSubList;
import net.evsavo.document.PointInt;
import net.evsavo.document.RectangleInt;
import net.evsavo.document.RgbColor;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementAbsPosition;
import net.evsavo.document.element.ElementBlock;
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
import net.evsavo.document.element.ElementParaEnd;
import net.evsavo.document.element.ElementParaProps;
import net.evsavo.document.element.ElementPdf;
import net.evsavo.document.element.ElementPict;
import net.evsavo.document.element.ElementPosition;
import net.evsavo.document.element.ElementPsuedoEnd;
import net.evsavo.document.element.ElementSection;
import net.evsavo.document.element.ElementTab;
import net.evsavo.document.element.ElementText;
import net.evsavo.document.element.IElementForm;
import net.evsavo.document.element.IElementFormCheckBox;
import net.evsavo.document.element.IElementFormDropDown;
import net.evsavo.document.element.IElementFormText;
import net.evsavo.document.element.content_control.ElementContentControl;
import net.evsavo.document.element.content_control.ElementContentControlEnd;
import net.evsavo.document.element.content_control.ElementContentControlPlainText;
import net.evsavo.document.element.drawing.ElementGroupShape;
import net.evsavo.document.element.drawing.ElementGroupShapeEnd;
import net.evsavo.document.element.drawing.ElementShape;
import net.evsavo.document.element.drawing.ElementShapeEnd;
import net.evsavo.document.element.excel.ElementWorksheet;
import net.evsavo.document.element.field.ElementField;
import net.evsavo.document.element.field.ElementFieldEnd;
import net.evsavo.document.element.field.ElementFieldUnknown;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementCellEnd;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementRowEnd;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.document.element.table.ElementTableEnd;
import net.evsavo.document.element.word.ColumnProperties;
import net.evsavo.document.element.word.ElementAlternateContent;
import net.evsavo.document.element.word.ElementFootnote;
import net.evsavo.document.element.word.ElementTextbox;
import net.evsavo.document.element.word.ElementTextboxEnd;
import net.evsavo.env.Assertions;
import net.evsavo.env.InvalidImportException;
import net.evsavo.env.Logger;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.image.ImageWriter;
import net.evsavo.util.AssertException;
import net.evsavo.xmlreport.ProcessReport;

public abstract class PageOutputBuilder extends OutputBuilder {
    private static Logger log = Logger.getLogger(PageOutputBuilder.class);
    protected PageWriter pageWriter;
    private Document document = null;
    /**
     * Operations queued for the page being built. writePendingObjects replays them in insertion
     * order, then finishPage clears the queue, so anything added later lands on the following
     * page.
     */
    protected OperationQueue pendingObjects = new OperationQueue();
    /**
     * Elements of the line under construction: character formatting, display items, tabs and link
     * boundaries. The list is handed to each LineBuffer and cleared right after queuing.
     */
    private ArrayList<Element> elementBuffer = new ArrayList<>();


    /**
     * True once a display element or a cell tab has entered the buffer. flushLine emits a
     * LineBuffer only while this is set; otherwise it just discards the buffer.
     */
    boolean linePending;
    /**
     * Set by startPage so headers and footers are laid out once per page; breakPage clears it when
     * a new page is inserted.
     */
    private boolean pageStarted = false;
    boolean sectionStarted;

    /**
     * Most recent character formatting. bufferLastChar puts it ahead of text, LineBuffers receive
     * it, and field evaluation and form controls read it.
     */
    private ElementChar lastChar;

    /**
     * Stays true until text, a picture or an embedded PDF is written on the current page;
     * emitEmptyPage asks the writer for an empty page while it is still true.
     */
    public boolean pageEmpty = true;
    private int leftOffset = 0;
    private int topOffset = 0;
    private ElementLine lastLine = null;
    private int lineCount = 0;
    /**
     * Non-null only between startTextbox and endTextbox. It is passed as the owner of queued
     * operations, and it makes non-forced startPage calls return early.
     */
    private ElementTextbox textbox;
    private ElementPara currentPara;
    /**
     * Lets trackParaBorder ignore repeated calls for the same paragraph, so one paragraph never
     * opens or closes a border run twice.
     */
    private ElementPara previousPara;
    /**
     * Paragraph that flushLine attaches to LineBuffers. Before startPara replaces it, initParaRefs
     * uses its old value to fill in currentPara and lastLine when they are null.
     */
    public ElementPara pendingPara;
    /**
     * Set in onElementStart for element types outside the pass-through list and for non-simple
     * blocks, and cleared only when a type 6 element ends. While it is set, every bordered
     * paragraph starts a new border run.
     */
    private boolean complexContent;
    private ElementSection currentSection;
    private ElementSection pendingSection;
    /**
     * minTop and maxBottom hold the vertical extent of the paragraphs seen since the last reset.
     * The MAX/MIN sentinels mean no paragraph was seen, and drawColumnLines then draws nothing.
     */
    private int minTop;
    private int maxBottom;

    private ElementTab lastTab = null;
    /**
     * Bullet line prepared by writeBullet when a paragraph starts. The next flushLine queues it
     * after the pending text line.
     */
    private PageOperation.LineBuffer bulletBuffer;
    private ElementMark currentMark;
    /**
     * markLeft and markTop hold the top-left corner of the current bookmark; -1 means no position
     * has been recorded yet.
     */
    private int markLeft;
    private int markTop;
    private ParaSubList paraSubList = null;
    /**
     * First paragraph of the current run of bordered paragraphs. flushParaBorders queues borders
     * spanning from it to currentPara.
     */
    private ElementPara borderPara = null;

    ElementLink currentLink = null;
    /**
     * Initial value only; the constructor and breakPage replace it with the writer's page height,
     * which the drawing operations take as an argument.
     */
    private int pageHeight = (int) (11 * 1440);
    /**
     * Rotation in degrees passed to every LineBuffer. startCell and startTextbox set it, and
     * endCell and endTextbox reset it to 0.
     */
    private float rotation = 0;
    /**
     * Counts breaks of type 5 or 6. When it reaches the section's column count, a page break is
     * handled. It is reset at section starts, after inserted page breaks and after each handled
     * page break.
     */
    private int breakCount = 0;
    private net.evsavo.document.element.field.ElementField.FieldData fieldData;
    /**
     * Page break deferred until shouldProcess meets the next element that is neither a PDF nor a
     * pseudo end; writePdf and endDocument may consume it instead.
     */
    private boolean pendingPageBreak = false;
    private boolean firstWorksheet = true;
    private int imageDpi = 96;
    private boolean includeHeaderFooterOnPdf;
    /**
     * LIFO of State snapshots: pushState appends one and popState removes the most recent.
     */
    private LinkedList<State> stateStack = new LinkedList<State>();
    private boolean inHeaderFooter;
    /**
     * Page index at which each vertical-merge start cell was first met; later cells of the same
     * merge keep the first entry.
     */
    private HashMap<ElementCell, Integer> cellPageIndex;
    private Element lastElement;
    public int pageIndex;
    /**
     * Fields opened and not yet closed, plus nested fields pushed by shouldProcess while an
     * unevaluated field is open, so every field end has an entry to pop.
     */
    private Stack<ElementField> fieldStack = new Stack<>();
    /**
     * While contentControlDepth or formFieldDepth is positive, shouldProcess skips everything up
     * to the matching end element, because writeForm has already drawn the control.
     */
    private int contentControlDepth = 0;
    private int formFieldDepth = 0;
    private boolean writeFieldsAsFields = true;
    private List<PageHeader> headersWritten = new ArrayList<>();

    /**
     * Snapshot of the per-flow layout variables, taken when its constructor runs and written back
     * by restore. Section, textbox, rotation and the pending queue are not part of it.
     */
    private class State {
        private ElementChar savedChar;
        private boolean savedPageEmpty;
        private int savedLeftOffset;
        private int savedTopOffset;
        private ElementPara savedPara;
        private ElementPara savedPendingPara;
        private ElementLine savedLine;
        private int savedLineCount;
        private ElementTab savedTab;
        private ParaSubList savedSubList;
        private ElementPara savedBorderPara;
        private boolean savedPendingPageBreak;
        private int savedBreakCount;
        private boolean savedRendering;

        State() {
            savedChar = lastChar;
            savedPageEmpty = pageEmpty;
            savedRendering = pageStarted;
            savedLeftOffset = leftOffset;
            savedTopOffset = topOffset;
            savedPara = currentPara;
            savedPendingPara = pendingPara;
            savedLine = lastLine;
            savedLineCount = lineCount;
            savedTab = lastTab;
            savedSubList = paraSubList;
            savedBorderPara = borderPara;
            savedPendingPageBreak = pendingPageBreak;
            savedBreakCount = breakCount;
        }

        void restore() {
            lastChar = savedChar;
            pageEmpty = savedPageEmpty;
            pageStarted = savedRendering;
            leftOffset = savedLeftOffset;
            topOffset = savedTopOffset;
            // currentPara and pendingPara are restored only when the saved value is non-null. If
            // the outer flow had no paragraph yet, the one set by the nested flow survives the
            // pop.
            if (savedPara != null)
                currentPara = savedPara;
            if (savedPendingPara != null)
                pendingPara = savedPendingPara;
            lastLine = savedLine;
            lineCount = savedLineCount;
            lastTab = savedTab;
            paraSubList = savedSubList;
            borderPara = savedBorderPara;
            pendingPageBreak = savedPendingPageBreak;
            breakCount = savedBreakCount;
        }
    }

    @Override
    protected void pushState() {
        // The superclass state is pushed first, then the snapshot is taken, and only then are the
        // fields reset. Nested content such as a header therefore starts from a clean line and
        // paragraph state.
        super.pushState();
        stateStack.add(new State());
        resetState();
    }

    @Override
    protected void popState() {
        super.popState();
        // Pairs with the add in pushState. An unmatched pop makes LinkedList.removeLast throw
        // NoSuchElementException.
        State state = stateStack.removeLast();
        state.restore();
    }

    /**
     * Clears line, paragraph, border and break tracking for a new flow. pendingPara, previousPara,
     * currentMark and the section fields are left as they are.
     */
    protected void resetState() {
        lastChar = new ElementChar();
        pageEmpty = true;
        pageStarted = false;
        leftOffset = 0;
        topOffset = 0;
        currentPara = null;
        lineCount = 0;
        lastLine = null;
        lastTab = null;
        paraSubList = null;
        borderPara = null;
        pendingPageBreak = false;
        breakCount = 0;
    }

    @Override
    public void onElementStart(Element elem) throws IOException, OutputLimitationException, TinyException {
        super.onElementStart(elem);
        // Types in the first group leave complexContent unchanged. Types 7, 32, 38 and 59 are
        // ElementBlocks that set it only when not simple, and every other type sets it.
        switch (elem.getType()) {
            case 3:
            case 4:
            case 5:
            case 6:
            case 8:
            case 9:
            case 12:
            case 13:
            case 23:
            case 24:
            case 25:
            case 31:
            case 33:
            case 34:
            case 35:
            case 39:
            case 40:
            case 41:
            case 42:
            case 43:
            case 44:
            case 55:
                break;

            // simple content
            case 7:
            case 32:
            case 38:
            case 59: {
                ElementBlock block = (ElementBlock) elem;
                if (!block.isSimple())
                    complexContent = true;
                break;
            }

            // base real complicated content - it probably has an image or something like that in it
            default:
                complexContent = true;
                break;
        }
    }

    @Override
    public void onElementEnd(Element elem) {
        super.onElementEnd(elem);
        // Type 6 is the only element whose end clears complexContent; all other ends leave it set.
        switch (elem.getType()) {
            case 6:
                complexContent = false;
                break;
            default:
                break;
        }

        // endDocument checks this to drop a trailing page break after an embedded PDF.
        lastElement = elem;
    }

    /**
     * Level data for one table nesting level, stored with setLevelData. startRow clears
     * cellBackground, and startCell sets cellBounds, which currentBounds hands to LineBuffers.
     */
    private static class TableLevel {
        RgbColor cellBackground = null;
        RectangleInt cellBounds = null;
    }

    protected void writeTable(ElementTable table) {
        // Tables without rows queue nothing; startTable and endTable use the same check, so no
        // TableLevel exists for them either.
        if (table.getRowCount() == 0)
            return;

        PageOperation.TableBackground tableBackground = new PageOperation.TableBackground(document.getDocHeader().getColors(), table);
        pendingObjects.add(textbox, tableBackground, inHeaderFooter);
    }

    /**
     * Ends the current border run. Top borders are queued when the list is non-empty and bottom
     * borders when they are not none, both spanning borderPara to currentPara. Clearing borderPara
     * lets the next bordered paragraph start a new run.
     */
    protected void flushParaBorders() throws IOException {
        if (borderPara == null || currentPara == null)
            return;

        if (!borderPara.getParaProps().getTopBorders().isEmpty()) {
            PageOperation.ParaTopBorders paraTopBorders = new PageOperation.ParaTopBorders(document.getDocHeader().getColors(), borderPara, currentPara);
            pendingObjects.add(textbox, paraTopBorders, inHeaderFooter);
        }

        if (!borderPara.getParaProps().getBottomBorders().isNone()) {
            PageOperation.ParaBottomBorders paraBottomBorders = new PageOperation.ParaBottomBorders(document.getDocHeader().getColors(), borderPara, currentPara);
            pendingObjects.add(textbox, paraBottomBorders, inHeaderFooter);
        }
        borderPara = null;
    }

    /**
     * Reads the image DPI and two output switches from the process properties, then binds the
     * writer to this builder. The page height is read from the writer before writePageHeader runs,
     * because the page setup uses it.
     */
    public PageOutputBuilder(Document rtfDoc, ProcessReport process, PageWriter pageWriter) throws IOException, OutputLimitationException, TinyException, TemplateParseException {
        super(process, rtfDoc);
        imageDpi = process.getProperties().getInt("default.image.dpi");
        writeFieldsAsFields = process.getProperties().getBoolean("report.write-fields-as-fields");
        includeHeaderFooterOnPdf = process.getProperties().getBoolean("pdf.includeHeaderFooterOnPdfImport");

        cellPageIndex = new HashMap<>();
        document = rtfDoc;
        // Until a section element arrives, layout and header choice use the document's first
        // section.
        currentSection = rtfDoc.getDocHeader().getFirstSection();

        currentMark = null;
        resetState();
        initState();

        // Tracks page numbering and first-page status for field evaluation and header selection;
        // breakPage advances it.
        fieldData = new net.evsavo.document.element.field.ElementField.FieldData(document.getDocHeader());
        linePending = false;
        sectionStarted = false;
        this.pageWriter = pageWriter;
        this.pageWriter.setBuilder(this);
        pageHeight = this.pageWriter.getPageHeight();
        // Image writers get no page setup written here.
        if (!(pageWriter instanceof ImageWriter))
            writePageHeader();

        minTop = Integer.MAX_VALUE;
        maxBottom = Integer.MIN_VALUE;
    }

    private void initState() {
    }

    public ElementSection getCurrentSection() {
        return currentSection;
    }

    @Override
    protected boolean isPageLayout() {
        return true;
    }

    @Override
    public void startSection(ElementSection elem) throws IOException, OutputLimitationException, TinyException, TemplateParseException {
        // Runs before pendingSection is replaced, because drawColumnLines prefers pendingSection;
        // the lines are drawn with the column layout of the section that is ending.
        drawColumnLines();

        int numPgBrks = elem.getPageBreakCount();
        pendingSection = elem;

        fieldData.setSection(elem, -1);

        // Each inserted break goes through breakPage, which promotes pendingSection to
        // currentSection. Without breaks the new section stays pending until the next breakPage.
        if (numPgBrks > 0) //section had a break
            insertPageBreaks(numPgBrks);

        if (elem.getBackgroundDrawing() != null && elem.getBackgroundDrawing().getImage() != null)
            pageWriter.writeSectionImage(imageDpi, elem);

        // Without a pending line the buffer holds only formatting, tabs or links, and it is
        // dropped.
        if (!linePending)
            elementBuffer.clear();

        if (elementBuffer.size() > 0) {
            // A line left over from the previous section is queued with mode 3 under the old
            // currentSection.
            PageOperation.LineBuffer lineBuffer = new PageOperation.LineBuffer(elementBuffer, currentSection, currentMark, currentBounds(), currentPara, lastLine, lastChar, 3, rotation);
            pendingObjects.add(textbox, lineBuffer, inHeaderFooter);
            elementBuffer.clear();
            linePending = false;
        }

        // linePending is false here in both branches above, so a bullet that has not been flushed
        // is dropped.
        if (!linePending)
            bulletBuffer = null;
        breakCount = 0;

        // The extent restarts so the new section's column lines cover only its own paragraphs.
        minTop = Integer.MAX_VALUE;
        maxBottom = Integer.MIN_VALUE;
    }

    @Override
    public boolean shouldProcess(Element elem) throws IOException, OutputLimitationException, TinyException, TemplateParseException {
        // While an unevaluated field is open, every element except a field end is suppressed.
        // Nested fields are still pushed so that their ends pop the right entries.
        if (hasOpenField() && !(elem instanceof ElementFieldEnd)) {
            if (elem instanceof ElementField)
                fieldStack.push((ElementField) elem);
            return false;
        }

        if (contentControlDepth > 0 && !(elem instanceof ElementContentControlEnd))
            return false;

        if (formFieldDepth > 0 && !(elem instanceof ElementFieldEnd))
            return false;

        // The deferred break happens here, before the next element is processed. PDF elements are
        // exempt because writePdf can start the page itself.
        if (pendingPageBreak && !(elem instanceof ElementPdf) && !(elem instanceof ElementPsuedoEnd)) {
            pendingPageBreak = false;
            breakPage(false, true, false);
        }

        // Elements are processed only when the level state reports a skip depth of 0.
        return (getLevelState().getSkipDepth() == 0);
    }

    private void resetCellState() {
    }

    /**
     * Adds lastChar only if the buffer has no ElementChar yet, so the line's formatting comes
     * before its first display. For example, buffer [tab] becomes [tab, char], while [char, text]
     * is left unchanged.
     */
    private void bufferLastChar() {
        if (elementBuffer.size() == 0 || !containsChar(elementBuffer)) //if no text content in there so far
            elementBuffer.add(lastChar);
    }

    private boolean containsChar(ArrayList<Element> elems) {
        for (Iterator iter = elems.iterator(); iter.hasNext(); ) {
            Element next = (Element) iter.next();
            if (next instanceof ElementChar)
                return true;
        }
        return false;
    }

    /**
     * Non-forced startPage: it does nothing if the page has started, or while inside a header,
     * footer or textbox.
     */
    protected void flushPage() throws IOException, OutputLimitationException, TinyException, TemplateParseException, InvalidImportException {
        startPage(false);
    }

    /**
     * Lays out the header and footer of the page once, on its first content. forceProcessing lets
     * writePdf's callback bypass the guards for a page created by a PDF.
     */
    protected void startPage(boolean forceProcessing) throws IOException, OutputLimitationException, TinyException, TemplateParseException, InvalidImportException {
        if (!forceProcessing && (inHeaderFooter || pageStarted || textbox != null))
            return;
        pageStarted = true;

        // When the render-extent value has bit 2 set, the pending line is flushed but no header or
        // footer is laid out; pageStarted is still set.
        if ((report.getRenderExtent() & 2) != 0) {
            flushLine(3);
            return;
        }

        // The header and footer variants are chosen from the current page number and the
        // first-page flag in fieldData.
        int hdr = currentSection.getHeaderFooterType(fieldData.getPageNumber(), true, fieldData.isFirstPage());
        int ftr = currentSection.getHeaderFooterType(fieldData.getPageNumber(), false, fieldData.isFirstPage());

        // The body line is flushed before inHeaderFooter is set, so it is not queued as header
        // content.
        flushLine(3);
        inHeaderFooter = true;
        PageHeader header = currentSection.getHeaderFooter(hdr);
        if (header != null && header.hasContent()) {
            // Header content is built in an isolated state with fresh character formatting; its
            // borders and last line are flushed before popState restores the body state.
            pushState();
            lastChar = new ElementChar();
            HeaderContentBuilder headerBuilder = new HeaderContentBuilder(header.getElements(), this, currentSection);
            headerBuilder.build(true);
            flushParaBorders();
            flushLine(3);
            popState();

            // A header is recorded only when its type is non-zero; footers go through
            // writeHeaderFooter, which records them unless the type is 4.
            if (hdr != 0)
                headersWritten.add(header);
        }

        header = currentSection.getHeaderFooter(ftr);
        writeHeaderFooter(header, ftr, 4);

        // Anything the header or footer left in the buffer is discarded, so it cannot leak into
        // the body's first line.
        elementBuffer.clear();
        inHeaderFooter = false;
    }

    /**
     * Builds one header or footer in an isolated state, like the header branch of startPage, and
     * records it in headersWritten when itemType differs from handledType.
     */
    private void writeHeaderFooter(PageHeader item, int itemType, int handledType) throws TemplateParseException, OutputLimitationException, InvalidImportException, IOException {
        if (item != null && item.hasContent()) {
            pushState();
            lastChar = new ElementChar();
            HeaderContentBuilder headerBuilder = new HeaderContentBuilder(item.getElements(), this, currentSection);
            headerBuilder.build(true);
            flushParaBorders();
            flushLine(3);
            popState();

            if (itemType != handledType)
                headersWritten.add(item);
        }

    }

    @Override
    public void startTable(ElementTable elem) throws IOException {
        // The flush comes first, so text before the table cannot merge with the first cell's line.
        flushLine(3);
        if (elem.getRowCount() == 0)
            return;

        setLevelData(new TableLevel());
    }

    @Override
    public void endTable(ElementTableEnd elem) throws IOException {
        if (elem.getTable().getRowCount() == 0)
            return;

        // endRow and endCell flush with mode 3, so no buffered elements should remain when a table
        // ends.
        AssertException._assert(elementBuffer.size() == 0);
        AssertException._assert(getLevelData() != null);
        // The background is queued when the table ends; breakPage also queues it for each open
        // level, so tables that span pages get a background on each page.
        writeTable(elem.getTable());
    }

    @Override
    public void startRow(ElementRow elem) throws IOException {
        // Hidden rows are skipped before the assertion, so their state is not checked.
        if (elem.isHidden())
            return;

        AssertException._assert(elementBuffer.size() == 0);

        if (elem.getCellCount() == 0)
            return;

        AssertException._assert(getLevelData() != null);
        ((TableLevel) getLevelData()).cellBackground = null; // when start the row, the shading is reset
    }

    @Override
    public void endRow(ElementRowEnd elem) throws IOException, OutputLimitationException {
        flushLine(3);
    }

    @Override
    public void startCell(ElementCell elem) throws IOException {
        // The parent row is checked first; cells of hidden rows change no bounds or backgrounds.
        ElementRow cellRow = (ElementRow) elem.getParent();
        if (cellRow.isHidden())
            return;

        ((TableLevel) getLevelData()).cellBounds = elem.getBounds();
        writeCellBackground(elem);
        resetCellState();
        // Only the first cell met for a merge start records the page index; later cells of the
        // same merge do not overwrite it.
        if (elem.getMergeStart() != null) {
            if (cellPageIndex.get(elem.getMergeStart()) == null) {
                cellPageIndex.put(elem.getMergeStart(), pageIndex);
            }
        }

        // The text angle is converted to the opposite rotation: angle 90 gives (360 - 90) % 360 =
        // 270, and angle 0 gives 0.
        if (isInCell())
            rotation = (360 - getCurrentCell().getCellProperties().getTextDirection().getAngle()) % 360;
    }

    /**
     * A positioned textbox takes priority. Otherwise the bounds of the innermost table cell are
     * returned, or null outside tables or when the level data is not a TableLevel.
     */
    private RectangleInt currentBounds() {
        if (textbox != null && textbox.isPositioned())
            return new RectangleInt(textbox.getLeft(), textbox.getTop(), textbox.getBoxWidth(), textbox.getBoxHeight());
        if (getLevelCount() == 0)
            return null;

        Object tl = getLevelData();
        if (!(tl instanceof TableLevel))
            return null;

        return ((TableLevel) tl).cellBounds;
    }


    /**
     * Queues a CellBackground for the current table position and stores the shading's RGB value,
     * resolved against the cell's first character, in the level data.
     */
    private void writeCellBackground(ElementCell elem) {
        if (elem.getMergeStart() != null) // if vertical merged, the properties are on the first cell
            return;

        ((TableLevel) getLevelData()).cellBackground = null;
        if (elem.getCellProperties().getShading().isNone())
            return;

        // render the cell background
        PageOperation.CellBackground cellBackground = new PageOperation.CellBackground(document.getDocHeader().getColors(), getCurrentTable(), getCurrentRow(), getCurrentColumn());
        pendingObjects.add(textbox, cellBackground, inHeaderFooter);

        ElementChar firstChar = Element.getFirstChar(elem);
        ((TableLevel) getLevelData()).cellBackground = elem.getCellProperties().getShading().toRgb(elem.findDocHeader().getColors(), firstChar);
    }

    @Override
    public void endCell(ElementCellEnd elem) throws IOException {
        // The cell's last line is flushed while cellBounds and rotation still apply; clearing them
        // afterwards keeps later lines outside the cell unbounded and unrotated.
        flushLine(3);
        ((TableLevel) getLevelData()).cellBounds = null;
        rotation = 0;
    }

    @Override
    public void writeChar(ElementChar elem) throws IOException {
        Element element;
        ListIterator li = elementBuffer.listIterator(elementBuffer.size());
        while (li.hasPrevious()) {
            element = (Element) li.previous();
            if (!(element instanceof ElementChar))
                continue;

            ElementChar ec = (ElementChar) element;
        }
        // A character element only records formatting: it does not set linePending, so a buffer
        // holding only characters is discarded by the next flushLine.
        elementBuffer.add(elem);
        lastChar = elem;
    }

    @Override
    public void writeEoln(ElementEoln elem) throws IOException {
        // End-of-line type 1 flushes with mode 5, and every other type with mode 2. The eoln then
        // becomes lastLine, and lineCount counts the lines within the paragraph.
        if (elem.getEolType() == 1)
            flushLine(5);
        else
            flushLine(2);
        lastLine = elem;
        lineCount++;
    }

    @Override
    public void startPara(ElementPara elem, ElementChar nextChar) throws IOException, OutputLimitationException {
        // Order matters. initParaRefs fills in null references from the previous pendingPara;
        // trackParaBorder may flush the old border run while currentPara is still the previous
        // paragraph; flushLine queues the old line under the old pendingPara; only then does the
        // new paragraph take over.
        initParaRefs(pendingPara);
        trackParaBorder(elem);

        flushLine(3);
        pendingPara = elem;
        currentPara = elem;
        lastLine = elem;
        lineCount = 0;

        // Every paragraph widens the vertical extent used for column separator lines.
        minTop = Math.min(minTop, elem.getBounds().y);
        maxBottom = Math.max(maxBottom, elem.getBounds().getBottom());

        // A bullet is written only for the first fragment of a paragraph, one that is neither
        // continued from another nor a continuation.
        if (elem.getParaProps().hasBullet() && elem.getBulletText() != null && elem.getContinuedFrom() == null && !elem.isContinuation())
            writeBullet(elem, nextChar);
    }

    @Override
    public void endPara(ElementParaEnd elem) throws OutputLimitationException, TemplateParseException, InvalidImportException, IOException {
        // Ending a paragraph starts the page, with its header and footer, if that has not happened
        // yet; it does not flush the line.
        flushPage();
    }

    /**
     * Falls back to the previous paragraph when no paragraph or line reference is set yet, for
     * example right after resetState.
     */
    private void initParaRefs(ElementPara prePara) {
        if (currentPara == null)
            currentPara = prePara;
        if (lastLine == null)
            lastLine = prePara;
    }

    /**
     * The bullet's top defaults to the paragraph top plus space before. The scan skips characters,
     * absolute positions and alternate content, and stops at the first other child, using its top
     * only if it is text. For example, [char, text at top 500] gives 500, while [char, tab, text]
     * keeps the default.
     */
    private void writeBullet(ElementPara elem, ElementChar nextChar) throws OutputLimitationException, IOException {
        paraSubList = elem.getParaProps().getSubList();

        ElementChar bulletChar = elem.getParaProps().getBulletChar();
        bulletChar.leftToRight = !elem.getParaProps().isRightToLeft();

        int y = elem.getBounds().y + elem.getSpaceBefore();
        for (Iterator iterator = elem.getChildren().iterator(); iterator.hasNext(); ) {
            Element elemOn = (Element) iterator.next();
            if (elemOn instanceof ElementChar)
                continue;
            else if (elemOn instanceof ElementAbsPosition)
                continue;
            else if (elemOn instanceof ElementAlternateContent)
                continue;

            if (elemOn instanceof ElementText)
                y = ((ElementText) elemOn).getTop();
            break;
        }

        ElementText bulletText = new ElementText(elem.getBulletText());
        bulletText.setLeft(elem.getBulletLeft());
        bulletText.setTop(y);
        // The bullet's width comes from the writer's measurement of the bullet text in the bullet
        // character's formatting.
        bulletText.setWidth(pageWriter.getTextWidth(bulletChar, elem.getBulletText()));

        ArrayList<Element> bulletElements = new ArrayList<Element>();
        bulletElements.add(bulletChar);
        bulletElements.add(bulletText);
        // Kept as a mode 1 line and queued by the next flushLine, after the paragraph's first text
        // line.
        bulletBuffer = new PageOperation.LineBuffer(bulletElements, currentSection, currentMark, currentBounds(), elem, lastLine, bulletChar, 1, rotation);
        paraSubList = null;
    }


    /**
     * Queues the pending line with the given mode and always clears the buffer, so formatting,
     * tabs or links buffered without text are dropped. A waiting bullet is queued after the line.
     */
    private void flushLine(int mode) throws IOException {
        if (linePending) {
            PageOperation.LineBuffer lineBuffer = new PageOperation.LineBuffer(elementBuffer, currentSection, currentMark, currentBounds(), pendingPara, lastLine, lastChar, mode, rotation);
            pendingObjects.add(textbox, lineBuffer, inHeaderFooter);
            linePending = false;
        }
        elementBuffer.clear();
        if (bulletBuffer != null)
            flushBullet();
    }

    private void flushBullet() throws IOException {
        pendingObjects.add(textbox, bulletBuffer, inHeaderFooter);
        bulletBuffer = null;
    }

    /**
     * Extends, ends or restarts the run of bordered paragraphs. Example: A and B have the same
     * borders and C has none. A starts the run, B extends it, and at C the run is flushed while
     * currentPara is still B, so the borders span A to B.
     */
    private void trackParaBorder(ElementPara elem) throws IOException {
        // same para as last time
        if (elem == previousPara)
            return;

        previousPara = elem;

        // Bottom borders count only when the shading is not hidden; top borders count whenever
        // their list is non-empty.
        boolean hasBB = (!elem.isShadingHidden() && !elem.getParaProps().getBottomBorders().isNone()) || (!elem.getParaProps().getTopBorders().isEmpty());
        if (borderPara == null && hasBB) {
            borderPara = elem;
        } else if (borderPara != null && !hasBB)
            flushParaBorders();
        else if (borderPara != null && hasBB) {
            // still bordered: start a new border run if the content is complex or the borders differ
            if (complexContent || !elem.hasSameBorders(borderPara) || !elem.hasSameShading(borderPara)) {
                flushParaBorders();
                borderPara = elem;
            }
        }
    }

    /**
     * Border style used for the separator lines between columns.
     */
    Border borderStyle = Border.create(1, 4, ColorProperty.AUTO);

    /**
     * Draws one vertical line in the middle of each gap between columns, from minTop to maxBottom.
     * Example: content left 1440, spacing 720 and first column width 4000 give a start x of 1440 -
     * 360 = 1080 and a first line at 1080 + 4000 + 720 = 5800, midway between 5440 and 6160.
     */
    private void drawColumnLines() {
        ElementSection section = (pendingSection != null) ? pendingSection : currentSection;
        if (!section.getColumns().isLineBetween() || section.getColumns().getCount() <= 1 || minTop == Integer.MAX_VALUE || maxBottom == Integer.MIN_VALUE)
            return;

        ColumnProperties colProps = section.getColumns();
        int x = section.getContentLeft() - colProps.getSpacing() / 2;
        for (int index = 0; index < colProps.getCount() - 1; index++) {
            ColumnProperties.Column column = colProps.getColumn(index);
            x += column.getWidth() + colProps.getSpacing();
            PageOperation.LineSegment lineSegment = new PageOperation.LineSegment(document.getDocHeader().getColors(), borderStyle, new PointInt(x, minTop), new PointInt(x, maxBottom));
            pendingObjects.add(textbox, lineSegment, inHeaderFooter);
        }

        return;
    }

    @Override
    public void startField(net.evsavo.document.element.field.ElementField field) throws IOException, OutputLimitationException {
        // Every field is pushed, so the pop in endField always matches.
        fieldStack.push(field);

        // A form field is drawn as a native control when the writer supports it. On success
        // formFieldDepth hides its content until the field end; when writeForm returns false (no
        // extent), processing continues below.
        if (writeFieldsAsFields && pageWriter.supportsFormFields() && field instanceof IElementForm) {
            flushLine(0);
            IElementForm form = (IElementForm) field;
            field.evaluate(fieldData, lastChar, document);
            if (writeForm(form)) {
                ++formFieldDepth;
                return;
            }
        }

        // Unevaluated fields are left alone, and shouldProcess hides their content through
        // hasOpenField.
        if (!field.isEvaluated()) {
            return;
        }

        // The width is measured before and after evaluation; only a change in width makes the
        // surrounding text move.
        int beforeWidth = field.getBounds(lastLine).width;
        field.evaluate(fieldData, lastChar, document);
        int afterWidth = field.getBounds(lastLine).width;

        if (beforeWidth == afterWidth)
            return;

        /*
         * The width of the field has changed.
         * We adjust the positions from the previous tab (or the paragraph start)
         * up to the next tab, depending on the alignment in effect.
         */
        if (!(field.getParent() instanceof ElementPara))
        {
            return;
        }
        ElementPara parent = (ElementPara) field.getParent();
        // The paragraph justification applies unless a tab comes before the field, in which case
        // the last such tab's stop alignment is used.
        int align = parent.getParaProps().getJustification().getValue();
        ElementTab startTab = null;
        for (DocIterator di = new DocIterator(parent.getChildren()); di.hasNext(); ) {
            Element elemOn = di.nextElement();
            if (elemOn.getReferenceId() == field.getReferenceId())
                break;
            if (!(elemOn instanceof ElementTab))
                continue;
            startTab = (ElementTab) elemOn;
            align = startTab.getTabStop().getAlignment();
        }
        int leftAjust;
        int rightAdjust;
        int adjust = afterWidth - beforeWidth;
        // The width change is split between the text before and after the field. Value 108 and any
        // unlisted value put all of it after, 114 puts all of it before, and 99 splits it.
        // Example: adjust 101 with value 99 gives 50 and 50, because of integer division.
        switch (align) {
            case 108:
                leftAjust = 0;
                rightAdjust = adjust;
                break;

            case 99:
                leftAjust = adjust / 2;
                rightAdjust = adjust / 2;
                break;

            case 114:
                leftAjust = adjust;
                rightAdjust = 0;
                break;

            default:
                leftAjust = 0;
                rightAdjust = adjust;
                break;
        }

        // Scan modes: 0 searches for the start tab, 1 is between that tab (or the paragraph start)
        // and the field, 2 is inside the field, and 3 is after its end. Positions in modes 1 and 2
        // move left by leftAjust; those in mode 3 move right by rightAdjust, up to the next tab.
        int mode = (startTab == null) ? 1 : 0;
        for (DocIterator di = new DocIterator(parent.getChildren()); di.hasNext(); ) {
            Element elemOn = di.nextElement();
            if (mode == 0) {
                // still looking for startTab
                if (elemOn.getReferenceId() == startTab.getReferenceId())
                    mode = 1;
                continue;
            }

            // the next tab ends the adjusted span
            if (elemOn instanceof ElementTab)
                break;

            if (mode == 1 && elemOn.getReferenceId() == field.getReferenceId()) {
                // found our field
                mode = 2;
                continue;
            }

            if (mode == 2 && elemOn instanceof ElementFieldEnd && ((ElementFieldEnd) elemOn).getField().getReferenceId() == field.getReferenceId()) {
                // found the end of our field
                mode = 3;
                continue;
            }

            if (!(elemOn instanceof ElementPosition))
                continue;
            ElementPosition position = (ElementPosition) elemOn;
            if (mode == 1 || mode == 2)
                position.setLeft(position.getLeft() - leftAjust);
            else
                position.setLeft(position.getLeft() + rightAdjust);
        }
    }

    @Override
    public void endField(ElementFieldEnd elem) throws IOException, OutputLimitationException {
        if (fieldStack.size() > 0)
            fieldStack.pop();

        if (writeFieldsAsFields && pageWriter.supportsFormFields()) {
            // Only form fields decrement the depth, and never below 0.
            if (elem.getField() instanceof IElementForm && formFieldDepth > 0)
                --formFieldDepth;
        }
    }

    /**
     * True if any field on the stack is unevaluated, which makes shouldProcess suppress content.
     */
    private boolean hasOpenField() {
        for (net.evsavo.document.element.field.ElementField fieldOn : fieldStack) {
            if (!fieldOn.isEvaluated())
                return true;
        }

        return false;
    }

    @Override
    public void startContentControl(ElementContentControl elem) throws IOException, OutputLimitationException {
        // The line before the control is flushed with mode 0. Only controls that writeForm
        // actually draws raise contentControlDepth.
        flushLine(0);
        if (writeFieldsAsFields && pageWriter.supportsFormFields() && elem instanceof IElementForm) {
            elem.setCharFormat(lastChar);
            if (writeForm((IElementForm) elem))
                ++contentControlDepth;
        }
    }

    @Override
    public void endContentControl(ElementContentControlEnd elem) throws IOException, OutputLimitationException {
        if (writeFieldsAsFields && pageWriter.supportsFormFields() && elem.getStart() instanceof IElementForm && contentControlDepth > 0)
            --contentControlDepth;
    }

    /**
     * Draws a form control at the extent it reports for the current line and returns false only
     * when there is no extent. Plain-text content controls are checked before IElementFormText,
     * which they also implement, so they get paragraph and character properties. It returns true
     * even when the form is none of the four handled kinds.
     */
    private boolean writeForm(IElementForm form) throws IOException, OutputLimitationException {
        RectangleInt extent = form.getExtent(lastLine);
        if (extent == null)
        {
            return false;
        }

        if (form instanceof ElementContentControlPlainText) {
            ElementContentControlPlainText textCtrl = (ElementContentControlPlainText) form;
            ElementParaProps paraProps = null;
            ElementChar chrProps = null;
            String text = ((IElementFormText) form).getText();

            if (textCtrl.getChildren().size() > 0) {
                Element element = (Element) textCtrl.getChildren().getFirst();
                // Properties come from a first child paragraph, or else from the control's parent
                // paragraph; without either, the form's own text is used with no properties.
                ElementPara para = (element instanceof ElementPara) ? (ElementPara) element : ((textCtrl.getParent() instanceof ElementPara) ? (ElementPara) textCtrl.getParent() : null);

                if (para != null) {
                    paraProps = para.getParaProps();

                    if (para.getChildren().size() > 0 && para.getChildren().getFirst() instanceof ElementChar)
                        chrProps = (ElementChar) para.getChildren().getFirst();
                    text = (element instanceof ElementText) ? ((ElementText) element).getText() : para.getText();
                }
            }

            pageWriter.writeTextField(extent, paraProps, chrProps, form.getName(), text, textCtrl.isMultiLine(), form.getHelpText());
        } else if (form instanceof IElementFormText) {
            pageWriter.writeTextField(extent, null, null, form.getName(), ((IElementFormText) form).getText(), false, form.getHelpText());
        } else if (form instanceof IElementFormDropDown) {
            pageWriter.writeDropDown(extent, form.getName(), ((IElementFormDropDown) form).getItems(), ((IElementFormDropDown) form).getSelected(), form.getHelpText(), form.getStatusText());
        } else if (form instanceof IElementFormCheckBox) {
            pageWriter.writeCheckBox(extent, (IElementFormCheckBox) form);
        }

        return true;
    }

    @Override
    public void writeDisplay(ElementDisplay elem) throws IOException, OutputLimitationException, TemplateParseException, InvalidImportException {
        // If the char this text came from is hidden, or the row is hidden, ignore it.
        boolean isHidden = lastChar.isHidden();
        ElementRow parentRow = (ElementRow) elem.getParentOfType(16);
        boolean parentRowHidden = (parentRow != null && parentRow.isHidden());
        if (isHidden || parentRowHidden)
            return;

        // make sure the char properties are in the buffer ahead of the text
        bufferLastChar();

        // Two adjacent displays that are more than 2 units apart start a new line. Example: the
        // previous display at left 1000 with width 200 ends at 1200, so a new display at left 1203
        // flushes; one at 1201 stays on the line.
        if (!elementBuffer.isEmpty() && (elementBuffer.get(elementBuffer.size() - 1) instanceof ElementDisplay)) {
            if (!(elem.getParent() instanceof ElementContentControl)) {
                ElementDisplay display = (ElementDisplay) elementBuffer.get(elementBuffer.size() - 1);

                if (!currentPara.getParaProps().isRightToLeft()) {
                    // Left-to-right
                    if (Math.abs(display.getLeft() + display.getWidth() - elem.getLeft()) > 2)
                        flushLine(0);
                } else {
                    // Right-to-left
                    Assertions.trap();
                    if ((Math.abs(elem.getLeft() + elem.getWidth() - display.getLeft()) > 2) && (Math.abs(display.getLeft() + display.getWidth() - elem.getLeft()) > 2))
                        flushLine(0);
                }
            }
        }

        // A page field shows pageIndex + 1 (page index 0 shows 1), and a numpages field shows the
        // document header's page count; other field names keep their text.
        if (elem.getParent() instanceof ElementFieldUnknown) {
            // page number fields are filled in with the actual page
            ElementFieldUnknown field = (ElementFieldUnknown) elem.getParent();
            String val = elem.getText();
            if (field.getFieldName().equals("page"))
                val = String.valueOf(this.pageIndex + 1);
            else if (field.getFieldName().equals("numpages"))
                val = String.valueOf(document.getDocHeader().getPageCount());

            ((ElementText) elem).setText(val);
        }

        // The line now holds text, so it will be emitted and the page counts as non-empty.
        elementBuffer.add(elem);
        linePending = true;
        pageEmpty = false;
    }

    @Override
    public void startLink(ElementLink elem) throws IOException {
        // Link boundaries go into the line buffer, and currentLink is attached to pictures drawn
        // while the link is open.
        elementBuffer.add(elem);
        currentLink = elem;
    }

    @Override
    public void endLink(ElementLinkEnd elem) throws IOException, OutputLimitationException {
        elementBuffer.add(elem);
        currentLink = null;
    }

    @Override
    public void startMark(ElementMark elem) throws IOException {
        // Mode 6 flushes the text before the mark so it is not counted in the mark's area. The
        // previous mark is written only if it received a position.
        if (linePending)
            flushLine(6);
        if (currentMark != null && markLeft != -1)
            writeMark(currentMark);
        currentMark = elem;
        markTop = -1;
        markLeft = -1;
    }

    /**
     * Update the bookmark dimensions with the given left/top.
     *
     * @param left - of current text being added
     * @param top  - of current text being added
     */
    public void updateMarkPosition(int left, int top) {
        left = Math.max(left, 0);
        top = Math.max(top, 0);

        // first position for this mark is taken as is
        if (markLeft == -1) {
            markLeft = left;
            markTop = top;
            return;
        }

        markLeft = Math.min(markLeft, left);
        markTop = Math.min(markTop, top);
    }

    @Override
    public void endMark(ElementMarkEnd elem) throws IOException {
        // The flush comes first, so positions reported while the last line is written can still
        // update the mark.
        if (linePending)
            flushLine(3);

        // write the mark if it has a position or this ends the mark itself
        if (currentMark != null && (markLeft != -1 || currentMark.getName().equals(elem.getStart().getName()))) {
            writeMark(currentMark);
            currentMark = null;
            return;
        }

        currentMark = null;
    }

    /**
     * The trimmed title becomes a single-entry array, and an empty or null title gives an empty
     * array.
     */
    private void writeMark(ElementMark elem) throws IOException {
        String[] arr;
        if (elem.getTitle() != null && elem.getTitle().length() > 0)
            arr = new String[]{elem.getTitle().trim()};
        else
            arr = new String[0];

        pageWriter.writeBookmark(elem, markLeft, markTop, 0, arr);
    }

    @Override
    public void writePict(ElementPict elem) throws IOException, OutputLimitationException, TemplateParseException, InvalidImportException {
        // The line before the picture is flushed with mode 2, and an open bookmark is widened to
        // the picture's corner.
        flushLine(2);

        if (currentMark != null)
            updateMarkPosition(elem.getLeft(), elem.getTop());

        // images in a header/footer table cell are clipped to the cell, except shapes and backgrounds
        RectangleInt crop = null;
        // Inside a header or footer table cell, pictures are clipped to the cell's padding area,
        // except for shapes and backgrounds, and only when the document header is not a header
        // background.
        if (inHeaderFooter && isInCell() && !elem.getShapeFlag().getValue() && !elem.isBackground() && !document.getDocHeader().isHeaderBackground()) {
            crop = getCurrentTable().getCellRect(getCurrentRow(), getCurrentColumn(), ElementTable.RECT_AREA.PADDING);
            if (getCurrentTable().getRowInfo(getCurrentRow()).getProperties().getExactHeight() != null) {
                // For rows with an exact height the crop bottom becomes y * 1.05 if that gap
                // exceeds the height. Example: y 2000 gives 2100, and with height 80 the bottom is
                // set to 2100.
                float yBottom = crop.getY() * 1.05f;
                if (yBottom - crop.getY() > crop.getHeight())
                    crop.setBottom((int) yBottom);
            }
        }
        // The picture itself is the owner of the operation, not the current textbox.
        pendingObjects.add(elem, new PageOperation.PictureDraw(elem, currentLink, crop), inHeaderFooter);

        pageEmpty = false;
        flushPage();
    }

    @Override
    public void writeBreak(ElementBreak elem) throws IOException, OutputLimitationException, TinyException, TemplateParseException, InvalidImportException {
        // Flush the pending line before handling the break.
        if (linePending) {
            // Non-inline breaks always end the paragraph. An inline break ends it when the next
            // element is a paragraph, when it is last in its cell, when the previous element is a
            // paragraph without an owner, or, for type 3 in a cell, when the cell's content ends
            // with a paragraph.
            boolean endOfPara = !elem.isInline();
            if (!endOfPara) {
                if (elem.getNext() instanceof ElementPara)
                    endOfPara = true;
                else if (elem.isLastInCell()) {
                    Assertions.trap();
                    endOfPara = true;
                } else if (elem.getPrev() instanceof ElementPara)
                    endOfPara = ((ElementPara) elem.getPrev()).getOwnerPara() == null;
                else if (elem.getBreakType() == 3 && elem.getParent() instanceof ElementCell) {
                    ElementCell cell = (ElementCell) elem.getParent();
                    endOfPara = cell.getContent().endsWithPara(true);
                    Assertions.trapIf(endOfPara);
                    Assertions.trapIf(!endOfPara);
                }
            }

            // Mode 3 marks a line that ends its paragraph, mode 2 one that continues.
            int mode = (endOfPara) ? 3 : 2;

            PageOperation.LineBuffer lineBuffer = new PageOperation.LineBuffer(elementBuffer, currentSection, currentMark, currentBounds(), currentPara, lastLine, lastChar, mode, rotation);
            pendingObjects.add(textbox, lineBuffer, inHeaderFooter);
            elementBuffer.clear();
            linePending = false;
            if (bulletBuffer != null) {
                flushBullet();
                bulletBuffer = null;
            }
        }

        switch (elem.getBreakType()) {
            case 1:
            case 2:
                // Types 1 and 2 break at once only when the break is the last sibling and its
                // parent is not followed by a PDF; otherwise the break is deferred.
                boolean breakNow = (elem.getNext() == null) &&
                        (elem.getParent() == null || elem.getParent().getNext() == null || !(elem.getParent().getNext() instanceof ElementPdf)); //if next is a pdf, handle pagebreak there
                handlePageBreak(breakNow);
                break;
            case 5:
            case 6:
                ++breakCount;
                // Example: in a three-column section the third type 5 or 6 break defers a page
                // break, and handlePageBreak resets the count.
                if (breakCount >= (((pendingSection != null) ? pendingSection : currentSection).getColumns().getCount()))
                    handlePageBreak(false);
                break;

            default:
                break;
        }
    }

    /**
     * Only the last of the inserted pages shows a header. For two breaks, the first calls
     * breakPage(true, false, false), which skips a page number in fieldData, and the second shows
     * the header.
     */
    private void insertPageBreaks(int numPgBreaks) throws IOException, OutputLimitationException, TinyException, TemplateParseException {
        for (int k = 0; k < numPgBreaks; ++k)
            breakPage(true, k == (numPgBreaks - 1), false);
        breakCount = 0;
    }

    private void handlePageBreak(boolean breakNow) throws IOException, OutputLimitationException, TinyException, TemplateParseException, InvalidImportException {
        // An immediate break also starts the new page with its header through flushPage.
        if (breakNow) {
            breakPage(false, true, false);
            flushPage();
        } else {
            pendingPageBreak = true;

            // A deferred break still writes the queue at once if a picture is waiting in it.
            if (hasPendingPicture())
                writePendingObjects();
        }

        breakCount = 0;
    }

    @Override
    public void startWorksheet(ElementWorksheet elem) throws IOException, OutputLimitationException, TinyException, TemplateParseException, InvalidImportException {
        // Every worksheet after the first begins on a new page through a deferred break.
        if (!firstWorksheet)
            handlePageBreak(false);
        firstWorksheet = false;
        // A worksheet acts as its own section: it becomes current at once, and stays pending so
        // the next breakPage applies its page layout.
        pendingSection = elem;
        currentSection = elem;
        flushPage();
        minTop = Integer.MAX_VALUE;
        maxBottom = Integer.MIN_VALUE;
    }

    @Override
    public void writeTab(ElementTab elem) throws IOException {
        // Mode 0 is used if any later sibling is a break, mode 3 otherwise. The flush comes before
        // appending, so the tab starts a new buffer.
        int mode = 3;
        for (Element elemOn = elem.getNext(); elemOn != null; elemOn = elemOn.getNext()) {
            if (elemOn instanceof ElementBreak) {
                mode = 0;
                break;
            }
        }

        flushLine(mode);
        elementBuffer.add(elem);
        lastTab = elem;
        // Cell tabs mark the line pending, so the tab is emitted even with no text after it.
        if (elem.getTabStop().isCellTab()) //true for cell/table tabs
            linePending = true;
    }

    @Override
    public void writePdf(ElementPdf elem) throws IOException, OutputLimitationException, TemplateParseException {
        // A new page is needed when a break is pending or the current page has content.
        boolean createPage = (pendingPageBreak || !pageEmpty);
        // The writer's callback cannot throw checked exceptions, so startPage's exceptions are
        // wrapped in a RuntimeException here and unwrapped in the catch below.
        Runnable handleHeaderFooter = () -> {
            try {
                if (includeHeaderFooterOnPdf) startPage(true);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        };
        try {
            pageWriter.writePdf(elem, currentSection, createPage, handleHeaderFooter);
        } catch (RuntimeException re) {
            // IOException, OutputLimitationException and TemplateParseException causes are
            // rethrown as themselves; anything else is rethrown as the RuntimeException.
            if (re.getCause() instanceof Exception) {
                Exception innerException = (Exception)re.getCause();
                if (innerException instanceof IOException) {
                    throw (IOException) innerException;
                } else if (innerException instanceof OutputLimitationException) {
                    throw (OutputLimitationException) innerException;
                } else if (innerException instanceof TemplateParseException) {
                    throw (TemplateParseException) innerException;
                }
            }
            throw re;
        }
        // The PDF consumes the pending break only when it created a page.
        if (createPage)
            pendingPageBreak = false;
        pageEmpty = false;
        super.writePdf(elem);
    }

    @Override
    public void writeFootnote(ElementFootnote elem) throws IOException, OutputLimitationException {
        // Footnotes of type 3 draw nothing, and so do footnotes without a first child paragraph.
        if (elem.getFootnoteType() != null && elem.getFootnoteType().intValue() == 3)
            return; //not something we render

        if (elem.getChildren().size() == 0 || !(elem.getChildren().getFirst() instanceof ElementPara))
            return;

        RectangleInt rect = ((ElementPara) elem.getChildren().getFirst()).getBounds();
        Border footnoteLine = Border.create(1, 4, ColorProperty.AUTO);
        // The separator is drawn at the vertical middle of the first paragraph. Example: x 1000,
        // width 9000, y 2000 and height 200 give y 2100; type 4 draws from 1000 to 4000, and type
        // 2 from 1000 to 10000.
        int y = rect.y + rect.height / 2;

        if (elem.getFootnoteType() != null) {
            switch (elem.getFootnoteType()) {
                case 4: {
                    PageOperation.LineSegment lineSegment = new PageOperation.LineSegment(document.getDocHeader().getColors(), footnoteLine, new PointInt(rect.x, y), new PointInt(rect.x + rect.width / 3, y));
                    pendingObjects.add(textbox, lineSegment, inHeaderFooter);

                    break;
                }
                case 2: {
                    PageOperation.LineSegment contLineSegment = new PageOperation.LineSegment(document.getDocHeader().getColors(), footnoteLine, new PointInt(rect.x, y), new PointInt(rect.x + rect.width, y));
                    pendingObjects.add(textbox, contLineSegment, inHeaderFooter);

                    break;
                }
                default:
                    break;
            }
        }

        return;
    }

    @Override
    public void startTextbox(ElementTextbox textbox) throws IOException {
        // The state is pushed before textbox is set, so popState leaves clearing the textbox to
        // endTextbox. Rotated text uses the opposite angle: rotation 90 gives 270.
        pushState();
        this.textbox = textbox;
        if (textbox.getRotationMode() > 0 && textbox.isTextRotated())
            rotation = (360 - textbox.getRotation()) % 360;

        // Fill and outline are queued before any text, so the writer draws them underneath the
        // content.
        if (textbox.getFill() != null && !textbox.getFill().isNone()) {
            PageOperation.TextboxFill textboxFill = new PageOperation.TextboxFill(document.getDocHeader().getColors(), textbox);
            pendingObjects.add(this.textbox, textboxFill, inHeaderFooter);
        }

        if (textbox.getOutline() != null && !textbox.getOutline().isNone()) {
            PageOperation.TextboxOutline textboxOutline = new PageOperation.TextboxOutline(document.getDocHeader().getColors(), textbox);
            pendingObjects.add(this.textbox, textboxOutline, inHeaderFooter);
        }
    }

    @Override
    public void endTextbox(ElementTextboxEnd textboxend) throws IOException {
        // The flush comes before popState, so the last line still uses the textbox's bounds and
        // state.
        flushLine(3);
        popState();

        textbox = null;
        rotation = 0;
    }

    @Override
    public void endDocument() throws IOException, OutputLimitationException, TinyException, TemplateParseException {
        // Open borders and column lines are queued before the last line, and all of them are
        // written to the final page.
        if (borderPara != null)
            flushParaBorders();

        drawColumnLines();

        flushLine(3);
        writePendingObjects();

        // if the last element was a pdf, then skip the remaining page break, if any; *after* writing the pending objects.
        if (lastElement instanceof ElementPdf)
            pendingPageBreak = false;

        if (pendingPageBreak) {
            pendingPageBreak = false;
            breakPage(false, true, false);
        }

        // An empty page is written only when nothing ended up on the last page, before the writer
        // finishes.
        emitEmptyPage();
        pageWriter.finish();
        super.endDocument();
    }

    protected void emitEmptyPage() throws IOException, OutputLimitationException {
        if (pageEmpty)
            pageWriter.writeEmptyPage();
    }

    /**
     * Ends the current page and inserts a new one.
     */
    public void breakPage(boolean forceSectionstart, boolean showHeader, boolean insertedPdf) throws IOException, OutputLimitationException, TinyException, TemplateParseException {
        breakPage(forceSectionstart, showHeader, insertedPdf, true);
    }

    /**
     * With insertPage false the method only switches to a pending section layout, opens the
     * writer's next page and advances fieldData, leaving the page index, the queue and the empty
     * flag unchanged. With true, the old page's lines, borders, column lines and table backgrounds
     * are queued and written first.
     */
    public void breakPage(boolean forceSectionStart, boolean showHeader, boolean insertedPdf, boolean insertPage) throws IOException, OutputLimitationException, TinyException, TemplateParseException {
        if (insertPage) {
            if (linePending)
                flushLine(3);

            flushParaBorders();
            drawColumnLines();
            // These run before the queue is written, so each open table's background lands on
            // the page being ended.
            for (int level = 1; level < getLevelCount(); ++level) {
                if (getLevelDataAt(level) != null)
                    writeTable(getLevelTable(level));
            }
            writePendingObjects();
            // The extent, borders and empty flag restart so the new page tracks only its own
            // content.
            minTop = Integer.MAX_VALUE;
            maxBottom = Integer.MIN_VALUE;

            borderPara = null;

            emitEmptyPage();
        }
        if (pendingSection != null) {
            currentSection = pendingSection;
            pendingSection = null;

            RgbColor background;
            // Document type 10 takes the background from the section, and other types from the
            // document header; a missing colour gives null.
            if (document.getDocHeader().getDocType() == 10) {
                background = (currentSection.background == null || currentSection.background.getColor() == null) ? null
                        : currentSection.background.toRgb(document.getDocHeader().getColors());
            } else {
                background = (document.getDocHeader().getBackground() == null) ? null : document.getDocHeader().getBackground().toRgb(document.getDocHeader().getColors());
            }
            // Margins are requested with pageIndex + 1, read before pageIndex is incremented
            // below.
            pageWriter.setPageLayout(currentSection.getPageWidth().getValue(), currentSection.getPageHeight().getValue(),
                    currentSection.getLeftMargin(pageIndex + 1), currentSection.getTopMargin(pageIndex + 1),
                    currentSection.getRightMargin(), currentSection.getBottomMargin(),
                    background);
        }
        pageWriter.newPage();

        if (insertPage)
            ++pageIndex;
        fieldData.nextPage(forceSectionStart);
        pageHeight = pageWriter.getPageHeight();
        // Without a header the page number is skipped in fieldData, unless the page is for an
        // inserted PDF.
        if (showHeader)
            writePageHeader();
        else if (!insertedPdf)
            fieldData.skipPage();

        if (insertPage) {
            pageEmpty = true;
            pageStarted = false;
        }
    }

    /**
     * Dispatches each queued operation to the write overload it needs; only pictures get the image
     * DPI. ShapeDraw is matched by exact class. Any unknown kind throws IllegalArgumentException
     * before the page is finished.
     */
    private void writePendingObjects() throws IOException, OutputLimitationException {
        for (Iterator iterator = pendingObjects.iterator(); iterator.hasNext(); ) {
            PageOperation operation = (PageOperation) iterator.next();
            if (operation.getOperation() instanceof PageOperation.LineBuffer)
                ((PageOperation.LineBuffer) operation.getOperation()).write(pageWriter);
            else if (operation.getOperation() instanceof PageOperation.PictureDraw)
                ((PageOperation.PictureDraw) operation.getOperation()).write(pageWriter, pageHeight, imageDpi);
            else if (operation.getOperation().getClass() == PageOperation.ShapeDraw.class)
                ((PageOperation.ShapeDraw) operation.getOperation()).write(pageWriter, pageHeight);
            else if (operation.getOperation() instanceof PageOperation.ParaTopBorders)
                ((PageOperation.ParaTopBorders) operation.getOperation()).write(pageWriter, pageHeight);
            else if (operation.getOperation() instanceof PageOperation.ParaBottomBorders)
                ((PageOperation.ParaBottomBorders) operation.getOperation()).write(pageWriter, pageHeight);
            else if (operation.getOperation() instanceof PageOperation.CellBackground)
                ((PageOperation.CellBackground) operation.getOperation()).write(pageWriter, pageHeight);
            else if (operation.getOperation() instanceof PageOperation.TableBackground)
                ((PageOperation.TableBackground) operation.getOperation()).write(pageWriter, pageHeight);
            else if (operation.getOperation() instanceof PageOperation.LineSegment)
                ((PageOperation.LineSegment) operation.getOperation()).write(pageWriter, pageHeight);
            else if (operation.getOperation() instanceof PageOperation.TextboxFill)
                ((PageOperation.TextboxFill) operation.getOperation()).write(pageWriter, pageHeight);
            else if (operation.getOperation() instanceof PageOperation.TextboxOutline)
                ((PageOperation.TextboxOutline) operation.getOperation()).write(pageWriter, pageHeight);
            else
                throw new IllegalArgumentException("unsupported class " + operation.getClass().getName());
        }

        // Ends the writer's page and empties the queue after every operation is written.
        finishPage();
    }

    /**
     * Ends the writer's page and clears the queue, so each operation is written once.
     */
    protected void finishPage() {
        pageWriter.endPage();
        pendingObjects.clear();
    }

    /**
     * True if any queued operation draws a picture; used when a page break is deferred.
     */
    private boolean hasPendingPicture() {
        for (Iterator iterator = pendingObjects.iterator(); iterator.hasNext(); ) {
            PageOperation operation = (PageOperation) iterator.next();
            if (operation.getOperation() instanceof PageOperation.PictureDraw)
                return true;
        }
        return false;
    }

    /**
     * Writes the page setup for currentSection, using the page height and numbering in effect.
     */
    protected void writePageHeader() {
        PageOperation.writePageSetup(document.getDocHeader().getColors(), pageWriter, pageHeight, currentSection, fieldData);
    }

    private void writeNonBreakingSpaces(ElementContentControl elem) {
        ElementText elemText = null;
        for (DocIterator di = new DocIterator(elem.getChildren()); di.hasNext(); ) {
            Element next = di.nextElement();
            if (next instanceof ElementText) {
                elemText = (ElementText) next;
                break;
            }
        }
        Assertions.trapIf(elemText == null);

        RectangleInt extent = elem.getExtent(lastLine);

        StringBuilder sb = new StringBuilder();

        int spaceWidthTwips = 49;

        for (int i = 0; i < (extent.getWidth() / spaceWidthTwips); i++)
            sb.append("\u00a0");

        ElementText newText = elemText.copy(1, 0);
        newText.setText(sb.toString());
        newText.setWidth(extent.getWidth());
        elementBuffer.add(0, newText);
        newText.setName(elem.getName());

        pageEmpty = false;
        linePending = true;
    }

    @Override
    public void startShape(ElementShape elem) throws IOException, OutputLimitationException, TinyException {
        PageOperation.ShapeDraw shape = new PageOperation.ShapeDraw(elem, document.getDocHeader().getColors());
        pendingObjects.add(elem, shape, inHeaderFooter);
    }

    @Override
    public void endShape(ElementShapeEnd elem) throws IOException, OutputLimitationException, TinyException {
    }

    @Override
    public void startGroupShape(ElementGroupShape elem) throws IOException, OutputLimitationException, TinyException {
    }

    @Override
    public void endGroupShape(ElementGroupShapeEnd elem) throws IOException, OutputLimitationException, TinyException {
    }
}
