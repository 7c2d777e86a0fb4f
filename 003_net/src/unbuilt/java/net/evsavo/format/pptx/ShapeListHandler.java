/*
 * Appends the current stack element as a child of parser.hfElem. No position is pushed and there
 * is no end handling.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OfficeXmlUtil.OfficeMLAttributes;
import net.evsavo.util.xml.XmlElement;

/**
 * Adds the element to the header/footer element.
 */
class ShapeListHandler extends ElementHandler {
    @Override
    public void startElement(PptxParser parser, String name, OfficeMLAttributes attributes)
  {
        parser.hfElem.addChild((XmlElement) parser.elementStack.getLast());
  }
}
