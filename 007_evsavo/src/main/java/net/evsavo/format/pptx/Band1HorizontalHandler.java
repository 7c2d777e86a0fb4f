/*
 * Builds the "band1Horz" table style. Start opens a fresh TableStyle for tcStyleHandlers to fill
 * from the children, and end stores it in tableStylesRoot under that same key.
 */
package net.evsavo.format.pptx;

import net.evsavo.document.TableStyle;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.BaseParser.AttributeMap;
import net.evsavo.util.xml.XmlElement2;

class Band1HorizontalHandler extends ElementHandler {
    @Override
    public void startElement(PptxParser parser, String qName, AttributeMap attrs) {
        XmlElement2 band1HNode = parser.elementStack.getLast();

        parser.csNode = band1HNode;
        parser.eaNode.addChild(band1HNode);

        parser.currentTableStyle = new TableStyle("band1Horz");

        parser.setHandlers(PptxParser.tcStyleHandlers);
    }

    @Override
    public void endElement(PptxParser parser, String qName) throws TinyException {
        // Stores whatever currentTableStyle holds at this point, so a style started by another
        // element before this one ends would be saved here instead.
        parser.tableStylesRoot.setTableStyle("band1Horz", parser.currentTableStyle);
    }
}
