package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;
import net.evsavo.util.xml.XmlElement2;

class PathHandler4 extends ElementHandler {

    @Override
    public void startElement(PptxParser pptx, String name, AttributeMap atts) {
        XmlElement2 last = pptx.elementStack.getLast();
        // Only children of "a:path" attach to effectStyleLstElem, but every element becomes
        // endParaElem2.
        if (pptx.elementStack.getParent().getTagName().equals("a:path"))
            pptx.effectStyleLstElem.addChild(last);
        pptx.endParaElem2 = last;
        pptx.setHandlers(PptxParser.pointProps);
    }
}
