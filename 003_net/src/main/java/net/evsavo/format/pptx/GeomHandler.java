package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;
import net.evsavo.util.xml.XmlElement;

class GeomHandler extends ElementHandler {
    @Override
    public void startElement(PptxParser parser, String tag, AttributeMap atts) {
        XmlElement ier = parser.elementStack.getLast();
        String newt = parser.elementStack.getSecondLast().getTagName();
        // Attached only under custGeom. lnStyleElem is set regardless, before the state changes.
        if(newt.equals("a:custGeom"))
            parser.effectRefElem.addChild(ier);
        parser.lnStyleElem = ier;
        parser.setState(PptxParser.ahListProps);
    }
}
