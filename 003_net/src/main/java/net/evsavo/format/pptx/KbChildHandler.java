package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;
import net.evsavo.util.xml.XmlElement2;

// a:normAutofit
class KbChildHandler extends ElementHandler
{
    @Override
    public void startElement(PptxParser p, String name, AttributeMap atts)
    {
        XmlElement2 e = (XmlElement2)p.elementStack.getLast();
        // Always added to paraNode, whatever the parent element.
        p.paraNode.addChild(e);
    }
}
