/*
 * Wraps each piece of page content (pictures, cell backgrounds, table border sets, paragraph
 * background and border ranges, textbox fills and borders, buffered text lines and single line
 * segments) in a RenderItem. Each item carries a kind number, a z-index and a behind-document
 * flag, so a sorted list of items draws in stacking order. The nested static classes each keep
 * what they need and draw themselves onto a PageWriter; the border-drawing ones share
 * IterateBorder. IterateBorder joins consecutive edges of the same width, dash and color into one
 * stroked path and merges collinear pieces into one line. Coordinates arrive in top-down twips and
 * are divided by 20 into points, with y flipped against the page height passed in. IterateBorder
 * needs start before any drawEdge and end afterwards, or the last path is never stroked.
 */
package net.evsavo.format;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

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
import net.evsavo.env.Checks;
import net.evsavo.env.OutputLimitationException;

/**
 * An item to render, sortable so that items are drawn in the proper z-order.
*/
public class RenderItem implements Comparable {
    /** explicit type so no need for sub-classes **/
    private int kind;
    /** rendered content **/
    private Object content;
    /** picture placed behind the document text **/
    private boolean behindDoc;
    /** z-index**/
    private int zIndex;

    /**
     * ctor
     *
     * @param blockSource block the item belongs to, may be null.
     * @param content the rendered object.
     */
    public RenderItem(ElementBlock blockSource, Object content) {
        // The content is kept as given; its runtime class alone decides the kind below, and only
        // pictures can set behindDoc.
        this.content = content;
        this.behindDoc = false;
        // A null block gives z-index 0, so such items sort with blocks that have no z-index
        // raised.
        this.zIndex = (blockSource == null ? 0 : blockSource.getzIndex().getValue());

        // Pictures get kind 5 and line buffers kind 6; compareTo treats these two kinds as one
        // group against all the others.
        if (content instanceof ElementPict) {
            this.behindDoc = ((ElementPict) content).getBehindDoc().getValue();
            this.kind = 5;
        } else if (content instanceof CellBackground) {
            this.kind = 1;
        } else if (content instanceof TableRows) {
            this.kind = 2;
        } else if (content instanceof ParagraphRange) {
            this.kind = 3;
        } else if (content instanceof TextboxBackAndBorder) {
            this.kind = 4;
        } else if (content instanceof LineBuffer) {
            this.kind = 6;
        } else if (content instanceof LineSegment) {
            // Any other class ends in an exception; null content fails every instanceof test, so
            // content.getClass() then raises NullPointerException rather than the
            // IllegalArgumentException.
            this.kind = 7;
        } else
            throw new IllegalArgumentException("unsupported class " + content.getClass().getName());
    }

    /**
     * Returned uncast; kind is private, so callers tell which draw or write method applies only
     * from the class of this object.
     */
    public Object getContent() {
        return content;
    }

    /**
     * Orders by behindDoc first, then by kind when exactly one side is a picture or line buffer,
     * then by z-index, then by kind. For example, a picture (kind 5, z 0) against a cell
     * background (kind 1, z 3) gives 5 - 1 = 4, so the picture sorts after it whatever the
     * z-indexes. A picture (kind 5, z 2) against a line buffer (kind 6, z 1) reaches the z-index
     * step and gives 1, so the picture sorts last.
     */
    public int compareTo(Object o) {
        // Any other object compares as equal instead of throwing a ClassCastException.
        if (!(o instanceof RenderItem))
            return 0;
        RenderItem ri = (RenderItem) o;
        // An item behind the document sorts before every item that is not, so it is drawn first
        // and ends up underneath.
        if (ri.behindDoc != behindDoc) {
            return behindDoc ? -1 : 1;
        }

        // when only one of the two is a line or a picture, order by kind.
        boolean implicit = (kind == 6 || kind == 5);
        boolean oimp = (ri.kind == 6 || ri.kind == 5);
        // Kinds always differ in this branch because one side is 5 or 6 and the other is not, so
        // the kind difference is returned and the z-index is never consulted.
        if (implicit != oimp) {
            int rc = kind - ri.kind;
            if (rc != 0)
                return rc;
        }

        // Both items are in the same group here, so the z-index decides; equal z-indexes fall
        // through to the kind difference, and two items of the same kind and z-index compare as
        // equal.
        int rc = zIndex - ri.zIndex;
        if (rc != 0)
            return rc;

        // same z-index - order by kind.
        return (kind - ri.kind);
    }

    /***
     * Draw the page border of a section.
     *
     * @param writer output sink.
     * @param pageHeight total height of page.
     * @param escp section being rendered.
     */
    public static void drawSectionBorders(PageWriter writer, int pageHeight, ElementSection escp) {
        // The page height is the baseline, so y values measured down from the top are flipped into
        // the writer's bottom-up points.
        IterateBorder ib = new IterateBorder(writer, pageHeight);

        // The left and top spaces are distances from the page edge; the right and bottom positions
        // are paper size minus space. For example, paper width 12240 and right space 480 give x =
        // 11760 twips.
        int lspace = escp.getBorder().getLeft().getSpace();
        int tspace = escp.getBorder().getTop().getSpace();
        int rspace = escp.getPaperWidth().getValue() - escp.getBorder().getRight().getSpace();
        int bspace = escp.getPaperHeight().getValue() - escp.getBorder().getBottom().getSpace();

        // Traces the box clockwise from the top-left corner and returns to it; a nil side breaks
        // the path, so the sides on either side of it are stroked separately.
        ib.start(lspace, tspace);
        ib.drawEdge(escp.getBorder().getTop(), rspace, tspace);
        ib.drawEdge(escp.getBorder().getRight(), rspace, bspace);
        ib.drawEdge(escp.getBorder().getBottom(), lspace, bspace);
        ib.drawEdge(escp.getBorder().getLeft(), lspace, tspace);
        ib.end();
    }

    /**
     * A point and border - for use in deferred writing of the lines between table cells.
     */
    private static class LinePiece {
        /**
         * Holds an x for pieces of a horizontal line between rows or a y for pieces of a vertical
         * line between columns, depending on which pass recorded it.
         */
        int position;
        /**
         * Border to redraw the span ending at this position with; nilBorder marks a span that only
         * advances the pen.
         */
        Border border;

        private LinePiece (int position, Border border) {
            this.position = position;
            this.border = border;
        }
    }

    /** writes a border editing the stroke as we go. Once we encounter a different/
     * incompatible border, we finish drawing & begin again. This allows us to put multiple
     * borders in one path.
     * **/
    private static class IterateBorder {
        /**
         * Page height in twips, subtracted from every y before the divide by 20 to flip it into
         * bottom-up points.
         */
        private int baseline;
        private PageWriter writer;
        /**
         * The last-used stroke settings start at -1 and null so the first visible edge always sets
         * width, dash and color on the writer. They are never reset afterwards, so the writer is
         * only told about changes.
         */
        private int lastWidth = -1;
        private int lastDashLength = -1;
        private int lastGapLength = -1;
        private ColorProperty lastColor = null;
        /**
         * True until moveTo has been issued for the current path. The field defaults to false
         * until start is called, so start must come before the first drawEdge.
         */
        private boolean pathEmpty;
        /** position drawing starts from... used if path empty and we draw to a new pos **/
        private int segmentStartX = 0;
        private int segmentStartY = 0;
        /** position of a line that is not drawn yet (in twips), so that following pieces on the same
         *  side can extend it instead of adding a new line. -1 if none. */
        private int pendingX = -1;
        /**
         * The pending end point is kept out of the path until the direction changes, the style
         * changes or the path ends.
         */
        private int pendingY = -1;
        /** where "pen" is **/
        private int currentX = 0;
        private int currentY = 0;
        /** if all pending line is vertical or horizontal - it "side" of the box **/
        private int pendingSide = 0;

        /**
         * Construction only stores the writer and baseline; start must follow before any edge is
         * drawn.
         */
        public IterateBorder(PageWriter writer, int baseline) {
            this.writer = writer;
            this.baseline = baseline;
        }

        /**
         * Moves the pen and the segment origin without touching the writer. Pending line state is
         * left as it is, so callers only restart after a null or nil edge has already flushed it.
         */
        public void start(int x, int y) {
            currentX = x;
            currentY = y;
            segmentStartX = x;
            segmentStartY = y;
            pathEmpty = true;
            return;
        }

        /**
         * flush all pending items - stroke line and reset queues.
         */
        private void flushStroke() {
            // Writes the pending end point before stroking, because drawEdge has not yet added it
            // to the path. The pending state is cleared even when the path is empty.
            if (!pathEmpty) {
                if (pendingX != -1) {
                    // there is a pending line
                    writer.lineTo(pendingX/20f, (baseline - pendingY)/20f);
                }
                writer.stroke();
            }
            pathEmpty = true;
            pendingY = -1;
            pendingX = -1;
            pendingSide = 0;

        }

        /**
         * 0= neither horiz~vertical, 1= vertical,  2 = horizontal
         * @param x point
         * @param y point
         * @return see descr.
         */
        private int classify(float x, float y) {
            // A point with the same x as the pen counts as vertical; a zero-length move, with both
            // x and y equal, is also reported as vertical.
            if (currentX == x)
                return 1;
            if (currentY == y)
                return  2;
            return 0;
        }

        /**
         * Adds an edge from the pen to (x, y) in the given border style. Null or nil borders leave
         * a gap: they stroke what is pending and jump the pen without drawing.
         */
        public void drawEdge(Border border, int x, int y) {
            // border widths are in twips and "page" coords are in pts.
            // 20 twips to a pt.
            if (border == null || border.isNil()) {
                // begin a new stroke segment.
                flushStroke();
                currentX = x;
                segmentStartX = x;
                currentY = y;
                segmentStartY = y;
                return;
            }

            // 32000 = solid line
            int dashLength = 32000;
            int gapLength = 0;
            switch (border.getType()) {
                case 9:
                    gapLength = dashLength = border.getTrueWidth();
                    break;
                case 10:
                    gapLength = border.getTrueWidth();
                    dashLength = 4 * border.getTrueWidth();
                    break;
                case 11:
                    gapLength = dashLength = border.getTrueWidth() * 4;
                    break;
            }

            // either different stroke or width (so we must draw what we have and then draw again)
            if (!pathEmpty) {
                if (border.getTrueWidth() != lastWidth ||
                        (gapLength != lastGapLength || dashLength != lastDashLength) ||
                        (lastColor == null || !border.getColor().equals(lastColor))) {
                    flushStroke();

                    // "pen" is still at start of segment - continue from there.
                    segmentStartX = currentX;
                    segmentStartY = currentY;
                }
            }

            // set or reset the writer
            if (border.getTrueWidth() != lastWidth) {
                lastWidth = border.getTrueWidth();
                writer.setLineWidth(lastWidth / 20f);
            }
            if (gapLength != lastGapLength || dashLength != lastDashLength) {
                lastDashLength = dashLength;
                lastGapLength = gapLength;

                // Dash and gap lengths below 20 twips are raised to 1 pt. For example, type 9 with
                // width 10 twips would give 0.5 pt and becomes 1 pt.
                if (lastDashLength == 32000) {
                    writer.setLineDashOff();
                } else {
                    writer.setLineDash(Math.max(1, lastDashLength / 20f), Math.max(1, lastGapLength / 20f), 0);
                }
            }
            // A border without a color is stroked in black.
            if (lastColor == null || !lastColor.equals(border.getColor())) {
                lastColor = border.getColor();
                if (lastColor == null)
                    writer.setRGBColorStroke(0, 0, 0);
                else
                    writer.setRGBColorStroke(lastColor.getRed(), lastColor.getGreen(), lastColor.getBlue());
            }

            // moveTo is issued only when a visible edge arrives, so runs of nil edges before any
            // drawing add nothing to the path.
            if (pathEmpty) {
                writer.moveTo(segmentStartX / 20f, (baseline - segmentStartY) / 20f);
                pathEmpty = false;
            }

            // The first axis-aligned piece of a path is held as pending rather than drawn, so that
            // later pieces on the same side can extend it.
            int side = classify(x, y);
            if (side != 0 && pendingX == -1) {
                // first line on this segment.
                currentX = x;
                pendingX = x;
                currentY = y;
                pendingY = y;
                pendingSide = side;
                return;
            }

            // Another piece on the same vertical line only moves the pending end. This lets a
            // table's right side across many rows become one lineTo.
            if (pendingX == x && pendingSide == 1 && side == 1) {
                // next piece of a vertical side - just update pending values and return.
                currentX = x;
                pendingX = x;
                currentY = y;
                pendingY = y;
                return;
            }

            // Likewise a horizontal piece at the same y extends the pending horizontal line.
            if (pendingY == y && pendingSide == 2 && side == 2) {
                // next piece of a horizontal side - just update pending values and return.
                currentX = x;
                pendingX = x;
                currentY = y;
                pendingY = y;
                return;
            }

            // The direction has changed, so the held line is committed before the new piece
            // starts.
            if (pendingX != -1) {
                // there is a pending line
                writer.lineTo(pendingX/20f, (baseline - pendingY)/20f);
            }

            // A diagonal piece is drawn at once and nothing is left pending, so the next piece
            // starts a new pending line.
            if (side == 0) {
                // neither horizontal nor vertical - draw it directly.
                Checks.trap();
                writer.lineTo(x / 20f, (baseline - y) / 20f);
                currentX = x;
                currentY = y;

                pendingY = -1;
                pendingX = -1;
                pendingSide = 0;
            } else {
                // The new axis-aligned piece becomes the pending line, with its side recorded for
                // the extension checks above.
                currentX = x;
                pendingX = x;
                currentY = y;
                pendingY = y;
                pendingSide = side;
            }
        }

        /**
         * Strokes any remaining path. Width and color stay as last set on the writer; only the
         * dash is turned off.
         */
        public void end() {
            if (!pathEmpty) {
                // we have a pending path - end it.
                if (pendingX != -1) {
                    // there is a pending line
                    writer.lineTo(pendingX/20f, (baseline - pendingY)/20f);
                }
                writer.stroke();
            }

            // clear out the dash - in case following is solid.
            writer.setLineDashOff();
        }
    }

    /**
     * Draws the border lines of one table; backgrounds are drawn separately through CellBackground
     * items.
     */
    public static class TableRows {
        private ElementTable table;

        public TableRows(ElementTable table) {
            this.table = table;
        }

        // draws only the borders of the table.
        public void drawTable(PageWriter writer, int pageHeight) {
            // An empty table draws nothing, and a single row with no cells stops the whole table
            // from being drawn.
            if (table.getNumRows() == 0)
                return;

            // insurance - look for the impossible - a zero cell row.
            for (int i = 0; i < table.getNumRows(); i++) {
                if (table.getRow(i).getNumCells() == 0) {
                    Checks.trap();
                    return;
                }
            }

            // With cell spacing, the table gets one outer box spanning the SPACING rectangles of
            // the first and last rows, and each cell gets its own separate box.
            if (table.getProps().getCellSpacing().isSet()) {
                // with cell spacing: a box around the table and a box around each cell.
                RectangleInt ri = table.getRowRect(0, ElementTable.RECT_AREA.SPACING);
                ri.setBottom(table.getRowRect(table.getNumRows()-1, ElementTable.RECT_AREA.SPACING).getBottom());
                BorderProperty bp = table.getProps().getBorder();
                // insetByBorder changes ri in place, moving each side inward by half its border
                // width so a stroke centred on the line stays inside the rectangle.
                insetByBorder(ri, bp);
                IterateBorder ib = new IterateBorder(writer, pageHeight);
                ib.start(ri.x, ri.y);
                ib.drawEdge(bp.getTop(), ri.x + ri.width, ri.y);
                ib.drawEdge(bp.getRight(), ri.x + ri.width, ri.y + ri.height);
                ib.drawEdge(bp.getBottom(), ri.x, ri.y + ri.height);
                ib.drawEdge(bp.getLeft(), ri.x, ri.y);
                ib.end();
                for (int r = 0; r < table.getNumRows(); r++) {
                    ElementRow row = table.getRow(r);
                    for (int c = 0; c < row.getNumCells(); c++) {
                        ElementCell cell = row.getCell(c);
                        // Cells merged into one above them are skipped; the first cell of a merge
                        // is stretched to the bottom of its last merged row. For example, a merge
                        // of 3 starting at row 2 ends at row 4's bottom.
                        if (cell.isChildVertMerged())
                            continue;

                        ri = table.getCellRect(r, c, ElementTable.RECT_AREA.BORDER);
                        if (cell.isFirstVertMerged()) {
                            ri.setBottom(table.getRowRect(r + cell.getNumVertMerged() - 1, ElementTable.RECT_AREA.BORDER).getBottom());
                        }
                        insetByBorder(ri, cell.getProps().getBorder());
                        // A fresh IterateBorder per cell sets width, dash and color anew for each
                        // box.
                        ib = new IterateBorder(writer, pageHeight);
                        ib.start(ri.x, ri.y);
                        ib.drawEdge(cell.getProps().getBorder().getTop(), ri.getRight(), ri.y);
                        ib.drawEdge(cell.getProps().getBorder().getRight(), ri.getRight(), ri.getBottom());
                        ib.drawEdge(cell.getProps().getBorder().getBottom(), ri.x, ri.getBottom());
                        ib.drawEdge(cell.getProps().getBorder().getLeft(), ri.x, ri.y);
                        ib.end();
                    }
                }

                return;
            }

            // the outside edge: go right along the top, down the right, left along the bottom and up the left.
            IterateBorder ib = new IterateBorder(writer, pageHeight);
            ElementRow row = table.getRow(0);
            ElementRow lastRow = table.getLastRow();
            RectangleInt ricell = table.getRowRect(0, ElementTable.RECT_AREA.BORDER);
            // leftOutside is the row's left edge plus half the table's left border width, minus
            // row 0's space before; rightOutside mirrors it. For example, x 1000, left width 40
            // and no space give 1020.
            int leftOutside = ricell.x + table.getProps().getBorder().getLeft().getTrueWidth()/2 -
                    row.getProps().getTwipsBefore();
            int rightOutside = ricell.getRight() - table.getProps().getBorder().getRight().getTrueWidth()/2 +
                    row.getProps().getTwipsAfter();
            int x = ricell.x;
            // The top line is centred in row 0's widest top border. yTop keeps the raw top, where
            // the left side finally closes.
            int y = ricell.y + row.getMaxTopBorderWidth()/2;
            int yTop = ricell.y;
            ib.start(x, y);
            for (int c = 0; c < row.getNumCells(); c++) {
                ElementCell cell = row.getCell(c);
                // Each cell's top border runs to its own right edge minus half its right border,
                // so per-cell styles change along the top. Only a last cell with no space after
                // reaches rightOutside.
                if (c == row.getNumCells() - 1 && row.getProps().getTwipsAfter() == 0) {
                    // last cell in row and no len between cells and boundary, so its the rightOutside.
                    x = rightOutside;
                } else {
                    ricell = table.getCellRect(0, c, ElementTable.RECT_AREA.BORDER);
                    x = ricell.getRight() - cell.getProps().getBorder().getRight().getTrueWidth()/2;
                }
                ib.drawEdge(cell.getProps().getBorder().getTop(), x, y);
            }

            // When row 0 has space after, the null edge strokes and clears what is pending before
            // the pen jumps to rightOutside; start relies on that flush.
            if (row.getProps().getTwipsAfter() != 0) {
                ib.drawEdge(null, x, y);
                x = rightOutside;
                ib.start(x, y);
            }
            // The right side goes down one row at a time to each row's bottom, less half its
            // widest bottom border. Rows with space after leave a gap, and consecutive rows in the
            // same style merge into one line.
            for (int r = 0; r < table.getNumRows(); r++) {
                ElementRow rowt = table.getRow(r);
                ElementCell cell = rowt.getLastCell();
                y = table.getRowRect(r, ElementTable.RECT_AREA.BORDER).getBottom() - rowt.getMaxBottomBorderWidth()/2;
                if (rowt.getProps().getTwipsAfter() == 0) {
                    ib.drawEdge(cell.getProps().getBorder().getRight(), x, y);
                } else {
                    ib.drawEdge(null, x, y);
                }
            }

            // the bottom starts at the right edge of the last row.
            if (lastRow.getProps().getTwipsAfter() != 0) {
                // If the last row has space after, the bottom starts at the last cell's right
                // edge. The null edge for that row in the loop above has already flushed the path.
                ricell = table.getRowRect(table.getNumRows() - 1, ElementTable.RECT_AREA.BORDER);
                x = ricell.getRight() - lastRow.getLastCell().getProps().getBorder().getRight().getTrueWidth()/2;
                ib.start(x, y);
            }

            // The bottom runs right to left; each cell's bottom border ends at its left edge plus
            // half its left border, and a first cell with no space before ends at leftOutside.
            for (int c = lastRow.getNumCells() - 1; c >= 0; c--) {
                ElementCell cell = lastRow.getCell(c);
                if (c == 0 && lastRow.getProps().getTwipsBefore() == 0) {
                    // first cell in row and no len between cells and boundary, so its the leftOutside.
                    x = leftOutside;
                } else {
                    ricell = table.getCellRect(table.getNumRows() - 1, c, ElementTable.RECT_AREA.BORDER);
                    x = ricell.x + cell.getProps().getBorder().getLeft().getTrueWidth()/2;
                }
                ib.drawEdge(cell.getProps().getBorder().getBottom(), x, y);
            }

            // A last row with space before ends the bottom run short, leaves a gap and restarts at
            // leftOutside for the left side.
            if (lastRow.getProps().getTwipsBefore() != 0) {
                ib.drawEdge(null, x, y);
                x = leftOutside;
                ib.start(x, y);
            }

            // The left side climbs row by row to each row's top plus half its widest top border.
            // Row 0 ends at yTop, and rows with space before leave gaps.
            for (int r = table.getNumRows() - 1; r >= 0; r--) {
                ElementRow rowt = table.getRow(r);
                ElementCell cell = rowt.getCell(0);
                if (r == 0) {
                    // first row - end at the top of the table.
                    y = yTop;
                } else {
                    y = table.getRowRect(r, ElementTable.RECT_AREA.BORDER).y + rowt.getMaxTopBorderWidth()/2;
                }
                if (rowt.getProps().getTwipsBefore() == 0) {
                    ib.drawEdge(cell.getProps().getBorder().getLeft(), x, y);
                } else {
                    ib.drawEdge(null, x, y);
                }
            }

            ib.end();

            // A width-0 border passed for spans with no visible border of their own, so the pen
            // still advances along the row or column.
            Border nilBorder = new Border();
            nilBorder.setWidth(0);
            // Collects end positions and borders for a second pass that redraws spans where the
            // neighbouring cell's border differs.
            ArrayList peices = new ArrayList();
            // Set to false once any span needs a differing border. From then on every span records
            // a piece, so the second pass keeps pace with the first. It is reset only after all
            // rows are done, so one row with a difference makes later rows run the second pass
            // too.
            boolean firstRightLeftCross = true;
            // the horizontal lines between rows.
            for (int r = 0; r < table.getNumRows() - 1; r++) {
                ElementRow rowt = table.getRow(r);
                ElementRow rownext = table.getRow(r + 1);
                ib = null;
                int xStart = 0;
                int yStart = 0;
                for (int c = 0; c < table.getNumColumns(); c++) {
                    int ynext = 0;
                    int xnext1 = 0;
                    int xnext2 = 0;
                    Border bTop = null;
                    Border bBot = null;
                    boolean bNulls = false;
                    // getColIndex maps the logical column to the row's cell index. Columns before
                    // the row's cellsBefore or past its last cell give no border from this row.
                    int realTopC = rowt.getColIndex(c);
                    if (rowt.getProps().getCellsBefore() <= c && realTopC < rowt.getNumCells()) {
                        ricell = table.getCellRect(r, realTopC, ElementTable.RECT_AREA.BORDER);
                        if (rowt.getProps().getTwipsBefore() == 0 && c == 0) {
                            xnext1 = leftOutside;
                        } else {
                            xnext1 = ricell.x;
                        }

                        if (c == table.getNumColumns() - 1) {
                            xnext2 = rightOutside;
                        } else {
                            xnext2 = ricell.getRight();
                        }

                        // The line's y lies between the rows: the upper row's bottom, less half
                        // its widest bottom border, plus half the lower row's widest top border.
                        // For example, 5000 - 30/2 + 20/2 = 4995.
                        ynext = ricell.getBottom() - rowt.getMaxBottomBorderWidth()/2 + rownext.getMaxTopBorderWidth()/2;
                        ElementCell cell = rowt.getCell(realTopC);
                        bBot = cell.getProps().getBorder().getBottom();
                        // Inside a vertical merge, apart from its last cell, there is no line, so
                        // the span becomes a gap.
                        bNulls = cell.isVertMerged() && !cell.isLastVertMerged();
                    }

                    realTopC = rownext.getColIndex(c);
                    if (rownext.getProps().getCellsBefore() <= c && realTopC < rownext.getNumCells()) {
                        // The lower row supplies the geometry only when the upper row had no cell
                        // at this column; its top border is always taken.
                        if (bBot == null) {
                            ricell = table.getCellRect(r + 1, realTopC, ElementTable.RECT_AREA.BORDER);
                            if (rowt.getProps().getTwipsBefore() == 0 && c == 0) {
                                xnext1 = leftOutside;
                            } else {
                                xnext1 = ricell.x;
                            }

                            if (c == table.getNumColumns() - 1) {
                                xnext2 = rightOutside;
                            } else {
                                xnext2 = ricell.getRight();
                            }

                            ynext = ricell.y - rowt.getMaxBottomBorderWidth()/2 + rownext.getMaxTopBorderWidth()/2;
                        }
                        bTop = rownext.getCell(realTopC).getProps().getBorder().getTop();
                    }

                    // When both borders are missing or nil, the span counts as a gap.
                    if (bBot != null || bTop != null) {
                        if ((bBot == null || bBot.isNil()) && (bTop == null || bTop.isNil())) {
                            bNulls = true;
                        }

                        // Gaps before the first drawn span are skipped. Once a run has begun, gaps
                        // still pass nilBorder so the pen keeps moving along the line.
                        if (!bNulls || ib != null) {
                            if (ib == null) {
                                // begin a new suite
                                ib = new IterateBorder(writer, pageHeight);
                                // Every span is drawn at yStart, the y where the run began, so the
                                // line stays straight even if later ynext values differ.
                                xStart = xnext1;
                                yStart = ynext;
                                ib.start(xnext1, ynext);
                            }

                            if (bNulls) {
                                ib.drawEdge(nilBorder, xnext2, yStart);
                            } else {
                                // The upper cell's bottom border wins in the first pass; the lower
                                // cell's top is drawn only in the second pass, and only where it
                                // differs.
                                ib.drawEdge(bBot != null ? bBot : bTop, xnext2, yStart);
                            }

                            // An equal or nil lower top records a placeholder; a differing one
                            // records itself and switches on the second pass.
                            if (!bNulls && bBot != null && bTop != null) {
                                if (bTop.isNil() || bTop.equals(bBot)) {
                                    peices.add(new LinePiece(xnext2, nilBorder));
                                } else {
                                    // the top border differs - draw it over in a second pass.
                                    peices.add(new LinePiece(xnext2, bTop));
                                    firstRightLeftCross = false;
                                }
                            } else if (!firstRightLeftCross) {
                                peices.add(new LinePiece(xnext2, nilBorder));
                            }
                        }
                    }
                }

                if (ib != null) {
                    ib.end();
                }

                // Redraws the run from its start, laying each recorded lower-cell top border over
                // its span, with placeholders in between.
                if (!firstRightLeftCross) {
                    x = xStart;
                    ib = new IterateBorder(writer, pageHeight);
                    ib.start(x, yStart);
                    for (Iterator iterator = peices.iterator(); iterator.hasNext();) {
                        LinePiece lp = (LinePiece) iterator.next();
                        ib.drawEdge(lp.border, lp.position, yStart);
                    }
                    ib.end();
                }
                peices.clear();
            }
            // Clears the pieces and the flag so the column pass below starts without leftovers
            // from the row pass.
            peices.clear();
            firstRightLeftCross = true;


            // and now all the vertical lines between columns.
            for (int c = 1; c < table.getNumColumns(); c++) {
                ib = null;
                int xStart = 0;
                int yStart = 0;
                for (int r = 0; r < table.getNumRows(); r++) {
                    ElementRow rowt = table.getRow(r);
                    // Rows whose leading empty cells extend past this column add nothing to the
                    // line.
                    if (rowt.getProps().getCellsBefore() <= c) {
                        int xnext = 0;
                        int ynext1 = 0;
                        int ynext2 = 0;
                        Border bLeft = null;
                        Border bRight = null;
                        boolean bNulls = false;
                        int realTopC = rowt.getColIndex(c);
                        if (0 <= realTopC && realTopC < rowt.getNumCells()) {
                            ricell = table.getCellRect(r, realTopC, ElementTable.RECT_AREA.BORDER);
                            xnext = ricell.x;
                            // The span covers the cell's height, inset by half the row's widest
                            // top and bottom borders.
                            ynext1 = ricell.y + rowt.getMaxTopBorderWidth()/2;
                            ynext2 = ricell.getBottom() - rowt.getMaxBottomBorderWidth()/2;

                            ElementCell cell = rowt.getCell(realTopC);
                            bLeft = cell.getProps().getBorder().getLeft();

                            // When the cell's getTrueCol is not c, the span is a gap and no line
                            // crosses the cell there.
                            bNulls = rowt.getTrueCol(realTopC) != c;
                        }

                        // The previous cell's right border is paired with this cell's left; its
                        // rectangle supplies the geometry only when this row has no cell at c.
                        if (!bNulls && realTopC > 0 && rowt.getColIndex(c - 1) < rowt.getNumCells()) {
                            // the right side of the previous cell
                            ElementCell cellPrev = rowt.getCell(realTopC - 1);
                            bRight = cellPrev.getProps().getBorder().getRight();
                            if (bLeft == null) {
                                ricell = table.getCellRect(r, realTopC - 1, ElementTable.RECT_AREA.BORDER);
                                xnext = ricell.getRight();
                                ynext1 = ricell.y + rowt.getMaxTopBorderWidth()/2;
                                ynext2 = ricell.getBottom() - rowt.getMaxBottomBorderWidth()/2;
                            }
                        }

                        if (bLeft != null || bRight != null) {
                            if ((bLeft == null || bLeft.isNil()) && (bRight == null || bRight.isNil())) {
                                bNulls = true;
                            }

                            if (!bNulls || ib != null) {
                                if (ib == null) {
                                    // begin a new suite
                                    ib = new IterateBorder(writer, pageHeight);
                                    xStart = xnext;
                                    yStart = ynext1;
                                    ib.start(xnext, ynext1);
                                }

                                // draw a line from this cell to the next, even if null
                                if (bNulls) {
                                    // Drawn at xStart so the vertical line stays straight; the
                                    // span ends at this row's ynext2.
                                    ib.drawEdge(nilBorder, xStart, ynext2);
                                } else {
                                    // The left border of the right-hand cell wins in the first
                                    // pass, and a differing right border of the left-hand cell is
                                    // laid over it later.
                                    ib.drawEdge(bLeft != null ? bLeft : bRight, xStart, ynext2);
                                }

                                if (!bNulls && bLeft != null && bRight != null) {
                                    if (bRight.isNil() || bRight.equals(bLeft)) {
                                        peices.add(new LinePiece(ynext2, nilBorder));
                                    } else {
                                        // the right border differs - draw it over in a second pass.
                                        peices.add(new LinePiece(ynext2, bRight));
                                        firstRightLeftCross = false;
                                    }
                                } else if (!firstRightLeftCross)  {
                                    peices.add(new LinePiece(ynext2, nilBorder));
                                }
                            }
                        }
                    }
                }

                if (ib != null) {
                    ib.end();
                }

                if (!firstRightLeftCross) {
                    x = xStart;
                    ib = new IterateBorder(writer, pageHeight);
                    ib.start(x, yStart);
                    for (Iterator iterator = peices.iterator(); iterator.hasNext();) {
                        LinePiece lp = (LinePiece) iterator.next();
                        // Redraws the column line from its start, with recorded right borders over
                        // the spans where they differ.
                        ib.drawEdge(lp.border, x, lp.position);
                    }
                    ib.end();
                }
                peices.clear();
            }
        }

        /**
         * inset a rectangle by one-half the border width on all four sides.
         *
         * @param ri rectangle to inset.
         * @param border border of the rectangle.
         */
        private void insetByBorder(RectangleInt ri, BorderProperty border) {
            // Integer halving rounds down; for example, width 15 moves the side by 7 twips.
            ri.setLeft(ri.x + border.getLeft().getTrueWidth() / 2);
            ri.setTop(ri.y + border.getTop().getTrueWidth() / 2);
            ri.setRight(ri.getRight() - border.getRight().getTrueWidth() / 2);
            ri.setBottom(ri.getBottom() - border.getBottom().getTrueWidth() / 2);
        }
    }

    /** A single bordered line from one point to another. **/
    public static class LineSegment {
        private Border border;
        /**
         * x holds the start point and y the end point, both in twips.
         */
        private PointInt x;
        private PointInt y;

        public LineSegment(Border border, PointInt x, PointInt y) {
            this.border = border;
            this.x = x;
            this.y = y;
        }

        /**
         * One IterateBorder draws the single edge; a null or nil border draws nothing and only
         * turns the dash off.
         */
        public void draw(PageWriter writer, int pageHeight) {
            IterateBorder ib = new IterateBorder(writer, pageHeight);
            ib.start(x.x, x.y);
            ib.drawEdge(this.border, y.x, y.y);
            ib.end();
        }
    }

    public static class CellBackground {
        private ElementTable table;
        private int row;
        private int column;

        public CellBackground(ElementTable table, int row, int column) {
            this.table = table;
            this.row = row;
            this.column = column;
        }

        /** fills the padding area of the cell with its solid background color. */
        public void draw(PageWriter writer, int pageHeight) {
            // Fills the cell's PADDING rectangle; the rectangle's y is its bottom, flipped. For
            // example, page height 15840 with bottom 2000 gives 13840 / 20 = 692 pt.
            ElementCell cell = table.getRow(row).getCell(column);
            RectangleInt cellRect = table.getCellRect(row, column, ElementTable.RECT_AREA.PADDING);

            RgbColor background = cell.getProps().getBackground().getAsSolidColor();
            // Stroking with the fill color at width 0 keeps the rectangle's outline the same color
            // as its fill.
            writer.setLineWidth(0f);
            writer.setRGBColorFill(background.getRed(), background.getGreen(), background.getBlue());
            writer.setRGBColorStroke(background.getRed(), background.getGreen(), background.getBlue());

            writer.rectangle(cellRect.x / 20f, (pageHeight - cellRect.getBottom()) / 20f, cellRect.width / 20f, cellRect.height / 20f);
            writer.fillStroke();
        }
    }


    public static class TextboxBackAndBorder {
        private ElementTextbox textbox;

        public TextboxBackAndBorder(ElementTextbox textbox) {
            this.textbox = textbox;
        }

        /**
         * Top and bottom are flipped into points before drawing, so top is greater than bot and
         * top - bot is the positive height.
         */
        public void draw(PageWriter writer, int pageHeight) {
            float left = textbox.getXPos() / 20f;
            float right = (textbox.getXPos() + textbox.getWidth().getValue()) / 20f;
            float top = (pageHeight - textbox.getYPos()) / 20f;
            float bot = (pageHeight - (textbox.getYPos() + textbox.getHeight().getValue())) / 20f;

            // very simple - if there is background, fill, if border, draw it.
            if (!textbox.getBackground().isNull()) {
                // The background fill is stroked in its own color, as CellBackground does, so no
                // outline of another color shows.
                ColorProperty backColor = textbox.getBackground().getColorBackground();
                writer.setLineWidth(0f);
                writer.setRGBColorFill(backColor.getRed(), backColor.getGreen(), backColor.getBlue());
                writer.setRGBColorStroke(backColor.getRed(), backColor.getGreen(), backColor.getBlue());
                writer.rectangle(left, bot, right-left, top-bot);
                writer.fillStroke();
            }

            // One border style applies to all four sides. closePath joins the last corner back to
            // the start instead of a fourth lineTo.
            if (!textbox.getBorder().isNil()) {
                writer.setLineWidth(textbox.getBorder().getTrueWidth() / 20f);
                writer.setRGBColorStroke(textbox.getBorder().getColor().getRed(),
                        textbox.getBorder().getColor().getGreen(), textbox.getBorder().getColor().getBlue());
                writer.moveTo(left, top);
                writer.lineTo(right, top);
                writer.lineTo(right, bot);
                writer.lineTo(left, bot);
                writer.closePath();
                writer.stroke();
            }
        }
    }

    public static class ParagraphRange {
        private ElementPara para;
        private ElementPara fillBackground;

        public ParagraphRange(ElementPara para, ElementPara fillBackground) {
            this.para = para;
            this.fillBackground = fillBackground;
        }

        /**
         * A null para draws nothing; otherwise fillBackground must be non-null because its
         * rectangle is read. The range runs from this paragraph's top to the bottom of
         * fillBackground.
         */
        public void draw(PageWriter writer, int pageHeight) {
            if (this.para == null)
                return;
            RectangleInt rect = para.getRect();
            RectangleInt fillRect = fillBackground.getRect();

            if (!para.getProps().getBackground().isNull()) {
                RgbColor background = para.getProps().getBackground().getAsSolidColor();
                // The fill runs from just inside the top border of para to just inside the bottom
                // border of fillBackground. It is widened left and right by the border spaces.
                float top = (pageHeight - (rect.y + para.getProps().getBorder().getTop().getTrueWidth())) / 20f;
                float bottom = (pageHeight - (fillRect.y + fillRect.height - para.getProps().getBorder().getBottom().getTrueWidth())) / 20f;
                writer.fillBackground((rect.x - para.getProps().getBorder().getLeft().getSpace()) / 20f, bottom,
                        (rect.width + para.getProps().getBorder().getLeft().getSpace()
                        + para.getProps().getBorder().getRight().getSpace()) / 20f, top - bottom, background.getRed(),
                        background.getGreen(), background.getBlue());
            }
            // Without a border the method ends after the background.
            if (para.getProps().getBorder().isNil())
                return;
            // draws the outside edge from this paragraph to the bottom of the fill paragraph.
            IterateBorder ib = new IterateBorder(writer, pageHeight);

            // The border box sits outside the fill by each side's space plus half its width, so
            // the stroke centre lies beyond the text. The right side uses fillBackground's
            // rectangle, not para's.
            int left = rect.x - para.getProps().getBorder().getLeft().getSpace() - para.getProps().getBorder().getLeft().getTrueWidth()/2;
            int top = rect.y + para.getProps().getBorder().getTop().getTrueWidth()/2;
            int x = fillRect.x + fillRect.width + para.getProps().getBorder().getRight().getSpace() +
                    para.getProps().getBorder().getRight().getTrueWidth()/2;
            int y = fillRect.y + fillRect.height - para.getProps().getBorder().getBottom().getTrueWidth()/2;

            // Traced clockwise from the top-left corner in the same way as the section borders.
            ib.start(left, top);
            ib.drawEdge(para.getProps().getBorder().getTop(), x, top);
            ib.drawEdge(para.getProps().getBorder().getRight(), x, y);
            ib.drawEdge(para.getProps().getBorder().getBottom(), left, y);
            ib.drawEdge(para.getProps().getBorder().getLeft(), left, top);
            ib.end();
        }
    }


    /**
     * Writes a line buffer (writeLineBuffer).
     */
    public static class LineBuffer {
        private ArrayList writeLineBuffer;
        private ElementSection section;
        private ElementMark mark;
        private RectangleInt rect;
        private ElementPara para;
        private ElementLine line;
        private ElementChar elementChar;
        private boolean firstFlag, secondFlag, thirdFlag;
        private float floatValue;

        public LineBuffer(ArrayList writeLineBuffer, ElementSection section, ElementMark mark, RectangleInt rect, ElementPara para, ElementLine line, ElementChar elementChar, boolean firstFlag, boolean secondFlag, boolean thirdFlag, float floatValue) {
            // Copies the list, a shallow ArrayList copy, so later changes to the caller's list do
            // not alter what is written. The other objects are shared.
            this.writeLineBuffer = new ArrayList(writeLineBuffer);
            this.section = section;
            this.mark = mark;
            this.rect = rect;
            this.para = para;
            this.line = line;
            this.elementChar = elementChar;
            this.firstFlag = firstFlag;
            this.secondFlag = secondFlag;
            this.thirdFlag = thirdFlag;
            this.floatValue = floatValue;
        }

        public void write(PageWriter writer) throws IOException, OutputLimitationException {
            // Hands every stored value unchanged to the writer's writeLineBuffer; any IOException
            // or OutputLimitationException passes to the caller.
            writer.writeLineBuffer(writeLineBuffer, section, mark, rect, para, line, elementChar, firstFlag,  secondFlag, thirdFlag, floatValue);
        }

    }
}
