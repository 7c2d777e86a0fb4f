/*
 * Stores the current element as lstStyleElem and attaches it to a collector chosen by the tag of
 * the second-to-last stack element. It then pushes the spacing position.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OfficeXmlUtil.OfficeMLAttributes;
import net.evsavo.util.xml.XmlElement;

/**
 * Processes the Paragraph Properties of shapes.
 */
class ParaPropHandler extends ElementHandler {
    @Override
    public void startElement(PptxParser parser, String name, OfficeMLAttributes attributes)
    {
      parser.lstStyleElem = (XmlElement) parser.elementStack.getLast();
      String parentTag = parser.elementStack.getSecondToLast().getTagName();
      // A level tag sends the element to prstGeomElem, a:pPr sends it to runElem and a:defRPr
      // sends it to pPrElem. For any other parent the element stays in lstStyleElem but is not
      // attached.
      if (parser.isLevelTag(parentTag))
        parser.prstGeomElem.addChild(parser.lstStyleElem);
      else if (parentTag.equals("a:pPr"))
        parser.runElem.addChild(parser.lstStyleElem);
      else if (parentTag.equals("a:defRPr"))
            parser.pPrElem.addChild(parser.lstStyleElem);
      else if (parser.isLevelTag(parentTag))
        parser.prstGeomElem.addChild(parser.lstStyleElem);

      // Pushed whatever the parent is, so the spacing position is active for the children in every
      // case.
      parser.pushPos(PptxParser.spacingProps);
    }
}
