package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;
import net.evsavo.util.xml.XmlElement2;

class FillStyleListHandler extends ElementHandler {
    @Override
    public void startElement(PptxParser parser, String tag, AttributeMap atts) {
        parser.setHandlers(PptxParser.sysSrgbHandlers2);
        XmlElement2 ier = parser.elementStack.getLast();
        parser.bgNode.addChild(ier);
        // Same attach as the other scheme entry handlers, but the next state is sysSrgbHandlers2.
        parser.clrNode = ier;
    }
}
