/*
 * Holds a table cell properties element in cxnSpElem from start to end. Only at end is it attached
 * to the tcPr of the current position's table cell, after which the slot is cleared for the next
 * cell.
 */
package net.evsavo.format.pptx;

import net.evsavo.env.xml.TinyException;
import net.evsavo.format.OfficeXmlUtil.OfficeMLAttributes;
import net.evsavo.format.wordml.WordMLException;
import net.evsavo.util.xml.XmlElement;

class TableCellPropsHandler extends ElementHandler {
    @Override
    public void startElement(PptxParser parser, String qName, OfficeMLAttributes attr) {
        parser.cxnSpElem = (XmlElement) parser.elementStack.getLast();
        parser.setState(PptxParser.tableCellState);
    }

    @Override
    void endElement(PptxParser parser, String qName) throws TinyException, WordMLException {
        parser.currentPos().tableCell.getTcPr().addChild(parser.cxnSpElem);
        parser.cxnSpElem = null;
    }

}
