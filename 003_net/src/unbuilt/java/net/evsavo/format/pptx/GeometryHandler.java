/*
 * Attaches a geometry element under a parent chosen by the tag that peek returns: a:prstTxWarp
 * goes to latinElem, a:prstGeom to effectLstElem, and a:custGeom to effectRefElem, while any other
 * tag attaches nothing. The element then becomes csElem and the state moves to gdProps.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OfficeXmlUtil.OfficeMLAttributes;
import net.evsavo.util.xml.XmlElement;

class GeometryHandler extends ElementHandler {
    @Override
    public void startElement(PptxParser parser, String qName, OfficeMLAttributes attr) {
        XmlElement geom = (XmlElement) parser.elementStack.getLast();
        String parentElem = parser.elementStack.peek().getTagName();
        if (parentElem.equals("a:prstTxWarp"))
            parser.latinElem.addChild(geom);
        else if (parentElem.equals("a:prstGeom"))
            parser.effectLstElem.addChild(geom);
        else if (parentElem.equals("a:custGeom"))
            parser.effectRefElem.addChild(geom);

        parser.csElem = geom;
        parser.setState(PptxParser.gdProps);
    }
}
