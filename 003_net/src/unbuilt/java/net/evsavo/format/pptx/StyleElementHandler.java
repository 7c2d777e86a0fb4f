/*
 * Stores the element just opened as shadowElem, attaches it under blipElem only when its parent is
 * p:style, and switches to STATE_SHAPE_STYLE.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OfficeXmlUtil.OfficeMLAttributes;
import net.evsavo.util.xml.XmlElement;

class StyleElementHandler extends ElementHandler {

    @Override
    public void startElement(PptxParser pptx, String name, OfficeMLAttributes atts) {
        XmlElement last = pptx.elementStack.getLast();
        pptx.shadowElem = last;
        if (pptx.elementStack.getParent().getTagName().equals("p:style"))
            pptx.blipElem.addChild(last);
        pptx.setState(PptxParser.STATE_SHAPE_STYLE);
    }
}
