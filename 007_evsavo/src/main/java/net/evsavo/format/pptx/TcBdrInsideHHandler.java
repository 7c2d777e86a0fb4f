/*
 * Gives BorderSideHandler the current table style's left border for this element. It only reads
 * the style and never creates one.
 */
package net.evsavo.format.pptx;

import net.evsavo.document.Border;

/**
 * Handles a <a:insideH> node; it reads the left border of the current table style.
 */
class TcBdrInsideHHandler extends BorderSideHandler {

    @Override
    protected Border readBorder(PptxParser parser) {
        // Reads from currentTableStyle, so a table style must already be open.
        return parser.currentTableStyle.getLeftBorder();
    }
}
