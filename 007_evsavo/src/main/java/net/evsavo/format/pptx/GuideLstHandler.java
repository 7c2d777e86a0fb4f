/*
 * Adds a guide list to cSldViewPrNode, which must already be non-null, and routes the list's
 * children to guideLstHandlers.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;

class GuideLstHandler extends ElementHandler {

    @Override
    public void startElement(final PptxParser parser, final String qName, final AttributeMap attrs) {

        // guideLstNode is set before the switch so ViewGuideHandler can append to it.
        parser.guideLstNode = parser.elementStack.getLast();
        parser.cSldViewPrNode.addChild(parser.guideLstNode);

        parser.setHandlers(PptxParser.guideLstHandlers);

    }

}
