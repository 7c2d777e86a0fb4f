/*
 * Attaches an a:hue color component to the open color node when PptxNodeTypes.isColorTag accepts
 * the parent's tag.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;
import net.evsavo.util.xml.XmlElement2;

/**
 * Handles a a:hue node.
 */
class HueHandler extends ElementHandler {

    @Override
    public void startElement(PptxParser parser, String qName, AttributeMap attrs) {
        //<a:hue
        XmlElement2 ndHue = parser.elementStack.getLast();

        String outerElement = parser.elementStack.getParentElement().getTagName();
        // colorNode must be set when this passes; under other parents the element is dropped.
        if (PptxNodeTypes.isColorTag(outerElement))
            parser.colorNode.addChild(ndHue);
    }
}
