package net.evsavo.format.pptx;

import net.evsavo.document.Border;

/**
 * Handler for a table right border.
 */
class RightBorderHandler extends BorderSideHandler {

	/**
	 * Returns the existing right border of currentTableStyle rather than a new one.
	 */
	@Override
	protected Border readBorder(PptxParser parser) {
		return parser.currentTableStyle.getRightBorder();
	}

}
