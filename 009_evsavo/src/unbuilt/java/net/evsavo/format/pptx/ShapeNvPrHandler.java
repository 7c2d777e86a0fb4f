package net.evsavo.format.pptx;

import net.evsavo.format.OpenXmlFormat;
import net.evsavo.util.xml.Element2;

/**
 * The placeholder in the non-visual properties of a shape. Its type and idx are set on the current shape.
 */
class ShapeNvPrHandler extends ElementHandler {
    /**
     * The placeholder element is always attached under the shape's p:nvPr. Only shapes outside a
     * graphic frame record its type and idx.
     */
    @Override
    public void startElement(PptxOutputBuilder2 output, String prefix, OpenXmlFormat.XmlAttributeMap attrs) {
        String type = attrs.get("type");
        String idx = attrs.get("idx");
        // add the element
        Element2 elem = output.elementStack.getLast();
        output.currentStyleContext.getElement().getChild("p:nvPr").addChild(elem);
        if (!output.elementStack.hasAncestor("p:graphicFrame")) {
            // A picture only records its placeholder here. Pictures are added to the container
            // elsewhere.
            if (output.elementStack.hasAncestor("p:pic"))
                output.currentStyleContext.setPlaceholder(type, idx);
            else {
                // Any other shape is registered with the shape container once its placeholder is
                // set.
                output.currentStyleContext.setPlaceholder(type, idx);
                output.shapeContainer.addShape(output.currentStyleContext);
            }
        }
    }
}
