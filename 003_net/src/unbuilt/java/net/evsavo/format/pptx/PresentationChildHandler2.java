package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;

class PresentationChildHandler2 extends ElementHandler {

    @Override
    public void startElement(PptxParser pptx, String name, AttributeMap atts) {
        // Keeps the element as transitionElem and appends it to timingElem before the state
        // change.
        pptx.transitionElem = pptx.elementStack.getLast();
        pptx.timingElem.addChild(pptx.transitionElem);
        pptx.setHandlers(PptxParser.scaleProps);
    }
}
