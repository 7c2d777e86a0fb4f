package net.evsavo.format;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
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
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementCellEnd;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementRowEnd;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.document.element.table.ElementTableEnd;
import net.evsavo.document.element.word.ColumnProps;
import net.evsavo.document.element.word.ElementAlternateContent;
import net.evsavo.document.element.word.ElementFootnote;
import net.evsavo.document.element.word.ElementTextbox;
import net.evsavo.document.element.word.ElementTextboxEnd;
import net.evsavo.env.Assertions;
import net.evsavo.env.Logger;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.image.ImageRenderer;
import net.evsavo.util.AssertException;
import net.evsavo.xmlreport.ProcessReport;

/**
 * A formatter that prints to a set pages.
 */
public abstract class PageOutputBuilder extends OutputBuilder {

    private static Logger log = Logger.getLogger(PageOutputBuilder.class);

    // the writer that renders the pages.
    protected PageRenderer writer;
    private Document document2 = null;
    /**
     * All painters wait here until flushDrawQueue; their queue order is the drawing order.
     */
    private DrawQueue drawQueue = new DrawQueue();

    // this all gets reset on resetState
    private ArrayList<Element> lineBuffer = new ArrayList<Element>();   // elements in the current line
    /**
     * The buffer is drawn only while this is true; otherwise flushLines just discards it.
     */
    boolean linePending;       // true if a line needs to be printed
    boolean hasBorderBox;      // true if there was a border box
    private ElementChar lastChar;      // previous char
    public boolean pageStart = true;    // true if we are at the start of a page
    private int paraIndent = 0;        // indent when printing

    private int charIndex = 0;     // representation of first char in line since last para started

    // ElementPara or ElementEoln
    private ElementLine lastElemPara = null;  // null until the first para or eoln.
    private int eolCount = 0;                  // number of eollns since last para.
    private ElementTextbox currentTextbox;

    private ElementPara firstPara;                  // need to know indent of first line (bullets), but we may have 0 ElementActive objs at end of para.
    private ElementPara lastBorderPara;             // the last para we calc'ed border/shading for
    public ElementPara prePara;       // last para processed
    private boolean needsFlush;                     // true if we need to flush lines (in prepare) - short extra time if false.

    private ElementSection rootSection;              // current section or root.
    private ElementSection pendingSection;           // if a new section is coming, this is it (active at next page)

    // the min top our max bottom of all items on this page.
    private int clipMinTop;
    private int clipMaxBottom;

    private ElementTab lastTab = null;

    private RenderOrder.TextLinePainter bulletBuffer;   // the bullet, if any.
    private ElementMark currentMark;               // current target we are processing.
    private int markLeft;                           // the lowest left of the current mark
    private int markTop;                            // the lowest top of the current mark
    private ParaSubList bulletSubList = null;      // the sub list of the current bullet (from prePara)
    private ElementPara borderPara = null;         // the last para we did borders for.
    // link to our current link (an ElementLink) or null.
    ElementLink openLink = null;

    // height of page
    private int pageHeight = 15840;                 //we default to letter.

    private float rotation = 0.0f;    // rotation of what we are outputting. 0 normal, 270 = top on right of cell.

    // remembers all if the state variable for tables.
    private class State
    {
        /**
         * Snapshot of the per-flow state, taken when entering a nested flow (header, footer,
         * textbox) and put back when leaving it. lineBuffer, currentMark, rotation and the draw
         * queue are not part of it.
         */
        State()
        {
            lastChar = PageOutputBuilder.this.lastChar;
            pageStart = PageOutputBuilder.this.pageStart;
            paraIndent = PageOutputBuilder.this.paraIndent;

            charIndex = PageOutputBuilder.this.charIndex;

            firstPara = PageOutputBuilder.this.firstPara;                  // need to know indent of first line (bullets), but we may have 0 ElementActive objs at end of para.
            prePara = PageOutputBuilder.this.prePara;       // last para processed
            lastElemPara = PageOutputBuilder.this.lastElemPara;
            eolCount = PageOutputBuilder.this.eolCount;
            lastTab = PageOutputBuilder.this.lastTab;

            bulletSubList = PageOutputBuilder.this.bulletSubList; // the sub list of the current bullet (from prePara)
            borderPara = PageOutputBuilder.this.borderPara;   // the last para we did borders for.

            breakPending = PageOutputBuilder.this.breakPending;    // if true, a section break is waiting.
            sectionBreakCount = PageOutputBuilder.this.sectionBreakCount;    // number of section breaks processed, but not acted on.
        }

        /**
         * Restores the current settings from our preserved ones.
         */
        void restore()
        {
            PageOutputBuilder.this.lastChar = lastChar;
            PageOutputBuilder.this.pageStart = pageStart;
            PageOutputBuilder.this.paraIndent = paraIndent;

            PageOutputBuilder.this.charIndex = charIndex;

            // A null saved firstPara or prePara does not overwrite the current value, so a nested
            // flow that saw paragraphs leaves them in place when the outer flow had none yet.
            if (firstPara != null)
                PageOutputBuilder.this.firstPara = firstPara;    // need to know indent of first line (bullets), but we may have 0 ElementActive objs at end of para.
            if (prePara != null)
                PageOutputBuilder.this.prePara = prePara;
            PageOutputBuilder.this.lastElemPara = lastElemPara;
            PageOutputBuilder.this.eolCount = eolCount;
            PageOutputBuilder.this.lastTab = lastTab;

            PageOutputBuilder.this.bulletSubList = bulletSubList; // the sub list of the current bullet (from prePara)
            PageOutputBuilder.this.borderPara = borderPara;   // the last para we did borders for.

            PageOutputBuilder.this.breakPending = breakPending;    // if true, a section break is waiting.
            PageOutputBuilder.this.sectionBreakCount = sectionBreakCount;    // number of section breaks processed, but not acted on.
        }

        private ElementChar lastChar;
        private boolean pageStart;
        private int paraIndent;

        private int charIndex;

        private ElementPara firstPara;                  // need to know indent of first line (bullets), but we may have 0 ElementActive objs at end of para.
        private ElementPara prePara;       // last para processed
        private ElementLine lastElemPara;
        private int eolCount;

        private ElementTab lastTab;

        private ParaSubList bulletSubList; // the sub list of the current bullet (from prePara)
        private ElementPara borderPara;   // the last para we did borders for.

        private boolean breakPending;    // if true, a section break is waiting.
        private int sectionBreakCount;    // number of section breaks processed, but not acted on.
    }

    // we push onto the stack any variable that needs to be updated none table but the need to restore to go through tables.
    private LinkedList<State> stateStack = new LinkedList<State>();

    @Override
    protected void pushTableStack() {
        super.pushTableStack();

        // The snapshot has to be taken before resetState() wipes the fields. Every push must be
        // matched by exactly one popTableStack(), because the stack is a LinkedList used last-in
        // first-out.
        stateStack.add(new State());
        resetState();
    }

    @Override
    protected void popTableStack() {
        super.popTableStack();

        // Restores the state of the enclosing level, so a textbox or header/footer leaves the
        // body's paragraph, bullet and break tracking as it found it.
        State pop = stateStack.removeLast();
        pop.restore();
    }

    /**
     * Resets the values that need to be set at the start of a section (like pageStart = true).
     */
    protected void resetState()
    {
        // A fresh ElementChar rather than null, so code that reads lastChar, such as
        // visitDisplay's isHidden() check, always has an object to read. prePara is deliberately
        // left as it is here.
        lastChar = new ElementChar();
        pageStart = true;
        paraIndent = 0;

        charIndex = 0;

        firstPara = null;                  // need to know indent of first line (bullets), but we may have 0 ElementActive objs at end of para.
        eolCount = 0;
        lastElemPara = null;
        lastTab = null;

        bulletSubList = null; // the sub list of the current bullet (from prePara)
        borderPara = null;   // the last para we did borders for.

        breakPending = false;    // if true, a section break is waiting.
        sectionBreakCount = 0;    // number of section breaks processed, but not acted on.
    }

    /**
     * Handle the elem and note whether the buffered lines need a flush.
     *
     * @param elem The element to handle.
     */
    @Override
    public void startElement(Element elem)
            throws IOException, OutputLimitationException, TinyException {
        super.startElement(elem);

        // Sets needsFlush, which updateBorderPara uses to end a border/shading block. Only type 6
        // clears it again, in endElement.
        switch (elem.getType()) {
            // elements that don't "touch" the text at all (so no flush needed)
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

            // only need to flush if this is not nested
            case 7:
            case 32:
            case 38:
            case 59: {
                ElementBlock b = (ElementBlock) elem;

                // Nested blocks do not force a flush; only a top-level block of these types does.
                if (!b.isNested()) {   // if nested, don't need to flush.
                    needsFlush = true;
                }
            }
            break;

            // everything else is some text.
            default:
                needsFlush = true;
                break;
        }
    }

    @Override
    public void endElement(Element elem) {
        super.endElement(elem);

        switch (elem.getType()) {
            case 6:
                needsFlush = false;
                break;

            default:
                // NOP
        }

        // prepare() reads this to decide whether a trailing pending break should be dropped.
        lastElement = elem;
    }

    private static class TableLevel {
        RgbColor background = null;
        RectangleInt cellRect = null;
    }

    // draw the table when we are done the table
    protected void drawTable(ElementTable elem) {

        // ignore an empty table
        if (elem.getRowCount() == 0)
            return;

        // this is how tables overlap
        RenderOrder.TablePainter poTable = new RenderOrder.TablePainter(document2.getDocHeader().getColorTable(), elem);
        // The table painter is queued when its end is seen, so its lines are drawn after the cells
        // and text queued before it.
        drawQueue.add(currentTextbox, poTable, inHeaderFooter);
    }

    /**
     * When a para/table needs to be written, draw the para border/shaping for the current para.<p/>
     * NOTES: this has to occur when a block is being written so that overlap is correct.
     *
     * @throws IOException
     */
    protected void drawParaBorders() throws IOException {
        // Needs both the block's first paragraph and a current paragraph; otherwise nothing is
        // queued and borderPara is left set.
        if (borderPara == null || firstPara == null)
            return;

        if (!borderPara.getProps().getBorder().isNone()) {
            RenderOrder.ParaBorderPainter paraBorders = new RenderOrder.ParaBorderPainter(document2.getDocHeader().getColorTable(), borderPara, firstPara);
            drawQueue.add(currentTextbox, paraBorders, inHeaderFooter);
        }

        if (!borderPara.getProps().getShading().isClear()) {
            RenderOrder.ParaShadingPainter paraShading = new RenderOrder.ParaShadingPainter(document2.getDocHeader().getColorTable(), borderPara, firstPara);
            drawQueue.add(currentTextbox, paraShading, inHeaderFooter);
        }

        // Clearing here closes the block, so a second call without a new borderPara queues
        // nothing.
        borderPara = null;
    }

    /**
     * Construct a report using the specified writer.
     *
     * @param pageWriter the writer to use to output pages.
     */
    public PageOutputBuilder(Document rtfDoc, ProcessReport process, PageRenderer pageWriter)
            throws IOException, OutputLimitationException, TinyException, TemplateParseException {
        // The config values are read before rendering starts; the page size comes from the writer
        // below.
        super(process, rtfDoc);

        imageDpi = process.getProperties().getInt("default.image.dpi");
        writeFieldsAsFields = process.getProperties().getBoolean("report.write-fields-as-fields");

        cellMarks = new HashMap<ElementCell, Integer>();

        document2 = rtfDoc;
        rootSection = rtfDoc.getDocHeader().getRootSection();

        // no current mark until we have an ElementMark-Start
        currentMark = null;

        // State must be reset before startPage and the header/footer below use it.
        resetState();
        initFieldData();
        fieldData = new ElementField.FieldData(document2.getDocHeader());

        linePending = false;
        hasBorderBox = false;
        writer = pageWriter;
        // The writer is linked to this builder before its page height is read.
        writer.setPageBuilder(this);
        pageHeight = writer.getPageHeight();

        // get the page size, and output the first page (if not doing a drawing)
        if (!(pageWriter instanceof ImageRenderer)) {
            // Image renderers get no initial page or header/footer here.
            startPage();
            if (!rtfDoc.getDocHeader().isSeparateLayers())    // if not doing header/footer/background separately
                writeHeaderFooter();
        }

        // Extreme values mean nothing has been placed yet; drawColumnLines treats them that way.
        clipMinTop = Integer.MAX_VALUE;
        clipMaxBottom = Integer.MIN_VALUE;
    }

    private void initFieldData() {
    }

    public ElementSection getSection() {
        return rootSection;
    }

    @Override
    protected boolean isFixedLayout() {
        return true;
    }

    /**
     * Start a {@link ElementSection}. This also handles page breaks.
     *
     * @param elem the section being started.
     */
    @Override
    public void visitSection(ElementSection elem) throws IOException, OutputLimitationException, TinyException, TemplateParseException {
        // draw the column lines of what is done so far
        drawColumnLines();
        int numPgBrks = elem.getPageBreakCount();
        // Set before breakPages so that breakSection switches rootSection to this section on the
        // first new page. drawColumnLines above still used the previous section.
        pendingSection = elem;

        // update the fieldData to use the next section
        fieldData.setSection(elem, -1);

        // Each break but the last produces a page without header/footer. For example, a count of 3
        // gives two bare pages and then one with its header/footer.
        if (numPgBrks > 0)
            breakPages(numPgBrks);

        if ((elem.getSectionProps() != null) && (elem.getSectionProps().getBackgroundImage() != null))
            writer.beginSection(imageDpi, elem);
        // Elements buffered without a pending line are discarded rather than drawn.
        if (!linePending)
            lineBuffer.clear();

        // if there is anything still left, write it.
        if (lineBuffer.size() > 0) {
            RenderOrder.TextLinePainter poLineBuffer = new RenderOrder.TextLinePainter(lineBuffer, rootSection, currentMark,
                    getCellRect(), firstPara, lastElemPara, lastChar, 3, rotation);
            drawQueue.add(currentTextbox, poLineBuffer, inHeaderFooter);
            lineBuffer.clear();
            linePending = false;
        }

        if (!linePending)
            bulletBuffer = null;
        // Column-break counting restarts for the new section; the clip range reset below means
        // column lines cover only content placed after this point.
        sectionBreakCount = 0;

        // reset the bottom/top of the column lines
        clipMinTop = Integer.MAX_VALUE;
        clipMaxBottom = Integer.MIN_VALUE;
    }

    /**
     * Is this {@link Element} accepted by this drawer.<p/>
     * ALSO: catches the section break/landscape/portrait pdf.
     *
     * @param elem the element that is being offered.
     * @return true if the element should be processed.
     */
    @Override
    public boolean accepts(Element elem) throws IOException, OutputLimitationException, TinyException, TemplateParseException {
        // if we are in an open field, only close the field will be processed, all others ignored.  (we still need
        // to do a push/pop on the field stack as we go so that we know when we can stop ignoring all indications.
        if (hasOpenField() && !(elem instanceof ElementFieldEnd)) {
            // Nested fields are still pushed while everything is being ignored, so their ends pop
            // the right entries and the hidden field's own end is what finally reopens processing.
            if (elem instanceof ElementField)
                fieldStack.push((ElementField) elem);
            return false;
        }

        // if we are in a content control, anything other than the end of control is ignored.
        if (contentControlDepth > 0 && !(elem instanceof ElementContentControlEnd))
            return false;

        // if we are in a form field, anything other than the end of field is ignored.
        if (formFieldDepth > 0 && !(elem instanceof ElementFieldEnd))
            return false;

        // if the previous element indicated a Break and we are trying to write another real element
        // (as opposed to a pdf/PSEUDO_END), then print the break so these go on the next page, not this one.
        if (breakPending && !(elem instanceof ElementPdf) && !(elem instanceof ElementPsuedoEnd)) {
            // The deferred break is taken just before the next real element, so that element lands
            // on the new page. A pdf or pseudo-end does not trigger it, and the break happens even
            // if the element itself is then suppressed.
            breakPending = false;
            breakSection(false, true, false);
        }

        // ignore the element if it is suppressed
        return getIterator().getSuppressDepth() == 0;
    }

    private void noop() {
    }

    /**
     * Just add the lastChar to the next line, used for many cases (like fieldStart/End, Mark, etc.
     */
    private void addCharToLine() {
        // if the list is empty, there can't be a trailing char, so always add.  Otherwise,
        // add if there isn't a character already
        if ((lineBuffer.size() == 0) || !containsChar(lineBuffer)) {
            // Makes sure the line carries character formatting; at most one char is added from
            // here.
            lineBuffer.add(lastChar);
        }
    }

    private boolean containsChar(ArrayList<Element> elems) {
        for (Element next : elems) {
            if (next instanceof ElementChar)
                return true;
        }
        return false;
    }

    // print the header and footer
    protected void writeHeaderFooter() throws IOException, OutputLimitationException, TinyException, TemplateParseException {
        // With bit value 2 of the render extent set, headers and footers are skipped; only the
        // buffered lines are flushed.
        if ((report.getRenderExtent() & 2) != 0) {
            flushLines(3);
            return;
        }

        // need the header/footer so that we can set them in the field data
        int hdr = rootSection.getHeaderFooterIndex(fieldData.getPageNumber(), true, fieldData.getSectionPageNumber());
        // The indices are taken from the page numbers before anything is rendered for this page.
        int ftr = rootSection.getHeaderFooterIndex(fieldData.getPageNumber(), false, fieldData.getSectionPageNumber());

        flushLines(3);
        // Draw-queue entries added while this is true are tagged as header/footer content.
        inHeaderFooter = true;

        PageHeader header = rootSection.getHeaderFooter(hdr);
        if (header != null && header.hasContent()) {
            // Header rendering runs in its own flow state so the body's paragraph, bullet and
            // break state survives it.
            pushTableStack();
            // A fresh char so header text does not inherit the body's last character formatting.
            lastChar = new ElementChar();
            HeaderFooterBuilder headerBuilder = new HeaderFooterBuilder(header.getBody(), this, rootSection);
            headerBuilder.render(true);
            drawParaBorders();
            flushLines(3);
            popTableStack();
        }

        header = rootSection.getHeaderFooter(ftr);
        if (header != null && header.hasContent()) {
            pushTableStack();
            lastChar = new ElementChar();
            HeaderFooterBuilder headerBuilder = new HeaderFooterBuilder(header.getBody(), this, rootSection);
            headerBuilder.render(true);
            drawParaBorders();
            flushLines(3);
            popTableStack();
        }

        // Anything left over from the header/footer is discarded before body output resumes.
        lineBuffer.clear();
        inHeaderFooter = false;
    }

    /**
     * Paragraph text is flushed first so it is queued before the table.
     */
    @Override
    public void visitTable(ElementTable elem) throws IOException {
        // flush the last ElementPara
        flushLines(3);

        // if we have 0 rows, then ignore.
        if (elem.getRowCount() == 0) {
            return;
        }

        // keep TableLevel info for the table end by using the data attribute.
        setData(new TableLevel());
    }

    /**
     * Returns early on zero rows, matching visitTable, which sets no TableLevel for them.
     */
    @Override
    public void visitTableEnd(ElementTableEnd elem) throws IOException {
        // if we have 0 rows, then ignore.
        if (elem.getTable().getRowCount() == 0) {
            return;
        }
        // there should be nothing left (table always ended with row/cell).
        AssertException._assert(lineBuffer.size() == 0);

        AssertException._assert(getData() != null);
        // draw the table
        drawTable(elem.getTable());
    }

    @Override
    public void visitRow(ElementRow elem) throws IOException {
        // there should be nothing left (row start resets lineBuffer)
        AssertException._assert(lineBuffer.size() == 0);

        // if there are no cells, ignore
        if (elem.getCellCount() == 0) {
            return;
        }

        // TableLevel must exist, since it was set by the table start.
        AssertException._assert(getData() != null);

        // Don't repeat the table properties for a continuation row
        ((TableLevel) getData()).background = null;
    }

    @Override
    public void visitRowEnd(ElementRowEnd elem) throws IOException, OutputLimitationException {
        // put the entire row on the page at once
        flushLines(3);
    }

    private HashMap<ElementCell, Integer> cellMarks;

    /**
     * Rotation is stored as its complement. For example, 90 gives 270, and 0 gives (360 - 0) % 360
     * = 0.
     */
    @Override
    public void visitCell(ElementCell elem) throws IOException {
        // need the bounds of the cell for the right/centered justified items

        ((TableLevel) getData()).cellRect = elem.getBounds();

        // keep track of any cell background so we can draw it after any prior stuff (eg section) but before this row
        drawCellBackground(elem);

        noop();

        // remember what page this item is on
        if (elem.getLinkedCell() != null) {
            // Only the first page a linked cell is seen on is recorded.
            if (cellMarks.get(elem.getLinkedCell()) == null)
                cellMarks.put(elem.getLinkedCell(), pageNumber);
        }

        // set the new rotation if this cell is rotated
        if (hasTables())
            rotation = (360 - getCell().getProps().getTextDirection().getDegrees()) % 360;
    }

    // gets the rectangle for the current textbox or cell, if any.
    private RectangleInt getCellRect() {
        // A textbox inside a cell takes precedence over the table cell; a new rectangle is built
        // on each call.
        if (currentTextbox != null && currentTextbox.isInCell())
            return new RectangleInt(currentTextbox.getLeft(), currentTextbox.getTop(), currentTextbox.getWidth(), currentTextbox.getHeight());

        if (getTableDepth() == 0)
            return null;

        // Data at this depth may belong to something other than a table level, in which case there
        // is no cell rectangle.
        Object tl = getData();
        if (!(tl instanceof TableLevel))
            return null;
        return ((TableLevel) tl).cellRect;
    }

    /**
     * draw a cells background.  This also sets the table background so any subsequent text will use it.
     *
     * @param elem a cell in a table or a section.
     */
    private void drawCellBackground(ElementCell elem) {

        // if the cell is tied to another cell, then don't draw anything.
        if (elem.getLinkedCell() != null)
            return;

        // if there is a background color, set it.
        ((TableLevel) getData()).background = null;
        // Linked cells return before this reset, so they keep any earlier background. A clear
        // shading leaves the background null.
        if (elem.getProps().getShading().isClear())
            return;

        // we want to draw the background before anything else that comes after the cellStart
        RenderOrder.CellFillPainter cellBackground = new RenderOrder.CellFillPainter(document2.getDocHeader().getColorTable(), getTable(),
                getRowCount(), getCellCount());
        // Queued with no textbox, so the fill lands ahead of the cell's text in drawing order.
        drawQueue.add(null, cellBackground, inHeaderFooter);

        // set the current background so text out in the cell has the proper background.
        ElementChar firstChar = Element.getFirstChar(elem);
        ((TableLevel) getData()).background = elem.getProps().getShading().getRgb(elem.findDocHeader().getColorTable(), firstChar);
    }

    @Override
    public void visitCellEnd(ElementCellEnd elem) throws IOException {
        // flush the last ElementPara
        flushLines(3);
        ((TableLevel) getData()).cellRect = null;
        rotation = 0;
    }

    @Override
    public void visitChar(ElementChar elem) throws IOException {
        // the actual char will not be processed until it is dispatched to the paraFormatter

        // walk back over the buffered characters (nothing is done with them)
        ListIterator<Element> li = lineBuffer.listIterator(lineBuffer.size());
        while (li.hasPrevious()) {
            Element element = li.previous();
            if (!(element instanceof ElementChar))
                continue;

            ElementChar ec = (ElementChar) element;
        }

        // they could have changed to italics etc, so just add to the buffer.
        lineBuffer.add(elem);
        lastChar = elem;
    }

    /**
     * This is a hard line break (unless they are in a table).  But it is a break nonetheless.
     */
    @Override
    public void visitEoln(ElementEoln elem) throws IOException {
        // end of line
        if (elem.getEolType() == 1)
            flushLines(5);
        else
            flushLines(2);

        // it *may* be in a para by itself, in which case the preceding ElementPara is *not* what we
        // need for the lastElemPara -- if we don't get anything else between here and next ElementPara,
        // what we want is this eoln!
        lastElemPara = elem;
        // An end of line becomes the baseline reference until the next paragraph. eolCount is
        // reset only by visitPara.
        eolCount++;
    }

    @Override
    public void visitPara(ElementPara elem, ElementChar nextChar) throws IOException, OutputLimitationException {
        // first ElementPara in the page, if did not find last ElementPara anywhere, set to this one.
        ensureParaStart(prePara);

        // Runs before the flush, so the previous block's border/shading is queued ahead of that
        // block's last buffered line, which keeps the drawing order used for overlap.
        updateBorderPara(elem);

        // the linebuffer MUST be flushed before the new para starts.
        flushLines(3);

        // These must be set after the flush, because the flushed line captures prePara and
        // lastElemPara as they were for the previous paragraph.
        prePara = elem;// for use with next ElementPara, and bullets while printing bullet
        firstPara = elem; // for use with bullets
        lastElemPara = elem;    // for use with figuring the baseline of each line
        eolCount = 0;
        // Paragraph bounds widen the vertical range for column lines; this is the only place the
        // range grows.
        clipMinTop = Math.min(clipMinTop, elem.getBounds().y);
        clipMaxBottom = Math.max(clipMaxBottom, elem.getBounds().getBottom());

        // if a bullet item
        if ((elem.getProps().isBulleted()) && ((elem.getBulletText() != null) && (elem.getListSource() == null)) && !elem.isBulletSuppressed()) {
            // A bullet is drawn only when it is bulleted, has bullet text, has no list source, and
            // is not suppressed.
            addBulletLine(elem, nextChar);
        }
    }

    private void ensureParaStart(ElementPara para) {
        if (firstPara == null)
            firstPara = para;
        if (lastElemPara == null)
            lastElemPara = para;
    }

    /**
     * add a bullet line for the paragraph.
     *
     * @param elem
     * @throws IOException
     */
    private void addBulletLine(ElementPara elem, ElementChar nextChar) throws OutputLimitationException, IOException {
        // it is a numbered item, figure out what it should be.
        bulletSubList = elem.getProps().getSubList();
        ElementChar bulletChar = elem.getProps().getBulletChar();
        bulletChar.leftToRight = !elem.getProps().isRightToLeft();

        // the bullet goes at the para top plus the bullet offset
        int bulletY = elem.getBounds().y + elem.getBulletOffset();
        // check if the first item on the para is a ElementText, and if so, use its position instead.
        for (Iterator iterator = elem.getChildren().iterator(); iterator.hasNext();) {
            // Leading chars, absolute positions and alternate content are skipped. If the first
            // other child is text, its top is used; any other element stops the search and the
            // offset-based Y stays.
            Element elemOn = (Element) iterator.next();
            if ((elemOn instanceof ElementChar) || (elemOn instanceof ElementAbsPosition) || (elemOn instanceof ElementAlternateContent)) {
                continue;
            }

            if (elemOn instanceof ElementText) {
                bulletY = ((ElementText) elemOn).getTop();
                break;
            }
            break;
        }
        ElementText bulletText = new ElementText(elem.getBulletText());
        bulletText.setLeft(elem.getBulletLeft());
        bulletText.setTop(bulletY);
        bulletText.setWidth(writer.measureText(bulletChar, elem.getBulletText()));
        ArrayList<Element> bulletElements = new ArrayList<Element>();
        bulletElements.add(bulletChar);
        bulletElements.add(bulletText);
        // Held in bulletBuffer and queued only after the paragraph's first flush, so it is drawn
        // after the text line.
        bulletBuffer = new RenderOrder.TextLinePainter(bulletElements, rootSection, currentMark, getCellRect(), elem, lastElemPara, bulletChar, 1, rotation);
        bulletSubList = null;
    }

    /**
     * Flush the buffered elements to the output.
     *
     * @param mode the kind of break that ends the buffered line.
     */
    private void flushLines(int mode) throws IOException {
        // The painter receives the live lineBuffer and then the buffer is cleared below.
        if (linePending) {
            // add the lines
            RenderOrder.TextLinePainter poLineBuffer = new RenderOrder.TextLinePainter(lineBuffer, rootSection, currentMark, getCellRect(), prePara, lastElemPara, lastChar, mode, rotation);
            drawQueue.add(currentTextbox, poLineBuffer, inHeaderFooter);
            linePending = false;
        }

        // Cleared even when no line was pending, so elements added without setting linePending
        // (plain links, non-justified tabs) are dropped at the next flush.
        lineBuffer.clear();

        // flush the bullets after lines, so top/bottom is same position as first/last line
        if (bulletBuffer != null)
            flushBullet();
    }

    /**
     * format and write the bullet character.
     *
     * @throws IOException
     */
    private void flushBullet() throws IOException {
        drawQueue.add(currentTextbox, bulletBuffer, inHeaderFooter);

        bulletBuffer = null;
    }

    /**
     * Do the prep so that any borders are drawn properly.  this works by "remembering" the original first
     * para of a block of identical border settings.  when that block ends, they are drawn.
     *
     * @param elem
     */
    private void updateBorderPara(ElementPara elem) throws IOException {
        // we are now on the same para, no change.
        if (elem == lastBorderPara)
            return;

        // if this is a new para
        lastBorderPara = elem;
        // A paragraph starts or continues a block if it has either shading or a border.
        boolean hasBB = (!elem.getProps().getShading().isClear()) || (!elem.getProps().getBorder().isNone());

        // having border/shading starts a segment.  Already in a segment + no border ends it.  In segment
        // + new border ends segment + starts another.

        // if there is any border/shading properties
        if ((borderPara == null) && hasBB) {
            // we have a new para, so set the border para.
            borderPara = elem;
        } else if ((borderPara != null) && !hasBB) {
            // the border para is showing, and the new para has no border
            drawParaBorders();
        }// there is a border para already showing
        else if ((borderPara != null) && hasBB
                && (needsFlush || !elem.sameBorders(borderPara) || !elem.sameMargins(borderPara))) {
            // a flush is pending or the borders/margins differ, so end the block and start another.
            drawParaBorders();
            // The new paragraph opens the next block. Its first-line paragraph (firstPara) is
            // supplied later when the block is drawn.
            borderPara = elem;
        }
        // otherwise we are just keeping the current borderPara
    }

    /**
     * One shared white border used for every column line.
     */
    Border columnBorder = Border.create(1, 4, ColorProperty.WHITE);

    /**
     * Print the lines between columns.
     */
    private void drawColumnLines() {
        // A section that is still pending defines the columns being laid out now, so it wins over
        // rootSection.
        ElementSection section = (pendingSection != null) ? pendingSection : rootSection;
        // Clip values still at their initial extremes mean no paragraph bounds were recorded since
        // the last reset, so there is nothing to span.
        if (!section.getColumns().hasLineBetween() || (section.getColumns().getCount() <= 1) || (clipMinTop == Integer.MAX_VALUE) || (clipMaxBottom == Integer.MIN_VALUE))
            return;
        ColumnProps colProps = section.getColumns();
        // Starts half a gap left of the margin, so each step lands in the middle of the gap after
        // a column. For example, margin 1440, spacing 720 and column width 4320 give 1080 + 5040 =
        // 6120, halfway between 5760 and 6480.
        int xPos = section.getLeftMargin() - (colProps.getSpacing() / 2);
        for (int index = 0; index < colProps.getCount() - 1; index++) {
            ColumnProps.Column column = colProps.getColumn(index);
            xPos += column.getWidth() + colProps.getSpacing();
            RenderOrder.LinePainter lineSegment = new RenderOrder.LinePainter(document2.getDocHeader().getColorTable(), columnBorder,
                    new PointInt(xPos, clipMinTop), new PointInt(xPos, clipMaxBottom));
            drawQueue.add(currentTextbox, lineSegment, inHeaderFooter);
        }
    }

    private ElementField.FieldData fieldData;

    // if true, a sectionBreak has been seen and needs to be added to the page, but *not* added to the
    // current page.
    private boolean breakPending = false;

    // number of section breaks processed, but not acted on.
    private int sectionBreakCount = 0;

    // true until the first worksheet is started.
    private boolean firstWorksheet = true;
    private int imageDpi = 96;                    // dpi to render images at.

    // save the depth of the content control object so we can skip sub-objects as we address the elements we need to change, e.g.,
    // check boxes.
    private int contentControlDepth = 0;

    // save the depth of the form field object so we can skip sub-objects as we address the elements we need to change, e.g.,
    // check boxes.
    private int formFieldDepth = 0;

    private HashMap<ElementCell, Integer> unusedPlaceholder_never_declared_check = null == null ? null : null;

    // last object that was printed.
    private Element lastElement;

    /**
     * Fields entered and not yet ended, including those pushed while accepts() is ignoring
     * content.
     */
    private Stack<ElementField> fieldStack = new Stack<ElementField>();

    // current page number
    public int pageNumber;

    // we draw the header/footer in a different builder, but need to keep the data
    // as if there is just one output.
    private boolean inHeaderFooter;

    // if true we will write fields with no result as form fields.  if false, we will ignore them.
    private boolean writeFieldsAsFields = true;

    /**
     * Start a field.
     *
     * @param field the field to start.
     */
    @Override
    public void visitField(ElementField field) throws IOException, OutputLimitationException {
        // track entering a field
        fieldStack.push(field);

        // Form rendering applies only when fields are written as fields and the writer is drawing.
        // The text flushed first keeps its order relative to the form.
        if (writeFieldsAsFields && writer.isDrawing() && field instanceof IElementForm) {
            flushLines(0);

            IElementForm form = (IElementForm) field;
            field.evaluate(fieldData, lastChar);
            if (addFormField(form)) {
                // While formFieldDepth is above zero, accepts() drops everything up to a field
                // end.
                formFieldDepth++;
                return;
            }
        }

        // if this field should NOT have its result reflected in the current text, skip.
        if (!field.showsResult())
            return;

        // The width is measured before and after evaluation. Only a change in width moves the
        // neighbouring positioned elements.
        int beforeWidth = field.getBounds(lastElemPara).width;
        field.evaluate(fieldData, lastChar);
        // if the size has not changed, there will be no adjust
        int afterWidth = field.getBounds(lastElemPara).width;

        // nothing changed
        if (beforeWidth == afterWidth)
            return;

        // if the parent of this element is not an ElementPara, then just give up
        if (!(field.getParent() instanceof ElementPara))
            return;
        ElementPara parent = (ElementPara) field.getParent();

        // cycle thru until get here and get the last tab.
        int align = parent.getProps().getJustification().getCode();
        // The last tab before the field decides the alignment. Without one, the paragraph's
        // justification code is used.
        ElementTab startTab = null;
        DocIterator di = new DocIterator(parent.getChildren());
        while (di.hasNext()) {
            Element elemOn = di.nextElement();

            // stop at this field
            if (elemOn.getReferenceId() == field.getReferenceId())
                break;

            if (!(elemOn instanceof ElementTab))
                continue;
            startTab = (ElementTab) elemOn;
            align = startTab.getTabDef().getAlignment();
        }
        // get the amount to adjust postitions after/before by
        int adjust = afterWidth - beforeWidth, leftAjust, rightAdjust;
        // Any value not listed falls to the first branch: earlier items stay put and later items
        // move by the full change.
        switch (align) {
            default:// left align
            case 108:
                leftAjust = 0;
                rightAdjust = adjust;
                break;
            case 114:
                leftAjust = adjust;
                rightAdjust = 0;
                break;
            case 99:
                // Integer division splits the change. For example, 7 gives 3 on each side, so one
                // unit is lost; -7 gives -3 and -3.
                leftAjust = adjust / 2;
                rightAdjust = adjust / 2;
                break;
        }

        // cycle thru this para (again unfortunately) and adjust all items

        // mode: 0=haven't hit start tab, 1=not inside a field, 2=inside a field, 3=past the field end
        int mode = (startTab == null) ? 1 : 0;
        // Mode 0 skips up to the start tab. Mode 1 or 2 (before or inside the field) moves
        // positions left by leftAjust; mode 3 (after the field end) moves them right by
        // rightAdjust. The next tab stops the pass.
        DocIterator di1 = new DocIterator(parent.getChildren());
        while (di1.hasNext()) {
            Element elemOn = di1.nextElement();

            // haven't hit the start tab yet
            if (mode == 0) {
                if (elemOn.getReferenceId() == startTab.getReferenceId())
                    mode = 1;
                continue;
            }

            // if we hit the next tab, ignore it and all after (since already set)
            if (elemOn instanceof ElementTab)
                break;

            // entering the field
            if (mode == 1 && elemOn.getReferenceId() == field.getReferenceId()) {
                mode = 2;
                continue;
            }

            // leaving the field
            if (mode == 2 && (elemOn instanceof ElementFieldEnd) && (((ElementFieldEnd) elemOn).getField().getReferenceId() == field.getReferenceId())) {
                mode = 3;
                continue;
            }

            if (!(elemOn instanceof ElementPosition))
                continue;
            ElementPosition position = (ElementPosition) elemOn;

            // up to and inside the field, items shift left
            if ((mode == 1) || (mode == 2))
                position.setLeft(position.getLeft() - leftAjust);
                // after the field, items shift right
            else
                position.setLeft(position.getLeft() + rightAdjust);
        }
    }

    /**
     * End a field.
     *
     * @param elem the element to close (may differ from the active one if one field ends later than another).
     */
    @Override
    public void visitFieldEnd(ElementFieldEnd elem) throws IOException, OutputLimitationException {
        // track leaving a field
        if (fieldStack.size() > 0)
            fieldStack.pop();

        // Only decremented under the same conditions that could have incremented it, and never
        // below zero.
        if (writeFieldsAsFields && writer.isDrawing() && elem.getField() instanceof IElementForm && formFieldDepth > 0)
            formFieldDepth--;
    }

    /**
     * true if there is a field in the stack that does not show its result.
     *
     * @return
     */
    private boolean hasOpenField() {
        // look for any open field
        for (ElementField fieldOn : fieldStack) {
            // Any field anywhere on the stack that hides its result keeps the whole region hidden.
            if (!fieldOn.showsResult())
                return true;
        }

        return false;
    }

    @Override
    public void visitContentControl(ElementContentControl field) throws IOException, OutputLimitationException {
        flushLines(0);

        if (writeFieldsAsFields && writer.isDrawing() && field instanceof IElementForm) {
            field.setCharProps(lastChar);
            // Depth is counted only when the form was drawn, so its placeholder content is
            // skipped.
            if (addFormField((IElementForm) field))
                contentControlDepth++;
        }
    }

    /**
     * End a content control.
     *
     * @param elem the element to close.
     */
    @Override
    public void visitContentControlEnd(ElementContentControlEnd elem) throws IOException, OutputLimitationException {
        if (writeFieldsAsFields && writer.isDrawing() && elem.getControl() instanceof IElementForm && contentControlDepth > 0)
            contentControlDepth--;
    }

    /**
     * Adds a form field to the document and returns true or false if form field loaded ok.
     *
     * @param form
     * @return
     */
    private boolean addFormField(IElementForm form) throws IOException, OutputLimitationException {
        // A null extent returns false, so the caller neither counts a depth nor skips content, and
        // the field's normal content is rendered instead.
        RectangleInt extent = form.getExtent(lastElemPara);

        // if we have extent empty, then form not loaded properly and have to use place holder
        if (extent == null)
            return false;

        if (form instanceof ElementContentControlPlainText) {
            ElementContentControlPlainText textCtrl = (ElementContentControlPlainText) form;
            ElementPara para = null;
            ElementChar chrProps = null;
            ElementParaProps paraProps = null;
            String text = ((IElementFormText) form).getText();
            if (textCtrl.getChildren().size() > 0) {
                Element element = textCtrl.getChildren().getFirst();
                if (element instanceof ElementPara)
                    para = (ElementPara) element;
                else if ((textCtrl.getParent() instanceof ElementPara))
                    para = (ElementPara) textCtrl.getParent();
                // the para we want does not exist
                if (para != null) {
                    paraProps = para.getProps();
                    if ((para.getChildren().size() > 0) && (para.getChildren().getFirst() instanceof ElementChar))
                        chrProps = (ElementChar) para.getChildren().getFirst();
                    // The text comes from the first child if it is an ElementText, otherwise from
                    // the whole paragraph. Without a paragraph, the control's own getText() is
                    // used.
                    if (element instanceof ElementText)
                        text = ((ElementText) element).getText();
                    else
                        text = para.getText();
                }
            }
            writer.drawText(extent, paraProps, chrProps, form.getFieldName(), text, textCtrl.isMultiLine(), form.getFieldFormat());
        } else if (form instanceof IElementFormText)
            writer.drawText(extent, null, null, form.getFieldName(), ((IElementFormText) form).getText(), false, form.getFieldFormat());
        else if (form instanceof IElementFormDropDown)
            writer.drawField(extent, form.getFieldName(), ((IElementFormDropDown) form).getItems(), ((IElementFormDropDown) form).getSelectedItem(), form.getFieldFormat(), form.getFieldType());
        else if (form instanceof IElementFormCheckBox)
            writer.drawCheckBox(extent, (IElementFormCheckBox) form);
        return true;
    }

    /**
     * Adds a display element to the current line.
     *
     * @param elem the display to add.
     */
    @Override
    public void visitDisplay(ElementDisplay elem) throws IOException {
        // Hidden runs add nothing and leave linePending and pageStart unchanged.
        boolean isHidden = lastChar.isHidden();

        if (!isHidden) {
            addCharToLine();
            // Adjacent displays are merged into one line only if they touch within 2 units. For
            // example, left 100, width 50 and a next left of 153 leave a gap of 3, so the earlier
            // line is flushed first.
            if (!lineBuffer.isEmpty() && lineBuffer.get(lineBuffer.size() - 1) instanceof ElementDisplay) {
                ElementDisplay display = (ElementDisplay) lineBuffer.get(lineBuffer.size() - 1);
                // firstPara is dereferenced here, so a display must follow at least one paragraph.
                if (!firstPara.getProps().isRightToLeft()) {
                    // allow some error..
                    if (Math.abs((display.getLeft() + display.getWidth()) - elem.getLeft()) > 2)
                        flushLines(0);
                } else {
                    // in rtl mode, will end backwards.
                    Assertions.trap();
                    if ((Math.abs((elem.getLeft() + elem.getWidth()) - display.getLeft()) > 2) &&
                            (Math.abs((display.getLeft() + display.getWidth()) - elem.getLeft()) > 2))
                        flushLines(0);
                }
            }
            lineBuffer.add(elem);
            linePending = true;
            pageStart = false;
        }
    }

    /**
     * If a link start, we need to store it for any charStart/End after it until end of link.
     *
     * @param elem
     */
    @Override
    public void visitLink(ElementLink elem) throws IOException {
        // add it to the line buffer and remember it so later elements know they are inside this link.
        lineBuffer.add(elem);

        // Picture painters capture openLink, so a picture between a link and its end is linked.
        openLink = elem;
    }

    /**
     * If a link end, close it.
     *
     * @param elem
     */
    @Override
    public void visitLinkEnd(ElementLinkEnd elem)
            throws IOException, OutputLimitationException {
        lineBuffer.add(elem);
        openLink = null;
    }

    @Override
    public void visitMark(ElementMark elem) throws IOException {
        // Flushed before currentMark changes, because each line painter captures the mark that is
        // current when it is built.
        if (linePending)
            flushLines(6);

        // if this another start or zero length mark, finish the other mark.
        if ((currentMark != null) && (markLeft != -1))
            writeMark(currentMark);

        // we have a new mark
        currentMark = elem;
        // -1 means no origin yet. setMarkOrigin takes the first position, and a mark still at -1
        // is zero-length.
        markTop = -1;
        markLeft = -1;
    }

    public void setMarkOrigin(int left, int top) {
        // we never want to go above the top of the document
        left = Math.max(left, 0);
        top = Math.max(top, 0);

        // first set
        if (markLeft == -1) {
            // Coordinates are clamped to 0, then the minimum is kept across calls. For example,
            // (300, 500) then (200, 700) gives left 200, top 500.
            markLeft = left;
            markTop = top;
        }
        // already set, compare
        else {
            markLeft = Math.min(markLeft, left);
            markTop = Math.min(markTop, top);
        }
    }

    @Override
    public void visitMarkEnd(ElementMarkEnd elem) throws IOException {
        if (linePending)
            flushLines(3);

        // if we are closing the current use -- if 0 length mark, then the start is set to -1, so
        // just compare the MARK_END to the MARK_START -- if equal, close mark.
        if ((currentMark != null) && ((markLeft != -1) || currentMark.getName().equals(elem.getMark().getName()))) {
            // Written if it got an origin, or if it is zero-length but the end names the same
            // mark. Otherwise the mark is dropped without drawing.
            writeMark(currentMark);
            currentMark = null;
        }
        // this is closing a mark that wasn't openned.
        else {
            currentMark = null;
        }
    }

    /**
     * write the mark on the page.
     *
     * @param elem
     * @throws IOException
     */
    private void writeMark(ElementMark elem) throws IOException {
        // An empty or null title gives an empty array; a title is trimmed.
        String[] arr;
        if ((elem.getTitle() != null) && (elem.getTitle().length() > 0)) {
            arr = new String[1];
            arr[0] = elem.getTitle().trim();
        } else
            arr = new String[0];
        writer.drawMark(elem, markLeft, markTop, 0, arr);
    }

    @Override
    public void visitPict(ElementPict elem)
            throws IOException {
        // Flushed first so the text before the picture is queued ahead of it.
        flushLines(2);

        // update the location of the upper left corner of the current mark if we have one
        if (currentMark != null)
            setMarkOrigin(elem.getLeft(), elem.getTop());

        RectangleInt crop;
        // Cropping to the cell padding area applies only to non-SVG, non-absolute pictures inside
        // a table, and only when layers are not rendered separately.
        if (hasTables() && (!elem.svg().getValue()) && (!elem.isAbsolute()) && !document2.getDocHeader().isSeparateLayers()) {
            crop = getTable().getCellArea(getRowCount(), getCellCount(), ElementTable.RECT_AREA.PADDING);
        } else {
            crop = null;
        }
        // Queued under the picture itself rather than the current textbox.
        drawQueue.add(elem, new RenderOrder.PicturePainter(elem, openLink, crop), inHeaderFooter);
        pageStart = false;
    }

    /**
     * A section/page break, or one of the other related elements.
     *
     * @param elem the break (or other) that is being added to the list.
     */
    @Override
    public void visitBreak(ElementBreak elem)
            throws IOException, OutputLimitationException, TinyException, TemplateParseException {
        if (linePending) {
            // set to true if we should apply the end of the para spacing logic
            boolean endOfPara = !elem.hasBreakAfter();
            // A break with nothing after it ends the paragraph. Otherwise the neighbours decide: a
            // following paragraph, an orientation break, the previous paragraph having no break
            // after it, or a section break at the end of a cell's paragraphs.
            if (!endOfPara) {
                // a para follows -> always add the space at the end of the para
                if (elem.getNext() instanceof ElementPara)
                    endOfPara = true;

                else if (elem.isOrientationBreak()) {
                    Assertions.trap();
                    endOfPara = true;
                } else if (elem.getPrev() instanceof ElementPara)
                    endOfPara = ((ElementPara) elem.getPrev()).getBreakAfter() == null;
                    // a section break in a cell: use whether the cell ends with a para
                else if (elem.getBreakType() == 3 && (elem.getParent() instanceof ElementCell)) {
                    ElementCell cell = (ElementCell) elem.getParent();
                    endOfPara = cell.getContents().endsWithPara(true);

                    Assertions.trap(endOfPara);
                    Assertions.trap(!endOfPara);
                }
            }

            int mode = endOfPara ? 3 : 2;
            RenderOrder.TextLinePainter poLineBuffer = new RenderOrder.TextLinePainter(lineBuffer, rootSection,
                    currentMark, getCellRect(), firstPara, lastElemPara, lastChar, mode, rotation);
            drawQueue.add(currentTextbox, poLineBuffer, inHeaderFooter);
            lineBuffer.clear();
            linePending = false;

            // make sure this flushes the bullet everything else.
            if (bulletBuffer != null) {
                flushBullet();
                bulletBuffer = null;
            }
        }

        // Page and column breaks are only marked pending here; the actual new page is made later
        // by accepts() or prepare().
        switch (elem.getBreakType()) {
            case 1:
            case 2:
                breakIfNeeded(false);
                break;

            // not a break yet, but remember we are on the next column.
            case 5:
            case 6:
                sectionBreakCount++;

                // Column breaks are counted until they fill the section's columns. With 2 columns,
                // the first break only moves to column 2 and the second makes the page break
                // pending.
                if (sectionBreakCount >= (pendingSection != null ? pendingSection : rootSection).getColumns().getCount())
                    breakIfNeeded(false);
                break;

            default:
                // do nothing
        }
    }

    /**
     * Resets the column count because the new page starts at its first column.
     */
    private void breakPages(int numPgBreaks)
            throws IOException, OutputLimitationException, TinyException, TemplateParseException {
        // only the last break shows the header/footer
        for (int pageBreak = 0; pageBreak < numPgBreaks; pageBreak++) {
            breakSection(true, pageBreak == (numPgBreaks - 1), false);
        }
        sectionBreakCount = 0;
    }

    private void breakIfNeeded(boolean breakNow)
            throws IOException, OutputLimitationException, TinyException, TemplateParseException {
        if (breakNow)
            breakSection(false, true, false);
        else
            breakPending = true;
        sectionBreakCount = 0;
    }

    @Override
    public void visitWorksheet(ElementWorksheet elem)
            throws IOException, OutputLimitationException, TinyException, TemplateParseException {
        // The first worksheet starts on the current page; every later one defers a page break,
        // and breakSection writes its headers when that break is taken.
        if (!firstWorksheet)
            breakIfNeeded(false);
        // The worksheet becomes both the active and pending section, so the next breakSection
        // keeps it and draws its page box.
        pendingSection = elem;
        rootSection = elem;
        if (firstWorksheet)
            writeHeaderFooter();
        firstWorksheet = false;
        clipMinTop = Integer.MAX_VALUE;
        clipMaxBottom = Integer.MIN_VALUE;
    }

    @Override
    public void visitTab(ElementTab elem) throws IOException {
        // If there is a ElementBreak after this one, then this is handling sections inside columns
        // so it has to go on current line.

        int mode = 3;
        // Any break later among the following siblings means the tab belongs to the current line.
        for (Element elemOn = elem.getNext(); elemOn != null; elemOn = elemOn.getNext()) {
            if (elemOn instanceof ElementBreak) {
                mode = 0;
                break;
            }
        }
        flushLines(mode);

        // The tab stays in the buffer but only sets linePending if it needs justifying. Otherwise
        // it is discarded at the next flush unless other content marks the line pending.
        lineBuffer.add(elem);
        lastTab = elem;

        // if there is need to justify it, request to flush lines later.
        if (elem.getTabDef().needsJustify())
            linePending = true;
    }

    /**
     * Writes the pdf element.
     */
    @Override
    public void visitPdf(ElementPdf elem)
            throws IOException, OutputLimitationException {
        // The last argument tells the writer whether a new page is needed: true if a break is
        // pending or the page already has content.
        writer.drawPdf(elem, rootSection, breakPending || !pageStart);
        pageStart = false;
        if (elem.isBreakFollowing())
            breakPending = true;
    }

    /**
     * Draws the separator line of a footnote.
     */
    @Override
    public void visitFootnote(ElementFootnote elem)
            throws IOException, OutputLimitationException {
        // do nothing
        if (elem.getFootnoteType() != null && elem.getFootnoteType().intValue() == 3)
            return;
        if (elem.getChildren().size() == 0 || !(elem.getChildren().getFirst() instanceof ElementPara))
            return;

        ElementPara para = (ElementPara) elem.getChildren().getFirst();
        RectangleInt rect = para.getBounds();
        Border footnoteLine = Border.create(1, 4, ColorProperty.WHITE);
        // The separator sits at the vertical middle of the first paragraph. For example, y 1000
        // and height 241 give 1120.
        int lineY = rect.y + rect.height / 2;

        if (elem.getFootnoteType() != null)
            switch (elem.getFootnoteType()) {
                // Type 2 spans the full paragraph width; type 4 spans one third of it. Type 3,
                // returned above, and other types draw nothing.
                case 2:
                    RenderOrder.LinePainter contLineSegment = new RenderOrder.LinePainter(document2.getDocHeader().getColorTable(), footnoteLine,
                            new PointInt(rect.x, lineY), new PointInt(rect.x + rect.width, lineY));
                    drawQueue.add(currentTextbox, contLineSegment, inHeaderFooter);
                    break;

                case 4:
                    RenderOrder.LinePainter lineSegment = new RenderOrder.LinePainter(document2.getDocHeader().getColorTable(), footnoteLine,
                            new PointInt(rect.x, lineY), new PointInt(rect.x + rect.width / 3, lineY));
                    drawQueue.add(currentTextbox, lineSegment, inHeaderFooter);
                    break;

                default:
                    break;
            }
    }

    @Override
    public void visitTextbox(ElementTextbox textbox) throws IOException {
        // The textbox gets its own flow state; visitTextboxEnd pops it.
        pushTableStack();
        currentTextbox = textbox;

        // set the new rotation if this textbox is rotated
        if (textbox.getRotationMode() > 0)
            rotation = (360 - textbox.getRotationAngle()) % 360;

        // if there is a border, draw it.
        if (textbox.getBorder() != null && !textbox.getBorder().isNone()) {
            // The border is queued before the fill, and both are queued before the textbox's text.
            RenderOrder.TextboxBorderPainter poTextbox = new RenderOrder.TextboxBorderPainter(document2.getDocHeader().getColorTable(), textbox);
            drawQueue.add(currentTextbox, poTextbox, inHeaderFooter);
        }

        // if there is a fill color, use that.
        if (textbox.getFill() != null && !textbox.getFill().isNone()) {
            RenderOrder.TextboxFillPainter poTextbox = new RenderOrder.TextboxFillPainter(document2.getDocHeader().getColorTable(), textbox);
            drawQueue.add(currentTextbox, poTextbox, inHeaderFooter);
        }

    }

    @Override
    public void visitTextboxEnd(ElementTextboxEnd textboxend) throws IOException {
        // before we restore the values, we have to dump all lines buffered.
        flushLines(3);
        // Lines are flushed before the pop, because the painter captures the textbox's own
        // paragraph state and currentTextbox.
        popTableStack();
        currentTextbox = null;
        rotation = 0;
    }

    @Override
    public void prepare() throws IOException, OutputLimitationException, TinyException, TemplateParseException {
        // The order is border block, then column lines, then remaining text. Everything is queued
        // before the single flushDrawQueue.
        if (borderPara != null)
            drawParaBorders();
        drawColumnLines();

        // A pdf as the last element drops a pending break, so no trailing empty page is made after
        // it.
        flushLines(3);
        flushDrawQueue();

        // if the last element was a pdf, then drop the pending break
        if (lastElement instanceof ElementPdf)
            breakPending = false;
        // if there is a break waiting, do it.
        if (breakPending) {
            breakPending = false;
            breakSection(false, true, false);
        }
        // Ends the page only if pageStart is still true, then starts the next writer page.
        finishPage();
        writer.beginPage();
    }

    protected void finishPage() throws IOException, OutputLimitationException {
        if (pageStart)
            writer.endPage();
    }

    /**
     * Called when we need to start a new page.
     *
     * @param forceSectionStart true if a new section must be pushed down onto the next page, false if a new one can be added ot this page.
     * @param showHeader        true if the header/footer should be printed on the next page.
     */
    public void breakSection(boolean forceSectionStart, boolean showHeader, boolean insertedPdf)
            throws IOException, OutputLimitationException, TinyException, TemplateParseException {
        // Borders and column lines must be queued before the queue is drawn, so everything lands
        // on the page being closed.
        if (linePending)
            flushLines(3);
        drawParaBorders();
        drawColumnLines();
        // Level 0 is skipped; only table levels from 1 up that already have TableLevel data are
        // drawn again on the closing page.
        // if any tables currently going, write them out.
        for (int level = 1; level < getTableDepth(); level++)
            if (getDataAt(level) != null)
                drawTable(getTableAt(level));
        flushDrawQueue();
        clipMinTop = Integer.MAX_VALUE;
        clipMaxBottom = Integer.MIN_VALUE;
        borderPara = null;

        finishPage();

        // we are now switching to the next section
        if (pendingSection != null) {
            // A pending section takes effect at the first page break after it was seen.
            rootSection = pendingSection;
            pendingSection = null;

            RgbColor background;
            // Format 10 takes the section's own page background. Any other format uses the
            // document-wide one, and either may be null.
            if (document2.getDocHeader().getDocFormat() == 10)
                background = ((rootSection.pageBackground != null) && (rootSection.pageBackground.getColor() != null))
                        ? rootSection.pageBackground.getRgb(document2.getDocHeader().getColorTable()) : null;
            else
                background =  ((document2.getDocHeader().getPageBackground() == null) ? null : document2.getDocHeader().getPageBackground().getRgb(document2.getDocHeader().getColorTable()));
            // Margins and border are looked up for pageNumber + 1 because the counter is
            // incremented only below.
            writer.drawBox(rootSection.getPageWidth().getValue(), rootSection.getPageHeight().getValue(), rootSection.getMargins(pageNumber + 1), rootSection.getPageBorder(pageNumber + 1), rootSection.getBorderOffset(), rootSection.getBorderMode(), background);
        }
        writer.finishOutput();

        pageNumber++;

        fieldData.nextPage(forceSectionStart);
        // this can be a different page size, so get the new one.
        pageHeight = writer.getPageHeight();

        // If no header is shown, and this is not an inserted pdf, the field data still moves to
        // the new page.
        if (showHeader) {
            startPage();
            writeHeaderFooter();
        }
        else if (!insertedPdf)
            fieldData.updatePage();
        // Always set, so the next content starts a fresh page.
        pageStart = true;
    }

    /**
     * draw all the queued up items (borders, etc).
     */
    private void flushDrawQueue() throws IOException, OutputLimitationException {
        Iterator it = drawQueue.iterator();
        while (it.hasNext()) {
            RenderOrder po = (RenderOrder) it.next();
            // Only painters of the listed types are drawn; any other type throws, and then the
            // queue is not cleared. ShapePainter matches the exact class only, not subclasses.
            if (po.getContent() instanceof RenderOrder.TextLinePainter)
                ((RenderOrder.TextLinePainter) po.getContent()).draw(writer);
            else if (po.getContent() instanceof RenderOrder.PicturePainter)
                ((RenderOrder.PicturePainter) po.getContent()).draw(writer, pageHeight, imageDpi);
            else if (po.getContent().getClass() == RenderOrder.ShapePainter.class)
                ((RenderOrder.ShapePainter) po.getContent()).draw(writer, pageHeight);
            else if (po.getContent() instanceof RenderOrder.ParaBorderPainter)
                ((RenderOrder.ParaBorderPainter) po.getContent()).draw(writer, pageHeight);
            else if (po.getContent() instanceof RenderOrder.ParaShadingPainter)
                ((RenderOrder.ParaShadingPainter) po.getContent()).draw(writer, pageHeight);
            else if (po.getContent() instanceof RenderOrder.CellFillPainter)
                ((RenderOrder.CellFillPainter) po.getContent()).draw(writer, pageHeight);
            else if (po.getContent() instanceof RenderOrder.TablePainter)
                ((RenderOrder.TablePainter) po.getContent()).draw(writer, pageHeight);
            else if (po.getContent() instanceof RenderOrder.LinePainter)
                ((RenderOrder.LinePainter) po.getContent()).draw(writer, pageHeight);
            else if (po.getContent() instanceof RenderOrder.TextboxBorderPainter)
                ((RenderOrder.TextboxBorderPainter) po.getContent()).draw(writer, pageHeight);
            else if (po.getContent() instanceof RenderOrder.TextboxFillPainter)
                ((RenderOrder.TextboxFillPainter) po.getContent()).draw(writer, pageHeight);
            else
                throw new IllegalArgumentException("unsupported class " + po.getClass().getName());
        }
        // Cleared only after every entry has drawn.
        drawQueue.clear();
    }

    /**
     * Draw the borders of the current page.
     */
    protected void startPage() {
        // write the border (if any) around the page for drawings
        RenderOrder.drawPageBorders(document2.getDocHeader().getColorTable(), writer, pageHeight, rootSection, fieldData);
    }

    /**
     * Add appropriate whitespace for form element.
     *
     * @param elem the content control to make room for.
     */
    private void addPlaceholderSpaces(ElementContentControl elem) {
        // pull out the first run we see
        ElementText elemText = null;
        DocIterator di = new DocIterator(elem.getChildren());

        while (di.hasNext()) {
            Element next = di.nextElement();
            if (next instanceof ElementText) {
                elemText = (ElementText) next;
                break;
            }
        }
        Assertions.trap(elemText == null);

        RectangleInt extent = elem.getExtent(lastElemPara);

        // fill the width with non-breaking spaces
        StringBuilder sb = new StringBuilder();
        int spaceWidthTwips = 49;
        for (int i = 0; i < (extent.getWidth() / spaceWidthTwips); i++)
            sb.append("\u00a0");

        ElementText newText = elemText.split(1, 0);
        newText.setText(sb.toString());
        // set the width
        newText.setWidth(extent.getWidth());
        lineBuffer.add(0, newText);

        // if it has a cross reference, it must point to the field now.
        newText.setCrossReference(elem.getFieldName());

        pageStart = false;
        linePending = true;
    }

    /**
     * Visits a shape element.
     *
     * @param elem a shape element to visit.
     */
    @Override
    public void visitShape(ElementShape elem)
            throws IOException, OutputLimitationException, TinyException {
        // Shapes are queued under the shape itself, not the textbox. Shape ends and groups add
        // nothing.
        RenderOrder.ShapePainter shape = new RenderOrder.ShapePainter(elem, document2.getDocHeader().getColorTable());
        drawQueue.add(elem, shape, inHeaderFooter);
    }

    /**
     * Indicates the end of the current shape element.
     *
     * @param elem current shape element being written.
     */
    @Override
    public void visitShapeEnd(ElementShapeEnd elem)
            throws IOException, OutputLimitationException, TinyException {
        // ignore this
    }

    /**
     * Visits a group shape element.
     *
     * @param elem a group shape element to visit.
     */
    @Override
    public void visitGroupShape(ElementGroupShape elem)
            throws IOException, OutputLimitationException, TinyException {
        // ignore this
    }

    /**
     * Indicates the end of the current group shape element.
     *
     * @param elem current group shape element being written.
     */
    @Override
    public void visitGroupShapeEnd(ElementGroupShapeEnd elem)
            throws IOException, OutputLimitationException, TinyException {
        // ignore this
    }

}
