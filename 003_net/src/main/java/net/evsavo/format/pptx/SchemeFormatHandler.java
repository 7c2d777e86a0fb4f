package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;
import net.evsavo.util.xml.XmlElement2;

// a:effectStyles
class SchemeFormatHandler extends ElementHandler
{
    @Override
    public void startElement(PptxParser p, String name, AttributeMap atts)
    {
        XmlElement2 e = (XmlElement2)p.elementStack.getLast();
        p.themeContext.getFmtScheme().addChild(e);
        // nvNode points here while bgLnHandlers handles the children.
        p.nvNode = e;
        p.setHandlers(p.bgLnHandlers);
    }
}
