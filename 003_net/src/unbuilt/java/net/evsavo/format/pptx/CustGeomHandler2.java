package net.evsavo.format.pptx;

import net.evsavo.format.OfficeXmlUtil.OfficeMLAttributes;
import net.evsavo.util.xml.XmlElement;

/**
 * handles the custom geometry element as found in cxnsp
 */
class CustGeomHandler2 extends ElementHandler {
 @Override
    public void startElement(PptxParser parser, String name, OfficeMLAttributes attributes)
    {
      XmlElement element = (XmlElement) parser.elementStack.getLast();
      String parentTag = parser.elementStack.peek().getTagName();

      // Attached to effectRefElem only under a:custGeom, but fillRefElem and the cxnProps position
      // are set for every parent.
      if (parentTag.equals("a:custGeom"))
        parser.effectRefElem.addChild(element); // will attach data while parsing
      parser.fillRefElem = element;
      parser.pushPos(PptxParser.cxnProps);
    }

}
