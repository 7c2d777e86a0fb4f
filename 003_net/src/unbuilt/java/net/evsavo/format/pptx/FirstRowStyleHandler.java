/*
 * Collects a first-row table style. Start creates a TableStyle named firstRow, keeps it in
 * parser.tableStyle for handlers in firstRowStyleState such as RightBorderHandler to fill, and
 * attaches the element under headElem. End registers the style under the same name.
 */
package net.evsavo.format.pptx;

import net.evsavo.document.TableStyle;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.OfficeXmlUtil.OfficeMLAttributes;
import net.evsavo.util.xml.XmlElement;

class FirstRowStyleHandler extends ElementHandler {
    @Override
    public void startElement(PptxParser parser, String qName, OfficeMLAttributes attr) {
        parser.locksElem = (XmlElement) parser.elementStack.getLast();
        parser.headElem.addChild(parser.locksElem);
        parser.tableStyle = new TableStyle("firstRow");
        parser.setState(PptxParser.firstRowStyleState);
    }

    @Override
    public void endElement(PptxParser parser, String qName) throws TinyException {
        parser.tableStyles.setTableStyle("firstRow", parser.tableStyle);
    }

}
