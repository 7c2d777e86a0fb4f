package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;

/**
 * Handles a grpSp element.
 */
class GroupShapeHandler extends ElementHandler {

    @Override
    public void startElement(PptxParser parser, String qName, AttributeMap attrs) {
        // The PPTX format supports a hierarchy of shape groups, so we need to be able to keep track
        // of nested groups in the absence of a complete DOM tree.
        ShapeGroupWrapper grpShape = new ShapeGroupWrapper(parser.shapeTree);
        // The group joins the enclosing parser before replacing it, so it nests inside the outer
        // group.
        parser.shapeTree.addShape(grpShape);
        // The new group becomes the current shape parser until the group ends.
        parser.shapeTree = grpShape;
        parser.setHandlers(parser.grpSpHandlers);
    }

    @Override
    void endElement(PptxParser parser, String qName) {
        // The cast relies on start and end tags pairing, so the current parser is the wrapper
        // installed at start.
        parser.shapeTree = ((ShapeGroupWrapper) parser.shapeTree).getParent();
    }
}
