package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;

class ConnectorNvHandler extends ElementHandler {

    @Override
    public void startElement(PptxParser p, String raw, AttributeMap atts) {
        net.evsavo.util.xml.XmlElement2 xe = (net.evsavo.util.xml.XmlElement2) p.elementStack.getLast();

        // Connectors keep non-visual properties under p:cNvCxnSpPr; other shapes use p:cNvSpPr.
        if (p.currentShape instanceof CxnShape)
            p.currentShape.getNdNvSpPr().findDescendant("p:cNvCxnSpPr").addChild(xe);
        else
            p.currentShape.getNdNvSpPr().findDescendant("p:cNvSpPr").addChild(xe);
    }

}
