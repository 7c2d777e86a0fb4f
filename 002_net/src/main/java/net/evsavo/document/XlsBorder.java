/*
 * Holds the five borders of one cell (left, top, right, bottom and diagonal) and compares two
 * cells by the values of all five. The no-argument constructor makes a new Border for every side.
 * The four-argument one stores the given sides and makes a new diagonal. The getters return the
 * stored objects themselves, so changing a returned Border changes this cell's border.
 */
package net.evsavo.document;

import java.io.Serializable;

/*
 *		Contains the Borders for an cell.
 */
public class XlsBorder implements Serializable
{
	private Border       left;
	private Border       top;
	private Border	     right;
	private Border	     bottom;
	private Border       diagonal;

	public XlsBorder()
	{
		left = new Border();
		top = new Border();
		right = new Border();
		bottom = new Border();
		diagonal = new Border();
	}

	/**
	 * None of the four arguments may be null, because equals and hashCode call methods on every
	 * field. The diagonal always starts as a new Border here.
	 */
	public XlsBorder(Border lb, Border tb, Border rb, Border bb)
	{
		left = lb;
		top = tb;
		right = rb;
		bottom = bb;
		diagonal = new Border();
	}

	public Border getLeft()
	{
		return this.left;
	}

	public Border getTop()
	{
		return this.top;
	}

	public Border getRight()
	{
		return this.right;
	}

	public Border getBottom()
	{
		return this.bottom;
	}

	public Border getDiagonal(){
	   return this.diagonal;
	}

	public boolean equals(Object o)
	{
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		XlsBorder that = (XlsBorder) o;

		if (!bottom.equals(that.bottom)) return false;
		if (!diagonal.equals(that.diagonal)) return false;
		if (!left.equals(that.left)) return false;
		if (!right.equals(that.right)) return false;
		if (!top.equals(that.top)) return false;

		return true;
	}

	public int hashCode()
	{
		int result;
		result = left.hashCode();
	    result = 31 * result + top.hashCode();
	    result = 31 * result + right.hashCode();
	    result = 31 * result + bottom.hashCode();
	    result = 31 * result + diagonal.hashCode();
		return result;
	}
}
