package net.evsavo.format.pptx;

import net.evsavo.format.OfficeML.OfficeMLAttributes;
import net.evsavo.util.xml.XmlElement;

/**
 * Element handler for elements within a paragraph.
 */
class ParagraphChildHandler extends ElementHandler {
    @Override
    public void handleStart(ParseContext context, String qName, OfficeMLAttributes atts) {
        // Same rule as ShapeChildHandler: only elements whose enclosing tag passes isGroupChild go
        // to effectList.
        XmlElement currentNode = (XmlElement) context.elementStack.getLast();
        // add to the effect list when the enclosing tag matches.
        if (TagMatcher.isGroupChild(context.elementStack.current().getTagName()))
            context.effectList.addChild(currentNode);
    }
}
