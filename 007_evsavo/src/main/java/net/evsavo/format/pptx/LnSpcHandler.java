/*
 * Records a line spacing element in lnSpcNode and attaches it to the node that matches its
 * enclosing tag. Its children then go to spacingHandlers, and they run while lnSpcNode refers to
 * this element.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;

/**
 * Adds this element to the enclosing level, paragraph or default run properties node.
 */
class LnSpcHandler extends ElementHandler {
    /**
     * Handle the starting of an element.
     *
     * @param parser the parser doing this processing.
     * @param eName  The element type name
     * @param atts   The attributes attached to the element, if any
     */
    @Override
    public void startElement(final PptxParser parser, final String eName, final AttributeMap atts) {
        // lnSpcNode is set before the parent test, so it holds this element for every parent,
        // attached or not.
        parser.lnSpcNode = parser.elementStack.getLast();

        String outerElement = parser.elementStack.getOuter().getTagName();
        // isLevelPPr is tested first, so a level-properties parent wins. Targets are lvlNode,
        // pPrNode or defRPrNode; any other parent leaves lnSpcNode unattached.
        if (parser.isLevelPPr(outerElement))
            parser.lvlNode.addChild(parser.lnSpcNode);
        else if (outerElement.equals("a:pPr"))
            parser.pPrNode.addChild(parser.lnSpcNode);
        else if (outerElement.equals("a:defRPr"))
            parser.defRPrNode.addChild(parser.lnSpcNode);

        // The children are dispatched through spacingHandlers.
        parser.setHandlers(PptxParser.spacingHandlers);
    }
}
