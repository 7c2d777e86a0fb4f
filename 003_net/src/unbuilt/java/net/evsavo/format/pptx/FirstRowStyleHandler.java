package net.evsavo.format.pptx;

import net.evsavo.document.TableStyle;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.BaseParser.AttributeMap;
import net.evsavo.util.xml.XmlElement2;

/**
 * Builds the first-row table style.
 */
class FirstRowStyleHandler extends ElementHandler {
    @Override
    public void startElement(PptxParser parser, String qName, AttributeMap attr) {
        parser.locksElem = (XmlElement2) parser.elementStack.getLast();
        // headElem must already be set.
        parser.headElem.addChild(parser.locksElem);
        // A fresh style is made on each open. Child handlers fill it, and close registers it under
        // "firstRow".
        parser.currentTableStyle = new TableStyle("firstRow");
        parser.setHandlers(PptxParser.firstRowStyleState);
    }

    @Override
    public void endElement(PptxParser parser, String qName) throws TinyException {
        parser.tableStylesRoot.setTableStyle("firstRow", parser.currentTableStyle);
    }

}
