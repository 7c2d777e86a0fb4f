package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;

class NvSpPrHandler3 extends ElementHandler {

    @Override
    public void startElement(PptxParser p, String raw, AttributeMap atts) {
        net.evsavo.util.xml.XmlElement2 xe = (net.evsavo.util.xml.XmlElement2) p.elementStack.getLast();
        // Set before the state change so child handlers can reach the shape's nvSpPr node.
        p.currentShape.setNdNvSpPr(xe);
        p.changeState(PptxParser.nvSpPrState);
    }

}
