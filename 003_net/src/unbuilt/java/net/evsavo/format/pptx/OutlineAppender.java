/*
 * Appends each element it is started for, the stack's top, under defPPrElem without checking its
 * parent.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OfficeXmlUtil.OfficeMLAttributes;

class OutlineAppender extends ElementHandler {

    @Override
    public void startElement(PptxParser pptx, String name, OfficeMLAttributes atts) {
        pptx.defPPrElem.addChild(pptx.elementStack.getLast());
    }
}
