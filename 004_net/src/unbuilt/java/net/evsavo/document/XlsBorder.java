package net.evsavo.document;

import java.io.Serializable;

/**
 * Holds a set of borders. equals and hashCode are defined based on the contents.
 */
public class XlsBorder implements Serializable {
	/** The left border. */
	private Border left;
	/** The top border. */
	private Border top;
	/** The right border. */
	private Border right;
	/** The bottom border. */
	private Border bottom;
	/**
	 * The diagonal has no constructor parameter and no setter, so it always starts as a new
	 * default Border.
	 */
	private Border diagonal;

	/**
	 * Create a new border.
	 */
	public XlsBorder() {

		left = new Border();
		top = new Border();
		right = new Border();
		bottom = new Border();
		diagonal = new Border();
	}

	/**
	 * Create a new border.
	 *
	 * @param left   the left border
	 * @param top    the top border
	 * @param right  the right border
	 * @param bottom the bottom border
	 */
	public XlsBorder(Border left, Border top, Border right, Border bottom) {

		// The given Borders are stored as they are, not copied. A null here makes equals and
		// hashCode throw.
		this.left = left;
		this.top = top;
		this.right = right;
		this.bottom = bottom;
		diagonal = new Border();
	}

	/**
	 * Get the left border.
	 *
	 * @return the left border
	 */
	public Border getLeft() {

		return left;
	}

	/**
	 * Get the top border.
	 *
	 * @return the top border
	 */
	public Border getTop() {

		return top;
	}

	/**
	 * Get the right border.
	 *
	 * @return the right border
	 */
	public Border getRight() {

		return right;
	}

	/**
	 * Get the bottom border.
	 *
	 * @return the bottom border
	 */
	public Border getBottom() {

		return bottom;
	}

	public Border getDiagonal() {
		return diagonal;
	}

	/**
	 * Indicate whether some other object is "equal to" this one.
	 *
	 * @param obj the reference object with which to compare.
	 * @return <code>true</code> if this object is the same as the obj argument; <code>false</code> otherwise.
	 */
	public boolean equals(Object obj) {

		if (this == obj) {
			return true;
		}
		// getClass is compared rather than instanceof, so a subclass instance never equals an
		// XlsBorder.
		if ((obj == null) || (getClass() != obj.getClass())) {
			return false;
		}

		final XlsBorder xlsBorder = (XlsBorder) obj;

		if (!bottom.equals(xlsBorder.bottom)) {
			return false;
		}
		if (!diagonal.equals(xlsBorder.diagonal)) {
			return false;
		}
		if (!left.equals(xlsBorder.left)) {
			return false;
		}
		if (!right.equals(xlsBorder.right)) {
			return false;
		}
		if (!top.equals(xlsBorder.top)) {
			return false;
		}

		return true;
	}

	/**
	 * Returns a hash code value for the object.
	 *
	 * @return a hash code value for this object.
	 */
	public int hashCode() {

		int result;
		// All five sides feed the hash, matching the fields equals compares.
		result = left.hashCode();
		result = 31 * result + top.hashCode();
		result = 31 * result + right.hashCode();
		result = 31 * result + bottom.hashCode();
		result = 31 * result + diagonal.hashCode();
		return result;
	}
}
