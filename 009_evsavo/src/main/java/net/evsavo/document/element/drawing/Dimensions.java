/*
 * Immutable optional width and height, each possibly null: the getters report 0 for an absent
 * side, while the has-methods tell absence apart from a real zero, and equality, hashing and
 * toString all use the raw nullable fields.
 */
package net.evsavo.document.element.drawing;

import java.io.Serializable;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

public class Dimensions implements Serializable {
	private final Integer width;
	private final Integer height;
	
	public Dimensions() {
		height = width = null;
	}
	
	public Dimensions(Integer inWidth, Integer inHeight) {
		width = inWidth;
		height = inHeight;
	}
	
	public Dimensions(Dimensions s) {
		width = s.width;
		height = s.height;
	}
	
	public int getWidth() {
		return orZero(width);
	}
	
	public int getHeight() {
		return orZero(height);
	}
	
	/**
	 * Maps null to 0, so new Dimensions(5, null).getHeight() is 0 while hasHeight() is false.
	 */
	private int orZero(Integer i) {
		return (i != null) ? i : 0;
	}
	
	public boolean hasSize() {
		// True when either side is set, so new Dimensions(null, 0) has a size.
		return width != null || height != null;
	}
	
	public boolean hasWidth() {
		return width != null;
	}
	
	public boolean hasHeight() {
		return height != null;
	}
	
	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		// Requires the exact class, so an instance of a subclass never equals a plain Dimensions.
		if (o == null || getClass() != o.getClass())
			return false;
		
		Dimensions that = (Dimensions) o;
		
		return new EqualsBuilder().
				append(width, that.width).
				append(height, that.height).
				isEquals();
	}
	
	@Override
	public int hashCode() {
		return new HashCodeBuilder(17,37).
				append(width).
				append(height).
				toHashCode();
	}
	
	@Override
	public String toString() {
		return new ToStringBuilder(this).
				append("width", width).
				append("height", height).
				toString();
	}

}
