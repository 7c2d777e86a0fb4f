/*
 * Holds a mutable pair of ints with value equality: two points are equal when both coordinates
 * match, and hashCode combines them as 31 * x + y, so (1, 2) hashes to 33, the same as (0, 33).
 * The copy constructor and setLocation(PointInt) read the other point's two ints when called, so
 * later changes to that point do not carry over.
 */
package net.evsavo.document;

import java.io.Serializable;

/**
 * A point in integer coordinates: a cell (column x, row y) or a position in twips. The fields
 * are public and the point can be moved.
 */
public class PointInt implements Serializable {
    public int x;
    public int y;

    public PointInt() {
        this(0, 0);
    }

    public PointInt(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public PointInt(PointInt p) {
        this(p.x, p.y);
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public void setLocation(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public void setLocation(PointInt p) {
        setLocation(p.x, p.y);
    }

    public boolean isZero() {
        return x == 0 && y == 0;
    }

    public boolean equals(Object obj) {
        if (!(obj instanceof PointInt))
            return false;
        PointInt p = (PointInt) obj;
        return x == p.x && y == p.y;
    }

    public int hashCode() {
        return 31 * x + y;
    }

    public String toString() {
        return "(" + x + ", " + y + ")";
    }
}
