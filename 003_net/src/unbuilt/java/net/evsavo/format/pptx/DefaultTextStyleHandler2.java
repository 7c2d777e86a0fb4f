/*
 * Keeps the current element in rPrElem2 until the element ends. It attaches the element to
 * nvSpElem only under a p:defaultTextStyle or p:otherStyle parent, and always pushes the default
 * run-property position.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OfficeXmlUtil.OfficeMLAttributes;
import net.evsavo.util.xml.XmlElement;

/**
 * handles the p:defaultTextStyle elements
 */
class DefaultTextStyleHandler2 extends ElementHandler {
    @Override
    public void startElement(PptxParser parser, String name, OfficeMLAttributes attributes)
    {
      parser.rPrElem2 = (XmlElement) parser.elementStack.getLast();
      String parentElem = parser.elementStack.peek().getTagName();
      if (parentElem.equals("p:defaultTextStyle") || parentElem.equals("p:otherStyle"))
        parser.nvSpElem.addChild(parser.rPrElem2);
      parser.pushPos(PptxParser.defRPrProps);
    }

    @Override
    void endElement(PptxParser parser, String name) {
        parser.rPrElem2 = null;
  }
}
