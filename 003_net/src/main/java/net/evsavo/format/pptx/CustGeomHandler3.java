package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;
import net.evsavo.util.xml.XmlElement2;

class CustGeomHandler3 extends ElementHandler {

    @Override
    public void startElement(PptxParser pptx, String name, AttributeMap atts) {
        XmlElement2 last = pptx.elementStack.getLast();
        // Only direct children of "a:custGeom" are attached to prstClrNode; others are not
        // attached.
        if (pptx.elementStack.getParent().getTagName().equals("a:custGeom"))
            pptx.prstClrNode.addChild(last);
    }
}
