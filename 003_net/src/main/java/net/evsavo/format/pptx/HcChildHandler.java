/*
 * On each start tag, appends the element just pushed on the parser's element stack to runNode,
 * with no check of its parent.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;
import net.evsavo.util.xml.XmlElement2;

class HcChildHandler extends ElementHandler
{
    @Override
    public void startElement(PptxParser p, String name, AttributeMap atts)
    {
        XmlElement2 e = p.elementStack.getLast();
        p.runNode.addChild(e);
    }
}
