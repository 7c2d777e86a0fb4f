package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;

class ViewRootHandler extends ElementHandler {

    @Override
    public void startElement(PptxParser p, String raw, AttributeMap atts) {
        // Saved so the next state can attach children under this element.
        p.cSldChildElem = (net.evsavo.util.xml.XmlElement2) p.elementStack.getLast();
        p.cSldElem.addChild(p.cSldChildElem);

        p.changeState(PptxParser.cSldChildProps);
    }

}
