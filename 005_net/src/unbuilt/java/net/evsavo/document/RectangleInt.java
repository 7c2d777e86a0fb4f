package net.evsavo.document;

import java.io.Serializable;

import net.evsavo.env.Checks;

/**
 * A rectangle (x/y/width/height) using integer coordinates.
 */
public class RectangleInt implements Serializable {

    /**
     * Where the rectangle starts.
     */
    public int x, y;

    /**
     * The size of the rectangle.
     */
    public int width, height;

    /**
     * Empty constructor. The rectangle is 0,0 to 0,0.
     */
    public RectangleInt() {
    }

    /**
     * Copy a rectangle.
     *
     * @param o to be copied
     */
    public RectangleInt(RectangleInt o) {
        x = o.x;
        y = o.y;
        width = o.width;
        height = o.height;
    }

    /**
     * Create a rectangle from its location and size.
     *
     * @param x      the rectangles x.
     * @param y      the rectangles y.
     * @param width  the rectangles width.
     * @param height the rectangles height.
     */
    public RectangleInt(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    /**
     * Create a rectangle of the given width and height at x,y of 0,0.
     */
    public RectangleInt(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * Get the X part of a rectangle.
     *
     * @return x.
     */
    public double getX() {
        // The fields are int; the getters widen them to double.
        return x;
    }

    /**
     * Get the Y part of a rectangle.
     *
     * @return y.
     */
    public double getY() {
        return y;
    }

    /**
     * Get the width part of a rectangle.
     *
     * @return width.
     */
    public double getWidth() {
        return width;
    }

    /**
     * Get the height part of a rectangle.
     *
     * @return height.
     */
    public double getHeight() {
        return height;
    }

    /**
     * Set the x part of a rectangle. Note this sets the right side of the rectangle to the same
     * place as it was before.
     *
     * @param left to.
     */
    public void setLeft(int left) {
        // The right edge stays put, so the width absorbs the move, e.g. x 10 with width 30 and
        // setLeft(15) gives width 25.
        int right = getRight();
        this.x = left;
        setRight(right);
    }

    /**
     * Get the right edge of the rectangle.
     *
     * @return the x+width as an integer.
     */
    public int getRight() {
        return x + width;
    }

    /**
     * SEt the width of the rectangle based on the right value.
     *
     * @param right the new right position (right=x+width).
     */
    public void setRight(int right) {
        width = right - x;
    }

    /**
     * Set the y part of a rectangle. Note this sets the bottom of the rectangle to the same place
     * as it was before.
     *
     * @param top to.
     */
    public void setTop(int top) {
        // The bottom stays put, e.g. y 10 with height 30 and setTop(5) gives height 35.
        int bottom = getBottom();
        this.y = top;
        setBottom(bottom);
    }

    /**
     * Get the bottom edge of the rectangle.
     *
     * @return the y+height as an integer.
     */
    public int getBottom() {
        return y + height;
    }

    /**
     * SEt the height of the rectangle based on the bottom value.
     *
     * @param bottom the new bottom position (bottom=y+height).
     */
    public void setBottom(int bottom) {
        height = bottom - y;
    }

    /**
     * Set the rectangle to zero (all at the origin).
     */
    public void zero() {
        height = width = y = x = 0;
    }

    /**
     * Returns the union of two rectangles as a new rectangle.
     *
     * @param r the rectangle to add.
     * @return the new rectangle that is the union of the two.
     */
    public RectangleInt union(RectangleInt r) {
        // Sizes are widened to long so that x + width cannot overflow int while the edges are
        // computed.
        long rx1 = width;
        long ry1 = height;
        // A negative width or height makes the rectangle empty. ORing two longs is negative
        // exactly when either one is. A zero size does not count as empty.
        if ((rx1 | ry1) < 0)
            // We are empty, return a copy of the other
            return new RectangleInt(r);

        long rx2 = r.width;
        long ry2 = r.height;
        if ((rx2 | ry2) < 0)
            // The other is empty, return a copy of us
            return new RectangleInt(this);

        int sx1 = x;
        int sy1 = y;
        rx1 += sx1;
        ry1 += sy1;
        int sx2 = r.x;
        int sy2 = r.y;
        rx2 += sx2;
        ry2 += sy2;

        if (sx1 > sx2) sx1 = sx2;
        if (sy1 > sy2) sy1 = sy2;
        if (rx1 < rx2) rx1 = rx2;
        if (ry1 < ry2) ry1 = ry2;
        // The result spans from the smallest start to the largest end, e.g. (0,0,10,10) with
        // (5,5,10,10) gives (0,0,15,15).
        rx1 -= sx1;
        ry1 -= sy1;

        // A span wider than int can hold, e.g. from Integer.MIN_VALUE to a positive edge, is
        // clamped to Integer.MAX_VALUE.
        if (rx1 > Integer.MAX_VALUE)
            rx1 = Integer.MAX_VALUE;
        if (ry1 > Integer.MAX_VALUE)
            ry1 = Integer.MAX_VALUE;

        return new RectangleInt(sx1, sy1, (int) rx1, (int) ry1);
    }

    /**
     * Add a new rectangle to the existing rectangle. This modifies this rectangle.
     *
     * @param r the rectangle to add.
     */
    public void applyUnion(RectangleInt r) {
        long rx1 = width;
        long ry1 = height;
        // Same rules as union, but this rectangle is updated in place.
        if ((rx1 | ry1) < 0) {
            // We are empty, become a copy of the other
            this.assign(r);
            return;
        }
        long rx2 = r.width;
        long ry2 = r.height;
        // An empty r leaves this rectangle unchanged after the trap.
        if ((rx2 | ry2) < 0) {
            // The other is empty - no change!
            Checks.trap();
            return;
        }
        int sx1 = x;
        int sy1 = y;
        rx1 += sx1;
        ry1 += sy1;
        int sx2 = r.x;
        int sy2 = r.y;
        rx2 += sx2;
        ry2 += sy2;

        if (sx1 > sx2) sx1 = sx2;
        if (sy1 > sy2) sy1 = sy2;
        if (rx1 < rx2) rx1 = rx2;
        if (ry1 < ry2) ry1 = ry2;
        rx1 -= sx1;
        ry1 -= sy1;

        if (rx1 > Integer.MAX_VALUE)
            rx1 = Integer.MAX_VALUE;
        if (ry1 > Integer.MAX_VALUE)
            ry1 = Integer.MAX_VALUE;

        x = sx1;
        y = sy1;
        width = (int) rx1;
        height = (int) ry1;
    }

    /**
     * Returns true if x, y, width and height are all the same.
     *
     * @param o the object to compare against - Rectangles.
     * @return true if x, y, width and height are all the same.
     */
    public boolean equals(Object o) {
        if (this == o) return true;
        // Requires an exact class match, so a subclass never equals a RectangleInt.
        if (o == null || getClass() != o.getClass()) return false;

        RectangleInt rectangle = (RectangleInt) o;

        if (height != rectangle.height) return false;
        if (width != rectangle.width) return false;
        if (x != rectangle.x) return false;
        if (y != rectangle.y) return false;

        return true;
    }

    /**
     * Get a hash code from the object.
     *
     * @return the hash.
     */
    public int hashCode() {
        int result;
        // Uses the same four fields as equals.
        result = x;
        result = 31 * result + y;
        result = 31 * result + width;
        result = 31 * result + height;
        return result;
    }

    /**
     * Get the string representation of the object.
     *
     * @return the string.
     */
    public String toString() {
        return "Rectangle(" + x + ',' + y + ',' + width + ',' + height + ')';
    }

    /**
     * Set the rectangle coordinates.
     *
     * @param x      the x-coordinate of the new rectangle location.
     * @param y      the y-coordinate of the new rectangle location.
     * @param width  the width of the new rectangle.
     * @param height the height of the new rectangle.
     */
    public void set(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    /**
     * Assign a rectangle from another. This modifies this rectangle..
     *
     * @param o the other rectangle.
     */
    public void assign(RectangleInt o) {
        x = o.x;
        y = o.y;
        width = o.width;
        height = o.height;
    }
}
