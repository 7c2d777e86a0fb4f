package net.evsavo.format.pptx;

import net.evsavo.format.OpenXmlFormat.XmlAttributeMap;

/**
 * Adds the element to the current line element.
 *
 * </p>
 */
class LnHandler2 extends ElementHandler {

    @Override
    public void startElement(PptxOutputBuilder2 builder, String name, XmlAttributeMap attributes) {

        // Goes into lnElement, not lineElement, which holds table cell lines.
        builder.lnElement.addChild(builder.elementStack.getLast());
    }

}
