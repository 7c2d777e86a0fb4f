package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;
import net.evsavo.util.xml.XmlElement2;

// a:tc, a:tr within a:tabl;    a:spLocks, a:extLst, a:endCxn, a:stCxn
class NvSpPrChildHandler extends ElementHandler
{
    @Override
    public void startElement(PptxParser p, String name, AttributeMap atts)
    {
        XmlElement2 e = (XmlElement2)p.elementStack.getLast();

        // Inside a graphic frame, or while a shape is open, the element goes to that shape's
        // non-visual properties. Otherwise it goes to the shape tree's group properties.
        if (p.elementStack.containsTag("p:graphicFrame"))
            p.currentShape.getNvSpPr().addChild(e);
        else if (p.currentShape != null)
            p.currentShape.getNvSpPr().addChild(e);
        else
            p.shapeParser.getNvGrpSpPr().addChild(e);
    }
}
