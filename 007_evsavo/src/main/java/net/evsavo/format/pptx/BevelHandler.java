/*
 * Attaches the current element under buFontNode whatever its parent, so buFontNode must be
 * non-null when it starts.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;
import net.evsavo.util.xml.XmlElement2;

class BevelHandler extends ElementHandler {
    @Override
    public void startElement(PptxParser parser, String qName, AttributeMap attrs) {
        XmlElement2 bevelNode = parser.elementStack.getLast();

        parser.buFontNode.addChild(bevelNode);
    }
}
