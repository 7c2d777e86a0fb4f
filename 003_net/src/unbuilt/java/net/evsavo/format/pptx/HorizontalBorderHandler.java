/*
 * Points BorderHandler at the horizontal border of the parser's current table style.
 */
package net.evsavo.format.pptx;

import net.evsavo.document.Border;

class HorizontalBorderHandler extends BorderHandler {
    @Override
    protected Border getBorder(PptxParser parser)
    {
        return parser.tableStyle.getBorder().getHorizontal();
    }
}
