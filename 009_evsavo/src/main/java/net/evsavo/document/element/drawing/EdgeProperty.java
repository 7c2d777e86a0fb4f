package net.evsavo.document.element.drawing;

import java.io.Serializable;

import net.evsavo.document.model.EdgeData;

/** Distances on four edges: left, top, right, and bottom, each possibly absent.
 */
public final class EdgeProperty implements Serializable
{
	/** The edge values, null where absent. **/
	private final Integer left, top, right, bottom;

	/** Processor for chaining EdgeProperty properties. */
	public static ChainProcessor CHAINER =  new ChainProcessor();

	/** Create an empty EdgeProperty. */
	public EdgeProperty()
	{
		// Every side is absent, so all getters return 0 and hasAny is false.
		left = top = right = bottom = null;
	}

	/** Create a copy of an EdgeProperty record.
	 * @param s the EdgeProperty record to copy.
	 */
	public EdgeProperty(EdgeProperty s)
	{
		left = s.left;
		top = s.top;
		right = s.right;
		bottom = s.bottom;
	}

	/** Construct an EdgeProperty record with the given values.
	 *
	 * @param left the left value.
	 * @param top the top value.
	 * @param right the right value.
	 * @param bottom the bottom value.
	 */
	public EdgeProperty(Integer left, Integer top, Integer right, Integer bottom)
	{
		this.left = left;
		this.top = top;
		this.right = right;
		this.bottom = bottom;
	}

	/** Create a copy with the specified values overlaying the previous ones.
	 * @param left the new left value, or null.
	 * @param top the new top value, or null.
	 * @param right the new right value, or null.
	 * @param bottom the new bottom value, or null.
	 * @return  the copy of the new values.
	 */
	public EdgeProperty overlay(Integer left, Integer top, Integer right, Integer bottom)
	{
		// A null argument keeps the current side, so overlay can set sides but never clear one.
		// E.g. (1,null,3,null).overlay(null,5,7,null) gives (1,5,7,null).
		return new EdgeProperty(left != null ? left : this.left, top != null ? top : this.top, right != null ? right : this.right, bottom != null ? bottom : this.bottom);
	}

	/** @return the left value of the property, or 0 if none
	 */
	public int getLeft()
	{
		// An absent side and an explicit 0 both read as 0; use the has methods to tell them apart.
		return left == null ? 0 : left;
	}

	/** @return the top value of the property, or 0 if none
	 */
	public int getTop()
	{
		return top == null ? 0 : top;
	}

	/** @return the right value of the property, or 0 if none
	 */
	public int getRight()
	{
		return right == null ? 0 : right;
	}

	/** @return the bottom value of the property, or 0 if none
	 */
	public int getBottom()
	{
		return bottom == null ? 0 : bottom;
	}

	/** True if left is valid.
	   @return true if left is valid.
	 */
	public boolean hasLeft()
	{
		return left != null;
	}

	/** True if top is valid.
	   @return true if top is valid.
	 */
	public boolean hasTop()
	{
		return top != null;
	}

	/** True if right is valid.
	   @return true if right is valid.
	 */
	public boolean hasRight()
	{
		return right != null;
	}

	/** True if bottom is valid.
	   @return true if bottom is valid.
	 */
	public boolean hasBottom()
	{
		return bottom != null;
	}

	/** Has no effect.
	 *
	 * @param adjuster the adjusting property.
	 */
	public void apply(EdgeProperty adjuster, int averageFontHeight)
	{
	}

	/** Test whether any value is set.
	 *
	 * @return true if any of left, top, right or bottom is set
	 */
	public boolean hasAny()
	{
		return left != null || top != null || right != null || bottom != null;
	}

	/** Two {@link EdgeProperty} objects are equal if all pairs of their
	 * components are equal, or both are null.
	 * @param o the object to compare.
	 * @return the result of the comparison.
	 */
	@Override
	public boolean equals(Object o)
	{
		// Absent and 0 compare unequal here, even though both read as 0 through the getters.
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		EdgeProperty that = (EdgeProperty) o;

		//noinspection RedundantIfStatement
		if (left != null ? !left.equals(that.left) : that.left != null) return false;
		if (top != null ? !top.equals(that.top) : that.top != null) return false;
		if (right != null ? !right.equals(that.right) : that.right != null) return false;
		if (bottom != null ? !bottom.equals(that.bottom) : that.bottom != null) return false;

		return true;
	}

	@Override
	public int hashCode()
	{
		// Uses the same four fields as equals, with null hashing as 0, so equal objects hash
		// equally.
		int result = left != null ? left.hashCode() : 0;
		result = 31 * result + (top != null ? top.hashCode() : 0);
		result = 31 * result + (right != null ? right.hashCode() : 0);
		result = 31 * result + (bottom != null ? bottom.hashCode() : 0);
		return result;
	}

	@Override
	public String toString()
	{
		return "EdgeProperty{" +
				"left=" + left +
				", top=" + top +
				", right=" + right +
				", bottom=" + bottom +
				'}';
	}

	/**
	 * source must not be null. Each side is copied, and an absent side stays absent.
	 */
	public EdgeProperty(EdgeData source)
	{
		if (source.left != null)
			left = source.left;
		else
			left = null;

		if (source.top != null)
			top = source.top;
		else
			top = null;

		if (source.right != null)
			right = source.right;
		else
			right = null;

		if (source.bottom != null)
			bottom = source.bottom;
		else
			bottom = null;
	}

	/** Chains edge properties: the values set on a property overlay those of the total. */
	public static class ChainProcessor implements net.evsavo.document.PropertyChaining.ProcessProperty
	{
		/**
		 * Private, so code outside EdgeProperty uses the shared CHAINER, which keeps no state.
		 */
		private ChainProcessor() {}

		@Override
		public net.evsavo.document.PropertyChaining.ProcessStatus process(Object total, Object property, int index, int styleId)
		{
			// Both arguments must be EdgeProperty objects, or the casts throw ClassCastException.
			// Only sides set on property override the total, and a property with no sides returns
			// the total itself.
			EdgeProperty chartProperty = (EdgeProperty)total;
			EdgeProperty thisProperty = (EdgeProperty)property;
			if (thisProperty.hasAny())
			{
				Integer left = null, top = null, right = null, bottom = null;

				if (thisProperty.hasLeft())
					left = thisProperty.getLeft();
				if (thisProperty.hasTop())
					top = thisProperty.getTop();
				if (thisProperty.hasRight())
					right = thisProperty.getRight();
				if (thisProperty.hasBottom())
					bottom = thisProperty.getBottom();

				chartProperty = chartProperty.overlay(left, top, right, bottom);
			}

			return new net.evsavo.document.PropertyChaining.ProcessStatus(chartProperty, false);
		}
	}
}
