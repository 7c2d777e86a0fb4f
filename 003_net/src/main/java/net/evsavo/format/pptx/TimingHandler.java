package net.evsavo.format.pptx;

import net.evsavo.util.xml.XmlElement2;

class TimingHandler extends ElementHandler {
    @Override
    public void startElement(net.evsavo.format.pptx.PptxParser pptx, String name, net.evsavo.format.BaseParser.AttributeMap xmlAttributes) {
        // Stores the timing element on the current slide.
        pptx.slideRef.setTiming((XmlElement2) pptx.elementStack.getLast());
    }
}
