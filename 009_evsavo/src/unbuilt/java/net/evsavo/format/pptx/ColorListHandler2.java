/*
 * Passes the element at the end of elementStack to the current slide's addColorList and pushes no
 * state.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OpenXmlFormat.XmlAttributeMap;

class ColorListHandler2 extends ElementHandler {

    @Override
    public void startElement(PptxOutputBuilder2 builder, String name, XmlAttributeMap attributes) {
        builder.currentSlide.addColorList(builder.elementStack.getLast());
    }
}
