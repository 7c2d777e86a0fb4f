package net.evsavo.format.pptx;

import net.evsavo.document.TableStyle;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.OfficeMLReader;
import net.evsavo.util.xml.XmlElement;

/**
 * Starts a TableStyle named lastRow for the current XML element, which is appended under
 * styleParentElem and kept as lastRowElem, with TABLE_STYLE_LAST_ROW state. Border handlers write
 * edges into currentTableStyle, and the end tag stores it in styleSheet.
 */
class TableStyleLastRowHandler extends OfficeMLHandler {
    @Override
    public void onStartTag(PptxImporter importer, String qName, OfficeMLReader.OfficeMLAttributes attributes) {
        XmlElement element = importer.xmlStack.getLast();
        importer.styleParentElem.addChild(element);
        importer.lastRowElem = element;
        importer.currentTableStyle = new TableStyle("lastRow");
        importer.setState(PptxImporter.TABLE_STYLE_LAST_ROW);
    }

    @Override
    public void onEndTag(PptxImporter importer, String qName) throws TinyException {
        importer.styleSheet.setTableStyle("lastRow", importer.currentTableStyle);
    }
}
