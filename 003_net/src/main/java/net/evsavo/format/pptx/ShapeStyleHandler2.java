package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;
import net.evsavo.util.xml.XmlElement2;

/**
 * handles the shape style element as found in slide layouts and slide masters
 */
class ShapeStyleHandler2 extends ElementHandler {
 @Override
    public void startElement(PptxParser parser, String name, AttributeMap attributes)
    {
      parser.setHandlers(PptxParser.srgbHandlers3);
      // Attached under bgElem and kept as clrNode, so children parsed under srgbHandlers3 land
      // in it.
      XmlElement2 element = (XmlElement2) parser.elementStack.getLast();
      parser.bgNode.addChild(element); // will attach data while parsing
      parser.clrNode = element;
    }
}
