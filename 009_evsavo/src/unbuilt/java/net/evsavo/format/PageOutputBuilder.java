/*
 * Renders a document as fixed pages by deferring drawing instead of painting each element as it is
 * visited. Visit methods gather characters, displays, tabs and links into pendingElements and wrap
 * them in DrawCommand objects. Those commands, together with painters for pictures, shapes,
 * paragraph frames, cell shading, table and textbox borders and footnote separators, go into a
 * BlockList queue. endPage paints that queue through the PageRenderer in flushDrawOps, clears it,
 * advances page numbering and switches to any pending section before drawing the next page's
 * borders and headers. Textboxes and header runs save and restore the iteration state on a stack
 * so nested content starts fresh. Requested page breaks are held in pdfPending and taken by
 * acceptElement when the next non-PDF element arrives, or by endDocument.
 */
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
import net.evsavo.document.element.word.ElementAlternateContent;
import net.evsavo.document.element.word.ElementFootnote;
import net.evsavo.document.element.word.ElementTextbox;
import net.evsavo.document.element.word.ElementTextboxEnd;
import net.evsavo.env.Diagnostics;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.env.xml.TinyException;
import net.evsavo.util.AssertException;
import net.evsavo.xmlreport.ProcessReportAPI;
import net.evsavo.xmlreport.EvsavoReports;

import org.apache.log4j.Logger;

/**
 * <p>
 * This class is a superclass for the builders that create output formats
 * that are broken into discrete pages which are drawn and do not reflow, such
 * as a PDF. All the positions have been calculated when the template was rendered.
 * </p>
 * <p>
 * Instead of drawing each element as it is visited, elements are accumulated
 * and turned into DrawOrder objects that are queued in a BlockList. The queue
 * is painted when a page ends.
 * </p>
 * @see BlockList
 * @see DrawOrder
 */
public abstract class PageOutputBuilder extends OutputBuilder {

    private static Logger logger2 = Logger.getLogger(PageOutputBuilder.class);

    /**
     * Receives every paint call. The constructor attaches it to this builder, and flushDrawOps,
     * the form-field writers, marks, PDFs and page ends all draw through it.
     */
    protected PageRenderer pageRenderer;

    /**
     * Source document. Its header supplies the theme passed to every painter, the first section
     * and the page background colour.
     */
    private Document document;

    /// <summary>
    /// Pending draw operations; painted and cleared when a page ends.
    /// </summary>
    private BlockList drawQueue = new BlockList();

    /// <summary>
    /// A list of elements that will be painted as a block unit
    /// </summary>

    private ArrayList<Element> pendingElements = new ArrayList<Element>();

    /**
     * Set when pendingElements holds something that must be drawn, namely a display or an aligned
     * tab. flushPendingElements queues a DrawCommand only while this is true; otherwise it just
     * discards the list.
     */
    boolean hasPendingDraw;

    boolean pendingFlag;

    /// <summary>
    /// Char element containing most recent style information
    /// </summary>
    private ElementChar lastChar;

    /// <summary>
    /// True while nothing has been drawn on the current page.
    /// </summary>
    public boolean atPageStart = true;

    /**
     * Reset to zero by resetState, and saved and restored with the rest of the iteration state by
     * State.
     */
    private int paraIndex = 0;

    private int elementIndex = 0;

    /// <summary>
    /// The last line element.
    /// </summary>
    private ElementLine lastLine = null;

    /// <summary>
    /// The number of line ends seen in the current paragraph.
    /// </summary>
    private int lineCharCount = 0;

    /// <summary>
    /// The nearest enclosing ElementTextbox, or null if we aren't
    /// in one.
    /// </summary>
    private ElementTextbox currentTextbox;

    /// <summary>
    /// The start of the current paragraph grouping of elements, so that
    /// we can get things like paragraph styles correct
    /// </summary>

    private ElementPara startPara;

    /// <summary>
    /// The paragraph last checked for frame borders.
    /// </summary>
    private ElementPara prevPara;

    /// <summary>
    /// The most recently-seen paragraph.
    /// </summary>
    public ElementPara activePara;

    /// <summary>
    /// Set to true when content is seen; a frame of paragraph borders is
    /// ended when this is set.
    /// </summary>
    private boolean hasBlockContent;

    /**
     * Section whose borders, headers and page geometry apply to the current page. It is replaced
     * by pendingSection only when a page ends, except in visitWorksheet, which switches it at
     * once.
     */
    private ElementSection section;

    /**
     * Section seen by visitSection but not yet in force. endPage moves it into section and fills
     * the new page's background. While it is set, visitBreak reads its column count instead of the
     * current section's.
     */
    private ElementSection pendingSection;

    /// <summary>
    /// The last tab seen.
    /// </summary>

    private ElementTab lastTab = null;

    /// <summary>
    /// A paragraph label draw command, queued at the next flush.
    /// </summary>
    private DrawOrder.DrawCommand pendingOp;

    /// <summary>
    /// The current marked area; null when we
    /// exit a marked area.
    /// </summary>
    private ElementMark currentMark;

    /// <summary>
    /// Left (X) coordinate of the current marked area, -1 if the mark is not yet initialized
    /// </summary>
    private int markLeft;

    /// <summary>
    /// Top (Y) coordinate of the current marked area, -1 if the mark is not yet initialized
    /// </summary>
    private int markTop;

    /**
     * Set from the paragraph properties while addParaLabel builds a label and cleared again at its
     * end; it is also saved and restored with the iteration state.
     */
    private ParaSubList paraSubList = null;

    /// <summary>
    /// Paragraph used for frame purposes. Null if we are not in a framed
    /// series.
    /// </summary>
    private ElementPara framePara = null;

    /**
     * Link open between visitLink and visitLinkEnd. Each PictPainter built in that span receives
     * it.
     */
    ElementLink currentLink = null;

    /// <summary>
    /// Height of the page being processed, in twips, updated to the most-recent page height.
    /// </summary>
    private int pageHeight = 15840;

    /// <summary>
    /// Rotation to apply to the current DrawOrder; set in a cell or textbox
    /// that has rotated text.
    /// </summary>
    private float rotation = 0.0f;

    /// <summary>
    /// Number of section breaks seen since the last page break.
    /// </summary>
    private int breakCount = 0;

    /**
     * Page and section numbering. It selects header indexes, supplies values to field updates, and
     * is advanced by endPage.
     */
    private ElementField.FieldData fieldData;

    /**
     * True while a page break is requested but not yet taken. acceptElement takes the break when a
     * non-PDF element follows, and endDocument takes any break still left. visitPdf sets this
     * after every PDF element.
     */
    private boolean pdfPending = false;

    /**
     * True until the first worksheet is visited. The first sheet writes its headers at once, and
     * every later sheet requests a page break instead.
     */
    private boolean firstSheet = true;

    /**
     * Resolution handed to writeSectionBackground. It is 96 unless the "default.image.dpi"
     * property overrides it.
     */
    private int imageDpi = 96;

    /// <summary>
    /// True while the page headers and footers are being processed.
    /// </summary>
    private boolean inHeader;

    /**
     * Reads the two properties, resets the iteration state and creates fieldData before the
     * renderer is attached. This order matters because drawPageBorders and writePageHeaders at the
     * end read section, fieldData and the renderer to produce the first page.
     */
    public PageOutputBuilder(Document doc2, ProcessReportAPI outputApi, PageRenderer pageRenderer2)
        throws IOException, OutputLimitationException, TinyException
    {
        // Integer.parseInt throws NumberFormatException for a value that is not a plain integer,
        // so a malformed property stops construction.
        String dpi = EvsavoReports.getProperty("default.image.dpi");
        if (dpi != null && dpi.length() > 0)
            imageDpi = Integer.parseInt(dpi);

        // If true (default), fields in the template are embedded as fields, else they are converted to text.
        String value = EvsavoReports.getProperty("report.write-fields-as-fields");
        if (value != null && value.length() > 0)
            writeFieldsAsFields = !value.toLowerCase().trim().equals("false");

        cellMarks = new HashMap<ElementCell, Integer>();
        document = doc2;
        // The first section stays current until a later section change takes effect at a page end.
        section = doc2.getHeader().getFirstSection();
        currentMark = null;
        resetState();
        initEmpty();
        // Built from the document header. writePageHeaders, called below, reads page numbers from
        // it, so it must exist before that call.
        fieldData = new ElementField.FieldData(document.getHeader());

        hasPendingDraw = false;
        this.pendingFlag = false;
        pageRenderer = pageRenderer2;
        // Attached before getPageIndex and any drawing, so the renderer is bound to this builder
        // when the first page is produced.
        this.pageRenderer.attachOutput(this);
        pageHeight = this.pageRenderer.getPageIndex();
        this.drawPageBorders();
        // A suppressed header skips only the headers; the page borders above are still drawn.
        if (!doc2.getHeader().isHeaderSuppressed())
            this.writePageHeaders();
    }

    private void initEmpty()
    {
    }

    /// Page output never reflows.
    @Override
    protected boolean isLayoutFixed()
    {
        return true;
    }

    /**
     * Maintains hasBlockContent, which updateFramePara reads to decide whether a run of framed
     * paragraphs must close. The first group of type codes leaves the flag unchanged. The second
     * group sets it only when the block is not empty. Every other type sets it.
     */
    @Override
    public void enterElement(Element el) throws IOException, OutputLimitationException, TinyException
    {
        super.enterElement(el);

        switch (el.getType())
        {
        // These do not by themselves render content:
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
        // These are block-level and count as content only when not empty:
        case 7:
        case 32:
        case 38:
        case 59:
            // The element is cast to ElementBlock, so these type codes must belong to ElementBlock
            // subclasses; any other class throws ClassCastException here.
            if (!((ElementBlock)el).isEmpty())
                hasBlockContent = true;
            break;
        // Anything else is assumed to render some output:
        default:
            hasBlockContent = true;
            break;
        }
    }

    /**
     * Leaving an element of type 6 clears hasBlockContent, so content from that element does not
     * carry into the next frame check. lastElement records the exit so endDocument can tell
     * whether the document ended on a PDF element.
     */
    @Override
    public void exitElement(Element el)
    {
        super.exitElement(el);

        switch( el.getType() )
        {
            case 6: hasBlockContent = false; break;
            default: break;
        }
        lastElement = el;
    }

    /// <summary>
    /// Add a border for the given table.
    /// </summary>
    /// <param name="endTbl">Table object that we're trying to add borders to.</param>
    protected void addTableBorder(ElementTable endTbl)
    {
        // A table with no rows gets no border painter. Otherwise the painter joins the current
        // textbox's group and is painted at the next flushDrawOps.
        if (endTbl.getNumRows() == 0)
            return;
        DrawOrder.TableBorderPainter tbp = new DrawOrder.TableBorderPainter(document.getHeader().getTheme(), endTbl);
        drawQueue.add(currentTextbox, tbp, inHeader);
    }

    /// <summary>
    /// Draw the current frame paragraph's borders and end the frame.
    /// </summary>
    protected void flushFrameBorders() throws IOException
    {
        // Both paragraphs are needed because each painter spans from framePara, the first
        // paragraph of the frame, to startPara. When startPara is still null, the frame stays open
        // and framePara is kept.
        if (framePara != null && startPara != null)
        {
            // Borders use the box painter; shading is handled by the top-border painter in the
            // next check. A paragraph with both gets both painters.
            if (!framePara.getParaProps().getBorders().isNone())
            {
                DrawOrder.ParaBoxBorderPainter pbp = new DrawOrder.ParaBoxBorderPainter(document.getHeader().getTheme(), framePara, startPara);
                drawQueue.add(currentTextbox, pbp, inHeader);
            }
            if (!framePara.getParaProps().getShading().isNone())
            {
                DrawOrder.ParaTopBorderPainter ptp = new DrawOrder.ParaTopBorderPainter(document.getHeader().getTheme(), framePara, startPara);
                drawQueue.add(currentTextbox, ptp, inHeader);
            }
            framePara = null;
        }
    }

    @Override
    protected void pushTablePositions()
    {
        // Runs the superclass bookkeeping first, then saves this class's iteration state and
        // resets it so nested content begins with no paragraph, line, tab or frame.
        super.pushTablePositions();
        stateStack.add(new State());
        resetState();
    }

    @Override
    protected void popTablePositions()
    {
        super.popTablePositions();
        // Restores the state saved by the matching push. LinkedList.removeLast throws
        // NoSuchElementException if no push preceded it, so each call must pair with a
        // pushTablePositions.
        stateStack.removeLast().restore();
    }

    /**
     * LIFO store for State snapshots, used by writePageHeaders, visitTextbox and visitTextboxEnd
     * through push and pop.
     */
    private LinkedList<State> stateStack = new LinkedList<State>();

    /// <summary>
    /// Iteration state saved by pushTablePositions and restored by
    /// popTablePositions.
    /// </summary>
    private class State
    {
        private ElementChar lastChar;

        private boolean pristine;

        private int paraIndex;

        private int elementIndex;

        private ElementPara startPara;

        private ElementPara activePara;

        private ElementLine lastLine;

        private int lineCharCount;

        private ElementTab lastTab;

        private ParaSubList paraSubList;

        private ElementPara framePara;

        private boolean pdfPending;

        private int breakCount;

        /**
         * Snapshots the iteration fields, storing atPageStart as pristine. It does not capture
         * currentTextbox, rotation, currentMark, pendingElements or the draw queue, so those carry
         * across a push and pop unchanged.
         */
        State()
        {
            lastChar = PageOutputBuilder.this.lastChar;
            pristine = PageOutputBuilder.this.atPageStart;
            paraIndex = PageOutputBuilder.this.paraIndex;
            elementIndex = PageOutputBuilder.this.elementIndex;
            startPara = PageOutputBuilder.this.startPara;
            activePara = PageOutputBuilder.this.activePara;
            lastLine = PageOutputBuilder.this.lastLine;
            lineCharCount = PageOutputBuilder.this.lineCharCount;
            lastTab = PageOutputBuilder.this.lastTab;
            paraSubList = PageOutputBuilder.this.paraSubList;
            framePara = PageOutputBuilder.this.framePara;
            pdfPending = PageOutputBuilder.this.pdfPending;
            breakCount = PageOutputBuilder.this.breakCount;
        }

        /// <summary>
        /// Restore the iteration state from the saved values; the paragraphs
        /// are only restored when they were set.
        /// </summary>
        void restore()
        {
            PageOutputBuilder.this.lastChar = lastChar;
            PageOutputBuilder.this.atPageStart = pristine;
            PageOutputBuilder.this.paraIndex = paraIndex;
            PageOutputBuilder.this.elementIndex = elementIndex;
            // For example, if the outer run had no start paragraph and the nested run set one, the
            // nested paragraph stays in effect after the pop.
            if (startPara != null)
                PageOutputBuilder.this.startPara = startPara;
            if (activePara != null)
                PageOutputBuilder.this.activePara = activePara;
            PageOutputBuilder.this.lastLine = lastLine;
            PageOutputBuilder.this.lineCharCount = lineCharCount;
            PageOutputBuilder.this.lastTab = lastTab;
            PageOutputBuilder.this.paraSubList = paraSubList;
            PageOutputBuilder.this.framePara = framePara;
            PageOutputBuilder.this.pdfPending = pdfPending;
            PageOutputBuilder.this.breakCount = breakCount;
        }
    }

    /** Reset all of the miscellaneous state variables used when iterating over the
     * various chunks of the document.
     */
    protected void resetState()
    {
        // Starts from a fresh ElementChar so lastChar is never null for the next DrawCommand.
        // activePara, currentTextbox, currentMark and rotation are not touched here.
        lastChar = new ElementChar();
        atPageStart = true;
        paraIndex = 0;
        elementIndex = 0;
        startPara = null;
        lineCharCount = 0;
        lastLine = null;
        lastTab = null;
        paraSubList = null;
        framePara = null;
        pdfPending = false;
        breakCount = 0;
    }

    @Override
    public void visitSection(ElementSection newSection) throws IOException, OutputLimitationException, TinyException
    {
        // Page breaks before the section are taken immediately: two breaks end two pages, and only
        // the last one writes new headers. The new section itself takes effect only at the next
        // endPage through pendingSection. fieldData learns about the section before those breaks
        // happen.
        int pageBreaks = newSection.getPageBreaksBefore();
        this.pendingSection = newSection;
        fieldData.setSection(newSection, -1);
        if (pageBreaks > 0)
            breakPages(pageBreaks);
        if (newSection.getWatermark() != null && newSection.getWatermark().getImage() != null)
            pageRenderer.writeSectionBackground(imageDpi, newSection);
        if (!hasPendingDraw)
            pendingElements.clear();
        // Text still pending is queued under the old section with op 3, because section has not
        // been switched yet.
        if (pendingElements.size() > 0)
        {
            DrawOrder.DrawCommand dc = new DrawOrder.DrawCommand(pendingElements, section, currentMark, getClipRect(), startPara, lastLine, lastChar, 3, rotation);
            drawQueue.add(currentTextbox, dc, inHeader);
            pendingElements.clear();
            hasPendingDraw = false;
        }
        // A queued paragraph label survives only when hasPendingDraw is still set, which happens
        // only if it was set with an empty pending list.
        if (!hasPendingDraw)
            pendingOp = null;
        // Column-break counting restarts with every section.
        breakCount = 0;
    }

    @Override
    public boolean acceptElement(Element el)
            throws IOException, OutputLimitationException, TinyException
    {
        // While any open field is invisible, everything up to a field end is rejected. Nested
        // field starts are still pushed, so their ends pop the stack in balance.
        if (hasUnfinishedField() && !(el instanceof ElementFieldEnd)) {
            if (el instanceof ElementField)
                fieldStack.push((ElementField) el);
            return false;
        }
        // Content inside a content control or form field that was written natively is skipped
        // until its matching end element.
        if (contentControlDepth > 0 && !(el instanceof ElementContentControlEnd))
            return false;
        if (formFieldDepth > 0 && !(el instanceof ElementFieldEnd))
            return false;

        // A pending page break is taken once an element other than a PDF follows.
        if (pdfPending && !(el instanceof ElementPdf)) {
            pdfPending = false;
            // Taking the break before the element is rendered places that element on the new page.
            endPage(false, true);
        }

        // Elements are rendered only in story mode 0.
        return getDocIterator().getStoryMode() == 0;
    }

    private void resetTableState()
    {
    }

    private void addCurrentChar()
    {
        // Gives a pending run its style. lastChar is added only when the list holds no ElementChar
        // at all.
        if (pendingElements.size() == 0 || !containsChar(pendingElements))
            pendingElements.add(lastChar);
    }

    private boolean containsChar(ArrayList<Element> pendingElements2)
    {
        for (Element element : pendingElements2)
        {
            if (element instanceof ElementChar)
                return true;
        }
        return false;
    }

    private void writePageHeaders() throws IOException, OutputLimitationException, TinyException
    {
        // The two header indexes differ only in the boolean argument, and each is derived from the
        // overall and section page numbers.
        int evenIndex = section.getHeaderIndex(fieldData.getPageNumber(), true, fieldData.getSectionPageNumber());
        int oddIndex = section.getHeaderIndex(fieldData.getPageNumber(), false, fieldData.getSectionPageNumber());

        // Body text is queued before inHeader is set, so it is not tagged as header output.
        flushPendingElements(3);

        inHeader = true;
        PageHeader pe = section.getPageHeader(evenIndex);
        if (pe != null && pe.hasContent())
        {
            // Each header runs through its own OutputDriver with this builder as the target. It
            // sits between push and pop, so the body's paragraph and line state survives the
            // header.
            pushTablePositions();
            // Each header starts from a default character style, not from the body's last style.
            this.lastChar = new ElementChar();
            OutputDriver outputDriver = new OutputDriver(pe.getContent(), this, section);
            outputDriver.processDocument(true);
            // Any frame or text opened inside the header is closed and queued before the body
            // state is restored.
            flushFrameBorders();
            flushPendingElements(3);
            popTablePositions();
        }
        PageHeader pe2 = section.getPageHeader(oddIndex);
        if (pe2 != null && pe2.hasContent())
        {
            pushTablePositions();
            this.lastChar = new ElementChar();
            OutputDriver outputDriver = new OutputDriver(pe2.getContent(), this, section);
            outputDriver.processDocument(true);
            flushFrameBorders();
            flushPendingElements(3);
            popTablePositions();
        }

        // Clears anything left in the pending list so header elements cannot enter the next body
        // draw.
        pendingElements.clear();

        inHeader = false;
    }

    @Override
    public void visitTable(ElementTable tbl)
        throws IOException
    {
        // Body text before the table is queued first. A table with no rows adds no level, and
        // visitTableEnd skips such tables in the same way.
        flushPendingElements(3);
        if (tbl.getNumRows() == 0)
            return;

        // Track current state by adding an entry on the table set:
        addLevel(new TableLevel());
    }

    @Override
    public void visitTableEnd(ElementTableEnd endTbl)
            throws IOException
    {
        if (endTbl.getTable().getNumRows() == 0)
            return;

        // By the table end, every row end has flushed the pending list, and the table level added
        // in visitTable must still be present.
        AssertException._assert(pendingElements.size() == 0);
        AssertException._assert(getCellData() != null);

        // The border painter is queued after the cell shading queued by beginCell for this table.
        addTableBorder(endTbl.getTable());
    }

    @Override
    public void visitRow(ElementRow row)
            throws IOException
    {
        AssertException._assert(pendingElements.size() == 0);
        if (row.getNumCells() == 0)
            return;

        AssertException._assert(getCellData() != null);
        ((TableLevel)getCellData()).background = null;
    }

    @Override
    public void visitRowEnd(ElementRowEnd endRow)
            throws IOException, OutputLimitationException
    {
        // Text from the last cell of the row is queued before the next row begins.
        flushPendingElements(3);
    }

    @Override
    public void visitCell(ElementCell cell)
            throws IOException
    {
        ((TableLevel)getCellData()).clipRect = cell.getBounds();
        beginCell(cell);

        resetTableState();

        // Records the page number only the first time a merged group's start cell is referenced,
        // so later pages never overwrite it.
        if (cell.getMergeStart() != null && cellMarks.get(cell.getMergeStart()) == null)
            cellMarks.put(cell.getMergeStart(), pageNumber);

        if (hasOpenTable())
            rotation = ((360 - getCurrentCell().getCellProps().getTextRotation().getDegrees()) % 360);
    }

    private RectangleInt getClipRect()
    {
        // Precedence: a clipping textbox's bounds win first; outside any table there is no clip;
        // otherwise the current level's cell rectangle is used, which is null between cells.
        if (currentTextbox != null && currentTextbox.isClipping())
            return (new RectangleInt(currentTextbox.getX(), currentTextbox.getY(), currentTextbox.getWidth(), currentTextbox.getHeight()));
        if (getTableDepth() == 0)
            return (null);
        Object data = getCellData();
        if (!(data instanceof TableLevel))
            return (null);
        return (((TableLevel)data).clipRect);
    }

    /// <summary>
    /// Queue the shading of a cell and remember its background color.
    /// Cells that continue a merged cell are skipped.
    /// </summary>
    private void beginCell(ElementCell cell)
    {
        // A cell that continues a merge returns before the background reset, so it keeps the
        // colour set by an earlier cell at this level.
        if (cell.getMergeStart() != null)
            return;

        ((TableLevel)getCellData()).background = null;
        if (!cell.getCellProps().getShading().isNone())
        {
            DrawOrder.CellShadingPainter cellShader =
                new DrawOrder.CellShadingPainter(document.getHeader().getTheme(), getCurrentTable(), getCurrentRowIndex(), getCurrentCellIndex());
            // Cell shading is queued with no textbox group, unlike text, which is queued under
            // currentTextbox.
            drawQueue.add(null, cellShader, inHeader);

            // The background colour is resolved against the theme, with the cell's first character
            // passed along.
            ElementChar ec = Element.getFirstChar(cell);

            ((TableLevel)getCellData()).background = cell.getCellProps().getShading().getRgb(cell.findDocHeader().getTheme(), ec);
        }
    }

    @Override
    public void visitCellEnd(ElementCellEnd endCell)
            throws IOException
    {
        // The cell's text is queued while its clip and rotation still apply. Both are cleared
        // next, so content after the cell is neither clipped nor rotated.
        flushPendingElements(3);

        ((TableLevel)getCellData()).clipRect = null;
        rotation = 0;
    }

    @Override
    public void visitChar(ElementChar ch)
        throws IOException
    {
        // Iterating backwards to the last pending char; a font change flushes the pending text:
        ListIterator<Element> iter = pendingElements.listIterator(pendingElements.size());
        while (iter.hasPrevious())
        {
            Element element = iter.previous();
            if (!(element instanceof ElementChar))
                continue;
            ElementChar ec = (ElementChar)element;

            if (ch.getFont() != ec.getFont())
            {
                flushPendingElements(2);
                break;
            }
        }
        // The character stays pending as the style for following displays and becomes lastChar for
        // later commands.
        pendingElements.add(ch);
        this.lastChar = ch;
    }

    @Override
    public void visitEoln(ElementEoln eoln)
        throws IOException
    {
        // A line end of type 1 flushes with op 5, and every other line end flushes with op 2.
        if (eoln.getEolnType() == 1)
            flushPendingElements(5);
        else
            flushPendingElements(2);
        // Later DrawCommands, field rectangles and form rectangles are measured against this line.
        lastLine = eoln;
        ++lineCharCount;
    }

    @Override
    public void visitPara(ElementPara para, ElementChar ec)
        throws IOException, OutputLimitationException
    {
        // Add borders if this is a frame...
        setStartPara(activePara);
        this.updateFramePara(para);
        // The previous paragraph's text is queued, together with its label if one is pending,
        // before the new paragraph becomes current.
        flushPendingElements(3);

        activePara = para;
        startPara = para;
        lastLine = para;
        lineCharCount = 0;

        // Put in a paragraph label, if one was requested
        if (para.getParaProps().isShowLabel() && para.getLabel() != null && para.getLabelOwner() == null)
            addParaLabel(para, ec);
    }

    private void setStartPara(ElementPara para)
    {
        if (startPara == null)
            startPara = para;
        if (lastLine == null)
            lastLine = para;
    }

    /**
     * Builds a label command from the list character and a synthetic ElementText. The label is
     * stored in pendingOp, so the next flush queues it after the paragraph's preceding text.
     */
    private void addParaLabel(ElementPara para, ElementChar ec) throws OutputLimitationException, IOException {
        paraSubList = para.getParaProps().getParaSubList();
        ElementChar ch = para.getParaProps().getListChar();
        ch.leftToRight = !para.getParaProps().isRightToLeft();

        // Default baseline: for example, bounds y 1000 plus baseline offset 240 gives 1240. This
        // is kept when the first child that is not skipped is not an ElementText.
        int textY = para.getBounds().y + para.getBaselineOffset();
        // Use the y of the first text in this paragraph:
        for (Element e : para.getChildren())
        {
            if (e instanceof ElementChar || e instanceof ElementAbsPosition || e instanceof ElementAlternateContent)
                continue;
            if (e instanceof ElementText)
                textY = ((ElementText)e).getY();
            break;
        }

        ElementText text = new ElementText(para.getLabel());
        text.setX(para.getLabelX());
        text.setY(textY);
        // The renderer measures the label in the list character's font, so the width matches what
        // it will draw.
        text.setWidth(this.pageRenderer.measureText(ch, para.getLabel()));

        ArrayList<Element> items = new ArrayList<Element>();
        items.add(ch);
        items.add(text);
        this.pendingOp = new DrawOrder.DrawCommand(items, section, currentMark, getClipRect(), para, lastLine, ch, 1, rotation);
        paraSubList = null;
    }

    /// <summary>
    /// Flush the pending character element list against the current textbox.
    /// </summary>
    /// <param name="op">The flag passed to the draw command.</param>
    private void flushPendingElements(int op) throws IOException
    {
        // A DrawCommand is queued only when a draw is pending. The list is cleared in every case,
        // so characters, links and tabs without a display are discarded, and any pending label is
        // queued after the text.
        if (hasPendingDraw)
        {
            DrawOrder.DrawCommand dc = new DrawOrder.DrawCommand(pendingElements, section, currentMark, getClipRect(), activePara, lastLine, lastChar, op, rotation);
            drawQueue.add(currentTextbox, dc, this.inHeader);
            hasPendingDraw = false;
        }
        pendingElements.clear();
        if (pendingOp != null)
            flushPendingOp();
    }

    /**
     * The caller must ensure pendingOp is non-null. It is queued under the current textbox and
     * header flag.
     */
    private void flushPendingOp() throws IOException
    {
        drawQueue.add(this.currentTextbox, pendingOp, inHeader);
        pendingOp = null;
    }

    private void updateFramePara(ElementPara para) throws IOException
    {
        // A paragraph reached twice in a row is checked only once.
        if (para == prevPara)
            return;
        prevPara = para;
        // A paragraph with shading or borders can be part of a frame:
        boolean validStart = !(para.getParaProps().getShading().isNone() && para.getParaProps().getBorders().isNone());
        // No current framePara values but this can be the start, so set them:
        if (framePara == null && validStart)
            framePara = para;
        // If the frame is inactive and we didn't end one, end it:
        else if (framePara != null && !validStart)
            flushFrameBorders();
        // If we have an active framePara and the frame is still active, test for differences that
        // would cause us to flush the current frame:
        else if (framePara != null && validStart &&
            (hasBlockContent || !para.hasSameFormatting(framePara) ||
                !para.getParaProps().getShading().getColor().equals(framePara.getParaProps().getShading().getColor()) || !para.getParaProps().getShading().getPattern().equals(framePara.getParaProps().getShading().getPattern())) )
        {
            flushFrameBorders();
            framePara = para;
        }
    }

    @Override
    public void visitField(ElementField field) throws IOException, OutputLimitationException {
        // Pushed before any early return, so visitFieldEnd can always pop it.
        fieldStack.push(field);

        // When native fields are enabled and the renderer has pending output, a form field is
        // written as a real form. On success, formFieldDepth makes acceptElement skip the field's
        // body.
        if (writeFieldsAsFields && pageRenderer.hasPendingOutput() && field instanceof IElementForm) {
            flushPendingElements(0);
            IElementForm form = (IElementForm) field;
            field.update(fieldData, lastChar);
            if (writeFormField(form)) {
                ++formFieldDepth;
                return;
            }
        }

        if (!field.isVisible())
            return;
        // Measures the body before and after the value update. For example, a width change from
        // 1200 to 1500 gives a delta of 300, and every ElementPosition after the field end in the
        // same paragraph moves 300 to the right.
        RectangleInt box = field.getBodyRectangle(lastLine);
        int origWidth = box.width;
        field.update(fieldData, lastChar);
        box = field.getBodyRectangle(lastLine);
        int delta = box.width - origWidth;
        // When the width does not change, nothing after the field moves.
        if (origWidth == box.width)
            return;
        // Shifting needs a paragraph parent. Any other parent is reported through Diagnostics and
        // left unshifted.
        if (!(field.getParent() instanceof ElementPara)) {
            Diagnostics.fail();
            return;
        }

        // Shift the elements after the field end by the change in the field's width:
        int state = 0;
        DocIterator iter = new DocIterator(((ElementPara) field.getParent()).getChildren());
        while (iter.hasNext()) {
            Element el = iter.nextElement();
            if (state == 0) {
                if (el == field)
                    state = 1;
            } else if (state == 1) {
                if (el instanceof ElementFieldEnd)
                    state = 2;
            } else if (el instanceof ElementPosition) {
                ElementPosition ep = (ElementPosition) el;
                ep.setX(ep.getX() + delta);
            }
        }
    }

    @Override
    public void visitFieldEnd(ElementFieldEnd el) throws IOException, OutputLimitationException {
        // Guards against an unmatched field end on an empty stack.
        if (fieldStack.size() > 0) {
            fieldStack.pop();
        }
        // Decrements under the same conditions that allowed the increment in visitField, and never
        // below zero.
        if (writeFieldsAsFields && pageRenderer.hasPendingOutput() && el.getField() instanceof IElementForm && formFieldDepth > 0) {
            --formFieldDepth;
        }
    }

    private boolean hasUnfinishedField() {
        // One invisible field anywhere on the stack hides everything nested inside it, including
        // visible fields.
        for (ElementField field : fieldStack)
            if (!field.isVisible())
                return true;
        return false;
    }

    @Override
    public void visitContentControl(ElementContentControl el) throws IOException, OutputLimitationException {
        // Pending text is flushed with op 0 before every content control, whether or not it is
        // written natively.
        flushPendingElements(0);
        if (writeFieldsAsFields && pageRenderer.hasPendingOutput() && el instanceof IElementForm) {
            if (writeFormField((IElementForm) el))
                ++contentControlDepth;
        }
    }

    @Override
    public void visitContentControlEnd(ElementContentControlEnd el) throws IOException, OutputLimitationException {
        if (writeFieldsAsFields && pageRenderer.hasPendingOutput() && el.getControl() instanceof IElementForm && contentControlDepth > 0) {
            --contentControlDepth;
        }
    }

    /**
     * Number of open content controls written natively; acceptElement rejects their content while
     * this is positive.
     */
    private int contentControlDepth = 0;

    private boolean writeFormField(IElementForm elform) throws IOException, OutputLimitationException {
        // The rectangle is taken relative to lastLine. A null rectangle returns false, so the
        // caller renders the content normally.
        RectangleInt rect = elform.getFormRect(lastLine);
        if (rect == null)
            return (false);

        if (elform instanceof ElementContentControlPlainText) {
            ElementContentControlPlainText cc = (ElementContentControlPlainText) elform;
            ElementParaProps curParaProps = null;
            ElementChar initChar = null;
            String text = ((IElementFormText) elform).getText();
            if (cc.getChildren().size() > 0) {
                Element el = cc.getChildren().first();
                // Uses the first child when it is a paragraph, otherwise the control's parent
                // paragraph. The text then comes from the first child if it is an ElementText, or
                // else from that paragraph's plain text.
                ElementPara para = el instanceof ElementPara ? (ElementPara) el : cc.getParent() instanceof ElementPara ? (ElementPara) cc.getParent() : null;
                if (para != null) {
                    curParaProps = para.getParaProps();
                    initChar = para.getChildren().size() > 0 && para.getChildren().first() instanceof ElementChar ? (ElementChar) para.getChildren().first() : null;
                    text = el instanceof ElementText ? ((ElementText) el).getText() : para.getPlainText();
                }
            }
            pageRenderer.writeText(rect, curParaProps, initChar, elform.getFormName(), text, cc.isMultiLine(), elform.getHelpText());
        } else if (elform instanceof IElementFormText) {
            Diagnostics.fail();
            pageRenderer.writeText(rect, null, null, elform.getFormName(), ((IElementFormText) elform).getText(), false, elform.getHelpText());
        } else if (elform instanceof IElementFormDropDown) {
            pageRenderer.writeField(rect, elform.getFormName(), ((IElementFormDropDown) elform).getItems(), ((IElementFormDropDown) elform).getSelected(), elform.getHelpText());
        } else if (elform instanceof IElementFormCheckBox) {
            pageRenderer.writeCheckBox(rect, (IElementFormCheckBox)elform);
        }

        // Returns true once a rectangle exists, even when the form matches none of the branches
        // above.
        return (true);
    }

    @Override
    public void visitDisplay(ElementDisplay display)
            throws IOException
    {
        // A hidden current style suppresses the display completely.
        if (lastChar.isHidden())
            return;
        // If this display does not directly follow the previous pending text (taking the
        // paragraph direction into account), the pending text is flushed first:
        ListIterator<Element> iter = pendingElements.listIterator(pendingElements.size());
        while (iter.hasPrevious())
        {
            Element element = iter.previous();
            if (!(element instanceof ElementText))
                continue;
            ElementText et = (ElementText)element;
            ElementPara para = startPara;
            if (para == null)
                para = (ElementPara)et.getParentOfType(6);
            // The paragraph comes from startPara or from the text's nearest ancestor of type 6. A
            // missing paragraph is reported before the direction test reads it.
            Diagnostics.failIf(para == null);
            if (!para.getParaProps().isRightToLeft() && et.getX() + et.getWidth() != display.getX() ||
                 para.getParaProps().isRightToLeft() && display.getX() + display.getWidth() != et.getX())
            {
                // Keep a trailing char pending so it applies to this display:
                Element last = pendingElements.get(pendingElements.size() - 1);
                // This local variable shadows the field. It carries a trailing style character
                // across the flush; the field itself is not changed.
                ElementChar lastChar;
                if (last instanceof ElementChar)
                {
                    lastChar = (ElementChar)last;
                    pendingElements.remove(pendingElements.size() - 1);
                }
                else
                    lastChar = null;
                flushPendingElements(2);
                if (lastChar != null)
                    pendingElements.add(lastChar);
            }
            break;
        }

        // Makes sure the run carries a style before the display is added.
        addCurrentChar();
        // And add the display.
        pendingElements.add(display);
        hasPendingDraw = true;
        atPageStart = false;
    }

    @Override
    public void visitLink(ElementLink el_Link)
            throws IOException
    {
        // Link boundaries travel inside the pending list so the DrawCommand that contains them
        // sees them.
        pendingElements.add(el_Link);
        currentLink = el_Link;
    }

    @Override
    public void visitLinkEnd(ElementLinkEnd el_LinkEnd)
            throws IOException, OutputLimitationException
    {
        pendingElements.add(el_LinkEnd);
        currentLink = null;
    }

    @Override
    public void visitMark(ElementMark el_Mark)
            throws IOException
    {
        // Text belonging to the previous mark is queued with op 0 before the mark changes.
        if (hasPendingDraw)
            flushPendingElements(0);

        // A previous mark is written only if it collected bounds. A mark that never got bounds is
        // replaced without being written.
        if (currentMark != null && markLeft != -1)
            writeMark(currentMark);
        currentMark = el_Mark;
        // -1 marks the bounds as unset, so the next updateMarkBounds takes its point as the start.
        markTop = -1;
        markLeft = -1;
    }

    /**
     * Keeps the top-left corner of everything reported for the mark. For example, points (500,
     * 800) and then (300, 900) leave left 300 and top 800.
     */
    public void updateMarkBounds(int minX, int minY)
    {
        if (markLeft == -1)
        {
            markLeft = minX;
            markTop = minY;
        }
        else
        {
            markLeft = Math.min(markLeft, minX);
            markTop = Math.min(markTop, minY);
        }
    }

    @Override
    public void visitMarkEnd(ElementMarkEnd el_MarkEnd)
            throws IOException
    {
        if (hasPendingDraw)
            flushPendingElements(3);

        // A mark is written only when bounds were recorded; in either case currentMark ends as
        // null.
        if (currentMark != null && markLeft != -1)
        {
            writeMark(currentMark);
            currentMark = null;
            return;
        }
        currentMark = null;
    }

    private void writeMark(ElementMark el_Mark) throws IOException
    {
        // An empty or null name writes the mark with no names; otherwise the single name is
        // trimmed.
        String[] names = {};
        if (el_Mark.getName() != null && el_Mark.getName().length() > 0)
        {
            names = new String[1];
            names[0] = el_Mark.getName().trim();
        }
        pageRenderer.writeMark(el_Mark, markLeft, markTop, 0, names);
    }

    @Override
    public void visitPict(ElementPict pict)
        throws IOException
    {
        // Text before the picture is queued first with op 2.
        flushPendingElements(2);

        if (currentMark != null)
            updateMarkBounds(pict.getX(), pict.getY());

        RectangleInt clip;
        // Clip images in table cells to the cell padding.
        if (hasOpenTable() && !pict.getNoClip().getValue() && !document.getHeader().isHeaderSuppressed())
            clip = getCurrentTable().getCellRect(getCurrentRowIndex(), getCurrentCellIndex(), ElementTable.RECT_AREA.PADDING);
        else
            clip = null;
        // The picture is queued under the picture itself rather than under the current textbox.
        drawQueue.add(pict, new DrawOrder.PictPainter(pict, currentLink, clip), inHeader);
        atPageStart = false;
    }

    @Override
    public void visitBreak(ElementBreak el_Break)
            throws IOException, OutputLimitationException, TinyException
    {
        Element next = null;
        if (docIterator.hasNext())
            next = docIterator.peekElement();
        // The pending text is queued with op 3 when a paragraph follows the break and op 2
        // otherwise. The flag is chosen by peeking at the next element without consuming it.
        if (hasPendingDraw)
        {
            boolean isPara = next instanceof ElementPara;
            int flag = (isPara ? 3 : 2);
            DrawOrder.DrawCommand dc = new DrawOrder.DrawCommand(pendingElements, section, currentMark, getClipRect(), startPara, lastLine, lastChar, flag, rotation);
            drawQueue.add(currentTextbox, dc, inHeader);
            pendingElements.clear();
            hasPendingDraw = false;

            if (pendingOp != null)
            {
                flushPendingOp();
                pendingOp = null;
            }
        }

        switch (el_Break.getBreakType())
        {
        case 1:
        case 2:
            requestPageBreak(false);
            break;
        case 5:
        case 6:
            // Counts column breaks and requests a page only once the count reaches the column
            // count. For example, with two columns the first break gives 1 and no page, and the
            // second gives 2, which requests a page. requestPageBreak then resets the count.
            ++breakCount;
            if (breakCount >= (pendingSection != null ? pendingSection : section).getLinkInfo().getColumnCount())
                requestPageBreak(false);
            break;
        default:
            break;
        }
    }

    private void breakPages(int count) throws IOException, OutputLimitationException, TinyException
    {
        // Only the last of the pages ended here updates headers. For example, a count of 3 calls
        // endPage(true, false) twice and then endPage(true, true).
        for (int index = 0; index < count; index++)
            endPage(true, index == count - 1);
        breakCount = 0;
    }

    /**
     * A forced break ends the page at once. Otherwise the break waits in pdfPending until
     * acceptElement or endDocument takes it.
     */
    private void requestPageBreak(boolean force) throws IOException, OutputLimitationException, TinyException
    {
        if (force)
            endPage(false, true);
        else
        {
            pdfPending = true;
        }
        breakCount = 0;
    }

    @Override
    public void visitWorksheet(ElementWorksheet ew) throws IOException, OutputLimitationException, TinyException
    {
        // Every worksheet after the first defers a page break, and its headers are written by
        // endPage when that break is taken. The section is switched right away, and
        // pendingSection is set too so the next endPage fills the sheet's background.
        if (!firstSheet)
            requestPageBreak(false);
        pendingSection = ew;
        section = ew;
        // The first sheet has no preceding break, so its headers must be written here.
        if (firstSheet)
            writePageHeaders();
        firstSheet = false;
    }

    @Override
    public void visitTab(ElementTab tab)
        throws IOException
    {
        pendingElements.add(tab);
        lastTab = tab;
        // Only an aligned tab marks a draw as pending. An unaligned tab is discarded by the flush
        // unless an earlier display already set hasPendingDraw.
        if (tab.getTabStop().isAligned())
            hasPendingDraw = true;
        flushPendingElements(0);
    }

    @Override
    public void visitPdf(ElementPdf pdf)
        throws IOException, OutputLimitationException
    {
        // The renderer is told whether a break was already pending before this PDF. Afterwards the
        // flag stays set, so consecutive PDFs all see true and a non-PDF element that follows
        // triggers the break.
        pageRenderer.writePdf(pdf, section, pdfPending);
        pdfPending = true;
    }

    @Override
    public void visitFootnote(ElementFootnote el_Footnote) throws IOException, OutputLimitationException
    {
        // Footnotes with placement 3 draw nothing.
        if (el_Footnote.getPlacement() != null && el_Footnote.getPlacement().intValue() == 3)
            return;

        // Note: running content returns an ElementChar so we must check for an ElementPara
        if (el_Footnote.getChildren().size() != 0 && el_Footnote.getChildren().first() instanceof ElementPara)
        {
            RectangleInt rect = ((ElementPara) el_Footnote.getChildren().first()).getBounds();

            // Draw a separator line half a point wide.
            Border border = Border.create(1, 4, ColorProperty.DEFAULT_COLOR);
            // The separator is drawn at the vertical middle of the first paragraph. For example, y
            // 14000 with height 240 gives 14120.
            int y = rect.y + rect.height / 2;

            if (el_Footnote.getPlacement() != null)
            {
                switch (el_Footnote.getPlacement())
                {
                case 2:
                {
                    DrawOrder.LinePainter lp = new DrawOrder.LinePainter(document.getHeader().getTheme(), border,
                            new PointInt(rect.x, y), new PointInt(rect.x + rect.width, y));
                    drawQueue.add(currentTextbox, lp, inHeader);
                    break;
                }
                case 4:
                {
                    // This line spans one third of the width. For example, x 1440 with width 9360
                    // ends at 1440 + 3120 = 4560.
                    DrawOrder.LinePainter lp2 = new DrawOrder.LinePainter(document.getHeader().getTheme(), border,
                            new PointInt(rect.x, y), new PointInt(rect.x + (rect.width / 3), y));
                    drawQueue.add(currentTextbox, lp2, inHeader);
                    break;
                }
                default:
                    break;
                }
            }
            return;
        }
    }

    @Override
    public void visitTextbox(ElementTextbox textbox) throws IOException
    {
        // Saves the iteration state so the textbox content starts fresh. The items queued next are
        // grouped under this textbox.
        pushTablePositions();
        currentTextbox = textbox;
        // Only positive rotations change the current rotation. For example, 30 gives 330.
        if (textbox.getRotation().getValue() > 0)
            rotation = (360 - textbox.getRotation().getValue()) % 360;
        // The border painter is queued before the fill painter, and each is added only when it is
        // present and not none.
        if (textbox.getBorder() != null && !textbox.getBorder().isNone())
        {
            DrawOrder.TextboxBorderPainter painter = new DrawOrder.TextboxBorderPainter(document.getHeader().getTheme(), textbox);
            drawQueue.add(currentTextbox, painter, inHeader);
        }
        if (textbox.getFill() != null && !textbox.getFill().isNone())
        {
            DrawOrder.TextboxBackgroundPainter painter = new DrawOrder.TextboxBackgroundPainter(document.getHeader().getTheme(), textbox);
            drawQueue.add(currentTextbox, painter, inHeader);
        }
    }

    @Override
    public void visitTextboxEnd(ElementTextboxEnd end) throws IOException
    {
        // Text inside the textbox is queued while currentTextbox still groups it and before the
        // outer state returns.
        flushPendingElements(3);
        popTablePositions();
        currentTextbox = null;
        rotation = 0;
    }

    @Override
    public void endDocument() throws IOException, OutputLimitationException, TinyException
    {
        // Closes any open frame and queues the remaining text, then paints the queue before
        // deciding on a final page.
        if (framePara != null)
            flushFrameBorders();
        flushPendingElements(3);
        flushDrawOps();
        // When the last exited element is a PDF, the pending break is dropped so no empty trailing
        // page is produced; otherwise the break is taken.
        if (lastElement instanceof ElementPdf)
            pdfPending = false;
        if (pdfPending)
        {
            pdfPending = false;
            endPage(false, true);
        }
        finishPage();
        pageRenderer.finish();
    }

    /// <summary>
    /// Fields currently open.
    /// </summary>
    private Stack<ElementField> fieldStack = new Stack<ElementField>();

    /// <summary>
    /// Depth of fields written as form fields.
    /// </summary>
    private int formFieldDepth = 0;

    /** If true (default), fields in the template are embedded as fields, else they are converted to text. */
    private boolean writeFieldsAsFields = true;

    /// <summary>
    /// The page number on which each merged cell was first seen.
    /// </summary>
    private HashMap<ElementCell, Integer> cellMarks;

    /// <summary>
    /// The most recently exited element.
    /// </summary>
    private Element lastElement;

    /**
     * Number of pages ended so far.
     */
    public int pageNumber;

    @Override
    public void visitShape(ElementShape shape) throws IOException, OutputLimitationException, TinyException {
        // The painter is queued under the shape itself. flushDrawOps matches ShapePainter by exact
        // class, not by instanceof.
        DrawOrder.ShapePainter shapePainter = new DrawOrder.ShapePainter(shape, document.getHeader().getTheme());
        drawQueue.add(shape, shapePainter, inHeader);
    }

    @Override
    public void visitShapeEnd(ElementShapeEnd el_ShapeEnd) throws IOException, OutputLimitationException, TinyException
    {
    }

    /**
     * Per-table level data: the current cell's resolved shading colour and the clip rectangle that
     * getClipRect returns.
     */
    private static class TableLevel
    {
        RgbColor background = null;
        RectangleInt clipRect = null;
    }

    protected void finishPage() throws IOException, OutputLimitationException
    {
        // The renderer is closed only while atPageStart is still true.
        if (atPageStart)
            pageRenderer.close();
    }

    public void endPage(boolean lastInSection, boolean updateHeader)
            throws IOException, OutputLimitationException, TinyException {
        // Ending a page first queues pending text and closes any frame. It then queues borders for
        // open nested tables, paints everything, and only afterwards switches section and draws
        // the next page's borders and headers.
        if (hasPendingDraw)
            flushPendingElements(3);
        flushFrameBorders();
        // Open tables at levels 1 and up that have level data queue their border painter before
        // the queue is painted. These borders therefore land on the ending page.
        // Level 0 is never visited.
        for (int idx = 1; idx < getTableDepth(); ++idx)
            if (getLevelData(idx) != null)
                addTableBorder(getTable(idx));
        flushDrawOps();
        framePara = null;
        // Incremented before the margin lookups, so after the first page ends pageNumber is 1 and
        // the margins are requested for page 2.
        ++pageNumber;
        finishPage();
        if (pendingSection != null) {
            section = pendingSection;
            pendingSection = null;
            RgbColor bgcolor;
            // Documents of type 10 take the background from the new section; all other types take
            // the document's page background. A missing colour passes null.
            if (document.getHeader().getDocType() == 10)
                bgcolor = (section.background != null && section.background.getColor() != null ? section.background.toRgb(document.getHeader().getTheme()) : null);
            else
                bgcolor = (document.getHeader().getPageBackground() == null ? null : document.getHeader().getPageBackground().toRgb(document.getHeader().getTheme()));
            pageRenderer.fillRect(section.getPageWidth().getValue(), section.getPageHeight().getValue(), section.getMarginLeft(pageNumber + 1), section.getMarginRight(pageNumber + 1),
                    section.getMarginTop(), section.getMarginBottom(), bgcolor);
        }
        pageRenderer.reset();
        // lastInSection tells fieldData whether the section numbering ends here. Without header
        // updates, decrementValue is applied instead of drawing new borders and headers.
        fieldData.advance(lastInSection);
        pageHeight = pageRenderer.getPageIndex();
        if (updateHeader) {
            drawPageBorders();
            writePageHeaders();
        } else
            fieldData.decrementValue();
        // Set after the headers, so header output does not count as drawing on the new page.
        atPageStart = true;
    }

    private void flushDrawOps() throws IOException, OutputLimitationException {
        // Runs each order by the type of its target: a DrawCommand runs itself, and every painter
        // paints with pageHeight. An unknown target throws IllegalArgumentException naming the
        // DrawOrder class, and the queue is then left uncleared.
        Iterator<DrawOrder> iter = drawQueue.listIterator();
        while (iter.hasNext()) {
            DrawOrder order = iter.next();
            if (order.getTarget() instanceof DrawOrder.DrawCommand) {
                DrawOrder.DrawCommand cmd = (DrawOrder.DrawCommand) order.getTarget();
                cmd.run(pageRenderer);

            } else if (order.getTarget() instanceof DrawOrder.PictPainter) {
                DrawOrder.PictPainter painter = (DrawOrder.PictPainter) order.getTarget();
                painter.paint(pageRenderer, pageHeight);

            } else if (order.getTarget().getClass() == DrawOrder.ShapePainter.class) {
                DrawOrder.ShapePainter painter = (DrawOrder.ShapePainter) order.getTarget();
                painter.paint(pageRenderer, pageHeight);

            } else if (order.getTarget() instanceof DrawOrder.ParaBoxBorderPainter) {
                DrawOrder.ParaBoxBorderPainter painter = (DrawOrder.ParaBoxBorderPainter) order.getTarget();
                painter.paint(pageRenderer, pageHeight);

            } else if (order.getTarget() instanceof DrawOrder.ParaTopBorderPainter) {
                DrawOrder.ParaTopBorderPainter painter = (DrawOrder.ParaTopBorderPainter) order.getTarget();
                painter.paint(pageRenderer, pageHeight);

            } else if (order.getTarget() instanceof DrawOrder.CellShadingPainter) {
                DrawOrder.CellShadingPainter painter = (DrawOrder.CellShadingPainter) order.getTarget();
                painter.paint(pageRenderer, pageHeight);

            } else if (order.getTarget() instanceof DrawOrder.TableBorderPainter) {
                DrawOrder.TableBorderPainter painter = (DrawOrder.TableBorderPainter) order.getTarget();
                painter.paint(pageRenderer, pageHeight);

            } else if (order.getTarget() instanceof DrawOrder.LinePainter) {
                DrawOrder.LinePainter painter = (DrawOrder.LinePainter) order.getTarget();
                painter.paint(pageRenderer, pageHeight);

            } else if (order.getTarget() instanceof DrawOrder.TextboxBorderPainter) {
                DrawOrder.TextboxBorderPainter painter = (DrawOrder.TextboxBorderPainter) order.getTarget();
                painter.paint(pageRenderer, pageHeight);

            } else if (order.getTarget() instanceof DrawOrder.TextboxBackgroundPainter) {
                DrawOrder.TextboxBackgroundPainter painter = (DrawOrder.TextboxBackgroundPainter) order.getTarget();
                painter.paint(pageRenderer, pageHeight);

            } else
                throw new IllegalArgumentException("unsupported class " + order.getClass().getName());
        }
        drawQueue.clear();
    }

    private void drawPageBorders() {
        // Set the border (if there is one).
        if (!section.getBorders().isNone()) {
            DrawOrder.paintSectionBorders(document.getHeader().getTheme(), pageRenderer, pageHeight, section);
        }
    }

    /**
     * Add a placeholder text of non-breaking spaces, as wide as the content control,
     * ahead of the pending elements.
     * @param el
     */
    private void addPlaceholderText(ElementContentControl el) {
        ElementText text = null;
        DocIterator iter = new DocIterator(el.getChildren());
        while (iter.hasNext()) {
            Element octrl = iter.nextElement();
            if (octrl instanceof ElementText) {
                text = (ElementText) octrl;
                break;
            }
        }
        Diagnostics.failIf(text == null);

        RectangleInt rect = el.getControlRect(lastLine);
        StringBuilder sb = new StringBuilder();
        int textWidth = 49;
        for (int i = 0; i < rect.getWidth() / textWidth; i++)
            sb.append("\u00a0");
        ElementText cloned = text.copy(1, 0);
        cloned.setText(sb.toString());
        cloned.setWidth(rect.getWidth());

        pendingElements.add(0, cloned);
        cloned.setTag(el.getControlName());
        atPageStart = false;
        hasPendingDraw = true;
    }

    @Override
    public void visitGroupShape(ElementGroupShape el_GroupShape)
        throws IOException, OutputLimitationException, TinyException
    {

    }

    @Override
    public void visitGroupShapeEnd(ElementGroupShapeEnd el_GroupShapeEnd)
        throws IOException, OutputLimitationException, TinyException
    {

    }

}
