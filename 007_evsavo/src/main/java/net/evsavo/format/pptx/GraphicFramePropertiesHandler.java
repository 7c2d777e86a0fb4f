/*
 * Stores the p:nvGraphicFramePr node as the current shape's non-visual properties, which must be
 * set, then switches to graphicFrameNvHandlers; NonVisualPropertiesHandler later adds p:nvPr under
 * it.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;
import net.evsavo.util.xml.XmlElement2;

/**
 * Non-visual graphic frame properties.
 */
class GraphicFramePropertiesHandler extends ElementHandler {
    @Override
    public void startElement(PptxParser par, String qName, AttributeMap att) {
        // <p:nvGraphicFramePr>
        XmlElement2 ndNvGraphicFramePr = par.elementStack.getLast();
        par.currentShape.setNvSpPr(ndNvGraphicFramePr);
        par.setHandlers(PptxParser.graphicFrameNvHandlers);
    }
}
