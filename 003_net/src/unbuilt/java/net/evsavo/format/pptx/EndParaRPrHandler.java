package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;

class EndParaRPrHandler extends ElementHandler {

    @Override
    public void startElement(PptxParser p, String raw, AttributeMap atts) {
        p.effectNode = (net.evsavo.util.xml.XmlElement2) p.elementStack.getLast();
        // The end-paragraph run properties go on the paragraph model only for normal slides.
        if (p.slideRef instanceof SlideNormal)
            p.currentRenderState().paragraph.setEndParaRPr(p.effectNode);
        // The DOM tree gets the element on every slide type.
        p.paraNode.addChild(p.effectNode);
        p.changeState(PptxParser.endParaRPrProps);
    }

}
