/*
 * Appends each element it is started for, the top of the element stack, under spTreeElem.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OfficeXmlUtil.OfficeMLAttributes;

class ListAppender extends ElementHandler {

    @Override
    public void startElement(PptxParser pptx, String name, OfficeMLAttributes atts) {
        pptx.spTreeElem.addChild(pptx.elementStack.getLast());
    }
}
