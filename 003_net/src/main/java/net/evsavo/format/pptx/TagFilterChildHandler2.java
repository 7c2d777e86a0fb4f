package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;

class TagFilterChildHandler2 extends ElementHandler {

    @Override
    public void startElement(PptxParser p, String raw, AttributeMap atts) {
        net.evsavo.util.xml.XmlElement2 xe = (net.evsavo.util.xml.XmlElement2) p.elementStack.getLast();
        String parentName = p.elementStack.getParentElement().getTagName();

        // Kept only when the parent is a color element; otherwise it is attached nowhere.
        if (PptxUtil.isColorElement(parentName))
            p.lt1Node.addChild(xe);
    }
}
