/*
 * Copies the element's attributes onto the style context's spPr instead of attaching the element
 * itself, then pushes the shape-id state.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OpenXmlFormat.XmlAttributeMap;

/**
 * Copies the element's attributes onto the shape properties.
 */
class ShapeIdHandler extends ElementHandler {
    @Override
    public void startElement(PptxOutputBuilder2 builder, String name, XmlAttributeMap attributes){

        builder.currentStyleContext.getSpPr().addAttributes(attributes);

        builder.pushState(PptxOutputBuilder2.SHAPE_ID_HANDLER);
    }

}
