package net.evsavo.format;

import java.io.IOException;
import java.util.ArrayList;

import net.evsavo.document.Background;
import net.evsavo.document.Border;
import net.evsavo.document.BorderProperty;
import net.evsavo.document.ColorProperty;
import net.evsavo.document.PointInt;
import net.evsavo.document.RectangleInt;
import net.evsavo.document.RgbColor;
import net.evsavo.document.Theme;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementBlock;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementLine;
import net.evsavo.document.element.ElementLink;
import net.evsavo.document.element.ElementMark;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementPict;
import net.evsavo.document.element.ElementSection;
import net.evsavo.document.element.drawing.ElementShape;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.document.element.word.ElementTextbox;
import net.evsavo.env.Diagnostics;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.xmlreport.EvsavoReports;

/**
 * A drawing operation with its layer and order; sorts by layer, then by order.
 */
public class DrawOrder implements Comparable {
    private int order;
    private int layer;
    private Object target;
    /**
     * The DPI to write images at if they have no specified value; read from the default.image.dpi property.
     */
    private static int defaultDpi;

    static {
        // A missing or empty property keeps 96. Any other value must parse as an int, or the
        // NumberFormatException fails class initialization and DrawOrder cannot be used.
        defaultDpi = 96;
        String dpiProp = EvsavoReports.getProperty("default.image.dpi");
        if (dpiProp != null && dpiProp.length() > 0)
            defaultDpi = Integer.parseInt(dpiProp);
    }

    /**
     * Creates a DrawOrder with the usual defaults for a particular element (layer & order depend on element type
     * & properties).
     *
     * @param el     Element that generated this draw order.
     * @param target Drawing code which corresponds to this order.
     * @param below  True to move the layer back by BACK_OFFSET.
     */
    public DrawOrder(ElementBlock el, Object target, boolean below) {
        this.target = target;
        // order is the element's z-index, or 0 without an element.
        order = el == null ? 0 : el.getZIndex2().getValue();
        if (el != null) {
            if (el.getBehindDoc().getValue())
                layer = BEHIND_DOC_LAYER;
            else if (el.getWrapType().getCode() == 110)
                layer = WRAP_LAYER;
            else
                layer = DEFAULT_LAYER;
        }

        // Target-type checks run after the element checks and override them. If el is null and no
        // type matches, layer stays 0.
        if (target instanceof CellShadingPainter)
            layer = CELL_SHADING_LAYER;
        else if (target instanceof TableBorderPainter)
            layer = TABLE_BORDER_LAYER;
        else if (target instanceof ParaBoxBorderPainter)
            layer = PARA_BOX_LAYER;
        else if (target instanceof ParaTopBorderPainter)
            layer = PARA_TOP_BORDER_LAYER;
        else if (target instanceof TextboxBorderPainter)
            layer = TEXTBOX_BORDER_LAYER;
        else if (target instanceof TextboxBackgroundPainter)
            layer = TEXTBOX_BG_LAYER;
        else if (target instanceof DrawCommand) {
            // A textbox for which getParentOfType(59) finds something gets TEXTBOX_LAYER (25).
            // Every other draw command gets 26.
            if ((el instanceof ElementTextbox) && (el.getParentOfType(59) != null))
                layer = TEXTBOX_LAYER;
            else
                layer = DRAW_COMMAND_LAYER;
        } else if (target instanceof LinePainter)
            layer = LINE_LAYER;

        // This is applied last, so it shifts whatever layer was chosen: 28 becomes 8. Every
        // shifted layer (1 to 11) sorts before every unshifted one (21 to 31).
        if (below)
            layer += BACK_OFFSET;
    }

    /**
     * Handles drawing a border around a section.
     *
     * @param theme        The theme.
     * @param out          The output for the pages.
     * @param pageBottom   The twip value of the bottom of the page.
     * @param sr           The section record which determines border & spacing details.
     */
    public static void paintSectionBorders(Theme theme, PageRenderer out, int pageBottom, ElementSection sr) {
        BorderProperty dd = sr.getBorderProperty();
        Border left = dd.getLeft();
        Border right = dd.getRight();
        Border top = dd.getTop();
        Border bottom = dd.getBottom();
        // Each side is inset from the page edge by its own border's space. A page width of 12240
        // with right space 480 puts the right side at 11760. The four segments end where they
        // began, so finish can close the path when all sides share one style.
        int xUpperLeft = left.getSpace();
        int yUpperLeft = top.getSpace();
        int xUpperRight = sr.getPageWidth().getValue() - right.getSpace();
        int yUpperRight = sr.getPageHeight().getValue() - bottom.getSpace();
        BorderPainter outline = new BorderPainter(theme, out, pageBottom);
        outline.moveTo(xUpperLeft, yUpperLeft);
        outline.drawBorderSegment(top, xUpperRight, yUpperLeft);
        outline.drawBorderSegment(right, xUpperRight, yUpperRight);
        outline.drawBorderSegment(bottom, xUpperLeft, yUpperRight);
        outline.drawBorderSegment(left, xUpperLeft, yUpperLeft);
        outline.finish();
    }

    /**
     * Paints a shape.
     */
    public static class ShapePainter {
        private ElementShape shape;
        private Theme theme;

        public ShapePainter(ElementShape shape, Theme theme) {
            this.shape = shape;
            this.theme = theme;
        }

        public void paint(PageRenderer out, int pageBottom) throws IOException {
            out.writeShape(shape, theme);
        }
    }

    /**
     * Used to help with getting the inner line of a DOUBLE border right.  Drawing cell borders needs to know what
     * coordinate rows & columns the row/col that a cell border was defined at.
     */
    private static class CellBorder extends Border {
        private int topRowIndex;
        private int leftColIndex;

        /**
         * Both indexes start at 0 until set.
         */
        public CellBorder(Border other) {
            super(other);
        }

        public int getTopRowIndex() {
            return topRowIndex;
        }

        public void setTopRowIndex(int val) {
            topRowIndex = val;
        }

        public int getLeftColIndex() {
            return leftColIndex;
        }

        public void setLeftColIndex(int val) {
            leftColIndex = val;
        }

        /**
         * The edge painters force this to 1 and later write the saved value back.
         */
        public void setWidthCode(int val) {
            widthCode = val;
        }
    }

    /**
     * Contains info about a cell needed to draw its border.
     */
    private static class CellBorderInfo {
        ElementCell cell;
        RectangleInt rect;
        CellBorder top;
        CellBorder right;
        CellBorder bottom;
        CellBorder left;

        /**
         * Returns a value indicating whether this cell has any borders to draw at all.
         *
         * @return True if all four borders are none, false if at least one border segment is to be drawn.
         */
        public boolean isEmpty() {
            // All four sides must be set before this is called.
            return top.isNone() && right.isNone() && bottom.isNone() && left.isNone();
        }
    }

    /**
     * Paints the various borders around a table, including any intermediate table cell borders.
     */
    public static class TableBorderPainter {
        private ElementTable table;
        private Theme theme;
        /**
         * These are static and shared by every TableBorderPainter. paint fills them while
         * collecting cells and sets them back to -1 afterwards, and the right and bottom edge
         * painters compare against them. They hold the highest row index and cell index among
         * cells with borders, not grid columns: 3 rows of 4 bordered cells give 2 and 3.
         */
        private static int maxColumnSeen = -1;
        private static int maxRowSeen = -1;

        public TableBorderPainter(Theme theme, ElementTable table) {
            this.theme = theme;
            this.table = table;
        }

        /**
         * This is reached from paintLegacy only after it has checked for at least one row and a
         * cell in every row. The table edge runs from the top of row 0 to the bottom of the last
         * row.
         */
        private static void paintTableOuter(Theme theme, PageRenderer out, int pageBottom, ElementTable table) {
            //Paint table outer border, with insets for center pixel of border
            RectangleInt tableRect = table.getRowRect(0, ElementTable.RECT_AREA.SPACING);
            tableRect.setBottom(table.getRowRect(table.getRowCount() - 1, ElementTable.RECT_AREA.SPACING).getBottom());
            BorderProperty border = table.getProps().getBorders();
            insetByBorders(tableRect, border);
            BorderPainter outline = new BorderPainter(theme, out, pageBottom);
            outline.moveTo(tableRect.x, tableRect.y);
            outline.drawBorderSegment(border.getTop(), tableRect.x + tableRect.width, tableRect.y);
            outline.drawBorderSegment(border.getRight(), tableRect.x + tableRect.width, tableRect.y + tableRect.height);
            outline.drawBorderSegment(border.getBottom(), tableRect.x, tableRect.y + tableRect.height);
            outline.drawBorderSegment(border.getLeft(), tableRect.x, tableRect.y);
            outline.finish();

            //Paint cell outer borders, with insets from the bounding rect, depending on the border width
            for (int r = 0; r < table.getRowCount(); r++) {
                ElementRow row = table.getRow(r);
                // Do not draw the 2nd, 3rd... cell in a merged range.
                for (int c = 0; c < row.getCellCount(); c++) {
                    ElementCell cell = row.getCell(c);
                    // Cells covered by a merge draw nothing. The first cell of a vertical span is
                    // stretched to the bottom of its last row, e.g. rowSpan 3 at row 1 ends at row
                    // 3's bottom.
                    if (cell.hasMergeTarget()) {
                        continue;
                    }
                    RectangleInt rect = table.getCellRect(r, c, ElementTable.RECT_AREA.BORDER);
                    if (cell.isRowSpanStart()) {
                        // Extend the cell to the bottom of the last row it spans.
                        rect.setBottom(table.getRowRect(r + cell.getRowSpan() - 1, ElementTable.RECT_AREA.BORDER).getBottom());
                    }
                    border = cell.getProps().getBorders();
                    insetByBorders(rect, border);
                    outline = new BorderPainter(theme, out, pageBottom);
                    outline.moveTo(rect.x, rect.y);
                    outline.drawBorderSegment(border.getTop(), rect.getRight(), rect.y);
                    outline.drawBorderSegment(border.getRight(), rect.getRight(), rect.getBottom());
                    outline.drawBorderSegment(border.getBottom(), rect.x, rect.getBottom());
                    outline.drawBorderSegment(border.getLeft(), rect.x, rect.y);
                    outline.finish();
                }
            }
        }

        /**
         * Modifies a rectangle's location and size so that it is inset from the edges by half the border widths.
         *
         * @param rect   The rectangle to modify.
         * @param border The border properties containing the widths by which to inset.
         */
        private static void insetByBorders(RectangleInt rect, BorderProperty border) {
            // Strokes are centered on the path, so moving each side in by half its width keeps the
            // whole line inside the rectangle: width 40 moves that side 20 twips. Integer halving
            // drops odd twips, so width 15 moves it 7.
            rect.setLeft(rect.x + border.getLeft().getWidth() / 2);
            rect.setTop(rect.y + border.getTop().getWidth() / 2);
            rect.setRight(rect.getRight() - border.getRight().getWidth() / 2);
            rect.setBottom(rect.getBottom() - border.getBottom().getWidth() / 2);
        }

        private static void paintCornerBorders(Theme theme, PageRenderer out, int pageBottom, RectangleInt innerRect, CellBorder top, CellBorder right, CellBorder bottom, CellBorder left) {
            // Without any double side, the rectangle is one path drawn clockwise from the top-left
            // corner. With a double side, each edge becomes its own path so the edge painters can
            // split it into two thin lines.
            if (!hasDoubleBorder(top, right, left, bottom)) {
                BorderPainter b = new BorderPainter(theme, out, pageBottom);
                b.moveTo(innerRect.x, innerRect.y);
                b.drawBorderSegment(top, innerRect.getRight(), innerRect.y);
                b.drawBorderSegment(right, innerRect.getRight(), innerRect.getBottom());
                b.drawBorderSegment(bottom, innerRect.x, innerRect.getBottom());
                b.drawBorderSegment(left, innerRect.x, innerRect.y);
                b.finish();
            } else {
                // paint each edge separately so double borders can be split into single lines
                int t = top.getStyle();
                int r = right.getStyle();
                int b = bottom.getStyle();
                int l = left.getStyle();
                BorderPainter outline = new BorderPainter(theme, out, pageBottom);
                paintTopEdge(theme, out, top, pageBottom, innerRect.x, innerRect.y, innerRect.getRight(), innerRect.y);
                paintRightEdge(theme, out, right, pageBottom, innerRect.getRight(), innerRect.y, innerRect.getRight(), innerRect.getBottom());
                paintBottomEdge(theme, out, bottom, pageBottom, innerRect.getRight(), innerRect.getBottom(), innerRect.x, innerRect.getBottom());
                paintLeftEdge(theme, out, left, pageBottom, innerRect.x, innerRect.getBottom(), innerRect.x, innerRect.y);
                //draw shadows
                if (t == 8) {
                    outline = new BorderPainter(theme, out, pageBottom);
                    // Style 8 adds a line outside the rectangle, 35 twips out to the sides and 40
                    // above or below. For x from 1000 to 3000, the top one runs from 965 to 3035.
                    outline.moveTo(innerRect.x - 35, innerRect.y - 40);
                    outline.drawBorderSegment(top, innerRect.getRight() + 35, innerRect.y - 40);
                    outline.finish();
                }
                if (r == 8) {
                    outline = new BorderPainter(theme, out, pageBottom);
                    outline.moveTo(innerRect.getRight() + 35, innerRect.y - 40);
                    outline.drawBorderSegment(right, innerRect.getRight() + 35, innerRect.getBottom() + 40);
                    outline.finish();
                }
                if (b == 8) {
                    outline = new BorderPainter(theme, out, pageBottom);
                    outline.moveTo(innerRect.getRight() + 35, innerRect.getBottom() + 40);
                    outline.drawBorderSegment(bottom, innerRect.x - 35, innerRect.getBottom() + 40);
                    outline.finish();
                }
                if (l == 8) {
                    outline = new BorderPainter(theme, out, pageBottom);
                    outline.moveTo(innerRect.x - 35, innerRect.getBottom() + 40);
                    outline.drawBorderSegment(left, innerRect.x - 35, innerRect.y - 40);
                    outline.finish();
                }
                //restore the styles changed by the edge painters
                top.setWidthCode(t);
                right.setWidthCode(r);
                bottom.setWidthCode(b);
                left.setWidthCode(l);
            }
        }

        /**
         * A double edge is split into two lines. On the first row, one line sits 20 twips outside
         * (stretched 20 past each end) and the other on the edge. On inner rows they sit 10 twips
         * either side, e.g. y 990 and 1010 for an edge at 1000. A first-row edge that is not
         * double is still drawn once on the edge.
         */
        private static void paintTopEdge(Theme theme, PageRenderer out, CellBorder border, int pageBottom, int xUpperLeft, int yUpperLeft, int xUpperRight, int yUpperRight) {
            if (border.getTopRowIndex() == 0) { //first row
                if (border.isDouble()) { //draw as single lines
                    border.setWidthCode(1);
                    paintSegment(theme, out, border, pageBottom, xUpperLeft - 20, yUpperLeft - 20, xUpperRight + 20, yUpperRight - 20);
                }
                paintSegment(theme, out, border, pageBottom, xUpperLeft, yUpperLeft, xUpperRight, yUpperRight);
            } else { //not first row
                if (border.isDouble()) { //draw as two single lines
                    border.setWidthCode(1);
                    paintSegment(theme, out, border, pageBottom, xUpperLeft, yUpperLeft - 10, xUpperRight, yUpperRight - 10);
                    paintSegment(theme, out, border, pageBottom, xUpperLeft, yUpperLeft + 10, xUpperRight, yUpperRight + 10);
                } else { //single
                    paintSegment(theme, out, border, pageBottom, xUpperLeft, yUpperLeft, xUpperRight, yUpperRight);
                }
            }
        }

        /**
         * This is the same split for the right side, where "last" means the cell index equals
         * maxColumnSeen. The outer line goes 20 twips right, and the line on the edge stops 10
         * twips short at its lower end.
         */
        private static void paintRightEdge(Theme theme, PageRenderer out, CellBorder border, int pageBottom, int xUpperLeft, int yUpperLeft, int xUpperRight, int yUpperRight) {
            if (border.getLeftColIndex() == maxColumnSeen) { //last col
                if (border.isDouble()) { //draw as single lines
                    border.setWidthCode(1);
                    paintSegment(theme, out, border, pageBottom, xUpperLeft + 20, yUpperLeft - 20, xUpperRight + 20, yUpperRight + 10);
                }
                paintSegment(theme, out, border, pageBottom, xUpperLeft, yUpperLeft, xUpperRight, yUpperRight - 10);
            } else { //not last col
                if (border.isDouble()) { //draw as two single lines
                    border.setWidthCode(1);
                    paintSegment(theme, out, border, pageBottom, xUpperLeft + 10, yUpperLeft, xUpperRight + 10, yUpperRight);
                    paintSegment(theme, out, border, pageBottom, xUpperLeft - 10, yUpperLeft, xUpperRight - 10, yUpperRight);
                } else { //single
                    paintSegment(theme, out, border, pageBottom, xUpperLeft, yUpperLeft, xUpperRight, yUpperRight);
                }
            }
        }

        /**
         * Here "last" means the row index equals maxRowSeen. On the last row the outer line sits
         * 10 twips below and reaches 20 past each end, and the line on the edge is drawn 10 twips
         * higher.
         */
        private static void paintBottomEdge(Theme theme, PageRenderer out, CellBorder border, int pageBottom, int xUpperLeft, int yUpperLeft, int xUpperRight, int yUpperRight) {
            if (border.getTopRowIndex() == maxRowSeen) { //last row
                if (border.isDouble()) { //draw as single lines
                    border.setWidthCode(1);
                    paintSegment(theme, out, border, pageBottom, xUpperLeft + 20, yUpperLeft + 10, xUpperRight - 20, yUpperRight + 10);
                }
                paintSegment(theme, out, border, pageBottom, xUpperLeft, yUpperLeft - 10, xUpperRight, yUpperRight - 10);
            } else { //not last row
                if (border.isDouble()) { //draw as two single lines
                    border.setWidthCode(1);
                    paintSegment(theme, out, border, pageBottom, xUpperLeft, yUpperLeft + 10, xUpperRight, yUpperRight + 10);
                    paintSegment(theme, out, border, pageBottom, xUpperLeft, yUpperLeft - 10, xUpperRight, yUpperRight - 10);
                } else { //single
                    paintSegment(theme, out, border, pageBottom, xUpperLeft, yUpperLeft, xUpperRight, yUpperRight);
                }
            }
        }

        /**
         * The left edge is walked from bottom to top. On the first column the outer line sits 20
         * twips to the left.
         */
        private static void paintLeftEdge(Theme theme, PageRenderer out, CellBorder border, int pageBottom, int xUpperLeft, int yUpperLeft, int xUpperRight, int yUpperRight) {
            if (border.getLeftColIndex() == 0) { //first col
                if (border.isDouble()) { //draw as single lines
                    border.setWidthCode(1);
                    paintSegment(theme, out, border, pageBottom, xUpperLeft - 20, yUpperLeft + 10, xUpperRight - 20, yUpperRight - 20);
                }
                paintSegment(theme, out, border, pageBottom, xUpperLeft, yUpperLeft - 10, xUpperRight, yUpperRight);
            } else { //not first col
                if (border.isDouble()) { //draw as two single lines
                    border.setWidthCode(1);
                    paintSegment(theme, out, border, pageBottom, xUpperLeft - 10, yUpperLeft, xUpperRight - 10, yUpperRight);
                    paintSegment(theme, out, border, pageBottom, xUpperLeft + 10, yUpperLeft, xUpperRight + 10, yUpperRight);
                } else { //single
                    paintSegment(theme, out, border, pageBottom, xUpperLeft, yUpperLeft, xUpperRight, yUpperRight);
                }
            }
        }

        private static void paintSegment(Theme theme, PageRenderer out, Border border, int pageBottom, int x0, int y0, int x1, int y1) {
            BorderPainter painter = new BorderPainter(theme, out, pageBottom);
            painter.moveTo(x0, y0);
            painter.drawBorderSegment(border, x1, y1);
            painter.finish();
        }

        private static boolean hasDoubleBorder(Border top, Border right, Border left, Border bottom) {
            if (!top.isDouble() && !right.isDouble() && !left.isDouble() && !bottom.isDouble())
                return false;
            else
                return true;
        }

        public void paint(PageRenderer out, int pageBottom) {
            if (EvsavoReports.useOldPageObjectBordersWrite()) {
                paintLegacy(out, pageBottom);
            } else {
                // With positive spacing, the table edge is painted as its own rectangle before any
                // cell. These CellBorders keep row and column index 0 while maxRowSeen and
                // maxColumnSeen are still -1. Their top and left therefore take the first-row and
                // first-column branches, and their right and bottom take the inner branches.
                if (table.getProps().getSpacing() > 0) { //draw table border first if usespace is positive
                    BorderProperty tableEdge = table.getProps().getBorders();
                    RectangleInt tableRect = table.getRowRect(0, ElementTable.RECT_AREA.SPACING);
                    tableRect.setBottom(table.getRowRect(table.getRowCount() - 1, ElementTable.RECT_AREA.SPACING).getBottom());
                    paintCornerBorders(theme, out, pageBottom, tableRect, new CellBorder(tableEdge.getTop()), new CellBorder(tableEdge.getRight()), new CellBorder(tableEdge.getBottom()), new CellBorder(tableEdge.getLeft()));
                }
                //loop through all table cells so you can compare past and future adjacent cells' borders
                ArrayList<CellBorderInfo> cornersToPaint = new ArrayList<>();
                int rowCount = table.getRowCount();
                for (int rowIndex = 0; rowIndex < rowCount; rowIndex++) {
                    ElementRow lastRow = (rowIndex == 0) ? null : table.getRow(rowIndex - 1);
                    ElementRow row = table.getRow(rowIndex);
                    ElementRow nextRow = (rowIndex == rowCount - 1) ? null : table.getRow(rowIndex + 1);
                    int cellCount = row.getCellCount();
                    // col is the grid column and advances by the colspan even for skipped cells,
                    // so lookups in the rows above and below stay aligned with this cell's first
                    // grid column. i1 is only the cell index.
                    for (int i1 = 0, col = 0; i1 < cellCount; i1++) {
                        ElementCell cell = row.getCell(i1);
                        BorderProperty cdd = cell.getProps().getBorders(); //cell border dd
                        boolean cellHasBorders = !cdd.isNone();
                        if (!cellHasBorders) {
                            col += cell.getColSpan();
                            continue;
                        }
                        CellBorderInfo cbi = new CellBorderInfo();
                        cbi.cell = cell;
                        cbi.rect = table.getCellRect(rowIndex, i1, ElementTable.RECT_AREA.BORDER);
                        // The top moves down by half the top width. The bottom moves up by half
                        // the bottom width in the last row and down by half elsewhere, reaching
                        // into the line shared with the next row. A width of 20 shifts either way
                        // by 10 twips.
                        cbi.rect.setTop(cbi.rect.y + (cdd.getTop().getWidth() / 2));
                        if (rowIndex == rowCount - 1)
                            cbi.rect.setBottom(cbi.rect.getBottom() - (cdd.getBottom().getWidth() / 2));
                        else
                            cbi.rect.setBottom(cbi.rect.getBottom() + (cdd.getBottom().getWidth() / 2));
                        int tableSpacing = table.getProps().getSpacing();
                        //top
                        boolean drawTop = !(cell.isMerged() && !cell.isRowSpanStart());
                        if (drawTop) {
                            int column = lastRow == null ? -1 : lastRow.getColumnIndex(col);
                            drawTop = !(column != -1 && column != lastRow.getCellCount() &&
                                    lastRow.getCellAtColumn(col).hasWinningBorder("bottom", cell, "top") &&
                                    !cell.hasWinningBorder("top", lastRow.getCellAtColumn(col), "bottom") &&
                                    tableSpacing <= 0);
                        }
                        cbi.top = drawTop ? new CellBorder(cdd.getTop()) : new CellBorder(Border.NONE);
                        // Indexes are the row index and the cell index i1. The edge painters
                        // compare them with 0 and with maxRowSeen and maxColumnSeen.
                        cbi.top.setTopRowIndex(rowIndex);
                        cbi.top.setLeftColIndex(i1);
                        //bottom
                        boolean drawBottom = !(cell.isMerged() && !cell.isMergeLast());
                        if (drawBottom) {
                            int column = nextRow == null ? -1 : nextRow.getColumnIndex(col);
                            drawBottom = !(column != -1 && column < nextRow.getCellCount() &&
                                    nextRow.getCellAtColumn(col).hasWinningBorder("top", cell, "bottom") &&
                                    !cell.hasWinningBorder("bottom", nextRow.getCellAtColumn(col), "top") &&
                                    tableSpacing <= 0);
                        }
                        cbi.bottom = drawBottom ? new CellBorder(cdd.getBottom()) : new CellBorder(Border.NONE);
                        cbi.bottom.setTopRowIndex(rowIndex);
                        cbi.bottom.setLeftColIndex(i1);
                        //left
                        boolean drawLeft = (i1 == 0 || !row.getCell(i1 - 1).hasWinningBorder("right", cell, "left") || tableSpacing > 0);
                        cbi.left = drawLeft ? new CellBorder(cdd.getLeft()) : new CellBorder(Border.NONE);
                        cbi.left.setTopRowIndex(rowIndex);
                        cbi.left.setLeftColIndex(i1);
                        //right
                        boolean drawRight = (i1 == cellCount - 1) || cell.hasWinningBorder("right", row.getCell(i1 + 1), "left") || tableSpacing > 0;
                        cbi.right = drawRight ? new CellBorder(cdd.getRight()) : new CellBorder(Border.NONE);
                        cbi.right.setTopRowIndex(rowIndex);
                        cbi.right.setLeftColIndex(i1);
                        maxRowSeen = Math.max(rowIndex, maxRowSeen);
                        maxColumnSeen = Math.max(i1, maxColumnSeen);
                        // Cells whose four sides all ended up none are dropped, but they still
                        // count toward maxRowSeen and maxColumnSeen above.
                        if (!cbi.isEmpty())
                            cornersToPaint.add(cbi);
                        col += cell.getColSpan();
                    }
                }
                //paint the collected corners
                for (CellBorderInfo cbi : cornersToPaint) {
                    paintCornerBorders(theme, out, pageBottom, cbi.rect, cbi.top, cbi.right, cbi.bottom, cbi.left);
                }
                //clean up
                maxColumnSeen = -1;
                maxRowSeen = -1;
            }
        }

        /**
         * Paints the various borders around a table.
         */
        void paintLegacy(PageRenderer out, int pageBottom) {
            // Nothing is drawn for a table without rows. A single row without cells aborts the
            // whole table with a warning, because the outline indexes the first and last cells of
            // every row.
            int rowCount = table.getRowCount();
            if (rowCount == 0)
                return;
            for (int i = 0; i < rowCount; i++) {
                if (table.getRow(i).getCellCount() == 0) {
                    Diagnostics.warn();
                    return;
                }
            }

            BorderPainter b;
            // With positive spacing, cell and table outlines are drawn separately and none of the
            // joined paths below are used.
            if (table.getProps().getSpacing() > 0) {
                //with cell spacing, draw the table and cell outlines directly
                paintTableOuter(theme, out, pageBottom, table);
                return;
            }

            //paint the outside borders of the table separately from the inside borders
            b = new BorderPainter(theme, out, pageBottom);
            //first handle top of top row
            ElementRow firstRow = table.getRow(0);
            RectangleInt firstColRect = table.getRowRect(0, ElementTable.RECT_AREA.BORDER);
            // xLeft and xRight are the table edges inset by half the table's side border widths
            // and pushed out by the first row's offsets. For example, x 1440 with left width 20
            // and offset 0 gives 1450.
            int xLeft = firstColRect.x + table.getProps().getBorders().getLeft().getWidth() / 2 - firstRow.getProps().getLeftOffset();
            int xRight = firstColRect.getRight() - table.getProps().getBorders().getRight().getWidth() / 2 + firstRow.getProps().getRightOffset();
            int xStart = firstColRect.x;
            int y = firstColRect.y + firstRow.getTopBorderWidth() / 2;
            int yTop = firstColRect.y;
            b.moveTo(xStart, y);
            int x = xStart;
            for (int c = 0; c < firstRow.getCellCount(); c++) {
                ElementCell cell = firstRow.getCell(c);
                // Without a right offset, the last top segment ends exactly at xRight so it meets
                // the right side. Otherwise each cell's top ends at its right edge less half its
                // right border width.
                if ((c == firstRow.getCellCount() - 1) && (firstRow.getProps().getRightOffset() == 0)) {    //last cell and no offset, use calculated right
                    x = xRight;
                } else {
                    x = table.getCellRect(0, c, ElementTable.RECT_AREA.BORDER).getRight() - (cell.getProps().getBorders().getRight().getWidth() / 2);
                }
                b.drawBorderSegment(cell.getProps().getBorders().getTop(), x, y);
            }
            if (firstRow.getProps().getRightOffset() != 0) {
                b.drawBorderSegment(null, x, y);   //add line segment for top of indent
                x = xRight;
                b.moveTo(x, y);   //move for bottom of indent
            }

            //then handle right of rightmost cells
            for (int r = 0; r < table.getRowCount(); r++) {
                ElementRow row = table.getRow(r);
                ElementCell lastCell = row.getCell(row.getCellCount() - 1);
                y = table.getRowRect(r, ElementTable.RECT_AREA.BORDER).getBottom() - (row.getBottomBorderWidth() / 2);
                if (row.getProps().getRightOffset() == 0) { //if no right indent
                    b.drawBorderSegment(lastCell.getProps().getBorders().getRight(), x, y);
                } else {
                    b.drawBorderSegment(null, x, y);    //add line segment for right of indent
                }
            }

            // Right of last cell in last row.
            firstRow = table.getLastRow();
            if (firstRow.getProps().getRightOffset() != 0) {
                x = table.getRowRect(table.getRowCount() - 1, ElementTable.RECT_AREA.BORDER).getRight()
                        - firstRow.getCell(firstRow.getCellCount() - 1).getProps().getBorders().getRight().getWidth() / 2;
                b.moveTo(x, y);
            }

            //then handle bottom of lastRow cells
            for (int c = firstRow.getCellCount() - 1; c >= 0; c--) {
                ElementCell cell = firstRow.getCell(c);
                if ((c == 0) && (firstRow.getProps().getLeftOffset() == 0)) {    //first cell and no offset, use calculated left
                    x = xLeft;
                } else {
                    x = table.getCellRect(table.getRowCount() - 1, c, ElementTable.RECT_AREA.BORDER).x + cell.getProps().getBorders().getLeft().getWidth() / 2;
                }
                b.drawBorderSegment(cell.getProps().getBorders().getBottom(), x, y);
            }
            if (firstRow.getProps().getLeftOffset() != 0) {
                b.drawBorderSegment(null, x, y);   //add line segment for bottom of indent
                x = xLeft;
                b.moveTo(x, y);   //move for top of indent
            }

            //then handle left of leftmost cells
            for (int r = table.getRowCount() - 1; r >= 0; r--) {
                ElementRow row = table.getRow(r);
                ElementCell lastCell = row.getCell(0);
                if (r == 0) {
                    y = yTop;
                } else {
                    y = table.getRowRect(r, ElementTable.RECT_AREA.BORDER).y + row.getTopBorderWidth() / 2;
                }
                if (row.getProps().getLeftOffset() == 0) {    //if no left indent
                    b.drawBorderSegment(lastCell.getProps().getBorders().getLeft(), x, y);
                } else {
                    b.drawBorderSegment(null, x, y);    //add line segment for left of indent
                }
            }
            b.finish();

            //paint internal borders
            int startX = 0;
            int lastY = 0;
            boolean hasDrawn = true;
            Border joinBorder = Border.NONE;
            BorderPainter painter = null;
            int endX = 0;
            ArrayList<PositionedBorder> joinList = new ArrayList<PositionedBorder>();

            //paint internal horizontal borders; lower borders that differ from the upper ones are collected
            //and drawn over the line afterwards
            for (int row = 0; row < table.getRowCount() - 1; row++) {
                ElementRow rowA = table.getRow(row); //upper row
                ElementRow rowB = table.getRow(row + 1); //lower row
                painter = null;
                startX = 0;
                lastY = 0;
                for (int col = 0; col < table.getColumnCount(); col++) {
                    //Phase 1: Collect cell data and determine if we have enough info to draw
                    int leftX = 0;
                    int segmentY = 0;
                    endX = 0;
                    Border upperBorder = null;
                    Border lowerBorder = null;
                    boolean skipSegment = false;
                    int upperCol = rowA.getColumnIndex(col);
                    RectangleInt upperRect = null;
                    // A side takes part only when the grid column is past the row's gridBefore and
                    // maps to an existing cell.
                    if ((rowA.getProps().getGridBefore() <= col) && (upperCol < rowA.getCellCount())) {
                        upperRect = table.getCellRect(row, upperCol, ElementTable.RECT_AREA.BORDER);
                        leftX = (rowA.getProps().getLeftOffset() == 0 && col == 0) ? xLeft : upperRect.x;
                        endX = col == table.getColumnCount() - 1 ? xRight : upperRect.getRight();
                        // segmentY is shifted by half of each row's border width. An upper bottom
                        // width of 20 and a lower top width of 40 give -10 + 20 = +10 twips.
                        segmentY = upperRect.getBottom() - rowA.getBottomBorderWidth() / 2 + rowB.getTopBorderWidth() / 2;
                        ElementCell upperCell = rowA.getCell(upperCol);
                        upperBorder = upperCell.getProps().getBorders().getBottom();
                        skipSegment = upperCell.isMerged() && !upperCell.isMergeLast();
                    }
                    int lowerCol = rowB.getColumnIndex(col);
                    if ((rowB.getProps().getGridBefore() <= col) && (lowerCol < rowB.getCellCount())) {
                        RectangleInt lowerRect = table.getCellRect(row + 1, lowerCol, ElementTable.RECT_AREA.BORDER);
                        // When both sides exist, the narrower cell sets the segment's ends, so the
                        // line breaks at every column boundary either row has. With an upper cell
                        // 2000 wide and a lower one 1000 wide, the segment ends at the lower
                        // cell's right edge.
                        if (upperRect == null || lowerRect.getWidth() < upperRect.getWidth()) {
                            leftX = (rowA.getProps().getLeftOffset() == 0 && col == 0) ? xLeft : lowerRect.x;
                            endX = col == table.getColumnCount() - 1 ? xRight : lowerRect.getRight();
                            segmentY = lowerRect.y - rowA.getBottomBorderWidth() / 2 + rowB.getTopBorderWidth() / 2;
                        }
                        lowerBorder = rowB.getCell(lowerCol).getProps().getBorders().getTop();
                    }

                    if (upperBorder == null && lowerBorder == null)
                        continue; //leave cell blank
                    if ((upperBorder == null || upperBorder.isNone())
                            && (lowerBorder == null || lowerBorder.isNone()))
                        skipSegment = true;
                    // A path never starts with a gap: blank columns before the first border are
                    // passed over.
                    if (skipSegment && painter == null)
                        continue; //nothing started yet, leave cell blank

                    //Phase 2: see what kind of line to draw
                    if (painter == null) {
                        painter = new BorderPainter(theme, out, pageBottom);
                        startX = leftX;
                        y = segmentY;
                        lastY = segmentY;
                        painter.moveTo(leftX, y);
                    }
                    x = endX;
                    if (skipSegment) { //draw default border
                        // joinBorder is always Border.NONE here, so a skipped column breaks the
                        // line and, in the replay, leaves that stretch blank.
                        painter.drawBorderSegment(joinBorder, x, y);
                    } else {
                        Border b1 = upperBorder != null ? upperBorder : lowerBorder;
                        painter.drawBorderSegment(b1, x, y); //write as style first
                    }
                    // The upper style is drawn first. A lower border that differs and is not none
                    // is queued to be drawn over it, and other columns queue a none entry so the
                    // replay keeps its positions.
                    if (!skipSegment && (upperBorder != null && lowerBorder != null)) {
                        //add to join list if different and not supposed to be hidden
                        if (lowerBorder.isNone() || lowerBorder.equals(upperBorder)) {
                            joinList.add(new PositionedBorder(x, joinBorder));
                        } else {
                            joinList.add(new PositionedBorder(x, lowerBorder));
                            hasDrawn = false;
                        }
                    } else if (!hasDrawn) {
                        joinList.add(new PositionedBorder(x, joinBorder));
                    }
                }
                //finish drawing or fill joins
                if (painter != null)
                    painter.finish();
                //fill joins if necessary
                if (!hasDrawn) {
                    // The replay starts at the row's first point, and each entry's position is
                    // where its segment ends.
                    x = startX;
                    y = lastY;
                    painter = new BorderPainter(theme, out, pageBottom);
                    painter.moveTo(x, y);
                    for (PositionedBorder pb : joinList)
                        painter.drawBorderSegment(pb.border, pb.position, y);
                    painter.finish();
                }
                joinList.clear();
            }

            //paint interior vertical borders
            joinList.clear();
            hasDrawn = true;
            // Grid column 0 is the table's left edge, already drawn with the outline, so interior
            // verticals start at column 1.
            for (int col = 1; col < table.getColumnCount(); col++) {
                painter = null;
                startX = 0;
                lastY = 0;
                for (int rowIndex = 0; rowIndex < table.getRowCount(); rowIndex++) {
                    ElementRow row = table.getRow(rowIndex);
                    if (row.getProps().getGridBefore() > col)
                        continue;
                    //Phase 1: Collect cell data and determine if we have enough info to draw
                    int leftX = 0;
                    int topY = 0;
                    int bottomY = 0;
                    Border leftBorder = null;
                    Border rightBorder = null;
                    boolean skipSegment = false;
                    int colIndex = row.getColumnIndex(col);
                    //get border on left side of column
                    if ((0 <= colIndex) && (colIndex < row.getCellCount())) {
                        ElementCell cell = row.getCell(colIndex);
                        RectangleInt rect = table.getCellRect(rowIndex, colIndex, ElementTable.RECT_AREA.BORDER);
                        RectangleInt rowRect = table.getRowRect(rowIndex, ElementTable.RECT_AREA.BORDER);
                        // The rectangle keeps the cell's corner but takes the row's width and
                        // height, so the vertical spans the full row.
                        rect.set(rect.x, rect.y, rowRect.width, rowRect.height);
                        leftX = rect.x;
                        topY = rect.y + row.getTopBorderWidth() / 2;
                        bottomY = rect.getBottom() - row.getBottomBorderWidth() / 2;
                        leftBorder = cell.getProps().getBorders().getLeft();
                        // A grid column that getCellRowIndex does not report as the cell's own is
                        // inside a span and gets no line.
                        skipSegment = (row.getCellRowIndex(colIndex) != col);
                    }
                    //get border on right side of previous column
                    if (!skipSegment && colIndex > 0 && row.getColumnIndex(col - 1) < row.getCellCount()) {
                        rightBorder = row.getCell(colIndex - 1).getProps().getBorders().getRight();
                        if (leftBorder == null) {
                            RectangleInt rect = table.getCellRect(rowIndex, colIndex - 1, ElementTable.RECT_AREA.BORDER);
                            RectangleInt rowRect = table.getRowRect(rowIndex, ElementTable.RECT_AREA.BORDER);
                            rect.set(rect.x, rect.y, rect.width, rowRect.height);
                            leftX = rect.getRight();
                            topY = rect.y + row.getTopBorderWidth() / 2;
                            bottomY = rect.getBottom() - row.getBottomBorderWidth() / 2;
                        }
                    }
                    if ((leftBorder != null) || (rightBorder != null)) {
                        if ((leftBorder == null || leftBorder.isNone())
                                && (rightBorder == null || rightBorder.isNone()))
                            skipSegment = true;
                        if (skipSegment && painter == null)
                            continue; //nothing started yet, leave cell blank

                        //Phase 2: see what kind of line to draw
                        if (painter == null) {
                            painter = new BorderPainter(theme, out, pageBottom);
                            startX = leftX;
                            lastY = topY;
                            painter.moveTo(startX, lastY);
                        }
                        if (skipSegment) { //draw default border
                            // Every vertical segment goes to x = startX, so the column line stays
                            // straight and consecutive rows merge into one run.
                            painter.drawBorderSegment(joinBorder, startX, bottomY);
                        } else {
                            painter.drawBorderSegment(leftBorder != null ? leftBorder : rightBorder, startX, bottomY); //write as style first
                        }
                        if (!skipSegment && (leftBorder != null && rightBorder != null)) {
                            if (rightBorder.isNone() || rightBorder.equals(leftBorder)) {
                                joinList.add(new PositionedBorder(bottomY, joinBorder));
                            } else {
                                //add to join list if different and not supposed to be hidden
                                joinList.add(new PositionedBorder(bottomY, rightBorder));
                                hasDrawn = false;
                            }
                        } else if (!hasDrawn) {
                            joinList.add(new PositionedBorder(bottomY, joinBorder));
                        }
                    }
                }
                //finish drawing or fill joins
                if (painter != null)
                    painter.finish();
                //Replay the joins using a new BorderPainter.
                if (!hasDrawn) {
                    painter = new BorderPainter(theme, out, pageBottom);
                    y = lastY;
                    painter.moveTo(startX, y);
                    for (PositionedBorder pb : joinList)
                        painter.drawBorderSegment(pb.border, startX, pb.position);
                    painter.finish();
                }

                joinList.clear();
            }

        }
    }

    /**
     * Paints a single line using a border's style.
     */
    public static class LinePainter  {
        private Theme theme;
        private Border border;
        private PointInt from;
        private PointInt to;

        public LinePainter(Theme theme, Border border, PointInt from, PointInt to) {
            this.theme = theme;
            this.border = border;
            this.from = from;
            this.to = to;
        }

        public void paint(PageRenderer output, int pageBottom) {
            BorderPainter bp = new BorderPainter(theme, output, pageBottom);
            bp.moveTo(from.getX(), from.getY());
            bp.drawBorderSegment(border, to.getX(), to.getY());
            bp.finish();
        }
    }

    /**
     * Paints the background shading of a table cell.
     */
    public static class CellShadingPainter {
        private Theme theme;
        private ElementTable table;
        private int rowIndex;
        private int cellIndex;

        public CellShadingPainter(Theme theme, ElementTable table, int rowIndex, int cellIndex) {
            this.theme = theme;
            this.table = table;
            this.rowIndex = rowIndex;
            this.cellIndex = cellIndex;
        }

        public void paint(PageRenderer output, int pageBottom) {
            ElementCell cell = table.getRow(rowIndex).getCell(cellIndex);
            // This fills the padding area.
            RectangleInt rect = table.getCellRect(rowIndex, cellIndex, ElementTable.RECT_AREA.PADDING);
            ElementChar first = Element.getFirstChar(cell);
            RgbColor color = cell.getProps().getBackground().getEffectiveRgb(theme, first);
            // Zero line width, with the outline color set equal to the fill.
            output.setLineWidth2(0f);
            output.setFillColor(color.getRed(), color.getGreen(), color.getBlue());
            output.setColor(color.getRed(), color.getGreen(), color.getBlue());
            // y is flipped from twips below the top to points above pageBottom: a bottom of 1440
            // on pageBottom 15840 gives 720 pt.
            output.clipRect(rect.x / 20f, (pageBottom - rect.getBottom()) / 20f, rect.width / 20f, rect.height / 20f);
            output.fillPath();
        }
    }

    /**
     * A border together with the position at which its segment ends.
     */
    private static class PositionedBorder {
        int position;
        Border border;
        private PositionedBorder(int value, Border dd) {
            position = value;
            border = dd;
        }
    }

    /**
     * Small streaming class used to draw borders and to help with problems like trying to keep
     * the lines adjoining when the border style (e.g. the width) changes.
     */
    private static class BorderPainter {
        /**
         * Input is in twips with y growing downward. Output is in points with y measured up from
         * pageBottom, e.g. y 1440 on pageBottom 15840 becomes 720 points. Use is moveTo, then one
         * or more drawBorderSegment calls, then finish.
         */
        private Theme theme;

        private PageRenderer output;
        /**
         * Last line width set, in twips.
         */
        private int lastBorderWidth = -1;
        /**
         * Last dash length set, in twips; 32000 means a solid line.
         */
        private int lastMiterWidth = -1;
        /**
         * Last dash gap set, in twips.
         */
        private int lastSpaceWidth = -1;
        /**
         * Line color.
         */
        private ColorProperty lastColor = null;
        /**
         * True when no path has been started yet.
         */
        private boolean pathOpen;
        /**
         * Current twip location, at the start of the line.
         */
        private int startX = 0;
        /**
         * Current twip location, at the start of the line.
         */
        private int startY = 0;
        private int pendingX = -1;
        private int pendingY = -1;
        /**
         * Current twip location, at the end of the line.
         */
        private int curX = 0;
        /**
         * Current twip location, at the end of the line.
         */
        private int curY = 0;
        /**
         * Direction of the pending segment: 0 none, 1 vertical, 2 horizontal.
         */
        private int pendingState = 0;
        private int pageBottom;

        public BorderPainter(Theme theme, PageRenderer output, int pageBottom) {
            this.theme = theme;
            this.output = output;
            this.pageBottom = pageBottom;
        }

        public void moveTo(int x, int y) {
            curX = x;
            startX = x;
            curY = y;
            startY = y;

            pathOpen = true;
        }

        /**
         * Writes any pending segment and strokes the current path.
         */
        private void flushPath() {
            // This strokes only when a start point has been written. A pending vertex is written
            // first so the last run is not lost. Either way the painter ends with a fresh path and
            // nothing pending.
            if (!pathOpen) {
                if (pendingX != -1) {
                    output.moveTo2((float) pendingX / 20, (pageBottom - (float) pendingY) / 20);
                }
                output.strokePath();
            }
            pathOpen = true;
            pendingX = pendingY = -1;
            pendingState = 0;
        }

        /**
         * Returns the direction of the segment from the current point to the passed point.
         *
         * @return 1 if the x coordinates are equal (vertical), 2 if the y coordinates are equal (horizontal),
         * otherwise 0.
         */
        private int sideOf(float x, float y) {
            if (curX == x)
                return 1;
            else if (curY == y)
                return 2;
            else
                return 0;
        }

        /**
         * Draws a border from the current point to the target point.
         *
         * @param border The Border data.
         * @param x      The x location in twips.
         * @param y      The y location in twips.
         */
        public void drawBorderSegment(Border border, int x, int y) {
            // A null or none border draws nothing. The collected path is stroked and the pen jumps
            // to (x, y), which becomes the new start point, so the outline has a gap here.
            if (border == null || border.isNone()) {
                flushPath();
                curX = x;
                startX = x;
                curY = y;
                startY = y;
                return;
            }

            // 32000 in the dash length marks a solid line. Worked numbers for width 10 twips:
            // style 4 gives dash 10 and gap 10, style 5 gives 40 and 40, and style 20 gives dash
            // 40 and gap 10. Any other style is solid.
            int curMiterWidth = 32000;
            int curSpaceWidth = 0;
            switch (border.getStyle()) {
                case 4:
                    curSpaceWidth = curMiterWidth = border.getWidth();
                    break;
                case 5:
                    curSpaceWidth = curMiterWidth = border.getWidth() * 4;
                    break;
                case 20:
                    curMiterWidth = border.getWidth() * 4;
                    curSpaceWidth = border.getWidth();
                    break;
                default:    //solid line
                    break;
            }

            // Once the start point has been written (pathOpen false), any change of width, dash or
            // color strokes what has been collected and restarts at the current point, so each
            // stroked path carries one style. This must run before the setters below, so the
            // collected segments are stroked with the old settings.
            if (!pathOpen && (border.getWidth() != lastBorderWidth || curSpaceWidth != lastSpaceWidth
                    || curMiterWidth != lastMiterWidth
                    || lastColor == null || !border.getColor().equals(lastColor))) {
                flushPath();
                startX = curX;
                startY = curY;
            }

            if (border.getWidth() != lastBorderWidth) {
                lastBorderWidth = border.getWidth();
                output.setLineWidth2((float) lastBorderWidth / 20);
            }

            if (curSpaceWidth != lastSpaceWidth || curMiterWidth != lastMiterWidth) {
                lastMiterWidth = curMiterWidth;
                lastSpaceWidth = curSpaceWidth;
                if (lastMiterWidth == 32000) { //solid line
                    output.restoreState();
                } else {
                    // Twips become points, floored at 1 point, so a 10-twip dash (0.5 pt) is
                    // written as 1 pt.
                    float w = Math.max(1, (float) lastMiterWidth / 20);
                    float h = Math.max(1, (float) lastSpaceWidth / 20);
                    output.scale(w, h, 0f);
                }
            }

            // lastColor starts null, so the first drawn segment always sets a color. A border
            // without a color is drawn black.
            if (lastColor == null || !lastColor.equals(border.getColor())) {
                lastColor = border.getColor();
                if (lastColor == null) {
                    output.setColor(0, 0, 0);
                } else {
                    RgbColor rgb = lastColor.resolve(theme, null);
                    output.setColor(rgb.getRed(), rgb.getGreen(), rgb.getBlue());
                }
            }

            // The start point is emitted once per path, on the first visible segment after moveTo
            // or a flush. pathOpen true means it is still owed.
            if (pathOpen) {
                output.lineTo2((float) startX / 20, (pageBottom - (float) startY) / 20);
                pathOpen = false;
            }

            // Collinear steps in one direction are merged. From (0,0), segments to (100,0) and
            // then (200,0) leave a single pending vertex at (200,0), so a straight run built from
            // several cell edges is written as one line. Only exact coordinate equality counts as
            // the same direction.
            int newSide = sideOf(x, y);
            // A vertex is written only when the direction changes, a diagonal arrives, or
            // flushPath or finish runs. Until then it waits in pendingX and pendingY, where -1
            // means nothing is pending.
            if (newSide == 0 || pendingX != -1) {
                if (newSide != 0) {
                    if (pendingX == x && pendingState == 1 && newSide == 1) {
                        // Continues the pending vertical segment.
                        pendingX = curX = x;
                        pendingY = curY = y;
                        return;
                    } else if (pendingY == y && pendingState == 2 && newSide == 2) {
                        // Continues the pending horizontal segment.
                        pendingX = curX = x;
                        pendingY = curY = y;
                        return;
                    }
                }

                // Write the pending segment.
                if (pendingX != -1) {
                    output.moveTo2((float) pendingX / 20, (pageBottom - (float) pendingY) / 20);
                }
                // sideOf returns 0 when x and y both change. Such a segment is never merged: it
                // raises a warning, is written at once, and leaves nothing pending.
                if (newSide == 0) {
                    // Diagonal segment: write it directly.
                    Diagnostics.warn();
                    output.moveTo2((float) x / 20, (pageBottom - (float) y) / 20);
                    curX = x;
                    curY = y;
                    pendingState = 0;
                    pendingX = pendingY = -1;
                } else { // Start a new pending segment.
                    curX = pendingX = x;
                    curY = pendingY = y;
                    pendingState = newSide;
                }
            } else { // Start a new pending segment.
                curX = pendingX = x;
                curY = pendingY = y;
                pendingState = newSide;
            }
        }

        /**
         * Finishes the path and flush the remaining content.
         */
        public void finish() {
            // When the last vertex lands on the start point, the path is closed rather than ended.
            // The start point is the one set by moveTo or by the last style break, so this happens
            // only when the outline kept one style since then.
            if (!pathOpen) {
                if (pendingX != -1) {
                    if (pendingX == startX && pendingY == startY) {
                        //Ends at the start point, so close the path
                        output.closePath2();
                    } else {
                        output.moveTo2((float) pendingX / 20, (pageBottom - (float) pendingY) / 20);
                    }
                }

                output.strokePath();
            }
            // finish always restores and re-saves the graphics state, even when nothing was
            // stroked. It does not reset the cached width, dash and color, and every caller here
            // takes a new BorderPainter after finish instead of reusing one.
            output.restoreState();
            output.saveState();
        }
    }

    /**
     * Paints the background shading of a paragraph.
     */
    public static class ParaTopBorderPainter {
        private Theme theme;
        private ElementPara para;
        private ElementPara nextPara;

        public ParaTopBorderPainter(Theme theme, ElementPara para, ElementPara nextPara) {
            this.theme = theme;
            this.para = para;
            this.nextPara = nextPara;
        }

        public void paint(PageRenderer output, int pageBottom) {
            if (para == null)
                return;

            RectangleInt rc = para.getBounds();
            // nextPara is used without a check, so it must be non-null whenever para is. The area
            // reaches from para's top to nextPara's bottom.
            RectangleInt xOrigin = nextPara.getBounds();
            if (!para.getProps().getBackground().isNoFill()) {
                ElementChar first = Element.getFirstChar(para);
                RgbColor color = para.getProps().getBackground().getEffectiveRgb(theme, first);

                // Horizontally it grows by the left and right border spaces. Vertically it runs
                // from para's top plus the top width to nextPara's bottom less the bottom width,
                // and the height is the difference of the two flipped values. With top 1000,
                // bottom 2000, widths 20 and pageBottom 15840, the values are 741 and 693 pt,
                // giving a height of 48.
                output.drawEllipse(
                        (rc.x - para.getProps().getBorders().getLeft().getSpace()) / 20f,
                        (pageBottom - (xOrigin.y + xOrigin.height - para.getProps().getBorders().getBottom().getWidth())) / 20f,
                        (rc.width + para.getProps().getBorders().getLeft().getSpace() + para.getProps().getBorders().getRight().getSpace()) / 20f,
                        (pageBottom - (rc.y + para.getProps().getBorders().getTop().getWidth())) / 20f -
                                (pageBottom - (xOrigin.y + xOrigin.height - para.getProps().getBorders().getBottom().getWidth())) / 20f,
                        color.getRed(), color.getGreen(), color.getBlue());
            }
        }
    }

    /**
     * Paints the rectangle outline for a paragraph.
     *
     */
    public static class ParaBoxBorderPainter {
        private Theme theme;
        private ElementPara para;
        private ElementPara nextPara;

        public ParaBoxBorderPainter(Theme theme, ElementPara para, ElementPara nextPara) {
            this.theme = theme;
            this.para = para;
            this.nextPara = nextPara;
        }

        public void paint(PageRenderer output, int pageBottom) {
            if (para == null)
                return;

            RectangleInt rc = para.getBounds();
            // nextPara must be non-null here too, since its bottom-right corner closes the box.
            RectangleInt xOrigin = nextPara.getBounds();

            BorderPainter outline = new BorderPainter(theme, output, pageBottom);
            int x = rc.x;
            // A side with a border moves out by the border offset plus half its width, so offset
            // 80 and width 20 put the left side 90 twips out. Top and bottom move inward by half
            // their widths.
            if (!para.getProps().getBorders().getLeft().isNone()) {
                x -= para.getProps().getBorders().getLeft().getOffset().intValue() + para.getProps().getBorders().getLeft().getWidth() / 2;
            }
            int y = rc.y;
            if (!para.getProps().getBorders().getTop().isNone()) {
                y += para.getProps().getBorders().getTop().getWidth() / 2;
            }
            int yBottom = (xOrigin.y + xOrigin.height);
            if (!para.getProps().getBorders().getBottom().isNone()) {
                yBottom -= para.getProps().getBorders().getBottom().getWidth() / 2;
            }
            int xRight = (xOrigin.x + xOrigin.width);
            if (!para.getProps().getBorders().getRight().isNone()) {
                xRight += para.getProps().getBorders().getRight().getOffset().intValue() + para.getProps().getBorders().getRight().getWidth() / 2;
            }

            outline.moveTo(x, y);
            outline.drawBorderSegment(para.getProps().getBorders().getTop(), xRight, y);
            outline.drawBorderSegment(para.getProps().getBorders().getRight(), xRight, yBottom);
            outline.drawBorderSegment(para.getProps().getBorders().getBottom(), x, yBottom);
            outline.drawBorderSegment(para.getProps().getBorders().getLeft(), x, y);
            outline.finish();
        }
    }

    /**
     * Paints the border of a textbox.
     *
     */
    public static class TextboxBorderPainter {
        private Theme theme;
        private ElementTextbox textbox;

        public TextboxBorderPainter(Theme theme, ElementTextbox textbox) {
            this.theme = theme;
            this.textbox = textbox;
        }

        public void paint(PageRenderer output, int pageBottom) {
            // Textboxes inside a shape are skipped
            if ((textbox.getParent() instanceof ElementShape))
                return;

            float left = (float) textbox.getX() / 20;
            float right = (float) (textbox.getX() + textbox.getWidth()) / 20;
            float top = (float) (pageBottom - textbox.getY()) / 20;
            float bottom = (float) (pageBottom - (textbox.getY() + textbox.getHeight())) / 20;

            Border border = textbox.getBorder();
            if (border == null || border.isNone())
                return;

            output.setLineWidth2((float) border.getWidth() / 20);
            // A missing or unresolved color falls back to black.
            RgbColor rgb = border.getColor() == null ? null : border.getColor().resolve(theme, null);
            if (rgb == null)
                rgb = RgbColor.BLACK;
            output.setColor(rgb.getRed(), rgb.getGreen(), rgb.getBlue());
            output.lineTo2(left, top);
            output.moveTo2(right, top);
            output.moveTo2(right, bottom);
            output.moveTo2(left, bottom);
            output.closePath2();
            output.strokePath();
        }
    }

    /**
     * Paints the background of a textbox.
     *
     */
    public static class TextboxBackgroundPainter {
        private ElementTextbox textbox;
        private Theme theme;

        public TextboxBackgroundPainter(Theme theme, ElementTextbox textbox) {
            this.theme = theme;
            this.textbox = textbox;
        }

        public void paint(PageRenderer output, int pageBottom) {
            // Textboxes inside a shape are skipped
            if ((textbox.getParent() instanceof ElementShape))
                return;

            float left = (float) textbox.getX() / 20;
            float right = (float) (textbox.getX() + textbox.getWidth()) / 20;
            float top = (float) (pageBottom - textbox.getY()) / 20;
            float bottom = (float) (pageBottom - (textbox.getY() + textbox.getHeight())) / 20;

            Background background = textbox.getBackground();
            // Only a background with a color is painted.
            if (background == null || background.isNoFill() || background.getColorBackground() == null)
                return;

            RgbColor rgb = background.getColorBackgroundRgb(theme);
            output.setLineWidth2(0);
            output.setFillColor(rgb.getRed(), rgb.getGreen(), rgb.getBlue());
            output.setColor(rgb.getRed(), rgb.getGreen(), rgb.getBlue());
            output.clipRect(left, bottom, right - left, top - bottom);
            output.fillPath();
            output.saveState();
        }
    }

    /**
     * Paints a document picture.
     *
     */
    public static class PictPainter {
        private ElementPict pict;
        private ElementLink link;
        private RectangleInt rect;

        public PictPainter(ElementPict pict, ElementLink link, RectangleInt rect) {
            this.pict = pict;
            this.link = link;
            this.rect = rect;
        }

        public void paint(PageRenderer output, int pageBottom) throws IOException {
            // defaultDpi is passed for every picture. The last argument is -1 for pictures behind
            // the document and 0 otherwise.
            output.writePicture(pageBottom, rect, pict, defaultDpi, link, pict.getBehindDoc()
                    .getValue() ? -1 : 0);
        }

        public ElementPict getPict() {
            return pict;
        }
    }

    /**
     * The attributes and draw order for a particular line.  Used by PageRenderer to draw the data as orchestrated
     * during layout.
     */
    public static class DrawCommand {

        public static final int KIND_TEXT = 0;
        public static final int KIND_SECTION = 1;
        public static final int KIND_MARK = 2;
        public static final int KIND_PICTURE = 3;
        public static final int KIND_FIELD = 4;
        public static final int KIND_LINE = 5;
        private ArrayList<Element> elements;
        private ElementSection section;
        private ElementMark mark;
        private RectangleInt rect;
        private ElementPara para;
        private ElementLine line;
        private ElementChar ch;
        private int kind;
        private float scale;

        /**
         * Create drawing command from details of an element aligned on a line.
         *
         * @param elements the list of <code>Element</code>s that constitute this drawing data.
         * @param section  the section that this drawing originates from.
         * @param mark     the mark on the section.
         * @param rect     the RectangleInt in which this drawing will appear.
         * @param para     the paragraph in which this drawing occurs.
         * @param line     the line in which this drawing occurs.
         * @param ch       the character passed on to the output.
         * @param kind     what kind of command this is.  TEXT, SECTION, etc. above.
         * @param scale    the scale factor.
         */
        public DrawCommand(ArrayList<Element> elements, ElementSection section, ElementMark mark,
                           RectangleInt rect, ElementPara para, ElementLine line, ElementChar ch, int kind, float scale) {
            // para and line must be non-null. A text command becomes KIND_FIELD when para and line
            // share a reference id and para keeps together.
            if (para.getReferenceId() == line.getReferenceId() && para.getProps().isKeepTogether() && kind == KIND_TEXT)
                kind = KIND_FIELD;

            // The list is copied, so later changes to the caller's list do not reach this command.
            // The elements themselves are shared.
            this.elements = new ArrayList<>(elements);
            this.section = section;
            this.mark = mark;
            this.rect = rect;
            this.para = para;
            this.line = line;
            this.ch = ch;
            this.kind = kind;
            this.scale = scale;
        }

        public void run(PageRenderer output) throws IOException, OutputLimitationException {
            output.writeElements(elements, section, mark, rect, para, line, ch, kind, scale);
        }
    }

    public int getLayer() {
        return layer;
    }

    public Object getTarget() {
        return target;
    }

    /**
     * The layer for paragraph background shading.
     */
    public static final int PARA_TOP_BORDER_LAYER = 22;

    /**
     * The layer for the background of a textbox.
     */
    public static final int TEXTBOX_BG_LAYER = 23;

    /**
     * The layer for table cell shading.
     */
    public static final int CELL_SHADING_LAYER = 21;

    /**
     * The layer for an element placed behind the document.
     */
    public static final int BEHIND_DOC_LAYER = 24;

    /**
     * The layer for the borders of a table.
     */
    public static final int TABLE_BORDER_LAYER = 28;

    /**
     * The default layer of a drawing command.
     */
    public static final int DEFAULT_LAYER = 25;

    /**
     * The layer for the draw commands of a textbox inside a shape.
     */
    public static final int TEXTBOX_LAYER = 25;

    /**
     * The layer for the border of a textbox.
     */
    public static final int TEXTBOX_BORDER_LAYER = 30;

    /**
     * The layer for the border of a paragraph.
     */
    public static final int PARA_BOX_LAYER = 29;

    /**
     * The layer for draw commands.
     */
    public static final int DRAW_COMMAND_LAYER = 26;

    /**
     * The layer for elements with wrap code 110.
     */
    public static final int WRAP_LAYER = 31;

    /**
     * The layer for a line drawing command.
     */
    public static final int LINE_LAYER = 27;

    /**
     * The offset applied to objects which go behind the document.
     */
    public static final int BACK_OFFSET = -20;

    /**
     * Ascending order puts lower layers first: 21 cell shading, 22 para top, 23 textbox
     * background, 24 behind document, 25 default and textbox, 26 draw command, 27 line, 28 table
     * border, 29 para box, 30 textbox border, 31 wrap. TEXTBOX_LAYER equals DEFAULT_LAYER, so
     * those tie on layer and fall back to order.
     */
    @Override
    public int compareTo(Object o) {
        // An object that is not a DrawOrder compares equal to everything.
        if (!(o instanceof DrawOrder))
            return 0;
        DrawOrder ids = (DrawOrder) o;

        int dif = layer - ids.layer;
        if (dif != 0)
            return dif;

        dif = order - ids.order;
        if (dif != 0)
            return dif;

        return 0;
    }

}
