package net.evsavo.format.pptx;

import net.evsavo.util.xml.XmlElement2;

class NvSpPrAppendHandler extends ElementHandler {
    @Override
    public void startElement(net.evsavo.format.pptx.PptxParser pptx, String name, net.evsavo.format.BaseParser.AttributeMap xmlAttributes) {
        XmlElement2 pXmlElement = (XmlElement2) pptx.elementStack.getLast();
        // Attaches the element to the current shape's nvSpPr node, then spLocksHandlers handles its
        // children.
        pptx.currentShape.getNvSpPr().addChild(pXmlElement);
        pptx.setHandlers(net.evsavo.format.pptx.PptxParser.spLocksHandlers);
    }
}
