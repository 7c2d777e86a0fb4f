package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;
import net.evsavo.util.xml.XmlElement2;

/**
 * Corresponds to the element in viewProps.xml
 */
class ViewPropsHandler2 extends ElementHandler {
    @Override
    public void startElement(PptxParser parser, String name, AttributeMap attributes)
    {
      // Each element reaching this handler is appended as a child of the presentation's view
      // properties.
      parser.masterLookup.getViewProps().addChild((XmlElement2) parser.elementStack.getLast());
    }
}
