/*
 * Pushes the spacing-end state on start; its endElement does nothing.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OpenXmlFormat.XmlAttributeMap;

class SpacingEndHandler extends ElementHandler {

    @Override
    public void startElement(PptxOutputBuilder2 builder, String name, XmlAttributeMap attributes) {

        builder.pushState(PptxOutputBuilder2.SPACING_END_HANDLER);
    }

    @Override
    void endElement(PptxOutputBuilder2 builder, String name) {

    }
}
