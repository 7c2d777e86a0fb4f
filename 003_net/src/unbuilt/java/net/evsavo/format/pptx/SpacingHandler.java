/*
 * Routes a spacing element by its parent tag: under a:spcBef it goes to bodyPrElem, under a:lnSpc
 * to endParaElem and under a:spcAft to lstStyleElem. Under any other parent it is not attached.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OfficeXmlUtil.OfficeMLAttributes;
import net.evsavo.util.xml.XmlElement;

/**
 * Processes the spacing of shapes.
 */
class SpacingHandler extends ElementHandler {
    @Override
    public void startElement(PptxParser parser, String name, OfficeMLAttributes attributes)
    {
      XmlElement element = (XmlElement) parser.elementStack.getLast();
      String parentTag = parser.elementStack.peek().getTagName();

      if (parentTag.equals("a:spcBef"))
        parser.bodyPrElem.addChild(element);
      else if (parentTag.equals("a:lnSpc"))
        parser.endParaElem.addChild(element);
      else if (parentTag.equals("a:spcAft"))
            parser.lstStyleElem.addChild(element);
    }

}
