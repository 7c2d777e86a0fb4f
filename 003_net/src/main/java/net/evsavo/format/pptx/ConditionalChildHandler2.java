/*
 * Attaches the element at the end of the parser's element stack to lt1Node, but only when the
 * element that peek returns has a tag that PptxUtil.isColorElement accepts.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;
import net.evsavo.util.xml.XmlElement2;

class ConditionalChildHandler2 extends ElementHandler {
    @Override
    public void startElement(PptxParser parser, String qName, AttributeMap attr) {
        XmlElement2 colorChild = parser.elementStack.getLast();
        if (PptxUtil.isColorElement(parser.elementStack.peek().getTagName()))
            parser.lt1Node.addChild(colorChild);
    }

}
