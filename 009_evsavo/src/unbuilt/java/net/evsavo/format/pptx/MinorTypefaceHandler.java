/*
 * Pushes the minor-font state and copies a non-empty typeface into the document's four minor font
 * slots, 0 to 3.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OpenXmlFormat.XmlAttributeMap;
import net.evsavo.util.xml.Element2;

/**
 * The handler for typeface
 * </p>
 */
class MinorTypefaceHandler extends ElementHandler {

    @Override
    public void startElement(PptxOutputBuilder2 builder, String name, XmlAttributeMap attr){

        builder.pushState(PptxOutputBuilder2.MINOR_FONT_HANDLER);
        String typeface = attr.get("typeface");
        // A missing or empty typeface skips the slots, but the element is still registered below.
        if (typeface != null && typeface.length() > 0) {
            builder.document.getMainPart().getFontScheme().setMinorFace(0, typeface);
            builder.document.getMainPart().getFontScheme().setMinorFace(1, typeface);
            builder.document.getMainPart().getFontScheme().setMinorFace(2, typeface);
            builder.document.getMainPart().getFontScheme().setMinorFace(3, typeface);
        }
        Element2 newChild = builder.elementStack.getLast();

        // fontRole comes from MinorFontHandler2 and is null once that element has ended.
        builder.fontScheme.getFontFamilies().addFont(builder.fontRole, newChild);

    }

}
