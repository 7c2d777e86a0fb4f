package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;
import net.evsavo.util.xml.XmlElement2;

/**
 * handles the table style element, found either under p:style or a:tcTxStyle in slide shape trees.
 */
class TableStyleHandler2 extends ElementHandler {
    @Override
    public void startElement(PptxParser parser, String name, AttributeMap attributes)
    {
      XmlElement2 element = (XmlElement2) parser.elementStack.getLast();
      // nvGraphicNode always tracks this element. It is attached under blipElem for p:style, under
      // xfrmElem for a:tcTxStyle, and otherwise left unattached.
      parser.nvGraphicNode = element;
      String parentTag = parser.elementStack.peek().getTagName();
      if (parentTag.equals("p:style"))
        parser.blipNode.addChild(element);
      else if (parentTag.equals("a:tcTxStyle"))
        parser.xfrmNode.addChild(element);
      parser.setHandlers(PptxParser.colorChoiceHandlers);
    }
}
