/*
 * Attaches a table style cell element to the node of its enclosing table part and switches to
 * tcPropHandlers for its children. tcStyleNode is always set to the newest node on the element
 * stack, whether or not it gets attached.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;

/**
 * Handles a child of a table part style element, like &lt;a:wholeTbl&gt; or &lt;a:band1H&gt;, and
 * attaches it to the node of that part.
 */
class TcStyleHandler extends ElementHandler {

    @Override
    public void startElement(PptxParser handler, String name, AttributeMap attributes/* ignore */) {
        handler.tcStyleNode = handler.elementStack.getLast();

        // The enclosing part chooses the parent node: whole table, band and header parts each have
        // their own. Under any other part, the element is kept in tcStyleNode but not attached.
        String outerElement = handler.elementStack.peek().getTagName();

        // The tests run in this order, so the first match picks the parent and the later tests are
        // skipped.
        if (outerElement.equals("a:wholeTbl")) {
            handler.wholeTblNode.addChild(handler.tcStyleNode);
        } else if (PptxNodeTypes.isBandTag(outerElement)) {
            handler.csNode.addChild(handler.tcStyleNode);
        } else if (PptxNodeTypes.isTableRegionTag(outerElement)) {
            handler.lnRefNode.addChild(handler.tcStyleNode);
        }

        handler.setHandlers(PptxParser.tcPropHandlers);
    }
}
