package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;
import net.evsavo.util.xml.XmlElement2;

/**
 * Handles a a:fontRef node.
 */
class FontRefHandler extends ElementHandler {

    @Override
    public void startElement(PptxParser parser, String qName, AttributeMap attrs) {
        //<a:fontRef
        XmlElement2 ndFontRef = parser.elementStack.getLast();

        // styleRefNode points here for any parent; a p:style parent attaches it to tcPrNode,
        // a:tcTxStyle to tcTxStyleNode, and any other parent to nothing.
        parser.styleRefNode = ndFontRef;
        String outerElement = parser.elementStack.getParentElement().getTagName();
        if (outerElement.equals("p:style"))
            parser.tcPrNode.addChild(ndFontRef);
        else if (outerElement.equals("a:tcTxStyle"))
            parser.tcTxStyleNode.addChild(ndFontRef);

        parser.setHandlers(parser.colorChoiceHandlers);
    }
}
