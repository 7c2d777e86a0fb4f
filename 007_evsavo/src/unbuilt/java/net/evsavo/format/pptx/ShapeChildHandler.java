/*
 * Stores the opened element as lstStyleNode, appends it under xfrmNode, and routes its children
 * through viewScaleHandlers. xfrmNode must already be set.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.AttributeMap;

class ShapeChildHandler extends ElementHandler {

    @Override
    public void startElement(final PptxParser parser, final String qName, final AttributeMap attrs) {

        parser.lstStyleNode = parser.elementStack.getLast();
        parser.xfrmNode.addChild(parser.lstStyleNode);

        parser.setHandlers(PptxParser.viewScaleHandlers);
    }

}
