package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;
import net.evsavo.util.xml.XmlElement2;

class StyleElementHandler extends ElementHandler {

    @Override
    public void startElement(PptxParser pptx, String name, AttributeMap atts) {
        XmlElement2 last = pptx.elementStack.getLast();
        // Every element becomes nvGraphicNode, but only direct children of "p:style" are attached to
        // blipElem.
        pptx.nvGraphicNode = last;
        if (pptx.elementStack.getParent().getTagName().equals("p:style"))
            pptx.blipNode.addChild(last);
        pptx.setHandlers(PptxParser.colorChoiceHandlers);
    }
}
