/*
 * Makes the common slide view properties element a child of slideViewPrNode and the current parent
 * for its children, then installs their handlers.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;

class CSldViewPrHandler extends ElementHandler {

    @Override
    public void startElement(final PptxParser parser, final String qName, final AttributeMap attrs) {

        // cSldViewPrNode becomes the parent that ShapeChildHandler and GuideLstHandler append to.
        parser.cSldViewPrNode = parser.elementStack.getLast();
        parser.slideViewPrNode.addChild(parser.cSldViewPrNode);

        parser.setHandlers(PptxParser.cSldViewPrHandlers);
    }

}
