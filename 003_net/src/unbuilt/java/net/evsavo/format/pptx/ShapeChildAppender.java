/*
 * Appends each element it is started for, the stack's top, to spTreeElem, checking nothing about
 * its parent.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OfficeXmlUtil.OfficeMLAttributes;

class ShapeChildAppender extends ElementHandler {

    @Override
    public void startElement(PptxParser pptx, String name, OfficeMLAttributes atts) {
        pptx.spTreeElem.addChild(pptx.elementStack.getLast());
    }
}
