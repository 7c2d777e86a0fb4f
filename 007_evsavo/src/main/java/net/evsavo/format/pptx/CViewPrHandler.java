/*
 * Links the common view properties element under notesTextViewPrNode and makes it the parent for
 * its nested origin element.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser;

// class handles a node nested in a view properties child

class CViewPrHandler extends ElementHandler {
    @Override
    public void startElement(PptxParser parser, String qName, BaseParser.AttributeMap attrs) {
        // cViewPrNode is the parent that OriginHandler attaches to.
        parser.cViewPrNode = parser.elementStack.getLast();
        parser.notesTextViewPrNode.addChild(parser.cViewPrNode);
        parser.setHandlers(parser.cViewPrHandlers);
    }
}
