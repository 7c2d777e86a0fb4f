/*
 * Makes the slide's root shape tree current while its elements are parsed and clears it at the end
 * tag. context.slide must therefore be set before this start tag.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OfficeML.OfficeMLAttributes;

/**
 * Element handler for the shape tree of a slide.
 */
class ShapeTreeHandler extends ElementHandler {
    @Override
    public void handleStart(ParseContext context, String qName, OfficeMLAttributes atts) {
        context.shapeTree = context.slide.getRootShapeTree();
        context.setState(ParseContext.STATE_SHAPE_TREE);
    }

    @Override
    void handleEnd(ParseContext context, String tagName) {
        context.shapeTree = null;
    }
}
