package net.evsavo.format.pptx;

import net.evsavo.format.OfficeML.OfficeMLAttributes;
import net.evsavo.util.xml.XmlElement;

/**
 * Element handler that adds the element to the text list node.
 */
class TextListHandler extends ElementHandler {
    @Override
    public void handleStart(ParseContext context, String qName, OfficeMLAttributes atts) {
        XmlElement currentNode = (XmlElement) context.elementStack.getLast();
        // Appended unconditionally, so textListNode must be set first.
        context.textListNode.addChild(currentNode);
    }
}
