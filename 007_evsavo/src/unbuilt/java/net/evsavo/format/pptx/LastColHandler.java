/*
 * Handles a lastCol entry of a table style. It points lnRefNode at the element, attaches it to
 * eaNode and starts a TableStyle named Normal with conditional type lastCol. On end,
 * currentTableStyle is put into tableStylesRoot under the key lastCol.
 */
package net.evsavo.format.pptx;

import net.evsavo.document.TableStyle;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.AttributeMap;
import net.evsavo.util.xml.XmlElement2;

/**
 * Handles a p:tblStyleLst/a:tblStyle/a:lastCol element.
 */
class LastColHandler extends ElementHandler {

    @Override
    public void handleStart(PptxParser parser, String qName, AttributeMap attrs) {
        //<a:lastCol
        XmlElement2 ndLastCol = parser.elementStack.getLast();

        parser.lnRefNode = ndLastCol;
        parser.eaNode.addChild(ndLastCol);
        // Begin new table style wrapper.
        parser.currentTableStyle = new TableStyle(parser.document, "Normal");
        parser.currentTableStyle.setConditionalType("lastCol");
        // Child elements are handled by tcStyleAltHandlers until this element ends.
        parser.setHandlers(parser.tcStyleAltHandlers);
    }

    @Override
    public void handleEnd(PptxParser parser, String qName) throws TinyException {
        parser.tableStylesRoot.put("lastCol", parser.currentTableStyle);
    }
}
