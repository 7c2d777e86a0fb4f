package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;
import net.evsavo.util.xml.XmlElement2;

/**
 * Processes the Run Style of shapes.
 */
class RunStyleHandler extends ElementHandler {
    @Override
    public void startElement(PptxParser parser, String name, AttributeMap attributes)
    {
      // pPrElem points at this element while its children parse and is cleared in endElement.
      // Level tags attach it to lvlNode and a:pPr attaches it to runElem.
      parser.pPrNode = (XmlElement2) parser.elementStack.getLast();
      String parentTag = parser.elementStack.peek().getTagName();
      if (parser.isLevelPPr(parentTag))
        parser.lvlNode.addChild(parser.pPrNode);  // will append data while parsing
      else if (parentTag.equals("a:pPr"))
        parser.runNode.addChild(parser.pPrNode); // will append data while parsing
      parser.setHandlers(PptxParser.rPrHandlers);
    }

    @Override
    void endElement(PptxParser parser, String name) {
        parser.pPrNode = null;
    }
}
