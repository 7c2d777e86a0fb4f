package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;
import net.evsavo.util.xml.XmlElement2;

class ShapePropsHandler2 extends ElementHandler {
    @Override
    public void startElement(PptxParser parser, String tag, AttributeMap atts) {
        XmlElement2 ier = parser.elementStack.getLast();
        parser.currentShape.getSpPr().addChild(ier);
        parser.setHandlers(PptxParser.geomHandlers);
        // Set so GeomHandler and CustomGeomHandler can attach custGeom children under this
        // element.
        parser.prstClrNode = ier;
    }
}
