/*
 * Attaches its element to cViewPrNode only. There is no handler switch or state change, so
 * cViewPrNode must be non-null when it arrives.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser;

// class adds the current node to the nested view node

class OriginHandler extends ElementHandler {
    @Override
    public void startElement(PptxParser parser, String qName, BaseParser.AttributeMap attrs) {
        // Relies on CViewPrHandler having set cViewPrNode for the enclosing element.
        parser.cViewPrNode.addChild(parser.elementStack.getLast());
    }
}
