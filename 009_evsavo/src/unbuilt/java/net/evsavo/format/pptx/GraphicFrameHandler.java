package net.evsavo.format.pptx;

import net.evsavo.format.OpenXmlFormat;
import net.evsavo.util.xml.Element2;

/**
 * The start element for a graphic frame. It is added to the shape tree.
 */
class GraphicFrameHandler extends ElementHandler {
    @Override
    public void startElement(PptxOutputBuilder2 output, String prefix, OpenXmlFormat.XmlAttributeMap attrs) {
        output.enterState(PptxOutputBuilder2.STATE_GRAPHIC_FRAME);
        Element2 elem = output.elementStack.getLast();
        // The frame goes straight into the shape tree element, not through addShape.
        output.shapeContainer.getTreeElement().addChild(elem);
    }

}
