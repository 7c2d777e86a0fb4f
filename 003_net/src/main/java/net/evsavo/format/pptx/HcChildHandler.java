package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;
import net.evsavo.util.xml.XmlElement;

class HcChildHandler extends ElementHandler
{
    @Override
    public void startElement(PptxParser p, String name, AttributeMap atts)
    {
        XmlElement e = (XmlElement)p.elementStack.getLast();
        // Every element routed here becomes a child of runElem.
        p.runElem.addChild(e);
    }
}
