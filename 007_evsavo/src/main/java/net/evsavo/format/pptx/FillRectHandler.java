package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;
import net.evsavo.util.xml.XmlElement2;

class FillRectHandler extends ElementHandler {

    @Override
    public void startElement(final PptxParser parser, final String qName, final AttributeMap attrs) {

        XmlElement2 ndFillRect = parser.elementStack.getLast();
        // The node is appended to stretchNode, which an enclosing handler must already have set.
        parser.stretchNode.addChild(ndFillRect);

    }

}
