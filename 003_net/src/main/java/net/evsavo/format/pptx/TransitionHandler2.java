package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;
import net.evsavo.util.xml.XmlElement2;

/**
 * Handles the element for slides
 */
class TransitionHandler2 extends ElementHandler {
    @Override
    public void startElement(PptxParser parser, String name, AttributeMap attributes)
    {
      // Requires a current slide; the opened element itself becomes that slide's transition node.
      parser.slideRef.setTransition((XmlElement2) parser.elementStack.getLast());
    }
}
