package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;
import net.evsavo.util.xml.XmlElement2;

class ClrMruHandler extends ElementHandler {

    @Override
    public void startElement(final PptxParser parser, final String qName, final AttributeMap attrs) {

        XmlElement2 ndClrMru = parser.elementStack.getLast();
        parser.fillNode.addChild(ndClrMru);
        // clrMruNode now points at this node for the handlers of nested elements.
        parser.clrMruNode = ndClrMru;

        parser.setHandlers(PptxParser.srgbClrHandlers);
    }

}
