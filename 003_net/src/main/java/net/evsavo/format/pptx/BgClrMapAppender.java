package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;

/**
 * Attaches the current element to the current slide's colour-map override node.
 */
class BgClrMapAppender extends ElementHandler {

    @Override
    public void startElement(PptxParser pptx, String name, AttributeMap atts) {
        pptx.slideRef.getClrMapOvr().addChild(pptx.elementStack.getLast());
    }
}
