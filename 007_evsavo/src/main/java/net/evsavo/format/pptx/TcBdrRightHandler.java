/*
 * Returns the current table style's right border for BorderSideHandler. A null currentTableStyle
 * throws NullPointerException.
 */
package net.evsavo.format.pptx;

import net.evsavo.document.Border;

class TcBdrRightHandler extends BorderSideHandler {

    @Override
    protected Border readBorder(PptxParser handler) {
        return handler.currentTableStyle.getRightBorder();
    }

}
