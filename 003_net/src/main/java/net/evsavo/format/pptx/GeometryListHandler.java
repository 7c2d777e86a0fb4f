package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;
import net.evsavo.util.xml.XmlElement;

class GeometryListHandler extends ElementHandler {
    @Override
    public void startElement(PptxParser parser, String tag, AttributeMap atts) {
        XmlElement ier = parser.elementStack.getLast();
        String pt = parser.elementStack.getSecondLast().getTagName();
        // Attached by enclosing list: avLst to csElem, gdLst to lnRefElem. Any other parent
        // attaches nothing.
        if (pt.equals("a:avLst"))
            parser.csElem.addChild(ier);
        else if (pt.equals("a:gdLst"))
            parser.lnRefElem.addChild(ier);
    }
}
