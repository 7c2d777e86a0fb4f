/*
 * Attaches the element under outlineElem only when peek shows an a:gradFill tag. It changes no
 * parser state, so the current state carries on.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OfficeXmlUtil.OfficeMLAttributes;
import net.evsavo.util.xml.XmlElement;

class GradFillHandler extends ElementHandler {
    @Override
    public void startElement(PptxParser parser, String qName, OfficeMLAttributes attr) {
        XmlElement nestedGrad = (XmlElement) parser.elementStack.getLast();
        if (parser.elementStack.peek().getTagName().equals("a:gradFill"))
            parser.outlineElem.addChild(nestedGrad);
    }
}
