package net.evsavo.xmlreport;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import net.evsavo.datasource.DataSourceProvider;
import net.evsavo.document.DocBody;
import net.evsavo.document.DocHeader;
import net.evsavo.document.DocIterator;
import net.evsavo.document.Document;
import net.evsavo.document.ListBody;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementParaEnd;
import net.evsavo.document.element.ElementPsuedoEnd;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.engine.ExpandContext;
import net.evsavo.env.Assertions;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.InvalidImportException;
import net.evsavo.env.Logger;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.DocumentPosition;
import net.evsavo.format.TemplateParseException;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.ImportTag;
import net.evsavo.tags.TagException;
import net.evsavo.util.AccessProviders.BaseAccessProvider;
import net.evsavo.util.AssertException;
import net.evsavo.xmlreport.errorhandling.ErrorHandler;
import net.evsavo.xmlreport.xsnv.ElementBuildState;
import net.evsavo.xmlreport.xsnv.cells.TableGrid;
import net.evsavo.xmlreport.xsnv.processor.DocumentImporter;

public class TagProcessor implements ExpandContext {

    private static final Logger log = Logger.getLogger(TagProcessor.class);
    private List<BaseAccessProvider> accessProviders = null;
    private ProcessReportAPI processApi;

    /** Input properties. */
    private final ReportProperties properties;

    /** True if conditional processing is on (if tags do something) */
    private boolean ifSkipping = false;

    private boolean caseSkipping = false;

    /** depth of table (how many tables nested). */
    private int depth = 0;

    /** Location of error messages. */
    private ErrorHandler errorHandler = new ErrorHandler();

    private BaseTag lastTag;
    private int pendingIndex;
    private int aCount;

    public int count = 0;

    /** All data sources, by name. */
    private Map<String, DataSourceProvider> dataSourceProviders;

    private ProcessReport.PhoneHomeStats phoneHomeStats;

    private Locale locale;

    /** document being processed */
    private Document document;
    private DocHeader docHeader;
    private DocBody body;
    public int currentLevel = 0;
    UdtUpdate[] udtUpdates;

    public RemoveMode removeMode;

    /** Tag that caused this element to be output, may be null. */
    private BaseTag currentTag;

    /**
     * Last location in document processed - i.e. document processing position.
     */
    private DocumentPosition position = mainPosition;

    public List<ImportInfo> importInfos;
    /**
     * getNames(false) reads the last list of this stack.
     */
    public List<List<ImportInfo>> importStacks = new ArrayList<List<ImportInfo>>();

    /** Current processing state during the element import process. */
    public ElementBuildState xsnvState = new ElementBuildState();

    void finishSkipSection(DocBody skipDoc, DocIterator li, ElementPara endPara, ElementChar endChar, boolean removed)
            throws DataSourceException, TagException, OutputLimitationException, IOException, TemplateParseException,
            InvalidImportException {
        assert (skipDoc != null);
        // skipDoc must be finished before matchTableRows reads its table depth and open rows.
        skipDoc.finish();

        // Body tables are trimmed or rebuilt to skipDoc's depth before any cell is merged. The
        // code below assumes both sit at the same table level.
        matchTableRows(body, skipDoc, li);
        if (!li.hasNext())
            return;

        Element endElem = body.getLastElement(), nextElem = li.nextElement();

        //if we don't have an end element, see if we can skip the pseudo end.
        if (endElem == null) {
            if (nextElem instanceof ElementPsuedoEnd)
                body.setSkipNext(true);
            return;
        }

        boolean setSkipNext = false;
        if (nextElem instanceof ElementPsuedoEnd) { // the skip level has moved the level behind the end tag
            // The pseudo end has already been consumed, so the real next element is read from the
            // enclosing level. setSkipNext is then re-applied near the end.
            nextElem = li.getLevel(li.getLevelCount() - 2).getNextElement(); // 2 - one to go to the skip tag and another to make it the next tag
            setSkipNext = true;
        }

        AssertException._assert(endElem.getType() != 16);
        if (nextElem == null) // nothing follows, abort now to prevent NPE
            return;

        // vertical merges in the ending table cannot run past its last row
        if (endElem.getType() == 15) {
            ElementTable table = (ElementTable)endElem;
            for (int ii = 0; ii < table.getRowCount(); ii++) {
                for (int jj = 0; jj < table.getRow(ii).getCellCount(); jj++) {
                    ElementCell c = table.getRow(ii).getCell(jj);

                    // This is the number of rows from this one to the end of the table. With 5
                    // rows and ii = 3 it is 2, so a merge count of 4 is cut back to 2. On the last
                    // row (ii = 4) it is 1, and the merge is cleared because it would span only
                    // its own cell.
                    int numVertMerged = table.getRowCount() - ii;
                    if (c.isVertMergeStart() && c.getVertMergeCount() >= numVertMerged) {
                        if (numVertMerged <= 1)
                            c.clearVertMerge();
                        else
                            c.setVertMergeCount(numVertMerged);
                    }
                }
            }

            // Copies of the end paragraph and char are appended after the table, except when the
            // next element is of type 15, 19 or 6.
            if (nextElem.getType() != 15 && nextElem.getType() != 19 && nextElem.getType() != 6) {
                processElement(li, endPara.copy(3, 0), false);
                processElement(li, endChar.copy(3, 0), false);
            }
        }

        //merge cell with a at the end
        if (!removed && endElem.getType() == 3
                && body.hasCellAt(body.getStackSize() - 2)
                && body.getCellAt(body.getStackSize() - 2).isEmpty(true)) {
            // Closes the last element and reopens the enclosing cell, so the end element becomes
            // that cell and the cell-merge step below runs on it.
            body.closeLast();
            body.getOpenCell().reopen();
            endElem = body.getOpenCell();
            AssertException._assert(endElem.getType() == 2);
        }

        //merge the end of the body cell with the beginning of the skip cell.
        if (endElem.getType() == 2) {
            ElementCell endCell = (ElementCell) endElem;
            assert skipDoc.getTableDepth() > 0;
            int skipTableIndex = skipDoc.getTableIndex(skipDoc.getTableDepth());
            boolean skipDocHasRows = skipDoc.getTable(skipTableIndex).hasOpenRow();
            // Without keep-format, the format comes from the iterator's cell when the iterator is
            // deep enough to hold a table at skipTableIndex, otherwise from skipDoc's cell.
            if (!docHeader.isKeepFormat() && skipDocHasRows) {
                if (li.getLevelCount() > skipTableIndex && li.getTable(skipTableIndex) != null)
                    endCell.copyFormat(li.getCell(skipTableIndex), false, true);
                else
                    endCell.copyFormat(skipDoc.getCellAt(skipTableIndex), false, true);
            } else if (skipDocHasRows) {
                //take the properties from the cell on the skipDoc table, but keep the width of this cell.
                ElementCell cellSrc = skipDoc.getCellAt(skipTableIndex);
                if (!endCell.getCellProperties().equals(cellSrc.getCellProperties())) {
                    // Width value, units and twips are saved first because copyFrom overwrites
                    // them. They are put back so the cell keeps its own width and takes everything
                    // else from cellSrc.
                    int width = endCell.getCellProperties().getWidth().getValue();
                    char widthUnits = endCell.getCellProperties().getWidth().getUnits();
                    int widthTwips = endCell.getCellProperties().getWidthTwips();
                    endCell.getCellProperties().copyFrom(cellSrc.getCellProperties());
                    endCell.getCellProperties().setWidth(widthUnits, width);
                    endCell.getCellProperties().setWidthTwips(widthTwips);
                    endCell.copyState(cellSrc); // get the linkState etc
                }
            }

            ElementTable destBodyTable = body.getCurrentTable(); // this is the table we are merging the skipDoc with
            ElementRow destBodyRow = destBodyTable.getLastRow();
            // copy the row in skipDoc to the bodyRow if the row holds only this cell
            if (destBodyRow.getCellCount() == 1 && skipDocHasRows) {
                destBodyRow.copyFormat(skipDoc.getRow(skipTableIndex), false, false);

                //if there is only one row, then we would not have added a <table>.
                if (destBodyTable.getRowCount() == 1)
                    destBodyTable.copyFormat(skipDoc.getTable(skipTableIndex), false);
            }

            // The cell is closed with copies of the end paragraph and char unless a type 6 element
            // follows. endElem is refreshed so the check below sees what was just added.
            if (nextElem == null || nextElem.getType() != 6) {
                processElement(li, endPara.copy(1, 0), false);
                processElement(li, endChar.copy(1, 0), false);
                endElem = body.getLastElement();
            }
            // Only a cell that starts a vertical merge becomes the attach point for later merges
            // of the matching source cell.
            if (endCell.isVertMergeStart())
                recordMergedCell(endCell, li);
        }

        if (endElem instanceof ElementChar)
            {
            if (!endElem.equals(endChar))
                processElement(li, endChar.copy(3, 0), false);
        } else if (endElem.getType() != 6 && endElem.getType() != 15 &&
                !xsnvState.getCurrent().getEndChar().equals(endChar) && body.getOpenPara() instanceof ElementPara ){ //not at the end of para, so add a close tag to body
            processElement(li, endChar.copy(3, 0), false);
        }

        // The pseudo end was stepped over above, so skipNext is set again when no paragraph is
        // open.
        if (setSkipNext && body.getOpenPara() == null)
            body.setSkipNext(true); //need to re-mark where we were nested
        // When the iterator is on a paragraph and no paragraph is open in body, one is made
        // available so that plain text which follows has a place to go.
        if (li.getCurrent() instanceof ElementPara && (!(nextElem instanceof ElementParaEnd)) && body.getOpenPara() == null) {
            if (body.getLastElement() instanceof ElementPara) { //put the para we have back in so we can include plain text
                body.setCurrent(body.getLastElement());
                body.setSkipNext(false);
            } else if (!(body.getLastElement() instanceof ElementTable) && !li.isInTable() && !(nextElem instanceof ElementPara)) {
                //add/close a para so we can stick in our text.
                int propsMode = 3;
                int bodyMode = 0;
                body.add(endPara.copy(propsMode, bodyMode));
                body.add(endChar.copy(propsMode, bodyMode));
                body.setSkipNext(false);
            }
        }
    }

    /**
     * Makes endCell the cell that later vertical merges of the matching source cell are attached to.
     * @param endCell Body cell that starts a vertical merge.
     * @param li iterator positioned in the source table.
     */
    private void recordMergedCell(ElementCell endCell, DocIterator li) {
        assert endCell.isVertMergeStart() : endCell;

        int tableDepth = li.getTableDepth();
        assert tableDepth > 0 : tableDepth; //cannot merge a cell not in a table
        int tableIndex = li.getTableIndex(tableDepth);
        int rowInd = li.getRowIndex(tableIndex);
        int cellInd = li.getCellIndex(tableIndex);
        ElementTable table = li.getTable(tableIndex);
        assert table != null : tableIndex;
        ElementRow row = table.getRow(rowInd);
        assert row != null : rowInd;
        ElementCell cell = row.getCell(cellInd);
        assert cell != null : cellInd;

        int refId = cell.getReferenceId();
        CellMergeTracker vmInfo = stateAt(li, tableIndex);

        assert vmInfo.firstCellsById.containsKey(refId);
        // put replaces the earlier first cell for this reference id. The assert requires the id to
        // be tracked already.
        vmInfo.firstCellsById.put(refId, endCell); //from this point on the next merge is matched with this (ending) cell.
    }

    /**
     * For every row on the end of start, see if the row on the end of match is the same row.
     *
     * @param start data source we start from
     * @param match data source we have to match rows to.
     * @param li doc iterator for match (and current position for global iterator).
     */
    private void matchTableRows(DocBody start, DocBody match, DocIterator li) {
        //trim off start tables we are deeper than match on
        trimTablesToDepth(start, match.getTableDepth());

        //now build the rows from the match back up to where start is (at same depth).
        while (start.getTableDepth() < match.getTableDepth()) {
            Element last = start.getLastElement();
            if (last == null) {
                Assertions.fail();
                break;
            }
            if (last instanceof ElementChar) {
                ListBody lb = start.getListBody(start.getStackSize() - 2);
                if (lb.size() < 2)
                    break;
                if (!(lb.getLast() instanceof ElementPara)) { // Make sure the last element is a paragraph
                    Assertions.fail();
                    break;
                }
                // After the trailing paragraph, the element before it must be a table. Only a
                // blank paragraph may be thrown away here, so non-blank text stops the rebuild.
                last = (Element) lb.get(lb.size() - 2);
                if (!(last instanceof ElementTable)) // the second from the last element must be an ElementTable
                    break;
                if (!((ElementPara) (lb.getLast())).isBlank()) {
                    Assertions.fail(start.describe());
                    break;
                }
                // Closing and then discarding the paragraph leaves the table as the last element,
                // so the row checks below run on it.
                start.closeLast();
                start.discardLast(); //no need for the text in it.
            }
            if (last.getType() != 15) //must end with a table
                break;
            ElementTable table = (ElementTable) last;
            if (!table.hasOpenRow()) //the row must not be done yet
                break;
            ElementRow row = table.getLastRow(); //what row are we currently building?

            int depth = match.getTableDepth(); //which depth are we looking at in the match objects?
            int index = match.getTableIndex(depth); //which table are we working on?
            if (!match.getTable(index).hasOpenRow() || !match.getRow(index).equals(row)) //is the latest row incomplete or not equal? if it is finished and equal, we're ok so far.
                break;
            //we've matched 1 table and 1 row up the chain, now add identical cells to our latest row
            start.add(table);
            // Each pass adds one table level: the table, a copy of the iterator's row and a clone
            // of that row's first cell.
            ElementRow startRow = li.getRow(li.getTableDepth());
            start.add(startRow.copy(3, 0));
            ElementCell cell = startRow.getCell(0);
            ElementCell newCell = cloneCell(li, cell, true);

            start.add(newCell);
            Assertions.check(start.getLastElement().getType() == 15);
        }
        //build rows up to match/match row

        rebuildRowsToDepth(start, match, li);
    }

    /**
     * Recreate the rows until the adjustee matches their depth.
     *
     * @param adjustee doc we are matching (so we need rows added).
     * @param desired doc that adjustee has to match to.
     * @param li where to get the rows
     */
    private void rebuildRowsToDepth(DocBody adjustee, DocBody desired, DocIterator li) {

        // Each pass goes one table level deeper. It adds that level's table, row and cell, then
        // one paragraph and char so the cell has content to be created with.
        while (adjustee.getTableDepth() < desired.getTableDepth()){
            // Close paragraph if last is an open one.
            if(adjustee.getOpenPara() != null)
                adjustee.closeLast();

            // a cell holding only an empty paragraph is cleared so it is not duplicated.
            Element mostRecentElem = body.getListBody().getMostRecent();
            if(mostRecentElem != null && mostRecentElem instanceof ElementPara) {
                ElementPara para = (ElementPara) mostRecentElem;
                if (para.getParent() instanceof ElementCell) {
                    if (((ElementCell) para.getParent()).getBody().size() == 1) {
                        ElementCell cell = (ElementCell) para.getParent();
                        if(cell.getBody().getFirst() instanceof ElementPara) {
                            if (para.isBlank()) {
                                cell.getBody().clear();
                            }
                        }
                    }
                }
            }
            // index of desired rows
            int depth = li.getTableIndex(adjustee.getTableDepth() + 1);
            // here we get the table
            adjustee.add((Element) li.getTable(depth).copy(3, 0));
            //here we get the row
            adjustee.add(li.getRow(depth).copy(3, 0));

            ElementCell cell = li.getCell(depth);
            adjustee.add(cloneCell(li, cell, true));

            //the cell needs an actual para and char to get created, so add copies of its last ones.
            ListIterator liCell = cell.getBody().listIterator(cell.getBody().size());
            boolean usedFirst = false;

            // The cell body is walked backwards and stops at the last paragraph. Elements that are
            // not paragraphs are passed over.
            while (liCell.hasPrevious() && !usedFirst) {
                Element elemCell  = (Element) liCell.previous();
                switch (elemCell.getType()) {
                    case 6: {
                        adjustee.add(elemCell.duplicate(3, 0));
                        //we also need the last char in the para to create the text location for the paragraph.
                        ListIterator liBody = ((ElementPara)elemCell).getBody().listIterator(((ElementPara)elemCell).getBody().size());
                        boolean usedOnetoCreatePara = false;
                        // Only the last char of that paragraph is copied. It is what gives the
                        // paragraph a text location.
                        while (liBody.hasPrevious() && !usedOnetoCreatePara) {
                            Element elemBody = (Element) liBody.previous();
                            if (elemBody instanceof ElementChar) {
                                adjustee.add(elemBody.duplicate(3, 0));
                                usedOnetoCreatePara = true;
                            }
                        }
                        // A paragraph with no char cannot be rebuilt here.
                        AssertException._assert(usedOnetoCreatePara);
                        usedFirst = true;
                        break;
                    }
                }
            }
        }
    }

    //closes the tables of adjustee that are deeper than desiredDepth, fixing up the last row of each.
    private static void trimTablesToDepth(DocBody adjustee, int desiredDepth) {
        // The open paragraph is closed first so that closeLast in the loop closes tables, not a
        // paragraph.
        if (adjustee.getTableDepth() > desiredDepth && adjustee.getOpenPara() != null)
            adjustee.closeLast(); //lose the para to make sure state good
        while (adjustee.getTableDepth() > desiredDepth) {
            ElementTable table = (ElementTable) adjustee.getOpenTable();
            if (table == null) {
                Assertions.fail();
                return;
            }
            ElementRow row = (ElementRow) table.getLastRow();

            //but the last cell won't be merged, so fix if necessary
            if (row.getLastCell().isEmpty(true)) {
                // A trailing empty cell is dropped, and if that empties the row, the row is
                // dropped too.
                row.removeCells(row.getCellCount() - 1, 1);
            }

            if (row.getCellCount() == 0) {
                table.removeRows(table.getRowCount() - 1, 1);
            } else if (table.getRowCount() > 1) {
                int cellWidth = 0;
                for (int ii=0; ii < row.getCellCount(); ii++)
                    cellWidth += (int) row.getCell(ii).getCellProperties().getWidthTwips();
                // This is the table width left uncovered by this row's cells, clamped at 0. With a
                // 9000-twip table and cells summing to 6000, twipsAfter is 3000.
                int twipsAfter = table.getFormat().getWidthTwips() - cellWidth;
                row.getFormat().setTwipsAfter(Math.max(twipsAfter, 0));
                int numCells = 0;
                // Counts the grid columns the row's cells reach into, including a partly covered
                // one. With 3000-twip columns, 6000 uses 2 columns and 5000 also gives 2 (3000 +
                // 2000). With 4 columns, cellsAfter is then 2.
                for (int ii=0; ii < table.getColumnCount() && cellWidth > 0; ii++) {
                    cellWidth -= table.getColumn(ii).getWidth();
                    numCells++;
                }
                row.getFormat().setCellsAfter(table.getColumnCount() - numCells);
            }

            adjustee.closeLast();
            // A table left with no rows is removed from the list body. Once the target depth is
            // reached, the previous element becomes current again so that content continues after
            // it.
            if (table.getRowCount() == 0) {
                ListBody lb = adjustee.getListBody();
                if ((lb.getLast()).getType() == 15) {
                    if (((ElementTable) lb.getLast()).getRowCount() == 0) {
                        lb.dropLast(); // Remove the ElementTable
                        if (lb.size() > 0) {
                            if(adjustee.getTableDepth() == desiredDepth) {
                                adjustee.setCurrent(lb.getLast());
                                adjustee.setSkipNext(false);
                            }
                        }
                    }
                }
            }
        }
    }

    private static final String[] DOC_EXTENSIONS = { "docx", "docm", "htm", "html", "rtf", "xlsx", "xlsm", "xml"};
    private static final String[] IMAGE_EXTENSIONS = { "bmp", "dib", "gif", "jpeg", "jpg", "png", "tif", "tiff"};

    /**
     * Matching ignores case but is exact against the listed names, so an extension with a leading
     * dot does not match. Null or empty gives false.
     */
    private static boolean isDocExtension(String ext) {
        if (ext == null || ext.length() == 0)
            return false;
        for (String extDoc : DOC_EXTENSIONS)
            if (ext.compareToIgnoreCase(extDoc) == 0)
                return true;
        return false;
    }

    private static boolean isImageExtension(String ext) {
        if (ext == null || ext.length() == 0)
            return false;
        for (String extDoc : IMAGE_EXTENSIONS)
            if (ext.compareToIgnoreCase(extDoc) == 0)
                return true;
        return false;
    }

    private DocIterator importDocument(DocIterator li, String filename, final InputStream data, ImportTag.StripMode stripMode, String sectionWhere, String encoding, boolean useChildStyles, boolean useParentFormat,
                            boolean fromTag, boolean inline)
            throws DataSourceException, IOException, TagException, TemplateParseException, OutputLimitationException,
            TinyException, InvalidImportException {
        // The import count is raised before delegating, so failed imports are counted too.
        phoneHomeStats.numTemplateImports++;
        return new DocumentImporter(this).importDocument(li, data, encoding, stripMode, sectionWhere, filename, useChildStyles, useParentFormat, fromTag, inline);
    }

    private DataSourceProvider getDataSource(String name) throws DataSourceException {
        // An exact name match is checked first, so a provider registered under the empty name
        // wins. Otherwise an empty name takes the first provider in map iteration order, and an
        // empty map throws NoSuchElementException.
        DataSourceProvider provider = dataSourceProviders.get(name);
        if (provider != null)
            return provider;
        if (name.length() == 0) {
            provider = dataSourceProviders.values().iterator().next();
            return provider;
        }
        DataSourceException ex = new DataSourceException(String.format("Data source name '%s' does not exist.", name), 0);
        ex.setProperties(getCurrentTag());
        throw ex;
    }

    public ReportProperties getProperties() {
        return properties;
    }

    @Override
    public DocBody getBody() {
        return body;
    }

    @Override
    public Document getDocument() {
        return document;
    }

    @Override
    public DocHeader getHeader() {
        return docHeader;
    }

    @Override
    public ProcessReport getReport() {
        return getReport2();
    }

    @Override
    public Locale getLocale() {
        return locale;
    }

    @Override
    public void onBegin() {
        count ++;
    }

    @Override
    public void onEnd() {
        count --;
    }

    @Override
    public DocumentPosition getPosition() {

        return position;
    }

    @Override
    public BaseTag getCurrentTag() {
        return currentTag;
    }

    @Override
    public String[] getNames(boolean useMainList) {
        // With useMainList false, the names come from the last list in importStacks, which must
        // not be empty. Names keep list order.
        List<ImportInfo> listImports = useMainList ? importInfos : importStacks.get(importStacks.size() - 1);
        String[] importStack = new String[listImports.size()];
        for (int ii=0; ii < listImports.size(); ii++)
            importStack[ii] = listImports.get(ii).getFilename();
        return importStack;
    }

    @Override
    public int getBlockLevel() {
        return currentLevel;
    }

    @Override
    public ElementBuildState getStats() {
        return xsnvState;
    }

    @Override
    public void setValue(RemoveMode value) {
        removeMode = value;
    }

    // if the pending skipped start cell is on the destination row and empty, give it the format of the current cell.
    private void applySkippedCellFormat(int currentRow, int currentColumn, int destCurrentRow, TableGrid tableData) {
        lastTag = null;
        // pendingIndex and aCount give the cell and row of the pending skipped start cell. They
        // are used only when aCount is the destination row, and both are reset to -1 afterwards.
        if (pendingIndex >= 0 && aCount >= 0 && destCurrentRow == aCount) {
            ElementCell skippedStartCell = body.getCurrentTable().getRow(aCount).getCell(pendingIndex);
            if (skippedStartCell.isEmpty(true)) {
                // tableData.cells is indexed by row, then column.
                ElementCell currentCell = tableData.cells[currentRow][currentColumn].cell;
                skippedStartCell.getCellProperties().copyFrom(currentCell.getCellProperties());
                skippedStartCell.copyState(currentCell);
            }
        }
        pendingIndex = -1;
        aCount = -1;
    }

    private static class ParaCharPair {
        ElementPara para = null;
        ElementChar ch = null;
    }

    public enum LinkState {
        LINK_NONE, LINK_GOOD, LINK_EMPTY;

        public static final LinkState[] copyValues() {
            return (LinkState[])values().clone();
        }

        /**
         * Enum.valueOf throws for a name that is not a constant.
         */
        public static final LinkState fromName(String name) {
            return (LinkState)Enum.valueOf(LinkState.class, name);
        }
    }

    public enum RemoveMode {
        REMOVE_NADA, REMOVE_NO, REMOVE_YES;

        public static final RemoveMode[] copyValues() {
            return (RemoveMode[])values().clone();
        }

        public static final RemoveMode fromName(String name) {
            return (RemoveMode)Enum.valueOf(RemoveMode.class, name);
        }
    }

    private static class VertCell {
        /** First cell of the vertical merge, if any. null otherwise. */
        ElementCell cell;
        /** Table row of that first cell. */
        int rowIndex;

        public VertCell(ElementCell firstVertParent, int firstVertRowIndex) {
            this.cell = firstVertParent;
            this.rowIndex = firstVertRowIndex;
        }

        public boolean hasCell() {
            return cell != null;
        }

        /**
         * A start with a merge count below 2 has no cell linked to it, so its merge flag is
         * cleared.
         */
        public void release() {
            if (cell != null && cell.getVertMergeCount() < 2) {
                //do not keep if there is nothing to link to.
                cell.clearVertMerge();
            }
            cell = null;
        }
    }

    private static class TableBounds {
        private int startIndex;
        private int endIndex;

        /**
         * Both indices stay -1 when the body has no current table.
         */
        public TableBounds(DocBody body) {
            startIndex = -1;
            endIndex = -1;
            ElementTable table = body.getCurrentTable();
            if (table != null) {
                int level = table.getLevel();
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

    private static class CellMergeTracker {
        private Map<Integer, ElementCell> firstCellsById = new Hashtable<Integer, ElementCell>();
        private Map<Integer, ElementCell> pendingCellsById = new HashMap<Integer, ElementCell>();
        private boolean changed;

        private void registerCell(ElementCell cell) {
            // changed is set even for cells that are not merged.
            changed = true;
            if (!cell.isVertMerged())
                return;
            if (cell.isVertMergeStart()) {
                // pendingCellsById must allow null values. A null entry means a merge start has
                // been seen but no destination cell has taken it yet, and a Hashtable would reject
                // that null.
                pendingCellsById.put(cell.getReferenceId(), null);
            } else {
                // A continuation lowers the merge count of the destination first cell recorded for
                // its start's reference id.
                ElementCell destFirst = firstCellsById.get(cell.getVertMergeStart().getReferenceId());
                if (destFirst != null)
                    destFirst.setVertMergeCount(destFirst.getVertMergeCount() - 1);
                else
                    Assertions.fail();
            }
        }

        /**
         * If this cell matches by ref id and this cell continues a merge, then it becomes the first cell of the merge
         * or is linked to the first cell already recorded.
         * @param srcReferenceId reference id of source cell wanting to be merged.
         * @param destCell cell to check for this.
         */
        private void linkMergedCell(int srcReferenceId, ElementCell destCell) {
            // The first matching continuation becomes the start of the merge, and later ones link
            // to it and raise its count. Reference ids not registered as pending are ignored.
            if (!destCell.isVertMergeContinue() || !pendingCellsById.containsKey(srcReferenceId))
                return;
            ElementCell first = pendingCellsById.get(srcReferenceId);
            if (first == null) {
                pendingCellsById.put(srcReferenceId, destCell);
                destCell.startVertMerge();
            } else {
                destCell.linkVertMerge(first);
                first.setVertMergeCount(first.getVertMergeCount() + 1);
            }
        }

        private void forgetCell(ElementCell cell) {
            // Once removed, later continuations with this reference id are no longer linked.
            pendingCellsById.remove(cell.getReferenceId());
        }

        private void trackTable(ElementTable table) {
            if (table.getRowCount() == 0)
                return;
            // Each entry tracks one grid column, starting at the row's cellsBefore offset, and a
            // cell occupies colSpan entries. With cellsBefore 1 and spans 2 and 1, the cells take
            // columns 1–2 and 3.
            List<VertCell> listCellInfo = new ArrayList<VertCell>(table.getRow(0).getCellCount());
            for (int indexRow = 0; indexRow < table.getRowCount(); indexRow++) {
                ElementRow rowOn = table.getRow(indexRow);
                int columnOn = rowOn.getFormat().getCellsBefore(); //index into vmci

                for (int indexCell = 0; indexCell < rowOn.getCellCount(); indexCell++) {
                    ElementCell cellOn = rowOn.getCell(indexCell);
                    //grow array as we need
                    for (int index = listCellInfo.size(); index < columnOn + cellOn.getColSpan(); index++) {
                        listCellInfo.add(new VertCell(null, 0));
                    }
                    VertCell vmci = listCellInfo.get(columnOn);

                    //if this cell continues a merge, link it to the cell above, else make it the vertical starting point.
                    //a merge start resets the starting point, any other cell releases it.
                    if (cellOn.isVertMergeContinue()) {
                        // A continuation links upward only to a start with the same column span.
                        // Otherwise it becomes a new start.
                        if (vmci.hasCell() && vmci.cell.getColSpan() == cellOn.getColSpan()) {
                            cellOn.linkVertMerge(vmci.cell);
                            vmci.cell.setVertMergeCount(vmci.cell.getVertMergeCount() + 1);
                        } else {
                            //cannot link with cell above
                            vmci.release();
                            //and become vertical start
                            cellOn.startVertMerge();
                            listCellInfo.set(columnOn, new VertCell(cellOn, indexRow));
                        }
                    } else if (cellOn.isVertMergeStart()) {
                        vmci.release();
                        //become vertical start
                        cellOn.setVertMergeCount(1);
                        listCellInfo.set(columnOn, new VertCell(cellOn, indexRow));
                    } else {
                        //cell never vertically linked, so release for next row.
                        vmci.release();
                    }

                    //release entries for next row cells that do not line up
                    for (int index = 1; index < cellOn.getColSpan(); index++)
                        listCellInfo.get(columnOn + index).release();

                    columnOn += cellOn.getColSpan();
                }
            }
            // Starts still open after the last row are released. Any that gained no continuation
            // lose their merge.
            for (VertCell vmci : listCellInfo) {
                vmci.release();
            }
        }
    }
}
