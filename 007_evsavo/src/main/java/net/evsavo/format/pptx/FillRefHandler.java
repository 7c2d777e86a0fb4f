package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;
import net.evsavo.util.xml.XmlElement2;

/**
 * Handles a a:fillRef node.
 */
class FillRefHandler extends ElementHandler {
    @Override
    public void startElement(PptxParser parser, String qName, AttributeMap attrs) {
        //<a:fillRef
        XmlElement2 ndFillRef = parser.elementStack.getLast();

        // styleRefNode points here whatever the parent is; only a p:style parent also attaches it
        // to tcPrNode.
        parser.styleRefNode = ndFillRef;
        String outerElement = parser.elementStack.getParentElement().getTagName();
        if (outerElement.equals("p:style"))
            parser.tcPrNode.addChild(ndFillRef);

        parser.setHandlers(parser.colorChoiceHandlers);
    }
}
