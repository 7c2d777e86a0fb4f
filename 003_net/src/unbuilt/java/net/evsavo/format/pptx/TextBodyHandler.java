/*
 * Keeps the element in cxnListElem while it is open and attaches it at once under gradStopElem,
 * which FillHandler set. Its children parse in colorProps4, and end clears the slot.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OfficeXmlUtil.OfficeMLAttributes;
import net.evsavo.util.xml.XmlElement;

class TextBodyHandler extends ElementHandler {
    @Override
    public void startElement(PptxParser parser, String qName, OfficeMLAttributes attr) {
        parser.cxnListElem = (XmlElement) parser.elementStack.getLast();
        parser.gradStopElem.addChild(parser.cxnListElem);
        parser.setState(PptxParser.colorProps4);
    }

    @Override
    void endElement(PptxParser parser, String qName) {
        parser.cxnListElem = null;
    }

}
