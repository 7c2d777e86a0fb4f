package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;
import net.evsavo.util.xml.XmlElement2;

/**
 * Attaches accent3 under clrSchemeNode and makes it clrNode for the colour handlers that follow.
 */
class Accent3Handler extends ElementHandler {

    @Override
    public void startElement(final PptxParser parser, final String qName, final AttributeMap attrs) {

        parser.setHandlers(PptxParser.accentHandlers);

        XmlElement2 ndAccent3 = parser.elementStack.getLast();

        parser.clrSchemeNode.addChild(ndAccent3);

        parser.clrNode = ndAccent3;

    }

}
