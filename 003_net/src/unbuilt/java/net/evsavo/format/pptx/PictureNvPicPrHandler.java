/*
 * Appends the element to the first p:cNvPicPr descendant of the current shape, which must be a
 * Picture or the cast fails.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OfficeXmlUtil.OfficeMLAttributes;
import net.evsavo.util.xml.XmlElement;

class PictureNvPicPrHandler extends ElementHandler {
    @Override
    public void startElement(PptxParser parser, String qName, OfficeMLAttributes attr) {
        XmlElement cNvPr = (XmlElement) parser.elementStack.getLast();
        ((Picture) parser.currentShape).getFirstDescendent("p:cNvPicPr").addChild(cNvPr);
    }
}
