/*
 * Appends the opened node to the scaleNode that ScaleHandler stored. A null scaleNode makes
 * addChild throw NullPointerException.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;

/**
 * Appends the opened element to scaleNode, as SxHandler does.
 */
class SyHandler extends ElementHandler {
    @Override
    public void startElement(PptxParser parser, String qName, AttributeMap attrs) {
        parser.scaleNode.addChild(parser.elementStack.getLast());
    }
}
