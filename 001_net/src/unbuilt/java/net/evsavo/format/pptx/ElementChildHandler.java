package net.evsavo.format.pptx;

import net.evsavo.format.OfficeML.OfficeMLAttributes;
import net.evsavo.util.xml.XmlElement;

/**
 * Element handler that adds the element to the current container node.
 */
class ElementChildHandler extends ElementHandler {
    @Override
    public void handleStart(ParseContext context, String qName, OfficeMLAttributes atts) {
        // No tag check is made: every element routed here is appended to the current container
        // node.
        XmlElement currentNode = (XmlElement) context.elementStack.getLast();
        context.containerNode.addChild(currentNode);
    }
}
