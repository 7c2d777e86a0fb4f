/*
 * Attaches the current stack element to cxnSpElem when one is set, and to defPPrElem otherwise, so
 * exactly one of them receives it.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OfficeXmlUtil.OfficeMLAttributes;
import net.evsavo.util.xml.XmlElement;

class ConnectorTargetHandler extends ElementHandler {
    @Override
    public void startElement(PptxParser parser, String name, OfficeMLAttributes attributes)
    {
        XmlElement element = (XmlElement) parser.elementStack.getLast();
        if (parser.cxnSpElem != null)
            parser.cxnSpElem.addChild(element);
        else
            parser.defPPrElem.addChild(element); // will attach data while parsing

    }
}
