package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;
import net.evsavo.util.xml.XmlElement2;

/**
 * Attaches accent4 under clrSchemeNode and makes it clrNode for the colour handlers that follow.
 */
class Accent4Handler extends ElementHandler {

    @Override
    public void startElement(final PptxParser parser, final String qName, final AttributeMap attrs) {

        parser.setHandlers(PptxParser.accentHandlers);

        XmlElement2 ndAccent4 = parser.elementStack.getLast();

        parser.clrSchemeNode.addChild(ndAccent4);

        parser.clrNode = ndAccent4;

    }

}
