package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;
import net.evsavo.util.xml.XmlElement2;

/**
 * handles the effects element in a fontRef element
 */
class EffectHandler extends ElementHandler {
 @Override
    public void startElement(PptxParser parser, String name, AttributeMap attributes)
    {
      // Attached under titleStyleElem, which must already be set since there is no null check.
      XmlElement2 element = (XmlElement2) parser.elementStack.getLast();
      parser.titleStyleElem.addChild(element); // will attach data while parsing
    }
}
