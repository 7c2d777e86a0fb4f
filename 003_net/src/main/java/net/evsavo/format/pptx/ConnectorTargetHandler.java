package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;
import net.evsavo.util.xml.XmlElement2;

/**
 * Attaches the opened element to cxnSpElem when one is set, otherwise to defPPrElem.
 */
class ConnectorTargetHandler extends ElementHandler {
    @Override
    public void startElement(PptxParser parser, String name, AttributeMap attributes)
    {
        XmlElement2 element = (XmlElement2) parser.elementStack.getLast();
        if (parser.buFontNode != null)
            parser.buFontNode.addChild(element);
        else
            parser.xfrmNode2.addChild(element); // will attach data while parsing

    }
}
