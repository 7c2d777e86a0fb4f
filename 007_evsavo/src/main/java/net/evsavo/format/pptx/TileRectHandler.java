/*
 * Requires blipFillNode to be set before a matching element opens; a null node makes startElement
 * throw NullPointerException.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;
import net.evsavo.util.xml.XmlElement2;

/**
 * Appends the opened tile element to blipFillNode.
 */
class TileRectHandler extends ElementHandler {
    @Override
    public void startElement(PptxParser parser, String qName, AttributeMap attrs) {
        XmlElement2 ndTile = parser.elementStack.getLast();
        parser.blipFillNode.addChild(ndTile);
    }
}
