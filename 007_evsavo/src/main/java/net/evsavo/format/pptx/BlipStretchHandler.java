package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;

/**
 * Keeps the element in outerShdwNode and attaches it to otherStyleNode.
 */
class BlipStretchHandler extends ElementHandler {
    @Override
    public void startElement(PptxParser parser, String qName, AttributeMap attrs) {
        parser.outerShdwNode = parser.elementStack.getLast();
        parser.otherStyleNode.addChild(parser.outerShdwNode);
        parser.setHandlers(PptxParser.fillRectHandlers);
    }
}
