package net.evsavo.format.pptx;

import net.evsavo.format.OfficeML.OfficeMLAttributes;
import net.evsavo.util.xml.XmlElement;

/**
 * Element handler for 3D shape elements.
 */
class Shape3DHandler extends ElementHandler {
    @Override
    public void handleStart(ParseContext context, String qName, OfficeMLAttributes atts) {
        // currentShape3d is set for every element routed here, even when the element was not added
        // under shape3dNode.
        XmlElement currentNode = (XmlElement) context.elementStack.getLast();
        // if this element is just below a:sp3d, add it as a member.
        if (context.elementStack.current().getTagName().equals("a:sp3d"))
            context.shape3dNode.addChild(currentNode);

        context.currentShape3d = currentNode;
        context.setState(ParseContext.STATE_SHAPE_3D);
    }
}
