package net.evsavo.xmlreport;

import java.io.IOException;
import net.evsavo.datasource.DataSourceIterator;
import net.evsavo.datasource.DataSourceNode;
import net.evsavo.document.DocBody;
import net.evsavo.document.DocIterator;
import net.evsavo.document.Document;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.engine.ExpandContext;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.InvalidImportException;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.format.TemplateParseException;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.EndForEachTag;
import net.evsavo.tags.EndIfTag;
import net.evsavo.tags.ForEachTag;
import net.evsavo.tags.IfTag;
import net.evsavo.tags.TagException;
import net.evsavo.util.ForEachChecker;
import net.evsavo.util.ImportErrorLog;
import net.evsavo.xmlreport.errorhandling.ErrorHandler;
import net.evsavo.xmlreport.xsnv.CellCopier;
import net.evsavo.xmlreport.xsnv.DataSourceRegistry;
import net.evsavo.xmlreport.xsnv.ElementBuildState;
import net.evsavo.xmlreport.xsnv.cells.BoundedCellIterator;
import net.evsavo.xmlreport.xsnv.cells.CellData;
import net.evsavo.xmlreport.xsnv.cells.CellRangeIterator;
import net.evsavo.xmlreport.xsnv.cells.CellWriteState;
import net.evsavo.xmlreport.xsnv.cells.TableGrid;
import net.evsavo.xmlreport.xsnv.cells.TagPosition;

public class TagProcessor implements ExpandContext {
    private ErrorHandler errorHandler = new ErrorHandler();

    /** while set, elements are skipped until the end-if of the same level */
    private BaseTag lastTag;

    /** column position in the body recorded while an if is being skipped */
    private int pendingIndex;

    /** row position in the body recorded while an if is being skipped */
    private int aCount;

    /** copies source cells into the destination table */
    private final CellCopier cellCopier = new CellCopier();

    /** the data sources used by the tags */
    public DataSourceRegistry dataSources;

    /** the document we are working on. */
    private Document document;

    /** the body of the document we are working on. */
    private DocBody body;

    /** where we are in the xsnv document, and how we got here. */
    public ElementBuildState xsnvState = new ElementBuildState();

    /**
     * Expands a forEach that is inside a table.
     *
     * @param docIter the iterator over the template table.
     * @param tableIter the cell iterator positioned at the cell of the forEach start tag.
     * @param xsnvTableIter the iterator positioned at the forEach start tag.
     * @param tableData the cells of the source table.
     * @param startOnExistingCell true to stay on the current destination column when moving to a new row.
     * @return where the expansion ended in the source and the destination table.
     * @throws DataSourceException if a data error was encountered.
     * @throws TagException if the forEach or its end tag is not found.
     */
    private CellWriteState expandTableForEach(DocIterator docIter, CellRangeIterator tableIter, DocIterator xsnvTableIter, TableGrid tableData,
                                              boolean startOnExistingCell) throws TagException, DataSourceException,
            java.io.IOException, TemplateParseException, OutputLimitationException, InvalidImportException {
        if (ForEachChecker.isBroken(docIter, tableData.cells, tableIter, xsnvTableIter, tableData.tagPairs))
            throw new DataSourceException("Something terrible has happened and the attempt to process this <foreach> has failed. Apologies.", 0); //$NON-NLS-1$

        if (!(xsnvTableIter.peekElement() instanceof ForEachTag)) {
            BaseTag tag = (xsnvTableIter.peekElement() instanceof BaseTag) ? (BaseTag)xsnvTableIter.peekElement() : null;
            throw new TagException(13, "Expected <foreach> for table expansion not found.", tag); //$NON-NLS-1$
        }
        ForEachTag tag = (ForEachTag)xsnvTableIter.nextElement();
        DocIterator endOfForEachDocIterator = null;
        CellRangeIterator endOfForEachCellDataIterator = null;

        ElementTable srcTable = docIter.getTable();
        ElementTable destTable = body.getCurrentTable();
        boolean isRowOrder = tag.isRowOrder();
        boolean isBlock = tag.isBlock();
        // blockDepth counts the block forEach expansions that are active on this grid. Every exit
        // path must decrement it again: the empty branch does so itself, and the normal path does
        // so at the end.
        if (isBlock)
            tableData.blockDepth ++;

        // get the position of the end foreach relative to this table
        TagPosition endTagIterPos = null;
        // The end tag is matched by identity against the start tag of each pair. The first match
        // wins.
        for (int i = 0; i < tableData.tagPairs.size(); i ++) {
            ImportErrorLog<TagPosition, TagPosition> pair = tableData.tagPairs.get(i);
            if (pair.first.tag == tag) {
                endTagIterPos = pair.second;
                break;
            }
        }
        // The matching end tag must lie in the same table, or the expansion cannot be laid out.
        if (endTagIterPos == null)
            throw new TagException(19, 1, "The table contains at least one [ForEach] tag with order other than 'legacy'. In this case, ensure that each [ForEach] tag defined within the Word table has its ending tag ([EndForEach]) inside the same table.", tag, null); //$NON-NLS-1$

        // The paragraph and character state at the forEach start are kept. Every later item's cell
        // begins with duplicates of them.
        ElementPara beginPara = xsnvState.current().getPara();
        ElementChar beginChar = xsnvState.current().getChar();

        int srcForEachRow = tableIter.current().row;
        int srcForEachColumn = tableIter.current().column;
        int destForEachRow = body.rowOf(body.getPosition());
        // The forEach's destination cell is the last cell of the current destination row.
        int destForEachColumn = destTable.getRow(destForEachRow).getCellCount() - 1;
        int destCurrentRow = destForEachRow;
        int destCurrentColumn = destForEachColumn;

        // extract the data and process the cell.
        DataSourceIterator itNode = openIterator(tag, dataSources.get(tag.getDataSourceName()), dataSources);
        // The forEach state is pushed before the empty check. In the empty branch it is popped
        // when the end tag is found in its cell. Otherwise it is popped after the item loop.
        xsnvState.push(tag, false);
        if (!itNode.hasNext()) {
            // No entries so get rid of forEach cells
            closeIterator(itNode);
            if (destCurrentColumn != endTagIterPos.column && destForEachRow != endTagIterPos.row) {
                ElementCell currentCell = destTable.getRow(destForEachRow).getCell(destCurrentColumn);
                if (currentCell.isEmpty(true))
                    destTable.getRow(destForEachRow).removeCells(destCurrentColumn, 1);
            }
            // Extract endForEach iterator from the list
            CellRangeIterator endForEachCellDataIterator = tableIter.copy();
            endForEachCellDataIterator.row = endTagIterPos.row;
            endForEachCellDataIterator.column = endTagIterPos.column;

            // Extract body and end foreach tag doc iterator from the cell that contain end foreach tag
            DocIterator cellDocIterator = new DocIterator(tableData.cells[endTagIterPos.row][endTagIterPos.column].elements);
            // With no items, everything in the end cell up to and including the end tag is
            // dropped. The iterator is left just after the end tag.
            while (cellDocIterator.hasNext()) {
                Element next = cellDocIterator.nextElement();
                if (next instanceof EndForEachTag) {
                    // leave the forEach state
                    xsnvState.pop();
                    break;
                }
            }

            // For no entries in block then walk visible cells on the template and copy everything except forEach and EndForEach
            // since no more iterating is allowed to happen
            if (isBlock ) {
                tableIter.row = endTagIterPos.row;
                tableIter.column = endTagIterPos.column;
                // we need to continue walking to get to all the nested and other go back tables
                while (cellDocIterator.hasNext()) {
                    Element elem = cellDocIterator.nextElement();
                    if (elem instanceof ElementPara && body.hasOpenPara())
                        body.closePara();

                    // in ignored cells only end-if tags are processed
                        if ((!(elem instanceof EndIfTag)) && (tableData.isIgnored(tableIter.row, tableIter.column)))
                        continue;
                    cellDocIterator = elem.accept(this, cellDocIterator, 0);
                }

                // now we process the cells that are to the extreme right of the contents.
                int srcPostBlockStartRow = srcForEachRow;
                // The post-block range is the columns right of the end tag, from the forEach row
                // down to the end tag row.
                int srcPostBlockStartColumn = endTagIterPos.column + 1;
                int srcPostBlockEndRow = endTagIterPos.row;
                int srcPostBlockEndColumn = tableData.cells[endTagIterPos.row].length - 1;
                // This is skipped when nothing lies right of the end tag column in the forEach
                // row.
                if (srcPostBlockStartColumn < tableData.cells[srcForEachRow].length) {
                    int destPostBlockCurrentRow = destForEachRow;
                    // first post block row
                    CellRangeIterator postBlockCellDataIterator = new BoundedCellIterator(tableData.cells, srcPostBlockStartRow, srcPostBlockStartColumn, srcPostBlockEndRow, srcPostBlockEndColumn);
                    if (postBlockCellDataIterator.hasNext()) {
                        CellData postBlockCellData = postBlockCellDataIterator.advance();
                        this.copyCell(tableData.cells, postBlockCellDataIterator.row, postBlockCellDataIterator.column,
                                destPostBlockCurrentRow, destTable.getRow(destPostBlockCurrentRow).getCellCount(),
                                isBlock, isRowOrder, false, true);
                        DocIterator liSub =
                                new DocIterator(tableData.cells[postBlockCellDataIterator.row][postBlockCellDataIterator.column].elements);
                        while (liSub.hasNext()) {
                            Element nextElem = liSub.peekElement();

                            // check for nested forEach
                            if (nextElem instanceof ForEachTag) {
                                // A nested forEach takes over the rest of this cell. The
                                // destination row only ever moves forward.
                                CellWriteState continueData = expandTableForEach(docIter, postBlockCellDataIterator,
                                        liSub, tableData, true);
                                if (continueData.row > destCurrentRow) {
                                    destCurrentRow = continueData.row;
                                    destCurrentColumn = continueData.column;
                                }
                                break;
                            }
                            else {
                                liSub.nextElement();
                                if (!tableData.isIgnored(postBlockCellDataIterator.row, postBlockCellDataIterator.column))
                                    liSub = nextElem.accept(this, liSub, 0);
                            }
                        }
                        // done marks the source cell as already written, so it is not written
                        // again on the first destination row.
                        postBlockCellData.done = true;
                    }
                    while (postBlockCellDataIterator.hasNext()) {
                        int oldRow = postBlockCellDataIterator.current().row;
                        CellData postBlockCellData = postBlockCellDataIterator.advance();
                        int currentRow = postBlockCellData.row;
                        // A new source row moves to the next destination row, but never past the
                        // last existing destination row. Any remaining post-block cells are
                        // dropped then.
                        if (oldRow != currentRow) {
                            if (destPostBlockCurrentRow >= destTable.getRowCount() - 1)
                                break;
                            else
                                destPostBlockCurrentRow++;
                        }
                        // A cell that is already done is skipped only while still on the first
                        // destination row.
                        if (!postBlockCellData.done || srcPostBlockStartRow != destPostBlockCurrentRow) {
                            this.copyCell(tableData.cells, postBlockCellDataIterator.row, postBlockCellDataIterator.column,
                                    destPostBlockCurrentRow, destTable.getRow(destPostBlockCurrentRow).getCellCount(), true,
                                    isRowOrder, false, false);
                            DocIterator liSub =
                                    new DocIterator(tableData.cells[postBlockCellDataIterator.row][postBlockCellDataIterator.column].elements);
                            while (liSub.hasNext()) {
                                Element nextElem = liSub.peekElement();

                                // check for nested forEach
                                if (nextElem instanceof ForEachTag) {
                                    CellWriteState continueData = expandTableForEach(docIter, postBlockCellDataIterator,
                                            liSub, tableData, true);
                                    if (continueData.row > destCurrentRow) {
                                        destCurrentRow = continueData.row;
                                        destCurrentColumn = continueData.column;
                                    }
                                    break;
                                }
                                else {
                                    liSub.nextElement();
                                    if (!tableData.isIgnored(postBlockCellDataIterator.row, postBlockCellDataIterator.column) &&
                                            !((tag instanceof ForEachTag) && nextElem instanceof EndForEachTag))
                                        liSub = nextElem.accept(this, liSub, 0);
                                }
                            }
                        }
                        postBlockCellData.done = true;
                    }

                    // if any row is less than the max number of columns, copy unused cell data to it.
                    int maxRowLength = destTable.getRow(0).getCellCount();
                    for (int numRow = 1; numRow < destTable.getRowCount(); numRow ++) {
                        while (destTable.getRow(numRow).getColumnCount() < maxRowLength) {
                            if (!postBlockCellDataIterator.hasNext())
                                postBlockCellDataIterator.reset();
                            postBlockCellDataIterator.advance();
                            this.copyCell(tableData.cells, postBlockCellDataIterator.row, postBlockCellDataIterator.column,
                                    numRow, destTable.getRow(numRow).getCellCount(), false, isRowOrder, false, false);
                        }
                    }
                }
                // The caller resumes after the last cell of the post-block range.
                tableIter.row = srcPostBlockEndRow;
                tableIter.column = srcPostBlockEndColumn;
                endForEachCellDataIterator = tableIter;

                tableData.blockDepth --;
            }
            // With no items, the destination position returned is still the forEach position.
            return new CellWriteState(endForEachCellDataIterator, cellDocIterator, destCurrentRow, destCurrentColumn);
        }

        // copy column entries
        if (tag.isColumnOrder()) {
            // Each source cell left of the forEach in its row is copied onto the destination
            // forEach cell.
            for (int i = 0; i < srcForEachColumn; i ++) {
                this.cellCopier.copy(tableData.cells[srcForEachRow][i].cell,
                        destTable.getRow(destCurrentRow).getCell(destForEachColumn), true);
            }
        }
        boolean isFirstPass = true;
        int nodeCount = 0;
        ElementChar forEachPrevChar = null;
        ElementPara forEachPrevPara = null;
        while (itNode.hasNext()) {
            DataSourceNode node = (DataSourceNode)itNode.next();
            nodeCount ++;
            // The node is visible to the tags under the forEach's data source only until
            // releaseNode below.
            dataSources.bindNode(node, tag.getDatasource());

            // copy the forEach's source cell to the destination cell
            this.cellCopier.copy(tableData.cells[srcForEachRow][srcForEachColumn].cell,
                    destTable.getRow(destCurrentRow).getCell(destCurrentColumn), isFirstPass);

            // restore the format, rather than using what the last item left behind
            if (!isFirstPass && !isRowOrder && forEachPrevChar != null && forEachPrevPara != null) {
                xsnvState.current().restoreChar(forEachPrevChar);
                xsnvState.current().restorePara(forEachPrevPara);
            }

            // The forEach starts and ends in the same cell, so the whole body is output inside
            // that one destination cell. The continue skips the move to a new destination cell and
            // the walk over later source cells. isFirstPass therefore stays true, and the copier
            // is reset for every item.
            boolean  containEndForEach = srcForEachRow == endTagIterPos.row &&  srcForEachColumn == endTagIterPos.column;
            if (containEndForEach) {
                // now we process the current cell
                DocIterator firstCellIter = xsnvTableIter.copy();
                while (firstCellIter.hasNext()) {
                    Element elem = firstCellIter.peekElement();
                    if (elem instanceof ForEachTag) {
                        // A forEach inside a nested table is expanded against its own grid. Only a
                        // forEach in this same table recurses here.
                        if (areDistinctTables(docIter.getTable(), firstCellIter.getTable())) {
                            // yes, forEach not in this table then we need to go back through iterating.
                            TableGrid innerTableData = new TableGrid(firstCellIter.getTable());
                            firstCellIter = processForEachTable((ForEachTag)elem, firstCellIter, innerTableData, true).getEndIterator();
                            continue;
                        }

                        CellWriteState cellWriteState = expandTableForEach(docIter, tableIter, firstCellIter, tableData, false);
                        firstCellIter = cellWriteState.docIterator;
                        continue;
                    }
                    if (elem instanceof EndForEachTag) {
                        firstCellIter.nextElement();
                        endOfForEachDocIterator = firstCellIter.copy();
                        // This shares tableIter itself rather than a copy, so the caller sees its
                        // position.
                        endOfForEachCellDataIterator = tableIter;
                        break;
                    }
                    firstCellIter.nextElement();
                    if (!tableData.isIgnored(tableIter.row, tableIter.column))
                        firstCellIter = elem.accept(this, firstCellIter, 0);
                }
                dataSources.releaseNode();
                node.close();
                this.cellCopier.reset();
                continue;
            }

            // Pending text is flushed before the destination cell changes, so it lands in the
            // previous item's cell.
            flushPendingText();

            // move to the next cell in the dest table.
            if (isFirstPass) {
                isFirstPass = false;
                if (!isRowOrder) {
                    forEachPrevChar = xsnvState.current().getChar();
                    forEachPrevPara = xsnvState.current().getPara();
                }
            }
            else {
                if (isRowOrder) {
                    // finish this row (if it is part of the foreach)
                    if (!isBlock)
                        while (++destCurrentColumn <= tableIter.endColumn)
                            this.copyCell(tableData.cells, tableIter.startRow, destCurrentColumn,
                                    destCurrentRow, destCurrentColumn, false, true, false, false);

                    // start a new row (first cell in this row is a normal cell)
                    destCurrentColumn = destForEachColumn;
                    destCurrentRow ++;
                    // A row is appended only when the destination runs out of rows and the source
                    // row is not excluded. It is cloned from the forEach's source row.
                    if (destCurrentRow >= destTable.getRowCount() && !(tableData.isRowExcluded(tableIter.row))) {
                        // we are adding cloned rows. Only add rows for forEach and EndForEach row.
                        addRowFrom(srcTable, srcForEachRow);
                    }
                }
                else {
                    // In column order each item goes back to the forEach row and appends at its
                    // end.
                    destCurrentColumn = destTable.getRow(destCurrentRow = destForEachRow).getCellCount();
                }
                // The new cell gets a copy of the forEach source cell, plus a fresh paragraph and
                // character duplicated from the start state.
                if (!tableData.isIgnored(tableIter.row, tableIter.column)) {
                    this.copyCell(tableData.cells, srcForEachRow, srcForEachColumn, destCurrentRow, destCurrentColumn, isBlock, isRowOrder, false, false);
                    this.body.add(beginPara.duplicate(1, 0));
                    this.body.add(beginChar.duplicate(3, 0));
                }
            }
            boolean endIteration = false;
            CellWriteState cellWriteState = null;

            // now we process the current cell
            DocIterator firstCellIter = xsnvTableIter.copy();
            while (firstCellIter.hasNext()) {
                Element elem = firstCellIter.peekElement();
                if (elem instanceof ForEachTag) {
                    if (areDistinctTables(docIter.getTable(), firstCellIter.getTable())) {
                        // yes, forEach not in this table then we need to go back through iterating.
                        TableGrid innerTableData = new TableGrid(firstCellIter.getTable());
                        firstCellIter = processForEachTable((ForEachTag)elem, firstCellIter, innerTableData, true).getEndIterator();
                        continue;
                    }

                    // A nested forEach in the same table gets copies, so this item's iterators are
                    // not moved by it. cellWriteState records where the nested expansion ended.
                    cellWriteState = expandTableForEach(docIter, tableIter.copy(), firstCellIter.copy(), tableData, false);
                    firstCellIter = cellWriteState.docIterator;
                    continue;
                }
                else if (elem instanceof EndForEachTag) {
                    firstCellIter.nextElement();
                    // The end position is taken from the nested expansion that led into this cell.
                    endOfForEachCellDataIterator = cellWriteState.cellIterator;
                    endOfForEachDocIterator = firstCellIter.copy();
                    endIteration = true;
                    break;
                }

                firstCellIter.nextElement();
                // The ignore check uses the cell where a nested expansion ended, if there was one,
                // otherwise the forEach cell.
                int endForEachRowIndex = cellWriteState != null ? cellWriteState.cellIterator.row : tableIter.row;
                int endForEachCellIndex = cellWriteState != null ? cellWriteState.cellIterator.column : tableIter.column;

                if (!tableData.isIgnored(endForEachRowIndex, endForEachCellIndex) && (lastTag == null)) {
                        firstCellIter = elem.accept(this, firstCellIter, 0);
                }
            }

            // The forEach cell is marked done, so the walk below does not write it again.
            tableData.cells[srcForEachRow][srcForEachColumn].done = true;
            CellRangeIterator cellIter = tableIter.copy();
            if (isBlock) {
                // In block mode only the cells from the forEach to the end tag are walked. The
                // walk restarts at the forEach so advance yields the next cell.
                cellIter = new BoundedCellIterator(tableIter.cells, tableIter.row,
                        tableIter.column, endTagIterPos.row, endTagIterPos.column);
                // restart at the position of the forEach
                cellIter.row = tableIter.row;
                cellIter.column = tableIter.column;
            }

            while (cellIter.hasNext() && !endIteration) {
                int oldRow = cellIter.current().row;
                int oldColumn = cellIter.current().column;
                CellData currentCellData = cellIter.advance();
                int currentRow = currentCellData.row;
                int currentColumn = currentCellData.column;

                // For a block in column order on rows that already exist, cells left of the
                // forEach column are passed over.
                if (isBlock && !isRowOrder && (destTable.getRowCount() > currentRow) && (currentColumn < tableIter.column)) {
                    while (cellIter.current().column != tableIter.column)
                        currentCellData = cellIter.advance();
                    currentRow = currentCellData.row;
                    currentColumn = currentCellData.column;
                }

                currentCellData.done = true;

                // move to location in dest table to copy current cell to.
                if (!tableData.isIgnored(cellIter.row, cellIter.column) && (lastTag == null)) {
                    // The destination moves by the same row and column offset as the source. On a
                    // new row the column resets to the source column, unless startOnExistingCell
                    // is set. For example, a step from source cell (2,3) to (3,0) gives a row
                    // offset of 1 and a column offset of -3, and the destination column becomes 0.
                    int rowOffset = currentRow - oldRow;
                    destCurrentRow += rowOffset;
                    int columnOffset = currentColumn - oldColumn;
                    destCurrentColumn += columnOffset;

                    if ((rowOffset > 0) && (!startOnExistingCell)) {
                        destCurrentColumn = currentColumn;
                    }
                }

                // If we do not have enough columns in the destination table then we need to add a column.
                if (!isRowOrder && (destTable.getRowCount() > destCurrentRow) && (destTable.getRow(destCurrentRow).getCellCount() <= destCurrentColumn) && (lastTag == null))
                    destCurrentColumn = destTable.getRow(destCurrentRow).getCellCount();

                containEndForEach = currentRow == endTagIterPos.row && currentColumn == endTagIterPos.column;
                // Excluded rows are neither added nor copied, and excluded cells are not copied.
                if (!(tableData.isRowExcluded(cellIter.row)) && (lastTag == null)) {
                    if (destCurrentRow >= destTable.getRowCount()) {
                        // we are adding cloned rows. Only add rows for forEach and EndForEach row.
                        addRowFrom(srcTable, currentRow);
                    }
                    if (!(tableData.isCellExcluded(cellIter.row, cellIter.column)))
                        this.copyCell(tableData.cells, currentRow, currentColumn, destCurrentRow, destCurrentColumn, isBlock, isRowOrder, false, true);
                }

                if (containEndForEach) {
                    DocIterator lastCellIter = new DocIterator(tableData.cells[currentCellData.row][currentCellData.column].elements);
                    while (lastCellIter.hasNext()) {
                        Element elem = lastCellIter.nextElement();
                        // While an if is being skipped, elements are dropped. Elements of type 6
                        // or 3 still go through, but only while pendingIndex is negative.
                        if ((lastTag != null) && ((pendingIndex > -1) || (elem.getType() != 6 && elem.getType() != 3))) {

                            if (elem instanceof EndIfTag) {
                                EndIfTag endIf = (EndIfTag)elem;
                                // An end-if at the same level as the skipped if ends the skip, so
                                // later elements are output again.
                                if (lastTag.getLevel() == endIf.getLevel())
                                    clearSkippedIf(currentRow, currentColumn, destCurrentRow, tableData);
                            }
                            continue;
                        }
                        if (elem instanceof EndForEachTag) {
                            endOfForEachDocIterator = lastCellIter.copy();
                            endOfForEachCellDataIterator = cellIter.copy();
                            endIteration = true;

                            // In row order, a merged cell at the forEach column is merged
                            // vertically across the rows this forEach produced.
                            if (tag.isRowOrder() && destTable.getRow(destCurrentRow).getCellCount() > srcForEachColumn &&
                                    destTable.getRow(destCurrentRow).getCell(srcForEachColumn).isMerged()) {
                                mergeVerticalCells(destTable, srcForEachRow, srcForEachColumn, destCurrentRow, currentCellData);
                            }
                            break;
                        }
                        boolean ignore = tableData.isIgnored(cellIter.row, cellIter.column);
                        // An end-if that closes the if on top of the tag stack at the same level
                        // is always processed, even in an ignored cell. Otherwise that if would
                        // stay open on the stack.
                        if (elem instanceof EndIfTag && xsnvState.current().getTagStack().top() instanceof IfTag) {
                            IfTag ifTag = (IfTag)xsnvState.current().getTagStack().top();
                            EndIfTag endIfTag = (EndIfTag)elem;
                            if (ifTag.getLevel() == endIfTag.getLevel())
                                ignore = false;
                        }
                        if (!ignore) {
                            lastCellIter = elem.accept(this, lastCellIter, 0);
                        }
                    }
                }
                // When foreach is not in the last cell of foreach in the row.
                else {
                    // The default carries no doc iterator, so the rebind below runs only after a
                    // nested forEach.
                    CellWriteState continueData = new CellWriteState(tableIter, null, -1, -1);
                    DocIterator liSub = new DocIterator(tableData.cells[currentRow][currentColumn].elements);
                    while (liSub.hasNext()) {
                        Element nextElem = liSub.peekElement();
                        if (lastTag != null) {
                            liSub.nextElement();
                            if (nextElem instanceof EndIfTag) {
                                EndIfTag endIf = (EndIfTag)nextElem;
                                if (lastTag.getLevel() == endIf.getLevel())
                                    clearSkippedIf(currentRow, currentColumn, destCurrentRow, tableData);
                            }
                        }
                        // check for nested forEach
                        else if (nextElem instanceof ForEachTag) {
                            // The iterator is placed on this cell so the nested expansion starts
                            // here.
                            CellRangeIterator itr = new CellRangeIterator(tableData.cells, currentRow, currentColumn, -1, -1);
                            itr.advance();
                            continueData = expandTableForEach(docIter, itr, liSub, tableData, false);
                            break;
                        }
                        else {
                            nextElem = liSub.nextElement();
                            if (!(tableData.isIgnored(cellIter.row, cellIter.column)))
                                liSub = nextElem.accept(this, liSub, 0);
                            // When an element starts skipping an if, the current destination
                            // column and row are recorded so the skip can be cleared later.
                            if (lastTag != null) {
                                pendingIndex = body.columnOf(body.getPosition());
                                aCount = body.rowOf(body.getPosition());
                            }
                        }
                    }

                    // As cell is not the last one. So we need to replace cell iterator with new one
                    CellRangeIterator newEndOfForEachCellDataIterator = continueData.cellIterator;
                    DocIterator endForEachIter = continueData.docIterator;

                    // The nested result is adopted only when its end row differs from its current
                    // row.
                    if (endForEachIter != null && (newEndOfForEachCellDataIterator.endRow != newEndOfForEachCellDataIterator.row)) {
                        // rebind the original iterator with the new one since it is to be used in caller
                        cellIter = newEndOfForEachCellDataIterator;
                        destCurrentRow = continueData.row;
                        destCurrentColumn = continueData.column;
                        DocIterator lastCellIter = endForEachIter.copy();
                        while (lastCellIter.hasNext()) {
                            Element elem = lastCellIter.nextElement();
                            if (elem instanceof EndForEachTag) {
                                endOfForEachDocIterator = lastCellIter.copy();
                                endOfForEachCellDataIterator = cellIter.copy();
                                endIteration = true;
                                break;
                            }
                            if (!tableData.isIgnored(cellIter.row, cellIter.column))
                                lastCellIter = elem.accept(this, lastCellIter, 0);
                        }
                    }
                }
            }
            dataSources.releaseNode();
            node.close();
            // In row order the copier moves to the next row after each item.
            if (isRowOrder)
                this.cellCopier.nextRow();

            // After the last item in column order, the row span of the last cell in the row above
            // is capped at the item count. For example, a span of 5 with 3 items becomes 3.
            if (!itNode.hasNext() && !isRowOrder && destCurrentRow > 0) {
                ElementRow rowAbove = destTable.getRow(destCurrentRow - 1);
                ElementCell cellAbove = rowAbove.getLastCell();
                if (cellAbove.getRowSpan() > nodeCount)
                    cellAbove.setRowSpan(nodeCount);
            }
        }

        // This pop matches the push before the item loop.
        xsnvState.pop();
        closeIterator(itNode);

        // finish out the tab walk to the end of the table

        if (endOfForEachDocIterator == null || endOfForEachCellDataIterator == null)
            throw new TagException(13, "Expected </wr:foreach> iterator for table expansion not found.", tag); //$NON-NLS-1$

        // Only the outermost block pads the rows from the forEach row down to that row's width.
        // The padding cycles through the block's cells, and each cell keeps its column offset from
        // the block start.
        if (isBlock && tableData.blockDepth == 1) {
            CellRangeIterator cellIter = new BoundedCellIterator(tableIter.cells, tableIter.row,
                tableIter.column, endTagIterPos.row, endTagIterPos.column);
            int startRowLength = destTable.getRow(destForEachRow).getCellCount();
            for (int numRow = destForEachRow; numRow < destTable.getRowCount(); numRow ++) {
                while (destTable.getRow(numRow).getCellCount() < startRowLength) {
                    if (!cellIter.hasNext())
                        cellIter.reset();
                    cellIter.advance();
                    this.copyCell(tableData.cells, cellIter.row, cellIter.column, numRow,
                            destForEachColumn + cellIter.column - cellIter.startColumn, false, isRowOrder, false, false);
                }
            }
        }

        if (isBlock) {
            // If the end tag follows a paragraph and the body sits just after one, output
            // continues in that paragraph instead of starting a new one.
            if ((endOfForEachDocIterator.previousElement() instanceof ElementPara) && !(body.getCurrentElement() instanceof  ElementPara) &&
                    (body.getPreviousElement() instanceof ElementPara)) {
                   body.moveTo(body.getPreviousElement());
                   body.setStartNewPara(false);
            }
            else
                body.setStartNewPara(true);

            // we need to continue walking to get to all the nested and other go back tables
            while (endOfForEachDocIterator.hasNext()) {
                Element elem = endOfForEachDocIterator.nextElement();
                if (elem instanceof ElementPara && body.hasOpenPara())
                    body.closePara();

                // in ignored cells only end-if tags are processed
                if ((!(elem instanceof EndIfTag)) && (tableData.isIgnored(tableIter.row, tableIter.column)))
                    continue;
                endOfForEachDocIterator = elem.accept(this, endOfForEachDocIterator, 0);
            }

            // now we process the cells that are to the extreme right of the contents.
            int srcPostBlockStartRow = srcForEachRow;
            int srcPostBlockStartColumn = endTagIterPos.column + 1;
            int srcPostBlockEndRow = endTagIterPos.row;
            int srcPostBlockEndColumn = tableData.cells[endTagIterPos.row].length - 1;
            // Same post-block handling as in the empty case, but a nested forEach here does not
            // stay on the existing destination cell.
            if (srcPostBlockStartColumn < tableData.cells[srcForEachRow].length) {
                int destPostBlockCurrentRow = destForEachRow;
                // first post block row
                CellRangeIterator postBlockCellDataIterator = new BoundedCellIterator(tableData.cells, srcPostBlockStartRow, srcPostBlockStartColumn, srcPostBlockEndRow, srcPostBlockEndColumn);
                if (postBlockCellDataIterator.hasNext()) {
                    CellData postBlockCellData = postBlockCellDataIterator.advance();
                    this.copyCell(tableData.cells, postBlockCellDataIterator.row, postBlockCellDataIterator.column,
                            destPostBlockCurrentRow, destTable.getRow(destPostBlockCurrentRow).getCellCount(),
                            isBlock, isRowOrder, false, false);
                    DocIterator liSub =
                            new DocIterator(tableData.cells[postBlockCellDataIterator.row][postBlockCellDataIterator.column].elements);
                    while (liSub.hasNext()) {
                        Element nextElem = liSub.peekElement();

                        // check for nested forEach
                        if (nextElem instanceof ForEachTag) {
                            CellWriteState continueData = expandTableForEach(docIter, postBlockCellDataIterator,
                                    liSub, tableData, false);
                            if (continueData.row > destCurrentRow) {
                                destCurrentRow = continueData.row;
                                destCurrentColumn = continueData.column;
                            }
                            break;
                        }
                        else {
                            liSub.nextElement();
                            if (!tableData.isIgnored(postBlockCellDataIterator.row, postBlockCellDataIterator.column))
                                liSub = nextElem.accept(this, liSub, 0);
                        }
                    }
                    postBlockCellData.done = true;
                }
                while (postBlockCellDataIterator.hasNext()) {
                    int oldRow = postBlockCellDataIterator.current().row;
                    CellData postBlockCellData = postBlockCellDataIterator.advance();
                    int currentRow = postBlockCellData.row;
                    if (oldRow != currentRow) {
                        if (destPostBlockCurrentRow >= destTable.getRowCount() - 1)
                            break;
                        else
                            destPostBlockCurrentRow++;
                    }
                    if (! postBlockCellData.done || srcPostBlockStartRow != destPostBlockCurrentRow) {
                        this.copyCell(tableData.cells, postBlockCellDataIterator.row, postBlockCellDataIterator.column,
                                destPostBlockCurrentRow, destTable.getRow(destPostBlockCurrentRow).getCellCount(), true,
                                isRowOrder, false, false);
                        DocIterator liSub =
                                new DocIterator(tableData.cells[postBlockCellDataIterator.row][postBlockCellDataIterator.column].elements);
                        while (liSub.hasNext()) {
                            Element nextElem = liSub.peekElement();

                            // check for nested forEach
                            if (nextElem instanceof ForEachTag) {
                                CellWriteState continueData = expandTableForEach(docIter, postBlockCellDataIterator,
                                        liSub, tableData, false);
                                if (continueData.row > destCurrentRow) {
                                    destCurrentRow = continueData.row;
                                    destCurrentColumn = continueData.column;
                                }
                                break;
                            }
                            else {
                                liSub.nextElement();
                                if (!tableData.isIgnored(postBlockCellDataIterator.row, postBlockCellDataIterator.column) &&
                                        !((tag instanceof ForEachTag) && nextElem instanceof EndForEachTag))
                                    liSub = nextElem.accept(this, liSub, 0);
                            }
                        }
                    }
                    postBlockCellData.done = true;
                }

                // Row padding is skipped for spreadsheet output.
                if (!document.getFormat().isSpreadsheet()) {
                    // if any row is less than the max number of columns, copy unused cell data to it.
                    int maxRowLength = destTable.getRow(0).getCellCount();
                    for (int numRow = 1; numRow < destTable.getRowCount(); numRow ++) {
                        while (destTable.getRow(numRow).getColumnCount() < maxRowLength) {
                            if (!postBlockCellDataIterator.hasNext())
                                postBlockCellDataIterator.reset();
                            postBlockCellDataIterator.advance();
                            this.copyCell(tableData.cells, postBlockCellDataIterator.row, postBlockCellDataIterator.column,
                                    numRow, destTable.getRow(numRow).getCellCount(), false, isRowOrder, false, false);
                        }
                    }
                }
            }
            // The caller resumes after the post-block range.
            tableIter.row = srcPostBlockEndRow;
            tableIter.column = srcPostBlockEndColumn;
            endOfForEachCellDataIterator = tableIter;
        }
        if (isBlock)
            tableData.blockDepth --;

        return new CellWriteState(endOfForEachCellDataIterator, endOfForEachDocIterator, destCurrentRow, destCurrentColumn);
    }

    public enum LinkState { LINK_NONE, LINK_GOOD, LINK_EMPTY }

    /** enum of whether to remove element or not. */
    public enum RemoveMode {REMOVE_NADA, REMOVE_NO, REMOVE_YES}
}
