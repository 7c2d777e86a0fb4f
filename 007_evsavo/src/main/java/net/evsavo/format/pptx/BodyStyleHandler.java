/*
 * Adds the body style element to the master's text styles and holds it in lstNode while it is
 * open, so children handled by bodyStyleHandlers can reach it.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;
import net.evsavo.util.xml.XmlElement2;

class BodyStyleHandler extends ElementHandler {
    @Override
    public void startElement(PptxParser parser, String qName, AttributeMap attrs) {
        XmlElement2 bodyStyleNode = parser.elementStack.getLast();

        parser.lstNode = bodyStyleNode;

        parser.masterRef.getTxStyles().addChild(bodyStyleNode);

        parser.setHandlers(PptxParser.bodyStyleHandlers);

    }

    @Override
    void endElement(PptxParser parser, String qName) {
        // Cleared on end so lstNode never points at a closed body style.
        parser.lstNode = null;
    }
}
