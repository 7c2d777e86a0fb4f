/*
 * Always attaches the element under outlineElem and makes it gradStopElem, the parent that
 * TextBodyHandler attaches to, before switching to gsProps.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OfficeXmlUtil.OfficeMLAttributes;
import net.evsavo.util.xml.XmlElement;

class FillHandler extends ElementHandler {
    @Override
    public void startElement(PptxParser parser, String qName, OfficeMLAttributes attr) {
        XmlElement fill = (XmlElement) parser.elementStack.getLast();

        parser.outlineElem.addChild(fill);
        parser.gradStopElem = fill;
        parser.setState(PptxParser.gsProps);
    }
}
