package net.evsavo.format.pptx;

import net.evsavo.format.OfficeXmlUtil.OfficeMLAttributes;
import net.evsavo.util.xml.XmlElement;

/**
 * handles gradient element, as found in theme fill styles element.
 */
class GradientHandler extends ElementHandler {
 @Override
    public void startElement(PptxParser parser, String name, OfficeMLAttributes attributes)
    {
      parser.pushPos(PptxParser.srgbColorProps);
      // Attached under bgElem and kept as titleElem so children parsed under srgbColorProps go
      // into it.
      XmlElement element = (XmlElement) parser.elementStack.getLast();
      parser.bgElem.addChild(element); // will attach data while parsing
      parser.titleElem = element;
    }
}
