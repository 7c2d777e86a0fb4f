/*
 * Adds each view guide element, the newest node on the element stack, as a child of guideLstNode;
 * handlers are not switched.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;

class ViewGuideHandler extends ElementHandler {

    @Override
    public void startElement(final PptxParser parser, final String qName, final AttributeMap attrs) {

        // The node is appended to guideLstNode, which GuideLstHandler sets.
        parser.guideLstNode.addChild(parser.elementStack.getLast());

    }

}
