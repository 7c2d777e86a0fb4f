package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;
import net.evsavo.util.xml.XmlElement2;

class GroupNvHandler extends ElementHandler
{
    /**
     * p:cNvPr, p:cNvCxnSpPr, a:ea
     */
    @Override
    public void startElement(PptxParser p, String name, AttributeMap atts)
    {
        // Children are handled by emptyHandlers. The element goes to the shape tree's group
        // properties, so a shape tree must be open.
        p.setHandlers(p.emptyHandlers);

        XmlElement2 e = (XmlElement2)p.elementStack.getLast();
        p.shapeParser.getNvGrpSpPr().addChild(e);
    }
}
