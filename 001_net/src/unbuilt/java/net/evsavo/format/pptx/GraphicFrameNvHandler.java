package net.evsavo.format.pptx;

import net.evsavo.format.OfficeML.OfficeMLAttributes;
import net.evsavo.util.xml.XmlElement;

/**
 * Element handler for elements within a graphic frame.
 */
class GraphicFrameNvHandler extends ElementHandler {
    @Override
    public void handleStart(ParseContext context, String qName, OfficeMLAttributes atts) {
        // Requires a p:cNvGraphicFramePr node to already be attached under the shape's nvSpPr.
        XmlElement currentNode = (XmlElement) context.elementStack.getLast();
        // navigate to the cNvGraphicFramePr node and attach it there.
        context.currentShape.getNdNvSpPr().
                getFirstDescendent("p:cNvGraphicFramePr").addChild(currentNode);
    }
}
