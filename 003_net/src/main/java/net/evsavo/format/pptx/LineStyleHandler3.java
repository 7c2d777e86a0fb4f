package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;
import net.evsavo.util.xml.XmlElement2;

/**
 * handles the line style element as found in slide masters.
 */
class LineStyleHandler3 extends ElementHandler {
 @Override
    public void startElement(PptxParser parser, String name, AttributeMap attributes)
    {
      parser.setHandlers(PptxParser.srgbHandlers3);
      // Attached under bgElem and kept as clrNode for children parsed under srgbHandlers3.
      XmlElement2 element = (XmlElement2) parser.elementStack.getLast();
      parser.bgNode.addChild(element); // will attach data while parsing
      parser.clrNode = element;
    }
}
