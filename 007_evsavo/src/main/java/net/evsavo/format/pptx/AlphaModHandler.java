package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;
import net.evsavo.util.xml.XmlElement2;

class AlphaModHandler extends ElementHandler {

    @Override
    public void startElement(final PptxParser parser, final String qName, final AttributeMap attrs) {

        XmlElement2 ndAlphaMod = parser.elementStack.getLast();
        String outerElement = parser.elementStack.getParentElement().getTagName();

        // The node is kept only when its parent is a colour modifier per PptxNodeTypes.
        // Elsewhere it is not attached.
        if (PptxNodeTypes.isColorTag(outerElement))
            parser.colorNode.addChild(ndAlphaMod);

    }

}
