/*
 * Selects the left border of the table style under construction for BorderHandler to work on.
 */
package net.evsavo.format.pptx;

import net.evsavo.document.Border;

class LeftBorderProvider extends BorderHandler {
    @Override
    protected Border getBorder (PptxParser p) {
        return p.tableStyle.getBorder().getLeft();
    }
}
