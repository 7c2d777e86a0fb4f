/*
 * Opens a vertical band in a table style. The element joins the table style node and becomes
 * bandNode, and a new band1Vert style is filled in until the end tag stores it under that name in
 * the current table styles.
 */
package net.evsavo.format.pptx;

import net.evsavo.document.TableStyle;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.OfficeML.OfficeMLAttributes;
import net.evsavo.util.xml.XmlElement;

/**
 * Element handler for vertical band.
 */
class TableStyleBandVertHandler extends ElementHandler {
    @Override
    public void handleStart(ParseContext context, String qName, OfficeMLAttributes atts) {
        XmlElement currentNode = (XmlElement) context.elementStack.getLast();
        context.bandNode = currentNode;
        context.tableStyleNode.addChild(context.bandNode);
        // Each start replaces currentBandStyle, so settings never carry over from an earlier band.
        context.currentBandStyle = new TableStyle("band1Vert");
        context.setState(ParseContext.STATE_TABLE_STYLE_BAND);
    }

    @Override
    public void handleEnd(ParseContext context, String qName) throws TinyException {
        // add the current band to the style list
        context.tableStyles.setTableStyle("band1Vert", context.currentBandStyle);
    }
}
