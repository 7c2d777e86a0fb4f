/*
 * Stores a blip fill in blipFillNode, attaches it to the owner its parent tag selects and routes
 * its children to blipFillHandlers. Those handlers see blipFillNode already set.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;

class PictureFillHandler extends ElementHandler {
    @Override
    public void startElement(PptxParser parser, String qName, AttributeMap attrs) {
        parser.blipFillNode = parser.elementStack.getLast();

        // The parent tag picks the owner. Only fills under a:bgFillStyleLst are also registered as
        // theme fill styles.
        String outerElement = parser.elementStack.peek().getTagName();
        // Each branch needs its target to be non-null: bgPrNode, fillStyleLstNode or currentShape.
        if (outerElement.equals("p:bgPr")) {
            parser.bgPrNode.addChild(parser.blipFillNode);
        } else if (outerElement.equals("a:fillStyleLst")) {
            parser.fillStyleLstNode.addChild(parser.blipFillNode);
        } else if (outerElement.equals("a:bgFillStyleLst")) {
            parser.fillStyleLstNode.addChild(parser.blipFillNode);
            // The entry holds the same node object, so children added to the fill later are also
            // reachable through the theme's background fill style.
            FillStyleEntry bgFillStyle = new FillStyleEntry();
            bgFillStyle.node = parser.blipFillNode;
            parser.themeContext.addBgFillStyle(bgFillStyle);
        } else if (outerElement.equals("p:spPr")) {
            // The node becomes a child of the shape's properties and then the shape's spPr itself.
            parser.currentShape.getSpPr().addChild(parser.blipFillNode);
            parser.currentShape.setSpPr(parser.blipFillNode);
        }

        // This is a separate check, not part of the chain above: a p:pic parent sets the
        // picture's blip fill.
        if (outerElement.equals("p:pic")) {
            // A p:pic parent requires currentShape to be set, as PicShapeHandler does when it
            // opens a picture.
            parser.currentShape.setBlipFill(parser.blipFillNode);
        }

        parser.setHandlers(PptxParser.blipFillHandlers);
    }
}
