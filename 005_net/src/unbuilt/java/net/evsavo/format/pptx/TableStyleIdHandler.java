/*
 * Uses the element's text as the table style id, storing it in the XML tree, on the current table
 * and in the table style props.
 */
package net.evsavo.format.pptx;

import net.evsavo.util.xml.XmlElement;

/**
 * Element handler.
 */
class TableStyleIdHandler extends OfficeMLHandler {
    @Override
    public void onText(PptxImporter importer, String localName, String value) {
        XmlElement e = importer.xmlStack.getLast();
        e.addText(value);
        // tblPrElement and tableStyleProps are the ones set by TableStylePropsHandler's start tag.
        importer.tblPrElement.addChild(e);
        importer.getDocPos().table.getProps().getStyle().setValue(value);

        importer.tableStyleProps.tblStyleId = value;
    }
}
