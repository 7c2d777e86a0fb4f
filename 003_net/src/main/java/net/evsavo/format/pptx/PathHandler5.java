package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;

class PathHandler5 extends ElementHandler {

    @Override
    public void startElement(PptxParser p, String raw, AttributeMap atts) {
        net.evsavo.util.xml.XmlElement2 xe = (net.evsavo.util.xml.XmlElement2) p.elementStack.getLast();
        // Kept only when the direct parent is a:path.
        if (p.elementStack.getParentElement().getTagName().equals("a:path"))
            p.prstDashNode.addChild(xe);
    }

}
