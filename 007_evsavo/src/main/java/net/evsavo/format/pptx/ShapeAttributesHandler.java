/*
 * Adds the opened element's attributes to the current shape's spPr node, then switches the parser
 * to the spPr handler set.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;

class ShapeAttributesHandler extends ElementHandler {
    @Override
    public void startElement(PptxParser parser, String qName, AttributeMap attrs) {
        parser.currentShape.getSpPr().addAttributes(attrs);

        parser.setHandlers(PptxParser.spPrHandlers);
    }
}
