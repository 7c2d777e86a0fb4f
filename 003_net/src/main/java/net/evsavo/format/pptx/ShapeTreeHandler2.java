package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;
import net.evsavo.util.xml.XmlElement2;

/**
 * Corresponds to the shape tree element in presentation.xml
 */
class ShapeTreeHandler2 extends ElementHandler {
    @Override
    public void startElement(PptxParser parser, String name, AttributeMap attributes)
    {
      // we switch over to the shape positions.
      parser.setHandlers(PptxParser.srgbHandlers2);
      // The element on top of elementStack is hung under bgElem and kept as clrNode, so children
      // parsed next attach to it.
      XmlElement2 element = (XmlElement2) parser.elementStack.getLast();
      parser.bgNode.addChild(element); // will attach data while parsing
      parser.clrNode = element;
    }

}
