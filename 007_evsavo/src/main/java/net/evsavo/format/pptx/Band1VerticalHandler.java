/*
 * Builds the "band1Vert" table style. Start makes a new TableStyle the parser's current one, and
 * end registers it in tableStylesRoot under the identical key.
 */
package net.evsavo.format.pptx;

import net.evsavo.document.TableStyle;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.BaseParser.AttributeMap;
import net.evsavo.util.xml.XmlElement2;

class Band1VerticalHandler extends ElementHandler {
    @Override
    public void startElement(PptxParser parser, String qName, AttributeMap attrs) {
        XmlElement2 band1VNode = parser.elementStack.getLast();

        parser.csNode = band1VNode;
        parser.eaNode.addChild(band1VNode);

        parser.currentTableStyle = new TableStyle("band1Vert");

        parser.setHandlers(PptxParser.tcStyleHandlers);
    }

    @Override
    public void endElement(PptxParser parser, String qName) throws TinyException {
        // Reads currentTableStyle at end time, so another start that replaces it in between would
        // be registered under "band1Vert" instead.
        parser.tableStylesRoot.setTableStyle("band1Vert", parser.currentTableStyle);
    }
}
