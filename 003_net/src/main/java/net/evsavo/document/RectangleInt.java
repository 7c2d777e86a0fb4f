package net.evsavo.document;

import java.io.Serializable;

import net.evsavo.env.DebugTrace;

/**
 * A <code>RectangleInt</code> describes a rectangle defined by a location (x,y) and dimension
 * (width x height).
 */

public class RectangleInt implements Serializable {
    /**
     * The x coordinate of this <code>Rectangle</code>.
     */
    public int x;

    /**
     * The y coordinate of this <code>Rectangle</code>.
     */
    public int y;

    /**
     * The width of this <code>Rectangle</code>.
     */
    public int width;

    /**
     * The height of this <code>Rectangle</code>.
     */
    public int height;

    /**
     * Constructs a new <code>Rectangle</code>, initialized to location
     * (0,&nbsp;0) and size (0,&nbsp;0).
     */
    public RectangleInt() {
    }

    /**
     * Constructs a new <code>Rectangle</code>, initialized to the values
     * of the specified <code>Rectangle</code>.
     *
     * @param r      the <code>Rectangle</code> from which to copy initial values
     *               to a newly constructed <code>Rectangle</code>
     */
    public RectangleInt(RectangleInt r) {
        // Fields left unset in the other constructors stay at Java's default of 0.
        this.x = r.x;
        this.y = r.y;
        this.width = r.width;
        this.height = r.height;
    }

    /**
     * Constructs a new <code>Rectangle</code> whose top-left corner
     * is specified as
     * (<code>x</code>,&nbsp;<code>y</code>) and whose width and height
     * are specified by the arguments of the same name.
     *
     * @param x      the specified x coordinate
     * @param y      the specified y coordinate
     * @param width  the width of the <code>Rectangle</code>
     * @param height the height of the <code>Rectangle</code>
     */
    public RectangleInt(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    /**
     * Constructs a new <code>Rectangle</code> whose top-left corner is at
     * (0,&nbsp;0)
     * and whose width and height are specified by the arguments of the
     * same name.
     *
     * @param width  the width of the <code>Rectangle</code>
     * @param height the height of the <code>Rectangle</code>
     */
    public RectangleInt(int width, int height) {
        this.width = width;
        this.height = height;
    }

     /**
     * Returns the X coordinate of the bounding <code>Rectangle</code> in
     * <code>double</code> precision.
     * @return the X coordinate of the bounding <code>Rectangle</code>.
     */
    public double getX() {
        // Returns the int field widened to double, so no precision is lost.
        return this.x;
    }

    /**
     * Returns the Y coordinate of the bounding <code>Rectangle</code> in
     * <code>double</code> precision.
     * @return the Y coordinate of the bounding <code>Rectangle</code>.
     */
    public double getY() {
        return this.y;
    }

    /**
     * Returns the width of the bounding <code>Rectangle</code> in
     * <code>double</code> precision.
     * @return the width of the bounding <code>Rectangle</code>.
     */
    public double getWidth() {
        return this.width;
    }

    /**
     * Returns the height of the bounding <code>Rectangle</code> in
     * <code>double</code> precision.
     * @return the height of the bounding <code>Rectangle</code>.
     */
    public double getHeight() {
        return this.height;
    }

    /**
     * Set the left edge of the rectangle, without changing the right edge.
     *
     * @param left left.
     */
    public void setLeft(final int left) {
        // The right edge is kept by recomputing the width. For example, x=10 and width=20 give
        // right 30; setLeft(15) then gives x=15 and width=15.
        int right = getRight();
        this.x = left;
        setRight(right);
    }

    /**
     * Return the right edge of the rectangle.
     *
     * @return the right edge of the rectangle.
     */
    public int getRight() {
        return x + width;
    }

    /**
     * Set the right edge of the rectangle, without changing the left edge.
     *
     * @param right right.
     */
    public void setRight(final int right) {
        // If right is less than x, the width becomes negative, and union then treats this
        // rectangle as empty.
        this.width = right - this.x;
    }

    /**
     * Set the top edge of the rectangle, without changing the bottom edge.
     *
     * @param top top.
     */
    public void setTop(final int top) {
        // Keeps the bottom edge the same way setLeft keeps the right.
        int bottom = getBottom();
        this.y = top;
        setBottom(bottom);
    }

    /**
     * Return the bottom edge of the rectangle.
     *
     * @return the bottom edge of the rectangle.
     */
    public int getBottom() {
        return y + height;
    }

    /**
     * Set the bottom edge of the rectangle, without changing the top edge.
     *
     * @param bottom bottom.
     */
    public void setBottom(final int bottom) {
        this.height = bottom - this.y;
    }

    /**
     * Clear this object to start nice and fresh.
     */
    public void zero() {
        x = y = width = height = 0;
    }

    /**
     * Unions two rectangles. The width and height are expected to be &gt;= 0.
     *
     * @param r2 rectangle to combine with this one
     * @return a new rectangle which is the union of the two
     */
    public RectangleInt union(RectangleInt r2) {
        // tests if either width or height are less than 0 (negative numbers)
        // by combining them. Then the sign bit is checked
        // at the end.
        // This is faster than testing each sign individually.
        // The key is that the high-order bit is a 1
        // if and only if the number is negative.
        long tx2 = this.width;
        // Widened to long so that adding x or y below cannot overflow int.
        long ty2 = this.height;
        // A zero width or height is not negative, so a 0x0 rectangle still takes part. For
        // example, (0,0,0,0) with (10,10,5,5) gives (0,0,15,15).
        if ((tx2 | ty2) < 0) {
            // This rectangle has negative dimensions, use a copy of r2 as the result.
            return new RectangleInt(r2);
        }

        long rx2 = r2.width;
        long ry2 = r2.height;
        // Returns a new object, so the caller never gets this instance back.
        if ((rx2 | ry2) < 0) {
            // r1 has a nice one. keep it.
            return new RectangleInt(this.x, this.y, this.width, this.height);
        }

        long tx1 = this.x;
        long ty1 = this.y;
        // From here tx2 and ty2 hold the right and bottom edges, not the width and height.
        tx2 += tx1;
        ty2 += ty1;

        long rx1 = r2.x;
        long ry1 = r2.y;
        rx2 += rx1;
        ry2 += ry1;

        // The union's left and top are the smaller edges, and its right and bottom are the larger.
        // For example, (0,0,10,10) with (5,5,10,10) gives edges 0,0 to 15,15.
        if (tx1 > rx1) tx1 = rx1;
        if (ty1 > ry1) ty1 = ry1;
        if (tx2 < rx2) tx2 = rx2;
        if (ty2 < ry2) ty2 = ry2;

        // Converts the edges back to width and height.
        tx2 -= tx1;
        ty2 -= ty1;

        // tx2,ty2 will never underflow since both original rectangles
        // were already proven to be non-empty
        // they might overflow, though...
        if (tx2 > Integer.MAX_VALUE) tx2 = Integer.MAX_VALUE;
        if (ty2 > Integer.MAX_VALUE) ty2 = Integer.MAX_VALUE;

        // tx1 and ty1 are the smaller of two int values, so these casts cannot lose bits; only the
        // width and height needed clamping.
        return new RectangleInt((int) tx1, (int) ty1, (int)tx2, (int)ty2);
    }

    /**
     * Unions two rectangles. The width and height are expected to be &gt;= 0. Changes this one.
     *
     * @param r2 rectangle to combine with this one
     */
    public void applyUnion(RectangleInt r2) {
        // tests if either width or height are less than 0 (negative numbers)
        // by combining them. Then the sign bit is checked
        // at the end.
        // This is faster than testing each sign individually.
        // The key is that the high-order bit is a 1
        // if and only if the number is negative.
        long tx2 = this.width;
        long ty2 = this.height;
        if ((tx2 | ty2) < 0) {
            // This rectangle has negative dimensions, use r2 as the result.
            assign(r2);
            return;
        }

        long rx2 = r2.width;
        long ry2 = r2.height;
        if ((rx2 | ry2) < 0) {
            // r1 has a nice one. keep it.
            DebugTrace.trace();
            // This rectangle is left exactly as it was.
            return;
        }

        long tx1 = this.x;
        long ty1 = this.y;
        tx2 += tx1;
        ty2 += ty1;

        long rx1 = r2.x;
        long ry1 = r2.y;
        rx2 += rx1;
        ry2 += ry1;

        if (tx1 > rx1) tx1 = rx1;
        if (ty1 > ry1) ty1 = ry1;
        if (tx2 < rx2) tx2 = rx2;
        if (ty2 < ry2) ty2 = ry2;

        tx2 -= tx1;
        ty2 -= ty1;

        // tx2,ty2 will never underflow since both original rectangles
        // were already proven to be non-empty
        // they might overflow, though...
        if (tx2 > Integer.MAX_VALUE) tx2 = Integer.MAX_VALUE;
        if (ty2 > Integer.MAX_VALUE) ty2 = Integer.MAX_VALUE;

        // The fields are written only after all reads, since the locals hold every value the
        // calculation needs.
        this.x = (int)tx1;
        this.y = (int)ty1;
        this.width = (int)tx2;
        this.height = (int)ty2;
    }

    /**
     * Tests if another object is equal to this.
     *
     * @param o Object to check if the same.
     *
     * @return true is they are the same.
     */
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        RectangleInt that = (RectangleInt) o;

        if (height != that.height)
            return false;
        if (width != that.width)
            return false;
        if (x != that.x)
            return false;
        if (y != that.y)
            return false;

        return true;
    }

    /**
     * Return a hashcode for this object.
     *
     * @return hashcode for this object.
     */
    public int hashCode() {
        // Uses the same four fields as equals, so equal rectangles hash alike.
        int result = x;
        result = 31 * result + y;
        result = 31 * result + width;
        result = 31 * result + height;
        return result;
    }

    /**
     * Returns the String representation of this <code>Rectangle</code>.
     *
     * @return a <code>String</code> representing this
     * <code>Rectangle</code> object's coordinate and size values.
     */
    public String toString() {
        return "Rectangle(" + x + ',' + y + ',' + width + ',' + height + ')';
    }

    /**
     * Sets location and size of the outer bounds of the Rectangle
     * to the specified coordinates.
     *
     * @param X      the new X coordinate of the top-left corner of the Rectangle
     * @param Y      the new Y coordinate of the top-left corner of the Rectangle
     * @param Width  the new width for the Rectangle
     * @param Height the new height for the Rectangle
     */
    public void set(int X, int Y, int Width, int Height) {
        this.x = X;
        this.y = Y;
        this.width = Width;
        this.height = Height;
    }

    /**
     * Sets the value of X, Y, width and height from the passed in Rectangle
     */
    public void assign(RectangleInt ri) {
        this.x = ri.x;
        this.y = ri.y;
        this.width = ri.width;
        this.height = ri.height;

        return;
    }

}
