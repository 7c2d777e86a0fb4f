/*
 * Applies the element's attributes to the picture, then attaches the element to the current
 * shape's non-visual properties. When no shape is current, it goes to the shape tree's group node
 * instead.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;
import net.evsavo.format.wordml.WordMLException;
import net.evsavo.util.xml.XmlElement2;

class CNvPrHandler2 extends ElementHandler {

    @Override
    public void startElement(final PptxParser parser, final String qName, final AttributeMap attrs) throws WordMLException {

        parser.applyPictureAttrs(attrs);

        XmlElement2 ndCNvPr = parser.elementStack.getLast();

        // Inside any enclosing p:graphicFrame, currentShape must be non-null.
        if (parser.elementStack.containsTag("p:graphicFrame")) {
            parser.currentShape.getNvSpPr().addChild(ndCNvPr);
        }
        else if (parser.currentShape != null)
            parser.currentShape.getNvSpPr().addChild(ndCNvPr);
        else
            parser.shapeTree.getNvGrpSpPr().addChild(ndCNvPr);
    }

}
