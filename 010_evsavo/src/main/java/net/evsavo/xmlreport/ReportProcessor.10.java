package net.evsavo.xmlreport;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.evsavo.datasource.DataSourceIterator;
import net.evsavo.datasource.DataSourceNode;
import net.evsavo.document.DocBody;
import net.evsavo.document.DocIterator;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.format.TemplateParseException;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.EndForEachTag;
import net.evsavo.tags.EndIfTag;
import net.evsavo.tags.ForEachTag;
import net.evsavo.tags.IfTag;
import net.evsavo.tags.TagException;
import net.evsavo.util.AccessProviders.BaseAccessProvider;
import net.evsavo.util.Pair;
import net.evsavo.util.macro.IMacroState;
import net.evsavo.xmlreport.tagstate.DataSourceStack;
import net.evsavo.xmlreport.tagstate.TagStack;
import net.evsavo.xmlreport.tagstate.table.BlockCellIterator;
import net.evsavo.xmlreport.tagstate.table.CellData;
import net.evsavo.xmlreport.tagstate.table.CellIterator;
import net.evsavo.xmlreport.tagstate.table.CellPosition;
import net.evsavo.xmlreport.tagstate.table.ExpansionResult;
import net.evsavo.xmlreport.tagstate.table.TableData;

public class ReportProcessor implements ReportEventSink {
    private List<BaseAccessProvider> accessProviders = null;
    private boolean chartsDisabled = false;
    /**
     * Set while inside an <wr:if ...> tag that does not process - everything is ignored until the end if
     * tag at the same level as this tag.
     */
    private BaseTag currentTag2;
    /**
     * The last entry is read after a nested expansion to restore the enclosing node's iterator.
     */
    private List<DataSourceIterator> iteratorStack = new ArrayList<DataSourceIterator>();

    public DataSourceStack nodeStack;
    public int depth = 0;

    private DocBody body;

    /**
     * Holder for all the state needed by the macro processor.
     */
    public static class MacroState implements IMacroState {
        private EvsavoEventHandler eventHandler;
        private int xmlType;
        private Map attributes;

        /**
         * With a null tag, the xml type stays 0 and the attributes map is empty.
         */
        public MacroState(BaseTag tag, EvsavoEventHandler eventHandler) {
            this.eventHandler = eventHandler;
            this.attributes = new HashMap();
            if (tag != null) {
                this.xmlType = tag.getXmlType();
                this.attributes = tag.getAttributes();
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
     * Start and end indices in the body for the level of the body's current table.
     */
    private static class TableBounds {
        private int startIndex = -1;
        private int endIndex   = -1;

        /**
         * Both indices stay -1 when the body has no current table.
         */
        public TableBounds(DocBody body) {
            ElementTable tb = body.getCurrentTable();
            if (tb != null) {
                int newLevel = tb.getLevel();
                startIndex = body.getStartIndex(newLevel);
                endIndex = body.getEndIndex(newLevel);
            }

        }

        public int getStartIndex() {
            return startIndex;
        }

        public int getEndIndex() {
            return endIndex;
        }
    }

    public TagStack   linkTracker = new TagStack();

    public enum LinkState {
        LINK_NONE,          // not currently in a link
        LINK_GOOD,          // currently in good link (prior to child tag)
        LINK_EMPTY,         // currently in emtpy link (after child tag)
    };

    /**
     * Expands a table defined by a recurrable segment which begins at startOfForEachIter
     *
     * @param       li                    iterator to row containing [forEach] of table to expand
     * @param       tableIter             cell iterator where context data begins (essentially <c>*li</c>, iterated to next)
     * @param       startOfForEachIter    iterator to beginning of [forEach] tag of table to expand
     * @param       tcd                   cellData of source table to expand
     */
    private ExpansionResult expandTable(DocIterator li, CellIterator tableIter, DocIterator startOfForEachIter, TableData tcd)
            throws TagException, DataSourceException, IOException, TemplateParseException, OutputLimitationException {
        ForEachTag tempTag = (ForEachTag) startOfForEachIter.peek();
        // Any missing input makes expansion impossible, so it is rejected before any output is
        // written.
        if (li == null || tcd.cells == null || tableIter == null || startOfForEachIter == null || tcd.forEachRanges == null)
            throw new DataSourceException("Something terrible has happened and the attempt to process this <foreach> has failed terrribly.  Apologies.", 0);
        if (!(startOfForEachIter.peek() instanceof ForEachTag))
            throw new TagException(13, "Expected <wr:foreach> for table expansion not found.", tempTag);

        DocIterator endOfForEachDocIterator = null;
        CellIterator endOfForEachCellDataIterator = null;
        ElementTable srcTable = li.getTable();
        ElementTable destTable = body.getCurrentTable();
        // Consumes the ForEach tag itself, so every copy of startOfForEachIter taken below starts
        // on the segment content, not the tag.
        ForEachTag tag = (ForEachTag) startOfForEachIter.advance();

        boolean isRowOrder = tag.isRowOrder();
        boolean isBlock = tag.isBlock();
        CellPosition endTagIterPos = null;
        // The matching end position is found by tag identity. Only the first range whose start tag
        // is this exact tag counts.
        for (int i = 0; i < tcd.forEachRanges.size(); i++) {
            Pair<CellPosition, CellPosition> cur = tcd.forEachRanges.get(i);
            if (cur.first.tag == tag) {
                endTagIterPos = cur.second;
                break;
            }
        }

        // Every ForEach in a table must have its end tag inside the same table.
        if (endTagIterPos == null)
            throw new TagException(19, 1, "The table contains at least one [ForEach] tag with order other than 'legacy'. " +
                    "In this case, ensure that each [ForEach] tag defined within the Word table has its ending " +
                    "tag ([EndForEach]) inside the same table.", tag, null);

        // Read before pushForEach below, so these belong to the enclosing link entry and not to
        // this foreach.
        ElementPara beginPara = linkTracker.peek().getBeginPara();
        ElementChar beginChar = linkTracker.peek().getBeginChar();
        int srcForEachRow = tableIter.current().row;
        int srcForEachColumn = tableIter.current().column;
        // The destination begins at the first body row of the current table level, in that row's
        // last cell, which is the one being filled now.
        int destForEachRow = body.getStartIndex(body.getTableLevel());
        int destForEachColumn = destTable.getRow(destForEachRow).getCellCount() - 1;

        int destCurrentRow = destForEachRow;
        int destCurrentColumn = destForEachColumn;

        DataSourceIterator itNode = openIterator(tag, nodeStack.findForTag(tag, tag.getDatasource()), nodeStack);
        linkTracker.pushForEach(tag, false, false);
        // No data: nothing is emitted and the destination position is unchanged. The end cell is
        // still scanned so the caller resumes right after the end tag, or at the end of that cell
        // if no end tag is found.
        if (!itNode.hasNext()) {
            closeIterator(itNode);
            // we know the starting point of the table, just need to find end point.
            CellIterator endForEachCellDataIterator = tableIter.copy();
            endForEachCellDataIterator.row = endTagIterPos.row;
            endForEachCellDataIterator.column = endTagIterPos.column;
            DocIterator cellDocIterator = new DocIterator(tcd.cells[endTagIterPos.row][endTagIterPos.column].content);
            while (cellDocIterator.hasNext()) {
                if (cellDocIterator.advance() instanceof EndForEachTag) {     // we are done
                    // The link-stack entry is popped only when the end tag is found on this path.
                    // The non-empty path pops once, after all nodes.
                    linkTracker.popTag();                                 // ...so pop this foreach off the link stack
                    break;
                }
            }
            return new ExpansionResult(endForEachCellDataIterator, cellDocIterator, destCurrentRow, destCurrentColumn);
        }

        // The first node writes into the destination cell that is already open. Every later node
        // first moves to a new cell or row.
        boolean isFirstPass = true;
        while (itNode.hasNext()) {
            DataSourceNode node = (DataSourceNode) itNode.next();           // current node in the foreach
            nodeStack.add(node, tag.getDatasource());                       // this node is now the current node

            // are we processing this as an inline table (ie, the foreach starts and ends in the same cell)
            if (srcForEachRow == endTagIterPos.row && srcForEachColumn == endTagIterPos.column) {
                // go through iterator, adding elements to pass in to expand, for wrifs and fordaches.  If fordaches, call this method - recursive
                DocIterator cellDocIterator = startOfForEachIter.copy();
                while (cellDocIterator.hasNext()) {
                    Element elem = cellDocIterator.peek();
                    if (elem instanceof ForEachTag) {
                        // A foreach in another table is handed to processForEachRows. One in this
                        // table is expanded recursively with the same TableData.
                        if (areDistinctTables(li.getTable(), cellDocIterator.getTable())) {
                            TableData tcd2 = new TableData(cellDocIterator.getTable());
                            cellDocIterator = processForEachRows((ForEachTag) elem, cellDocIterator, tcd2).getDocIterator();
                        } else {
                            ExpansionResult tcd2 = expandTable(li, tableIter, cellDocIterator, tcd);
                            cellDocIterator = tcd2.docIterator;
                        }

                    } else if (elem instanceof EndForEachTag) {
                        cellDocIterator.advance();
                        endOfForEachDocIterator = cellDocIterator.copy();          // the element after
                        // Shares tableIter itself rather than a copy, so later changes to
                        // tableIter show in the result.
                        endOfForEachCellDataIterator = tableIter;
                        break;
                    } else {
                        cellDocIterator.advance();
                        if (!tcd.isInBand(tableIter.row, tableIter.column))
                            cellDocIterator = elem.accept(this, cellDocIterator, 0);
                    }
                }
                // Each node is pushed before its pass and removed after it, which keeps nodeStack
                // balanced.
                nodeStack.removeLast();                                     // this node is now complete...is current node back to last node
                node.close();
            } else {
                flushCellText();
                if (isFirstPass) {
                    isFirstPass = false;
                } else {
                    // Row order: each node gets its own row, and the column goes back to the
                    // foreach column. Non-block mode first fills the rest of the current row up to
                    // the band's end column.
                    if (isRowOrder) {
                        if (!isBlock) {
                            while (++destCurrentColumn <= tableIter.endColumn)
                                fillCell(tcd.cells, tableIter.startRow, destCurrentColumn, destCurrentRow, destCurrentColumn, false, true, false);
                        }
                        destCurrentColumn = destForEachColumn;
                        destCurrentRow++;                                                       // first destCurrentRow is equal to destForEachRow, so we only go down
                        if (destCurrentRow >= destTable.getRowCount() && !tcd.isRowSkipped(tableIter.row))
                            appendRow(srcTable, srcForEachRow);                                 // if at end of table, add row

                    } else {
                        // Column order: stays on the foreach row and appends the next cell after
                        // the last existing one.
                        destCurrentRow = destForEachRow;
                        destCurrentColumn = destTable.getRow(destCurrentRow).getCellCount();    // next slot (already did the first slot)
                    }
                    if (!tcd.isInBand(tableIter.row, tableIter.column)) {
                        fillCell(tcd.cells, srcForEachRow, srcForEachColumn, destCurrentRow, destCurrentColumn, isBlock, isRowOrder, false);
                        // Each new cell starts with copies of the paragraph and character captured
                        // from the link stack before this foreach was pushed.
                        body.add(beginPara.duplicate(1, 0));
                        body.add(beginChar.duplicate(3, 0));
                    }
                }
                boolean endIteration = false;
                ExpansionResult tcd2 = null;
                // go through iterator, adding elements to pass in to expand, for wrifs and fordaches.  If fordaches, call this method - recursive
                DocIterator cellDocIterator = startOfForEachIter.copy();
                while (cellDocIterator.hasNext()) {
                    Element elem = cellDocIterator.peek();
                    if (elem instanceof ForEachTag) {
                        if (areDistinctTables(li.getTable(), cellDocIterator.getTable())) {
                            TableData tcd3 = new TableData(cellDocIterator.getTable());
                            cellDocIterator = processForEachRows((ForEachTag) elem, cellDocIterator, tcd3).getDocIterator();
                        } else {
                            // Copies are passed so that tableIter and the start iterator still
                            // point at the start of the segment for the next data node.
                            tcd2 = expandTable(li, tableIter.copy(), cellDocIterator.copy(), tcd);
                            DataSourceNode dsn = nodeStack.findForTag(tag, tag.getDatasource());
                            // After the nested expansion, the node bound to this tag is pointed
                            // back at the newest entry of iteratorStack, so that this loop's node
                            // keeps its iterator.
                            dsn.setIterator(iteratorStack.get(iteratorStack.size() - 1));
                            cellDocIterator = tcd2.docIterator;
                        }
                    } else if (elem instanceof EndForEachTag) {
                        cellDocIterator.advance();
                        endOfForEachCellDataIterator = tcd2.cellIterator;
                        endOfForEachDocIterator = cellDocIterator.copy();            // end of this table
                        endIteration = true;
                        break;
                    } else {
                        cellDocIterator.advance();
                        int currentRow = tcd2 != null ? tcd2.cellIterator.row : tableIter.row;
                        int currentColumn = tcd2 != null ? tcd2.cellIterator.column : tableIter.column;
                        // currentTag2 is non-null while inside an inactive if, and elements are
                        // then dropped.
                        if (!tcd.isInBand(currentRow, currentColumn) && currentTag2 == null)
                            cellDocIterator = elem.accept(this, cellDocIterator, 0);
                    }
                }

                // Marks the foreach cell so the post-block pass does not fill it again.
                tcd.cells[srcForEachRow][srcForEachColumn].processed = true;               // processed

                // go through row, copying cells and finding inner foreach tags
                // at end of row, if at end table, make new row to end table and copy/paste values
                CellIterator cellIter = tableIter.copy();
                // Block mode walks only the rectangle from the foreach cell to the end-tag cell,
                // instead of the rest of the row.
                if (isBlock) {
                    cellIter = new BlockCellIterator(tableIter.cells, tableIter.row, tableIter.column, endTagIterPos.row, endTagIterPos.column);
                    cellIter.row = tableIter.row;
                    cellIter.column = tableIter.column;
                }
                // copy this row - even empty cell up to endforeach
                while (cellIter.hasNext() && !endIteration) {
                    int oldRow = cellIter.current().row;
                    int oldColumn = cellIter.current().column;
                    CellData currentCellData = cellIter.nextCell();
                    int currentRow = currentCellData.row;
                    int currentColumn = currentCellData.column;
                    // Block in column order with the destination row already present: cells left
                    // of the start column are skipped so the block stays aligned.
                    if (isBlock && !isRowOrder && destTable.getRowCount() > currentRow && currentColumn < tableIter.column) {
                        while (cellIter.current().column != tableIter.column)                           // get up to start column
                            currentCellData = cellIter.nextCell();
                        currentRow = currentCellData.row;
                        currentColumn = currentCellData.column;
                    }
                    currentCellData.processed = true;
                    // Source and destination move in lockstep: the destination position shifts by
                    // the same row and column delta the source iterator just made. For example,
                    // stepping from source cell (2,3) to (3,0) adds one to the destination row and
                    // subtracts three from its column. In-band cells leave the destination where
                    // it is.
                    if (!tcd.isInBand(cellIter.row, cellIter.column)) {
                        int lastindex = currentRow - oldRow;
                        destCurrentRow += lastindex;

                        lastindex = currentColumn - oldColumn;
                        destCurrentColumn += lastindex;
                    }
                    // In column order a destination row can be shorter than the column reached, so
                    // the column is clamped to that row's cell count.
                    if (!isRowOrder && destTable.getRowCount() > destCurrentRow && destTable.getRow(destCurrentRow).getCellCount() < destCurrentColumn)   // shrink rows (when col order, row could be shorter - is ok)
                        destCurrentColumn = destTable.getRow(destCurrentRow).getCellCount();                    // clamp to the row length

                    boolean containEndForEach = currentRow == endTagIterPos.row && currentColumn == endTagIterPos.column;
                    if (containEndForEach) {
                        if (!tcd.isRowSkipped(cellIter.row)) {
                            if (destCurrentRow >= destTable.getRowCount())
                                appendRow(srcTable, currentRow);                                   // if at end of table, add row

                            if (!tcd.isCellSkipped(cellIter.row, cellIter.column))
                                fillCell(tcd.cells, currentRow, currentColumn, destCurrentRow, destCurrentColumn, isBlock, isRowOrder, false);

                        }
                        DocIterator liSub2 = new DocIterator(tcd.cells[currentCellData.row][currentCellData.column].content);
                        while (liSub2.hasNext()) {
                            // if we currently in a if that is inactive, wait for the endif before processing
                            Element elem = liSub2.advance();
                            if (currentTag2 != null && elem.getType() != 6 && elem.getType() != 3) {
                                if (elem instanceof EndIfTag) {
                                    EndIfTag endIf = (EndIfTag) elem;
                                    // Only the endif at the same level as the inactive if ends the
                                    // skipping. Nested endifs are swallowed.
                                    if (currentTag2.getLevel() == endIf.getLevel())
                                        currentTag2 = null;
                                }
                                continue;
                            }
                            if (elem instanceof EndForEachTag) {                // if at the end of the foreach
                                endOfForEachDocIterator = liSub2.copy();         // after the "</foreach>"
                                endOfForEachCellDataIterator = cellIter.copy();
                                endIteration = true;
                                // When the destination cell in the foreach column is grouped,
                                // row-order expansion merges it vertically from the foreach row
                                // down to the current row.
                                if (tempTag.isRowOrder() && destTable.getRow(destCurrentRow).getCellCount() > srcForEachColumn && destTable.getRow(destCurrentRow).getCell(srcForEachColumn).isGrouped())    // vertically merge cells that were grouped on params we are extending
                                    mergeVertically(destTable, srcForEachRow, srcForEachColumn, destCurrentRow, currentCellData);
                                break;
                            } else {
                                boolean ignore = tcd.isInBand(cellIter.row, cellIter.column);
                                // An endif that closes the if on top of the link stack is
                                // processed even in a band cell, so that the if entry is closed.
                                if (elem instanceof EndIfTag && linkTracker.peek().getTagEntry().getTag() instanceof IfTag) {
                                    IfTag ifTag = (IfTag)linkTracker.peek().getTagEntry().getTag();
                                    EndIfTag endIfTag = (EndIfTag)elem;
                                    if (ifTag.getLevel() == endIfTag.getLevel())
                                        ignore = false;
                                }
                                if (!ignore) {
                                    liSub2 = elem.accept(this, liSub2, 0);
                                }
                            }
                        }

                    } else {
                        // Default result with a null doc iterator: if this cell holds no nested
                        // foreach, nothing is resumed below and the walk goes on to the next cell.
                        tcd2 = new ExpansionResult(tableIter, null, -1, -1);
                        if (!tcd.isRowSkipped(cellIter.row)) {
                            if (destCurrentRow >= destTable.getRowCount())
                                appendRow(srcTable, currentRow);                                   // if at end of table, add row
                            if (!tcd.isCellSkipped(cellIter.row, cellIter.column))
                                fillCell(tcd.cells, currentRow, currentColumn, destCurrentRow, destCurrentColumn, isBlock, isRowOrder, false);
                        }
                        DocIterator liSub2 = new DocIterator(tcd.cells[currentRow][currentColumn].content);
                        while (liSub2.hasNext()) {
                            // if we currently in a if that is inactive, wait for the endif before processing
                            Element elem = liSub2.peek();      // just grab element
                            if (currentTag2 != null) {
                                liSub2.advance();
                                if (elem instanceof EndIfTag) {
                                    EndIfTag endIf = (EndIfTag) elem;
                                    if (currentTag2.getLevel() == endIf.getLevel())
                                        currentTag2 = null;
                                }
                                continue;
                            } else if (elem instanceof ForEachTag) {
                                // The iterator is anchored on the current cell. nextCell makes
                                // that cell current before the recursion.
                                CellIterator tcIt = new CellIterator(tcd.cells, currentRow, currentColumn, -1, -1);
                                tcIt.nextCell();               // this is current cell
                                tcd2 = expandTable(li, tcIt, liSub2, tcd);
                                // The nested expansion consumes the rest of this cell, so scanning
                                // stops here.
                                break;
                            } else {
                                elem = liSub2.advance();
                                if (!tcd.isInBand(cellIter.row, cellIter.column))            // if this current cell is not in band (which is handled at bottom)
                                    liSub2 = elem.accept(this, liSub2, 0);
                            }
                        }
                        CellIterator newEndOfForEachCellDataIterator = tcd2.cellIterator;
                        DocIterator endForEachIter = tcd2.docIterator;
                        if (endForEachIter != null) {
                            // at end of pass (after inner loop), need to pick up iteration again
                            cellIter = newEndOfForEachCellDataIterator;
                            destCurrentRow = tcd2.destRow;
                            destCurrentColumn = tcd2.destColumn;

                            // keep processing at same level until close foreach
                            DocIterator liSub = endForEachIter.copy();
                            while (liSub.hasNext()) {
                                Element elem = liSub.advance();
                                if (elem instanceof EndForEachTag) {                // if at the end of the foreach
                                    endOfForEachDocIterator = liSub.copy();          // after the "</foreach"
                                    endOfForEachCellDataIterator = cellIter.copy();    // where the inner expansion left us
                                    endIteration = true;
                                    break;
                                } else {
                                    if (!tcd.isInBand(cellIter.row, cellIter.column))            // if this current cell is not in band (which is handled at bottom)
                                        liSub = elem.accept(this, liSub, 0);
                                }
                            }
                        }

                        // else, if null do nothing so we go thru loop again through inner table
                    }
                }
                nodeStack.removeLast();                                     // this node is now complete...is current node back to last node
                node.close();
            }
        }
        // Pops the entry pushed by pushForEach on the non-empty path, and closes the iterator
        // opened for it.
        linkTracker.popTag();                                         // pop this foreach off the link stack
        closeIterator(itNode);                                      // close out node
        // Both end iterators must have been set by some pass, or the end tag was never reached.
        if (endOfForEachDocIterator != null && endOfForEachCellDataIterator != null) {
            if (isBlock) {
                // need to process all the fillCell calls we skipped
                CellIterator cellIter = new BlockCellIterator(tableIter.cells, tableIter.row, tableIter.column, endTagIterPos.row, endTagIterPos.column);
                int startRowLength = destTable.getRow(destForEachRow).getCellCount();
                // go through and fill in cells that are missing
                for (int i = destForEachRow; i < destTable.getRowCount(); i++) {
                    while (destTable.getRow(i).getCellCount() < startRowLength) {
                        if (!cellIter.hasNext())
                            cellIter.reset();
                        cellIter.nextCell();
                        fillCell(tcd.cells, cellIter.row, cellIter.column, i, destForEachColumn + cellIter.column - cellIter.startColumn, false, isRowOrder, false);
                    }
                }
            }

            if (isBlock) {
                // If the content after the end tag begins with a paragraph and the body's last
                // element is not a paragraph, the trailing paragraph is dropped. Otherwise the
                // paragraph is left pending and closed by the next paragraph element.
                if (endOfForEachDocIterator.getCurrent() instanceof ElementPara && !(body.getLastElement() instanceof ElementPara) &&
                        body.getLastPara() instanceof ElementPara) {
                    body.remove(body.getLastPara());
                    body.setPendingPara(false);
                } else
                    body.setPendingPara(true);
                while (endOfForEachDocIterator.hasNext()) {
                    Element elem = endOfForEachDocIterator.advance();
                    if (elem instanceof ElementPara && body.hasPendingPara())
                        body.closePara();
                    if (!tcd.isInBand(tableIter.row, tableIter.column))
                        endOfForEachDocIterator = elem.accept(this, endOfForEachDocIterator, 0);
                }

                // cells to the right of the block, from the foreach row down to the endforeach row
                int srcPostBlockStartRow = srcForEachRow;
                int srcPostBlockStartColumn = endTagIterPos.column + 1;
                int srcPostBlockEndRow = endTagIterPos.row;
                int srcPostBlockEndColumn = tcd.cells[endTagIterPos.row].length - 1;

                // This is skipped when the block already reaches the last column of the foreach
                // row.
                if (srcPostBlockStartColumn < tcd.cells[srcForEachRow].length) {

                    // first do the first one, then loop over the rest
                    int destPostBlockCurrentRow = destForEachRow;
                    // be sure to skip anything we merged in foreach
                    CellIterator postBlockCellDataIterator = new BlockCellIterator(tcd.cells, srcPostBlockStartRow, srcPostBlockStartColumn, srcPostBlockEndRow, srcPostBlockEndColumn);
                    if (postBlockCellDataIterator.hasNext()) {
                        CellData cellData = postBlockCellDataIterator.nextCell();
                        // A cell is filled unless it was already processed and the source start
                        // row equals the destination row, so merged cells are not copied twice.
                        if (!cellData.processed || srcPostBlockStartRow != destPostBlockCurrentRow) {
                            fillCell(tcd.cells, postBlockCellDataIterator.row, postBlockCellDataIterator.column, destPostBlockCurrentRow, destTable.getRow(destPostBlockCurrentRow).getCellCount(), isBlock, isRowOrder, false);
                            DocIterator liSub = new DocIterator(tcd.cells[postBlockCellDataIterator.row][postBlockCellDataIterator.column].content);
                            while (liSub.hasNext()) {
                                Element elem2 = liSub.peek();
                                if (elem2 instanceof ForEachTag) {
                                    ExpansionResult tcd2 = expandTable(li, postBlockCellDataIterator, liSub, tcd);
                                    // Only a nested expansion that ends lower moves the returned
                                    // position, so the result reflects the tallest nested table.
                                    if (tcd2.destRow > destCurrentRow) { // will be last position of highest table in the block, everything good after that
                                        destCurrentRow = tcd2.destRow;
                                        destCurrentColumn = tcd2.destColumn;
                                    }
                                    break;
                                } else {
                                    liSub.advance();
                                    if (!tcd.isInBand(postBlockCellDataIterator.row, postBlockCellDataIterator.column))
                                        liSub = elem2.accept(this, liSub, 0);
                                }
                            }
                        }
                        cellData.processed = true;
                    }
                    while (postBlockCellDataIterator.hasNext()) {
                        int oldRow = postBlockCellDataIterator.current().row;
                        CellData cellData = postBlockCellDataIterator.nextCell();
                        int currentRow = cellData.row;
                        if (oldRow != currentRow) {
                            // Stops at the bottom destination row. This pass never appends rows.
                            if (destPostBlockCurrentRow >= destTable.getRowCount() - 1)
                                break;        // we left the bottom row
                            destPostBlockCurrentRow++;
                        }
                        if (!cellData.processed || srcPostBlockStartRow != destPostBlockCurrentRow) {
                            // merge in this cell (from elsewhere in table)
                            fillCell(tcd.cells, postBlockCellDataIterator.row, postBlockCellDataIterator.column, destPostBlockCurrentRow, destTable.getRow(destPostBlockCurrentRow).getCellCount(), true, isRowOrder, false);
                            DocIterator liSub = new DocIterator(tcd.cells[postBlockCellDataIterator.row][postBlockCellDataIterator.column].content);
                            while (liSub.hasNext()) {
                                Element elem2 = liSub.peek();
                                if (elem2 instanceof ForEachTag) {
                                    ExpansionResult tcd2 = expandTable(li, postBlockCellDataIterator, liSub, tcd);
                                    if (tcd2.destRow > destCurrentRow) { // will be last position of highest table in the block, everything good after that
                                        destCurrentRow = tcd2.destRow;
                                        destCurrentColumn = tcd2.destColumn;
                                    }
                                    break;
                                } else {
                                    liSub.advance();
                                    // tag is always a ForEachTag here, so this keeps an
                                    // end-foreach element from being dispatched.
                                    if (!tcd.isInBand(postBlockCellDataIterator.row, postBlockCellDataIterator.column) && !(tag instanceof ForEachTag && elem2 instanceof EndForEachTag))
                                        liSub = elem2.accept(this, liSub, 0);
                                }
                            }
                        }
                        cellData.processed = true;
                    }
                    // go through and fill in cells that are missing
                    int max = destTable.getRow(0).getCellCount();
                    for (int i = 1; i < destTable.getRowCount(); i++) {
                        while (destTable.getRow(i).getCellCount() < max) {
                            if (!postBlockCellDataIterator.hasNext()) {
                                postBlockCellDataIterator.reset();
                            }
                            postBlockCellDataIterator.nextCell();
                            fillCell(tcd.cells, postBlockCellDataIterator.row, postBlockCellDataIterator.column, i, destTable.getRow(i).getCellCount(), false, isRowOrder, false);
                        }
                    }

                }
                // The returned cell iterator points at the last cell of the right-hand region, so
                // the caller continues after the whole block.
                tableIter.row = srcPostBlockEndRow;
                tableIter.column = srcPostBlockEndColumn;
                endOfForEachCellDataIterator = tableIter;           // update this to last cell in block
            }
        } else
            throw new TagException(13, "Expected </wr:foreach> iterator for table expansion not found.", tag);

        return (new ExpansionResult(endOfForEachCellDataIterator, endOfForEachDocIterator, destCurrentRow, destCurrentColumn));
    }

}
