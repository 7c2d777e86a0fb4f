package net.evsavo.format.pptx;

import net.evsavo.format.OfficeML.OfficeMLAttributes;
import net.evsavo.util.xml.XmlElement;

/**
 * Element handler that adds matching child elements to the effect list.
 */
class ShapeChildHandler extends ElementHandler {
    @Override
    public void handleStart(ParseContext context, String qName, OfficeMLAttributes atts) {
        // Only elements whose enclosing tag passes isGroupChild are added to effectList. Other
        // elements stay on the element stack and are attached nowhere.
        XmlElement currentNode = (XmlElement) context.elementStack.getLast();
        // add to the effect list when the enclosing tag matches.
        if (TagMatcher.isGroupChild(context.elementStack.current().getTagName()))
            context.effectList.addChild(currentNode);
    }
}
