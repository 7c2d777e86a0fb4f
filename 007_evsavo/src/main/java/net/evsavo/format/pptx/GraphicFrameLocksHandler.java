/*
 * Attaches an a:graphicFrameLocks element under the p:cNvGraphicFramePr in the current shape's
 * non-visual properties, so that element must already exist there.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;
import net.evsavo.util.xml.XmlElement2;

/**
 * Handles a a:graphicFrameLocks node.
 */
class GraphicFrameLocksHandler extends ElementHandler {

    @Override
    public void startElement(PptxParser parser, String qName, AttributeMap attrs) {
        XmlElement2 ndGraphicFrameLocks = parser.elementStack.getLast();
        parser.currentShape.getNvSpPr().findDescendant("p:cNvGraphicFramePr").addChild(ndGraphicFrameLocks);
    }
}
