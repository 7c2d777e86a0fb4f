package net.evsavo.format.pptx;

import net.evsavo.format.OfficeXmlUtil.OfficeMLAttributes;
import net.evsavo.util.xml.XmlElement;

/**
 * Corresponds to the shape tree element in presentation.xml
 */
class ShapeTreeHandler2 extends ElementHandler {
    @Override
    public void startElement(PptxParser parser, String name, OfficeMLAttributes attributes)
    {
      // we switch over to the shape positions.
      parser.pushPos(PptxParser.srgbColorProps2);
      // The element on top of elementStack is hung under bgElem and kept as titleElem, so children
      // parsed next attach to it.
      XmlElement element = (XmlElement) parser.elementStack.getLast();
      parser.bgElem.addChild(element); // will attach data while parsing
      parser.titleElem = element;
    }

}
