/*
 * Records the element just opened as effectElem, attaches it under paragraphElem and enters
 * endParaRPrProps.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OfficeXmlUtil.OfficeMLAttributes;

class EndParaRPrHandler extends ElementHandler {

    @Override
    public void startElement(PptxParser p, String raw, OfficeMLAttributes atts) {
        p.effectElem = (net.evsavo.util.xml.XmlElement) p.elementStack.getLast();
        // Only a SlideNormal slide also stores the element on the current paragraph.
        if (p.currentSlide instanceof SlideNormal)
            p.currentPos().paragraph.setEndParaRPr(p.effectElem);
        p.paragraphElem.addChild(p.effectElem);
        p.changeState(PptxParser.endParaRPrProps);
    }

}
