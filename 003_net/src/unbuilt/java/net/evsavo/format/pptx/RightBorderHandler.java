/*
 * Supplies BorderHandler with the right border of the table style being built.
 */
package net.evsavo.format.pptx;

import net.evsavo.document.Border;

class RightBorderHandler extends BorderHandler {

    @Override
    protected Border getBorder(PptxParser parser) {
        return parser.tableStyle.getBorder().getRight();
    }

}
