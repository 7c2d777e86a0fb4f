package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;
import net.evsavo.util.xml.XmlElement2;

/**
 * Handles a a:fillStyleLst node.
 */
class FillStyleLstHandler extends ElementHandler {

    @Override
    public void startElement(PptxParser parser, String qName, AttributeMap attrs) {
        //<a:fillStyleLst
        XmlElement2 ndFillStyleLst = parser.elementStack.getLast();

        parser.themeContext.getFmtScheme().addChild(ndFillStyleLst);
        // fillStyleLstNode points here until the end so that a:gradFill children attach to this list.
        parser.fillStyleLstNode = ndFillStyleLst;

        parser.setHandlers(parser.fillStyleLstHandlers);
    }

    @Override
    void endElement(PptxParser parser, String qName) {
        parser.fillStyleLstNode = null;
    }
}
