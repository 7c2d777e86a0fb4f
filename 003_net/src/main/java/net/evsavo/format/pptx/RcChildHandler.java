/*
 * On each start tag, appends the newest element on the parser's element stack to rPrNode2, with no
 * check of its parent.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;
import net.evsavo.util.xml.XmlElement2;

// a:uFillTx, a:uLnTx 
class RcChildHandler extends ElementHandler
{
    @Override
    public void startElement(PptxParser p, String name, AttributeMap atts)
    {
        XmlElement2 e = p.elementStack.getLast();
        p.rPrNode2.addChild(e);
    }
}
