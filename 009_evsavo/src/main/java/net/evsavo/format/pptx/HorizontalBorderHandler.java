package net.evsavo.format.pptx;

import net.evsavo.document.Border;

/**
 * Handler for a table horizontal border.
 */
class HorizontalBorderHandler extends BorderSideHandler {

	/**
	 * Returns the existing inside-horizontal border of currentTableStyle rather than a new one.
	 */
	@Override
	protected Border readBorder(PptxParser parser) {
		return parser.currentTableStyle.getHorzBorder();
	}

}
