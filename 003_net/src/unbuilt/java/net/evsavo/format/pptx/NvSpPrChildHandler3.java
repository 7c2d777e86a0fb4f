package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;

class NvSpPrChildHandler3 extends ElementHandler {

    @Override
    public void startElement(PptxParser p, String raw, AttributeMap atts) {
        net.evsavo.util.xml.XmlElement2 xe = (net.evsavo.util.xml.XmlElement2) p.elementStack.getLast();
        // Needs a current shape whose nvSpPr node is already set.
        p.currentShape.getNdNvSpPr().addChild(xe);

        p.changeState(PptxParser.nvSpPrChildState);
    }

}
