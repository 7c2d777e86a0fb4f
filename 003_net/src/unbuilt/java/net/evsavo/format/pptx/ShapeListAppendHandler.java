package net.evsavo.format.pptx;

import net.evsavo.util.xml.XmlElement2;

class ShapeListAppendHandler extends ElementHandler {
    @Override
    public void startElement(net.evsavo.format.pptx.PptxParser pptx, String name, net.evsavo.format.BaseParser.AttributeMap xmlAttributes) {
        XmlElement2 pXmlElement = (XmlElement2) pptx.elementStack.getLast();
        // Appends each element to shapeListElem; handlers stay unchanged.
        pptx.shapeListElem.addChild(pXmlElement);
    }
}
