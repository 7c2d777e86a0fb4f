package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;
import net.evsavo.util.xml.XmlElement2;

/**
 * Processes the Paragraph Properties of shapes.
 */
class ParaPropHandler extends ElementHandler {
    @Override
    public void startElement(PptxParser parser, String name, AttributeMap attributes)
    {
      // lstStyleElem is set before the parent check, so it is reassigned even when no parent tag
      // matches and nothing is attached.
      parser.lstStyleNode = (XmlElement2) parser.elementStack.getLast();
      String parentTag = parser.elementStack.peek().getTagName();
      if (parser.isLevelPPr(parentTag))
        parser.lvlNode.addChild(parser.lstStyleNode);
      else if (parentTag.equals("a:pPr"))
        parser.runNode.addChild(parser.lstStyleNode);
      else if (parentTag.equals("a:defRPr"))
            parser.pPrNode.addChild(parser.lstStyleNode);
      else if (parser.isLevelPPr(parentTag))
        parser.lvlNode.addChild(parser.lstStyleNode);

      // spacingHandlers is pushed whatever the parent tag was.
      parser.setHandlers(PptxParser.spacingHandlers);
    }
}
