package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;
import net.evsavo.util.xml.XmlElement2;

/**
 * Attaches accent1 under clrSchemeNode and makes it clrNode for the colour handlers that follow.
 */
class Accent1Handler extends ElementHandler {

    @Override
    public void startElement(final PptxParser parser, final String qName, final AttributeMap attrs) {

        parser.setHandlers(PptxParser.accentHandlers);

        XmlElement2 ndAccent1 = parser.elementStack.getLast();

        parser.clrSchemeNode.addChild(ndAccent1);

        parser.clrNode = ndAccent1;

    }

}
