/*
 * Attaches a cell text style element to the node of the table style part that encloses it, chosen
 * from the enclosing tag, and installs the font reference handlers for its children.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;

/**
 * Handles a child of a table part style element, like &lt;a:wholeTbl&gt; or &lt;a:band1H&gt;, and
 * attaches it to the node of that part.
 */
class CellTextStyleHandler extends ElementHandler {

    @Override
    public void startElement(PptxParser handler, String name, AttributeMap attributes/* ignore */) {
        // tcTxStyleNode is replaced on every start, so it always holds the latest such element.
        handler.tcTxStyleNode = handler.elementStack.getLast();
        // The enclosing part chooses the parent node. Under any other part, the element stays in
        // tcTxStyleNode but is attached nowhere.
        String outerElement = handler.elementStack.peek().getTagName();
        if (outerElement.equals("a:wholeTbl")) {
            handler.wholeTblNode.addChild(handler.tcTxStyleNode);
        } else if (PptxNodeTypes.isBandTag(outerElement)) {
            handler.csNode.addChild(handler.tcTxStyleNode);
        } else if (PptxNodeTypes.isTableRegionTag(outerElement)) {
            handler.lnRefNode.addChild(handler.tcTxStyleNode);
        }

        // Children of this element go to the font reference handlers.
        handler.setHandlers(PptxParser.tcTxStyleHandlers);
    }

}
