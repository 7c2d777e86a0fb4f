package net.evsavo.format.pptx;

import net.evsavo.format.OfficeXmlUtil.OfficeMLAttributes;
import net.evsavo.util.xml.XmlElement;

/**
 * Element handler for elements within a graphic frame.
 */
class GraphicFrameNvHandler extends OfficeMLHandler {
    @Override
    public void onStartTag(PptxImporter context, String qName, OfficeMLAttributes atts) {
        // Requires a p:cNvGraphicFramePr node to already be attached under the shape's nvSpPr.
        XmlElement currentNode = (XmlElement) context.xmlStack.getLast();
        // navigate to the cNvGraphicFramePr node and attach it there.
        context.currentShape.getNonVisPr().
                getFirstDescendent("p:cNvGraphicFramePr").addChild(currentNode);
    }
}
