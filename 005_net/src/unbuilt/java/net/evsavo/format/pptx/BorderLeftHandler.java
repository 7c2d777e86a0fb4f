/*
 * On start, the current XML element goes under borderParentElem and becomes borderElem, and a
 * fresh Border is put in currentBorder for the element's children to fill. On end, that Border is
 * copied into the left edge of currentTableStyle's border, only when hasBorder is set.
 */
package net.evsavo.format.pptx;

import net.evsavo.document.Border;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.OfficeMLReader;
import net.evsavo.util.xml.XmlElement;

class BorderLeftHandler extends OfficeMLHandler {
    @Override
    public void onStartTag(PptxImporter importer, String qName, OfficeMLReader.OfficeMLAttributes attributes) {
        XmlElement element = importer.xmlStack.getLast();
        importer.borderParentElem.addChild(element);
        importer.borderElem = element;
        importer.setState(PptxImporter.TABLE_STYLE_LAST_ROW_BORDER);
        importer.currentBorder = new Border();
    }

    @Override
    public void onEndTag(PptxImporter importer, String qName) throws TinyException {
        if (importer.hasBorder)
            importer.currentTableStyle.getBorder().getLeft()
                    .assign(importer.currentBorder, 47);
    }
}
