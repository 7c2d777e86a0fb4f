package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;
import net.evsavo.util.xml.XmlElement2;

/**
 * Adds a:lt1 to the color scheme.
 */
class Light1ColorHandler extends ElementHandler {
  /**
   * Handle the starting of an element.
   *
   * @param parser  the parser doing this processing.
   * @param eName   The element type name
   * @param atts    The attributes attached to the element, if any
   */
  @Override
  public void startElement(final PptxParser parser, final String eName, final AttributeMap atts) {
    // clrNode tracks this node for the children dispatched by lt1Handlers.
    parser.setHandlers(PptxParser.lt1Handlers);
    XmlElement2 ndLt1 = parser.elementStack.getLast();
    parser.clrSchemeNode.addChild(ndLt1);
	parser.clrNode = ndLt1;
  }

}
