package net.evsavo.xmlreport;

import java.io.IOException;
import net.evsavo.datasource.DataSourceIterator;
import net.evsavo.datasource.DataSourceNode;
import net.evsavo.document.DocBody;
import net.evsavo.document.DocIterator;
import net.evsavo.document.ListWrapper;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.format.TemplateParseException;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.EndForEachTag;
import net.evsavo.tags.ForEachTag;
import net.evsavo.tags.TagException;
import net.evsavo.xmlreport.xsnv.DataSourceRegistry;
import net.evsavo.xmlreport.xsnv.NestedTagState;
import net.evsavo.xmlreport.xsnv.cells.CellCopyState;
import net.evsavo.xmlreport.xsnv.cells.CellInfo;
import net.evsavo.xmlreport.xsnv.cells.CellIterator;
import net.evsavo.xmlreport.xsnv.cells.ForEachPair;
import net.evsavo.xmlreport.xsnv.cells.JaggedCellIterator;
import net.evsavo.xmlreport.xsnv.cells.RectCellIterator;
import net.evsavo.xmlreport.xsnv.cells.TagPosition;

/**
 * Traverses the template, expanding its tags into the output body.
 */
public class TemplateExpander implements ElementIterator
{
    /**
     * Link states.
     */
    public enum LinkState
    {
        LINK_NONE,
        LINK_GOOD,
        LINK_EMPTY;

        /**
         * Returns a fresh array, so changing it does not affect the enum.
         */
        public static LinkState[] allValues() { return (LinkState[]) values().clone(); }

        /**
         * Throws IllegalArgumentException for an unknown name and NullPointerException for null.
         */
        public static LinkState fromName(String name) { return Enum.valueOf(LinkState.class, name); }
    }


    /**
     * Default settings for all subsequent levels.
     */
    public NestedTagState defaults = new NestedTagState();


    /**
     * This is the document body we are using to write the expanded output to.
     */
    private DocBody body;


    /**
     * Manager for all the various Data Sources.
     */
    public DataSourceRegistry dataSourceManager;


    /**
     * How to handle table area (row or cell) that is removed.
     */
    public RemoveMode removeMode;


    /**
     * Records the current table's indices at construction. Both stay -1 when the body has no
     * current table.
     */
    private static class TableRange
    {
        private int startIndex = -1;
        private int endIndex = -1;

        public TableRange(DocBody body)
        {
            ElementTable table = body.getCurrentTable();
            if (table != null)
            {
                int level = table.getLevel();
                startIndex = body.getRowIndex(level);
                endIndex = body.getColumnIndex(level);
            }
        }

        public int getStartIndex()
        {
            return startIndex;
        }

        public int getEndIndex()
        {
            return endIndex;
        }
    }


    /**
     * Expands one table foreach whose start tag is the next element of startOfForEachIter. For
     * each data node it copies the tagged cells into the destination table and recurses for nested
     * foreach tags. It returns the source cell position of the end tag, a doc iterator just past
     * the EndForEach tag, and the destination row and column reached. ignoredRows is indexed by
     * source row: ignored rows are still walked so tags and nodes stay paired, but their elements
     * are not accepted into the output.
     */
    private CellCopyState expandTableForEach(DocIterator li, CellInfo[][] cellData, CellIterator tableIter, DocIterator startOfForEachIter, ListWrapper tagPairs, Boolean[] ignoredRows) throws TagException, DataSourceException, IOException, TemplateParseException, OutputLimitationException {

        ForEachTag tempTag = (ForEachTag)(startOfForEachIter.peek());

        if ((li != null) && (cellData != null) && (tableIter != null) && (startOfForEachIter != null) && (tagPairs != null))
        {
            //Check that has correct type
            if (!(startOfForEachIter.peek() instanceof ForEachTag))
                throw new TagException(13, "Expected " + "<" + "wr:" + "foreach" + ">" + " for table expansion not found.", tempTag);

            // for rows, the location of the end for each tag has to be on the same row for good, but nested data is not currently handled yet
            // for blocks, the location of the end for each tag needs to be known to handle later info

            DocIterator endOfForEachDocIterator = null;
            CellIterator endOfForEachCellDataIterator = null;

            ElementTable srcTable = li.getTable();
            ElementTable destTable = body.getCurrentTable();

            // Take the for-each tag, stepping past it
            ForEachTag tag = (ForEachTag)startOfForEachIter.nextElement();
            boolean isRowOrder = tag.isRowOrder();

            boolean isBlock = tag.isBlock();

            TagPosition endTagIterPos = null;

            // Scan through list for any entry that has our start tag and save the end pos
            for (int i = 0; i < tagPairs.size(); i++)
            {
                ForEachPair pair = (ForEachPair)tagPairs.get(i);
                if (pair.feTag.tag == tag)
                {
                    endTagIterPos = pair.efeTag;
                    break;
                } // if
            } // for

            // No pair means this tag's end was not registered for the table.
            if (endTagIterPos == null)
                throw new TagException(19, 1,
                        "The table contains at least one [ForEach] tag with order other than 'legacy'. In this case, ensure that each [ForEach] tag defined within the Word table has its ending tag ([EndForEach]) inside the same table.", tag, null);

            // Taken before enterForEach, so these are the outer level's paragraph and character.
            // They reopen content after each copied foreach cell.
            ElementPara beginPara = defaults.current().getPara();
            ElementChar beginChar = defaults.current().getChar();

            int srcForEachRow = tableIter.current().row;
            int srcForEachColumn = tableIter.current().column;


            int destForEachRow = body.getRowIndex(body.getTableLevel());
            // Last existing cell of the current destination row. Example: a row with 3 cells gives
            // 2. Later passes advance from this cell.
            int destForEachColumn = destTable.getRow(destForEachRow).getCellCount() - 1; // set to cell just before

            int destCurrentRow = destForEachRow;
            int destCurrentColumn = destForEachColumn;


            // Set up the data source chain.
            DataSourceIterator itNode = dataSourceManager.getDataSource(tag.getDatasource()).iterator(tag, dataSourceManager.getParameters());
            // Every enterForEach here is paired with one exitForEach. In the empty branch it
            // happens when the end tag is found in the end cell; otherwise it happens once after
            // all nodes.
            defaults.enterForEach(tag, false, false);

            // don't process table cells if no data
            if (!itNode.hasNext())
            {
                itNode.close();

                // Copy, so the caller's tableIter is not moved.
                CellIterator endForEachCellDataIterator = tableIter.copy();
                endForEachCellDataIterator.rowIndex = endTagIterPos.row;
                endForEachCellDataIterator.colIndex = endTagIterPos.col;
                DocIterator cellDocIterator = new DocIterator(cellData[endTagIterPos.row][endTagIterPos.col].body);

                // re-process just to get correct forEachLevel back.
                while (cellDocIterator.hasNext())
                {
                    if (cellDocIterator.nextElement() instanceof EndForEachTag)
                    {
                        defaults.exitForEach();
                        break;
                    }
                }

                // Return a complete CellCopyState
                return new CellCopyState(endForEachCellDataIterator, cellDocIterator, destCurrentRow, destCurrentColumn);
            } // if (!itNode.hasNext())

            // The first node writes into the destination cell that is already open. Only later
            // nodes add a new cell, and in row order possibly a new row.
            boolean isFirstPass = true;

            // If we have data, process the table. Loop through.
            try
            {
            while (itNode.hasNext())
            {
                DataSourceNode node = (DataSourceNode)itNode.next();
                // Each node pushed here is popped and closed at the end of its pass, including the
                // same-cell continue, so the node stack stays balanced.
                dataSourceManager.pushNode(node, tag.getDatasource());

                // start and end tag in the same cell: just process the content of that cell
                if ((srcForEachRow == endTagIterPos.row) && (srcForEachColumn == endTagIterPos.col))
                {
                    DocIterator firstCellIter = startOfForEachIter.copy();

                    while (firstCellIter.hasNext())
                    {
                        Element elem = firstCellIter.peek();
                        if (elem instanceof ForEachTag)
                        {
                            CellCopyState tcd = expandTableForEach(li, cellData, tableIter, firstCellIter, tagPairs, ignoredRows);
                            firstCellIter = tcd.docIterator;
                            continue;
                        }
                        else if (elem instanceof EndForEachTag)
                        {
                            firstCellIter.nextElement();
                            endOfForEachDocIterator = firstCellIter.copy();  // containing </para>
                            endOfForEachCellDataIterator = tableIter;
                            break;
                        }
                        firstCellIter.nextElement();

                        if (ignoredRows[tableIter.rowIndex] == false)
                            firstCellIter = elem.accept(this, firstCellIter, 0);
                    } //while

                    dataSourceManager.popNode();
                    node.close();
                    continue;
                } // if (srcForEachRow == endTagIterPos.row && srcForEachColumn == endTagIterPos.col)

                // Called before any new destination cell is added for this node.
                flushPendingText();

                // Copy the for-each cell into the 'body' when moving to a new row/column...
                if (isFirstPass == true)
                {
                    isFirstPass = false;
                }
                else
                {

                    // Row order gives each node a new destination row at the foreach column. A row
                    // is appended only when the destination has no row at that index yet. Column
                    // order keeps the row and moves one column right.
                    if (isRowOrder)
                    {
                        destCurrentColumn = destForEachColumn;
                        destCurrentRow++;
                        if (destCurrentRow >= destTable.getRowCount())
                        {
                            if (ignoredRows[tableIter.rowIndex] == false)
                                appendRow(srcTable, srcForEachRow);
                        } // if
                    } // if isRow column order
                    else
                    {
                        destCurrentRow = destForEachRow;
                        destCurrentColumn++;
                    }

                    // For an ignored row the node still iterates and tags are still walked, but
                    // nothing is copied.
                    if  (ignoredRows[tableIter.rowIndex] == false) // if a row is removed, then will skip these
                    {
                        // Copy the cell with the for-each into the destination table.
                        copyCell(cellData, srcForEachRow, srcForEachColumn,
                                destCurrentRow, destCurrentColumn, isBlock, isRowOrder, false);

                        // removed an ElementCell in the copy, which removed the paragraph -- put it back in
                        body.add(beginPara.copy(1, 0));
                        body.add(beginChar.copy(3, 0));
                    } // if
                } // else isFirstPass == false

                // Now loop just over the content in this one table row, not body.
                boolean endIteration = false;
                CellCopyState tcd = null;

                // A fresh copy per node, positioned just past the ForEach tag, so every node
                // restarts at the same template point.
                DocIterator firstCellIter = startOfForEachIter.copy();   // beyond tag

                while (firstCellIter.hasNext())
                {
                    Element elem = firstCellIter.peek();
                    if (elem instanceof ForEachTag)
                    {
                        tcd = expandTableForEach(li, cellData,
                            tableIter.copy(), firstCellIter.copy(), tagPairs, ignoredRows);
                        firstCellIter = tcd.docIterator;
                        continue;
                    }
                    else if (elem instanceof EndForEachTag)
                    {
                        firstCellIter.nextElement();
                        endOfForEachCellDataIterator = tcd.endForEachCells;   // !!! IMPORTANT - not same as in false case above
                        endOfForEachDocIterator = firstCellIter.copy();  // containing </para>
                        endIteration = true;
                        break;
                    }
                    firstCellIter.nextElement();
                    // After a nested expansion the source walk may be on a later row, so the
                    // ignore check uses that row.
                    int endForEachRowIndex = (tcd != null ? tcd.endForEachCells.rowIndex : tableIter.rowIndex);  // nested for each cell?

                    if  (ignoredRows[endForEachRowIndex] == false)
                        firstCellIter = elem.accept(this, firstCellIter, 0);
                } // while

                // Marked so the block padding and post-block passes do not copy the start cell
                // again.
                cellData[srcForEachRow][srcForEachColumn].processed = true;

                // Now iterate over each cell
                CellIterator cellIter = tableIter.copy();

                // A block walks only the rectangle from the start cell to the end cell instead of
                // running on across the whole table.
                if (isBlock)
                {
                    // For loop through be within block
                    // Note: End is at start of ending block, not done
                    cellIter = new RectCellIterator(tableIter.cells, tableIter.rowIndex, tableIter.colIndex, endTagIterPos.row, endTagIterPos.col);

                    // start at the current position
                    cellIter.rowIndex = tableIter.rowIndex;
                    cellIter.colIndex = tableIter.colIndex;
                }
                while (cellIter.hasNext() && endIteration == false)
                {
                    // get the original cell coordinates before update
                    int oldRow = cellIter.current().row;
                    int oldColumn = cellIter.current().column;

                    CellInfo currentCellData = (CellInfo)cellIter.next();
                    int currentRow = currentCellData.row;
                    int currentColumn = currentCellData.column;

                    currentCellData.processed = true;

                    if  (ignoredRows[cellIter.rowIndex] == false)
                    {
                        // maintain offset...
                        int rowOffset = currentRow - oldRow;
                        destCurrentRow += rowOffset;

                        int columnOffset = currentColumn - oldColumn;
                        destCurrentColumn += columnOffset;
                    }

                    // The current cell should contain the stopping tag
                    boolean containEndForEach = ((currentRow == endTagIterPos.row) && (currentColumn == endTagIterPos.col));
                    if (containEndForEach)
                    {
                        if  (ignoredRows[cellIter.rowIndex] == false)
                        {
                            if (destCurrentRow >= destTable.getRowCount())
                                appendRow(srcTable, currentRow); // call appendRow to create a new row in the destination table

                            // Copy the current cell
                            copyCell(cellData, currentRow, currentColumn, destCurrentRow, destCurrentColumn, isBlock, isRowOrder, false);
                        } // if

                        // has wr:EndForEach, so finish
                        // Must parse to EndForEach point
                        DocIterator lastCellIter = new DocIterator(cellData[currentCellData.row][currentCellData.column].body);

                        while (lastCellIter.hasNext())
                        {
                            Element elem = lastCellIter.nextElement();
                            if (elem instanceof EndForEachTag)
                            {
                                endOfForEachDocIterator = lastCellIter.copy();
                                endOfForEachCellDataIterator = cellIter.copy();
                                endIteration = true;
                                break;
                            }

                            if  (ignoredRows[cellIter.rowIndex] == false)
                                lastCellIter = elem.accept(this, lastCellIter, 0);
                        } // while
                        continue;
                    } // if (containEndForEach)

                    // A null doc iterator marks that no nested expansion started in this cell.
                    CellCopyState continueData = new CellCopyState(tableIter, null, -1, -1);

                    if  (ignoredRows[cellIter.rowIndex] == false)
                    {
                        if (destCurrentRow >= destTable.getRowCount())
                            appendRow(srcTable, currentRow); // call appendRow to create a new row in the destination table

                        // Copy the current cell
                        copyCell(cellData, currentRow, currentColumn, destCurrentRow, destCurrentColumn, isBlock, isRowOrder, false);
                    }

                    DocIterator liSub = new DocIterator(cellData[currentRow][currentColumn].body);

                    while (liSub.hasNext())
                    {
                        Element nextElem = liSub.peek();
                        // A nested foreach takes over the rest of this cell through liSub, so this
                        // loop stops after it.
                        if (nextElem instanceof ForEachTag)
                        {
                            JaggedCellIterator itr = new JaggedCellIterator(cellData, currentRow, currentColumn, -1, -1);
                            itr.next(); // step over current cell

                            continueData = expandTableForEach(li, cellData, itr, liSub, tagPairs, ignoredRows);
                            break;
                        }

                        nextElem = liSub.nextElement();  // advance liSub

                        if  (ignoredRows[cellIter.rowIndex] == false)
                            liSub = nextElem.accept(this, liSub, 0);
                    } // while (liSub.hasNext())

                    CellIterator newEndOfForEachCellDataIterator = continueData.endForEachCells;
                    DocIterator endForEachIter = continueData.docIterator;

                    // After a nested expansion, both the source walk and the destination jump to
                    // where it ended. The rest of that cell is then expanded up to this level's
                    // EndForEach, if it is there.
                    if (endForEachIter != null)
                    {
                        // condition means a recent nested expansion succeeded
                        cellIter = newEndOfForEachCellDataIterator;

                        destCurrentRow = continueData.destRow;
                        destCurrentColumn = continueData.destColumn;

                        DocIterator lastCell = endForEachIter.copy();

                        while (lastCell.hasNext())
                        {
                            Element elem = lastCell.nextElement();
                            if (elem instanceof EndForEachTag)
                            {
                                endOfForEachDocIterator = lastCell.copy();
                                endOfForEachCellDataIterator = cellIter.copy();
                                endIteration = true;
                                break;
                            } // if

                            if  (ignoredRows[cellIter.rowIndex] == false)
                                lastCell = elem.accept(this, lastCell, 0);
                        } // while (lastCell.hasNext())
                    } // if (endForEachIter != null)

                } // while (cellIter.hasNext())

                dataSourceManager.popNode();
                node.close();
            } // while (itNode.hasNext())
            }
            finally
            {
                itNode.close();
            }

            // leave the for-each level
            defaults.exitForEach();

            //Sanity check
            if ((endOfForEachDocIterator != null) && (endOfForEachCellDataIterator != null))
            {
                // Rows added below the foreach row may be shorter than it. Each is padded to
                // startRowLength by cycling through the block cells, restarting when they run out.
                // The column is destForEachColumn plus the offset in the block. Example: colStart
                // 1, colIndex 3, destForEachColumn 2 gives column 4.
                if (isBlock)
                {
                    CellIterator cellIter = new RectCellIterator(tableIter.cells, tableIter.rowIndex, tableIter.colIndex, endTagIterPos.row, endTagIterPos.col);
                    // Loop and fill out right side

                    // Assume starting position is the one to match further rows
                    int startRowLength = destTable.getRow(destForEachRow).getCellCount();
                    // Assume destination row is minimum bounds maintained, need to add missing ones on right side

                    for (int numRow = destForEachRow; numRow < destTable.getRowCount(); numRow++)
                    {
                        while (destTable.getRow(numRow).getCellCount() < startRowLength)
                        {
                            // Need to make sure cellIterator not at end, but also looping through properly
                            if (!cellIter.hasNext())
                                cellIter.reset();

                            cellIter.next();

                            copyCell(cellData,
                                    cellIter.rowIndex,
                                    cellIter.colIndex,
                                    numRow,
                                    destForEachColumn + cellIter.colIndex - cellIter.colStart,
                                    false, isRowOrder, false);
                        }
                    }
                }

                if (isBlock)
                {
                    // If the for-each ending tag is in the table cell, but also the front of the paragraph, need to get </wr:foreach> <para> into body
                    // Note that the old </wr:foreach><para> is hidden by a cell, so best bet is check if first is Para and body last isn't Para, to insert in one

                    if ((endOfForEachDocIterator.getParent() instanceof ElementPara) && !(body.getLastElement() instanceof ElementPara) && (body.getLastParagraph() instanceof ElementPara))
                    {
                        body.reopenParagraph(body.getLastParagraph());

                        body.setCellCheck(false);
                    } // if
                    else
                    {
                        body.setCellCheck(true);
                    }

                    // The rest of the end cell after EndForEach is expanded here. Any paragraph
                    // start first closes a paragraph still open.
                    while (endOfForEachDocIterator.hasNext())
                    {
                        Element elem = endOfForEachDocIterator.nextElement();

                        if ((elem instanceof ElementPara) && (body.isParagraphOpen()))
                            body.closeParagraph();

                        if  (ignoredRows[tableIter.rowIndex] == false)
                            endOfForEachDocIterator = elem.accept(this, endOfForEachDocIterator, 0);
                    }

                    // Process the rest of the block rows, to the right of the block
                    int srcPostBlockStartRow = srcForEachRow;
                    // These are the cells right of the block, from the foreach row to the end row.
                    // Example: end column 2 in a 5-column row gives columns 3 to 4. The area is
                    // used only when the foreach row has columns right of the end column.
                    int srcPostBlockStartColumn = endTagIterPos.col + 1;

                    int srcPostBlockEndRow = endTagIterPos.row;
                    int srcPostBlockEndColumn = cellData[endTagIterPos.row].length - 1;

                    if (srcPostBlockStartColumn < cellData[srcForEachRow].length)
                    {
                        int destPostBlockCurrentRow = destForEachRow;

                        CellIterator postBlockCellDataIterator = new RectCellIterator(cellData, srcPostBlockStartRow, srcPostBlockStartColumn, srcPostBlockEndRow, srcPostBlockEndColumn);

                        // The first post-block cell is appended to the end of the foreach
                        // destination row.
                        if (postBlockCellDataIterator.hasNext())
                        {
                            CellInfo postBlockCellData = (CellInfo)postBlockCellDataIterator.next();
                            // Only process it if not already processed
                            if (postBlockCellData.processed == false)
                            {
                                copyCell(cellData, postBlockCellDataIterator.rowIndex, postBlockCellDataIterator.colIndex, destPostBlockCurrentRow, destTable.getRow(destPostBlockCurrentRow).getCellCount(), isBlock, isRowOrder, false);

                                DocIterator liSub = new DocIterator(cellData[postBlockCellDataIterator.rowIndex][postBlockCellDataIterator.colIndex].body);
                                while (liSub.hasNext())
                                {
                                    Element nextElem = liSub.peek();
                                    if (nextElem instanceof ForEachTag)
                                    {
                                        CellCopyState continueData = expandTableForEach(li, cellData, postBlockCellDataIterator, liSub, tagPairs, ignoredRows);
                                        // Keeps the furthest destination row reached by any nested
                                        // expansion.
                                        if (continueData.destRow > destCurrentRow)
                                        {
                                            destCurrentRow = continueData.destRow;
                                            destCurrentColumn = continueData.destColumn;
                                        }
                                        break;
                                    }

                                    liSub.nextElement();

                                    if  (ignoredRows[postBlockCellDataIterator.rowIndex] == false)
                                        liSub = nextElem.accept(this, liSub, 0);
                                }
                            }

                            postBlockCellData.processed = true; // flag it, so as not reprocess
                        }

                        // Now done with the block ending, so just the remaining cells need to be processed (not the for-each)
                        while (postBlockCellDataIterator.hasNext())
                        {
                            int oldRow = postBlockCellDataIterator.current().row;

                            CellInfo postBlockCellData = (CellInfo)postBlockCellDataIterator.next();
                            int currentRow = postBlockCellData.row;

                            // One destination row per source row, however many rows the block
                            // expanded into.
                            if (oldRow != currentRow)
                                destPostBlockCurrentRow += 1;

                            // Only process it if not already processed
                            if (postBlockCellData.processed == false)
                            {
                                copyCell(cellData, postBlockCellDataIterator.rowIndex, postBlockCellDataIterator.colIndex,
                                        destPostBlockCurrentRow, destTable.getRow(destPostBlockCurrentRow).getCellCount(), true, isRowOrder, false);

                                DocIterator liSub = new DocIterator(cellData[postBlockCellDataIterator.rowIndex][postBlockCellDataIterator.colIndex].body);
                                while (liSub.hasNext())
                                {
                                    Element nextElem = liSub.peek();
                                    if (nextElem instanceof ForEachTag)
                                    {
                                        CellCopyState continueData = expandTableForEach(li, cellData, postBlockCellDataIterator, liSub, tagPairs, ignoredRows);
                                        if (continueData.destRow > destCurrentRow)
                                        {
                                            destCurrentRow = continueData.destRow;
                                            destCurrentColumn = continueData.destColumn;
                                        }
                                        break;
                                    }

                                    liSub.nextElement();

                                    if  (ignoredRows[postBlockCellDataIterator.rowIndex] == false)
                                    {
                                        // skip the end tag of this for-each level
                                        if ((tag instanceof ForEachTag) && (nextElem instanceof EndForEachTag)
                                                && (tag.getLevel() == ((BaseTag)nextElem).getLevel()))
                                            continue;

                                        liSub = nextElem.accept(this, liSub, 0);
                                    }
                                }
                            }

                            postBlockCellData.processed = true; // flag it, so don't process again
                        }

                        // After the block, need to align the left and right table sides

                        int maxRowLength = destTable.getRow(0).getCellCount();

                        for (int numRow = 1; numRow < destTable.getRowCount(); numRow++)
                        {
                            while (destTable.getRow(numRow).getCellCount() < maxRowLength)
                            {
                                // Need to make sure cellIterator not at end, but also looping through properly
                                if (!postBlockCellDataIterator.hasNext())
                                    postBlockCellDataIterator.reset();

                                postBlockCellDataIterator.next();

                                copyCell(cellData,
                                        postBlockCellDataIterator.rowIndex,
                                        postBlockCellDataIterator.colIndex,
                                        numRow, destTable.getRow(numRow).getCellCount(), false, isRowOrder, false);
                            }
                        }
                    } // if

                    // ensure end is updated
                    tableIter.rowIndex = srcPostBlockEndRow;
                    tableIter.colIndex = srcPostBlockEndColumn;
                    endOfForEachCellDataIterator = tableIter;
                }

                return new CellCopyState(endOfForEachCellDataIterator, endOfForEachDocIterator, destCurrentRow, destCurrentColumn);
            }  // if ((endOfForEachDocIterator != null) && (endOfForEachCellDataIterator != null))

            throw new TagException(13, "Expected " + "<" + "/wr:" + "foreach" + ">" + " iterator for table expansion not found.", tag);

        } // if ((li != null) && (cellData != null) && (tableIter != null) && (startOfForEachIter != null) && (tagPairs != null))

        // Reached only when a required argument is null.
        throw new DataSourceException("Something terrible has happened and the attempt to process this <foreach> has failed terrribly.  Apologies.", 0);
    } // expandTableForEach

    /**
     * This appends an entire row to the expanding table,
     * copying format from the matching row of the template.
     */
    private void appendRow(ElementTable srcTabl, int srcRow) throws IOException, DataSourceException, TagException
    {
        // Format comes from the template row srcRow. Any open paragraph is closed first so the row
        // is added at table level.
        ElementRow row = new ElementRow(srcTabl.getRow(srcRow), 3, 0);
        if (!body.isAtTableLevel())
            body.closeParagraph();
        this.body.add(row);
    } // appendRow


    /**
     * This inserts a single cell at a time to the expanding table.
     * Missing cells before it (row above, column to the left) are filled in first.
     */
    private void copyCell(CellInfo[][] cellData, int srcRow, int srcCol, int destRow, int destColumn, boolean inBlock, boolean isRow, boolean isCorrection) throws IOException, DataSourceException, TagException, TemplateParseException, OutputLimitationException
    {
        // Check cell in row-1 and row, col-1
        defaults.current().reset();

        // The row above must reach this column first. Row order fills it with the same source
        // cell. Column order fills it from the source row above, clamped to 0, as a correction.
        // Example: destRow 3, destColumn 2 and row 2 with 2 columns creates cell (2,2) first.
        if (destRow != 0)
        {
            int checkBlankRow = destRow - 1;
            int checkBlankColumn = destColumn;

            ElementRow row = body.getCurrentTable().getRow(checkBlankRow);
            if (checkBlankColumn >= row.getColumnCount())
            {
                if (isRow)
                {
                    // recursive
                    copyCell(cellData, srcRow, srcCol, checkBlankRow, checkBlankColumn, inBlock, isRow, false);
                }
                else
                {
                    copyCell(cellData, ((srcRow > 0) ? srcRow - 1 : 0), checkBlankColumn, checkBlankRow, checkBlankColumn, inBlock, isRow, true);
                }
            }
        }

        // A missing left neighbour is created first, so a cell never lands past the end of its
        // row.
        if (destColumn != 0)
        {
            // insert empty in correct order, rather than at end

            int checkBlankRow = destRow;
            int checkBlankColumn = destColumn - 1;

            ElementRow row = body.getCurrentTable().getRow(checkBlankRow);
            if (checkBlankColumn >= row.getColumnCount())
            {
                copyCell(cellData, srcRow, ((srcCol > 0) ? srcCol - 1 : srcCol), checkBlankRow, checkBlankColumn, inBlock, isRow, false);

                // Inside a block, an unprocessed left source cell has its content expanded into
                // the filler. It is marked processed first so it is not expanded again. Otherwise
                // the filler holds an empty paragraph from the current defaults.
                if (inBlock && (cellData[srcRow][(srcCol > 0) ? srcCol - 1 : srcCol].processed == false))
                {
                    // need to build body manually from the previous cell

                    cellData[srcRow][(srcCol > 0) ? srcCol - 1 : srcCol].processed = true; // flag it, so as not reprocess

                    DocIterator cellContentsIter = new DocIterator(cellData[srcRow][(srcCol > 0) ? srcCol - 1 : srcCol].body);

                    Element elem;
                    while (cellContentsIter.hasNext())
                    {
                        elem = cellContentsIter.nextElement();

                        cellContentsIter = elem.accept(this, cellContentsIter, 0);
                    } // while (cellContentsIter.hasNext())
                } // if
                else
                {
                    body.add(defaults.current().getPara().copy(1, 0));
                    body.add(defaults.current().getChar().copy(1, 0));
                }
            } // if (checkBlankColumn >= row.getColumnCount())
        } // if (destColumn != 0)

        // Cells are added at table level.
        if (!body.isAtTableLevel())
            body.closeParagraph();

        // A column-order correction extends a vertical merge of more than 1 in the row's last cell
        // by one, instead of adding a cell.
        if ((isRow == false) && (isCorrection))
        {
            //find if we need to grow the existing cell if possible (vertical cell growth)
            ElementRow row = body.getActiveTable().getRow(destRow);

            if (row.getCellCount() > 0)
            {
                ElementCell cell = row.getLastCell();

                int hm = cell.getVerticalMerge();

                if (hm > 1)
                {
                    // Update merge count and return
                    cell.setVerticalMerge(hm + 1);
                    return;
                }
            }
        }

        body.setPosition(destRow, -1);

        // A source row shorter than srcCol gives a blank cell.
        ElementCell cell = (cellData[srcRow].length > srcCol) ? new ElementCell(cellData[srcRow][srcCol].cell, false, true) : new ElementCell();

        // A merge continuation links to the merge start in the destination row above, at the same
        // grid column. If the cell above is itself a continuation, its merge parent is used, so
        // destRow must be above 0 here.
        if (cell.isVerticallyMerged() && (cell.isMergeStart() == false))
        {
            //find the cell above and the start of its vertical merge
            ElementCell refCell = body.getActiveTable().getRow(destRow - 1).getCellAtGridColumn(body.getActiveTable().getRow(destRow).getGridColumn(destColumn));

            if (refCell.isMergeStart() == false)
            {
                refCell = refCell.getMergeParent();
            }

            cell.setMergeParent(refCell);
        } // if

        this.body.add(cell);
    }
}
