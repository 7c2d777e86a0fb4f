package net.evsavo.format.pptx;

import net.evsavo.format.OpenXmlFormat.XmlAttributeMap;
import net.evsavo.util.xml.Element2;

/**
 * Adds the element to the current style context, or to the current shape when there is none.
 * </p>
 */
class ShapeFillHandler extends ElementHandler {
    @Override
    public void startElement(PptxOutputBuilder2 builder, String name, XmlAttributeMap attributes){

        Element2 newNode = builder.elementStack.getLast();

        // With a style context the element goes under its NvPr; otherwise under currentShape,
        // which must then be set.
        if (builder.currentStyleContext != null) {
            builder.currentStyleContext.getNvPr().addChild(newNode);
        } else {
            builder.currentShape.getChildList().addChild(newNode);
        }


        builder.pushState(PptxOutputBuilder2.SHAPE_FILL_HANDLER);
    }
}
