package net.evsavo.format.pptx;

import net.evsavo.format.OpenXmlFormat;
import net.evsavo.util.xml.Element2;

/**
 * A reference within a shape style. Added to the style when directly under p:style.
 */
class StyleRefHandler extends ElementHandler {
    @Override
    public void startElement(PptxOutputBuilder2 output, String prefix, OpenXmlFormat.XmlAttributeMap attrs) {
        Element2 elem = output.elementStack.getLast();
        // Made the current style element for any parent. Only a direct child of p:style is added
        // to styleRef.
        output.styleElement = elem;

        // add the element
        if (output.elementStack.getParent().getName().equals("p:style"))
            output.styleRef.addChild(elem);
        output.enterState(PptxOutputBuilder2.STATE_STYLE_REF);
    }
}
