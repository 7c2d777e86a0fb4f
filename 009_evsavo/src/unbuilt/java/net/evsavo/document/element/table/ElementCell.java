/*
 * Models one table cell in the document tree. It holds a ListBody of block content, an
 * ElementCellProps, layout geometry, merge markers and a typed value (state byte, string text and
 * an Object value). Copies go through the copy constructor and copyFrom, and copy() then picks how
 * props and body are rebuilt. Layout code reads the body through DocIterator in computeBounds
 * (placed extent) and measure (min/max widths), and hasWinningBorder decides which of two crossing
 * cell borders is drawn. Neighbouring cells are linked by the leftCell, rightCell, belowCell and
 * prevCell fields, and the IElementPageBreak methods reuse leftCell as the next link and prevCell
 * as the previous link.
 */
package net.evsavo.document.element.table;

import java.io.IOException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.ListIterator;

import net.evsavo.document.Border;
import net.evsavo.document.BorderProperty;
import net.evsavo.document.DocIterator;
import net.evsavo.document.Document;
import net.evsavo.document.Hyperlink;
import net.evsavo.document.IndentProperty;
import net.evsavo.document.ListBody;
import net.evsavo.document.PointInt;
import net.evsavo.document.RectangleInt;
import net.evsavo.document.Theme;
import net.evsavo.document.model.CellContentProps;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementBlock;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementDisplay;
import net.evsavo.document.element.ElementLine;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementPict;
import net.evsavo.document.element.ElementSection;
import net.evsavo.document.element.ElementText;
import net.evsavo.document.element.IElementPageBreak;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.env.Diagnostics;
import net.evsavo.util.AssertException;
import net.evsavo.util.xml.Element2;
import net.evsavo.util.CellRanges;
import net.evsavo.xmlreport.layout.DocumentHandler;

public class ElementCell extends Element implements IElementPageBreak {

    // values for the cell state
    public static final byte STATE_NONE = 0;
    public static final byte STATE_NUMBER = 1;
    public static final byte STATE_STRING = 2;
    public static final byte STATE_BOOLEAN = 3;
    public static final byte STATE_DATE = 4;
    public static final byte STATE_SPAN = 5;
    public static final byte STATE_ERROR = 6;
    public static final byte STATE_SPAN_STRING = 7;

    /**
     * Defaults for a fresh cell: no merge (rowSpan 0, no target), one column wide, width -1, state
     * STATE_NONE, and an empty body owned by this cell.
     */
    public ElementCell() {
        this.props = new ElementCellProps(this);
        this.bounds = null;
        this.body = new ListBody(this);
        this.padding = 0;
        this.rowSpan = 0;
        this.mergeTarget = null;
        this.mergeLast = false;
        this.colSpan = 1;
        this.width = -1;
        this.noWrap = false;
        this.fitText = false;
        this.locked = false;
        this.clipBounds = null;
        this.state = 0;
        this.text = null;
        this.linkTarget = null;
        this.value = null;
        this.shadowSet = null;
        this.borderSet = null;
        this.hyperlink = null;
        this.origin = null;
    }

    /**
     * When movedOut is true, copyFrom gives this cell a copy of the source body reparented to it.
     * Otherwise the body is a new ListBody built from the source body's size and this cell, not
     * from its elements, and copy() then replaces it through copyBody.
     */
    public ElementCell(ElementCell p, boolean movedOut, boolean noProps) {
        super(p);
        copyFrom(p, movedOut, noProps);
        if (!movedOut)
            this.body = new ListBody(p.getBody().size(), this);
    }

    /**
     * copyReason picks how the props are rebuilt. With 0 they are new and empty. With 1 or 3 they
     * are copied from this cell. Any other reason keeps the props copy that copyFrom already made.
     */
    public ElementCell copy(int copyReason, int containerReason) {
        ElementCell ch = new ElementCell(this, false, false);
        switch (copyReason) {
            case 0:
                ch.props = new ElementCellProps(ch);
                break;
            case 1:
            case 3:
                ch.props = new ElementCellProps(ch, this.props);
                break;
        }

        // The body is always rebuilt here for the new parent, so the placeholder body from the
        // copy constructor never survives a copy().
        ch.body = copyBody(ch, body, containerReason);
        return ch;
    }

    /**
     * Unlike copy(), this skips copyBody, so the result keeps the placeholder body built in the
     * copy constructor.
     */
    public ElementCell duplicateCell() {
        return new ElementCell(this, false, false);
    }

    @Override
    public int getType() {
        return 2;
    }

    private boolean fitText;
    private boolean noWrap;
    private ElementCell leftCell;
    private ElementCellProps props;
    private ElementCell rightCell;
    private RectangleInt bounds;
    private ElementCell belowCell;
    private ListBody body;
    private int padding;
    private int width;
    /**
     * rowSpan, mergeTarget and mergeLast together mark a vertical merge. rowSpan > 0 starts it, a
     * set mergeTarget with mergeLast false is a middle cell, and mergeLast marks the end, as
     * describe() labels them.
     */
    private boolean locked; // a locked cell.

    private short rowSpan;
    private ElementCell mergeTarget;
    private boolean mergeLast;

    /**
     * Stored as a short, so setColSpan truncates values outside the short range.
     */
    private short colSpan;

    /**
     * Content bounds, exposed through getContentBounds and setContentBounds. The setter stores a
     * copy.
     */
    private RectangleInt clipBounds;

    /**
     * One of the STATE_ constants. text and value hold the matching payload.
     */
    private byte state;
    private String text;
    private CellRanges.CellRange linkTarget;

    private ElementCell prevCell;

    public ElementCell getPrevCell() {
        return prevCell;
    }

    @Override
    public void setPreviousPageBreak(Element previousPageBreak) {
        prevCell = (ElementCell) previousPageBreak;
    }

    private Object value;

    private Element2 borderSet;

    private Element2 shadowSet;

    public ElementCell getRightCell() {
        return rightCell;
    }

    public void setRightCell(ElementCell rightCell) {
        this.rightCell = rightCell;
    }

    public ElementCell getBelowCell() {
        return belowCell;
    }

    public void setBelowCell(ElementCell belowCell) {
        this.belowCell = belowCell;
    }

    public ElementCell getLeftCell() {
        return leftCell;
    }

    @Override
    public void setNextPageBreak(Element nextPageBreak) {
        leftCell = (ElementCell)nextPageBreak;
    }
    public ElementRow getRow() {
        return (ElementRow) getParent();
    }

    public boolean isSpanning() {
        return state == STATE_SPAN || state == STATE_SPAN_STRING;
    }

    /**
     * Copies every cell attribute from p but not the neighbour links (leftCell, rightCell,
     * belowCell, prevCell). bounds, clipBounds and linkTarget are copied as new objects.
     * mergeTarget, value, borderSet, shadowSet, hyperlink and origin are shared with p.
     */
    public void copyFrom(ElementCell p, boolean movedOut, boolean noProps) {
        // With noProps the existing props object is reused and overwritten in place when there is
        // one, so references to it stay valid. Otherwise a new props copy always replaces it.
        if (noProps) {
            if (this.props == null)
                this.props = new ElementCellProps(this, p.props);
            else
                this.props.copyFrom(p.props);
        } else
            this.props = new ElementCellProps(this, p.props);
        this.bounds = p.bounds == null ? null : new RectangleInt(p.bounds);
        this.padding = p.padding;
        this.rowSpan = p.rowSpan;
        this.mergeTarget = p.mergeTarget;
        this.colSpan = p.colSpan;
        this.width = p.width;
        this.mergeLast = p.mergeLast;
        this.fitText = p.fitText;
        this.noWrap = p.noWrap;
        this.locked = p.locked;
        this.clipBounds = p.clipBounds == null ? null : new RectangleInt(p.clipBounds);
        this.state = p.state;
        this.text = p.text;
        this.linkTarget = p.linkTarget == null ? null : new CellRanges.CellRange(p.linkTarget);
        this.value = p.value;
        this.borderSet = p.borderSet;
        this.shadowSet = p.shadowSet;
        this.hyperlink = p.hyperlink;
        this.origin = p.origin;
        if (movedOut) {
            this.body = p.body.copyWithParent(this);
        }
        // Runs last so that props.onChanged sees the fully copied state.
        clearCache();
    }

    public void setBorderSet(Element2 borderSet) {
        this.borderSet = borderSet;
    }

    public Element2 getBorderSet() {
        return borderSet;
    }

    public void setShadowSet(Element2 shadowSet) {
        this.shadowSet = shadowSet;
    }

    public Element2 getShadowSet() {
        return shadowSet;
    }

    public ElementCellProps getProps() {
        return this.props;
    }

    public void setProps(ElementCellProps elementCellProps) {
        this.props = elementCellProps;
    }

    public RectangleInt getBounds() {
        return bounds;
    }

    public void setBounds(RectangleInt bounds) {
        this.bounds = bounds;
    }

    /**
     * The int is cast to short, so values above 32767 wrap.
     */
    public void setRowSpan(int rowSpan) {
        this.rowSpan = (short) rowSpan;
    }

    public int getRowSpan() {
        return rowSpan;
    }

    public void setMergeTarget(ElementCell mergeTarget) {
        this.mergeTarget = mergeTarget;
    }

    public ElementCell getMergeTarget() {
        return mergeTarget;
    }

    public void setMergeLast(boolean mergeLast) {
        this.mergeLast = mergeLast;
    }

    public boolean isRowSpanStart() {
        return rowSpan > 0;
    }

    public boolean hasMergeTarget() {
        return mergeTarget != null;
    }

    public boolean isMergeLast() {
        return mergeLast;
    }

    /**
     * True for any cell taking part in a vertical merge: the start, a middle cell or the last
     * cell.
     */
    public boolean isMerged() {
        return isRowSpanStart() || hasMergeTarget() || isMergeLast();
    }

    /**
     * Resets all three vertical merge markers at once, so isMerged becomes false. colSpan is left
     * as it is.
     */
    public void clearMerge() {
        this.rowSpan = 0;
        this.mergeTarget = null;
        this.mergeLast = false;
    }


    public boolean isFitText() {
        return fitText;
    }

    public void setFitText(boolean fitText) {
        this.fitText = fitText;
    }

    public boolean isNoWrap() {
        return noWrap;
    }

    public void setNoWrap(boolean noWrap) {
        this.noWrap = noWrap;
    }

    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public int getPadding() {
        return padding;
    }

    public void setPadding(int padding) {
        this.padding = padding;
    }

    public int getColSpan() {
        return colSpan;
    }

    public void setColSpan(int colspan) {
        this.colSpan = (short) colspan;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    /**
     * An empty body is always blank. With trim false, any content counts as non-blank. With trim
     * true, the cell is blank only when its single element is an ElementPara that reports
     * isEmptyPara. A single table, or two empty paragraphs, count as not blank.
     */
    public boolean isBlank(boolean trim) {
        if (body.size() == 0)
            return true;
        if (!trim)
            return false; // we already know that it's not blank (size > 0).
        if (body.size() > 1)
            return false;
        if (!(body.first() instanceof ElementPara)) // don't know about tables!
            return false;
        return ((ElementPara) body.first()).isEmptyPara();
    }

    /**
     * Check if the cell contains just a page break
     * @return true if the cell contains just a page break
     */
    public boolean isPageBreakPara() {
        // Only a body holding exactly one paragraph can qualify. The check then looks at that
        // paragraph's children by type code.
        if (body.size() != 1 || !(body.first() instanceof ElementPara))
            return false;
        ListBody innerBody;
        innerBody = ((ElementPara) body.first()).getListBody();
        switch (innerBody.size()){
            case 0:
                return false;
            case 1:
                // Accepted child sequences are [9], [3, 9] and [3, 9, 3].
                return innerBody.first().getType() == 9;
            case 2:
                return (innerBody.first().getType() == 3) && (((Element) innerBody.get(1)).getType() == 9);
            case 3:
                if ((innerBody.first().getType() == 3) && (((Element) innerBody.get(1)).getType() == 9) &&
                        (innerBody.last().getType() == 3)){
                    // For the three-element case the trailing type-3 element is removed before
                    // returning true, so this query changes the paragraph's body.
                    innerBody.removeAt(2);
                    return true;
                } else {
                    return false;
                }
        }
        return false;
    }

    /**
     * Joins the text of ElementText children of top-level paragraphs with no separator. For
     * paragraphs holding "ab" and "cd" the result is "abcd". Tables and other non-paragraph
     * elements are skipped.
     */
    public String getPlainText() {
        StringBuilder list = new StringBuilder();
        for (Iterator it = body.iterator(); it.hasNext();) {
            Element ee = (Element) it.next();
            if (!(ee instanceof ElementPara))
                continue;
            for (Iterator it2 = ((ElementPara) ee).getListBody().iterator(); it2.hasNext();) {
                Element el = (Element) it2.next();
                if (el instanceof ElementText) {
                    list.append(((ElementText) el).getText());
                }
            }
        }
        return list.toString();
    }

    @Override
    public void stripSoftElements() {
        body.stripAll();
        return;
    }

    public RectangleInt getContentBounds() {
        return clipBounds;
    }

    public void setContentBounds(RectangleInt bounds) {
        if (bounds == null)
            this.clipBounds = null;
        else
            this.clipBounds = new RectangleInt(bounds);
    }

    public ListIterator iterator2() {
        return body.listIterator();
    }

    public ListBody getBody() {
        return body;
    }

    /**
     * Returns null on an empty body instead of failing.
     */
    public Element getLastElement() {
        return body.size() == 0 ? null : (Element) body.get(body.size() - 1);
    }

    /**
     * This removes the last element from the body and returns it, so the cell loses it.
     */
    public Element getLastBodyElement() {
        return body.removeAt(body.size() - 1);
    }

    public void addElement(Element el) {
        // type 2 is a cell; a cell never goes inside a cell
        AssertException._assert(el.getType() != 16 && el.getType() != 2);
        body.addLinked(el);
    }

    /**
     * Walks backward from the end of the body, so the elements go into the last paragraph even if
     * tables follow it. With no paragraph at all, the assertion fails.
     */
    public void addAllToLastPara(Collection els) {
        for (ListIterator iter = body.listIterator(body.size()); iter.hasPrevious();)
        {
            Element el = (Element) iter.previous();
            if (el instanceof ElementPara) {
                ListBody paraBody = ((ElementPara) el).getListBody();
                paraBody.addAll(els);
                return;
            }
        }
        AssertException._assert(false);
    }

    public void clearBody() {
        body.clear();
    }

    /**
     * Unions the extents of placed content. Paragraphs give their full bounds. Display elements
     * give x and width, and give vertical extent only after an ElementLine has been seen, using
     * that line's ascent above and descent below their y. Tables span from their own x/y to the
     * far corner of their last row. For paragraphs at (10,20,100,30) and (5,60,50,10) the result
     * is (5,20,105,50).
     */
    public RectangleInt computeBounds() {
        int left = Integer.MAX_VALUE, top = Integer.MAX_VALUE;
        int right = Integer.MIN_VALUE, bottom = Integer.MIN_VALUE;
        ElementLine prevLine = null;
        for (DocIterator iter = new DocIterator(body); iter.hasNext();) {
            Element el = iter.nextElement();
            if (el instanceof ElementLine)
                prevLine = (ElementLine) el;
            if (el instanceof ElementPara) {
                RectangleInt bounds = ((ElementPara) el).getBounds();
                left = Math.min(left, bounds.x);
                top = Math.min(top, bounds.y);
                right = Math.max(right, bounds.x + bounds.width);
                bottom = Math.max(bottom, bounds.y + bounds.height);
            } else if (el instanceof ElementDisplay) {
                ElementDisplay disp = (ElementDisplay) el;
                left = Math.min(left, disp.getX());
                right = Math.max(right, disp.getX() + disp.getWidth());
                if (prevLine != null) {
                    top = Math.min(top, disp.getY() - prevLine.getMaxAscent());
                    bottom = Math.max(bottom, disp.getY() + prevLine.getDescent());
                }
            } else if (el instanceof ElementTable) {
                ElementTable tab = (ElementTable) el;
                left = Math.min(left, tab.getX());
                top = Math.min(top, tab.getY());
                RectangleInt lastRowBounds = tab.getLastRow().getBounds();
                right = Math.max(right, lastRowBounds.x + lastRowBounds.width);
                bottom = Math.max(bottom, lastRowBounds.y + lastRowBounds.height);
            } else if (el instanceof ElementBlock) {
                ElementBlock block = (ElementBlock) el;
                left = Math.min(left, block.getX());
                right = Math.max(right, block.getX() + block.getStartIndex());
                top = Math.min(top, block.getY());
                bottom = Math.max(bottom, block.getY() + block.getEndIndex());
            }
        }
        // left stays at MAX_VALUE only if no element moved it, so a body with no measurable
        // content yields an empty rectangle at the origin.
        if (left == Integer.MAX_VALUE)
            return new RectangleInt(0, 0, 0, 0);
        return new RectangleInt(left, top, right - left, bottom - top);
    }

    // find the max widths
    public int[] measure(DocumentHandler images) throws IOException, OutputLimitationException {
        int[] widths = new int[2];
        widths[1] = 0;
        widths[0] = 0;
        ElementChar elChar = null;
        int indent = 0;
        for (DocIterator iter = new DocIterator(body); iter.hasNext();) {
            Element el = iter.nextElement();
            // Tested before anyTableOpen, so every table found by the iterator, nested or not,
            // contributes its totals.
            if (el instanceof ElementTable) {
                int[] tot = ((ElementTable) el).getTotalWidths();
                widths[0] = Math.max(widths[0], tot[0]);
                widths[1] = Math.max(widths[1], tot[1]);
            } else if (iter.anyTableOpen())
                continue;
            else if (el instanceof ElementChar)
                elChar = (ElementChar) el;
            else if (el instanceof ElementPara) {
                ElementPara ePara = (ElementPara) el;
                IndentProperty indentP = ePara.getProps().getIndent();
                // Indent is the larger of the non-negative start and left indents plus the
                // non-negative right indent. For start 200, left 100 and right 50 this gives 250.
                indent = Math.max(Math.max(0, indentP.getStartIndent()), Math.max(0, indentP.getLeft().intValue()))
                        + Math.max(0, indentP.getRight().intValue());
                // The paragraph's own char props are used only when no ElementChar has been seen
                // yet.
                if (elChar == null)
                    elChar = ePara.getProps().getElementChar();
            } else if (el instanceof ElementText) {
                int[] size = images.measureText(elChar, ((ElementText) el).getText());
                widths[0] = Math.max(widths[0], size[0] + indent);
                widths[1] = Math.max(widths[1], size[1] + indent);
            } else if (el instanceof ElementPict) {
                ElementPict pict = (ElementPict) el;
                // Pictures with image type 110 add no width.
                if (pict.getBitmapProperty().getImageType() == 110)
                    continue;
                widths[0] = Math.max(widths[0], pict.getImageWidth());
                widths[1] = Math.max(widths[1], pict.getImageWidth());
            }
        }
        return widths;
    }

    public byte getState() {
        return state;
    }

    public void setState(byte state) {
        this.state = state;
    }

    /**
     * Requires both STATE_STRING and non-empty text. A string-state cell whose text is null or ""
     * reports false.
     */
    public boolean hasStringValue() {
        if (state != STATE_STRING)
            return false;
        return (this.text != null && this.text.length() > 0);
    }

    public String getStringValue() {
        return text;
    }

    public void setStringValue(String text) {
        this.text = text;
    }

    /**
     * Returns the CellRange held in linkTarget. copyFrom copies it as a new object, and equals and
     * hashCode compare it.
     */
    public CellRanges.CellRange getCellFormat() {
        return linkTarget;
    }

    public void setCellFormat(CellRanges.CellRange linkTarget) {
        this.linkTarget = linkTarget;
    }

    public Object getValue6() {
        return value;
    }

    /**
     * Shared by all cells. The pattern gives up to 15 fraction digits with no trailing zeros.
     * DateFormat.getDateInstance uses the default locale and style, fixed when the class loads.
     */
    private static DecimalFormat defaultFormat = new DecimalFormat("#.###############");
    private static DateFormat dateFormat = DateFormat.getDateInstance();

    /**
     * Get value of specially-formatted cells and return as string.
     * All numbers returned with a #.############### format. All dates returned with just date.
     * @return null if there is no value, if a number (any type), formatted as a double in #.############### format,
     * if a date, just the date portion in the default DateFormat, otherwise the value's toString().
     */
    public String getFormattedValue() {
        // Numbers of any type go through doubleValue first. An Integer 42 gives "42" and a Double
        // 3.14 gives "3.14".
        String val;
        if (value == null)
            return null;
        if (value instanceof Number) {
            val = defaultFormat.format(((Number) value).doubleValue());
            // An empty formatter result is replaced with "0".
            if (val.length() == 0)
                val = "0";
        } else if (value instanceof Date)
            val = dateFormat.format((Date) value);
        else {
            // String values are flagged through Diagnostics because cell text is held in the text
            // field. Formatting still goes on with toString.
            Diagnostics.check(!(value instanceof String));
            val = value.toString();
        }
        return val;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public Hyperlink getHyperlink() {
        return hyperlink;
    }

    public void setHyperlink(Hyperlink hyperlink) {
        this.hyperlink = hyperlink;
    }

    public PointInt getPoint() {
        return origin;
    }

    /**
     * Stores a copy of the point. copyFrom and the CellContentProps constructor keep the given
     * reference instead.
     */
    public void setPoint(PointInt origin) {
        if (origin == null)
            this.origin = null;
        else
            this.origin = new PointInt(origin);
        return;
    }

    private PointInt origin;

    private Hyperlink hyperlink;

    /**
     * Take two border segments that cross (like this one's right and below's left), figure which is stronger and return
     * true if ours is at least as strong as the other.
     * @param ourSide The side of this cell that we are using.
     * @param other The other cell that crosses this side.
     * @param otherSide The side of the other cell that crosses this one.
     * @return true if our border segment equals or beats the other, false if the other is stronger than this one.
     */
    public boolean hasWinningBorder(String ourSide, ElementCell other, String otherSide) {
        // The other side is checked first, so when neither side has a border this cell still wins.
        BorderProperty otherBorder = other.getProps().getEffectiveBorder();
        Border otherSideBorder = otherBorder.getSide(otherSide);
        if (otherSideBorder.getStyle() == 0)
            return true;  // a win by default.

        BorderProperty ourBorder = getProps().getEffectiveBorder();
        Border ourSideBorder = ourBorder.getSide(ourSide);

// if our side has no border, we lose
        if (ourSideBorder.getStyle() == 0 || ourSideBorder.getStyle() == 26)
            return false;

// if only one of the two has an explicit border, that one wins.
        boolean ourBorderExplicit = (getProps().getBorder() != null) && (getProps().getBorder().getSide(ourSide) != null);
        // A side is explicit when the cell's own border property defines it, as opposed to only
        // the effective border.
        boolean otherBorderExplicit = (other.getProps().getBorder() != null) && (other.getProps().getBorder().getSide(otherSide) != null);
        if (ourBorderExplicit != otherBorderExplicit)
            return ourBorderExplicit;

        // The theme comes from the enclosing Document. Without one, null is passed to getWeight.
        Document doc = (Document) getParentOfType(0);
        Theme theme = doc != null ? doc.getHeader().getTheme() : null;

        // Weights depend on how many sides of each border are set. Ties go to this cell through
        // >=.
        int ourCount = ourBorder.countSetSides();
        int ourWeight = ourSideBorder.getWeight(theme, ourCount);

        int otherCount = otherBorder.countSetSides();
        int otherWeight = otherSideBorder.getWeight(theme, otherCount);

        return ourWeight >= otherWeight;
    }

    /**
     * Compares props, spans, layout flags, state, text, linkTarget, value and hyperlink.
     * mergeTarget is compared only for being null or not. Body, bounds, width, padding, border and
     * shadow sets, origin and neighbour links are not compared.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ElementCell)) {
            return false;
        }
        ElementCell cell = (ElementCell) obj;
        if (!cell.props.equals(props))
            return false;
        if (cell.colSpan != colSpan)
            return false;
        if (cell.rowSpan != rowSpan)
            return false;
        if (cell.mergeLast != mergeLast)
            return false;
        if (cell.fitText != fitText)
            return false;
        if (cell.noWrap != noWrap)
            return false;
        if (cell.locked != locked)
            return false;
        if (cell.mergeTarget == null && mergeTarget != null)
            return false;
        if (cell.mergeTarget != null && mergeTarget == null)
            return false;
        if (cell.state != state)
            return false;
        if (!equalsNullable(cell.text, text))
            return false;
        if ((cell.linkTarget == null) != (linkTarget == null))
            return false;
        if (linkTarget != null && !linkTarget.equals(cell.linkTarget))
            return false;
        if (cell.value != null && value == null)
            return false;
        if (cell.value == null && value != null)
            return false;
        if (cell.value != null && value != null && !cell.value.equals(value))
            return false;
        if ((cell.hyperlink == null) != (hyperlink == null))
            return false;
        if (hyperlink != null && !hyperlink.equals(cell.hyperlink))
            return false;
        return true;
    }

    private boolean equalsNullable(String v1, String v2) {//null safe comparison
        if (v1 == null && v2 != null)
            return false;
        if (v1 != null && v2 == null)
            return false;
        if (v1 == null && v2 == null)
            return true;
        return v1.equals(v2);
    }

    @Override
    public int hashCode() {
        // Mixes exactly the fields that equals compares by value, so cells that are equal always
        // hash alike.
        int hash = props.hashCode();
        hash = 31 * hash + rowSpan;
        hash = 31 * hash + (mergeLast ? 1 : 0);
        hash = 31 * hash + (colSpan);
        hash = 31 * hash + (fitText ? 1 : 0);
        hash = 31 * hash + (noWrap ? 1 : 0);
        hash = 31 * hash + (locked ? 1 : 0);
        hash = 31 * hash + (state);
        hash = 31 * hash + (text != null ? text.hashCode() : 0);
        hash = 31 * hash + (linkTarget != null ? linkTarget.hashCode() : 0);
        hash = 31 * hash + (value != null ? value.hashCode() : 0);
        hash = 31 * hash + (hyperlink != null ? hyperlink.hashCode() : 0);
        return hash;
    }

    /**
     * Returns a String representation of the Element. For debugging use, actual format up to the implementer.
     * @return a String representation of the Element. For debugging use, actual format up to the implementer.
     */
    @Override
    public String toString() {
        return describe(0);
    }

    /**
     * Indents 16 spaces plus 15 per level and tags the cell with its identity hash so that
     * distinct but equal cells can be told apart. A cell with colSpan 2 and rowSpan 3 shows
     * ",hMrg:2,VMRG_START:3".
     */
    public String describe(int level) {
        StringBuffer buf = new StringBuffer("                ");
        for (int ii = 0; ii < level; ii++)
            buf.append("               ");
        buf.append("cell:").append(System.identityHashCode(this)).append("{").append(props.toString())
                .append(colSpan > 1 ? ",hMrg:" + colSpan : "")
                .append(rowSpan > 0 ? ",VMRG_START:" + rowSpan : "")
                       .append(mergeTarget != null && !mergeLast ? ",VMRG_MID" : "")
                               .append(mergeLast ? ",VMRG_LAST" : "").append(",body:").append(body.size());
        return buf.toString();
    }

    /**
     * colspan is written only above 1 and rowspan only above 0, matching the merge markers. Only
     * paragraphs (as XML strings) and tables (as HTML) are emitted. Other element types are
     * dropped.
     */
    public String toHtml() {
        StringBuilder html = new StringBuilder();
        html.append("<td ");
        if (colSpan > 1)
            html.append("colspan='" + colSpan + "' ");
        if (rowSpan > 0)
            html.append("rowspan='" + rowSpan + "' ");
        html.append(">");
        DocIterator iter = new DocIterator(body);
        while (iter.hasNext()) {
            Element el = iter.nextElement();
            if (el instanceof ElementPara)
                html.append(((ElementPara) el).toXmlString());
            else if (el instanceof ElementTable)
                html.append(((ElementTable) el).toHtml());
        }
        html.append("</td>");
        return html.toString();
    }

    @Override
    public String queryableName() {
        return "cells";
    }

    @Override
    public void clearCache() {
        // Cached data lives in the props, so invalidating the cell means notifying them.
        props.onChanged();
    }

    @Override
    public void scale(ElementSection section, double ratio) {
        // The base class scales first, and then the cell's props are scaled by the same ratio.
        super.scale(section, ratio);
        props.scale(ratio);
    }

    /**
     * Builds a cell from a props record. Null fields keep Java defaults (colSpan 0, width 0, state
     * 0), not the no-arg constructor's defaults of 1 and -1. The fields are mapped by the record's
     * own names, for example columnSpan into padding, vertSpan into colSpan, noWrap into fitText
     * and fitText into noWrap. bounds, clipBounds and origin are stored by reference.
     */
    public ElementCell(CellContentProps cellContentProps) {
        super(cellContentProps);
        if (cellContentProps.bounds != null) {
            bounds = cellContentProps.bounds;
        }
        if (cellContentProps.columnSpan != null)
            padding = cellContentProps.columnSpan;
        if (cellContentProps.rowSpanKind != null) {
            rowSpan = cellContentProps.rowSpanKind;
        }
        if (cellContentProps.cell != null)
            mergeTarget = cellContentProps.cell;
        if (cellContentProps.wrapped != null)
            mergeLast = cellContentProps.wrapped;
        if (cellContentProps.clipBounds!= null) {
            clipBounds = cellContentProps.clipBounds;
        }
        if (cellContentProps.vertSpan != null) {
            colSpan = cellContentProps.vertSpan;
        }
        if (cellContentProps.columnIndex != null)
            width = cellContentProps.columnIndex;
        if (cellContentProps.noWrap != null)
            fitText = cellContentProps.noWrap;
        if (cellContentProps.fitText != null)
            noWrap = cellContentProps.fitText;
        if (cellContentProps.flags != null)
            state = cellContentProps.flags;
        if (cellContentProps.text != null) {
            text = cellContentProps.text;
        }
        if (cellContentProps.linkTarget != null) {
            linkTarget = cellContentProps.linkTarget;
        }
        if (cellContentProps.value != null) {
            value = cellContentProps.value;
        }
        if (cellContentProps.hyperlink != null) {
            hyperlink = cellContentProps.hyperlink;
        }
        if (cellContentProps.origin != null) {
            origin = cellContentProps.origin;
        }
        if (cellContentProps.borderSet != null) {
            borderSet = cellContentProps.borderSet;
        }
        if (cellContentProps.shadowSet != null) {
            shadowSet = cellContentProps.shadowSet;
        }
        // Neighbour links are mapped as leftCell into prevCell, rightCell into leftCell, topCell
        // into rightCell and bottomCell into belowCell.
        if (cellContentProps.leftCell != null) {
            prevCell = cellContentProps.leftCell;
        }
        if (cellContentProps.rightCell != null) {
            leftCell = cellContentProps.rightCell;
        }
        if (cellContentProps.topCell != null) {
            rightCell = cellContentProps.topCell;
        }
        if (cellContentProps.bottomCell != null) {
            belowCell = cellContentProps.bottomCell;
        }
        // Body and props are created last, always owned by this cell. The props are copied from
        // cellProps when present and are empty otherwise.
        body = new ListBody(this);
        props = cellContentProps.cellProps!= null ? new ElementCellProps(this, cellContentProps.cellProps) : new ElementCellProps(this);
    }

    @Override
    public Element duplicate(int copyReason, int containerReason) {
        return copy(copyReason, containerReason);
    }

    /**
     * The page-break chain follows leftCell forward and prevCell backward.
     */
    @Override
    public Element getNextPageBreak() {
        return getLeftCell();
    }

    @Override
    public Element getPreviousPageBreak() {
        return getPrevCell();
    }
}
