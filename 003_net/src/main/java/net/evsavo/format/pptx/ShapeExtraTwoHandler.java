/*
 * Uses PptxUtil.isColorElement on the parent's tag name to decide whether to append the element
 * just opened to lt1Node. Otherwise the element is ignored.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;
import net.evsavo.util.xml.XmlElement2;

class ShapeExtraTwoHandler extends ElementHandler {
    @Override
    public void startElement(PptxParser parser, String tag, AttributeMap atts) {
        XmlElement2 ier = parser.elementStack.getLast();
        String oldt = parser.elementStack.parent().getTagName();
        if( PptxUtil.isColorElement(oldt))
            parser.lt1Node.addChild(ier);
    }
}
