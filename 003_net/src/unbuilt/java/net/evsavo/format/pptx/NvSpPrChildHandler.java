/*
 * Picks the node that receives the opened element. It is the current shape's non-visual properties
 * node when inside p:graphicFrame or when a shape is current; otherwise it is the shape tree's
 * group non-visual properties node.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OfficeMLReader.OfficeMLAttributes;
import net.evsavo.util.xml.XmlElement;

// a:tc, a:tr within a:tabl;    a:spLocks, a:extLst, a:endCxn, a:stCxn
class NvSpPrChildHandler extends ElementHandler
{
    @Override
    public void startElement(PptxParser p, String name, OfficeMLAttributes atts)
    {
        XmlElement e = (XmlElement)p.elementStack.getLast();

        if (p.elementStack.containsTag("p:graphicFrame"))
            p.currentShape.getNdNvSpPr().addChild(e);
        else if (p.currentShape != null)
            p.currentShape.getNdNvSpPr().addChild(e);
        else
            p.shapeTree.getNvGrpSpPr().addChild(e);
    }
}
