package net.evsavo.format;

import java.io.IOException;
import java.util.ArrayList;

import net.evsavo.document.Border;
import net.evsavo.document.BorderProperty;
import net.evsavo.document.ColorProperty;
import net.evsavo.document.PointInt;
import net.evsavo.document.RectangleInt;
import net.evsavo.document.RgbColor;
import net.evsavo.document.element.ElementBlock;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementLine;
import net.evsavo.document.element.ElementMark;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementPict;
import net.evsavo.document.element.ElementSection;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.document.element.word.ElementTextbox;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.env.DebugTrace;

/**
 * this is used for anything that needs to be stored and sorted before being drawn.
 */
public class DrawOrderEntry implements Comparable {
    private boolean front; // set from the picture's behind-doc flag; these sort first

    private int zOrder;

    /**
     * Draw-order rank by content type, from 1 for a cell background to 7 for a line segment. It
     * breaks z-order ties, and across groups it decides before the z-order (see compareTo).
     */
    private int kind;

    private Object content;

    /**
     * constructor.
     *
     * @param zOrder  the block whose z-index is used; may be null.
     * @param content the item to draw.
     */
    public DrawOrderEntry(final ElementBlock zOrder, final Object content) {
        this.content = content;
        this.front = false;
        // A missing block counts as z-index 0.
        this.zOrder = zOrder == null ? 0 : zOrder.getzIndex().getValue();
        // Only pictures can set front, from their behind-doc flag. Every other kind stays false,
        // so it sorts after any picture marked behind-doc. Null content matches no branch and
        // fails with a NullPointerException when the message is built.
        if (content instanceof ElementPict) {
            this.front = ((ElementPict) content).getBehindDoc().getValue();
            kind = 5;
        } else if (content instanceof CellBackground)
            kind = 1;
        else if (content instanceof TableRows)
            kind = 2;
        else if (content instanceof ParagraphRange)
            kind = 3;
        else if (content instanceof TextboxBackAndBorder)
            kind = 4;
        else if (content instanceof LineBuffer)
            kind = 6;
        else if (content instanceof LineSegment)
            kind = 7;
        else
            throw new IllegalArgumentException("unsupported class " + content.getClass().getName());
    }

    /**
     * get the content for this element.
     *
     * @return the stored content.
     */
    public Object getContent() {
        return content;
    }

    /**
     * compare two of the draw order entries (sort by z-order).
     *
     * @param o DrawOrderEntry to compare to.
     * @return -1, 0, 1 depending on if this is less than, equal or greater than o.
     */
    @Override
    public int compareTo(final Object o) {
        // Anything that is not a DrawOrderEntry compares as equal.
        if (!(o instanceof DrawOrderEntry))
            return 0;
        final DrawOrderEntry dle = (DrawOrderEntry) o;

        // Entries with front set always sort before those without, whatever their kind or z-index.
        if (dle.front != this.front)
            return this.front ? -1 : 1;

        // Kinds 1 to 4, kinds 5 and 6, and kind 7 form three groups. Across groups the kind number
        // decides before the z-order. So a cell background (1) sorts before a picture (5) whatever
        // their z-indexes, and a picture (5) sorts before a line segment (7).
        if ((kind < 5) != (dle.kind < 5) || (kind == 7) != (dle.kind == 7)) {
            final int ret = kind - dle.kind;
            if (ret != 0)
                return ret;
        }

        // Within a group the z-index decides, lower first. For example, a picture at z-index 3
        // sorts before a line buffer at 5. Equal z-indexes fall back to the kind number.
        final int ret = zOrder - dle.zOrder;
        if (ret != 0)
            return ret;

        return kind - dle.kind;
    }

    /**
     * draw the page border of a section.
     *
     * @param output  where the lines are drawn.
     * @param height  page height in twips, used to flip the y axis.
     * @param section the section whose border is drawn.
     */
    public static void drawPageBorder(final OutputBuilder2 output, final int height, final ElementSection section) {
        // The frame is inset from each paper edge by that side's border space. For example, a
        // 24-twip right space on a 12240-twip-wide page puts the right edge at 12216.
        final IterateBorder border = new IterateBorder(output, height);
        final int left = section.getBorder().getLeft().getSpace();
        final int top = section.getBorder().getTop().getSpace();
        final int right = section.getPaperWidth().getValue() - section.getBorder().getRight().getSpace();
        final int bottom = section.getPaperHeight().getValue() - section.getBorder().getBottom().getSpace();
        // The path runs clockwise from the top-left corner and ends back at the start, so end()
        // can close it.
        border.setStart(left, top);
        border.drawBorder(section.getBorder().getTop(), right, top);
        border.drawBorder(section.getBorder().getRight(), right, bottom);
        border.drawBorder(section.getBorder().getBottom(), left, bottom);
        border.drawBorder(section.getBorder().getLeft(), left, top);
        border.end();
    }

    /**
     * Draws a path of border lines, one border per segment. Consecutive segments with the same border settings are
     * kept in one path and straight runs are merged.
     */

    private static class IterateBorder {
        private OutputBuilder2 output;

        /**
         * The -1 starting values differ from any real setting, so the first visible border always
         * sends pen width and pattern.
         */
        private int lastWidth = -1;

        private int lastStrokeWidth = -1;

        private int lastInnerWidth = -1;

        private ColorProperty lastColor = null;

        /**
         * True until the first point of the current path is emitted.
         */
        private boolean first;

        private int startX = 0;

        private int startY = 0;

        /**
         * -1 means no straight-run end point is pending.
         */
        private int lastX = -1;

        private int lastY = -1;

        private int curX = 0;

        private int curY = 0;

        private int lastSide = 0;

        private int height;

        /**
         * constructor.
         *
         * @param output where the lines are drawn.
         * @param height page height in twips, used to flip the y axis.
         */
        public IterateBorder(final OutputBuilder2 output, final int height) {
            this.output = output;
            this.height = height;
        }

        /**
         * Begins a new path; it must be called before the first drawBorder.
         */
        public void setStart(final int ptX, final int ptY) {
            this.curX = ptX;
            this.startX = ptX;
            this.curY = ptY;
            this.startY = ptY;
            this.first = true;
        }

        /**
         * Ends the open path: the pending end point is emitted and the path stroked. Nothing is
         * stroked when no point was emitted since the path began.
         */
        private void flushSegment() {
            if (!first) {
                if (lastX != -1)
                    output.moveTo(lastX / 20.0F, (height - this.lastY) / 20.0F);
                output.stroke();
            }
            first = true; // reset all values to start over
            this.lastY = -1;
            lastX = -1;
            lastSide = 0;
        }

        // 1 if the point is straight below/above the current one, 2 if beside it, else 0
        private int sideOf(final float ptX, final float ptY) {
            if (curX == ptX)
                return 1;
            if (curY == ptY)
                return 2;
            return 0;
        }

        /**
         * Adds one piece from the current point to (ptX, ptY), drawn with border. Coordinates are
         * in twips from the page top. Output gets points with y flipped: y 1440 on a 15840-twip
         * page gives (15840 - 1440) / 20 = 720.
         */
        public void drawBorder(final Border border, final int ptX, final int ptY) {
            // A null or nil border draws nothing. The open path ends, and the next visible border
            // starts a fresh path at this point.
            if (border == null || border.isNil()) {
                flushSegment();
                curX = ptX;
                this.startX = ptX;
                this.curY = ptY;
                this.startY = ptY;
                return;
            }

            // outer and inner pattern widths by border type; 32000 means no pattern
            int widthOuter = 32000;
            int widthInner = 0;
            // For example, a true width of 10 gives outer 40 and inner 10 for type 10. Types other
            // than 9, 10 and 11 keep the 32000 marker.
            switch (border.getType()) {
                case 9:
                    widthOuter = widthInner = border.getTrueWidth();
                    break;
                case 10:
                    widthOuter = border.getTrueWidth() * 4;
                    widthInner = border.getTrueWidth();
                    break;
                case 11:
                    widthOuter = widthInner = border.getTrueWidth() * 4;
                    break;
            }
            // Pen width, pattern and color hold for the whole path, so any change ends the open
            // path; the new one starts from the current point. On the first piece first is true
            // and nothing is flushed.
            if (!first && (border.getTrueWidth() != lastWidth || widthInner != lastInnerWidth || widthOuter != lastStrokeWidth ||
                    lastColor == null || !lastColor.equals(border.getColor()))) {
                flushSegment();
                startX = curX;
                startY = this.curY;
            }

            // Settings are only re-sent when they differ from the last* fields.
            if (border.getTrueWidth() != lastWidth) {
                lastWidth = border.getTrueWidth();

                // set the width of the pen for drawing.
                output.setLineWidth(lastWidth / 20.0F);
            }

            if (widthInner != lastInnerWidth || widthOuter != lastStrokeWidth) {
                lastStrokeWidth = widthOuter;
                lastInnerWidth = widthInner;

                if (this.lastStrokeWidth == 32000)
                    output.saveState();
                else {
                    // Pattern lengths are in points with a floor of 1, so outer 40 and inner 10
                    // twips give 2 and 1.
                    float ptsOuter = Math.max(1.0f, this.lastStrokeWidth / 20.0F);
                    float ptsInner = Math.max(1.0f, this.lastInnerWidth / 20.0F);
                    output.setTextSpacing(ptsOuter, ptsInner, 0.0f);
                }
            }

            // A border without a color is drawn black.
            if (lastColor == null || !lastColor.equals(border.getColor())) {
                lastColor = border.getColor();
                if (lastColor == null)
                    output.setColor(0, 0, 0);
                else
                    output.setColor(lastColor.getRed(), lastColor.getGreen(), lastColor.getBlue());
            }

            // The path's first point is the start given by setStart or kept by the last flush.
            if (first) {
                // start of the path
                output.lineTo(startX / 20.0F, (height - startY) / 20.0F);
                first = false;
            }

            // Straight runs are merged, and a point is only emitted when the direction changes. So
            // (0,0) to (0,100) to (0,200) leaves a single pending point at (0,200).
            final int side = sideOf(ptX, ptY);
            if (side != 0 && lastX == -1) { // first straight piece
                curX = ptX;
                lastX = ptX;
                this.curY = ptY;
                this.lastY = ptY;
                lastSide = side;
                return;
            }

            if (lastX == ptX && lastSide == 1 && side == 1) { // continuing along the same vertical line
                curX = ptX;
                lastX = ptX;
                this.curY = ptY;
                this.lastY = ptY;
                return;
            }

            if (lastY == ptY && lastSide == 2 && side == 2) { // continuing along the same horizontal line
                curX = ptX;
                lastX = ptX;
                this.curY = ptY;
                this.lastY = ptY;
                return;
            }

            // The direction changed, so the pending corner is emitted before the new end point is
            // stored.
            if (lastX != -1)
                output.moveTo(lastX / 20.0F, (height - this.lastY) / 20.0F);

            if (side == 0) {
                // neither horizontal nor vertical
                DebugTrace.trace();
                // Diagonal pieces are emitted at once and leave nothing pending, so the next piece
                // never merges with them.
                output.moveTo(ptX / 20.0F, (height - ptY) / 20.0F);

                curX = ptX;
                this.curY = ptY;
                lastY = -1;
                lastX = -1;
                lastSide = 0;
                return;
            }

            curX = ptX;
            lastX = ptX;
            this.curY = ptY;
            this.lastY = ptY;
            lastSide = side;
        }

        /**
         * Finishes the path. When the pending point equals the start, the path is closed instead
         * of repeating that point. The final saveState runs even when nothing was drawn.
         */
        public void end() {
            if (!first) {
                if (lastX != -1) {
                    if (lastX == startX && this.lastY == startY) {
                        // back at the start point
                        output.closePath();
                    } else {
                        output.moveTo(lastX / 20.0F, (height - this.lastY) / 20.0F);
                    }
                }
                output.stroke();
            }

            output.saveState();
        }
    }

    /**
     * One queued piece of a second-pass line: the end coordinate along the line and the border to
     * draw up to it.
     */
    private static class LinePiece {
        int pt;

        Border border;

        private LinePiece(final int pt, final Border border) {
            this.pt = pt;
            this.border = border;
        }
    }

    /**
     * Draws the outer and inner borders of a table.
     */
    public static class TableRows {
        private ElementTable table;

        /**
         * constructor.
         *
         * @param table the table whose borders are drawn.
         */
        public TableRows(final ElementTable table) {
            this.table = table;
        }

        /**
         * draw the table and cell borders.
         *
         * @param output where the lines are drawn.
         * @param height page height in twips, used to flip the y axis.
         */
        public void drawBorders(final OutputBuilder2 output, final int height) {
            BorderProperty border;
            // An empty table draws nothing.
            if (table.getNumRows() == 0)
                return;
            // A single row without cells stops the whole table from being drawn, not only that
            // row.
            for (int iRow = 0; iRow < table.getNumRows(); iRow++) {
                if (table.getRow(iRow).getNumCells() == 0) {
                    // rows without cells are not drawn.
                    DebugTrace.trace();
                    return;
                }
            }

            // With cell spacing every cell keeps its own frame. The table frame spans the spacing
            // area from the first row's top to the last row's bottom, then each cell is framed
            // separately.
            if (table.getProps().getCellSpacing().isSet()) {
                final RectangleInt rectTop = table.getRowRect(0, ElementTable.RECT_AREA.SPACING);
                final RectangleInt rectBottom = table.getRowRect(table.getNumRows() - 1, ElementTable.RECT_AREA.SPACING);
                rectTop.setBottom(rectBottom.getBottom());

                border = table.getProps().getBorder();
                insetRect(rectTop, border);
                final IterateBorder iterator = new IterateBorder(output, height);
                iterator.setStart(rectTop.x, rectTop.y);
                iterator.drawBorder(border.getTop(), rectTop.x + rectTop.width, rectTop.y);
                iterator.drawBorder(border.getRight(), rectTop.x + rectTop.width, rectTop.y + rectTop.height);
                iterator.drawBorder(border.getBottom(), rectTop.x, rectTop.y + rectTop.height);
                iterator.drawBorder(border.getLeft(), rectTop.x, rectTop.y);
                iterator.end();

                for (int iRow = 0; iRow < table.getNumRows(); iRow++) {
                    final ElementRow row = table.getRow(iRow);
                    for (int iCell = 0; iCell < row.getNumCells(); iCell++) {
                        final ElementCell cell = row.getCell(iCell);
                        // Lower parts of a vertical merge are covered by the first merged cell's
                        // frame.
                        if (cell.isChildVertMerged())
                            continue;

                        final RectangleInt rectCell = table.getCellRect(iRow, iCell, ElementTable.RECT_AREA.BORDER);
                        // The first merged cell stretches to the bottom of the last merged row.
                        // For example, a cell starting at row 2 with 3 merged rows ends at row 4's
                        // bottom.
                        if (cell.isFirstVertMerged()) {
                            final RectangleInt rect2 = table.getRowRect(iRow + cell.getNumVertMerged() - 1, ElementTable.RECT_AREA.BORDER);
                            rectCell.setBottom(rect2.getBottom());
                        }
                        border = cell.getProps().getBorder();

                        insetRect(rectCell, border);
                        IterateBorder cellIterator = new IterateBorder(output, height);
                        cellIterator.setStart(rectCell.x, rectCell.y);
                        cellIterator.drawBorder(border.getTop(), rectCell.getRight(), rectCell.y);
                        cellIterator.drawBorder(border.getRight(), rectCell.getRight(), rectCell.getBottom());
                        cellIterator.drawBorder(border.getBottom(), rectCell.x, rectCell.getBottom());
                        cellIterator.drawBorder(border.getLeft(), rectCell.x, rectCell.y);
                        cellIterator.end();
                    }
                }
                return;
            }
            // Without cell spacing the outer frame is one path. It runs left to right along row
            // 0's top, down the right side, right to left along the last row's bottom, then up the
            // left side.
            final IterateBorder borders = new IterateBorder(output, height);
            ElementRow row;
            RectangleInt rect;

            // top rectangle border
            row = table.getRow(0);
            rect = table.getRowRect(0, ElementTable.RECT_AREA.BORDER);
            // left and right sit half the outer border width inside the row. They are then moved
            // outward by the row's twipsBefore and twipsAfter.
            final int left = rect.x + table.getProps().getBorder().getLeft().getTrueWidth() / 2 - row.getProps().getTwipsBefore();
            final int right = rect.getRight() - table.getProps().getBorder().getRight().getTrueWidth() / 2 + row.getProps().getTwipsAfter();
            int x = rect.x;
            // Horizontal edges run half the row's widest top border below the row top.
            int y = rect.y + row.getMaxTopBorderWidth() / 2;
            final int firstY = rect.y;
            borders.setStart(x, y);
            for (int iCol = 0; iCol < row.getNumCells(); iCol++) {
                final ElementCell cell = row.getCell(iCol);
                // Only the last cell reaches the outer right edge, and only when the row has no
                // trailing offset.
                if (iCol == row.getNumCells() - 1 && row.getProps().getTwipsAfter() == 0)
                    x = right;
                else
                    x = table.getCellRect(0, iCol, ElementTable.RECT_AREA.BORDER).getRight() - cell.getProps().getBorder().getRight().getTrueWidth() / 2;
                borders.drawBorder(cell.getProps().getBorder().getTop(), x, y);
            }
            // A trailing offset breaks the path, and the right side restarts at the outer right
            // edge.
            if (row.getProps().getTwipsAfter() != 0) {
                borders.drawBorder(null, x, y);
                x = right;
                borders.setStart(x, y);
            }

            // right side of the table
            for (int iRow = 0; iRow < table.getNumRows(); iRow++) {
                row = table.getRow(iRow);
                ElementCell cell = row.getLastCell();
                y = table.getRowRect(iRow, ElementTable.RECT_AREA.BORDER).getBottom() - row.getMaxBottomBorderWidth() / 2;
                // Rows with a trailing offset get no right-side line, but the current point still
                // moves down so later rows continue from there.
                if (row.getProps().getTwipsAfter() == 0)
                    borders.drawBorder(cell.getProps().getBorder().getRight(), x, y);
                else
                    borders.drawBorder(null, x, y);
            }

            // bottom rectangle border
            row = table.getLastRow();
            // When the last row has a trailing offset, the bottom edge restarts at that row's own
            // right edge.
            if (row.getProps().getTwipsAfter() != 0) {
                x = table.getRowRect(table.getNumRows() - 1, ElementTable.RECT_AREA.BORDER).getRight() - row.getLastCell().getProps().getBorder().getRight().getTrueWidth() / 2;
                borders.setStart(x, y);
            }

            for (int iCol = row.getNumCells() - 1; iCol >= 0; iCol--) {
                final ElementCell cell = row.getCell(iCol);
                if (iCol == 0 && row.getProps().getTwipsBefore() == 0)
                    x = left;
                else
                    x = table.getCellRect(table.getNumRows() - 1, iCol, ElementTable.RECT_AREA.BORDER).x + cell.getProps().getBorder().getLeft().getTrueWidth() / 2;
                borders.drawBorder(cell.getProps().getBorder().getBottom(), x, y);
            }
            if (row.getProps().getTwipsBefore() != 0) {
                borders.drawBorder(null, x, y);
                x = left;
                borders.setStart(x, y);
            }

            // left side of the table
            for (int iRow = table.getNumRows() - 1; iRow >= 0; iRow--) {
                row = table.getRow(iRow);
                ElementCell cell = row.getCell(0);
                // The left side ends at row 0's top (firstY), not at the start y. So end() closes
                // the path only when the two match.
                if (iRow == 0)
                    y = firstY;
                else
                    y = table.getRowRect(iRow, ElementTable.RECT_AREA.BORDER).y + row.getMaxTopBorderWidth() / 2;
                if (row.getProps().getTwipsBefore() == 0)
                    borders.drawBorder(cell.getProps().getBorder().getLeft(), x, y);
                else
                    borders.drawBorder(null, x, y);
            }
            borders.end();

            // all the horizontal cell internal borders
            final Border nullBorder = new Border();
            nullBorder.setWidth(0);
            int bottomY, topY;
            // false once a second pass with differing borders is needed
            boolean clear = true;
            ArrayList<LinePiece> rects = new ArrayList<LinePiece>();
            // One pass per boundary between consecutive rows, so n rows give n - 1 boundaries.
            // clear is not reset per boundary: once one boundary needs a second pass, every later
            // one queues placeholders and runs a second pass too.
            for (int iRow = 0; iRow < table.getNumRows() - 1; iRow++) {
                ElementRow row1 = table.getRow(iRow);
                ElementRow row2 = table.getRow(iRow + 1);
                IterateBorder iterator = null;
                int leftX = 0;
                int topYFinal = 0;
                for (int iCol = 0; iCol < table.getNumColumns(); iCol++) {
                    ElementCell cell;
                    RectangleInt rectCell;

                    int leftXTmp = 0;
                    topY = 0;
                    int rightXTmp = 0;
                    Border border1 = null, border2 = null;
                    boolean phantom = false;

                    // bottom border of the cell in the upper row
                    int c2 = row1.getColIndex(iCol);
                    // The upper cell's bottom border is preferred. The column must lie on or after
                    // the row's leading skipped cells and map to a real cell.
                    if (row1.getProps().getCellsBefore() <= iCol && c2 < row1.getNumCells()) {
                        rectCell = table.getCellRect(iRow, c2, ElementTable.RECT_AREA.BORDER);
                        leftXTmp = row1.getProps().getTwipsBefore() == 0 && iCol == 0 ? left : rectCell.x;
                        rightXTmp = iCol == table.getNumColumns() - 1 ? right : rectCell.getRight();
                        // The line sits between the rows' half border widths. For example, bottom
                        // 2000, widest bottom border 20 and lower widest top border 40 give 2000 -
                        // 10 + 20 = 2010.
                        topY = (rectCell.getBottom() - row1.getMaxBottomBorderWidth() / 2) + row2.getMaxTopBorderWidth() / 2;
                        cell = row1.getCell(c2);
                        border2 = cell.getProps().getBorder().getBottom();
                        // A column inside a vertical merge that continues below has no boundary
                        // here.
                        phantom = cell.isVertMerged() && !cell.isLastVertMerged();
                    }
                    // top border of the cell in the lower row
                    c2 = row2.getColIndex(iCol);
                    if (row2.getProps().getCellsBefore() <= iCol && c2 < row2.getNumCells()) {
                        // The position comes from the lower cell only when the upper row has no
                        // cell in this column.
                        if (border2 == null) {
                            rectCell = table.getCellRect(iRow + 1, c2, ElementTable.RECT_AREA.BORDER);
                            leftXTmp = row1.getProps().getTwipsBefore() == 0 ? left : rectCell.x;
                            rightXTmp = iCol == table.getNumColumns() - 1 ? right : rectCell.getRight();
                            topY = (rectCell.y - row1.getMaxBottomBorderWidth() / 2) + row2.getMaxTopBorderWidth() / 2;
                        }
                        cell = row2.getCell(c2);
                        border1 = cell.getProps().getBorder().getTop();
                    }

                    if (border2 == null && border1 == null) // not in either row
                        continue;
                    // Nil on both sides is treated as a gap.
                    if ((border2 == null || border2.isNil()) && (border1 == null || border1.isNil()))
                        phantom = true;
                    // Leading gaps are skipped, so the path starts at the first visible piece.
                    if (phantom && iterator == null)
                        continue;

                    if (iterator == null) {
                        iterator = new IterateBorder(output, height);
                        leftX = leftXTmp;
                        topYFinal = topY;
                        // Every later point of this boundary reuses topYFinal, so the whole
                        // boundary is one horizontal line.
                        iterator.setStart(leftXTmp, topY);
                    }

                    // phantom cells continue the line without drawing
                    if (phantom)
                        iterator.drawBorder(nullBorder, rightXTmp, topYFinal);
                    else
                        iterator.drawBorder(border2 != null ? border2 : border1, rightXTmp, topYFinal);
                    // When both cells define a border, the first pass drew the upper one. The
                    // lower one is queued only when it is not nil and differs. nullBorder
                    // placeholders keep the queue in step with the x positions.
                    if (!phantom && border2 != null && border1 != null) {
                        if (!border1.isNil() && !border1.equals(border2)) {
                            // the lower cell's top differs, draw it in a second pass
                            rects.add(new LinePiece(rightXTmp, border1));
                            clear = false;
                        } else
                            rects.add(new LinePiece(rightXTmp, nullBorder));
                    } else if (!clear)
                        rects.add(new LinePiece(rightXTmp, nullBorder));
                }
                if (iterator != null)
                    iterator.end();

                // The second pass walks the same line from leftX. Since every point shares one y,
                // only changes of border split it into separate paths.
                if (!clear) {
                    IterateBorder inner = new IterateBorder(output, height);
                    inner.setStart(leftX, topYFinal);
                    for (LinePiece line : rects)
                        inner.drawBorder(line.border, line.pt, topYFinal);
                    inner.end();
                }

                rects.clear();
            }
            rects.clear();

            // all the vertical cell internal borders
            clear = true;
            // Vertical boundaries sit at the left edge of columns 1 onward; column 0's left edge
            // belongs to the outer frame.
            for (int iCol = 1; iCol < table.getNumColumns(); iCol++) {
                IterateBorder iterator = null;
                int leftX = 0;
                int topYFinal = 0;
                for (int iRow = 0; iRow < table.getNumRows(); iRow++) {
                    ElementCell cell;
                    RectangleInt rectCell;

                    row = table.getRow(iRow);
                    // Rows whose leading skipped cells cover this column have no boundary here.
                    if (row.getProps().getCellsBefore() > iCol)
                        continue;

                    int leftXTmp = 0;
                    topY = 0;
                    bottomY = 0;
                    Border border1 = null, border2 = null;
                    boolean phantom = false;

                    // The left border of the cell at this column is preferred.
                    int c2 = row.getColIndex(iCol);
                    if (0 <= c2 && c2 < row.getNumCells()) {
                        rectCell = table.getCellRect(iRow, c2, ElementTable.RECT_AREA.BORDER);
                        leftXTmp = rectCell.x;
                        topY = rectCell.y + row.getMaxTopBorderWidth() / 2;
                        bottomY = rectCell.getBottom() - row.getMaxBottomBorderWidth() / 2;
                        cell = row.getCell(c2);
                        border1 = cell.getProps().getBorder().getLeft();
                        // The cell covering this column starts in an earlier column, so this
                        // boundary lies inside a horizontal span.
                        phantom = row.getTrueCol(c2) != iCol;
                    }

                    // The right border of the previous cell, when this column is not inside a
                    // span.
                    if (!phantom && c2 > 0 && row.getColIndex(iCol - 1) < row.getNumCells()) {
                        cell = row.getCell(c2 - 1);
                        border2 = cell.getProps().getBorder().getRight();
                        if (border1 == null) {
                            rectCell = table.getCellRect(iRow, c2 - 1, ElementTable.RECT_AREA.BORDER);
                            leftXTmp = rectCell.getRight();
                            topY = rectCell.y + row.getMaxTopBorderWidth() / 2;
                            bottomY = rectCell.getBottom() - row.getMaxBottomBorderWidth() / 2;
                        }
                    }

                    if (border2 == null && border1 == null) // cell not in border
                        continue;
                    if ((border2 == null || border2.isNil()) && (border1 == null || border1.isNil()))
                        phantom = true;
                    if (phantom && iterator == null)
                        continue;

                    if (iterator == null) {
                        iterator = new IterateBorder(output, height);
                        leftX = leftXTmp;
                        topYFinal = topY;
                        iterator.setStart(leftXTmp, topY);
                    }

                    // x stays at the first piece's leftX, so the line is vertical; each piece ends
                    // at its row's bottom.
                    if (phantom)
                        iterator.drawBorder(nullBorder, leftX, bottomY);
                    else
                        iterator.drawBorder(border1 != null ? border1 : border2, leftX, bottomY);

                    if (!phantom && border1 != null && border2 != null) {
                        if (!border2.isNil() && !border2.equals(border1)) {
                            // the left cell's right border differs, draw it in a second pass
                            rects.add(new LinePiece(bottomY, border2));
                            clear = false;
                        } else
                            rects.add(new LinePiece(bottomY, nullBorder));
                    } else if (!clear)
                        rects.add(new LinePiece(bottomY, nullBorder));
                }
                if (iterator != null)
                    iterator.end();

                if (!clear) {
                    IterateBorder inner = new IterateBorder(output, height);
                    inner.setStart(leftX, topYFinal);
                    for (LinePiece line : rects)
                        inner.drawBorder(line.border, leftX, line.pt);
                    inner.end();
                }
                rects.clear();
            }
        }

        /**
         * Borders are stroked on their centre line. Insetting by half the width keeps them inside
         * the rectangle: a 20-twip border moves that edge in by 10.
         */
        private void insetRect(final RectangleInt rect, final BorderProperty border) {
            rect.setLeft(rect.x + border.getLeft().getTrueWidth() / 2);
            rect.setTop(rect.y + border.getTop().getTrueWidth() / 2);
            rect.setRight(rect.getRight() - border.getRight().getTrueWidth() / 2);
            rect.setBottom(rect.getBottom() - border.getBottom().getTrueWidth() / 2);
        }
    }

    /**
     * Draw a line segment.
     */
    public static class LineSegment {
        private Border border;

        private PointInt start;

        private PointInt end;

        /**
         * constructor.
         *
         * @param border the border to draw the line with.
         * @param start  the start of the line to draw.
         * @param end    the end of the line to draw.
         */
        public LineSegment(final Border border, final PointInt start, final PointInt end) {
            this.border = border;
            this.start = start;
            this.end = end;
        }

        /**
         * output the line.
         *
         * @param output where the line is drawn.
         * @param height page height in twips, used to flip the y axis.
         */
        public void draw(final OutputBuilder2 output, final int height) {
            // A single piece; a null or nil border draws nothing.
            final IterateBorder iterator = new IterateBorder(output, height);
            iterator.setStart(start.x, start.y);
            iterator.drawBorder(border, end.x, end.y);
            iterator.end();
        }
    }

    /**
     * Draw a cell background.
     */
    public static class CellBackground {
        private ElementTable table;

        private int row;

        private int column;

        /**
         * constructor.
         *
         * @param table  table this is for.
         * @param row    the row number (0 based) of the cell.
         * @param column the column number (0 based) of the cell.
         */
        public CellBackground(final ElementTable table, final int row, final int column) {
            this.table = table;
            this.row = row;
            this.column = column;
        }

        /**
         * output the cell back ground.
         *
         * @param output where the background is drawn.
         * @param height page height in twips, used to flip the y axis.
         */
        public void draw(final OutputBuilder2 output, final int height) {
            final ElementRow eRow = table.getRow(row);
            final ElementCell cell = eRow.getCell(column);
            // The padding area is filled. y is flipped using the bottom edge: bottom 3000 on a
            // 15840-twip page gives y = 642.
            final RectangleInt rectCell = table.getCellRect(row, column, ElementTable.RECT_AREA.PADDING);

            RgbColor bkColorRgb = cell.getProps().getBackground().getAsSolidColor();
            output.setLineWidth(0f);
            output.setFillColor(bkColorRgb.getRed(), bkColorRgb.getGreen(), bkColorRgb.getBlue());
            output.setColor(bkColorRgb.getRed(), bkColorRgb.getGreen(), bkColorRgb.getBlue());

            float x = rectCell.x / 20.0F, y = (height - rectCell.getBottom()) / 20.0F;
            float w = rectCell.width / 20.0F, h = rectCell.height / 20.0F;
            output.clipRect(x, y, w, h);
            output.fillPath();
        }
    } ;

    /**
     * Draw a textbox's background and border.
     */
    public static class TextboxBackAndBorder {
        private ElementTextbox textbox;

        /**
         * constructor.
         *
         * @param textbox the textbox.
         */
        public TextboxBackAndBorder(final ElementTextbox textbox) {
            this.textbox = textbox;
        }

        /**
         * output the background and border.
         *
         * @param output where the textbox is drawn.
         * @param height page height in twips, used to flip the y axis.
         */
        public void draw(final OutputBuilder2 output, final int height) {
            // lastX is the left edge and firstX the right. firstY is the top and lastY the bottom
            // after the y flip, so both sizes passed to clipRect are positive.
            final float lastX = textbox.getXPos() / 20.0F;
            final float firstX = (textbox.getXPos() + textbox.getWidth().getValue()) / 20.0F;
            final float firstY = (height - textbox.getYPos()) / 20.0F;
            final float lastY = (height - (textbox.getYPos() + textbox.getHeight().getValue())) / 20.0F;

            if (!textbox.getBackground().isNull()) {
                ColorProperty bkColorRgb = textbox.getBackground().getColorBackground();
                output.setLineWidth(0f);
                output.setFillColor(bkColorRgb.getRed(), bkColorRgb.getGreen(), bkColorRgb.getBlue());
                output.setColor(bkColorRgb.getRed(), bkColorRgb.getGreen(), bkColorRgb.getBlue());

                output.clipRect(lastX, lastY, firstX - lastX, firstY - lastY);
                output.fillPath();
            }

            if (!textbox.getBorder().isNil()) {
                output.setLineWidth(textbox.getBorder().getTrueWidth() / 20.0F);
                output.setColor(textbox.getBorder().getColor().getRed(), textbox.getBorder().getColor().getGreen(), textbox.getBorder().getColor().getBlue());
                // The border path visits the four corners starting top-left and is closed back to
                // it.
                output.lineTo(lastX, firstY);
                output.moveTo(firstX, firstY);
                output.moveTo(firstX, lastY);
                output.moveTo(lastX, lastY);
                output.closePath();
                output.stroke();
            }
        }
    }

    /**
     * Draws the background and border of a range of paragraphs.
     */
    public static class ParagraphRange {
        private ElementPara para;

        private ElementPara end;

        /**
         * constructor.
         *
         * @param para the first paragraph of the range.
         * @param end  the last paragraph of the range.
         */
        public ParagraphRange(final ElementPara para, final ElementPara end) {
            this.para = para;
            this.end = end;
        }

        /**
         * output the paragraph range background and border.
         *
         * @param output where the range is drawn.
         * @param height page height in twips, used to flip the y axis.
         */
        public void draw(final OutputBuilder2 output, final int height) {
            // A range without a first paragraph draws nothing.
            if (this.para == null)
                return;

            final IterateBorder border;

            RectangleInt startRect = para.getRect();
            RectangleInt endRect = end.getRect();
            // All border settings come from the first paragraph. The background runs from inside
            // its top border to inside the last paragraph's bottom border, widened by the left and
            // right border spaces.
            if (!para.getProps().getBackground().isNull()) {
                //draw background color
                RgbColor bkColorRgb = para.getProps().getBackground().getAsSolidColor();
                float firstY = (height - (startRect.y + para.getProps().getBorder().getTop().getTrueWidth())) / 20.0F;
                float lastY = (height - (endRect.y + endRect.height - para.getProps().getBorder().getBottom().getTrueWidth())) / 20.0F;

                output.setLineWidth(0f);
                output.setFillColor(bkColorRgb.getRed(), bkColorRgb.getGreen(), bkColorRgb.getBlue());
                output.setColor(bkColorRgb.getRed(), bkColorRgb.getGreen(), bkColorRgb.getBlue());
                output.clipRect((startRect.x - para.getProps().getBorder().getLeft().getSpace()) / 20.0F, lastY,
                        (startRect.width + para.getProps().getBorder().getLeft().getSpace()
                        + para.getProps().getBorder().getRight().getSpace()) / 20.0F, firstY - lastY);
                output.fillPath();
            }

            if (para.getProps().getBorder().isNil())
                return;

            border = new IterateBorder(output, height);
            // Left and right, the border lies outside the text by the side's space plus half its
            // width. Top and bottom, it sits half the width inside the edges. For example, left
            // space 80 and width 20 put the left line 90 twips left of the text.
            int lastX = startRect.x - para.getProps().getBorder().getLeft().getSpace() - para.getProps().getBorder().getLeft().getTrueWidth() / 2;
            int firstY = startRect.y + para.getProps().getBorder().getTop().getTrueWidth() / 2;
            int firstX = endRect.x + endRect.width + para.getProps().getBorder().getRight().getSpace() + para.getProps().getBorder().getRight().getTrueWidth() / 2;
            int lastY = endRect.y + endRect.height - para.getProps().getBorder().getBottom().getTrueWidth() / 2;
            border.setStart(lastX, firstY);
            border.drawBorder(para.getProps().getBorder().getTop(), firstX, firstY);
            border.drawBorder(para.getProps().getBorder().getRight(), firstX, lastY);
            border.drawBorder(para.getProps().getBorder().getBottom(), lastX, lastY);
            border.drawBorder(para.getProps().getBorder().getLeft(), lastX, firstY);
            border.end();
        }
    }


    /**
     * stores the buffered version of a line.
     */
    public static class LineBuffer {
        private ArrayList items;

        private ElementSection section;

        private ElementMark mark;

        private RectangleInt rect;

        private ElementPara para;

        private ElementLine line;

        private ElementChar character;

        private boolean firstFlag;

        private boolean secondFlag;

        private boolean thirdFlag;

        private float scale;

        /**
         * constructor. The item list is copied; all values are passed on to
         * {@link OutputBuilder2#writeLine} when the buffer is replayed.
         *
         * @param items      list of items to write.
         * @param section    section element this is for
         * @param mark       the mark this is for
         * @param rectAbs    paragraph bounding area
         * @param para       paragraph this is for
         * @param line       line within paragraph this is for
         * @param character1 character chunk this is for
         * @param fNewRect   first flag
         * @param newLines   second flag
         * @param firstChunk third flag
         * @param scale      scale to apply
         */
        public LineBuffer(final ArrayList items, final ElementSection section, final ElementMark mark, final RectangleInt rectAbs,
                          final ElementPara para, final ElementLine line, final ElementChar character1,
                          final boolean fNewRect, final boolean newLines, final boolean firstChunk, final float scale) {
            // The list is copied, so later changes to the caller's list do not change the replayed
            // line. The elements, rect and the other objects are shared.
            this.items = new ArrayList(items);
            this.section = section;
            this.mark = mark;
            this.rect = rectAbs;
            this.para = para;
            this.line = line;
            this.character = character1;
            this.firstFlag = fNewRect;
            this.secondFlag = newLines;
            this.thirdFlag = firstChunk;
            this.scale = scale;
        }

        /**
         * Ouput the buffer to the OutputBuilder given.
         *
         * @param output where the line is written.
         * @throws IOException
         * @throws OutputLimitationException
         */
        public void replay(final OutputBuilder2 output) throws IOException, OutputLimitationException {
            output.writeLine(items, section, mark, rect, para, line, character, firstFlag, secondFlag, thirdFlag, scale);
        }
    }
}
