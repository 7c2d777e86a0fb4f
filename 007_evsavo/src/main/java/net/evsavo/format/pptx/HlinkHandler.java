package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;
import net.evsavo.util.xml.XmlElement2;

/**
 *            Handles a a:hlink node.
 */
class HlinkHandler extends ElementHandler {

    @Override
    public void startElement(PptxParser parser, String qName, AttributeMap attrs) {
        //<a:hlink
        parser.setHandlers(parser.hlinkHandlers);
        XmlElement2 ndHlink = parser.elementStack.getLast();
        parser.clrSchemeNode.addChild(ndHlink);
        // clrSchemeNode must already be set, as ExtraClrSchemeHandler does; clrNode then points at
        // this element.
        parser.clrNode = ndHlink;
    }
}
