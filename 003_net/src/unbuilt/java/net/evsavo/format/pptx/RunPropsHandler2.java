package net.evsavo.format.pptx;

import net.evsavo.format.OfficeXmlUtil.OfficeMLAttributes;
import net.evsavo.util.xml.XmlElement;

/**
 * Processes the Paragraph Properties of shapes.
 */
class RunPropsHandler2 extends ElementHandler {
    @Override
    public void startElement(PptxParser parser, String name, OfficeMLAttributes attributes)
    {
      // bodyPrElem is reassigned even when no parent tag matches and the element stays unattached.
      parser.bodyPrElem = (XmlElement) parser.elementStack.getLast();
      String parentTag = parser.elementStack.peek().getTagName();
      if (parser.isLevelTag(parentTag))
        parser.prstGeomElem.addChild(parser.bodyPrElem); // will attach data while parsing
      else if (parentTag.equals("a:pPr"))
        parser.runElem.addChild(parser.bodyPrElem); // will attach data while parsing
      else if (parentTag.equals("a:defRPr"))
        parser.pPrElem.addChild(parser.bodyPrElem); // will attach data while parsing
      // spacingProps is pushed in every case.
      parser.pushPos(PptxParser.spacingProps);
    }
}
