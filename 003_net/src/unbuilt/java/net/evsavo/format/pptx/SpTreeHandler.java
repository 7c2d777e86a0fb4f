package net.evsavo.format.pptx;

import net.evsavo.format.OfficeXmlUtil.OfficeMLAttributes;
import net.evsavo.util.xml.XmlElement;

/**
 * in sldMaster, corresponds to the shape tree element
 */
class SpTreeHandler extends ElementHandler {
    @Override
    public void startElement(PptxParser parser, String name, OfficeMLAttributes attributes)
    {
      // we switch over to the shape positions. (p:spTree)
      parser.pushPos(PptxParser.sysColorProps4);
      // Hung under bgElem and kept as titleElem, so later handlers attach their children to this
      // shape tree.
      XmlElement element = (XmlElement) parser.elementStack.getLast();
      parser.bgElem.addChild(element); // will attach data while parsing
      parser.titleElem = element;
    }
}
