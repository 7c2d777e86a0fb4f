package net.evsavo.format.pptx;

import net.evsavo.format.OfficeML.OfficeMLAttributes;
import net.evsavo.util.xml.XmlElement;

/**
 * Element handler for elements within a Group Shape.
 */
class GroupNvHandler extends ElementHandler {
    @Override
    public void handleStart(ParseContext context, String qName, OfficeMLAttributes atts) {
        // shapeTree must already be set, which ShapeTreeHandler does at the start of the tree.
        context.setState(ParseContext.STATE_GROUP_NV);

        // set the non-visual properties into the shapeTree.
        XmlElement currentNode = (XmlElement) context.elementStack.getLast();
        context.shapeTree.getNvGrpSpPr().addChild(currentNode);
    }
}
