package net.evsavo.xmlreport;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import net.evsavo.datasource.DataSourceIterator;
import net.evsavo.document.DocBody;
import net.evsavo.document.DocHeader;
import net.evsavo.document.DocIterator;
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
import net.evsavo.document.element.table.ElementTableEnd;
import net.evsavo.env.Assertions;
import net.evsavo.env.DataSourceException;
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
import net.evsavo.util.macro.IMacroState;
import net.evsavo.xmlreport.tableops.TableUtils;
import net.evsavo.xmlreport.tagstate.DataSourceStack;
import net.evsavo.xmlreport.tagstate.TagStack;
import net.evsavo.xmlreport.xsnv.table.CellData;
import net.evsavo.xmlreport.xsnv.table.ContinueData;
import net.evsavo.xmlreport.xsnv.table.TableData;
import net.evsavo.xmlreport.xsnv.table.TableIterator;

public class ReportProcessor implements ReportEventSink {

    private static final Logger log = Logger.getLogger(ReportProcessor.class);

    private boolean skipContent = false;
    private boolean chartsDisabled = false;
    public DataSourceStack nodeStack;
    
    public int depth = 0;
    
    private Locale locale;
    
    private DocHeader docHeader;
    private DocBody body;
    public ElementSection section;
    private boolean markEnd = false;
    
    /**
     * Date values from an out tag are written in this pattern, with milliseconds and no zone,
     * before the out tag's own text formatting runs.
     */
    DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
    
    public List<ImportInfo> importInfos;
    
    public TagStack linkTracker = new TagStack();

    /**
     * A macro state built from the attributes of a tag.
     */
    @SuppressWarnings("unchecked")
	public static class MacroState implements IMacroState {

        private EvsavoEventHandler eventHandler;
        private int xmlType;
        private Map attributes;

        /**
         * @param tag tag element to get the attributes from, may be null.
         * @param eventHandler EvsavoEventHandler instance to process events.
         */
        public MacroState(BaseTag tag, EvsavoEventHandler eventHandler) {
            this.eventHandler = eventHandler;
            attributes = new HashMap();
            // A null tag leaves an empty attribute map and an xmlType of 0.
            if (tag != null) {
                xmlType = tag.getXmlType();
                attributes = tag.getAttributes();
            }
        }

        /**
         * @return the eventHandler
         */
        public EvsavoEventHandler getEventHandler() {
            return eventHandler;
        }

        /**
         * @return the xmlType of the tag
         */
        public int getXmlType() {
            return xmlType;
        }

        @SuppressWarnings("unchecked")
		public Map getAttributes() {
            return attributes;
        }

    }

    // convenience class as couple values
    private static class TableBounds {
        /**
         * Both indexes stay -1 when the body has no current table.
         */
        private int startIndex = -1;
        private int endIndex = -1;

        public TableBounds(DocBody body) {
            ElementTable table = body.getCurrentTable();
            if (table != null) {
                int level = table.getLevel();
                startIndex = body.getStartRow(level);
                endIndex = body.getColumnIndex(level);
            }
        }

        public int getStartIndex() {
            return startIndex;
        }

        public int getEndIndex() {
            return endIndex;
        }
    }

    private ElementWorksheet.CellRange getCellRange(ElementWorksheet wks, DocBody dest) {
        if (wks != null) {
            int level = dest.getCurrentTable().getLevel();
            // The cell range uses the row before the end row. A current table must exist when a
            // worksheet is given.
            int rowIndex = dest.getEndRow(level) - 1;
            int cellIndex = dest.getColumnIndex(level);
            return new ElementWorksheet.CellRange(rowIndex, cellIndex);
        }
        return null;
    }

    // copies the differences of an existing element onto the element last added to the body as explicit settings
    public static void applyExplicitDiff(Element existingElem, DocBody destBody, Theme masterTheme, Theme childTheme) {
        if (!(existingElem instanceof ElementPsuedoEnd)) {
            Element insertedElement = destBody.getLastElement();
            if (insertedElement != null && existingElem.getClass() == insertedElement.getClass()) {
                insertedElement.setDiffAsExplicit(existingElem);
                if (masterTheme != childTheme) {
                    insertedElement.setThemeDiffAsExplicit(childTheme, masterTheme);
                }
            }
        }
    }

    /**
     * Formats the field through an out tag.
     * @param select the select or value of the field.
     * @param datasource the name of the datasource, may be empty.
     * @param isSelect true if the field goes in 'select', false if it goes in 'value'.
     * @return the formatted text, or an empty string if select is empty.
     * @throws DataSourceException if the out tag could not be evaluated.
     */
    private String formatOutput(String select, String datasource, boolean isSelect) throws DataSourceException {
        // An empty select returns "" at once, so no out tag is built and no datasource is looked
        // up.
        if (select.length() == 0)
            return "";
        Map<String,String> map = new HashMap<String,String>();
        if (isSelect) {
            map.put("select", select);
        } else {
            map.put("value", select);
        }
        if (datasource.length() > 0)
            map.put("datasource", datasource);
        try {
            OutTag tag = new OutTag(map, true, false);
            @SuppressWarnings("unchecked")
			MacroState wms = acquireMacroState();
            Object value = nodeStack.findByName(datasource).getOut(tag, nodeStack.toArray(), locale, wms);
            releaseMacroState(wms);
            String val;
            if (value instanceof Date) {
                val = dateFormat.format((Date)value);
            } else {
                val = value.toString();
            }
            if (val != null) {
                val = tag.formatText(val, null, locale, false, false).getText();
            }
            return val;
        } catch (TagException te) {
            log.error("psuedoOut", te);
            // TagException is rethrown as a DataSourceException with code 0.
            throw new DataSourceException(te.getMessage(), te, 0);
        }
    }

    private DocIterator processIterator(DataSourceIterator itNode, BaseTag tag, DocIterator it, boolean removed) throws DataSourceException, TagException, OutputLimitationException, IOException, TemplateParseException {
        if (itNode != null)
            closeIterator(itNode);
        ElementTable table = body.getCurrentTable();
        expandBlock(tag, it, removed);
        // The empty last line of the table is removed only after the body has left the table.
        if (!body.isInTable() && (table != null) && table.hasEmptyLastLine) {
            table.removeEmptyLastLine();
        }
        if ((body.getCurrentElement() == null) && (it.getCurrent().getType() == 35)) {
            body.setFinished(true);
        }
        return it;
    }

    private DocIterator processForEachRows(ForEachTag startTag, DocIterator li, TableData tableData) throws TagException, DataSourceException, IOException, TemplateParseException, OutputLimitationException {
        ElementTable destTable = body.getCurrentTable();
        // set beginning offset for table
        destTable.setStartOffset(0, destTable.getRowCount());

        TableIterator tableIter = new TableIterator(tableData.cells);
        ContinueData continueData = new ContinueData(tableIter, null, -1, -1);

        // populate dst table with copies of template rows
        while (tableIter.hasNext()) {
            continueData = processRow(li, continueData, tableData, startTag.getLevel());
            tableIter = continueData.iterator;
        }

        // fillMissingCells reads row 0, so it needs at least one row.
        if (destTable.getRowCount() > 0)
            fillMissingCells(destTable);

        // split slides
        if (docHeader.isPresentation()) {
            splitSlides(startTag, destTable);
        }

        if (body.getCurrentElement() instanceof ElementPara)
            body.insert(new ElementParaEnd((ElementPara) body.getCurrentElement()));
        if (body.isInTable())
            body.add(new ElementTableEnd(destTable));

        // A loop that produced no rows leaves a placeholder instead of the table.
        if (destTable.getRowCount() == 0) {
            Assertions.check(body.getLastElement() != destTable);
            body.addPlaceholder();
        }

        // skip the remaining template elements
        while (!li.atEnd())
            li.advance();

        // pop li out to same current tab as dstTable
        int dstTableDepth = body.getTableDepth();
        // The template iterator is left one level deeper than the destination's table depth.
        while (li.getDepth() > dstTableDepth + 1)
            li.popLevel();

        return li.getContinuation();
    }

    /**
     * Pads every row after row 0 with cells up to row 0's grid column count.
     */
    private void fillMissingCells(ElementTable table) {
        // iterate from row 1 rather than 0, the cells of the first row are the ones replicated in subsequent rows
        boolean inCellPara = false;
        // An open cell paragraph with no current char is closed so cells can be appended.
        // Afterwards the body is put back into the last paragraph of the last row's last cell.
        if (body.isInTable() && (body.getCurrentChar() == null) && (body.getCurrentElement() instanceof ElementPara)) {
            inCellPara = true;
            body.closeElement();
        }
        int colsPerRow0 = table.getRow(0).getGridColumnCount();
        for (int i = 1; i < table.getRowCount(); ++i) {

			int colsPerRow;
            // The grid column count is re-read on each pass because the appended cell changes it.
            // Each pass adds one cell.
            while ((colsPerRow = table.getRow(i).getGridColumnCount()) < colsPerRow0) {
                body.setCellPosition(i, -1);
                linkTracker.peek().invalidate();

                // add copy of last cell in the row, with the horizontal merge of the previous row's cell
                int lastCellIdx = colsPerRow - 1;
                // The merge comes from the row above at the same grid column. Example: row 0 has 5
                // grid columns and row i has 3, so lastCellIdx is 2 and the merge comes from row
                // i-1, column 2.
                int numHorzMerge = table.getRow(i - 1).getCellAtColumn(lastCellIdx).getHorizontalMerge();
                ElementCell srcCell = table.getRow(i).getCell(table.getRow(i).getCellCount() - 1);
                ElementCell cell = new ElementCell(srcCell, false, true);
                cell.setHorizontalMerge(numHorzMerge);
                ElementPara para = null;
                // The new cell always gets exactly one paragraph holding one char. Each is copied
                // from the source cell's first element when it has that type, or else from the
                // link tracker's defaults.
                if (srcCell.getElements().size() > 0 && srcCell.getElements().first() instanceof ElementPara)
                    para = ((ElementPara)srcCell.getElements().first()).copy(1, 0);
                if (para == null)
                    para = linkTracker.peek().getDefaultPara().copy(1, 0);
                ElementChar chr = null;
                if (para.getElements().size() > 0 && para.getElements().first() instanceof ElementChar)
                    chr = ((ElementChar)para.getElements().first()).copy(1, 0);
                if (chr == null)
                    chr = linkTracker.peek().getDefaultChar().copy(1, 0);
                para.getElements().append(chr);
                cell.getElements().append(para);
                body.add(cell);
            }
        }
        if (inCellPara) {
            ElementRow lastRow = table.getRow(table.getRowCount() -1);
            // The cast requires the last element of that cell to be a paragraph.
            ElementPara lastPara = (ElementPara)lastRow.getLastCell().getElements().last();
            body.insert(lastPara);
        }
    }

    private void splitSlides(ForEachTag startTag, ElementTable destTable) {
        Integer slideBreakEveryRow = getSlideBreak(startTag);
        if (slideBreakEveryRow != null && body.hasTableAtLevel(1)) {
            int slideBreakCount = 0;
            body.getTableAtLevel(1).setSlideIndex(0);
            // Rows 0 up to rowCount minus the level-1 start row are marked as header rows.
            int headerRowCount = destTable.getRowCount() - body.getStartRow(1);
            for (int i1 = 0; i1 < headerRowCount; ++i1) {
                destTable.getRow(i1).getProperties().setHeader(true);
            }
            destTable.refreshHeaderRows();
            
            // The break size counts header rows too. Example: break="5" with 2 header rows lets
            // each table keep 7 rows before it is split.
            slideBreakEveryRow = slideBreakEveryRow + headerRowCount;
            // destTable is reassigned to the split-off part, so the remainder keeps splitting
            // until it fits.
            while (destTable.getRowCount() > slideBreakEveryRow) {
                markEnd = true;
                slideBreakCount++;

                // The section's slide break count is 1 after the first split and grows with each
                // one.
                section.setSlideBreakCount(slideBreakCount);
                
                //create a new table, then remove from original table, then add to body
                body.closeElement();
                ElementTable newTable = TableUtils.splitTable(destTable, slideBreakEveryRow);
                TableUtils.prepareTable(newTable);
                newTable.setSlideIndex(slideBreakCount);
                
                // blank paragraph with an empty char where the table was
                body.add(new ElementPara());
                body.add(new ElementChar());
                body.closeElement();

                body.add((Element) newTable);
                destTable = newTable;
            }
        }
    }

    /**
     * Returns null when "break" is missing, empty or not an integer. Zero and negative values come
     * back as they are.
     */
    public Integer getSlideBreak(ForEachTag startTag) {
        String propBreak = startTag.getAttribute("break");
        if (propBreak == null || propBreak.length() == 0)
            return null;
        Integer prop = null;
        try {
            prop = new Integer(propBreak);
        } catch (NumberFormatException e) {
            return null;
        }
        return prop;
    }

    /**
     * Processes one template cell per call and returns continueData holding the next iterator and
     * destination row and column.
     */
    private ContinueData processRow(DocIterator li, ContinueData continueData, TableData tableData, int level) throws TagException, DataSourceException, IOException, TemplateParseException, OutputLimitationException, TinyException {
        int oldRow = 0;
        // A row of -1 means the iterator has not started, so there is no previous cell and oldRow
        // stays 0.
        if (continueData.iterator.row != -1)
            oldRow = continueData.iterator.previousCell().row;
        CellData currentCellData = continueData.iterator.nextCell();
        int row = currentCellData.row;
        int column = currentCellData.column;

        // changes with each iteration
        ElementTable srcTable = li.getTable();
        ElementTable destTable = body.getCurrentTable();
        TableIterator tableIter = continueData.iterator;

        // A row of -1 in continueData marks the first call for this table. While skipping for a
        // false If, the destination position does not advance.
        if (continueData.row == -1) {
            // first call for this table
            continueData.column = 0;
            continueData.row = 0;
        } else if (!skipContent) {
            if (oldRow != row) {
                // switched rows
                continueData.row++;
                continueData.column = 0;
            } else {
                ++continueData.column;
            }
        }

        if (!tableData.isRowProcessed(row) && !skipContent) {
            // A destination row is appended only once the cursor has moved past the last existing
            // row.
            if (continueData.row >= destTable.getRowCount()) {
                appendRow(srcTable, row);
            }

            if (!tableData.isCellProcessed(row, column)) {
                // Immediately populate the destination cell from the template cell here. The elements
                // in the cell are then processed in the loop below.
                fillCell(tableData.cells, row, column, continueData.row, continueData.column, false, true, false);
            }
        }

        // after a <CASE> tag, see if this cell ends the switch
        if (chartsDisabled) {
            DocIterator it = new DocIterator(tableData.cells[row][column].elements);
            while (it.hasNext()) {
                Element e2 = it.getCurrent();
                if (e2 instanceof EndSwitchTag)  {
                    chartsDisabled = false;  // ended, clear flag
                    break;
                }
                it.advance();
            }
        }

        int processCount = 0;

        // now loop through cell, and add stuff for each line of the datasource
        DocIterator cellDocIter = new DocIterator(tableData.cells[row][column].elements);
        while (cellDocIter.hasNext()) {
            Element e1 = cellDocIter.getCurrent();

            // A nested ForEach hands the rest of the row to processCell, so this cell loop stops
            // afterwards.
            if (e1 instanceof ForEachTag && !skipContent && !chartsDisabled) {
                ++processCount;
                // Process next loop nested within this cell
                continueData = processCell(li, tableIter, cellDocIter, tableData);
                if(cellDocIter.hasNext())
                    cellDocIter.advance();
                // the rest of this row has been processed
                break;
            }
            // Only If tags at or above the loop level are evaluated here. Deeper ones go to accept
            // like any other element.
            if (e1 instanceof IfTag && ((IfTag) e1).getLevel() <= level) {
                boolean process = false;
                @SuppressWarnings("unchecked")
				MacroState wms = acquireMacroState();
                boolean result = nodeStack.findByName(((IfTag) e1).getDatasource()).isIf((IfTag) e1, nodeStack.toArray(), wms);
                // A false If turns skipping on and is pushed, so the matching Else or EndIf at
                // this level can turn it off.
                if (!result) {
                    skipContent = true;
                    linkTracker.pushTag((IfTag) e1, false);
                    cellDocIter.advance();
                    continue;
                }
                // The If is run through accept only when its EndIf lies in this cell before any
                // nested ForEach. Otherwise it is only pushed, and the cell content that follows
                // is processed.
                DocIterator check = new DocIterator(tableData.cells[row][column].elements);
                // if we don't run into an EndIf before the next ForEach tag, process this if
                while (check.hasNext()) {
                    Element e2 = check.getCurrent();
                    if (e2 instanceof ForEachTag) {
                        break;
                    }
                    if (e2 instanceof EndIfTag) {
                        process = true;
                        break;
                    }
                    check.advance();
                }
                cellDocIter.advance();
                if (process) {
                    if (!tableData.isRowProcessed(row)) {
                        cellDocIter = e1.accept(this, cellDocIter, 0);
                        ++processCount;
                    }
                } else {
                    linkTracker.pushTag((IfTag) e1, false);
                }
                continue;
            }
            if (e1 instanceof CaseTag) {
                chartsDisabled = true;
                cellDocIter.advance();
                continue;
            }
            // end of a skipped if, process what follows an else
            if ((e1 instanceof EndIfTag || e1 instanceof ElseTag) && ((BaseTag) e1).getLevel() == level && skipContent) {
                skipContent = false;
                if (e1 instanceof ElseTag)
                    cellDocIter.advance();
                continue;
            }
            // The iterator is not advanced. On the next pass the flag is false, so the EndSwitch
            // falls through to the general path and is accepted.
            if (e1 instanceof EndSwitchTag && chartsDisabled) {
                chartsDisabled = false;
                continue;
            }
            cellDocIter.advance();
            if (!chartsDisabled && !skipContent && !tableData.isCellSkipped(row, column)) {
                ++processCount;
                cellDocIter = e1.accept(this, cellDocIter, 0);
            }
        }

        // a cell that ends up empty is removed, and its row too once it has no cells left
        if (processCount <= 2 && !docHeader.keepEmptyRows()) {
            if (destTable.getRowCount() > 0) {
                ElementCell lastCell = destTable.getLastRow().getLastCell();
                if (lastCell.isEmpty(true) && !lastCell.isKeepEmpty()) {
                    // row populated with only null tags
                    destTable.getLastRow().removeCell(destTable.getLastRow().getLastCell().getIndex());
                    // Stepping the column, and the row below, back keeps the cursor on the removed
                    // position, so the next increment in the following call reuses that index.
                    --continueData.column;

                    if (destTable.getLastRow().getCellCount() == 0) {
                        destTable.removeLastRow();
                        --continueData.row;
                    }
                }
            } else {
                // With no destination rows at all, both counters step back so the next call lands
                // on the same position again.
                --continueData.row;
                --continueData.column;
            }
        }

        // indicate we've gone into this cell
        currentCellData.visited = true;
        return continueData;
    }

    /**
     * Expands the block of a ForEach tag that is in a table cell, then processes the rest of the cell.
     *
     * @param li
     * @param tableIter
     * @param startOfForEachIter
     * @param tableData
     * @return new continue data
     * @throws DataSourceException
     * @throws IOException
     * @throws OutputLimitationException
     * @throws TemplateParseException
     * @throws TagException
     * @throws TinyException
     */
    private ContinueData processCell(DocIterator li, TableIterator tableIter, DocIterator startOfForEachIter, TableData tableData) throws TagException, DataSourceException, IOException, TemplateParseException, OutputLimitationException, TinyException {
        // expandTable returns the iterator positioned after the loop's end. Each further ForEach
        // in the rest of the cell recurses, and that recursion handles everything after it.
        ContinueData continueData = expandTable(li, tableIter, startOfForEachIter, tableData);
        tableIter = continueData.iterator;
        DocIterator endOfForEachIter = continueData.docIterator;

        DocIterator remainderOfCellIter = endOfForEachIter.copy();
        while (remainderOfCellIter.hasNext()) {
            Element e = remainderOfCellIter.getCurrent();
            if (e instanceof ForEachTag) {
                // next level of loop nested within this
                continueData = processCell(li, tableIter, remainderOfCellIter, tableData);
                break;
            } else {
                // non loop tag, populate as normal
                remainderOfCellIter.advance();
                // Elements of skipped cells are still stepped over but not accepted.
                if (!tableData.isCellSkipped(tableIter.row, tableIter.column))
                    remainderOfCellIter = e.accept(this, remainderOfCellIter, 0);
            }
        }

        return continueData;
    }


    /**
     * A cell is blank when it holds only paragraphs whose content is chars and delete-row
     * EndForEach tags. A cell with no elements is blank.
     */
    private boolean isCellBlank(CellData cellData) {
        for (int i = 0; i < cellData.elements.size(); ++i) {
            Element e = (Element)cellData.elements.get(i);
            if (!(e instanceof ElementPara)) {
                // anything but a paragraph is non-blank
                return false;
            }
            ElementPara para = (ElementPara)e;
            if (!para.isEmpty()) {
                // paragraph with content ...
                int ct = 0;
                for (int k = 0; k < para.getElements().size(); ++k) {
                    if (!(para.getElements().get(k) instanceof ElementChar) && !((para.getElements().get(k) instanceof EndForEachTag) && ((EndForEachTag)para.getElements().get(k)).isDeleteRow())) {
                        ++ct;
                    }
                }
                if (ct > 0)
                    return false;   // ...that isn't just chars and delete-row for-loop ends, so non-blank
            }
        }
        return true;
    }



    private void mergeVertically(ElementTable destTable, int startRow, int column, int endRow, CellData cellData) {
        int topCellRowIdx = 0;

        // If cell is blank, include its row in the merge, else stop one row above it.
        int bottomCellRowIdx = isCellBlank(cellData) ? endRow : (endRow - 1);
        // work upwards from the bottom to find the top of the merge
        for (int k = endRow; k >= startRow; --k) {
            // If no row from endRow up to startRow matches, the top stays at row 0.
            if (destTable.getRow(k).getCell(column).isVerticalMergeEnd()) {
                // cell ends an earlier merge, so this merge starts one row below it
                topCellRowIdx = k + 1;
                break;
            } else if (!destTable.getRow(k).getCell(column).isEmpty(true)) {
                // first non-empty cell from the bottom starts the merge
                topCellRowIdx = k;
                break;
            }
        }
        // No merge is made unless the top lies above the bottom.
        if (topCellRowIdx >= bottomCellRowIdx)
            return;

        ElementCell vertMergeParent = destTable.getRow(topCellRowIdx).getCell(column);
        vertMergeParent.resetMerge();
        // The span is bottom minus top. Example: top 3 and bottom 6 give span 3, and rows 4 to 6
        // become children.
        vertMergeParent.setVerticalSpan(bottomCellRowIdx - topCellRowIdx);
        for (int k = topCellRowIdx + 1; k <= bottomCellRowIdx; ++k) {
            // replace cells in other rows within merge
            ElementCell cell  = destTable.getRow(k).getCell(column);
            cell.setMergeParent(vertMergeParent);
            cell.setVerticalSpan(0);
            // Child cells lose their content. Only the merge parent keeps it.
            cell.getElements().clear();
        }
        // mark the last row in the merge
        destTable.getRow(bottomCellRowIdx).getCell(column).setVerticalMergeEnd(true);
    }


    public static enum LinkState {
        LINK_NONE,
        LINK_GOOD,
        LINK_EMPTY
    }

}
