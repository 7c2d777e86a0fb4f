/*
 * Shares its logic with MasterClrMappingHandler. The element joins the node ownerContext returns
 * from getClrMapOvr, which must be non-null, and handlers are not switched.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser;
import net.evsavo.util.xml.XmlElement2;

// class handles changes to the color map for a slide

class OverrideClrMappingHandler extends ElementHandler {
    @Override
    public void startElement(PptxParser parser, String qName, BaseParser.AttributeMap attrs) {
        // Each child element is added to the owner's color map override node.
        XmlElement2 clrMapOver = parser.ownerContext.getClrMapOvr();
        clrMapOver.addChild(parser.elementStack.getLast());
    }
}
