package net.evsavo.format.pptx;

import net.evsavo.document.Border;

class BorderHandler3 extends BorderSideHandler {

    @Override
    protected Border readBorder(PptxParser builder) {
        // Reads the current table style's cell border, so currentTableStyle must be set first.
        return builder.currentTableStyle.getCellBorders().getBorder();
    }
}
