/*
 * Stores the element just opened as transitionElem, appends it under timingElem, which must
 * already exist, and switches to PptxParser.scaleProps.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OfficeXmlUtil.OfficeMLAttributes;

class PresentationChildHandler2 extends ElementHandler {

    @Override
    public void startElement(PptxParser pptx, String name, OfficeMLAttributes atts) {
        pptx.transitionElem = pptx.elementStack.getLast();
        pptx.timingElem.addChild(pptx.transitionElem);
        pptx.setState(PptxParser.scaleProps);
    }
}
