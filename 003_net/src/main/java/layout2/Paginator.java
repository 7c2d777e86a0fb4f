package layout2;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

import net.evsavo.document.DocumentElementIterator;
import net.evsavo.document.DocumentValidator;
import net.evsavo.document.Document;
import net.evsavo.document.ElementContainer;
import net.evsavo.document.ElementCursor;
import net.evsavo.document.ElementList;
import net.evsavo.document.RectangleInt;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementBlock;
import net.evsavo.document.element.ElementBreak;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementChartNative;
import net.evsavo.document.element.ElementEoln;
import net.evsavo.document.element.ElementHeader;
import net.evsavo.document.element.ElementHeaderEnd;
import net.evsavo.document.element.ElementLine;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementParaEnd;
import net.evsavo.document.element.ElementPdf;
import net.evsavo.document.element.ElementPict;
import net.evsavo.document.element.ElementSection;
import net.evsavo.document.element.ElementTab;
import net.evsavo.document.element.content_control.ElementContentControl;
import net.evsavo.document.element.content_control.ElementContentControlEnd;
import net.evsavo.document.element.drawing.ElementDrawing;
import net.evsavo.document.element.excel.ElementWorksheet;
import net.evsavo.document.element.field.ElementField;
import net.evsavo.document.element.field.ElementFieldEnd;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementCellEnd;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementRowEnd;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.document.element.table.ElementTableEnd;
import net.evsavo.document.element.word.ElementFootnoteReference;
import net.evsavo.document.element.word.ElementTextbox;
import net.evsavo.document.element.word.ElementTextboxEnd;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.DebugTrace;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.format.TemplateParseException;
import net.evsavo.tags.TagException;
import net.evsavo.util.AssertException;
import net.evsavo.util.LicenseException;
import net.evsavo.xmlreport.ProcessReport;
import net.evsavo.xmlreport.TextMetrics;

import org.apache.log4j.Logger;

/**
 * The Paginator is the algorithm that decides how the elements are laid out on pages. This is the main driver file.
 */
public class Paginator {

    /** Lays out the whole document before pagination and applies the list bullets afterwards. */
    private DocumentLayouter documentLayouter;

    /** Lays out sections, headers and worksheets. */
    private PageLayoutHandler sectionLayouter;

    /** Lays out tables, rows and cells. */
    private TableLayouter tableLayout;

    /** Lays out paragraphs, fields and content controls. */
    private ParagraphLayout paragraphLayout;

    /** Lays out runs of text and tabs. */
    private TextLayout2 textLayout;

    /** Lays out pictures, charts, drawings, text boxes, blocks and absolutely positioned tables. */
    private ShapeLayout shapeLayout;

    /** Collects and lays out footnotes. */
    private FootnoteManager footnoteManager;

    private Document document;

    private ReportContext reportContext;

    // these are used when restarting the paginator (split page, etc)
    /** The last safe point from which to restart (top of page) */
    private Location bottom;

    /** The point after the last section or worksheet start, used when balancing columns. */
    private Location breakAfter;

    /** Number of column balancing passes done for the current section. */
    private int cellCount;

    /** Target column bottom when balancing columns. */
    private int columnTarget;

    /** Smallest line text height found, clamped. */
    private int minHeight;

    /** The tallest column height of the previous pass. */
    private int targetHeight;

    /** The smallest tallest-column height achieved so far. */
    private int bestHeight;

    /** Number of points we modify the step by each time (these start at large values then get successively smaller). */
    private int step;

    /** True once the best height has been used as the final column target. */
    private boolean fallbackUsed;

    /** The bottom index at the previous page rewind. */
    private int lastBreak = -1;

    /** Nesting depth inside fields that are not written to all reports. */
    private int fieldDepth;

    /** Context for the current pagination we are working on. */
    private LayoutContext layoutContext;

    /** Stack of contexts (nested pagings) in progress */
    private ArrayList contextStack;


    /** Elements we have pending to hand to the text layout. */
    private LinkedList pendingElements;

    /** The char in effect for the last text run. */
    private ElementChar lastChar;

    /**
     * The number of elements between checking for timeout. The "timeoutCounter" is the counter (starts at checkInterval,
     * goes to 0, then calls the check again).
     */
    private static int checkInterval = 1000;
    private int timeoutCounter = checkInterval;

    /* Logging. */
    private static Logger LOGGER = Logger.getLogger(Paginator.class);


    /** Paginator starting a new report. */
    private Paginator(ProcessReport report, Document document) throws IOException, OutputLimitationException {
        this.document = document;
        // Hyphenation applies only to page-based reports: setting 2 forces it, setting 1 follows
        // the document's automatic-hyphenation flag, and any other value turns it off.
        boolean hyphenating = report.isPageBasedReport() && (report.getHyphenate() == 2 || (report.getHyphenate() == 1 && document.getHeader().getHyphenateAutomatic().isSet()));
        TextMetrics textMetrics = new TextMetrics(hyphenating ? 1 : 0);
        bottom = new Location(document.getHeader().getSection());
        breakAfter = new Location(document.getHeader().getSection());
        reportContext = new ReportContext(report, document.getHeader(), textMetrics, hyphenating);
        contextStack = new ArrayList();
        // The context must exist before the restart points are given positionState, since they
        // copy layoutContext.state.
        pushContext(LayoutContext.STORY.DOCUMENT, document.getHeader().getSection());
        pendingElements = new LinkedList();

        bottom.positionState = new TextLayoutState(layoutContext.state);
        breakAfter.positionState = new TextLayoutState(layoutContext.state);

        documentLayouter = new DocumentLayouter(document, reportContext);
        sectionLayouter = new PageLayoutHandler(reportContext);
        tableLayout = new TableLayouter(reportContext);
        paragraphLayout = new ParagraphLayout(reportContext);
        textLayout = new TextLayout2(reportContext);
        shapeLayout = new ShapeLayout(reportContext);
        footnoteManager = new FootnoteManager(reportContext);
    }


    /**
     * The entry method that the engine call to kick off pagination.
     * @param document the initial doc that will have its layout set for it's each and every item
     */
    public static void layoutReport(ProcessReport report, Document document) throws TagException, DataSourceException, IOException, TemplateParseException, OutputLimitationException {
        DocumentValidator.validate(document);
        Paginator paginator = new Paginator(report, document);
        paginator.documentLayouter.layoutDocument();
        // The count starts at one because addPage only increments it when a further page begins.
        document.getHeader().setNumPages(1);
        DocumentValidator.validate(document);

        DocumentElementIterator iterator = new DocumentElementIterator(document);
        // The loop ends only when all elements are consumed and finishPageIfNeeded returns true. A
        // false return has already seeked the iterator back, so hasNext is true again. An empty
        // document skips the loop entirely.
        if (iterator.hasNext()) {
            // at the end, see if we finished the page (a rewind means we keep going)
            do {
                paginator.layoutElement(iterator.next(), iterator);
            } while (iterator.hasNext() || !paginator.finishPageIfNeeded(iterator));
        }

        DocumentValidator.validate(document);
        paginator.footnoteManager.layoutFootnotes(iterator, paginator.bottom.index, paginator.layoutContext.state, true);

        paginator.documentLayouter.applyListBullets();

        // A limit of zero means no page limit.
        int maxPages = ProcessReport.getMaxReportPages();
        if ((maxPages != 0) && (document.getHeader().getNumPages() > maxPages))
            throw new LicenseException(4, "This license limits reports to " + maxPages + " pages");

        paginator.reportContext.getTextMetrics().reset();
        DocumentValidator.validate(document);
    }


    /** Lays out one element, then ends the column or page where needed. */
    private void layoutElement(Element element, DocumentElementIterator iterator) throws TagException, IOException, DataSourceException, TemplateParseException, OutputLimitationException {
        // The post-decrement lets checkInterval elements pass without a check; the check then runs
        // on the next one, so with 1000 it runs every 1001 elements.
        if (timeoutCounter-- <= 0) {
            reportContext.getProcessReport().checkTimeout();
            timeoutCounter = checkInterval;
        }

        // Taken once, before layout, so every room check for this element uses the same spacing.
        int remainingBottomSpacing = iterator.totalBottomSpacing();

        // Char elements are always queued. Types 9, 47, 49 and 55 are queued only while the
        // current char is not hidden; when hidden, the pending run is flushed instead. Every other
        // type flushes the run. This batching runs before the field check, so every element passes
        // through it.
        switch (element.getType()) {
            case Element.TYPE_CHAR:
                pendingElements.add(element);
                break;

            case Element.TYPE_TEXT:
            case Element.TYPE_FOOTNOTE_REFERENCE:
            case Element.TYPE_FOOTNOTE_REF:
            case Element.TYPE_SYMBOL:
                if ((layoutContext.state.ch == null) || !layoutContext.state.ch.getHidden().getValue()) {
                    pendingElements.add(element);
                    break;
                }
                if (pendingElements.size() > 0) {
                    textLayout.layoutTextRun(iterator, layoutContext.state, shapeLayout.getActivePositions(), pendingElements, lastChar);
                    pendingElements.clear();
                }
                break;

            default:
                if (pendingElements.size() > 0) {
                    textLayout.layoutTextRun(iterator, layoutContext.state, shapeLayout.getActivePositions(), pendingElements, lastChar);
                    pendingElements.clear();
                    // lastChar is updated only when a non-text element flushes the run, not on a
                    // hidden-char flush.
                    lastChar = layoutContext.state.ch;
                }
                break;
        }

        // Fields not written to all reports raise fieldDepth. Every field end lowers it, whichever
        // field it closes.
        if ((fieldDepth > 0) || (element instanceof ElementField)) {
            if ((element instanceof ElementField) && (!((ElementField) element).isWriteToAllReports()))
                fieldDepth++;
            boolean fieldEnd = element instanceof ElementFieldEnd;
            if (fieldEnd)
                fieldDepth--;

            // If we are inside a field that we aren't writing, just keep scanning for the end.
            if ((fieldDepth > 0) || (fieldEnd)) {
                element.setStatus(layoutContext.state.hasRoomFor(remainingBottomSpacing) ? (byte) 4 : (byte) 1);
                return;
            }
        }

        // Mark a visible previous element as split before where needed.
        if (layoutContext.state.hasRoomFor(remainingBottomSpacing))
            resetPreviousStatus(element);

        // Do processing that only applies to certain element types.
        switch (element.getType()) {
            case Element.TYPE_BREAK:
                footnoteManager.handleBreak(iterator, layoutContext.state, (ElementBreak) element);
                break;

            case Element.TYPE_CELL:
                // Cell state is pushed here and popped at the cell end with popState(false,
                // false).
                layoutContext.pushState(false);
                tableLayout.layoutCell(iterator, layoutContext, (ElementCell) element);
                break;

            case Element.TYPE_CHAR:
                layoutContext.state.ch = (ElementChar) element;
                element.setStatus(layoutContext.state.hasRoomFor(remainingBottomSpacing) ? (byte) 4 : (byte) 1);
                break;

            case Element.TYPE_EOLN:
                paragraphLayout.startNewLine(layoutContext.state, (ElementEoln) element);
                break;

            case Element.TYPE_FIELD:
                // Each pushState(true) for fields, paragraphs, tables and content controls is
                // matched by the popState at the corresponding end element.
                layoutContext.pushState(true);
                paragraphLayout.layoutField(layoutContext.state, (ElementField) element);
                break;

            case Element.TYPE_PARA:
                layoutContext.pushState(true);
                paragraphLayout.layoutParagraph(iterator, layoutContext, (ElementPara) element);
                break;

            case Element.TYPE_PICT:
                shapeLayout.layoutPict(iterator, layoutContext, (ElementPict) element, document.getHeader().isExcelTemplate());
                break;

            case Element.TYPE_TAB:
                textLayout.applyTab(iterator, layoutContext, (ElementTab) element);
                break;

            case Element.TYPE_TEXT:
                if ((layoutContext.state.ch != null) && layoutContext.state.ch.getHidden().getValue())
                    element.setStatus(layoutContext.state.hasRoomFor(remainingBottomSpacing) ? (byte) 4 : (byte) 1);
                break;

            case Element.TYPE_TABLE:
                layoutContext.pushState(true);
                ElementTable elemTable = (ElementTable) element;
                // An absolutely positioned table is taken out of the active positions while its
                // own rows are laid out and added back at its end.
                if (elemTable.isAbsPositioned())
                    shapeLayout.removeActive(elemTable);
                tableLayout.layoutTable(iterator, layoutContext, elemTable);
                break;

            case Element.TYPE_TABLE_END:
                ElementTableEnd tableEnd = (ElementTableEnd) element;
                ElementTable endTable = tableEnd.getTable();
                // The table end is laid out before the pop, while the table's own state is
                // current.
                tableLayout.layoutTableEnd(iterator, layoutContext, tableEnd);
                if (endTable.isAbsPositioned()) {
                    layoutContext.popState(false, false);
                    shapeLayout.addActive(endTable);
                    shapeLayout.layoutAbsolute(iterator, layoutContext, endTable);
                }
                else
                    layoutContext.popState(false, true);
                // After a non-absolute table, the following element sees no first paragraph or
                // last line. A paragraph end, by contrast, sets both.
                if (!endTable.isAbsPositioned()) {
                    TextLayoutState resetState = layoutContext.state;
                    layoutContext.state.firstPara = null;
                    resetState.lastLine = null;
                }
                break;

            case Element.TYPE_ROW:
                tableLayout.layoutRow(iterator, layoutContext, (ElementRow) element);
                break;

            case Element.TYPE_ROW_END:
                tableLayout.layoutRowEnd(this, iterator, layoutContext, (ElementRowEnd) element);
                break;

            case Element.TYPE_CELL_END:      // cell is filled in -- pop back up to outer table
                ElementCellEnd elemCellEnd = (ElementCellEnd) element;
                tableLayout.layoutCellEnd(iterator, layoutContext, elemCellEnd);
                // The cell's state is kept across the pop so the outer row can take the larger
                // yPos and startY. A vertically merged cell contributes only at its last merged
                // cell.
                TextLayoutState cellEndState = layoutContext.state;
                layoutContext.popState(false, false);
                if ((!elemCellEnd.getCell().isVertMerged()) || (elemCellEnd.getCell().isLastVertMerged())) {
                    layoutContext.state.yPos = Math.max(layoutContext.state.yPos, cellEndState.yPos);
                    layoutContext.state.startY = Math.max(layoutContext.state.startY, cellEndState.startY);
                }
                break;

            case Element.TYPE_SECTION:
                ElementSection section = (ElementSection) element;

                // a section without a page break may balance the columns instead; if so, stop here
                if ((section.getPageBreak() == 0) && (tryColumnBreak(iterator)))
                    return;
                sectionLayouter.layoutSection(iterator, layoutContext, section);
                breakAfter.capture(iterator.levelAt(0).nextIndex(), layoutContext);
                // Resetting the pass counter gives the next section its own balancing passes.
                cellCount = 0;
                break;

            case Element.TYPE_HEADER:
                shapeLayout.reset();
                pushContext(LayoutContext.STORY.HEADER, layoutContext.section);
                sectionLayouter.layoutHeader(iterator, layoutContext, (ElementHeader) element);
                break;

            case Element.TYPE_HEADER_END:
                shapeLayout.reset();
                sectionLayouter.positionHeader(iterator, layoutContext, (ElementHeaderEnd) element);
                popContext();
                // At the top of a page, the state after the header becomes the restart state, so a
                // rewind restarts below the header.
                if (layoutContext.state.pageStart) {
                    layoutContext.beginLayout();
                    bottom.positionState = new TextLayoutState(layoutContext.state);
                }
                break;

            case Element.TYPE_FIELD_END:
                paragraphLayout.finishField(iterator, layoutContext.state, (ElementFieldEnd) element);
                layoutContext.popState(true, true);
                break;

            case Element.TYPE_FOOTNOTE_REFERENCE:
                if (!footnoteManager.addFootnote(iterator, layoutContext, (ElementFootnoteReference) element)) {
                    layoutContext.state.markPageFull();
                    // When the footnote does not fit, each earlier element, back to and including
                    // the nearest line, gets status 1. The footnote reference itself keeps its
                    // status.
                    for (Element prev = element; (prev.getPrev() != null) && !(prev instanceof ElementLine);) {
                        prev = prev.getPrev();
                        prev.setStatus((byte) 1);
                    }
                }
                break;

            case Element.TYPE_FOOTNOTE:
                shapeLayout.reset();
                // Footnotes are laid out in their own context against the page section, popped
                // again at type 50.
                pushContext(LayoutContext.STORY.FOOTNOTE, layoutContext.baseSection);
                footnoteManager.initPageBounds(layoutContext);
                break;

            case Element.TYPE_FOOTNOTE_END:
                shapeLayout.reset();
                popContext();
                break;

            case Element.TYPE_PARA_END:
                ElementParaEnd paraEnd = (ElementParaEnd) element;
                paragraphLayout.finishParagraph(iterator, layoutContext, (ElementParaEnd) element, shapeLayout.getActivePositions());
                // The line is read before popState, which replaces the state that holds it.
                ElementLine pendLine = layoutContext.state.line;
                layoutContext.popState(true, true);
                layoutContext.state.firstPara = paraEnd.getPara();
                layoutContext.state.lastLine = pendLine;
                break;

            case Element.TYPE_CHART_NATIVE:
                shapeLayout.layoutChart(iterator, layoutContext, (ElementChartNative) element);
                break;

            case Element.TYPE_OBJECT:
                shapeLayout.layoutPict(iterator, layoutContext, (ElementPict) element, document.getHeader().isExcelTemplate());
                break;

            case Element.TYPE_DRAWING:
                shapeLayout.layoutDrawing(iterator, layoutContext, (ElementDrawing) element);
                break;

            case Element.TYPE_PDF:
                boolean fitted = footnoteManager.handlePdf(iterator, layoutContext, (ElementPdf) element);
                // The PDF's own pages are added, plus one if it fitted, minus one if nothing
                // follows. For example, a fitted 3-page PDF that is not last adds 4 pages.
                int numPages = ((ElementPdf) element).getNumPages();
                if (fitted)
                    numPages++;
                if (!iterator.hasNext())
                    numPages--;
                for (int x = numPages; x > 0; x--)
                    addPage();
                layoutContext.beginLayout();
                // The restart point moves past the PDF so a rewind can never reach back into it.
                bottom.capture(iterator.levelAt(0).nextIndex(), layoutContext);
                break;

            case Element.TYPE_WORKSHEET:
                sectionLayouter.layoutWorksheet(iterator, layoutContext, (ElementWorksheet) element);
                breakAfter.capture(iterator.levelAt(0).nextIndex(), layoutContext);
                break;

            case Element.TYPE_TEXTBOX:
                layoutContext.pushState(false);
                ElementTextbox elemTextbox = (ElementTextbox) element;
                shapeLayout.layoutTextbox(iterator, layoutContext, elemTextbox);
                break;

            case Element.TYPE_TEXTBOX_END:
                shapeLayout.layoutTextboxEnd(iterator, layoutContext.state, (ElementTextboxEnd) element);
                layoutContext.popState(false, false);
                break;

            case Element.TYPE_CONTENT_CONTROL:
                layoutContext.pushState(true);
                paragraphLayout.layoutContentControl(layoutContext.state, (ElementContentControl) element);
                break;

            case Element.TYPE_CONTENT_CONTROL_END:
                paragraphLayout.finishContentControl(iterator, layoutContext.state, (ElementContentControlEnd) element);
                layoutContext.popState(true, true);
                break;

            case Element.TYPE_CHART:
                shapeLayout.layoutBlock(iterator, layoutContext, (ElementBlock) element);
                break;

        }

        // In template format 10, every section forces a page move without splitting.
        boolean hasResetBreak = (document.getHeader().getTemplateFormat() == ProcessReport.TEMPLATE_TYPE_PPTX) && (element instanceof ElementSection);

        boolean hardBreak = (element instanceof ElementBreak) && (((ElementBreak) element).getBreak() == ElementBreak.HARD_COLUMN);
        // a row that wants a break after it, in a single top level table, unless it is the last row
        boolean rowBreak = (element instanceof ElementRowEnd) && (((ElementRowEnd) element).getRow().getBreakAfter() == 1)
                && (iterator.countTables() == 1) && (iterator.currentRowIndex() < iterator.topTable().getNumRows() - 1);
        boolean movePageNow = ((element instanceof ElementBreak) && (((ElementBreak) element).getBreak() == ElementBreak.HARD_PAGE)) || rowBreak || hardBreak || hasResetBreak;
        boolean paraOrRowBreak = (element instanceof ElementParaEnd) || (element instanceof ElementRowEnd) || movePageNow;
        // A paragraph, row or break that ends off the page start ends the first pass.
        if (paraOrRowBreak && !layoutContext.state.pageStart)
            reportContext.setFirstPass(false);

        // nothing to do unless we must move now, or a paragraph or row ended without room left
        if ((!movePageNow) && ((layoutContext.state.hasRoomFor(remainingBottomSpacing)) || (!paraOrRowBreak)))
            return;

        // do not split at the end of a row with status 3 or 4, nor in an absolutely positioned table
        if ((rowBreak == false) && (element instanceof ElementRowEnd)) {
            byte rowStatus = ((ElementRowEnd) element).getRow().getStatus();
            if ((rowStatus == 3) || (rowStatus == 4))
                return;
            if (iterator.topTable().isAbsPositioned())
                return;
        }

        // too deep, can't split here
        if (iterator.depth() > 3)
            return;

        // At depth 3 a split is allowed only when the level-1 owner is a field or content control.
        if (iterator.depth() == 3) {
            ElementContainer next = iterator.levelAt(1).getOwner();
            if (!((next instanceof ElementField) || (next instanceof ElementContentControl)))
                return;
        }

        // end the current column and continue in the next one
        if ((layoutContext.section.getColumns().isColumns()) && (layoutContext.state.columnIndex < layoutContext.section.getColumns().getNumColumns() - 1) && (!(element instanceof ElementBreak) || hardBreak)) {
            // A hard break ends the column at the current startY; otherwise the split position is
            // used. Zero means nothing was left in the column, so the page's true top margin is
            // used instead.
            int columnBreak = hardBreak ? layoutContext.state.startY : splitAt(iterator, 5);
            layoutContext.state.columnHeights[layoutContext.state.columnIndex] = (columnBreak != 0 ? columnBreak : layoutContext.baseSection.getTrueTopMargin(layoutContext.baseSection.getNumPages()));
            // The next column starts from the later restart point's state.
            layoutContext.applyState((breakAfter.index > bottom.index) ? breakAfter.positionState : bottom.positionState);
            // While balancing, the last column gets an unbounded bottom so it takes all remaining
            // content.
            if ((cellCount > 0) && (layoutContext.state.columnIndex >= layoutContext.section.getColumns().getNumColumns() - 1)) {
                layoutContext.state.bottomY = Integer.MAX_VALUE;
            }
            return;
        }

        // A false result means the page was rewound for another pass, so footnotes gathered on it
        // are dropped.
        if (!finishPageIfNeeded(iterator)) {
            footnoteManager.reset();
            return;
        }

        DocumentValidator.validate(document);

        if (element instanceof ElementBreak) {
            switch (((ElementBreak) element).getBreak()) {
                case 1:
                case 6:
                    break;

                default:
                    DebugTrace.trace();
                    return;
            }
        }

        else {
            if (!hasResetBreak) {
                splitAt(iterator, 2);    // split off what does not fit on this page
            }
        }
        // Footnotes are placed for the finished page before the page count moves on.
        footnoteManager.layoutFootnotes(iterator, bottom.index, layoutContext.state, false);

        shapeLayout.reset();

        // A page is added only when more top-level elements follow, so no trailing blank page is
        // counted.
        if (iterator.levelAt(0).hasNext())
            addPage();
        layoutContext.beginLayout();
        // A paragraph continued onto the new page gets its indent set again.
        if (layoutContext.state.firstPara != null)
            layoutContext.state.setParaIndent(iterator, layoutContext.state.firstPara);
        // The top of the new page becomes the restart point for later rewinds.
        bottom.capture(iterator.levelAt(0).nextIndex(), layoutContext);
        DocumentValidator.validate(document);
    }


    /**
     * Splits the element before the cursor position at the page end and moves the cursor to the continued part.
     * @param offset the split mode handed to the page splitter.
     * @return the bottom of the last paragraph or table left on this page, or 0 if there is none.
     */
    int splitAt(DocumentElementIterator iterator, int offset) {
        ElementCursor breakCursor = iterator.levelAt(0);
        ElementList bodyArray = breakCursor.getBodyList();

        // If every earlier element has status 4 or 1, the loop ends without a match and the split
        // stays at this index, not index 0.
        int splitIdx = breakCursor.previousIndex();

        // back up to just after a column break or an element that is neither visible nor left off
        ListIterator<Element> iter = bodyArray.listIterator(breakCursor.previousIndex());
        // Walks back over elements with status 4 or 1 and stops after the nearest type-1 break or
        // any element with another status. The split then starts at the element following it.
        while (iter.hasPrevious())
        {
            Element el = iter.previous();
            if ((el instanceof ElementBreak) && (((ElementBreak)el).getBreak() == ElementBreak.HARD_PAGE))
            {
                iter.next();
                splitIdx = iter.nextIndex();
                break;
            }

            if ((el.getStatus() != 4) && (el.getStatus() != 1))
            {
                iter.next();
                splitIdx = iter.nextIndex();
                break;

            }
        }
        

        Element firstEl = (Element) bodyArray.get(splitIdx);
        // A status-4 element is set to 1 before it is handed to the splitter.
        if (firstEl.getStatus() == 4)
            firstEl.setStatus((byte) 1);

        PageSplitter.BreakResult splitElements = PageSplitter.splitElement(firstEl, offset);

        // the split starts with a break right after another break: put the split element ahead of the new break
        if((splitElements.elements.size() > 1) && ((splitElements.elements.get(0) instanceof ElementBreak)
                && (splitIdx > 0) && (bodyArray.get(splitIdx-1) instanceof ElementBreak)))
        {
            int originalBreakType = ((ElementBreak)bodyArray.get(splitIdx-1)).getBreak();
            int addedBreakType = ((ElementBreak)splitElements.elements.get(0)).getBreak();
            if ((originalBreakType == 1 || originalBreakType == 2)
             && (addedBreakType == 1 || addedBreakType == 2))
            {
                AssertException._assert(false);

                Element splitEl = (Element) splitElements.elements.get(1);
                if ((splitEl instanceof ElementTable) && (((ElementTable) splitEl).getNumRows() > 1)) {
                    // A multi-row table is also continued after the break, and that continuation
                    // goes in at index 2.
                    ElementTable tableCont = PageSplitter.continueTable((ElementTable) splitEl, 1);
                    splitElements.elements.set(1, splitElements.elements.get(0));
                    splitElements.elements.set(0, splitEl);
                    splitElements.elements.add(2, tableCont);
                    splitElements.splitIndex++;
                }
                else
                {
                    DebugTrace.traceIf(splitEl instanceof ElementTable);
                    splitElements.elements.set(1, splitElements.elements.get(0));
                    splitElements.elements.set(0, splitEl);
                    splitElements.splitIndex++;
                }

            }
        }

        // The original element is replaced in place by the pieces from the splitter.
        bodyArray.remove(splitIdx);
        bodyArray.addAll(splitIdx, splitElements.elements);

        int seekIdx = splitIdx + splitElements.splitIndex;
        if (seekIdx != -1)
            iterator.seek(seekIdx);

        ElementCursor nextCursor = iterator.levelAt(0);
        // The element now after the cursor is reset so the next pass lays it out from scratch.
        if (nextCursor.hasNext())
            ((Element) nextCursor.getBodyList().get(nextCursor.nextIndex())).recurseResetLayout();

        Element elt = null;
        // The height comes from the last piece before the first break. If the pieces start with a
        // break, the result is 0.
        for (Element curEl : (List<Element>) splitElements.elements) {
            if (curEl instanceof ElementBreak)
                break;
            elt = curEl; // find the last element before the break
        }
        if (elt == null)
            return 0;

        // For any other container, the last paragraph or table in its body is used instead.
        if (!((elt instanceof ElementPara) || (elt instanceof ElementTable)) && (elt instanceof ElementContainer)) {
            ElementList eList = ((ElementContainer) elt).getElementBody();
            for (ListIterator iter2 = eList.listIterator(eList.size()); iter2.hasPrevious();) {
                Element prevE = (Element) iter2.previous();
                if ((prevE instanceof ElementPara) || (prevE instanceof ElementTable)) {
                    elt = prevE;
                    break;
                }
            }
        }

        if (elt instanceof ElementPara)
            return ((ElementPara) elt).getRect().getBottom();
        if (elt instanceof ElementTable)
            return ((ElementTable) elt).getLastRow().getRect().getBottom();
        return 0; // no para or table on the page
    }


    /**
     * Called at the end of a page. If absolutely positioned objects are pending, rewinds to the last restart point.
     * @return true if nothing is pending and the page can end, false if the page was rewound for another pass
     */
    private boolean finishPageIfNeeded(DocumentElementIterator iterator) throws IOException, OutputLimitationException {
        int phase = shapeLayout.getPhase();
        if (!shapeLayout.hasPending())
            return true;

        shapeLayout.advancePhase();

        // phase holds the value from before advancePhase.
        if (phase > 2) {
            DebugTrace.trace();
            LOGGER.info("paragraph anchoring absolutely positioned object, and the object itself, pushed to the next page because the object doesn't leave room for the paragraph");
        }

        // always move forward at least one element so we cannot loop forever
        if ((bottom.index <= lastBreak) && (phase == 0)) {
            AssertException._assert(false);
            bottom.index = lastBreak + 1;    // cut off at least one element.
        }
        lastBreak = bottom.index;

        // merge what was laid out since the restart point, because we are about to rewind
        int numToMerge = iterator.levelAt(0).nextIndex() - bottom.index;
        iterator.levelAt(0).getBodyList().mergePageRange(bottom.index, numToMerge);

        iterator.seek(bottom.index);

        layoutContext.section = bottom.columnSection;
        layoutContext.baseSection = bottom.pageSection;
        if (bottom.index == 0)
            reportContext.setFirstPass(true);
        // breakAfter may never lie past the point we rewind to. After this it shares bottom's
        // positionState object.
        if (bottom.index < breakAfter.index)
            breakAfter.copyFrom(bottom);
        // The state is copied into the live one, so the saved restart state itself stays unchanged
        // across passes.
        layoutContext.state.copyFrom(bottom.positionState);
        sectionLayouter.setupPageMargins(layoutContext);
        DocumentValidator.validate(document);
        return false; // do an additional pass before continuing
    }


    /**
     * When a paragraph, table, break or PDF follows a visible paragraph, table or PDF, marks that previous
     * element as split before.
     * @param element the element the iterator just got to.
     */
    private static void resetPreviousStatus(Element element) {
        Element prev = element.getPrev();
        // Only a previous element with status 4 is changed.
        if ((prev == null) || (prev.getStatus() != 4))
            return;

        // Two consecutive paragraphs never change the previous one's status.
        if ((element instanceof ElementPara) && (prev instanceof ElementPara)) return;
        
        switch(element.getType())
        {
            // The current element must be a paragraph, table, break or PDF, and the previous one a
            // paragraph, table or PDF; the previous one is then set to status 3.
            case Element.TYPE_PARA:
            case Element.TYPE_TABLE:
            case Element.TYPE_BREAK:
            case Element.TYPE_PDF:
            {
                switch(prev.getType())
                {
                    case Element.TYPE_PARA:
                    case Element.TYPE_TABLE:
                    case Element.TYPE_PDF:
                    {
                        DebugTrace.traceIf(prev.getStatus() != 4);
                        prev.setStatus((byte) 3);
                        break;
                    }
                }
                break;
            }
        }
    }


    /**
     * Balances the columns of a section by rewinding and laying it out again with an adjusted column bottom.
     * This can get called multiple times for the same section.
     * @return true if the layout was rewound for another pass
     */
    private boolean tryColumnBreak(DocumentElementIterator iterator) {
        // Balancing runs only in multi-column sections, for at most six passes (cellCount 0 to 5),
        // and never right after the fallback pass.
        if ((!layoutContext.section.getColumns().isColumns()) || (cellCount > 5) || (fallbackUsed)) {
            fallbackUsed = false;
            return false;
        }

        // The column being left records its current startY as its height before the rewind.
        layoutContext.state.columnHeights[layoutContext.state.columnIndex] = layoutContext.state.startY;

        // Restarts from the later of the two restart points; on a tie bottom wins.
        Location column = bottom.index >= breakAfter.index ? bottom : breakAfter;
        int idx = column.index;
        TextLayoutState pos = column.positionState;
        layoutContext.section = column.columnSection;
        layoutContext.baseSection = column.pageSection;

        ElementCursor breakCursor = iterator.levelAt(0);

        if (cellCount == 0) {
            // Find the smallest line text height, kept between 90 and 720.
            minHeight = Integer.MAX_VALUE;
            // Only direct line children of top-level containers between the restart point and the
            // cursor are measured.
            for (ListIterator iter = breakCursor.getBodyList().listIterator(idx); iter.hasNext() && (iter.nextIndex() < breakCursor.nextIndex());) {
                Element elt = (Element) iter.next();
                if (!(elt instanceof ElementContainer))
                    continue;

                for (Element child : (Iterable<Element>) ((ElementContainer) elt).getElementBody()) {
                    if (child instanceof ElementLine)
                        minHeight = Math.min(minHeight, ((ElementLine) child).getNaturalHeight());
                }
            }
            // The clamp keeps the search's stopping step between 90 and 720, even with no lines
            // found (MAX_VALUE becomes 720).
            minHeight = Math.max(Math.min(minHeight, 720), 90);

            targetHeight = bestHeight = layoutContext.state.startY;
            // The first balancing pass aims halfway between the restart point and the unbalanced
            // column end, with a quarter of that span as the step. For example, yPos 2000 and
            // startY 10000 give columnTarget 6000 and step 2000.
            columnTarget = ((targetHeight - pos.yPos) / 2) + pos.yPos;
            step = (targetHeight - pos.yPos) / 4;
        }
        else {
            int maxColH = 0;
            for (int c = 0; c < layoutContext.state.columnHeights.length; c++)
                maxColH = Math.max(maxColH, layoutContext.state.columnHeights[c]);

            bestHeight = Math.min(bestHeight, maxColH);

            // This is a binary search on the column bottom. A tallest column below the previous
            // one lowers the target by step, anything else raises it, and step halves each pass.
            // It stops when step drops below the smallest line height or the tallest column stops
            // changing.
            if (step < minHeight || maxColH == targetHeight) {
                if (bestHeight == layoutContext.state.bottomY)
                    return false;
                // The final pass uses the best height seen plus one and sets fallbackUsed. The
                // next call then returns false once and clears the flag, so the section proceeds.
                columnTarget = bestHeight + 1;
                fallbackUsed = true;
            }
            else {
                if (maxColH < targetHeight)
                    columnTarget -= step;
                else
                    columnTarget += step;
                step /= 2;
                targetHeight = maxColH;
            }
        }
        // merge what was laid out since the restart point before laying it out again
        breakCursor.getBodyList().mergePageRange(idx, breakCursor.nextIndex() - idx);
        layoutContext.state.copyFrom(pos);
        // Capping bottomY at the target is what forces the column to break there on the next pass.
        layoutContext.state.bottomY = columnTarget;
        iterator.seek(idx);
        if (bottom.index == 0)
            reportContext.setFirstPass(true);
        // Absolutely positioned objects and footnotes go back to their saved state so the repeated
        // pass does not count them twice.
        shapeLayout.restoreSavedPositions();
        footnoteManager.reset();

        cellCount++;
        return true;
    }


    /**
     * Lays out the given elements starting at the top left of the rectangle, with no bottom limit.
     */
    public void layoutElements(ElementList body, RectangleInt rect) throws IOException, OutputLimitationException, DataSourceException, TagException, TemplateParseException {
        layoutContext.pushState(false);
        // The nested layout starts at the rectangle's top left with no bottom limit.
        layoutContext.state.xPos = layoutContext.state.marginLeft = rect.x;
        layoutContext.state.marginRight = rect.getRight();
        layoutContext.state.yPos = layoutContext.state.startY = rect.y;
        layoutContext.state.bottomY = Integer.MAX_VALUE;
        // Layout is cleared on every element first, so a repeated call starts from scratch.
        for (DocumentElementIterator iter = new DocumentElementIterator(body); iter.hasNext();)
            iter.next().resetLayout();
        DocumentElementIterator iter = new DocumentElementIterator(body);
        while (iter.hasNext())
            layoutElement(iter.next(), iter);
        // Popping restores the outer state, so the caller's position is unchanged.
        layoutContext.popState(false, false);
    }


    /**
     * Add 1 page, and inform all our counting stuff.
     */
    public void addPage() {
        document.getHeader().setNumPages(document.getHeader().getNumPages() + 1);
        layoutContext.baseSection.setNumPages(layoutContext.baseSection.getNumPages() + 1);
        // A column section without a page break is counted separately only when it differs from
        // the page section.
        if ((layoutContext.section.getPageBreak() == 0) && (layoutContext.section != layoutContext.baseSection))
            layoutContext.section.setNumPages(layoutContext.section.getNumPages() + 1);
        reportContext.getFieldData().setModified(false);
        // From now on the page belongs to the current section.
        layoutContext.baseSection = layoutContext.section;
    }


    /**
     * Push pagination to a new context for the given story and section.
     * @param baseSec the section for the new context.
     */
    private void pushContext(LayoutContext.STORY story, ElementSection baseSec) throws IOException, OutputLimitationException {
        layoutContext = new LayoutContext(story, reportContext, baseSec);
        contextStack.add(layoutContext);
    }


    /**
     * Return to the pagination context (section, element) above the current (inner-most) one.
     */
    private void popContext() {
        // The document context pushed in the constructor is never popped here, so the stack always
        // keeps at least one entry.
        contextStack.remove(contextStack.size() - 1);
        layoutContext = (LayoutContext) contextStack.get(contextStack.size() - 1);
    }


    /**
     * A restart point: the element index, the layout state and the sections in effect there.
     */
    private static class Location {
        /** The index from which we restart. */
        int index;

        /** The layout state at that index. */
        TextLayoutState positionState;

        ElementSection columnSection, pageSection;

        private Location(ElementSection section) {
            this.pageSection = section;
            this.columnSection = section;
        }

        void capture(int index, LayoutContext paginatorCur) {
            this.index = index;
            // The state is copied, so later layout does not change the saved restart state.
            this.positionState = new TextLayoutState(paginatorCur.state);
            this.columnSection = paginatorCur.section;
            this.pageSection = paginatorCur.baseSection;
        }

        void copyFrom(Location loc) {
            this.index = loc.index;
            // The state object is shared with loc, not copied.
            this.positionState = loc.positionState;
            this.columnSection = loc.columnSection;
            this.pageSection = loc.pageSection;
        }

    }

}
