package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;
import net.evsavo.util.xml.XmlElement2;

/**
 * Called for an element that sets the value of a a:srgbClr,a:hslClr, a:schemeClr, a:prstClr, a:sysClr.
 */
class ColorChoiceHandler extends ElementHandler
{
  @Override
  public void startElement(PptxParser parser, String name, AttributeMap attributes)
  {
    XmlElement2 element = parser.elementStack.getLast();
    // Elements whose peek() tag is not a color tag are skipped; matching ones go under lt1Elem.
    if (PptxUtil.isColorElement(parser.elementStack.peek().getTagName())) // make sure we are under a color
        parser.lt1Node.addChild(element); // will attach data while parsing
  }
}
