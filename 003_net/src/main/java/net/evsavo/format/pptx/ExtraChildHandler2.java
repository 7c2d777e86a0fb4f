package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;

class ExtraChildHandler2 extends ElementHandler {
    @Override
    public void startElement(PptxParser p, String raw, AttributeMap atts) {
        net.evsavo.util.xml.XmlElement2 c = (net.evsavo.util.xml.XmlElement2) p.elementStack.getLast();
        // Every child reaching this handler goes under lstStyleNode2, whatever its parent.
        p.lstStyleNode2.addChild(c);
    }
}
