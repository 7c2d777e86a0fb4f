package net.evsavo.format.pptx;

import net.evsavo.format.OfficeML.OfficeMLAttributes;
import net.evsavo.util.xml.XmlElement;

/**
 * Element handler for elements within a list style.
 */
class ListChildHandler extends ElementHandler {
    @Override
    public void handleStart(ParseContext context, String qName, OfficeMLAttributes atts) {
        // No tag filtering is done, so listStyleNode must be set before any element is routed
        // here.
        XmlElement currentNode = (XmlElement) context.elementStack.getLast();
        // just add to the list style element.
        context.listStyleNode.addChild(currentNode);
    }
}
