package net.evsavo.format.pptx;

import net.evsavo.document.TableStyle;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.BaseParser.AttributeMap;
import net.evsavo.util.xml.XmlElement2;

/**
 * Starts the lastRow part of a table style and registers it when the element ends.
 */
class TableLastRowHandler extends ElementHandler {
    /**
     * Handle the starting of an element.
     *
     * @param parser the parser doing this processing.
     * @param atts   The attributes attached to the element, if any
     */
    @Override
    public void startElement(final PptxParser parser, final String qName, final AttributeMap atts) {
        XmlElement2 ndLastRow = parser.elementStack.getLast();

        parser.lnRefNode = ndLastRow;
        parser.eaNode.addChild(ndLastRow);

        // Each lastRow gets a fresh TableStyle, which the children filled through
        // lastRowHandlers write into.
        parser.currentTableStyle = new TableStyle("lastRow");
        parser.setHandlers(PptxParser.lastRowHandlers);	
    }

    /**
     * All tc fields processed.
     *
     * @param parser the parser doing this processing.
     */
    @Override
    public void endElement(final PptxParser parser, final String qName) throws TinyException {
        // This runs after the children end, so the registered part holds everything they set on
        // currentTableStyle.
        parser.tableStylesRoot.setTableStyle("lastRow", parser.currentTableStyle);
    }
}
