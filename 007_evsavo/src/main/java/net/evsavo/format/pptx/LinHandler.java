/*
 * Attaches the just-opened a:lin element to gradFillNode without looking at its parent or changing
 * handlers. It therefore relies on gradFillNode still referring to the enclosing fill.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;
import net.evsavo.util.xml.XmlElement2;

/**
 * Adds a:lin to its parent node.
 */
class LinHandler extends ElementHandler {
  /**
   * Handle the starting of a new child element.
   *
   * @param parser the parser doing this processing.
   * @param eName  The element type name
   * @param atts   The attributes attached to the element, if any
   */
  @Override
  public void startElement(final PptxParser parser, final String eName, final AttributeMap atts) {
    // getLast gives the node this call is for.
    XmlElement2 ndLin = parser.elementStack.getLast();

    // The node is attached to gradFillNode whatever the enclosing tag is, so gradFillNode must be non-null
    // here.
    parser.gradFillNode.addChild(ndLin);
  }

}
