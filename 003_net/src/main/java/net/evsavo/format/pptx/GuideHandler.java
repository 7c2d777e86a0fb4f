package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;
import net.evsavo.util.xml.XmlElement2;

/**
 * Contains point position referencing shape adjust values.
 */
class GuideHandler extends ElementHandler {
 @Override
    public void startElement(PptxParser parser, String name, AttributeMap attributes)
    {
      XmlElement2 element = (XmlElement2) parser.elementStack.getLast();
      String parentTag = parser.elementStack.peek().getTagName();

      // The parent tag picks the target: a:ahPolar goes to satNode, a:ahXY to satModNode,
      // a:cxn to runNode, and any other parent drops it.
      if (parentTag.equals("a:ahPolar"))
        parser.satNode.addChild(element);
      else if (parentTag.equals("a:ahXY"))
        parser.satModNode.addChild(element);
      else if (parentTag.equals("a:cxn"))
        parser.runNode.addChild(element);
    }

}
