/*
 * No state is kept and the handler set is unchanged, so lnNode must already refer to the enclosing
 * line element.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;
import net.evsavo.util.xml.XmlElement2;

/**
 * Appends the opened line element to lnNode.
 */
class LnTailEndHandler extends ElementHandler {
    @Override
    public void startElement(PptxParser parser, String qName, AttributeMap attrs) {
        XmlElement2 ndLine = parser.elementStack.getLast();
        parser.lnNode.addChild(ndLine);
    }
}
