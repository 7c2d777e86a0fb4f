/*
 * Holds the five borders of a spreadsheet cell (left, right, top, bottom and diagonal) and
 * compares them by value. Instances come from default white zero borders, from explicit sides,
 * from another instance, or from a CellBordersProps. withBorders derives a changed copy and leaves
 * the receiver as it is. equals and hashCode treat two null sides as matching.
 */
package net.evsavo.document.element.excel;

import java.io.Serializable;

import net.evsavo.document.Border;
import net.evsavo.document.ColorProperty;
import net.evsavo.document.model.CellBordersProps;

public class CellBorders implements Serializable
{
   
    private Border left;
    private Border right;
    private Border top;
    private Border bottom;
    private Border diagonal;

    public CellBorders()
    {
        // Each side gets its own Border built with zeros and white, so a fresh instance has no
        // null side.
        left = new Border(0, 0, ColorProperty.WHITE);
        right = new Border(0, 0, ColorProperty.WHITE);
        top = new Border(0, 0, ColorProperty.WHITE);
        bottom = new Border(0, 0, ColorProperty.WHITE);
        diagonal = new Border(0, 0, ColorProperty.WHITE);
    }

    public CellBorders(Border left, Border right, Border top, Border bottom, Border diagonal)
    {
        this.left = left;
        this.right = right;
        this.top = top;
        this.bottom = bottom;
        this.diagonal = diagonal;
    }

    /**
     * Copies only the five references, so both instances share the same Border objects.
     */
    public CellBorders(CellBorders source)
    {
        left = source.left;
        right = source.right;
        top = source.top;
        bottom = source.bottom;
        diagonal = source.diagonal;
    }

    public CellBorders withBorders(Border left, Border right, Border top, Border bottom, Border diagonal)
    {
        // Works on a copy so the receiver stays unchanged. A null argument keeps the current side,
        // so withBorders(null, null, x, null, null) replaces only the top.
        final CellBorders source = new CellBorders(this);
        if (left != null)
            source.left = left;
        if (right != null)
            source.right = right;
        if (top != null)
            source.top =top;
        if (bottom != null)
            source.bottom =bottom;
        if (diagonal != null)
            source.diagonal = diagonal;
        return source;
    }

    public Border getLeft()
    {
        return left;
    }

    public Border getRight()
    {
        return right;
    }

    public Border getTop()
    {
        return top;
    }

    public Border getBottom()
    {
        return bottom;
    }

    public Border getDiagonal()
    {
        return diagonal;
    }

    public boolean equals(Object other)
    {
        if (this == other)
            return true;
        if (other == null || getClass() != other.getClass())
            return false;

        final CellBorders that = (CellBorders)other;

        // Sides are compared null-safely: two null sides match, but a null side and a non-null
        // side do not.
        if (left != null ? !left.equals(that.left) : that.left != null)
            return false;
        if (right != null ? !right.equals(that.right) : that.right != null)
            return false;
        if (top != null ? !top.equals(that.top) : that.top != null)
            return false;
        if (bottom != null ? !bottom.equals(that.bottom) : that.bottom != null)
            return false;
        if (diagonal != null ? !diagonal.equals(that.diagonal) : that.diagonal != null)
            return false;

        return true;
    }

    public int hashCode()
    {
        int result;
        // Folds the sides in the same order as equals, with multiplier 31 and a null side counting
        // as 0, so equal instances hash alike.
        result = (left != null ? left.hashCode() : 0);
        result = 31 * result + (right != null ? right.hashCode() : 0);
        result = 31 * result + (top != null ? top.hashCode() : 0);
        result = 31 * result + (bottom != null ? bottom.hashCode() : 0);
        result = 31 * result + (diagonal != null ? diagonal.hashCode() : 0);
        return result;
    }

    /**
     * Unlike the no-argument constructor, this one leaves a side null when the props hold null for
     * it, instead of giving it a default border.
     */
    public CellBorders(CellBordersProps bin)
    {
        if (bin.left != null)
            this.left = bin.left;
        if (bin.right != null)
            this.right = bin.right;
        if (bin.top != null)
            this.top = bin.top;
        if (bin.bottom != null)
            this.bottom = bin.bottom;
        if (bin.diagonal != null)
            this.diagonal = bin.diagonal;
    }
}
