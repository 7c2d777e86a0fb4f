/*
 * Appends each element it is started for, the stack's top, under spAutoFitElem, which must already
 * be set, for example by DefRPrHandler.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OfficeXmlUtil.OfficeMLAttributes;
import net.evsavo.util.xml.XmlElement;

class LayoutChildHandler extends ElementHandler {

    @Override
    public void startElement(PptxParser pptx, String name, OfficeMLAttributes atts) {
        XmlElement last = pptx.elementStack.getLast();
        pptx.spAutoFitElem.addChild(last);
    }
}
