/*
 * Supplies BorderHandler with the vertical border of the parser's current tableStyle.
 */
package net.evsavo.format.pptx;

import net.evsavo.document.Border;

class VerticalBorderSource extends BorderHandler {

    @Override
    protected Border getBorder(PptxParser pptx) {
        return pptx.tableStyle.getBorder().getVertical();
    }
}
