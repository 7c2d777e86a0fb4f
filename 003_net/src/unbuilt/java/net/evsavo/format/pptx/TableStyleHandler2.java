/*
 * Records the current element as shadowElem and attaches it by its parent tag: p:style sends it to
 * blipElem, a:tcTxStyle to xfrmElem, and any other tag nowhere. It then pushes the cell text-style
 * position.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OfficeXmlUtil.OfficeMLAttributes;
import net.evsavo.util.xml.XmlElement;

/**
 * handles the table style element, found either under p:style or a:tcTxStyle in slide shape trees.
 */
class TableStyleHandler2 extends ElementHandler {
    @Override
    public void startElement(PptxParser parser, String name, OfficeMLAttributes attributes)
    {
      XmlElement element = (XmlElement) parser.elementStack.getLast();
      parser.shadowElem = element;
      // Walks backward from the last stack entry, skips it and reads the entry before it. A stack
      // with only one entry makes the second next() throw.
      java.util.Iterator<?> it = parser.elementStack.descendingIterator();
      it.next();
      String parentTag = ((XmlElement) it.next()).getTagName();
      if (parentTag.equals("p:style"))
        parser.blipElem.addChild(element);
      else if (parentTag.equals("a:tcTxStyle"))
        parser.xfrmElem.addChild(element);
      parser.pushPos(PptxParser.tcTxStyleProps);
    }
}
