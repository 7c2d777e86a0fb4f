/*
 * Positions tables, rows and cells during a layout pass and gives each one a status byte. The
 * methods rely on state left by earlier calls, so they expect document order: layoutTable at the
 * table start, then startRow, startCell and finishCell for each cell, then finishRow, and
 * finishTable at the end. All of them share the cursor in current.current. Its sectionX and
 * sectionY hold vertical positions, startPos, curPos and endPos hold the horizontal span, and the
 * flags fitsWidth, first_ and needsLayout steer the status choices. Statuses build upward: cell
 * statuses come from their body elements, row statuses from their cells, and the table status from
 * its first and last rows. Rotated cell text is laid out unrotated first and then mapped through a
 * 3x3 affine matrix.
 */
package net.evsavo.xmlreport.layout;

import java.io.IOException;
import java.util.Iterator;

import net.evsavo.document.DocIterator;
import net.evsavo.document.IElementBody;
import net.evsavo.document.ListBody;
import net.evsavo.document.RectangleInt;
import net.evsavo.document.TableIterator;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementBlock;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementParaProps;
import net.evsavo.document.element.ElementPosition;
import net.evsavo.document.element.drawing.EdgeProperty;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementCellEnd;
import net.evsavo.document.element.table.ElementCellProps;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementRowEnd;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.document.element.table.ElementTableEnd;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.Diagnostics;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.format.TemplateParseException;
import net.evsavo.tags.TagException;

/**
 * Contains functions used to layout tables.
 */
class TableLayout {

    /**
     * The parent layout functions.
     */
    private LayoutContext context;

    /**
     * Create a new table layout processor using the layout context provided.
     * @param context the parent layout context
     */
    public TableLayout(LayoutContext context) {
        this.context = context;
    }

    /**
     * Start a table. Positions the table horizontally and vertically.
     *
     */
    void layoutTable(DocIterator iter, LayoutContext2 current, ElementTable table) throws IOException, DataSourceException, TagException, OutputLimitationException {
        // layoutTable only calls fixLayout when autoFit is explicitly false and the layout is not
        // already fixed. A null autoFit leaves the table unchanged. finishTable repeats the same
        // check.
        if (table.getProps().autoFit != null && !table.getProps().autoFit && !table.hasFixedLayout())
            table.fixLayout();

        // A new table starts with no pending break and not at its end.
        current.current.hasBreak = false;
        current.current.atEnd = false;

        // this is a lower level table (not the top level one), so use sizes from parent cell
        if (iter.getTypeAt(iter.getDepth() - 2) == 1) {
            // This table is nested. parentTablePos locates the enclosing table in the iterator's
            // stack, and the cursor moves into that table's current cell so the horizontal bounds
            // come from the parent cell.
            int parentTablePos = iter.getTablePosition(iter.getTableDepth() - 1);
            current.current.moveToCell(iter.getTableAt(parentTablePos), iter.getRowIndexAt(parentTablePos), iter.getRowAt(parentTablePos), iter.getColumnIndexAt(parentTablePos), iter.getCellIndexAt(parentTablePos));
        } else
            current.resetCursor(false);

        // Floating tables are placed only by alignTable and skip the inline alignment below.
        // tempCursor is the same object as current.current, so both flags are cleared on one
        // cursor.
        if (table.isFloating()) {
            alignTable(iter, current, table);
            // If the placed top lies above the cursor limit, needsLayout and fitsWidth are
            // cleared. finishTable later gives such a table status 3.
            if (table.isFloating() && table.getY() < current.current.limit) {
                LayoutCursor tempCursor = current.current;
                current.current.needsLayout = false;
                tempCursor.fitsWidth = false;
            }
        } else {
            // At the top level (context depth -1 and at most one table level), the vertical start
            // is reset to the top of the frame's current column. The tail paragraph's spacing
            // value is added to it, or 0 when there is no tail paragraph.
            if (current.current.fitsWidth) {
                if (context.getDepth() == -1 && iter.getTableDepth() <= 1) {
                    Diagnostics.trapIf(current.current.tailPara != null && current.current.tailPara.getProps().getSpacing().getValue().intValue() != 0);
                    current.current.sectionX = current.frame.getTop(current.frame.getColumnIndex()) + (current.current.tailPara == null ? 0 : current.current.tailPara.getProps().getSpacing().getValue().intValue());
                }
            } else if (!current.current.fitsWidth && current.current.tailPara != null)
                current.current.sectionX += current.current.tailPara.getProps().getSpacing().getLineSpace(0, null);  // line space of the preceding paragraph

            // shift is the free horizontal room left by the table width. For example, with
            // startPos 0, endPos 10000 and width 8000, shift is 2000, and centre alignment halves
            // it to 1000.
            int shift = current.current.endPos - current.current.startPos - table.getProps().getWidth().getAmount();
            if (table.getHorzAlign().getCode() == 'c')
                shift /= 2;
            // With autoFit on, left or '*' alignment places the table at startPos plus the indent.
            // Any other alignment moves startPos by shift (halved only for 'c'), clamped so it
            // never goes below 0.
            if (table.getProps().autoFit != null && table.getProps().autoFit) {
                if (table.getHorzAlign().getCode() == 'l' || table.getHorzAlign().getCode() == '*')
                    table.setX(current.current.startPos + table.getProps().getIndent());
                else {
                    current.current.startPos = Math.max(current.current.startPos + shift, 0);
                    table.setX(current.current.startPos);
                }
            } else {
                // With autoFit off, 'r' or '*' right-aligns the table. For example, endPos 10000,
                // width 8000 and indent 200 give startPos 1800. 'c' centres it using the halved
                // shift, and anything else indents from the left.
                if (table.getHorzAlign().getCode() == 'r' || table.getHorzAlign().getCode() == '*')
                    current.current.startPos = current.current.endPos - table.getProps().getWidth().getAmount() - table.getProps().getIndent();
                else if (table.getHorzAlign().getCode() == 'c')
                    current.current.startPos = Math.max(current.current.startPos + shift, 0);
                else
                    current.current.startPos += table.getProps().getIndent();
                table.setX(current.current.startPos);
            }
            // curPos follows the new startPos, and the table top is the current vertical position.
            current.current.curPos = current.current.startPos;
            table.setY(current.current.sectionX);
        }

        // The tail paragraph and line are cleared so that later code which adds the tail
        // paragraph's line space (this method's else branch, finishCell) does not apply it again
        // after the table.
        if (!table.isFloating()) {
            // clear tail positions, they are consumed here!
            LayoutCursor tempCursor = current.current;
            current.current.tailPara = null;
            tempCursor.tailLine = null;
        }

        // canKeepRow and canBreakRow return true while first_ is set. Clearing it here makes the
        // following rows be judged by their own properties.
        if (!current.current.fitsWidth)
            current.current.first_ = false;
    }

    /**
     * Position a floating table from its horizontal and vertical position settings and its alignment.
     *
     */
    public static void alignTable(DocIterator iter, LayoutContext2 current, ElementTable table) {
        // alignTable ignores non-floating tables, so it is safe to call for any table.
        if (!table.isFloating())
            return;
        // The horizontal position type selects the origin. Types 0 and 11 add the indent to the
        // current position. Type 2 uses the table's left value as an absolute x. Types 1, 10 and
        // all others offset it from startPos.
        switch (table.getPosX().getType()) {
            case 0:
            case 11:
                current.current.curPos += table.getProps().getIndent();
                break;
            case 1:
                current.current.curPos = current.current.startPos + table.getLeft();
                break;
            case 2:
                current.current.curPos = table.getLeft();
                break;
            case 10:
                current.current.curPos = current.current.startPos + table.getLeft();
                break;
            default:
                current.current.curPos = current.current.startPos + table.getLeft();
                break;
        }

        // The vertical position type selects the origin for the top. Types 0, 11, 20 and 21 are
        // relative to the current sectionX, and type 1 is relative to the section top. Type 2 is
        // absolute for a level-1 table and relative to the current line when the table is nested
        // deeper.
        switch (table.getPosY().getType()) {
            case 0:
            case 11:
            case 21:
                Diagnostics.trap();
                current.current.sectionX += table.getTop();
                break;
            case 1:
                current.current.sectionX = current.section.getTop() +
                        table.getTop();
                break;
            case 2:
                if (table.getLevel() > 1) // if inside, then relative to current line
                {
                    current.current.sectionX += table.getTop();
                    break;
                }
                current.current.sectionX = table.getTop();
                break;
            case 20:
                current.current.sectionX +=
                        table.getTop();
                break;
            default:
                current.current.curPos = current.current.startPos + table.getLeft();
                break;
        }

        // shpAlgn is the free room across the span. For example, with a span of 9000 and a table
        // 6000 wide it is 3000: 'c' moves startPos right by 1500, 'r' by 3000, and both results
        // are clamped at 0. 'l' only resets curPos, and other codes leave the position alone.
        int shpAlgn = current.current.endPos - current.current.startPos - table.getProps().getWidth().getAmount();
        switch (table.getHorzAlign().getCode()) {
            case 'c':
                current.current.startPos = Math.max(current.current.startPos + shpAlgn / 2, 0);
                current.current.curPos = current.current.startPos;
                break;
            case 'l':
                current.current.curPos = current.current.startPos;
                break;
            case 'r':
                current.current.startPos = Math.max(current.current.startPos + shpAlgn, 0);
                current.current.curPos = current.current.startPos;
                break;
        }

        // For 't', 'c' and 'b', the top starts at the section top when the table is not nested,
        // otherwise at the top of the enclosing row. The downward move for 'c' and 'b' happens in
        // finishTable, once the rows give the table height.
        switch (table.getVertAlign().getCode()) {
            case 't':
                int size = iter.getTableDepth();
                if (size <= 1)
                    current.current.sectionX = current.section.getTop();
                else {
                    TableIterator child = iter.getTableIterator(iter.getTablePosition(size - 1));
                    current.current.sectionX = child.getRow().getBounds().y;
                }
                break;
            case 'c':
            case 'b':
                size = iter.getTableDepth();
                if (size <= 1)    // at top level, use top of section.
                    current.current.sectionX = current.section.getTop();
                else            // deeper, use top of the enclosing row.
                {
                    TableIterator child = iter.getTableIterator(iter.getTablePosition(size - 1));
                    current.current.sectionX = child.getRow().getBounds().y;
                }
                break;
        }

        // The table takes its final position from the cursor, so the steps above must all run
        // before these setters.
        table.setX(current.current.curPos);
        table.setY(current.current.sectionX);
    }

    /**
     * Finish a table. Shift center and bottom aligned floating tables, set the table status and restore the cursor.
     *
     */
    public void finishTable(DocIterator iterator, LayoutContext2 current, ElementTableEnd endTable) throws IOException, OutputLimitationException {
        // The floating-table branch reads row 0 and the last row, so it assumes the table has at
        // least one row.
        ElementTable table = endTable.getTable();

        // shift is first the table height, measured from the top of the first row to the bottom of
        // the last. At the top level it becomes the section bottom minus that height, for example
        // 15000 - 3000 = 12000, which 'c' halves to 6000. When nested, the enclosing row's height
        // is used instead.
        if (table.isFloating() && (table.getVertAlign().getCode() == 'c' || table.getVertAlign().getCode() == 'b')) {
            int tblTop = table.getRow(0).getBounds().y;
            int tblBottom = table.getLastRow().getBounds().y + table.getLastRow().getBounds().height;
            int shift = tblBottom - tblTop;
            int size = iterator.getTableDepth();
            if (size <= 1)    // at top level, use bottom of body.
                shift = current.section.getBottom() - shift;
            else            // deeper, use the height of the enclosing row.
            {
                Diagnostics.trap();
                TableIterator child = iterator.getTableIterator(iterator.getTablePosition(size - 1));
                shift = child.getRow().getBounds().getHeight();
            }
            if (table.getVertAlign().getCode() == 'c')
                shift /= 2;

            // A negative shift moves content down the page. The table is placed alone in a
            // temporary ListBody so shiftPositions moves only the table and its contents. Its prev
            // and next links are saved before append and restored after it, keeping the table
            // linked to its real neighbours.
            if (shift > 0) {
                ListBody body = new ListBody(table.getParent());
                Element nextPara = table.getNext();
                Element priorPara = table.getPrev();
                body.append(table);
                table._setNext(nextPara);
                table._setPrev(priorPara);
                body.shiftPositions(-shift, true);
            }
        }
        if (table.getProps().autoFit != null && !table.getProps().autoFit && !table.hasFixedLayout())
            table.fixLayout();

        // A non-zero cell spacing plus the table's bottom border width is added below the last row
        // and to the cursor. For example, spacing 30 and border 10 lengthen the last row by 40.
        int cellSpacing = table.getProps().getCellSpacing();
        if (cellSpacing != 0) {
            cellSpacing += table.getProps().getBorders().getBottom().getWidth();     // table bottom border
            table.getLastRow().getBounds().height += cellSpacing;
            current.current.sectionX += cellSpacing;
        }

        // Each row's totalWidth is set to the sum of its cells' width amounts. A row without cells
        // gets 0.
        int maxRowWidth = 0;
        for (int iRow = 0; iRow < table.getRowCount(); iRow++) {
            ElementRow row = table.getRow(iRow);
            int rowWidth = 0;
            for (int iCell = 0; iCell < row.getCellCount(); iCell++)
                rowWidth += row.getCell(iCell).getProps().getWidth().getAmount();
            row.getProps().totalWidth.set(rowWidth);
            maxRowWidth = Math.max(maxRowWidth, rowWidth);
        }
        
        // Table status: a floating table above the limit gets 3. Otherwise a last row of 3 or 4
        // gives 3, a first row of 2, 3 or 4 gives 2, and anything else gives 1. A non-floating
        // table with no rows keeps its previous status.
        if (table.isFloating() && table.getY() < current.current.limit)
            table.setStatus((byte) 3);
        else if (table.getRowCount() > 0) {
            ElementRow row = table.getLastRow();
            if (row.getStatus() == 3 || row.getStatus() == 4)
                table.setStatus((byte) 3);
            else {
                row = table.getRow(0);
                if (row.getStatus() == 3 || row.getStatus() == 4 ||
                        row.getStatus() == 2)
                    table.setStatus((byte) 2);
                else
                    table.setStatus((byte) 1);
            }
        }

        // This call restores the cursor's horizontal span before curPos is reset to startPos
        // below.
        rotateTableCells(iterator, current, table);

        current.current.curPos = current.current.startPos;

        // continue below the last row.
        if (table.getRowCount() > 0) {
            RectangleInt lastRow = table.getLastRow().getBounds();
            // The cursor continues below the bottom of the last row.
            current.current.sectionX = lastRow.y + lastRow.height;
        }

        if (!current.current.fitsWidth)
            current.current.first_ = false;

    }

    /**
     * Restores the cursor span. Inside a cell (state 1), when both the table and the current row
     * have rotated cells, the cursor goes back to the enclosing cell with cell index -1. With no
     * section columns the cursor is reset. Otherwise the column span is rebuilt from the margin,
     * as traced in the next comment.
     */
    private void rotateTableCells(DocIterator iterator, LayoutContext2 current, ElementTable table) throws IOException, OutputLimitationException {
        // put the cursor back into the enclosing cell or the section column
        if (iterator.getState() == 1 && table.hasRotatedCells() && iterator.getRow().hasRotatedCells()) {
            current.current.moveToCell(table, iterator.getRowIndex(), iterator.getRow(), iterator.getColumnIndex(), -1);
        } else if (!current.section.getColumns().hasColumns()) {
            current.resetCursor(false);
        } else {
            Diagnostics.trap();
            // The column index is lineIndex, clamped to the last column. For example, with two
            // earlier columns each 3000 wide with 300 spacing, startPos is the margin plus 6600,
            // and endPos is 3000 further right.
            current.current.startPos = current.section.getLeftMargin(context.getPage().getIndex());
            int line = Math.min(current.current.lineIndex, current.section.getColumns().getCount() - 1);
            for (int iLine = 0; iLine < line; iLine++)
                current.current.startPos += current.section.getColumns().getColumn(iLine).getWidth() + current.section.getColumns().getColumn(iLine).getSpacing();
            current.current.endPos = current.current.startPos + current.section.getColumns().getColumn(line).getWidth();
        }
    }

    /**
     * Start a table row. Get the cell_spacing and our bounds.
     *
     */
    void startRow(DocIterator iterator, LayoutContext2 current, ElementRow row) throws IOException, DataSourceException, TagException, OutputLimitationException {
        // The vertical space needed to start the row uses the largest top and bottom margins among
        // the table and all of its cells.
        ElementTable table = iterator.getTable();
        int cellSpacing = table.getProps().getCellSpacing();

        int top = iterator.getTable().getProps().getMargins().getTop();
        int bottom = iterator.getTable().getProps().getMargins().getBottom();
        for (int i = 0; i < iterator.getRow().getCellCount(); i++) {
            ElementCellProps cellProps = iterator.getRow().getCell(i).getProps();
            top = Math.max(top, cellProps.getMargins().getTop());
            bottom = Math.max(bottom, cellProps.getMargins().getBottom());
        }
        // The first row gets twice the cell spacing plus the table's top border. For example,
        // spacing 20 and border 10 give 50. startCell applies the same rule so both agree.
        if (cellSpacing != 0 && iterator.getRowIndex() == 0)
            cellSpacing = 2 * cellSpacing + table.getProps().getBorders().getTop().getWidth();     // table top border

        // When a compatibility version below 15 is set, rows of a level-1 table start further left
        // by the table's left margin plus twice the spacing.
        final boolean wordOpenCellSpacing = context.getSettings().getCompatibilityVersion().isSet() && context.getSettings().getCompatibilityVersion().getValue() < 15;
        int curPos = table.getX() + row.getProps().getIndent();
        if (wordOpenCellSpacing &&
                table.getLevel() == 1)                                // outer table
            curPos -= table.getProps().getMargins().getLeft() + 2 * cellSpacing;
        current.current.startPos = current.current.curPos = curPos;
        // The row begins at the cursor with width 0; startCell widens it cell by cell. Its height
        // is the margins and spacing, plus the row height value when one is set. Math.abs keeps
        // the height non-negative, because finishCell treats a negative height value as a separate
        // case.
        if (row.getProps().getHeight() == null)        // autosize
            row.getBounds().set(current.current.startPos, current.current.sectionX, 0, Math.abs(top + bottom + 0 + cellSpacing));
        else
            row.getBounds().set(current.current.startPos, current.current.sectionX, 0, Math.abs(top + bottom + row.getProps().getHeightValue() + cellSpacing));
        // The cursor moves past the row's top border, top margin and spacing to where cell content
        // starts.
        current.current.sectionX += iterator.getRow().getTopBorder() + top + cellSpacing;

        // The initial row status is 4 at a page start, otherwise 2 when fitsWidth is set and 1
        // when it is not. finishRow revises it.
        if (current.isAtPageStart(iterator.getPageStart()))
            row.setStatus((byte) 4);
        else
            row.setStatus(current.current.fitsWidth ? (byte) 2 : (byte) 1);
    }

    /**
     * Finish a table row. Get the row height, adjust all the cell positions to the top, and mark the status of the row.
     *
     */
    void finishRow(DocumentLayout documentLayout, DocIterator iterator, LayoutContext2 current, ElementRowEnd rowEnd) throws IOException, DataSourceException, TagException, TemplateParseException, OutputLimitationException {
        ElementTable table = iterator.getTable();
        ElementRow row = rowEnd.getRow();
        RectangleInt rect = row.getBounds();
        // The row height gains the cell spacing. The cursor moves to the row bottom, and sectionY
        // keeps the deepest point reached so far.
        rect.height += table.getProps().getCellSpacing();
        current.current.sectionX = rect.y + rect.height;
        current.current.sectionY = Math.max(current.current.sectionY, current.current.sectionX);
        ElementCell longCell = null;
        RectangleInt longest = null;
        // First pass, shading. A merge-end cell stretches the text area of its merge-start cell
        // down to this row's text bottom and widens that cell's shading to match. Among unrotated
        // shaded cells, a run starts at a cell whose shading reaches past its own right edge.
        // Following transparent cells, or cells with zero-width shading, extend the run to the
        // right. The next cell with real shading hands the run to the cell that started it.
        for (int iCell = 0; iCell < row.getCellCount(); iCell++) {
            ElementCell cell2 = row.getCell(iCell);
            if (cell2.isMergeEnd()) {
                // the text area of the merge start cell reaches down to this row
                ElementCell mergeStart = cell2.getMergeStart();
                int mergeRow = table.getRowIndex(mergeStart);
                int mergeCol = table.getRow(mergeRow).getCellIndex(mergeStart);
                RectangleInt textRect = iterator.getTable().getCellRect(mergeRow, mergeCol, ElementTable.RECT_AREA.TEXT);
                textRect.setBottom(table.getRowRect(iterator.getRowIndex(), ElementTable.RECT_AREA.TEXT).getBottom());
                mergeStart.setTextRect(textRect);
                if (mergeStart.getShading() != null)
                    mergeStart.setShading(mergeStart.getShading().union(mergeStart.getTextRect()));
            } else if (!cell2.getProps().hasNoShading() && cell2.getProps().getTextDirection().getRotation() == 0) {
                RectangleInt bounds3 = iterator.getTable().getCellRect(iterator.getRowIndex(), iCell, ElementTable.RECT_AREA.PADDING);

                if (cell2.isTransparent(true)) {
                    if (longest != null)
                        longest.setRight(bounds3.getRight());
                } else {
                    RectangleInt shd3 = cell2.computeShading();
                    if (shd3.width == 0)
                    {
                        if (longest != null)
                            longest.setRight(bounds3.getRight());
                    } else {
                        if (longCell != null)
                            longCell.setShading(longest);
                        longest = null;
                        longCell = null;
                        // if this shading extends to the right of this cell, expand to the right
                        if (shd3.x + shd3.width > bounds3.x + bounds3.width) {
                            longCell = cell2;
                            // The run copies the cell's shading, or the row bounds when the cell
                            // has none, narrowed to the cell's padding box.
                            longest = new RectangleInt(cell2.getShading() != null ? cell2.getShading() : row.getBounds());
                            longest.x = bounds3.x;
                            longest.width = bounds3.width;
                        }
                    }
                }
            }
        }
        // Second pass, rotated cells flagged to rotate at row end; finishCell rotates the others.
        // A merged cell is handled once, at its merge-end part, using the merge-start cell.
        for (int iCell = 0; iCell < row.getCellCount(); iCell++) {
            ElementCell cell2 = row.getCell(iCell);
            if (cell2.isMerged() && !cell2.isMergeEnd())  // if merged, but not the last part!
                continue;
            ElementCell cell = !cell2.isMerged() ? cell2 : cell2.isMergeEnd() ? cell2.getMergeStart() : null;
            if (cell == null || cell.getProps().getTextDirection().getRotation() == 0 || !cell.getProps().getTextDirection().isRotatedAtRowEnd())
                continue;

            RectangleInt bounds2;
            if (cell != cell2) {
                // merged cell: take the text area starting at the row the merge starts in
                int iRow = table.getRowIndex(cell);
                // For a merged cell, the text rectangle is stretched upward to the top of the row
                // where the merge starts, so it covers every merged row.
                ElementRow cellRow = table.getRow(iRow);
                bounds2 = table.getCellRect(iRow, cellRow.getCellIndex(cell), ElementTable.RECT_AREA.TEXT);
                int bitMax = cellRow.getBounds().y;
                bounds2.height += bounds2.y - bitMax;
                bounds2.y = bitMax;
            } else
                bounds2 = table.getCellRect(iterator.getRowIndex(), row.getCellIndex(cell), ElementTable.RECT_AREA.TEXT);

            // The text is laid out with width equal to the rect's height and unlimited height,
            // because after rotation lines run along the rect's vertical side.
            RectangleInt bounds3 = new RectangleInt(bounds2);
            bounds3.width = bounds3.height;
            bounds3.height = Integer.MAX_VALUE;
            // lay out the text before rotating it
            documentLayout.layoutBody(cell.getBody(), bounds3);
            rotateCell(cell, cell.hasTextRect() ? cell.getTextRect() : table.getCellRect(iterator.getRowIndex(), iCell, ElementTable.RECT_AREA.TEXT));

            // if the cell text is wider than the text rect, limit the shading to the text rect
            int right = 0;
            // Scans paragraphs and blocks in the cell body for the rightmost edge. If the rotated
            // text reaches past the text rect, the shading is clipped to that rect.
            DocIterator docIter = new DocIterator(cell.getBody());
            while (docIter.hasNext()) {
                Element ele = docIter.nextElement();
                if (ele instanceof ElementPara)
                    right = Math.max(right, ((ElementPara) ele).getBounds().getRight());
                else if (ele instanceof ElementBlock) {
                    Diagnostics.trap();
                    ElementBlock blk = (ElementBlock) ele;
                    right = Math.max(right, blk.getX() + blk.getWidth());
                }
            }
            if (right > bounds2.getRight())
                cell.setShading(bounds2);

        }

        // now shift the text of cells that are not top aligned, after the rotated cells are done so the
        // heights will not increase after we shift them.
        int height = rect.getBottom() <= current.current.limit ? rect.height : current.current.limit - rect.y;
        // The available height is the row height, or only the part above the limit when the row
        // crosses it. It is reduced by the top border and the spacing. For example, a row at y
        // 1000 with height 2000 and limit 2500 leaves 1500 before these reductions.
        height -= row.getTopBorder() + table.getSpacing(iterator.getRowIndex() == 0) + table.getProps().getCellSpacing();
        // Third pass: vertically aligns unrotated cells that are not top-aligned. This runs after
        // the rotation pass so rotated content cannot change heights after the shift.
        for (int iCell = 0; iCell < row.getCellCount(); iCell++) {
            ElementCell cell2 = row.getCell(iCell);
            if (cell2.isMerged() && !cell2.isMergeEnd())  // if merged, but not the last part!
                continue;
            boolean merged = cell2.isMergeEnd();
            ElementCell cell = merged ? cell2.getMergeStart() : cell2;

            if (cell.getProps().getVertAlign().getCode() == 't' || cell.getProps().getTextDirection().getRotation() != 0)
                continue;

            // Merged cells use the merge-start cell's text area height instead of this row's
            // height.
            int shift = !merged ? height : cell.getTextRect().height;
            int hgt = cell.getBody().computeBounds(null, 0, false).height;
            if (cell.getLastElement() instanceof ElementPara)
                hgt -= ((ElementPara) cell.getLastElement()).getSpaceAfter();

            final EdgeProperty contentMargin = cell.getProps().getMargins();
            // The slack is the available height minus the content height, the top and bottom
            // margins, and the first paragraph's space-before. The content height excludes the
            // last paragraph's space-after. For example, 1500 - 900 - 100 - 100 = 400, which 'c'
            // halves to 200. Content that overflows (a negative slack) is not moved.
            shift -= hgt + contentMargin.getTop() + contentMargin.getBottom();
            if (cell.getBody().size() > 0 && cell.getBody().first() instanceof ElementPara)
                shift -= ((ElementPara) cell.getBody().first()).getProps().getSpacing().getSpaceBefore(null);
            if (shift != 0) {
                if (cell.getProps().getVertAlign().getCode() == 'c')
                    shift /= 2;
                if (shift > 0)
                    // add the shift
                    cell.getBody().shiftPositions(-shift, false);  // -: down the page
            }
        }

        // Row status is aggregated only when it is not already 1. It starts at 3. A cell with
        // status 1 forces 1. A cell with status 2 gives 2 when the row may break and 1 when it may
        // not.
        if (row.getStatus() != 1) {
            row.setStatus((byte) 3);
            boolean word2010KT = canBreakRow(current, row);
            Iterator iterator2 = row.cellIterator();
            while (iterator2.hasNext()) {
                ElementCell cell2 = (ElementCell) iterator2.next();
                if (cell2.getStatus() == 1) {
                    row.setStatus((byte) 1);
                    break;
                } else if (cell2.getStatus() == 2) {
                    if (word2010KT)
                        row.setStatus((byte) 2);
                    else {
                        row.setStatus((byte) 1);
                        break;
                    }
                }
            }
        }

        // A header row that does not fit drags every earlier header row to status 1 with it.
        if (row.getStatus() == 1 && row.isHeaderRow()) {
            // all header rows above take the same status as this one.
            for (int iR = iterator.getRowIndex() - 1; iR >= 0; iR--) {
                ElementRow tmpRow = table.getRow(iR);
                if (tmpRow.getProps().isHeader())
                    tmpRow.setStatus((byte) 1);
            }
        }

        // A completed row that cannot be kept becomes 4, and earlier rows still at 4 revert to 3.
        if (row.getStatus() == 3) {
            if (!canKeepRow(current, context.getSettings().isWord2010KeepTogether(), table, row))
                row.setStatus((byte) 4);
            // all previous rows with status 4 go back to 3
            for (int iR = iterator.getRowIndex() - 1; iR >= 0; iR--) {
                ElementRow tmpRow = table.getRow(iR);
                if (tmpRow.getStatus() == 4)
                    tmpRow.setStatus((byte) 3);
            }
        }

        // When a completed row is not at a page start and more rows follow, the next row is marked
        // 1. A row that has breaks of its own drops to 1 as well.
        if ((row.getStatus() == 3 || row.getStatus() == 4) &&
                !current.isAtPageStart(iterator.getPageStart()) &&
                ((iterator.getRowIndex() + 1) < table.getRowCount())) {  // if there are more following
            table.getRow(iterator.getRowIndex() + 1).setStatus((byte) 1);
            if (row.getBreakCount() > 0)
                row.setStatus((byte) 1);
        }

        // Every row that is not a repeated header clears needsLayout and fitsWidth. tmp is the
        // same cursor object.
        if (!row.getProps().isRepeatedHeader()) {
            LayoutCursor tmp = current.current;
            current.current.needsLayout = false;
            tmp.fitsWidth = false;
        }
        // After the first completed body row, first_ is cleared so later rows are judged by
        // canKeepRow and canBreakRow.
        if (current.current.first_ && row.getStatus() == 3 && !row.getProps().isHeader() &&
                !row.getProps().isRepeatedHeader())
            current.current.first_ = false;
    }

    /**
     * Builds a row-vector affine matrix, where x' = m00*x + m10*y + m20 and y' = m01*x + m11*y +
     * m21. The angle comes from the cell's text direction in degrees, and the translation places
     * the rotated text inside bounds2 according to the vertical alignment.
     */
    private static void rotateCell(ElementCell cell, RectangleInt bounds2) {

        float[][] rotateArray = new float[3][3];

        float sinA = 0;
        float cosA = 0;
        rotateArray[0][2] = rotateArray[1][2] = 0.0f;
        rotateArray[2][2] = 1;
        int mx = bounds2.x;
        int my = bounds2.y;
        double rotate = Math.toRadians(cell.getProps().getTextDirection().getRotation());
        rotateArray[0][0] = cosA = (float) Math.cos(rotate);
        rotateArray[0][1] = sinA = (float) Math.sin(rotate);
        rotateArray[1][0] = -sinA;
        rotateArray[1][1] = cosA;

        // width2 is the height of the laid-out content, which becomes its horizontal extent after
        // rotation. Alignment offsets are derived from it.
        int width2 = cell.getBody().computeBounds(null, 0, true).height;
        // For direction 1, 'b' adds the full leftover width and 'c' half of it. The y translation
        // puts the origin at the rect's bottom.
        if (cell.getProps().getTextDirection().getDirection() == 1)
        {
            rotateArray[2][0] = -my + mx;
            switch (cell.getProps().getVertAlign().getCode()) {
                case 'b':
                    rotateArray[2][0] += (float) (bounds2.width - width2);
                    break;
                case 'c':
                    rotateArray[2][0] += (float) (bounds2.width / 2 - width2 / 2);
                    break;
            }
            rotateArray[2][1] = mx + my + bounds2.height;
        } else
        {
            // Otherwise, for example at 90 degrees with bounds x 100, y 200, width 500 and 't'
            // alignment, m20 is 800 and m21 is 100. The point (100,200) then maps to x' = -200 +
            // 800 = 600 and y' = 100 + 100 = 200, the rect's right edge.
            rotateArray[2][0] = my + mx;
            switch (cell.getProps().getVertAlign().getCode()) {
                case 'b':
                    rotateArray[2][0] += (float) width2;
                    break;
                case 'c':
                    rotateArray[2][0] += (float) (bounds2.width / 2 + width2 / 2);
                    break;
                case 't':
                    rotateArray[2][0] += (float) bounds2.width;
                    break;
            }
            rotateArray[2][1] = -mx + my;
        }

        transformBody(rotateArray, cell.getBody());

    }

    /**
     * Applies the matrix to a body, recursing into nested bodies. Positioned elements have their x
     * and y mapped. Paragraphs keep their origin and only have their far corner mapped, so the
     * recomputed width and height may turn negative.
     */
    private static void transformBody(float[][] transform, ListBody body) {
        for (Iterator iter = body.iterator(); iter.hasNext(); ) {
            Element ele = (Element) iter.next();
            if (ele instanceof ElementPosition) {
                ElementPosition pos = (ElementPosition) ele;
                int x = pos.getX();
                int y = pos.getY();
                pos.setX(Math.round(transform[0][0] * x + transform[1][0] * y + transform[2][0]));
                pos.setY(Math.round(transform[0][1] * x + transform[1][1] * y + transform[2][1]));
            } else if (ele instanceof ElementPara) {
                ElementPara para = (ElementPara) ele;
                RectangleInt rect = para.getBounds();
                int x = rect.x + rect.width;
                int y = rect.y + rect.height;
                rect.width = Math.round(transform[0][0] * x + transform[1][0] * y + transform[2][0]) - rect.x;
                rect.height = Math.round(transform[0][1] * x + transform[1][1] * y + transform[2][1]) - rect.y;
            }
            if (ele instanceof IElementBody) {
                IElementBody body2 = (IElementBody) ele;
                transformBody(transform, body2.getContents());
            }
        }

    }

    /**
     * Start a table cell. Mark a new cell, get the padding needed for the cell and the cell bounds.
     *
     */
    void startCell(DocIterator iterator, LayoutContext2 current, ElementCell cell) throws IOException, OutputLimitationException {
        // A new cell starts on the cursor before its vertical start is computed.
        current.beginCell();
        ElementRow row = iterator.getRow();
        RectangleInt bounds = row.getBounds();
        EdgeProperty padding = cell.getProps().getMargins();
        ElementTable table = iterator.getTable();

        // Both vertical trackers start at the row top plus the cell's top padding and the row's
        // top border. finishCell later compares them to find the cell bottom.
        current.current.sectionX = current.current.sectionY = bounds.y + padding.getTop() + row.getTopBorder();
        int cellSpacing = table.getProps().getCellSpacing();
        if (cellSpacing != 0) {
            if (iterator.getRowIndex() == 0)
                cellSpacing = 2 * cellSpacing + table.getProps().getBorders().getTop().getWidth();     // table top border
            current.current.sectionX += cellSpacing;
        }
        // moveToCell sets startPos and endPos to this cell's column. The row width is then reset
        // to reach this cell's end, so after the last cell it spans the whole row.
        current.current.moveToCell(table, iterator.getRowIndex(), row, iterator.getColumnIndex(), iterator.getCellIndex());
        bounds.width = current.current.endPos - bounds.x;
        // The row width also gains the gap of this cell's grid column, the right padding, and the
        // cell spacing. The last cell in the row gets twice the spacing plus the table's right
        // border.
        int active = table.getColumnGap(row.getGridColumn(iterator.getCellIndex()));
        bounds.width += active;

        bounds.width += padding.getRight();
        cellSpacing = table.getProps().getCellSpacing();
        if (cellSpacing != 0) {
            if (cell.isLastInRow())
                cellSpacing = 2 * cellSpacing + table.getProps().getBorders().getRight().getWidth();     // table right border
            bounds.width += cellSpacing;
        }
        // The cell starts at status 1 only when fitsWidth and needsLayout are both clear and this
        // is not a page start; otherwise it starts at 4. finishCell may override it.
        cell.setStatus(!current.current.fitsWidth && !current.current.needsLayout && !current.isAtPageStart(iterator.getPageStart()) ? (byte) 1 : (byte) 4);
    }

    /**
     * Finish a table cell. Get the height of the cell.
     *
     */
    void finishCell(DocIterator iterator, LayoutContext2 current, ElementCellEnd cellEnd) throws IOException, DataSourceException, TagException, OutputLimitationException {
        ElementCell cell = cellEnd.getCell();
        ElementRow row = iterator.getRow();

        // The last paragraph's line space is added only for a non-blank cell whose tail paragraph
        // is not empty, when fitsWidth is clear or the story is a header. tailLine must be set in
        // that case.
        if (!cell.isBlank() &&
                current.current.tailPara != null &&
                !current.current.tailPara.isEmpty() &&
                (!current.current.fitsWidth ||
                        current.storyType == LayoutContext2.StoryType.HEADER))
        {
            // line space of the last paragraph
            current.current.sectionX += current.current.tailPara.getProps().getSpacing().getLineSpace(current.current.tailLine.getLineIndex(), null);
        }
        current.current.headPara = null;

        // For an unmerged cell, this picks the cell itself. A merge end maps to its merge start,
        // and a middle merged part gives null, which skips the rotation.
        ElementCell shdCell = !cell.isMerged() ? cell : cell.isMergeEnd() ? cell.getMergeStart() : null;
        // Rotated cells not deferred to the row end are rotated here. The cursor is then pushed to
        // at least the row top plus the absolute height value, because the rotated text no longer
        // measures the cell height.
        if (shdCell != null && shdCell.getProps().getTextDirection().getRotation() != 0 && !shdCell.getProps().getTextDirection().isRotatedAtRowEnd()) {
            Diagnostics.trapIf(shdCell.hasTextRect());
            Diagnostics.trapIf(!shdCell.hasTextRect());
            rotateCell(shdCell, shdCell.hasTextRect() ? shdCell.getTextRect() : iterator.getTable().getCellRect(iterator.getRowIndex(), iterator.getCellIndex(), ElementTable.RECT_AREA.TEXT));
            // still adjust cell bottom, or you'll only have the size of the last line!
            int height = row.getBounds().y + Math.abs(row.getProps().getHeightValue());
            current.current.sectionX = Math.max(current.current.sectionX, height);
            current.current.sectionY = Math.max(current.current.sectionY, height);
        }

        // point to bottom of text
        current.current.sectionX = Math.max(current.current.sectionX, current.current.sectionY);
        // A merge end must reach at least as low as its merge-start cell.
        if (cell.isMergeEnd())
            current.current.sectionX = Math.max(current.current.sectionX, cell.getMergeStart().getBottom());

        // Only unmerged cells and merge ends add the bottom margin. The last row also adds the
        // row's bottom border.
        if (!cell.isMerged() || cell.isMergeEnd()) {
            // add bottom margin and, on the last row, the bottom border
            current.current.sectionX += cell.getProps().getMargins().getBottom();
            if (iterator.getRowIndex() >= (iterator.getTable().getRowCount() - 1))
                current.current.sectionX += iterator.getRow().getBottomBorder();
        }

        // bump row height (per maximum point reached by cells)
        if (cell.getProps().getTextDirection().getRotation() == 0 && row.getProps().getHeightValue() >= 0)
        {
            // With a non-negative height value, unrotated cells push the row bottom down to the
            // lowest point reached.
            if (!cell.isMerged() || cell.isMergeEnd())
            {
                RectangleInt bounds = row.getBounds();
                bounds.setBottom(Math.max(bounds.getBottom(), current.current.sectionX));
            }
        } else if (row.getProps().getHeightValue() < 0 &&
                (current.current.sectionY - row.getBounds().y > Math.abs(row.getProps().getHeightValue())) &&  // if this cell is longer than height
                !cell.isTransparent(true)) {
            // The row height value is negative and an opaque cell's content is taller than its
            // absolute value. The shading grows over the run of following transparent cells, and
            // when that run reaches the row's last cell, the shading extends to the frame's right
            // edge.
            RectangleInt shading = iterator.getTable().getCellRect(iterator.getRowIndex(), iterator.getCellIndex(), ElementTable.RECT_AREA.PADDING);
            // extend the shading over the following transparent cells
            for (int i = iterator.getCellIndex() + 1; i < row.getCellCount() && row.getCell(i).isTransparent(true); i++) {
                if (i == row.getCellCount() - 1)
                    shading.setRight(current.frame.getRightEdge().getValue());
                else
                    shading = shading.union(iterator.getTable().getCellRect(iterator.getRowIndex(), i, ElementTable.RECT_AREA.PADDING));
            }
            cell.setShading(shading);
        }
        // The cell bottom is the deepest of the two vertical trackers.
        current.current.sectionY = Math.max(current.current.sectionY, current.current.sectionX);
        cell.setBottom(current.current.sectionY);

        // Merge ends judge the merge-start cell's body. An empty body returns early and keeps the
        // status from startCell.
        int atStart = iterator.getPageStart();
        ListBody body = cell.isMergeEnd() ? cell.getMergeStart().getBody() : cell.getBody();
        if (body.isEmpty())
            return;
        boolean text = false;
        boolean fitsPage = false;
        // The scan stops once both flags are set. Empty paragraphs never count as text. An element
        // at status 4 becomes 3 at a page start, otherwise 1 (fits).
        for (Iterator iter = body.iterator(); iter.hasNext() && (!text || !fitsPage); ) {
            Element ele = (Element) iter.next();
            boolean validPosn = !(ele instanceof ElementPara && ((ElementPara) ele).isEmpty());
            switch (ele.getStatus()) {
                case 1:
                    fitsPage = true;
                    break;
                case 2:
                    fitsPage = true;
                    if (validPosn)
                        text = true;
                    break;
                case 3:
                    if (validPosn)
                        text = true;
                    break;
                case 4:
                    if (current.isAtPageStart(atStart)) {
                        ele.setStatus((byte) 3);
                        if (validPosn)
                            text = true;
                    } else {
                        ele.setStatus((byte) 1);
                        fitsPage = true;
                    }
                    break;
            }
        }
        // If any element fits, the status is 2 with text and 1 without. A merged cell that is not
        // the merge end uses 4 instead of 2. If nothing fits, the status stays as it was.
        if (fitsPage) {
            if (cell.isMerged() && !cell.isMergeEnd())
                cell.setStatus(text ? (byte) 4 : (byte) 1);
            else
                cell.setStatus(text ? (byte) 2 : (byte) 1);
        }
    }

    /**
     * Rows are kept while fitsWidth or first_ is set. Otherwise they are not kept when
     * keep-together is set and the table floats, when the row is a header, or when its first
     * paragraph has a page break before.
     */
    private static boolean canKeepRow(LayoutContext2 current, boolean word2010KT, ElementTable table, ElementRow row) {
        if (current.current.fitsWidth || current.current.first_)
            return true;

        if (word2010KT && table.isFloating())
            return false;
        if (row.getProps().isHeader() || row.getProps().isRepeatedHeader())
            return false;
        ElementParaProps props = rowProps(row);
        if (props != null && props.isPageBreakBefore())     // if a page break before, don't report as can keep together
            return false;
        return true;
    }

    /**
     * Rows may break while fitsWidth or first_ is set. Otherwise rows marked cannot-split or
     * repeated header may not break, and neither may a row whose first paragraph has a page break
     * before.
     */
    private static boolean canBreakRow(LayoutContext2 current, ElementRow row) {
        if (current.current.fitsWidth || current.current.first_)
            return true;

        if (row.getProps().isCantSplit() ||
                row.getProps().isRepeatedHeader())
            return false;
        ElementParaProps props = rowProps(row);
        return props == null || !props.isPageBreakBefore();
    }

    /**
     * Returns the properties of the first paragraph in the row's first cell, or null when there is
     * no cell or the body does not start with a paragraph.
     */
    private static ElementParaProps rowProps(ElementRow row) {
        if (row.getCellCount() > 0 &&
                row.getCell(0).getBody().size() > 0 &&
                row.getCell(0).getBody().first() instanceof ElementPara)
            return ((ElementPara) row.getCell(0).getBody().first()).getProps();
        return null;
    }
}
