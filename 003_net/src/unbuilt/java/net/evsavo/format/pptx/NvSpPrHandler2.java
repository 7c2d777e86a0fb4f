/*
 * Switches to STATE_PIC_LOCKS, then appends the element just opened under the current shape's
 * getNdNvSpPr node; currentShape must be non-null.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OfficeXmlUtil.OfficeMLAttributes;
import net.evsavo.util.xml.XmlElement;

class NvSpPrHandler2 extends ElementHandler {

    @Override
    public void startElement(PptxParser pptx, String name, OfficeMLAttributes atts) {
        pptx.setState(PptxParser.STATE_PIC_LOCKS);
        XmlElement last = pptx.elementStack.getLast();
        pptx.currentShape.getNdNvSpPr().addChild(last);
    }
}
