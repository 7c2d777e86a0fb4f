/*
 * Mirrors the left-border handling for the right edge: the start tag attaches the element under
 * borderParentElem, keeps it as borderElem and resets currentBorder, and the end tag copies
 * currentBorder into currentTableStyle's right border if hasBorder is true.
 */
package net.evsavo.format.pptx;

import net.evsavo.document.Border;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.OfficeMLReader;
import net.evsavo.util.xml.XmlElement;

class BorderRightHandler extends OfficeMLHandler {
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
            importer.currentTableStyle.getBorder().getRight()
                .assign(importer.currentBorder, 47);
    }
}
