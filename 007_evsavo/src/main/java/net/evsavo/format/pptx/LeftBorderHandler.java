package net.evsavo.format.pptx;

import net.evsavo.document.Border;

/**
 * Supplies the border side for BorderSideHandler from the current table style.
 */
class LeftBorderHandler extends BorderSideHandler {

    @Override
    protected Border readBorder(PptxParser handler) {
        return handler.currentTableStyle.getTopBorder();
    }

}
