package net.evsavo.format.pptx;

import net.evsavo.document.Border;

/**
 * Handler for a table left border.
 */
class LeftBorderHandler extends BorderSideHandler {

	/**
	 * Returns the existing left border of currentTableStyle rather than a new one.
	 */
	@Override
	protected Border readBorder(PptxParser output2) {
		return output2.currentTableStyle.getBorders().getLeft();
	}

}
