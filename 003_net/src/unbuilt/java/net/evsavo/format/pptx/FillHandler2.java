package net.evsavo.format.pptx;

import net.evsavo.format.OfficeXmlUtil.OfficeMLAttributes;
import net.evsavo.util.xml.XmlElement;

/**
 * handles the fill element of a cxnsp element as found in slides
 */
class FillHandler2 extends ElementHandler {
 @Override
    public void startElement(PptxParser parser, String name, OfficeMLAttributes attributes)
    {
      // There is no null check, so cxnSpElem must already be set when this element opens.
      XmlElement element = (XmlElement) parser.elementStack.getLast();
      parser.cxnSpElem.addChild(element); // will attach data while parsing
    }

}
