package net.evsavo.format.pptx;

import net.evsavo.document.ParaStyle;
import net.evsavo.document.TableStyle;
import net.evsavo.document.TableStyles;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.AttributeMap;

/**
 * Handles a table style element. Creates the table styles for it and attaches them to the
 * Normal paragraph style.
 * <p>Contains handler for:  tblPartHandlers </p>
 */
class TableStylesHandler extends ElementHandler {

    /**
     * The SAX callback for the opening tag.
     *
     * @param handler    the parser to which this handler belongs
     * @param name       the element's name
     * @param attributes  the element's attributes
     */
    @Override
    public void startElement(PptxParser handler, String name, AttributeMap attributes) {
        // The table style node is kept on the parser so that part handlers, such as the
        // whole-table handler, can attach their children to it.
        handler.tableStyleNode = handler.elementStack.getLast();
        handler.masterLookup.getTableStyles().addChild(handler.tableStyleNode);

        // Each table style element gets a new root, and the Normal paragraph style is pointed at
        // that root below.
        handler.tableStylesRoot = new TableStyles();
        String id = attributes.getAttribute("styleId");
        handler.tableStylesRoot.setStyleId(id);
        String psId = handler.document.getStyles().getStyleId(ParaStyle.lookup(handler.document, "Normal", 3));
        ParaStyle paraStyle = handler.document.getStyles().getStyle(psId);
        paraStyle.setTableStyles(handler.tableStylesRoot.getTableStyles());
        ((TableStyle)paraStyle).setStyles(handler.tableStylesRoot);
        // Children of this element are routed to the table part handlers.
        handler.setHandlers(PptxParser.tblPartHandlers);
    }

    @Override
    public void endElement(PptxParser handler, String name) throws TinyException { }
}
