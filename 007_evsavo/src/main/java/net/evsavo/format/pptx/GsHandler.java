/*
 * Adds each a:gs gradient stop to the open gradient-stop list and switches to the stop handlers.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;
import net.evsavo.util.xml.XmlElement2;

/**
 * Handles a <a:gs>.
 */
class GsHandler extends ElementHandler {

    @Override
    public void startElement(PptxParser parser, String qName, AttributeMap attrs) {
        // <a:gs pos="0">
        XmlElement2 ndGs = parser.elementStack.getLast();

        // buCharNode holds the stop while it is open and is cleared when it ends. gsLstNode must
        // already be set by GsLstHandler.
        parser.buCharNode = ndGs;
        parser.gsLstNode.addChild(ndGs);
        parser.setHandlers(parser.gsHandlers);
    }

    @Override
    void endElement(PptxParser parser, String qName) {
        parser.buCharNode = null;
    }
}
