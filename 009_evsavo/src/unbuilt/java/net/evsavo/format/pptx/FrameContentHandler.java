package net.evsavo.format.pptx;

import net.evsavo.format.OpenXmlFormat;
import net.evsavo.util.xml.Element2;

/**
 * Added to the current shape, or to the shape tree when there is no current shape.
 */
class FrameContentHandler extends ElementHandler {
    @Override
    public void startElement(PptxOutputBuilder2 output, String prefix, OpenXmlFormat.XmlAttributeMap attrs) {
        Element2 elem = output.elementStack.getLast();

        // Inside a graphic frame the current shape is used without a null check. Elsewhere a null
        // shape sends the element to the shape tree.
        if (output.elementStack.hasAncestor("p:graphicFrame")) {
            output.currentStyleContext.getElement().addChild(elem);
        } else if (output.currentStyleContext != null)
            output.currentStyleContext.getElement().addChild(elem);
        else {
            output.shapeContainer.getTreeElement().addChild(elem);
        }
    }
}
