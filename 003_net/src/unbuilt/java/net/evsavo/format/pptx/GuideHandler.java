/*
 * Routes a position element by its parent tag: under a:ahPolar it goes to bgFillElem, under a:ahXY
 * to fillStyleElem and under a:cxn to fontRefElem. Under any other parent it is not attached.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OfficeXmlUtil.OfficeMLAttributes;
import net.evsavo.util.xml.XmlElement;

/**
 * Contains point position referencing shape adjust values.
 */
class GuideHandler extends ElementHandler {
 @Override
    public void startElement(PptxParser parser, String name, OfficeMLAttributes attributes)
    {
      XmlElement element = (XmlElement) parser.elementStack.getLast();
      String parentTag = parser.elementStack.peek().getTagName();

      if (parentTag.equals("a:ahPolar"))
        parser.bgFillElem.addChild(element);
      else if (parentTag.equals("a:ahXY"))
        parser.fillStyleElem.addChild(element);
      else if (parentTag.equals("a:cxn"))
        parser.fontRefElem.addChild(element);
    }

}
