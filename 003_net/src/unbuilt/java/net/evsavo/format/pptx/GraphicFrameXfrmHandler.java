/*
 * Records a graphic frame's xfrm element on the current shape at start and lets xfrmChildProps
 * handlers read its children. When the element ends, it sizes the picture from the a:ext under
 * that element.
 */
package net.evsavo.format.pptx;

import net.evsavo.env.xml.TinyException;
import net.evsavo.format.wordml.WordMLException;
import net.evsavo.util.xml.XmlElement;

/**
 * Reads the transform of a graphic frame and sets the picture size from its extent.
 */
class GraphicFrameXfrmHandler extends ElementHandler {
    @Override
    public void startElement(net.evsavo.format.pptx.PptxParser pptx, String name, net.evsavo.format.OfficeXmlUtil.OfficeMLAttributes xmlAttributes) {
        // The cast below requires currentShape to be a GraphicFrame.
        XmlElement elem = (XmlElement) pptx.elementStack.getLast();
        ((GraphicFrame) pptx.currentShape).setNdXfrm(elem);
        pptx.setHandlers(net.evsavo.format.pptx.PptxParser.xfrmChildProps);
    }

    @Override
    void endElement(net.evsavo.format.pptx.PptxParser pptx, String name) throws TinyException, WordMLException {
        XmlElement xfrmElem = pptx.currentShape.getNdXfrm();
        // When the shape has no xfrm element, the picture size is left unchanged.
        if (xfrmElem != null) {
            XmlElement extElem = xfrmElem.getFirstDescendent("a:ext");
            int cx = Integer.parseInt(extElem.getAttribute("cx").getValue());
            int cy = Integer.parseInt(extElem.getAttribute("cy").getValue());
            // Width and height come from cx and cy converted by emuToTwips and are kept at least
            // 1, so a zero extent still gives a size of 1.
            pptx.pictElem.getWidth().setValue(Math.max(net.evsavo.format.OfficeXmlUtil.emuToTwips(cx), 1));
            pptx.pictElem.getHeight().setValue(Math.max(net.evsavo.format.OfficeXmlUtil.emuToTwips(cy), 1));
        }
    }
}
