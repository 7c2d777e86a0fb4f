package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;
import net.evsavo.util.xml.XmlElement2;

/**
 * Inside a shape, the transform goes to its shape properties. Otherwise it goes to the shape
 * tree's group shape properties.
 */
class TransformHandler2 extends ElementHandler {
    @Override
    public void startElement(PptxParser parser, String qName, AttributeMap attrs) {
        XmlElement2 ndXfrm = parser.elementStack.getLast();
        if (parser.currentShape != null)
            parser.currentShape.getSpPr().addChild(ndXfrm);
        else
            parser.shapeTree.getGrpSpPr().addChild(ndXfrm);
        parser.setHandlers(PptxParser.xfrmHandlers);
    }
}
