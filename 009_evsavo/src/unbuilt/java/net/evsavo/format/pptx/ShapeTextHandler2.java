/*
 * Sets currentShape to the slide's layout shape for the span of the element and clears it at the
 * end. ShapeFillHandler attaches to currentShape when no style context exists.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OpenXmlFormat.XmlAttributeMap;

class ShapeTextHandler2 extends ElementHandler {
    @Override
    public void startElement(PptxOutputBuilder2 builder, String name, XmlAttributeMap attributes)  {

        builder.currentShape = builder.currentSlide.slideLayoutShape();
        builder.pushState(PptxOutputBuilder2.SHAPE_TEXT_HANDLER);
    }

    @Override
    void endElement(PptxOutputBuilder2 builder, String name) {
        builder.currentShape = null;
    }
}
