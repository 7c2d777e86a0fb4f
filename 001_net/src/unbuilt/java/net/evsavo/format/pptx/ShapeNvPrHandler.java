/*
 * Attaches a non-visual properties element to the current shape's nvSpPr node. When no shape is
 * current, it goes to the shape tree's group properties instead.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OfficeML.OfficeMLAttributes;
import net.evsavo.util.xml.XmlElement;

/**
 * Element handler for nvPr and nvSpPr elements.
 */
class ShapeNvPrHandler extends ElementHandler {
    @Override
    public void handleStart(ParseContext context, String qName, OfficeMLAttributes atts) {
        XmlElement currentNode = (XmlElement) context.elementStack.getLast();
        // Inside p:graphicFrame the current shape is used without a null check, so a shape must
        // already be current there.
        if (context.elementStack.isInside("p:graphicFrame"))
            context.currentShape.getNdNvSpPr().addChild(currentNode);
        else if (context.currentShape != null)
            context.currentShape.getNdNvSpPr().addChild(currentNode);
        else
            context.shapeTree.getNvGrpSpPr().addChild(currentNode);
    }
}
