/*
 * While the element is open it is held in prstGeomElem, where the paragraph and run property
 * handlers attach children with a level-tag parent. It is also appended to nvSpElem, and the
 * parser enters paraPropsA.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OfficeMLParser.OfficeMLAttributes;
import net.evsavo.util.xml.XmlElement;

class TextParagraphHandler extends ElementHandler {
    @Override
    public void startElement(PptxParser parser, String tag, OfficeMLAttributes atts) {
        XmlElement ier = parser.elementStack.getLast();
        parser.prstGeomElem = ier;
        parser.nvSpElem.addChild(ier);
        parser.setState(PptxParser.paraPropsA);
    }

    @Override
    void endElement(PptxParser parser, String nsName) {
        parser.prstGeomElem = null;
    }
}
