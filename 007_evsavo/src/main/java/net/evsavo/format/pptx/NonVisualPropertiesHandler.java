/*
 * Attaches p:nvPr to the current shape's non-visual properties, or to the shape tree's group
 * properties when no shape is current, then switches to nvPrHandlers for its children.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;
import net.evsavo.util.xml.XmlElement2;

/**
 * Non-visual properties.
 */
class NonVisualPropertiesHandler extends ElementHandler {
    @Override
    public void startElement(PptxParser par, String qName, AttributeMap att) {
        // <p:nvPr>
        XmlElement2 ndNvPr = par.elementStack.getLast();
        if (par.currentShape != null)
            par.currentShape.getNvSpPr().addChild(ndNvPr);
        else
            par.shapeTree.getNvGrpSpPr().addChild(ndNvPr);
        par.setHandlers(PptxParser.nvPrHandlers);
    }
}
