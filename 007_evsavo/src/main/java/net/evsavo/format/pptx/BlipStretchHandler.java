/*
 * Links the stretch element under the picture's blip-fill node and installs the handlers for what
 * it contains.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;

/**
 * Keeps the element in stretchNode and attaches it to blipFillNode.
 */
class BlipStretchHandler extends ElementHandler {
    @Override
    public void startElement(PptxParser parser, String qName, AttributeMap attrs) {
        parser.stretchNode = parser.elementStack.getLast();
        parser.blipFillNode.addChild(parser.stretchNode);
        // blipFillNode must already be set by the enclosing blip fill element, or the call above
        // fails.
        parser.setHandlers(PptxParser.stretchHandlers);
    }
}
