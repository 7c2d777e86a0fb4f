package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;

class BgFillHandler extends ElementHandler {
    @Override
    public void startElement(PptxParser parser, String qName, AttributeMap attrs) {
        parser.otherStyleNode = parser.elementStack.getLast();

        // The parent tag picks the owner. Only fills under a:bgFillStyleLst are also registered as
        // theme fill styles.
        String outerElement = parser.elementStack.peek().getTagName();
        if (outerElement.equals("p:bgPr")) {
            parser.moveNode.addChild(parser.otherStyleNode);
        } else if (outerElement.equals("a:fillStyleLst")) {
            parser.nvNode.addChild(parser.otherStyleNode);
        } else if (outerElement.equals("a:bgFillStyleLst")) {
            parser.nvNode.addChild(parser.otherStyleNode);
            FillStyleEntry bgFillStyle = new FillStyleEntry();
            bgFillStyle.node = parser.otherStyleNode;
            parser.themeContext.addBgFillStyle(bgFillStyle);
        } else if (outerElement.equals("p:spPr")) {
            // The node becomes a child of the shape's properties and then the shape's spPr itself.
            parser.currentShape.getSpPr().addChild(parser.otherStyleNode);
            parser.currentShape.setSpPr(parser.otherStyleNode);
        }

        // This is a separate check, not part of the chain above: a p:pic parent sets the
        // picture's blip fill.
        if (outerElement.equals("p:pic")) {
            parser.currentShape.setBlipFill(parser.otherStyleNode);
        }

        parser.setHandlers(PptxParser.blipFillHandlers);
    }
}
