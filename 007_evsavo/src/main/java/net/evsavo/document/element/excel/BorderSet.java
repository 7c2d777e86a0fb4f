package net.evsavo.document.element.excel;

import java.io.Serializable;

import net.evsavo.document.Border;
import net.evsavo.document.ColorProperty;
import net.evsavo.document.fields.BorderSetFields;

/**
 * BorderSet. This is a convenience class used to set multiple borders all at once.
 */
public class BorderSet implements Serializable {
    private Border left;
    private Border top;
    private Border right;
    private Border bottom;
    private Border diagonal;

    /**
     * Creates a set of empty borders.
     */
    public BorderSet() {
        // Every side starts as a zero border in white, so none is null.
        left     = new Border( 0, 0, ColorProperty.WHITE);
        top      = new Border( 0, 0, ColorProperty.WHITE);
        right    = new Border( 0, 0, ColorProperty.WHITE);
        bottom   = new Border( 0, 0, ColorProperty.WHITE);
        diagonal = new Border( 0, 0, ColorProperty.WHITE);
    }

    /**
     * Constructor that takes all border information and becomes the full border information
     * @param left
     * @param top
     * @param right
     * @param bottom
     * @param diagonal
     */

    public BorderSet(Border left, Border top, Border right, Border bottom, Border diagonal) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
        this.diagonal = diagonal;
    }

    public BorderSet(BorderSet src) {
        // The Border objects are shared with the source, not copied.
        this.left = src.left;
        this.top = src.top;
        this.right = src.right;
        this.bottom = src.bottom;
        this.diagonal = src.diagonal;
    }

    /**
     * Returns a copy with only those borders replaced that are set. All other borders remain as they were.
     * @param left
     * @param top
     * @param right
     * @param bottom
     * @param diagonal
     */

    public BorderSet withBorders(Border left, Border top, Border right, Border bottom, Border diagonal) {

        // The current set is copied, so this set is left unchanged. A null argument keeps that
        // side as it was.
        BorderSet border = new BorderSet(this);

        if (left != null)
            border.left = left;
        if (top != null)
            border.top = top;
        if (right != null)
            border.right = right;
        if (bottom != null)
            border.bottom = bottom;
        if (diagonal != null)
            border.diagonal = diagonal;
        return border;
    }

    public Border getLeft() {
        return left;
    }

    public Border getTop() {
        return top;
    }

    public Border getRight() {
        return right;
    }

    public Border getBottom() {
        return bottom;
    }

    public Border getDiagonal() {
        return diagonal;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass())
            return false;

        BorderSet xlsBorder = (BorderSet) o;

        // Compares side by side, and two null sides count as equal. Sides can be null after
        // building from a snapshot.
        if (left != null ? !left.equals(xlsBorder.left) : xlsBorder.left != null)
            return false;
        if (top != null ? !top.equals(xlsBorder.top) : xlsBorder.top != null)
            return false;
        if (right != null ? !right.equals(xlsBorder.right) : xlsBorder.right != null)
            return false;
        if (bottom != null ? !bottom.equals(xlsBorder.bottom) : xlsBorder.bottom != null)
            return false;
        return !(diagonal != null ? !diagonal.equals(xlsBorder.diagonal) : xlsBorder.diagonal != null);

    }

    @Override
    public int hashCode() {
        int result;
        // Combines the same five sides as equals, with null hashing as 0.
        result = (left != null ? left.hashCode() : 0);
        result = 31 * result + (top != null ? top.hashCode() : 0);
        result = 31 * result + (right != null ? right.hashCode() : 0);
        result = 31 * result + (bottom != null ? bottom.hashCode() : 0);
        result = 31 * result + (diagonal != null ? diagonal.hashCode() : 0);
        return result;
    }

	/**
	 * Create a BorderSet from field object.
	 * @param fields Object having snapshot of fields.
	 */
	public BorderSet(BorderSetFields fields) {
		// Sides missing from the snapshot stay null rather than getting the empty white border.
		if (fields.left != null)
			this.left = fields.left;

		if (fields.top != null)
			this.top = fields.top;

		if (fields.right != null)
			this.right = fields.right;

		if (fields.bottom != null)
			this.bottom = fields.bottom;

		if (fields.diagonal != null)
			this.diagonal = fields.diagonal;
	}
}
