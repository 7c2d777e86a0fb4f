package net.evsavo.document.element.drawing;

import net.evsavo.document.ByteProperty;

/**
 * Base for properties telling what a drawing's position is relative to.
 */
public abstract class PositionRelativeProperty extends ByteProperty {
	/**
	 * Shared codes 0-2. The horizontal subclass adds 10-15 and the vertical adds 20-23.
	 */
	public static final byte POSITION_INLINE = 0;
	public static final byte POSITION_MARGIN = 1;
	public static final byte POSITION_PAGE = 2;


	/**
	 * The constructor.
	 */
	protected PositionRelativeProperty() {
		// The default is inline, but both subclasses pass their own default instead.
		super(POSITION_INLINE);
	}

	/**
	 * The constructor.
	 */
	protected PositionRelativeProperty(byte val) {
		super(val);
	}

	/**
	 * The constructor.
	 */
	protected PositionRelativeProperty(PositionRelativeProperty copy) {
		super(copy);
	}
}
