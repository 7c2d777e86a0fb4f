/*
 * Attaches a text body element to the current shape's element and enters the shape text body
 * state. A current style context must exist.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OpenXmlFormat;
import net.evsavo.util.xml.Element2;

/**
 * Added to the element of the current shape.
 */
class ShapeTextBodyHandler extends ElementHandler {
    @Override
    public void startElement(PptxOutputBuilder2 output, String prefix, OpenXmlFormat.XmlAttributeMap attrs) {
        Element2 elem = output.elementStack.getLast();
        output.currentStyleContext.getElement().addChild(elem);
        output.enterState(PptxOutputBuilder2.STATE_SHAPE_TEXT_BODY);
    }
}
