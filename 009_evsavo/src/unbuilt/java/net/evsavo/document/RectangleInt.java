package net.evsavo.document;

import java.io.Serializable;

import net.evsavo.document.model.QuadIntHolder;
import net.evsavo.env.Diagnostics;

/**
 * Integer version of Rectangle.
 *
 */
public final class RectangleInt implements Serializable {
    public int x;  ///< x position, in pixels - left = 0.
    public int y;  ///< y position, in pixels - top = 0.
    public int width;   ///< Width of rectangle, in pixels.
    public int height;  ///< Height of rectangle, in pixels.

    /**
     * Create an empty rectangle.
     */
    public RectangleInt() {
    }

    /**
     * Create rectangle by copying another.
     */
    public RectangleInt(RectangleInt ri) {
        x = ri.x;
        y = ri.y;
        width = ri.width;
        height = ri.height;
    }

    /**
     * Create rectangle.
     *
     * @param xV      x position, in pixels - left = 0.
     * @param yV      y position, in pixels - top = 0.
     * @param widthV  Width of rectangle, in pixels.
     * @param heightV Height of rectangle, in pixels.
     */
    public RectangleInt(int xV, int yV, int widthV, int heightV) {
        x = xV;
        y = yV;
        width = widthV;
        height = heightV;
    }

    /**
     * Create rectangle with no position.
     *
     * @param widthV  Width of rectangle, in pixels.
     * @param heightV Height of rectangle, in pixels.
     */
    public RectangleInt(int widthV, int heightV) {
        width = widthV;
        height = heightV;
    }

    /**
     * x position, in pixels - left = 0.
     */
    public int getX() {
        return x;
    }

    /**
     * y position, in pixels - top = 0.
     */
    public int getY() {
        return y;
    }

    /**
     * Width of rectangle, in pixels.
     */
    public int getWidth() {
        return width;
    }

    /**
     * Height of rectangle, in pixels.
     */
    public int getHeight() {
        return height;
    }

    /**
     * Set the left edge, in pixels. The right edge stays in place, so the width changes.
     */
    public void setLeft(int xV) {
        // Read the right edge before moving x, because setRight derives width from the new x.
        // Example: x=10, width=20 (right 30), setLeft(5) gives width 25.
        int right = getRight();
        x = xV;
        setRight(right);
    }

    /**
     * x position, in pixels - right = calculated.
     */
    public int getRight() {
        return (x + width);
    }

    /**
     * Set the right edge position in pixels. Changes the width of the rectangle.
     */
    public void setRight(int v) {
        width = v - x;
    }

    /**
     * Set the top edge, in pixels. The bottom edge stays in place, so the height changes.
     */
    public void setTop(int yV) {
        // Read the bottom edge before moving y, because setBottom derives height from the new y.
        // Example: y=10, height=20 (bottom 30), setTop(15) gives height 15.
        int bottom = getBottom();
        y = yV;
        setBottom(bottom);
    }

    /**
     * y position, in pixels - bottom = calculated.
     */
    public int getBottom() {
        return (y + height);
    }

    /**
     * Set the bottom edge position in pixels. Changes the height of the rectangle.
     */
    public void setBottom(int v) {
        height = v - y;
    }

    /**
     * Set all values to 0.
     */
    public void zero() {
        x = y = width = height = 0;
    }

    /**
     * True if these two rects intersect in any way.
     */
    public boolean hasIntersection(RectangleInt v) {
        // The tests are strict, so rectangles that only touch count as intersecting. Example: a
        // bottom of 30 against v.y of 30 returns true.
        if (getBottom() < v.y) return false;
        if (y > v.getBottom()) return false;
        if (getRight() < v.x) return false;
        if (x > v.getRight()) return false;

        return true;
    }

    /**
     * Get the union of two rectangles.
     */
    public RectangleInt union(RectangleInt v) {
        // The sizes are widened to long so that the edge sums below cannot wrap past
        // Integer.MAX_VALUE.
        long width1 = ((long) width);
        long height1 = ((long) height);
        // The OR of two longs is negative exactly when either one is, so one test covers both
        // sizes.
        if ((width1 | height1) < 0) {
            // This rectangle has negative dimensions...
            return new RectangleInt(v);
        }

        long width2 = ((long) v.width);
        long height2 = ((long) v.height);
        if ((width2 | height2) < 0) {
            // Empty incoming rectangles will never expand this...
            return new RectangleInt(this);
        }

        // x1 is widened when it is added to the long width, so x2 and y2 are exact even near the
        // int limits.
        int x1 = this.x;
        int y1 = this.y;
        long x2 = x1 + width1;
        long y2 = y1 + height1;

        int tx1 = v.x;
        int ty1 = v.y;
        long tx2 = ((long) tx1) + width2;
        long ty2 = ((long) ty1) + height2;

        if (x1 > tx1) x1 = tx1;
        if (y1 > ty1) y1 = ty1;
        if (x2 < tx2) x2 = tx2;
        if (y2 < ty2) y2 = ty2;

        // The union runs from the smaller left edge to the larger right edge. Example: (0,0,10,10)
        // with (5,5,10,10) gives (0,0,15,15).
        width2 = x2 - x1;
        height2 = y2 - y1;

        // Clamp to the int range.
        if (width2 > Integer.MAX_VALUE) width2 = ((long) Integer.MAX_VALUE);
        if (height2 > Integer.MAX_VALUE) height2 = ((long) Integer.MAX_VALUE);

        // The sizes here are never negative and are at most Integer.MAX_VALUE after clamping, so
        // the casts keep their values.
        return new RectangleInt(x1, y1, (int) width2, (int) height2);
    }

    /**
     * Apply the union into this rectangle. Will be changed to fill the union.
     */
    public void applyUnion(RectangleInt v) {
        // Same steps as union, but written into this rectangle. Unlike union, an incoming
        // rectangle with a negative size leaves this one unchanged after Diagnostics.trap.
        long width1 = ((long) width);
        long height1 = ((long) height);
        if ((width1 | height1) < 0) {
            // This rectangle has negative dimensions...
            assign(v);
            return;
        }

        long width2 = ((long) v.width);
        long height2 = ((long) v.height);
        if ((width2 | height2) < 0) {
            // Empty incoming rectangles will never expand this...
            Diagnostics.trap();
            return;
        }

        int x1 = this.x;
        int y1 = this.y;
        long x2 = x1 + width1;
        long y2 = y1 + height1;

        int tx1 = v.x;
        int ty1 = v.y;
        long tx2 = ((long) tx1) + width2;
        long ty2 = ((long) ty1) + height2;

        if (x1 > tx1) x1 = tx1;
        if (y1 > ty1) y1 = ty1;
        if (x2 < tx2) x2 = tx2;
        if (y2 < ty2) y2 = ty2;

        width2 = x2 - x1;
        height2 = y2 - y1;

        // Clamp to the int range.
        if (width2 > Integer.MAX_VALUE) width2 = ((long) Integer.MAX_VALUE);
        if (height2 > Integer.MAX_VALUE) height2 = ((long) Integer.MAX_VALUE);

        x = x1;
        y = y1;
        width = (int) width2;
        height = (int) height2;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        RectangleInt that = (RectangleInt) o;

        if (height != that.height) return false;
        if (width != that.width) return false;
        if (x != that.x) return false;
        if (y != that.y) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Uses the same four fields as equals, so equal rectangles hash alike.
        int result = x;
        result = 31 * result + y;
        result = 31 * result + width;
        result = 31 * result + height;
        return result;
    }

    @Override
    public String toString() {
        return new StringBuilder().append("Rectangle(").append(x).append(',').append(y).append(',').append(width).append(',').
                append(height).append(')').toString();
    }

    /**
     * Set all values at once.
     */
    public void set(int xV, int yV, int widthV, int heightV) {
        x = xV;
        y = yV;
        width = widthV;
        height = heightV;
    }

    /**
     * Assign the values from another rectangle.
     */
    public void assign(RectangleInt ri) {
        x = ri.x;
        y = ri.y;
        width = ri.width;
        height = ri.height;
    }

    /**
     * Fields that are null in the holder stay 0.
     */
    public RectangleInt(QuadIntHolder wrapper) {
        if (wrapper.x != null) {
            this.x = wrapper.x;
        }
        if (wrapper.y != null) {
            this.y = wrapper.y;
        }
        if (wrapper.width != null) {
            this.width = wrapper.width;
        }
        if (wrapper.height != null) {
            this.height = wrapper.height;
        }
    }
}
