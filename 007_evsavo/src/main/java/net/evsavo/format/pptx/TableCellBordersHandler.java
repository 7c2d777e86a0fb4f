package net.evsavo.format.pptx;

import net.evsavo.document.Border;
import net.evsavo.document.element.table.ElementCellProps;
import net.evsavo.format.BaseParser.AttributeMap;
import net.evsavo.util.xml.XmlElement2;

/**
 * Handles the &lt;a:tcPr&gt; element of a table cell. When the element closes, the cell borders are
 * read from its &lt;a:ln[LTRB]&gt; children.
 */
class TableCellBordersHandler extends ElementHandler {

    @Override
    public void startElement(PptxParser handler, String name, AttributeMap attrs) {
        XmlElement2 ndTcPr = handler.elementStack.getLast();
        // The tcPr node is attached to both its a:tc, the parent on the element path, and the cell
        // node of the current graphic frame.
        XmlElement2 ndTc = handler.elementStack.peek();
        ndTc.addChild(ndTcPr);

        ((GraphicFrameShape) handler.currentShape).getGraphicContainer().getGraphicData().getLastItem().getLastRow().getLastCell().setCellProperties(ndTcPr);

        // The node is kept on the render state because endElement reads the border lines from it
        // after its children are parsed.
        handler.currentRenderState().tcPr = ndTcPr;
        handler.setHandlers(PptxParser.tcPrHandlers);
    }

    @Override
    void endElement(PptxParser handler, String name) {
        ElementCellProps cellProps = handler.currentRenderState().cell.getProps();
        XmlElement2 tcPr = handler.currentRenderState().tcPr;
        handler.currentRenderState().cell.setTcPr(PptxParser.toXmlElement(tcPr));

        XmlElement2 lnL = tcPr.findChild("a:lnL");
        XmlElement2 lnR = tcPr.findChild("a:lnR");
        XmlElement2 lnT = tcPr.findChild("a:lnT");
        XmlElement2 lnB = tcPr.findChild("a:lnB");

        // A side with no line element gets no border, not a default one.
        Border left = (lnL != null) ? PptxParser.parseBorder(lnL, handler) : null;
        Border right = (lnR != null) ? PptxParser.parseBorder(lnR, handler) : null;
        Border top = (lnT != null) ? PptxParser.parseBorder(lnT, handler) : null;
        Border bottom = (lnB != null) ? PptxParser.parseBorder(lnB, handler) : null;
        // All four sides are replaced: a side with a line takes it, a side without one is reset.
        setSide(cellProps.getBorder().getLeft(), left);
        setSide(cellProps.getBorder().getTop(), top);
        setSide(cellProps.getBorder().getRight(), right);
        setSide(cellProps.getBorder().getBottom(), bottom);
    }

    private static void setSide(Border side, Border line) {
        if (line != null)
            side.assign(line, 47);
        else
            side.reset();
    }
}
