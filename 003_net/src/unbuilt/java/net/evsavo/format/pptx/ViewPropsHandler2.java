/*
 * Adds the current stack element as a child of the presentation's view-properties node. There is
 * no parent check and no position is pushed.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OfficeXmlUtil.OfficeMLAttributes;
import net.evsavo.util.xml.XmlElement;

/**
 * Corresponds to the element in viewProps.xml
 */
class ViewPropsHandler2 extends ElementHandler {
    @Override
    public void startElement(PptxParser parser, String name, OfficeMLAttributes attributes)
    {
      parser.presentation.getViewPr().addChild((XmlElement) parser.elementStack.getLast());
    }
}
