package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;
import net.evsavo.util.xml.XmlElement;

// a:effectStyles
class SchemeFormatHandler extends ElementHandler
{
    @Override
    public void startElement(PptxParser p, String name, AttributeMap atts)
    {
        XmlElement e = (XmlElement)p.elementStack.getLast();
        p.currentTheme.getNdFmtScheme().addChild(e);
        // bgPrElem points here while lnProps handles the children.
        p.bgPrElem = e;
        p.setState(p.lnProps);
    }
}
