/*
 * Collects the "band2Vert" table style. Start attaches the element to eaNode and creates the
 * TableStyle, children fill it through tcStyleHandlers, and end saves it.
 */
package net.evsavo.format.pptx;

import net.evsavo.document.TableStyle;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.BaseParser.AttributeMap;
import net.evsavo.util.xml.XmlElement2;

class Band2VerticalHandler extends ElementHandler {
    @Override
    public void startElement(PptxParser parser, String qName, AttributeMap attrs) {
        XmlElement2 band2VNode = parser.elementStack.getLast();

        parser.csNode = band2VNode;
        parser.eaNode.addChild(band2VNode);

        // Each start replaces currentTableStyle, so nothing from an earlier band style carries
        // over into this one.
        parser.currentTableStyle = new TableStyle("band2Vert");

        parser.setHandlers(PptxParser.tcStyleHandlers);
    }

    @Override
    public void endElement(PptxParser parser, String qName) throws TinyException {
        parser.tableStylesRoot.setTableStyle("band2Vert", parser.currentTableStyle);
    }
}
