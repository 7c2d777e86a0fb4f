/*
 * Attaches an a:greenOff color transform to the open color node, but only when
 * PptxNodeTypes.isColorTag accepts its parent's tag.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;
import net.evsavo.util.xml.XmlElement2;

/**
 * Handles a a:greenOff node.
 */
class GreenOffHandler extends ElementHandler {

    @Override
    public void startElement(PptxParser parser, String qName, AttributeMap attrs) {
        //<a:greenOff
        XmlElement2 ndGreenOff = parser.elementStack.getLast();

        String outerElement = parser.elementStack.getParentElement().getTagName();
        // colorNode must hold a node whenever this passes; other parents leave the element
        // unattached.
        if (PptxNodeTypes.isColorTag(outerElement))
            parser.colorNode.addChild(ndGreenOff);
    }
}
