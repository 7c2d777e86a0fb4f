/*
 * Collects everything that has to be painted on a page (text lines, pictures, shapes, paragraph
 * and cell shading, textbox fills and borders, table borders) as DrawItem wrappers. Each wrapper
 * gets a numeric type rank and a z-index, and sorting by those two gives the paint order. Each
 * nested class renders one kind of item through a PageWriter. Coordinates stay in twips until the
 * last step, where they are divided by 20 into points and their y is flipped against the document
 * height. Nearly all border drawing goes through BorderStroker, which merges collinear runs into
 * one path and changes line width, dash and colour only when they differ. TableBorders has two
 * algorithms, chosen by an EvsavoReports flag, and the default one shares the static
 * maxRow/maxColumn fields while it runs.
 */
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
import net.evsavo.env.OutputLimitationException;
import net.evsavo.xmlreport.EvsavoReports;

/**
 * A picture, text area, textbox, or similar that needs to be drawn.
 * The type and charOffset is used for ordering.
 * The object is one of the nested draw classes below.
 */
public class DrawItem implements Comparable {
    // offset applied to the type for header items so all header items sort before the body items.
    public static final int HEADER_OFFSET = -20;

    /**
     * Type ranks decide paint order, because compareTo sorts lower values first. Cell shading (21)
     * is painted under text lines (26), and text lines are painted under table borders (28). Block
     * types 24, 25 and 31 come from the ElementBlock and can be overridden by the object's class.
     */
    public static final int TYPE_CELL_SHADING = 21;
    public static final int TYPE_PARA_SHADING = 22;
    public static final int TYPE_TEXTBOX_BACKGROUND = 23;
    public static final int TYPE_BLOCK_FIRST = 24;
    public static final int TYPE_BLOCK_DEFAULT = 25;
    public static final int TYPE_TEXT_LINE = 26;
    public static final int TYPE_BORDER_LINE = 27;
    public static final int TYPE_TABLE_BORDERS = 28;
    public static final int TYPE_PARA_BORDER = 29;
    public static final int TYPE_TEXTBOX_BORDER = 30;
    public static final int TYPE_BLOCK_VERTICAL = 31;

    /**
     * Highest rank, so items inside the parent looked up as type 59 sort after every other body
     * type listed here. HEADER_OFFSET still lowers it, giving 35 - 20 = 15 for a header.
     */
    public static final int TYPE_IN_TEXTBOX = 35;

    /**
     * Holds the block's z-index rather than a text offset. It breaks ties between items of equal
     * type, and it is 0 when no block was given.
     */
    private long charOffset;
    private int type;
    /**
     * One of the nested draw classes. Callers inspect getType or use instanceof to pick the
     * matching draw method.
     */
    private Object object;
    /**
     * Not final, because the static initializer may replace 96 with the default.image.dpi
     * property. PictureItem passes it to drawImage.
     */
    private static int DEFAULT_DPI = 96;

    static {
        // allow change of the default image DPI.
        String num = EvsavoReports.getProperty("default.image.dpi");
        // An empty or absent property keeps 96. Text that Integer.parseInt cannot read throws
        // NumberFormatException during class initialization, which surfaces as
        // ExceptionInInitializerError.
        if ((num != null) && (num.length() > 0))
            DEFAULT_DPI = Integer.parseInt(num);
    }

    /**
     * Construct an object to be drawn after the group of text is drawn.
     */
    public DrawItem(ElementBlock elemBlock, Object obj, boolean isHeader) {
        // The type is built in three passes, and later passes win. First comes the block's type,
        // then the object's class, then the textbox-parent override, and finally the header
        // offset.
        object = obj;

        // A null block gives z-index 0, so such items tie-break as if at the bottom of the stack.
        charOffset = elemBlock == null ? 0 : elemBlock.getZIndex();

        // With no block and an object that is none of the classes checked below, type stays at the
        // int default 0. Such an item sorts before every body type from 21 up.
        if (elemBlock != null) {
            // Blocks flagged behind the document get the lowest block rank (24) so they are
            // painted before the default (25) and vertical (31) blocks.
            if (elemBlock.getBehindDoc().getValue())
                type = TYPE_BLOCK_FIRST;
            else if (elemBlock.getLayoutProperties().getTextDirection() == 110)
                // vertical text direction
                type = TYPE_BLOCK_VERTICAL;
            else
                type = TYPE_BLOCK_DEFAULT;
        }

        // PictureItem and ShapeItem are absent from this chain, so they keep whatever rank their
        // block gave them.
        if (obj instanceof CellShading)
            type = TYPE_CELL_SHADING;
        else if (obj instanceof TableBorders)
            type = TYPE_TABLE_BORDERS;
        else if (obj instanceof ParaBorder)
            type = TYPE_PARA_BORDER;
        else if (obj instanceof ParaShading)
            type = TYPE_PARA_SHADING;
        else if (obj instanceof TextboxBorder)
            type = TYPE_TEXTBOX_BORDER;
        else if (obj instanceof TextboxBackground)
            type = TYPE_TEXTBOX_BACKGROUND;
        else if (obj instanceof TextLine)
            type = TYPE_TEXT_LINE;
        else if (obj instanceof BorderLine)
            type = TYPE_BORDER_LINE;

        // if inside a textbox, draw after everything else.
        if ((elemBlock == null) || (elemBlock.getParentOfType(59) == null)) ;
        else
            type = TYPE_IN_TEXTBOX;

        // Applied after every other rule, so a header text line becomes 26 - 20 = 6 and a header
        // textbox item becomes 15. Both are still below the lowest body rank from a class or block
        // (21).
        if (isHeader)
            type += HEADER_OFFSET; // force header to ALWAYS be before body.
    }

    /**
     * Draw the borders for a section.
     */
    public static void drawSectionBorders(Theme theme, PageWriter pageWriter, int docHeight, ElementSection sectOn) {
        // The four side offsets are measured inward from the page edges in twips. For example, a
        // 12240-wide page with a right offset of 480 gives x2 = 11760, and the top-left corner is
        // simply (left offset, top offset).
        BorderProperty border = sectOn.getBorderProperty();
        Border left = border.getLeftBorder();
        Border right = border.getRightBorder();
        Border top = border.getTopBorder();
        Border bottom = border.getBottomBorder();
        int x1 = left.getOffset();
        int y1 = top.getOffset();
        int x2 = sectOn.getPageWidth().getValue() - right.getOffset();
        int y2 = sectOn.getPageHeight().getValue() - bottom.getOffset();
        // A single stroker walks top, right, bottom and left back to the starting corner. When all
        // four sides share a style, finish sees the pending point equal to the origin and closes
        // the path, so the corners join.
        BorderStroker stroker = new BorderStroker(theme, pageWriter, docHeight);
        stroker.moveTo(x1, y1);
        stroker.lineTo(top, x2, y1);
        stroker.lineTo(right, x2, y2);
        stroker.lineTo(bottom, x1, y2);
        stroker.lineTo(left, x1, y1);
        // Strokes whatever is still pending and then resets dash and graphics state, so later
        // drawing on the page starts from a solid line.
        stroker.finish();
    }

    /**
     * Type of the object, TYPE_TEXT_LINE, TYPE_TEXTBOX_BORDER, etc.
     */
    public int getType() {
        return type;
    }

    /**
     * The Object being drawn.
     */
    public Object getObject() {
        return object;
    }

    /**
     * Compare this object to the specified object.  The possibility of
     * two objects having the same order are just disregarded here. It is strongly
     * recommended, but <i>not</i> strictly required that <code>(x.compareTo(y)==0) == (x.equals(y))</code>.
     *
     * @param obj the Object to be compared.
     * @return a negative integer, zero, or a positive integer as this object
     *         is less than, equal to, or greater than the specified object.
     */
    public int compareTo(Object obj) {
        // Anything that is not a DrawItem compares as equal, so such objects keep no defined
        // position in a sort.
        if (!(obj instanceof DrawItem))
            return 0;

        // Ordering is by type rank first, then by z-index. For types 22 and 26 the result is -4,
        // so paragraph shading comes first. For equal types with z-indexes 5 and 2 the result is
        // 3, so the z-index-2 item comes first.
        DrawItem po = (DrawItem) obj;

        // order first by type (so text is below table borders)
        int typeDiff = type - po.type;
        if (typeDiff != 0)
            return typeDiff;

        // then by char offset
        int rtn = (int) (charOffset - po.charOffset);
        // Equal type and z-index return 0, so a stable sort keeps the insertion order of such
        // items.
        if (rtn != 0)
            return rtn;

        // else they are the same
        return 0;
    }

    /**
     * Text to be written out.
     */
    public static class TextLine {
        /**
         * Modes are passed straight through to PageWriter.writeTextLine. The only mode this class
         * changes is promoting 0 to MODE_4 in the constructor.
         */
        public static final int MODE_0 = 0;
        public static final int MODE_1 = 1;
        public static final int MODE_2 = 2;
        public static final int MODE_3 = 3;
        public static final int MODE_4 = 4;
        public static final int MODE_5 = 5;

        /**
         * A private copy of the caller's list, so later changes to that list do not change what is
         * written.
         */
        private ArrayList<Element> elements;
        private ElementSection section;    // section
        private ElementMark markOn;
        private RectangleInt crop;
        private ElementPara para;
        private ElementLine line;
        private ElementChar charOn;
        private int mode;
        private float rotation;

        /**
         * Constructor.
         */
        public TextLine(ArrayList<Element> elements, ElementSection sect, ElementMark markOn, RectangleInt crop, ElementPara para, ElementLine line, ElementChar chrOn,
                        int mode, float rotation) {
            // Only mode 0 is promoted to MODE_4, and only when the paragraph and line share a
            // reference id and the paragraph is in line mode. A caller passing any other mode
            // keeps it unchanged.
            if ((para.getReferenceId() == line.getReferenceId()) && (para.getParaProperties().isLineMode()) && (mode == 0))
                mode = MODE_4;

            // new ArrayList copies the list itself, not the elements, so the Element objects are
            // still shared with the caller.
            this.elements = new ArrayList<Element>(elements);
            this.section = sect;
            this.markOn = markOn;
            this.crop = crop;
            this.para = para;
            this.line = line;
            this.charOn = chrOn;
            this.mode = mode;

            // Rotation is passed as given to writeTextLine. No unit conversion happens here.
            this.rotation = rotation;
        }

        /**
         * Write out the text line.
         */
        public void write(PageWriter pageWriter) throws IOException, OutputLimitationException {
            // All stored state goes to the writer in one call. The crop rectangle and mode decide
            // how the writer clips and lays out the line.
            pageWriter.writeTextLine(elements, section, markOn, crop, para, line, charOn, mode, rotation);
        }
    }

    /**
     * Picture to be drawn.
     */
    public static class PictureItem {
        /**
         * The pict supplies both the image and its behind-document flag, so drawPicture needs no
         * block of its own.
         */
        private ElementPict pict;
        private ElementLink link;
        private RectangleInt crop;

        /**
         * Constructor.
         */
        public PictureItem(ElementPict pict, ElementLink link, RectangleInt crop) {
            this.pict = pict;
            this.link = link;
            this.crop = crop;
        }

        /**
         * Draw the picture.
         */
        public void drawPicture(PageWriter pageWriter, int docHeight) throws IOException {
            // Behind-document pictures pass -1 as the last argument and all others pass 0. The
            // configured DEFAULT_DPI is passed for every picture.
            pageWriter.drawImage(docHeight, crop, pict, DEFAULT_DPI, link, pict.getBehindDoc().getValue() ? -1 : 0);
        }

        /**
         * The pict element (image info).
         */
        public ElementPict getPict() {
            return pict;
        }

    }

    /**
     * Draws one rectangle framing a run of paragraphs, from the top of paraStart to the bottom of
     * paraEnd. The border sides, spaces and widths all come from paraStart's properties.
     */
    public static class ParaBorder {
        private ElementPara paraStart;
        private ElementPara paraEnd;
        private Theme theme;

        public ParaBorder(Theme theme, ElementPara paraStart, ElementPara paraEnd) {
            this.theme = theme;
            this.paraStart = paraStart;
            this.paraEnd = paraEnd;
        }

        /**
         * Draw borders around text areaOn, taking into account the margins, etc.
         */
        public void drawBorder(PageWriter pageWriter, int docHeight) {
            // A null start means nothing to frame. When the start is set, paraEnd is dereferenced
            // without a check.
            if (this.paraStart == null)
                return;

            RectangleInt topRect = this.paraStart.getBounds();
            RectangleInt botRect = this.paraEnd.getBounds();

            BorderStroker stroker = new BorderStroker(theme, pageWriter, docHeight);
            // The left edge moves outward by the border space plus half the stroke width, so the
            // stroke's centre sits that far outside the text. With space 80 and width 20 the edge
            // moves from x to x - 90.
            int x1 = topRect.x;
            if (!this.paraStart.getParaProperties().getBorderProperty().getLeftBorder().isNone())
                x1 -= (this.paraStart.getParaProperties().getBorderProperty().getLeftBorder().getSpace() + (this.paraStart.getParaProperties().getBorderProperty().getLeftBorder().getWidth() / 2));
            // The top and bottom edges move inward by only half the width, with no space added, so
            // the horizontal strokes stay inside the paragraph bounds.
            int y1 = topRect.y;
            if (!this.paraStart.getParaProperties().getBorderProperty().getTopBorder().isNone())
                y1 += (this.paraStart.getParaProperties().getBorderProperty().getTopBorder().getWidth() / 2);
            // The right edge comes from the last paragraph's bounds and moves outward by space
            // plus half width, mirroring the left side.
            int x2 = botRect.x + botRect.width;
            if (!this.paraStart.getParaProperties().getBorderProperty().getRightBorder().isNone())
                x2 += (this.paraStart.getParaProperties().getBorderProperty().getRightBorder().getSpace() + (this.paraStart.getParaProperties().getBorderProperty().getRightBorder().getWidth() / 2));
            int y2 = botRect.y + botRect.height;
            if (!this.paraStart.getParaProperties().getBorderProperty().getBottomBorder().isNone())
                y2 -= (this.paraStart.getParaProperties().getBorderProperty().getBottomBorder().getWidth() / 2);

            // Side order matters to BorderStroker. Going round clockwise from the origin lets
            // finish close the path when every side is visible.
            stroker.moveTo(x1, y1);
            stroker.lineTo(this.paraStart.getParaProperties().getBorderProperty().getTopBorder(), x2, y1);
            stroker.lineTo(this.paraStart.getParaProperties().getBorderProperty().getRightBorder(), x2, y2);
            stroker.lineTo(this.paraStart.getParaProperties().getBorderProperty().getBottomBorder(), x1, y2);
            stroker.lineTo(this.paraStart.getParaProperties().getBorderProperty().getLeftBorder(), x1, y1);
            stroker.finish();
        }
    }

    /**
     * Fills one background rectangle behind a run of paragraphs, using paraStart's shading, its
     * border widths and its border offsets.
     */
    public static class ParaShading {
        private ElementPara paraStart;
        private ElementPara paraEnd;
        private Theme theme;

        public ParaShading(Theme theme, ElementPara paraStart, ElementPara paraEnd) {
            this.theme = theme;
            this.paraStart = paraStart;
            this.paraEnd = paraEnd;
        }

        /**
         * Draw background shading around text areaOn, taking into account the margins, etc.
         */
        public void drawShading(PageWriter pageWriter, int docHeight) {
            // A null start paragraph draws nothing, the same as ParaBorder.
            if (this.paraStart == null)
                return;

            RectangleInt topRect = this.paraStart.getBounds();
            RectangleInt botRect = this.paraEnd.getBounds();

            // bgcolor is only written if set
            if (!this.paraStart.getParaProperties().getShading().isEmpty()) {
                // The first character of the paragraph is passed to resolve, so the resolved
                // colour can depend on that character as well as the theme.
                ElementChar firstChar = Element.getFirstChar(this.paraStart);
                RgbColor clr = this.paraStart.getParaProperties().getShading().resolve(theme, firstChar);

                // Both edges flip from top-down twips to bottom-up points. The top moves down by
                // the full top border width, and the bottom moves up by the full bottom border
                // width, so the fill stops inside both horizontal borders.
                float yTop = (float) (docHeight - (topRect.y + this.paraStart.getParaProperties().getBorderProperty().getTopBorder().getWidth())) / 20;
                float yBottom = (float) (docHeight - (botRect.y + botRect.height - this.paraStart.getParaProperties().getBorderProperty().getBottomBorder().getWidth())) / 20;
                // x and width come from the first paragraph only, widened by the left and right
                // border offsets. With topRect x 1440, width 9000 and offsets 100, the fill starts
                // at 1340/20 = 67pt and is 9200/20 = 460pt wide.
                pageWriter.fillRect((float) (topRect.x - this.paraStart.getParaProperties().getBorderProperty().getLeftBorder().getOffset()) / 20, yBottom, (float) (topRect.width + this.paraStart.getParaProperties().getBorderProperty().getLeftBorder().getOffset() + this.paraStart.getParaProperties().getBorderProperty().getRightBorder().getOffset()) / 20, yTop - yBottom, clr.getRed(), clr.getGreen(), clr.getBlue());
            }
        }
    }

    /**
     * Borders for a textbox.
     */
    public static class TextboxBorder {
        /**
         * Only the textbox's single border is used for all four sides. It is drawn with direct
         * PageWriter calls rather than BorderStroker.
         */
        private ElementTextbox textbox;
        private Theme theme;

        public TextboxBorder(Theme theme, ElementTextbox textbox) {
            this.theme = theme;
            this.textbox = textbox;
        }

        /**
         * Draw the borders around the bounds of the textbox.
         */
        public void drawBorder(PageWriter pageWriter, int docHeight) {
            // Textboxes whose parent is an ElementShape are skipped. TextboxBackground does the
            // same.
            if (textbox.getParent() instanceof ElementShape)
                // shapes have their own bg
                return;

            // Twip coordinates become points, and y flips. With y 1440, height 720 and docHeight
            // 15840, the top is 14400/20 = 720pt and the bottom is 13680/20 = 684pt.
            float xLeft = (float) textbox.getX() / 20;
            float xRight = (float) (textbox.getX() + textbox.getWidth()) / 20;
            float yTop = (float) (docHeight - textbox.getY()) / 20;
            float yBottom = (float) (docHeight - (textbox.getY() + textbox.getHeight())) / 20;

            // draw border
            Border border = textbox.getBorder();
            // Width and colour are applied and the border's style is not read, so this rectangle
            // is always drawn solid with whatever dash state the writer already has.
            if ((border != null) && !border.isNone()) {
                pageWriter.setLineWidth(border.getWidth() / 20f);

                // A missing colour, or a colour that resolves to null, falls back to black.
                RgbColor clr = border.getColor() == null ? null : border.getColor().resolve(theme, null);
                if (clr == null)
                    clr = RgbColor.BLACK;
                pageWriter.setStrokeColor(clr.getRed(), clr.getGreen(), clr.getBlue());

                // Four corners and closePath give a closed rectangle, so the stroke joins at the
                // starting corner.
                pageWriter.moveTo(xLeft, yTop);
                pageWriter.lineTo(xRight, yTop);
                pageWriter.lineTo(xRight, yBottom);
                pageWriter.lineTo(xLeft, yBottom);
                pageWriter.closePath();
                pageWriter.stroke();
            }
        }
    }

    /**
     * an element text box to write out the background.
     */
    public static class TextboxBackground {
        /**
         * Paints the solid fill behind a textbox. The rectangle and the parent-shape skip are the
         * same as in TextboxBorder.
         */
        private ElementTextbox textbox;
        private Theme theme;

        public TextboxBackground(Theme theme, ElementTextbox textbox) {
            this.theme = theme;
            this.textbox = textbox;
        }

        /**
         * Draw the background fill for the textbox.
         */
        public void drawBackground(PageWriter pageWriter, int docHeight) {
            if (textbox.getParent() instanceof ElementShape)
                // shapes have their own bg
                return;

            float xLeft = (float) textbox.getX() / 20;
            float xRight = (float) (textbox.getX() + textbox.getWidth()) / 20;
            float yTop = (float) (docHeight - textbox.getY()) / 20;
            float yBottom = (float) (docHeight - (textbox.getY() + textbox.getHeight())) / 20;

            // draw background
            Background background = textbox.getBackground();
            // All three checks must pass. A background with no colour set draws nothing, even if
            // it is not empty.
            if ((background != null) && !background.isEmpty() && (background.getColor() != null)) {
                // it's filled - draw a background area
                RgbColor clr = background.resolve(theme);
                // Zero line width and a matching stroke colour keep the rectangle edge from
                // showing a different colour around the fill.
                pageWriter.setLineWidth(0.0F);
                pageWriter.setFillColor(clr.getRed(), clr.getGreen(), clr.getBlue());
                pageWriter.setStrokeColor(clr.getRed(), clr.getGreen(), clr.getBlue());
                pageWriter.rectangle(xLeft, yBottom, xRight - xLeft, yTop - yBottom);
                pageWriter.fill();
                // Resets the writer so the fill and stroke colours set here do not carry into the
                // next item.
                pageWriter.resetGraphics();
            }
        }
    }

    /**
     * Shades one cell. It holds row and cell indexes rather than the cell, and looks both the cell
     * and its rectangle up in the table each time it draws.
     */
    public static class CellShading {
        private Theme theme;
        private ElementTable table;
        private int rowIndex;
        private int cellIndex;

        public CellShading(Theme theme, ElementTable table, int rowIndex, int cellIndex) {
            this.theme = theme;
            this.table = table;
            this.rowIndex = rowIndex;
            this.cellIndex = cellIndex;
        }

        /**
         * Draw the cell shading (bg color) for the padding area of the cell.
         */
        public void drawCellShading(PageWriter pageWriter, int docHeight) {
            // The indexes are positions in the row's cell list, not grid columns. The same pair
            // goes to getCellRect below, so the two lookups refer to the same cell.
            ElementCell cell = this.table.getRow(rowIndex).getCell(cellIndex);
            // The PADDING area is used, so the fill covers the cell's padding box rather than its
            // border box.
            RectangleInt rect = this.table.getCellRect(rowIndex, cellIndex, ElementTable.RECT_AREA.PADDING);

            ElementChar firstChar = Element.getFirstChar(cell);
            // The shading is resolved without checking whether it is set, and the colour can
            // depend on the cell's first character.
            RgbColor clr = cell.getCellProperties().getShading().resolve(this.theme, firstChar);

            pageWriter.setLineWidth(0.0F); // no border
            pageWriter.setFillColor(clr.getRed(), clr.getGreen(), clr.getBlue());         // fill color
            pageWriter.setStrokeColor(clr.getRed(), clr.getGreen(), clr.getBlue());                  // stroke color
            // The y passed is the flipped bottom edge (docHeight - bottom), because the writer's
            // rectangle starts from its lower-left corner.
            pageWriter.rectangle((float) rect.x / 20, (float) (docHeight - rect.getBottom()) / 20, (float) rect.width / 20, (float) rect.height / 20);
            pageWriter.fill();
        }
    }

    /**
     * A simple straight border area to be drawn.
     */
    public static class BorderLine {
        /**
         * A single straight edge with one border style, drawn by its own stroker.
         */
        private Theme theme;
        private Border border;
        private PointInt start;
        private PointInt end;

        public BorderLine(Theme theme, Border line, PointInt start, PointInt end) {
            this.theme = theme;
            this.border = line;
            this.start = start;
            this.end = end;
        }

        /**
         * Draw the line (area).
         */
        public void drawLine(PageWriter pageWriter, int docHeight) {
            // A border that is null or none makes lineTo end the segment without stroking, since
            // nothing was emitted. finish then strokes nothing but still resets the dash and
            // graphics state.
            BorderStroker stroker = new BorderStroker(theme, pageWriter, docHeight);
            stroker.moveTo(start.getX(), start.getY());
            stroker.lineTo(border, end.getX(), end.getY());
            stroker.finish();
        }
    }

    /**
     * The table borders, drawn after the text (they sort after it) and as a unit so the ends can be merged nicely.
     */
    public static class TableBorders {
        /**
         * Draws all borders of one table as a unit after the cell contents. drawTable chooses
         * between the legacy centreline walk and per-cell rectangles with precedence rules.
         */
        private Theme theme;
        private ElementTable table;

        public TableBorders(Theme theme, ElementTable table) {
            this.theme = theme;
            this.table = table;
        }

        /**
         * The frame for tables with cell spacing, used by the legacy path. The table outline runs
         * from the top of row 0's spacing rectangle to the bottom of the last row's, and then each
         * visible cell gets its own inset rectangle.
         */
        private static void drawTableFrame(Theme theme, PageWriter pageWriter, int docHeight, ElementTable table) {
            RectangleInt rect = table.getRowRect(0, ElementTable.RECT_AREA.SPACING);
            RectangleInt endRect = table.getRowRect(table.getNumRows() - 1, ElementTable.RECT_AREA.SPACING);
            // Stretches the first row's rectangle down to the last row, so one rectangle covers
            // the whole table.
            rect.setBottom(endRect.getBottom());

            BorderProperty brdr = table.getTableProperties().getBorderProperty();
            // The rectangle is shrunk by half of each table border width before stroking, so each
            // outer stroke lies fully inside the spacing area.
            insetForBorders(rect, brdr);

            BorderStroker stroker = new BorderStroker(theme, pageWriter, docHeight);
            stroker.moveTo(rect.x, rect.y);
            stroker.lineTo(brdr.getTopBorder(), rect.x + rect.width, rect.y);
            stroker.lineTo(brdr.getRightBorder(), rect.x + rect.width, rect.y + rect.height);
            stroker.lineTo(brdr.getBottomBorder(), rect.x, rect.y + rect.height);
            stroker.lineTo(brdr.getLeftBorder(), rect.x, rect.y);
            stroker.finish();

            for (int rowIndex = 0; rowIndex < table.getNumRows(); rowIndex++) {
                ElementRow row = table.getRow(rowIndex);
                for (int cellIndex = 0; cellIndex < row.getNumCells(); cellIndex++) {
                    ElementCell cell = row.getCell(cellIndex);
                    // Cells merged into another cell are skipped, so only the cell that owns the
                    // merged area gets a border.
                    if (cell.isMergedAway())
                        // merged
                        continue;
                    rect = table.getCellRect(rowIndex, cellIndex, ElementTable.RECT_AREA.BORDER);
                    // The start of a vertical merge extends its rectangle to the bottom of the
                    // last row it spans. For rowSpan 3 starting at row 2, that is the bottom of
                    // row 4.
                    if (cell.isVertMergeStart()) {
                        RectangleInt rectEnd = table.getRowRect(rowIndex + cell.getRowSpan() - 1, ElementTable.RECT_AREA.BORDER);
                        rect.setBottom(rectEnd.getBottom());
                    }

                    brdr = cell.getCellProperties().getBorderProperty();
                    insetForBorders(rect, brdr);
                    stroker = new BorderStroker(theme, pageWriter, docHeight);
                    stroker.moveTo(rect.x, rect.y);
                    stroker.lineTo(brdr.getTopBorder(), rect.getRight(), rect.y);
                    stroker.lineTo(brdr.getRightBorder(), rect.getRight(), rect.getBottom());
                    stroker.lineTo(brdr.getBottomBorder(), rect.x, rect.getBottom());
                    stroker.lineTo(brdr.getLeftBorder(), rect.x, rect.y);
                    stroker.finish();
                }
            }
        }

        // shrink the border rectangle so they don't overwrite each other
        private static void insetForBorders(RectangleInt rect, BorderProperty brdr) {
            // Each side moves inward by half its own border width, so a stroke centred on the edge
            // stays inside the rectangle. For example, a 20-twip left border moves the left edge
            // from 1000 to 1010.
            rect.setLeft(rect.x + (brdr.getLeftBorder().getWidth() / 2));
            rect.setTop(rect.y + (brdr.getTopBorder().getWidth() / 2));
            rect.setRight(rect.getRight() - (brdr.getRightBorder().getWidth() / 2));
            rect.setBottom(rect.getBottom() - (brdr.getBottomBorder().getWidth() / 2));
        }

        /**
         * When no side is 3D, the four sides are drawn as one closed path. Otherwise each side is
         * drawn separately so it can have extra offset lines, and sides with an original style of
         * 8 get one more line outside the cell.
         */
        private static void drawCellBorders(Theme theme, PageWriter pageWriter, int docHeight, RectangleInt rect, BorderCopy top, BorderCopy right, BorderCopy bottom, BorderCopy left) {
            if (!hasAnyBorderStyle(top, right, left, bottom)) {
                BorderStroker stroker = new BorderStroker(theme, pageWriter, docHeight);
                stroker.moveTo(rect.x, rect.y);
                stroker.lineTo(top, rect.getRight(), rect.y);
                stroker.lineTo(right, rect.getRight(), rect.getBottom());
                stroker.lineTo(bottom, rect.x, rect.getBottom());
                stroker.lineTo(left, rect.x, rect.y);
                stroker.finish();
                return;
            }

            // The styles are saved first because the side helpers overwrite the style of a 3D copy
            // with 1 before drawing.
            int prevTop = top.getStyle();
            int prevRight = right.getStyle();
            int prevBottom = bottom.getStyle();
            int prevLeft = left.getStyle();

            BorderStroker stroker = new BorderStroker(theme, pageWriter, docHeight);
            // Each side is drawn in clockwise order, and each draw makes its own stroker. The
            // stroker created just above is only used again for the style-8 lines.
            drawTopBorder(theme, pageWriter, top, docHeight, rect.x, rect.y, rect.getRight(), rect.y);
            drawRightBorder(theme, pageWriter, right, docHeight, rect.getRight(), rect.y, rect.getRight(), rect.getBottom());
            drawBottomBorder(theme, pageWriter, bottom, docHeight, rect.getRight(), rect.getBottom(), rect.x, rect.getBottom());
            drawLeftBorder(theme, pageWriter, left, docHeight, rect.x, rect.getBottom(), rect.x, rect.y);

            // The check uses the saved style, not top.getStyle(), because drawTopBorder may
            // already have changed it to 1. The extra top line lies 40 twips above the cell and
            // overhangs 35 twips on each side.
            if (prevTop == 8) {
                // style 8 also draws an extra line outside the cell
                stroker = new BorderStroker(theme, pageWriter, docHeight);
                stroker.moveTo(rect.x - 35, rect.y - 40);
                stroker.lineTo(top, rect.getRight() + 35, rect.y - 40);
                stroker.finish();
            }

            // The right edge gets the same treatment: 35 twips outside and 40 twips past the top
            // and bottom, so it meets the extra top and bottom lines.
            if (prevRight == 8) {
                // style 8 also draws an extra line outside the cell
                stroker = new BorderStroker(theme, pageWriter, docHeight);
                stroker.moveTo(rect.getRight() + 35, rect.y - 40);
                stroker.lineTo(right, rect.getRight() + 35, rect.getBottom() + 40);
                stroker.finish();
            }

            if (prevBottom == 8) {
                // style 8 also draws an extra line outside the cell
                stroker = new BorderStroker(theme, pageWriter, docHeight);
                stroker.moveTo(rect.getRight() + 35, rect.getBottom() + 40);
                stroker.lineTo(bottom, rect.x - 35, rect.getBottom() + 40);
                stroker.finish();
            }

            if (prevLeft == 8) {
                // style 8 also draws an extra line outside the cell
                stroker = new BorderStroker(theme, pageWriter, docHeight);
                stroker.moveTo(rect.x - 35, rect.getBottom() + 40);
                stroker.lineTo(left, rect.x - 35, rect.y - 40);
                stroker.finish();
            }

            // The copies leave this method with the styles they came in with, even though the
            // helpers set some of them to 1.
            top.setBorderType(prevTop);
            right.setBorderType(prevRight);
            bottom.setBorderType(prevBottom);
            left.setBorderType(prevLeft);
        }

        private static void drawTopBorder(Theme theme, PageWriter pageWriter, BorderCopy top, int docHeight, int sx, int sy, int ex, int ey) {
            if (top.getRowIndex() == 0) {
                if (top.is3D()) {
                    // on the outer edge the extra line is drawn outside the cell.
                    top.setBorderType(1);
                    drawBorderSegment(theme, pageWriter, top, docHeight, sx - 20, sy - 20, ex + 20, ey - 20);
                }
                // draw border
                drawBorderSegment(theme, pageWriter, top, docHeight, sx, sy, ex, ey);
            } else if (top.is3D()) {
                top.setBorderType(1);
                drawBorderSegment(theme, pageWriter, top, docHeight, sx, sy - 10, ex, ey - 10);
                drawBorderSegment(theme, pageWriter, top, docHeight, sx, sy + 10, ex, ey + 10);
            } else
                drawBorderSegment(theme, pageWriter, top, docHeight, sx, sy, ex, ey);
        }

        private static void drawRightBorder(Theme theme, PageWriter pageWriter, BorderCopy right, int docHeight, int sx, int sy, int ex, int ey) {
            if (right.getColumnIndex() == maxColumn) {
                if (right.is3D()) {
                    // on the outer edge the extra line is drawn outside the cell.
                    right.setBorderType(1);
                    drawBorderSegment(theme, pageWriter, right, docHeight, sx + 20, sy - 20, ex + 20, ey + 10);
                }
                drawBorderSegment(theme, pageWriter, right, docHeight, sx, sy, ex, ey - 10);
            } else if (right.is3D()) {
                right.setBorderType(1);
                drawBorderSegment(theme, pageWriter, right, docHeight, sx + 10, sy, ex + 10, ey);
                drawBorderSegment(theme, pageWriter, right, docHeight, sx - 10, sy, ex - 10, ey);
            } else
                drawBorderSegment(theme, pageWriter, right, docHeight, sx, sy, ex, ey);
        }

        /**
         * Both fields are static and so are shared by every TableBorders instance. drawTable
         * raises them during its scan and puts them back to -1 at the end. Outside that second
         * loop, no row or column matches them.
         */
        private static int maxColumn = -1;
        private static int maxRow = -1;

        private static void drawBottomBorder(Theme theme, PageWriter pageWriter, BorderCopy bottom, int docHeight, int sx, int sy, int ex, int ey) {
            if (bottom.getRowIndex() == maxRow) {
                if (bottom.is3D()) {
                    // on the outer edge the extra line is drawn outside the cell.
                    bottom.setBorderType(1);
                    drawBorderSegment(theme, pageWriter, bottom, docHeight, sx + 20, sy + 10, ex - 20, ey + 10);
                }
                drawBorderSegment(theme, pageWriter, bottom, docHeight, sx, sy - 10, ex, ey - 10);
            } else if (bottom.is3D()) {
                bottom.setBorderType(1);
                drawBorderSegment(theme, pageWriter, bottom, docHeight, sx, sy + 10, ex, ey + 10);
                drawBorderSegment(theme, pageWriter, bottom, docHeight, sx, sy - 10, ex, ey - 10);
            } else
                drawBorderSegment(theme, pageWriter, bottom, docHeight, sx, sy, ex, ey);
        }

        private static void drawLeftBorder(Theme theme, PageWriter pageWriter, BorderCopy left, int docHeight, int sx, int sy, int ex, int ey) {
            if (left.getColumnIndex() == 0) {
                if (left.is3D()) {
                    // on the outer edge the extra line is drawn outside the cell.
                    left.setBorderType(1);
                    drawBorderSegment(theme, pageWriter, left, docHeight, sx - 20, sy + 10, ex - 20, ey - 20);
                }
                drawBorderSegment(theme, pageWriter, left, docHeight, sx, sy - 10, ex, ey);
            } else if (left.is3D()) {
                left.setBorderType(1);
                drawBorderSegment(theme, pageWriter, left, docHeight, sx - 10, sy, ex - 10, ey);
                drawBorderSegment(theme, pageWriter, left, docHeight, sx + 10, sy, ex + 10, ey);
            } else
                drawBorderSegment(theme, pageWriter, left, docHeight, sx, sy, ex, ey);
        }

        /**
         * A new stroker for each segment means each segment is stroked and the graphics reset on
         * its own, with no joining to neighbouring sides.
         */
        private static void drawBorderSegment(Theme theme, PageWriter pageWriter, Border border, int docHeight, int sx, int sy, int ex, int ey) {
            BorderStroker stroker = new BorderStroker(theme, pageWriter, docHeight);
            stroker.moveTo(sx, sy);
            stroker.lineTo(border, ex, ey);
            stroker.finish();
        }

        /**
         * Only the 3D flag is tested. A style of 8 without 3D still takes the single-path branch,
         * so its extra outside line is not drawn.
         */
        private static boolean hasAnyBorderStyle(Border top, Border right, Border bottom, Border left) {
            if (top.is3D() || right.is3D() || bottom.is3D() || left.is3D())
                return true;

            return false;
        }

        /**
         * One entry per cell with a non-empty border property. The rectangle and four side copies
         * are fixed during drawTable's scan, and the entry is drawn only after the scan has found
         * maxRow and maxColumn.
         */
        private static class CellBorders {
            ElementCell cell;
            RectangleInt rect;
            BorderCopy top, right, bottom, left;

            public boolean allEmpty() {
                return top.isNone() && right.isNone() &&
                        bottom.isNone() && left.isNone();
            }
        }

        /**
         * A Border copy that also carries the row and cell index of the side it belongs to. The
         * side helpers use these indexes to tell outer edges from inner ones, and setBorderType
         * writes the inherited style field directly.
         */
        private static class BorderCopy extends Border {
            private int rowIndex;
            private int columnIndex;

            public BorderCopy(Border src) {
                super(src);
            }

            public int getRowIndex() {
                return this.rowIndex;
            }

            public void setRowIndex(int row) {
                this.rowIndex = row;
            }

            public int getColumnIndex() {
                return this.columnIndex;
            }

            public void setColumnIndex(int column) {
                this.columnIndex = column;
            }

            public void setBorderType(int type) {
                style = type;
            }
        }

        /**
         * Draw the borders around cells, etc in the table.
         */
        public void drawTable(PageWriter pageWriter, int docHeight) {
            // The EvsavoReports flag chooses the legacy centreline algorithm, and nothing below
            // runs in that case.
            if (EvsavoReports.useOldPageObjectBordersWrite()) {
                drawTableLegacy(pageWriter, docHeight);
                return;
            }

            // draw table outer
            if (table.getTableProperties().getCellSpacing() > 0) {
                // The outer frame is drawn only when cell spacing is positive, because without
                // spacing the outer cells' own borders form the edge. It runs before the scan,
                // while maxRow and maxColumn are still -1.
                BorderProperty border = table.getTableProperties().getBorderProperty();
                RectangleInt rect = table.getRowRect(0, ElementTable.RECT_AREA.SPACING);
                RectangleInt lastRect = table.getRowRect(table.getNumRows() - 1, ElementTable.RECT_AREA.SPACING);
                rect.setBottom(lastRect.getBottom());

                drawCellBorders(theme, pageWriter, docHeight, rect, new BorderCopy(border.getTopBorder()),
                        new BorderCopy(border.getRightBorder()),
                        new BorderCopy(border.getBottomBorder()),
                        new BorderCopy(border.getLeftBorder()));
            }

            // Two phases: first decide which sides of every cell are drawn and collect them, then
            // draw all collected cells once the maxima are known.
            ArrayList<CellBorders> cellBorders = new ArrayList<CellBorders>();
            int numRows = this.table.getNumRows();
            for (int rowIndex = 0; rowIndex < numRows; rowIndex++) {
                // The neighbour rows are null at the table's top and bottom, which makes the
                // precedence tests below treat those sides as always drawn.
                ElementRow prevRow = (rowIndex == 0) ? null : this.table.getRow(rowIndex - 1);
                ElementRow row = this.table.getRow(rowIndex);
                ElementRow nextRow = (rowIndex == numRows - 1) ? null : this.table.getRow(rowIndex + 1);

                int numCells = row.getNumCells();
                // columnIndex is the grid column and advances by column span, unlike cellIndex.
                // With spans 2 and 1, the cells sit at grid columns 0 and 2 while cellIndex is 0
                // and 1.
                int columnIndex = 0;

                for (int cellIndex = 0; cellIndex < numCells; cellIndex++) {
                    ElementCell cell = row.getCell(cellIndex);
                    BorderProperty border = cell.getCellProperties().getBorderProperty();

                    // Cells with an empty border property are skipped but still advance the grid
                    // column, so later cells line up with the row above.
                    if (border.isEmpty()) {
                        columnIndex += cell.getColumnSpan();
                        continue;
                    }

                    CellBorders cellBorder = new CellBorders();
                    cellBorder.cell = cell;
                    // The top edge moves down by half the top width. The bottom edge moves up by
                    // half the bottom width on the last row, but down by half on other rows, so
                    // inner bottom strokes reach into the next row.
                    cellBorder.rect = this.table.getCellRect(rowIndex, cellIndex, ElementTable.RECT_AREA.BORDER);
                    // inset top and bottom by half the border width
                    cellBorder.rect.setTop(cellBorder.rect.y + (border.getTopBorder().getWidth() / 2));
                    if (rowIndex == numRows - 1) {
                        cellBorder.rect.setBottom(cellBorder.rect.getBottom() - (border.getBottomBorder().getWidth() / 2));
                    } else {
                        cellBorder.rect.setBottom(cellBorder.rect.getBottom() + (border.getBottomBorder().getWidth() / 2));
                    }

                    // useBorder is recomputed for each of the four sides in turn. Its value from
                    // one side is never used for the next.
                    boolean useBorder = true;
                    int spacing = this.table.getTableProperties().getCellSpacing();

                    // top border
                    if (cell.isVertMerged() && !cell.isVertMergeStart()) {
                        // a vertically merged cell and not the top cell
                        useBorder = false;
                    } else {
                        // The neighbour is the cell in the row above at the same grid column. The
                        // top side is drawn when there is no such cell, when that cell does not
                        // take precedence for its bottom, when this cell takes precedence for its
                        // top, or when cells are spaced.
                        int prevCellIndex = (prevRow == null) ? -1 : prevRow.getCellIndex(columnIndex);
                        useBorder = (prevCellIndex == -1 ||
                                prevCellIndex == prevRow.getNumCells() ||
                                !prevRow.getCellAtColumn(columnIndex).hasPrecedence("bottom", cell, "top") ||
                                cell.hasPrecedence("top", prevRow.getCellAtColumn(columnIndex), "bottom") ||
                                (spacing > 0));
                    }
                    // A side that loses becomes an EMPTY copy rather than null, so drawCellBorders
                    // and allEmpty can call methods on all four sides.
                    cellBorder.top = useBorder ? new BorderCopy(border.getTopBorder()) : new BorderCopy(Border.EMPTY);
                    cellBorder.top.setRowIndex(rowIndex);
                    cellBorder.top.setColumnIndex(cellIndex);

                    // bottom border
                    if (cell.isVertMerged() && !cell.isVertMergeEnd()) {
                        // a vertically merged cell and not the bottom cell
                        useBorder = false;
                    } else {
                        // The bottom uses the same rules against the next row. A cell index at or
                        // past that row's cell count counts as no neighbour.
                        int nextCellIndex = (nextRow == null) ? -1 : nextRow.getCellIndex(columnIndex);
                        useBorder = (nextCellIndex == -1 ||
                                nextCellIndex >= nextRow.getNumCells() ||
                                !nextRow.getCellAtColumn(columnIndex).hasPrecedence("top", cell, "bottom") ||
                                cell.hasPrecedence("bottom", nextRow.getCellAtColumn(columnIndex), "top") ||
                                (spacing > 0));
                    }
                    cellBorder.bottom = useBorder ? new BorderCopy(border.getBottomBorder()) : new BorderCopy(Border.EMPTY);
                    cellBorder.bottom.setRowIndex(rowIndex);
                    cellBorder.bottom.setColumnIndex(cellIndex);

                    // left border
                    useBorder = (cellIndex == 0 ||
                            !row.getCell(cellIndex - 1).hasPrecedence("right", cell, "left") ||
                            (spacing > 0));
                    // The left side is drawn for the first cell, when the left neighbour's right
                    // border lacks precedence, or when cells are spaced.
                    cellBorder.left = useBorder ? new BorderCopy(border.getLeftBorder()) : new BorderCopy(Border.EMPTY);
                    cellBorder.left.setRowIndex(rowIndex);
                    cellBorder.left.setColumnIndex(cellIndex);

                    // right border
                    useBorder = (cellIndex == numCells - 1 ||
                            cell.hasPrecedence("right", row.getCell(cellIndex + 1), "left") ||
                            (spacing > 0));
                    // The right side is drawn only when this cell takes precedence over its right
                    // neighbour, when it is the last cell, or when cells are spaced. Together with
                    // the left rule above, a shared edge is usually drawn by only one of the two
                    // cells.
                    cellBorder.right = useBorder ? new BorderCopy(border.getRightBorder()) : new BorderCopy(Border.EMPTY);
                    cellBorder.right.setRowIndex(rowIndex);
                    cellBorder.right.setColumnIndex(cellIndex);

                    // Only cells with a non-empty border property update the maxima, so maxColumn
                    // is the highest cell index among such cells, not the table's column count.
                    maxRow = Math.max(rowIndex, maxRow);
                    maxColumn = Math.max(cellIndex, maxColumn);

                    // Cells whose four chosen sides are all none would draw nothing, so they are
                    // not kept.
                    if (!cellBorder.allEmpty())
                        cellBorders.add(cellBorder);

                    columnIndex += cell.getColumnSpan();
                }
            }

            // Drawing happens only now, after the loop has fixed maxRow and maxColumn for the
            // outer-edge tests in the side helpers.
            for (CellBorders cellBorder : cellBorders) {
                drawCellBorders(theme, pageWriter, docHeight, cellBorder.rect, cellBorder.top, cellBorder.right,
                        cellBorder.bottom, cellBorder.left);
            }

            // Puts the shared static maxima back to -1, so the next table's scan starts from
            // nothing.
            maxColumn = -1;
            maxRow = -1;
        }

        /**
         * Draws borders as centrelines in three passes: the outer edge as one path, then one
         * horizontal line per row boundary, then one vertical line per inner grid column. Where
         * two neighbouring borders differ, a second line is drawn over the same path.
         */
        void drawTableLegacy(PageWriter pageWriter, int docHeight) {
            int numRows = this.table.getNumRows();
            // A table with no rows draws nothing.
            if (numRows == 0)
                return;

            // check to make sure they all have at least one cell.
            for (int i = 0; i < numRows; i++) {
                // Any row without cells stops all drawing after the diagnostic trap. The
                // outer-edge walk below reads each row's first and last cell.
                if (this.table.getRow(i).getNumCells() == 0) {
                    net.evsavo.env.Diagnostics.trap();
                    return;
                }
            }

            // Spaced tables use the rectangle-per-cell frame, and none of the centreline passes
            // run for them.
            if (this.table.getTableProperties().getCellSpacing() > 0) {
                drawTableFrame(theme, pageWriter, docHeight, this.table);
                return;
            }

            // first, the borders on the true outside edge
            BorderStroker stroker = new BorderStroker(theme, pageWriter, docHeight);
            ElementRow row = this.table.getRow(0);
            RectangleInt rect = this.table.getRowRect(0, ElementTable.RECT_AREA.BORDER);
            // The left centreline is the row-0 border rectangle's left edge, plus half the table's
            // left border, minus the row's width-before. The right centreline mirrors this with
            // width-after.
            int xLeftCenterline = rect.x + (this.table.getTableProperties().getBorderProperty().getLeftBorder().getWidth() / 2) - row.getRowProperties().getWidthBefore();
            int xRightCenterline = rect.getRight() - (this.table.getTableProperties().getBorderProperty().getRightBorder().getWidth() / 2) + (row.getRowProperties().getWidthAfter());
            int xOn = rect.x;
            // The walk starts on the centre of row 0's top border, at the rectangle's left edge.
            int yOn = rect.y + (row.getTopBorderWidth() / 2);
            int startY = rect.y;
            stroker.moveTo(xOn, yOn);

            // Each top segment ends at the centre of that cell's right border. The last cell
            // instead runs to the table's right centreline when the row has no width-after.
            for (int cellOn = 0; cellOn < row.getNumCells(); cellOn++) {
                ElementCell cell = row.getCell(cellOn);
                if ((cellOn == row.getNumCells() - 1) && (row.getRowProperties().getWidthAfter() == 0))
                    xOn = xRightCenterline;
                else {
                    rect = this.table.getCellRect(0, cellOn, ElementTable.RECT_AREA.BORDER);
                    xOn = rect.getRight() - (cell.getCellProperties().getBorderProperty().getRightBorder().getWidth() / 2);
                }
                stroker.lineTo(cell.getCellProperties().getBorderProperty().getTopBorder(), xOn, yOn);
            }
            // With width-after, a null border ends the stroked segment here, and the pen jumps to
            // the right centreline without drawing across the gap.
            if (row.getRowProperties().getWidthAfter() != 0) {
                // fill RC
                stroker.lineTo(null, xOn, yOn);
                xOn = xRightCenterline;
                stroker.moveTo(xOn, yOn);
            }

            // Goes down the right side row by row, ending each piece at the centre of that row's
            // bottom border. Rows with width-after get an unstroked move instead of the last
            // cell's right border.
            for (int rowIndex = 0; rowIndex < this.table.getNumRows(); rowIndex++) {
                row = this.table.getRow(rowIndex);
                ElementCell cell = row.getLastCell();
                rect = this.table.getRowRect(rowIndex, ElementTable.RECT_AREA.BORDER);
                yOn = rect.getBottom() - (row.getBottomBorderWidth() / 2);
                if (row.getRowProperties().getWidthAfter() == 0)
                    stroker.lineTo(cell.getCellProperties().getBorderProperty().getRightBorder(), xOn, yOn);
                else {
                    // fill RC
                    stroker.lineTo(null, xOn, yOn);
                }
            }

            // bottom
            row = this.table.getLastRow();
            // With width-after on the last row, the pen jumps back to the last cell's right-border
            // centre before walking the bottom edge.
            if (row.getRowProperties().getWidthAfter() != 0) {
                // fill RC
                rect = this.table.getRowRect(this.table.getNumRows() - 1, ElementTable.RECT_AREA.BORDER);
                xOn = rect.getRight() - (row.getLastCell().getCellProperties().getBorderProperty().getRightBorder().getWidth() / 2);
                stroker.moveTo(xOn, yOn);
            }
            // The bottom is walked right to left. Each segment uses the cell's bottom border and
            // ends at the centre of its left border, except the first cell, which ends on the
            // table's left centreline.
            for (int cellOn = row.getNumCells() - 1; cellOn >= 0; cellOn--) {
                ElementCell cell = row.getCell(cellOn);
                if ((cellOn == 0) && (row.getRowProperties().getWidthBefore() == 0))
                    xOn = xLeftCenterline;
                else {
                    rect = this.table.getCellRect(this.table.getNumRows() - 1, cellOn, ElementTable.RECT_AREA.BORDER);
                    xOn = rect.x + (cell.getCellProperties().getBorderProperty().getLeftBorder().getWidth() / 2);
                }
                stroker.lineTo(cell.getCellProperties().getBorderProperty().getBottomBorder(), xOn, yOn);
            }
            // Width-before on the last row leaves an unstroked gap before jumping to the left
            // centreline, the same as width-after on the right.
            if (row.getRowProperties().getWidthBefore() != 0) {
                stroker.lineTo(null, xOn, yOn);
                xOn = xLeftCenterline;
                stroker.moveTo(xOn, yOn);
            }

            // left border
            for (int rowIndex = this.table.getNumRows() - 1; rowIndex >= 0; rowIndex--) {
                row = this.table.getRow(rowIndex);
                ElementCell cell = row.getCell(0);
                if (rowIndex == 0)
                    yOn = startY;
                else {
                    rect = this.table.getRowRect(rowIndex, ElementTable.RECT_AREA.BORDER);
                    yOn = rect.y + (row.getTopBorderWidth() / 2);
                }
                if (row.getRowProperties().getWidthBefore() == 0)
                    stroker.lineTo(cell.getCellProperties().getBorderProperty().getLeftBorder(), xOn, yOn);
                else
                    // fill LC
                    stroker.lineTo(null, xOn, yOn);
            }

            // Strokes the outer edge path. finish closes it only if the pending point equals the
            // starting point exactly.
            stroker.finish();

            // this is for storing the second line to be draw at the end so we draw them in groups.
            Border brdrEmpty = Border.EMPTY;
            // Each entry records where a segment ends along the line and which border a second
            // pass should draw there. EMPTY entries keep the second pass aligned with the first
            // without drawing.
            ArrayList<BorderEntry> secondBorder = new ArrayList<BorderEntry>();
            // Stays true until some boundary has a top border that differs from the bottom border
            // above it. After that, every later segment also records an entry.
            boolean secondBorderEmpty = true;

            // then the horizontal lines between rows (left to right)
            for (int rowIndex = 0; rowIndex < this.table.getNumRows() - 1; rowIndex++) {
                // Each boundary between a row and the next is drawn as one stroked line from left
                // to right across all grid columns.
                ElementRow firstRow = this.table.getRow(rowIndex);
                ElementRow secondRow = this.table.getRow(rowIndex + 1);
                // A null stroker means no visible segment has started on this boundary yet.
                // Leading merged or empty columns are skipped instead of drawn as gaps.
                stroker = null;
                int xStart = 0, yStart = 0;       // for the second line
                for (int indexColumn = 0; indexColumn < this.table.getNumColumns(); indexColumn++) {
                    int yCenterBorder = 0;    // y for center of the bottom border for 1st row, top border for 2nd row
                    int xStartBorder = 0, xEndBorder = 0;   // start and end points for this line
                    Border nextTopBorder = null, bottomBorder = null;
                    boolean insideVertMerge = false;
                    // The grid column is mapped to the index of the cell that covers it. A value
                    // past the cell count means the column lies outside the row.
                    int indexCellFirstRow = firstRow.getCellIndex(indexColumn);
                    RectangleInt firstRect = null;

                    // A first-row cell counts only when the column is past the row's grid-before
                    // and the mapped cell exists.
                    if ((firstRow.getRowProperties().getGridBefore() <= indexColumn) && (indexCellFirstRow < firstRow.getNumCells())) {
                        // start is not inside a horiz merge (and is inside the table).
                        rect = this.table.getCellRect(rowIndex, indexCellFirstRow, ElementTable.RECT_AREA.BORDER);
                        firstRect = rect;
                        // The first and last grid columns snap to the table centrelines so the
                        // boundary meets the outer edge. Other columns use the cell rectangle's
                        // own x extents.
                        xStartBorder = ((firstRow.getRowProperties().getWidthBefore() == 0) && (indexColumn == 0)) ? xLeftCenterline : rect.x;
                        xEndBorder = (indexColumn == this.table.getNumColumns() - 1) ? xRightCenterline : rect.getRight();
                        // The y is the centre of the combined border. With bottom 3000, a
                        // first-row bottom width of 20 and a second-row top width of 40, it is
                        // 3000 - 10 + 20 = 3010.
                        yCenterBorder = rect.getBottom() - (firstRow.getBottomBorderWidth() / 2) + (secondRow.getTopBorderWidth() / 2);
                        ElementCell firstCell = firstRow.getCell(indexCellFirstRow);
                        bottomBorder = firstCell.getCellProperties().getBorderProperty().getBottomBorder();
                        // if vertically merged and not the last row of the merge, than inside a vert merge
                        insideVertMerge = firstCell.isVertMerged() && !firstCell.isVertMergeEnd();
                    }

                    int indexCellSecondRow = secondRow.getCellIndex(indexColumn);
                    if ((secondRow.getRowProperties().getGridBefore() <= indexColumn) && (indexCellSecondRow < secondRow.getNumCells())) {
                        // not inside a horiz merge (and is inside the table).
                        rect = this.table.getCellRect(rowIndex + 1, indexCellSecondRow, ElementTable.RECT_AREA.BORDER);
                        // When the second row's cell is narrower, or there is no first-row cell,
                        // its extents and top are used, so the line breaks at the narrower cell's
                        // edges.
                        if ((firstRect == null) || (rect.getWidth() < firstRect.getWidth())) {
                            // this border for the first row is in a horiz merge - use this cells offsets
                            xStartBorder = ((firstRow.getRowProperties().getWidthBefore() == 0) && (indexColumn == 0)) ? xLeftCenterline : rect.x;
                            xEndBorder = (indexColumn == this.table.getNumColumns() - 1) ? xRightCenterline : rect.getRight();
                            yCenterBorder = rect.y - (firstRow.getBottomBorderWidth() / 2) + (secondRow.getTopBorderWidth() / 2);
                        }
                        nextTopBorder = secondRow.getCell(indexCellSecondRow).getCellProperties().getBorderProperty().getTopBorder();
                    }

                    // Neither row has a cell here, so the column adds nothing to the line.
                    if ((bottomBorder == null) && (nextTopBorder == null)) {
                        // complete merge between two rows - no line drawn in either
                        continue;
                    } else if (((bottomBorder == null) || bottomBorder.isNone()) &&
                            ((nextTopBorder == null) || nextTopBorder.isNone()))
                        // either both are none or null/none - no border drawn so force line continuation
                        insideVertMerge = true;

                    // Hidden (merged or none) columns are added only after a visible segment has
                    // started. They become EMPTY segments, which break the stroke without moving
                    // it off the line.
                    if (!insideVertMerge || (stroker != null)) {
                        // only started for non-merged areas after the first non-merged item
                        if (stroker == null) {
                            stroker = new BorderStroker(theme, pageWriter, docHeight);
                            // The start point is kept so the second pass can retrace the same line
                            // from the same place.
                            xOn = xStart = xStartBorder;
                            yOn = yStart = yCenterBorder;
                            stroker.moveTo(xOn, yOn);
                        }
                        xOn = xEndBorder;

                        // EMPTY makes BorderStroker end the current stroke and move on, leaving a
                        // gap along the same line.
                        if (insideVertMerge)
                            // represents a continued border - mark as continueing by setting to None (we don't draw it).
                            stroker.lineTo(brdrEmpty, xOn, yOn);
                        else
                            stroker.lineTo((bottomBorder != null) ? bottomBorder : nextTopBorder, xOn, yOn);

                        // When both rows supply a border, a top border that is not none and
                        // differs from the bottom border is recorded for the second pass. Equal or
                        // none top borders record an EMPTY entry so the positions stay in step.
                        if (!insideVertMerge && (bottomBorder != null) && (nextTopBorder != null)) {
                            // a border between two rows is drawn twice - a differing, non-empty top border
                            // of the second row is drawn in the second line.
                            if (nextTopBorder.isNone() || nextTopBorder.equals(bottomBorder))
                                // this was not changed so ignore it.
                                secondBorder.add(new BorderEntry(xOn, brdrEmpty));
                            else {
                                secondBorder.add(new BorderEntry(xOn, nextTopBorder));
                                secondBorderEmpty = false;
                            }
                        } else if (!secondBorderEmpty)
                            secondBorder.add(new BorderEntry(xOn, brdrEmpty));
                    }
                }

                // end this line and draw the second line that has all the "continued" lines that matter.
                if (stroker != null)
                    stroker.finish();
                // The second line is drawn on yStart from xStart through every recorded end point.
                // It overlays the first line only where a differing border was recorded.
                if (!secondBorderEmpty) {
                    xOn = xStart;
                    stroker = new BorderStroker(theme, pageWriter, docHeight);
                    stroker.moveTo(xOn, yStart);
                    for (BorderEntry entry : secondBorder) {
                        stroker.lineTo(entry.border, entry.coord, yStart);
                    }

                    stroker.finish();
                }

                // Entries belong to one row boundary only.
                secondBorder.clear(); // for next line.
            }

            // Resets the collection and the flag before the vertical pass, so horizontal results
            // cannot start a vertical second line.
            secondBorder.clear(); // for next line.
            secondBorderEmpty = true;

            // vertical lines
            for (int indexColumn = 1; indexColumn < this.table.getNumColumns(); indexColumn++) {
                // Grid column 0 is the outer left edge, already drawn, so the vertical pass starts
                // at column 1 and ends at the last inner line.
                stroker = null;
                int xStart = 0, yStart = 0;       // for the second line
                for (int rowIndex = 0; rowIndex < this.table.getNumRows(); rowIndex++) {
                    row = this.table.getRow(rowIndex);
                    // Rows whose grid-before covers this column add no segment here.
                    if (row.getRowProperties().getGridBefore() <= indexColumn) {
                        // not inside a horiz merge
                        int xCenterBorder = 0;    // x for center of the left border of this cell, right border of the previous cell
                        int yStartBorder = 0, yEndBorder = 0;   // start and end points for this line
                        Border prevRightBorder = null, leftBorder = null;
                        boolean insideHorzMerge = false;
                        // Index of the cell covering this grid column. It is the cell whose left
                        // edge may lie on this line.
                        int indexCell = row.getCellIndex(indexColumn);
                        if ((0 <= indexCell) && (indexCell < row.getNumCells())) {
                            ElementCell cell = row.getCell(indexCell);
                            rect = this.table.getCellRect(rowIndex, indexCell, ElementTable.RECT_AREA.BORDER);
                            // use the full row height
                            RectangleInt rowRect = this.table.getRowRect(rowIndex, ElementTable.RECT_AREA.BORDER);
                            // Only the row's height is taken from the row rectangle, so every
                            // segment spans the full row. The x stays at the cell's left edge.
                            rect.set(rect.x, rect.y, rowRect.width, rowRect.height);

                            xCenterBorder = rect.x;
                            yStartBorder = rect.y + (row.getTopBorderWidth() / 2);
                            yEndBorder = rect.getBottom() - (row.getBottomBorderWidth() / 2);
                            leftBorder = cell.getCellProperties().getBorderProperty().getLeftBorder();
                            // The cell starts at another column, so this grid line runs through
                            // the middle of a spanned cell and must not be stroked.
                            insideHorzMerge = row.getStartColumn(indexCell) != indexColumn;
                        }
                        // The previous cell's right border is read only when this line is a real
                        // cell boundary.
                        if (!insideHorzMerge && (indexCell > 0) && (row.getCellIndex(indexColumn - 1) < row.getNumCells())) {
                            ElementCell cell = row.getCell(indexCell - 1);
                            prevRightBorder = cell.getCellProperties().getBorderProperty().getRightBorder();
                            // With no cell on the right of the line, the position comes from the
                            // previous cell's right edge instead.
                            if (leftBorder == null) {
                                rect = this.table.getCellRect(rowIndex, indexCell - 1, ElementTable.RECT_AREA.BORDER);
                                // use the full row height
                                RectangleInt rowRect = this.table.getRowRect(rowIndex, ElementTable.RECT_AREA.BORDER);
                                rect.set(rect.x, rect.y, rect.width, rowRect.height);

                                xCenterBorder = rect.getRight();
                                yStartBorder = rect.y + (row.getTopBorderWidth() / 2);
                                yEndBorder = rect.getBottom() - (row.getBottomBorderWidth() / 2);
                            }
                        }

                        // A row with no cell on either side adds nothing to this vertical line.
                        if ((leftBorder == null) && (prevRightBorder == null))
                            continue;

                        // If both sides are none or missing, the row is treated like a merge: it
                        // becomes an invisible gap, so the line continues below it.
                        if (((leftBorder == null) || leftBorder.isNone()) &&
                                ((prevRightBorder == null) || prevRightBorder.isNone()))
                            // either both are none or null/none - no border drawn so force line continuation
                            insideHorzMerge = true;

                        // The line starts at the first visible row. Hidden rows after it become
                        // EMPTY segments that keep the path on the same x.
                        if (!insideHorzMerge || (stroker != null)) {
                            // only started for non-merged areas after the first non-merged item
                            if (stroker == null) {
                                stroker = new BorderStroker(theme, pageWriter, docHeight);
                                xOn = xStart = xCenterBorder;
                                yOn = yStart = yStartBorder;
                                stroker.moveTo(xOn, yOn);
                            }
                            yOn = yEndBorder;

                            if (insideHorzMerge)
                                // represents a continued border - mark as continueing by setting to None (we don't draw it).
                                stroker.lineTo(brdrEmpty, xOn, yOn);
                            else
                                stroker.lineTo((leftBorder != null) ? leftBorder : prevRightBorder, xOn, yOn);

                            // When both cells supply a border, a left-cell right border that is
                            // not none and differs from the left border is kept for the second
                            // pass. Otherwise an EMPTY entry keeps the positions aligned.
                            if (!insideHorzMerge && (leftBorder != null) && (prevRightBorder != null)) {
                                // a border between two cells is drawn twice - a differing, non-empty right border
                                // of the previous cell is drawn in the second line.
                                if (prevRightBorder.isNone() || prevRightBorder.equals(leftBorder))
                                    // this was not changed so ignore it.
                                    secondBorder.add(new BorderEntry(yOn, brdrEmpty));
                                else {
                                    secondBorder.add(new BorderEntry(yOn, prevRightBorder));
                                    secondBorderEmpty = false;
                                }
                            } else if (!secondBorderEmpty)
                                secondBorder.add(new BorderEntry(yOn, brdrEmpty));
                        }
                    }
                }

                // end this line and draw the second line that has all the "continued" lines that matter.
                if (stroker != null)
                    stroker.finish();
                // Retraces the column at xStart from yStart, drawing only the recorded differing
                // borders over the first line.
                if (!secondBorderEmpty) {
                    xOn = xStart;
                    yOn = yStart;
                    stroker = new BorderStroker(theme, pageWriter, docHeight);
                    stroker.moveTo(xOn, yOn);
                    for (BorderEntry entry : secondBorder) {
                        stroker.lineTo(entry.border, xOn, entry.coord);
                    }

                    stroker.finish();
                }

                // Entries apply to one column. secondBorderEmpty is not reset here, so after the
                // first differing column every later column also records and retraces.
                secondBorder.clear(); // for next column
            }
        }
    }

    /**
     * A shape to be drawn.
     */
    public static class ShapeItem {
        /**
         * Rendering is left entirely to PageWriter.drawShape, with the theme for colour
         * resolution.
         */
        private ElementShape shape;
        private Theme theme;

        public ShapeItem(ElementShape shape, Theme theme) {
            this.shape = shape;
            this.theme = theme;
        }

        /**
         * Draw the shape.
         */
        public void drawShape(PageWriter pageWriter, int docHeight) throws IOException {
            // docHeight is unused. The shape and theme are the only inputs passed to the writer.
            pageWriter.drawShape(shape, theme);
        }
    }

    /**
     * One stop of a second-pass line. coord is the end x of a horizontal segment or the end y of a
     * vertical one.
     */
    private static class BorderEntry {
        int coord;
        Border border;

        private BorderEntry(int coord, Border border) {
            this.coord = coord;
            this.border = border;
        }
    }

    /**
     * Builds stroked border paths in twips, flipping y with the document height and dividing by 20
     * for points. Consecutive points along the same horizontal or vertical run are merged into one
     * lineTo. Line width, dash and colour are sent to the writer only when they change, and the
     * path is stroked first whenever they change.
     */
    private static class BorderStroker {
        // direction of the current segment
        private static final int DIR_NULL = 0;
        /**
         * Direction of the pending run. DIR_NULL means no run, or a diagonal step.
         */
        private static final int DIR_VERT = 1;
        private static final int DIR_HORZ = 2;

        private Theme theme;
        private PageWriter pageWriter;

        // -1 means that it doesnt need updating
        private int lineWidth = -1;
        /**
         * The dash lengths last sent to the writer, in twips. 32000 for dashOn means a solid line
         * was set.
         */
        private int dashOn = -1;
        private int dashOff = -1;

        /**
         * The last colour applied. Null forces the colour to be set on the next visible segment.
         */
        private ColorProperty color = null;
        /**
         * True while the writer has no open path for the current origin. The first visible lineTo
         * then emits the deferred moveTo.
         */
        private boolean pathOpen;

        // path state
        private int origX = 0;
        /**
         * The origin is where the current writer path started. finish compares the last point with
         * it to decide whether to close the path.
         */
        private int origY = 0;

        // segStartX/Y are undefined (-1) when there is no valid segment.
        private int segStartX = -1;
        /**
         * The end point of the pending run, not yet sent to the writer. -1 in both means nothing
         * is pending.
         */
        private int segStartY = -1;

        private int curX = 0;
        private int curY = 0;
        /**
         * Together with segStart, decides whether the next point extends the run or flushes it.
         */
        private int segMode = 0;
        /**
         * Document height in twips, used only to flip y before dividing by 20.
         */
        private int height;

        public BorderStroker(Theme theme, PageWriter pageWriter, int height) {
            this.theme = theme;
            this.pageWriter = pageWriter;
            this.height = height;
        }

		/**
		 * Only records the origin. Nothing reaches the writer until a visible lineTo, so a path
		 * made only of none borders produces no writer moveTo.
		 */
		public void moveTo(int x, int y) {
			this.curX = this.origX = x;
			this.curY = this.origY = y;
			this.pathOpen = true;
		}

        /**
         * Flushes the pending point and strokes only when a writer path is open. Then it clears
         * the pending run, so the next visible segment starts with a fresh moveTo.
         */
        private void endSegment() {
            if (!pathOpen) {
                if (segStartX != -1) {
                    this.pageWriter.lineTo((float) segStartX / 20, (float) (height - segStartY) / 20);
                }

                this.pageWriter.stroke();
            }

            this.pathOpen = true;
            this.segStartX = this.segStartY = -1;
            this.segMode = DIR_NULL;
        }

        /**
         * The x test comes first, so a repeated point (same x and y) counts as vertical. Anything
         * else that shares neither coordinate is diagonal.
         */
        private int classifyPosition(float x, float y) {
            if (this.curX == x)
                return DIR_VERT;

            if (this.curY == y)
                return DIR_HORZ;

            // no clue
            return DIR_NULL;
        }

        /**
         * Extends the path to (x, y) using brdr's style. Visible points are held back and merged
         * with collinear ones, so a rectangle with four equal sides reaches the writer as three
         * lineTo calls and a closePath.
         */
        public void lineTo(Border brdr, int x, int y) {
            // A missing or none border strokes what has been built, then moves the pen to (x, y),
            // leaving this segment undrawn.
            if ((brdr == null) || brdr.isNone()) {
                endSegment();
                this.curX = x;
                this.origX = x;
                this.curY = y;
                this.origY = y;
                return;
            }

            // 32000 on with 0 off is the marker for a solid line. Styles other than the three
            // listed here keep it.
            int brdrUnitsOn = 32000;
            int brdrUnitsOff = 0;

            // Dash lengths scale with the border width. For width 20, style 4 gives 20 on and 20
            // off, style 5 gives 80 and 80, and style 20 gives 80 on and 20 off.
            switch (brdr.getStyle()) {
                case 4:
                    brdrUnitsOn = brdrUnitsOff = brdr.getWidth();
                    break;
                case 5:
                    brdrUnitsOn = brdrUnitsOff = brdr.getWidth() * 4;
                    break;
                case 20:
                    brdrUnitsOn = brdr.getWidth() * 4;
                    brdrUnitsOff = brdr.getWidth();
                    break;
            }
            // A change in width, dash or colour while a path is open strokes the existing part
            // first. The new part then starts from the current point, because the writer applies
            // style to a whole path.
            if (!this.pathOpen &&
                    ((brdr.getWidth() != this.lineWidth) || (brdrUnitsOff != this.dashOff) || (brdrUnitsOn != this.dashOn) ||
                            (this.color == null) || !this.color.equals(brdr.getColor()))) {
                endSegment();
                this.origX = this.curX;
                this.origY = this.curY;
            }

            // State is cached so adjacent segments with the same style do not resend line width or
            // dash to the writer.
            if (brdr.getWidth() != this.lineWidth) {
                this.lineWidth = brdr.getWidth();
                pageWriter.setLineWidth(this.lineWidth / 20f);
            }
            if ((brdrUnitsOff != this.dashOff) || (brdrUnitsOn != this.dashOn)) {
                this.dashOn = brdrUnitsOn;
                this.dashOff = brdrUnitsOff;

                if (this.dashOn == 32000) {
                    pageWriter.setSolidLine();
                } else {
                    // dash on and off are in twips, converted to points and at least 1.
                    float on = Math.max(1, ((float) this.dashOn) / 20);
                    // Lengths are converted to points with a 1pt minimum. With style 4 and width
                    // 10, the raw 0.5pt becomes 1pt on and 1pt off.
                    float off = Math.max(1, ((float) this.dashOff) / 20);
                    pageWriter.setDash(on, off, 0);
                }
            }

            // The resolved RGB is sent to the writer as the stroke colour. The theme is used with
            // no character context.
            if ((this.color == null) || !this.color.equals(brdr.getColor())) {
                this.color = brdr.getColor();
                if (this.color == null)
                    // no color means black
                    pageWriter.setStrokeColor(0, 0, 0);
                else {
                    RgbColor rgb = this.color.resolve(theme, null);
                    pageWriter.setStrokeColor(rgb.getRed(), rgb.getGreen(), rgb.getBlue());
                }
            }

            // The deferred moveTo goes to the origin, which is either the last moveTo or the point
            // reached after a gap or style change.
            if (this.pathOpen) {
                pageWriter.moveTo((float) this.origX / 20, (float) (height - this.origY) / 20);
                this.pathOpen = false;
            }

            // detect whether the new point continues horizontally or vertically
            int testMode = classifyPosition(x, y);
            // First visible point of a run: it is only stored as pending, and nothing is drawn
            // yet.
            if ((testMode != DIR_NULL) && (this.segStartX == -1)) {
                this.curX = this.segStartX = x;
                this.curY = this.segStartY = y;
                this.segMode = testMode;
                return;
            }
            // Same vertical run: the pending end moves down to the new point. Points (0,0),
            // (0,100) and (0,300) therefore become one lineTo to (0,300).
            if ((this.segStartX == x) && (this.segMode == DIR_VERT) && (testMode == DIR_VERT)) {
                this.curX = this.segStartX = x;
                this.curY = this.segStartY = y;
                return;
            }
            // Same horizontal run: the pending end moves along, the same as the vertical case.
            if ((this.segStartY == y) && (this.segMode == DIR_HORZ) && (testMode == DIR_HORZ)) {
                this.curX = this.segStartX = x;
                this.curY = this.segStartY = y;
                return;
            }

            // The direction changed, so the old run's end point is sent before the new run starts.
            if (this.segStartX != -1)
                pageWriter.lineTo((float) this.segStartX / 20, (float) (height - this.segStartY) / 20);
            // A diagonal step triggers the diagnostic trap but is still drawn straight away, with
            // no run left pending.
            if (testMode == DIR_NULL) {
                // neither horizontal nor vertical
                net.evsavo.env.Diagnostics.trap();
                pageWriter.lineTo((float) x / 20, (float) (height - y) / 20);
                this.curX = x;
                this.curY = y;
                this.segStartX = this.segStartY = -1;
                this.segMode = DIR_NULL;
                return;
            }

            // The new point becomes the pending end of a run in the new direction.
            this.curX = x;
            this.segStartX = x;
            this.curY = y;
            this.segStartY = y;
            this.segMode = testMode;
        }

        /**
         * Flushes the last run and strokes. If the pending end equals the origin, closePath is
         * used instead of a lineTo so the corners join.
         */
        public void finish() {
            if (!pathOpen) {
                if (segStartX != -1) {
                    if ((segStartX == origX) && (segStartY == origY))
                        pageWriter.closePath();
                    else
                        pageWriter.lineTo((float) segStartX / 20, (float) (height - segStartY) / 20);
                }

                // The stroke happens only when a writer path is open. A stroker that saw only none
                // borders sends no stroke.
                pageWriter.stroke();
            }

            // The dash is cleared and the graphics reset on every call, even when nothing was
            // drawn, so the next user of the writer starts from a solid line.
            pageWriter.setSolidLine();
            pageWriter.resetGraphics();
        }

    }
}
