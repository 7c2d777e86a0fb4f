package net.evsavo.xmlreport;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import net.evsavo.chart.chartml.ChartDataSheetWriter;
import net.evsavo.datasource.DataSourceIterator;
import net.evsavo.datasource.DataSourceNode;
import net.evsavo.document.DocBody;
import net.evsavo.document.DocHeader;
import net.evsavo.document.DocIterator;
import net.evsavo.document.Document;
import net.evsavo.document.IElementWithTag;
import net.evsavo.document.PointInt;
import net.evsavo.document.TableStyleProps;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementParaEnd;
import net.evsavo.document.element.ElementSection;
import net.evsavo.document.element.excel.ElementWorksheet;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.document.element.word.ElementTextbox;
import net.evsavo.env.Assertions;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.Logger;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.TemplateParseException;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.ForEachTag;
import net.evsavo.tags.TagException;
import net.evsavo.util.AssertException;
import net.evsavo.util.Pair;
import net.evsavo.util.TextUtils;
import net.evsavo.util.dataxml.DataElement;
import net.evsavo.util.macro.IMacroState;
import net.evsavo.xmlreport.errorhandling.ErrorHandler;
import net.evsavo.xmlreport.tagstate.DataSourceStack;
import net.evsavo.xmlreport.tagstate.TagStack;
import net.evsavo.xmlreport.tagstate.table.TableData;

public class ReportProcessor implements ReportEventSink {
    /** Log for this class. */
    private static final Logger log = Logger.getLogger(ReportProcessor.class);
    private static boolean debugEnabled = false;

    /** Chart context. */
    private ChartDataSheetWriter chartContext = new ChartDataSheetWriter();

    /** True if a row collapse is pending. */
    private boolean deleteRowPending;

    private boolean chartsDisabled = false;

    /** Index of the current slide created by slide breaks. */
    private int nestingDepth = 0;

    private ErrorHandler errorHandler = new ErrorHandler();

    /** Iterators of the open forEach tags. */
    private List<DataSourceIterator> iteratorStack = new ArrayList<DataSourceIterator>();

    /** Data source nodes of the open tags. */
    public DataSourceStack nodeStack;

    /** When above zero, explicit differences are recorded for each processed element. */
    public int depth = 0;

    /** The document being reported. */
    private Document document;
    /** The document header. */
    private DocHeader docHeader;

    /** The body currently being updated. */
    private DocBody body;

    /** Pending UDT updates. */
    UdtUpdate[] udtUpdates;

    /** the section currently being updated. */
    public ElementSection section;
    /** True once a slide break has been inserted. */
    private boolean slideBreakStarted = false;

    /** the worksheet currently being updated. May be null. */
    private ElementWorksheet worksheet;

    /**
     * the stack of recent data elements in the result.
     * May be null to suppress xml generation.
     */
    private LinkedList<DataElement> dataElementStack;

    /** Tracks the start paragraph and run of the open tags. */
    public TagStack linkTracker = new TagStack();

    /**
     * Macro state built from a tag's type and attributes.
     */
    public static class MacroState implements IMacroState {

        private EvsavoEventHandler eventHandler;
        private int xmlType;
        private Map attributes;

        /**
         * With a null tag, xmlType stays 0 and the attributes are an empty map. Otherwise the
         * tag's own attribute map is used.
         */
        public MacroState(BaseTag tag, EvsavoEventHandler eventHandler) {
            this.eventHandler = eventHandler;
            this.attributes = new HashMap();
            if (tag != null) {
                xmlType = tag.getXmlType();
                attributes = tag.getAttributes();
            }
        }

        @Override
        public EvsavoEventHandler getEventHandler() {
            return eventHandler;
        }

        @Override
        public int getXmlType() {
            return xmlType;
        }

        @Override
        public Map getAttributes() {
            return attributes;
        }
    }

    /**
     * Row and column position of the current table cell in the body.
     */
    private static class TableBounds {
        /** The row index in the current table, -1 if not in a table. */
        private int startIndex = -1;
        /** The column index in the current table, -1 if not in a table. */
        private int endIndex = -1;

        /**
         * Constructor for class.
         *
         * @param body the body being updated
         */
        public TableBounds(DocBody body) {
            ElementTable table = body.getTable();
            if (table != null) {
                int level = table.getLevel();
                startIndex = body.getRowIndex(level);
                endIndex = body.getColumnIndex(level);
            }
        }

        /**
         * Gets the row index.
         *
         * @return the row index, -1 if not in a table
         */
        public int getStartIndex() {
            return startIndex;
        }

        /**
         * Gets the column index.
         *
         * @return the column index, -1 if not in a table
         */
        public int getEndIndex() {
            return endIndex;
        }
    }

    /**
     * Holds a paragraph and a character run.
     */
    private static class ParaCharPair {
        /** The paragraph. */
        ElementPara paragraph = null;
        /** The character run. */
        ElementChar charElem = null;
    }

    /**
     * The link state.
     */
    public enum LinkState {
        LINK_NONE,
        LINK_GOOD,
        LINK_EMPTY;

        /**
         * Returns all the enumerated constants for LinkState. A copy of the array is returned each time this method is invoked.
         */
        public static LinkState[] copyValues() {
            return (LinkState[]) values().clone();
        }

        /**
         * Returns the LinkState with the specified name. The name must exactly match the one used to declare the enum constant.
         */
        public static LinkState fromName(String name) {
            return Enum.valueOf(LinkState.class, name);
        }
    }

    /**
     * The remove mode.
     */
    public enum RemoveMode {
        REMOVE_NADA,
        REMOVE_NO,
        REMOVE_YES;

        /**
         * Returns all the enumerated constants for RemoveMode. A <i>copy</i> of the array is returned each time this method is invoked.
         */
        public static RemoveMode[] copyValues() {
            return (RemoveMode[]) values().clone();
        }

        /**
         * Returns the RemoveMode with the specified name. The name must exactly match the one used to declare the enum constant.
         */
        public static RemoveMode fromName(String name) {
            return Enum.valueOf(RemoveMode.class, name);
        }
    }

    /**
     * Used to process the ForEachTag.
     * @param li the current position in the iterator.
     * @param tag the forEachTag to process.
     * @return the new position in the iterator
     * @throws TagException if a bad argument was passed
     * @throws DataSourceException if there is an error on the data source
     * @throws IOException if there is an error reading the template
     * @throws TemplateParseException if there is a parsing error
     * @throws OutputLimitationException if the output limits are exceeded
     * @throws TinyException if an error reading the expression node
     */
    private DocIterator processForEach(DocIterator li, ForEachTag tag) throws TagException, DataSourceException, IOException,
            TemplateParseException, OutputLimitationException, TinyException {

        ElementTable currentTable = body.getTable();
        TableStyleProps currentTableStyleOn = null;
        int indexCurrentTableStyle = -1;


        if (currentTable != null) {
            currentTable.setTrackStyles(true);

            // find the table style that covers the cell about to be filled
            for (int i = 0; (currentTable.getTableStyles().getStyle(i) != null); i++) {
                // getStyle is called with rising indexes until it returns null. A later matching
                // style overwrites an earlier one, so the last style that covers the cell wins.
                TableStyleProps tbs = currentTable.getTableStyles().getStyle(i);
                int row = body.getCurrentRow();
                int cell = body.getCurrentCell();

                PointInt startp = tbs.getStart();
                PointInt endp = tbs.getEnd();
                if (startp.getY() <= row && endp.getY() >= row) {//if the cell is in the row range of the table style
                    // The style's X range is compared with cell + 1. For example, current cell
                    // index 2 matches a style whose X runs from 3 to 5.
                    if (startp.getX() <= cell + 1 && tbs.getEnd().getX() >= cell + 1) {
                        currentTableStyleOn = tbs;
                        indexCurrentTableStyle = i;
                    }
                }
            }
        }

        // Both origins stay 0 when no style covers the cell. The row shift near the end of this
        // method only runs when a style was found.
        int originRow = 0;
        int originCell = 0;
        if (currentTableStyleOn != null) {
            originRow = currentTableStyleOn.getEnd().getY();
            originCell = currentTableStyleOn.getStart().getX();
        }

        // a forEach over whole table rows is processed separately
        if (!tag.isLegacy() && body.isInRow()) {
            TableData tableData = new TableData(li.getSource());
            if (containsForEachTag(tag, tableData.forEachTags)) {
                li = processForEachRows(tag, li, tableData);
                return li;
            }
        }

        DataSourceIterator itNode = null;

        DataElement elemDataXml = null;

        try {

            itNode = openIterator(tag, nodeStack.findForTag(tag, tag.getDatasource()), nodeStack);
        } catch (DataSourceException dse) {
            if (!errorHandler.ignore(tag, dse)) {
                log.error("processForEach", dse);
                throw (dse);
            }
            // When the error is ignored, itNode is still null and processIterator gets removed =
            // false, because block tags have not been removed yet.
            return processIterator(itNode, tag, li, false);
        }
        errorHandler.check(tag, itNode, nodeStack.findByName(tag.getDatasource()), nodeStack.toArray());

        elemDataXml = createDataElement((BaseTag) tag, (String) null);
        // Without an iterator, the count attribute is written as "0".
        if (elemDataXml != null)
            elemDataXml.setAttribute("count", (itNode != null ? Integer.toString(itNode.getCount()) : "0"));

        // Block tags are removed before the empty check, so an iterator with no nodes still has
        // them stripped, and processIterator is told so.
        boolean removed = removeBlockTags(li);

        if (itNode == null || !itNode.hasNext()) {
            return processIterator(itNode, tag, li, removed);
        }

        // These are read before pushForEach, so they are the start paragraph and run of the
        // enclosing tag. Each later pass rolls back to them, and the end-tag handling rebuilds a
        // row from them.
        ElementPara beginPara = linkTracker.top().getPara();
        ElementChar beginChar = linkTracker.top().getChar();

        // This snapshot is the rollback point for every pass after the first. It is disposed only
        // once all nodes are done.
        DocBody beginDoc = body.snapshot();
        // True when the forEach begins in an empty paragraph. After each rollback that paragraph
        // takes its properties from the snapshot again.
        boolean atParaStart = false;
        if (body.getCurrent() instanceof ElementPara)
            atParaStart = ((ElementPara) body.getCurrent()).isEmpty();

        String brk = tag.getAttribute("break");
        // An empty break attribute counts as no break.
        if (brk != null && brk.length() == 0)
            brk = null;
        String restart = (String) tag.getAttributes().get("restart");
        linkTracker.pushForEach(tag, false, restart != null && restart.equals("true"));
        int levelWhile = tag.getLevel();

        Element nextElem = li.peek();
        if (elemDataXml != null)
            dataElementStack.add(elemDataXml);
        int fei = 0;
        Integer slideBreak = null;
        // In a presentation, a break that starts with a digit, such as "3", becomes a slide break
        // every 3 nodes. brk is cleared so the page and sheet handling below never runs for it. A
        // value like "3x" fails to parse and stays a break type.
        if (!TextUtils.isNullOrEmpty(brk) && document.getProperties().isPresentation() && Character.isDigit(brk.charAt(0))) {
            try {
                slideBreak = Integer.valueOf(brk);
                brk = null;
            } catch (NumberFormatException nfe) {
                // not a number: keep it as a break type
            }
        }
        boolean doSlideBreak = false;
        int rowIndTableSB = 0;   // rows in header for slide break purposes
        Deque<Pair<IteratorState, ElementTable>> deferredVertMergeInfo = new ArrayDeque<Pair<IteratorState, ElementTable>>();

        // loop for each node
        while (itNode.hasNext()) {
            DataSourceNode node = (DataSourceNode) itNode.next();
            nodeStack.push(node, tag.getDatasource());

            if (slideBreak != null) {
                // On the first node the frame or table index is set, and the rows above the
                // current row are recorded as header rows to repeat on every new slide.
                if (fei == 0) {
                    if (body.getFrameAt(1) instanceof ElementTextbox) {
                        // we are in a text box
                        ElementTextbox tbOn = (ElementTextbox) body.getFrameAt(1);
                        tbOn.setIndex(0);
                    } else if (body.isTableAt(1)) {
                        // we are in a table
                        body.getTableAt(1).setIndex(nestingDepth);
                        rowIndTableSB = body.getRowIndex(1);
                    }
                }

                // fei counts nodes on the current slide. With slideBreak 3, nodes 1 to 3 give fei
                // 1 to 3. Node 4 pushes fei to 4, which starts a new slide and resets fei to 1.
                fei++;
                if (fei > slideBreak) {
                    slideBreakStarted = true;
                    fei = 1;
                    doSlideBreak = true;

                    section.setSlideCount(++nestingDepth);
                }

                if (doSlideBreak) {
                    if (body.getFrameAt(1) instanceof ElementTextbox) {
                        // we are in a text box
                        ElementTextbox tbOn = (ElementTextbox) body.getFrameAt(1);
                        // The body is popped to the top level so the new text box is added beside
                        // the old one, not inside it.
                        while (body.getLevelCount() > 1)
                            body.pop();

                        ElementTextbox newTb = tbOn.copyWithBody(1, 0);
                        newTb.setIndex(nestingDepth);
                        body.add(newTb);

                        ElementPara paraOn = (ElementPara) tbOn.getChildren().get(0);
                        ElementPara newPara = paraOn.copy(1, 0);
                        body.add(newPara);

                        ElementChar charOn = (ElementChar) paraOn.getChildren().get(0);
                        ElementChar newChar = charOn.copy(1, 0);
                        body.add(newChar);
                    } else if (body.getTableAt(1) instanceof ElementTable) {
                        // we are in a table
                        ElementTable tableOn = body.getTableAt(1);
                        ElementRow rowOn = body.getRowAt(1);
                        ElementCell cellOn = body.getCellAt(1);
                        ElementPara paraOn = (ElementPara) body.getCurrent();

                        // The row is collapsed and collapsed rows are removed at the top level,
                        // before the table is copied.
                        while (body.getLevelCount() > 1)
                            body.pop();

                        if (deleteRowPending) {
                            collapseRow(rowOn);
                            deleteRowPending = false;
                        }
                        removeCollapsedRows(tableOn);

                        // no rows: drop the table and take back the slide
                        if (tableOn.getRowCount() == 0) {
                            body.removeLast();
                            section.setSlideCount(--nestingDepth);
                        }

                        ElementTable newTable = tableOn.copy(1, 0);
                        newTable.setIndex(nestingDepth);
                        body.add((Element) newTable);
                        // Rows 0 to rowIndTableSB - 1 are copied into the new table with all their
                        // cells and duplicated contents. This makes the header repeat on each
                        // slide.
                        for (int rsb = 0; rsb < rowIndTableSB; rsb++) {
                            ElementRow hdrRowOn = tableOn.getRow(rsb);
                            ElementRow newHdrRow = hdrRowOn.copy(1, 0);
                            body.add(newHdrRow);
                            for (int ci = 0; ci < hdrRowOn.getCellCount(); ci++) {
                                ElementCell hdrCellOn = hdrRowOn.getCell(ci);

                                ElementCell newHdrCell = createCell(li, hdrCellOn, false);
                                body.add(newHdrCell);
                                DocIterator hdrCellBody = new DocIterator(hdrCellOn.getContents());
                                while (hdrCellBody.hasNext()) {
                                    Element e1 = hdrCellBody.nextElement();
                                    body.add(e1.duplicate(1, 0));
                                }
                            }
                        }

                        ElementRow newRow = rowOn.copy(1, 0);
                        body.add(newRow);

                        ElementCell newCell = createCell(li, cellOn, false);
                        body.add(newCell);

                        ElementPara newPara = paraOn.copy(1, 0);
                        body.add(newPara);
                    } else {
                        Assertions.breakpoint();
                        log.warn("Invalid state in slide-breaking ForEachTag.");
                    }
                    doSlideBreak = false;
                }

            } else if (brk != null) {
                // if we are in a nested table and want a break, complain.
                if (li.getTableDepth() > 1) {
                    Assertions.breakpoint();
                    throw new TagException(18, "Can not place break= in a forEach tag in a nested table", tag);
                }

                // If does not have any text at all (other than tags) in the body before it, ignore it.
                boolean insBreak = true;
                // Outside a table, or in the first cell of a table, the top-level body is scanned
                // backward to the last section. A paragraph or any element other than a table
                // allows the break. Tables are skipped. Reaching the section or the start of the
                // body leaves insBreak false, so no break is inserted ahead of all content.
                if (!docHeader.isSpreadsheet() && (!body.isInTable() || (body.isInTable() && body.getCurrentRow() == 0 && body.getCurrentCell() == 0))) {
                    insBreak = false;
                    for (ListIterator liChk = body.getElements(0).listIterator(body.getElements(0).size()); liChk.hasPrevious(); ) {
                        Element elem = (Element) liChk.previous();
                        if (elem instanceof ElementSection)
                            break;
                        if (elem instanceof ElementPara || elem instanceof ElementTable) {
                            if (elem instanceof ElementPara) {
                                insBreak = true;
                                break;
                            }
                            continue;
                        }
                        insBreak = true;
                        break;
                    }
                }
                if (insBreak) {
                    // if we are in a table, move up one level.
                    boolean adjustTable = li.getLevelCount() > 1;
                    // In a spreadsheet, only a sheet break leaves the table level.
                    if (adjustTable && docHeader.isSpreadsheet() && !brk.equals("sheet"))
                        adjustTable = false;
                    if (adjustTable) {
                        adjustTableLevel(body, li.getTableDepth() > 0 ? 0 : 1);
                    }
                    if (docHeader.isSpreadsheet()) {
                        if (brk.equals("sheet")) {
                            String name = tag.getAttribute("name");
                            // An empty or missing name gives "Sheet1". Any other name is formatted
                            // against this tag's datasource first.
                            if (TextUtils.isNullOrEmpty(name))
                                name = "Sheet1";
                            else
                                name = formatOutput(name, tag.getDatasource(), false);

                            // The first worksheet hangs off the section. Later ones are chained to
                            // the one before.
                            if (worksheet != null) {
                                // create a new worksheet attached to this prior one
                                worksheet = new ElementWorksheet(worksheet, true);
                                worksheet.setName(name);
                            } else {
                                // create first worksheet
                                worksheet = new ElementWorksheet(section, name);
                            }
                            li = processElement(li, worksheet, true);
                        } else if (!itNode.isFirst()) {
                            ElementTable table = body.getTable();
                            if (table.getRowCount() > 1) {
                                ElementRow row = table.getRow(table.getRowCount() - 2);
                                row.setBreak(1);
                            }
                        }
                    } else if (docHeader.isWordProcessing()) {
                        ElementSection sect;
                        // Only page, even and odd are accepted here. Any other value throws
                        // TagException 10.
                        switch (brk) {
                            case "page":
                                sect = new ElementSection(section, true);
                                sect.setBreakType(1);
                                break;
                            case "even":
                                sect = new ElementSection(section, true);
                                sect.setBreakType(2);
                                break;
                            case "odd":
                                sect = new ElementSection(section, true);
                                sect.setBreakType(3);
                                break;
                            default:
                                Assertions.breakpoint();
                                throw new TagException(10, "Unknown value break='" + brk + "'", tag);
                        }
                        // inherit no depends
                        for (int ind = 0; ind < 8; ind++)
                            sect.getDependency(ind).setInherited(false);
                        // The current element is popped before the section is added, so the
                        // section goes in at the level the table sits at.
                        if (adjustTable && body.getCurrent() != null)
                            body.pop();
                        body.add(sect);
                        section = sect;
                        // The new section needs its own paragraph and run, copied from the start
                        // of the enclosing tag.
                        if (adjustTable) {
                            // if we are in a table, re-create a run
                            li = processElement(li, linkTracker.top().getPara().copy(0x03, 0), true);
                            li = processElement(li, linkTracker.top().getChar().copy(0x03, 0), true);
                        }
                    }
                    // drop the leading paragraph when the break is at the start of the body
                    if (body.getElementAt(0) instanceof ElementPara && nextElem instanceof ElementParaEnd)
                        body.removeElementAt(0);
                    if (adjustTable)
                        restoreBody(body, beginDoc, li);
                } else if (brk.equals("sheet")) {   // if no body to break, but still have name use it
                    if (worksheet != null) {
                        String name = tag.getAttribute("name");
                        if (name != null)
                            name = formatOutput(name, tag.getDatasource(), false);
                        if (name != null && name.length() > 0)
                            worksheet.setName(name);
                    }
                }
            }

            // This is taken before the body is processed, so its start is where this node's output
            // begins.
            ElementWorksheet.CellRange cellRange = createCellRange(worksheet, body);

            // process the body of the forEach for this node
            DocIterator liSub = li.subIterator();
            while (liSub != null && liSub.hasNext()) {
                Element newElem = liSub.nextElement();
                // Each element returns the iterator to continue with. A nested tag may return a
                // different one.
                liSub = newElem.accept(this, liSub, levelWhile);
                if (newElem instanceof ForEachTag) {
                    // A non-legacy nested forEach that returns an iterator over the same source
                    // has consumed the rest of this forEach. The node and tag are popped and the
                    // method returns at once. This skips the remaining nodes, the deferred merges
                    // and closeIterator.
                    if (!((ForEachTag) newElem).isLegacy() && (li.getSource() != null && li.getSource() == liSub.getSource())) {
                        nodeStack.removeLast();
                        node.close();
                        linkTracker.popTag();

                        return liSub;
                    }
                    // A nested forEach may have moved this tag's node to another iterator, so it
                    // is pointed back to the last entry of iteratorStack.
                    DataSourceNode dsn = nodeStack.findForTag(tag, tag.getDatasource());
                    dsn.setIterator(iteratorStack.get(iteratorStack.size() - 1));
                }
                // defer vertical merges until all nodes are done
                if (newElem.getType() == 17 && body.getLastElement() instanceof ElementTable) {
                    Object o = liSub.getPendingState();
                    Assertions.check(!(o instanceof IteratorState));
                    IteratorState vmi = (IteratorState) o;
                    ElementTable table = (ElementTable) body.getLastElement();
                    // Only one pending state is kept per table. A new one is pushed only when the
                    // table differs from the one at the head of the deque.
                    if (deferredVertMergeInfo.size() == 0 || deferredVertMergeInfo.peek().second != table)
                        deferredVertMergeInfo.push(new Pair<IteratorState, ElementTable>(vmi, table));
                }

                if (depth > 0)
                    applyExplicitDiff(newElem, body, getHeader().getDefaults(), getHeader().getDefaults());
            }

            // more nodes: roll back to the start for the next pass
            if (itNode.hasNext()) {
                removed = removeElement(li, nextElem);

                // Restore the start to the last run before the forEach.
                restoreStart(beginDoc, li, beginPara, beginChar, removed);
                // From the second pass on, the current tag is marked as repeated.
                linkTracker.currentTag().setRepeated(true);

                if (atParaStart && body.getCurrent() instanceof ElementPara) {
                    if (((ElementPara) body.getCurrent()).isEmpty()) {
                        if (beginDoc.getCurrent() instanceof ElementPara)
                            ((ElementPara) body.getCurrent()).copyFrom((ElementPara) beginDoc.getCurrent(), 47);
                        else
                            AssertException._assert(false);
                    }
                }
            }

            // The node pushed at the start of this pass is removed and closed on every normal
            // pass, including the last.
            nodeStack.removeLast();
            node.close();

            // record the cell range covered by this node
            if (cellRange != null) {
                ElementTable table = body.getTable();
                boolean pop = false;
                // A null table means the loop is inside a cell. The last element is pushed only
                // for the range computation and is popped again below.
                if (table == null) {   // loop within a table cell
                    body.push(body.getLastElement());
                    table = body.getTable();
                    pop = true;
                }
                int level = table.getLevel();
                int row = body.getRowIndex(level);
                int effectiveRow = body.getRowCount(level) - 1;
                int col = body.getColumnIndex(level);
                boolean addCellRange = false;
                // A range is added only when the position has moved from the range start, that is,
                // when this node produced cells.
                if (cellRange.getStart().getX() != col || cellRange.getStart().getY() != effectiveRow)
                    addCellRange = true;
                // The end is the cell before the current position. At column 0 it wraps to the
                // last cell of the row before. For example, a row count of 5 and column 0 give row
                // 3, last cell.
                if (col > 0)
                    col--;
                else if (row > 0) {
                    effectiveRow--;
                    col = body.getTable().getRow(effectiveRow).getCellCount() - 1;
                }
                if (currentTableStyleOn != null) {
                    //use the ending table style from the previous iteration as the new starting point
                    PointInt pt;
                    // A style that ends to the right of its origin column grows sideways.
                    // Otherwise it grows downward to the last generated row.
                    if (originCell < col) { //horizontal table style
                        pt = new PointInt(col + 1, currentTableStyleOn.getEnd().getY());
                    } else {//vertical table style
                        pt = new PointInt(currentTableStyleOn.getEnd().getX(), effectiveRow);
                    }
                    currentTableStyleOn = currentTableStyleOn.withRange(null, pt);
                    Assertions.breakpoint();
                    currentTable.getTableStyles().setStyle(indexCurrentTableStyle, currentTableStyleOn);
                }
                if (addCellRange) {
                    cellRange.setEnd(effectiveRow, col);
                    worksheet.addCellRange(cellRange);
                }
                if(pop)
                    body.pop();
            }
        }

        // Make any vertical merges final
        while (deferredVertMergeInfo.size() > 0) {
            Pair<IteratorState, ElementTable> vmip = deferredVertMergeInfo.pop();
            vmip.first.applyTo(vmip.second);
        }


        // The bottom entry of the data element stack is never removed.
        if (elemDataXml != null)
            if (dataElementStack != null)
                if (dataElementStack.size() > 1)
                    dataElementStack.removeLast();

        if (body.getTopTable() != null) {
            for (int i = 0; (body.getTopTable().getTableStyles().getStyle(i) != null); i++) {
                TableStyleProps s = body.getTopTable().getTableStyles().getStyle(i);
                PointInt startp = s.getStart();
                PointInt endp = s.getEnd();
                // Styles at or below the original style end are moved down by the rows the loop
                // added. For example, originRow 4 and a new end row 9 shift them by 5.
                if (startp.getY() >= originRow && currentTableStyleOn != null) {
                    // shift the table styles below the forEach by the rows it added
                    s = s.withRange(new PointInt(startp.getX(), startp.getY() + currentTableStyleOn.getEnd().getY() - originRow),
                            new PointInt(endp.getX(), endp.getY() + currentTableStyleOn.getEnd().getY() - originRow));
                    body.getTopTable().getTableStyles().setStyle(i, s);
                }
            }
        }


        linkTracker.popTag();
        beginDoc.dispose();

        // move on to the end tag of this forEach
        while (li.hasNext()) {
            Element tst = li.nextElement();
            applyElementStart(tst, li);
            BaseTag xmlTag = tst instanceof BaseTag ? (BaseTag) tst : null;
            if (tst instanceof IElementWithTag)
                xmlTag = ((IElementWithTag) tst).getTag();
            if ((xmlTag != null) && (xmlTag.getXmlType() == 2) && (xmlTag.getLevel() == levelWhile)) {
                // The template iterator is still inside a row while the body has left the table.
                // The last row is rebuilt with its cells and the starting paragraph and run, so
                // the end tag lands in a row.
                if (li.getLevelCount() > body.getLevelCount() && body.getLastElement() instanceof ElementTable) {
                    // we added a row, but now are not in a table for this row. Add that into the body.
                    ElementTable t = (ElementTable) body.getLastElement();
                    body.push(t);
                    body.setPosition(t.getRowCount() - 1, li.getPosition());
                    ElementRow r = t.getLastRow();
                    body.add(r.copy(1, 0));
                    // add this row, with all cells
                    for (int i = 0; i < r.getCellCount(); i++) {
                        ElementCell c = r.getCell(i).copy(1, 0);
                        body.add(c);
                    }
                    body.add(beginPara.copy(1, 0));
                    body.add(beginChar.copy(1, 0));

                    Assertions.check(li.getLevelCount() != body.getLevelCount());
                }

                removeBlockTags(li);
                closeIterator(itNode);
                // if rows were removed and we are above the iterator's level, re-create the paragraph and run
                if (removed && li.getLevelCount() > body.getLevelCount() && li.getContainer() != null) {
                    if (body.getCurrent() == null) {
                        if (beginPara != null && beginChar != null) {
                            body.add(beginPara.copy(1, 0));
                            body.add(beginChar.copy(1, 0));
                        }
                    }
                }
                return li;
            }
        }

        // Reaching this point means no end tag was found. The iterator is closed before the
        // assertion fires.
        closeIterator(itNode);

        // the end tag of the forEach must have been found
        AssertException._assert(false);
        return li;
    }

}
