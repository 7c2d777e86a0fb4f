package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;
import net.evsavo.util.xml.XmlElement2;

/**
 * handles the fill element of a cxnsp element as found in slides
 */
class FillHandler2 extends ElementHandler {
 @Override
    public void startElement(PptxParser parser, String name, AttributeMap attributes)
    {
      // There is no null check, so buFontNode must already be set when this element opens.
      XmlElement2 element = (XmlElement2) parser.elementStack.getLast();
      parser.buFontNode.addChild(element); // will attach data while parsing
    }

}
