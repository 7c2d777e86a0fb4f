package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;
import net.evsavo.util.xml.XmlElement2;

class CustGeomHandler3 extends ElementHandler {

    @Override
    public void startElement(PptxParser pptx, String name, AttributeMap atts) {
        XmlElement2 last = pptx.elementStack.getLast();
        // Only direct children of "a:custGeom" are attached to effectRefElem; others are not
        // attached.
        if (pptx.elementStack.getParent().getTagName().equals("a:custGeom"))
            pptx.effectRefElem.addChild(last);
    }
}
