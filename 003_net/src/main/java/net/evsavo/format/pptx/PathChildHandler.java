package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;
import net.evsavo.util.xml.XmlElement2;

// a:rect ...
class PathChildHandler extends ElementHandler
{
    @Override
    public void startElement(PptxParser p, String name, AttributeMap atts)
    {
        XmlElement2 e = (XmlElement2)p.elementStack.getLast();
        // Only elements whose direct parent is a:path are kept; the same tags elsewhere are
        // ignored.
        if (p.elementStack.getParent().getTagName().equals("a:path"))
            p.prstDashNode.addChild(e);
    }
}
