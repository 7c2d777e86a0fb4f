/*
 * Attaches the grid element to tblNode and switches to the grid handler set for its children.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;

/**
 * Adds this child of a:tbl to the table node.
 */
class TblGridHandler extends ElementHandler {
    /**
     * Handle the starting of an element.
     *
     * @param parser the parser doing this processing.
     * @param eName  The element type name
     * @param atts   The attributes attached to the element, if any
     */
    @Override
    public void startElement(final PptxParser parser, final String eName, final AttributeMap atts) {
        // tblNode must hold the a:tbl set by TblHandler.
        parser.tblNode.addChild(parser.elementStack.getLast());

        // The switch comes after the attach, so the grid node is already under a:tbl when its
        // children are dispatched.
        parser.setHandlers(PptxParser.tblGridHandlers);
    }
}
