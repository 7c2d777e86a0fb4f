package net.evsavo.format.pptx;

import net.evsavo.format.OfficeXmlUtil;
import net.evsavo.format.BaseParser.AttributeMap;
import net.evsavo.util.xml.XmlElement2;

// a:gridCol
class TableGridColumnHandler extends ElementHandler
{
    @Override
    public void startElement(PptxParser p, String name, AttributeMap atts)
    {
        // Needs an a:tblGrid under nvElem and a current shape that is a GraphicFrame.
        XmlElement2 nd = p.nvNode.findDescendant("a:tblGrid");
        XmlElement2 e = (XmlElement2)p.elementStack.getLast();
        nd.addChild(e);
        ((GraphicFrame)p.currentShape).getGraphic().getGraphicData().getLastTable().getTableGrid().addGridCol(e);
        
        /* for tblGrid  */
        int w = OfficeXmlUtil.emuToTwips(Integer.parseInt(atts.getAttribute("w")));
        // The w attribute is in EMU and is stored in twips. A missing or non-numeric w makes
        // parseInt throw. Column widths are added in document order.
        p.currentRenderState().columnWidths.add(w);
        
        p.setHandlers(p.gridColProps);
    }
}
