package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;
import net.evsavo.util.xml.XmlElement2;

class GeometryHandler extends ElementHandler {
    @Override
    public void startElement(PptxParser parser, String qName, AttributeMap attr) {
        XmlElement2 geom = (XmlElement2) parser.elementStack.getLast();
        String parentElem = parser.elementStack.peek().getTagName();
        // Each parent tag picks its own target. Under any other parent the element stays
        // unattached, though it still becomes csNode.
        if (parentElem.equals("a:prstTxWarp"))
            parser.latinNode.addChild(geom);
        else if (parentElem.equals("a:prstGeom"))
            parser.posNode.addChild(geom);
        else if (parentElem.equals("a:custGeom"))
            parser.prstClrNode.addChild(geom);

        parser.csNode = geom;
        parser.setHandlers(PptxParser.gdHandlers);
    }
}
