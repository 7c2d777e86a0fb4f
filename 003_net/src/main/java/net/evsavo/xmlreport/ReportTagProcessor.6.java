package net.evsavo.xmlreport;

import java.io.IOException;
import java.util.Locale;
import net.evsavo.datasource.DataSourceIterator;
import net.evsavo.datasource.DataSourceNode;
import net.evsavo.document.DequeList;
import net.evsavo.document.DocHeader;
import net.evsavo.document.DocumentElementIterator;
import net.evsavo.document.ElementList;
import net.evsavo.document.ElementStackWalker;
import net.evsavo.document.TagHolder;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementSection;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementCellProps;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.document.element.table.ElementTableEnd;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.env.Tracer;
import net.evsavo.format.TemplateParseException;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.EndForEachTag;
import net.evsavo.tags.ForEachTag;
import net.evsavo.tags.TagException;
import app.template.DataSourceStack;
import app.template.TagStack;

public class ReportTagProcessor implements ElementHandler {

    private DocumentElementIterator addNumberFormat(ForEachTag tag, DocumentElementIterator docIter,
                                                    CellGrid.TableGrid grid)
            throws TagException, DataSourceException, IOException, TemplateParseException, OutputLimitationException {
        ElementTable newTable = walker.findTable();
        // The output table is rebuilt from the grid, so any rows it holds are dropped first.
        newTable.deleteRows(0, newTable.getNumRows());
        CellGrid.CellIterator cellIter = new CellGrid.FullCellIterator(grid.cells);
        CellGrid.IteratorSpan graphCell = new CellGrid.IteratorSpan(cellIter, null, -1, -1);
        // addPicture may consume a whole foreach range, so the loop continues from the iterator it
        // returns rather than stepping once.
        for (; cellIter.hasNext(); cellIter = graphCell.iterator) {
            graphCell = addPicture(docIter, graphCell, grid);
        }

        // Pad every row out to the width of the first row.
        int trueNumCells = newTable.getRow(0).getTrueNumCells();
        for (int row = 1; row < newTable.getNumRows(); row++) {
            while (newTable.getRow(row).getTrueNumCells() < trueNumCells) {
                walker.setSpanAt(row, -1);
                datasourceStart.currentScope().startCell();
                Tracer.trace();
                // Filler cells copy the last cell of their own row.
                ElementCell cell = new ElementCell(newTable.getRow(row).getCell(newTable.getRow(row).getNumCells() - 1),
                        false, true);
                walker.add(cell);
            }
        }

        if (header.isExcelTemplate()) {
            Element lastPara = null;
            Element lastChar = null;
            // Look for the closing tag on this foreach's level.
            while (docIter.hasNext()) {
                Element element = docIter.next();
                if (element instanceof ElementPara) {
                    lastPara = element;
                    continue;
                }
                if (element instanceof ElementChar) {
                    lastChar = element;
                    continue;
                }
                BaseTag endTag = element instanceof BaseTag ? (BaseTag) element : null;
                if (element instanceof TagHolder) {
                    endTag = ((TagHolder) element).getTag();
                }
                // Only a tag with xml type 2 at this foreach's level ends the scan; tags at other
                // levels are passed over.
                if (endTag == null || endTag.getXmlType() != 2 || endTag.getLevel() != tag.getLevel()) {
                    continue;
                }
                // When the closing tag sits deeper than the output, the last seen paragraph and
                // run are written again. An existing trailing paragraph is reused instead.
                if (docIter.depth() > walker.depth() && docIter.parent() != null && lastPara != null
                        && lastChar != null) {
                    if (walker.lastElement() instanceof ElementPara) {
                        walker.reuse(walker.lastElement());
                    } else {
                        walker.add(lastPara.duplicate(1, 0));
                        walker.add(lastChar.duplicate(1, 0));
                    }
                }
                break;
            }
            return docIter;
        }

        walker.add(new ElementTableEnd(newTable));
        // Skips the rest of the source table so exitTable leaves it.
        while (!docIter.isTableEnd()) {
            docIter.next();
        }
        return docIter.exitTable();
    }

    private CellGrid.IteratorSpan addPicture(DocumentElementIterator docIter,
                                             CellGrid.IteratorSpan graphCell, CellGrid.TableGrid grid)
            throws TagException, DataSourceException, IOException, TemplateParseException, OutputLimitationException {
        // A row of -1 means iteration has not started, so the previous row counts as 0.
        int oldRow = 0;
        if (graphCell.iterator.row != -1)
            oldRow = graphCell.iterator.current().rowIndex;
        CellGrid.GridCell thisCell = (CellGrid.GridCell) graphCell.iterator.next();

        int thisRow = thisCell.rowIndex;
        int thisCol = thisCell.colIndex;
        ElementTable table = docIter.currentTable();
        ElementTable newTable = walker.findTable();
        CellGrid.GridCell[][] cells = grid.cells;
        Boolean[] rowFlags = grid.rowFlags;
        DequeList document = grid.document;
        CellGrid.CellIterator newIter = graphCell.iterator;

        // Deal with dynamically expanded area.
        if (graphCell.startRow == -1) {
            graphCell.startCol = 0;
            graphCell.startRow = 0;
        } else {
            if (oldRow != thisRow) {
                graphCell.startRow++;
                graphCell.startCol = 0;
            } else
                graphCell.startCol++;
        }

        // Rows flagged for deletion get no cell, and their elements are stepped over without being
        // rendered.
        if (!rowFlags[thisRow]) {
            if (graphCell.startRow >= newTable.getNumRows())
                adjustForImport(table, thisRow);
            append(cells, thisRow, thisCol, graphCell.startRow, graphCell.startCol, false, true);
        }
        DocumentElementIterator cellIter = new DocumentElementIterator(cells[thisRow][thisCol].source);

        for (; cellIter.hasNext(); ) {
            Element element = cellIter.currentElement();
            if (element instanceof ForEachTag) {
                // From here addQuery handles the foreach; its returned span replaces graphCell so
                // the caller resumes past the range.
                graphCell = addQuery(docIter, cells, newIter, cellIter, document, cellIter, rowFlags);
                if (cellIter.hasNext())
                    cellIter.next();
                break;
            } else {
                cellIter.next();
                if (rowFlags[thisRow])
                    continue;

                // accept may return a different iterator, which replaces the current one.
                cellIter = element.accept(this, cellIter, 0);
            }
        }

        thisCell.visited = true;
        return graphCell;
    }

    private CellGrid.IteratorSpan addQuery(DocumentElementIterator docIter,
                                           CellGrid.GridCell[][] cells, CellGrid.CellIterator newIter,
                                           DocumentElementIterator cellIter, DequeList document,
                                           DocumentElementIterator oldIter, Boolean[] rowFlags)
            throws TagException, DataSourceException, IOException, TemplateParseException, OutputLimitationException {

        // addSet processes the foreach at cellIter. Elements after its end tag in the same cell
        // are handled next, and another foreach there recurses.
        CellGrid.IteratorSpan graphCell = addSet(docIter, cells, newIter, cellIter, document, rowFlags);
        newIter = graphCell.iterator;
        cellIter = graphCell.grid;

        DocumentElementIterator iter = cellIter.copy();
        for (; iter.hasNext(); ) {
            Element element = iter.currentElement();
            if (element instanceof ForEachTag) {
                graphCell = addQuery(docIter, cells, newIter, iter, document, cellIter, rowFlags);
                return graphCell;
            } else {
                iter.next();
                if (rowFlags[newIter.row])
                    continue;

                iter = element.accept(this, iter, 0);
            }
        }

        return graphCell;
    }

    private CellGrid.IteratorSpan addSet(DocumentElementIterator docIter, CellGrid.GridCell[][] cells,
                                         CellGrid.CellIterator newIter, DocumentElementIterator cellIter,
                                         DequeList document, Boolean[] rowFlags)
            throws TagException, DataSourceException, IOException, TemplateParseException, OutputLimitationException {
        ForEachTag forEachTag = (ForEachTag) cellIter.currentElement();

        if ((docIter == null) || (cells == null) || (newIter == null) || (cellIter == null) || (document == null))
            throw new DataSourceException("Something terrible has happened and the attempt to process this <foreach> has failed terrribly.  Apologies.",
                    0);

        if (!(cellIter.currentElement() instanceof ForEachTag))
            throw new TagException(13, "Expected <wr:foreach> for table expansion not found.", forEachTag);

        // Where processing goes on once the matching </wr:foreach> has been handled.
        DocumentElementIterator resumeIter = null;
        CellGrid.CellIterator resumeCell = null;
        ElementTable table = docIter.currentTable();
        ElementTable newTable = walker.findTable();

        // Consumes the foreach itself, so the copies below start at its body.
        ForEachTag fet = (ForEachTag) cellIter.next();
        boolean byRow = true;
        // Only order="column" repeats across columns; any other value or none repeats down rows.
        if ((fet.getAttributes().get("order") != null) && (fet.getAttributes().get("order").equals("column")))
            byRow = false;

        boolean block = false;
        if ((fet.getAttributes().get("block") != null) && (fet.getAttributes().get("block").equals("true")))
            block = true;

        CellGrid.CellLocation endForEach = null;
        // Find EndForEachTag.
        for (int cnt = 0; cnt < document.size(); cnt++) {
            CellGrid.CellRange dr = (CellGrid.CellRange) document.get(cnt);
            if (dr.start.tag.equals(fet)) {
                endForEach = dr.end;
                break;
            }
        }
        if (endForEach == null)
            throw new TagException(13, "Expected </wr:foreach> for table expansion not found.", fet);

        ElementPara para = datasourceStart.currentScope().getPara();
        ElementChar chr = datasourceStart.currentScope().getChar();

        int curRow = newIter.current().rowIndex;
        int curCol = newIter.current().colIndex;
        // The foreach's cell is the last one already written in the current output row.
        int firstRow = walker.rowIndexOf(walker.currentRow());
        int firstCol = newTable.getRow(firstRow).getNumCells() - 1;
        int newRow = firstRow;
        int newCol = firstCol;

        DataSourceIterator repeatIter = CanHandle.findNodeByName(fet.getDatasource()).iterator(fet, CanHandle.getNodes());
        // With no data, nothing in the range is output and the caller resumes at the end-tag cell,
        // just after its EndForEachTag. No foreach tag was pushed yet, so nothing has to be
        // removed.
        if (!repeatIter.hasNext()) {
            repeatIter.close();
            CellGrid.CellIterator endCell = newIter.copy();
            endCell.row = endForEach.row;
            endCell.col = endForEach.column;
            DocumentElementIterator endIter = new DocumentElementIterator(cells[endForEach.row][endForEach.column].source);
            while (endIter.hasNext() && !(endIter.next() instanceof EndForEachTag)) {
            }
            return new CellGrid.IteratorSpan(endCell, endIter, newRow, newCol);
        }
        datasourceStart.addForEachTag(fet, false, false);

        boolean firstFlag = true;
        while (repeatIter.hasNext()) {
            DataSourceNode node = (DataSourceNode) repeatIter.next();
            CanHandle.addNode(node, fet.getDatasource());

            // When the foreach and its end tag share one cell, only that cell's contents repeat
            // per node and no cells are added. The point just after the end tag becomes the resume
            // point.
            if ((curRow == endForEach.row) && (curCol == endForEach.column)) {
                DocumentElementIterator newCell = cellIter.copy();
                while (newCell.hasNext()) {
                    Element element = newCell.currentElement();
                    if (element instanceof ForEachTag)
                        newCell = addSet(docIter, cells, newIter, newCell, document, rowFlags).grid;
                    else if (element instanceof EndForEachTag) {
                        newCell.next();
                        resumeIter = newCell.copy();
                        resumeCell = newIter;
                        break;
                    } else {
                        newCell.next();
                        if (rowFlags[newIter.row])
                            continue;

                        newCell = element.accept(this, newCell, 0);
                    }
                }
                // Each node is pushed before its output and popped and closed after it, on both
                // paths.
                CanHandle.popNode();
                node.close();
                continue;
            }

            abs();

            // The first node fills the cell the caller already appended. Each later node starts a
            // new copy: by row at firstCol of the next row, by column in firstRow at the next
            // column. With firstRow 2 and firstCol 1, three single-cell nodes by row land at
            // (2,1), (3,1) and (4,1).
            if (firstFlag)
                firstFlag = false;
            else {
                if (byRow) {
                    newCol = firstCol;
                    newRow++;
                    if ((newRow >= newTable.getNumRows()) && (!rowFlags[newIter.row]))
                        adjustForImport(table, curRow);
                } else {
                    newRow = firstRow;
                    newCol++;
                }

                if (!rowFlags[newIter.row]) {
                    append(cells, curRow, curCol, newRow, newCol, block, byRow);

                    walker.add(para.duplicate(1, 0));
                    walker.add(chr.duplicate(3, 0));
                }
            }

            DocumentElementIterator iter = cellIter.copy();
            for (; iter.hasNext(); ) {
                Element element = iter.currentElement();
                if (element instanceof ForEachTag)
                    iter = addSet(docIter, cells, newIter.copy(), iter.copy(), document, rowFlags).grid;
                else {
                    iter.next();
                    if (rowFlags[newIter.row])
                        continue;

                    iter = element.accept(this, iter, 0);
                }
            }
            cells[curRow][curCol].visited = true;

            // Every node walks the same source cells again from newIter's position. With block
            // set, the walk is limited to the rectangle ending at the end-tag cell.
            CellGrid.CellIterator newIterator = newIter.copy();
            if (block) {
                newIterator = new CellGrid.RangeCellIterator(newIter.grid, newIter.row, newIter.col, endForEach.row, endForEach.column);
                newIterator.row = newIter.row;
                newIterator.col = newIter.col;
            }
            boolean ok = true;
            while (newIterator.hasNext() && ok) {
                int oldRow = newIterator.current().rowIndex;
                int oldCol = newIterator.current().colIndex;
                CellGrid.GridCell thisCell = (CellGrid.GridCell) newIterator.next();
                int thisRow = thisCell.rowIndex;
                int thisCol = thisCell.colIndex;
                thisCell.visited = true;
                if (!rowFlags[newIterator.row]) {
                    // The output position moves by the same step as the source position, so a
                    // range keeps its shape. Source (3,3) to (4,0) adds one row and subtracts
                    // three columns. Rows flagged for deletion never move it.
                    newRow += thisRow - oldRow;
                    newCol += thisCol - oldCol;
                }
                // Reaching the end-tag cell ends this node's walk. Its content is processed only
                // up to EndForEachTag, and the point after it becomes the resume point.
                boolean lastCell = (thisRow == endForEach.row) && (thisCol == endForEach.column);
                if (lastCell) {
                    if (!rowFlags[newIterator.row]) {
                        if (newRow >= newTable.getNumRows())
                            adjustForImport(table, thisRow);

                        append(cells, thisRow, thisCol, newRow, newCol, block, byRow);
                    }
                    DocumentElementIterator de = new DocumentElementIterator(cells[thisRow][thisCol].source);
                    for (; de.hasNext(); ) {
                        Element element = de.next();
                        if (element instanceof EndForEachTag) {
                            resumeIter = de.copy();
                            resumeCell = newIterator.copy();
                            ok = false;
                            break;
                        } else {
                            if (rowFlags[newIterator.row])
                                continue;

                            de = element.accept(this, de, 0);
                        }
                    }
                } else {
                    CellGrid.IteratorSpan dc = new CellGrid.IteratorSpan(newIter, null, -1, -1);
                    if (!rowFlags[newIterator.row]) {
                        if (newRow >= newTable.getNumRows())
                            adjustForImport(table, thisRow);

                        append(cells, thisRow, thisCol, newRow, newCol, block, byRow);
                    }
                    DocumentElementIterator de = new DocumentElementIterator(cells[thisRow][thisCol].source);
                    while (de.hasNext()) {
                        if (de.currentElement() instanceof ForEachTag) {
                            // Positions the iterator on this cell so the nested addSet starts
                            // here.
                            CellGrid.FullCellIterator fgci = new CellGrid.FullCellIterator(cells, thisRow, thisCol, -1, -1);
                            fgci.next();
                            dc = addSet(docIter, cells, fgci, de, document, rowFlags);
                            break;
                        }
                        Element element = de.next();
                        if (rowFlags[newIterator.row])
                            continue;

                        de = element.accept(this, de, 0);
                    }
                    CellGrid.CellIterator dcIterator = dc.iterator;
                    DocumentElementIterator newGrid = dc.grid;
                    // The grid is set only when a nested foreach ran. Processing then jumps to
                    // where the nested range ended and continues in that cell until this level's
                    // end tag.
                    if (newGrid != null) {
                        newIterator = dcIterator;
                        newRow = dc.startRow;
                        newCol = dc.startCol;
                        DocumentElementIterator after = newGrid.copy();
                        while (after.hasNext()) {
                            Element element = after.next();
                            if (element instanceof EndForEachTag) {
                                resumeIter = after.copy();
                                resumeCell = newIterator.copy();
                                ok = false;
                                break;
                            } else {
                                if (rowFlags[newIterator.row])
                                    continue;

                                after = element.accept(this, after, 0);
                            }
                        }
                    }
                }
            }

            CanHandle.popNode();
            node.close();
        }
        datasourceStart.removeLastTag();

        // When data was present, the walk must have reached the closing tag; otherwise the range
        // cannot be resumed.
        if ((resumeIter == null) || (resumeCell == null))
            throw new TagException(13, "Expected </wr:foreach> iterator for table expansion not found.", fet);

        // Block mode pads each row from firstRow to the width of firstRow by cycling through the
        // range's source cells. With firstCol 1 and a range starting at column 2, source column 3
        // goes to column 2.
        if (block) {
            CellGrid.CellIterator src = new CellGrid.RangeCellIterator(newIter.grid, newIter.row, newIter.col, endForEach.row, endForEach.column);
            int cellsInRow = newTable.getRow(firstRow).getNumCells();
            for (int crntRow = firstRow; crntRow < newTable.getNumRows(); crntRow++) {
                for (; newTable.getRow(crntRow).getNumCells() < cellsInRow; ) {
                    if (!src.hasNext())
                        src.reset();
                    src.next();

                    append(cells, src.row, src.col, crntRow, firstCol + src.col - src.firstCol, false, byRow);
                }
            }
        }

        if (block) {
            // Renders the rest of the end-tag cell after the closing tag.
            walker.setSkipNext(true);
            DocumentElementIterator de = resumeIter;
            for (; de.hasNext(); ) {
                Element element = de.currentElement();
                de.next();
                if (rowFlags[newIter.row])
                    continue;

                de = element.accept(this, de, 0);
            }
            resumeIter = de;

            // This is the area right of the repeated block, from just past the end column in
            // curRow down to the end row's last column. It is only handled when curRow has such
            // columns.
            int trackRowA = curRow;
            int trackColA = endForEach.column + 1;
            int trackRowB = endForEach.row;
            int trackColB = cells[endForEach.row].length - 1;

            if (trackColA < cells[curRow].length) {
                int targetRow = firstRow;

                CellGrid.CellIterator oop = new CellGrid.RangeCellIterator(cells, trackRowA, trackColA, trackRowB, trackColB);
                if (oop.hasNext()) {
                    CellGrid.GridCell thisCell = (CellGrid.GridCell) oop.next();
                    if (!thisCell.visited) {
                        append(cells, oop.row, oop.col, targetRow, newTable.getRow(targetRow).getNumCells(),
                                block, byRow);
                        de = new DocumentElementIterator(cells[oop.row][oop.col].source);
                        for (; de.hasNext(); ) {
                            Element element = de.currentElement();
                            if (element instanceof ForEachTag) {
                                CellGrid.IteratorSpan wot = addSet(docIter, cells, oop, de, document, rowFlags);
                                if (wot.startRow > newRow) {
                                    newRow = wot.startRow;
                                    newCol = wot.startCol;
                                }
                                break;

                            } else {
                                de.next();
                                if (rowFlags[oop.row])
                                    continue;

                                de = element.accept(this, de, 0);
                            }
                        }
                    }
                    thisCell.visited = true;
                }

                for (; oop.hasNext(); ) {
                    int oldRow = oop.current().rowIndex;
                    CellGrid.GridCell thisCell = (CellGrid.GridCell) oop.next();
                    // A new source row moves output to the next row, starting from firstRow;
                    // unvisited cells go at the end of that row.
                    if (oldRow != thisCell.rowIndex)
                        targetRow++;
                    if (!thisCell.visited) {
                        append(cells, oop.row, oop.col, targetRow, newTable.getRow(targetRow).getNumCells(),
                                true, byRow);
                        de = new DocumentElementIterator(cells[oop.row][oop.col].source);
                        for (; de.hasNext(); ) {
                            Element element = de.currentElement();
                            if (element instanceof ForEachTag) {
                                CellGrid.IteratorSpan wot = addSet(docIter, cells, oop, de, document, rowFlags);
                                if (wot.startRow > newRow) {
                                    newRow = wot.startRow;
                                    newCol = wot.startCol;
                                }
                                break;

                            } else {
                                de.next();
                                if (rowFlags[oop.row])
                                    continue;

                                de = element.accept(this, de, 0);
                            }
                        }
                    }
                    thisCell.visited = true;
                }

                // Every row is padded to the width of row 0 by cycling through the right-hand
                // area.
                int cellsInRow = newTable.getRow(0).getNumCells();
                for (int crntRow = 1; crntRow < newTable.getNumRows(); crntRow++) {
                    for (; newTable.getRow(crntRow).getNumCells() < cellsInRow; ) {
                        if (!oop.hasNext())
                            oop.reset();
                        oop.next();

                        append(cells, oop.row, oop.col, crntRow, newTable.getRow(crntRow).getNumCells(),
                                false, byRow);
                    }
                }
            }

            // Leaves the caller on the last cell of the end row so it continues after the whole
            // block.
            newIter.row = trackRowB;
            newIter.col = trackColB;
            resumeCell = newIter;
        }

        return new CellGrid.IteratorSpan(resumeCell, resumeIter, newRow, newCol);
    }

    /**
     * Adjust table to be able to hold another row (that we are importing).
     *
     * @param table element for table we need to adjust (in source document).
     * @param row   row in source document we are importing.
     */
    private void adjustForImport(ElementTable table, int row)
            throws IOException, DataSourceException, TagException {
        // Get row to be appended from source document (copy it).
        ElementRow r = new ElementRow(table.getRow(row), 3, 0);

        // Closes any nested walker level so the row is added to the table.
        if (!walker.topFlag()) {
            walker.popAndMerge();
        }
        // Add row to document.
        walker.add(r);
    }

    /**
     * Add a cell at targetRow,targetCol copied from cells[curRow][curCol], first filling any missing cells above and
     * to the left of it.
     *
     * @param cells     cell grid for document.
     * @param curRow    current row position in table.
     * @param curCol    current col position in table.
     * @param targetRow target row we want cell added to.
     * @param targetCol target col we want cell added to.
     * @param mustAdd   true when expanding a block.
     * @param byRow     true if the repeat goes down the rows.
     * @return the appended cell.
     */
    private ElementCell append(CellGrid.GridCell[][] cells, int curRow, int curCol, int targetRow,
                               int targetCol, boolean mustAdd, boolean byRow)
            throws IOException, DataSourceException, TagException, TemplateParseException, OutputLimitationException {
        datasourceStart.currentScope().startCell();
        // Before placing a cell, the cell above it must exist, so it is created recursively first.
        // Placing at (1,2) when row 0 has two cells first creates (0,2). By row it copies the same
        // source cell; by column it copies the up-left source cell, clamped at 0.
        if (targetRow != 0) {
            int newRow = targetRow - 1;
            int newCol = targetCol;
            ElementRow row = walker.findTable().getRow(newRow);
            if (newCol >= row.getTrueNumCells()) {
                ElementCell ecl;
                if (byRow) {
                    ecl = append(cells, curRow, curCol, newRow, newCol, mustAdd, byRow);
                } else {
                    ecl = append(cells, curRow > 0 ? curRow - 1 : 0, curCol > 0 ? curCol - 1 : 0, newRow, newCol, mustAdd, byRow);
                }
                ElementCellProps ecp = ecl.getProps();
                ElementCellProps ecpOrigin = row.getCell(newCol - 1).getProps();

                // Give the new cell the background of its left neighbour.
                if (mustAdd) {
                    Tracer.trace();
                    ecp.getBackground().assign(ecpOrigin.getBackground(), 47);
                }
            }
        }
        // The cells to the left must exist as well. Placing at column 3 in a row with one cell
        // creates columns 1 and 2 first.
        if (targetCol != 0) {
            int newRow = targetRow;
            int newCol = targetCol - 1;
            ElementRow row = walker.findTable().getRow(newRow);
            if (newCol >= row.getNumCells()) {
                append(cells, curRow, curCol > 0 ? curCol - 1 : curCol, newRow, newCol, mustAdd, byRow);
                // In block mode an unvisited left source cell is rendered with its content and
                // marked visited so it is not rendered again. Otherwise an empty paragraph and run
                // fill the gap.
                if (mustAdd && !cells[curRow][curCol > 0 ? curCol - 1 : curCol].visited) {
                    cells[curRow][curCol > 0 ? curCol - 1 : curCol].visited = true;
                    DocumentElementIterator iter = new DocumentElementIterator(cells[curRow][curCol > 0 ? curCol - 1 : curCol].source);
                    for (; iter.hasNext(); ) {
                        Element element = iter.next();
                        iter = element.accept(this, iter, 0);
                    }
                } else {
                    walker.add(datasourceStart.currentScope().getPara().duplicate(1, 0));
                    walker.add(datasourceStart.currentScope().getChar().duplicate(1, 0));
                }
            }
        }

        // Any nested walker level is closed before the cell is added, so the cell goes into the
        // table row.
        if (!walker.topFlag()) {
            walker.popAndMerge();
        }
        walker.setSpanAt(targetRow, -1);
        ElementCell cell = new ElementCell(cells[curRow][curCol].element, false, true);
        // Add cell.
        walker.add(cell);
        return cell;
    }

    /**
     * Copy the cells of a template table into a grid and pair each foreach with its closing tag.
     */
    private CellGrid.TableGrid applyChartML(ElementTable table) throws TagException {
        int numRows = table.getNumRows();
        CellGrid.GridCell[][] cells = new CellGrid.GridCell[numRows][];
        DequeList document = new DequeList();
        Boolean[] rowFlags = new Boolean[numRows];
        // Flags are boxed, so each starts as FALSE; a null would throw when unboxed in the negated
        // checks.
        for (int row = 0; row < numRows; row++) {
            rowFlags[row] = Boolean.FALSE;
        }
        // Foreach tags still waiting for their closing tag.
        DequeList openTags = new DequeList();
        for (int row = 0; row < numRows; row++) {
            ElementRow elementRow = table.getRow(row);
            int numCells = elementRow.getNumCells();
            cells[row] = new CellGrid.GridCell[numCells];
            for (int col = 0; col < numCells; col++) {
                ElementCell cell = elementRow.getCell(col);
                ElementStackWalker body = new ElementStackWalker(new ElementList());
                boolean hasForEach = false;
                boolean hasEndForEach = false;
                DocumentElementIterator iter = new DocumentElementIterator(cell.getBody());
                while (iter.hasNext()) {
                    Element element = iter.next();
                    if (element instanceof ForEachTag) {
                        openTags.add(new CellGrid.CellLocation(row, col, (ForEachTag) element));
                        hasForEach = true;
                    } else if (element instanceof EndForEachTag) {
                        hasEndForEach = true;
                        int level = ((EndForEachTag) element).getLevel();
                        // An end tag closes the newest open foreach. For tags where arraycopy
                        // holds, that is one starting at a column no greater than this one; for
                        // the rest, one at the same level. An end tag matching nothing pairs with
                        // nothing, and a foreach left open is never paired, so addSet rejects it
                        // later.
                        for (int ind = openTags.size() - 1; ind > -1; ind--) {
                            ForEachTag tag = (ForEachTag) ((CellGrid.CellLocation) openTags.get(ind)).tag;
                            if (arraycopy(tag) && col >= ((CellGrid.CellLocation) openTags.get(ind)).column) {
                                CellGrid.CellLocation start = (CellGrid.CellLocation) openTags.get(ind);
                                document.add(new CellGrid.CellRange(start, new CellGrid.CellLocation(row, col, (EndForEachTag) element)));
                                openTags.remove(ind);
                                break;
                            }
                            if (!arraycopy(tag) && ((CellGrid.CellLocation) openTags.get(ind)).tag.getLevel() == level) {
                                CellGrid.CellLocation start = (CellGrid.CellLocation) openTags.get(ind);
                                document.add(new CellGrid.CellRange(start, new CellGrid.CellLocation(row, col, (EndForEachTag) element)));
                                openTags.remove(ind);
                                break;
                            }
                        }
                        // deleteRow="true" on an end tag marks its whole row so its content is
                        // iterated but never output.
                        if (((EndForEachTag) element).getAttributes().get("deleteRow") != null
                                && ((EndForEachTag) element).getAttributes().get("deleteRow").equals("true")) {
                            rowFlags[row] = Boolean.TRUE;
                        }
                    }
                    // Every element is copied into the grid, so the grid cell keeps the original
                    // body's element count, as the assert below checks.
                    body.add(element.duplicate(1, 0));
                }
                assert body.getContents().size() == cell.getBody().size() : "src:" + cell.getBody().size() + ", dst:"
                        + body.getContents().size();
                cells[row][col] = new CellGrid.GridCell(cell, body.getContents(), row, col, hasForEach, hasEndForEach);
                assert cells[row].length == elementRow.getNumCells() : "src:" + elementRow.getNumCells() + ", dst:" + cells[row].length;
            }
        }
        assert cells.length == table.getNumRows() : "src:" + table.getNumRows() + ", dst:" + cells.length;
        assert rowFlags.length == table.getNumRows() : "src:" + table.getNumRows() + ", dst:" + rowFlags.length;
        return new CellGrid.TableGrid(cells, document, rowFlags);
    }

    private static boolean addNumberFormat = false;

    private static boolean addSet = false;

    private static boolean adjustForImport = false;

    private static boolean addQuery = false;

    private static boolean addPicture = false;

    private ElementStackWalker walker;

    private Locale abs;

    private TagStack datasourceStart = new TagStack();

    private DataSourceStack CanHandle;

    private ElementSection arraycopy;

    private BaseTag append;

    /**
     * This document's document-wide/global environment settings.
     */
    private DocHeader header;

    private int applyChartML = 96;
}
