package net.evsavo.document;

import net.evsavo.util.AssertException;

/**
 * Tracks the position of an object (text field, line, shape, picture) on the page.
 */
public abstract class ElementAbsPosition extends ElementPosition
{
    /** Current X position of this. */
    protected int left;
    /** Current Y position of this. */
    protected int top;
    /** Copy of the left position. */
    protected int leftCopy;
    /** Copy of the top position. */
    protected int topCopy;
    /** True if leftCopy/topCopy have been set. */
    protected boolean copiesSet; 
    /** Wrap type: WRAP_*. */
    protected int wrap;
    /** Left padding to put around the position. */
    protected int padLeft;
    /** Top padding to put around the position. */
    protected int padTop;
    /** Right padding to put around the position. */
    protected int padRight;
    /** Bottom padding to put around the position. */
    protected int padBottom;
    /** Positioning point for position left (left is relative to this). */
    protected int posFromX;
    /** Positioning point for position top (top is relative to this). */
    protected int posFromY;
    /** Degrees of rotation - 0 if none. */
    protected int rotation = 0;
    /**
     * Alignment characters; '*' is the constructor default for both.
     */
    protected char alignHorizontal;
    protected char alignVertical;
    /** True if this was created from a tag. */
    protected boolean createdFromTag;

    /** Never wrap (in-line position). */
    public static final int WRAP_INLINE = 0;
    /** Wrap with margins but not left/right margins. */
    public static final int WRAP_NO_SIDES = 1;
    /** Wrap around the text. */
    public static final int WRAP_AROUND = 2;
    /** Wrap none (text goes over the object). */
    public static final int WRAP_NONE = 3;


    /** Inline position. */
    public static final int POS_INLINE = -1;
    /**
     * Reference points for posFromX/posFromY. The default -1 is POS_INLINE.
     */
    public static final int POS_FROM_MARGIN = 0;
    public static final int POS_FROM_PAGE = 1;
    public static final int POS_FROM_COLUMN = 2;
    public static final int POS_FROM_CHAR = 3;
    public static final int POS_FROM_PARA = 4;
    public static final int POS_FROM_LINE = 5;

    public ElementAbsPosition()
    {
        super();
        left = top = leftCopy = topCopy = 0;
        copiesSet = false;
        wrap = 0;
        padTop = padBottom = 0;
        // Left and right padding default to 180, top and bottom padding to 0.
        padLeft = padRight = 180;
        posFromX = posFromY = -1;
        alignHorizontal = alignVertical = '*';
        createdFromTag = false;
    }

    public ElementAbsPosition(ElementAbsPosition position)
    {
        super(position);
        assign(position);
    }

    public void assign(ElementAbsPosition position)
    {
        // The superclass state is assigned first, then this class's fields.
        super.assign(position);
        left = position.left;
        top = position.top;
        // the copies (leftCopy, topCopy, copiesSet) are not copied
        wrap = position.wrap;
        padLeft = position.padLeft;
        padTop = position.padTop;
        padRight = position.padRight;
        padBottom = position.padBottom;
        posFromX = position.posFromX;
        posFromY = position.posFromY;
        alignHorizontal = position.alignHorizontal;
        alignVertical = position.alignVertical;
        // rotation and createdFromTag are copied but play no part in equals() or hashCode().
        // Elements that differ only in these compare equal.
        rotation = position.rotation;
        createdFromTag = position.createdFromTag;
    }

    public int getLeft()
    {
        return left;
    }

    public void setLeft(int xx)
    {
        left= xx;
    }

    public int getTop()
    {
        return top;
    }

    public void setTop(int yy)
    {
        top= yy;
    }


    public int getLeftCopy()
    {
        return leftCopy;
    }

    public void setLeftCopy(int xx)
    {
        leftCopy = xx;
        // Setting either copy marks both as in use; the other keeps its earlier value (0 after
        // construction).
        copiesSet = true;
    }

    public int getTopCopy()
    {
        return topCopy;
    }

    public void setTopCopy(int yy)
    {
        topCopy= yy;
        copiesSet = true;
    }

    public boolean copiesInUse()
    {
        return copiesSet;
    }

    // WRAP_INLINE, WRAP_NO_SIDES, WRAP_AROUND, WRAP_NONE
    public int getWrap()
    {
        return wrap;
    }

    public void setWrap(int wrap)
    {
        // Only the upper bound is checked, so a negative wrap passes.
        AssertException._assert(wrap <= WRAP_NONE);
        this.wrap = wrap;
    }

    public int getPadLeft()
    {
        return padLeft;
    }

    public void setPadLeft(int amt)
    {
        padLeft = amt;
    }

    public int getPadTop()
    {
        return padTop;
    }

    public void setPadTop(int amt)
    {
        padTop = amt;
    }

    public int getPadRight()
    {
        return padRight;
    }

    public void setPadRight(int amt)
    {
        padRight = amt;
    }

    public int getPadBottom()
    {
        return padBottom;
    }

    public void setPadBottom(int amt)
    {
        padBottom = amt;
    }

    public int getPosFromX()
    {
        return posFromX;
    }

    public void setPosFromX(int posFromX)
    {
        this.posFromX = posFromX;
    }

    public int getPosFromY()
    {
        return posFromY;
    }

    public void setPosFromY(int posFromY)
    {
        this.posFromY = posFromY;
    }
    
    /** Returns true if position is fixed in respect to the top of the page (POS_FROM_PAGE or POS_FROM_MARGIN). */
    public boolean isPosYAbsolute()
    {
    	// POS_INLINE (-1) and the column, char, para and line points all return false.
    	return (posFromY == POS_FROM_PAGE || posFromY == POS_FROM_MARGIN);
    }

    public char getAlignHorizontal()
    {
        return alignHorizontal;
    }

    public void setAlignHorizontal(char alignHorizontal)
    {
        this.alignHorizontal = alignHorizontal;
    }

    public char getAlignVertical()
    {
        return alignVertical;
    }

    public void setAlignVertical(char alignVertical)
    {
        this.alignVertical = alignVertical;
    }


    public void setRotation(int rotation)
    {
        this.rotation = rotation;
    }

    public int getRotation() {
        return rotation;
    }

    public boolean isCreatedFromTag()
    {
        return createdFromTag;
    }

    public void setCreatedFromTag(boolean createdFromTag)
    {
        this.createdFromTag = createdFromTag;
    }

    /**
     * Compare two objects for equality.
     * @param   o  The object to compare with this
     * @return  true if they are equal, false if not
     */
    public boolean equals(Object o)
    {
        if (this == o) return true;
        // Because getClass() must match, a subclass instance never equals a parent instance.
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        final ElementAbsPosition that = (ElementAbsPosition)o;

        // leftCopy, topCopy, copiesSet, rotation and createdFromTag are not compared.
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

    public int hashCode()
    {
        int result;
        result = super.hashCode();
        // This hashes the same fields that equals() compares, so equal objects hash alike.
        result = 31 * result + left;
        result = 31 * result + top;
        result = 31 * result + wrap;
        result = 31 * result + padLeft;
        result = 31 * result + padTop;
        result = 31 * result + padRight;
        result = 31 * result + padBottom;
        result = 31 * result + posFromX;
        result = 31 * result + posFromY;
        result = 31 * result + (int)alignHorizontal;
        result = 31 * result + (int)alignVertical;
        return result;
    }

    public String toString()
    {
        return "absPos{" + "left:" + left + ",top:" + top + ",wrap:" + wrap +
            ",pad:" + padLeft + ","  + padTop + "," + padRight + "," + padBottom +
            ",posX:" + posFromX + ",posY:" + posFromY +
            ",pos:" + super.toString() +
            '}';
    }
}
