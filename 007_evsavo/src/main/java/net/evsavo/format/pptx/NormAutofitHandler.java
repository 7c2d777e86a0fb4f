package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;
import net.evsavo.util.xml.XmlElement2;

class NormAutofitHandler extends ElementHandler {

    @Override
    public void startElement(final PptxParser parser, final String qName, final AttributeMap attrs) {

        XmlElement2 ndNormAutofit = parser.elementStack.getLast();
        // The node is appended to bodyPrNode, which an enclosing handler must already have set.
        parser.bodyPrNode.addChild(ndNormAutofit);

    }

}
