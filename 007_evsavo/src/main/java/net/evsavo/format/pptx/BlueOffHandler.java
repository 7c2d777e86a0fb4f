/*
 * Adds the current element to colorNode only when the enclosing tag passes
 * PptxNodeTypes.isColorTag. Under any other parent the element is left unattached and no parser
 * state changes.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;
import net.evsavo.util.xml.XmlElement2;

class BlueOffHandler extends ElementHandler {
    @Override
    public void startElement(PptxParser parser, String qName, AttributeMap attrs) {
        XmlElement2 blueOffNode = parser.elementStack.getLast();

        String outerElement = parser.elementStack.peek().getTagName();
        if (PptxNodeTypes.isColorTag(outerElement)) {
            parser.colorNode.addChild(blueOffNode);
        }
    }
}
