/*
 * Shared base for properties saying what a drawing's width or height is measured against, holding
 * the four codes both kinds use; subclasses add their own higher codes.
 */
package net.evsavo.document.element.drawing;

import net.evsavo.document.ByteProperty;

/**
 * Base for properties telling what a drawing's size is relative to.
 */
public abstract class DistanceRelativeProperty extends ByteProperty {
	public static final byte MARGIN = 1;
	public static final byte PAGE = 2;
	public static final byte INNER_MARGIN = 3;
	public static final byte OUTER_MARGIN = 4;


	/**
	 * Without an argument the value starts as MARGIN.
	 */
	protected DistanceRelativeProperty() {
		super(MARGIN);
	}

	protected DistanceRelativeProperty(byte val) {
		super(val);
	}

	protected DistanceRelativeProperty(DistanceRelativeProperty copy) {
		super(copy);
	}

}
