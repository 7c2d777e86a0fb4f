/*
 * Opens default run properties inside paragraph properties. Start stores the node in defRPrNode,
 * attaches it to lvlPPrNode or pPrNode according to its enclosing tag and switches to
 * defRPrHandlers. End sets defRPrNode back to null.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;

class PPrDefRPrHandler extends ElementHandler {
    @Override
    public void startElement(PptxParser parser, String qName, AttributeMap attrs) {
        // defRPrNode is the target for a:defRPr children until this element ends. Level paragraph
        // properties attach to lvlPPrNode, and a:pPr to pPrNode.
        parser.defRPrNode = parser.elementStack.getLast();

        String outerElement = parser.elementStack.peek().getTagName();
        if (parser.isLevelPPr(outerElement)) {
            parser.lvlPPrNode.addChild(parser.defRPrNode);
        } else if (outerElement.equals("a:pPr")) {
            parser.pPrNode.addChild(parser.defRPrNode);
        }

        parser.setHandlers(PptxParser.defRPrHandlers);
    }

    @Override
    void endElement(PptxParser parser, String qName) {
        parser.defRPrNode = null;
    }
}
