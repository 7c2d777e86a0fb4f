/*
 * Appends each element it is started for, the top of the element stack, to the node returned by
 * the current slide's getNdClrMapOver.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OfficeXmlUtil.OfficeMLAttributes;

class BgClrMapAppender extends ElementHandler {

    @Override
    public void startElement(PptxParser pptx, String name, OfficeMLAttributes atts) {
        pptx.currentSlide.getNdClrMapOver().addChild(pptx.elementStack.getLast());
    }
}
