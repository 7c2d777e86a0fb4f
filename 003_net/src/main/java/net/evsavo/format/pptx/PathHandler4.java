package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;
import net.evsavo.util.xml.XmlElement2;

class PathHandler4 extends ElementHandler {

    @Override
    public void startElement(PptxParser pptx, String name, AttributeMap atts) {
        XmlElement2 last = pptx.elementStack.getLast();
        // Only children of "a:path" attach to prstDashNode, but every element becomes
        // ptNode.
        if (pptx.elementStack.getParent().getTagName().equals("a:path"))
            pptx.prstDashNode.addChild(last);
        pptx.ptNode = last;
        pptx.setHandlers(PptxParser.ptHandlers);
    }
}
