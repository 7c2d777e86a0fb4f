package net.evsavo.document.element;

import net.evsavo.document.BoolProperty;
import net.evsavo.document.HorzAlignProperty;
import net.evsavo.document.IntProperty;
import net.evsavo.document.VertAlignProperty;
import net.evsavo.document.element.drawing.EdgeProperty;
import net.evsavo.document.element.drawing.HorzPositionRelativeProperty;
import net.evsavo.document.element.drawing.VertPositionRelativeProperty;
import net.evsavo.document.element.drawing.WrapProperty;
import net.evsavo.document.element.table.ElementTable;

/**
 * Represents the base class for elements with position bounds and wrapping.
 *
 *
 */
public abstract class ElementAbsPosition extends ElementPosition {
	protected IntProperty top;
	protected IntProperty left;
	protected HorzPositionRelativeProperty positionHorizontalRelative;
	protected VertPositionRelativeProperty positionVerticalRelative;
	protected HorzAlignProperty positionHorizontal;
	protected VertAlignProperty positionVertical;
	protected EdgeProperty padding;
	protected WrapProperty wrap;
	protected BoolProperty allowOverlap;
	protected boolean createdFromTag = false;
	protected int leftCopy = 0;
	protected int topCopy = 0;
	protected boolean copiesSet = false;

	/**
	 * Creates new empty version.
	 */
	public ElementAbsPosition() {
		// Every property gets its own instance, so two new elements never share property objects.
		top = new IntProperty();
		left = new IntProperty();
		positionHorizontalRelative = new HorzPositionRelativeProperty((byte) 0);
		positionVerticalRelative = new VertPositionRelativeProperty((byte) 0);
		// '*' means "not set"; the alignment getters treat it as a request to inherit from the
		// table when this is an ElementTable.
		positionHorizontal = new HorzAlignProperty('*');
		positionVertical = new VertAlignProperty('*');
		padding = new EdgeProperty(180, 0, 180, 0);
		wrap = new WrapProperty();
		allowOverlap = new BoolProperty();
	}

	/**
	 * Make new object with all properties and lists set like passed-in object. Should not be used, shallow duplicate
	 * may end up pointing to both objects.
	 */
	public ElementAbsPosition(final ElementAbsPosition other) {
		// Properties are copied into new instances. leftCopy, topCopy and copiesSet are not
		// copied, so the copy starts with copiesInUse() false.
		super(other);
		top = new IntProperty(other.top);
		left = new IntProperty(other.left);
		positionHorizontalRelative = new HorzPositionRelativeProperty(other.positionHorizontalRelative);
		positionVerticalRelative = new VertPositionRelativeProperty(other.positionVerticalRelative);
		positionHorizontal = new HorzAlignProperty(other.positionHorizontal);
		positionVertical = new VertAlignProperty(other.positionVertical);
		padding = new EdgeProperty(other.padding);
		wrap = new WrapProperty(other.wrap);
		allowOverlap = new BoolProperty(other.allowOverlap);
		createdFromTag = other.createdFromTag;
	}

	/**
	 * Copy all field values from other to this one (leaves prev and next alone).
	 *
	 * @param other the object to get fields from
	 */
	public void assign(final ElementAbsPosition other) {
		// Property values are copied into the existing property objects rather than replacing
		// them, so references handed out earlier stay valid. The copy fields are left untouched.
		super.copyPositionFrom(other);
		top.assign(other.top, 47);
		left.assign(other.left, 47);
		positionHorizontalRelative.assign(other.positionHorizontalRelative, 47);
		positionVerticalRelative.assign(other.positionVerticalRelative, 47);
		positionHorizontal.assign(other.positionHorizontal, 47);
		positionVertical.assign(other.positionVertical, 47);
		padding = new EdgeProperty(other.padding);
		wrap.assign(other.wrap, 47);
		allowOverlap.assign(other.allowOverlap, 47);
		createdFromTag = other.createdFromTag;
	}

	/**
	 * Returns the left edge of the element in the parent, in twips.
	 *
	 * @return the left edge of the element in the parent, in twips.
	 */
	public IntProperty getLeft() {
		return left;
	}

	/**
	 * Returns the top edge of the element in the parent.
	 *
	 * @return the top edge of the element in the parent.
	 */
	public IntProperty getTop() {
		return top;
	}

	/**
	 * Returns the width of the element, in twips.
	 *
	 * @return the width.
	 */
	public abstract IntProperty getWidth();

	/**
	 * Returns the height of the element, in twips.
	 *
	 * @return the height.
	 */
	public abstract IntProperty getHeight();

	/**
	 * Returns how the left position is determined (page, margin, column, character).
	 *
	 * @return the positionHorizontal.
	 */
	public HorzPositionRelativeProperty getPositionHorizontalRelative() {
		return positionHorizontalRelative;
	}

	/**
	 * Returns how the top position is determined (page, margin, paragraph).
	 *
	 * @return the positionVertical.
	 */
	public VertPositionRelativeProperty getPositionVerticalRelative() {
		return positionVerticalRelative;
	}

	/**
	 * Returns how the horizontal position is determined (left, right, center, inside, outside).
	 * An inherited value on a table returns the table's alignment.
	 *
	 * @return the position.
	 */
	public HorzAlignProperty getPositionHorizontal() {
		// On a table, an unset ('*') alignment returns the table props' own property object.
		// Changing the returned value then changes the table alignment, while positionHorizontal
		// stays '*'.
		if (positionHorizontal.getValue() == '*' && this instanceof ElementTable) {
			net.evsavo.document.element.table.ElementTable table = (ElementTable) this;
			return table.getProps().getAlignment();
		}
		return positionHorizontal;
	}

	/**
	 * Returns how the vertical position is determined (top, bottom, center, inside, outside).
	 * An inherited value on a table returns the table's vertical alignment.
	 *
	 * @return the positionVertical.
	 */
	public VertAlignProperty getPositionVertical() {
		// Same inheritance rule as getPositionHorizontal, using the table's vertical alignment.
		if (positionVertical.getValue() == '*' && this instanceof ElementTable) {
			net.evsavo.document.element.table.ElementTable table = (ElementTable) this;
			return table.getProps().getVerticalAlignment();
		}
		return positionVertical;
	}

	/**
	 * Returns the padding on the edge of an element (only visible with bounds on). in twips.
	 *
	 * @return the padding.
	 */
	public EdgeProperty getPadding() {
		return padding;
	}

	/**
	 * Sets the padding, overlaying the padding already set: a null side keeps its value. in twips.
	 */
	public void setPadding(Integer left, Integer top, Integer right, Integer bottom) {
		padding = padding.overlay(left, top, right, bottom);
	}

	/**
	 * Returns the wrap properties for the element.
	 *
	 * @return the wrap.
	 */
	public WrapProperty getWrap() {
		return wrap;
	}

	/**
	 * Return whether or not this element may overlap other items that do not allow overlap.
	 *
	 * @return the allowOverlap.
	 */
	public BoolProperty getAllowOverlap() {
		return allowOverlap;
	}

	/**
	 * Returns true if the element was created by a tag or decorator.
	 *
	 * @return the createdFromTag.
	 */
	public boolean isCreatedFromTag() {
		return createdFromTag;
	}

	/**
	 * Sets whether the element was created by a tag or decorator.
	 * Will be copied when object duplicated.
	 *
	 * @param newValue the createdFromTag to set.
	 */
	public void setCreatedFromTag(final boolean newValue) {
		this.createdFromTag = newValue;
	}

	/**
	 * Compares the object with another for equality.
	 *
	 * @param o object to compare to this.
	 * @return true if the objects are equivalent, otherwise false.
	 */
	@Override
	public boolean equals(final Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;
		if (!super.equals(o))
			return false;

		ElementAbsPosition that = (ElementAbsPosition) o;

		// allowOverlap, createdFromTag and the left/top copies are not part of equality.
		if (!top.equals(that.top))
			return false;
		if (!left.equals(that.left))
			return false;
		if (!positionHorizontalRelative.equals(that.positionHorizontalRelative))
			return false;
		if (!positionVerticalRelative.equals(that.positionVerticalRelative))
			return false;
		if (!positionHorizontal.equals(that.positionHorizontal))
			return false;
		if (!positionVertical.equals(that.positionVertical))
			return false;
		if (!wrap.equals(that.wrap))
			return false;
		if (!padding.equals(that.padding))
			return false;

		return true;
	}

	/**
	 * Returns a hash code value for the object. If this is to be
	 * used as a key in a hashmap or other collection, it should
	 * change if the parameter of this object change.
	 *
	 * @return the hashCode.
	 * @see Object#hashCode()
	 */
	@Override
	public int hashCode() {
		// Built from the same properties that equals compares, so equal objects hash alike. The
		// properties are mutable, so an element used as a hash key must not be changed while
		// stored.
		int result = super.hashCode();
		result = 31 * result + left.hashCode();
		result = 31 * result + top.hashCode();
		result = 31 * result + wrap.hashCode();
		result = 31 * result + padding.hashCode();
		result = 31 * result + positionHorizontalRelative.hashCode();
		result = 31 * result + positionVerticalRelative.hashCode();
		result = 31 * result + positionHorizontal.hashCode();
		result = 31 * result + positionVertical.hashCode();
		return result;
	}

	/**
	 * Returns a debug-friendly string representation of the element for use in inspecting lists.
	 *
	 * @return the string version of the object.
	 */
	@Override
	public String toString() {
		// The wrap part is left out when its value is 105; the relative positions are left out
		// when 0.
		return "absPos{left:" + left.getValue() + ",top:" + top.getValue() +
				(wrap.getValue() == 105 ? "" : ",wrap:" + wrap.getDocxWrap()) +
				",pad:" + padding +
				(positionHorizontalRelative.getValue() == 0 ? "" : (",posX:" + positionHorizontalRelative.getDocxPositionRelative())) +
				(positionVerticalRelative.getValue() == 0 ? "" : (",posY:" + positionVerticalRelative.getDocxPositionRelative())) +
				",pos:" + super.toString() +
				'}';
	}

	/**
	 * Returns a copy of leftInTwips if it was modified (both x and y copies need back-up for row widths).
	 *
	 * @return the leftInTwips copy.
	 */
	public int getLeftCopy() {
		return leftCopy;
	}

	/**
	 * Set a copy of leftInTwips (both x and y copies need back-up for row widths).
	 *
	 * @param newValue the leftInTwips copy.
	 */
	public void setLeftCopy(final int newValue) {
		leftCopy = newValue;
		// The flag is set even when newValue is 0, so copiesInUse() reports that a copy was set,
		// not that it differs from 0. Nothing in this class clears it.
		copiesSet = true;
	}

	/**
	 * Returns a copy of topInTwips if it was modified (both x and y copies need back-up for row widths).
	 *
	 * @return the topInTwips copy.
	 */
	public int getTopCopy() {
		return topCopy;
	}

	/**
	 * Set a copy of topInTwips (both x and y copies need back-up for row widths).
	 *
	 * @param newValue the topInTwips copy.
	 */
	public void setTopCopy(final int newValue) {
		topCopy = newValue;
		// Same flag as setLeftCopy; either setter alone makes copiesInUse() true.
		copiesSet = true;
	}

	/**
	 * If this returns true, any of the copy values have been set (eg. {@link #getTopCopy} will return the copy and not the original.
	 *
	 * @return true if any of the copy values have been set, false if not (they contain 0).
	 */
	public boolean copiesInUse() {
		// ElementBlock hides copiesSet with its own field and overrides this method, so on a block
		// this flag is not what copiesInUse() returns.
		return copiesSet;
	}

}
