/*
 * Holds the border settings of a document element as up to seven Border objects: the four sides
 * always exist, while horizontal and vertical exist together only when requested at construction,
 * and between only when its own flag is given. Bulk operations (assign, reset, setType, setWidth,
 * setColor) fan out to every side and skip the optional borders that were never created. isSet and
 * isNil fold the per-border state into one answer. Which optional borders exist is fixed when the
 * object is built, and the copy constructor keeps the same set.
 */
package net.evsavo.document;

/**
 * Represents the top,left,bottom,right border sides, plus the optional horizontal, vertical and between borders
 */
public class BorderProperty extends Property {
    private Border top;
    private Border left;
    private Border bottom;
    private Border right;
    /**
     * Null when the instance was built with allowHorizontal false; vertical is created and left
     * null under the same flag.
     */
    private Border horizontal;
    private Border vertical;
    private Border between;


    /**
     * The flags only decide which optional borders are allocated; every created Border starts in
     * its default state.
     */
    public BorderProperty(boolean allowHorizontal, boolean allowBetween) {
        this.top = new Border();
        this.left = new Border();
        this.bottom = new Border();
        this.right = new Border();
        if (allowHorizontal) {
            this.horizontal = new Border();
            this.vertical = new Border();
        }
        if (allowBetween)
            this.between = new Border();
    }

    /**
     * Copy constructor
     *
     * @param copy instance to be copied
     */
    public BorderProperty(BorderProperty copy) {
        // Each border is copied into a new Border, so the copy keeps the source's mix of present
        // and absent optional borders.
        this.top = new Border(copy.top);
        this.left = new Border(copy.left);
        this.bottom = new Border(copy.bottom);
        this.right = new Border(copy.right);
        if (copy.horizontal != null)
            this.horizontal = new Border(copy.horizontal);
        if (copy.vertical != null)
            this.vertical = new Border(copy.vertical);
        if (copy.between != null)
            this.between = new Border(copy.between);
    }

    /**
     * Assign values in this instance from the contents of the source
     *
     * @param source instance to copy from
     * @param mode   passed on to each side's assign
     */
    public void assign(BorderProperty source, int mode) {
        // Only the optional borders present on this instance are assigned; a border that exists
        // only on the source is ignored.
        this.top.assign(source.top, mode);
        this.left.assign(source.left, mode);
        this.bottom.assign(source.bottom, mode);
        this.right.assign(source.right, mode);
        if (this.horizontal != null)
            this.horizontal.assign(source.horizontal, mode);
        if (this.vertical != null)
            this.vertical.assign(source.vertical, mode);
        if (this.between != null)
            this.between.assign(source.between, mode);
    }

    /**
     * Reset all sides to not set
     */
    @Override
    public void reset() {
        // Sides keep their Border objects and are reset in place, so references from the getters
        // stay valid.
        this.top.reset();
        this.left.reset();
        this.bottom.reset();
        this.right.reset();
        if (this.horizontal != null)
            this.horizontal.reset();
        if (this.vertical != null)
            this.vertical.reset();
        if (this.between != null)
            this.between.reset();
    }


    public Border getTop() {
        return top;
    }

    public Border getLeft() {
        return left;
    }

    public Border getBottom() {
        return bottom;
    }

    public Border getRight() {
        return right;
    }

    /**
     * May return null, as may getVertical and getBetween, when that border was not allocated at
     * construction.
     */
    public Border getHorizontal() {
        return horizontal;
    }

    public Border getVertical() {
        return vertical;
    }

    public Border getBetween() {
        return between;
    }

    /**
     * If any of the borders is set, this is set
     *
     * @return true if set
     */
    @Override
    public boolean isSet() {
        // Returns true as soon as any existing border reports set; absent optional borders never
        // count.
        if (horizontal != null && horizontal.isSet())
            return true;
        if (vertical != null && vertical.isSet())
            return true;
        if (between != null && between.isSet())
            return true;
        return (top.isSet() || left.isSet() || bottom.isSet() || right.isSet());
    }

    public boolean isNil() {
        // True only when every existing border is nil; for example, nil sides with a non-nil
        // between give false.
        if (horizontal != null && !horizontal.isNil())
            return false;
        if (vertical != null && !vertical.isNil())
            return false;
        if (between != null && !between.isNil())
            return false;
        return (top.isNil() && left.isNil() && bottom.isNil() && right.isNil());
    }

    /**
     * Applies the same type to each existing border, so per-side differences are overwritten.
     */
    public void setType(int type) {
        this.top.setType(type);
        this.left.setType(type);
        this.bottom.setType(type);
        this.right.setType(type);
        if (this.horizontal != null)
            this.horizontal.setType(type);
        if (this.vertical != null)
            this.vertical.setType(type);
        if (this.between != null)
            this.between.setType(type);
    }

    public void setWidth(int width) {
        this.top.setWidth(width);
        this.left.setWidth(width);
        this.bottom.setWidth(width);
        this.right.setWidth(width);
        if (this.horizontal != null)
            this.horizontal.setWidth(width);
        if (this.vertical != null)
            this.vertical.setWidth(width);
        if (this.between != null)
            this.between.setWidth(width);
    }

    /**
     * Writes the color through each border's own color object via setValue rather than replacing
     * that object.
     */
    public void setColor(RgbColor color) {
        this.top.getColor().setValue(color);
        this.left.getColor().setValue(color);
        this.bottom.getColor().setValue(color);
        this.right.getColor().setValue(color);
        if (this.horizontal != null)
            this.horizontal.getColor().setValue(color);
        if (this.vertical != null)
            this.vertical.getColor().setValue(color);
        if (this.between != null)
            this.between.getColor().setValue(color);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        BorderProperty that = (BorderProperty) o;

        // An optional border matches when both sides lack it or both hold equal Borders; a present
        // border never equals an absent one.
        if (between != null ? !between.equals(that.between) : that.between != null) return false;
        if (!bottom.equals(that.bottom)) return false;
        if (horizontal != null ? !horizontal.equals(that.horizontal) : that.horizontal != null) return false;
        if (!left.equals(that.left)) return false;
        if (!right.equals(that.right)) return false;
        if (!top.equals(that.top)) return false;
        if (vertical != null ? !vertical.equals(that.vertical) : that.vertical != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Combines the same seven fields that equals compares, with 31 as multiplier and 0 for an
        // absent optional border, so equal instances hash alike.
        int result = top.hashCode();
        result = 31 * result + left.hashCode();
        result = 31 * result + bottom.hashCode();
        result = 31 * result + right.hashCode();
        result = 31 * result + (horizontal != null ? horizontal.hashCode() : 0);
        result = 31 * result + (vertical != null ? vertical.hashCode() : 0);
        result = 31 * result + (between != null ? between.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // Unset or absent borders print as empty text but keep their separator, so only a set top
        // gives "BorderProperty{top=...;;;;;;}" with six semicolons.
        return "BorderProperty{" +
                (top.isSet() ? "top=" + top : "") + ';' +
                (left.isSet() ? "left=" + left : "") + ';' +
                (bottom.isSet() ? "bottom=" + bottom : "") + ';' +
                (right.isSet() ? "right=" + right : "") + ';' +
                (horizontal != null && horizontal.isSet() ? "horizontal=" + horizontal : "") + ';' +
                (vertical != null && vertical.isSet() ? "vertical=" + vertical : "") + ';' +
                (between != null && between.isSet() ? "between=" + between : "") +
                '}';
    }
}
