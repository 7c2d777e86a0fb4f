package net.evsavo.document;

import net.evsavo.util.AssertException;

/**
 * Positioned elements have in common both position and wrapping attributes and can
 * therefore be dealt with as a set. This is the abstract superclass for those elements.
 */
public abstract class ElementAbsPosition extends ElementPosition {
    /**
     * The left position of the object.
     */
    protected int left;

    /**
     * The top position of the object.
     */
    protected int top;

    /**
     * A copy of the left position.
     */
    protected int leftCopy;

    /**
     * A copy of the top position.
     */
    protected int topCopy;

    /**
     * Are the copies left and top set?
     */
    protected boolean copiesSet;

    /**
     * How the text wraps around the object, one of the WRAP_ values WRAP_INLINE to WRAP_NONE.
     */
    protected int wrap;

    /**
     * The left padding (or distance from text) in twips.
     */
    protected int padLeft;

    /**
     * The top padding (or distance from text) in twips.
     */
    protected int padTop;

    /**
     * The right padding (or distance from text) in twips.
     */
    protected int padRight;

    /**
     * The bottom padding (or distance from text) in twips.
     */
    protected int padBottom;

    /**
     * The origin of the horizontal measurements for placing the object, one of the POS_ values.
     */
    protected int posFromX;

    /**
     * The origin of the vertical measurements for placing the object, one of the POS_ values.
     */
    protected int posFromY;

    /**
     * the horizontal position as an alignment value
     */
    protected char alignHorizontal;

    /**
     * the vertical position as an alignment value
     */
    protected char alignVertical;

    /**
     * clockwise rotation.
     */
    protected int rotation;

    /**
     * true if this position was created from a tag.
     */
    protected boolean createdFromTag;

    public static final int WRAP_INLINE = 0;
    public static final int WRAP_NO_SIDES = 1; // no text around it
    public static final int WRAP_AROUND = 2; // text wraps around object
    public static final int WRAP_NONE = 3; // text flows over object

    public static final int POS_INLINE = -1;
    public static final int POS_FROM_MARGIN = 0; // distance from margin
    public static final int POS_FROM_PAGE = 1; // distance from edge of page
    public static final int POS_FROM_COLUMN = 2; // distance from edge of column
    public static final int POS_FROM_CHAR = 3; // distance from character placed
    public static final int POS_FROM_PARA = 4; // distance from edge of paragraph
    public static final int POS_FROM_LINE = 5; // distance from edge of text line


    /**
     * Defaults to inline with no wrap, 180 twips of left and right padding, no top or bottom
     * padding, and both alignments unset.
     */
    public ElementAbsPosition() {
        super();
        // these are just set here to default values
        left = top = leftCopy = topCopy = 0;
        copiesSet = false;
        wrap = WRAP_INLINE;
        padLeft = padRight = 180;
        padTop = padBottom = 0;
        posFromX = POS_INLINE;
        posFromY = POS_INLINE;

        rotation = 0;

        // '*' means not set
        alignHorizontal = '*';
        alignVertical = '*';

        createdFromTag = false;
    }

    /**
     * Fields that assign does not set keep Java defaults, so a copy starts with leftCopy and
     * topCopy at 0 and copiesSet false.
     */
    public ElementAbsPosition(ElementAbsPosition from) {
        super(from);
        assign(from);
    }

    /**
     * Copies everything except leftCopy, topCopy and copiesSet, which keep the target's current
     * values. Superclass state is assigned first.
     */
    public void assign(ElementAbsPosition from) {
        super.assign(from);
        left = from.left;
        top = from.top;
        wrap = from.wrap;
        padLeft = from.padLeft;
        padTop = from.padTop;
        padRight = from.padRight;
        padBottom = from.padBottom;
        posFromX = from.posFromX;
        posFromY = from.posFromY;
        alignHorizontal = from.alignHorizontal;
        alignVertical = from.alignVertical;
        rotation = from.rotation;

        createdFromTag = from.createdFromTag;
    }

    public int getLeft() {
        return left;
    }

    public void setLeft(int left) {
        this.left = left;
    }

    public int getTop() {
        return top;
    }

    public void setTop(int top) {
        this.top = top;
    }

    public int getLeftCopy() {
        return leftCopy;
    }

    /**
     * Marks the copies as in use; nothing in this class clears the flag again.
     */
    public void setLeftCopy(int leftCopy) {
        this.leftCopy = leftCopy;
        copiesSet = true;
    }

    public int getTopCopy() {
        return topCopy;
    }

    public void setTopCopy(int topCopy) {
        this.topCopy = topCopy;
        copiesSet = true;
    }

    public boolean copiesInUse() {
        return copiesSet;
    }

    public int getWrap() {
        return wrap;
    }

    public void setWrap(int wrap) {
        // Only the upper bound is checked, so a negative value passes.
        AssertException._assert(wrap <= WRAP_NONE);
        this.wrap = wrap;
    }

    public int getPadLeft() {
        return padLeft;
    }

    public void setPadLeft(int padLeft) {
        this.padLeft = padLeft;
    }

    public int getPadTop() {
        return padTop;
    }

    public void setPadTop(int padTop) {
        this.padTop = padTop;
    }

    public int getPadRight() {
        return padRight;
    }

    public void setPadRight(int padRight) {
        this.padRight = padRight;
    }

    public int getPadBottom() {
        return padBottom;
    }

    public void setPadBottom(int padBottom) {
        this.padBottom = padBottom;
    }

    public int getPosFromX() {
        return posFromX;
    }

    public void setPosFromX(int posFromX) {
        this.posFromX = posFromX;
    }

    public int getPosFromY() {
        return posFromY;
    }

    public void setPosFromY(int posFromY) {
        this.posFromY = posFromY;
    }

    /**
     * Only page and margin origins return true; column, character, paragraph, line and inline
     * origins return false.
     */
    public boolean isPosYAbsolute() {
        return posFromY == POS_FROM_PAGE || posFromY == POS_FROM_MARGIN;
    }

    public char getAlignHorizontal() {
        // '*' means unset. A table then takes its alignment from its table properties; other
        // elements return '*'.
        if (alignHorizontal == '*' && this instanceof ElementTable)
            return ((ElementTable) this).getProps().getAlignment().getValue();
        return alignHorizontal;
    }

    public void setAlignHorizontal(char horizontal) {
        alignHorizontal = horizontal;
    }

    public char getAlignVertical() {
        // '*' means unset. A table then takes its vertical alignment from its table properties;
        // other elements return '*'.
        if (alignVertical == '*' && this instanceof ElementTable)
            return ((ElementTable) this).getProps().getVerticalAlignment().getValue();
        return alignVertical;
    }

    public void setAlignVertical(char vertical) {
        alignVertical = vertical;
    }

    public void setRotation(int rot) {
        rotation = rot;
    }

    public int getRotation() {
        return rotation;
    }

    public boolean isCreatedFromTag() {
        return createdFromTag;
    }

    public void setCreatedFromTag(boolean createdFromTag) {
        this.createdFromTag = createdFromTag;
    }

    public boolean equals(Object o) {
        if (this == o) return true;
        // Requires the exact same class, so instances of different subclasses are never equal.
        // Rotation, createdFromTag and the copies are not compared.
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        final ElementAbsPosition that = (ElementAbsPosition) o;

        if (alignHorizontal != that.alignHorizontal) return false;
        if (alignVertical != that.alignVertical) return false;
        if (left != that.left) return false;
        if (padBottom != that.padBottom) return false;
        if (padLeft != that.padLeft) return false;
        if (padRight != that.padRight) return false;
        if (padTop != that.padTop) return false;
        if (posFromX != that.posFromX) return false;
        if (posFromY != that.posFromY) return false;
        if (top != that.top) return false;
        if (wrap != that.wrap) return false;

        return true;
    }

    public int hashCode() {
        // Hashes the same fields that equals compares, so equal objects get equal hashes.
        int retval = super.hashCode();
        retval = 31 * retval + left;
        retval = 31 * retval + top;
        retval = 31 * retval + wrap;
        retval = 31 * retval + padLeft;
        retval = 31 * retval + padTop;
        retval = 31 * retval + padRight;
        retval = 31 * retval + padBottom;
        retval = 31 * retval + posFromX;
        retval = 31 * retval + posFromY;
        retval = 31 * retval + alignHorizontal;
        retval = 31 * retval + alignVertical;
        return retval;
    }

    public String toString() {
        // Alignment, rotation and the copies are left out.
        return "absPos{"
                + "left:" + left
                + ",top:" + top
                + ",wrap:" + wrap
                + ",pad:" + padLeft + "," + padTop + "," + padRight + "," + padBottom
                + ",posX:" + posFromX
                + ",posY:" + posFromY
                + ",pos:" + super.toString()
                + '}';
    }
}
