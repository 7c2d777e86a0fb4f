package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;
import net.evsavo.util.xml.XmlElement2;

/**
 * handles the geometry element that may be found in a cxnsp element.
 */
class GeometryHandler2 extends ElementHandler {
    @Override
    public void startElement(PptxParser parser, String name, AttributeMap attributes)
    {
      parser.setHandlers(PptxParser.srgbHandlers3);
      XmlElement2 element = (XmlElement2) parser.elementStack.getLast();
      // Attached under bgElem and kept as clrNode for children parsed under srgbHandlers3.
      parser.bgNode.addChild(element); // will attach data while parsing
      parser.clrNode = element;
    }

}
