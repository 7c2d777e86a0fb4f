package net.evsavo.xmlreport;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import net.evsavo.datasource.DataSourceIterator;
import net.evsavo.datasource.DataSourceNode;
import net.evsavo.document.DocBody;
import net.evsavo.document.DocHeader;
import net.evsavo.document.DocIterator;
import net.evsavo.document.Document;
import net.evsavo.document.IElementWithTag;
import net.evsavo.document.PointInt;
import net.evsavo.document.TableStyleProps;
import net.evsavo.document.Theme;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementParaEnd;
import net.evsavo.document.element.ElementPsuedoEnd;
import net.evsavo.document.element.ElementSection;
import net.evsavo.document.element.excel.ElementWorksheet;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.document.element.word.ElementTextbox;
import net.evsavo.engine.ExpandContext;
import net.evsavo.env.Assertions;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.InvalidImportException;
import net.evsavo.env.Logger;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.TemplateParseException;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.ForEachTag;
import net.evsavo.tags.TagException;
import net.evsavo.util.AccessProviders.BaseAccessProvider;
import net.evsavo.util.AssertException;
import net.evsavo.util.ImportErrorLog;
import net.evsavo.util.StringUtils;
import net.evsavo.util.xml.XmlElement;
import net.evsavo.xmlreport.errorhandling.ErrorHandler;
import net.evsavo.xmlreport.xsnv.DataSourceRegistry;
import net.evsavo.xmlreport.xsnv.ElementBuildState;
import net.evsavo.xmlreport.xsnv.ListTrackingState;
import net.evsavo.xmlreport.xsnv.cells.TableGrid;

/**
 * Expands template tags against the data sources into the document being built. Holds per-report
 * state (body, current section, worksheet, slide counter), so one instance serves one report at a
 * time.
 */
public class TagProcessor implements ExpandContext {
    private static final Logger log = Logger.getLogger(TagProcessor.class);

    private List<BaseAccessProvider> accessProviders = null;

    private net.evsavo.chart.chartml.ChartBuilder chartBuilder =
            new net.evsavo.chart.chartml.ChartBuilder();

    /**
     * slide counter used when slide breaks are inserted.
     */
    private int depth = 0;
    /**
     * When set, the row in progress is marked for removal at the next table slide break, and the
     * flag is then cleared.
     */
    private boolean atEndOfForEach;

    /**
     * decides which data source errors are ignored and checks the iterators.
     */
    private ErrorHandler errorHandler = new ErrorHandler();

    /**
     * our data sources.
     */
    public DataSourceRegistry dataSources;

    /**
     * Any value above zero makes each element written inside a for-each loop get its differences
     * from the template element marked as explicit.
     */
    public int count = 0;

    /**
     * the ProcessReport doing the overall work.
     */
    private ProcessReport report;

    /**
     * the document we are filling in.
     */
    private Document document;

    /**
     * our current header part of document.
     */
    private DocHeader docHeader;

    /**
     * our current body part of document.
     */
    private DocBody body;

    /**
     * our current section part of document.
     */
    public ElementSection currentSection;

    private ElementWorksheet worksheet;

    /**
     * stack of xml data records processed so far.
     */
    private LinkedList<XmlElement> dataXmlStack;

    /**
     * keeps track of the tag, paragraph and character state while generating.
     */
    public ElementBuildState xsnvState = new ElementBuildState();


    /**
     * Row and cell position in the innermost current table; both stay -1 when there is no current
     * table.
     */
    private static class TableBounds {
        /*
        * Indicates the row index in the active table.
        */
        private int startIndex = -1;

        /*
        * Indicates the cell index in the active table.
        */
        private int endIndex = -1;

        public TableBounds(DocBody body) {
            ElementTable table = body.getCurrentTable();
            if (table != null) {
                int level = table.getNestingLevel();
                startIndex = body.getRowIndex(level);
                endIndex = body.getCellIndex(level);
            }
        }

        public int getStartIndex() {
            return startIndex;
        }

        public int getEndIndex() {
            return endIndex;
        }
    }

    public enum LinkState {
        LINK_NONE,
        LINK_GOOD,
        LINK_EMPTY;

        /**
         * Callers get their own array, so changing it cannot affect the enum.
         */
        public static LinkState[] copyValues() {
            return values().clone();
        }

        /**
         * Enum.valueOf throws IllegalArgumentException for an unknown name and
         * NullPointerException for null.
         */
        public static LinkState fromName(String name) {
            return Enum.valueOf(LinkState.class, name);
        }
    }

    public enum RemoveMode {
        REMOVE_NADA,
        REMOVE_NO,
        REMOVE_YES;

        public static RemoveMode[] copyValues()
        {
            return values().clone();
        }

        /**
         * Enum.valueOf throws IllegalArgumentException for an unknown name and
         * NullPointerException for null.
         */
        public static RemoveMode fromName(String name)
        {
            return Enum.valueOf(TagProcessor.RemoveMode.class, name);
        }
    }


    /**
     * Process all of the document elements that are in a for-each loop structure. Cycles through all
     * of the records in the specified DataSource and generates a block of elements in the document.
     *
     * @param li Iterator pointing at the starting for-each element.
     * @param tag the for-each element that starts this loop block.
     * @return the iterator positioned at the end of this repeated block.
     */
    private DocIterator processForEach(DocIterator li, ForEachTag tag)
            throws TagException, DataSourceException, IOException, TemplateParseException,
            OutputLimitationException, TinyException, InvalidImportException {

        // See if we're inside a table style
        ElementTable currentTable = body.getCurrentTable();
        TableStyleProps currentTableStyleOn = null;
        int indexCurrentTableStyle = -1;
        if (currentTable != null) {
            currentTable.addForEachTag(tag);

            // The scan stops at the first null entry. If several styles cover the current cell,
            // the last one wins. Style X coordinates are compared with cell + 1, so a style X of 1
            // matches cell index 0.
            for (int i = 0; currentTable.getStyles().get(i) != null; i++) {
                TableStyleProps tbs = currentTable.getStyles().get(i);
                int row = body.getCurrentRow();
                int cell = body.getCurrentCell();
                PointInt startp = tbs.getStart();
                PointInt endp = tbs.getEnd();
                if (startp.getY() <= row && endp.getY() >= row) {
                    if (startp.getX() <= (cell + 1) && tbs.getEnd().getX() >= (cell + 1)) {
                        currentTableStyleOn = tbs;
                        indexCurrentTableStyle = i;
                    }
                }
            }
        }
        // The growth of the matched style is measured from originRow. If the style ended at row 3
        // and ends at row 7 after the loop, styles starting at row 3 or later are shifted down by
        // 4 at the end.
        int originRow = 0;
        int originCell = 0;
        if (currentTableStyleOn != null) {
            originRow = currentTableStyleOn.getEnd().getY();
            originCell = currentTableStyleOn.getStart().getX();
        }

        // A non-legacy loop whose start and end both lie in this table is expanded row-wise by
        // processForEachTable, and nothing below runs.
        if (!tag.isLegacy() && body.isTableStarted()) {
            closeTagsBetweenForEach(li);
            ElementTable table = li.getTable();
            if (table != null) {
                TableGrid tableData = new TableGrid(table, tag);
                if (containsTagPair(tag, tableData.forEachPairs)) {
                    li = processForEachTable(tag, li, tableData, !docHeader.isSpreadsheet());
                    return li;
                }
            }
        }

        // get the data source iterator that we will be cycling through.
        DataSourceIterator itNode = null;
        // An ignored data source error is treated as an empty loop. itNode is still null and
        // nothing has been removed yet.
        try {
            itNode = openIterator(tag, dataSources.getProvider(tag.getDataSourceName()), dataSources);
        } catch (DataSourceException dse) {
            if (!errorHandler.ignore(tag, dse)) {
                log.error("processForEach", dse);
                throw(dse);
            }
            return finishEmptyForEach(itNode, tag, li, false);
        }

        errorHandler.check(tag, itNode, dataSources.getProvider(tag.getDatasource()), dataSources.getProviders());

        // The count attribute is "0" when no iterator could be opened.
        XmlElement elemDataXml = createDataElement((BaseTag) tag, null);
        if (elemDataXml != null)
            elemDataXml.setAttribute("count", itNode != null ? Integer.toString(itNode.getCount()) : "0");

        // remove the forEach tag.
        boolean removed = body.syncTo(li);

        // Returns before pushTag, so there is no tag to pop on this path.
        if (itNode == null || !itNode.hasNext())
            return finishEmptyForEach(itNode, tag, li, removed);

        ElementPara beginPara = xsnvState.getCurrent().getPara();
        ElementChar beginChar = xsnvState.getCurrent().getChar();

        // The body state at the loop start. Each later record is rebuilt from it, and it is
        // released once all records are done.
        DocBody beginDoc = body.copyState();

        boolean atParaStart = ((body.getCurrentElement() instanceof ElementPara) && ((ElementPara) body.getCurrentElement()).isAtStart());

        String brk = tag.getAttribute("break");
        // An empty break attribute means no break.
        if ((brk != null) && (brk.length() == 0))
            brk = null;
        String restart = (String)tag.getAttributes().get("restart");
        // Restart only when the attribute is exactly "true".
        xsnvState.pushTag(tag,false, restart != null && restart.equals("true"));

        int levelWhile = tag.getLevel();

        // remember next thing in this doc iterator
        Element nextElem = li.peek();

        if (elemDataXml != null)
            dataXmlStack.add(elemDataXml);

        // a numeric break in a presentation is a slide break after that many items
        int elementsOnSlide = 0;
        Integer slideBreak = null;
        // Only in presentations, and only when the value starts with a digit. If it does not
        // parse, such as "3x", it stays a break type.
        if (!StringUtils.isNullOrEmpty(brk) && document.getFormat().isPresentation() && Character.isDigit(brk.charAt(0))) {
            try {
                slideBreak = Integer.valueOf(brk);
                brk = null;
            }
            catch (NumberFormatException ignored) {
            } // not a number, keep it as a break type
        }
        boolean doSlideBreak = false;
        int rowIndTableSB = 0;

        // the deferred vertical merges, applied once all the rows are written.
        Deque<ImportErrorLog<CellMergeTracker, ElementTable>> deferredVertMergeInfo = new ArrayDeque<ImportErrorLog<CellMergeTracker, ElementTable>>();

        // until we run out of nodes
        while (itNode.hasNext()) {

            // get the next node
            DataSourceNode node = (DataSourceNode) itNode.next();
            dataSources.push(node, tag.getDatasource());

            // if doing slide breaks, count the number of elements on the slide and insert a section if needed
            if (slideBreak != null) {
                // first element - set the markup on the textbox or table we are in
                if (elementsOnSlide == 0) {
                    // Depth 1 is the top-level container of the slide. For a table, the rows above
                    // the loop's row are copied as header rows on every new slide.
                    if (body.getElementAt(1) instanceof ElementTextbox) {
                        ElementTextbox tbOn = (ElementTextbox) body.getElementAt(1);
                        tbOn.setSlideMarkup(0);

                    }
                    else if (body.hasTableAt(1)) {
                        body.getTableAt(1).setSlideMarkup(depth);
                        rowIndTableSB = body.getRowIndex(1);

                    }
                }
                elementsOnSlide++;

                // see if we should do a slide break
                if (elementsOnSlide > slideBreak) {
                    // reset element count and do slide (section) break
                    elementsOnSlide = 1;
                    doSlideBreak = true;
                    currentSection.setSlideMarkup(++depth);
                }

                if (doSlideBreak) {
                    if (body.getElementAt(1) instanceof ElementTextbox) {
                        ElementTextbox tbOn = (ElementTextbox) body.getElementAt(1);

                        // insert break (new section) just before us
                        while (body.getDepth() > 1)
                            body.pop();
                        currentSection = new ElementSection(currentSection, true);
                        currentSection.setBreakType(1);
                        body.add(currentSection);

                        // now copy the textbox, its first paragraph and character into the new section
                        ElementTextbox newTb = tbOn.copy(1, 0);
                        newTb.setSlideMarkup(depth);
                        body.add(newTb);

                        // Casts the first child to a paragraph and its first child to a character.
                        // The copy takes only those, not the rest of the textbox.
                        ElementPara paraOn = (ElementPara) tbOn.getChildren().get(0);
                        ElementPara newPara = paraOn.copy(1, 0);
                        body.add(newPara);

                        ElementChar charOn = (ElementChar) paraOn.getChildren().get(0);
                        ElementChar newChar = charOn.copy(1, 0);
                        body.add(newChar);

                    }
                    else if (body.getTableAt(1) instanceof ElementTable) {
                        // have a table
                        ElementTable tableOn = body.getTableAt(1);
                        ElementRow rowOn = body.getRowAt(1);
                        ElementCell cellOn = body.getCellAt(1);
                        ElementPara paraOn = (ElementPara) body.getCurrentElement();

                        // insert break (new section) just before table
                        while (body.getDepth() > 1)
                            body.pop();
                        currentSection = new ElementSection(currentSection, true);
                        currentSection.setBreakType(1);
                        body.add(currentSection);

                        if (atEndOfForEach) {
                            markRowForRemoval(rowOn);
                            atEndOfForEach = false;
                        }

                        removeMarkedRows(tableOn);

                        // table is now empty - remove the section we just added and undo the count
                        if (tableOn.getRowCount() == 0) {
                            body.removeLast();
                            currentSection.setSlideMarkup(--depth);
                        }

                        // now copy the table into the new section
                        ElementTable newTable = tableOn.copy(1, 0);
                        newTable.setSlideMarkup(depth);
                        body.add((Element) newTable);

                        // copy the header rows of the table
                        for (int rsb = 0; rsb < rowIndTableSB; rsb++) {
                            ElementRow hdrRowOn = tableOn.getRow(rsb);
                            ElementRow newHdrRow = hdrRowOn.copy(1, 0);
                            body.add(newHdrRow);

                            for (int ci = 0; ci < hdrRowOn.getCellCount(); ci++) {
                                ElementCell hdrCellOn = hdrRowOn.getCell(ci);
                                ElementCell newHdrCell = cloneCell(li, hdrCellOn, false);
                                body.add(newHdrCell);

                                // and the contents of the cell
                                DocIterator hdrCellBody = new DocIterator(hdrCellOn.getElements());
                                while (hdrCellBody.hasNext()) {
                                    Element hdrElem = hdrCellBody.nextElement();
                                    body.add(hdrElem.duplicate(1, 0));
                                }
                            }
                        }

                        ElementRow newRow = rowOn.copy(1, 0);
                        body.add(newRow);

                        ElementCell newCell = cloneCell(li, cellOn, false);
                        body.add(newCell);

                        ElementPara newPara = paraOn.copy(1, 0);
                        body.add(newPara);
                    }
                    else {
                        //internal error
                        Assertions.trap();
                        log.warn("Invalid state in slide-breaking ForEachTag.");
                    }
                    doSlideBreak = false;
                }
            }

            // if need to insert a section for each forEach
            if (brk != null) {

                // break only works on top level table
                if (li.getTableDepth() > 1) {
                    Assertions.trap();
                    throw new TagException(18, "Can not place break= in a forEach tag in a nested table", tag);
                }

                // no break if we are at the top of a section. Scan backwards: an earlier paragraph or
                // other content means we need the break, reaching a section or the start means we do not.
                boolean insBreak = true;
                // In spreadsheets a break is always inserted. Otherwise the top-level elements are
                // scanned backwards: tables are skipped, a section or the start means no break,
                // and anything else forces one.
                if (!docHeader.isSpreadsheet() && (!body.isInTable() || (body.isInTable() && body.getCurrentRow() == 0 && body.getCurrentCell() == 0))) {
                    insBreak = false;
                    ListIterator<Element> liChk = body.getElements(0).listIterator(body.getElements(0).size());
                    while (liChk.hasPrevious()) {
                        Element elem = liChk.previous();

                        if (elem instanceof ElementSection)
                            break;
                        else if (!(elem instanceof ElementPara) && !(elem instanceof ElementTable)) {
                            insBreak = true;
                            break;
                        }
                        else if (elem instanceof ElementPara) {
                            insBreak = true;
                            break;
                        }
                    }
                }

                if (insBreak) {
                    // if current iterator is outside top level table we don't save/restore it
                    boolean adjustTable = li.getDepth() > 1;
                    if (adjustTable && docHeader.isSpreadsheet() && !brk.equals("sheet"))
                        adjustTable = false;

                    // end this section
                    if (adjustTable) {
                        // Inside a table the stack is trimmed to depth 0, otherwise to depth 1.
                        trimTablesToDepth(body, li.getTableDepth() > 0 ? 0 : 1);
                    }

                    if (docHeader.isSpreadsheet()) {
                        // for xlsx it just adds a worksheet (name is arg): sheet
                        if (brk.equals("sheet")) {
                            String name = tag.getAttribute("name");
                            if (StringUtils.isNullOrEmpty(name))
                                name = "Sheet1";
                            else
                                name = evaluateText(name, tag.getDatasource(), false);
                            if (worksheet != null) {
                                // Unless blank sheets are kept, a trailing worksheet section is
                                // dropped before the next one is created.
                                if (!report.getKeepBlankSheets() && (document.getLastSection() instanceof ElementWorksheet))
                                    document.removeLastSection(); // made a blank one
                                worksheet = new ElementWorksheet(worksheet, true);
                                worksheet.setName(name);
                            }
                            else
                                worksheet = new ElementWorksheet(currentSection, name);

                            li = insertElement(li, worksheet, true);
                        }
                        else {
                            // The first record gets no page break. Later ones set it on the
                            // second-to-last row, so at least two rows are needed.
                            if (!itNode.isFirst()) {
                                // on the second or later cycles, put a page break on the row before the current last row
                                ElementTable table = body.getCurrentTable();
                                if (table.getRowCount() > 1) {
                                    ElementRow row = table.getRow(table.getRowCount() - 2);
                                    row.setPageBreak(1);        // page break
                                }
                            }
                        }
                    }
                    else if (docHeader.isWordProcessing()) {
                        ElementSection sect;

                        // Break types are page = 1, even = 2, odd = 3. Any other value throws
                        // TagException 10.
                        switch (brk) {
                            case "page":
                                sect = new ElementSection(currentSection, true);
                                sect.setBreakType(1);
                                break;
                            case "even":
                                sect = new ElementSection(currentSection, true);
                                sect.setBreakType(2);
                                break;
                            case "odd":
                                sect = new ElementSection(currentSection, true);
                                sect.setBreakType(3);
                                break;
                            default:
                                Assertions.trap();
                                throw new TagException(10, "Unknown value break='" + brk + "'", tag);
                        }
                        // the headers and footers of the new section are its own
                        for (int ind = 0; ind < 8; ind++)
                            sect.getHeaderFooter(ind).setInherited(false);

                        // if we are in a table we have to end it
                        if (adjustTable && body.getCurrentElement() != null)
                            body.pop();

                        body.add(sect);
                        currentSection = sect;

                        // restart the paragraph and character after the break
                        if (adjustTable) {
                              // The paragraph and character open at the loop start are reopened
                              // after the break so the record's content has a container.
                              li = insertElement(li, xsnvState.getCurrent().getPara().copy(3, 0), true);
                              li = insertElement(li, xsnvState.getCurrent().getChar().copy(3, 0), true);
                        }
                    }

                    // This here removes empty paragraphs we sometimes get when section breaks are added to a doc
                    if (body.getLastElement(0) instanceof ElementPara && nextElem instanceof ElementParaEnd) {
                        body.removeLastElement(0);
                    }

                    // sync up the stack as well, but only if still in a table
                    if (adjustTable)
                        rebuildRowsToDepth(body, beginDoc, li);
                }
                else if (brk.equals("sheet") && worksheet != null) {
                    // no new worksheet, but the current one still takes the name
                    String name = tag.getAttribute("name");
                    if (name != null)
                        name = evaluateText(name, tag.getDatasource(), false);
                    if (name != null && name.length() > 0)
                        worksheet.setName(name);
                }
            }

            // Taken before the record is written. A position that differs afterwards shows the
            // record filled cells.
            ElementWorksheet.CellRange cellRange = createCellRange(worksheet, body);

            // now we do the loop on the remaining data
            DocIterator liSub = li.createSubIterator();

            // process the list of elements.
            while (liSub != null && liSub.hasNext()) {
                // retrieve the next element in the template document
                Element newElem = liSub.nextElement();

                // and process it normally.
                liSub = newElem.accept(this, liSub, levelWhile);

                // a non-legacy for-each tag that ended in the same table ends this loop
                if (!docHeader.isSpreadsheet() &&
                        newElem instanceof ForEachTag && !((ForEachTag) newElem).isLegacy() &&
                        li.getTable() != null && li.getTable() == liSub.getTable()) {
                    dataSources.pop();
                    node.close();
                    xsnvState.popTag();
                    return liSub;
                }

                // remember the vertical merge info of the table to set it at the end
                if (newElem.getType() == 17 &&
                        body.getLastAdded() instanceof ElementTable) {
                    Object mergeInfo = liSub.getState();
                    Assertions.trapIf(!(mergeInfo instanceof CellMergeTracker));

                    CellMergeTracker vmi = (CellMergeTracker) mergeInfo;
                    ElementTable table = (ElementTable) body.getLastAdded();
                    if (deferredVertMergeInfo.size() == 0 || deferredVertMergeInfo.peek().second != table)
                        deferredVertMergeInfo.push(new ImportErrorLog<CellMergeTracker, ElementTable>(vmi, table));
                }


                // Empty character elements are skipped.
                if (count > 0 &&
                        (!(newElem instanceof ElementChar) ||
                                !((ElementChar) newElem).isEmpty())) {
                    mergeElementDiff(newElem, body, getHeader().getTheme(), getHeader().getTheme());
                }

            }

            // prepare for next iteration things
            if (itNode.hasNext()) {
                removed = body.syncTo(li);
                finishSkipSection(beginDoc, li, beginPara, beginChar, removed);

                xsnvState.peekTag().setRepeated(true);
                // When the loop began at the start of a paragraph, the new paragraph takes the
                // attributes of the starting one.
                if (atParaStart && (body.getCurrentElement() instanceof ElementPara) && ((ElementPara) body.getCurrentElement()).isAtStart()) {
                    if (beginDoc.getCurrentElement() instanceof ElementPara)
                        ((ElementPara) body.getCurrentElement()).copyAttributes((ElementPara) beginDoc.getCurrentElement(), 47);
                    else
                        AssertException._assert(false);
                }
            }
            // close and restore the old data source
            dataSources.pop();
            node.close();

            // Without a current table, the last added element is pushed for the measurement and
            // popped again afterwards.
            if (cellRange != null) {
                ElementTable table = body.getCurrentTable();
                boolean pop = false;
                if (table == null) {
                    body.push(body.getLastAdded());
                    table = body.getCurrentTable();
                    pop = true;
                }
                int level = table.getNestingLevel();
                int row = body.getRowIndex(level);
                int effectiveRow = body.getRowCount(level) - 1;
                int col = body.getCellIndex(level);

                boolean addCellRange = false;
                if ((cellRange.getStart().getX() != col) || (cellRange.getStart().getY() != effectiveRow)) {
                    // we moved the cell
                    addCellRange = true;
                }
                // Steps back to the last written cell. From row 5, column 0 it moves to row 4 and
                // that row's last cell.
                if (col > 0) {
                    col--;
                }
                else if (row > 0) {
                    effectiveRow--;
                    col = body.getCurrentTable().getRow(effectiveRow).getCellCount() - 1;
                }

                if (currentTableStyleOn != null) {
                    PointInt pt;
                    // A loop that spread past originCell widens the style to column col + 1,
                    // keeping its end row. Otherwise the style grows down to effectiveRow.
                    if (originCell < col) {
                        pt = new PointInt(col + 1, currentTableStyleOn.getEnd().getY());
                    }
                    else {
                        pt = new PointInt(currentTableStyleOn.getEnd().getX(), effectiveRow);
                    }
                    currentTableStyleOn = currentTableStyleOn.withRange(null, pt);
                    Assertions.trap();
                    currentTable.getStyles().set(indexCurrentTableStyle, currentTableStyleOn);
                }
                if (addCellRange) {
                    cellRange.setEnd(effectiveRow, col);
                    worksheet.addCellRange(cellRange);
                }

                if (pop) {
                    body.pop();
                }
            }
        }

        // set the deferred vertical merges
        while (deferredVertMergeInfo.size() > 0) {
            ImportErrorLog<CellMergeTracker, ElementTable> vmip = deferredVertMergeInfo.pop();
            vmip.first.apply(vmip.second);
        }

        // remove the data record from the stack.
        if (elemDataXml != null && dataXmlStack != null && dataXmlStack.size() > 1)
            dataXmlStack.removeLast();

        // Styles starting at or below originRow move down by the amount the matched style grew.
        if (body.getOuterTable() != null) {
            for (int i = 0; body.getOuterTable().getStyles().get(i) != null; i++) {
                TableStyleProps styleProps = body.getOuterTable().getStyles().get(i);
                PointInt startp = styleProps.getStart();
                PointInt endp = styleProps.getEnd();
                if (startp.getY() >= originRow) {
                    if (currentTableStyleOn != null) {
                        styleProps = styleProps.withRange(new PointInt(startp.getX(), startp.getY() + currentTableStyleOn.getEnd().getY() - originRow), new PointInt(endp.getX(), endp.getY() + currentTableStyleOn.getEnd().getY() - originRow));
                        body.getOuterTable().getStyles().set(i, styleProps);
                    }
                }
            }
        }
        xsnvState.popTag();
        beginDoc.release();

        // now scan to the end for-each and return that position, also processing items along the way.
        while (li.hasNext()) {
            // retrieve the next element from the doc
            Element tst = li.nextElement();

            // process it performing the appropriate action for that element
            handleElementType(tst, li);

            // get the BaseTag if the element is one, or has one attached.
            BaseTag xmlTag = (tst instanceof BaseTag) ? (BaseTag) tst : null;
            if (tst instanceof IElementWithTag)
                xmlTag = ((IElementWithTag) tst).e();

            // if the element is the end tag of this loop, return.
            if ((xmlTag != null) &&
                    (xmlTag.getXmlType() == 2) &&
                    (xmlTag.getLevel() == levelWhile)) {
                // we are deeper than the body and it ended in a table - redo the last row of that table
                if (li.getDepth() > body.getDepth() && (body.getLastAdded() instanceof ElementTable)) {
                    ElementTable lastTable = (ElementTable) body.getLastAdded();
                    body.push(lastTable);

                    body.restoreRow(lastTable.getRowCount() - 1, li.getPosition());

                    ElementRow lastRow = lastTable.getLastRow();
                    body.add(lastRow.copy(1, 0));

                    // now a cell for the top level
                    for (int i = 0; i < lastRow.getCellCount(); i++) {
                        ElementCell cell = lastRow.getCell(i).copy(1, 0);
                        body.add(cell);
                    }

                    // duplicate the starting para and char and add them to the stream.
                    body.add(beginPara.copy(1, 0));
                    body.add(beginChar.copy(1, 0));

                    Assertions.trapIf(li.getDepth() != body.getDepth());
                }

                body.syncTo(li);

                // close the data source and return the iterator.
                closeIterator(itNode);

                // put the starting paragraph back if the tag was removed and nothing is open
                if (removed && li.getDepth() > body.getDepth() && li.getParent() != null && body.getCurrentElement() == null &&
                        beginPara != null && beginChar != null) {
                    body.add(beginPara.copy(1, 0));
                    body.add(beginChar.copy(1, 0));
                }

                return li;
            }
        }

        // Reached only when no matching end tag is found.
        closeIterator(itNode);
        AssertException._assert(false);

        // should not be possible to get here.
        return li;
    }

    /**
     * Acts only when a legacy for-each is among the open tags. It then pops tags from the top
     * until it reaches a for-each tag, a tag outside the iterator's table, or an empty stack.
     */
    private void closeTagsBetweenForEach(DocIterator li) {
        // If a legacy forEach tag is among the open tags, close the open tags above it that are in the
        // current table, stopping at the first forEach tag.
        ArrayList<ListTrackingState> tsList = xsnvState.getCurrent().getTagStates();

        boolean betweenForEach = false;
        for (ListTrackingState ts : tsList) {
            BaseTag tag = ts.getTag();
            if (tag.getXmlType() == 6) {
                ForEachTag feTag = (ForEachTag) tag;
                if (feTag.isLegacy()) {
                    betweenForEach = true;
                    break;
                }
            }
        }

        if (betweenForEach) {
            while (true) { 
                ListTrackingState ts = xsnvState.peekTag();
                if (ts == null) {
                    // no more tags to close out.
                    break;
                }

                BaseTag tag = ts.getTag();
                if (tag.getXmlType() == 6) {
                    break;
                }

                ElementTable table = (ElementTable) tag.getParentOfType(15);
                if (table == null || table != li.getTable()) {
                    break;
                }

                // close the tag
                xsnvState.popTag();
            }
        }
    }

    /**
     * The range starts at the last row of the current table and the current cell. Returns null
     * without a worksheet. With one, a current table must exist.
     */
    private ElementWorksheet.CellRange createCellRange(ElementWorksheet wks, DocBody dest) {
        if (wks != null) {
            int level = dest.getCurrentTable().getNestingLevel();
            int rowIndex = dest.getRowCount(level)-1;
            int cellIndex = dest.getCellIndex(level);

            ElementWorksheet.CellRange cellRange = new ElementWorksheet.CellRange(rowIndex, cellIndex);
            return cellRange;
        }

        return null;
    }

    /**
     * Compares the element just written to the destination with the existing element and marks
     * the properties where they differ as explicit on the written element.
     *
     * @param existingElem the element now existing.
     * @param destBody    our destination doc.
     * @param masterTheme the theme of the master.
     * @param childTheme  the theme of the child.
     */
    public static void mergeElementDiff(Element existingElem, DocBody destBody, Theme masterTheme, Theme childTheme) {
        // Pseudo-end elements are never merged.
        if (existingElem instanceof ElementPsuedoEnd)
            return;

        // the element just added.
        Element insertedElement = destBody.getLastAdded();

        // Differences are marked only when the last added element is of the same class as the
        // template element.
        if (insertedElement == null ||
                existingElem.getClass() != insertedElement.getClass())
            return;

        insertedElement.setDiffAsExplicit(existingElem);
        // Themes are compared by reference.
        if (masterTheme != childTheme)
            insertedElement.setThemeDiffAsExplicit(childTheme, masterTheme);
    }

    /**
     * Closes the iterator if there is one and skips to the matching end tag. It closes a table
     * left open by the skip and asks for a paragraph when nothing is open before an element of
     * type 35.
     */
    private DocIterator finishEmptyForEach(DataSourceIterator itNode, BaseTag tag, DocIterator it, boolean removed) throws DataSourceException, TagException, OutputLimitationException, IOException, TemplateParseException, InvalidImportException {
        // close the iterator if we have one
        if (itNode != null)
            closeIterator(itNode);

        // Taken before the skip, since the skip can change the current table.
        ElementTable table = body.getCurrentTable();
        findMatchingEndTag(tag, it, removed);

        // the table is not ended on the stack, so end it here
        if (!body.isTableStarted() && table != null)
            if (table.unclosed) {
                table.endTable();
            }

        if (body.getCurrentElement() == null && it.peek().getType() == 35)
            body.setNeedsParagraph(true);

        return it;
    }

}
