package net.evsavo.format.pptx;

import net.evsavo.format.OfficeMLParser.OfficeMLAttributes;
import net.evsavo.util.xml.XmlElement;

class ParagraphPropsChildHandler  extends ElementHandler {
    @Override
    public void startElement(PptxParser parser, String tag, OfficeMLAttributes atts) {
        XmlElement ier = parser.elementStack.getLast();
        // Always attached to runElem, whatever the parent tag.
        parser.runElem.addChild(ier);
    }
}
