package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;
import net.evsavo.util.xml.XmlElement2;

class BgFillStyleListHandler extends ElementHandler {

    @Override
    public void startElement(PptxParser parser, String qName, AttributeMap attrs) {
        XmlElement2 bgFillStyleLstNode = parser.elementStack.getLast();
        parser.themeContext.getFmtScheme().addChild(bgFillStyleLstNode);

        // fillStyleLstNode lets each background fill entry attach to this list. It is reset to null when the
        // list ends.
        parser.fillStyleLstNode = bgFillStyleLstNode;

        parser.setHandlers(PptxParser.bgFillStyleLstHandlers);
    }

    @Override
    void endElement(PptxParser parser, String qName) {
        parser.fillStyleLstNode = null;
    }
}
