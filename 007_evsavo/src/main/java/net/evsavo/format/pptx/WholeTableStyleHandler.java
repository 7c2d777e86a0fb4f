package net.evsavo.format.pptx;

import net.evsavo.document.TableStyle;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.BaseParser.AttributeMap;

/**
 * Handles the whole-table part of a table style. Creates the "wholeTable" style and stores it in
 * the table styles when the element closes.
 */
class WholeTableStyleHandler extends ElementHandler {

    /**
     * The SAX callback for the opening tag.
     *
     * @param handler    the parser
     * @param name       the name of the element
     * @param attributes  the element's attributes
     */
    @Override
    public void startElement(PptxParser handler, String name, AttributeMap attributes) {
        handler.wholeTblNode = handler.elementStack.getLast();
        handler.tblPrNode.addChild(handler.wholeTblNode);

        // The style is filled in through currentTableStyle by the child handlers.
        handler.currentTableStyle = new TableStyle("wholeTable");
        handler.setHandlers(PptxParser.wholeTblHandlers);
    }

    @Override
    public void endElement(PptxParser handler, String name) throws TinyException {
        // The style is stored only on close, in the root created by the enclosing table style
        // element.
        handler.tableStylesRoot.setTableStyle("wholeTable", handler.currentTableStyle);
    }
}
