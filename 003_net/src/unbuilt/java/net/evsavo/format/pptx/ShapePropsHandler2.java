/*
 * Appends the element just opened to the current shape's shape-properties node and keeps it as
 * effectRefElem for the geometry handlers. The parser then switches to geometryProps.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OfficeMLParser.OfficeMLAttributes;
import net.evsavo.util.xml.XmlElement;

class ShapePropsHandler2 extends ElementHandler {
    @Override
    public void startElement(PptxParser parser, String tag, OfficeMLAttributes atts) {
        XmlElement ier = parser.elementStack.getLast();
        parser.currentShape.getNdSpPr().addChild(ier);
        parser.setState(PptxParser.geometryProps);
        parser.effectRefElem = ier;
    }
}
