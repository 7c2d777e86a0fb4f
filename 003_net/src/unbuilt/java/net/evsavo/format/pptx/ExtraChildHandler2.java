/*
 * Appends the element just opened, taken from the top of the parser's element stack, as a child of
 * lnElem2.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OfficeXmlUtil.OfficeMLAttributes;

class ExtraChildHandler2 extends ElementHandler {
    @Override
    public void startElement(PptxParser p, String raw, OfficeMLAttributes atts) {
        net.evsavo.util.xml.XmlElement c = (net.evsavo.util.xml.XmlElement) p.elementStack.getLast();
        p.lnElem2.addChild(c);
    }
}
