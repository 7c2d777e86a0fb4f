package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;
import net.evsavo.util.xml.XmlElement2;

class AhListHandler extends ElementHandler {

    @Override
    public void startElement(PptxParser pptx, String name, AttributeMap atts) {
        XmlElement2 last = pptx.elementStack.getLast();
        // Only children of "a:ahLst" are attached, but every element becomes the current fill
        // style target.
        if (pptx.elementStack.getParent().getTagName().equals("a:ahLst"))
            pptx.lnStyleNode.addChild(last);
        pptx.satModNode = last;
        pptx.setHandlers(PptxParser.ahPosHandlers2);
    }
}
