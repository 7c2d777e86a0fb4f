package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;
import net.evsavo.util.xml.XmlElement2;

// a:lstStyle, a:p
class GraphicChildHandler extends ElementHandler
{
    @Override
    public void startElement(PptxParser p, String name, AttributeMap atts)
    {
        XmlElement2 e = (XmlElement2)p.elementStack.getLast();
        // Both a:lstStyle and a:p go under otherStyleNode, whatever their parent.
        p.otherStyleNode.addChild(e);
    }
}
