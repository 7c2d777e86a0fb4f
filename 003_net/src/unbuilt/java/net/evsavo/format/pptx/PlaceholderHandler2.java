/*
 * Appends the element just opened under the p:nvPr descendant of the current shape's non-visual
 * properties. Its type and idx attributes are then applied depending on the enclosing elements.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OfficeMLParser.OfficeMLAttributes;
import net.evsavo.util.xml.XmlElement;

class PlaceholderHandler2 extends ElementHandler {
    @Override
    public void startElement(PptxParser parser, String tag, OfficeMLAttributes atts) {
        String phType = atts.getAttribute("type");
        String phIdx = atts.getAttribute("idx");

        XmlElement ier = parser.elementStack.getLast();
        parser.currentShape.getNdNvSpPr().getFirstDescendent("p:nvPr").addChild(ier);
        // Outside both p:graphicFrame and p:pic, the shape gets the type and index and joins the
        // shape tree. Inside p:pic alone, it only gets them. Inside p:graphicFrame, neither
        // happens.
        if( !parser.elementStack.containsTag("p:graphicFrame") && !parser.elementStack.containsTag("p:pic")) {
            parser.currentShape.setPHTypeIdx(phType, phIdx);
            parser.shapeTree.addShape(parser.currentShape);
        }
        else if( !parser.elementStack.containsTag("p:graphicFrame") && parser.elementStack.containsTag("p:pic"))
            parser.currentShape.setPHTypeIdx(phType, phIdx);
    }
}
