package net.evsavo.format.pptx;

import net.evsavo.document.Border;

/**
 * Table Cell Outline.
 * This element specifies the line color and style of a single table cell border.
 */
class BorderHandler2 extends BorderHandler {
    /**
     * Return the border of the current shape style.
     */
    @Override
    protected Border createBorder(PptxOutputBuilder2 output) {
        // The border of the current shape style. shapeStyle must already be set.
        return output.shapeStyle.getBorders().getBorder();
    }
}
