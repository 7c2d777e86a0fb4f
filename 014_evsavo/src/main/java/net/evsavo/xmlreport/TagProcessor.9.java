package net.evsavo.xmlreport;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import net.evsavo.document.DocBody;
import net.evsavo.document.DocHeader;
import net.evsavo.document.DocIterator;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementParaEnd;
import net.evsavo.document.element.ElementSection;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.document.element.table.ElementTableEnd;
import net.evsavo.engine.ExpandContext;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.InvalidImportException;
import net.evsavo.env.Logger;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.TemplateParseException;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.CaseTag;
import net.evsavo.tags.ElseTag;
import net.evsavo.tags.EndForEachTag;
import net.evsavo.tags.EndIfTag;
import net.evsavo.tags.EndSwitchTag;
import net.evsavo.tags.ForEachTag;
import net.evsavo.tags.IfTag;
import net.evsavo.tags.OutTag;
import net.evsavo.tags.TagException;
import net.evsavo.xmlreport.pagebreak.PageBreakSplitter;
import net.evsavo.xmlreport.xsnv.DataSourceRegistry;
import net.evsavo.xmlreport.xsnv.ElementBuildState;
import net.evsavo.xmlreport.xsnv.ListTrackingState;
import net.evsavo.xmlreport.xsnv.cells.CellData;
import net.evsavo.xmlreport.xsnv.cells.CellRangeIterator;
import net.evsavo.xmlreport.xsnv.cells.CellWriteState;
import net.evsavo.xmlreport.xsnv.cells.TableGrid;

public class TagProcessor implements ExpandContext {
    private static final Logger log = Logger.getLogger(TagProcessor.class);
    private boolean atEndOfForEach;
    private static class TableBounds {
        /**
         * Both bounds stay -1 when the body has no current table.
         */
        private int startIndex = -1;
        private int endIndex = -1;
        public TableBounds(DocBody body) {
            ElementTable table = body.getCurrentTable();
            if (table != null) {
                int level = table.getLevel();
                startIndex = body.getStartIndex(level);
                endIndex = body.getEndIndex(level);
            }
        }
        public int getStartIndex() {
            return startIndex;
        }
        public int getEndIndex() {
            return endIndex;
        }
    }

    private boolean ifSkipping = false; // setting to true will skip all elements untill next EndIfTag
    private boolean caseSkipping = false; // setting to true will skip all elements untill next EndSwitch
    public DataSourceRegistry dataSources;
	public int count = 0;
    private Locale locale;

    private DocHeader docHeader;
    private DocBody body;

    UdtUpdate[] udtUpdates;

    public ElementSection currentSection;

	DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS"); // used to convert dates to strings
    public List<ImportInfo> importInfos;
	public ElementBuildState xsnvState = new ElementBuildState();

    private static class ParaCharPair {
        ElementPara para = null;
        ElementChar ch = null;
    }

    public enum LinkState {
        LINK_NONE,
        LINK_GOOD,
        LINK_EMPTY;

        /**
         * Returns a copy of the constants, so changing the array leaves the enum untouched.
         */
        public static LinkState[] copyValues() { return (net.evsavo.xmlreport.TagProcessor.LinkState[])values().clone(); }

        /**
         * Enum.valueOf throws IllegalArgumentException for an unknown name.
         */
        public static LinkState fromName(String name) { return Enum.valueOf(net.evsavo.xmlreport.TagProcessor.LinkState.class, name); }

    }

    public enum RemoveMode {
        REMOVE_NADA,
        REMOVE_NO,
        REMOVE_YES;

        public static RemoveMode[] copyValues() { return (net.evsavo.xmlreport.TagProcessor.RemoveMode[])values().clone(); }

        public static RemoveMode fromName(String name) { return Enum.valueOf(net.evsavo.xmlreport.TagProcessor.RemoveMode.class, name); }
    }

    // ########################### tag processing ########################

    private String evaluateText(String select, String datasource, boolean isSelect) throws DataSourceException  {
        // An empty expression returns "" without querying any data source.
        if (select.length() == 0)
            return "";
        Map<String, String> map = new HashMap<String, String>();
        // isSelect decides whether the expression goes in as a select or as a literal value
        // attribute.
        if (isSelect)
            map.put("select", select);
        else
            map.put("value", select);
        // The datasource attribute is set only when a name is given.
        if (datasource.length() > 0)
            map.put("datasource", datasource);
        try {
            OutTag tag = new OutTag(map, true, false);
            MacroState wms = acquireMacroState();
            Object value = dataSources.getProvider(datasource).getOut(tag, dataSources.getVariables(), locale, wms);
            releaseMacroState(wms);
            String val;
            // Dates are rendered to millisecond precision with no time zone before tag formatting
            // is applied.
            if (value instanceof Date)
                 val = dateFormat.format((Date)value);
            else
                 val = value.toString();
            if (val != null)
                val = tag.formatText(val, null, locale, false, false).getText();
            return val;
        }
        catch (TagException te) {
            log.error("psuedoOut", te);
            // Tag errors reach callers as a DataSourceException with code 0.
            throw new DataSourceException(te.getMessage(), te, 0);
        }
    }

    private DocIterator processForEachTable(ForEachTag startTag, DocIterator li, TableGrid tableData, boolean wholeTable) throws TagException,
                                                        DataSourceException, IOException, TemplateParseException, OutputLimitationException, InvalidImportException {
        ElementTable destTable;

        CellRangeIterator tableIter;
        CellWriteState continueData;
        if (wholeTable) {
            destTable = body.getCurrentTable();
            // The whole-table case clears every destination row and walks the full grid. Otherwise
            // only the final row is dropped, and rows are written from the forEach scope row
            // onward.
            destTable.removeRows(0, destTable.getRowCount());
            tableIter = new CellRangeIterator(tableData.cells);
            // A destRow of -1 tells processTableRow this is the first cell, so it resets the write
            // position to row 0, column 0.
            continueData = new CellWriteState(tableIter, null, -1, -1);
        }
        else {
            destTable = body.getCurrentTable();
            destTable.removeRows(destTable.getRowCount() - 1, 1);
            tableIter = new CellRangeIterator(tableData.cells, tableData.scopeStartRow, 0, tableData.cells.length-1, tableData.cells[tableData.cells.length-1].length-1);
            // Writing resumes at the row count left after removing the last row, so new rows are
            // appended after the rows above the scope.
            continueData = new CellWriteState(tableIter, null, destTable.getRowCount(), -1);
        }

        int row = tableIter.currentRow;
        while (tableIter.hasNext()) {
            continueData = processTableRow(li, continueData, tableData, startTag.getLevel());
            tableIter = continueData.rangeIterator;
            // Marked rows of the enclosing table are removed only when the source iterator has
            // moved to a new row and a nested forEach has just ended.
            if (row > -1 && row != tableIter.currentRow) {
                if (atEndOfForEach) {
                    removeMarkedRows((body.getCurrentTable()).getParentTable());
                    atEndOfForEach = false;
                }
            }
            row = tableIter.currentRow;
        }

        removeMarkedRows(destTable);
        if (!docHeader.isSpreadsheet() && destTable.getRowCount() > 0)
            padShortRows(destTable);
        if (docHeader.isPresentation())
            breakIntoSlides(startTag, destTable);

        if (body.getCurrentElement() instanceof ElementPara)
            body.push(new ElementParaEnd((ElementPara)body.getCurrentElement()));

        if (body.isInTable())
            body.add(new ElementTableEnd(destTable));
        assert (body.getLastTable() == destTable);
        // A table that expanded to nothing is dropped from the body.
        if (net.evsavo.xmlreport.xsnv.TableUtil.isEmpty(destTable))
            body.removeLast();

        // The source iterator is moved past the template table and any deeper nesting, so it stays
        // one level below the destination depth.
        while (!li.isAtTableEnd())
            li.advance();
        int dstTableDepth = body.getTableDepth();
        while (li.getTableDepth() > dstTableDepth + 1)
            li.exitTable();
        return li.afterTable();
    }

    private void padShortRows(ElementTable table) {
        boolean inCellPara = false;
        // Padding adds cells, so an open, char-less cell paragraph is closed first. The last
        // cell's last paragraph is pushed back at the end.
        if (body.isInTable() && body.getCurrentChar() == null && body.getCurrentElement() instanceof ElementPara) {
            inCellPara = true;
            body.endPara();
        }
        // Row 0 sets the target width. Every later row gets cells appended until it matches that
        // width.
        int colsPerRow0 = table.getRow(0).getColumnCount();
        for (int i = 1; i < table.getRowCount(); i++) {
            int colsPerRow;
            // colsPerRow is read before addCellFrom runs, so lastColIdx below is the last column
            // before this pass. For example, with 4 columns in row 0 and 2 in row i, the loop runs
            // twice and lastColIdx is 1, then 2.
            while ((colsPerRow = table.getRow(i).getColumnCount()) < colsPerRow0) { // we must reget each time as addCellFrom() will change it
                body.addCellFrom(i, -1); // cell is added to end of row
                xsnvState.getCurrent().refresh();  // FORCE update of xsnvBuildState

                int lastColIdx = colsPerRow - 1; // index of last cell

                // Next line is tricky - we could get bad results here if it is merged.
                int numHorzMerge = table.getRow(i - 1).getCellAtColumn(lastColIdx).getHorizontalMerge();

                int currentIdx = table.getRow(i).getCellCount() - 1;
                ElementCell srcCell = table.getRow(i).getCell(currentIdx);
                ElementCell cell = new ElementCell(srcCell, false, true);
                if (srcCell.isMergeChild()) {
                    ElementCell mergeParent = srcCell.getMergeParent();
                    ElementRow parentRow = mergeParent.getRow();
                    // A merge child's new parent is the cell one column right of currentIdx in the
                    // original parent's row.
                    ElementCell newParent = parentRow.getCell(currentIdx + 1);
                    cell.setMergeParent(newParent);
                }

                cell.setHorizontalMerge(numHorzMerge);

                // now we add an empty paragraph and character with same properites (as the first paragraph and character corresponding to the source
                ElementPara para = null;
                if (srcCell.getContents().size() > 0 && srcCell.getContents().first() instanceof ElementPara)
                    para = ((ElementPara)srcCell.getContents().first()).copy(1, 0);
                // If the source cell has no leading paragraph, the paragraph comes from the
                // current build state. The char below falls back the same way.
                if (para == null)
                    para = xsnvState.getCurrent().getPara().copy(1, 0);

                ElementChar ch = null;
                if (para.getChildren().size() > 0 && para.getChildren().first() instanceof ElementChar)
                    ch = ((ElementChar)para.getChildren().first()).copy(1, 0);
                if (ch == null)
                    ch = xsnvState.getCurrent().getChar().copy(1, 0);

                para.getChildren().append(ch);
                cell.getContents().append(para);

                // copy the last cell of the row which is too short.
                body.add(cell);
            }
        }
        if (inCellPara) {
            ElementRow lastRow = table.getRow(table.getRowCount() - 1);
            ElementPara lastPara = (ElementPara)lastRow.getLastCell().getContents().last();
            body.push(lastPara);
        }
    }

    private void breakIntoSlides(ForEachTag startTag, ElementTable destTable) {
        Integer slideBreakEveryRow = getSlideBreakRows(startTag); // Start new slide every X rows
        // Slides are split only when a usable break attribute exists and a level-1 table is
        // present.
        if (slideBreakEveryRow == null || !body.hasTable(1))
            return;

        int slideBreakCount = 0;
        body.getTable(1).setSlideBreak(0); // ensure first table starts on new slide

        // Mark header rows so they repeat on subsequent tables.

        int headerRowCount = destTable.getRowCount() - body.getStartIndex(1);
        for (int i = 0; i < headerRowCount; i++)
            destTable.getRow(i).getRowProperties().setRepeatHeader(true);

        // start the table splitting
        destTable.startSplit();
        // The threshold includes headers. For example, break=10 with 2 header rows splits after
        // row 12.
        slideBreakEveryRow = slideBreakEveryRow + headerRowCount;

        // Each pass splits off the rows beyond the threshold into a new table on the next slide.
        // The loop continues on that new table until it fits.
        while (destTable.getRowCount() > slideBreakEveryRow) {
            slideBreakCount++;
            currentSection.setSlideBreakCount(slideBreakCount);
            body.endPara(); // end current para
            ElementTable newTable = PageBreakSplitter.splitTableAtRow(destTable, slideBreakEveryRow);
            PageBreakSplitter.repeatHeaderRows(newTable);
            newTable.setSlideBreak(slideBreakCount);
            body.add(new ElementPara());
            body.add(new ElementChar());
            body.endPara(); // end current para
            body.add((Element) newTable);
            destTable = newTable;
        }
    }

    /**
     * Returns null when the break attribute is missing, empty or not an integer.
     */
    public Integer getSlideBreakRows(ForEachTag tag) {
        String breakProp = tag.getAttribute("break");
        Integer slideBreak = null;
        if (breakProp != null && breakProp.length() != 0)
        {
            try {
                slideBreak = new Integer(breakProp);
            } catch (NumberFormatException ex) {
                return null;
            }
        }
        return slideBreak;
    }

    private CellWriteState processTableRow(DocIterator li, CellWriteState continueData, TableGrid tableData,
            int level) throws TagException, DataSourceException, IOException, TemplateParseException, OutputLimitationException,
                                                                                            TinyException, InvalidImportException {
        CellRangeIterator tableIter = continueData.rangeIterator;
        int oldRow = -1;
        // oldRow stays -1 until the iterator has returned a cell, which marks the very first call.
        if (!(tableIter.currentRow == -1)) oldRow = tableIter.currentCell().row;
        CellData currentCellData = tableIter.nextCell();
        int row = currentCellData.row;
        int column = currentCellData.column;

		ElementTable srcTable = li.getTable();
		ElementTable destTable = body.getCurrentTable();
        if (continueData.destRow == -1) {
            continueData.destColumn = 0;
            continueData.destRow = 0;
        }
        else if (!ifSkipping && !caseSkipping && !(oldRow == -1)) {
            if (oldRow != row) {
                continueData.destRow ++;
                continueData.destColumn = 0;
            }
            else
                continueData.destColumn ++;
        }

        // copy from the pre-processed 'table'
        if (!(tableData.isRowDeleted(row)) && !ifSkipping && !caseSkipping) {
            // Destination rows are created lazily, once the write row reaches the current row
            // count.
            if (continueData.destRow >= destTable.getRowCount())
                addRowFrom(srcTable, row);
            if (!tableData.isCellIgnored(row, column))
                copyCell(tableData.cells, row, column, continueData.destRow, continueData.destColumn, false, true, false, false);
        }

        DocIterator cellDocIter = new DocIterator(tableData.cells[row][column].body);
        while (cellDocIter.hasNext()) {
            Element elem = cellDocIter.current();

            if (elem instanceof ForEachTag && !ifSkipping && !caseSkipping) {
                // A nested forEach takes over the rest of this cell, so the cell loop stops here.
                continueData = processNestedForEach(li, tableIter, cellDocIter, tableData);
                if (cellDocIter.hasNext())
                    cellDocIter.advance(); // note that we will still process whatever that EndForEach element is
                break;
            }
            else if (elem instanceof IfTag  && (docHeader.isSpreadsheet() || ((IfTag)elem).getLevel() <= level)) {
                boolean process = false;
                MacroState wms = acquireMacroState();
                boolean result = dataSources.getProvider(((IfTag)elem).getDatasource()).isIf((IfTag)elem, dataSources.getVariables(), wms);
                // A false condition skips everything up to the matching EndIf or Else and marks
                // the row for deletion.
                if (!result) {
                    ifSkipping = true;
                    IfTag tag = (IfTag)elem;
                    markDeleteRow(tag);
                    xsnvState.trackIf(tag, true);
                    cellDocIter.advance(); // move past if elem
                }
                else {
                    // The if is handled inline only when an EndIf appears in this cell before any
                    // forEach. Otherwise it is tracked as open across cells, unless it is already
                    // tracked.
                    DocIterator check = new DocIterator(tableData.cells[row][column].body);
                    while (check.hasNext()) {
                        Element e1 = check.current();
                        if ((e1 instanceof ForEachTag)) {
                            break;
                        }
                        else if (e1 instanceof EndIfTag) {
                            process = true;
                            break;
                        }
                        else
                            check.advance();
                    }
                    cellDocIter.advance(); // move past if elem
                    if (process) {
                        if (!tableData.isRowDeleted(row))
                            cellDocIter = elem.accept(this, cellDocIter,0); // process the if
                    }
                    else {
                        ArrayList<ListTrackingState> tsList = xsnvState.getCurrent().getTagStates();
                        boolean stillInScope = false;
                        for (ListTrackingState ts : tsList) {
                            BaseTag tag = ts.getTag();
                            if (tag.equals(elem)) {
                                stillInScope = true;
                                break;
                            }
                        }
                        if (!stillInScope)
                            xsnvState.trackIf((IfTag)elem, false);
                    }
                }
            }
            else if (elem instanceof CaseTag) {
                caseSkipping = true;
                cellDocIter.advance(); // move past case elem
            }
            else if ((elem instanceof EndIfTag || elem instanceof ElseTag) && ifSkipping && (docHeader.isSpreadsheet() || ((BaseTag)elem).getLevel() == level)) {
                if (ifSkipping) {
                    BaseTag tag = xsnvState.getLastState().getTag();
                    markDeleteRow(tag);
                }
                ifSkipping = false;
                if (elem instanceof EndIfTag)
                    cellDocIter = elem.accept(this, cellDocIter, 0); // process border code
                cellDocIter.advance(); // move past if elem
            }
            else if ((elem instanceof EndSwitchTag) && caseSkipping) {
                caseSkipping = false;
            }
            else {
                // The iterator is advanced before accept, and accept returns the iterator to
                // continue from.
                cellDocIter.advance(); // move past expand text, etc

                if (!caseSkipping && !ifSkipping && !tableData.isRowOrCellIgnored(row, column))
                    cellDocIter = elem.accept(this, cellDocIter,0); // process all other elements
            }
        }
        currentCellData.processed = true;
        return continueData;
    }

    /**
     * Expands the nested forEach, then processes whatever follows its end within the same cell. A
     * further forEach there recurses.
     */
    private CellWriteState processNestedForEach(DocIterator li, CellRangeIterator tableIter, DocIterator startOfForEachIter,
            TableGrid tableData) throws TagException, DataSourceException, IOException, TemplateParseException, OutputLimitationException, TinyException, InvalidImportException {
        CellWriteState continueData = expandTableForEach(li, tableIter, startOfForEachIter, tableData, false);
        tableIter = continueData.rangeIterator;
        DocIterator endOfForEachIter = continueData.cellDocIterator;

        // First, finish this nested iteration
        DocIterator remainderOfCellIter = endOfForEachIter.copy();
        while (remainderOfCellIter.hasNext()) {
            Element cellElem = remainderOfCellIter.current();
            if (cellElem instanceof ForEachTag) {
                continueData = processNestedForEach(li, tableIter, remainderOfCellIter, tableData);
                break;
            }
            remainderOfCellIter.advance(); // move past this
            if (!tableData.isRowOrCellIgnored(tableIter.currentRow, tableIter.currentColumn))
                remainderOfCellIter = cellElem.accept(this, remainderOfCellIter, 0); // process the element
        }
        return continueData;
    }

    /**
     * Returns true if the cell contains no paragraphs which are not empty except for deleted EndForEach paras.
     */
    private boolean isCellBlank(CellData cellData) {
        // An empty body counts as blank. Any non-paragraph element makes the cell non-blank.
        for (int i = 0; i < cellData.body.size(); i++) {
            Element elem = (Element) cellData.body.get(i);
            if (!(elem instanceof ElementPara)) // other element types are never empty
                return false;
            ElementPara para = (ElementPara)elem;
            if (para.isEmpty()) // valid empty para
                continue;
            int ct = 0;
            // Chars and EndForEach tags flagged to delete their row do not count as content.
            for (int j = 0; j < para.getChildren().size(); j++)
                if (!(para.getChildren().get(j) instanceof ElementChar) && (!(para.getChildren().get(j) instanceof EndForEachTag) || !((EndForEachTag)para.getChildren().get(j)).isDeleteRow()))
                    ct++;
            if (ct > 0) // this para contains stuff
                return false;
        }
        return true;
    }

    private void mergeVerticalCells(ElementTable destTable, int startRow, int column, int endRow, CellData cellData) {
        int startMerge = 0;
        // The last row joins the merge only when the source cell is blank. Otherwise the merge
        // stops one row above it.
        int endMerge = isCellBlank(cellData) ? endRow: endRow - 1;

        // Find first nonmerged block
        for (int i = endRow; i >= startRow; i--) {
            if (destTable.getRow(i).getCell(column).isMergeEnd()) {
                startMerge = i + 1;
                break;
            }
            else if (!(destTable.getRow(i).getCell(column).isEmpty(true))) {
                startMerge = i;
                break;
            }
        }
        // With fewer than two rows to merge, nothing is changed.
        if (startMerge >= endMerge)
            return;
        ElementCell vertMergeParent = destTable.getRow(startMerge).getCell(column);
        vertMergeParent.clearMerge();
        // Example: startMerge 3 and endMerge 5 give a span of 2. Rows 4 and 5 become emptied
        // children, and row 5 is marked as the merge end.
        vertMergeParent.setVerticalMerge(endMerge - startMerge);
        for (int i = startMerge + 1; i <= endMerge; i++) {
            ElementCell cell = destTable.getRow(i).getCell(column);
            cell.setMergeParent(vertMergeParent);
            cell.setVerticalMerge(0);
            cell.getContents().clear();
        }
        destTable.getRow(endMerge).getCell(column).setMergeEnd(true);
    }
}
