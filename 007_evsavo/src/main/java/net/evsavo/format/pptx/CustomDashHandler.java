/*
 * Adds the current element under buFontNode regardless of its parent, so buFontNode must be
 * non-null whenever this element starts.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;
import net.evsavo.util.xml.XmlElement2;

class CustomDashHandler extends ElementHandler {
    @Override
    public void startElement(PptxParser parser, String qName, AttributeMap attrs) {
        XmlElement2 custDashNode = parser.elementStack.getLast();

        parser.buFontNode.addChild(custDashNode);
    }
}
