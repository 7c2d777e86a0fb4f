package layout;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.ListIterator;

import net.evsavo.document.BodyIterator;
import net.evsavo.document.DocumentValidator;
import net.evsavo.document.ElementContainer;
import net.evsavo.document.ElementCursor;
import net.evsavo.document.Document;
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
import net.evsavo.env.OutputLimitationException;
import net.evsavo.env.Checks;
import net.evsavo.format.TemplateParseException;
import net.evsavo.tags.TagException;
import net.evsavo.util.AssertException;
import net.evsavo.util.LicenseException;
import net.evsavo.xmlreport.ProcessReport;
import net.evsavo.xmlreport.TextMeasurer;

import org.apache.log4j.Logger;

/**
 * The column layout engine.
 *
 */
public class ColumnLayoutEngine {

    private ReportLayout layoutEngine;

    private SectionLayout sectionLayout;

    private TableLayout tableLayout;

    private ParagraphLayout paragraphLayout;

    private TextLayout2 textLayout;

    private FloatLayout floatLayout;

    private FootnoteManager footnoteManager;


    /** The position of the start of the current page in the main body. */
    private Location bottom;

    private int breakIndex = -1;

    /** The position in the main body after the last section or worksheet start. */
    private Location cell;

    /** The number of times the columns of the current section have been re-flowed for balancing. */
    private int columnIndex;

    /** The height we are trying to encompass the text in (by balancing the columns). */
    private int targetHeight;

    /** The step by which targetHeight is changed while balancing columns. */
    private int heightDelta;

    /** The smallest height of a line of text in the columns. */
    private int minLineHeight;

    /** The height the columns reached in the previous balancing pass. */
    private int fullHeight;


    /** The smallest column height found so far while balancing. */
    private int bestHeight;

    /**
     * If true, was unable to balance the columns, so the last attempt uses bestHeight.
     */
    private boolean fallbackMode;

    /** The nesting depth of fields that are not written to all reports. */
    private int suppressDepth;

    /** The current layout context (the top of contextStack). */
    private LayoutContext layoutContext;

    private ArrayList contextStack;

    /** The elements that are currently pending. */
    private LinkedList pending;

    private ElementChar currentChar;

    private static int pageBreakInterval = 1000;

    /** The number of elements to go through before checking for a timeout or cancel. */
    private int elementsUntilCheck = pageBreakInterval;

    // log4j logger
    private static Logger logger = Logger.getLogger(ColumnLayoutEngine.class);

    /**
     * Compute the layout for the document and calculate the number of pages.
     *
     * @param reportEngine the class holding all the information about this report (data sources, etc).
     * @param inDocument   The document to layout..
     * @throws TagException          if have an invalid tag.
     * @throws DataSourceException   if the data source has an error.
     * @throws IOException           if an I/O error occurs.
     * @throws TemplateParseException if we cannot interpret the template.
     */
    public static void process(ProcessReport reportEngine, Document inDocument)
            throws TagException, DataSourceException,
            IOException, TemplateParseException, OutputLimitationException {

        DocumentValidator.validate(inDocument);
        ColumnLayoutEngine layout = new ColumnLayoutEngine(reportEngine, inDocument);
        layout.layoutEngine.layout();
        // Page counting starts at 1; each newPage call adds one.
        inDocument.getHeader().setNumPages(1);
        DocumentValidator.validate(inDocument);


        ElementCursor cursor = new ElementCursor(inDocument);
        if (cursor.hasNext()) {
            do {
                layout.layoutElement(cursor.next(), cursor);
            } while (cursor.hasNext() || !layout.handlePending(cursor));
        }
        DocumentValidator.validate(inDocument);

        layout.footnoteManager.placeFootnotes(cursor, layout.bottom.index, layout.layoutContext.flow, true);

        layout.layoutEngine.applyListBullets();

        // A maximum of 0 means no page limit.
        int maxPages = ProcessReport.getMaxReportPages();
        if (maxPages != 0 && (inDocument.getHeader().getNumPages() > maxPages))
            throw new LicenseException(4, "This license limits reports to " +
                    maxPages + " pages");

        layout.reportContext.getTextMeasurer().initialize();
        DocumentValidator.validate(inDocument);
    }

    /**
     * Instantiates a new column layout engine.
     *
     * @param inReportEngine the report engine
     * @param document       the document
     * @throws IOException             Signals that an I/O exception has occurred.
     * @throws OutputLimitationException if we have an issue with the output file.
     */
    private ColumnLayoutEngine(ProcessReport inReportEngine, Document document)
            throws IOException, OutputLimitationException {
        this.document = document;
        // Static layout uses the second measuring mode when hyphenation mode is 2, or when it is 1
        // and the document enables automatic hyphenation.
        boolean sinc = inReportEngine.isReportStaticLayout()
                && ((inReportEngine.getHyphenate() == 2)
                || ((inReportEngine.getHyphenate() == 1)
                && document.getHeader().getHyphenateAutomatic().isSet()));

        TextMeasurer textMeasurer = new TextMeasurer(sinc ? 1 : 0);

        bottom = new Location(document.getHeader().getSection());
        cell = new Location(document.getHeader().getSection());
        reportContext = new ReportContext(inReportEngine, document.getHeader(), textMeasurer, sinc);
        contextStack = new ArrayList();
        pushContext(LayoutContext.STORY.DOCUMENT, document.getHeader().getSection());

        pending = new LinkedList();
        // The page-start and section-start snapshots must be taken after pushContext, since they
        // copy the current flow.
        bottom.marker = new FlowState(layoutContext.flow);
        cell.marker = new FlowState(layoutContext.flow);
        layoutEngine = new ReportLayout(document, reportContext);
        sectionLayout = new SectionLayout(reportContext);
        tableLayout = new TableLayout(reportContext);
        paragraphLayout = new ParagraphLayout(reportContext);
        textLayout = new TextLayout2(reportContext);
        floatLayout = new FloatLayout(reportContext);
        footnoteManager = new FootnoteManager(reportContext);
    }

    /**
     * Compute the element layout for one element only.
     *
     * @param element the element on which to perform the positioning.
     * @param cursor  the element cursor to allow sections to change.
     * @throws TagException          if have an invalid tag.
     * @throws DataSourceException   if the data source has an error.
     * @throws IOException           if an I/O error occurs.
     * @throws TemplateParseException if we cannot interpret the template.
     * @throws OutputLimitationException if we have an issue with the output file.
     */

    private void layoutElement(Element element, ElementCursor cursor)
            throws TagException, IOException, DataSourceException, TemplateParseException, OutputLimitationException {
        // The timeout and cancel check runs once every pageBreakInterval elements, not on every
        // element.
        if (elementsUntilCheck-- <= 0) {
            reportContext.getReport().checkTimeout();
            elementsUntilCheck = pageBreakInterval;
        }
        int index = cursor.totalBottomSpacing();

        // Characters, and the other element types kept with them, are queued in pending so a whole
        // line is measured at once. Any other element first flushes the queue through layoutLine,
        // so text is laid out before the structural element that follows it.
        switch (element.getType()) {
            case 3:
                pending.add(element);
                break;
            case 9:
            case 47:
            case 49:
            case 55:
                // hidden text isn't kept pending; flush what is pending instead
                if ((layoutContext.flow.currentChar != null) && layoutContext.flow.currentChar.getHidden().getValue()) {
                    if (pending.size() > 0) {
                        textLayout.layoutLine(cursor, layoutContext.flow, floatLayout.getLaidOut(), pending, currentChar);
                        pending.clear();
                    }
                } else {
                    pending.add(element);
                    break;
                }

                break;

            default:
                if (pending.size() > 0) {
                    textLayout.layoutLine(cursor, layoutContext.flow, floatLayout.getLaidOut(), pending, currentChar);
                    pending.clear();
                    currentChar = layoutContext.flow.currentChar;
                }
                break;
        }

        // fields not written to all reports (and everything inside them) are handled specially
        if ((suppressDepth > 0) || (element instanceof ElementField)) {
            if ((element instanceof ElementField) && !((ElementField) element).isWriteToAllReports()) {
                // one more level of nesting
                Checks.check();
                ++suppressDepth;
            }
            boolean atFieldEnd = (element instanceof ElementFieldEnd);
            if (atFieldEnd) {
                // ending a level of nesting
                Checks.check();
                --suppressDepth;
            }

            if ((suppressDepth > 0) || atFieldEnd) {
                Checks.check();
                // Status 4 is used when the flow has placed this index, and 1 otherwise.
                element.setStatus(layoutContext.flow.isPlaced(index) ? (byte) 4 : (byte) 1);
                return;
            }

        }
        if (layoutContext.flow.isPlaced(index)) {
            adjustPrevStatus(element);
        }


        switch (element.getType()) {
            case 1:
                footnoteManager.applyBreak(cursor, layoutContext.flow, (ElementBreak) element);
                break;
            case 2:
                layoutContext.setRecording(false);
                tableLayout.layoutCell(cursor, layoutContext, (ElementCell) element);
                break;
            case 3:
                layoutContext.flow.currentChar = (ElementChar) element;
                element.setStatus(layoutContext.flow.isPlaced(index) ? (byte) 4 : (byte) 1);
                break;
            case 4:
                paragraphLayout.endLine(layoutContext.flow, (ElementEoln) element);
                break;
            case 5:
                layoutContext.setRecording(true);
                paragraphLayout.layoutField(layoutContext.flow, (ElementField) element);
                break;
            case 6:
                layoutContext.setRecording(true);
                paragraphLayout.layoutParagraph(cursor, layoutContext, (ElementPara) element);
                break;
            case 7:
                floatLayout.positionPicture(cursor, layoutContext, (ElementPict) element, document.getHeader().isExcelTemplate());
                break;
            case 8:
                textLayout.applyTab(cursor, layoutContext, (ElementTab) element);
                break;
            case 9:
                if (layoutContext.flow.currentChar != null) {
                    if (layoutContext.flow.currentChar.getHidden().getValue()) {
                        element.setStatus(layoutContext.flow.isPlaced(index) ? (byte) 4 : (byte) 1);
                    }
                }
                break;
            case 15:
                layoutContext.setRecording(true);
                tableLayout.layoutTable(cursor, layoutContext, (ElementTable) element);
                break;
            case 16:
                tableLayout.layoutRow(cursor, layoutContext, (ElementRow) element);
                break;
            case 18:
                tableLayout.layoutRowEnd(this, cursor, layoutContext, (ElementRowEnd) element);
                break;
            case 17:
                ElementTableEnd tableEnd = (ElementTableEnd) element;
                ElementTable table = tableEnd.getTable();

                tableLayout.layoutTableEnd(cursor, layoutContext, tableEnd);

                if (table.isAbsPositioned()) {
                    layoutContext.setFlags(false, false);

                    floatLayout.positionTable(cursor, layoutContext, table);

                } else {
                    layoutContext.setFlags(false, true);
                }
                // do this last to make sure positionTable gets a non-null pending para.
                if (!table.isAbsPositioned())
                    layoutContext.flow.pendingPara = null;
                break;
            case 19:
                ElementCellEnd cellEnd = (ElementCellEnd) element;
                tableLayout.layoutCellEnd(cursor, layoutContext, cellEnd);
                // a vertically merged cell only extends the flow when it is the last one of the merge
                FlowState c = layoutContext.flow;
                layoutContext.setFlags(false, false);
                if (!cellEnd.getCell().isVertMerged() || cellEnd.getCell().isLastVertMerged()) {
                    layoutContext.flow.top = Math.max(layoutContext.flow.top, c.top);
                    layoutContext.flow.bottom = Math.max(layoutContext.flow.bottom, c.bottom);
                }
                break;
            case 20:
                ElementSection section = (ElementSection) element;

                // a section without a page break may just start the next column
                if ((section.getPageBreak() == 0) && tryNextColumn(cursor))
                    return;
                sectionLayout.layoutSection(cursor, layoutContext, section);
                // Records where the new section starts, and resets the pass count so balancing
                // begins fresh for this section.
                cell.update(cursor.frame(0).nextIndex(), layoutContext);
                columnIndex = 0;
                break;
            case 21:
                pushContext(LayoutContext.STORY.HEADER, layoutContext.section);
                sectionLayout.layoutHeader(cursor, layoutContext, (ElementHeader) element);
                break;

            case 22:
                sectionLayout.layoutHeaderEnd(cursor, layoutContext, (ElementHeaderEnd) element);
                popContext();

                // Ending a header can end the page. The flow is then committed and the page start
                // snapshot is taken again so later restarts use the updated state.
                if (layoutContext.flow.pageEnded) {
                    layoutContext.commit();
                    bottom.marker = new FlowState(layoutContext.flow);
                }
                break;
            case 25:
                paragraphLayout.layoutFieldEnd(cursor, layoutContext.flow, (ElementFieldEnd) element);
                layoutContext.setFlags(true, true);
                break;
            case 26:
                // Adds one page per PDF page, one more when the footnote manager forces a break,
                // and one fewer when the PDF is the last element. For example, a 3-page PDF that
                // is forced and last adds 3 pages.
                boolean force = footnoteManager.handlePdf(cursor, layoutContext, (ElementPdf) element);
                int pages = ((ElementPdf) element).getNumPages();
                if (force)
                    ++pages;
                if (!cursor.hasNext())
                    --pages;
                for (; pages > 0; --pages)
                    newPage();
                layoutContext.commit();
                bottom.update(cursor.frame(0).nextIndex(), layoutContext);
                break;
            case 28:
                sectionLayout.layoutWorksheet(cursor, layoutContext, (ElementWorksheet) element);
                cell.update(cursor.frame(0).nextIndex(), layoutContext);
                break;
            case 29:
                layoutContext.setRecording(false);
                floatLayout.positionTextbox(cursor, layoutContext, (ElementTextbox) element);
                break;
            case 30:
                floatLayout.finishTextbox(cursor, layoutContext.flow, (ElementTextboxEnd) element);
                layoutContext.setFlags(false, false);
                break;
            case 31:
                layoutContext.setRecording(true);
                paragraphLayout.layoutContentControl(layoutContext.flow, (ElementContentControl) element);
                break;
            case 32:
                floatLayout.positionBlock(cursor, layoutContext, (ElementBlock) element);
                break;
            case 35:
                ElementParaEnd paraEnd = (ElementParaEnd) element;
                paragraphLayout.layoutParagraphEnd(cursor, layoutContext, paraEnd);
                layoutContext.setFlags(true, true);
                layoutContext.flow.pendingPara = paraEnd.getPara();
                break;
            case 33:
                paragraphLayout.layoutContentControlEnd(cursor, layoutContext.flow, (ElementContentControlEnd) element);
                layoutContext.setFlags(true, true);
                break;
            case 38:
                floatLayout.positionChart(cursor, layoutContext, (ElementChartNative) element);
                break;
            case 46:
                floatLayout.positionDrawing(cursor, layoutContext, (ElementDrawing) element);
                break;
            case 45:
                floatLayout.positionPicture(cursor, layoutContext, (ElementPict) element, document.getHeader().isExcelTemplate());
                break;
            case 47:
                ElementFootnoteReference footnoteRef = (ElementFootnoteReference) element;
                if (!footnoteManager.addFootnote(cursor, layoutContext, footnoteRef)) {
                    // footnote not added: mark the line's preceding elements as laid out
                    layoutContext.flow.clearPending();
                    Element prevElement = element;
                    // Walks back to the start of the line, marking every earlier element as laid
                    // out with status 1.
                    while (prevElement.getPrev() != null && !(prevElement instanceof ElementLine)) {
                        prevElement = prevElement.getPrev();
                        prevElement.setStatus((byte) 1);
                    }
                }
                break;
            case 48:
                pushContext(LayoutContext.STORY.FOOTNOTE, layoutContext.pageSection);
                footnoteManager.initPage(layoutContext);
                break;
            case 50:
                popContext();
                break;

            default:
                // just leave in pending
                break;
        }

        boolean excelSection = (document.getHeader().getTemplateFormat() == 10)
                && (element instanceof ElementSection);
        boolean columnBreak = (element instanceof ElementBreak)
                && (((ElementBreak) element).getBreak() == 6);
        // Because && binds tighter than ||, this is true for a type 1 break, for any column break,
        // or for a section in format 10.
        boolean pageBreak = (element instanceof ElementBreak)
                && (((ElementBreak) element).getBreak() == 1) || columnBreak || excelSection;

        boolean endPara = (element instanceof ElementParaEnd) || (element instanceof ElementRowEnd) || pageBreak;


        if (endPara && !layoutContext.flow.pageEnded)
            reportContext.setActive(false);
        // Only page breaks, and paragraph or row ends whose index has not been placed, continue to
        // break handling; everything else stops here.
        if (!pageBreak && (layoutContext.flow.isPlaced(index) || !endPara))
            return;

        if ((element instanceof ElementRowEnd)) {
            byte status = ((ElementRowEnd) element).getRow().getStatus();
            // Rows with status 3 or 4, and rows of absolutely positioned tables, never break the
            // page.
            if ((status == 3) || (status == 4))
                return;
            if (cursor.topTable().isAbsPositioned())
                return;
        }

        // Page breaking is handled only near the top of the body. At depth 3 it is handled only
        // when the owner one frame up is a field or content control.
        if (cursor.depth() > 3)
            return;

        // at depth 3 only elements inside a field or content control are handled
        if (cursor.depth() == 3) {
            ElementContainer field = cursor.frame(1).getOwner();
            if ((!(field instanceof ElementField)) && !(field instanceof ElementContentControl))
                return;
        }

        // if have columns and not in the last column
        if (layoutContext.section.getColumns().isColumns()
                && (layoutContext.flow.columnIndex < (layoutContext.section.getColumns().getNumColumns() - 1))
                && (!(element instanceof ElementBreak) || columnBreak)) {
            // When more columns remain, the column ends instead of the page. Its height is
            // recorded, falling back to the page's top margin when placeBreak finds no bottom. The
            // flow is then reset to the later of the page start or section start for the next
            // column.
            int columnBottom;
            if (columnBreak)
                columnBottom = layoutContext.flow.bottom;
            else
                columnBottom = placeBreak(cursor, 5);
            layoutContext.flow.columnHeights[layoutContext.flow.columnIndex]
                    = (columnBottom != 0) ? columnBottom : layoutContext.pageSection.getTrueTopMargin(layoutContext.pageSection.getNumPages());
            layoutContext.restore((cell.index > bottom.index) ? cell.marker : bottom.marker);
            // While balancing, the last column gets no height limit so it takes whatever the
            // earlier columns left.
            if ((columnIndex > 0) && (layoutContext.flow.columnIndex >= (layoutContext.section.getColumns().getNumColumns() - 1)))
                layoutContext.flow.limit = Integer.MAX_VALUE;
            return;
        }

        if (!handlePending(cursor)) {
            // the page is restarted, so the footnotes laid out so far are dropped
            footnoteManager.reset();

            return;
        }

        DocumentValidator.validate(document);

        // Page and column breaks (types 1 and 6) already mark the split, so placeBreak is not
        // called for them. Other break types stop here without starting a page.
        if (element instanceof ElementBreak) {
            switch (((ElementBreak) element).getBreak()) {
                case 6:
                case 1:
                    break;
                default:
                    Checks.check();
                    return;
            }
        } else if (!excelSection)
            placeBreak(cursor, 2);

        footnoteManager.placeFootnotes(cursor, bottom.index, layoutContext.flow, false);

        floatLayout.reset();
        // A new page is counted only when more top-level elements follow.
        if (cursor.frame(0).hasNext()) {
            newPage();
        }
        layoutContext.commit();
        if (layoutContext.flow.pendingPara != null)
            layoutContext.flow.mirrorPending(cursor, layoutContext.flow.pendingPara);
        // The element after the split becomes the start of the new page, and the flow state at
        // that point is saved as the restart marker.
        bottom.update(cursor.frame(0).nextIndex(), layoutContext);
        DocumentValidator.validate(document);
    }


    /**
     * If the previous element is placed and both it and this element are a paragraph, table or pdf (or this element is
     * a break), mark the previous element as illegal. Two paragraphs in a row are left alone.
     */
    private static void adjustPrevStatus(Element element) {
        Element prev = element.getPrev();
        if ((prev == null) || (prev.getStatus() != 4))
            return;
        // Two placed paragraphs in a row are allowed; other combinations of paragraph, table, PDF
        // and break mark the previous element with status 3.
        if ((element instanceof ElementPara) && (prev instanceof ElementPara))
            return;
        switch (element.getType()) {
            case 15:
            case 1:
            case 6:
            case 26:
                switch (prev.getType()) {
                    case 15:
                    case 6:
                    case 26:
                        Checks.check(prev.getStatus() != 4);
                        prev.setStatus((byte) 3);
                        break;
                }
                break;
        }
    }

    /**
     * Try to re-flow the columns of the section to balance them. If this is a single column section, the balancing
     * limit is reached or the fallback attempt was already made, this will return false.
     *
     * @return true if the columns are re-flowed.
     */
    private boolean tryNextColumn(ElementCursor cursor) {
        // Returns false for single-column sections and once columnIndex passes 5, so a section is
        // re-flowed at most six times. A call made after the fallback pass clears fallbackMode and
        // returns false, which makes that pass the final layout.
        if (!layoutContext.section.getColumns().isColumns() || (columnIndex > 5) || fallbackMode) {
            fallbackMode = false;
            return false;
        }

        // we just finished a column, so adjust its height
        layoutContext.flow.columnHeights[layoutContext.flow.columnIndex] = layoutContext.flow.bottom;
        int endIndex;
        FlowState pos;
        // Re-flowing restarts from whichever is later, the start of the page or the start of the
        // section or worksheet.
        if (bottom.index >= cell.index) {
            endIndex = bottom.index;
            pos = bottom.marker;
            layoutContext.section = bottom.startSection;
            layoutContext.pageSection = bottom.endSection;
        } else {
            endIndex = cell.index;
            pos = cell.marker;
            layoutContext.section = cell.startSection;
            layoutContext.pageSection = cell.endSection;
        }
        BodyIterator bodyIter = cursor.frame(0);
        if (columnIndex == 0) {
            // first pass: find the smallest line height and set the starting target
            minLineHeight = Integer.MAX_VALUE;
            ListIterator li = bodyIter.getContent().listIterator(endIndex);
            while (li.hasNext() && (li.nextIndex() < bodyIter.nextIndex())) {
                Element element = (Element) li.next();
                if (!(element instanceof ElementContainer))
                    continue;
                for (Object o : ((ElementContainer) element).getElementBody()) {
                    element = (Element) o;
                    if (element instanceof ElementLine)
                        minLineHeight = Math.min(minLineHeight, ((ElementLine) element).getTextHeight());
                }
            }

            // keep the resolution between 90 and 720
            minLineHeight = Math.max(Math.min(minLineHeight, 720), 90);

            bestHeight = fullHeight = layoutContext.flow.bottom;
            // Binary search on the column limit starts at the midpoint between the flow's top and
            // the height reached in one column. For example, with pos.top 1000 and fullHeight
            // 5000, targetHeight is 3000 and heightDelta is 1000.
            targetHeight = ((fullHeight - pos.top) / 2) + pos.top;  // start with half the column
            heightDelta = (fullHeight - pos.top) / 4;
        } else {
            // we are optimizing, so check target size
            int minY = 0;
            // The tallest column decides how tall this pass came out.
            for (int i = 0; i < layoutContext.flow.columnHeights.length; ++i) minY = Math.max(minY, layoutContext.flow.columnHeights[i]);
            bestHeight = Math.min(bestHeight, minY);

            // if the step got below the line height or the height didn't change, stop optimizing
            if ((heightDelta < minLineHeight) || (minY == fullHeight)) {
                if (bestHeight == layoutContext.flow.limit) {
                    Checks.check();
                    return false;
                }
                targetHeight = bestHeight + 1;
                fallbackMode = true;
            } else {
                // If the pass fit below the previous height, the limit is lowered; otherwise it is
                // raised. The step halves every pass: 1000, then 500, then 250.
                if (minY < fullHeight)
                    targetHeight -= heightDelta;
                else
                    targetHeight += heightDelta;
                heightDelta /= 2;
                fullHeight = minY;
            }
        }

        // reflow the columns with the new limit
        bodyIter.getContent().insert(endIndex, bodyIter.nextIndex() - endIndex);
        layoutContext.flow.copyFrom(pos);
        layoutContext.flow.limit = targetHeight;
        // Truncating the cursor makes the main loop resume at the restart index with the new limit
        // in force. Float and footnote state from the abandoned pass is discarded to match.
        cursor.truncateTo(endIndex);
        if (bottom.index == 0)
            reportContext.setActive(true);
        floatLayout.rollbackPass();
        footnoteManager.reset();
        ++columnIndex;
        return true;
    }


    /**
     * Place a break. This scans back from the cursor to the last page break or the last element that is neither laid
     * out nor placed and uses PageBreaker to break that element.
     *
     * @param cursor The cursor into the document.
     * @param mode   The break mode passed to PageBreaker.
     * @return the bottom of the last paragraph or table before the first break, or 0 if there is none.
     */

    int placeBreak(ElementCursor cursor, int mode) {
        BodyIterator bodyIter = cursor.frame(0);

        ElementList oldList = bodyIter.getContent();
        int breakIndex = bodyIter.previousIndex();

        /**
         *  the following loop reverse iterates through elements from the current element, until it reaches
         *  a page break or an element that is neither laid out nor placed. The breakIndex is changed to the first
         *  element after that boundary.
         */
        for (ListIterator it = oldList.listIterator(bodyIter.previousIndex()); it.hasPrevious(); ) {
            Element e = (Element) it.previous();
            if (((e instanceof ElementBreak) && (((ElementBreak) e).getBreak() == 1)) || ((e.getStatus() != 4) && (e.getStatus() != 1))) {
                it.next();
                breakIndex = it.nextIndex();
                break;
            }
        }

        Element el = (Element) oldList.get(breakIndex);
        // An element already marked placed is set back to laid out before it is split.
        if (el.getStatus() == 4)
            el.setStatus((byte) 1);

        // use page breaker to get the elements to place
        PageBreaker.BreakResult pageBreaker = PageBreaker.breakElement(el, mode);

        // splice in the new stuff
        if ((pageBreaker.elements.size() > 1) && (pageBreaker.elements.get(0) instanceof ElementBreak)
                && (breakIndex > 0) && (oldList.get(breakIndex - 1) instanceof ElementBreak)) {
            // double page break
            int breakType1 = ((ElementBreak) oldList.get(breakIndex - 1)).getBreak();
            int breakType2 = ((ElementBreak) pageBreaker.elements.get(0)).getBreak();
            if (((breakType1 == 1) || (breakType1 == 2)) &&
                    ((breakType2 == 1) || (breakType2 == 2))) {
                AssertException._assert(false);
                Element e = (Element) pageBreaker.elements.get(1);
                if ((e instanceof ElementTable) && (((ElementTable) e).getNumRows() > 1)) {
                    ElementTable table2 = PageBreaker.splitTable((ElementTable) e, 1);
                    pageBreaker.elements.set(1, pageBreaker.elements.get(0));
                    pageBreaker.elements.set(0, e);
                    pageBreaker.elements.add(2, table2);
                    ++pageBreaker.firstCount;
                } else {
                    Checks.check(e instanceof ElementTable);
                    pageBreaker.elements.set(1, pageBreaker.elements.get(0));  // move the element in front of the break
                    pageBreaker.elements.set(0, e);
                    ++pageBreaker.firstCount;
                }
            }
        }
        oldList.remove(breakIndex);
        oldList.addAll(breakIndex, pageBreaker.elements);
        // Skips the pieces that stay on this page. For example, if breakIndex is 10 and firstCount
        // is 2, the cursor resumes at index 12.
        breakIndex += pageBreaker.firstCount; // this is now the element that follows all the laid out ones

        if (breakIndex != -1)
            cursor.truncateTo(breakIndex);

        BodyIterator frame = cursor.frame(0);
        // The element the cursor resumes at has its layout reset, so it is laid out fresh on the
        // next page.
        if (frame.hasNext()) {
            ElementList list = frame.getContent();
            ((Element) list.get(frame.nextIndex())).recurseResetLayout();
        }

        // return the bottom of the page (the first piece)
        el = null;  // last element before the first break
        for (Object a : pageBreaker.elements) {
            Element element = (Element) a;
            if (element instanceof ElementBreak) break;
            el = element;
        }
        // 0 tells the caller that no bottom was found.
        if (el == null)
            return 0;
        if (!(el instanceof ElementPara) && !(el instanceof ElementTable)
                && (el instanceof ElementContainer)) {
            // find the last paragraph/table in the container
            ElementList list = ((ElementContainer) el).getElementBody();
            for (ListIterator it = list.listIterator(list.size()); it.hasPrevious(); ) {
                Element element = (Element) it.previous();
                if ((element instanceof ElementPara) || (element instanceof ElementTable)) {
                    el = element;
                    break;
                }
            }
        }
        if (el instanceof ElementPara)
            return ((ElementPara) el).getRect().getBottom();
        else if (el instanceof ElementTable)
            return ((ElementTable) el).getLastRow().getRect().getBottom();
        return 0;
    }


    /**
     * Returns true when the float layout has no pending changes. Otherwise it rewinds the body to
     * the start of the current page, restores the saved flow state and returns false, so the
     * caller lays the page out again.
     */
    private boolean handlePending(ElementCursor cursor) throws IOException, OutputLimitationException {
        // if the float layout has pending changes, advance its pass and restart the page
        int delta = floatLayout.getState();

        if (!floatLayout.hasPendingChanges())
            return true;

        floatLayout.advancePass();

        if (delta > 2) {
            Checks.check();
            logger.info("paragraph anchoring absolutely positioned object, and the object itself, pushed to the next page because the object doesn't leave room for the paragraph");
        }

        // If a restart lands on the same index as the previous one and the float state did not
        // change, bottom.index moves one element forward so the same page is not restarted
        // forever.
        if ((bottom.index <= breakIndex) && (delta == 0)) {
            // restarted from the same position - move past it
            AssertException._assert(false);
            bottom.index = breakIndex + 1;
        }
        breakIndex = bottom.index;

        // recreate the bottom
        int numReset = cursor.frame(0).nextIndex() - bottom.index;
        cursor.frame(0).getContent().insert(bottom.index, numReset);
        cursor.truncateTo(bottom.index);
        layoutContext.section = bottom.startSection;
        layoutContext.pageSection = bottom.endSection;
        if (bottom.index == 0)
            reportContext.setActive(true);
        // The section start is pulled back with the page start, so column re-flow never starts
        // after the restart point.
        if (bottom.index < cell.index)
            cell.copyFrom(bottom);
        layoutContext.flow.copyFrom(bottom.marker);
        sectionLayout.startPage(layoutContext);
        return false;
    }


    /**
     * Layout the elements (and all elements under them, such as cell elements, paragraphs, tables, line elements and
     * microelements under paragraphs and table elements).
     *
     * @param elements the elements on which to perform the positioning.
     * @throws TagException          if have an invalid tag.
     * @throws DataSourceException   if the data source has an error.
     * @throws IOException           if an I/O error occurs.
     * @throws TemplateParseException if we cannot interpret the template.
     * @throws OutputLimitationException if we have an issue with the output file.
     */
    public void layoutElements(ElementList elements, RectangleInt bounds)
            throws IOException, OutputLimitationException, DataSourceException, TagException,
            TemplateParseException {

        // Lays out a separate element list inside the given bounds with no height limit. All
        // layouts are reset in a first pass before any element is laid out.
        layoutContext.setRecording(false);
        layoutContext.flow.originX = layoutContext.flow.left = bounds.x;
        layoutContext.flow.right = bounds.getRight();
        layoutContext.flow.top = layoutContext.flow.bottom = bounds.y;
        layoutContext.flow.limit = Integer.MAX_VALUE;

        ElementCursor cursor = new ElementCursor(elements);
        while (cursor.hasNext())
            cursor.next().resetLayout();

        cursor = new ElementCursor(elements);
        while (cursor.hasNext()) {
            Element e = cursor.next();
            layoutElement(e, cursor);
        }
        layoutContext.setFlags(false, false);
    }

    /** Create a new page. */
    public void newPage() {
        document.getHeader().setNumPages(document.getHeader().getNumPages() + 1);
        layoutContext.pageSection.setNumPages(layoutContext.pageSection.getNumPages() + 1);
        // now, if the section starts somewhere else, add a page as well
        if ((layoutContext.section.getPageBreak() == 0)
                && (layoutContext.section != layoutContext.pageSection))
            layoutContext.section.setNumPages(layoutContext.section.getNumPages() + 1);
        // Field data modification is tracked per page, so the flag is cleared on each new page.
        reportContext.getFieldData().setModified(false);
        layoutContext.pageSection = layoutContext.section;
    }

    private void pushContext(LayoutContext.STORY story, ElementSection section)
            throws IOException, OutputLimitationException {
        layoutContext = new LayoutContext(story, reportContext, section);
        contextStack.add(layoutContext);
    }

    /**
     * Must be paired with an earlier pushContext. The document context pushed by the constructor
     * stays at the bottom of the stack.
     */
    private void popContext() {
        contextStack.remove(contextStack.size() - 1);
        layoutContext = (LayoutContext) contextStack.get(contextStack.size() - 1);
    }

    /** Tracks the current postion of the advancing text body. */
    private static class Location {
        int index;
        FlowState marker;
        ElementSection startSection;
        ElementSection endSection;

        private Location(ElementSection section) {
            endSection = startSection = section;
        }

        void update(int index, LayoutContext layoutContext) {
            this.index = index;
            marker = new FlowState(layoutContext.flow);
            startSection = layoutContext.section;
            endSection = layoutContext.pageSection;
        }

        /**
         * The marker object is shared with the source, not copied.
         */
        void copyFrom(Location location) {
            index = location.index;
            marker = location.marker;
            startSection = location.startSection;
            endSection = location.endSection;
        }
    }

    private Document document;
    private ReportContext reportContext;

}
