/*
 * Appends the element on top of the parser's stack to lt1Node when its parent tag passes
 * PptxUtil.isColorElement; other parents leave it unattached.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;
import net.evsavo.util.xml.XmlElement2;

class TagListHandler extends ElementHandler {

    @Override
    public void startElement(PptxParser pptx, String name, AttributeMap atts) {
        XmlElement2 last = pptx.elementStack.getLast();
        XmlElement2 pel = pptx.elementStack.getParent();
        String parent = pel.getTagName();
        if (PptxUtil.isColorElement(parent))
            pptx.lt1Node.addChild(last);
    }
}
