/*
 * When a start tag opens, attaches the element just pushed on the parser's element stack to
 * lt1Node, but only if PptxUtil.isColorElement accepts its parent's tag name.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;
import net.evsavo.util.xml.XmlElement2;

// a:accent1, a:accent2,
class TagFilterChildHandler extends ElementHandler
{
    @Override
    public void startElement(PptxParser p, String name, AttributeMap atts)
    {
        XmlElement2 e = p.elementStack.getLast();
        if (PptxUtil.isColorElement(p.elementStack.getParent().getTagName()))
            p.lt1Node.addChild(e);
    }
}
