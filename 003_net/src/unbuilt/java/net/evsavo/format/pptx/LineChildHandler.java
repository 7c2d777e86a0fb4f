/*
 * Appends the element just opened, from the top of the parser's element stack, as a child of
 * cxnSpElem, with no state change.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OfficeXmlUtil.OfficeMLAttributes;

class LineChildHandler extends ElementHandler {

    @Override
    public void startElement(PptxParser p, String raw, OfficeMLAttributes atts) {
        net.evsavo.util.xml.XmlElement xe = (net.evsavo.util.xml.XmlElement) p.elementStack.getLast();
        p.cxnSpElem.addChild(xe);
    }

}
