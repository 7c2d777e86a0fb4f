package app.layout;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;

import net.evsavo.document.BodyIterator;
import net.evsavo.document.Body;
import net.evsavo.document.BodyCursor;
import net.evsavo.document.Document;
import net.evsavo.document.ElementContainer;
import net.evsavo.document.DocumentValidator;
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
import net.evsavo.xmlreport.WI;

import org.apache.log4j.Logger;

// this is the primary object for handling actual page layout.
public class PageLayout {

    private DocumentSink documentSink;
    private SectionLayout sectionLayout;
    private TableLayout tableLayout;
    private ParaLayout paraLayout;
    private InlineLayout inlineLayout;
    private FloatLayout floatLayout;
    private FootnoteManager footnoteManager;

    private Document document;

    private LayoutContext context;

    // bottom marks the first element of the current page.
    private Location bottom;
    private int lastBreak = -1;

    // this marks the end of the most recent section.
    private Location breakAfter;

    // vertical column splitting. It is possible that the splitting size will be under what a single row or cell may be.
    // so we track where we were and how much we tried to shift before.
    private int cellIndex;                    // how many column splits have been tried so far.
    private int columnTarget;                // where do we try to break the columns
    private int columnStep;                // how much do we try to shift the column target
    private int minHeader;                // the minimum height of a text line
    private int splitHeight;                // the column bottom the last split was computed on.
    private int minColumnBottom;        // lowest of the bottom of each column.

    // set once column splitting gives up and falls back to hyphenation.
    private boolean hyphenateAutomatic;

    // this is the depth of the current field that should not be output (or analyzed).
    private int fieldDepth;
    private StoryLayout storyLayout;
    private ArrayList storyStack;

    // after we get a character we go back and fill in any previous runs without one.
    private LinkedList pendingElements;
    private ElementChar lastChar;


    // every this many elements, we check if taking too long.
    private static int checkInterval = 1000;

    private int rowsUntilCheck = checkInterval;


    private static Logger logger = Logger.getLogger(PageLayout.class);

    public static void layout(ProcessReport rpt, Document document) throws TagException, DataSourceException, IOException,
            TemplateParseException, OutputLimitationException {
        DocumentValidator.validate(document);
        PageLayout au = new PageLayout(rpt, document);
        au.documentSink.start();
        // The page count starts at one. Each later page is added by newPage.
        document.getHeader().setNumPages(1);
        DocumentValidator.validate(document);

        int i = 0;
        BodyIterator bi = new BodyIterator(document);
        if (bi.hasNext()) {
            // The loop keeps running after the last element whenever flushPage rewinds the page
            // for another float pass. It stops only when no elements are left and flushPage
            // reports the page as final. An empty body skips both the loop and flushPage.
            do {
                au.layoutElement(bi.next(), bi);
                i++;
            } while (bi.hasNext() || !au.flushPage(bi));
        }
        DocumentValidator.validate(document);

        // done, make sure all footnotes flushed out.
        au.footnoteManager.flushFootnotes(bi, au.bottom.index, au.storyLayout.position, true);
        au.documentSink.finish();
        // check if license limits amount of output.
        int limit = ProcessReport.getMaxReportPages();
        // A limit of 0 means no page limit. The check runs only after every page has been counted.
        if (limit != 0 && document.getHeader().getNumPages() > limit)
            throw new LicenseException(4,
                    "This license limits reports to " + limit + " pages");

        au.context.getOutput().finish();
        DocumentValidator.validate(document);
    }

    /**
     * Creates a new page layout for the document.
     */
    private PageLayout(ProcessReport rpt, Document document) throws IOException, OutputLimitationException {
        this.document = document;
        // Hyphenation is used only for page-based reports. Setting 2 forces it, setting 1 follows
        // the document's own flag, and any other value turns it off.
        boolean hyphenate = rpt.isPageBasedReport() &&
                (rpt.getHyphenate() == 2 || (rpt.getHyphenate() == 1
                    && document.getHeader().getHyphenateAutomatic().isSet()));
        WI wi = new WI(hyphenate ? 1 : 0);
        bottom = new Location(document.getHeader().getSection());
        breakAfter = new Location(document.getHeader().getSection());

        context = new LayoutContext(rpt, document.getHeader(), wi, hyphenate);

        storyStack = new ArrayList();
        pushStory(StoryLayout.STORY.DOCUMENT, document.getHeader().getSection());
        pendingElements = new LinkedList();
        // pushStory must run first because these copy the document story's starting position.
        bottom.position = new PagePosition(storyLayout.position);
        breakAfter.position = new PagePosition(storyLayout.position);

        documentSink = new DocumentSink(document, context);
        sectionLayout = new SectionLayout(context);
        tableLayout = new TableLayout(context);
        paraLayout = new ParaLayout(context);
        inlineLayout = new InlineLayout(context);
        floatLayout = new FloatLayout(context);
        footnoteManager = new FootnoteManager(context);
    }


    /**
     * Lays out a single element and, where the element allows it, breaks the page or column after it.
     */
    private void layoutElement(Element elem, BodyIterator bi) throws TagException, IOException, DataSourceException,
            TemplateParseException, OutputLimitationException {
        // every so often see if we are taking too long.
        if (rowsUntilCheck-- <= 0) {
            // The counter is tested before it decrements, so the first check happens on the 1001st
            // element and then every 1001 elements after that.
            context.getReport().checkTimeout();
            rowsUntilCheck = checkInterval;
        }

        // Captured before any layout call can move the iterator.
        int pos = bi.ordinal();

        // characters and inline elements are collected and laid out together at the next other element.
        switch (elem.getType()) {
            // Queuing does not end handling. A queued element still goes through the field check
            // and the second switch below.
            case 3:
                pendingElements.add(elem);
                break;

            case 9:
            case 47:
            case 49:
            case 55:
                // When the current character is hidden, these elements are not queued, but earlier
                // queued runs are still laid out. lastChar is updated only in the default branch.
                if ((storyLayout.position.currentChar == null) || !storyLayout.position.currentChar.getHidden().getValue()) {
                    pendingElements.add(elem);
                    break;
                }
                // if hidden, it doesn't count.
                if (pendingElements.size() > 0) {
                    inlineLayout.layoutRuns(bi, storyLayout.position, floatLayout.getFloats(), pendingElements, lastChar);
                    pendingElements.clear();
                }
                break;

            default:
                if (pendingElements.size() > 0) {
                    inlineLayout.layoutRuns(bi, storyLayout.position, floatLayout.getFloats(), pendingElements, lastChar);
                    pendingElements.clear();
                    lastChar = storyLayout.position.currentChar;
                }
                break;
        }

        // deal with fields
        if (fieldDepth > 0 || (elem instanceof ElementField)) {
            // first line tells whether this is a nested field.
            if (elem instanceof ElementField &&
                    (fieldDepth > 0 || !((ElementField) elem).isWriteToAllReports()))
                fieldDepth++;

            // last line checks if this ends a field.
            boolean fieldEnd = (elem instanceof ElementFieldEnd);
            if (fieldEnd)
                fieldDepth--;
            if (fieldDepth > 0 || fieldEnd) {
                // Nested fields, fields that are not written to all reports, and their closing
                // elements only get a status. A non-nested field written to all reports leaves
                // fieldDepth at 0 and is laid out below.
                elem.setStatus(storyLayout.position.fits(pos) ? (byte) 4 : (byte) 1);
                return;
            }
        }

        if (storyLayout.position.fits(pos))
            markPrevious(elem);

        // lay out the element by its type.
        switch (elem.getType()) {
            case 1:
                footnoteManager.applyBreak(bi, storyLayout.position, (ElementBreak) elem);
                break;

            case 3:
                storyLayout.position.currentChar = (ElementChar) elem;
                elem.setStatus(storyLayout.position.fits(pos) ? (byte) 4 : (byte) 1);
                break;

            case 4:
                paraLayout.layout(storyLayout.position, (ElementEoln) elem);
                break;

            case 5:
                storyLayout.push(true);
                paraLayout.layout(storyLayout.position, (ElementField) elem);
                break;

            case 9:
                if (storyLayout.position.currentChar != null && storyLayout.position.currentChar.getHidden().getValue())
                    elem.setStatus(storyLayout.position.fits(pos) ? (byte) 4 : (byte) 1);
                break;

            case 16:
                tableLayout.layout(bi, storyLayout, (ElementRow) elem);
                break;

            case 2:
                storyLayout.push(false);
                tableLayout.layout(bi, storyLayout, (ElementCell) elem);
                break;

            case 19:
                ElementCellEnd ceend = (ElementCellEnd) elem;
                tableLayout.layout(bi, storyLayout, ceend);
                // Keeps the cell's position, because the pop restores the row's position.
                PagePosition pos3 = storyLayout.position;
                storyLayout.pop(false, false);
                // if we are vertically merged and not the last cell, don't do calcs.
                if (ceend.getCell().isVertMerged() && !ceend.getCell().isLastVertMerged())
                    break;

                // The row grows to its tallest cell. Vertically merged cells other than the last
                // one are skipped so they don't set the row height.
                storyLayout.position.top = Math.max(storyLayout.position.top, pos3.top);
                storyLayout.position.y = Math.max(storyLayout.position.y, pos3.y);
                break;

            case 18:
                ElementRowEnd rend = (ElementRowEnd) elem;
                tableLayout.layout(this, bi, storyLayout, rend);

                ElementRow row = rend.getRow();
                // if not header and went to the next page, make sure elements on our page are marked to layout again.
                if (!row.getIsHeader().getValue() && row.getStatus() == 3) {
                    Element temp = bi.getTable().getPrev();
                    if (temp != null && temp.getStatus() == 4)
                        temp.setStatus((byte) 3);
                }
                break;

            case 15:
                storyLayout.push(true);
                ElementTable t = (ElementTable) elem;
                if (t.isAbsPositioned())
                    floatLayout.beginTable(t);
                tableLayout.layout(bi, storyLayout, t);
                break;

            case 17:
                ElementTableEnd te = (ElementTableEnd) elem;
                ElementTable et = te.getTable();
                tableLayout.layout(bi, storyLayout, te);

                if (et.isAbsPositioned()) {
                    // a floating table keeps the bottom of the text it is anchored in.
                    int tempBottom = storyLayout.position.y;
                    storyLayout.pop(false, false);
                    storyLayout.position.y = tempBottom;
                    floatLayout.endTable(et);
                    floatLayout.layout(bi, storyLayout, et);
                } else
                    storyLayout.pop(false, true);

                // After an inline table, a following paragraph must not continue from the
                // paragraph or line before the table.
                if (!et.isAbsPositioned()) {
                    PagePosition pp = storyLayout.position;
                    storyLayout.position.lastPara = null;
                    pp.lastLine = null;
                }
                break;

            case 6:
                storyLayout.push(true);
                ElementPara p = (ElementPara) elem;
                paraLayout.layout(bi, storyLayout, p);
                if (bi.needsVirtualTab() && p.getProps().getTabs().isVirtualTab()) {
                    // the virtual tab was not written for this paragraph, so add it here.
                    ElementTab eltemp = new ElementTab();
                    eltemp.setAlignment('#');
                    inlineLayout.layout(bi, storyLayout, eltemp);
                }
                break;

            case 7:
                floatLayout.layout(bi, storyLayout, (ElementPict) elem, document.getHeader().isExcelTemplate());
                break;

            case 45:
                floatLayout.layout(bi, storyLayout, (ElementPict) elem, document.getHeader().isExcelTemplate());
                break;

            case 8:
                inlineLayout.layout(bi, storyLayout, (ElementTab) elem);
                break;

            case 20:
                ElementSection section = (ElementSection) elem;
                // tryColumnBreak returning true has already rewound the iterator and the position
                // to the start of the columns, so the rest of this call must not run for this
                // element.
                if (section.getPageBreak() == 0 && tryColumnBreak(bi))
                    return;
                sectionLayout.layout(bi, storyLayout, section);
                breakAfter.update(bi.getCursor(0).nextIndex(), storyLayout);
                cellIndex = 0;
                break;

            case 26:
                // Example: a 3-page PDF with no extra page and more elements after it calls
                // newPage 3 times. As the last element it calls newPage 2 times.
                boolean toAdd = footnoteManager.handlePdfBreak(bi, storyLayout, (ElementPdf) elem);

                // add one for each page.
                int j = ((ElementPdf) elem).getNumPages();
                if (toAdd)
                    j++;
                // one page less if this is the last element.
                if (!bi.hasNext())
                    j--;
                for (; j > 0; j--)
                    newPage();
                // bottom must start a new page NOT the PDF (which is on the previous page too).
                storyLayout.startPage();
                // bottom points after the PDF, so a rewind never restarts inside it.
                bottom.update(bi.getCursor(0).nextIndex(), storyLayout);
                break;

            case 21:
                // Floats are flushed before a header or footnote story is pushed or popped, so no
                // float crosses from one story into another.
                floatLayout.flushFloats();
                pushStory(StoryLayout.STORY.HEADER, storyLayout.storySection);
                sectionLayout.layout(bi, storyLayout, (ElementHeader) elem);
                break;

            case 48:
                floatLayout.flushFloats();
                pushStory(StoryLayout.STORY.FOOTNOTE, storyLayout.headerSection);
                footnoteManager.initSection(storyLayout);
                break;

            case 22:
                floatLayout.flushFloats();
                sectionLayout.layout(bi, storyLayout, (ElementHeaderEnd) elem);
                popStory();
                // If we started a new page, we need to redo the top.
                if (storyLayout.position.pageStarted) {
                    // Only bottom's position is refreshed here. Its index stays where it was.
                    storyLayout.startPage();
                    bottom.position = new PagePosition(storyLayout.position);
                }
                break;

            case 50:
                floatLayout.flushFloats();
                popStory();
                break;

            case 25:
                paraLayout.layout(bi, storyLayout.position, (ElementFieldEnd) elem);
                storyLayout.pop(true, true);
                break;

            case 28:
                sectionLayout.layout(bi, storyLayout, (ElementWorksheet) elem);
                breakAfter.update(bi.getCursor(0).nextIndex(), storyLayout);
                break;

            case 29:
                storyLayout.push(false);
                ElementTextbox tb = (ElementTextbox) elem;
                floatLayout.layout(bi, storyLayout, tb);
                break;

            case 30:
                floatLayout.layout(bi, storyLayout.position, (ElementTextboxEnd) elem);
                storyLayout.pop(false, false);
                break;

            case 31:
                storyLayout.push(true);
                paraLayout.layout(storyLayout.position, (ElementContentControl) elem);
                break;

            case 33:
                paraLayout.layout(bi, storyLayout.position, (ElementContentControlEnd) elem);
                storyLayout.pop(true, true);
                break;

            case 35:
                ElementParaEnd pe = (ElementParaEnd) elem;

                paraLayout.layout(bi, storyLayout, pe, floatLayout.getFloats());

                // Read before the pop, which replaces the position. The outer position then
                // records the paragraph and its last line so continuePara can resume it on the
                // next page.
                ElementLine temp2 = storyLayout.position.line;
                storyLayout.pop(true, true);
                storyLayout.position.lastPara = pe.getPara();
                storyLayout.position.lastLine = temp2;
                break;

            case 38:
                floatLayout.layout(bi, storyLayout, (ElementChartNative) elem);
                break;

            case 32:
                floatLayout.layout(bi, storyLayout, (ElementBlock) elem);
                break;

            case 46:
                floatLayout.layout(bi, storyLayout, (ElementDrawing) elem);
                break;

            case 47:
                ElementFootnoteReference er = (ElementFootnoteReference) elem;
                boolean success = footnoteManager.addFootnote(bi, storyLayout, er);
                // see if goes to next page!
                if (!success) {
                    // Every element back to and including the nearest previous line is set to
                    // status 1. For example, in Line, Char, Char, FootnoteRef, the two chars and
                    // the line are marked, but the reference itself is not.
                    storyLayout.position.breakPage();

                    // go back to the last line.
                    Element e2 = elem;
                    while (e2.getPrev() != null && !(e2 instanceof ElementLine)) {
                        e2 = e2.getPrev();
                        e2.setStatus((byte) 1);
                    }
                }
                break;

            default:
                break;
        }

        boolean containerBreak = document.getHeader().getTemplateFormat() == 10 && elem instanceof ElementSection;

        boolean columnBreak = elem instanceof ElementBreak && ((ElementBreak) elem).getBreak() == 6;

        // Only a top-level table row that asks for a break after it, and is not the last row. For
        // example, in a 5-row table rows 0 to 3 qualify and row 4 does not.
        boolean rowBreak = elem instanceof ElementRowEnd && ((ElementRowEnd) elem).getRow().getBreakAfter() == 1 &&
                bi.getTableLevel() == 1 && bi.getRowIndex() < bi.getTable().getNumRows() - 1;

        boolean canSplit = ((elem instanceof ElementBreak && ((ElementBreak) elem).getBreak() == 1) || rowBreak || columnBreak || containerBreak);


        // see if we can break the page here.
        boolean canBreak = (elem instanceof ElementParaEnd) || (elem instanceof ElementRowEnd) || canSplit;

        if (canBreak && !storyLayout.position.pageStarted)
            context.setTopOfPage(false);

        // A non-splitting element that fits, or one that overflows but cannot break, returns here.
        // The overflow is handled at a later element where a break is allowed.
        if (!canSplit && (storyLayout.position.fits(pos) || !canBreak))
            // nothing to break here.
            return;

        // rows that did not end on this page, or rows of a floating table, do not break the page.
        if (!rowBreak && elem instanceof ElementRowEnd) {
            // Status 3 or 4 on the row means it ended on the old page, so breaking here would use
            // incomplete layout.
            byte estat = ((ElementRowEnd) elem).getRow().getStatus();
            // if we ended on the old page, we ended early and don't know enough for correct layout.
            if (estat == 3 || estat == 4)
                return;

            // if this is an absolutely positioned table, don't let it go to the next page because our coordinates would be wrong.
            ElementTable table = bi.getTable();
            if (table.isAbsPositioned())
                return;
        }
        // don't page break if we are in a table in a table.
        if (bi.getDepth() > 3)
            return;

        // at this depth only break inside a field or a content control.
        if (bi.getDepth() == 3) {
            // At depth 3, a break is allowed only when the level-1 container is a field or a
            // content control.
            ElementContainer ec = bi.getCursor(1).getContainer();
            if (!(ec instanceof ElementField) &&
                    !(ec instanceof ElementContentControl))
                return;
        }

        // with columns left on the page, move to the next column instead.
        if (storyLayout.storySection.getColumns().isColumns() && storyLayout.position.column < (storyLayout.storySection.getColumns().getNumColumns() - 1) &&
                (!(elem instanceof ElementBreak) || columnBreak)) {
            // A column break uses the current y as the column bottom. Any other element is split
            // with mode 5, and its bottom is taken from computeBottom. A result of 0 falls back to
            // the top margin of the header section for its current page count.
            int tempBottom;
            if (columnBreak)
                tempBottom = storyLayout.position.y;
            else
                tempBottom = computeBottom(bi, 5);

            // record the bottom of this column.
            storyLayout.position.columnBottoms[storyLayout.position.column] = (tempBottom != 0) ? tempBottom : storyLayout.headerSection.getTrueTopMargin(storyLayout.headerSection.getNumPages());

            // start the next column from the later of breakAfter and bottom.
            if (breakAfter.index > bottom.index)
                storyLayout.nextColumn(breakAfter.position);
            else
                storyLayout.nextColumn(bottom.position);

            // after a column split attempt, the last column has no bottom limit.
            if (cellIndex > 0 && storyLayout.position.column >= (storyLayout.storySection.getColumns().getNumColumns() - 1))
                storyLayout.position.maxY = Integer.MAX_VALUE;
            return;
        }


        // A rewound page must not keep footnotes gathered during the discarded pass.
        if (!flushPage(bi)) {
            footnoteManager.reset();
            return;
        }

        DocumentValidator.validate(document);

        // Only break types 1 and 6 can reach this point. Any other type fails the check.
        if (elem instanceof ElementBreak) {
            switch (((ElementBreak) elem).getBreak()) {
                case 1:
                case 6:
                    break;
                default:
                    Checks.fail();
                    return;
            }
        } else if (!containerBreak)
            // split the element at the bottom of the page.
            computeBottom(bi, 2);

        // flush any footnotes that we need to.
        footnoteManager.flushFootnotes(bi, bottom.index, storyLayout.position, false);

        floatLayout.flushFloats();
        // A new page is counted only when more top-level elements follow, so a break at the very
        // end adds no empty page.
        if (bi.getCursor(0).hasNext())
            newPage();

        // This runs after newPage, so the page starts with the section newPage made current.
        storyLayout.startPage();
        if (storyLayout.position.lastPara != null)
            storyLayout.position.continuePara(bi, storyLayout.position.lastPara);

        bottom.update(bi.getCursor(0).nextIndex(), storyLayout);
        DocumentValidator.validate(document);
    }

    private static void markPrevious(Element elem) {
        // the previous element must be laid out again before some elements.
        Element prev = elem.getPrev();
        if (prev == null || prev.getStatus() != 4)
            return;

        // Only a previous element with status 4 is reset, and never before a paragraph or before a
        // table that follows a paragraph.
        if ((prev instanceof ElementPara) && (elem instanceof ElementTable) ||
                elem instanceof ElementPara)
            return;

        // not interested in these...
        switch (elem.getType()) {
            case 1:
            case 6:
            case 15:
            case 26:
                break;

            default:
                return;
        }

        // undo the previous
        switch (prev.getType()) {
            case 6:
            case 15:
            case 26:
                Checks.verify(prev.getStatus() != 4);
                prev.setStatus((byte) 3);
                break;
        }
    }


    // try to split the section into columns by laying it out again with a new column bottom.
    private boolean tryColumnBreak(BodyIterator bi) {
        // Gives up once the section has no columns, after six attempts (cellIndex 0 to 5), or
        // after the previous attempt fell back to hyphenation. Clearing the flag here lets the
        // next section start fresh.
        if (!storyLayout.storySection.getColumns().isColumns() || cellIndex > 5 || hyphenateAutomatic) {
            hyphenateAutomatic = false;
            return false;
        }

        // Records where the current column ended before the retry.
        storyLayout.position.columnBottoms[storyLayout.position.column] = storyLayout.position.y;

        // the stopping point is the later of bottom and breakAfter.
        Location loc = (bottom.index >= breakAfter.index) ? bottom : breakAfter;
        int index = loc.index;
        PagePosition pp = loc.position;

        storyLayout.storySection = loc.storySection;
        storyLayout.headerSection = loc.headerSection;

        // The cursor at level 0 is the one rewound below.
        BodyCursor cur = bi.getCursor(0);

        // if first time, aim for half of the used height.
        if (cellIndex == 0) {
            // find the smallest text line height in this content.
            minHeader = Integer.MAX_VALUE;
            // Only lines inside containers between the column start and the cursor are measured.
            ListIterator temp = cur.getBody().listIterator(index);
            while (temp.hasNext() && temp.nextIndex() < cur.nextIndex()) {
                Element e = (Element) temp.next();
                if (!(e instanceof ElementContainer))
                    continue;
                for (Element line : (Iterable<Element>) ((ElementContainer) e).getElementBody())
                    if (line instanceof ElementLine)
                        minHeader = Math.min(minHeader, ((ElementLine) line).getTextHeight());
            }
            // Clamped to 90..720. If no line was found, MAX_VALUE clamps to 720.
            minHeader = Math.max(Math.min(minHeader, 720), 90);

            splitHeight = minColumnBottom = storyLayout.position.y;
            // First attempt: aim for half the used height and step by a quarter. For example, with
            // top 1000 and y 5000 the target is 3000 and the step is 1000.
            columnTarget = pp.top + (splitHeight - pp.top) / 2;
            columnStep = (splitHeight - pp.top) / 4;
        } else {
            int maxBottom = 0;

            // see what is the actual maxBottom.
            for (int col = 0; col < storyLayout.position.columnBottoms.length; col++)
                maxBottom = Math.max(maxBottom, storyLayout.position.columnBottoms[col]);

            // The lowest of the tallest column bottoms across all attempts so far.
            minColumnBottom = Math.min(minColumnBottom, maxBottom);

            // Later attempts work like a binary search. The step halves each time (1000, 500, 250,
            // 125...), and the search stops once the step is below the smallest line height or the
            // tallest column did not change.
            if (columnStep < minHeader || maxBottom == splitHeight) {
                // If the lowest bottom seen already equals the limit just tried, another pass
                // would give the same layout, so column splitting ends here.
                if (minColumnBottom == storyLayout.position.maxY)
                    // didn't move this time.
                    return false;

                // couldn't do column splits, so we need to revert to using hyphenation.
                columnTarget = minColumnBottom + 1;
                hyphenateAutomatic = true;
            } else {
                // A tallest column lower than the previous split height decreases the target.
                // Otherwise the target increases.
                if (maxBottom < splitHeight) {
                    columnTarget -= columnStep;
                } else {
                    columnTarget += columnStep;
                }
                columnStep /= 2;
                splitHeight = maxBottom;
            }
        }

        // put the page back where it was and remove what was generated.
        cur.getBody().resetRange(index, cur.nextIndex() - index);
        storyLayout.position.copyFrom(pp);
        // The retried pass lays out the columns with this target as their bottom limit.
        storyLayout.position.maxY = columnTarget;

        // put the page iterator back to the start of the column.
        bi.moveTo(index);

        // adjust it if we are at the top of the page.
        if (bottom.index == 0)
            context.setTopOfPage(true);

        floatLayout.reset();
        footnoteManager.reset();
        // Counts attempts for the limit above. It is reset to 0 after each section is laid out.
        cellIndex++;
        return true;
    }

    int computeBottom(BodyIterator bi, int mode) {
        BodyCursor cur = bi.getCursor(0);
        Body body = cur.getBody();

        // get element that is at the end of the page and save it.
        int i = cur.previousIndex();
        // Walks back past elements with status 4 or 1. It stops at a type-1 break or at any other
        // status, and i becomes the index just after that stop. If no stop is found, i stays at
        // the element before the cursor.
        ListIterator iter = body.listIterator(cur.previousIndex());
        while (iter.hasPrevious()) {
            Element elem = (Element) iter.previous();
            if (elem instanceof ElementBreak && ((ElementBreak) elem).getBreak() == 1 ||
                    elem.getStatus() != 4 && elem.getStatus() != 1) {
                iter.next();
                i = iter.nextIndex();
                break;
            }
        }

        // get the element at the end of the page.
        Element e = (Element) body.get(i);
        // The element at i is always split, so a status of 4 is dropped to 1 first.
        if (e.getStatus() == 4)
            e.setStatus((byte) 1);

        BreakSplitter.BreakResult br = BreakSplitter.split(e, mode);

        if (br.elements.size() > 1 && br.elements.get(0) instanceof ElementBreak && i > 0 && body.get(i - 1) instanceof ElementBreak) {
            int breakType1 = ((ElementBreak) br.elements.get(0)).getBreak();
            int breakType2 = ((ElementBreak) body.get(i - 1)).getBreak();
            if ((breakType1 == 1 || breakType1 == 2) &&
                    (breakType2 == 1 || breakType2 == 2)) {
                // two breaks in a row: part a, switch the break with the first element.
                AssertException._assert(false);

                // part B: if a table and has at least two rows, split off the first row.
                e = (Element) br.elements.get(1);
                if (e instanceof ElementTable && ((ElementTable) e).getNumRows() > 1) {
                    // part c. split off the first row, then switch the pair with the break above.
                    ElementTable et = BreakSplitter.splitTable((ElementTable) e, 1);
                    // The table goes before the break and the piece returned by splitTable goes
                    // after it, so [break, table] becomes [table, break, rest]. The break is now
                    // one place later, which is why breakIndex is incremented.
                    br.elements.set(1, br.elements.get(0));
                    br.elements.set(0, e);
                    br.elements.add(2, et);
                    br.breakIndex++;
                } else {
                    Checks.verify(e instanceof ElementTable);

                    br.elements.set(1, br.elements.get(0));
                    br.elements.set(0, e);
                    br.breakIndex++;
                }
            }
        }

        // The original element at i is replaced by its split pieces in order.
        body.remove(i);
        body.addAll(i, br.elements);

        // put back the breaks at the proper location.
        if (i + br.breakIndex != -1)
            bi.moveTo(i + br.breakIndex);
        BodyCursor cur2 = bi.getCursor(0);
        // The element just after the iterator's new position must be laid out from scratch on the
        // next page.
        if (cur2.hasNext()) {
            Element e2 = (Element) cur2.getBody().get(cur2.nextIndex());
            e2.recurseResetLayout();
        }
        // get the last element before the first break.
        e = null;
        Iterator it = br.elements.iterator();
        while (it.hasNext()) {
            Element e2 = (Element) it.next();
            if (e2 instanceof ElementBreak)
                break;
            e = e2;
        }
        // Zero means none of the split pieces came before the first break. Callers treat 0 as
        // having no usable bottom.
        if (e == null)
            return 0;

        // For another kind of container, its last paragraph or table gives the bottom.
        if (!(e instanceof ElementPara || e instanceof ElementTable) && e instanceof ElementContainer) {
            Body b = ((ElementContainer) e).getElementBody();
            iter = b.listIterator(b.size());
            while (iter.hasPrevious()) {
                Element e2 = (Element) iter.previous();
                if (e2 instanceof ElementPara || e2 instanceof ElementTable) {
                    e = e2;
                    break;
                }
            }
        }

        // the bottom of the paragraph or of the last table row.
        if (e instanceof ElementPara) {
            return ((ElementPara) e).getRect().getBottom();
        } else if (e instanceof ElementTable)
            return ((ElementTable) e).getLastRow().getRect().getBottom();

        // anything else has no bottom to use.
        return 0;
    }

    /**
     * Checks the floating objects on the page. If they need another layout pass, the page is rewound to bottom.
     *
     * @return false if the page was rewound to be laid out again.
     */
    private boolean flushPage(BodyIterator bi) throws IOException, OutputLimitationException {
        int num = floatLayout.getRelayoutCount();
        // The count is read before startRelayout so the check below sees the number of passes made
        // before this one.
        if (!floatLayout.needsRelayout())
            return true;
        floatLayout.startRelayout();
        // didn't fit on this page.
        if (num > 2) {
            Checks.fail();
            logger.info("paragraph anchoring absolutely positioned object, and the object itself, pushed to the next page because the object doesn't leave room for the paragraph");
        }

        // sanity check.
        if (bottom.index <= lastBreak && num == 0) {
            // If the same start index were rewound again on a first relayout, layout would repeat
            // forever. Forcing bottom one element past the last break keeps it moving forward.
            AssertException._assert(false);
            bottom.index = lastBreak + 1;
        }
        lastBreak = bottom.index;

        // Everything from bottom up to the cursor is reset and laid out again from bottom.
        int delta = bi.getCursor(0).nextIndex() - bottom.index;

        // reset the page iterator and the cursor to the start of this page!
        bi.getCursor(0).getBody().resetRange(bottom.index, delta);
        bi.moveTo(bottom.index);
        storyLayout.storySection = bottom.storySection;
        storyLayout.headerSection = bottom.headerSection;

        if (bottom.index == 0)
            context.setTopOfPage(true);

        // breakAfter may not be later than bottom.
        if (bottom.index < breakAfter.index)
            breakAfter.copyFrom(bottom);

        storyLayout.position.copyFrom(bottom.position);

        sectionLayout.restart(storyLayout);
        DocumentValidator.validate(document);
        // False tells the caller the iterator now points back at bottom.
        return false;
    }

    /**
     * Lays out the elements of a body inside the given rectangle.
     */
    public void layoutStory(Body b, RectangleInt rect) throws IOException, OutputLimitationException,
            DataSourceException, TagException,
            TemplateParseException {
        // The story gets its own position inside rect, with no bottom limit, and the caller's
        // position comes back on pop.
        storyLayout.push(false);
        storyLayout.position.left = storyLayout.position.x = rect.x;
        storyLayout.position.right = rect.getRight();
        storyLayout.position.top = storyLayout.position.y = rect.y;
        // no bottom limit here.
        storyLayout.position.maxY = Integer.MAX_VALUE;

        // Every element is reset before any is laid out, so earlier passes leave no state behind.
        BodyIterator bi = new BodyIterator(b);
        while (bi.hasNext())
            bi.next().resetLayout();

        bi = new BodyIterator(b);
        while (bi.hasNext())
            layoutElement(bi.next(), bi);
        storyLayout.pop(false, false);
    }

    /**
     * Called once per extra page. The header section advances to the current story section
     * afterwards.
     */
    public void newPage() {
        // page info
        document.getHeader().setNumPages(document.getHeader().getNumPages() + 1);
        storyLayout.headerSection.setNumPages(storyLayout.headerSection.getNumPages() + 1);
        // The story section is counted separately only when it is a different object from the
        // header section, so the same section is never counted twice.
        if (storyLayout.storySection.getPageBreak() == 0 && storyLayout.storySection != storyLayout.headerSection) {
            storyLayout.storySection.setNumPages(storyLayout.storySection.getNumPages() + 1);
        }

        context.getPageState().startPage(false);

        // the new page uses the current section.
        storyLayout.headerSection = storyLayout.storySection;
    }

    /**
     * Every push must be matched by a popStory. Popping the document story pushed in the
     * constructor would leave the stack empty.
     */
    private void pushStory(StoryLayout.STORY story, ElementSection sect) throws IOException, OutputLimitationException {
        storyLayout = new StoryLayout(story, context, sect);
        storyStack.add(storyLayout);
    }

    private void popStory() {
        storyStack.remove(storyStack.size() - 1);
        storyLayout = (StoryLayout) storyStack.get(storyStack.size() - 1);
    }

    /**
     * Stores location for a page position.
     */
    private static class Location {
        int index;
        PagePosition position;
        ElementSection storySection;
        ElementSection headerSection;

        /**
         * index starts at 0 and position at null until the caller sets them.
         */
        private Location(ElementSection sect) {
            headerSection = sect;
            storySection = sect;
        }

        /**
         * update builds a new PagePosition from the story's position.
         */
        void update(int i, StoryLayout story) {
            index = i;
            position = new PagePosition(story.position);
            storySection = story.storySection;
            headerSection = story.headerSection;
        }

        /**
         * copyFrom shares the same PagePosition object as base instead of building a new one.
         */
        void copyFrom(Location base) {
            index = base.index;
            position = base.position;
            storySection = base.storySection;
            headerSection = base.headerSection;
        }
    }
}
