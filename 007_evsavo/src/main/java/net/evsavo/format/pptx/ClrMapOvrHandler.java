package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;
import net.evsavo.util.xml.XmlElement2;

class ClrMapOvrHandler extends ElementHandler {

    @Override
    public void startElement(final PptxParser parser, final String qName, final AttributeMap attrs) {

        parser.setHandlers(PptxParser.clrMapOvrHandlers);

        XmlElement2 ndClrMapOvr = parser.elementStack.getLast();
        // The node is stored on ownerContext so MasterClrMappingHandler can append the override's
        // children to it.
        parser.ownerContext.setClrMapOvr(ndClrMapOvr);

    }

}
