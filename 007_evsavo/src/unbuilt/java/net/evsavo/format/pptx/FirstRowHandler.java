/*
 * Handles a firstRow entry of a table style. It points lnRefNode at the element, attaches it to
 * eaNode and begins a TableStyle named Normal with conditional type firstRow. When the element
 * ends, currentTableStyle is stored in tableStylesRoot under firstRow.
 */
package net.evsavo.format.pptx;

import net.evsavo.document.TableStyle;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.AttributeMap;
import net.evsavo.util.xml.XmlElement2;

/**
 * Handles a p:tblStyleLst/a:tblStyle/a:firstRow element.
 */
class FirstRowHandler extends ElementHandler {

    @Override
    public void handleStart(PptxParser parser, String qName, AttributeMap attrs) {
        //<a:firstRow
        XmlElement2 ndFirstRow = parser.elementStack.getLast();

        parser.lnRefNode = ndFirstRow;
        parser.eaNode.addChild(ndFirstRow);
        // Begin new table style wrapper.
        parser.currentTableStyle = new TableStyle(parser.document, "Normal");
        parser.currentTableStyle.setConditionalType("firstRow");
        // Child elements are dispatched through tcStyleAltHandlers while this style is being
        // built.
        parser.setHandlers(parser.tcStyleAltHandlers);
    }

    @Override
    public void handleEnd(PptxParser parser, String qName) throws TinyException {
        parser.tableStylesRoot.put("firstRow", parser.currentTableStyle);
    }
}
