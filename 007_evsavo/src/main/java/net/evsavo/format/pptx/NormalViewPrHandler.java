package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser;
import net.evsavo.util.xml.XmlElement2;

// class handles p:normalViewPr

class NormalViewPrHandler extends ElementHandler {
    @Override
    public void startElement(PptxParser parser, String qName, BaseParser.AttributeMap attrs) {
        XmlElement2 normalViewPr = parser.elementStack.getLast();
        parser.masterLookup.getViewProps().addChild(normalViewPr);
        // Kept in normalViewPrNode while the restored handlers are active.
        parser.normalViewPrNode = normalViewPr;
        parser.setHandlers(parser.normalViewPrHandlers);
    }
}
