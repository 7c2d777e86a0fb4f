/*
 * Keeps the element just opened as blipElem, gives it to the current shape as its style node, and
 * moves the parser to shapeStyleProps.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OfficeMLParser.OfficeMLAttributes;

class ShapeStyleHandler3 extends ElementHandler {
    @Override
    public void startElement(PptxParser parser, String tag, OfficeMLAttributes atts) {
        parser.blipElem = parser.elementStack.getLast();
        parser.currentShape.setNdStyle(parser.blipElem);
        parser.setState(PptxParser.shapeStyleProps);
    }
}
