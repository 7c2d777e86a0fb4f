package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;
import net.evsavo.util.xml.XmlElement2;

/**
 * Corresponds to the slide header/footer element.
 */
class SlideHeaderFooterHandler extends ElementHandler {
    @Override
    public void startElement(PptxParser parser, String name, AttributeMap attributes)
    {
      // Requires a current slide; the opened element itself becomes that slide's header/footer
      // node.
      parser.slideRef.setHf((XmlElement2) parser.elementStack.getLast());
    }
}
