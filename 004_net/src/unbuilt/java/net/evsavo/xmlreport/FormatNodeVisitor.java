/*
 * Lays out a document body into an output body by walking every input element and placing it on
 * pages, columns, table cells, text boxes and header or footer areas. Each element's render method
 * calls back into process2, which dispatches on the element's type code to a process method; these
 * advance a current State (x, top, bottom, bounds, line counts and break location) and append
 * positioned copies to the output through an ElementStack. States are pushed for cells, tables,
 * text boxes and headers and popped, optionally merging their vertical progress back. When content
 * overflows, advanceColumn asks canBreak, which goes through breakToNextColumn and breakAt to
 * breakFromLoc, breakRowsAt or breakRowWithin; these cut the tail off the output list after the
 * recorded break location and render it again on the next column or page. formatReport drives one
 * pass, and a second one over its own output when index entries follow an index.
 */
package net.evsavo.xmlreport;

import java.awt.Rectangle;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

import net.evsavo.bean.BeanProviderException;
import net.evsavo.datasource.DataSourceException;
import net.evsavo.document.DocIterator;
import net.evsavo.document.DocumentBody;
import net.evsavo.document.DocumentModel;
import net.evsavo.document.ElementStack;
import net.evsavo.document.Worksheet;
import net.evsavo.document.ListDefinition;
import net.evsavo.document.HeaderInfo;
import net.evsavo.document.ListCounter;
import net.evsavo.document.Element;
import net.evsavo.document.ElementAbsPosition;
import net.evsavo.document.ElementBlock;
import net.evsavo.document.ElementBreak;
import net.evsavo.document.ElementCell;
import net.evsavo.document.ElementCellEnd;
import net.evsavo.document.ElementCellProps;
import net.evsavo.document.ElementChar;
import net.evsavo.document.ElementDisplay;
import net.evsavo.document.ElementEoln;
import net.evsavo.document.ElementField;
import net.evsavo.document.ElementFieldEnd;
import net.evsavo.document.ElementFieldIndex;
import net.evsavo.document.ElementFieldIndexEntry;
import net.evsavo.document.ElementHeader;
import net.evsavo.document.ElementLine;
import net.evsavo.document.ElementLink;
import net.evsavo.document.ElementMark;
import net.evsavo.document.ElementPara;
import net.evsavo.document.ElementParaProps;
import net.evsavo.document.ElementPdf;
import net.evsavo.document.ElementPict;
import net.evsavo.document.ElementPosition;
import net.evsavo.document.ElementRow;
import net.evsavo.document.ElementRowEnd;
import net.evsavo.document.ElementSection;
import net.evsavo.document.ElementTab;
import net.evsavo.document.ElementTable;
import net.evsavo.document.ElementTableEnd;
import net.evsavo.document.ElementText;
import net.evsavo.document.ElementTextbox;
import net.evsavo.document.ElementTextboxEnd;
import net.evsavo.document.ElementUnknown;
import net.evsavo.document.Border;
import net.evsavo.document.TabStop;
import net.evsavo.document.ListLevel;
import net.evsavo.document.FontInfo;
import net.evsavo.document.ElementBodyHolder;
import net.evsavo.env.DebugTrap;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.TagException;
import net.evsavo.util.AssertException;
import net.evsavo.util.LicenseException;

import org.apache.log4j.Logger;

/**
 * Formats a report. Lays out every element of the document body on pages, columns, table cells and text boxes.
 */
public class FormatNodeVisitor implements ElementProcessor {

    // output report factory
    private ProcessReport report;

    // document we're working on
    private DocumentBody document;

    // all document properties used in the report
    private DocumentModel model;

    // current element stack we're working in
    private ElementStack stack;

    // state. various variables we carry through the formatting
    private boolean atLineStart = true;
    /**
     * Set by a page break element and cleared when the next para or non-positioned table is placed
     * at line start; while set, a para with page-break-before still forces another new page even
     * though atLineStart is already true.
     */
    private boolean pageBreakPending = false;
    /**
     * Holds atLineStart while a header or footer (type 21) is laid out, because that layout starts
     * its own line; it is restored at the header end (type 22).
     */
    private boolean savedAtLineStart;

    // if >= 0 we are laying out the header/footer with this index
    private int headerIndex = -1;

    // section we hide while we are working on the header element
    private ElementSection savedSection;

    // true until the first worksheet is processed
    private boolean sectionFresh = true;

    // true if there are index entries that come *after* an index. If so we need a second pass
    // to build the index.
    private boolean needsIndexPass = false;
    // true once an index has been built in this pass
    private boolean inIndex = false;
    // true if doing second pass.
    private boolean secondPass = false;

    /**
     * Shared field context built from the model; a section start calls enterSection and every new
     * page calls advance, so field and para results set through setResult see the current page.
     */
    private ElementField.FieldData fieldData;

    // service to do the work of measuring text
    private TextMetricsService textMetrics = new TextMetricsService();

    private static Logger log = Logger.getLogger(FormatNodeVisitor.class);

    /**
     * Decides whether tag elements (type code 11) become AUTOTEXTLIST fields or plain text; read
     * once for the whole class in the static block below.
     */
    private static boolean writeAsFields = true;

    static {
        // Only the value "true" in any letter case enables the conversion; any other value, such
        // as "yes", turns it off, and an unset property defaults to "true".
        writeAsFields = LocaleUtil.getPropertyOrDefault("write.as.fields", "true").compareToIgnoreCase("true") == 0;
    }

    /**
     * Pushes a copy of the current state.
     *
     * @param nested true to also copy the list counters
     */
    private void pushState(boolean nested) throws IOException {
        // The new state is built from the current section and copies the para, line and char
        // pointers; copyPosition then overwrites the fresh page-top position so nested layout
        // continues exactly where the parent stands. breakLoc, markers, blocks and the list
        // counters start fresh, and textbox is not carried over.
        State target = state;

        state = new State(target, target.section);
        state.copyPosition(target);

        // The State constructor sets open and marked to true, so the parent's values must be
        // copied explicitly or a nested layout would always look like the start of a page.
        state.open = target.open;
        state.marked = target.marked;

        state.inCell = target.inCell;
        // The top of stateStack must always be the same object as state; popState and setState
        // rely on this to find and replace the current entry.
        stateStack.add(state);

        // With nested set, counters are copied array by array, so counting done inside the nested
        // layout (a rotated cell or a broken cell) can never change the parent's arrays; without
        // it the new state starts with an empty counter map.
        if (nested) {
            for (Map.Entry ent : (Set<Map.Entry>) target.listCounters.entrySet()) {
                int[] oldVal = (int[]) ent.getValue();
                int[] newVal = new int[oldVal.length];
                System.arraycopy(oldVal, 0, newVal, 0, oldVal.length);
                state.listCounters.put(ent.getKey(), newVal);
            }
        }
    }

    /**
     * Returns the state at the specified stack index.
     */
    private State stateAt(int i) {
        return (State) stateStack.get(i);
    }

    /**
     * Pops the current state. Merges back the position changes if `merge' is true; discards them otherwise.
     */
    private void popState(boolean merge) {
        // The state being dropped is kept as target so that its vertical progress can be merged
        // into the parent below.
        State target = state;

        // Removes the top entry and makes the one under it current; the base entry added by the
        // constructor must never be removed, or get(size - 1) would fail.
        stateStack.remove(stateStack.size() - 1);
        state = (State) stateStack.get(stateStack.size() - 1);

        // Merging copies only vertical progress (top, bottom, page bottom and column heights);
        // left, right and x stay those of the parent, so a table or cell does not change the
        // parent's horizontal bounds.
        if (merge) {
            state.top = target.top;
            state.bottom = target.bottom;
            // Column heights are copied value by value into the parent's array, and only when the
            // parent's section has columns, since otherwise that array may be null.
            if (state.section.isColumns()) {
                System.arraycopy(target.columnHeights, 0, state.columnHeights, 0, target.columnHeights.length);
            }

            state.pageBottom = target.pageBottom;

            // open is only ever lowered by a merge: a child that fixed a break location closes the
            // parent, but an open child never reopens a closed parent.
            if (!target.open) {
                state.open = false;
            }
        }
    }

    /**
     * Sets <code>newState</code> as the current state, replacing the topmost one.
     */
    private void setState(State newState) {
        // Replaces the topmost entry instead of pushing, so the stack depth stays the same;
        // splitColumns and breakFromLoc use this to install a freshly built state.
        state = newState;
        stateStack.set(stateStack.size() - 1, state);
    }

    /**
     * Formats inDoc into a new body and returns it; the input body is only read, while the output
     * body receives every positioned element through the visitor's stack.
     */
    public static DocumentBody formatReport(ProcessReport rep, DocumentBody inDoc)
            throws TagException, DataSourceException, IOException, BeanProviderException {

        TocIndexUpdater.updateAll(inDoc);
        DocumentBody outDoc = new DocumentBody(inDoc.getHeader());

        FormatNodeVisitor fv = new FormatNodeVisitor(rep, outDoc);

        // The page count starts at one; newPageStart and section breaks raise it, and the
        // page-dependent margins and field results read it as they go.
        outDoc.getHeader().setNumPages(1);
        // Each element's render passes the visitor and the current iterator to process2 and
        // returns the iterator the loop must continue with, so the loop variable is reassigned
        // rather than advanced by next alone.
        for (DocIterator iter = new DocIterator(inDoc.getBody(), inDoc.getHeader().getSection()); iter.hasNext(); )
            iter = ((Element) iter.next()).render(fv, iter, 0);

        // A limit of zero means no limit; the check runs on the page count of the first pass
        // before finish, so a report over the limit stops with license error 4 before its last
        // line is flushed.
        int maxPages = ProcessReport.getLicenseLimit();
        if (maxPages != 0 && outDoc.getHeader().getNumPages() > maxPages)
            throw new LicenseException(4, "This license limits reports to " + maxPages + " pages");

        // finish closes the last open paragraph, which can still move content to a further page,
        // so page numbers are updated only after it.
        fv.finish();
        TocIndexUpdater.updatePageNumbers(outDoc);

        // An index entry met after an index had been built means that index missed entries; the
        // formatted output then becomes the input of a second pass with a new visitor whose
        // secondPass flag stops the index from being built again.
        if (fv.needsIndexPass) {
            inDoc = outDoc;
            TocIndexUpdater.updateAll(inDoc);

            outDoc = new DocumentBody(inDoc.getHeader());
            fv = new FormatNodeVisitor(rep, outDoc);
            fv.secondPass = true;
            outDoc.getHeader().setNumPages(1);
            for (DocIterator iter = new DocIterator(inDoc.getBody(), inDoc.getHeader().getSection()); iter.hasNext(); )
                iter = ((Element) iter.next()).render(fv, iter, 0);
            fv.finish();
        }

        return outDoc;
    }


    private FormatNodeVisitor(ProcessReport rep, DocumentBody doc) throws IOException {
        document = doc;
        // The stack wraps the output body, so every stack.addElement call in this class appends to
        // the document being produced.
        stack = new ElementStack(document.getBody(), document.getHeader().getSection());
        model = document.getHeader();
        report = rep;

        // The field context is created per visitor, so the second pass counts pages from the start
        // again.
        fieldData = new ElementField.FieldData(model);

        // The base state has no previous state, so it starts with no para, line or char; it stays
        // at index 0 for the whole pass.
        stateStack = new ArrayList();
        state = new State(null, model.getSection());
        stateStack.add(state);
    }

    /**
     * Processes the next document node.
     *
     * @param oldElem      element being processed
     * @param iter         current doc iterator
     * @param operationMod mod to the default operation to be applied to this item
     * @return the iterator used by the caller (may differ from iter)
     */
    public DocIterator process2(Element oldElem, DocIterator iter, int operationMod)
            throws TagException, IOException, DataSourceException, BeanProviderException {

        // Records whether a tag was turned into a field below, since such a field has no end
        // element of its own and its body must be rendered here.
        boolean convertedField = false;
        // Type code 11 is a tag element; for report types 8, 1 and 7, and only while writeAsFields
        // is on, it becomes an AUTOTEXTLIST field, otherwise plain text holding the tag's text.
        if (oldElem.getTypeCode() == 11) {
            if (writeAsFields && (report.getReportType() == 8 || report.getReportType() == 1 || report.getReportType() == 7)) {
                // convert direct commands to a field containing the command.
                StringBuffer bf = new StringBuffer(((BaseTag) oldElem).toText());
                // Escapes every double quote with a backslash so the text can sit inside the
                // quoted field argument; i is stepped past the quote just moved right so it is not
                // escaped twice. Example: a"b becomes a\"b and the command is AUTOTEXTLIST \t
                // "a\"b".
                for (int i = 0; i < bf.length(); i++) {
                    if (bf.charAt(i) == '"') {
                        bf.insert(i, "\\");
                        i++;
                    }
                }
                String cmd = "AUTOTEXTLIST \\t \"" + bf.toString() + "\"";
                String disp = ((BaseTag) oldElem).toDisplay(0);
                // The factory returns an array of which only the first element is used; its shown
                // text is the tag's display form, formatted with the current character properties.
                oldElem = ElementField.factory(model, state.currentChar, cmd, new ElementText(disp))[0];
                convertedField = true;
            } else {
                // convert direct commands to text containing the command.
                oldElem = new ElementText(((BaseTag) oldElem).toText());
            }
        }

        // after a page break the first content element continues the last paragraph on the new page.
        if (state.newLine && headerIndex == -1 && !(oldElem instanceof ElementHeader)) {
            // A new para ends the continuation mode, since processPara starts its own rect anyway.
            if (oldElem instanceof ElementPara) {
                state.newLine = false;
            } else if (oldElem instanceof ElementEoln ||
                    oldElem instanceof ElementBodyHolder ||
                    oldElem instanceof ElementLink ||
                    oldElem instanceof ElementMark ||
                    oldElem instanceof ElementPosition
                    ) {
                // Inline content after a page break continues the last para: a zero-height rect
                // copying the last rect's x and width is added at the new page top, so the para
                // gets one rect per page; the line counts restart and the line is no longer at its
                // start.
                state.newLine = false;
                state.listPara = state.lastPara;
                Rectangle r = new Rectangle(state.listPara.getLastRect());
                r.y = state.top;
                r.height = 0;
                state.listPara.addRect(r);
                state.clearFlags();
                atLineStart = false;
            }
        }

        // run pre element-specific code
        switch (oldElem.getTypeCode()) {
            // Breaks, paras, sections and worksheets (codes 1, 6, 20, 28) first close any open
            // paragraph; when stack.isInBody(true) is false the finished content is then checked
            // for overflow and may be moved to the next column or page.
            case 1:
            case 6:
            case 20:
            case 28:
                finishLine(iter, false);
                if (!stack.isInBody(true))
                    advanceColumn(true);
                break;

            case 4:
                // A hard line end (break kind 1) fixes a break location for the lines so far
                // before the line end itself is processed.
                if (((ElementEoln) oldElem).getBreak() == 1) {
                    needsBreak(false);
                }
                break;

            case 15: {
                // A table closes the open paragraph; outside isInBody(true) it then either breaks
                // straight to the next column or checks for overflow.
                finishLine(iter, false);
                boolean check = true;
                if (!stack.isInBody(true)) {
                    // a table whose first para asks for a page break starts in the next column.
                    ElementTable table = (ElementTable) oldElem;
                    // The table's first cell is looked up so that a page-break-before on its first
                    // para breaks to the next column at once, instead of only when the content
                    // overflows.
                    if (table.getNumRows() > 0) {
                        ElementRow row = table.getRow(0);
                        if (row.getNumCells() > 0) {
                            ElementCell cell = row.getCell(0);
                            if (cell.getBody().size() > 0) {
                                Element ele = (Element) cell.getBody().getFirst();
                                if (ele instanceof ElementPara &&
                                        ((ElementPara) ele).getProps().getPageBreakBefore().getValue()) {
                                    breakToNextColumn();
                                    check = false;
                                }
                            }
                        }
                    }
                    // check stays true unless the first para asked for the break, so the ordinary
                    // overflow check is skipped only after breakToNextColumn ran.
                    if (check) advanceColumn(true);
                }
                break;
            }

            case 17:
                // At a table end the parent break location may be moved past the whole table when
                // the last row is still open, and then overflow is checked without forcing a
                // break.
                checkBodyBreak();
                advanceColumn(false);
                break;

            case 18: {
                // At a row end the row can no longer stay open; checkTableBreak then derives the
                // table's break location from its cells.
                atLineStart = false;
                state.open = false;

                checkTableBreak();
                // When advanceColumn broke, the row end is returned without being processed or
                // added here.
                if (advanceColumn(false))
                    return iter;
                break;
            }

            case 19:
                // For a child of a vertical merge, the break location is set to the end of the
                // merge head's body before the cell's last line is finished.
                if (stack.currentCell().isChildVertMerged())
                    state.breakLoc.setPos(stack.currentCell().getVertMergeParent().getBody().size());
                finishLine(iter, true);
                break;

            case 30:
                // A text box end closes the paragraph inside the box while the box's state is
                // still current.
                finishLine(iter, false);
                break;

            default:
                break;
        }

        switch (oldElem.getTypeCode()) {
            case 1:
                // Only page breaks (1) and column breaks (6) are laid out; any other break kind
                // leaves the switch and is appended unchanged.
                if (((ElementBreak) oldElem).getBreak() != 1 && ((ElementBreak) oldElem).getBreak() != 6)
                    break;
                return processBreak(iter, (ElementBreak) oldElem);

            case 2: {
                // Cells are copied so the input is not changed; the copy of the first cell of a
                // vertical merge is stored under its original, and later child cells, whose parent
                // still points to the original, are pointed to that copy instead.
                ElementCell cell = (ElementCell) oldElem.copy(true);
                if (cell.isFirstVertMerged())
                    firstCells.put(oldElem, cell);
                if (cell.isChildVertMerged())
                    cell.setVertMergeParent((ElementCell) firstCells.get(cell.getVertMergeParent()));
                return processCell(iter, cell);
            }

            case 3:
                // A character element sets the formatting used to measure the following text; it
                // is added to the output but takes no space.
                state.currentChar = (ElementChar) oldElem;
                stack.addElement(state.currentChar);
                return iter;

            case 4:
                // Hard line ends are laid out by processEoln; other line ends only become the
                // current line without advancing top.
                if (((ElementEoln) oldElem).getBreak() == 1)
                    return processEoln(iter, (ElementEoln) oldElem);
                atLineStart = false;
                state.currentLine = (ElementLine) oldElem;
                break;

            case 5: {
                // An index entry met after an index in this pass requests the second pass from
                // formatReport.
                if (oldElem instanceof ElementFieldIndexEntry && inIndex) {
                    needsIndexPass = true;
                }
                // In the first pass an index field builds the index into the output document, and
                // the iterator is refreshed after it.
                if (oldElem instanceof ElementFieldIndex && !secondPass) {
                    inIndex = true;
                    TocIndexUpdater.buildIndex(document, state.listPara, (ElementFieldIndex) oldElem);
                    iter.refresh();
                }
                ElementField field = (ElementField) oldElem;
                // Ordinary fields return after their result is set; a field made from a tag has
                // its body rendered here and is closed by a synthetic field end rendered through
                // the same iterator.
                if (!convertedField)
                    return processField(iter, field);
                processField(iter, field);
                for (DocIterator fieldIter = new DocIterator(field.getElementBody(), null); fieldIter.hasNext(); )
                    fieldIter = ((Element) fieldIter.next()).render(this, fieldIter, 0);
                return new ElementFieldEnd(field).render(this, iter, 0);
            }

            case 6:
                ((ElementPara) oldElem).getProps().setHeader(model);
                return processPara(iter, (ElementPara) oldElem);

            case 7:
                // Pictures are copied before positioning so the input keeps its own coordinates.
                return processBlock(iter, (ElementPict) oldElem.copy(false));

            case 8:
                return processTab(iter, (ElementTab) oldElem);

            case 9:
                // Hidden text is added to the output but not measured, so it takes no width and
                // creates no lines.
                if (state.currentChar != null && state.currentChar.getHidden().getValue()) {
                    // suppress hidden text
                    stack.addElement(oldElem);
                    return iter;
                }
                // Text inside a rotated cell is added unmeasured on the first visit; finishRow
                // lays the cell out again with inCell set, and only then is the text measured and
                // placed.
                if (!state.inCell && stack.hasCurrentFlag() && stack.currentCell().getProps().getTextDirection().isRotated()) {
                    // in a rotated cell - pass through unchanged for later rotation.
                    stack.addElement(oldElem);
                    return iter;
                }

                return processText(iter, (ElementText) oldElem);

            case 15: {
                ElementTable table = (ElementTable) oldElem;
                // The table width is worked out against the current text width before the copy is
                // made, and a right-to-left table has its cells reversed once; isRowsReversed
                // keeps a second call from reversing them back.
                table.calculateWidthTwips(state.right - state.left, true, model);

                table.calculateCellWidths(true);
                if (!table.getProps().getLtr() && !table.isRowsReversed())
                    table.reverseCells();

                return processTable(iter, (ElementTable) table.copy(true));
            }

            case 16:
                return processRow(iter, (ElementRow) oldElem.copy(true));

            case 17: {
                // The table on top of the stack before the end is read first, because
                // processTableEnd pops it; both it and the ended table are put back in their
                // original cell order if they were reversed.
                ElementTable prvTab = stack.currentTable();

                ElementTable endTab = ((ElementTableEnd) oldElem).getTable();
                DocIterator iter2 = processTableEnd(iter, (ElementTableEnd) oldElem);
                if (!endTab.getProps().getLtr() && endTab.isRowsReversed())
                    endTab.reverseCells();
                if (!prvTab.getProps().getLtr() && prvTab.isRowsReversed())
                    prvTab.reverseCells();
                return iter2;
            }

            case 18:
                return processRowEnd(iter, (ElementRowEnd) oldElem);

            case 19:
                return processCellEnd(iter, (ElementCellEnd) oldElem);

            case 20: {
                // The section is copied, and it starts a new page only when the current state is
                // no longer open and the section itself asks for a page break.
                ElementSection section = new ElementSection((ElementSection) oldElem, false);

                boolean makesBreak = !state.open && section.isPageBreak(model.getNumPages(), state.section);
                section.setPageBreakOutput(makesBreak);

                // When no page break follows, the columns are balanced here and top moves below
                // the tallest column so later content starts beneath all of them.
                if (!makesBreak && !model.getNoColumnBalance().getValue()) {
                    // we won't have a break to balance the columns, so we balance here.
                    splitColumns();

                    if (state.section != null && state.section.isColumns()) {
                        for (int i = 0; i < state.section.getNumColumns(); i++)
                            state.top = Math.max(state.top, state.columnHeights[i]);
                    }
                }

                // There are eight header and footer slots (0 to 3 headers, 4 to 7 footers); a slot
                // the new section does not use keeps the height measured for the previous section.
                for (int i = 0; i < 8; i++) {
                    if (((ElementSection) oldElem).getHeader(i).isUsed())
                        section.getHeader(i).setHeight(((ElementSection) oldElem).getHeader(i).getHeight());
                    else
                        section.getHeader(i).setHeight(state.section.getHeader(i).getHeight());
                }
                state.section = section;
                fieldData.enterSection(section, -1);
                // A page-breaking section counts the new page, sets the break location to the list
                // end, closes the last paragraph, and makes the new section the page's header
                // section before the page is reset.
                if (makesBreak) {
                    model.setNumPages(model.getNumPages() + 1);
                    fieldData.advance();

                    state.breakLoc.setPos(stack.currentList().size());
                    flushLine();
                    state.headerSection = state.section;
                    state.resetPage();
                    atLineStart = true;
                    state.newLine = true;
                }

                // The text area becomes the left margin to either the right margin or, with
                // columns, the width of the first column; column 0 then starts at the current top.
                state.left = state.section.getMarginLeft().getValue();

                if (!state.section.isColumns()) {
                    state.right = state.section.getPaperWidth().getValue() - state.section.getMarginRight().getValue();
                } else {
                    state.column = 0;
                    state.pageTop = state.top;

                    state.right = state.left + state.section.getColumns()[0].getWidth();

                    // end height of each column
                    state.columnHeights = new int[state.section.getNumColumns()];
                }
                state.section.setNumPages(1);
                stack.addElement(state.section);
                if (state.section.isColumns()) {
                    // columnState snapshots the state at the section start, with its break
                    // location at the section element, so splitColumns can later lay out the
                    // columns again from there.
                    state.columnState = new State(state);
                    state.columnState.breakLoc.setPos(stack.currentList().size());
                }
                return iter;
            }

            case 21: {
                // A header or footer is laid out in a pushed state without list counters, using a
                // copy of the section with its columns removed so it spans the full width,
                // starting at the page's top margin; layoutHeader later moves it into place.
                savedAtLineStart = atLineStart;
                pushState(false);
                ElementHeader header = (ElementHeader) oldElem;
                headerIndex = header.getHeaderInd();
                state.section.getHeader(header.getHeaderInd()).setBody(header.getHeader());
                savedSection = state.section;
                state.section = new ElementSection(savedSection, false);
                state.section.removeAllColumns();
                atLineStart = true;
                state.resetPosition(false);
                state.top = state.headerSection.getMarginTop().getValue();
                stack.addElement(oldElem);
                return iter;
            }

            case 22:
                // The order matters: the section is restored before layoutHeader, which reads its
                // margins, and the header's own position is thrown away by popState(false) so the
                // body continues where it was.
                flushLine();
                state.section = savedSection;
                savedSection = null;
                layoutHeader(headerIndex);
                popState(false);
                atLineStart = savedAtLineStart;
                // If the body had not started yet, its top or its page bottom is recomputed,
                // because the true margins depend on the header or footer height just measured.
                if (atLineStart) {
                    if (state.headerSection.isHeader(headerIndex)) {
                        state.top = state.headerSection.getTrueTopMargin(model.getNumPages(), model.getNumPages() == 1);
                    } else {
                        state.pageBottom = state.headerSection.getPaperHeight().getValue()
                                - state.headerSection.getTrueBottomMargin(model.getNumPages(), model.getNumPages() == 1);
                    }
                }
                stack.addElement(oldElem);
                headerIndex = -1;
                // A page that is still open is reset, so its top and bottom are recomputed from
                // those margins.
                if (state.open) {
                    state.resetPage();
                }
                return iter;

            case 25:
                return processFieldEnd(iter, (ElementFieldEnd) oldElem);

            case 26: {
                // A PDF element throws TagException 15 when isInBody(false) is true; before it,
                // any started page is ended with a page break.
                if (stack.isInBody(false))
                    throw new TagException(15, oldElem.toString());
                if (!atLineStart)
                    processBreak(iter, new ElementBreak(1));
                ElementPdf pdf = (ElementPdf) oldElem;
                stack.addElement(pdf);
                // One new page is counted per extra PDF page; a 3-page PDF calls newPageStart
                // twice and the final break supplies the page after it.
                for (int i = pdf.getNumPages(); i > 1; i--)
                    newPageStart();
                state.resetPage();
                return processBreak(iter, new ElementBreak(1));
            }

            case 28:
                return processWorksheet(iter, (Worksheet) oldElem);

            case 29: {
                // The text box is first placed like any block, and the last para's rect is widened
                // to hold it; its content is then laid out in a pushed state whose top starts
                // below the box's top inset.
                ElementTextbox textbox = (ElementTextbox) oldElem.copy(false);
                DocIterator newIter = processBlock(iter, textbox);
                state.lastPara.getLastRect().width = Math.max(state.lastPara.getLastRect().width, textbox.getDisplayWidth());
                pushState(false);
                state.textbox = textbox;
                state.top = textbox.getYPos() + textbox.getInsetTop().getValue();
                state.listPara = null;
                state.currentChar = null;
                state.clearFlags();
                state.resetPosition(false);
                return newIter;
            }

            case 30:
                // At the box end, a fit-to-text box takes its height from the content: with yPos
                // 1000, top 2500 and bottom inset 72 the height becomes 1572. The box state is
                // then dropped without merging.
                if (state.textbox != null) {
                    if (state.textbox.getFitBoxToText().getValue()) {
                        state.textbox.setDisplayHeight(state.top - state.textbox.getYPos() + state.textbox.getInsetBottom().getValue());
                    }
                    stack.addElement(oldElem.copy(true));
                    popState(false);
                }
                state.textbox = null;
                state.resetPosition(true);
                // The break location moves past the text box only when the content still fits on
                // the page.
                if (state.hasRoom()) {
                    state.breakLoc.setPos(stack.currentList().size());
                }
                return iter;

            default:
                break;
        }

        // is normally a simple element
        stack.addElement(oldElem);
        // The caller continues with the same iterator; only the break methods render elements
        // through iterators of their own.
        return iter;
    }

    /**
     * A "simple" field. Sets the result and adds a copy of it to the document.
     */
    private DocIterator processField(DocIterator iter, ElementField elem) {
        // The result is computed from the page-dependent field context and the current character,
        // and a copy is added so the input field keeps its own result.
        elem.setResult(fieldData, state.currentChar);
        stack.addElement(elem.copy(true));
        return iter;
    }

    /**
     * A field end takes no space; it is only appended to close the field in the output.
     */
    private DocIterator processFieldEnd(DocIterator iter, ElementFieldEnd oldElem) {
        stack.addElement(oldElem);
        return iter;
    }

    /**
     * Breaks are not laid out inside headers or footers; the assert reports the case and the
     * element is dropped.
     */
    private DocIterator processBreak(DocIterator iter, ElementBreak oldElem) throws IOException, DataSourceException, TagException, BeanProviderException {
        if (headerIndex != -1) {
            AssertException._assert(false);
            return iter;
        }

        switch (oldElem.getBreak()) {
            case 1:
                // startNewPage resets the position and clears the wrap blocks, and newLine makes
                // following inline content continue the last para on the new page.
                startNewPage();
                state.newLine = true;
                pageBreakPending = true;
                break;
            case 6: {
                // A column break in the last column, or without columns, is ignored and not added
                // to the output.
                if (state.column >= (state.section.getNumColumns() - 1))   // last column, do nothing
                    return iter;
                // The height reached in the current column is recorded for balancing, and the next
                // element is peeked so a following para's space-before is applied at the new
                // column top.
                state.columnHeights[state.column] = state.top;
                Element nextElem = iter.nextElement();
                state.startColumn(nextElem instanceof ElementPara ? (ElementPara) nextElem : null); // increments state.column
                state.newLine = true;
                break;
            }
            default:
                break;
        }

        stack.addElement(oldElem);
        return iter;
    }

    private DocIterator processWorksheet(DocIterator iter, Worksheet oldElem) throws IOException, DataSourceException, TagException, BeanProviderException {
        // Worksheets are not allowed inside a header or footer.
        if (headerIndex != -1) {
            AssertException._assert(false);
            return iter;
        }

        // The first worksheet stays on the current page; each later one starts a new page.
        if (!sectionFresh)
            startNewPage();
        sectionFresh = false;

        stack.addElement(oldElem);
        return iter;
    }

    /**
     * Starts a new page.
     */
    private void startNewPage() throws IOException, DataSourceException, BeanProviderException, TagException {
        // The page count rises first so resetPage reads the margins of the new page; the wrap
        // blocks are cleared so blocks from the old page no longer push text aside.
        newPageStart();
        state.resetPage();
        atLineStart = true;
        state.blocks.clear();
    }

    // a block is an autoshape, text box, or image that is inline or positioned on the page.
    private DocIterator processBlock(DocIterator iter, ElementBlock block) {
        // Blocks with wrap 0 are inline and are placed by the text flow below; all other blocks
        // are positioned here. getPosFromX picks the horizontal frame: -1 and 3 measure from the
        // current x, 0 and 2 from the text area's left edge, and any other value from the page
        // edge; width is the free space left beside the block.
        if (block.getWrap() != 0) {
            int left, width;
            switch (block.getPosFromX()) {
                case -1:
                case 3:
                    left = state.x;
                    width = Math.max(0, state.right - left - block.getDisplayWidth());
                    break;
                case 0:
                    left = state.left;
                    width = Math.max(0, state.right - state.left - block.getDisplayWidth());
                    break;
                case 2:
                    left = state.left;
                    width = Math.max(0, state.right - state.left - block.getDisplayWidth());
                    break;
                default:
                    DebugTrap.checkIf(block.getPosFromX() != 1);
                    // relative to the page
                    left = 0;
                    width = Math.max(0, state.section.getPaperWidth().getValue() - block.getDisplayWidth());
                    break;
            }

            int top, height;
            // getPosFromY picks the vertical frame in the same way; in a header or footer, a
            // relative block uses the header height, or the header or footer margin when no height
            // has been measured.
            switch (block.getPosFromY()) {
                case -1:
                case 3:
                case 5: {
                    top = state.top;
                    if (headerIndex == -1) {
                        height = Math.max(0, state.headerSection.getPaperHeight().getValue() - state.headerSection.getMarginTop().getValue() - top - block.getDisplayHeight());
                        break;
                    }
                    int margTop = Math.abs(state.section.getHeader(headerIndex).getHeight());
                    DebugTrap.checkIf(margTop == 0 && headerIndex >= 4);
                    DebugTrap.checkIf(margTop != 0 && headerIndex < 4);
                    DebugTrap.checkIf(margTop != 0 && headerIndex >= 4);

                    if (margTop == 0)
                        margTop = headerIndex < 4 ? state.section.getMarginHeader().getValue() : state.section.getMarginFooter().getValue();

                    // height is the free space below the block's top, never negative.
                    height = Math.max(0, margTop - top - block.getDisplayHeight());
                    break;
                }
                case 0:
                    top = state.section.getMarginTop().getValue();
                    height = Math.max(0, state.headerSection.getPaperHeight().getValue() - state.headerSection.getMarginTop().getValue() - state.headerSection.getMarginBottom().getValue()
                            - block.getDisplayHeight());
                    break;
                case 4:
                    top = state.top;
                    height = block.getDisplayHeight();
                    break;
                default:
                    DebugTrap.checkIf(block.getPosFromY() != 1);
                    // relative to the page
                    top = 0;
                    height = Math.max(0, state.headerSection.getPaperHeight().getValue() - block.getDisplayHeight());
                    break;
            }

            // Horizontal alignment uses the free width: with left 1440 and free width 4000, 'c'
            // puts the block at 3440, 'l' at 1440 and 'r' at 5440; any other code adds the block's
            // own left offset.
            switch (block.getAlignHorizontal()) {
                case 'c':
                    block.setXPos(left + width / 2);
                    break;
                case 'l':
                    block.setXPos(left);
                    break;
                case 'r':
                    block.setXPos(left + width);
                    break;
                default:
                    block.setXPos(left + block.getLeft());
                    break;
            }

            // Vertical alignment works the same way on the free height, and the default adds the
            // block's own top offset.
            switch (block.getAlignVertical()) {
                case 'b':
                    block.setYPos(top + height);
                    break;
                case 'c':
                    block.setYPos(top + height / 2);
                    break;
                case 't':
                    block.setYPos(top);
                    break;
                default:
                    block.setYPos(top + block.getTop());
                    break;
            }

            // A block created from a tag also has its left offset moved by how far x already is
            // from the left edge.
            if (block.isCreatedFromTag())
                block.setLeft(block.getLeft() + (state.x - state.left));
        }

        // Wrap 3 blocks are added without affecting the text at all.
        if (block.getWrap() == 3) {
            stack.addElement(block);
            return iter;
        }

        // Wrap 2 blocks are registered for processText and push the current x to just past their
        // right padding, so text continues to their right.
        if (block.getWrap() == 2) {
            state.blocks.add(block);
            stack.addElement(block);
            // text continues to the right of the block.
            state.x = Math.max(state.x, block.getXPos() + block.getDisplayWidth() + block.getPadRight());
            return iter;
        }

        int width = block.getDisplayWidth();
        int height = block.getDisplayHeight();
        // Wrap 1 blocks are registered for processText, which moves any line they overlap down
        // below them.
        if (block.getWrap() == 1) {
            state.blocks.add(block);
            stack.addElement(block);
            return iter;
        }

        // is the block too wide to fit on the line? if so, start a new line for it.
        if (state.lastInline && width > state.right - state.lastPara.getProps().getRightIndent().getValue() - state.x) {
            state.top += state.currentLine.getAscent() + state.currentLine.getDescent() + state.currentLine.getLeading()
                    + Math.abs(state.listPara.getProps().getSpaceBetween().getValue());
            state.x = state.left + state.listPara.getProps().getLeftIndent().getValue();
            block.setXPos(state.x);
            block.setYPos(state.top);
            state.x += width;

            state.currentLine = new ElementEoln(2);
            state.currentLine.setAscent(height);
            state.currentLine.setTextWidth(width);
            stack.addElement(state.currentLine);
            state.listPara.setNumLines(state.listPara.getNumLines() + 1);
        } else {
            // An inline block that fits goes on the current line at x, and its width is added to
            // the line's text width.
            block.setXPos(state.x);
            block.setYPos(state.top);
            state.x += width;
            state.currentLine.setTextWidth(state.currentLine.getTextWidth() + width);

            // make room for the block so it sits on the baseline.
            int ascentShift = height - state.currentLine.getAscent();
            // If the block is taller than the line's ascent, growLine raises the ascent and moves
            // the text already on the line down, so the block sits on the baseline.
            if (ascentShift > 0) {
                growLine(state.currentLine, state.currentLine.getAscent() + ascentShift);
            }
            state.hasText = state.noContent = true;
        }
        state.lastInline = true;

        // bottom follows the block so hasRoom sees it.
        state.bottom = block.getYPos() + height;
        stack.addElement(block);
        return iter;
    }

    private DocIterator processTab(DocIterator iter, ElementTab oldElem) {
        // The next tab stop after the current position is looked up relative to the left edge of
        // the text area.
        state.tabStop = state.lastPara.getProps().getNextTabInTable(state.x - state.left);

        // if there is no tab stop, or we are before the left indent and the tab stop is past it, use the left indent.
        if (state.tabStop == null || (state.x < state.left + state.lastPara.getProps().getLeftIndent().getValue() &&
                state.lastPara.getProps().getLeftIndent().getValue() < state.tabStop.getPosition())) {
            // Before the left indent, the indent works as an implicit stop whenever no real stop
            // comes before it: with indent 720, x 200 past the left edge and the next stop at
            // 1440, the tab goes to 720. Otherwise getNextTab supplies the stop.
            if (state.x < state.left + state.lastPara.getProps().getLeftIndent().getValue() && (state.tabStop == null ||
                    state.lastPara.getProps().getLeftIndent().getValue() < state.tabStop.getPosition())) {
                state.tabStop = new TabStop(state.lastPara.getProps().getLeftIndent().getValue());
            } else {
                state.tabStop = state.lastPara.getProps().getNextTab(state.x - state.left);
            }
        }

        // Tab state lasts until the text after it is measured; processText then sets the tab's
        // real width and clears it.
        state.tabOffset = 0;    // amount of tab "extra" space
        state.tabAlign = oldElem.getAlignment();
        // the tab width is resolved once the text that follows it is measured.
        state.tab = oldElem;
        state.tab.setPosition(state.tabStop.getPosition());
        state.tab.setAlignment(state.tabStop.getAlign());
        state.tab.setLeader(state.tabStop.getLeader());
        // The width here is the distance to the stop; only a left tab moves x now, while for
        // centre and right tabs x stays so processText can fit the following text against the
        // stop.
        state.tab.setWidth(state.tabStop.getPosition() - state.x + state.left);

        if (state.tabStop.getAlign() == 'l')
            state.x = state.tabStop.getPosition() + state.left;
        state.lastInline = true;

        stack.addElement(oldElem);
        return iter;
    }

    private DocIterator processTable(DocIterator iter, ElementTable oldElem) throws IOException, DataSourceException, BeanProviderException, TagException {
        // Outside a table cell the break location is set before the table, so the whole table can
        // move to the next page.
        if (stack.getHeaderState() != 1)
            state.breakLoc.setPos(stack.currentList().size());
        pushState(false);

        state.listPara = null;
        // Inside the table no para is open yet and no text has been placed.
        state.hasText = state.noContent = false;

        // Inside a cell the table is bounded by that cell; otherwise by the page, the current
        // column or the text box.
        if (stack.getHeaderState() == 1)
            state.setCellBounds(oldElem, stack.currentRow(), -1, stack.currentCell(), Integer.MAX_VALUE);
        else
            state.resetPosition(false);

        // An absolutely positioned table moves x and top according to its frame codes, which are
        // read like those of blocks, and then aligns within the text width.
        if (oldElem.isAbsPositioned()) {
            switch (oldElem.getPosFromX()) {
                case -1:
                case 3:
                    state.x += oldElem.getProps().getLeftMargin().getValue();
                    break;
                case 0:
                    state.x = state.left + oldElem.getLeft();
                    break;
                case 2:
                    state.x = state.left + oldElem.getLeft();
                    break;
                default:
                    DebugTrap.checkIf(oldElem.getPosFromX() != 1);
                    state.x = oldElem.getLeft();
                    break;
            }

            switch (oldElem.getPosFromY()) {
                case -1:
                case 3:
                case 5:
                    DebugTrap.check();
                    state.top += oldElem.getTop();
                    break;
                case 0:
                    DebugTrap.check();
                    state.top = state.section.getMarginTop().getValue() + oldElem.getTop();
                    break;
                case 4:
                    state.top += oldElem.getTop();
                    break;
                default:
                    DebugTrap.checkIf(oldElem.getPosFromY() != 1);
                    state.top = oldElem.getTop();
                    break;
            }

            // offset is the text width left over by the table: with a text width of 9000 and a
            // table of 6000, 'c' moves the left edge 1500 and 'r' moves it 3000; both are clamped
            // at 0.
            int offset = state.right - state.left - oldElem.getProps().getWidthTwips();
            switch (oldElem.getAlignHorizontal()) {
                case 'c':
                    state.x = state.left = Math.max(state.left + offset / 2, 0);
                    break;
                case 'l':
                    DebugTrap.check();
                    state.x = state.left;
                    break;
                case 'r':
                    state.x = state.left = Math.max(state.left + offset, 0);
                    break;
                default:
                    break;
            }

            oldElem.setXPos(state.x);
            oldElem.setYPos(state.top);
            atLineStart = false;
        } else {
            // At the start of a page the table's top is the page's top margin; otherwise the last
            // para's space-after is added before the table.
            if (atLineStart) {
                if (headerIndex == -1)
                    state.top = cellToCol(state.lastPara);
                atLineStart = false;
                pageBreakPending = false;
            } else if (!atLineStart && state.lastPara != null)
                state.top += state.lastPara.getProps().getSpaceAfter().getValue();
            // move the table if not default aligned
            int offset = state.right - state.left - oldElem.getProps().getWidthTwips();
            if (oldElem.getAlignHorizontal() == 'c')
                offset /= 2;
            // Left-to-right tables aligned other than left move their left edge by offset (already
            // halved for centring); right-to-left tables are mirrored and by default sit against
            // the right edge, less the table's left margin.
            if (oldElem.getProps().getLtr()) {
                if (oldElem.getAlignHorizontal() != 'l' && oldElem.getAlignHorizontal() != '*') {
                    state.left = Math.max(state.left + offset, 0);
                    oldElem.setXPos(state.left);
                } else {
                    oldElem.setXPos(state.left + oldElem.getProps().getLeftMargin().getValue());
                }
            } else {
                if (oldElem.getAlignHorizontal() != 'r' && oldElem.getAlignHorizontal() != '*') {
                    if (oldElem.getAlignHorizontal() == 'c') {
                        state.left = Math.max(state.left + offset, 0);
                    } else {
                        state.left += oldElem.getProps().getLeftMargin().getValue();
                    }
                } else {
                    state.left = state.right - oldElem.getProps().getWidthTwips() - oldElem.getProps().getLeftMargin().getValue();
                }
                oldElem.setXPos(state.left);
            }

            // Rows take their x from the table's x, so the table's position must be set before
            // processRow runs.
            state.x = state.left;
            oldElem.setYPos(state.top);
        }

        stack.addElement((Element) oldElem);
        return iter;
    }

    private DocIterator processTableEnd(DocIterator iter, ElementTableEnd oldElem) throws IOException, DataSourceException, BeanProviderException, TagException {
        ElementTable tab = stack.currentTable();

        stack.addElement(oldElem);

        // Cell spacing is added once more below the last row.
        int spacing = tab.getProps().getCellSpacing().getValue();
        if (spacing != 0) {
            tab.getLastRow().getLastRect().height += spacing;
            state.top += spacing;
        }
        int tableWid = 0;
        // Each row's width is recomputed as the sum of its cells' widths.
        for (int i = 0; i < tab.getNumRows(); i++) {
            ElementRow r = tab.getRow(i);
            int width = 0;
            for (int j = 0; j < r.getNumCells(); j++) {
                width += r.getCell(j).getProps().getWidthTwips();
            }
            r.getProps().setWidthTwips(width);
            tableWid = Math.max(tableWid, width);
        }

        // The text bounds are restored to those of the enclosing cell, the page, or the current
        // column. Example: left margin 1440, columns 4000 wide with 360 spacing, column 1 gives
        // left 5800 and right 9800. The column index is clamped to the last column.
        if (stack.getHeaderState() == 1)
            state.setCellBounds(tab, stack.currentRow(), -1, stack.currentCell(), Integer.MAX_VALUE);
        else if (!state.section.isColumns()) {
            state.resetPosition(false);
        } else {
            state.left = state.section.getMarginLeft().getValue();
            int i = Math.min(state.column, state.section.getNumColumns() - 1);
            for (int j = 0; j < i; j++)
                state.left += state.section.getColumns()[j].getWidth() + state.section.getColumns()[j].getSpace();
            state.right = state.left + state.section.getColumns()[i].getWidth();
        }

        if (stack.getHeaderState() == 1) {
            ElementRow lastRow = tab.getLastRow();
            if (lastRow.getProps().getHeight().getValue() >= 0)
                lastRow.getLastRect().height = Math.max(lastRow.getLastRect().height, lastRow.getLastRect().height);
        }
        state.x = state.left;
        // The text continues below the bottom of the last row's last rect.
        if (tab.getNumRows() > 0) {
            Rectangle rect = tab.getLastRow().getLastRect();
            state.top = rect.y + rect.height;
        }

        // The table's state is kept because updateBreakLoc needs its break location. An absolutely
        // positioned table changes the parent's progress only if it ends below the parent's top;
        // other tables always merge it back.
        State oldState = state;
        if (oldElem.getTable().isAbsPositioned()) {
            if (stateAt(stateStack.size() - 2).top < state.top)
                popState(true);
            else
                popState(false);
        } else
            popState(true);
        updateBreakLoc(oldState);

        return iter;
    }

    /**
     * Sets state.breakLoc to the new location, preserving the row break of the old state.
     */
    private void updateBreakLoc(State oldState) {
        // With room left, the next break can come after the table; otherwise the table's row or
        // cell break is carried into the parent's break location, pointing at the table's index in
        // the list.
        if (state.hasRoom())
            state.breakLoc.setPos(stack.currentList().size());
        else {
            // find table in list, update breakLoc with old value but new table location.
            int tableInd = stack.currentList().size() - 1;
            // The scan back finds the table's index in the current list and stops at index 0.
            while (tableInd > 0 && !(stack.currentList().get(tableInd) instanceof ElementTable))
                tableInd--;
            if (oldState.breakLoc.getType() == 2)
                state.breakLoc.setRowPos(tableInd, oldState.breakLoc.getRow2());
            else if (oldState.breakLoc.getType() == 3)
                state.breakLoc.setFull(tableInd, oldState.breakLoc.getRow2(), oldState.breakLoc.getBreakList());
        }
    }

    private DocIterator processRow(DocIterator iter, ElementRow oldElem) throws IOException, DataSourceException, TagException, BeanProviderException {
        // Each row starts with fresh cell markers, which processCellEnd fills in for every cell.
        state.markers = new RowMarkers();

        // A chain of rows kept together (marked) ends at a row that can break below and does not
        // ask to stay together.
        if (state.marked && !rowHasBottom(stack.currentTable(), oldElem) && !rowKeepsTogether(oldElem))
            state.marked = false;

        ElementTable table = stack.currentTable();
        int spacing = table.getProps().getCellSpacing().getValue();
        // A later row starts at the bottom of the previous row; without cell spacing the borders
        // collapse and the thinner of the two meeting borders is shared. Example: previous bottom
        // 3000, borders 20 and 30, new top 2980.
        if (table.getNumRows() > 0) {
            int lastWidth = table.getLastRow().getMinBottomBorderWidth();
            int newWidth = iter.getRow().getMinTopBorderWidth();
            ElementRow lastRow = table.getLastRow();
            // A row after a row with a break after it starts on a new page, below the repeated
            // header rows, but only at the top nesting level.
            if (!lastRow.isBreakAfter()) {
                state.top = lastRow.getLastRect().y + lastRow.getLastRect().height;
                if (spacing == 0) {
                    // collapsed borders between the rows
                    state.top -= Math.min(lastWidth, newWidth);
                }
            } else if (nestingDepth == 0) {
                startNewPage();
                state.top += table.getTrueHeaderHeight(table.getNumRows() - 1);
            }
        } else if (spacing == 0) {
            // a table directly before this one shares the border with the first row
            LinkedList prtList = stack.getListAt(stack.depth() - 2);
            // With no spacing, a table right before this one (second to last in the parent list,
            // since this table is the last) shares its bottom border with the first row.
            if (prtList.size() >= 2) {
                Element prior = (Element) prtList.get(prtList.size() - 2);
                if (prior.getTypeCode() == 15) {
                    int lastWidth = ((ElementTable) prior).getLastRow().getMinBottomBorderWidth();
                    int newWidth = iter.getRow().getMinTopBorderWidth();
                    state.top -= Math.min(lastWidth, newWidth);
                }
            }
        }

        stack.addElement(oldElem);
        int topSpacing = iter.getTable().getProps().getPadTop().getValue();
        int botSpacing = iter.getTable().getProps().getPadBottom().getValue();
        // The row's padding is the largest top and bottom padding of the table and of any of the
        // row's cells.
        for (int i = 0; i < iter.getRow().getNumCells(); i++) {
            ElementCellProps cellProps = iter.getRow().getCell(i).getProps();
            topSpacing = Math.max(topSpacing, cellProps.getPadTop().getValue());
            botSpacing = Math.max(botSpacing, cellProps.getPadBottom().getValue());
        }

        // at the top of the table the spacing is doubled
        int extraSpace = table.getNumRows() == 0 ? spacing * 2 : spacing;

        // The row starts at the table's x plus the row's own leading offset; a top-level table is
        // moved left by its left padding and twice the cell spacing.
        int left = table.getXPos() + oldElem.getProps().getTwipsBefore();
        if (iter.getTableLevel() == 1)
            left -= table.getProps().getPadLeft().getValue() + 2 * spacing;
        state.left = state.x = left;
        // The first rect of the row has the absolute row height plus padding and spacing, and the
        // first row of a table gets the spacing twice; the rect grows later as cells end. A
        // negative row height is an exact height, which finishLine enforces.
        oldElem.addRect(new Rectangle(state.left, state.top, 0, Math.abs(oldElem.getProps().getHeight().getValue()) + topSpacing + botSpacing + extraSpace));
        state.top += topSpacing + extraSpace;
        return iter;
    }

    /**
     * End a row.
     */
    private DocIterator processRowEnd(DocIterator iter, ElementRowEnd e) throws IOException, DataSourceException, BeanProviderException, TagException {
        // The row is finished before its end element is added, so the row rect is final when
        // following elements are placed.
        finishRow();
        stack.addElement(e);

        return iter;
    }

    /**
     * Finish current table row. Called from {@link #processRowEnd} and when a row is broken within.
     */
    private void finishRow()
            throws DataSourceException, IOException, TagException, BeanProviderException {

        ElementTable table = stack.currentTable();
        ElementRow row = stack.currentRow();

        // Cell spacing is added below every row, making its rect include the gap to the next row.
        row.getLastRect().height += table.getProps().getCellSpacing().getValue();

        // Header row heights are recorded only while every row so far is a header row, and only if
        // they take less than half the page's text height; later page breaks use this height for
        // the repeated header.
        if (row.getProps().getIsHeader().getValue()) {
            boolean header = true;
            for (int i = 0; i < stack.currentTable().getNumRows(); i++) {
                if (!stack.currentTable().getRow(i).getProps().getIsHeader().getValue()) {
                    header = false;
                    break;
                }
            }

            if (header) {
                // don't allow the header rows to take more than half the page.
                Rectangle r = table.getRow(0).getLastRect();
                Rectangle lastRect = row.getLastRect();
                int headerHt = lastRect.y - r.y + lastRect.height;
                if (headerHt < state.headerSection.getTextHeight() / 2) {
                    table.setHeaderHeight(headerHt);
                }
            }
        }

        Rectangle lastRect = row.getLastRect();
        state.top = lastRect.y + lastRect.height;

        // if this is the end of a vert merge, set the union size.
        for (int i = 0; i < row.getNumCells(); i++) {
            ElementCell cell = row.getCell(i);
            if (cell.isLastVertMerged())
                registerVertMerge(table, cell.getVertMergeParent());
        }

        // lay out the rotated cells now that the row height is known.
        nestingDepth++;
        // Rotated cells are laid out now that the row height gives them their text length.
        // nestingDepth stops advanceColumn from breaking and list counters from counting again
        // during this re-layout, and inCell makes process2 measure the text this time.
        state.inCell = true;
        // return to exactly the same place when we finish.
        int oldRowIndex = stack.getLastRowIndex();
        int oldOffset = stack.currentOffset();
        for (int i = 0; i < row.getNumCells(); i++) {
            ElementCell cell = row.getCell(i);
            // Only single cells and the last cell of a merge are processed; a merge is laid out
            // through its head cell.
            if (cell.isVertMerged() && !cell.isLastVertMerged())
                continue;
            ElementCell processCell = !cell.isVertMerged() ? cell : cell.getVertMergeParent();
            // Only cells with a non-zero, rotated text direction are laid out again here.
            if (processCell == null || processCell.getProps().getTextDirection().getValue() == 0 || !processCell.getProps().getTextDirection().isRotated())
                continue;
            int rowInd, cellInd;
            if (processCell.isVertMerged()) {
                rowInd = table.getRowContainingCell(processCell);
                cellInd = table.getRow(rowInd).cellToInd(processCell);
            } else {
                rowInd = table.getNumRows() - 1;
                cellInd = i;
            }
            // The cell's body is taken out and rendered again into the emptied cell, within bounds
            // whose width is the cell height, and transformCellText then turns the result to its
            // direction; the nested state is dropped afterwards.
            LinkedList body = processCell.getBody();
            processCell.resetBody();
            stack.setPosition(rowInd, cellInd);
            ElementRow cellRow = stack.currentRow();

            pushState(true);
            int borderReserved = table.getProps().getCellSpacing().getValue();
            state.top = state.bottom = cellRow.getRect(0).y + cellRow.getMaxTopBorderWidth() + processCell.getProps().getPadTop().getValue() + (table.getNumRows() == 1 ? 2 * borderReserved : borderReserved);
            Rectangle rect = processCell.isFirstVertMerged() ? processCell.getRect(0) : row.getCellRect(row.cellToInd(processCell));
            state.setCellBounds(table, stack.currentRow(), i, processCell, rect.height);
            DocIterator cellIter;
            for (cellIter = new DocIterator(body, null); cellIter.hasNext(); ) {
                Element elem = (Element) cellIter.next();
                elem.resetFormatting();
                cellIter = elem.render(this, cellIter, 0);
            }
            finishLine(cellIter, true);

            transformCellText(row, processCell);
            popState(false);
        }
        // The stack position saved above is restored so layout continues in the row being
        // finished.
        stack.setPosition(oldRowIndex, oldOffset);
        state.inCell = false;
        nestingDepth--;

        // now that the height is known, do the vertical alignment.
        if (row.getNumPages() == 1) {
            // Vertical alignment runs only for rows on a single page; cellTextHeight is the row
            // height less its top and bottom borders.
            int cellTextHeight = lastRect.height - row.getMaxTopBorderWidth() - row.getMaxBottomBorderWidth();
            for (int i = 0; i < row.getNumCells(); i++) {
                ElementCell cell = row.getCell(i);
                if (cell.isVertMerged() && !cell.isLastVertMerged())
                    continue;
                boolean vertMerged = cell.isLastVertMerged();
                ElementCell setCell = vertMerged ? cell.getVertMergeParent() : cell;
                // Top-aligned cells and cells with a text direction are left as they are.
                if (setCell.getProps().getVerticalAlignment().getValue() == 't' ||
                        setCell.getProps().getTextDirection().getValue() != 0)
                    continue;

                // for the last cell of a vertical merge the height runs over all the merged rows.
                int cellHeight;
                // A merged cell's height spans all merged rows up to this one, less this row's top
                // and bottom borders; if any of those rows broke across a page the cell is not
                // aligned.
                if (vertMerged) {
                    cellHeight = 0;
                    int firstRow = Math.max(0, table.getNumRows() - setCell.getNumVertMerged());
                    for (int j = firstRow; j < table.getNumRows(); j++) {
                        ElementRow r = table.getRow(j);
                        if (r.isBreakAfter() || r.isBreakWithin()) {
                            DebugTrap.check();
                            cellHeight = -1;
                            break;
                        }
                        cellHeight += r.getRect(0).height;
                        if (j == firstRow)
                            cellHeight -= row.getMaxTopBorderWidth();
                        if (j == table.getNumRows() - 1)
                            cellHeight -= row.getMaxBottomBorderWidth();
                    }
                    if (cellHeight == -1)
                        continue;
                } else {
                    cellHeight = cellTextHeight;
                }

                // The free space is the cell height less the content height (with the paddings
                // taken back) and the first para's space-before. Example: height 1000, content
                // 600, paddings 50 each gives 500; centring halves it to 250.
                int paraHeight = measureHeight(setCell.getBody(), 0);
                cellHeight -= paraHeight - setCell.getProps().getPadTop().getValue() - setCell.getProps().getPadBottom().getValue();
                if (setCell.getBody().size() > 0 && setCell.getBody().getFirst() instanceof ElementPara)
                    cellHeight -= ((ElementPara) setCell.getBody().getFirst()).getProps().getSpaceBefore().getValue();
                if (cellHeight == 0)
                    continue;

                // half down when center
                if (setCell.getProps().getVerticalAlignment().getValue() == 'c')
                    cellHeight /= 2;

                // Merged cells are never moved up.
                if (setCell.isVertMerged() && cellHeight < 0)
                    cellHeight = 0;

                // The amount is passed negated, so shiftYPositions moves the content down by the
                // free space.
                if (cellHeight > 0)
                    shiftYPositions(setCell.getBody(), 0, -cellHeight, false);
            }
        }
    }

    /**
     * Updates the rects of this vertically merged cell to include a rect for each page.
     */
    private void registerVertMerge(ElementTable table, ElementCell head) {
        // The head's rects are rebuilt from scratch, all using the head cell's original x and
        // width.
        head.clearRects();
        int rowInd = table.getRowContainingCell(head);
        ElementRow row = table.getRow(rowInd);
        Rectangle origRect = new Rectangle(row.getCellRect(row.cellToInd(head)));
        Rectangle rect = null;
        // Each row extends the current rect down to that row's bottom. A row spanning several
        // pages closes the rect at each page and starts a new one from the row's rect on the next
        // page, and a row with a break after also closes it. Example: three merged rows on one
        // page give one rect from the first row's top to the third row's bottom.
        for (int i = rowInd; i < table.getNumRows(); i++) {
            ElementRow r = table.getRow(i);
            if (rect == null) {
                rect = new Rectangle(r.getRect(0));
                rect.x = origRect.x;
                rect.width = origRect.width;
            } else {
                rect.height = r.getRect(0).y + r.getRect(0).height - rect.y;
            }
            for (int j = 1; j < r.getNumPages(); j++) {
                head.addRect(rect);
                rect = new Rectangle(r.getRect(j));
                rect.x = origRect.x;
                rect.width = origRect.width;
            }
            if (r.isBreakAfter()) {
                head.addRect(rect);
                rect = null;
            }
        }
        // The last open rect is added after the loop.
        if (rect != null)
            head.addRect(rect);
    }

    private DocIterator processCell(DocIterator iter, ElementCell oldElem) throws IOException {
        // Each cell is laid out in its own pushed state; its page bottom leaves room for the
        // cell's bottom padding and the row's bottom border, and addCellRect sets its top and
        // bounds from the row's current rect.
        pushState(false);
        state.setPageBottom(iter);
        addCellRect(iter.getRow(), stack.currentRow().getLastRect(), -1, oldElem);
        stack.addElement(oldElem);
        return iter;
    }

    /**
     * Sets the state to lay out the content of a cell and sizes the cell's rect.
     *
     * @param row    Row that contains cell.
     * @param rect   Rect of the cell. (Is updated.)
     * @param cellNo Cell index in row, or -1 to use all cells of the row.
     * @param cell   Cell to add.
     */
    private void addCellRect(ElementRow row, Rectangle rect, int cellNo, ElementCell cell) {
        ElementTable table = stack.currentTable();

        int borderReserved = table.getProps().getCellSpacing().getValue();
        // The cell text starts below the row top, the row's widest top border, the cell's top
        // padding and the spacing, which is doubled in a table's first row.
        state.top = state.bottom = rect.y + row.getMaxTopBorderWidth() + cell.getProps().getPadTop().getValue() + (table.getNumRows() == 1 ? 2 * borderReserved : borderReserved);
        ElementRow currentRow = stack.currentRow();
        // A positive cell index is mapped through its true column into the index of the current
        // row, since rows can split their columns differently; 0 and -1 are used as given.
        if (cellNo > 0)
            cellNo = currentRow.getColIndex(row.getTrueCol(cellNo));
        state.setCellBounds(table, currentRow, cellNo, cell, Integer.MAX_VALUE);

        // The rect width runs from its x to the right text edge plus the right border, right
        // padding and spacing, with the spacing added once more after the last cell.
        rect.width = state.right - rect.x;
        if (cell.getProps().getRightBorder().isUsed())
            rect.width += cell.getProps().getRightBorder().getWidth();
        rect.width += cell.getProps().getPadRight().getValue();
        rect.width += borderReserved;
        if (cell.isLastCell())
            rect.width += borderReserved;
    }

    private DocIterator processCellEnd(DocIterator iter, ElementCellEnd oldElem) throws IOException, DataSourceException, BeanProviderException, TagException {
        ElementCell cell = oldElem.getCell();

        LinkedList body = stack.currentCell().getBody();
        // A body ending with a table, a para and a char counts as having text, so the para after a
        // nested table is measured like any other.
        if (body.size() >= 3 && body.getLast() instanceof ElementChar &&
                body.get(body.size() - 2) instanceof ElementPara && body.get(body.size() - 3) instanceof ElementTable) {
            state.hasText = true;
        }
        // A keep-with-next para at the end of a cell, with no row break recorded, gets a break
        // location after the last line that may break; marked is forced on so that a para that
        // fits completely can break at its end.
        if (state.lastPara != null && state.lastPara.getProps().getKeepWithNext().getValue()
                && state.breakLoc.getType() != 3 && state.breakLoc.getType() != 2) {
            // find the line, if any, that we can break after.
            boolean savedFlag = state.marked;
            state.marked = true;
            int breakLine = chooseBreak(state.lastPara, state.openLine, state.pageLine);
            state.marked = savedFlag;
            if (breakLine > 0) {
                if (breakLine == state.pageLine) {
                    state.breakLoc.setPos(body.size());
                } else {
                    DebugTrap.check();
                    BreakInfo breakInfo = findBreakInfo(stack, breakLine);
                    state.breakLoc.setPos(breakInfo.endIndex);
                }
            }
        }

        // add the padding at the end of the cell.
        if (!cell.isChildVertMerged()) {
            if (!atLineStart && state.lastPara != null)
                state.top += state.lastPara.getProps().getSpaceAfter().getValue();
            if (!atLineStart)
                state.top += cell.getProps().getPadBottom().getValue();
            state.bottom = Math.max(state.bottom, state.top);
        }
        state.listPara = null;

        ElementCell tabCell = stack.currentCell();
        // A child of a vertical merge is pointed at the head of the merge: the cell in the same
        // column of the row above, or that cell's own parent if it is a child too.
        if (cell.getVertMergeParent() != null) {
            ElementTable t = stack.currentTable();
            // find the cell in the row above in the same column, then use its vert merge parent.
            int cellInd = t.getRow(t.getNumRows() - 1).cellToCol(tabCell);
            ElementCell lastRowCell = t.getRow(t.getNumRows() - 2).colToCell(cellInd);
            if (lastRowCell.getVertMergeParent() != null)
                tabCell.setVertMergeParent(lastRowCell.getVertMergeParent());
            else
                tabCell.setVertMergeParent(lastRowCell);
        }
        // Unrotated cells grow the row rect to hold their content unless the row has an exact
        // height. Example: row top 2000, content top 2600, bottom border 15 make the height at
        // least 615. The last cell of a merge uses the bottom recorded by its head.
        if (cell.getProps().getTextDirection().getValue() == 0 && stack.currentRow().getProps().getHeight().getValue() >= 0) {
            if (!cell.isVertMerged()) {
                Rectangle rect = stack.currentRow().getLastRect();
                rect.height = Math.max(rect.height, state.top - rect.y + iter.getRow().getMaxBottomBorderWidth());
            } else if (cell.isLastVertMerged()) {
                CellBreakLoc cellBreak = (CellBreakLoc) stack.currentCell().getVertMergeParent().getBreakLoc();
                if (cellBreak != null) {
                    int headBot = cellBreak.getLine();
                    Rectangle rect = stack.currentRow().getLastRect();
                    rect.height = Math.max(rect.height, headBot - rect.y + iter.getRow().getMaxBottomBorderWidth());
                }
            }
        }

        // The head of a merge stores its break location, its bottom and its row, and each child
        // takes over the head's break location.
        if (cell.isFirstVertMerged()) {
            // store where the top cell of a vertical merge ended.
            tabCell.setBreakLoc(new CellBreakLoc(state.breakLoc, state.bottom, stack.getLastRowIndex()));
        } else if (cell.isChildVertMerged() && tabCell.getVertMergeParent().getBreakLoc() != null) {
            state.breakLoc = ((CellBreakLoc) tabCell.getVertMergeParent().getBreakLoc()).getBreakLoc2();
        }

        State cellState = state;
        // needsBreak is true when the break location lies inside the list or the cell overflowed;
        // noPage is true when the whole body is placed but no room is left.
        boolean needsBreak = !(state.breakLoc.getIndex() >= stack.currentList().size() && state.hasRoom());
        boolean noPage = state.breakLoc.getIndex() >= stack.currentList().size() && !state.hasRoom();
        boolean noContent = body.size() == 0 || (cell.isVertMerged() & !cell.isLastVertMerged());

        stack.addElement(oldElem);

        // A cell with a text direction that is not a rotation is turned here: its break location
        // moves to the body end and its top and bottom to the row's exact bottom, so it never asks
        // for a break.
        ElementCell procCell = !cell.isVertMerged() ? tabCell :
                cell.isLastVertMerged() ? tabCell.getVertMergeParent() : null;
        if (procCell != null && procCell.getProps().getTextDirection().getValue() != 0 && !procCell.getProps().getTextDirection().isRotated()) {
            DebugTrap.check();
            transformCellText(stack.currentRow(), procCell);
            cellState.breakLoc.setPos(procCell.getBody().size());
            cellState.top = cellState.bottom = stack.currentRow().getLastRect().y + Math.abs(stack.currentRow().getProps().getHeight().getValue());
            needsBreak = false;
        }

        // The parent takes the larger of its own and the cell's top and bottom, so the tallest
        // cell sets the row, and the row markers record how this cell broke.
        popState(false);
        state.top = Math.max(state.top, cellState.top);
        state.bottom = Math.max(state.bottom, cellState.bottom);
        state.markers.mark(cellState, needsBreak && !noPage, noPage, noContent);

        return iter;
    }

    /**
     * Called when cell contents have a text direction other than 0. Rotates the location of all content of the cell.
     */
    private static void transformCellText(ElementRow row, ElementCell tabCell) {
        // The cell rect is the head's first rect for a merge head, otherwise the row's rect for
        // the cell; left and top move in past the padding and any used border.
        Rectangle rect = tabCell.isFirstVertMerged() ? tabCell.getRect(0) : row.getCellRect(row.cellToInd(tabCell));
        // affine transform; row 2 is the translation.
        float transform[][] = new float[3][3];
        // The matrix keeps rotation in rows 0 and 1 and the translation in row 2; transformList
        // applies it as x' = m00*x + m10*y + m20 and y' = m01*x + m11*y + m21.
        transform[1][2] = transform[0][2] = 0;
        transform[2][2] = 1;
        int left = rect.x + tabCell.getProps().getPadLeft().getValue();
        if (tabCell.getProps().getLeftBorder().isUsed())
            left += tabCell.getProps().getLeftBorder().getWidth();
        int top = rect.y + tabCell.getProps().getPadTop().getValue();
        if (tabCell.getProps().getTopBorder().isUsed())
            top += tabCell.getProps().getTopBorder().getWidth();

        // The direction value is an angle in degrees; at 90 the rotation part gives x' = -y and y'
        // = x before translation.
        double angle = Math.toRadians(tabCell.getProps().getTextDirection().getValue());
        transform[0][0] = (float) Math.cos(angle);
        transform[0][1] = (float) Math.sin(angle);
        transform[1][0] = -transform[0][1];
        transform[1][1] = transform[0][0];

        // Direction type 1 shifts y by the cell's inner height less borders; any other type shifts
        // x by the cell's inner width less borders, so the turned text lands inside the cell.
        if (tabCell.getProps().getTextDirection().getDirectionType() == 1) {
            transform[2][0] = -top + left;
            transform[2][1] = left + top - tabCell.getProps().getPadLeft().getValue();
            transform[2][1] += (float) (rect.height - tabCell.getProps().getPadTop().getValue() - tabCell.getProps().getPadBottom().getValue());
            if (tabCell.getProps().getTopBorder().isUsed())
                transform[2][1] -= (float) tabCell.getProps().getTopBorder().getWidth();
            if (tabCell.getProps().getBottomBorder().isUsed())
                transform[2][1] -= (float) tabCell.getProps().getBottomBorder().getWidth();
        } else {
            transform[2][0] = top + left;
            transform[2][0] += (float) (tabCell.getProps().getWidthTwips() - tabCell.getProps().getPadLeft().getValue() - tabCell.getProps().getPadRight().getValue());
            if (tabCell.getProps().getLeftBorder().isUsed())
                transform[2][0] -= (float) tabCell.getProps().getLeftBorder().getWidth();
            if (tabCell.getProps().getRightBorder().isUsed())
                transform[2][0] -= (float) tabCell.getProps().getRightBorder().getWidth();
            transform[2][1] = -left + top + tabCell.getProps().getPadLeft().getValue();
        }
        transformList(transform, tabCell.getBody());
    }

    private static void transformList(float[][] transform, LinkedList body) {
        // Body holders are handled recursively, positioned elements have their point moved, and
        // paras have only their last rect's far corner moved, with width and height recomputed
        // from an unmoved origin.
        for (ListIterator li = body.listIterator(); li.hasNext(); ) {
            Element elem = (Element) li.next();
            if (elem instanceof ElementBodyHolder) {
                DebugTrap.check();
                transformList(transform, ((ElementBodyHolder) elem).getElementBody());
            } else if (elem instanceof ElementPosition) {
                ElementPosition pos = (ElementPosition) elem;
                int x = pos.getXPos();
                int y = pos.getYPos();
                pos.setXPos(Math.round(transform[0][0] * x + transform[1][0] * y + transform[2][0]));
                pos.setYPos(Math.round(transform[0][1] * x + transform[1][1] * y + transform[2][1]));
            } else if (elem instanceof ElementPara) {
                Rectangle rect = ((ElementPara) elem).getLastRect();
                int x = rect.x + rect.width;
                int y = rect.y + rect.height;
                rect.width = Math.round(transform[0][0] * x + transform[1][0] * y + transform[2][0]) - rect.x;
                rect.height = Math.round(transform[0][1] * x + transform[1][1] * y + transform[2][1]) - rect.y;
            }
        }
    }

    /**
     * Processes an end-of-line element.
     */
    private DocIterator processEoln(DocIterator iter, ElementEoln eln) {
        // Unless noContent is set, the line takes at least the para's own ascent, descent and
        // leading.
        if (!state.noContent) {
            state.currentLine.setAscent(Math.max(state.currentLine.getAscent(), state.listPara.getAscent()));
            state.currentLine.setDescent(Math.max(state.currentLine.getDescent(), state.listPara.getDescent()));
            state.currentLine.setLeading(Math.max(state.currentLine.getLeading(), state.listPara.getLeading()));
        }

        // Tab state ends at a line end, and x returns to the para's left indent.
        state.tabStop = null;
        state.tab = null;
        state.tabOffset = 0;
        state.tabAlign = 'l';
        state.x = state.left + state.listPara.getProps().getLeftIndent().getValue();

        // a negative space between is an exact line height
        if (state.listPara.getProps().getSpaceBetween().getValue() < 0) {
            // A negative space-between is an exact line height: -300 moves top by exactly 300.
            int lineHeight = -state.listPara.getProps().getSpaceBetween().getValue();
            state.top += lineHeight;
        } else {
            // Otherwise the larger of the space-between and the line's text height is used: 240
            // against 276 gives 276.
            state.top += Math.max(state.listPara.getProps().getSpaceBetween().getValue(), state.currentLine.getTextHeight());
        }
        state.lastInline = true;
        state.currentLine = eln;
        stack.addElement(eln);
        state.noContent = false;
        // The line counts toward openLine only while it still fits; pageLine counts every line;
        // chooseBreak compares the two.
        state.countLine(state.hasRoom());
        return iter;
    }

    private void calcRect(DocIterator iter, ElementPara para) throws IOException {
        // A right-to-left para starts at its left edge; a plain left-to-right para at its
        // first-line indent; a list para at the text start after its bullet, counting the list
        // only at nesting depth 0.
        int pLeft = para.getLtr().getValue() ? Math.min(para.getProps().getLeftIndent().getValue(), para.getProps().getFirstIndent().getValue()) : para.getProps().getLeftIndent().getValue();

        int left = state.left + pLeft;
        if (!para.getLtr().getValue())
            state.x = left;
        else if (para.getListIndex().getValue() == -1) {
            state.x = state.left + para.getProps().getFirstIndent().getValue();
        } else
            state.x = state.left + calculateWidthTwips(iter, para, nestingDepth == 0);
    }

    /**
     * Process the beginning of a paragraph.
     */
    private DocIterator processPara(DocIterator iter, ElementPara oldElem)
            throws IOException, DataSourceException, BeanProviderException, TagException {
        // Tab state from the previous para is dropped.
        state.tabStop = null;
        state.tab = null;
        state.tabOffset = 0;
        state.tabAlign = 'l';

        // A keep-together chain ends at the first para that does not keep with the next one.
        if (state.marked && !oldElem.getProps().getKeepWithNext().getValue()) {
            state.marked = false;
        }

        // The para's left edge includes a hanging first line, since the smaller of the left and
        // first indents is used. Example: text area 1440 to 10800, left indent 720, first indent
        // -360 give left 1080 and width 9720.
        int left = oldElem.getLtr().getValue() ? Math.min(oldElem.getProps().getLeftIndent().getValue(), oldElem.getProps().getFirstIndent().getValue()) : oldElem.getProps().getLeftIndent().getValue();
        int right = oldElem.getLtr().getValue() ? oldElem.getProps().getRightIndent().getValue() : Math.min(oldElem.getProps().getRightIndent().getValue(), oldElem.getProps().getFirstIndent().getValue());
        left += state.left;
        int width = state.right - state.left - right - left + state.left;

        // List paras number themselves from counters held per list id in the state, one array
        // entry per level.
        if (oldElem.getListIndex().getValue() != -1) {
            ListCounter listCounter = model.getListIndex(oldElem.getListIndex().getValue());
            ListDefinition list = model.getList(listCounter.getId());
            ListLevel listLevel = model.getListLevel(oldElem.getListIndex().getValue(), oldElem.getListLevel().getValue());

            // get the counters of this list, initializing them if needed.
            Integer listId = new Integer(list.getId());
            // A missing or too short array is rebuilt with each level's start value (or 1 past the
            // defined levels), keeping existing values; at depth 0 the para's own level is set one
            // below its start so the increment below gives the start.
            int[] counterVals = (int[]) state.listCounters.get(listId);
            if (counterVals == null || counterVals.length <= oldElem.getListLevel().getValue()) {
                int[] newVals = new int[oldElem.getListLevel().getValue() + 1];
                for (int j = 0; j < newVals.length; j++) {
                    if (j < listCounter.getCount(list))
                        newVals[j] = listCounter.getSublistOrDefault(j, list).getStartAt();
                    else
                        newVals[j] = 1;
                }

                if (counterVals != null)
                    System.arraycopy(counterVals, 0, newVals, 0, counterVals.length);
                counterVals = newVals;
                state.listCounters.put(listId, counterVals);
                if (nestingDepth == 0)
                    counterVals[oldElem.getListLevel().getValue()] = listLevel.getStartAt() - 1;
            } else if (counterVals.length > oldElem.getListLevel().getValue() + 1) {
                // drop the deeper levels.
                int[] newVals = new int[oldElem.getListLevel().getValue() + 1];
                // Deeper levels are dropped, so returning to a shallower level restarts them at
                // their start values next time.
                System.arraycopy(counterVals, 0, newVals, 0, newVals.length);
                counterVals = newVals;
                state.listCounters.put(listId, counterVals);
            }
            // Only top-level layout counts; re-layout of rotated cells and of broken content runs
            // deeper and keeps the numbers. Example: start 1, three paras at level 0 are numbered
            // 1, 2, 3.
            if (nestingDepth == 0)
                counterVals[oldElem.getListLevel().getValue()]++;
        }

        // no space for the bottom border if the last para has the same borders.
        ElementPara lastPara = state.listPara != null ? state.listPara : state.lastPara;

        // The previous para's bottom border takes space only when it does not run on into this
        // para, because the borders differ or the previous para sits at another x or width.
        if (lastPara != null) {
            Border bdr = lastPara.getProps().getBottomBorder();
            if (bdr.getWidth() > 0 && (!oldElem.matchingBorders(lastPara) ||
                    (lastPara.getNumPages() > 0 && (lastPara.getRect(0).x != left || lastPara.getRect(0).width != width)))) {
                state.top += bdr.getWidth() + bdr.getSpacing();
            }
        }

        // Page-break-before starts a new page unless the page is untouched (and no break is
        // pending), the para is in a table cell, or a header is being laid out; the break element
        // goes straight into the current list.
        if ((!atLineStart || pageBreakPending) && oldElem.getProps().getPageBreakBefore().getValue() && !stack.hasCurrentFlag() && headerIndex == -1) {
            // insert the break before starting the para
            newPageStart();
            stack.currentList().add(new ElementBreak(2));
            state.resetPage();
            atLineStart = true;
        }

        // space before the para, the larger of the space after the last para and the space before this one.
        if (!atLineStart && state.lastPara != null && stack.currentList().size() != 0) {
            // Between paras the larger of the previous space-after and this space-before is used;
            // after a table only this space-before counts; at a page start or in an empty list
            // only the space-before, and not in headers.
            if (stack.currentList().size() > 0 && stack.currentList().getLast() instanceof ElementTable)
                state.top += oldElem.getProps().getSpaceBefore().getValue();
            else
                state.top += Math.max(state.lastPara.getProps().getSpaceAfter().getValue(),
                        oldElem.getProps().getSpaceBefore().getValue());
        } else if (headerIndex == -1) {
            state.top += oldElem.getProps().getSpaceBefore().getValue();
        }
        calcRect(iter, oldElem);

        Rectangle rect = new Rectangle(left, state.top, width, 0);
        state.lastInline = state.hasText = state.noContent = false;

        boolean atLineStartSaved = atLineStart;
        // At the start of a page the para's top is the page's top margin plus its space-before;
        // with columns the column is reset to -1 so startColumn moves back to column 0.
        if (atLineStart) {
            if (headerIndex == -1) {
                state.top = cellToCol(oldElem);
                rect.y = state.top;
                if (state.lastPara != null && state.section.isColumns()) {
                    state.column = -1;
                    state.startColumn(state.lastPara);
                }
            }
            atLineStart = false;
            pageBreakPending = false;
        }

        // The rect starts with zero height; finishLine sets its height when the para ends.
        oldElem.addRect(rect);

        // A top border takes space at the start of a page, for the first para, or when the
        // previous para's borders differ.
        Border bdr = oldElem.getProps().getTopBorder();
        if (bdr.getWidth() > 0 && (atLineStartSaved || state.lastPara == null || !oldElem.matchingBorders(state.lastPara))) {
            state.top += bdr.getWidth() + bdr.getSpacing();
        }
        oldElem.setResult(fieldData, state.currentChar);
        stack.addElement(oldElem);
        // The para is both the open para and its own first line, so the first line's metrics are
        // kept on the para until a line end is added.
        state.lastPara = state.listPara = oldElem;
        state.currentLine = state.listPara; // no eolns at start
        state.clearFlags();

        return iter;
    }

    /**
     * Calculates where the text of the first line of a list para starts, and sets the bullet.
     *
     * @param doCount true = set the bullet text from the list counters; false = use the existing bullet text
     */
    private int calculateWidthTwips(DocIterator iter, ElementPara oldElem, boolean doCount) throws IOException {
        // The bullet's character format is taken from the next element when it is a character
        // element, otherwise from the current one; with no iterator the level's own character is
        // used.
        ListLevel listLevel = model.getListLevel(oldElem.getListIndex().getValue(), oldElem.getListLevel().getValue());

        ElementChar chQ;
        if (iter == null)
            chQ = listLevel.getChr();
        else {
            Element nextElem = iter.nextElement();
            chQ = listLevel.resolveChar(nextElem instanceof ElementChar ? (ElementChar) nextElem : state.currentChar);
        }

        String bulletText;
        // With doCount the bullet text is formatted from the live counters and stored on the para;
        // otherwise the stored text is reused, as formatLines does.
        if (doCount) {
            ListDefinition list = model.getListByIndex(oldElem.getListIndex().getValue());
            int[] counterVals = (int[]) state.listCounters.get(new Integer(list.getId()));
            bulletText = listLevel.formatBullet(counterVals, true);
            oldElem.setBullet(bulletText);
            oldElem.setListNumber(counterVals);
        } else {
            bulletText = oldElem.getBullet();
        }

        int lwidth;
        // A right-aligned bullet takes no width and a centred one half its measured width. The
        // font size is halved before measuring, and the measured points are multiplied by 20 into
        // twips: a bullet 10 points wide gives 200.
        if (listLevel.getAlign() == 'r') {
            lwidth = 0;
        } else {
            FontInfo fontDef = model.findFont(chQ.getFont(3).getValue());
            lwidth = (int) (textMetrics.measureWidth(fontDef.getDisplayName(), chQ.getFontSize(0).getValue() / 2.0F, fontDef.getFamily(), bulletText) * 20.0);
            if (listLevel.getAlign() == 'c')
                lwidth /= 2;
        }

        // The bullet's x is set from the text area's left edge and the para's actual first indent;
        // the para then gives the line start after a bullet of that width.
        oldElem.setBulletX(state.left + oldElem.getActualFirstIndent());

        return oldElem.getActualLineStart(lwidth);
    }

    private int cellToCol(ElementPara para) {
        // top of the body of the page
        int top = state.headerSection.getTrueTopMargin(model.getNumPages(), model.getNumPages() == 1) + (para == null ? 0 : para.getProps().getSpaceBefore().getValue());
        if (stack.getHeaderState() == 1)
            top += stack.currentRow().getMaxTopBorderWidth();
        return top;
    }

    /**
     * Processes text. Breaks it into lines and adds the text elements with their positions.
     */
    private DocIterator processText(DocIterator iter, ElementText text) throws IOException {
        // Empty text adds nothing, not even an element.
        String txt = text.getText();
        int end = txt.length();
        if (end == 0)
            return iter;
        // Curly quotes are measured as straight quotes; the replacements keep the length, so
        // indices stay in step with the unaltered text used for output.
        txt = txt.replace('\u2018', '\'').replace('\u2019', '\'').replace('\u201C', '"').replace('\u201D', '"');

        // All caps and small caps are measured in upper case.
        if (state.currentChar.getAllCaps().getValue() || state.currentChar.getSmallCaps().getValue())
            txt = txt.toUpperCase();

        state.hasText = state.noContent = true;

        // Bold and italic apply to the whole text; the size, adjusted by the report when there is
        // one, is halved when handed to the layout as a font size.
        TextLayout textLayout = textMetrics.getFont(txt);
        if (state.currentChar.getBold(state.currentChar.getCharset3()).getValue())
            textLayout.setBold(0, end);
        if (state.currentChar.getItalic(state.currentChar.getCharset3()).getValue())
            textLayout.setItalic(0, end);

        int height = state.currentChar.getDisplayedFontSize(state.currentChar.getCharset3());
        String fontName = state.currentChar.getFont(state.currentChar.getCharset().getValue()).getValue();

        // adjust font and size
        if (report != null) {
            fontName = report.adjustFontName(model, fontName);
            height = report.adjustFontSize(height);
        }
        // A font that cannot be loaded is logged with its name and the exception rethrown.
        try {
            textLayout.setFont(report == null ? model.findFont(fontName).getDisplayName() : fontName,
                    (float) ((float) height / 2.0),
                    model.findFont(fontName).getFamily(), 0, end);
        } catch (RuntimeException e) {
            log.warn("Problem loading fontName: " + fontName, e);
            throw e;
        }
        textLayout.setLocale(report.getLocale());

        // Plain-text reports without soft line ends never wrap, since the limit is unbounded.
        boolean breakAnywhere = report instanceof ProcessTxtAPI && !((ProcessTxtAPI) report).isUseSoftEoln();
        int index = 0;
        int lastHeight = 0;
        // Each pass places one piece of text: up to the end of the line, or up to a wrapped block.
        while (textLayout.getPosition() < textLayout.getLength()) {
            // true if the line ends at a block
            boolean besideBlock = false;
            int limit;

            if (breakAnywhere) {
                limit = Integer.MAX_VALUE;
            } else {
                // The limit is the room up to the right indent, plus any extra tab space not yet
                // used by text before a centre or right tab, never negative.
                limit = Math.max(state.right - state.lastPara.getProps().getRightIndent().getValue() - state.x + state.tabOffset, 0);
            }
            boolean countSpaces = state.lastInline;

            // blocks the text wraps around
            int bottom = Integer.MIN_VALUE;
            // Blocks overlapping the line, estimated at the larger of the font size times 10 and
            // the line's height, narrow it. Wrap 1 blocks push the line below them; a block under
            // x moves x past it; a block to the right caps the limit at the gap and ends this
            // piece beside it. A limit still negative makes the line end below the block.
            if (state.blocks.size() > 0) {
                int maxHeight = Math.max(height * 1440 / 144, state.currentLine.getTextHeight());
                for (ElementBlock block : ((ArrayList<ElementBlock>) state.blocks)) {
                    int blockLeft = block.getXPos() - block.getPadLeft();
                    int blockTop = block.getYPos() - block.getPadTop();
                    int blockWidth = block.getDisplayWidth() + block.getPadRight();
                    int blockHeight = block.getDisplayHeight() + block.getPadBottom();
                    if (state.top + maxHeight >= blockTop && block.getYPos() + blockHeight > state.top) {
                        if (block.getWrap() == 1) {
                            // move down to just below this block
                            state.top = block.getYPos() + blockHeight + block.getPadBottom();
                            continue;
                        }
                        if (blockLeft <= state.x && state.x < block.getXPos() + blockWidth) {
                            limit -= (block.getXPos() + blockWidth) - state.x;
                            state.x = block.getXPos() + blockWidth;
                        }
                        if (state.x <= blockLeft) {
                            int gap = blockLeft - state.x;
                            if (gap < limit) {
                                limit = gap;
                                besideBlock = true;
                                countSpaces = true;
                            }
                        }
                        if (limit < 0)
                            bottom = Math.max(bottom, block.getYPos() + blockHeight);
                    }
                }
            }
            // Without counting spaces the limit is at least 1, so nextLine is still called; with
            // spaces counted a limit of zero places nothing.
            if (!countSpaces && limit <= 0)
                limit = 1;
            TextMetrics metrics = limit <= 0 ? null : textLayout.nextLine(limit, countSpaces);
            int lWidth = 0;
            int charsDone = 0;
            if (metrics != null) {
                // Metrics come in points and are stored in twips (times 20); the line grows its
                // width, leading, ascent (moving earlier text down) and descent.
                lWidth = (int) (metrics.getWidth() * 20.0F);
                state.currentLine.setTextWidth(lWidth + state.currentLine.getTextWidth());
                state.currentLine.setLeading(Math.max(state.currentLine.getLeading(), (int) (metrics.getLeading() * 20.0F)));
                growLine(state.currentLine, (int) (metrics.getAscent() * 20.0F));
                state.currentLine.setDescent(Math.max(state.currentLine.getDescent(), (int) (metrics.getDescent() * 20.0F)));

                // charsDone is the number of characters that fit; trailing space characters are
                // measured separately into the line's space width, which formatLines leaves out
                // when aligning. An all-space piece adds to the space width already there.
                charsDone = metrics.getLines();
                int endSpaces;
                for (endSpaces = index + charsDone; endSpaces > index; endSpaces--)
                    if (!Character.isSpaceChar(txt.charAt(endSpaces - 1)))
                        break;
                if (endSpaces > index)
                    state.currentLine.setSpaceWidth(textLayout.measureRange(endSpaces, index + charsDone));
                else
                    state.currentLine.setSpaceWidth(state.currentLine.getSpaceWidth() + textLayout.measureRange(endSpaces, index + charsDone));
            }

            // nothing fits before the block, move past it.
            if (besideBlock && lWidth == 0) {
                // When nothing fits before a block, x moves 40 twips right and the piece is tried
                // again.
                state.x += 40;
                continue;
            }

            // shift the text before a center/right tab
            if (state.tabOffset > 0) {
                // Text after a pending centre or right tab pushes what was already placed since
                // the tab to the left, by its full width for a right tab and half for a centre
                // tab. Example: right tab, text 600 wide, tab space 2000, so the earlier text
                // moves 600 left and 1400 remain.
                int offset = (state.tabAlign == 'r' ? lWidth : lWidth / 2);
                for (int i = stack.depth() - 1; i >= 0; i--) {
                    if (shiftX(stack.getListAt(i), offset))
                        break;
                }
                state.tabOffset -= offset;
                state.x -= offset;
            }

            int lineHeight = state.currentLine.getTextHeight();

            // For wrapped lines after the first, line spacing is applied between them: rule -1
            // uses the space-between as the exact distance; other non-zero rules use at least the
            // previous line's depth plus this ascent. Example: exact 300, previous depth 60,
            // ascent 200 move top by 40.
            if (charsDone < textLayout.getLength() && lastHeight > 0 && state.lastPara.getProps().getSpaceBetween().getValue() != 0 && state.lastPara.getProps().getSpaceRule().getValue() != 0) {
                int adjHeight;
                if (state.lastPara.getProps().getSpaceRule().getValue() == -1) {
                    adjHeight = state.lastPara.getProps().getSpaceBetween().getValue();
                } else
                    adjHeight = Math.max(state.lastPara.getProps().getSpaceBetween().getValue(), lastHeight + state.currentLine.getAscent());
                state.top += adjHeight - lastHeight - state.currentLine.getAscent();
            }
            lastHeight = state.currentLine.getDescent() + state.currentLine.getLeading();

            // now that the text after a tab is measured, the tab width can be set.
            if (state.tabStop != null) {
                // The tab's width is now known: for a centre tab the space to the stop less half
                // the text, for a right tab less all of it, for others zero. Example: stop at
                // 4320, x at 1000, text 600 with a right tab give width 2720.
                int tabSpace = state.left + state.tabStop.getPosition() - state.x;
                int tabWidth;
                switch (state.tabStop.getAlign()) {
                    case 'c':
                        tabWidth = tabSpace - lWidth / 2;
                        break;
                    case 'r':
                        tabWidth = tabSpace - lWidth;
                        break;
                    default:
                        tabWidth = 0;
                        break;
                }

                if (tabWidth > 0) {
                    state.tab.setWidth(tabWidth);
                    state.currentLine.setTextWidth(tabWidth + state.currentLine.getTextWidth());
                    state.x += tabWidth;
                    state.tabOffset = tabWidth;
                    state.tabAlign = state.tab.getAlignment();
                }
                state.tabStop = null;
                state.tab = null;
            }

            int start = index;
            int stop = index + charsDone;

            // Superscript raises the line's ascent and subscript its descent by the text's own
            // metric plus the shift, which is stored in half-points and converted with times 10.
            if (charsDone > 0) {
                if (state.currentChar.getSuperscript().getValue()) {
                    int lrd = (int) (textMetrics.measureText(txt.substring(start, stop), fontName, height / 2.0F, 0).getAscent() * 20.0F
                            + state.currentChar.getSuperHalfPoints().getValue() * 10);
                    state.currentLine.setAscent(Math.max(state.currentLine.getAscent(), lrd));
                }
                if (state.currentChar.getSubscript().getValue()) {
                    int lrd = (int) (textMetrics.measureText(txt.substring(start, stop), fontName, height / 2.0F, 0).getDescent() * 20.0F
                            + state.currentChar.getSuperHalfPoints().getValue() * 10);
                    DebugTrap.checkIf(lrd < state.currentLine.getDescent());
                    state.currentLine.setDescent(Math.max(state.currentLine.getDescent(), lrd));
                }

                // The output piece is cut from the original text, the same span that was measured.
                ElementDisplay item = new ElementText(text.getText().substring(start, stop));

                int length = 0;
                if (start < stop)
                    length = textLayout.measureRange(start, stop);
                item.setWidth(length);
                item.setXPos(state.x);
                // The piece's y is its baseline (top plus ascent), moved up for superscript and
                // down for subscript.
                item.setYPos(state.top + state.currentLine.getAscent());
                if (state.currentChar.getSuperscript().getValue())
                    item.setYPos(item.getYPos() - state.currentChar.getSuperHalfPoints().getValue() * 10);
                if (state.currentChar.getSubscript().getValue())
                    item.setYPos(item.getYPos() + state.currentChar.getSubHalfPoints().getValue() * 10);
                stack.addElement(item);

                state.x += length;

                state.bottom = state.top + lineHeight;
                index += charsDone;
            }

            // When text remains beside a block, the line goes on after the block instead of
            // ending.
            if (besideBlock && index < textLayout.getLength()) {
                state.lastInline = true;
                continue;
            }

            // move the inline blocks of this line onto its baseline.
            ListIterator li = stack.currentList().listIterator(stack.currentList().size());
            // Inline blocks on this line are moved so their bottom sits on the baseline, which may
            // have moved since they were placed; the scan stops at the line's start, a cell or a
            // break.
            while (li.hasPrevious()) {
                Element element = (Element) li.previous();
                if (element instanceof ElementLine || element instanceof ElementCell || element instanceof ElementBreak)
                    break;
                if (element instanceof ElementBlock) {
                    ElementBlock block = (ElementBlock) element;
                    if (block.getWrap() == 0) {
                        block.setYPos(state.top + state.currentLine.getAscent() - block.getDisplayHeight());
                    }
                }
            }

            // advance to a new line if there is more text.
            if (index < textLayout.getLength()) {
                // More text starts a new soft line end (type 2) inserted into the output; the new
                // line starts at the left indent, or at the list level's indent for a list para
                // with no explicit indent.
                state.currentLine = new ElementEoln(2);
                state.lastPara.setNumLines(state.lastPara.getNumLines() + 1);

                stack.insertEoln((ElementEoln) state.currentLine, 3);

                if (!state.lastPara.getListIndex().isSet()) {
                    state.x = state.left + state.lastPara.getProps().getLeftIndent().getValue();
                } else if (state.lastPara.getProps().getLeftIndent().isSet()) {
                    state.x = state.left + state.lastPara.getProps().getLeftIndent().getValue();
                } else {
                    ListLevel listLevel = model.getListLevel(state.lastPara.getListIndex().getValue(), state.lastPara.getListLevel().getValue());
                    state.x = state.left + listLevel.getLeftIndent().getValue();
                }
                state.lastInline = false;
                state.noContent = false;
                // top moves by the finished line's height and the line is counted toward openLine
                // and pageLine.
                state.top += lineHeight;

                state.countLine(state.hasRoom());

                // space between as a multiple of the line height
                if (state.lastPara.getProps().getSpaceRule().getValue() == 0 && state.lastPara.getProps().getSpaceBetween().getValue() != 0) {
                    // With spacing rule 0 the space-between is a multiple of the line in 240ths:
                    // 360 on a 240-high line adds 120.
                    state.top += (lineHeight * state.lastPara.getProps().getSpaceBetween().getValue() / 240) - lineHeight;
                }
            } else
                state.lastInline = true;
            // A line that ran into a block continues below that block.
            if (bottom != Integer.MIN_VALUE) {
                state.top = Math.max(state.top, bottom);
            }
        }

        return iter;
    }

    private boolean shiftX(LinkedList list, int o) {
        // Walks back from the end, moving positioned elements left; it stops at the start of the
        // line or at the tab, whose width shrinks by the same amount, and returns true once such a
        // boundary is found so outer lists are not searched.
        for (ListIterator li = list.listIterator(list.size()); li.hasPrevious(); ) {
            Element elem = (Element) li.previous();
            if (elem instanceof ElementPosition) {
                ((ElementPosition) elem).setXPos(((ElementPosition) elem).getXPos() - o);
            } else if (elem instanceof ElementBodyHolder && shiftX(((ElementBodyHolder) elem).getElementBody(), o))
                return true;
            else if (elem instanceof ElementLine)
                return true;
            else if (elem instanceof ElementTab) {
                ((ElementTab) elem).setWidth(((ElementTab) elem).getWidth() - o);
                return true;
            }
        }
        return false;
    }

    /**
     * Balances the columns of the current section by reformatting the columns with different heights.
     */
    private void splitColumns()
            throws IOException, DataSourceException, BeanProviderException, TagException {
        // A single column needs no balancing.
        if (state.section.getNumColumns() == 1)
            return;

        // The current column's height is recorded before the trial layouts; the trials run in a
        // pushed state with copied counters, started from the snapshot taken at the section start.
        state.columnHeights[state.column] = state.bottom;
        State saved = state;
        pushState(true);

        state.columnState = new State(saved.columnState);

        // At the top level, unknown elements at the start of the section are skipped so they do
        // not count as content in the first column.
        if (stack.depth() == 1 && (state.columnState.breakLoc.getType() == 1 ||
                state.columnState.breakLoc.getType() == 0)) {
            // skip unknown elements at the start.
            while (state.columnState.breakLoc.getIndex() < stack.currentList().size() && stack.currentList().get(state.columnState.breakLoc.getIndex()) instanceof ElementUnknown)
                state.columnState.breakLoc.setPos(state.columnState.breakLoc.getIndex() + 1);
        }
        if (stack.currentList().size() < state.columnState.breakLoc.getIndex())
            state.columnState.breakLoc.setPos(stack.currentList().size());

        // minHeight is the smallest line taller than 50 twips after the section start, with 271
        // used when no line is found; it is the tolerance of the search.
        int minHeight = Integer.MAX_VALUE;
        for (ListIterator li = stack.currentList().listIterator(state.columnState.breakLoc.getIndex()); li.hasNext(); ) {
            Element elem = (Element) li.next();
            if (elem instanceof ElementLine && ((ElementLine) elem).getTextHeight() > 50)
                minHeight = Math.min(minHeight, ((ElementLine) elem).getTextHeight());
        }
        if (minHeight > 1000)
            minHeight = 271;

        // The first guess is the width-weighted mean of the columns' heights, with unused columns
        // counted at the section top. Example: two equal columns, column 0 at 8000, section top
        // 1440 give 4720; the upper bound is the lowest used height, halved for each unused
        // column, but at least the top plus one line.
        int totWidth = 0;
        for (int i = 0; i < state.section.getNumColumns(); i++)
            totWidth += state.section.getColumns()[i].getWidth();
        // the page bottom we try
        int minBreak = 0;
        // lower and upper bounds of the search
        int maxBreak = state.pageBottom;
        int largestRecordedHeight = 0;

        for (int i = 0; i <= state.column; i++) {
            maxBreak = Math.min(maxBreak, state.columnHeights[i]);
            largestRecordedHeight = Math.max(largestRecordedHeight, state.columnHeights[i]);
            minBreak += (state.columnHeights[i] * state.section.getColumns()[i].getWidth()) / totWidth;
        }
        for (int i = state.column + 1; i < state.section.getNumColumns(); i++) {
            minBreak += (state.columnState.top * state.section.getColumns()[i].getWidth()) / totWidth;
            maxBreak /= 2;
        }
        if (state.column < state.section.getNumColumns() - 1) {
            maxBreak = Math.max(maxBreak, state.columnState.top + minHeight);
        } else {
            minBreak += minHeight;
        }

        // Up to five trial layouts run from the section start with minBreak as the page bottom;
        // breakAt lays the content out again without adding a break element, and the column
        // heights are recorded after each trial.
        State boxState = new State(state.columnState);
        boxState.column = 0;
        boxState.resetPosition(true);
        boolean doneBinarySearch = false;
        for (int i = 0; i < 5; i++) {
            setState(new State(boxState));
            atLineStart = true;
            state.pageBottom = minBreak;
            breakAt(state.breakLoc, false, true);
            state.columnHeights[state.column] = state.bottom;
            for (int j = state.column + 1; j < state.section.getNumColumns(); j++)
                state.columnHeights[j] = 0;

            if (doneBinarySearch)
                break;

            // average difference between the first column and the others
            int sumDelta = 0;
            // avgDelta is the average height by which the first column exceeds the others; from 0
            // up to one line the result is kept.
            for (int j = 1; j < state.section.getNumColumns(); j++) {
                if (j <= state.column)
                    sumDelta += state.columnHeights[0] - state.columnHeights[j];
                else
                    sumDelta += state.columnHeights[0];
            }
            int avgDelta = sumDelta / state.section.getNumColumns();
            if (avgDelta >= 0 && avgDelta < minHeight)
                break;
            if (avgDelta < 0) {
                // too short, go down
                maxBreak = Math.max(maxBreak, minBreak);
                // A first column shorter than the others lowers the bottom to try next, up to the
                // largest height seen.
                minBreak = Math.min(largestRecordedHeight, minBreak + Math.min(-avgDelta, maxBreak + (largestRecordedHeight - maxBreak) / 2));
            } else {
                // too tall, go up
                largestRecordedHeight = Math.min(largestRecordedHeight, minBreak);
                // A taller first column raises it, down to the upper bound.
                minBreak = Math.max(maxBreak, minBreak - Math.min(avgDelta, maxBreak + (largestRecordedHeight - maxBreak) / 2));
            }
            // Once the bounds are within one line apart, the largest height is tried one last time
            // and the search stops.
            if (Math.abs(largestRecordedHeight - maxBreak) < minHeight) {
                minBreak = largestRecordedHeight;
                doneBinarySearch = true;
            }
        }

        // The trial state is dropped, but its top and bottom carry over so content after the
        // section starts below the balanced columns.
        State colState = state;
        popState(false);
        state.top = colState.top;
        state.bottom = colState.bottom;
    }

    /**
     * Shifts the elements of each line of a para for center/right alignment.
     */
    private void formatLines(ListIterator li, ElementPara listPara,
                             ElementTable tab, ElementRow row, ElementCell cell) throws IOException {
        // Each outer pass handles one line: positioned elements and left tabs are collected, and
        // the line's end is found at the next line end.
        ElementLine lineStart = listPara;
        ElementLine lineEnd = null;
        ArrayList lineReverse = new ArrayList();
        while (li.hasNext()) {
            int shiftX = 0;
            lineReverse.clear();
            while (li.hasNext()) {
                Element elem = (Element) li.next();
                if (elem instanceof ElementTab) {
                    // After a centre or right tab the line is already aligned by processText, so
                    // the rest of the line is skipped.
                    if (((ElementTab) elem).getAlignment() != 'l') {
                        DebugTrap.checkIf(lineReverse.size() > 0);
                        // skip to the end of the line.
                        lineReverse.clear();
                        do {
                            if (!li.hasNext())
                                break;
                            elem = (Element) li.next();
                        } while (!(elem instanceof ElementEoln));
                    } else {
                        shiftX += ((ElementTab) elem).getWidth();
                        lineReverse.add(elem);
                    }
                }
                // Left-aligned absolutely positioned elements stay where they are.
                if (elem instanceof ElementPosition || elem instanceof ElementBodyHolder) {
                    if (elem instanceof ElementAbsPosition &&
                            ((ElementAbsPosition) elem).getAlignHorizontal() == 'l') {
                        continue;
                    }
                    lineReverse.add(elem);
                    continue;
                }
                if (elem instanceof ElementEoln) {
                    lineEnd = (ElementLine) elem;
                    break;
                }
            }
            // A line with nothing to move is skipped.
            if (lineReverse.size() == 0) {
                lineStart = lineEnd;
                continue;
            }

            // justified lines other than the last line of the para are not shifted.
            if (listPara.getProps().getAlignment().getValue() == 'j' &&
                    (!(lineEnd instanceof ElementEoln) || ((ElementEoln) lineEnd).getBreak() != 1) &&
                    li.hasNext()) {
                // In a justified para, lines are moved only when they are the last line or end
                // with a hard line end.
                lineStart = lineEnd;
                continue;
            }

            boolean firstLine = lineStart instanceof ElementPara;

            // The available width is the text box's inner width, the column width outside tables,
            // or the para's own line width.
            int columnIndex = state.column >= state.section.getNumColumns() ? 0 : state.column;
            int width;
            if (state.textbox != null)
                width = state.textbox.getDisplayWidth() - state.textbox.getInsetLeft().getValue() - state.textbox.getInsetRight().getValue();
            else if (tab == null && state.section.isColumns())
                width = state.section.getColumns()[columnIndex].getWidth();
            else {
                width = listPara.getLineWidth(state.section, columnIndex, tab, row, cell, firstLine);
            }

            // The shift is the width left on the line; left-to-right lines ignore trailing spaces.
            // Example: width 9000, text 6000 with 100 of trailing space gives 3100, halved to 1550
            // when centred.
            int shift;
            if (listPara.getLtr().getValue())
                shift = width - (lineStart.getTextWidth() + shiftX - lineStart.getSpaceWidth());
            else
                shift = width - (lineStart.getTextWidth() + shiftX);

            // The bullet's width is not part of the line, so it is taken off the shift;
            // right-to-left first lines also add back the first indent.
            if (listPara.getListIndex().isSet()) {
                // the bullet is not included in the line width
                if (!model.isRightToLeft())
                    shift -= calculateWidthTwips(null, listPara, false);
                else if (firstLine)
                    shift += listPara.getProps().getFirstIndent().getValue() - calculateWidthTwips(null, listPara, false);
            }

            int fullShift = shift;
            if (listPara.getProps().getAlignment().getValue() == 'c')
                shift = shift / 2;

            // The first line's bullet moves with its text.
            if (firstLine)
                listPara.setBulletX(listPara.getBulletX() + shift);

            // Absolutely positioned elements with wrap 3, or with frame codes 0, 1 or 2, stay put;
            // centred and right-aligned ones move by half or all of the unhalved shift.
            for (Element elem : (ArrayList<Element>) lineReverse) {
                if (elem instanceof ElementPosition) {
                    if (elem instanceof ElementAbsPosition) {
                        ElementAbsPosition paraPos = (ElementAbsPosition) elem;
                        if (paraPos.getWrap() == 3)
                            continue;
                        int posFrom = paraPos.getPosFromX();
                        if (posFrom == 2 || posFrom == 0 || posFrom == 1)
                            continue;
                        if (paraPos.getAlignHorizontal() == 'c') {
                            DebugTrap.check();
                            paraPos.setXPos(paraPos.getXPos() + fullShift / 2);
                            continue;
                        }
                        if (paraPos.getAlignHorizontal() == 'r') {
                            DebugTrap.check();
                            paraPos.setXPos(paraPos.getXPos() + fullShift);
                            continue;
                        }
                    }
                    ((ElementPosition) elem).setXPos(((ElementPosition) elem).getXPos() + shift);
                } else if (elem instanceof ElementTab) {
                    ((ElementTab) elem).setPosition(((ElementTab) elem).getPosition() + shift);
                } else if (elem instanceof ElementBodyHolder) {
                    formatLines(((ElementBodyHolder) elem).getElementBody().listIterator(), listPara, tab, row, cell);
                }
            }
            lineStart = lineEnd;
        }
    }

    /**
     * Aligns the lines of the para: reverses right-to-left lines and shifts center/right aligned lines.
     */
    private void alignLine(ElementPara para) throws IOException {
        // In a right-to-left document with a right-to-left para, each line is laid out again from
        // the right: right-to-left elements are appended, while left-to-right runs are inserted at
        // one spot, which keeps them in reading order once the list is placed right to left.
        if (model.isRightToLeft() && !para.getLtr().getValue()) {
            ListIterator li = findParaIterator();
            boolean ltr = para.getLtr().getValue();
            boolean hidden = false;
            while (li.hasNext()) {
                // collect the elements of the line in display order.
                int shiftX = Integer.MAX_VALUE;
                int rightX = Integer.MIN_VALUE;
                ArrayList lineReverse = new ArrayList();
                int insertInd = 0;
                while (li.hasNext()) {
                    Element e = (Element) li.next();
                    if (e instanceof ElementChar) {
                        ltr = ((ElementChar) e).getLtr().getValue();
                        hidden = ((ElementChar) e).getHidden().getValue();
                    } else if (e instanceof ElementTab) {
                        if (!ltr) {
                            lineReverse.add(e);
                            insertInd = lineReverse.size();
                        } else {
                            lineReverse.add(insertInd, e);
                        }
                    } else if (e instanceof ElementDisplay) {
                        if (!hidden) {
                            // Hidden elements do not count toward the line's extent.
                            shiftX = Math.min(shiftX, ((ElementDisplay) e).getXPos());
                            rightX = Math.max(rightX, ((ElementDisplay) e).getXPos() + ((ElementDisplay) e).getWidth());
                        }
                        if (!ltr) {
                            lineReverse.add(e);
                            insertInd = lineReverse.size();
                        } else {
                            lineReverse.add(insertInd, e);
                        }
                    } else if (e instanceof ElementEoln) {
                        break;
                    }
                }
                if (lineReverse.size() > 0) {
                    // place the elements from right to left
                    int rightStart = rightX - (shiftX - state.left) +
                            para.getProps().getLeftIndent().getValue();
                    // Elements are placed from the right end of the line, each one to the left of
                    // the one before; tabs only take up their width.
                    for (Element e : (ArrayList<Element>) lineReverse) {
                        if (e instanceof ElementDisplay) {
                            rightStart -= ((ElementDisplay) e).getWidth();
                            ((ElementDisplay) e).setXPos(rightStart);
                        } else if (e instanceof ElementTab) {
                            rightStart -= ((ElementTab) e).getWidth();
                        }
                    }
                }
            }
        }

        // Left-aligned paras, and justified left-to-right paras, need no horizontal shift.
        if (para.getProps().getAlignment().getValue() == 'l' ||
                (para.getLtr().getValue() && para.getProps().getAlignment().getValue() == 'j')) {
            return;
        }
        ListIterator li = findParaIterator();
        if (li == null)
            return;

        // Table context is passed only inside a cell, so formatLines measures against the cell's
        // width.
        formatLines(li, para, stack.getHeaderState() == 1 ? stack.currentTable() : null,
                stack.getHeaderState() == 1 ? stack.currentRow() : null,
                stack.getHeaderState() == 1 ? stack.currentCell() : null);
    }

    /**
     * Returns an iterator positioned at the last para or break of the current list, or null if there is none.
     */
    private ListIterator findParaIterator() {
        // The iterator is returned just before the element it found, so the next call to next
        // returns that para or break.
        LinkedList list = stack.currentList();
        ListIterator li = list.listIterator(list.size());
        while (li.hasPrevious()) {
            Element elem = (Element) li.previous();
            if (elem instanceof ElementPara || elem instanceof ElementBreak) {
                return li;
            }
        }
        return null;
    }

    /**
     * If appropriate advances column in the document.
     *
     * @param atBreak Was called during processing a break.
     * @return Did we advance
     */
    private boolean advanceColumn(boolean atBreak)
            throws IOException, DataSourceException, TagException, BeanProviderException {
        // Only top-level layout breaks; nestingDepth is raised meanwhile so the re-rendering done
        // by a break cannot start another nested break.
        boolean broke = false;
        if (nestingDepth == 0) {
            nestingDepth++;
            int loop = 100;
            // Breaks repeat while the content laid out again still overflows; when only five tries
            // remain the break location is pushed toward the end to make sure layout moves on, and
            // after 100 the loop stops.
            while (canBreak(atBreak) && loop > 0) {
                broke = true;
                if (--loop == 5) {
                    AssertException._assert(false);
                    // force the break location forward
                    if (stack.hasCurrentFlag()) {
                        state.breakLoc.setRowPos(state.breakLoc.getIndex(), stack.currentTable().getNumRows() - 1);
                    } else {
                        state.breakLoc.setPos(stack.currentList().size() - 1);
                    }
                }
            }
            nestingDepth--;
        }

        return broke;
    }

    private boolean canBreak(boolean atBreak) throws IOException, DataSourceException, TagException, BeanProviderException {
        // No break is made in a header or footer, or while the state is still open, meaning no
        // break location has been fixed on this page.
        if (headerIndex != -1)
            return false;
        if (state.open)
            return false;

        ElementTable table = stack.currentTable();
        // In a table, only top-level tables break, only once a row has marked its cells, and only
        // with a break location set; with columns only from column 0 after a break boundary.
        if (table != null) {
            if (table.getLevel() != 1)
                return false;
            if (!state.markers.isAdded() && !state.markers.isCleared())
                return false;

            if (state.breakLoc.getType() == 0)
                return false;

            if (state.section.isColumns()) {
                if (!hasBreakBoundary()) {
                    return false;
                }
                DebugTrap.checkIf(state.column != 0);
                if (state.column != 0)
                    return false;
                DebugTrap.check();
            }
            return breakToNextColumn();
        }

        // Outside tables a break is needed only on overflow, and then only at a break element or
        // when the break location lies before the list end.
        if (state.hasRoom())
            return false;
        if (!atBreak && state.breakLoc.getIndex() >= stack.currentList().size())
            return false;

        return breakToNextColumn();
    }

    /**
     * Determines whether the last content element of the top level list is preceded by a break or section start
     * rather than by content.
     */
    private boolean hasBreakBoundary() {
        // The scan starts at the element before the last one of the top-level list, so the element
        // just added is not counted.
        ListIterator li = stack.getListAt(0).listIterator(stack.getListAt(0).size() - 1);
        while (li.hasPrevious()) {
            Element elem = (Element) li.previous();
            if (elem instanceof ElementTable || elem instanceof ElementPara ||
                    elem instanceof ElementText || elem instanceof ElementPict)
                return false;
            if (elem instanceof ElementBreak || elem instanceof ElementSection)
                return true;
        }
        DebugTrap.check();
        return true;
    }

    /**
     * Breaks to the next column, advancing page if at the last column.
     */
    private boolean breakToNextColumn()
            throws IOException, DataSourceException, BeanProviderException, TagException {
        // Breaks happen only at the top level or directly inside one nested list.
        AssertException._assert(stack.depth() <= 2);
        if (headerIndex != -1) {
            AssertException._assert(false);
            return false;
        }

        // The break location is copied so the state's own location is not changed while breaking.
        BreakLoc bc = new BreakLoc(state.breakLoc);

        // With a further column available, a plain break or a row break without a break boundary
        // before it moves to the next column; a row or cell break keeps only its list index.
        if (!stack.isInBody(true) && state.section.isColumns() && state.column < state.section.getNumColumns() - 1) {
            boolean force = true;
            if (bc.getType() != 1) {
                if (hasBreakBoundary())
                    force = false;
                else {
                    bc.setPos(bc.getIndex());
                }
            }
            if (force) {
                boolean done = breakAtLoc(bc);
                // in the last column the page bottom is the real one again.
                if (state.column == state.section.getNumColumns() - 1)
                    state.pageBottom = state.headerSection.getPaperHeight().getValue() - state.headerSection.getTrueBottomMargin(model.getNumPages(), model.getNumPages() == 1);
                return done;
            }
        }

        // Breaking to a new page from a later column keeps only the list index, dropping any row
        // detail.
        if (state.section.isColumns() && state.column != 0) {
            bc.setPos(bc.getIndex());
        }
        newPageStart();
        state.resetPage();
        return breakAt(bc, false, false);
    }

    private boolean breakAtLoc(BreakLoc breakLoc) throws IOException, DataSourceException, BeanProviderException, TagException {
        // The element at the break location is the first one to move, so its space-before applies
        // at the new column top.
        Element priorElem = breakLoc.getIndex() < stack.currentList().size() ? (Element) stack.currentList().get(breakLoc.getIndex()) : null;
        state.columnHeights[state.column] = state.bottom;
        state.startColumn(priorElem instanceof ElementPara ? (ElementPara) priorElem : null);

        return breakAt(breakLoc, true, false);
    }

    /**
     * Breaks at this location.
     *
     * @param breakLoc Location in stack to break at.
     * @param atBreak  true if breaking to the next column.
     * @param force    true to not add a break element.
     */
    private boolean breakAt(BreakLoc breakLoc, boolean atBreak, boolean force)
            throws IOException, DataSourceException, TagException, BeanProviderException {
        // Outside a table every break is a plain break from a list position; inside one the type
        // decides between a plain break, a break after a row and a break within a row.
        if (!stack.hasCurrentFlag()) {
            return breakFromLoc(breakLoc, atBreak, force, 0);
        }
        switch (breakLoc.getType()) {
            case 1:
                return breakFromLoc(breakLoc, atBreak, force, 0);
            case 2:
                return breakRowsAt(breakLoc, atBreak, 0);
            case 3:
                return breakRowWithin(breakLoc, atBreak, 0);
            default:
                AssertException._assert(false);
                return false;
        }
    }

    /**
     * Moves everything after the break location to the next page/column and lays it out again.
     */
    private boolean breakFromLoc(BreakLoc breakLoc, boolean atBreak, boolean force, int listIndex)
            throws IOException, DataSourceException, BeanProviderException, TagException {
        LinkedList list = stack.currentList();
        // A plain break at or past the end only adds a break marker: 5 for a column, 2 for a page,
        // 3 inside a table. It records a new column snapshot and returns false, since nothing
        // moved.
        if (breakLoc.getType() != 2 && breakLoc.getType() != 3) {
            if (breakLoc.getIndex() >= list.size()) {
                if (atBreak) {
                    stack.addElement(new ElementBreak(5));
                } else {
                    if (!stack.hasCurrentFlag())
                        stack.addElement(new ElementBreak(2));
                    else
                        stack.addElement(new ElementBreak(3));

                    if (state.section.isColumns()) {
                        state.columnState = new State(state);
                        state.columnState.breakLoc.setPos(stack.currentList().size());
                    }
                }

                state.breakLoc.setPos(stack.currentList().size());
                return false;
            }

            // remove breaks at the break location, other than page and column breaks.
            while (stack.currentList().size() > breakLoc.getIndex()) {
                Element e1 = (Element) stack.currentList().get(breakLoc.getIndex());
                if (!(e1 instanceof ElementBreak))
                    break;
                ElementBreak e = (ElementBreak) e1;
                if (e.getBreak() == 1 || e.getBreak() == 6)
                    break;
                stack.currentList().remove(breakLoc.getIndex());
                if (stack.currentList().size() <= breakLoc.getIndex())
                    breakLoc.setPos(stack.currentList().size() - 1);
            }
            // buildBreakInfo gives the para state and the height laid out up to the break; with
            // columns, the previous column's height becomes the bottom of that part.
            BreakInfo breakInfo = buildBreakInfo(stack, breakLoc.getIndex());
            if (atBreak && state.section.isColumns())
                state.columnHeights[state.column - 1] = breakInfo.breakRect.y + breakInfo.breakRect.height;
            // If at most the last element follows the break location, only the marker is added, as
            // for a break at the end.
            if (list.size() <= breakInfo.nextState.breakLoc.getIndex() + 1) {
                DebugTrap.checkIf(!atBreak);
                DebugTrap.checkIf(atBreak);
                if (atBreak) {
                    stack.addElement(new ElementBreak(5));
                } else {
                    if (!stack.hasCurrentFlag())
                        stack.addElement(new ElementBreak(2));
                    else
                        stack.addElement(new ElementBreak(3));

                    if (state.section.isColumns()) {
                        DebugTrap.check();
                        state.columnState = new State(state);
                        state.columnState.breakLoc.setPos(stack.currentList().size());
                    }
                }

                state.breakLoc.setPos(stack.currentList().size());
                return false;
            }

            // Everything from the break location on is cut off, soft line ends dropped and text
            // rejoined, and cell content of the tables in it is gathered back into the cells.
            LinkedList tail = collectTail(list, breakLoc.getIndex());
            relocateTables(tail);

            if (stack.currentList().size() <= breakLoc.getIndex())
                breakLoc.setPos(stack.currentList().size() - 1);

            if (!force) {
                if (atBreak)
                    stack.addElement(new ElementBreak(5));
                else if (!stack.hasCurrentFlag())
                    list.add(new ElementBreak(2));
                else
                    list.add(new ElementBreak(3));
            }

            // The new state keeps the new page or column position and takes the para, line, char,
            // tab and counter state from the break point.
            State newState = new State(state);
            newState.copyFrom(breakInfo.nextState);
            setState(newState);

            if (state.section.isColumns() && !atBreak) {
                state.columnState = new State(state);
                state.columnState.breakLoc.setPos(stack.currentList().size());
            }
            // A para split by the break keeps its old part's height and gets a new zero-height
            // rect at the new top, continuing its line count.
            if (!breakInfo.noContent) {
                // the para continues on the new page.
                breakInfo.state.listPara.getLastRect().height = breakInfo.breakRect.height;
                Rectangle rectangle = new Rectangle(breakInfo.breakRect);
                rectangle.y = state.top;
                rectangle.height = 0;
                breakInfo.nextState.listPara.addRect(rectangle);
                breakInfo.nextState.listPara.setNumLines(breakInfo.lineCount + 1);
            } else {
                state.listPara = null;
            }

            state.clearFlags();

            // The tail is laid out again from scratch on the new page or column and its last para
            // closed; a break location still at or just after the old one is moved two past it, so
            // the same spot is not broken again.
            DocIterator iter;
            for (iter = new DocIterator(tail, null); iter.hasNext(); ) {
                Element elem = (Element) iter.next();
                elem.resetFormatting();
                iter = elem.render(this, iter, 0);
            }
            finishLine(null, false);
            if (state.breakLoc.getType() == 1 && state.breakLoc.getIndex() <= breakLoc.getIndex() + 1) {
                state.breakLoc.setPos(Math.min(breakLoc.getIndex() + 2, stack.currentList().size()));
            }

            return true;
        }

        // break within a table
        ElementTable tab = (ElementTable) list.get(breakLoc.getIndex());
        // A row or cell break is applied inside the table's own list: the table is made current on
        // the stack at the break row, broken there, and merged back.
        stack.addElement(tab);
        stack.setCurrentPosition(breakLoc.getRow2(), 0);
        boolean ans;
        if (breakLoc.getType() == 2)
            ans = breakRowsAt(breakLoc, atBreak, listIndex);
        else
            ans = breakRowWithin(breakLoc, atBreak, listIndex);
        stack.popAndMerge();

        if (state.hasRoom()) {
            state.breakLoc.setPos(stack.currentList().size());
        }
        if (breakLoc.getIndex() < list.size() - 1) {
            // lay out again what follows the table.
            LinkedList tail = collectTail(list, breakLoc.getIndex() + 1);
            // Whatever followed the table in the list is cut off and laid out again below it.
            relocateTables(tail);
            DocIterator iter;
            for (iter = new DocIterator(tail, null); iter.hasNext(); ) {
                Element elem = (Element) iter.next();
                elem.resetFormatting();
                iter = elem.render(this, iter, 0);
            }
            finishLine(null, false);
        }

        return ans;
    }

    /**
     * Breaks the table after the row at the break location and lays out the following rows on the next page.
     */
    private boolean breakRowsAt(BreakLoc c, boolean atBreak, int listIndex)
            throws IOException, DataSourceException, BeanProviderException, TagException {
        // The new page starts below the repeated header rows; the break row is marked as breaking
        // after it, and if it is the last row nothing moves.
        AssertException._assert(stack.getHeaderState() == 1);

        ElementTable table = stack.currentTable();

        state.top += table.getTrueHeaderHeight(c.getRow2());
        table.getRow(c.getRow2()).setBreakAfter(true);
        if (c.getRow2() == table.getNumRows() - 1)
            return false;
        ElementTable tab = new ElementTable(table, false);
        // The rows after the break row move to a new table; taking them from the end and inserting
        // each at position 0 keeps their order.
        while (table.getNumRows() > c.getRow2() + 1) {
            tab.addRow(0, table.removeLastRow());
        }
        relocateCellTables(tab);

        DocIterator iter = new DocIterator(tab, null, listIndex);
        ElementRow row = tab.getRow(0);
        for (int i = 0; i < row.getNumCells(); i++) {
            ElementCell cell = row.getCell(i);
            if (cell.isChildVertMerged()) {
                // continue the vertically merged cell on the new page.
                ElementCell parent = cell.getVertMergeParent();
                // A child cell of a vertical merge continues its head's content on the new page,
                // in a pushed state with copied counters.
                CellBreakLoc childBreak = (CellBreakLoc) parent.getBreakLoc();
                int trueCol = row.getTrueCol(i);
                stack.setPosition(childBreak.getCellRow(), stack.currentTable().getRow(childBreak.getCellRow()).getColIndex(trueCol));
                pushState(true);
                Rectangle rect = new Rectangle(stack.currentRow().getLastRect());
                rect.y = state.top;
                rect.height = 0;
                addCellRect(row, rect, i, cell);
                if (childBreak.getBreakLoc2().getType() == 1) {
                    // move the break back before the lines that don't fit on the old page.
                    int curTop = (int) (table.getLastRow().getLastRect().getY() + table.getLastRow().getLastRect().getHeight());
                    int textDepth = 0;
                    int blockDepth = 0;
                    for (int j = Math.min(childBreak.getBreakLoc2().getIndex(), parent.getBody().size() - 1); j > 0; j--) {
                        Element elem = (Element) parent.getBody().get(j);
                        if (elem instanceof ElementText) {
                            textDepth = Math.max(textDepth, ((ElementText) elem).getYPos());
                        } else if (elem instanceof ElementBlock) {
                            DebugTrap.check();
                            blockDepth = Math.max(blockDepth, ((ElementBlock) elem).getYPos() + ((ElementBlock) elem).getDisplayHeight());
                        } else if (elem instanceof ElementLine && (textDepth != 0 || blockDepth != 0)) {
                            if (textDepth + ((ElementLine) elem).getDescent() <= curTop && blockDepth <= curTop)
                                break;
                            childBreak.getBreakLoc2().setPos(j);
                            blockDepth = 0;
                            textDepth = 0;
                        }
                    }
                }
                // The rest of the head's content is laid out again, and the head records where
                // this new layout ended.
                breakFromLoc(childBreak.getBreakLoc2(), false, false, listIndex + 1);
                cell.getVertMergeParent().setBreakLoc(new CellBreakLoc(state.breakLoc, state.bottom, childBreak.getCellRow()));
                popState(false);
            }
        }
        // The remaining rows are then rendered after the last kept row.
        stack.setPosition(table.getNumRows() - 1, 0);
        for (; iter.hasNext(); ) {
            Element elem = (Element) iter.next();
            elem.resetFormatting();
            iter = elem.render(this, iter, 0);
        }
        // If the rows left no break location, one is made from the break, one row further on.
        if (state.breakLoc.getType() == 0) {
            AssertException._assert(false);
            state.breakLoc = new BreakLoc(c);
            state.breakLoc.row++;
        }

        return true;
    }

    /**
     * Breaks the table within the row at the break location; each cell continues on the next page.
     */
    private boolean breakRowWithin(BreakLoc loc, boolean atBreak, int listIndex)
            throws IOException, DataSourceException, BeanProviderException, TagException {
        AssertException._assert(!atBreak);
        AssertException._assert(stack.getHeaderState() == 1);
        ElementTable table = stack.currentTable();

        // The new page starts below the repeated header rows, and rows after the break row move to
        // a new table as in breakRowsAt.
        state.top += table.getTrueHeaderHeight(loc.getRow2());

        ElementTable tab = new ElementTable(table, false);
        while (table.getNumRows() > loc.getRow2() + 1) {
            tab.addRow(0, table.removeLastRow());
        }

        // The broken row stays in the table with a second rect starting at the new top, so each
        // page shows its part of the row.
        ElementRow row = table.getLastRow();
        row.setBreakWithin(true);

        Rectangle rect = new Rectangle(row.getLastRect());
        rect.y = state.top;
        rect.height = 0;
        row.addRect(rect);

        state.top += stack.currentRow().getMaxTopBorderWidth();
        RowMarkers markers = state.markers = new RowMarkers();
        // Each cell breaks at its own location, taken from the break list, or from the merge head
        // for a child cell, and lays out its remainder in a pushed state.
        for (int i = 0; i < row.getNumCells(); i++) {
            ElementCell cell = row.getCell(i);
            int rowIndex;
            BreakLoc breakLoc;
            if (cell.isChildVertMerged()) {
                CellBreakLoc cellBreak = (CellBreakLoc) cell.getVertMergeParent().getBreakLoc();
                rowIndex = cellBreak.getCellRow();
                breakLoc = cellBreak.breakLoc;
            } else {
                breakLoc = (BreakLoc) loc.getBreakList().get(i);
                rowIndex = table.getNumRows() - 1;
            }
            stack.setPosition(rowIndex, i);

            pushState(true);
            addCellRect(row, rect, i, cell);
            breakFromLoc(breakLoc, false, false, listIndex + 1);

            if (cell.isChildVertMerged())
                cell.getVertMergeParent().setBreakLoc(new CellBreakLoc(state.breakLoc, state.bottom, rowIndex));

            boolean unfinished;
            boolean finished;
            // A cell is unfinished if its break location is before its body end, or it ended on a
            // row or cell break inside a nested table, unless that break is at the last row of a
            // table ending the body.
            switch (state.breakLoc.getType()) {
                case 1:
                    unfinished = state.breakLoc.getIndex() < stack.currentCell().getBody().size();
                    finished = state.breakLoc.getIndex() >= stack.currentCell().getBody().size();
                    break;
                case 2:
                    unfinished = true;
                    finished = false;
                    DebugTrap.checkIf(state.breakLoc.getIndex() > stack.currentCell().getBody().size() - 1);
                    if (state.breakLoc.getIndex() == stack.currentCell().getBody().size() - 1) {
                        Element bodyLast = stack.currentCell().getBodyLast();
                        if (bodyLast instanceof ElementTable
                                && state.breakLoc.getRow2() == ((ElementTable) bodyLast).getNumRows() - 1) {
                            unfinished = false;
                            finished = true;
                        }
                    }
                    break;
                case 3:
                    unfinished = true;
                    finished = false;
                    break;
                default:
                    finished = false;
                    unfinished = false;
                    break;
            }
            markers.mark(state, unfinished && !finished, finished, false);
            popState(false);
        }

        // The row rect is recomputed and the row finished; if a cell still overflows the row gets
        // a full break again, and if all cells finished a break after the row.
        stack.setPosition(table.getNumRows() - 1, -1);
        stack.currentRow().calcRect(table, state.headerSection.getMarginTop().getValue());
        finishRow();
        if (markers.isCleared()) {
            state.breakLoc.setFull(loc.getIndex(), loc.getRow2(), markers.breaks);
            state.open = false;
        } else if (markers.isOpen()) {
            state.breakLoc.setRowPos(loc.getIndex(), loc.getRow2());
            state.open = false;
        }
        // The rows that moved to the new table are rendered after the broken row.
        if (tab.getNumRows() > 0) {
            DocIterator iter;
            for (iter = new DocIterator(tab, null, listIndex); iter.hasNext(); ) {
                Element elem = (Element) iter.next();
                elem.resetFormatting();
                iter = elem.render(this, iter, 0);
            }
        }
        return true;
    }

    /**
     * Moves the elements following each table in the list back into the table's cells.
     */
    private void relocateTables(LinkedList list) {
        // Tables found in the list, including those inside body holders, have their cell content
        // gathered back into their cells.
        for (ListIterator li = list.listIterator(); li.hasNext(); ) {
            Element sub = (Element) li.next();
            if (sub instanceof ElementTable) {
                relocateCellTables((ElementTable) sub);
            } else if (sub instanceof ElementBodyHolder)
                relocateTables(((ElementBodyHolder) sub).getElementBody());
        }
    }

    /**
     * Each cell's body is taken out by collectTail, which drops soft line ends and breaks and
     * joins text, and put back into the same cell; nested tables are handled first.
     */
    private void relocateCellTables(ElementTable tab) {
        for (int i = 0; i < tab.getNumRows(); i++) {
            ElementRow row = tab.getRow(i);
            for (int j = 0; j < row.getNumCells(); j++) {
                ElementCell cell = row.getCell(j);
                LinkedList childList = collectTail(cell.getBody(), 0);
                relocateTables(childList);
                cell.getBody().addAll(childList);
            }
        }
    }

    /**
     * Removes the end of the given list from the given index to the end and returns it, dropping the soft line
     * ends and breaks and merging adjacent text.
     */
    private LinkedList collectTail(LinkedList list, int index) {
        // Elements are removed from the end backwards; soft line ends and breaks other than page
        // and column breaks are dropped, and adjacent text is joined, so "Hel" and "lo" become one
        // "Hello".
        LinkedList tail = new LinkedList();
        while (list.size() > index) {
            Element elem = (Element) list.removeLast();
            if ((elem instanceof ElementEoln && ((ElementEoln) elem).getBreak() != 1) ||
                    (elem instanceof ElementBreak &&
                            ((ElementBreak) elem).getBreak() != 6 &&
                            ((ElementBreak) elem).getBreak() != 1)) {
                continue;
            }

            if (tail.size() > 0 && elem instanceof ElementText && tail.get(0) instanceof ElementText) {
                // combine adjacent text elements.
                ((ElementText) tail.get(0)).getBuffer().insert(0, ((ElementText) elem).getText());
            } else {
                // Line metrics are reset so the line is measured again when laid out anew.
                if (elem instanceof ElementLine)
                    ((ElementLine) elem).resetContentMetrics();

                tail.addFirst(elem);
            }
        }
        // the tail starts with a line start unless it starts with a para, table or section.
        if (tail.size() > 0) {
            // A tail not starting with a para, table or section gets a soft line end at its start,
            // so its content begins a new line when laid out again.
            Element elem = (Element) tail.getFirst();
            if (!(elem instanceof ElementPara) && !(elem instanceof ElementTable) &&
                    !(elem instanceof ElementSection))
                tail.add(0, new ElementEoln(2));
        }
        return tail;
    }

    /**
     * Determines after which line to break a paragraph according to the keep and widow rules.
     *
     * @param cur Current paragraph
     * @param a   Number of lines that fit on the page.
     * @param b   Number of lines of the paragraph.
     * @return Line to break at, or zero for no break.
     */
    private int chooseBreak(ElementPara cur, int a, int b) {
        // In an open state the break comes after the lines that fit, or after at most one line
        // when none fit.
        if (state.open) {
            if (a > 0)
                return a;
            return Math.min(1, b);
        }

        // When all lines fit, the para breaks at its end unless it keeps with the next para
        // outside a kept chain.
        if (a == b && (!cur.getProps().getKeepWithNext().getValue() || state.marked))
            return a;

        // Keep-together and keep-with-next paras are not split; zero puts the break before the
        // para.
        if (cur.getProps().getKeepTogether().getValue() || cur.getProps().getKeepWithNext().getValue()) {
            return 0;
        }

        // Widow and orphan control splits only paras of more than three lines, never after just
        // the first line, and always leaves at least two lines for the next page: 5 of 6 lines
        // fitting gives a break after 4.
        if (cur.getProps().getWidows().getValue()) {
            if (b > 3) {
                if (a != 1)
                    return Math.min(a, b - 2);
            }

            return 0;
        }

        return a;
    }

    /**
     * Finishes any open paragraph: aligns its lines and sets its height.
     */
    private void finishLine(DocIterator iter, boolean atBreak)
            throws IOException, DataSourceException, TagException, BeanProviderException {
        // Without an open para there is nothing to finish.
        if (state.listPara == null) {
            return;
        }

        AssertException._assert(state.currentLine != null);

        // Negative leading is clamped to zero before the lines are aligned.
        state.listPara.setLeading(Math.max(0, state.listPara.getLeading())); // do not allow negative leading
        alignLine(state.listPara);

        // an empty para gets the height of a space.
        if (!state.hasText && !state.listPara.isCollapsed()) {
            // An empty para is given the height of a space in the current font; a null pointer
            // during this measurement is caught and leaves the para as it is.
            try {
                TextMetrics measure = textMetrics.measureText(" ",
                        model.findFont(state.currentChar.getFont(3).getValue()).getDisplayName(),
                        (float) ((float) (report == null ? state.currentChar.getDisplayedFontSize(0) : report.adjustFontSize(state.currentChar.getDisplayedFontSize(0))) / 2.0),
                        model.findFont(state.currentChar.getFont(3).getValue()).getFamily());
                growLine(state.listPara, (int) (measure.getAscent() * 20.0F));
                state.listPara.setDescent(Math.max(state.listPara.getDescent(), (int) (measure.getDescent() * 20.0F)));
                DebugTrap.checkIf(state.listPara.isCollapsed());
                state.listPara.setLeading(Math.max(state.listPara.getLeading(), (int) (measure.getLeading() * 20.0F)));
                state.bottom = state.top + state.currentLine.getAscent() + state.currentLine.getDescent() + state.currentLine.getLeading();
            } catch (NullPointerException e) {
            }
        }

        // The last line is counted toward openLine while it still fits, and top moves below it.
        state.countBlock(state.hasRoom());

        int oldTop = state.top;
        state.top += state.currentLine.getAscent() + state.currentLine.getDescent() + state.currentLine.getLeading();

        // With spacing rule 0 the space-between is a multiple of the last line in 240ths, as in
        // processText.
        if (state.listPara != null && state.listPara.getProps().getSpaceRule().getValue() == 0 && state.listPara.getProps().getSpaceBetween().getValue() != 0) {
            int textHeight = state.currentLine.getTextHeight();
            state.top += (textHeight * state.listPara.getProps().getSpaceBetween().getValue() / 240) - textHeight;
        }

        if (state.listPara == null) {
            if (!state.open) {
                AssertException._assert(false);
                Rectangle block = new Rectangle(state.lastPara.getLastRect());
                block.y = oldTop;
                block.height = state.top - oldTop;
                state.lastPara.addRect(block);
            }
            return;
        }

        // The para's last rect reaches down to top, so a para split across pages measures only its
        // part on this page.
        state.listPara.getLastRect().height = state.top - state.listPara.getLastRect().y;
        // limit the height to a fixed row height.
        if (stack.getHeaderState() == 1 && !stack.currentCell().isVertMerged()) {
            // In a row of exact height the para is cut to the row: the limit is the row top plus
            // the absolute height, less the bottom border of the row chosen from the iterator's
            // depth.
            ElementRow row = stack.currentRow();
            if (row != null && row.getProps().getHeight().getValue() < 0) {
                ElementRow row2;
                if (iter == null)
                    row2 = stack.currentRow();
                else {
                    int depth = iter.getDepth();
                    if (depth > 1 && iter.getRowIndexAt(depth - 1) != -1) {
                        row2 = iter.getRow();
                    } else if (depth >= 2 && iter.getRowIndexAt(depth - 2) != -1) {
                        row2 = stack.rowAt(depth - 2);
                    } else {
                        row2 = stack.currentRow();
                    }
                }
                int maxHeight = row.getLastRect().y - row.getProps().getHeight().getValue() - row2.getMaxBottomBorderWidth();
                Rectangle block = state.listPara.getLastRect();
                block.height = Math.max(0, Math.min(block.height, maxHeight - block.y));
                state.top = block.y + block.height;
            }
        }

        // The break location is set before the para is closed, because needsBreak reads the open
        // para.
        needsBreak(atBreak);
        state.listPara = null;
    }


    /**
     * Sets the break location for the paragraph just finished.
     *
     * @param atBreak We were called at a cell end.
     * @return true if the break location is before the end of the current list.
     */
    private boolean needsBreak(boolean atBreak) throws IOException {
        // Headers and footers never set break locations.
        if (headerIndex != -1)
            return false;
        if (state.listPara == null) {
            DebugTrap.check();
            return false;
        }

        // An empty collapsed para sets a break after itself only at a cell end and only without
        // keep flags.
        if (!state.hasText && state.listPara.isCollapsed()) {
            if (atBreak && !state.listPara.getProps().getKeepTogether().getValue() && !state.listPara.getProps().getKeepWithNext().getValue()) {
                state.breakLoc.setPos(stack.currentList().size());
            }
            return false;
        }

        boolean canBreakHere;
        // Inside a table, lines can be split only where the last row allows it.
        if (stack.hasCurrentFlag()) {
            canBreakHere = rowKeepsTogether(stack.currentTable().getLastRow());
        } else {
            canBreakHere = true;
        }

        if (canBreakHere) {
            // When the whole para may go, the break is at the list end; otherwise it is after the
            // chosen line. Either way the state stops being open.
            int breakLine = chooseBreak(state.listPara, state.openLine, state.pageLine);
            if (breakLine == state.pageLine) {
                state.breakLoc.setPos(stack.currentList().size());
                state.open = false;
            } else if (breakLine > 0) {
                state.open = false;
                BreakInfo breakInfo = findBreakInfo(stack, breakLine);
                state.breakLoc.setPos(breakInfo.endIndex);
            }
        }
        // A break at the list end means nothing waits to move, so the state closes and false is
        // returned.
        if (state.breakLoc.getIndex() == stack.currentList().size()) {
            state.open = false;
            return false;
        }

        return true;
    }

    /**
     * At a cell end, sets the break location of the cell and its parent to after the parent list if the
     * row is still open.
     *
     * @return Did we set the parent to break.
     */
    private boolean checkBodyBreak() {
        // When the row is still open, both the cell's state and the state below it on the stack
        // break after the whole parent list.
        if (!state.markers.isOpen())
            return false;

        state.breakLoc.setPos(stack.getListAt(stack.depth() - 2).size());
        stateAt(stateStack.size() - 2).breakLoc.setPos(stack.getListAt(stack.depth() - 2).size());
        return true;
    }

    /**
     * At a row end, sets the break location for the table from the break state of its cells.
     *
     * @return true if the break location was set from the cells.
     */
    private boolean checkTableBreak() {
        // rowMark is the table's index in the parent list, which the row and cell breaks point to.
        ElementTable tab = stack.currentTable();
        ElementRow row = tab.getLastRow();

        int rowMark = stack.getTableIndex();
        // A row broken within, or overflowing, uses the cell breaks: if a cell marked itself added
        // nothing more is set; if a cell is unfinished, a full break holding every cell's break
        // location is set.
        boolean breaks = row.isBreakWithin() || !state.hasRoom();
        if (breaks) {
            if (state.markers.isAdded())
                return true;
            LinkedList cur = stack.getListAt(stack.depth() - 2);
            for (; rowMark > 0 && !(cur.get(rowMark) instanceof ElementTable); rowMark--) {
                AssertException._assert(false);
            }
            if (state.markers.isCleared()) {
                state.breakLoc.setFull(rowMark, tab.getNumRows() - 1, state.markers.breaks);
                return true;
            }
        }

        // When the row may break below, merge cells whose head content has not yet been fully
        // placed carry the head's break location, and other cells break at their body end.
        boolean isLocMarked = rowHasBottom(tab, row);

        if (isLocMarked) {
            ArrayList rowMarks = new ArrayList();
            boolean hasAnyRowMark = false;

            for (int j = 0; j < row.getNumCells(); j++) {
                ElementCell cell = row.getCell(j);

                BreakLoc cellRowMark = null;
                if (cell.isLastVertMerged()) {
                    CellBreakLoc marker = (CellBreakLoc) cell.getVertMergeParent().getBreakLoc();
                    boolean hasEscaped =
                            marker.getBreakLoc2().getType() == 0 ||
                                    marker.getBreakLoc2().getType() == 1 && marker.breakLoc.getIndex() >= cell.getBody().size();
                    if (!hasEscaped) {
                        cellRowMark = new BreakLoc(marker.getBreakLoc2());
                        hasAnyRowMark = true;
                    }
                }
                if (cellRowMark != null)
                    rowMarks.add(cellRowMark);
                else {
                    BreakLoc endLoc = new BreakLoc();
                    endLoc.setPos(cell.getBody().size());
                    rowMarks.add(endLoc);
                }
            }

            // Any such carried location makes this a full break, and the markers remember its cell
            // list.
            if (hasAnyRowMark) {
                state.breakLoc.setFull(rowMark, tab.getNumRows() - 1, rowMarks);
                state.markers.cleared = true;
                state.markers.breaks = rowMarks;
                return true;
            }
        }

        DebugTrap.checkIf(state.open && isLocMarked);
        DebugTrap.checkIf(state.open && !isLocMarked);
        // Otherwise an open state or a row that can break below breaks after this row, the last
        // row included; the markers are reset and the state closes when the row can break below.
        if (state.open || isLocMarked) {
            state.breakLoc.setRowPos(rowMark, tab.getNumRows() - 1);    // include the last row

            state.markers.reset();
            if (isLocMarked)
                state.open = false;
        }

        return false;
    }

    /**
     * Returns true when the row may break: always inside an open state or a kept chain, never for
     * a keep-together row, and otherwise unless its first para keeps with the next one.
     */
    private boolean rowKeepsTogether(ElementRow row) {
        if (state.open || state.marked)
            return true;

        if (row.getProps().getKeepTogether().getValue())
            return false;

        ElementParaProps firstPara = firstParaProps(row);
        if (firstPara != null)
            return !firstPara.getKeepWithNext().getValue();

        return true;
    }

    private ElementParaProps firstParaProps(ElementRow row) {
        // Only the first cell's first element is checked, and only when it is a para.
        if (row.getNumCells() > 0 && row.getCell(0).getBody().size() > 0 && row.getCell(0).getBody().getFirst() instanceof ElementPara)
            return ((ElementPara) row.getCell(0).getBody().getFirst()).getProps();
        return null;
    }

    private boolean rowHasBottom(ElementTable table, ElementRow row) {
        // Returns true when a break may come below the row: never for keep-with-next rows, or for
        // absolutely positioned tables under the alternative template; otherwise as in
        // rowKeepsTogether.
        if (state.open || state.marked)
            return true;
        boolean rowHeld = row.getProps().getKeepWithNext().getValue() || (model.isAltTemplate() && table.isAbsPositioned());
        if (rowHeld)
            return false;

        ElementParaProps firstPara = firstParaProps(row);
        if (firstPara != null)
            return !firstPara.getKeepWithNext().getValue();

        return true;
    }

    /**
     * Finds the break info after the given number of lines of the last paragraph.
     */
    private BreakInfo findBreakInfo(ElementStack stack, int lineCount) throws IOException {
        AssertException._assert(lineCount > 0);

        // Scans back to the last para, counting the breaks after it; iter.next steps forward again
        // so the scan below starts at the para.
        ListIterator iter = stack.currentList().listIterator(stack.currentList().size());
        int sectionCount = 0;

        while (iter.hasPrevious()) {
            Element elem = (Element) iter.previous();
            if (elem instanceof ElementPara) {
                iter.next();
                break;
            }
            if (elem instanceof ElementBreak)
                ++sectionCount;
        }

        // Lines before the para's last break lie on earlier pages and are skipped; passing that
        // break adds one line to count, since the para's continuation begins there.
        while (iter.hasNext()) {
            Element elem = (Element) iter.next();
            if (elem instanceof ElementBreak) {
                if (--sectionCount == 0)
                    lineCount++;
                continue;
            }

            if (sectionCount > 0)
                continue;

            if (!(elem instanceof ElementLine))
                continue;

            // The break comes after the line with the given number, and the state there is
            // measured.
            if (--lineCount == 0) {
                return buildBreakInfo(stack, iter.previousIndex());
            }
        }
        DebugTrap.check();
        return buildBreakInfo(stack, stack.currentList().size());
    }

    /**
     * Builds the state at the given index of the current list, measuring the part of the paragraph before it.
     *
     * @param stack element stack to measure
     * @param end   index in the current list
     */
    private BreakInfo buildBreakInfo(ElementStack stack, int end)
            throws IOException {
        // The break index is clamped to the last element of the list.
        AssertException._assert(end < stack.currentList().size());

        end = Math.min(end, stack.currentList().size() - 1);
        BreakInfo breakInfo = new BreakInfo();
        breakInfo.noContent = true;
        breakInfo.state = new State(state, state.section);

        ListIterator li = stack.currentList().listIterator(end + 1);

        // Scans back from the break to the nearest table or para; a table breaks at its first
        // row's top with the current state.
        while (li.hasPrevious()) {
            Element elem = (Element) li.previous();
            if (elem instanceof ElementTable) {
                breakInfo.nextState = breakInfo.state;
                breakInfo.startIndex = li.nextIndex();
                breakInfo.endIndex = end;
                breakInfo.breakRect = new Rectangle(((ElementTable) elem).getRow(0).getRect(0));
                breakInfo.breakRect.height = 0;
                return breakInfo;
            }
            if (!(elem instanceof ElementPara))
                continue;
            // For a para, the state is positioned at the para, and inside a cell also below the
            // row's top border.
            if (stack.getHeaderState() == 1)
                breakInfo.state.top += stack.currentRow().getMaxTopBorderWidth();

            ElementPara para = (ElementPara) elem;
            breakInfo.state.lastPara = para;
            breakInfo.state.listPara = para;
            breakInfo.state.currentLine = para;
            breakInfo.startIndex = breakInfo.endIndex = li.nextIndex();
            break;
        }

        // With no para found, a blank para stands in.
        if (breakInfo.state.listPara == null) {
            AssertException._assert(false);
            ElementPara para = new ElementPara(model);
            breakInfo.state.lastPara = para;
            breakInfo.state.listPara = para;
            breakInfo.state.currentLine = para;
        }
        // breakRect starts at the para's last rect with zero height and grows by each line up to
        // the break, adjusted for line spacing; text and positioned elements can stretch it, and a
        // break element resets it, since content after it is on a new page.
        breakInfo.breakRect = new Rectangle(breakInfo.state.listPara.getLastRect());
        breakInfo.breakRect.height = 0;
        breakInfo.nextState = new State(breakInfo.state);

        while (li.nextIndex() < end) {
            Element element = (Element) li.next();
            if (element instanceof ElementLine) {
                breakInfo.lineCount++;
                breakInfo.noContent = false;
                int textHeight = ((ElementLine) element).getTextHeight();
                breakInfo.breakRect.height += textHeight;
                if (breakInfo.state.listPara.getProps().getSpaceRule().getValue() == 0 && breakInfo.state.listPara.getProps().getSpaceBetween().getValue() != 0) {
                    breakInfo.breakRect.height += (textHeight * breakInfo.state.listPara.getProps().getSpaceBetween().getValue() / 240) - textHeight;
                }
            } else if (element instanceof ElementText) {
                ElementText item = (ElementText) element;
                breakInfo.breakRect.height = Math.max(breakInfo.breakRect.height, item.getYPos() + breakInfo.state.currentLine.getDescent() + breakInfo.state.currentLine.getLeading() - breakInfo.breakRect.y);
            } else if (element instanceof ElementPosition) {
                breakInfo.breakRect.height = Math.max(breakInfo.breakRect.height, ((ElementPosition) element).getYPos() - breakInfo.breakRect.y);
            } else if (element instanceof ElementBreak) {
                breakInfo.breakRect.height = 0;
            }

            // nextState follows the lines, characters and tabs passed, so layout can resume right
            // after the break.
            trackState(element, breakInfo.nextState);
        }
        // endIndex is where the moved part starts.
        breakInfo.endIndex = li.nextIndex();

        return breakInfo;
    }

    /**
     * Updates the state so it matches what was processed.
     */
    private void trackState(Element elem, State state) {
        // Only the current line, character and tab are tracked; a line end clears the tab.
        if (elem instanceof ElementLine) {
            state.currentLine = (ElementLine) elem;
            state.tab = null;
        } else if (elem instanceof ElementChar) {
            state.currentChar = (ElementChar) elem;
        } else if (elem instanceof ElementTab) {
            state.tab = (ElementTab) elem;
        }
    }

    /**
     * Starts a new page. Advances the page count and updates the fields of the last para.
     */
    private void newPageStart() {
        // Both the document and the page's section count the new page, and the field context moves
        // to it; the page then takes the current section as its header section.
        model.setNumPages(model.getNumPages() + 1);

        state.headerSection.setNumPages(state.headerSection.getNumPages() + 1);
        fieldData.advance();

        state.headerSection = state.section;
        // Outside tables the text area returns to the first column or the full page width.
        if (!stack.hasCurrentFlag()) {
            state.left = state.section.getMarginLeft().getValue();

            if (state.section.isColumns()) {
                state.right = state.left + state.section.getColumns()[0].getWidth();
            } else {
                state.right = state.headerSection.getPaperWidth().getValue() - state.section.getMarginRight().getValue();
            }
        }

        // update the fields of the last para
        for (ListIterator li = stack.currentList().listIterator(stack.currentList().size()); li.hasPrevious(); ) {
            Element elem = (Element) li.previous();
            if (elem instanceof ElementPara) {
                ((ElementPara) elem).setResult(fieldData, state.currentChar);
                break;
            }
            if (elem instanceof ElementBreak || elem instanceof ElementChar) {
                continue;
            }
            break;
        }
    }

    /**
     * Moves all elements of the list from the start index up by the amount.
     *
     * @param withinBlock true to also move wrapped blocks and positioned tables
     */
    public static void shiftYPositions(LinkedList list, int start, int amount, boolean withinBlock) {
        // amount is subtracted, so a positive value moves elements up and a negative one down,
        // into body holders, tables and text boxes. Rows and cells must not appear in the list
        // directly.
        for (ListIterator lit = list.listIterator(start); lit.hasNext(); ) {
            Element elem = (Element) lit.next();

            switch (elem.getTypeCode()) {
                case 2:
                case 16:
                case 17:
                case 18:
                case 19:
                    AssertException._assert(false);
                    break;

                case 5:
                    shiftYPositions(((ElementBodyHolder) elem).getElementBody(), 0, amount, withinBlock);
                    break;

                case 6:
                    ((ElementPara) elem).getLastRect().y -= amount;
                    break;

                // Without withinBlock, wrapped pictures, absolutely positioned tables and wrapped
                // text boxes keep their positions.
                case 7:
                    if (!withinBlock && ((ElementPict) elem).getWrap() != 0)
                        break;
                    ((ElementPosition) elem).setYPos(((ElementPosition) elem).getYPos() - amount);
                    break;

                case 9:
                    ((ElementPosition) elem).setYPos(((ElementPosition) elem).getYPos() - amount);
                    break;

                case 15: {
                    ElementTable table = (ElementTable) elem;
                    if (!withinBlock && table.isAbsPositioned())
                        break;
                    table.setYPos(table.getYPos() - amount);

                    for (int j = 0; j < table.getNumRows(); j++) {
                        ElementRow r = table.getRow(j);
                        r.getLastRect().y -= amount;
                        for (int k = 0; k < r.getNumCells(); k++)
                            shiftYPositions(r.getCell(k).getBody(), 0, amount, withinBlock);
                    }
                    break;
                }

                case 29:
                    if (!withinBlock && ((ElementTextbox) elem).getWrap() != 0)
                        break;
                    shiftYPositions(((ElementTextbox) elem).getElementBody(), 0, amount, withinBlock);
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * The height spans paras (their first rect plus space-after) and tables (first row top to last
     * row bottom) from listIndex on; a list with neither gives zero.
     */
    static int measureHeight(LinkedList curStack, int listIndex) {
        int top = Integer.MAX_VALUE;
        int bottom = Integer.MIN_VALUE;

        for (ListIterator li = curStack.listIterator(listIndex); li.hasNext(); ) {
            Element elem = (Element) li.next();
            switch (elem.getTypeCode()) {
                case 6: {
                    Rectangle rect2 = ((ElementPara) elem).getRect(0);
                    top = Math.min(top, rect2.y);
                    bottom = Math.max(bottom, rect2.y + rect2.height + ((ElementPara) elem).getProps().getSpaceAfter().getValue());
                    break;
                }

                case 15: {
                    ElementTable table = (ElementTable) elem;
                    if (table.getNumRows() == 0)
                        break;
                    top = Math.min(top, table.getRow(0).getRect(0).y);
                    Rectangle rect3 = table.getRow(table.getNumRows() - 1).getRect(0);
                    bottom = Math.max(bottom, rect3.y + rect3.height);
                    break;
                }
                default:
                    break;
            }
        }
        if (top == Integer.MAX_VALUE) {
            DebugTrap.checkIf(curStack.size() > 0);
            return 0;
        }
        return bottom - top;
    }

    /**
     * Grows the ascent of the line to the new height and moves the text already on the line down.
     */
    private void growLine(ElementLine line, int newHeight) {
        // Only grows the ascent; text already on the line moves down by the difference, so ascent
        // 200 grown to 260 moves it 60 lower.
        if (newHeight <= line.getAscent())
            return;
        int shift = newHeight - line.getAscent();
        line.setAscent(line.getAscent() + shift);
        // If the line's start is not in the current list, and the parent is not a body holder, the
        // parent list is searched too.
        if (!shiftTextBlocks(stack.currentList(), shift, false) && stack.depth() > 1 && stack.getHolderAt(stack.depth() - 2) == null) {
            shiftTextBlocks(stack.getListAt(stack.depth() - 2), shift, true);
        }
    }

    /**
     * Moves the text of the current line down by the shift.
     *
     * @param initiallyFound true if shifting in the parent list
     * @return true if the start of the line was found.
     */
    private boolean shiftTextBlocks(LinkedList list, int shift, boolean initiallyFound) {
        // Text is moved back to the start of the line, which is the last line end or para; a field
        // body is searched too and counts as finding the start.
        for (ListIterator li = list.listIterator(list.size()); li.hasPrevious(); ) {
            Element elem = (Element) li.previous();
            switch (elem.getTypeCode()) {
                case 4:
                case 6:
                    return true;
                case 5:
                    if (initiallyFound || !shiftTextBlocks(((ElementBodyHolder) elem).getElementBody(), shift, false))
                        break;
                    return true;
                case 9:
                    ((ElementPosition) elem).setYPos(((ElementPosition) elem).getYPos() + shift);
                    break;
                default:
                    break;
            }
        }
        return false;
    }

    private void flushLine()
            throws IOException, DataSourceException, BeanProviderException, TagException {
        // Closing the last para can overflow the page, so the break check runs right after.
        if (state.listPara != null) {
            finishLine(null, true);
            advanceColumn(false);
            state.listPara = null;
        }
    }

    /**
     * Must be called once after the last element is rendered, so that the last para is closed.
     */
    public void finish() throws IOException, DataSourceException, TagException, BeanProviderException {
        flushLine();
    }

    /**
     * Sets the height of the header or footer and moves its content to its position on the page.
     */
    private void layoutHeader(int headerIndex) {
        // Header content was laid out from the page's top margin; subtracting the margin puts it
        // at zero before the offset is added.
        int top = -state.section.getMarginTop().getValue();

        HeaderInfo header = state.section.getHeader(headerIndex);

        // The height spans the para rects and row rects in the header body.
        int headerTop = Integer.MAX_VALUE;
        int headerBot = Integer.MIN_VALUE;

        // figure out the size.
        DocIterator iter = new DocIterator(header.getBody(), null);
        while (iter.hasNext()) {
            Element elem = (Element) iter.next();
            if (elem.getTypeCode() == 6) {
                Rectangle rect = ((ElementPara) elem).getLastRect();
                headerTop = Math.min(headerTop, rect.y);
                headerBot = Math.max(headerBot, rect.y + rect.height);
            }
            if (elem instanceof ElementRow) {
                Rectangle rect = ((ElementRow) elem).getLastRect();
                headerTop = Math.min(headerTop, rect.y);
                headerBot = Math.max(headerBot, rect.y + rect.height);
            }
        }

        int actualHeight = headerBot - headerTop;
        header.setHeight(actualHeight);

        // footers (4 - 7) are at the bottom of the page.
        int offset;
        // Footers (4 to 7) sit so their bottom is the footer margin above the paper bottom;
        // headers start at the header margin. Example: paper 15840, height 500, footer margin 720
        // puts the footer's bottom at 15120.
        switch (headerIndex) {
            case 4:
            case 5:
            case 6:
            case 7:
                offset = top + (state.section.getPaperHeight().getValue() - actualHeight - state.section.getMarginFooter().getValue());
                break;
            default:
                offset = top + state.section.getMarginHeader().getValue();
                break;
        }

        // adjust the y position of everything in the header.
        for (iter = new DocIterator(header.getBody(), null); iter.hasNext(); ) {
            Element elem = (Element) iter.next();
            switch (elem.getTypeCode()) {
                case 6:
                    for (int j = 0; j < ((ElementPara) elem).getNumPages(); j++) {
                        ((ElementPara) elem).getRect(j).y += offset;
                    }
                    break;
                case 7: {
                    ElementBlock block = (ElementBlock) elem;
                    if (!block.isPosYAbsolute())
                        block.setYPos(block.getYPos() + offset);
                    break;
                }
                case 9:
                    ((ElementPosition) elem).setYPos(((ElementPosition) elem).getYPos() + offset);
                    break;
                // An absolutely positioned table is not moved, and its content up to the matching
                // table end is skipped, with nested tables counted.
                case 15: {
                    if (!((ElementTable) elem).isPosYAbsolute()) {
                        ((ElementPosition) elem).setYPos(((ElementPosition) elem).getYPos() + offset);
                        break;
                    }
                    // skip the content of an absolutely positioned table
                    int tableDepth = 0;
                    while (iter.hasNext()) {
                        Element next = (Element) iter.next();
                        if (next instanceof ElementTable)
                            ++tableDepth;
                        if (next instanceof ElementTableEnd && --tableDepth < 0)
                            break;
                    }
                    break;
                }
                case 16:
                    for (int j = 0; j < ((ElementRow) elem).getNumPages(); j++) {
                        ((ElementRow) elem).getRect(j).y += offset;
                    }
                    break;
                // An absolutely positioned text box is not moved and its content up to the box end
                // is skipped.
                case 29: {
                    ElementBlock block = (ElementBlock) elem;
                    if (!block.isPosYAbsolute()) {
                        block.setYPos(block.getYPos() + offset);
                        break;
                    }
                    // skip the content of an absolutely positioned text box
                    while (iter.hasNext() && !(((Element) iter.next()) instanceof ElementTextboxEnd)) {
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }

    // copies of the first cells of vertical merges, by their original cell
    private HashMap firstCells = new HashMap();

    /**
     * The current state, always the top of stateStack.
     */
    private State state;
    /**
     * States pushed for nested layout; index 0 is the base state made by the constructor.
     */
    private ArrayList stateStack;
    /**
     * Depth of re-layout in progress; above zero, list counters are not advanced and advanceColumn
     * does not break.
     */
    private int nestingDepth = 0;

    /**
     * The state at a break point: the para's starting state, the state right after the break, the
     * list indices of the para and of the break, the lines before the break, the rect laid out
     * before it, and whether any line came before it.
     */
    private static class BreakInfo {
        public State state;
        public int startIndex;
        public int lineCount;
        public State nextState;
        public int endIndex;
        public Rectangle breakRect;
        public boolean noContent;
    }

    /**
     * Layout state: the column and the column heights for balancing, the position and bounds, the
     * page bottom, the break location, openLine (lines that fit) and pageLine (all lines) of the
     * open para, and the row markers. open stays true until a break location is fixed; marked
     * holds a chain of kept content.
     */
    private class State extends StateFormat {
        public int column;
        public int pageTop;
        public int[] columnHeights;
        public State columnState;
        private boolean open;
        private boolean marked;
        public boolean lastInline;
        public boolean hasText;	// do we have text on this line?
        public boolean noContent;
        public boolean newLine; // the next content continues the last para
        public boolean inCell;	// laying out the content of a rotated cell
        public int left;            // left edge of the text area
        public int right;    		// right edge of the text area
        public int x;    			// the position to the right of the last text
        public int top;				// the top of this line.
        public int bottom;			// the bottom of the last text
        public int pageBottom;
        public BreakLoc breakLoc;
        public int openLine;
        public int pageLine;
        public RowMarkers markers;

        /**
         * Starts a fresh page position at the true top margin of the current page, with open and
         * marked set; with columns it also takes a snapshot of itself as columnState.
         */
        public State(State old, ElementSection section) throws IOException {
            this.section = section;
            headerSection = section;
            markers = new RowMarkers();
            marked = true;
            open = true;
            breakLoc = new BreakLoc();
            if (old != null) {
                listPara = old.listPara;
                lastPara = old.lastPara;
                currentLine = old.currentLine;
                currentChar = old.currentChar;
            }

            resetPosition(false);
            bottom = pageTop = top = headerSection.getTrueTopMargin(model.getNumPages(), model.getNumPages() == 1);

            pageBottom = headerSection.getPaperHeight().getValue() - headerSection.getTrueBottomMargin(model.getNumPages(), model.getNumPages() == 1);
            column = 0;

            if (this.section.isColumns())
                columnHeights = new int[this.section.getNumColumns()];

            clearFlags();

            if (this.section.isColumns()) {
                columnState = new State(this);
            }
        }

        /**
         * Copies every field; breakLoc and columnState are copied anew, but columnHeights and
         * markers are shared with the old state.
         */
        public State(State old) {
            super(old);
            column = old.column;
            pageTop = old.pageTop;
            lastInline = old.lastInline;
            open = old.open;
            marked = old.marked;
            newLine = old.newLine;
            inCell = old.inCell;
            left = old.left;
            right = old.right;
            x = old.x;
            top = old.top;
            pageBottom = old.pageBottom;
            bottom = old.bottom;
            hasText = old.hasText;
            noContent = old.noContent;
            openLine = old.openLine;
            pageLine = old.pageLine;
            breakLoc = new BreakLoc(old.breakLoc);
            if (old.columnState != null)
                columnState = new State(old.columnState);

            columnHeights = old.columnHeights;
            markers = old.markers;
        }

        /**
         * bottom must stay strictly above the page bottom; content ending exactly on it has no
         * room.
         */
        public boolean hasRoom() {
            return bottom < pageBottom;
        }

        /**
         * The column heights array is shared, not copied.
         */
        private void copyPosition(State target) {
            left = target.left;
            right = target.right;
            x = target.x;
            top = target.top;
            bottom = target.bottom;
            pageBottom = target.pageBottom;
            columnHeights = target.columnHeights;
            column = target.column;
        }

        /**
         * Moves to the top of the next column.
         *
         * @param para para the column starts with, for its space before; may be null
         */
        public void startColumn(ElementPara para) {
            // Moves to the next column at the top of the page, plus the space-before of the
            // column's first para; x starts at the first indent while the para is still on its
            // first line, otherwise at its left indent.
            ++column;
            top = pageTop;
            if (para != null) {
                top += para.getProps().getSpaceBefore().getValue();
            }

            x = left = section.getColumnLeft(column);
            if (currentLine instanceof ElementPara)
                x += lastPara.getProps().getFirstIndent().getValue();
            else
                x += lastPara.getProps().getLeftIndent().getValue();
            right = left + section.getColumns()[column].getWidth();
        }

        /**
         * Reinitializes state for start of a new page.
         */
        public void resetPage()
                throws IOException {
            // A new page is open and marked again, with column 0 and the position at the top
            // margin.
            lastInline = noContent = hasText = false;
            marked = true;
            open = true;
            column = 0;
            resetPosition(true);

            bottom = pageTop = top = headerSection.getTrueTopMargin(model.getNumPages(), model.getNumPages() == 1);

            pageBottom = headerSection.getPaperHeight().getValue() - headerSection.getTrueBottomMargin(model.getNumPages(), model.getNumPages() == 1);
        }

        /**
         * Sets the page bottom for the content of the current cell.
         */
        public void setPageBottom(DocIterator iter) {
            // The page bottom is raised by the cell's bottom padding, when set, and by the row's
            // widest bottom border.
            pageBottom = headerSection.getPaperHeight().getValue() - headerSection.getTrueBottomMargin(model.getNumPages(), model.getNumPages() == 1);

            ElementCell cell = iter.getCell();
            if (cell.getProps().getPadBottom().isSet())
                pageBottom -= cell.getProps().getPadBottom().getValue();
            pageBottom -= iter.getRow().getMaxBottomBorderWidth();
        }

        /**
         * pageLine starts at 1, since the para's first line is the para itself.
         */
        public void clearFlags() {
            lastInline = noContent = hasText = false;
            openLine = 0;
            pageLine = 1;
        }

        /**
         * Tab state ends with the line; openLine counts only lines that still fit.
         */
        public void countLine(boolean inStartState) {
            clearFormatting();
            if (inStartState)
                ++openLine;
            ++pageLine;
        }

        public void countBlock(boolean inStartState) {
            if (inStartState)
                ++openLine;
        }


        /**
         * Resets the position to the left of the text box, the current column or the page.
         *
         * @param indent true to also add the indent of the last para
         */
        private void resetPosition(boolean indent)
                throws IOException {
            // A text box bounds the text by its insets; otherwise the current column, except in
            // headers and footers, or the page margins.
            if (textbox != null) {
                x = left = textbox.getXPos() + textbox.getInsetLeft().getValue();
                right = left + textbox.getDisplayWidth() - textbox.getInsetLeft().getValue() - textbox.getInsetRight().getValue();
                return;
            }
            if (section.isColumns() && headerIndex == -1) {
                x = left = section.getColumnLeft(column);
                right = left + section.getColumns()[column].getWidth();
            } else {
                x = left = section.getMarginLeft().getValue();
                right = section.getPaperWidth().getValue() - section.getMarginRight().getValue();
            }

            // With indent, x takes the left indent, or the first-line start worked out by calcRect
            // while the para is still on its first line.
            if (indent && lastPara != null) {
                if (lastPara != currentLine) {
                    x += lastPara.getProps().getLeftIndent().getValue();
                } else {
                    calcRect(null, lastPara);
                }
            }
        }

        /**
         * Sets left, right and x to the text area of a cell.
         *
         * @param tab     table of the cell
         * @param row     row of the cell
         * @param rowless index of the cell in the row, or -1 to go over all cells of the row
         * @param cell    the cell
         * @param height  height of the cell, used as the width of rotated text
         */
        public void setCellBounds(ElementTable tab, ElementRow row, int rowless, ElementCell cell, int height) {
            // The cell's left edge is the row's left plus twice the spacing plus the widths of the
            // earlier cells, with the spacing taken off again for the first cell.
            left = row.getRect(0).x;

            if (rowless == -1)
                rowless = row.getNumCells();

            int borderReserved = tab.getProps().getCellSpacing().getValue();
            left += 2 * borderReserved;
            for (int i = 0; i < rowless; i++) {
                ElementCell c = row.getCell(i);
                if (c == cell)
                    break;
                left += c.getProps().getWidthTwips();
                if (c.isFirstCell())
                    left -= borderReserved;
            }

            // Unrotated cells take their width less spacing, the used borders and the padding.
            if (!cell.getProps().getTextDirection().isRotated()) {
                right = left + cell.getProps().getWidthTwips() - 2 * borderReserved;
                if (cell.isLastCell())
                    right -= borderReserved;
                if (cell.getProps().getLeftBorder().isUsed())
                    left += cell.getProps().getLeftBorder().getWidth();
                if (cell.getProps().getRightBorder().isUsed())
                    right -= cell.getProps().getRightBorder().getWidth();
                left += cell.getProps().getPadLeft().getValue();
                right -= cell.getProps().getPadRight().getValue();
            } else {
                // rotated text runs along the height of the cell.
                right = (height == Integer.MAX_VALUE) ? Integer.MAX_VALUE : state.left + height;
                if (cell.getProps().getTopBorder().isUsed())
                    left += cell.getProps().getTopBorder().getWidth();
                if (cell.getProps().getBottomBorder().isUsed())
                    right -= cell.getProps().getBottomBorder().getWidth();
                left += cell.getProps().getPadTop().getValue();
                right -= cell.getProps().getPadBottom().getValue();
                pageBottom = Integer.MAX_VALUE;
            }
            x = left;
        }
    }

    /**
     * Formatting state copied as a whole by copyFrom: tab state, the sections, the paras, the
     * current line and character, the text box, the wrap blocks and the list counters.
     */
    private class StateFormat {
        public TabStop tabStop;
        public ElementTab tab;
        public int tabOffset;
        public char tabAlign;
        public ElementSection section;		// section we're in, for properties.
        public ElementSection headerSection; // section of the current page
        public ElementPara listPara;
        public ElementPara lastPara;
        public ElementLine currentLine;
        public ElementChar currentChar;
        public ElementTextbox textbox; // innermost textbox, or null if no textbox
        public ArrayList blocks;
        public HashMap listCounters;

        public StateFormat() {
            listCounters = new HashMap();
            blocks = new ArrayList();
            listCounters = new HashMap();
        }

        /**
         * The counters map is made first because copyFrom only adds entries to it.
         */
        public StateFormat(StateFormat state) {
            listCounters = new HashMap();
            copyFrom(state);
        }

        /**
         * The blocks list is shared with the source; the counters are copied array by array.
         */
        public void copyFrom(StateFormat state) {
            tabStop = state.tabStop;
            tab = state.tab;
            tabOffset = state.tabOffset;
            tabAlign = state.tabAlign;
            this.section = state.section;
            this.headerSection = state.headerSection;
            this.listPara = state.listPara;
            this.lastPara = state.lastPara;
            this.currentLine = state.currentLine;
            this.currentChar = state.currentChar;
            blocks = state.blocks;
            for (Map.Entry ent : (Set<Map.Entry>) state.listCounters.entrySet()) {
                int[] oldVal = (int[]) ent.getValue();
                int[] newVal = new int[oldVal.length];
                System.arraycopy(oldVal, 0, newVal, 0, oldVal.length);
                listCounters.put(ent.getKey(), newVal);
            }
        }

        public void clearFormatting() {
            tabStop = null;
            tab = null;
            tabOffset = 0;
            tabAlign = 'l';
        }
    }

    /**
     * Break state of a row's cells: added is set when a cell's break is at its start or unset;
     * cleared when a cell is unfinished; open stays true only while every marked cell has
     * finished; breaks holds each cell's break location in cell order.
     */
    private static class RowMarkers {
        private boolean added;
        private boolean cleared = false;
        private boolean open;
        private ArrayList breaks;

        public RowMarkers() {
            added = false;
            open = true;
            breaks = new ArrayList();
        }

        public void reset() {
            cleared = false;
            added = false;
            open = true;
            breaks.clear();
        }

        public boolean isAdded() {
            return added;
        }

        public boolean isCleared() {
            return cleared;
        }

        public boolean isOpen() {
            return open;
        }

        /**
         * Records the break state of a cell of the row.
         */
        public void mark(State state, boolean unfinished, boolean finished, boolean noContent) {
            // Every cell adds its break location, but cells without content do not change the
            // flags.
            breaks.add(new BreakLoc(state.breakLoc));
            if (!noContent) {
                if (state.breakLoc.getIndex() == 0 && state.breakLoc.getType() == 1 || state.breakLoc.getType() == 0) {
                    added = true;
                }
                if (unfinished) {
                    cleared = true;
                }
                if (!finished) {
                    open = false;
                }
            }
        }
    }

    /**
     * A break position: type 0 is unset, 1 an index in the list, 2 after a row of the table at
     * that index, and 3 within that row with one break location per cell in breakList.
     */
    private static class BreakLoc {
        private int type;
        private int index;
        private int row;
        private ArrayList breakList;

        public BreakLoc() {
            breakList = new ArrayList();
        }

        public BreakLoc(BreakLoc other) {
            type = other.type;
            index = other.index;
            row = other.row;
            breakList = new ArrayList(other.breakList);
        }

        public void setPos(int listIndex) {
            type = 1;
            index = listIndex;
        }

        public void setRowPos(int listIndex, int rowPos) {
            type = 2;
            index = listIndex;
            row = rowPos;
        }

        public void setFull(int listIndex, int rowPos, ArrayList newBreakList) {
            type = 3;
            index = listIndex;
            row = rowPos;
            breakList = newBreakList;
        }

        public int getType() {
            return type;
        }

        public int getIndex() {
            return index;
        }

        public int getRow2() {
            return row;
        }

        public ArrayList getBreakList() {
            return breakList;
        }
    }

    /**
     * Where the head cell of a vertical merge stopped: its break location, the bottom it reached,
     * and its row index.
     */
    private static class CellBreakLoc {
        private BreakLoc breakLoc;
        private int line;
        private int cellRow;

        public CellBreakLoc(BreakLoc breakLoc2, int line2, int ind) {
            breakLoc = breakLoc2;
            line = line2;
            cellRow = ind;
        }

        public BreakLoc getBreakLoc2() {
            return breakLoc;
        }

        public int getLine() {
            return line;
        }

        public int getCellRow() {
            return cellRow;
        }
    }

}
