package net.evsavo.format.pptx;

import net.evsavo.util.xml.XmlElement;

class LineLbChildHandler extends ElementHandler {
    @Override
    public void startElement(net.evsavo.format.pptx.PptxParser pptx, String name, net.evsavo.format.BaseParser.AttributeMap xmlAttributes) {
        XmlElement elem = (XmlElement) pptx.elementStack.getLast();
        if (net.evsavo.format.pptx.PptxUtil.isColorElement(pptx.elementStack.getParent().getTagName())) {
            // Only children of a color element are attached under lt1Elem; all others are left
            // unattached.
            pptx.lt1Elem.addChild(elem);
        }
    }
}
