package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;
import net.evsavo.util.xml.XmlElement;

class ShapeExtLstHandler extends ElementHandler {
    @Override
    public void startElement(PptxParser parser, String tag, AttributeMap atts) {
        XmlElement ier = parser.elementStack.getLast();
        String oldt = parser.elementStack.getSecondLast().getTagName();
        // Only children of a color element are attached, to the lt1Elem set by ColorHandler.
        if( PptxUtil.isColorElement(oldt))
            parser.lt1Elem.addChild(ier);
    }
}
