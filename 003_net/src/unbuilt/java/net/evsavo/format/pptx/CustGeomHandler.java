/*
 * Attaches a custom geometry element under effectRefElem when peek shows an a:custGeom tag. It
 * then makes the element effectStyleElem, which is where PathListHandler attaches path lists.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OfficeXmlUtil.OfficeMLAttributes;
import net.evsavo.util.xml.XmlElement;

class CustGeomHandler extends ElementHandler {
    @Override
    public void startElement(PptxParser parser, String qName, OfficeMLAttributes attr) {
        XmlElement custGeom = (XmlElement) parser.elementStack.getLast();
        if (parser.elementStack.peek().getTagName().equals("a:custGeom"))
            parser.effectRefElem.addChild(custGeom);
        parser.effectStyleElem = custGeom;
        parser.setState(PptxParser.pathProps);
    }
}
