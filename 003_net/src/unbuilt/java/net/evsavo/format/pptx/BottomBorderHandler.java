/*
 * Supplies the bottom border of the parser's current table style as the target that BorderHandler
 * copies into.
 */
package net.evsavo.format.pptx;

import net.evsavo.document.Border;

/**
 * Corresponds to the a:bottom element.
 */
class BottomBorderHandler extends BorderHandler {
    @Override
    protected Border getBorder(PptxParser parser) {
        return parser.tableStyle.getBorder().getBottom();
    }
}
