package net.evsavo.document.element.drawing;

/** The line dash and cap types.
 */
public class LineElements
{
	/** The cap types. */
	public enum Cap {
		flat,
		rnd,
		sq
	}

	/** The dash types. */
	public enum Dash {
		/**
		 * NONE is upper case, unlike the other names, and Enum.valueOf matches case exactly.
		 */
		NONE,
		dash, dashDot, dot, lgDash, lgDashDot, lgDashDotDot, solid, sysDash, sysDashDot, sysDashDotDot, sysDot
	}
}
