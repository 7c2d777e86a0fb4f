/*
 * Copies a typeface attribute into the document's major font faces and registers the element under
 * the current fontRole.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OpenXmlFormat.XmlAttributeMap;
import net.evsavo.util.xml.Element2;

/**
 * The handler for typeface
 * </p>
 */
class MajorTypefaceHandler extends ElementHandler {

    @Override
    public void startElement(PptxOutputBuilder2 builder, String name, XmlAttributeMap attr){

        String typeface = attr.get("typeface");
        // A missing or empty typeface leaves the faces unchanged; otherwise the same name fills
        // all four slots, 0 to 3.
        if (typeface != null && typeface.length() > 0) {
            builder.document.getMainPart().getFontScheme().setMajorFace(0, typeface);
            builder.document.getMainPart().getFontScheme().setMajorFace(1, typeface);
            builder.document.getMainPart().getFontScheme().setMajorFace(2, typeface);
            builder.document.getMainPart().getFontScheme().setMajorFace(3, typeface);
        }
        Element2 newChild = builder.elementStack.getLast();

        // fontRole is the value MajorFontHandler2 set, or null once that element has ended.
        builder.fontScheme.getFontFamilies().addFont(builder.fontRole, newChild);
    }
}
