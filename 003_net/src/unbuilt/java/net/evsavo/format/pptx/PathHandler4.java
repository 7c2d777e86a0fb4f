/*
 * Keeps the element just opened as endParaElem2, attaches it under effectStyleLstElem only when
 * its parent is a:path, and switches to PptxParser.pointProps.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OfficeXmlUtil.OfficeMLAttributes;
import net.evsavo.util.xml.XmlElement;

class PathHandler4 extends ElementHandler {

    @Override
    public void startElement(PptxParser pptx, String name, OfficeMLAttributes atts) {
        XmlElement last = pptx.elementStack.getLast();
        if (pptx.elementStack.getParent().getTagName().equals("a:path"))
            pptx.effectStyleLstElem.addChild(last);
        pptx.endParaElem2 = last;
        pptx.setState(PptxParser.pointProps);
    }
}
