/*
 * On start, files the cell-properties element under nvElem's first a:tc descendant and records it
 * on both the last cell of the graphic frame's last table row and the current position's cell. On
 * end, any of its a:lnL, a:lnR, a:lnT or a:lnB children are turned into the matching border sides
 * of that cell's props.
 */
package net.evsavo.format.pptx;

import net.evsavo.document.element.table.ElementCellProps;
import net.evsavo.format.OfficeMLParser.OfficeMLAttributes;
import net.evsavo.util.xml.XmlElement;

class TableCellHandler2 extends ElementHandler {
    @Override
    public void startElement(PptxParser parser, String tag, OfficeMLAttributes atts) {
        XmlElement ier = parser.elementStack.getLast();
        parser.nvElem.getFirstDescendent("a:tc").addChild(ier);
        ((GraphicFrame)parser.currentShape).getGraphic().getGraphicData().getLastTable().getLastRow().getLastCell().setNdTcPr(ier);
        // The current position's cell keeps the element so endElement can read it back.
        parser.currentPos().cell.setTcPr(ier);
        parser.setState(PptxParser.tableCellProps);
    }

    @Override
    void endElement(PptxParser parser, String nsName) {
        ElementCellProps currentProps = parser.currentPos().cell.getProps();
        XmlElement tcPr = parser.currentPos().cell.getTcPr();

        XmlElement lnBorderLeft = tcPr.getFirstChild("a:lnL");
        XmlElement lnBorderRight = tcPr.getFirstChild("a:lnR");
        XmlElement lnBorderTop = tcPr.getFirstChild("a:lnT");
        XmlElement lnBorderBtm = tcPr.getFirstChild("a:lnB");

        // A side is assigned only when its line element exists, so absent sides keep their earlier
        // values. Each present side is parsed by PptxParser.parseBorder and passed the same
        // constant.
        if (lnBorderLeft != null) {
            currentProps.getBorder().getLeft().assign(PptxParser.parseBorder(lnBorderLeft, parser), 47);
        }

        if (lnBorderRight != null) {
            currentProps.getBorder().getRight().assign(PptxParser.parseBorder(lnBorderRight, parser), 47);
        }

        if (lnBorderTop != null) {
            currentProps.getBorder().getTop().assign(PptxParser.parseBorder(lnBorderTop, parser), 47);
        }

        if (lnBorderBtm != null) {
            currentProps.getBorder().getBottom().assign(PptxParser.parseBorder(lnBorderBtm, parser), 47);
        }
    }
}
