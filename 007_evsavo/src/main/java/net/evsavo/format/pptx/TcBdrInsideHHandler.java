package net.evsavo.format.pptx;

import net.evsavo.document.Border;

/**
 * Handles a <a:left> node.
 */
class TcBdrInsideHHandler extends BorderSideHandler {

    @Override
    protected Border readBorder(PptxParser parser) {
        // Reads from currentTableStyle, so a table style must already be open.
        return parser.currentTableStyle.getLeftBorder();
    }
}
