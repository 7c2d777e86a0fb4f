package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;
import net.evsavo.util.xml.XmlElement2;

/**
 * Attaches accent6 under clrSchemeNode and makes it clrNode for the colour handlers that follow.
 */
class Accent6Handler extends ElementHandler {

    @Override
    public void startElement(final PptxParser parser, final String qName, final AttributeMap attrs) {

        parser.setHandlers(PptxParser.accentHandlers);

        XmlElement2 ndAccent6 = parser.elementStack.getLast();

        parser.clrSchemeNode.addChild(ndAccent6);

        parser.clrNode = ndAccent6;

    }

}
