/*
 * Handles a firstCol entry of a table style. It points lnRefNode at the element, attaches it to
 * eaNode and starts a new TableStyle named Normal with conditional type firstCol. At the end,
 * currentTableStyle is stored in tableStylesRoot under the key firstCol.
 */
package net.evsavo.format.pptx;

import net.evsavo.document.TableStyle;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.AttributeMap;
import net.evsavo.util.xml.XmlElement2;

/**
 * Handles a p:tblStyleLst/a:tblStyle/a:firstCol element.
 */
class FirstColHandler extends ElementHandler {

    @Override
    public void handleStart(PptxParser parser, String qName, AttributeMap attrs) {
        //<a:firstCol
        XmlElement2 ndFirstCol = parser.elementStack.getLast();

        parser.lnRefNode = ndFirstCol;
        parser.eaNode.addChild(ndFirstCol);
        // Begin new table style wrapper.
        parser.currentTableStyle = new TableStyle(parser.document, "Normal");
        parser.currentTableStyle.setConditionalType("firstCol");
        // Child elements are read with tcStyleAltHandlers while this style is current.
        parser.setHandlers(parser.tcStyleAltHandlers);
    }

    @Override
    public void handleEnd(PptxParser parser, String qName) throws TinyException {
        parser.tableStylesRoot.put("firstCol", parser.currentTableStyle);
    }
}
