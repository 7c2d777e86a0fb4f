package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;

class ViewPrContainerHandler extends ElementHandler {

    @Override
    public void startElement(PptxParser p, String raw, AttributeMap atts) {
        net.evsavo.util.xml.XmlElement2 e = (net.evsavo.util.xml.XmlElement2) p.elementStack.getLast();
        p.presentation.getViewPr().addChild(e);
        // Later view children are attached through spTreeElem.
        p.spTreeElem = e;

        p.changeState(PptxParser.viewPrChildProps);
    }
}
