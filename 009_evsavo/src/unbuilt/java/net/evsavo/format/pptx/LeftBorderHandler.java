package net.evsavo.format.pptx;

import net.evsavo.document.Border;

/**
 * Handler for a table left border.
 */
class LeftBorderHandler extends BorderHandler {

	/**
	 * Returns the existing left border of currentTableStyle rather than a new one.
	 */
	@Override
	protected Border createBorder(PptxOutputBuilder2 output2) {
		return output2.currentTableStyle.getBorders().getLeft();
	}

}
