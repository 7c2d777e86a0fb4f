package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;
import net.evsavo.util.xml.XmlElement2;

/**
 * handles the shape effect list element as found in slide masters
 *
 */
class ShapeEffectHandler extends ElementHandler {
  @Override
    public void startElement(PptxParser parser, String name, AttributeMap attributes)
    {
      parser.pushRenderState(PptxParser.srgbColorProps3);
      // Attached under bgElem and kept as titleElem for children parsed under srgbColorProps3.
      XmlElement2 element = (XmlElement2) parser.elementStack.getLast();
      parser.bgNode.addChild(element); // will attach data while parsing
      parser.titleElem = element;
    }

}
