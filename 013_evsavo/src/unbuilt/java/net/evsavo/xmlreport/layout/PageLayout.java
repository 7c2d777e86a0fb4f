/*
 * Paginates a report document. BodyProcessor runs a first pass over the body. A DocIterator then
 * walks every element, and layoutElement sends each one by type to the section, table, inline,
 * tab, float and miscellaneous helpers, which all share one DocState. Layout state lives in a
 * stack of StoryContext objects, so headers and footnotes push their own context and pop back to
 * the body's. After each element the code decides whether a page or column break is due, splits
 * content through insertPageBreak, finishes the page and starts the next one. Two PageCursor
 * snapshots record where the page and the latest section began, so handlePageOverflow and column
 * breaks can rewind the iterator and lay out again from there.
 */
package net.evsavo.xmlreport.layout;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.ListIterator;

import net.evsavo.document.AssertDocBody;
import net.evsavo.document.DocIterator;
import net.evsavo.document.Document;
import net.evsavo.document.IElementBody;
import net.evsavo.document.ListBody;
import net.evsavo.document.RectangleInt;
import net.evsavo.document.TabAttributes;
import net.evsavo.document.TableIterator;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementAbsPosition;
import net.evsavo.document.element.ElementBlock;
import net.evsavo.document.element.ElementBreak;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementDisplay;
import net.evsavo.document.element.ElementEoln;
import net.evsavo.document.element.ElementHeader;
import net.evsavo.document.element.ElementHeaderEnd;
import net.evsavo.document.element.ElementImportStart;
import net.evsavo.document.element.ElementLine;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementParaEnd;
import net.evsavo.document.element.ElementPdf;
import net.evsavo.document.element.ElementPict;
import net.evsavo.document.element.ElementSection;
import net.evsavo.document.element.ElementSectionEnd;
import net.evsavo.document.element.ElementTab;
import net.evsavo.document.element.content_control.ElementContentControl;
import net.evsavo.document.element.content_control.ElementContentControlEnd;
import net.evsavo.document.element.drawing.ElementDrawing;
import net.evsavo.document.element.drawing.ElementGroupShape;
import net.evsavo.document.element.drawing.ElementGroupShapeEnd;
import net.evsavo.document.element.drawing.ElementShape;
import net.evsavo.document.element.drawing.ElementShapeEnd;
import net.evsavo.document.element.excel.ElementWorksheet;
import net.evsavo.document.element.field.ElementField;
import net.evsavo.document.element.field.ElementFieldEnd;
import net.evsavo.document.element.field.ElementFieldTOC;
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
import net.evsavo.env.EquationException;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.TemplateParseException;
import net.evsavo.tags.TagException;
import net.evsavo.util.AssertException;
import net.evsavo.util.LicenseException;
import net.evsavo.xmlreport.ProcessReport;

/**
 * Lays out the document page by page.
 */
@SuppressWarnings({"ReturnOfCollectionOrArrayField", "VariableNotUsedInsideIf", "OverlyLongMethod", "MethodWithMoreThanThreeNegations"})
public class PageLayout {
    // Each helper is built once in the constructor from the same DocState, so none holds layout
    // state apart from the shared context and the StoryContext passed to each call.
    private BodyProcessor bodyProcessor;
    private SectionHandler sectionLayout;
    private TableLayout tableLayout;
    private InlineLayout paraLayout;
    // Unlike its siblings this helper has package access, and it is also handed to
    // pendingShapes.flush when queued shape anchors are laid out.
    TabLayout tabLayout;
    private FloatLayout absPosLayout;
    private MiscHandler breakLayout;

    /** The document we are laying out. */
    private Document document;
    /** Context state for the doc. */
    private DocState context;

    /** A record of context state for a specific element when backtracking on a single page. */
    private PageCursor pageSnapshot;
    // Start index of the last page rewind done by handlePageOverflow, or -1 before any rewind. A
    // first-pass rewind compares against it so it cannot restart twice at the same or an earlier
    // index.
    private int lastPageBreakIndex = -1;
    /** Snapshot of the state at the last section break or the start of the page. */
    private PageCursor alternateSnapshot;
    // Tries to balance columns for continuous sections and for the last column. Its pass count is
    // reset when a section is laid out and when last-column balancing does not return early.
    private final ColumnBalancer columnBalancer = new ColumnBalancer();

    /** Filter for elements that are not laid out. */
    private final FieldNesting elementFilter = new FieldNesting();

    /** Current Story Content Context. */
    private StoryContext storyState;
    /** Stack of the nested story contexts. */
    private ArrayList<StoryContext> storyStack;
    // Queue of anchor elements, mainly chars, whose shapes are laid out together when an element
    // of another kind arrives. The flush also receives the active floats so placement can take
    // them into account.
    private final ShapeQueue pendingShapes = new ShapeQueue();
    // The last char seen when a shape started. It is given back to pendingShapes at the shape end,
    // so anchoring after the shape refers to the char before it, not to content inside the shape.
    private ElementChar shapeAnchorChar;

    private final int PAGE_BREAK_LIMIT = 10;

    /**
     * The number of elements that should elapse between time length checks.
     */
    private static int TIMEOUT_CHECK_INTERVAL = 1000;
    /** Each time we hit 0 we check the user timeout. */
    private int timeCheckCounter = TIMEOUT_CHECK_INTERVAL;

    // Tracks PDF inserts across pages. It reads the output format through a supplier, so the value
    // is fetched when the detector needs it rather than fixed at construction.
    private final PageBreakDetector pdfState;
    /**
     * Logger for this class.
     */
    private static net.evsavo.env.Logger log = net.evsavo.env.Logger.getLogger(PageLayout.class);
    // True for spreadsheet output that is not page based. In that mode layoutElement only keeps
    // the story context in step and lays out tabs.
    private boolean isExcelReport;

    /**
     * Lays out all pages of the document.
     */
    public static void layoutDocument(ProcessReport proc, Document document, boolean horzPageBreaks) throws TagException, DataSourceException, IOException, TemplateParseException, OutputLimitationException, TinyException {
        // Structure checks bracket each phase: before processing, before layout, after the last
        // page and after pending updates.
        AssertDocBody.verify(document);

        PageLayout finalFormat = new PageLayout(proc, document);

        try {
            // First pass over the body. An EquationException raised here is rethrown as a
            // DataSourceException, so callers only see the declared exception types.
            finalFormat.bodyProcessor.process(true);
        } catch (EquationException e) {
            throw new DataSourceException("process()", e, 1);
        }

        // Must run before any layoutElement call. It pushes the document story and creates both
        // PageCursor snapshots, and layoutElement and handlePageOverflow dereference all of them.
        finalFormat.resetState();
        // now start laying out pages, finishing the processing
        document.getDocInfo().setPageCount(1);

        AssertDocBody.verify(document);

        // Walks the top-level body and descends into nested bodies. layoutElement may move this
        // iterator when it splits content, inserts a paragraph part or rewinds a page.
        DocIterator docIterator = new DocIterator(document);

        // Throttle for this outer loop. layoutElement keeps a counter of its own as well, because
        // it is also reached from layoutBody, layoutTextboxes and its own paragraph-end call.
        int timeCheck = TIMEOUT_CHECK_INTERVAL;

        if (docIterator.hasNext()) {
            // The loop runs while elements remain. Once the iterator is exhausted,
            // handlePageOverflow gets one more chance on the final page: if it rewinds (returns
            // false) and elements are available again, layout continues; if no relayout is needed
            // (true), the loop ends.
            do {
                timeCheck = ProcessReport.checkTimeoutThrottled(proc, timeCheck);
                Element element = docIterator.nextElement();
                finalFormat.layoutElement(element, docIterator, true /*canBreak*/);
            } while (docIterator.hasNext() || (!finalFormat.handlePageOverflow(docIterator) && docIterator.hasNext()));
        }

        AssertDocBody.verify(document);

        // And we're done the last page.
        finalFormat.breakLayout.finishPage(docIterator, finalFormat.pageSnapshot.getStartIndex(), finalFormat.storyState.state, true /*atEnd*/);

        finalFormat.bodyProcessor.finish(horzPageBreaks);

        // A limit of 0 means no limit. Otherwise the final page count, including pages counted for
        // PDF inserts, is checked against it.
        int maxPages = proc.getMaxReportPages();
        if (maxPages != 0 && document.getDocInfo().getPageCount() > maxPages)
            throw new LicenseException(4, "This license limits reports to " + maxPages + " pages");

        // Updates queued during layout are applied last, after the page count is final and has
        // passed the license check.
        finalFormat.context.getPendingUpdates().apply();

        AssertDocBody.verify(document);
    }

    private PageLayout(ProcessReport process, Document document) throws IOException, OutputLimitationException {
        this.document = document;

        // Hyphenation applies only to page-based reports. It is on when report.hyphenate is "on",
        // or when it is "template" and the document's own hyphenation setting is set; any other
        // value leaves it off. The result selects formatter mode 1 or 0 and is also passed to
        // DocState.
        boolean hyphenateBreaks = process.isPageBasedReport() && (process.getProperties().getString("report.hyphenate").equals("on") || (process.getProperties().getString("report.hyphenate").equals("template") && document.getDocInfo().getHyphenation().isSet()));
        net.evsavo.xmlreport.TextFormatter formatter = new net.evsavo.xmlreport.TextFormatter((hyphenateBreaks) ? 1 : 0, process.getProperties());
        formatter.setLocale(document.getDocInfo().locale);
        context = new DocState(process, document.getDocInfo(), formatter, hyphenateBreaks);
        isExcelReport = process.isReportTypeExcel() && !process.isPageBasedReport();

        storyStack = new ArrayList<StoryContext>();
        // The lambda captures the PageLayout itself, so it reads context at call time, after the
        // context field has been assigned just above.
        pdfState = new PageBreakDetector(() -> context.getRenderOptions().getOutputFormat());

        bodyProcessor = new BodyProcessor(process, document, context);
        sectionLayout = new SectionHandler(context);
        tableLayout = new TableLayout(context);
        paraLayout = new InlineLayout(context, process.getProperties());
        tabLayout = new TabLayout(context);
        absPosLayout = new FloatLayout(context);
        breakLayout = new MiscHandler(context);
    }

    /**
     * Layout the element in the page. This may mark elements as being off the page <b>or in the previous page</b>.
     */
    private void layoutElement(Element element, /*inout*/ DocIterator docIterator, boolean canBreak) throws TagException, IOException, DataSourceException, TemplateParseException, OutputLimitationException, TinyException {
        // The user timeout is checked once every TIMEOUT_CHECK_INTERVAL calls. The count includes
        // nested calls, so the recursive paragraph-end layout and layoutBody also count toward it.
        if (timeCheckCounter-- <= 0) {
            context.getProcess().checkTimeout();
            timeCheckCounter = TIMEOUT_CHECK_INTERVAL;
        }

        boolean requiresProcessing = false;
        // Spreadsheet path: every element gets status 4, and only the story context is kept in
        // step by opening and closing content for cells, fields, content controls and paragraphs.
        // Tabs are the only type that goes on to real layout below.
        if (isExcelReport) {
            element.setStatus((byte) 4);
            switch (element.getType()) {
                case 2: // cell
                    storyState.beginContent(false);
                    break;
                case 3: // char
                    storyState.state.lastChar = (ElementChar) element;
                    break;
                // This case falls through on purpose. A paragraph records itself as the current
                // para and then opens content the same way fields and content controls do.
                case 6: // paragraph
                    storyState.state.para = (ElementPara) element;
                case 5: // field
                case 31: // content control
                    storyState.beginContent(true);
                    break;
                case 8: // tab
                    requiresProcessing = true;
                    break;
                case 19: // cell end
                    storyState.endContent(false, false);
                    break;
                case 25: // field end
                case 33: // content control end
                    storyState.endContent(true, true);
                    break;
                // Closes content and records the finished paragraph and its last line, as the page
                // path does in case 35.
                case 35: // paragraph end
                    storyState.endContent(true, true);
                    storyState.state.lastPara = ((ElementParaEnd) element).getPara();
                    storyState.state.lastLine = storyState.state.line;
                    break;
                default:
                    break;
            }
            if (!requiresProcessing)
                return;
        }

        // Read once before layout, so the hidden check, the per-element status and the break test
        // after the switch all use the same trailing height.
        int trailingHeight = docIterator.getTrailingHeight();
        // Anchor bookkeeping before layout. A char is queued as a shape anchor. Types 9, 47, 49
        // and 55 flush the queue when the last char is a shape anchor, and are queued themselves
        // otherwise. Any other type flushes a non-empty queue and then sets the anchor char to the
        // current last char.
        switch (element.getType()) {
            case 3:
                pendingShapes.addAnchor(element);  // just an anchor, no spacing
                break;
            case 9:
            case 47:
            case 49:
            case 55:
                if (storyState.state.lastChar != null && storyState.state.lastChar.isShapeAnchor())
                    pendingShapes.flush(tabLayout, docIterator, storyState, absPosLayout.getActiveFloats());
                else
                    pendingShapes.addAnchor(element);  // just an anchor, no spacing
                break;
            default:
                // Process pending shapes.
                if (!pendingShapes.isEmpty()) {
                    pendingShapes.flush(tabLayout, docIterator, storyState, absPosLayout.getActiveFloats());
                    pendingShapes.setAnchorChar(storyState.state.lastChar);
                }
                break;
        }

        // Hidden elements skip all layout and break handling. They still get status 4 or 1
        // depending on whether the story fits, so their status matches the page their neighbours
        // land on.
        if (elementFilter.isHidden(element)) {
            element.setStatus(storyState.fits(trailingHeight) ? (byte) 4 : (byte) 1);
            return;
        }

        // Only while the story fits: a break, paragraph, table or PDF following an element with
        // status 4 may move that neighbour to status 3; see resetPreviousStatus.
        if (storyState.fits(trailingHeight)) {
            resetPreviousStatus(element);
        }

        // Set by the PDF case when the content after the PDF must begin a new page. It forces the
        // break logic below even when everything fits.
        boolean isPdfBreak = false;
        switch (element.getType()) {

            case 1: // break
                breakLayout.layoutBreak(docIterator, storyState, (ElementBreak) element);
                break;

            // A cell opens a nested content state before the table helper positions it. Case 19
            // closes that state and merges its extent back into the row.
            case 2: // cell
                storyState.beginContent(false);
                tableLayout.layoutCell(docIterator, storyState, (ElementCell) element);
                break;

            // Recorded as lastChar for shape anchoring and run properties. Its status is 4 while
            // the story fits and 1 once it does not.
            case 3: // char
                storyState.state.lastChar = (ElementChar) element;
                element.setStatus(storyState.fits(trailingHeight) ? (byte) 4 : (byte) 1);
                break;

            case 4: // end of line
                paraLayout.layoutEoln(storyState, (ElementEoln) element, absPosLayout);
                break;

            case 5: // field
                storyState.beginContent(true);
                paraLayout.layoutField(docIterator, document, storyState, (ElementField) element);
                break;

            // Lines from any earlier attempt are cleared first, because rewinds and relayout
            // passes lay the same paragraph out more than once.
            case 6: { // paragraph
                storyState.beginContent(true);
                ElementPara para = (ElementPara) element;
                para.resetLines();
                paraLayout.layoutPara(docIterator, storyState, para, absPosLayout.getActiveFloats());

                // For a numbered paragraph at the very start of a body, a tab built here, not
                // taken from the body, is laid out after the paragraph so the numbering is
                // followed by a tab position.
                if (docIterator.isAtBodyStart() && para.getParaProps().getNumbering(storyState.section).isEnabled()) {
                    net.evsavo.env.Trap.trap();
                    TabAttributes tabAttrs = new TabAttributes(720, '#', ' ');
                    ElementTab tab = new ElementTab(tabAttrs);
                    tabLayout.layoutTab(docIterator, storyState, tab, 0);
                }
                break;
            }

            // Type 7 pictures are laid out and then adjusted; type 45 pictures further down are
            // only laid out.
            case 7: // picture
                absPosLayout.layoutPict(docIterator, storyState, (ElementPict) element, document.getDocInfo().getPictureCache());
                absPosLayout.adjustPict(storyState, (ElementPict) element);
                break;

            case 8: // tab
                tabLayout.layoutTab(docIterator, storyState, (ElementTab) element, 0);
                break;

            // Type 9 gets a status only when the last char is a shape anchor; otherwise its status
            // is left as it was.
            case 9:
                if (storyState.state.lastChar != null && storyState.state.lastChar.isShapeAnchor())
                    element.setStatus(storyState.fits(trailingHeight) ? (byte) 4 : (byte) 1);
                break;

            case 15: { // table
                storyState.beginContent(true);
                ElementTable tbl = (ElementTable) element;
                tableLayout.layoutTable(docIterator, storyState, tbl, absPosLayout);
                break;
            }

            // Storing the row lets nested cell content see its row; the row end clears it again.
            case 16: // row
                storyState.state.row = (ElementRow) element;
                tableLayout.layoutRow(docIterator, storyState, (ElementRow) element);
                break;

            case 17: { // table end
                ElementTableEnd tableEnd = (ElementTableEnd) element;
                ElementTable table = tableEnd.getTable();
                tableLayout.endTable(docIterator, storyState, tableEnd);
                // setBottom takes the y the table reached while its content state is still open,
                // before endContent below switches the state.
                storyState.setBottom(storyState.state.y);

                // An absolute table closes its content state with both flags false and keeps the
                // larger of the saved yMax and the restored one. Its floats are then cleared and
                // it is laid out again through the float helper.
                if (table.isAbsolute()) {
                    int yMax = storyState.state.yMax;
                    storyState.endContent(false, false);
                    storyState.state.yMax = Math.max(yMax, storyState.state.yMax);
                    absPosLayout.clearTableFloats(table);
                    absPosLayout.layoutTable(docIterator, storyState, table);
                }
                else
                    storyState.endContent(false, true);

                // Wipe out the line record after a table.
                if (!table.isAbsolute()) {
                    // state and storyState.state are the same object here, so both assignments
                    // reset fields of the one record.
                    LayoutState state = storyState.state;
                    storyState.state.lastPara = null;
                    state.lastLine = null;
                }
                break;
            }

            // When a non-header row ends with status 3, the element just before the current table
            // moves from status 4 to 3 if it had status 4.
            case 18: { // row end
                ElementRowEnd rowEnd = (ElementRowEnd) element;
                tableLayout.endRow(this, docIterator, storyState, rowEnd);
                storyState.state.row = null;
                ElementRow row = rowEnd.getRow();
                if (!row.getRowProps().isHeaderRow() && row.getStatus() == 3) {
                    Element prevElement = docIterator.getCurrentTable().getPrev();
                    if (prevElement != null && prevElement.getStatus() == 4)
                        prevElement.setStatus((byte) 3);
                }
                break;
            }

            // cellState is captured before endContent switches storyState.state back to the row's
            // state, so the cell's y and yMax can be merged into it afterwards.
            case 19: { // cell end
                ElementCellEnd cellEnd = (ElementCellEnd) element;
                tableLayout.endCell(docIterator, storyState, cellEnd);
                LayoutState cellState = storyState.state;
                storyState.endContent(false, false);
                if (cellEnd.getCell().isMergeContinuation() && !cellEnd.getCell().isMergeEnd()) {
                    // a merged cell that is not the last of the merge does not extend the row
                }
                else {
                    // Example: a row state at y 500 and a cell that ended at y 620 leave y at 620;
                    // a cell that ended at 480 leaves it at 500.
                    storyState.state.y = Math.max(storyState.state.y, cellState.y);
                    storyState.state.yMax = Math.max(storyState.state.yMax, cellState.yMax);
                }
                break;
            }

            case 20: { // section
                ElementSection section = (ElementSection) element;

                // A continuous section (break type 0) that makes no page breaks in this output
                // format, with balancing allowed, first tries to balance the columns before it. If
                // balance returns true, this call returns at once, before either snapshot moves.
                if (section.getBreakType() == 0 && section.getPageBreakCount(context.getRenderOptions().getOutputFormat(), storyState.section) == 0 && !storyState.state.balanceDisabled && columnBalancer.balance(docIterator, false, storyState, pageSnapshot, alternateSnapshot, this.absPosLayout, this.breakLayout))
                    return;

                // alternateSnapshot marks the position before the section and pageSnapshot the
                // position after it. Column breaks later restore whichever of the two has the
                // greater start index.
                alternateSnapshot.setStart(docIterator.getTableIterator(0).nextIndex(), storyState);
                sectionLayout.layoutSection(docIterator, storyState, section, this.absPosLayout, this.breakLayout, pageSnapshot.getStartIndex());
                pageSnapshot.setStart(docIterator.getTableIterator(0).nextIndex(), storyState);
                columnBalancer.resetPassCount();                  // each new section gets a new chance at balancing

                break;
            }

            case 21: // header
                // Headers get their own story on the current section, so their layout state stays
                // apart from the body's until case 22 pops it.
                pushStory(StoryContext.Kind.HEADER, storyState.section);
                sectionLayout.layoutHeader(docIterator, storyState, (ElementHeader) element);
                break;

            case 22: { // header end
                // The active floats are copied before finishHeader, because the live list is
                // cleared at the end of this case.
                ArrayList<ElementAbsPosition> headerAbsolutePosObjects = new ArrayList<ElementAbsPosition>();
                headerAbsolutePosObjects.addAll(absPosLayout.getActiveFloats());
                sectionLayout.finishHeader(docIterator, storyState, (ElementHeaderEnd) element, headerAbsolutePosObjects);
                popStory();
                // If the header moved the body onto a new page, the body page restarts,
                // pageSnapshot takes the new state, and alternateSnapshot takes its y.
                if (storyState.state.brokePage) {
                    storyState.startPage();
                    pageSnapshot.setState(storyState.state);
                    alternateSnapshot.getState().y = pageSnapshot.getState().y;
                }
                absPosLayout.getActiveFloats().clear();
                break;
            }

            case 25: // field end
                paraLayout.endField(docIterator, storyState, (ElementFieldEnd) element);
                storyState.endContent(true, true);
                break;

            case 26: { // pdf
                ElementPdf pdf = (ElementPdf) element;
                // Each PDF page gets one newPage call. There is one call fewer when the detector
                // reports that the PDF starts a new page and layoutPdf did not insert a break
                // itself. Example: 3 PDF pages, no inserted break, detector true gives 2 calls.
                absPosLayout.reset();
                int numPages = ((ElementPdf) element).getPageCount();
                boolean insertedBreak = breakLayout.layoutPdf(docIterator, storyState, pdf);
                boolean decrementPageCount = pdfState.startsNewPage(pdf);
                if (!insertedBreak && decrementPageCount)
                    numPages--;
                // do new page PDF pages.
                for (int num = numPages; num > 0; num--) {
                    newPage(false);
                }
                pdfState.recordPageCount();

                // Any page break made while handling the PDF is cleared, so it does not count as a
                // break for the content that follows.
                storyState.state.brokePage = false;

                // Look ahead to decide whether the content after the PDF forces a page break.
                Element nextElm = element.getNext();
                // The scan sets isPdfBreak when it finds an import start, a display, an
                // absolute-position element or a table. It also sets it for a section that makes
                // no page breaks of its own, or for a paragraph with visible content or
                // page-break-before. It stops without a break at another PDF or at a section that
                // makes its own breaks. Other elements are skipped, as are blank, hidden or
                // break-only paragraphs.
                while (nextElm != null) {
                    if ((nextElm instanceof ElementImportStart) || (nextElm instanceof ElementDisplay) || (nextElm instanceof ElementAbsPosition) || (nextElm instanceof ElementTable)) {
                        isPdfBreak = true;
                        break;
                    }
                    if ((nextElm instanceof ElementPdf))
                        break;
                    if (nextElm instanceof ElementSection) {
                        ElementSection nextSection = (ElementSection) nextElm;
                        if (nextSection.getPageBreakCount(context.getRenderOptions().getOutputFormat(), storyState.section) > 0)
                            break;
                        isPdfBreak = true;
                        break;
                    }
                    if (!(nextElm instanceof ElementPara)) {
                        nextElm = nextElm.getNext();
                        continue;
                    }
                    ElementPara nextPara = (ElementPara) nextElm;
                    // && binds tighter than ||, so a paragraph with page-break-before forces the
                    // break even when it is blank, hidden or holds only breaks.
                    if (!nextPara.isBlank() && !nextPara.isHidden() && !nextPara.isBreakOnly() || nextPara.getParaProps().isPageBreakBefore()) {
                        isPdfBreak = true;
                        break;
                    }
                    nextElm = nextElm.getNext();

                }
                break;
            }

            case 28: // worksheet
                sectionLayout.layoutWorksheet(docIterator, storyState, (ElementWorksheet) element);
                // Both snapshots move past the worksheet, so no later rewind or column restore
                // goes back before it.
                alternateSnapshot.setStart(docIterator.getTableIterator(0).nextIndex(), storyState);
                pageSnapshot.setStart(docIterator.getTableIterator(0).nextIndex(), storyState);
                break;

            case 29: { // textbox
                storyState.beginContent(false);
                ElementTextbox textbox = (ElementTextbox) element;
                absPosLayout.layoutTextbox(docIterator, storyState, textbox);
                break;
            }

            case 30: { // textbox end
                ElementTextboxEnd textbox = (ElementTextboxEnd) element;
                // The textbox closes its own state and adjusts its frame. If the story no longer
                // fits afterwards, the current paragraph moves to status 1.
                absPosLayout.endTextbox(this, docIterator, storyState.state, textbox);

                storyState.endContent(false, false);

                absPosLayout.adjustTextboxFrame(storyState, (ElementTextbox) textbox.getStart());

                if (!storyState.fits(0) && storyState.state.para != null)
                    storyState.state.para.setStatus((byte) 1);

                break;
            }

            case 31: // content control
                storyState.beginContent(true);
                paraLayout.layoutContentControl(storyState.state, (ElementContentControl) element);
                break;

            case 32:
            case 38: // block
                // Types 32 and 38 both go through layoutBlock.
                absPosLayout.layoutBlock(docIterator, storyState, (ElementBlock) element);
                break;

            case 33: // content control end
                paraLayout.endContentControl(docIterator, storyState, (ElementContentControlEnd) element);
                storyState.endContent(true, true);
                break;

            case 35: { // paragraph end
                ElementParaEnd paraEnd = (ElementParaEnd) element;
                paraLayout.endPara(docIterator, storyState, paraEnd, absPosLayout.getActiveFloats());
                // prevLine is read before endContent replaces the state, so lastPara and lastLine
                // describe the paragraph that just finished.
                ElementLine prevLine = storyState.state.line;
                storyState.endContent(true, true);
                storyState.state.lastPara = paraEnd.getPara();
                storyState.state.lastLine = prevLine; // when clearing, we reset this, not the current line
                break;
            }

            case 45: // picture
                absPosLayout.layoutPict(docIterator, storyState, (ElementPict) element, document.getDocInfo().getPictureCache());
                break;

            case 46: // drawing
                absPosLayout.layoutDrawing(docIterator, storyState, (ElementDrawing) element);
                break;

            case 47: { // footnote reference
                ElementFootnoteReference footnoteReference = (ElementFootnoteReference) element;
                // When layoutFootnoteReference returns false, the current line is cleared. Each
                // element before the reference, back to and including the nearest ElementLine,
                // gets status 1. The reference's own status is not changed here.
                if (!breakLayout.layoutFootnoteReference(docIterator, storyState, footnoteReference)) {
                    storyState.state.clearLine();
                    // mark this element and all elements backwards within the line as on the next page.
                    Element elemLine = element;
                    while (elemLine.getPrev() != null && !(elemLine instanceof ElementLine)) {
                        elemLine = elemLine.getPrev();
                        elemLine.setStatus((byte) 1);
                    }
                }
                break;
            }

            case 48: // footnote
                // Footnotes push a story on the page's section rather than the current section.
                // Float state is reset both on entry and on exit in case 50.
                absPosLayout.reset();
                pushStory(StoryContext.Kind.FOOTNOTE, storyState.pageSection);
                breakLayout.startFootnote(storyState);
                break;

            case 50: // footnote end
                absPosLayout.reset();
                popStory();
                break;

            case 59: // shape
                storyState.beginContent(false);
                // The char before the shape is saved here and given back to pendingShapes at the
                // shape end.
                shapeAnchorChar = storyState.state.lastChar;
                absPosLayout.layoutShape(docIterator, storyState, (ElementShape) element);
                break;

            case 60: { // shape end
                ElementShapeEnd shapeEnd = (ElementShapeEnd) element;
                absPosLayout.endShape(storyState.state, shapeEnd);
                // The position is kept on close only when the current line is an end of line
                // marked keep-position; both endContent flags follow that single test.
                boolean preservePos = ((storyState.state.line instanceof ElementEoln) && ((ElementEoln) storyState.state.line).isKeepPosition());
                storyState.endContent(preservePos, preservePos);
                pendingShapes.setAnchorChar(shapeAnchorChar);
                absPosLayout.adjustShape(storyState, (ElementShape) shapeEnd.getStart());
                break;
            }

            case 61: // group shape
                storyState.beginContent(false);
                absPosLayout.layoutGroupShape(docIterator, storyState, (ElementGroupShape) element);
                break;

            case 62: // group shape end
                absPosLayout.endGroupShape(storyState.state, (ElementGroupShapeEnd) element);
                storyState.endContent(false, false);
                break;

            case 63: { // section end
                ElementSectionEnd end = (ElementSectionEnd) element;
                // At the end of a continuous section, the last paragraph's space-after is added to
                // y if that paragraph produced any lines.
                if (end.getSection().getBreakType() == 0 && storyState.state.lastPara != null && storyState.state.lastPara.getLineCount() > 0)
                    storyState.state.y += storyState.state.lastPara.getParaProps().getSpacing().getAfter().intValue();
                element.setStatus((byte) 4);   // handled
                break;
            }

            default:
                // Every other type counts as laid out (status 4) without further work.
                element.setStatus((byte) 4);
                break;
        }

        if (!canBreak)                              // esp for header/footers
            return;

        // Break classification. In break mode 10 every section is a break. Break type 6 is the
        // hard column break. A row with page break mode 1 forces a break only in a top-level table
        // and not after its last row. Break type 1 together with these three makes up isHardBreak.
        boolean isSlideBreak = (document.getDocInfo().getBreakMode() == 10 && (element instanceof ElementSection));
        boolean isHardColumnBreak = ((element instanceof ElementBreak) && ((ElementBreak) element).getBreakType() == 6);
        boolean isRowHardBreak = (element instanceof ElementRowEnd) && ((ElementRowEnd) element).getRow().getPageBreakMode() == 1 && docIterator.getTableDepth() == 1 && (docIterator.getCurrentRowNumber() < docIterator.getCurrentTable().getRowCount() - 1);
        boolean isHardBreak = ((element instanceof ElementBreak) && ((ElementBreak) element).getBreakType() == 1) || isRowHardBreak || isHardColumnBreak || isSlideBreak;
        // Soft breaks are taken only at paragraph ends, row ends or hard breaks. Reaching such a
        // point without having broken a page clears the top-of-page flag.
        boolean isRootBreakElement = (element instanceof ElementParaEnd) || (element instanceof ElementRowEnd) || isHardBreak;

        if (isRootBreakElement && !storyState.state.brokePage)
            storyState.setTopOfPage(false);

        // Nothing more to do when there is no hard or PDF break and either the story still fits or
        // this is not a point where a soft break may be taken.
        if (!isHardBreak && !isPdfBreak && (storyState.fits(trailingHeight) || !isRootBreakElement))
            return;

        // Single-page output ignores soft and PDF breaks; only hard breaks go further.
        if (!isHardBreak && context.getRenderOptions().isSinglePage())
            return;

        if (element instanceof ElementRowEnd) {
            if (!isHardBreak) {
                ElementTable absTable = docIterator.getCurrentTable();
                // An absolute table with any row taller than the page content height (story bottom
                // minus top margin) is not broken at a row end. Example: bottom 15000 and top
                // margin 1000 give 14000, so a 14500-high row stops the break.
                if (absTable.isAbsolute()) {
                    int pageContentHeight = storyState.state.bottom - storyState.pageSection.getTopMargin(storyState.pageSection.getPageNumber());
                    for (int i = 0; i < absTable.getRowCount(); i++)
                        if (absTable.getRow(i).getBounds().getHeight() > pageContentHeight)
                            return;
                }
            }

            // Toggle row visibility.
            if (isRootBreakElement) {
                ElementTable table = docIterator.getCurrentTable();
                ElementRow currentRow = ((ElementRowEnd) element).getRow();

                // Ensure vertical spanning cells are merged.
                if (docIterator.getCurrentRowNumber() > 0) {
                    // If the ending row is not split (status 2), the merge flags are set on the
                    // previous row instead. Each vertically merged cell is split at both top and
                    // bottom, and it continues the merge unless it is the end of the merge.
                    if (currentRow.getStatus() != 2)
                        currentRow = table.getRow(docIterator.getCurrentRowNumber() - 1);

                    Iterator<ElementCell> cells = currentRow.cellIterator();
                    while (cells.hasNext()) {
                        ElementCell cellOn = cells.next();
                        if (cellOn.isVerticallyMerged()) {
                            cellOn.setContinueMerge(!cellOn.isMergeEnd());
                            cellOn.setSplitTop(true);
                            cellOn.setSplitBottom(true);
                        }
                    }
                }

                // offset picks the row pushed to the next page. For a continuation table with
                // header rows and an unsplit current row, it is the current row itself (offset 0);
                // otherwise it is the next row. Example: current row 4 with offset 1 gives row 5
                // status 1, if the table has more than 5 rows.
                int offset = table.isContinuation() && table.getHeaderRowCount() > 0 && currentRow.getStatus() != 2 ? 0 : 1;
                if (table.getRowCount() > docIterator.getCurrentRowNumber() + offset)
                    table.getRow(docIterator.getCurrentRowNumber() + offset).setStatus((byte) 1);
            }
            else {
                int status = ((ElementRowEnd) element).getRow().getStatus();
                if (status == 3 || status == 4)
                    return;
                ElementTable table = docIterator.getCurrentTable();
                if (table.isAbsolute())
                    return;
            }
        }

        // Below three levels only break elements may break. At exactly three levels a break needs
        // the second iterator's parent to be a field or content control, or, when that iterator
        // has no parent, a row end of a table nested in another table.
        if (docIterator.getDepth() > 3 && !(element instanceof ElementBreak))
            return;

        if (docIterator.getDepth() == 3) {
            Object elemParent = docIterator.getTableIterator(1).getParentElement();
            boolean isNestedEndRowElem = false;
            if ((elemParent == null) && (element instanceof ElementRowEnd)) {
                ElementRow row = ((ElementRowEnd) element).getRow();
                isNestedEndRowElem = row.getTable().getParentOfType(15) != null;
            }
            if (!isNestedEndRowElem && !((elemParent instanceof ElementField)) && !((elemParent instanceof ElementContentControl)))
                return; // MUST be inside a field or a content control
        }

        // A column break applies in multi-column sections to any element except break elements
        // other than the hard column break. It is skipped for an off-page paragraph end that,
        // through keep-with-next paragraphs, leads straight back to a section.
        boolean breakColumn = storyState.hasColumns() && storyState.section.getColumns().isMultiColumn() && (!(element instanceof ElementBreak) || isHardColumnBreak);
        boolean elementIsOffPage = element.getStatus() == 1;
        if (breakColumn && elementIsOffPage)
            breakColumn = !isParaEndAtSectionStart(element);
        if (breakColumn) {
            // Before the last column, a hard column break keeps the current yMax; otherwise
            // content is split with break type 5 and the returned bottom is used. A result of 0
            // records the top margin as the column height. The story is then restored to the
            // snapshot with the later start, and during a balancing pass the last column gets
            // unlimited height.
            if (storyState.state.column < storyState.section.getColumns().getCount() - 1) {
                int yMax = isHardColumnBreak ? storyState.state.yMax : insertPageBreak(docIterator, 5);
                storyState.state.columnHeights[storyState.state.column] = (yMax != 0) ? yMax : storyState.pageSection.getTopMargin(storyState.pageSection.getPageNumber());

                storyState.restore((alternateSnapshot.getStartIndex() > pageSnapshot.getStartIndex()) ? alternateSnapshot.getState() : pageSnapshot.getState());
                if (columnBalancer.getPassCount() > 0 && storyState.state.column >= storyState.section.getColumns().getCount() - 1)
                    storyState.state.bottom = Integer.MAX_VALUE;       // unlimited height
                return;
            }
            // balance the last column
            boolean beforeEndOfPage = !isHardColumnBreak && storyState.state.y + storyState.footnoteHeight < storyState.pageSection.getPageHeight().getValue() - storyState.pageSection.getBottomMargin(storyState.pageSection.getPageNumber()) - 10;
            boolean midBalanceSearch = !isHardColumnBreak && columnBalancer.getPassCount() > 0 && !columnBalancer.isExhausted();
            if (beforeEndOfPage || midBalanceSearch) {
                int yMax = isHardColumnBreak ? storyState.state.yMax : insertPageBreak(docIterator, 5);
                if (columnBalancer.balance(docIterator, (!beforeEndOfPage || yMax >= storyState.state.bottom), storyState, pageSnapshot, alternateSnapshot, this.absPosLayout, this.breakLayout))
                    return;
            }
            // Balancing was not tried or did not return early, so the pass count starts again from
            // zero.
            columnBalancer.resetPassCount();
        }

        // footnotesOverlap is true while content plus footnotes still ends above the bottom. If it
        // is true and handlePageOverflow rewound the page, the gathered footnotes are discarded
        // and this call ends. Otherwise the break goes ahead.
        boolean footnotesOverlap = storyState.state.y + storyState.footnoteHeight < storyState.state.bottom;
        if (!footnotesOverlap || handlePageOverflow(docIterator)) {
            AssertDocBody.verify(document);
        } else {
            breakLayout.discardFootnotes();
            return;
        }

        // A hard break whose current body is a paragraph returns without breaking when the story
        // no longer fits.
        if (isHardBreak && (docIterator.getCurrentBody() instanceof ElementPara) && !storyState.fits(trailingHeight))
            return;

        boolean onHardPageBreak = false;
        if (element instanceof ElementBreak) {
            // Only break types 1 and 6 are handled from here on; any other break type returns.
            switch (((ElementBreak) element).getBreakType()) {
                case 1:
                    onHardPageBreak = true;
                    break;
                case 6:
                    onHardPageBreak = true;
                    break;
                default:
                    net.evsavo.env.Trap.trap();
                    return;
            }

            Element endElement = null;
            boolean paraSplit = false;
            if (element.getParent() instanceof ElementPara) {
                ElementPara parentPara = (ElementPara) element.getParent();

                // Split the paragraph at the break unless the break is its first element.
                if (parentPara.getBody().getFirstItem().getReferenceId() != element.getReferenceId() && parentPara.getParent() instanceof Document) {
                    // Only a top-level paragraph whose first item is not the break is split.
                    // anyRealContentBeforeBreak is true when some item before the break is not a
                    // char.
                    boolean anyRealContentBeforeBreak = false;
                    Iterator<Element> iterator = parentPara.getBody().iterator();
                    while (iterator.hasNext()) {
                        Element elemOn = iterator.next();
                        if (elemOn.getReferenceId() == element.getReferenceId())
                            break;
                        if (!(elemOn instanceof ElementChar)) {
                            anyRealContentBeforeBreak = true;
                            break;
                        }
                    }

                    // beginModify and endModify bracket the body edits, and each removal is
                    // reported through elementRemoved so the iterator's positions stay valid.
                    docIterator.beginModify();
                    paraSplit = true;

                    // Make a new paragraph linked to the one we split.
                    ElementPara paraNextPage = parentPara.copy(3, 0);
                    // The two parts are linked both ways, and the new part ends the chain.
                    parentPara.setNextPart((Element) paraNextPage);
                    paraNextPage.setPrevPart((Element) parentPara);
                    paraNextPage.setNextPart((Element) null);

                    // With nothing but chars before the break, anchor ownership passes to the part
                    // on the next page.
                    if (!anyRealContentBeforeBreak) {
                        parentPara.setAnchorOwner(Boolean.FALSE);
                        paraNextPage.setAnchorOwner(Boolean.TRUE);
                    }

                    boolean pastBreak = false;
                    boolean skippedLeadingEoln = false;
                    ElementChar runPropsOn = null;

                    // Items before the break get status 3, and the last char among them is
                    // remembered. The break itself gets status 3 and is dropped, but a copy of
                    // that char opens the new part. Items after the break get status 1 and move to
                    // the new part, except that a leading end of line is dropped when no real
                    // content came before the break.
                    ListIterator<Element> it = parentPara.getBody().listIterator();
                    while (it.hasNext()) {
                        Element elemOn = it.next();
                        if (elemOn.getReferenceId() == element.getReferenceId()) {
                            elemOn.setStatus((byte) 3);
                            pastBreak = true;
                            if (runPropsOn != null)
                                paraNextPage.getBody().addItem(new ElementChar(runPropsOn));
                            continue;// and throw the break away.
                        }
                        if (!pastBreak) {
                            if (elemOn instanceof ElementChar)
                                runPropsOn = (ElementChar) elemOn;
                            elemOn.setStatus((byte) 3);
                            continue;
                        }
                        elemOn.setStatus((byte) 1);
                        it.remove();
                        docIterator.elementRemoved(parentPara.getBody(), it.nextIndex(), -1);

                        // If there was no real content before the break, skip the leading eoln.
                        if (anyRealContentBeforeBreak || skippedLeadingEoln || !(elemOn instanceof ElementEoln))
                            paraNextPage.getBody().addItem(elemOn);               // move to next page paragraph
                        else
                            skippedLeadingEoln = true;
                    }
                    docIterator.endModify();

                    // The new part is inserted through the top-level iterator, which then advances
                    // over it.
                    TableIterator ti = docIterator.getTableIterator(0);
                    ti.insertElement(paraNextPage);
                    ti.advance();
                }

                // Skip over the breaks to the end of the paragraph.
                for (endElement = docIterator.nextElement(); endElement instanceof ElementBreak; endElement = docIterator.nextElement())
                {}

                // If the breaks are followed by something other than the paragraph end, the
                // iterator steps back so the main loop sees that element. A paragraph end is laid
                // out here with canBreak false, so it cannot start another break.
                if (!(endElement instanceof ElementParaEnd))
                    docIterator.previousElement();
                else
                    layoutElement(endElement, docIterator, false);
            }
            // A hard column break before the last column restores the later snapshot instead of
            // finishing the page. When the paragraph was not split, its height is added to y.
            if (((ElementBreak) element).getBreakType() == 6 && storyState.state.column < storyState.section.getColumns().getCount() - 1) {
                storyState.restore((alternateSnapshot.getStartIndex() > pageSnapshot.getStartIndex()) ? alternateSnapshot.getState() : pageSnapshot.getState());

                if (!paraSplit && endElement instanceof ElementParaEnd) {
                    storyState.state.y += ((ElementParaEnd) endElement).getPara().getBounds().getHeight();
                }

                if (columnBalancer.getPassCount() > 0 && storyState.state.column >= storyState.section.getColumns().getCount() - 1)
                    storyState.state.bottom = Integer.MAX_VALUE;       // unlimited height
                return;
            }
        } else if (!isSlideBreak) {
            // Every non-break element other than a slide break splits content with break type 2.
            // -1 means nothing was inserted, so the page is not finished.
            int val = insertPageBreak(docIterator, 2);
            if (val == -1)
                return;            // no break was inserted
        }

        // Finishes the page from the snapshot start and resets floats. It then counts a new page
        // if shouldIncrementPage allows, restarts the story page, resumes a paragraph carried
        // across the break, and moves pageSnapshot to the current position.
        breakLayout.finishPage(docIterator, pageSnapshot.getStartIndex(), storyState.state, false /*atEnd*/);
        absPosLayout.reset();

        if (shouldIncrementPage(docIterator, onHardPageBreak, element)) {
            // Section page numbers advance unless the element is a break tied to a section break.
            boolean setSectPages = !(element instanceof ElementBreak) || net.evsavo.util.BreakUtils.getSectionBreak((ElementBreak) element) == null;
            newPage(setSectPages);
        }
        storyState.startPage();

        if (storyState.state.lastPara != null)
            storyState.state.continuePara(docIterator, storyState.state.lastPara);

        pageSnapshot.setStart(docIterator.getTableIterator(0).nextIndex(), storyState);

        AssertDocBody.verify(document);
    }

    // Returns true only for an off-page paragraph end whose paragraph, and every earlier paragraph
    // reached, has keep-with-next, and the walk reaches a section. Example: section, A
    // (keep-with-next), B (keep-with-next) ending here gives true; if B lacks keep-with-next the
    // result is false at once.
    private boolean isParaEndAtSectionStart(Element element) {
        if ((element instanceof ElementParaEnd) && element.getStatus() == 1) {
            Element elem = ((ElementParaEnd) element).getPara();
            while (elem instanceof ElementPara) {
                ElementPara para = (ElementPara) elem;
                if (para.getParaProps().getKeepWithNext() != null && para.getParaProps().getKeepWithNext())
                    elem = elem.getPrev();
                else
                    return false;
            }
            return ((elem instanceof ElementSection));
        }
        return false;
    }

    // For a break element, a page counts only if the break advances the page or is a hard column
    // break in the last column. It also must not sit in a parent followed by a PDF, unless that
    // parent also follows a PDF. A page then counts for hard page breaks, or for non-section
    // elements while top-level elements remain.
    private boolean shouldIncrementPage(DocIterator docIterator, boolean onHardPageBreak, Element element) {
        boolean increaseOnHardBreak = true;
        if (element instanceof ElementBreak) {
            ElementBreak breakElem = (ElementBreak) element;
            boolean hardcolLastCol = isLastColumnHardBreak(element);

            increaseOnHardBreak = (breakElem.advancesPage() || hardcolLastCol) && (element.getParent() == null || !(element.getParent().getNext() instanceof ElementPdf) || (element.getParent().getPrev() instanceof ElementPdf));
        }

        boolean isNotElementSectionNext = !(element instanceof ElementSection) && docIterator.getTableIterator(0).hasNext();

        boolean isPdf = element instanceof ElementPdf;
        boolean isPrevBreak = element.getPrev() instanceof ElementBreak;

        // If doing pdf, and we just created a page for it, don't create another page
        return (onHardPageBreak || isNotElementSectionNext) && increaseOnHardBreak && !(isPdf && !isPrevBreak);
    }

    private boolean isLastColumnHardBreak(Element element) {
        if (element instanceof ElementBreak && ((ElementBreak) element).isHardColumn() && storyState.state.column == storyState.section.getColumns().getCount() - 1)
            return true;
        return false;
    }

    // When a break, paragraph, table or PDF element follows a paragraph, table or PDF element that is on the page,
    // marks that previous element as split.
    private static void resetPreviousStatus(Element element) {
        // The exemptions come first: a table after a paragraph, or any paragraph with
        // keep-together or keep-with-previous. && binds tighter than ||, so the paragraph checks
        // apply whatever the previous element is. Otherwise a break, paragraph, table or PDF moves
        // a previous paragraph, table or PDF from status 4 to 3.
        Element elemPrev = element.getPrev();
        if (elemPrev != null && elemPrev.getStatus() == 4) {
            if ((elemPrev instanceof ElementPara) && element instanceof ElementTable || element instanceof ElementPara && (((ElementPara) element).getParaProps() != null && (((ElementPara) element).getParaProps().isKeepTogether() || ((ElementPara) element).getParaProps().isKeepWithPrevious())))
                return;
            switch (element.getType()) {
                case 1:
                case 6:
                case 15:
                case 26:
                    switch (elemPrev.getType()) {
                        case 6:
                        case 15:
                        case 26:
                            net.evsavo.env.Trap.trap(elemPrev.getStatus() != 4);
                            elemPrev.setStatus((byte) 3);
                    }
            }
        }
    }

    // Clears stories left over from processing, starts from the document story on the first
    // section, and creates both snapshots from that story.
    private void resetState() throws OutputLimitationException, IOException {
        if (!storyStack.isEmpty())
            storyStack.clear();
        pushStory(StoryContext.Kind.DOCUMENT, document.getDocInfo().getFirstSection());

        pageSnapshot = new PageCursor(storyState);
        alternateSnapshot = new PageCursor(storyState);
    }

    /**
     * Insert a page or column break before the content that does not fit on the current page.
     *
     * @param breakType the type of break we need to make
     * @return y (bottom) of the content left on this page, 0 if unknown, -1 if no break was inserted
     */
    int insertPageBreak(DocIterator docIterator, int breakType) {
        TableIterator ti = docIterator.getTableIterator(0);
        // At table depth 2 or more, the inner table's status is first copied into the outer row.
        if (docIterator.getTableDepth() >= 2) {
            updateNestedTableStatus(docIterator);
        }
        ListBody body = ti.getBody();
        int index = ti.previousIndex();
        // Scans backwards for the first element whose status is neither 4 nor 1. The break goes
        // just after that element, or at it when it is split (status 2). A type 1 break stops the
        // scan in the same way, whatever its status.
        for (ListIterator<Element> li = body.listIterator(index); li.hasPrevious(); ) {
            Element element = li.previous();
            if ((element instanceof ElementBreak) && ((ElementBreak) element).getBreakType() == 1) {
                if (element.getStatus() != 2)
                    li.next();
                index = li.nextIndex();
                break;
            }
            if ((element.getStatus() == 4 || element.getStatus() == 1))
                continue;
            if (element.getStatus() != 2)
                li.next();
            index = li.nextIndex();
            break;
        }
        Element elemBreak = (Element) body.get(index);

        // A page break placed just before a section with break type 1 is left to that section: -1
        // tells the caller that nothing was inserted. Tables are exempt from this check.
        if (breakType == 2 && elemBreak.getNext() != null && (elemBreak.getNext().getClass().equals(ElementSection.class)) && !(elemBreak instanceof ElementTable)) {
            ElementSection nextElem = ((ElementSection) elemBreak.getNext());
            if (nextElem.getBreakType() == 1)
                return -1;
        }

        // A container still at status 4 becomes status 1. If any of its descendants is split, the
        // container becomes split as well, and when updatePrev holds, earlier descendants with
        // status 4 become 3.
        if (elemBreak.getStatus() == 4)
            elemBreak.setStatus((byte) 1);
        // If this element crosses the page break, mark the element as split and the items before the break as on this page.
        if ((elemBreak instanceof IElementBody) && (elemBreak.getStatus() != 2)) {
            boolean updatePrev = (elemBreak.getStatus() == 4) || (elemBreak.getStatus() == 3);
            IElementBody elemWithBody = (IElementBody) elemBreak;

            DocIterator it = new DocIterator(elemWithBody.getBody());
            while (it.hasNext()) {
                Element next = it.nextElement();
                if (next.getStatus() == 2) {
                    elemBreak.setStatus((byte) 2);
                    if (updatePrev)
                        while (it.hasPrevious()) {
                            Element prev = it.previousElement();
                            if (prev.getStatus() == 4)
                                prev.setStatus((byte) 3);
                        }
                    break;
                }
            }
        }

        // prevIsPageBreak tells the splitter whether the element already follows a page break in
        // the body.
        boolean prevIsPageBreak = ((index > 0) && ((body.get(index - 1)) instanceof ElementBreak) && ((ElementBreak) body.get(index - 1)).isPageBreak());
        // The split result lists the elements that replace elemBreak. nextPageOffset, added to
        // index, gives where the iterator resumes.
        PageSplitter.SplitResult brkElems = PageSplitter.split(elemBreak, breakType, prevIsPageBreak, context.getProcess().isReportTypeOpenXml());

        // When the result starts with a break and the body already has a break just before it, the
        // entries are reordered. For break types 1 or 2, the second entry moves in front of the
        // break, and a table with several rows is split after its first row, with the rest placed
        // after the break. For types 2 or 5, the first two entries swap. Each reorder moves
        // nextPageOffset on by one.
        if (!brkElems.complete && brkElems.elements.size() > 1 && (brkElems.elements.get(0) instanceof ElementBreak) && (index > 0) && ((body.get(index - 1)) instanceof ElementBreak)) {
            int typeBodyElement = ((ElementBreak) ((ElementBreak) body.get(index - 1))).getBreakType();
            int typeBreakElement = ((ElementBreak) ((ElementBreak) brkElems.elements.get(0))).getBreakType();
            if ((typeBodyElement == 1 || typeBodyElement == 2) && (typeBreakElement == 1 || typeBreakElement == 2)) {
                AssertException._assert(false);
                Element elemMove = brkElems.elements.get(1);
                if (elemMove instanceof ElementTable && ((ElementTable) elemMove).getRowCount() > 1) {
                    ElementTable tableNextPage = PageSplitter.splitTable((ElementTable) elemMove, 1 /*startRow*/, context.getProcess().isReportTypeOpenXml());
                    PageSplitter.linkTable(tableNextPage, ((ElementTable) elemMove).getLastRow(), true, context.getProcess().isReportTypeOpenXml());
                    brkElems.elements.set(1, brkElems.elements.get(0));
                    brkElems.elements.set(0, elemMove);
                    brkElems.elements.add(2, (Element) tableNextPage);
                    brkElems.nextPageOffset++;
                }
                else {
                    net.evsavo.env.Trap.trap(elemMove instanceof ElementTable);
                    brkElems.elements.set(1, brkElems.elements.get(0));
                    brkElems.elements.set(0, elemMove);
                    brkElems.nextPageOffset++;
                }
            }
            else if ((typeBodyElement == 2 || typeBodyElement == 5) && (typeBreakElement == 2 || typeBreakElement == 5)) {
                AssertException._assert(false);
                Element elemMove = brkElems.elements.get(0);
                brkElems.elements.set(0, brkElems.elements.get(1));
                brkElems.elements.set(1, elemMove);
                brkElems.nextPageOffset++;
            }
        }

        // Example: the element at index 5 replaced by three elements with nextPageOffset 2 puts
        // the iterator at 7, the third replacement.
        body.removeItem(index);
        body.addAll(index, brkElems.elements);
        int iteratorIndexNextPage = index + brkElems.nextPageOffset;

        // Register any TOC fields in the inserted elements.
        for (Element el : brkElems.elements) {
            // TOC fields inside the replacement elements are added, so BodyProcessor's TOC list
            // also covers these split copies.
            if (el instanceof IElementBody) {
                DocIterator diBreak = new DocIterator(((IElementBody) el).getBody());
                while (diBreak.hasNext()) {
                    Element elInBody = diBreak.nextElement();
                    if (elInBody instanceof ElementFieldTOC)
                        bodyProcessor.getTocFields().add(elInBody);
                }
            }
        }

        if (iteratorIndexNextPage != -1)
            docIterator.setIndex(iteratorIndexNextPage);

        // The element where the next page resumes has its layout reset recursively, so it is laid
        // out from scratch.
        TableIterator tiNextPage = docIterator.getTableIterator(0);
        if (tiNextPage.hasNext()) {
            Element elemNext = (Element) tiNextPage.getBody().get(tiNextPage.nextIndex());
            elemNext.recurseResetLayout();
        }

        // Find the last item on this page, skipping over any breaks.
        Element elemEndOfPage = null;
        // The page's last element is the first replacement before any break. If the replacements
        // start with a break, the body is scanned back from the resume index for the nearest
        // non-break element.
        for (Element elem : brkElems.elements) {
            if (elem instanceof ElementBreak)
                break;
            elemEndOfPage = elem;
        }

        if (elemEndOfPage == null)
            for (ListIterator<Element> li = body.listIterator(iteratorIndexNextPage); li.hasPrevious(); ) {
                Element elemOn = li.previous();
                if (!(elemOn instanceof ElementBreak)) {
                    elemEndOfPage = elemOn;
                    break;
                }
            }

        // A container other than a paragraph or table is searched from its end for its last
        // paragraph or table.
        if (!(elemEndOfPage instanceof ElementPara) && !(elemEndOfPage instanceof ElementTable) && (elemEndOfPage instanceof IElementBody)) {
            ListBody endBody = ((IElementBody) elemEndOfPage).getBody();
            for (ListIterator<Element> li2 = endBody.listIterator(endBody.size()); li2.hasPrevious(); ) {
                Element element2 = li2.previous();
                if (element2 instanceof ElementPara || element2 instanceof ElementTable) {
                    elemEndOfPage = element2;
                    break;
                }
            }
        }

        // The returned y is a paragraph's bottom plus its space-after, or the bottom of a table's
        // last row; anything else gives 0.
        if (elemEndOfPage instanceof ElementPara)
            return ((ElementPara) elemEndOfPage).getBounds().getBottom() + ((ElementPara) elemEndOfPage).getParaProps().getSpacing().getAfter().intValue();
        if (elemEndOfPage instanceof ElementTable)
            return ((ElementTable) elemEndOfPage).getLastRow().getBounds().getBottom();
        return 0;
    }

    /**
     * Aligns the status of a nested table with the status of the row of the outer table that holds it.
     */
    private void updateNestedTableStatus(DocIterator docIterator) {

        // The first and last table iterators are treated as outer and inner; -1 from either means
        // there is nothing to align.
        int outerTableIterator = docIterator.firstTableIndex();
        int innerTableIterator = docIterator.lastTableIndex();

        if (outerTableIterator == -1 || innerTableIterator == -1)
            return;
        TableIterator outerTI = docIterator.getTableIterator(outerTableIterator);
        TableIterator innerTI = docIterator.getTableIterator(innerTableIterator);
        ElementTable outerTable = outerTI.getTable();
        ElementTable innerTable = innerTI.getTable();
        int outerRowInd = outerTI.getRowIndex();
        int innerRowInd = innerTI.getRowIndex();

        boolean hasOnPage = false;
        // The inner table is split (status 2) if any of its rows up to the current one has status
        // 3, and status 1 otherwise; the outer table's current row then takes the same status.
        for (int i = 0; i <= innerRowInd; i++) {
            Element row = innerTable.getRow(i);
            if (row.getStatus() == 3) {
                hasOnPage = true;
                break;
            }
        }
        innerTable.setStatus(hasOnPage ? (byte) 2 : (byte) 1);
        outerTable.getRow(outerRowInd).setStatus(innerTable.getStatus());
    }

    private boolean hasRowSpan(ElementTable table) {
        if (table.getRowCount() == 0)
            return false;

        ElementRow row = table.getRow(0);
        for (int i = 0; i < row.getCellCount(); i++) {
            ElementCell cell = row.getCell(i);
            if (cell.getRowSpan() > 0) {
                return true;
            }
        }
        return false;
    }

    private boolean handlePageOverflow(DocIterator docIterator) throws IOException, OutputLimitationException {
        // The header chosen for this page has its absolutely positioned objects registered before
        // the float helper decides whether the page needs another pass.
        int pageOn = storyState.pageSection.getPageNumber();
        int headerInd = storyState.section.findHeader(pageOn, true, pageOn <= storyState.pageSection.getFirstPageCount().getValue());
        if ((absPosLayout == null) || (headerInd <= -1)) {
            // do nothing
        }
        else {
            ArrayList<ElementAbsPosition> headerAbsPosElm = storyState.section.getHeader(headerInd).getAbsPositions();
            for (ElementAbsPosition elm : headerAbsPosElm) {
                absPosLayout.registerBlock(docIterator, storyState, elm);
            }
        }

        // pagePass is read before nextPass advances it. When no relayout is needed the method
        // returns true and leaves the iterator untouched.
        int pagePass = absPosLayout.getPass();
        if (!absPosLayout.needsRelayout())
            return true;
        absPosLayout.nextPass();
        if (pagePass > 2) {
            net.evsavo.env.Trap.trap();
            log.warn("paragraph anchoring absolutely positioned object, and the object itself, pushed to the next page because the object doesn't leave room for the paragraph");
        }

        // On a first pass, a rewind to or before the last rewind index moves one element past it,
        // so repeated overflow cannot restart at the same place.
        if (pageSnapshot.getStartIndex() <= lastPageBreakIndex && pagePass == 0) {
            AssertException._assert(false);
            pageSnapshot.setStartIndex(lastPageBreakIndex + 1);
        }
        lastPageBreakIndex = pageSnapshot.getStartIndex();
        // Undo all elements in this story back to the start of the page and lay them out again.
        int numElements = docIterator.getTableIterator(0).nextIndex() - pageSnapshot.getStartIndex();
        // Example: snapshot start 12 and iterator next index 20 remove 8 items from index 12, and
        // layout resumes at 12.
        docIterator.getTableIterator(0).getBody().removeItems(pageSnapshot.getStartIndex(), numElements);
        docIterator.setIndex(pageSnapshot.getStartIndex());
        pageSnapshot.applyTo(storyState);

        // A rewind to the body start restores the top-of-page flag. alternateSnapshot is pulled
        // back when it lies past the new start.
        if (pageSnapshot.getStartIndex() == 0)
            storyState.setTopOfPage(true);
        if (pageSnapshot.getStartIndex() < alternateSnapshot.getStartIndex())
            alternateSnapshot.copyFrom(pageSnapshot);
        // The state is copied from the snapshot after applyTo, and the section helper then
        // recomputes the story metrics for the restored state.
        storyState.state.copyFrom(pageSnapshot.getState());
        sectionLayout.updateStoryMetrics(storyState);

        AssertDocBody.verify(document);
        return false;
    }

    // Lays out a separate body inside rect using the current story, with unlimited height. Every
    // element is reset first and then laid out in order, and the content state opened here is
    // closed at the end.
    public void layoutBody(ListBody body, RectangleInt rect) throws IOException, OutputLimitationException, DataSourceException, TagException, TemplateParseException, TinyException {
        storyState.beginContent(false);
        storyState.state.x = storyState.state.left = rect.x;
        storyState.state.right = rect.getRight();
        storyState.state.y = storyState.state.yMax = rect.y;
        storyState.state.bottom = Integer.MAX_VALUE;              // unlimited height

        // First reset all the elements.
        DocIterator docIterator = new DocIterator(body);
        while (docIterator.hasNext()) {
            Element element = docIterator.nextElement();
            element.resetLayout();
        }

        // Now layout all the elements.
        DocIterator docIterator1 = new DocIterator(body);
        while (docIterator1.hasNext()) {
            Element element = docIterator1.nextElement();
            layoutElement(element, docIterator1, true /*canBreak*/);
        }

        storyState.endContent(false, false);
    }

    // Same two passes as layoutBody, but limited to textbox elements and without setting a
    // position or bounds from rect.
    public void layoutTextboxes(ListBody body, RectangleInt rect) throws IOException, OutputLimitationException, DataSourceException, TagException, TemplateParseException, TinyException {
        storyState.beginContent(false);

        // First reset all the textboxes only
        DocIterator docIterator = new DocIterator(body);
        while (docIterator.hasNext()) {
            Element element = docIterator.nextElement();
            if (element instanceof ElementTextbox)
                element.resetLayout();
        }

        // Now layout the textboxes only
        DocIterator docIterator1 = new DocIterator(body);
        while (docIterator1.hasNext()) {
            Element element = docIterator1.nextElement();
            if (element instanceof ElementTextbox)
                layoutElement(element, docIterator1, true /*canBreak*/);
        }

        storyState.endContent(false, false);
    }

    /**
     * Create a page. Increments the document page count and, if asked, the section page numbers.
     */
    public void newPage(boolean setSectPages) {
        // The document page count always grows by one. With setSectPages, the page section's
        // number advances, and a continuous current section other than the page section advances
        // too. The current section then becomes the page section.
        document.getDocInfo().setPageCount(document.getDocInfo().getPageCount() + 1);

        if (setSectPages) {
            storyState.pageSection.setPageNumber(storyState.pageSection.getPageNumber() + 1);
            if (storyState.section.getBreakType() == 0 && storyState.section != storyState.pageSection)
                storyState.section.setPageNumber(storyState.section.getPageNumber() + 1);
        }
        storyState.getPageState().setPending(false);
        storyState.pageSection = storyState.section;
    }

    // The new story becomes current; storyState is always the top entry of storyStack.
    private void pushStory(StoryContext.Kind story, ElementSection section) throws IOException, OutputLimitationException {
        storyState = new StoryContext(story, context, section);
        storyStack.add(storyState);
    }

    // Needs at least two stories on the stack. The document story pushed by resetState stays at
    // the bottom; with only one story left, get(-1) throws IndexOutOfBoundsException.
    private void popStory() {
        storyStack.remove(storyStack.size() - 1);
        storyState = storyStack.get(storyStack.size() - 1);
    }
}
