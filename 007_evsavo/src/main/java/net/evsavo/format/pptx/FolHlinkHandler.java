package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;
import net.evsavo.util.xml.XmlElement2;

/**
 * Handles a a:folHlink node.
 */
class FolHlinkHandler extends ElementHandler {

    @Override
    public void startElement(PptxParser parser, String qName, AttributeMap attrs) {
        //<a:folHlink
        parser.setHandlers(parser.folHlinkHandlers);
        XmlElement2 ndFolHlink = parser.elementStack.getLast();
        parser.clrSchemeNode.addChild(ndFolHlink);
        // Uses folHlinkHandlers, unlike a:hlink, and needs clrSchemeNode set; clrNode then points here.
        parser.clrNode = ndFolHlink;
    }
}
