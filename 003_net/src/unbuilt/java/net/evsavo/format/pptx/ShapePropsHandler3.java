/*
 * Adds the started element under the current shape's spPr, records it as effectLstElem and moves
 * to avListProps. When a p:pic tag is on the element stack, it also hands the element to pictElem
 * through setPrstGeom.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OfficeMLParser.OfficeMLAttributes;
import net.evsavo.util.xml.XmlElement;

class ShapePropsHandler3 extends ElementHandler {
    @Override
    public void startElement(PptxParser parser, String name, OfficeMLAttributes atts)
    {
        XmlElement el = (XmlElement) parser.elementStack.getLast();
        parser.currentShape.getNdSpPr().addChild(el);
        parser.setState(PptxParser.avListProps);
        parser.effectLstElem = el;
        if (parser.elementStack.containsTag("p:pic")) {
            parser.pictElem.setPrstGeom(el);
        }
    }
}
