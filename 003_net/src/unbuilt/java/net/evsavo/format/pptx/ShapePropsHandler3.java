package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;
import net.evsavo.util.xml.XmlElement2;

class ShapePropsHandler3 extends ElementHandler {
    @Override
    public void startElement(PptxParser parser, String name, AttributeMap atts)
    {
        // The element goes into the current shape's spPr and is kept as effectLstElem. Inside a
        // p:pic it also becomes the picture's preset geometry.
        XmlElement2 el = (XmlElement2) parser.elementStack.getLast();
        parser.currentShape.getNdSpPr().addChild(el);
        parser.setHandlers(PptxParser.avListProps);
        parser.effectLstElem = el;
        if (parser.elementStack.containsTag("p:pic")) {
            parser.pictElem.setPrstGeom(el);
        }
    }
}
