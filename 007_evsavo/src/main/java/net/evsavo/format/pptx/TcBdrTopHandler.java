/*
 * Returns the current table style's top border. currentTableStyle must be set before this element
 * opens.
 */
package net.evsavo.format.pptx;

import net.evsavo.document.Border;

/**
 * Supplies the border side for BorderSideHandler from the current table style.
 */
class TcBdrTopHandler extends BorderSideHandler {

    @Override
    protected Border readBorder(PptxParser handler) {
        return handler.currentTableStyle.getTopBorder();
    }

}
