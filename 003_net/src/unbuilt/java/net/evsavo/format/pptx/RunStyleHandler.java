package net.evsavo.format.pptx;

import net.evsavo.format.OfficeXmlUtil.OfficeMLAttributes;
import net.evsavo.util.xml.XmlElement;

/**
 * Processes the Run Style of shapes.
 */
class RunStyleHandler extends ElementHandler {
    @Override
    public void startElement(PptxParser parser, String name, OfficeMLAttributes attributes)
    {
      // pPrElem points at this element while its children parse and is cleared in endElement.
      // Level tags attach it to prstGeomElem and a:pPr attaches it to runElem.
      parser.pPrElem = (XmlElement) parser.elementStack.getLast();
      String parentTag = parser.elementStack.peek().getTagName();
      if (parser.isLevelTag(parentTag))
        parser.prstGeomElem.addChild(parser.pPrElem);  // will append data while parsing
      else if (parentTag.equals("a:pPr"))
        parser.runElem.addChild(parser.pPrElem); // will append data while parsing
      parser.pushPos(PptxParser.runPropsA);
    }

    @Override
    void endElement(PptxParser parser, String name) {
        parser.pPrElem = null;
    }
}
