/*
 * Adds the current element to colorNode only when the enclosing tag passes
 * PptxNodeTypes.isColorTag. Otherwise nothing is attached, and no handlers or parser fields
 * change.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;
import net.evsavo.util.xml.XmlElement2;

class CompHandler extends ElementHandler {
    @Override
    public void startElement(PptxParser parser, String qName, AttributeMap attrs) {
        XmlElement2 compNode = parser.elementStack.getLast();

        String outerElement = parser.elementStack.peek().getTagName();
        if (PptxNodeTypes.isColorTag(outerElement)) {
            parser.colorNode.addChild(compNode);
        }
    }
}
