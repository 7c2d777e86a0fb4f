package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;
import net.evsavo.util.xml.XmlElement2;

class CustGeomHandler extends ElementHandler {

    @Override
    public void startElement(final PptxParser parser, final String qName, final AttributeMap attrs) {

        XmlElement2 ndCustGeom = parser.elementStack.getLast();
        parser.currentShape.getSpPr().addChild(ndCustGeom);

        parser.setHandlers(PptxParser.custGeomHandlers);

        // custGeomNode is where AhLstHandler appends a path list found directly under
        // a:custGeom.
        parser.custGeomNode = ndCustGeom;

    }

}
