package net.evsavo.xmlreport;

import app.tag.DataSourceStack;
import app.tag.TagStack;
import java.io.IOException;
import net.evsavo.datasource.DataSourceIterator;
import net.evsavo.datasource.DataSourceNode;
import net.evsavo.document.ElementCursor;
import net.evsavo.document.Document;
import net.evsavo.document.ElementDeque;
import net.evsavo.document.ElementList;
import net.evsavo.document.ElementStack;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementMark;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementSection;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementCellProps;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.format.TemplateParseException;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.EndForEachTag;
import net.evsavo.tags.ForEachTag;
import net.evsavo.tags.TagException;

import org.apache.log4j.Logger;

public class DataSourceApplier implements TagVisitor

{
    private static Logger log;

    /** The stack of element matching tags. */
    private TagStack tagStack = new TagStack();
    private static boolean queryEnabled;
    private static boolean setEnabled;
    private static boolean adjustEnabled;

    /** The current element we are pushing new elements into. */
    private ElementStack elementStack;

    /** The Document we are modifying. */
    private Document document;

    /** The stack of data sources. */
    private DataSourceStack dataSourceStack;

    /**
     * applyDisplay never overwrites REMOVE_NO.
     */
    private enum RemoveParaSetting
    {
        REMOVE_NADA,
        REMOVE_NO,
        REMOVE_YES
    }
    private RemoveParaSetting displayState;

    private int bodyDepth = 0;

    private net.evsavo.document.element.excel.ElementWorksheet worksheet;

    private java.util.Map mergeParents;

    private BaseTag appendTag;

    private int chartMLValue = 96;
    private ElementSection section;

    private ElementMark selectMark = null;


    /**
     * Expands one foreach whose tags lie in template table cells, writing one copy of the cells
     * between the two tags for each data node. The method recurses for nested loops and returns
     * the cursor where the expansion ended, a body cursor past the </foreach>, and the current
     * output row and column.
     */
    private TableExpansion.Result expandForEach(ElementCursor parent, TableExpansion.CellEntry[][] cells, TableExpansion.Cursor forEachCell, ElementCursor forEach, ElementDeque pairs, Boolean[] deletes)
        throws TagException, DataSourceException, IOException, TemplateParseException, OutputLimitationException {
        ForEachTag forEachTag = (ForEachTag) forEach.peek();

        if (parent == null || cells == null || forEachCell == null || forEach == null || pairs == null)
            throw new DataSourceException("Something terrible has happened and the attempt to process this <foreach> has failed terrribly.  Apologies.",
                    0);

        ElementCursor pair;
        ElementCursor body = null;
        TableExpansion.Cursor last = null;
        if (!(forEach.peek() instanceof ForEachTag))                                                             
            throw new TagException(13, "Expected <wr:foreach> for table expansion not found.", forEachTag);

        ElementTable expandTable = parent.topTable();
        ElementTable curTable = elementStack.currentTable();
        forEachTag = (ForEachTag) forEach.next();
        TableExpansion.Result forEachPair;

        // Only order="column" grows across columns; any other value, or none, means row order.
        boolean rowOrderTag = true;
        if (forEachTag.getAttributes().get("order") != null) {
        	if (forEachTag.getAttributes().get("order").equals("column"))
        		rowOrderTag = false;
        }

        boolean blockTag = false;
        if (forEachTag.getAttributes().get("block") != null) {
        	if (forEachTag.getAttributes().get("block").equals("true"))
            		blockTag = true;
        }
                
        TableExpansion.ForEachPos endPos = null;
        // The matching end position comes from the pairs built by buildGrid and is looked up by
        // tag equality.
        for (int i = 0; i < pairs.size(); i++) {
        	TableExpansion.Pair tempPair = (TableExpansion.Pair) pairs.get(i);
        	if (tempPair.begin.tag.equals(forEachTag)) {
        		endPos = tempPair.end;
        		break;
        	}
        }
        if (endPos == null)
        	throw new TagException(13, "Expected </wr:foreach> for table expansion not found.", forEachTag);

        ElementPara startTrPara = tagStack.currentFrame().currentPara();
        ElementChar startTrElementChar = tagStack.currentFrame().currentChar();
        
        int startRow = forEachCell.position().row;
        int startCol = forEachCell.position().col;        
        int curRow = elementStack.currentRowIndex();
        // curCol is the last cell of the current output row, the one holding this foreach.
        int curCol = curTable.getRow(curRow).getNumCells() - 1;
        int saveRow = curRow;
        int saveCol = curCol;

        DataSourceIterator dataIter = dataSourceStack.findNode(forEachTag.getDatasource()).iterator(forEachTag, dataSourceStack.toArray());
        // With no data the body is skipped entirely. The result points at the end cell, just past
        // its </foreach>, with the starting output position, and beginForEachTag is never called
        // on this path.
        if (!dataIter.hasNext()) {
            // we are going to pretend the <foreach> body doesn't exist
            dataIter.close();
            TableExpansion.Cursor newForEachCell = forEachCell.copy();
            newForEachCell.row = endPos.row;
            newForEachCell.col = endPos.col;            
           
            // find the corresponding next endforeach
            ElementCursor nextForEach = new ElementCursor(cells[endPos.row][endPos.col].elements);
            while (nextForEach.hasNext()) {
				Element n = nextForEach.next();
				if (n instanceof EndForEachTag) {
					break;
				}
			}

            return new TableExpansion.Result(newForEachCell, nextForEach, saveRow, saveCol);
        }
                
        // Paired with endTag after the loop; each node is pushed before its copy is written and is
        // popped and closed after it on both paths.
        tagStack.beginForEachTag(forEachTag, false, false);
        boolean noAdd = true;
        while (dataIter.hasNext()) {
            DataSourceNode node = (DataSourceNode) dataIter.next();
            dataSourceStack.pushNode(node, forEachTag.getDatasource());

            // the <foreach> and its </foreach> are in the same cell
            if ((startRow == endPos.row) && (startCol == endPos.col)) {            	
            	pair = forEach.copy();
                while (pair.hasNext()) {
                    Element elem = pair.peek();
                    if (elem instanceof ForEachTag) {                        
                        forEachPair = expandForEach(parent, cells, forEachCell, pair, pairs, deletes);
                        pair = forEachPair.body;               
                    } else if (elem instanceof EndForEachTag) {
                        pair.next();
                        
                        // body is now the cursor over the items after </wr:foreach>
                        body = pair.copy();
                        last = forEachCell;                        
                        break;
                    } else {
                        pair.next();
                        // we need to process the element only if it's not in a deleted row
                        if (!deletes[forEachCell.row]) {
                            pair = elem.accept(this, pair, 0);                        
                        }
                    }
                }
                
                dataSourceStack.popNode();
                node.close();
                continue;
            }
            
            accept();
            // The first node reuses the cell already open for the foreach. Each later node starts
            // a new output row in row order, or a new column in column order. For example, with
            // saveRow=2, saveCol=0 and three nodes in row order, the copies go to rows 2, 3 and 4
            // at column 0.
            if (noAdd) {
            	noAdd = false;
            } else {
            	if (rowOrderTag) {
            		curCol = saveCol;
            		curRow++;
            		// don't create a new row if we're going to delete the existing one
            		if ((curRow >= curTable.getNumRows()) && !deletes[forEachCell.row])
            			addRow(expandTable, startRow);
            	}
            	else {
            		curRow = saveRow;
            		curCol++;
            	}
            	// don't add a cell if we're going to delete the existing one
            	if (!deletes[forEachCell.row]) {
            		addCellAt(cells, startRow, startCol, curRow, curCol, blockTag, rowOrderTag);
                	// Every new cell starts with a copy of the paragraph and char that were
                	// current when the foreach began.
                	elementStack.addElement(new ElementPara(startTrPara, true));
                	elementStack.addElement(startTrElementChar.dup(false));
            	}
            }
            
            pair = forEach.copy();            
            while (pair.hasNext()) {
                Element elem = pair.peek();
                if (elem instanceof ForEachTag) {         
                    forEachPair = expandForEach(parent, cells, forEachCell, pair.copy(), pairs, deletes);                    
                    pair = forEachPair.body;
                } else {
                    pair.next();
                    // we need to process the element only if it's not in a deleted row
                    if (!deletes[forEachCell.row]) {
                        pair = elem.accept(this, pair, 0);
                    }
                }
            }            
                        
            // Marks cells as already emitted, so the fill after a block skips them.
            cells[startRow][startCol].visited = true;
                        
            TableExpansion.Cursor forEach2Cell = forEachCell.copy();
            
            // create a range to walk through for blocktags
            if (blockTag) {
            	// For a block, the walk covers the rectangle from the foreach cell to the end
            	// cell; otherwise it follows the cursor onward from the foreach cell. row and col
            	// are reset so position() reports the foreach cell before the first next().
            	forEach2Cell = new TableExpansion.RangeCursor(forEachCell.grid, forEachCell.row, forEachCell.col, endPos.row, endPos.col);
            	forEach2Cell.row = forEachCell.row;
            	forEach2Cell.col = forEachCell.col;
            }
            
            // loop thru marks
            boolean finishFlag = false;                     
            
            while (forEach2Cell.hasNext() && !finishFlag) {
                int oldRow = forEach2Cell.position().row;
				int oldCol = forEach2Cell.position().col;
				
                TableExpansion.CellEntry entry2 = (TableExpansion.CellEntry) forEach2Cell.next();
                int startRow2 = entry2.row;
                int startCol2 = entry2.col;
                entry2.visited = true;            	

                // adjust position
                if (!deletes[forEach2Cell.row]) {
                	// The output position moves by the same offset the template cursor just moved.
                	// For example, a move from template (1,0) to (1,1) adds 1 to curCol. Deleted
                	// rows leave the output position unchanged.
                	curRow += (startRow2 - oldRow);
                	curCol += (startCol2 - oldCol);
                }
                
                
                // the cell holding the </foreach>
                if (startRow2 == endPos.row && startCol2 == endPos.col) {                	           		                		                	                		            	
                	if (!deletes[forEach2Cell.row]) {
                		if (curRow >= curTable.getNumRows())
                			addRow(expandTable, startRow2);
                		addCellAt(cells, startRow2, startCol2, curRow, curCol, blockTag, rowOrderTag);
                	}
                	
                	// find the corresponding next endforeach
                	ElementCursor nextForEach = new ElementCursor(cells[entry2.row][entry2.col].elements);
                	while (nextForEach.hasNext()) {
                		Element n = nextForEach.next();
                        if (n instanceof EndForEachTag) {
                        	body = nextForEach.copy();
                        	last = forEach2Cell.copy();
                        	finishFlag = true;
                        	break;
                        }
                        else if (!deletes[forEach2Cell.row])
                        	nextForEach = n.accept(this, nextForEach, 0);
                	}      
                } else {
                	// A null body means no nested foreach was found in this cell; otherwise the
                	// nested result replaces the walk cursor and output position.
                	TableExpansion.Result expandFor = new TableExpansion.Result(forEachCell, null, -1, -1);	
                	
                	if (!deletes[forEach2Cell.row]) {
                		if (curRow >= curTable.getNumRows())
                			addRow(expandTable, startRow2);
                		addCellAt(cells, startRow2, startCol2, curRow, curCol, blockTag, rowOrderTag);
                	}
                	
                	// loop thru elements to find a for
                	ElementCursor checkForEach = new ElementCursor(cells[startRow2][startCol2].elements);
                    while (checkForEach.hasNext()) {
                        Element elem = checkForEach.peek();
                        if (elem instanceof ForEachTag) {
                        	// The nested call receives a cursor over this one cell, advanced once
                        	// so its position is this cell.
                        	TableExpansion.SingleCellCursor cursor = new TableExpansion.SingleCellCursor(cells, startRow2, startCol2, -1, -1);
                        	cursor.next();
                            expandFor = expandForEach(parent, cells, cursor, checkForEach, pairs, deletes);
                            break;
                        } else {
                        	elem =  checkForEach.next();                            
                            // we need to process the element only if it's not in a deleted row
                            if (!deletes[forEach2Cell.row]) {
                                checkForEach = elem.accept(this, checkForEach, 0);
                            }
                        }               
                    }
                    
                    TableExpansion.Cursor nextEntry = expandFor.cursor;
                    ElementCursor nextForEach = expandFor.body;
                    
                    // After a nested loop, this cell is scanned on for the outer </foreach>.
                    if (nextForEach != null) {
                    	forEach2Cell = nextEntry;
                    	curRow = expandFor.row;
                    	curCol = expandFor.col;
                    	
                    	// loop thru elements to find the end
                    	ElementCursor checkEnd = nextForEach.copy();
                        while (checkEnd.hasNext()) {
                        	Element n = checkEnd.next();
                            if (n instanceof EndForEachTag) {
                            	body = checkEnd.copy();
                            	last = forEach2Cell.copy();
                            	finishFlag = true;
                            	break;
                            }
                            // we need to process the element only if it's not in a deleted row
                            else if (!deletes[forEach2Cell.row])
                            	checkEnd = n.accept(this, checkEnd, 0);
                        }      
                    }
                }
            }
            dataSourceStack.popNode();
            node.close();
        }
	
        tagStack.endTag();
        
        // Reached when no iteration hit the matching </foreach>.
        if (body == null || last == null)
        	throw new TagException(13, "Expected </wr:foreach> iterator for table expansion not found.", forEachTag);        
        
        // fill out the rows used by a block so each has as many cells as the first one
        if (blockTag) {
        	TableExpansion.Cursor blockWalk = new TableExpansion.RangeCursor(forEachCell.grid, forEachCell.row, forEachCell.col, endPos.row, endPos.col);
        	int oldPos = curTable.getRow(saveRow).getNumCells();
        	for (int i = saveRow; i < curTable.getNumRows(); i++) {
        		while (curTable.getRow(i).getNumCells() < oldPos) {
        			if (!blockWalk.hasNext())
        				blockWalk.restart();
        			blockWalk.next();
        			addCellAt(cells, blockWalk.row, blockWalk.col, i, saveCol + blockWalk.col - blockWalk.startCol, false, rowOrderTag);
    				
        			// re-add the paragraphs and chars in the cell
                    for (int k =0; k < cells[blockWalk.row][blockWalk.col].elements.size(); k++) {
                        Element elem = (Element) cells[blockWalk.row][blockWalk.col].elements.get(k);
                        if (elem instanceof ElementPara || elem instanceof ElementChar) {
                        	elementStack.addElement(elem);
                        }
                    }
        		}
        	}
        }
        
        if (blockTag) {
        	// process what follows the </foreach>
            while (body.hasNext()) {
                Element elem = body.peek();
                body.next();
                // we need to process the element only if it's not in a deleted row
                if (!deletes[forEachCell.row]) {
                    body = elem.accept(this, body, 0);
                }
            }
                        
            int startRow2 = startRow;
            // The range covers the template columns right of the end cell, from startRow down to
            // the end row. For example, an end cell at (1,2) in a 5-cell row gives columns 3 to 4.
            int startCol2 = endPos.col + 1;
            int endRow2 = endPos.row;
            int endCol2 = cells[endPos.row].length - 1;                
            
            if (startCol2 < cells[startRow].length) {
            	// markRow starts at the first output row and advances by one whenever the template
            	// cursor changes row.
            	int markRow = saveRow;
                TableExpansion.Cursor toEnd = new TableExpansion.RangeCursor(cells, startRow2, startCol2, endRow2, endCol2);
                if (toEnd.hasNext()) {
                    TableExpansion.CellEntry entry = (TableExpansion.CellEntry) toEnd.next();
                    if (!entry.visited) {
                        addCellAt(cells, toEnd.row, toEnd.col, markRow, curTable.getRow(markRow).getNumCells(), blockTag, rowOrderTag);
                        // loop thru elements to find a for
                        ElementCursor checkForEach = new ElementCursor(cells[toEnd.row][toEnd.col].elements);
                        while (checkForEach.hasNext()) {
                            Element elem = checkForEach.peek();
                            if (elem instanceof ForEachTag) {
                                TableExpansion.Result expandFor = expandForEach(parent, cells, toEnd, checkForEach, pairs, deletes);
                                // Keeps the furthest output row any nested loop reached.
                                if (expandFor.row > curRow) {
                                	curRow = expandFor.row;
                                	curCol = expandFor.col;
                                }
                                break;
                            } else {
                                checkForEach.next();
                                // we need to process the element only if it's not in a deleted row
                                if (!deletes[toEnd.row]) {
                                    checkForEach = elem.accept(this, checkForEach, 0);                            
                                }
                            }
                        }
                    }
                    entry.visited = true;
                }
                
                while (toEnd.hasNext()) {
                    int oldRow = toEnd.position().row;
                    TableExpansion.CellEntry entry = (TableExpansion.CellEntry) toEnd.next();
                    if (oldRow != entry.row)
                    	markRow++;
                    if (!entry.visited) {
                        addCellAt(cells, toEnd.row, toEnd.col, markRow, curTable.getRow(markRow).getNumCells(), true, rowOrderTag);
                        // loop thru elements to find a for
                        ElementCursor checkForEach = new ElementCursor(cells[toEnd.row][toEnd.col].elements);
                        while (checkForEach.hasNext()) {
                            Element elem = checkForEach.peek();
                            if (elem instanceof ForEachTag) {
                                TableExpansion.Result expandFor = expandForEach(parent, cells, toEnd, checkForEach, pairs, deletes);
                                if (expandFor.row > curRow) {                        
                                	curRow = expandFor.row;
                                	curCol = expandFor.col;
                                }
                                break;
                            } else {
                                checkForEach.next();
                                // we need to process the element only if it's not in a deleted row
                                if (!deletes[toEnd.row]) {
                                    checkForEach = elem.accept(this, checkForEach, 0);                            
                                }
                            }
                        }
                    }
                    entry.visited = true;
                }
                // This is the cell count of output row 0; every later row is padded to it by
                // cycling the cells right of the block without copying their contents.
                int templateTableRows = curTable.getRow(0).getNumCells();
                for (int i = 1; i < curTable.getNumRows(); i++) {
                    while (curTable.getRow(i).getNumCells() < templateTableRows) {
                        if (!toEnd.hasNext())
                            toEnd.restart();
                        toEnd.next();
                        addCellAt(cells, toEnd.row, toEnd.col, i, curTable.getRow(i).getNumCells(), false, rowOrderTag);
                    }
                }
            }
            
            // The caller's cursor is moved to the last cell of the range and returned as the
            // result cursor.
            forEachCell.row = endRow2;
            forEachCell.col = endCol2;
            last = forEachCell;
        }
                
        return new TableExpansion.Result(last, body, curRow, curCol);
    }

    /** Add a new row to the table. Copy over the characterisic of the row from the template.
     *
     * @param table The table to add the new row to.
     * @param tableRow The template row index to copy.
     * @throws IOException There was an error on the ElementSource.
     * @throws DataSourceException Cannot add row to the table.
     * @throws TagException An error accessing the tag information.
     */
    private void addRow(ElementTable table, int tableRow)
        throws IOException, DataSourceException, TagException {
        ElementRow row = new ElementRow(table.getRow(tableRow), false);
        elementStack.addElement(row);
    }

    /** Add a new <code>ElementCell</code> to the cell at the given position. Copy over the characterisic of the
     * template cell.  This also adds any cells still missing before it in this row and the row above.
     *
     * @param cells The template cells.
     * @param origRow The template row for copying from
     * @param origCol The template column for copying from
     * @param row The row index in the output table.
     * @param col The cell index in the output row.
     * @param beginCell Whether to copy the background and process skipped template cells.
     * @param rowOrder Whether the foreach runs in row order.
     * @return The new <code>ElementCell</code> added.
     * @throws IOException There was an error on the Document.
     * @throws DataSourceException Cannot add row to the table.
     * @throws TagException An error accessing the tag information.
     * @throws TemplateParseException Found invalid characters that can't be expanded.
     * @throws OutputLimitationException OutputLimitationException If a content limitation is exceeeded for the docType.
     */
    private ElementCell addCellAt(TableExpansion.CellEntry[][] cells, int origRow, int origCol, int row, int col, boolean beginCell, boolean rowOrder)
        throws IOException, DataSourceException, TagException, TemplateParseException, OutputLimitationException {
        // Before adding the cell at (row, col), this makes sure the row above already has a cell
        // at col and this row has one at col - 1, recursing as needed, so output cells are always
        // created left to right and top down. For example, adding (2,3) while row 1 holds 2 cells
        // first adds (1,2) and (1,3).
        tagStack.currentFrame().prepareCell();
        // add cells - either this row, or all previous rows
        if (row != 0) {
            // add last cell of the top row
        	int rowIdx = row - 1;
        	int cellIdx = col;
            ElementRow tableRow = elementStack.currentTable().getRow(rowIdx);
            if (cellIdx >= tableRow.getNumCells()) {
            	ElementCell newCell = null;
            	if (rowOrder)
            		newCell = addCellAt(cells, origRow, origCol, rowIdx, cellIdx, beginCell, rowOrder);
            	else
            		newCell = addCellAt(cells, origRow > 0 ? origRow-1 : 0, origCol > 0 ? origCol-1 : 0, rowIdx, cellIdx, beginCell, rowOrder);
                ElementCellProps cellProps = newCell.getProps();
                ElementCell newTableCell = tableRow.getCell(cellIdx - 1);
                ElementCellProps tableCellProps = newTableCell.getProps();
                // With beginCell, the new gap cell takes the background of the cell to its left in
                // that output row.
                if (beginCell)
                {
                	net.evsavo.env.Checks.check();
                    cellProps.getBackground().assign(tableCellProps.getBackground(), 47);
                }
            }
        }
        if (col != 0) {
            // add cells in this row that haven't been added
        	int rowIdx = row;
        	int cellIdx = col - 1;
            if (cellIdx >= elementStack.currentTable().getRow(rowIdx).getNumCells()) {
            	addCellAt(cells, origRow, origCol > 0 ? origCol-1 : origCol, rowIdx, cellIdx, beginCell, rowOrder);
                // The skipped template cell's elements are processed only once; visited keeps
                // later gap fills from emitting them again.
                if (beginCell && !cells[origRow][origCol > 0 ? origCol-1 : origCol].visited) {
                	cells[origRow][origCol > 0 ? origCol-1 : origCol].visited = true;
                	ElementCursor tc = new ElementCursor(cells[origRow][origCol > 0 ? origCol-1 : origCol].elements);
                	while (tc.hasNext())
                		tc = tc.next().accept(this, tc, 0);
                }
            }
        }
        elementStack.setCurrentSpan(row, -1);
        ElementCell add = new ElementCell(cells[origRow][origCol].cell, false, true);
        elementStack.addElement(add);
        return add;
    }

    /** Builds the grid of template cells, the matched foreach/endforeach pairs and the rows to delete. */
    private TableExpansion.Grid buildGrid(ElementTable table)
    	throws TagException
    {
        // Jagged, since rows may hold different numbers of cells.
        TableExpansion.CellEntry cells[][] = new TableExpansion.CellEntry[table.getNumRows()][];
        ElementDeque pairs = new ElementDeque();
        // Filled with FALSE before use, so the unboxing in expandForEach never meets null.
        Boolean deletes[] = new Boolean[table.getNumRows()];
        
        for (int i = 0; i < table.getNumRows(); i++)
        	deletes[i] = Boolean.FALSE;
        
        ElementDeque tags = new ElementDeque();
        
        for (int i = 0; i < table.getNumRows(); i++) {
        	ElementRow tableRow = table.getRow(i);
            cells[i] = new TableExpansion.CellEntry[tableRow.getNumCells()];
            for (int j = 0; j < tableRow.getNumCells(); j++) {
            	ElementCell cell = tableRow.getCell(j);
            	ElementList list = new ElementList();
            	
            	boolean hasFor = false;
            	boolean hasEnd = false;
            	
            	for (Element element : (Iterable<Element>) cell.getBody()) {
            		if (element instanceof ForEachTag) {
            			tags.add(new TableExpansion.ForEachPos(i, j, (ForEachTag)element));
            			hasFor = true;
            		}
            		if (element instanceof EndForEachTag) {
            			hasEnd = true;
            			int level = ((EndForEachTag)element).getLevel();
            			// The scan runs from the innermost open foreach. A block foreach matches
            			// an end in the same or a later column, a plain one matches an end of
            			// equal level, and an end with no match pairs nothing.
            			for (int k = tags.size() - 1; k > -1; k--) {
            				BaseTag bt = ((TableExpansion.ForEachPos)tags.get(k)).tag;
            				if (isBlockTag((ForEachTag)bt) && j >= ((TableExpansion.ForEachPos)tags.get(k)).col) {
            					pairs.add(new TableExpansion.Pair(((TableExpansion.ForEachPos)tags.get(k)), new TableExpansion.ForEachPos(i, j, (EndForEachTag)element))); 
            					tags.remove(k);
            					break;
            				}
            				else if (!isBlockTag((ForEachTag)bt) && ((TableExpansion.ForEachPos)tags.get(k)).tag.getLevel() == level) {
            					pairs.add(new TableExpansion.Pair(((TableExpansion.ForEachPos)tags.get(k)), new TableExpansion.ForEachPos(i, j, (EndForEachTag)element)));
            					tags.remove(k);
            					break;
            				}
        				}
            			
            			// deleteRow="true" on an end tag marks that tag's template row.
            			if (((EndForEachTag)element).getAttributes().get("deleteRow") != null) {
            				String deleteFlag = ((EndForEachTag)element).getAttributes().get("deleteRow");
            				if (deleteFlag.equals("true"))
            					deletes[i] = Boolean.TRUE;
            			}
            		}
            		// Every element, tags included, goes into the cell's list.
            		list.addLinked(element);
            	}
            	cells[i][j] = new TableExpansion.CellEntry(cell, list, i, j, hasFor, hasEnd);
            }
        }   
                
        return new TableExpansion.Grid(cells, pairs, deletes);
    }
    
    private boolean isPairedTag(ForEachTag forEachTag, ElementDeque pairs) {
    	for (int i = 0; i < pairs.size(); i++) {
        	TableExpansion.Pair tempPair = (TableExpansion.Pair) pairs.get(i);
        	if (tempPair.begin.tag.equals(forEachTag)) {
        		return true;
        	}
        }
    	return false;
    }
    
    private boolean isBlockTag(ForEachTag forEachTag) {
    	if (forEachTag.getAttributes().get("block") != null) {
    		if (forEachTag.getAttributes().get("block").equals("true"))
    			return true;
    	}
    	return false;
    }
    
    private boolean isDefaultOrder(ForEachTag forEachTag) {
    	if (forEachTag.getAttributes().get("order") != null) {
    		if (forEachTag.getAttributes().get("order").equals("row"))
    			return false;
    		else if (forEachTag.getAttributes().get("order").equals("column"))
    			return false;
    	}
    	return true;
    }

    /** Copy a template <code>ElementCell</code>, linking vertically merged cells to the copy of their parent.
     *
     * @param element The template cell.
     * @param isFake Whether the copy is a fake cell.
     * @return The new <code>ElementCell</code>.
     */
    private ElementCell wrapCell(Element element, boolean isFake)
    {
        // Copies count as fake when asked for or while inside a body.
        ElementCell cell = new ElementCell((ElementCell)element, false, isFake || bodyDepth > 0);
        // The first cell of a vertical merge is registered under the identity of its template, so
        // later child cells can be linked to the copy instead of the template. The first cell must
        // be wrapped before its children.
        if (cell.isFirstVertMerged()) {
            mergeParents.put(new Integer(System.identityHashCode(element)), cell);
        }
        if (cell.isChildVertMerged()) {
            cell.setVertMergeParent((ElementCell) mergeParents.get(new Integer(System.identityHashCode(cell.getVertMergeParent()))));
        }
        return cell;
    }

    /** Applies a display attribute. Returns the cursor when the tag is to be ignored, else null. */
    private ElementCursor applyDisplay(String display, String select, ElementCursor cursor, String defaultDataSource)
        throws DataSourceException {
        // display must not be null. An empty display or "always" shows the tag; any other value
        // except notNull and notEmpty is evaluated as an expression on the default data source.
        if (display.equals("always") || display.length() == 0) {
            displayState = RemoveParaSetting.REMOVE_NO;
            return null;
        }
        else if (display.equals("notNull")) {
            if (select != null) {
                displayState = RemoveParaSetting.REMOVE_NO;
                return null;
            }
            else {
                // Once any tag has set REMOVE_NO it stays, and hiding only turns other states into
                // REMOVE_YES.
                if (displayState != RemoveParaSetting.REMOVE_NO) {
                    displayState = RemoveParaSetting.REMOVE_YES;
                }
                if (log.isDebugEnabled()) {
                    log.debug("tag ignored - display=notNull");
                }
                // A non-null return tells the caller to skip the tag.
                return cursor;
            }
        }
        else if (display.equals("notEmpty")) {
            if ((select != null) && (select.length() > 0)) {
                displayState = RemoveParaSetting.REMOVE_NO;
                return null;
            }
            else {
                if (displayState != RemoveParaSetting.REMOVE_NO) {
                    displayState = RemoveParaSetting.REMOVE_YES;
                }
                if (log.isDebugEnabled()) {
                    log.debug("tag ignored - display=notEmpty");
                }
                return cursor;
            }
        }
        else if (dataSourceStack.findNode(defaultDataSource).
                 evaluate(display, dataSourceStack.toArray(), convertSelect())) {
            displayState = RemoveParaSetting.REMOVE_NO;
            return null;
        }
        else {
            if (displayState != RemoveParaSetting.REMOVE_NO) {
                displayState = RemoveParaSetting.REMOVE_YES;
            }
            if (log.isDebugEnabled()) {
                log.debug("tag ignored - display=false()");
            }
            return cursor;
        }
    }

}
