package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;
import net.evsavo.util.xml.XmlElement2;

class GradFillHandler extends ElementHandler {
    @Override
    public void startElement(PptxParser parser, String qName, AttributeMap attr) {
        XmlElement2 nestedGrad = (XmlElement2) parser.elementStack.getLast();
        // Nested only under a:gradFill. There is no state change either way.
        if (parser.elementStack.peek().getTagName().equals("a:gradFill"))
            parser.outlineElem.addChild(nestedGrad);
    }
}
