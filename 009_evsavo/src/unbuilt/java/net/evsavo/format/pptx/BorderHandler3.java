/*
 * Supplies the cell border of currentTableStyle, which TableWholeStyleHandler creates.
 */
package net.evsavo.format.pptx;

import net.evsavo.document.Border;

class BorderHandler3 extends BorderHandler {

    @Override
    protected Border createBorder(PptxOutputBuilder2 builder) {
        return builder.currentTableStyle.getCellBorders().getBorder();
    }
}
