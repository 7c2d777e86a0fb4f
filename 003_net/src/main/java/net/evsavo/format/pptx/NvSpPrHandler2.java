package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;
import net.evsavo.util.xml.XmlElement2;

class NvSpPrHandler2 extends ElementHandler {

    @Override
    public void startElement(PptxParser pptx, String name, AttributeMap atts) {
        // Switches to the picture-locks state and attaches the element to the current shape's
        // non-visual properties.
        pptx.setHandlers(PptxParser.picLocksHandlers);
        XmlElement2 last = pptx.elementStack.getLast();
        pptx.currentShape.getNvSpPr().addChild(last);
    }
}
