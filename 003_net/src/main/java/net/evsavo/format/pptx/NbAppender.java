package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;
import net.evsavo.util.xml.XmlElement2;

/**
 * Appends the current element to the element held in cxnSpElem.
 */
class NbAppender extends ElementHandler {

    @Override
    public void startElement(PptxParser pptx, String name, AttributeMap atts) {
        XmlElement2 las = pptx.elementStack.getLast();
        pptx.buFontNode.addChild(las);
    }
}
