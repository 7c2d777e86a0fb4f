/*
 * Gives BorderSideHandler the current table style's right border for this element, reading it
 * without creating or changing the style.
 */
package net.evsavo.format.pptx;

import net.evsavo.document.Border;

/**
 * Handles a <a:insideV> node; it reads the right border of the current table style.
 */
class TcBdrInsideVHandler extends BorderSideHandler {

    @Override
    protected Border readBorder(PptxParser parser) {
        // Reads from currentTableStyle, so a table style must already be open.
        return parser.currentTableStyle.getRightBorder();
    }
}
