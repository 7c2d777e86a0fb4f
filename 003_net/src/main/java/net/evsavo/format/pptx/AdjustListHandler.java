package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;
import net.evsavo.util.xml.XmlElement2;

class AdjustListHandler extends ElementHandler {

    @Override
    public void startElement(PptxParser parser, String name, AttributeMap atts)
    {
        // Only children of a:ahLst are attached, but satNode and the state are set for every
        // element.
        XmlElement2 el = (XmlElement2) parser.elementStack.getLast();
        if (parser.elementStack.getParent().getTagName().equals("a:ahLst"))
            parser.lnStyleNode.addChild(el);
        parser.satNode = el;
        parser.setHandlers(PptxParser.ahPosHandlers);
    }
}
