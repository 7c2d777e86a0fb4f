/*
 * Records each grid column twice: as a child of the a:tblGrid node under nvElem, and in the last
 * table's grid. Its w attribute is then converted through emuToTwips and added to the current
 * position's column widths. A missing or non-numeric w makes Integer.parseInt throw.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OfficeMLReader;
import net.evsavo.format.OfficeMLReader.OfficeMLAttributes;
import net.evsavo.util.xml.XmlElement;

// a:gridCol
class TableGridColumnHandler extends ElementHandler
{
    @Override
    public void startElement(PptxParser p, String name, OfficeMLAttributes atts)
    {
        XmlElement nd = p.nvElem.getFirstDescendent("a:tblGrid");
        XmlElement e = (XmlElement)p.elementStack.getLast();
        nd.addChild(e);
        ((GraphicFrame)p.currentShape).getGraphic().getGraphicData().getLastTable().getTableGrid().addGridCol(e);
        
        /* for tblGrid  */
        int w = OfficeMLReader.emuToTwips(Integer.parseInt(atts.getAttribute("w")));
        p.currentPos().columnWidths.add(w);
        
        p.setState(p.gridColProps);
    }
}
