package net.evsavo.format.pptx;

import net.evsavo.document.TableStyle;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.BaseParser.AttributeMap;
import net.evsavo.util.xml.XmlElement2;

class BandVertStyleHandler extends ElementHandler
{
    @Override
    public void startElement(PptxParser p, String name, AttributeMap atts)
    {
        XmlElement2 e = (XmlElement2)p.elementStack.getLast();
        // TableStyleHandler adds band-style children to csNode, so it must point here first.
        p.csNode = e;
        p.eaNode.addChild(e);
        p.currentTableStyle = new TableStyle("band1Vert");
        p.setHandlers(p.tcStyleHandlers);
    }

    @Override
    public void endElement(PptxParser p, String name) throws TinyException
    {
        // Stored under band1Vert only at the end, after the children have filled the style.
        p.tableStylesRoot.setTableStyle("band1Vert", p.currentTableStyle);
    }
}
