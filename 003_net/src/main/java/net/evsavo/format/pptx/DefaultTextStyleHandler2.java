package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;
import net.evsavo.util.xml.XmlElement2;

/**
 * handles the p:defaultTextStyle elements
 */
class DefaultTextStyleHandler2 extends ElementHandler {
    @Override
    public void startElement(PptxParser parser, String name, AttributeMap attributes)
    {
      // rPrElem2 is set whatever the parent and is cleared in endElement.
      parser.rPrNode2 = (XmlElement2) parser.elementStack.getLast();
      String parentElem = parser.elementStack.peek().getTagName();
      // Attached to lt1Node only under p:defaultTextStyle or p:otherStyle, so lt1Node must be
      // set there.
      if (parentElem.equals("p:defaultTextStyle") || parentElem.equals("p:otherStyle"))
        parser.lt1Node.addChild(parser.rPrNode2);
      parser.setHandlers(PptxParser.defRPrHandlers);
    }

    @Override
    void endElement(PptxParser parser, String name) {
        parser.rPrNode2 = null;
  }
}
