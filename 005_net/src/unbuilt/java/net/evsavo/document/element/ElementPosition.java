package net.evsavo.document.element;

/**
 * An element (part of a document such as a paragraph, table, etc.).<br>
 * It does not include any properties (width, height, etc.), but does include a x and y position.
 */
public abstract class ElementPosition extends Element {
    /** The x position. */
    protected int xPos;

    /** The y position. */
    protected int yPos;


    /**
     * Constructs an empty element. Type may not be known until later.
     */
    protected ElementPosition() {
        // A new element starts at the page origin, the upper left corner.
        yPos = xPos = 0;
    }

    /**
     * Constructs a deep copy of the element.
     *
     * @param element the element to duplicate.
     */
    protected ElementPosition(ElementPosition element) {
        super(element);
        this.xPos = element.xPos;
        this.yPos = element.yPos;
    }

    /**
     * Determine if this element is the same as the other element given.
     *
     * @param obj the object we are comparing this to.
     *
     * @return true if they are the same, false if they are different.
     */
    @Override
    public boolean equals(Object obj) {
        // Only the position is compared; Element state is not checked. Two different subclasses at
        // the same position compare equal here.
        if (!(obj instanceof ElementPosition))
            return false;

        if (((ElementPosition) obj).xPos != xPos)
            return false;
        if (((ElementPosition) obj).yPos != yPos)
            return false;
        return true;
    }

    /**
     * Returns a hash code.
     */
    @Override
    public int hashCode() {
        // Equal positions give equal hashes. Swapped coordinates collide, e.g. (10,20) and (20,10)
        // both hash to 30.
        return xPos ^ yPos;
    }

    /**
     * Assigns the position of passed in element to this element.<br>
     * Note that the type is unchanged.
     *
     * @param elem the source of properties to copy from.
     */
    public void assign(ElementPosition elem) {
        // Only the position is copied. All other Element state of this object is left as it was.
        xPos = elem.xPos;
        yPos = elem.yPos;
    }

    /**
     * Gets the x position of this element, relative to the page, in EMUs.
     *
     * @return the page x location of this element, relative to the page origin of (0,0) (the upper left).
     */
    public int getXPos() {
        return xPos;
    }

    /**
     * Sets the x position of this element, in EMUs.
     *
     * @param xPos relative to the page origin of (0,0) (the upper left).
     */
    public void setXPos(int xPos) {
        this.xPos = xPos;
    }

    /**
     * Gets the y position of this element, relative to the page, in EMUs.
     *
     * @return the page y location of this element, relative to the page origin of (0,0) (the upper left).
     */
    public int getYPos() {
        return yPos;
    }

    /**
     * Sets the y position of this element, relative to the page, in EMUs.
     *
     * @param yPos relative to the page origin of (0,0) (the upper left).
     */
    public void setYPos(int yPos) {
        this.yPos = yPos;
    }

    /**
     * Returns string representation (for debugging).
     *
     * @return a string representation of this object.
     */
    @Override
    public String toString() {
        // Gives "x,y", e.g. "10,20".
        return xPos + "," + yPos;
    }

}
