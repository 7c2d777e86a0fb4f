/*
 * Supplies BorderSideHandler with the bottom border of the current table style, the style opened
 * by the enclosing band element.
 */
package net.evsavo.format.pptx;

import net.evsavo.document.Border;

/**
 * Reads the border from the currently active TableStyle.
 */
class TcBdrBottomHandler extends BorderSideHandler
{

    @Override
    protected Border readBorder(PptxParser parser)
        {
        // Requires currentTableStyle, which each band handler creates when its band starts.
        return parser.currentTableStyle.getBottomBorder();
        }
}
