package net.evsavo.format.pptx;

import net.evsavo.util.xml.XmlElement2;

class NvSpPrChildHandler2 extends ElementHandler {
    @Override
    public void startElement(net.evsavo.format.pptx.PptxParser pptx, String name, net.evsavo.format.BaseParser.AttributeMap xmlAttributes) {
        XmlElement2 pElement2 = (XmlElement2) pptx.elementStack.getLast();
        // Attaches each child under the current shape's nvSpPr node without changing handlers.
        pptx.currentShape.getNvSpPr().addChild(pElement2);
    }
}
