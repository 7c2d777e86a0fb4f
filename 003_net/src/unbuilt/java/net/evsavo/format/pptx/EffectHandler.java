package net.evsavo.format.pptx;

import net.evsavo.format.OfficeXmlUtil.OfficeMLAttributes;
import net.evsavo.util.xml.XmlElement;

/**
 * handles the effects element in a fontRef element
 */
class EffectHandler extends ElementHandler {
 @Override
    public void startElement(PptxParser parser, String name, OfficeMLAttributes attributes)
    {
      // Attached under titleStyleElem, which must already be set since there is no null check.
      XmlElement element = (XmlElement) parser.elementStack.getLast();
      parser.titleStyleElem.addChild(element); // will attach data while parsing
    }
}
