package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;
import net.evsavo.util.xml.XmlElement2;

/**
 * handles gradient element, as found in theme fill styles element.
 */
class GradientHandler extends ElementHandler {
 @Override
    public void startElement(PptxParser parser, String name, AttributeMap attributes)
    {
      parser.setHandlers(PptxParser.srgbHandlers);
      // Attached under bgElem and kept as clrNode so children parsed under srgbHandlers go
      // into it.
      XmlElement2 element = (XmlElement2) parser.elementStack.getLast();
      parser.bgNode.addChild(element); // will attach data while parsing
      parser.clrNode = element;
    }
}
