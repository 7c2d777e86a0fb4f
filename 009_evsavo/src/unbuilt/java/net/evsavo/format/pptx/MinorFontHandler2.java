/*
 * Pushes the minor-font state, appends the element to the font scheme's families, and sets
 * fontRole to a:minorFont. MinorTypefaceHandler uses that role until endElement sets it back to
 * null.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OpenXmlFormat.XmlAttributeMap;
import net.evsavo.util.xml.Element2;

/**
 * The handler for minor font
 * </p>
 */
class MinorFontHandler2 extends ElementHandler {

    @Override
    public void startElement(PptxOutputBuilder2 builder, String name, XmlAttributeMap attr){

        builder.pushState(PptxOutputBuilder2.MINOR_FONT_HANDLER);
        Element2 newChild = builder.elementStack.getLast();
        builder.fontScheme.getFontFamilies().addChild(newChild);
        builder.fontRole = "a:minorFont";
    }

    @Override
    void endElement(PptxOutputBuilder2 builder, String name){
        builder.fontRole = null;
    }
}
