package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;
import net.evsavo.util.xml.XmlElement2;

class TxBodyHandler extends ElementHandler {
    @Override
    public void startElement(PptxParser parser, String qName, AttributeMap attr) {
        XmlElement2 lvlTextElement = (XmlElement2) parser.elementStack.getLast();
        parser.nvSpElem = lvlTextElement;
        // txBodyElem is set by TextBoxShapeHandler. nvSpElem is where TextStyleHandler appends.
        parser.txBodyNode.addChild(parser.nvSpElem);
        parser.setHandlers(PptxParser.lvlStylesA);
    }

    @Override
    void endElement(PptxParser parser, String qName) {
        parser.nvSpElem = null;
    }

}
