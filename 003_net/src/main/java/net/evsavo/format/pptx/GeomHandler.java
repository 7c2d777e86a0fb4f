package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;
import net.evsavo.util.xml.XmlElement2;

class GeomHandler extends ElementHandler {
    @Override
    public void startElement(PptxParser parser, String tag, AttributeMap atts) {
        XmlElement2 ier = parser.elementStack.getLast();
        String newt = parser.elementStack.parent().getTagName();
        // Attached only under custGeom. lnStyleElem is set regardless, before the state changes.
        if(newt.equals("a:custGeom"))
            parser.prstClrNode.addChild(ier);
        parser.lnStyleNode = ier;
        parser.setHandlers(PptxParser.ahHandlers);
    }
}
