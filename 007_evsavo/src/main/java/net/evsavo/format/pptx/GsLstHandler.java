package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;
import net.evsavo.util.xml.XmlElement2;

/**
 * Handles a <a:gsLst>.
 */
class GsLstHandler extends ElementHandler {

    @Override
    public void startElement(PptxParser parser, String qName, AttributeMap attrs) {
        // <a:gsLst>
        XmlElement2 ndGsLst = parser.elementStack.getLast();

        // Requires gradFillNode, which GradFillHandler sets; stops then attach to this list through
        // gsLstNode.
        parser.gradFillNode.addChild(ndGsLst);
        parser.gsLstNode = ndGsLst;
        parser.setHandlers(parser.gsLstHandlers);
    }
}
