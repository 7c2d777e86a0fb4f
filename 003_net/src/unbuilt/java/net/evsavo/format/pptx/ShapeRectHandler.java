/*
 * Appends the element just opened to defPPrElem regardless of its parent tag, leaving the parser
 * state unchanged.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OfficeMLParser.OfficeMLAttributes;

class ShapeRectHandler extends ElementHandler {
    @Override
    public void startElement(PptxParser parser, String tag, OfficeMLAttributes atts) {
        parser.defPPrElem.addChild(parser.elementStack.getLast());
    }
}
