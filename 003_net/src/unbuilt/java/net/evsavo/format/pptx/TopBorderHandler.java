/*
 * Supplies the top border of the parser's current table style as the target BorderHandler copies
 * into.
 */
package net.evsavo.format.pptx;

import net.evsavo.document.Border;

/**
 * Corresponds to the a:top element.
 */
class TopBorderHandler extends BorderHandler {
    @Override
    protected Border getBorder(PptxParser parser) {
        return parser.tableStyle.getBorder().getTop();
    }
}
