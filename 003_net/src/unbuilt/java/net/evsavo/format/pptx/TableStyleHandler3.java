/*
 * On start, keeps the element just opened as nvPicElem, appends it to headElem, and begins a new
 * TableStyle named wholeTable, which ColorHandler fills under a:tcTxStyle. On end, that style is
 * registered under the same name.
 */
package net.evsavo.format.pptx;

import net.evsavo.document.TableStyle;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.OfficeMLParser.OfficeMLAttributes;

class TableStyleHandler3 extends ElementHandler {
    @Override
    public void startElement(PptxParser parser, String tag, OfficeMLAttributes atts) {
        parser.nvPicElem = parser.elementStack.getLast();
        parser.headElem.addChild(parser.nvPicElem);
        parser.tableStyle = new TableStyle("wholeTable");
        parser.setState(PptxParser.tableStyleProps);
    }

    @Override
    public void endElement(PptxParser parser, String qName) throws TinyException {
        parser.tableStyles.setTableStyle("wholeTable", parser.tableStyle);
    }
}
