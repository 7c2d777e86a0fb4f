package net.evsavo.format.pptx;

import net.evsavo.document.Border;

/**
 * Provides the border of the current table style.
 */
class TcBdrLeftHandler extends BorderSideHandler {
    /**
     * Exatract the border information.
     *
     * @param parser the parser doing this processing.
     * @return new border in effect or null if none
     */
    @Override
    protected Border readBorder(PptxParser parser) {
        // currentTableStyle must already be set, as TableLastRowHandler does, or this throws
        // NullPointerException.
        return parser.currentTableStyle.getCellProps().getBorder().getLeft();
    }
}
