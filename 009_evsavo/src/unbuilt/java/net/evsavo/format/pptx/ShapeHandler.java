/*
 * Makes the current element builder.currentChild and adds it to currentContainer, which
 * SlideHandler sets, then pushes STATE_SHAPE_CHILDREN; end clears currentChild.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OpenXmlFormat.XmlAttributeMap;

class ShapeHandler extends ElementHandler {
    @Override
    public void startElement(PptxOutputBuilder2 builder, String name, XmlAttributeMap attributeMap) {
        builder.currentChild = builder.elementStack.getLast();
        builder.currentContainer.addChild(builder.currentChild);
        builder.pushState(PptxOutputBuilder2.STATE_SHAPE_CHILDREN);
    }

    @Override
    void endElement(PptxOutputBuilder2 builder, String name) {
        builder.currentChild = null;
    }
}
