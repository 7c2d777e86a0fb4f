package net.evsavo.format;

import java.io.IOException;
import java.util.ArrayList;

import net.evsavo.document.Background;
import net.evsavo.document.Border;
import net.evsavo.document.BorderProperty;
import net.evsavo.document.ColorProperty;
import net.evsavo.document.DocHeader;
import net.evsavo.document.PageHeader;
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
import net.evsavo.document.element.field.ElementField;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.document.element.word.ElementTextbox;
import net.evsavo.env.Assertions;
import net.evsavo.env.OutputLimitationException;

/**
 * This stores the rendering order of all objects on a page to be rendered.
 */
public class RenderOrder implements Comparable {

    /**
     * The type sets paint order, and lower values are painted first. Body types run from 21 to 35.
     * Header and footer objects get 20 less, giving 1 to 15, so all of them are painted before any
     * body object.
     */
    public static final int HEADER_OFFSET = -20;
    public static final int TYPE_CELL_FILL = 21;
    public static final int TYPE_PARA_SHADING = 22;
    public static final int TYPE_TEXTBOX_FILL = 23;
    public static final int TYPE_BIDI_BLOCK = 24;
    public static final int TYPE_DEFAULT_BLOCK = 25;
    public static final int TYPE_TEXT_LINE = 26;
    public static final int TYPE_LINE = 27;
    public static final int TYPE_TABLE = 28;
    public static final int TYPE_PARA_BOX = 29;
    public static final int TYPE_TEXTBOX_BORDER = 30;
    public static final int TYPE_VERTICAL_BLOCK = 31;
    /**
     * This is the highest type, so nested content is painted after everything else in the body.
     */
    public static final int TYPE_NESTED = 35;   // nested content

    private long position;
    private int type;
    private Object content;

    /**
     * create a RenderOrder object
     *
     * @param elemBlock ElementBlock that we use for sorting
     * @param object    object creating
     * @param isHeader  true if the object is in a header or footer
     */
    public RenderOrder(ElementBlock elemBlock, Object object, boolean isHeader) {
        // A null block gives position 0. If the object is also none of the painter classes, type
        // stays 0 (or -20 in a header), ahead of every other type.
        content = object;
        position = (elemBlock == null ? 0 : elemBlock.getPosition());
        if (elemBlock != null) {
            if (elemBlock.getBidi().getValue())
                type = TYPE_BIDI_BLOCK;
            else if (elemBlock.getContainer().getElementType() == 110)
                type = TYPE_VERTICAL_BLOCK;
            else
                type = TYPE_DEFAULT_BLOCK;
        }

        // The painter class overrides the type taken from the block, and the nested check below
        // overrides both.
        if (object instanceof CellFillPainter)
            type = TYPE_CELL_FILL;
        else if (object instanceof TablePainter)
            type = TYPE_TABLE;
        else if (object instanceof ParaBorderPainter)
            type = TYPE_PARA_BOX;
        else if (object instanceof ParaShadingPainter)
            type = TYPE_PARA_SHADING;
        else if (object instanceof TextboxBorderPainter)
            type = TYPE_TEXTBOX_BORDER;
        else if (object instanceof TextboxFillPainter)
            type = TYPE_TEXTBOX_FILL;
        else if (object instanceof TextLinePainter)
            type = TYPE_TEXT_LINE;
        else if (object instanceof LinePainter)
            type = TYPE_LINE;

        // Content inside an element of type 59 always gets TYPE_NESTED, whatever block or painter
        // type was chosen above.
        if (elemBlock != null && elemBlock.getParentOfType(59) != null)
            type = TYPE_NESTED;

        // Applied last, so the offset shifts whichever type was chosen.
        if (isHeader)
            type += HEADER_OFFSET;
    }

    /**
     * Draw the page border.
     *
     * @param theme      theme for this doc
     * @param pageWriter draw on this object
     * @param height     height of current page
     * @param sectOn     section content on
     * @param fieldData  field calculation parameters
     */
    public static void drawPageBorders(Theme theme, PageRenderer pageWriter, int height, ElementSection sectOn,
                                       ElementField.FieldData fieldData) {
        BorderProperty border = sectOn.getPageBorders();
        if (border.isNone())
            return;

        // "notFirstPage" skips page 1 and "firstPage" draws only on page 1. Any other display
        // value draws on every page.
        if (fieldData.getPageNumber() == 1 && "notFirstPage".equals(border.getDisplay()))
            return;
        if (fieldData.getPageNumber() != 1 && "firstPage".equals(border.getDisplay()))
            return;

        Border left = border.getLeft();
        Border right = border.getRight();
        Border top = border.getTop();
        Border bottom = border.getBottom();

        // The box is inset from each page edge by that side's spacing.
        int x1 = left.getSpacing();
        int y1 = top.getSpacing();
        int x2 = sectOn.getPageWidth().getValue() - right.getSpacing();
        int y2 = sectOn.getPageHeight().getValue() - bottom.getSpacing();

        // thou shalt not draw on the header or footer
        DocHeader docHdr = sectOn.findDocHeader();
        // The top of the box is pushed below a non-empty header. For example, spacing 480, header
        // margin 720 and header height 300 give y1 = max(480, 1020) = 1020.
        if (docHdr.hasHeader()) {
            int hdr = sectOn.getHeaderFooterIndex(fieldData.getPageIndex(), true, fieldData.getTotalPages());
            PageHeader header = sectOn.getPageHeader(hdr);
            if (!header.isEmpty())
                y1 = Math.max(y1, sectOn.getHeaderMargin() + header.getHeight());
        }
        if (docHdr.hasFooter()) {
            int ftr = sectOn.getHeaderFooterIndex(fieldData.getPageIndex(), false, fieldData.getTotalPages());
            PageHeader footer = sectOn.getPageHeader(ftr);
            // The bottom is raised above a non-empty footer. With page height 15840, footer margin
            // 720 and footer height 300, y2 is at most 15840 - 1020 = 14820.
            if (!footer.isEmpty())
                y2 = Math.min(y2, sectOn.getPageHeight().getValue() - (sectOn.getFooterMargin() + footer.getHeight()));
        }

        BorderStroker stroker = new BorderStroker(theme, pageWriter, height);
        // The sides go top, right, bottom, left and end back at the start point, so finish() can
        // close the path there.
        stroker.moveTo(x1, y1);
        stroker.drawBorderTo(top, x2, y1);
        stroker.drawBorderTo(right, x2, y2);
        stroker.drawBorderTo(bottom, x1, y2);
        stroker.drawBorderTo(left, x1, y1);
        stroker.finish();
    }

    /**
     * return the order of rendering of this object
     *
     * @return the order of rendering of this object
     */
    public int getType() {
        return type;
    }

    /**
     * return an object containing parameters for this paint (ElementBlock, ElementShape, ElementTextbox, etc
     *
     * @return an object containing parameters for this paint (ElementBlock, ElementShape, ElementTextbox, etc
     */
    public Object getContent() {
        return content;
    }

    /**
     * used to sort objects in page z order.
     *
     * @param obj the object to compare this object to.
     * @return the difference in type, else the difference in position, 0 if it does not matter.
     */
    @Override
    public int compareTo(Object obj) {
        // Objects of any other class compare as equal.
        if (!(obj instanceof RenderOrder))
            return 0;
        RenderOrder po = (RenderOrder) obj;

        // Types span a small range, so this difference cannot overflow. Within one type, the lower
        // block position is painted first.
        int typeDiff = type - po.type;
        if (typeDiff != 0)
            return typeDiff;

        int rtn = (int) (position - po.position);
        if (rtn != 0)
            return rtn;

        return 0;
    }

    /**
     * paints a text line (for highlight color),
     */
    public static class TextLinePainter {

        public final static int MODE_DEFAULT = 0;
        public final static int MODE_SINGLE = 1;
        public final static int MODE_DOUBLE = 2;
        public final static int MODE_DASHED = 3;
        public final static int MODE_DOTTED = 4;
        public final static int MODE_WAVY = 5;
        public final static int MODE_HEAVY = 6;

        private ArrayList<Element> elements;
        private ElementSection section;
        private ElementMark mark;
        private RectangleInt crop;
        private ElementPara para;
        private ElementLine line;
        private ElementChar character;
        private int mode;
        private float rotation;

        /**
         * create TextLinePainter class
         *
         * @param elements the text elements (either one or an array of ElementChar)
         * @param section  outbut section
         * @param mark     field params (calculate on this page), may be null if not in a header/footer
         * @param crop     cropping rectangle
         * @param para     paragraph (highlight start/stop)
         * @param line     paragraph line (for Y value)
         * @param character paragraph character (for X value)
         * @param mode     TextLinePainter.MODE_*
         * @param rotation rotation in reverse degree.
         */
        public TextLinePainter(ArrayList<Element> elements, ElementSection section, ElementMark mark, RectangleInt crop, ElementPara para,
                               ElementLine line, ElementChar character, int mode, float rotation) {
            // When the line is the paragraph's own and the paragraph asks for a dotted line, the
            // default mode becomes MODE_DOTTED. An explicit mode is kept.
            if (para.getReferenceId() == line.getReferenceId() && para.getParaProperties().useDottedLine() && mode == MODE_DEFAULT)
                mode = MODE_DOTTED;

            // The list is copied, so later changes to the caller's list do not change what is
            // drawn. The elements themselves are shared.
            this.elements = new ArrayList<Element>(elements);
            this.section = section;
            this.mark = mark;
            this.crop = crop;
            this.para = para;
            this.line = line;
            this.character = character;
            this.mode = mode;
            this.rotation = rotation;
        }

        /**
         * Draw the line.
         *
         * @param pageWriter output writing
         * @throws java.io.IOException Stream write error.
         */
        public void draw(PageRenderer pageWriter) throws IOException, OutputLimitationException {
            pageWriter.renderLine(elements, section, mark, crop, para, line, character, mode, rotation);
        }
    }

    /**
     * paints a picture
     */
    public static class PicturePainter {

        // note these are all temporary objects (just used to generate the layout).
        private ElementPict pict;
        private ElementLink link;
        private RectangleInt crop;

        /**
         * create a PicturePainter object
         *
         * @param pict   the picture element
         * @param link   link or null if none
         * @param crop   cropping rectangle
         */
        public PicturePainter(ElementPict pict, ElementLink link, RectangleInt crop) {
            this.pict = pict;
            this.link = link;
            this.crop = crop;
        }

        /**
         * Draws the picture.
         *
         * @param pageWriter output page writer
         * @param dpi        dpi of picture if known, 0 if unknown, -1 if vector eg wmf)
         * @param height     height of current page
         * @throws java.io.IOException Throws exception if reading an image but there were I/O errors.
         */
        public void draw(PageRenderer pageWriter, int height, int dpi) throws IOException {
            // The writer takes height first and dpi fourth, a different order from this method's
            // parameters.
            pageWriter.drawPict(height, crop, pict, dpi, link, pict.getBidi().getValue() ? -1 : 0);
        }

        public ElementPict getPict() {
            return pict;
        }
    }

    /**
     * paints a paragraph border
     */
    public static class ParaBorderPainter {

        // note these are all temporary objects (just used to generate the layout).
        private ElementPara paraStart;
        private ElementPara paraEnd;
        private Theme theme;

        /**
         * create ParaBorderPainter class
         *
         * @param theme      theme for this doc
         * @param paraStart  paragraph (top of border)
         * @param paraEnd    paragraph (bottom of border)
         */
        public ParaBorderPainter(Theme theme, ElementPara paraStart, ElementPara paraEnd) {
            this.theme = theme;
            this.paraStart = paraStart;
            this.paraEnd = paraEnd;
        }

        /**
         * draw the paragraph border for this grouping of paragraphs
         *
         * @param pageWriter output page writer
         * @param height     height of current page
         */
        public void draw(PageRenderer pageWriter, int height) {
            // A null start paragraph draws nothing. Otherwise paraEnd must be non-null as well.
            if (paraStart == null)
                return;

            // The box spans from the top of paraStart to the bottom of paraEnd, taking its left
            // edge from paraStart and its right edge from paraEnd. All four border styles come
            // from paraStart.
            RectangleInt topRect = paraStart.getBounds();
            RectangleInt botRect = paraEnd.getBounds();

            BorderStroker stroker = new BorderStroker(theme, pageWriter, height);

            // A visible left side moves out by its padding plus half its width, or by half its
            // width when there is no padding. Padding 80 and width 30 give x - 95. Widths are
            // halved with integer division, so a width of 15 gives 7.
            int x1 = topRect.x;
			if (!paraStart.getParaProperties().getBorders().getLeft().isNone()) {
				if (paraStart.getParaProperties().getBorders().getLeft().getPadding() != null)
					x1 -= paraStart.getParaProperties().getBorders().getLeft().getPadding() + (paraStart.getParaProperties().getBorders().getLeft().getWidth() / 2);
				else
					x1 -= paraStart.getParaProperties().getBorders().getLeft().getWidth() / 2;       // to edge of margin
			}
            int y1 = topRect.y;
			if (!paraStart.getParaProperties().getBorders().getTop().isNone()) {
				if (paraStart.getParaProperties().getBorders().getTop().getPadding() != null)
					y1 -= paraStart.getParaProperties().getBorders().getTop().getPadding() + (paraStart.getParaProperties().getBorders().getTop().getWidth() / 2);
				else
					y1 -= paraStart.getParaProperties().getBorders().getTop().getWidth() / 2;       // to edge of margin
			}

            int x2 = botRect.x + botRect.width;
			if (!paraStart.getParaProperties().getBorders().getRight().isNone()) {
				if (paraStart.getParaProperties().getBorders().getRight().getPadding() != null)
					x2 -= paraStart.getParaProperties().getBorders().getRight().getPadding() + (paraStart.getParaProperties().getBorders().getRight().getWidth() / 2);
				else
					x2 -= paraStart.getParaProperties().getBorders().getRight().getWidth() / 2;       // to edge of margin
			}
            int y2 = (botRect.y + botRect.height);
			if (!paraStart.getParaProperties().getBorders().getBottom().isNone()) {
				if (paraStart.getParaProperties().getBorders().getBottom().getPadding() != null)
					y2 -= paraStart.getParaProperties().getBorders().getBottom().getPadding() + (paraStart.getParaProperties().getBorders().getBottom().getWidth() / 2);
				else
					y2 -= paraStart.getParaProperties().getBorders().getBottom().getWidth() / 2;       // to edge of margin
			}
            stroker.moveTo(x1, y1);
            stroker.drawBorderTo(paraStart.getParaProperties().getBorders().getTop(), x2, y1);
            stroker.drawBorderTo(paraStart.getParaProperties().getBorders().getRight(), x2, y2);
            stroker.drawBorderTo(paraStart.getParaProperties().getBorders().getBottom(), x1, y2);
            stroker.drawBorderTo(paraStart.getParaProperties().getBorders().getLeft(), x1, y1);
            stroker.finish();
        }
    }

    /**
     * paints a paragraph shading
     */
    public static class ParaShadingPainter {

        // note these are all temporary objects (just used to generate the layout).
        private ElementPara paraStart;
        private ElementPara paraEnd;
        private Theme theme;

        /**
         * create ParaShadingPainter class
         *
         * @param theme      theme for this doc
         * @param paraStart  paragraph (top of border)
         * @param paraEnd    paragraph (bottom of border)
         */
        public ParaShadingPainter(Theme theme, ElementPara paraStart, ElementPara paraEnd) {
            this.theme = theme;
            this.paraStart = paraStart;
            this.paraEnd = paraEnd;
        }

        /**
         * draw the paragraph shading for this grouping of paragraphs
         *
         * @param pageWriter output page writer
         * @param height     height of current page
         */
        public void draw(PageRenderer pageWriter, int height) {
            // A null start paragraph draws nothing. Otherwise paraEnd must be non-null as well.
            if (paraStart == null)
                return;

            RectangleInt topRect = paraStart.getBounds();
            RectangleInt botRect = paraEnd.getBounds();

            if (!paraStart.getParaProperties().getShading().isNone()) {
                ElementChar firstChar = Element.getFirstChar(paraStart);
                RgbColor clr = paraStart.getParaProperties().getShading().resolve(theme, firstChar);
                // The shading sits inside the top and bottom border widths and extends left and
                // right by the side spacings. For example, height 15840, top y 1440 and top width
                // 20 give yTop = (15840 - 1460) / 20 = 719.
                float yTop = (height - (topRect.y + paraStart.getParaProperties().getBorders().getTop().getWidth())) / 20.0f;
                float yBottom = (height - (botRect.y + botRect.height - paraStart.getParaProperties().getBorders().getBottom().getWidth())) / 20.0f;
                pageWriter.drawArc((topRect.x - paraStart.getParaProperties().getBorders().getLeft().getSpacing()) / 20.0f, yBottom, (topRect.width + paraStart.getParaProperties().getBorders().getLeft().getSpacing() + paraStart.getParaProperties().getBorders().getRight().getSpacing())
                        / 20.0f, yTop - yBottom, clr.getRed(), clr.getGreen(), clr.getBlue());
            }
        }
    }

    /**
     * paints a text box border
     */
    public static class TextboxBorderPainter {

        // note these are all temporary objects (just used to generate the layout).
        private ElementTextbox textbox;
        private Theme theme;

        /**
         * create TextboxBorderPainter class
         *
         * @param theme   theme for this doc
         * @param textbox textbox area
         */
        public TextboxBorderPainter(Theme theme, ElementTextbox textbox) {
            this.theme = theme;
            this.textbox = textbox;
        }

        /**
         * draw the textbox border for this textbox
         *
         * @param pageWriter output page writer
         * @param height     height of current page
         */
        public void draw(PageRenderer pageWriter, int height) {
            if (textbox.getParent() instanceof ElementShape)
                return;     // we draw shapes separately
            // Output y is flipped, so yTop is greater than yBottom for a box of positive height.
            float xLeft = textbox.getPosX() / 20.0f;
            float xRight = (textbox.getPosX() + textbox.getWidth()) / 20.0f;
            float yTop = (height - textbox.getPosY()) / 20.0f;
            float yBottom = (height - (textbox.getPosY() + textbox.getHeight())) / 20.0f;

            // A missing or none border draws nothing, and a border without a color is drawn black.
            Border border = textbox.getBorder();
            if (border == null || border.isNone())
                return;

            pageWriter.setLineWidth(border.getWidth() / 20.0f);
            RgbColor clr = (border.getColor() == null ? null : border.getColor().resolve(theme, null));
            if (clr == null)
                clr = RgbColor.BLACK;
            pageWriter.setColor(clr.getRed(), clr.getGreen(), clr.getBlue());
            pageWriter.lineTo(xLeft, yTop);
            pageWriter.moveTo(xRight, yTop);
            pageWriter.moveTo(xRight, yBottom);
            pageWriter.moveTo(xLeft, yBottom);
            pageWriter.fillPath();
            pageWriter.closePath();
        }
    }

    /**
     * paints a text box fill color
     */
    public static class TextboxFillPainter {

        // note these are all temporary objects (just used to generate the layout).
        private ElementTextbox textbox;
        private Theme theme;

        /**
         * create TextboxFillPainter class
         *
         * @param theme   theme for this doc
         * @param textbox textbox area
         */
        public TextboxFillPainter(Theme theme, ElementTextbox textbox) {
            this.theme = theme;
            this.textbox = textbox;
        }

        /**
         * draw the textbox fill for this textbox
         *
         * @param pageWriter output page writer
         * @param height     height of current page
         */
        public void draw(PageRenderer pageWriter, int height) {
            if (textbox.getParent() instanceof ElementShape)
                return;     // we draw shapes separately
            float xLeft = textbox.getPosX() / 20.0f;
            float xRight = (textbox.getPosX() + textbox.getWidth()) / 20.0f;
            float yTop = (height - textbox.getPosY()) / 20.0f;
            float yBottom = (height - (textbox.getPosY() + textbox.getHeight())) / 20.0f;

            Background background = textbox.getBackground();
            // Fills only a background that is non-empty and has a color.
            if (background == null || background.isEmpty() || background.getColor() == null)
                return;

            RgbColor clr = background.resolveColor(theme);

            pageWriter.setLineWidth(0.0f);
            pageWriter.setFillColor(clr.getRed(), clr.getGreen(), clr.getBlue());
            pageWriter.setColor(clr.getRed(), clr.getGreen(), clr.getBlue());
            pageWriter.rectangle(xLeft, yBottom, xRight - xLeft, yTop - yBottom);
            pageWriter.strokePath();
            pageWriter.restoreState();
        }
    }

    /**
     * paints a table cell fill
     */
    public static class CellFillPainter {

        // note these are all temporary objects (just used to generate the layout).
        private Theme theme;
        private ElementTable table;
        private int rowIndex;
        private int cellIndex;

        /**
         * create CellFillPainter class
         *
         * @param theme    theme for this doc
         * @param table    table with cell
         * @param rowIndex row index
         * @param cellIndex cell index
         */
        public CellFillPainter(Theme theme, ElementTable table, int rowIndex, int cellIndex) {
            this.theme = theme;
            this.table = table;
            this.rowIndex = rowIndex;
            this.cellIndex = cellIndex;
        }

        /**
         * draw this
         *
         * @param pageWriter output page writer
         * @param height     height of current page
         */
        public void draw(PageRenderer pageWriter, int height) {
            ElementCell cell = table.getRow(rowIndex).getCell(cellIndex);
            RectangleInt rect = table.getCellRect(rowIndex, cellIndex, ElementTable.RECT_AREA.PADDING);
            ElementChar firstChar = Element.getFirstChar(cell);
            RgbColor clr = cell.getCellProperties().getShading().resolve(theme, firstChar);

            pageWriter.setLineWidth(0.0f);
            pageWriter.setFillColor(clr.getRed(), clr.getGreen(), clr.getBlue());
            pageWriter.setColor(clr.getRed(), clr.getGreen(), clr.getBlue());
            // The rectangle is anchored at its lower-left corner, so the y passed is the flipped
            // bottom edge.
            pageWriter.rectangle(rect.x / 20.0f, (height - rect.getBottom()) / 20.0f, rect.width / 20.0f, rect.height / 20.0f);
            pageWriter.strokePath();
        }
    }

    /**
     * paints a line
     */
    public static class LinePainter {

        // note these are all temporary objects (just used to generate the layout).
        private Theme theme;
        private Border border;
        private PointInt start;
        private PointInt end;

        /**
         * create LinePainter class
         *
         * @param theme   theme for this doc
         * @param border  border line defn (width, color, etc)
         * @param start   start point
         * @param end     end point
         */
        public LinePainter(Theme theme, Border border, PointInt start, PointInt end) {
            this.theme = theme;
            this.border = border;
            this.start = start;
            this.end = end;
        }

        /**
         * draw this
         *
         * @param pageWriter output page writer
         * @param height     height of current page
         */
        public void draw(PageRenderer pageWriter, int height) {
            BorderStroker stroker = new BorderStroker(theme, pageWriter, height);
            stroker.moveTo(start.getX(), start.getY());
            stroker.drawBorderTo(border, end.getX(), end.getY());
            stroker.finish();
        }
    }

    /**
     * paints a table
     */
    public static class TablePainter {

        // note these are all temporary objects (just used to generate the layout).
        private Theme theme;
        private ElementTable table;

        /**
         * create TablePainter class
         *
         * @param theme   theme for this doc
         * @param table   table area
         */
        public TablePainter(Theme theme, ElementTable table) {
            this.theme = theme;
            this.table = table;
        }

        /**
         * Bumps a rectangle so the line is in the center.
         *
         * @param rect   rectangle to adjust
         * @param border border around rectangle
         */
        private static void insetByBorder(RectangleInt rect, BorderProperty border) {
            rect.setLeft(rect.x + (border.getLeft().getWidth() / 2));
            rect.setTop(rect.y + (border.getTop().getWidth() / 2));
            rect.setRight(rect.getRight() - (border.getRight().getWidth() / 2));
            rect.setBottom(rect.getBottom() - (border.getBottom().getWidth() / 2));
        }

        private static void drawBoxBorders(Theme theme, PageRenderer pageWriter, int height, RectangleInt rect, SegmentBorder top,
                                           SegmentBorder right, SegmentBorder bottom, SegmentBorder left) {
            // hasVisibleBorder is true when any side is double. Without doubles, the four sides go
            // into one stroker path so the corners join.
            if (!hasVisibleBorder(top, right, left, bottom)) {
                // no double lines - one path around the rect
                BorderStroker stroker = new BorderStroker(theme, pageWriter, height);
                stroker.moveTo(rect.x, rect.y);
                stroker.drawBorderTo(top, rect.getRight(), rect.y);
                stroker.drawBorderTo(right, rect.getRight(), rect.getBottom());
                stroker.drawBorderTo(bottom, rect.x, rect.getBottom());
                stroker.drawBorderTo(left, rect.x, rect.y);
                stroker.finish();
            } else {
                // draw each side on its own

                int prevTop = top.getStyle();
                int prevRight = right.getStyle();
                int prevBottom = bottom.getStyle();
                int prevLeft = left.getStyle();

                // top side
                BorderStroker stroker = new BorderStroker(theme, pageWriter, height);
                // The styles were captured before this call because the side painters rewrite a
                // double side's style to 1. That way the style 8 checks below still see the
                // original value.
                drawSideBorder(theme, pageWriter, top, height, rect.x, rect.y, rect.getRight(), rect.y);

                // right side
                drawRightSide(theme, pageWriter, right, height, rect.getRight(), rect.y, rect.getRight(), rect.getBottom());

                // bottom side
                drawBottomSide(theme, pageWriter, bottom, height, rect.getRight(), rect.getBottom(), rect.x, rect.getBottom());

                // left side
                drawLeftSide(theme, pageWriter, left, height, rect.x, rect.getBottom(), rect.x, rect.y);

                // top dots
                if (prevTop == 8) {
                    // For style 8, an extra stroke is drawn 40 outside the edge, running 35 past
                    // each end. The other three sides repeat this outward.
                    stroker = new BorderStroker(theme, pageWriter, height);
                    stroker.moveTo(rect.x - 35, rect.y - 40);
                    stroker.drawBorderTo(top, rect.getRight() + 35, rect.y - 40);
                    stroker.finish();
                }

                // right dots
                if (prevRight == 8) {
                    stroker = new BorderStroker(theme, pageWriter, height);
                    stroker.moveTo(rect.getRight() + 35, rect.y - 40);
                    stroker.drawBorderTo(right, rect.getRight() + 35, rect.getBottom() + 40);
                    stroker.finish();
                }

                // bottom dots
                if (prevBottom == 8) {
                    stroker = new BorderStroker(theme, pageWriter, height);
                    stroker.moveTo(rect.getRight() + 35, rect.getBottom() + 40);
                    stroker.drawBorderTo(bottom, rect.x - 35, rect.getBottom() + 40);
                    stroker.finish();
                }

                // left dots
                if (prevLeft == 8) {
                    stroker = new BorderStroker(theme, pageWriter, height);
                    stroker.moveTo(rect.x - 35, rect.getBottom() + 40);
                    stroker.drawBorderTo(left, rect.x - 35, rect.y - 40);
                    stroker.finish();
                }

                // Restores the styles saved above, since the side painters may have set them to 1.
                top.setType(prevTop);
                right.setType(prevRight);
                bottom.setType(prevBottom);
                left.setType(prevLeft);
            }
        }

        /**
         * Paints the top side; a double border is drawn as two single lines.
         */
        private static void drawSideBorder(Theme theme, PageRenderer pageWriter, SegmentBorder top, int height,
                                           int sx, int sy, int ex, int ey) {
            // Row 0 is the table's outer top edge. A double there gets the edge line plus an extra
            // line 20 above it, running 20 past each end. On inner rows, a double becomes two
            // single lines 10 above and 10 below the shared edge, 20 apart.
            if (top.getRow() == 0) {
                // double line - outer edge
                if (top.isDouble()) {
                    // Style 1 matches none of the stroker's dash cases, so each half of the double
                    // is stroked as a plain solid line.
                    top.setType(1);
                    drawSegment(theme, pageWriter, top, height, sx - 20, sy - 20, ex + 20, ey - 20);
                }
                drawSegment(theme, pageWriter, top, height, sx, sy, ex, ey);
            } else {
                // double line - inside
                if (top.isDouble()) {
                    top.setType(1);
                    drawSegment(theme, pageWriter, top, height, sx, sy - 10, ex, ey - 10);
                    drawSegment(theme, pageWriter, top, height, sx, sy + 10, ex, ey + 10);
                } else {
                    drawSegment(theme, pageWriter, top, height, sx, sy, ex, ey);
                }
            }
        }

        /**
         * Paints the right side; a double border is drawn as two single lines.
         */
        private static void drawRightSide(Theme theme, PageRenderer pageWriter, SegmentBorder right, int height,
                                          int sx, int sy, int ex, int ey) {
            // The outer right edge is the cell whose index equals maxColumn. There, the edge line
            // itself stops 10 short of the bottom end, and inner doubles split 10 to either side.
            if (right.getColumn() == maxColumn) {
                // double line - outer edge
                if (right.isDouble()) {
                    right.setType(1);
                    drawSegment(theme, pageWriter, right, height, sx + 20, sy - 20, ex + 20, ey + 10);
                }
                drawSegment(theme, pageWriter, right, height, sx, sy, ex, ey - 10);
            } else {
                // double line - inside
                if (right.isDouble()) {
                    right.setType(1);
                    drawSegment(theme, pageWriter, right, height, sx + 10, sy, ex + 10, ey);
                    drawSegment(theme, pageWriter, right, height, sx - 10, sy, ex - 10, ey);
                } else {
                    drawSegment(theme, pageWriter, right, height, sx, sy, ex, ey);
                }
            }
        }

        /**
         * These fields are shared by all TablePainter instances. draw() raises them to the largest
         * row and cell index of any cell with borders, then puts them back to -1 when done.
         * drawRightSide and drawBottomSide compare against them, so their values mean something
         * only during draw().
         */
        private static int maxColumn = -1;
        private static int maxRow = -1;
        /**
         * Paints the bottom side; a double border is drawn as two single lines.
         */
        private static void drawBottomSide(Theme theme, PageRenderer pageWriter, SegmentBorder bottom, int height,
                                           int sx, int sy, int ex, int ey) {
            // The outer bottom edge is the row equal to maxRow. Elsewhere, doubles split 10 above
            // and 10 below the edge.
            if (bottom.getRow() == maxRow) {
                // double line - outer edge
                if (bottom.isDouble()) {
                    bottom.setType(1);
                    drawSegment(theme, pageWriter, bottom, height, sx + 20, sy + 10, ex - 20, ey + 10);
                }
                drawSegment(theme, pageWriter, bottom, height, sx, sy - 10, ex, ey - 10);
            } else {
                // double line - inside
                if (bottom.isDouble()) {
                    bottom.setType(1);
                    drawSegment(theme, pageWriter, bottom, height, sx, sy + 10, ex, ey + 10);
                    drawSegment(theme, pageWriter, bottom, height, sx, sy - 10, ex, ey - 10);
                } else {
                    drawSegment(theme, pageWriter, bottom, height, sx, sy, ex, ey);
                }
            }
        }

        /**
         * Paints the left side; a double border is drawn as two single lines.
         */
        private static void drawLeftSide(Theme theme, PageRenderer pageWriter, SegmentBorder left, int height,
                                         int sx, int sy, int ex, int ey) {
            // Column 0 is the outer left edge, and its double adds a line 20 further out.
            if (left.getColumn() == 0) {
                // double line - outer edge
                if (left.isDouble()) {
                    left.setType(1);
                    drawSegment(theme, pageWriter, left, height, sx - 20, sy + 10, ex - 20, ey - 20);
                }
                drawSegment(theme, pageWriter, left, height, sx, sy - 10, ex, ey);
            } else {
                // double line - inside
                if (left.isDouble()) {
                    left.setType(1);
                    drawSegment(theme, pageWriter, left, height, sx - 10, sy, ex - 10, ey);
                    drawSegment(theme, pageWriter, left, height, sx + 10, sy, ex + 10, ey);
                } else {
                    drawSegment(theme, pageWriter, left, height, sx, sy, ex, ey);
                }
            }
        }

        /**
         * Draw a simple, unbroken segment from the start to the end point.
         */
        private static void drawSegment(Theme theme, PageRenderer pageWriter, Border border, int height, int sx, int sy, int ex, int ey) {
            BorderStroker stroker = new BorderStroker(theme, pageWriter, height);
            stroker.moveTo(sx, sy);
            stroker.drawBorderTo(border, ex, ey);
            stroker.finish();
        }

        /**
         * Returns true if any of the four borders is a double border.
         *
         * @param top    top border
         * @param right  right border
         * @param bottom bottom border
         * @param left   left border
         * @return <code>true</code> if at least one of the four borders is double
         */
        private static boolean hasVisibleBorder(Border top, Border right, Border bottom, Border left) {
            // Every side is tested the same way, so the result does not depend on the order in
            // which the four borders are passed.
            return !(!top.isDouble()
                    && !right.isDouble()
                    && !bottom.isDouble()
                    && !left.isDouble());
        }

        private static class CellBorderSet {

            ElementCell cell;
            RectangleInt rect;
            SegmentBorder top;
            SegmentBorder right;
            SegmentBorder bottom;
            SegmentBorder left;

            /**
             * Returns true if all borders are none.
             *
             * @return <code>true</code> if all borders are none
             */
            public boolean hasNoBorders() {
                return top.isNone() && right.isNone() && bottom.isNone() && left.isNone();
            }
        }

        /**
         * A Border that carries the row and cell index of its cell. The side painters use these to
         * tell outer edges from inner ones.
         */
        private static class SegmentBorder extends Border {

            private int row;
            private int column;

            public SegmentBorder(Border source) {
                super(source);
            }

            public int getRow() {
                return row;
            }

            public void setRow(int row) {
                this.row = row;
            }

            public int getColumn() {
                return column;
            }

            public void setColumn(int column) {
                this.column = column;
            }

            /**
             * Writes the style field directly. drawBoxBorders saves and restores it around the
             * side painters.
             */
            public void setType(int type) {
                this.style = type;
            }
        }

        public void draw(PageRenderer pageWriter, int height) {
            // table border
            if (table.getTableProperties().getCellSpacing() > 0) {
                // With cell spacing, the table gets its own outline. It runs from the top of the
                // first row's spacing area to the bottom of the last row's.
                BorderProperty border = table.getTableProperties().getBorders();
                RectangleInt rect = table.getRowRect(0, ElementTable.RECT_AREA.SPACING);
                RectangleInt lastRect = table.getRowRect(table.getRowCount() - 1, ElementTable.RECT_AREA.SPACING);
                rect.setBottom(lastRect.getBottom());
                drawBoxBorders(theme, pageWriter, height, rect,
                        new SegmentBorder(border.getTop()),
                        new SegmentBorder(border.getRight()),
                        new SegmentBorder(border.getBottom()),
                        new SegmentBorder(border.getLeft()));
            }

            ArrayList<CellBorderSet> cellBorders = new ArrayList<CellBorderSet>();
            int numRows = table.getRowCount();
            for (int rowIndex = 0; rowIndex < numRows; rowIndex++) {
                ElementRow prevRow = (rowIndex == 0 ? null : table.getRow(rowIndex - 1));
                ElementRow row = table.getRow(rowIndex);
                ElementRow nextRow = (rowIndex == numRows - 1 ? null : table.getRow(rowIndex + 1));
                int numCells = row.getCellCount();
                int columnIndex = 0;
                for (int cellIndex = 0; cellIndex < numCells; cellIndex++) {
                    ElementCell cell = row.getCell(cellIndex);
                    BorderProperty border = cell.getCellProperties().getBorders();
                    // TODO - may want to check if neighbor cells have borders?
                    if (!border.isNone()) {
                        CellBorderSet cellBorder = new CellBorderSet();
                        cellBorder.cell = cell;
                        cellBorder.rect = table.getCellRect(rowIndex, cellIndex, ElementTable.RECT_AREA.BORDER);
                        // The top edge moves down by half the top width. The bottom edge moves up
                        // by half its width in the last row and down by half in other rows, so a
                        // bottom width of 30 shifts it by 15.
                        cellBorder.rect.setTop(cellBorder.rect.y + (border.getTop().getWidth() / 2));
                        if (rowIndex == numRows - 1)
                            cellBorder.rect.setBottom(cellBorder.rect.getBottom() - (border.getBottom().getWidth() / 2));
                        else
                            cellBorder.rect.setBottom(cellBorder.rect.getBottom() + (border.getBottom().getWidth() / 2));
                        boolean useBorder = true;

                        int spacing = table.getTableProperties().getCellSpacing();
                        // can't have borders-collapse on non-rectangular cells!!!
                        if (cell.isMerged() && !cell.isMergeStart())
                            useBorder = false;
                        else {
                            // top
                            int prevCellIndex = (prevRow == null ? -1 : prevRow.getCellIndexAtColumn(columnIndex));
                            // The top side is kept in four cases: there is no cell above at this
                            // grid column, the cell above does not take priority, this cell does
                            // take priority, or cell spacing keeps the two edges apart.
                            useBorder = (
                                    prevCellIndex == -1
                                            || prevCellIndex == prevRow.getCellCount()
                                            || (!prevRow.getCellAtColumn(columnIndex).hasPriority("bottom", cell, "top"))
                                            || cell.hasPriority("top", prevRow.getCellAtColumn(columnIndex), "bottom")
                                            || spacing > 0
                            );
                        }
                        // A merged cell that is not the merge start gets no top side, because
                        // useBorder was set false for it above.
                        cellBorder.top = (useBorder ? new SegmentBorder(border.getTop()) : new SegmentBorder(Border.NONE));
                        cellBorder.top.setRow(rowIndex);
                        cellBorder.top.setColumn(cellIndex);

                        if (cell.isMerged() && !cell.isMergeEnd())
                            useBorder = false;
                        else {
                            int nextCellIndex = (nextRow == null ? -1 : nextRow.getCellIndexAtColumn(columnIndex));
                            // This mirrors the top-side rule, tested against the cell below at the
                            // same grid column.
                            useBorder = (
                                    nextCellIndex == -1
                                            || nextCellIndex >= nextRow.getCellCount()
                                            || (!nextRow.getCellAtColumn(columnIndex).hasPriority("top", cell, "bottom"))
                                            || cell.hasPriority("bottom", nextRow.getCellAtColumn(columnIndex), "top")
                                            || spacing > 0
                            );
                        }
                        // A merged cell that is not the merge end gets no bottom side.
                        cellBorder.bottom = (useBorder ? new SegmentBorder(border.getBottom()) : new SegmentBorder(Border.NONE));
                        cellBorder.bottom.setRow(rowIndex);
                        cellBorder.bottom.setColumn(cellIndex);

                        // we just need to compare the same side of the prev cell (right) with this side (left)
                        useBorder = (
                                cellIndex == 0
                                        || (!row.getCell(cellIndex - 1).hasPriority("right", cell, "left"))
                                        || spacing > 0
                        );
                        // With no cell spacing, a cell's left side and the previous cell's right
                        // side are the same line. The right side is kept only when the earlier
                        // cell has priority, and the left side only when it does not, so exactly
                        // one of the two is drawn. With spacing above 0, both are drawn.
                        cellBorder.left = (useBorder ? new SegmentBorder(border.getLeft()) : new SegmentBorder(Border.NONE));
                        cellBorder.left.setRow(rowIndex);
                        cellBorder.left.setColumn(cellIndex);

                        // we just need to compare the same side of the this cell (right) with next cell (left)
                        useBorder = (
                                cellIndex == numCells - 1
                                        || (cell.hasPriority("right", row.getCell(cellIndex + 1), "left"))
                                        || spacing > 0
                        );
                        cellBorder.right = (useBorder ? new SegmentBorder(border.getRight()) : new SegmentBorder(Border.NONE));
                        cellBorder.right.setRow(rowIndex);
                        cellBorder.right.setColumn(cellIndex);

                        maxRow = Math.max(rowIndex, maxRow);
                        maxColumn = Math.max(cellIndex, maxColumn);
                        // A cell whose four sides all resolved to none is dropped.
                        if (!cellBorder.hasNoBorders())
                            cellBorders.add(cellBorder);
                    }
                    // columnIndex is the grid column, advanced by each cell's span, and is used to
                    // find the cells above and below. cellIndex is only the position within the
                    // row. For example, spans of 2 and 1 give grid columns 0 and 2 for cell
                    // indexes 0 and 1.
                    columnIndex += cell.getColumnSpan();
                }
            }
            // now draw all
            for (CellBorderSet cellBorder : cellBorders) {
                drawBoxBorders(theme, pageWriter, height, cellBorder.rect, cellBorder.top, cellBorder.right,
                        cellBorder.bottom, cellBorder.left);
            }
            // Resets the shared maxima so the next table starts from -1.
            maxColumn = -1;
            maxRow = -1;
        }
    }

    /**
     * paints a shape
     */
    public static class ShapePainter {

        private ElementShape shape;
        private Theme theme;

        /**
         * create ShapePainter class
         *
         * @param shape the shape to draw
         * @param theme theme for this doc
         */
        public ShapePainter(ElementShape shape, Theme theme) {
            this.shape = shape;
            this.theme = theme;
        }

        /**
         * draw this
         *
         * @param pageWriter output page writer
         * @param height     height of current page
         * @throws java.io.IOException Stream write error.
         */
        public void draw(PageRenderer pageWriter, int height) throws IOException {
            pageWriter.drawShape(shape, theme);
        }
    }

    /**
     * strokes border segments, joining consecutive straight runs that share width, dash and color into one path
     */
    private static class BorderStroker {
        /**
         * Input coordinates are twentieths of an output unit, with y growing downward. Each
         * written point is (x / 20, (height - y) / 20), so height 15840 and y 720 give an output y
         * of 756.
         */
        private Theme theme;
        private PageRenderer pageWriter;
        private int strokeWidth = -1;
        private int dashOn = -1;
        private int dashOff = -1;
        private ColorProperty color = null;
        private boolean pathOpen;
        private int startX = 0;
        private int startY = 0;
        private int runStartX = -1;
        private int runStartY = -1;
        private int lastX = 0;
        private int lastY = 0;
        private int runMode = 0;
        private int height;

        public BorderStroker(Theme theme, PageRenderer pageWriter, int height) {
            this.theme = theme;
            this.pageWriter = pageWriter;
            this.height = height;
        }

        /**
         * Sets both the path start and the current point. Nothing is written yet; pathOpen stays
         * true until a visible border writes this start point.
         */
        public void moveTo(int x, int y) {
            lastX = startX = x;
            lastY = startY = y;
            pathOpen = true;
        }

        /**
         * Ends the current piece. If anything was drawn since its start point, the pending run
         * endpoint is written and the path closed. Afterwards no run is pending, and the next
         * visible border writes a fresh start point.
         */
        private void flushRun() {
            if (!pathOpen) {
                if (runStartX != -1)
                    pageWriter.moveTo(runStartX / 20.0f, (height - runStartY) / 20.0f);
                pageWriter.closePath();
            }
            pathOpen = true;
            runStartX = runStartY = -1;
            runMode = 0;
        }

        /**
         * Returns 1 when x is unchanged from the last point (vertical step), 2 when y is unchanged
         * (horizontal step) and 0 for a diagonal. A zero-length step returns 1.
         */
        private int runAxis(float x, float y) {
            if (lastX == x)
                return 1;
            if (lastY == y)
                return 2;
            return 0;
        }

        /**
         * Draw a border from the current point to the given point.
         *
         * @param border border line defn (width, color, etc)
         * @param x      ending x
         * @param y      ending y
         */
        public void drawBorderTo(Border border, int x, int y) {
            // A null or none border leaves a gap. The open piece is ended and the current point
            // jumps to the endpoint, so the next visible side starts there.
            if (border == null || border.isNone()) {
                flushRun();
                lastX = startX = x;
                lastY = startY = y;
                return;
            }

            // Dash lengths use the same units as widths, and 32000 on with 0 off means solid.
            // Style 4 uses the width for both on and off, and style 5 uses four times the width
            // for both. Style 20 uses four times the width on and one width off, so width 10 gives
            // 40 on and 10 off. Any other style stays solid.
            int brdrUnitsOn = 32000;
            int brdrUnitsOff = 0;
            switch (border.getStyle()) {
                case 4:
                    brdrUnitsOn = brdrUnitsOff = border.getWidth();
                    break;
                case 5:
                    brdrUnitsOn = brdrUnitsOff = border.getWidth() * 4;
                    break;
                case 20:
                    brdrUnitsOn = border.getWidth() * 4;
                    brdrUnitsOff = border.getWidth();
                    break;
            }

            // if it is the start of the new segment, record the starting point
            if (!pathOpen && (border.getWidth() != strokeWidth || brdrUnitsOff != dashOff || brdrUnitsOn != dashOn
                    || color == null || !color.equals(border.getColor()))) {
                flushRun();
                // Restarts from the current point, so the new piece joins the end of the previous
                // one.
                lastX = startX = lastX;
                lastY = startY = lastY;
            }

            // Width, dash and color are cached and sent to the writer only when they change. Their
            // starting values of -1 and null make the first visible border send its own.
            if (border.getWidth() != strokeWidth) {
                strokeWidth = border.getWidth();
                pageWriter.setLineWidth(strokeWidth / 20.0f);
            }
            if (brdrUnitsOff != dashOff || brdrUnitsOn != dashOn) {
                dashOn = brdrUnitsOn;
                dashOff = brdrUnitsOff;
                if (dashOn == 32000)
                    pageWriter.newPath();       // solid line
                else {
                    // Dash lengths are divided by 20 into output units and raised to at least 1.
                    // For example, width 10 with style 4 gives 0.5, which becomes 1.
                    float on = brdrUnitsOn / 20.0f;
                    on = Math.max(1.0f, on);
                    float off = brdrUnitsOff / 20.0f;
                    off = Math.max(1.0f, off);
                    pageWriter.setRgb(on, off, 0.0f);
                }
            }
            if (color == null || !color.equals(border.getColor())) {
                color = border.getColor();
                if (color == null)
                    pageWriter.setColor(0, 0, 0);
                else {
                    RgbColor rgb = color.resolve(theme, null);
                    pageWriter.setColor(rgb.getRed(), rgb.getGreen(), rgb.getBlue());
                }
            }
            // The start point of a piece is written only when its first visible border arrives, so
            // a piece made only of none borders writes nothing.
            if (pathOpen) {
                pageWriter.lineTo(startX / 20.0f, (height - startY) / 20.0f);
                pathOpen = false;
            }

            // Straight runs are merged: while successive endpoints stay on one horizontal or
            // vertical line, only the newest endpoint is held in runStartX/runStartY and nothing
            // is written. Example: (0,0) to (100,0) then to (200,0) keeps only (200,0); turning
            // down to (200,100) writes (200,0) and starts a vertical run.
            int testMode = runAxis(x, y);
            // A runStartX of -1 means no run point is pending, so the first straight step only
            // records its endpoint.
            if (testMode != 0 && runStartX == -1) {
                // individual line
                lastX = runStartX = x;
                lastY = runStartY = y;
                runMode = testMode;
                return;
            } else if (runStartX == x && runMode == 1 && testMode == 1) {
                // same X (vertical) run
                lastX = runStartX = x;
                lastY = runStartY = y;
                return;
            } else if (runStartY == y && runMode == 2 && testMode == 2) {
                // same Y (horizontal) run
                lastX = runStartX = x;
                lastY = runStartY = y;
                return;
            }
            // flush the pre-run
            if (runStartX != -1)
                pageWriter.moveTo(runStartX / 20.0f, (height - runStartY) / 20.0f);
            // A diagonal step reaches Assertions.fail(). If that returns, the endpoint is written
            // at once and no run is left pending.
            if (testMode == 0) {
                // diagonal run - output
                Assertions.fail();
                pageWriter.moveTo(x / 20.0f, (height - y) / 20.0f);
                lastX = x;
                lastY = y;
                runStartX = runStartY = -1;
                runMode = 0;
            } else {
                // individual line
                lastX = runStartX = x;
                lastY = runStartY = y;
                runMode = testMode;
            }
        }

        /**
         * Must follow the last drawBorderTo, since the final run endpoint is held back until here.
         * newPath and restoreState run whether or not anything was drawn.
         */
        public void finish() {
            if (!pathOpen) {
                if (runStartX != -1) {
                    if (runStartX == startX && runStartY == startY)
                        pageWriter.fillPath();      // the run ends where the path started
                    else
                        pageWriter.moveTo(runStartX / 20.0f, (height - runStartY) / 20.0f);
                }
                pageWriter.closePath();
            }
            pageWriter.newPath();
            pageWriter.restoreState();
        }
    }

    private static class BorderEdge {
        int coord;
        Border border;

        private BorderEdge(int coord, Border border) {
            this.coord = coord;
            this.border = border;
        }
    }
}
