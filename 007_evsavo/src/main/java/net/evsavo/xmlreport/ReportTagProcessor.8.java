package net.evsavo.xmlreport;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import net.evsavo.document.DocBody;
import net.evsavo.document.DocHeader;
import net.evsavo.document.DocIterator;
import net.evsavo.document.ListWrapper;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementSection;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.TemplateParseException;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.ElseTag;
import net.evsavo.tags.EndIfTag;
import net.evsavo.tags.ForEachTag;
import net.evsavo.tags.IfTag;
import net.evsavo.tags.TagException;
import net.evsavo.util.macro.IMacroState;
import net.evsavo.xmlreport.layout.BreakSplitter;
import net.evsavo.xmlreport.xsnv.DataSourceRegistry;
import net.evsavo.xmlreport.xsnv.NestedTagState;
import net.evsavo.xmlreport.xsnv.cells.CellCopyState;
import net.evsavo.xmlreport.xsnv.cells.CellInfo;
import net.evsavo.xmlreport.xsnv.cells.CellIterator;
import net.evsavo.xmlreport.xsnv.cells.CellTable;

/**
 * This is the tag processor. It walks the template elements and writes the output document.
 */
public class ReportTagProcessor implements ElementIterator {

    /**
     * Set while skipping the content of an if whose condition was false; cleared at its end or else tag.
     */
    private boolean closed = false;

    /**
     * Resolves the data sources used by the tags.
     */
    public DataSourceRegistry dataSourceManager;

    /**
     * Current document being written.
     */
    private DocHeader header;
    private DocBody body;

    int currentLevel = 0;

    public RemoveMode removeMode;

    /**
     * Section currently being written.
     */
    public ElementSection section;

    public enum LinkState {
        LINK_NONE,
        LINK_GOOD,
        LINK_EMPTY;
    }

    private boolean hasSlideBreaks = false;

    /**
     * Default formatting used when new paragraphs and characters are created.
     */
    public NestedTagState defaults = new NestedTagState();

    /**
     * Start and end index of the current table in the body.
     */
    private static class TableRange {
        private int startIndex;
        private int endIndex;

        public TableRange(DocBody body) {
            // Both indexes stay -1 when the body has no current table.
            startIndex = -1;
            endIndex = -1;
            ElementTable table = body.getCurrentTable();
            if (table != null) {
                int level = table.getNestingLevel();
                startIndex = body.getTableStart(level);
                endIndex = body.getTableEnd(level);
            }
        }

        public int getStartIndex() {
            return startIndex;
        }

        public int getEndIndex() {
            return endIndex;
        }
    }

    /**
     * An implementation of an IMacroState related a parent datasource (tag).
     */
    public static class MacroState implements IMacroState {
        private EvsavoEventHandler eventHandler;
        private int xmlType;
        private Map attributes;

        public MacroState(BaseTag tag, EvsavoEventHandler eventHandler) {
            this.eventHandler = eventHandler;
            // With a null tag the attributes stay this empty map and xmlType stays 0.
            attributes = new HashMap();
            if (tag != null) {
                xmlType = tag.getXmlType();
                attributes = tag.getAttributes();
            }
        }

        /**
         * @return Returns the eventHandler.
         */
        @Override
        public EvsavoEventHandler getEventHandler() {
            return eventHandler;
        }

        /**
         * @return Return the xml type of the tag.
         */
        @Override
        public int getXmlType() {
            return xmlType;
        }

        /**
         * @return Return the attributes. Never null.
         */
        @Override
        public Map getAttributes() {
            return attributes;
        }

    }

    /**
     * First cell of a vertical merge and the index of its row.
     */
    private static class VertMergeState {
        ElementCell cell;
        int rowIndex;

        public VertMergeState(ElementCell firstVertParent, int firstVertRowIndex) {
            cell = firstVertParent;
            rowIndex = firstVertRowIndex;
        }

        public boolean hasCell() {
            return cell != null;
        }

        public void release() {
            // A merge count below 2 spans only this cell, so the merge is cleared before the cell
            // is released.
            if (cell != null && cell.getVerticalMergeCount() < 2)
                cell.clearVerticalMerge();
            cell = null;
        }
    }

    /**
     * Pads every row that has fewer columns than the first row.
     */
    private void padShortRows(ElementTable table) {
        // An open paragraph inside a cell is closed first, so the padding cells are appended to
        // the row and not into that paragraph. It is resumed on the last cell at the end.
        boolean inCellPara = false;
        if (body.isInTable() && body.getCurrentChar() == null && body.getCurrentElement() instanceof ElementPara) {
            inCellPara = true;
            body.closeElement();
        }
        // Row 0 sets the target width. Each later row is padded until it matches, one cell per
        // pass. For example, a 4-column first row and a 2-column row 2 take two passes.
        int colsPerRow0 = table.getRow(0).getColumnCount();
        for (int i = 1; i < table.getRowCount(); ++i) {
            int colsPerRow;
            while ((colsPerRow = table.getRow(i).getColumnCount()) < colsPerRow0) {
                body.moveToRow(i, -1);
                defaults.getCurrent().resetCellState();
                // The new cell takes its horizontal merge from the row above at this row's last
                // column, so the merged layout follows the previous row.
                int lastColIdx = colsPerRow - 1;
                int numHorzMerge = table.getRow(i - 1).getCellAtColumn(lastColIdx)
                        .getHorizontalMerge();
                ElementCell srcCell = table.getRow(i).getCell(
                        table.getRow(i).getCellCount() - 1);
                // The new cell is built from the short row's last cell, so it keeps that cell's
                // formatting.
                ElementCell cell = new ElementCell(srcCell, false, true);
                cell.setHorizontalMerge(numHorzMerge);
                ElementPara para = null;
                if (srcCell.getChildren().size() > 0
                        && srcCell.getChildren().getFirst() instanceof ElementPara)
                    para = ((ElementPara) srcCell.getChildren().getFirst())
                            .copy(1, 0);
                if (para == null) // empty row? still want to create a cell.
                    para = defaults.getCurrent().getDefaultPara().copy(1, 0);
                ElementChar chr = null;
                if (para.getChildren().size() > 0
                        && para.getChildren().getFirst() instanceof ElementChar)
                    chr = ((ElementChar) para.getChildren().getFirst()).copy(1,
                            0);
                if (chr == null) // empty row? still want to create a cell.
                    chr = defaults.getCurrent().getDefaultChar().copy(1, 0);
                para.getChildren().append(chr);
                cell.getChildren().append(para);
                body.append(cell);
            }
        }
        if (inCellPara) {
            ElementRow lastRow = table.getRow(table.getRowCount() - 1);
            ElementPara lastPara = (ElementPara) lastRow.getLastCell().getChildren().getLast();
            body.resumePara(lastPara);
        }
    }

    /**
     * Looks for and parses a break attribute from a forEach tag.
     *
     * @param tag The forEach tag that may be configured with a break attribute.
     * @return null if break attribute not found or was not a valid
     * integer, otherwise the value of break as an Integer.
     */
    public Integer parseBreakAttribute(ForEachTag tag) {
        // A missing, empty or non-integer value gives null. Zero and negative values parse and are
        // returned as they are.
        String breakProp = tag.getAttribute("break");

        Integer slideBreak = null;
        if (breakProp == null || breakProp.length() == 0)
            return null;

        try {
            slideBreak = new Integer(breakProp);
        } catch (NumberFormatException ex) {
            return null;
        }

        return slideBreak;
    }

    /**
     * Takes a destination table and subdivides it by cutting the table on
     * specified numbers of rows in order to split them onto new slides.
     *
     * @param startTag  forEach tag that may hold the break attribute.
     * @param destTable dest table to subdivide on a fixed number of rows.
     */
    private void splitTableBySlides(ForEachTag startTag,
                                    ElementTable destTable) {
        /**
         * The break counts data rows only, so header rows are added to it.
         */
        Integer slideBreakEveryRow = parseBreakAttribute(startTag);
        // Splitting happens only with a valid break value and while the body is in a top-level
        // table.
        if (slideBreakEveryRow == null || !body.isInTableLevel(1))
            return;

        int slideBreakCount = 0;
        body.getTableState(1).setPosition(0);

        // The rows of the destination table that come before the table start in the body are
        // counted as header rows.
        int headerRowCount = destTable.getRowCount() - body.getTableStart(1);
        // mark each header row
        for (int i = 0; i < headerRowCount; ++i) {
            ElementRow row = destTable.getRow(i);
            row.getProperties().setHeader(true);
        }
        destTable.refreshLayout();

        // Example: break="10" with 2 header rows gives 12 rows per slide table.
        slideBreakEveryRow = new Integer(slideBreakEveryRow.intValue()
                + headerRowCount);

        // each pass cuts the rows past the break into a new table, which is then split again
        ElementTable newTable;
        // Each pass leaves slideBreakEveryRow rows in destTable and carries the rest into
        // newTable. The loop ends once a table fits.
        for (; destTable.getRowCount() > slideBreakEveryRow.intValue(); destTable = newTable) {
            // This is set once any table is split and is never cleared in this class.
            hasSlideBreaks = true;
            ++slideBreakCount;

            // The section's slide count is raised before each split, so it always equals the
            // number of tables cut off so far.
            section.setSlideCount(slideBreakCount);
            body.closeElement();

            newTable = BreakSplitter.split(
                    destTable, slideBreakEveryRow.intValue());

            BreakSplitter.normalize(newTable);

            newTable.setSlideNumber(slideBreakCount);

            // A paragraph with one character is placed between the old table and the new one.
            body.append(new ElementPara());
            body.append(new ElementChar());

            // The paragraph is closed before the new table is appended, so the table follows it
            // and does not sit inside it.
            body.closeElement();
            body.append((Element) newTable);
        }
    }

    private CellCopyState processCellRow(DocIterator li, CellCopyState continueData, CellTable tableData, int level) throws TagException, DataSourceException, IOException, TemplateParseException, OutputLimitationException, TinyException {
        int oldRow = 0;
        // A rowIndex of -1 means no cell has been taken yet, so there is no previous row to
        // compare.
        if (continueData.endForEachCells.rowIndex != -1) {
            oldRow = continueData.endForEachCells.current().row;
        }
        CellInfo currentCellData = (CellInfo) continueData.endForEachCells.next();
        int row = currentCellData.row;
        int column = currentCellData.column;

        ElementTable srcTable = li.getTable();
        ElementTable destTable = body.getCurrentTable();
        ListWrapper tagPairs = tableData.tagPairs;
        CellIterator tableIter = continueData.endForEachCells;
        Boolean[] ignoredRows = tableData.ignoredRows;
        CellInfo[][] cellData = tableData.cells;

        // A destRow of -1 marks the first cell. Output then starts at row 0, column 0.
        if (continueData.destRow == -1) {
            continueData.destColumn = 0;
            continueData.destRow = 0;
        } else {
            // A new source row moves output to the next destination row at column 0. Staying on
            // the same row moves one column right.
            if (oldRow != row) {
                ++continueData.destRow;
                continueData.destColumn = 0;
            } else {
                ++continueData.destColumn;
            }
        }
        // Ignored rows get no destination cell, and their content is skipped below as well.
        if (!ignoredRows[row]) {
            if (continueData.destRow >= destTable.getRowCount()) {
                appendRow(srcTable, row);
            }
            copyCell(cellData, row, column, continueData.destRow, continueData.destColumn, false, true, false);
        }

        int processCount = 0; //if 0 or 1 real field then clear entire cell
        DocIterator cellDocIter = new DocIterator(
                cellData[row][column].body);
        while (cellDocIter.hasNext()) {
            Element elem = cellDocIter.peek();
            // A forEach takes over the rest of this cell through processForEachRegion, so this
            // loop stops after it.
            if (elem instanceof ForEachTag && !closed) {
                ++processCount;
                continueData = processForEachRegion(li, cellData, tableIter, cellDocIter, tagPairs, ignoredRows);
                if (cellDocIter.hasNext())
                    cellDocIter.advance();
                break;
            } else if (elem instanceof IfTag && ((IfTag) elem).getLevel() <= level) {
                boolean process = false;

                MacroState wms = obtainMacroState();
                boolean result = dataSourceManager.getDataSource(((IfTag) elem).getDatasource()).isIf(
                        (IfTag) elem, dataSourceManager.getContext(), wms);
                // A false condition sets closed, so the elements that follow are skipped until the
                // matching else or end-if.
                if (!result) {
                    closed = true;
                    defaults.setIfState((IfTag) elem, false);
                    cellDocIter.advance();
                    continue;
                } else {
                    // only process the if here if its end is in this cell before any forEach
                    DocIterator check = new DocIterator(cellData[row][column].body);
                    while (check.hasNext()) {
                        Element e = check.peek();
                        if (e instanceof ForEachTag)
                            break;
                        else if (e instanceof EndIfTag) {
                            process = true;
                            break;
                        }
                        check.advance();
                    }
                }
                cellDocIter.advance();
                if (!process || ignoredRows[row])
                    continue;
                cellDocIter = elem.accept(this, cellDocIter, 0);
                ++processCount;

            } else if ((elem instanceof EndIfTag || elem instanceof ElseTag) && closed) {
                // end of the skipped if; the tag itself is handled on the next pass
                closed = false;
            } else {
                cellDocIter.advance();
                if (closed || ignoredRows[row])
                    continue;
                ++processCount;
                cellDocIter = elem.accept(this, cellDocIter, 0);
            }
        }
        // When at most two items were processed, an empty, unmerged last cell is dropped. This is
        // not done for Excel output. If the row is left with no cells, the row is removed too, and
        // the counters step back so the next cell reuses the position.
        if (processCount <= 2 && !header.isExcelFormat()) {
            if (destTable.getRowCount() > 0) {
                ElementCell lastCell = destTable.getLastRow().getLastCell();
                if (lastCell.isEmpty(true) && !lastCell.isMerged()) {
                    destTable.getLastRow().removeCell(destTable.getLastRow().getLastCell().getIndex());
                    --continueData.destColumn;
                    if (destTable.getLastRow().getCellCount() == 0) {
                        destTable.removeLastRow();
                        --continueData.destRow;
                    }
                }
            } else {
                // With no rows the counters still step back. A destRow of -1 makes the next call
                // restart at row 0, column 0.
                --continueData.destRow;
                --continueData.destColumn;
            }
        }

        currentCellData.processed = true;
        return continueData;
    }

    private CellCopyState processForEachRegion(DocIterator li, CellInfo[][] cellData, CellIterator tableIter, DocIterator startOfForEachIter, ListWrapper tagPairs, Boolean[] ignoredRows) throws TagException, DataSourceException, IOException, TemplateParseException, OutputLimitationException, TinyException {
        CellCopyState continueData = expandTableForEach(li, cellData, tableIter, startOfForEachIter, tagPairs, ignoredRows);
        tableIter = continueData.endForEachCells;
        DocIterator endOfForEachIter = continueData.docIterator;

        // The rest of the cell after the forEach is walked with a copy of the end iterator.
        DocIterator remainderOfCellIter = endOfForEachIter.duplicate();
        while (remainderOfCellIter.hasNext()) {
            Element cellElem = remainderOfCellIter.peek();
            // A further forEach in the same cell recurses, and its state replaces the result of
            // this one.
            if (cellElem instanceof ForEachTag) {
                continueData = processForEachRegion(li, cellData, tableIter, remainderOfCellIter, tagPairs, ignoredRows);
                break;
            }
            remainderOfCellIter.advance();
            // Whether a row is ignored is read at the current position of the table iterator,
            // which the expansion may have moved.
            if (!ignoredRows[tableIter.rowIndex])
                remainderOfCellIter = cellElem.accept(this, remainderOfCellIter, 0);
        }
        return continueData;

    }

}
