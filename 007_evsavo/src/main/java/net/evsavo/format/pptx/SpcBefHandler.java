/*
 * Records a spacing-before element as spcBefNode and attaches it to the level, paragraph or
 * default run properties node that matches its parent. It then switches to the spacing handlers.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;

/**
 * Handles the spacing-before element of the paragraph properties and attaches it to the
 * enclosing properties element.
 *
 */
class SpcBefHandler extends ElementHandler {

    /**
     * The SAX callback for the opening tag.
     *
     * @param handler    the parser
     * @param name       the name of the element
     * @param attributes  the element's attributes
     */
    @Override
    public void startElement(PptxParser handler, String name, AttributeMap attributes) {
        // The node is kept as spcBefNode, where the spacing handlers attach a:spcBef children.
        // Under any other parent it is not attached.
        handler.spcBefNode = handler.elementStack.getLast();
        String outerElement = handler.elementStack.peek().getTagName();
        // Each branch relies on the matching node field having been set by the handler of that
        // parent element.
        if (handler.isLevelPPr(outerElement)) {
            handler.lvlPPrNode.addChild(handler.spcBefNode);
        }else if(outerElement.equals("a:pPr")){
            handler.pPrNode.addChild(handler.spcBefNode);
        } else if (outerElement.equals("a:defRPr")) {
            handler.defRPrNode.addChild(handler.spcBefNode);
        } 
        
        // spacingHandlers is set whatever the parent was, as in SpcAftHandler.
        handler.setHandlers(PptxParser.spacingHandlers);
    }

}
