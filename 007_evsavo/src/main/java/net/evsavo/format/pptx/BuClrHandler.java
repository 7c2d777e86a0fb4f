/*
 * Handles the bullet colour element by attaching it to the paragraph-property node that encloses
 * it, then passes its children to the colour choice handlers.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;

class BuClrHandler extends ElementHandler {
    @Override
    public void startElement(PptxParser parser, String qName, AttributeMap attrs) {
        // bulletTypeNode stays set after this element. Under a:defPPr the node joins lt1Node,
        // which DefPPrHandler holds.
        parser.bulletTypeNode = parser.elementStack.getLast();

        String outerElement = parser.elementStack.peek().getTagName();
        // The level check comes first; if no branch matches, the node is kept in bulletTypeNode
        // but is attached nowhere.
        if (parser.isLevelPPr(outerElement)) {
            parser.lvlPPrNode.addChild(parser.bulletTypeNode);
        } else if (outerElement.equals("a:pPr")) {
            parser.pPrNode.addChild(parser.bulletTypeNode);
        } else if (outerElement.equals("a:defPPr")) {
            parser.lt1Node.addChild(parser.bulletTypeNode);
        }

        parser.setHandlers(PptxParser.colorChoiceHandlers);
    }
}
