package net.evsavo.format.pptx;

import net.evsavo.env.xml.TinyException;
import net.evsavo.format.BaseParser.AttributeMap;
import net.evsavo.format.wordml.WordMLException;
import net.evsavo.util.xml.XmlElement2;

class TableCellPropsHandler extends ElementHandler {
    @Override
    public void startElement(PptxParser parser, String qName, AttributeMap attr) {
        // Held until close so its children are gathered before it joins the cell.
        parser.cxnSpElem = (XmlElement2) parser.elementStack.getLast();
        parser.setHandlers(PptxParser.tableCellState);
    }

    @Override
    void endElement(PptxParser parser, String qName) throws TinyException, WordMLException {
        // The current position must still carry the table cell when this closes.
        parser.currentRenderState().tableCell.getTcPr().addChild(parser.cxnSpElem);
        parser.cxnSpElem = null;
    }

}
