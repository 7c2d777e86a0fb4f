package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;
import net.evsavo.util.xml.XmlElement2;

/**
 * Attaches srcRect under blipFillNode, which an enclosing handler must already have set.
 */
class SrcRectHandler extends ElementHandler {

    @Override
    public void startElement(final PptxParser parser, final String qName, final AttributeMap attrs) {

        XmlElement2 ndSrcRect = parser.elementStack.getLast();
        parser.blipFillNode.addChild(ndSrcRect);

    }

}
