/*
 * Makes the current element the container that ShapeHandler and BlipFillHandler add into; directly
 * inside p:cSld it also becomes the slide background. Pushes STATE_COMMON_SLIDE, and end clears
 * the container.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OpenXmlFormat.XmlAttributeMap;

class SlideHandler extends ElementHandler {
    @Override
    public void startElement(PptxOutputBuilder2 builder, String name, XmlAttributeMap attributeMap) {
        builder.currentContainer = builder.elementStack.getLast();
        if (builder.elementStack.getParent().getName().equals("p:cSld")) {
            builder.currentCommonSlide.setBackground(builder.currentContainer);
        }
        builder.pushState(PptxOutputBuilder2.STATE_COMMON_SLIDE);
    }

    @Override
    void endElement(PptxOutputBuilder2 builder, String name) {
        builder.currentContainer = null;
    }
}
