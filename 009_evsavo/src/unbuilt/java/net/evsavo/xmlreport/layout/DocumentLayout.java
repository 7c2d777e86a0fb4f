package net.evsavo.xmlreport.layout;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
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
import net.evsavo.env.Diagnostics;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.format.TemplateParseException;
import net.evsavo.tags.TagException;
import net.evsavo.util.AssertException;
import net.evsavo.util.LicenseException;
import net.evsavo.xmlreport.ProcessReport;
import net.evsavo.xmlreport.TextMetrics;

import org.apache.log4j.Logger;

/**
 * This class initializes the layout engine, lays out the document and positions all elements in the document,
 * assigning elements to pages, and finally performs another pass to lay out the pages.
 */
public class DocumentLayout {

    /**
     * prepares the document and lays out the pages
     */
    private DocumentPreparer paragraphLayout;

    /**
     * section layout engine
     */
    private LayoutHandler sectionLayout;

    /**
     * table layout engine
     */
    private TableLayout tableLayout;

    /**
     * in-line layout engine
     */
    private ParaLayout inlineLayout;

    /**
     * line and tab layout engine
     */
    private LineLayout tabLayout;

    /**
     * floating elements layout engine
     */
    private FloatingLayout floatingLayout;

    /**
     * footnote and page break layout
     */
    private FootnoteLayout pageBreakLayout;

    /**
     * the document to be laid out
     */
    private Document document;

    /**
     * our context/state
     */
    private LayoutContext context;

    /**
     * the last point we can back up to and restart the layout from.
     */
    private LayoutCheckpoint checkpoint;
    /**
     * last page start position - used to detect and avoid an endless loop when a floating overflow rewinds. We start
     * it with -1 so that a page reset at position 0 is not taken as a repeat.
     */
    private int lastPageStart = -1;

    /**
     * the checkpoint captured before a section was laid out.
     */
    private LayoutCheckpoint savedCheckpoint;

    /**
     * How many times have we rolled back and relaid out the columns? This is used to stop a
     * "layout-rollback-layout-rollback" loop.
     */
    private int overflowCount;

    /**
     * column height limits tried while balancing the columns of a section.
     */
    private int targetWidth, stepWidth, minWidth, lastWidth, firstWidth;

    /**
     * if true, the last attempt of the balancing is being retried.
     */
    private boolean retryPending;

    /**
     * the checkpoint the column balancing backs up to.
     */
    private LayoutCheckpoint chosenCheckpoint;

    /**
     * nesting depth of fields whose content is not laid out
     */
    private int fieldDepth;

    /**
     * the current layout state
     */
    private LayoutContext2 layoutState;

    /**
     * Story states. The bottom entry is the document state pushed by the constructor; headers and
     * footnotes push on top of it.
     */
    private ArrayList<LayoutContext2> stateStack;

    /**
     * runs we're waiting to process.  This is used to group multiple runs into a line.
     */
    private LinkedList<Element> pendingRuns;

    /**
     * the last character processed when the pending runs were laid out.
     */
    private ElementChar lastChar;

    /**
     * for performance reasons, we only check the time every X elements laid out
     */
    private static int checkInterval = 1000;

    /**
     * elements left to lay out before the next time check.
     */
    private int checkCountdown = checkInterval;

    private static Logger LOG = Logger.getLogger(DocumentLayout.class);

    /**
     * Lay out the document, break it down into pages and assign the elements to the pages.
     *
     * @param report    specific report we are generating.
     * @param document  the document being laid out
     * @param pageBased passed on to the page layout.
     * @throws java.io.IOException                             if any errors reading input data or writing output
     * document
     * @throws net.evsavo.env.OutputLimitationException      if the output document would be oversized or overly
     * complex
     * @throws net.evsavo.env.DataSourceException            if a problem occurred reading the data source
     * @throws net.evsavo.tags.TagException                  if a problem occurred processing the tags
     * @throws net.evsavo.format.TemplateParseException      if an error occurred processing the template
     */
    public static void layoutDocument(ProcessReport report, Document document, boolean pageBased) throws TagException, DataSourceException, IOException,
            TemplateParseException, OutputLimitationException {

        AssertDocBody.assertDocument(document);

        DocumentLayout docl = new DocumentLayout(report, document);

        docl.paragraphLayout.process();

        // Page counting restarts at 1 because startNewPage adds one per page.
        document.getHeader().setPageCount(1);

        AssertDocBody.assertDocument(document);

        // go down the doc elements and lay out the elements.
        DocIterator iter = new DocIterator(document);

        // The loop only ends once the elements run out and handleFloatingOverflow accepts the
        // layout. When it returns false it has already rewound the iterator to the checkpoint, so
        // hasNext is checked again and layout resumes from there.
        if (iter.hasNext()) {
            do {
                docl.layoutElement(iter.nextElement(), iter, true);
                // once we call handleFloatingOverflow, the iterator may be rewound, so we have to check it again.
            } while (iter.hasNext() || (!docl.handleFloatingOverflow(iter) && iter.hasNext()));
        }
        AssertDocBody.assertDocument(document);

        // Footnotes still pending at the end of the document are flushed with the final flag set.
        docl.pageBreakLayout.flushFootnotes(iter, docl.checkpoint.startIndex, docl.layoutState.current, true);

        docl.paragraphLayout.layoutPages(pageBased);

        int maxPages = ProcessReport.getMaxReportPages();
        // A limit of 0 means there is no page limit.
        if ((maxPages != 0) && (document.getHeader().getPageCount() > maxPages))
            throw new LicenseException(4, "This license limits reports to " + maxPages + " pages");
        docl.context.getMetrics().reset();

        AssertDocBody.assertDocument(document);
    }

    /**
     * a "checkpoint" is a spot we can back up to and restart the layout from. It contains all the information needed
     * to later back up, and restart at that spot.
     */
    private static class LayoutCheckpoint {
        /**
         * starting iterator position
         */
        int startIndex;
        /**
         * state of the current layout pointers
         */
        LayoutCursor bounds;
        ElementSection firstSection;
        ElementSection lastSection;

        /**
         * Both sections start as the first section. bounds stays null until the constructor of the
         * outer class assigns it.
         */
        private LayoutCheckpoint(ElementSection lastSection) {
            this.lastSection = lastSection;
            this.firstSection = lastSection;
        }

        void capture(int startIndexVar, LayoutContext2 context) {
            startIndex = startIndexVar;
            // A new LayoutCursor is built from the current one at capture time.
            bounds = new LayoutCursor(context.current);
            firstSection = context.section;
            lastSection = context.currentSection;
        }

        void copyFrom(LayoutCheckpoint src) {
            this.startIndex = src.startIndex;
            // The bounds object is shared with src, not rebuilt.
            this.bounds = src.bounds;
            this.firstSection = src.firstSection;
            this.lastSection = src.lastSection;
        }
    }

    private DocumentLayout(ProcessReport pr, Document document) throws IOException, OutputLimitationException {
        this.document = document;
        // The page-based metrics are used only for a page-based report whose hyphenate setting is
        // 2, or is 1 with hyphenation set in the header.
        boolean pageBased = pr.isPageBasedReport()
                && ((pr.getHyphenate() == 2) || (pr.getHyphenate() == 1 && document.getHeader().getHyphenation().isSet()));
        TextMetrics textMetrics = new TextMetrics(pageBased ? 1 : 0);
        checkpoint = new LayoutCheckpoint(document.getHeader().getFirstSection());
        savedCheckpoint = new LayoutCheckpoint(document.getHeader().getFirstSection());
        context = new LayoutContext(pr, document.getHeader(), textMetrics, pageBased);
        stateStack = new ArrayList<>();
        // pushState must run before the checkpoint bounds are set, since it is what assigns
        // layoutState.
        pushState(LayoutContext2.StoryType.DOCUMENT, document.getHeader().getFirstSection());
        pendingRuns = new LinkedList<>();
        checkpoint.bounds = new LayoutCursor(layoutState.current);
        savedCheckpoint.bounds = new LayoutCursor(layoutState.current);

        paragraphLayout = new DocumentPreparer(document, context);
        sectionLayout = new LayoutHandler(context);
        tableLayout = new TableLayout(context);
        inlineLayout = new ParaLayout(context);
        tabLayout = new LineLayout(context);
        floatingLayout = new FloatingLayout(context);
        pageBreakLayout = new FootnoteLayout(context);
    }

    private void layoutElement(Element element, DocIterator iter, boolean processChecks) throws TagException, IOException, DataSourceException,
            TemplateParseException, OutputLimitationException {

        // The post-decrement means the timeout is checked on every 1001st element: the counter
        // runs from 1000 down to 0, then resets.
        if ((checkCountdown--) <= 0) {
            context.getReport().checkTimeout();
            checkCountdown = checkInterval;
        }

        int width = iter.getWidth();

        // we lay out runs when they end (when we encounter any element which isn't a run)
        switch (element.getType()) {
            // After an end of line these element types flush the pending runs instead of joining
            // them. Unlike in the default case, lastChar is not updated here.
            case 9:
            case 47:
            case 49:
            case 55:
                // after the end of a line these start a new line, so the pending runs are laid out first
                if ((layoutState.current.lastChar == null) || !layoutState.current.lastChar.isAfterEndOfLine())
                    pendingRuns.add(element);
                else {
                    if (pendingRuns.size() > 0) {
                        tabLayout.layoutLine(iter, layoutState, floatingLayout.getActive(), pendingRuns, lastChar);
                        pendingRuns.clear();
                    }
                }
                break;
            case 3:
                pendingRuns.add(element);
                break;
            default:
                // lastChar records the last character of this flush for the next call to
                // layoutLine.
                if (pendingRuns.size() > 0) {
                    // we lay out run(s) when they end
                    tabLayout.layoutLine(iter, layoutState, floatingLayout.getActive(), pendingRuns, lastChar);
                    pendingRuns.clear();
                    lastChar = layoutState.current.lastChar;
                }
                break;
        }

        // if in a field which is not laid out, any elements in the field are skipped.
        if ((fieldDepth > 0) || (element instanceof ElementField)) {
            if ((element instanceof ElementField) && ((fieldDepth > 0) || !((ElementField) element).isDisplayed()))
                fieldDepth++;

            boolean fieldEnd = (element instanceof ElementFieldEnd);
            if (fieldEnd)
                fieldDepth--;

            // The field end that brings the depth back to 0 is also only given a status, not laid
            // out.
            if ((fieldDepth > 0) || fieldEnd) {
                element.setStatus(layoutState.canFit(width) ? (byte) 4 : (byte) 1);
                return;
            }
        }

        // The preceding element is adjusted only when the current one can fit.
        if (layoutState.canFit(width))
            adjustPrecedingStatus(element);

        switch (element.getType()) {
            case 6: {
                layoutState.pushState(true);
                ElementPara para = (ElementPara) element;
                inlineLayout.layoutParagraph(iter, layoutState, para);

                if (iter.isAtBodyEnd() && para.getAttributes().getJustification().isAligned()) {
                    Diagnostics.trap();
                    TabAttributes tab = new TabAttributes(720, '#', ' ');
                    ElementTab tabCtl = new ElementTab(tab);
                    // The tab is built only to be laid out here at position 0. It is never added
                    // to the document.
                    tabLayout.layoutTab(iter, layoutState, tabCtl, 0);
                }
                break;
            }
            case 20: {
                ElementSection section = (ElementSection) element;
                // tryTableReflow is only called when the other three tests pass. If it returns
                // true the iterator has been rewound, so this section is not laid out now.
                if ((section.getBreakType() == 0) && (section.getStartPage(context.getHeader().getPageCount(), layoutState.section) == 0)
                        && !layoutState.current.wasBroken && tryTableReflow(iter))
                    return;

                // savedCheckpoint marks the position before the section and checkpoint the
                // position after it. Resetting overflowCount makes the next balancing pick its
                // back-up point afresh.
                savedCheckpoint.capture(iter.getIterator(0).nextIndex(), layoutState);
                sectionLayout.layoutSection(iter, layoutState, section, floatingLayout);
                checkpoint.capture(iter.getIterator(0).nextIndex(), layoutState);
                overflowCount = 0;
                break;
            }
            case 21:
                floatingLayout.reset();
                // Header and footnote stories get their own state on the stack. Each push here
                // must be matched by the pop in the end case.
                pushState(LayoutContext2.StoryType.HEADER, layoutState.section);
                sectionLayout.applyHeader(iter, layoutState, (ElementHeader) element);
                break;
            case 22:
                floatingLayout.reset();
                sectionLayout.finishHeader(iter, layoutState, (ElementHeaderEnd) element);
                popState();
                // The checkpoint bounds are rebased here. savedCheckpoint takes only sectionX and
                // keeps its own other bounds.
                if (layoutState.current.fitsWidth) {
                    layoutState.beginSection();
                    checkpoint.bounds = new LayoutCursor(layoutState.current);
                    savedCheckpoint.bounds.sectionX = checkpoint.bounds.sectionX;
                }
                break;
            case 15: {
                layoutState.pushState(true);
                ElementTable table = (ElementTable) element;
                if (table.isFloating()) {
                    // The table is unregistered before the overlap test, so its own earlier
                    // position is not counted.
                    floatingLayout.unregister(table);

                    if (!table.hasFixedPosition()) {
                        TableLayout.alignTable(iter, layoutState, table);

                        // move the table below any floating element it would overlap
                        RectangleInt rc = new RectangleInt(layoutState.current.curPos, layoutState.current.sectionX, Math.max(1, table.getProperties().getWidth().getValue()), 1);
                        Iterator<ElementAbsPosition> iter2 = floatingLayout.getActive().iterator();
                        while (iter2.hasNext()) {
                            ElementAbsPosition oldpos = iter2.next();
                            RectangleInt oldrc = oldpos.getPosition();
                            if (oldpos instanceof ElementTable)
                                oldrc.height += ((ElementTable) oldpos).getProperties().getBorders().getBottomBorder().getWidth() / 2;

                            if (rc.hasIntersection(oldrc))
                                layoutState.current.sectionX = Math.max(layoutState.current.sectionX, oldrc.getBottom());
                        }
                    }
                }

                tableLayout.startTable(iter, layoutState, table);
                break;
            }
            case 16:
                layoutState.current.currentRow = (ElementRow) element;

                tableLayout.startRow(iter, layoutState, (ElementRow) element);
                break;
            case 2:
                layoutState.pushState(false);
                tableLayout.startCell(iter, layoutState, (ElementCell) element);
                break;
            case 19: {
                ElementCellEnd cellEnd = (ElementCellEnd) element;
                tableLayout.finishCell(iter, layoutState, cellEnd);

                // end must be read before popState, because afterwards current is the enclosing
                // cursor.
                LayoutCursor end = layoutState.current;
                layoutState.popState(false, false);
                // Of a merged range only the last cell extends the row's sectionX and sectionY.
                if (cellEnd.getCell().isMerged() && !cellEnd.getCell().isMergeLast())
                    break;  // no expansion for these cells
                layoutState.current.sectionX = Math.max(layoutState.current.sectionX, end.sectionX);
                layoutState.current.sectionY = Math.max(layoutState.current.sectionY, end.sectionY);
                break;
            }
            case 18: {
                ElementRowEnd endRow = (ElementRowEnd) element;
                tableLayout.finishRow(this, iter, layoutState, endRow);
                layoutState.current.currentRow = null;
                ElementRow row = endRow.getRow();
                // When a row that may split ends with status 3, the element just before the table
                // moves from status 4 to 3.
                if (!row.getProperties().isCantSplit() && (row.getStatus() == 3)) {
                    Element elem = iter.currentTable().getPrev();
                    if ((elem != null) && (elem.getStatus() == 4))
                        elem.setStatus((byte) 3);
                }
                break;
            }
            case 17: {
                ElementTableEnd endTable = (ElementTableEnd) element;
                ElementTable startTable = endTable.getTable();
                tableLayout.finishTable(iter, layoutState, endTable);
                // The maximum width is raised before the state is popped, while sectionX still
                // holds the table's extent.
                context.raiseMaxWidth(layoutState.current.sectionX);

                if (startTable.isFloating()) {
                    // in these cases we have to be sure to set below objects below the table
                    int sectionY = layoutState.current.sectionY;
                    layoutState.popState(false, false);
                    layoutState.current.sectionY = Math.max(sectionY, layoutState.current.sectionY);

                    floatingLayout.register(startTable);
                    floatingLayout.layoutTable(iter, layoutState, startTable);
                } else {
                    layoutState.popState(false, true);
                }

                if (!startTable.isFloating()) {
                    LayoutCursor cursor = layoutState.current;
                    // After a non-floating table, the next paragraph has no tail paragraph or line
                    // to join.
                    layoutState.current.tailPara = null;
                    cursor.tailLine = null;
                }
                break;
            }

            case 5:
                layoutState.pushState(true);
                inlineLayout.layoutField(iter, layoutState.current, (ElementField) element);
                break;
            case 25:
                inlineLayout.layoutFieldEnd(iter, layoutState, (ElementFieldEnd) element);
                layoutState.popState(true, true);
                break;

            case 4:
                inlineLayout.layoutEoln(layoutState, (ElementEoln) element, floatingLayout);
                break;
            case 8:
                tabLayout.layoutTab(iter, layoutState, (ElementTab) element, 0);
                break;
            case 9:
                if ((layoutState.current.lastChar != null) && layoutState.current.lastChar.isAfterEndOfLine())
                    element.setStatus(layoutState.canFit(width) ? (byte) 4 : (byte) 1);
                break;
            case 1:
                pageBreakLayout.handleBreak(iter, layoutState.current, (ElementBreak) element);
                break;
            case 35: {
                ElementParaEnd paraEnd = (ElementParaEnd) element;
                inlineLayout.layoutParagraphEnd(iter, layoutState, paraEnd, floatingLayout.getActive());

                // headLine is taken before the pop and handed to the enclosing cursor along with
                // the finished paragraph.
                ElementLine head = layoutState.current.headLine;
                layoutState.popState(true, true);
                layoutState.current.tailPara = paraEnd.getPara();
                layoutState.current.tailLine = head;
                break;
            }
            case 29:
                layoutState.pushState(false);
                floatingLayout.layoutTextbox(iter, layoutState, (ElementTextbox) element);
                break;
            case 30: {
                ElementTextboxEnd textboxEnd = (ElementTextboxEnd) element;
                floatingLayout.endTextbox(this, iter, layoutState.current, textboxEnd);
                layoutState.popState(false, false);
                // If nothing fits after the textbox, not even width 0, the paragraph head is
                // marked with status 1.
                if (!layoutState.canFit(0) && (layoutState.current.headPara != null))
                    layoutState.current.headPara.setStatus((byte) 1);
                break;
            }
            case 31:
                layoutState.pushState(true);
                inlineLayout.adjustForContentControl(layoutState.current, (ElementContentControl) element);
                break;
            case 33:
                inlineLayout.layoutContentControlEnd(iter, layoutState, (ElementContentControlEnd) element);
                layoutState.popState(true, true);
                break;
            case 7:
                floatingLayout.layoutPict(iter, layoutState, (ElementPict) element, document.getHeader().getPictureSettings());
                break;
            case 45:
                floatingLayout.layoutPict(iter, layoutState, (ElementPict) element, document.getHeader().getPictureSettings());
                break;
            case 32:
                floatingLayout.layoutBlock(iter, layoutState, (ElementBlock) element);
                break;
            case 26: {
                floatingLayout.reset();
                boolean haveFirst = pageBreakLayout.handlePdf(iter, layoutState, (ElementPdf) element);
                // Worked example: a 3-page PDF with haveFirst true needs 4 new pages, or 3 if it
                // is the last element. A 1-page PDF that is last and has no first page adds none.
                int pdfPages = ((ElementPdf) element).getPageCount();
                if (haveFirst)
                    pdfPages++;

                boolean pdfLast = !iter.hasNext();
                if (pdfLast)
                    pdfPages--;

                for (int i = pdfPages; i > 0; i--)
                    startNewPage();

                layoutState.beginSection();
                // Capturing the checkpoint after the PDF pages stops a later rewind from adding
                // those pages again.
                checkpoint.capture(iter.getIterator(0).nextIndex(), layoutState);
                break;
            }
            case 28:
                sectionLayout.layoutWorksheet(iter, layoutState, (ElementWorksheet) element);
                savedCheckpoint.capture(iter.getIterator(0).nextIndex(), layoutState);
                // Both checkpoints are set to the position after the worksheet.
                checkpoint.capture(iter.getIterator(0).nextIndex(), layoutState);
                break;
            case 38:
                floatingLayout.layoutChart(iter, layoutState, (ElementChartNative) element);
                break;

            case 46:
                floatingLayout.layoutDrawing(iter, layoutState, (ElementDrawing) element);
                break;
            case 59:
                layoutState.pushState(false);
                floatingLayout.layoutShape(iter, layoutState, (ElementShape) element);
                break;
            case 60:
                floatingLayout.endShape(layoutState.current, (ElementShapeEnd) element);
                layoutState.popState(false, false);
                break;
            case 61:
                layoutState.pushState(false);
                floatingLayout.layoutGroup(iter, layoutState, (ElementGroupShape) element);
                break;
            case 62:
                floatingLayout.endGroup(layoutState.current, (ElementGroupShapeEnd) element);
                layoutState.popState(false, false);
                break;

            case 3:
                layoutState.current.lastChar = (ElementChar) element;
                element.setStatus(layoutState.canFit(width) ? (byte) 4 : (byte) 1);
                break;
            case 47: {
                ElementFootnoteReference footnoteReference = (ElementFootnoteReference) element;
                if (!pageBreakLayout.addFootnote(iter, layoutState, footnoteReference)) {
                    layoutState.current.resetToLimit();
                    // mark everything back to the start of the line
                    Element elem = element;
                    // The walk marks every earlier element with status 1, up to and including the
                    // ElementLine that starts the line, or up to the first element of the list.
                    // The footnote reference itself is not marked here.
                    while (((elem.getPrev() != null) && !(elem instanceof ElementLine))) {
                        elem = elem.getPrev();
                        elem.setStatus((byte) 1);
                    }
                }
                break;
            }
            case 48:
                floatingLayout.reset();
                pushState(LayoutContext2.StoryType.FOOTNOTE, layoutState.currentSection);
                pageBreakLayout.configureArea(layoutState);
                break;
            case 50:
                floatingLayout.reset();
                popState();
                break;
            default:
                element.setStatus((byte) 4);
                break;
        }

        // With processChecks false, as in the recursive call below, no column or page break
        // handling runs.
        if (!processChecks)
            return;

        boolean changeSection = (document.getHeader().getDocumentType() == 10)
                && (element instanceof ElementSection);
        boolean nativeBreak = (element instanceof ElementBreak)
                && (((ElementBreak) element).getBreakType() == 6);
        // A row break of type 1 forces a new column only for an outermost row that is not the
        // table's last row.
        boolean colOverflow = (element instanceof ElementRowEnd) && (((ElementRowEnd) element).getRow().getBreakType() == 1)
                && (iter.getRowLevel() == 1) &&
                (iter.currentRowIndex() < (iter.currentTable().getRowCount() - 1));
        boolean nextColumn = ((element instanceof ElementBreak) && (((ElementBreak) element).getBreakType() == 1))
                || colOverflow || nativeBreak || changeSection;
        boolean endParaCol = (element instanceof ElementParaEnd) || (element instanceof ElementRowEnd) || nextColumn;
        if (endParaCol && !layoutState.current.fitsWidth)
            context.setStarted(false);
        // Without a forced column change there is nothing to do unless the element overflowed and
        // ends a paragraph or row.
        if (!nextColumn && (layoutState.canFit(width) || !endParaCol))
            return;          // no break, and it fits or is not the end of a paragraph - nothing to do

        if (element instanceof ElementRowEnd) {
            if (endParaCol) {
                ElementTable tbl = iter.currentTable();
                // The following row, if any, gets status 1.
                if (tbl.getRowCount() > (iter.currentRowIndex() + 1))
                    tbl.getRow(iter.currentRowIndex() + 1).setStatus((byte) 1);
            } else {
                byte status = ((ElementRowEnd) element).getRow().getStatus();
                if ((status == 3) || (status == 4))
                    return;
                if (iter.currentTable().isFloating())
                    return;
            }
        }

        // Never break deeper than the second level, except for a break
        if ((iter.getDepth() > 3) && !(element instanceof ElementBreak))
            return;
        // At depth 3 a break point is allowed only when the owner at level 1 is a field or content
        // control.
        if (iter.getDepth() == 3) {
            // second level is allowed only in a field or content control
            IElementBody parent = iter.getIterator(1).getOwner();
            if (!(parent instanceof ElementField) && !(parent instanceof ElementContentControl))
                return;
        }

        // move to the next column (if any) and start layout there
        if (layoutState.section.getLinkInfo().isMultiColumn() && (layoutState.current.lineIndex < (layoutState.section.getLinkInfo().getColumnCount() - 1))
                && (!(element instanceof ElementBreak) || nativeBreak)) {
            // A native column break uses the current sectionY. Otherwise the element is split at
            // level 5, and the bottom it returns becomes this column's width.
            int colWidth = nativeBreak ? layoutState.current.sectionY : relayoutAt(iter, 5);
            layoutState.current.columnWidths[layoutState.current.lineIndex] = (colWidth != 0) ? colWidth : layoutState.currentSection
                    .getColumnBottom(layoutState.currentSection.getHeaderCount());

            if (!nextColumn) {
                // Layout continues in the next column from whichever checkpoint lies further on.
                layoutState.advanceTo((savedCheckpoint.startIndex > checkpoint.startIndex) ? savedCheckpoint.bounds
                        : checkpoint.bounds);
                if ((overflowCount > 0) && (layoutState.current.lineIndex >= (layoutState.section.getLinkInfo().getColumnCount() - 1)))
                    layoutState.current.limit = Integer.MAX_VALUE; // restore to having all available room
                return;
            }
        }
        // A false result means the iterator was rewound to the checkpoint. Pending footnotes are
        // dropped and layout resumes from there.
        if (!handleFloatingOverflow(iter)) {
            pageBreakLayout.clearPending();
            return;
        }
        AssertDocBody.assertDocument(document);

        boolean pageBreak = false;
        if (element instanceof ElementBreak) {
            switch (((ElementBreak) element).getBreakType()) {
                case 1:
                    pageBreak = true;
                    break;
                case 6:
                    pageBreak = true;
                    break;
                default:
                    Diagnostics.trap();
                    return;
            }

            // page break mid-paragraph: we rewrite the document so the rest of the paragraph is laid out on the
            // next page.
            ElementPara elemPara = null;
            boolean fIndexIncreased = false;
            Element newParaEnd = null;
            if (!(element.getParent() instanceof ElementPara)) {
                Diagnostics.trap();
            } else {
                elemPara = (ElementPara) element.getParent();
                // The paragraph is split only when the break is not its last element and the
                // paragraph sits directly in the document.
                if ((elemPara.getListBody().lastElement().getReferenceId() != element.getReferenceId()) && (elemPara.getParent() instanceof Document)) {
                    fIndexIncreased = true;
                    ElementPara newp = elemPara.copyAt(3, 0);
                    elemPara.setNext((Element) newp);
                    newp.setPrev((Element) elemPara);
                    newp.setNext((Element) null);

                    // we want everything before in the old, and afterward in the copy/new para
                    boolean usedBrk = false;
                    // This local shadows the lastChar field, so the field is left unchanged.
                    ElementChar lastChar = null;
                    for (Iterator<Element> i3 = elemPara.getListBody().iterator(); i3.hasNext(); ) {
                        Element elemRun = i3.next();
                        if (elemRun.getReferenceId() == element.getReferenceId()) {
                            usedBrk = true;
                            elemRun.setStatus((byte) 3);
                            // A copy of the last character before the break becomes the first
                            // element of the new paragraph.
                            if (lastChar != null)
                                newp.getListBody().append(new ElementChar(lastChar));
                        } else if (!usedBrk) {
                            if (elemRun instanceof ElementChar)
                                lastChar = (ElementChar) elemRun;
                            elemRun.setStatus((byte) 3);
                        } else {
                            elemRun.setStatus((byte) 1);
                            // Everything after the break is moved out of the old paragraph into
                            // the new one and marked with status 1.
                            i3.remove();
                            newp.getListBody().append(elemRun);
                        }
                    }

                    // The new paragraph is inserted at the top level and the iterator steps back
                    // over it, so that it is visited next.
                    TableIterator i2 = iter.getIterator(0);
                    i2.insert(newp);
                    i2.previousElement();
                }

                newParaEnd = iter.nextElement();
                if (!(newParaEnd instanceof ElementParaEnd)) {
                    Diagnostics.trap();
                    // If the next element is not a paragraph end, the iterator is stepped back and
                    // that element is laid out normally.
                    iter.previousElement();
                } else {
                    // we have a complete paragraph
                    layoutElement(newParaEnd, iter, false);
                }
            }

            if ((((ElementBreak) element).getBreakType() == 6)
                    && (layoutState.current.lineIndex < (layoutState.section.getLinkInfo().getColumnCount() - 1))) {
                layoutState.advanceTo((savedCheckpoint.startIndex > checkpoint.startIndex) ? savedCheckpoint.bounds
                        : checkpoint.bounds);
                // When the paragraph was not split, the paragraph just ended is placed below the
                // restart position by its height.
                if (!fIndexIncreased && (newParaEnd instanceof ElementParaEnd))
                    layoutState.current.sectionX += ((ElementParaEnd) newParaEnd).getPara().getBounds().getHeight();

                if ((overflowCount > 0) && (layoutState.current.lineIndex >= (layoutState.section.getLinkInfo().getColumnCount() - 1)))
                    layoutState.current.limit = Integer.MAX_VALUE; // restore to having all available room
                return;
            }
        } else {
            if (!changeSection)
                relayoutAt(iter, 2);
        }

        // Footnotes are flushed before the floats are reset and the new page begins.
        pageBreakLayout.flushFootnotes(iter, checkpoint.startIndex, layoutState.current, false);

        floatingLayout.reset();
        // An overflow on the last top-level element that is not a break adds no extra page.
        if (pageBreak || iter.getIterator(0).hasNext())
            startNewPage();
        layoutState.beginSection();
        if (layoutState.current.tailPara != null)
            layoutState.current.setParaStart(iter, layoutState.current.tailPara);

        // The new page becomes the restart point for later rewinds.
        checkpoint.capture(iter.getIterator(0).nextIndex(), layoutState);
        AssertDocBody.assertDocument(document);
    }

    /**
     * called when the element fits. If the preceding element also fit and the two may not be split apart this way,
     * the preceding element is marked as overflow.
     *
     * @param elem what element we are about to lay out.
     */
    private static void adjustPrecedingStatus(Element elem) {
        // Only a preceding element with status 4 is changed. A table after a paragraph, and any
        // paragraph, leave it alone.
        Element prev = elem.getPrev();
        if ((prev == null) || (prev.getStatus() != 4))
            return;
        if (((prev instanceof ElementPara) && (elem instanceof ElementTable)) || (elem instanceof ElementPara))
            return;

        switch (elem.getType()) {
            case 6:
            case 15:
            case 1:
            case 26:
                switch (prev.getType()) {
                    case 6:
                    case 15:
                    case 26:
                        Diagnostics.trapIf(prev.getStatus() != 4);
                        // A preceding element of one of these types drops from status 4 to 3.
                        prev.setStatus((byte) 3);
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * when a section with columns does not fit, back up and lay the columns out again with a different height
     * limit so they balance.
     *
     * @param iter current index
     * @return true if another attempt was started
     */
    private boolean tryTableReflow(DocIterator iter) {
        // A column-balancing pass. It runs only for multi-column sections while overflowCount is
        // at most 5 and no final retry is pending. Each call that returns true has rewound the
        // iterator, so the caller must stop working on the current element.
        if (layoutState.section.getLinkInfo().isMultiColumn() && (overflowCount <= 5) && !retryPending) {
            layoutState.current.columnWidths[layoutState.current.lineIndex] = layoutState.current.sectionY;
            // The back-up point is chosen only on the first attempt and then reused by every later
            // attempt, because the checkpoints move while each trial layout runs. On a tie,
            // checkpoint wins over savedCheckpoint.
            if (overflowCount == 0)               // back up to last good spot
                chosenCheckpoint = (checkpoint.startIndex >= savedCheckpoint.startIndex) ? checkpoint : savedCheckpoint;
            int startPosition = chosenCheckpoint.startIndex;
            LayoutCursor startBounds = chosenCheckpoint.bounds;
            layoutState.section = chosenCheckpoint.firstSection;
            layoutState.currentSection = chosenCheckpoint.lastSection;
            TableIterator rows = iter.getIterator(0);
            int maxWidth = 0;
            for (int i = 0; i < layoutState.current.columnWidths.length; i++)
                maxWidth = Math.max(maxWidth, layoutState.current.columnWidths[i]);

            if (overflowCount == 0) {
                // the smallest line in the range limits the step size
                minWidth = Integer.MAX_VALUE;
                // Only lines held directly in the top-level bodies between the start position and
                // the current iterator position are scanned. Lines nested one level deeper are not
                // seen.
                ListIterator<Element> iter2 = rows.getBody().listIterator(startPosition);
                while (iter2.hasNext()) {
                    if (iter2.nextIndex() >= rows.nextIndex())
                        break;
                    Element elem = iter2.next();
                    if (!(elem instanceof IElementBody))
                        continue;
                    ListBody paras = ((IElementBody) elem).getListBody();
                    for (Iterator<Element> iter3 = paras.iterator(); iter3.hasNext(); ) {
                        elem = iter3.next();
                        if (elem instanceof ElementLine)
                            minWidth = Math.min(minWidth, ((ElementLine) elem).getWidth());
                    }
                }
                // Clamped to between 90 and 720. If the range held no ElementLine,
                // Integer.MAX_VALUE clamps down to 720.
                minWidth = Math.max(Math.min(minWidth, 720), 90);

                firstWidth = lastWidth = maxWidth;
                int overWidth = 0;
                for (int i = 0; i < layoutState.current.columnWidths.length; i++)
                    if (layoutState.current.columnWidths[i] > startBounds.sectionX)
                        overWidth += (layoutState.current.columnWidths[i] - startBounds.sectionX);

                // Worked example: 2 columns, a start at sectionX 1000 and column widths 4000 and
                // 3000. That gives overWidth = 3000 + 2000 = 5000 and diff = max(5000 / 2,
                // minWidth + 1) = 2500 (when minWidth is 240). So targetWidth = 3500 and stepWidth
                // = 1875.
                int diff = Math.max(overWidth / layoutState.section.getLinkInfo().getColumnCount(), (minWidth + 1));
                targetWidth = diff + startBounds.sectionX;
                stepWidth = (int) ((double) diff * 0.75);
            } else {
                // Later attempts step from the largest column of the previous attempt (lastWidth),
                // not from the previous target. The step shrinks by a quarter each time.
                targetWidth = lastWidth;
                // decreasing step size so we get closer and closer to the needed limit
                if ((stepWidth < (minWidth / 2)) || (overflowCount == 5))
                    if (firstWidth == layoutState.current.limit)
                        return false;            // we did them all and all failed
                    else {
                        targetWidth = firstWidth + 1;      // give the smallest tried limit another try
                        retryPending = true;
                    }
                else {
                    // If the columns came out no taller than before, the target moves down;
                    // otherwise it moves up.
                    if (maxWidth <= lastWidth)
                        targetWidth -= stepWidth;
                    else
                        targetWidth += stepWidth;
                    stepWidth = (int) ((double) stepWidth * 0.75);
                    firstWidth = Math.min(firstWidth, maxWidth);
                    lastWidth = maxWidth;
                }
            }
            // The target never exceeds the room left in the section.
            targetWidth = Math.min(targetWidth, layoutState.current.remainingWidth(layoutState));
            rows.getBody().normalizeRange(startPosition, rows.nextIndex() - startPosition);
            layoutState.setState(startBounds);
            layoutState.current.limit = targetWidth;
            iter.rewindTo(startPosition);

            // Rewinding to the very start of the document marks the layout as started again.
            if (checkpoint.startIndex == 0)
                context.setStarted(true);

            floatingLayout.rollback();
            pageBreakLayout.clearPending();
            overflowCount++;
            return true;
        }

        // Reached after the retry attempt or once balancing no longer applies. Clearing the flag
        // lets a later section balance again.
        retryPending = false;
        return false;
    }

    /**
     * Splits the element that did not fit and rewinds the iterator to the split.
     *
     * @return the bottom of the last paragraph or table left before the split, or 0.
     */
    int relayoutAt(DocIterator iter, int documentSplitLevel) {
        TableIterator iter2 = iter.getIterator(0);
        ListBody elems = iter2.getBody();

        // back up to the first element after a page break or after an element that is neither fit nor oversize
        int currentPos = iter2.previousIndex();
        ListIterator<Element> iter3 = elems.listIterator(currentPos);
        while (iter3.hasPrevious()) {
            Element elemTmp = iter3.previous();
            if (((elemTmp instanceof ElementBreak) && (((ElementBreak) elemTmp).getBreakType() == 1))
                    || ((elemTmp.getStatus() != 4) && (elemTmp.getStatus() != 1))) {
                iter3.next();
                currentPos = iter3.nextIndex();
                break;
            }
        }

        Element elemFinalize = (Element) elems.get(currentPos);
        if (elemFinalize.getStatus() == 4)
            elemFinalize.setStatus((byte) 1);

        // A container takes status 2 if any element in its body has status 2. Otherwise it keeps
        // its own status.
        checkBodyElems:
        if ((elemFinalize instanceof IElementBody)) {
            DocIterator bodyIter = new DocIterator(((IElementBody) elemFinalize).getListBody());
            while (bodyIter.hasNext()) {
                Element elemTemp = bodyIter.nextElement();
                if (elemTemp.getStatus() == 2) {
                    elemFinalize.setStatus((byte) 2);
                    break checkBodyElems;
                }
            }
        }

        PageSplitter.SplitResult splits = PageSplitter.splitElement(elemFinalize, documentSplitLevel);
        // Special handling applies only when the split yields a leading break and the element just
        // before the split point is also a break. Otherwise two breaks would sit side by side.
        if ((splits.elements.size() > 1) && (splits.elements.get(0) instanceof ElementBreak)) {
            if ((currentPos > 0) && (elems.get(currentPos - 1) instanceof ElementBreak)) {
                int oldBreak = ((ElementBreak) elems.get(currentPos - 1)).getBreakType();
                int newBreak = ((ElementBreak) splits.elements.get(0)).getBreakType();
                if (((oldBreak == 1) || (oldBreak == 2))
                        && ((newBreak == 1) || (newBreak == 2))) {
                    AssertException._assert(false);
                    Element elemTemp = splits.elements.get(1);
                    // put the element before the break; a table keeps only its first row there
                    if ((elemTemp instanceof ElementTable) && (((ElementTable) elemTemp).getRowCount() > 1)) {
                        ElementTable tbl = PageSplitter.splitTableAt((ElementTable) elemTemp, 1);
                        splits.elements.set(1, splits.elements.get(0));
                        splits.elements.set(0, elemTemp);
                        splits.elements.add(2, tbl);
                        splits.keepCount++;
                    } else {
                        Diagnostics.trapIf(elemTemp instanceof ElementTable);
                        splits.elements.set(1, splits.elements.get(0));
                        splits.elements.set(0, elemTemp);
                        splits.keepCount++;
                    }
                } else if (((oldBreak == 2) || (oldBreak == 5))
                        && ((newBreak == 2) || (newBreak == 5))) {
                    AssertException._assert(false);
                    // reverse them
                    Element elemTemp = splits.elements.get(0);
                    splits.elements.set(0, splits.elements.get(1));
                    splits.elements.set(1, elemTemp);
                    splits.keepCount++;
                }
            }
        }

        elems.removeAt(currentPos);
        elems.addAll(currentPos, splits.elements);
        // index2 is the first element of the split result that is not kept, and layout resumes
        // there.
        int index2 = currentPos + splits.keepCount;
        for (Element elem : splits.elements) {
            if (elem instanceof IElementBody) {
                DocIterator iter4 = new DocIterator(((IElementBody) elem).getListBody());
                while (iter4.hasNext()) {
                    Element elemTmp = iter4.nextElement();
                    // A table of contents inside the split pieces is processed again, because its
                    // elements have just been replaced.
                    if (elemTmp instanceof ElementFieldTOC)
                        paragraphLayout.getOutput().process(elemTmp);
                }
            }
        }

        if (index2 != -1)
            iter.rewindTo(index2);
        iter2 = iter.getIterator(0);
        // The element layout resumes at is reset, together with its content, so that nothing from
        // the failed attempt remains.
        if (iter2.hasNext())
            ((Element) iter2.getBody().get(iter2.nextIndex())).recurseResetLayout();

        // find the last element of the split result before any break
        Element test = null;
        for (Element elemTmp : splits.elements) {
            if ((elemTmp instanceof ElementBreak))
                break;
            test = elemTmp;
        }
        // If the split result starts with a break, the height comes from the last non-break
        // element before the resume point.
        if (test == null) {
            // use the last element before the split point that is not a break
            iter3 = elems.listIterator(index2);
            while (iter3.hasPrevious()) {
                Element elemTmp = iter3.previous();
                if (!(elemTmp instanceof ElementBreak)) {
                    test = elemTmp;
                    break;
                }
            }
        }
        // For a container other than a paragraph or table, its last directly held paragraph or
        // table gives the bottom.
        if (!(test instanceof ElementPara) && !(test instanceof ElementTable) && (test instanceof IElementBody)) {
            ListBody list = ((IElementBody) test).getListBody();
            iter3 = list.listIterator(list.size());
            while (iter3.hasPrevious()) {
                Element elemTmp = iter3.previous();
                if ((elemTmp instanceof ElementPara) || (elemTmp instanceof ElementTable)) {
                    test = elemTmp;
                    break;
                }
            }
        }

        // 0 means no paragraph or table was found. The caller then falls back to the column
        // bottom.
        if (test instanceof ElementPara)
            return (((ElementPara) test).getBounds().getBottom());
        else if (test instanceof ElementTable)
            return (((ElementTable) test).getLastRow().getRowBounds().getBottom());
        else
            return (0);
    }

    /**
     * when the floating layout on this page forces something to a later page we have to back up to the checkpoint
     * and lay it out again.
     *
     * @param iter the iterator; it may be rewound to the checkpoint.
     * @return true if nothing was forced back, false if the iterator was rewound.
     */
    private boolean handleFloatingOverflow(DocIterator iter) throws IOException, OutputLimitationException {
        // The phase is read before startPass is called.
        int overflowCheck = floatingLayout.getPhase();
        if (!floatingLayout.isChanged())
            return true;              // nothing forced back

        floatingLayout.startPass();

        if (overflowCheck > 2) {
            Diagnostics.trap();
            LOG
                    .info("paragraph anchoring absolutely positioned object, and the object itself, pushed to the next page because the object doesn't leave room for the paragraph");
        }

        // Endless-loop guard. If a phase-0 rewind would return to or before the last page start,
        // the checkpoint is pushed one element past it, so each such rewind makes progress.
        // lastPageStart starts at -1, so the first rewind to index 0 is allowed.
        if ((checkpoint.startIndex <= lastPageStart) && (overflowCheck == 0)) {
            // avoid an endless loop - use the index after the last page start
            AssertException._assert(false);
            checkpoint.startIndex = lastPageStart + 1;
        }
        lastPageStart = checkpoint.startIndex;
        // This is the count of elements from the checkpoint up to the current position, all of
        // which are normalized before the rewind.
        int index = iter.getIterator(0).nextIndex() - checkpoint.startIndex;
        iter.getIterator(0).getBody().normalizeRange(checkpoint.startIndex, index);
        iter.rewindTo(checkpoint.startIndex);
        layoutState.section = checkpoint.firstSection;
        layoutState.currentSection = checkpoint.lastSection;

        if (checkpoint.startIndex == 0)
            context.setStarted(true);
        // This keeps savedCheckpoint from pointing past the new restart point. After the copy,
        // both checkpoints share the same bounds object.
        if (checkpoint.startIndex < savedCheckpoint.startIndex)
            savedCheckpoint.copyFrom(checkpoint);

        // The cursor is restored and the section layout state re-initialized only after the
        // sections are reset from the checkpoint.
        layoutState.current.copyFrom(checkpoint.bounds);
        sectionLayout.initLayoutState(layoutState);
        AssertDocBody.assertDocument(document);
        return false;
    }

    /**
     * This call initializes variables and then lays out each element in the body
     *
     * @param body a ListBody containing elements to be laid out
     * @param ri   a Rectangle holding info on where the content should be laid out
     */
    public void layoutBody(ListBody body, RectangleInt ri) throws IOException, OutputLimitationException, DataSourceException, TagException,
            TemplateParseException {
        layoutState.pushState(false);

        // The cursor is placed at the rectangle: x for the line positions, y for both sectionX and
        // sectionY. The limit is unbounded.
        layoutState.current.curPos = layoutState.current.startPos = ri.x;
        layoutState.current.endPos = ri.getRight();
        layoutState.current.sectionX = layoutState.current.sectionY = ri.y;
        layoutState.current.limit = Integer.MAX_VALUE;

        // Every element is reset before any is laid out, since layout reads the status of earlier
        // elements.
        for (DocIterator iter = new DocIterator(body); iter.hasNext(); )
            iter.nextElement().resetLayout();

        for (DocIterator iter = new DocIterator(body); iter.hasNext(); ) {
            Element element = iter.nextElement();
            layoutElement(element, iter, true);
        }

        layoutState.popState(false, false);
    }

    /**
     * This call lays out any ElementTextboxes found in the body
     *
     * @param body a ListBody containing elements to be laid out
     * @param ri   a Rectangle holding info on where the content should be laid out
     */
    public void layoutTextboxes(ListBody body, RectangleInt ri) throws IOException, OutputLimitationException, DataSourceException, TagException, TemplateParseException {
        layoutState.pushState(false);

        // Only textboxes are reset and laid out. Other elements of the body are skipped.
        for (DocIterator iter = new DocIterator(body); iter.hasNext(); ) {
            Element element = iter.nextElement();
            if (element instanceof ElementTextbox)
                element.resetLayout();
        }

        for (DocIterator iter = new DocIterator(body); iter.hasNext(); ) {
            Element element = iter.nextElement();
            if (element instanceof ElementTextbox)
                layoutElement(element, iter, true);
        }

        layoutState.popState(false, false);
    }

    public void startNewPage() {
        document.getHeader().setPageCount(document.getHeader().getPageCount() + 1);
        layoutState.currentSection.setHeaderCount(layoutState.currentSection.getHeaderCount() + 1);
        // A continuous section that differs from the current one also counts the new page.
        if ((layoutState.section.getBreakType() == 0) && (layoutState.section != layoutState.currentSection))
            layoutState.section.setHeaderCount(layoutState.section.getHeaderCount() + 1);
        context.getFieldData().setActive(false);
        // After a page break, the current section is the section again.
        layoutState.currentSection = layoutState.section;
    }

    private void pushState(LayoutContext2.StoryType story, ElementSection section) throws IOException, OutputLimitationException {
        // Every push makes a fresh state, which becomes current.
        layoutState = new LayoutContext2(story, context, section);
        stateStack.add(layoutState);
    }

    private void popState() {
        // With only the document state on the stack, this leaves it empty, and get(-1) throws.
        stateStack.remove(stateStack.size() - 1);
        layoutState = stateStack.get(stateStack.size() - 1);
    }
}
