/*
 * Records a spacing-after element as spcAftNode and attaches it to the properties node that
 * matches its parent tag. It then switches to the spacing handler set.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;

/**
 * Handles the spacing-after element of the paragraph properties and attaches it to the
 * enclosing properties element.
 *
 */
class SpcAftHandler extends ElementHandler {

    /**
     * The SAX callback for the opening tag.
     *
     * @param handler    the parser
     * @param name       the name of the element
     * @param attributes  the element's attributes
     */
    @Override
    public void startElement(PptxParser handler, String name, AttributeMap attributes) {
        handler.spcAftNode = handler.elementStack.getLast();
        // peek gives the enclosing tag. Under any parent other than a level, a:pPr or a:defRPr,
        // the node is kept but attached nowhere.
        String outerElement = handler.elementStack.peek().getTagName();
        // Level properties are checked first, and a:pPr and a:defRPr parents have their own nodes.
        // The node is kept as spcAftNode, where the spacing handlers attach a:spcAft children.
        if (handler.isLevelPPr(outerElement)) {
            handler.lvlPPrNode.addChild(handler.spcAftNode);
        }else if(outerElement.equals("a:pPr")){
            handler.pPrNode.addChild(handler.spcAftNode);
        } else if (outerElement.equals("a:defRPr")) {
            handler.defRPrNode.addChild(handler.spcAftNode);
        } else if (handler.isLevelPPr(outerElement)) {
            handler.lvlPPrNode.addChild(handler.spcAftNode);
        }
        
        // The switch happens for every parent, so the spacing handlers run even when the node was
        // not attached.
        handler.setHandlers(PptxParser.spacingHandlers);
    }

}
