package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;
import net.evsavo.util.xml.XmlElement2;

/**
 * Processes the spacing of shapes.
 */
class SpacingHandler extends ElementHandler {
    @Override
    public void startElement(PptxParser parser, String name, AttributeMap attributes)
    {
      XmlElement2 element = (XmlElement2) parser.elementStack.getLast();
      String parentTag = parser.elementStack.peek().getTagName();

      // a:spcBef goes to bodyPrElem, a:lnSpc to lumNode, and a:spcAft to lstStyleElem; any
      // other parent leaves it unattached.
      if (parentTag.equals("a:spcBef"))
        parser.bodyPrNode.addChild(element);
      else if (parentTag.equals("a:lnSpc"))
        parser.lumNode.addChild(element);
      else if (parentTag.equals("a:spcAft"))
            parser.lstStyleNode.addChild(element);
    }

}
