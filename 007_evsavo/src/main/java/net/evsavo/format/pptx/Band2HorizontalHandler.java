/*
 * Collects the "band2Horz" table style. Start makes the element csNode, attaches it to eaNode and
 * opens a fresh TableStyle, which end saves in tableStylesRoot.
 */
package net.evsavo.format.pptx;

import net.evsavo.document.TableStyle;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.BaseParser.AttributeMap;
import net.evsavo.util.xml.XmlElement2;

class Band2HorizontalHandler extends ElementHandler {
    @Override
    public void startElement(PptxParser parser, String qName, AttributeMap attrs) {
        XmlElement2 band2HNode = parser.elementStack.getLast();

        parser.csNode = band2HNode;
        parser.eaNode.addChild(band2HNode);

        parser.currentTableStyle = new TableStyle("band2Horz");

        parser.setHandlers(PptxParser.tcStyleHandlers);
    }

    @Override
    public void endElement(PptxParser parser, String qName) throws TinyException {
        // The key must match the name given to the TableStyle at start. Otherwise the stored style
        // and its name disagree.
        parser.tableStylesRoot.setTableStyle("band2Horz", parser.currentTableStyle);
    }
}
