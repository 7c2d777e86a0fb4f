package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;

class GroupNvHandler2 extends ElementHandler {

    @Override
    public void startElement(PptxParser p, String raw, AttributeMap atts) {
        net.evsavo.util.xml.XmlElement2 xe = (net.evsavo.util.xml.XmlElement2) p.elementStack.getLast();

        // With no current shape, the element belongs to the shape tree's group properties.
        if (p.currentShape != null)
            p.currentShape.getNvSpPr().addChild(xe);
        else
            p.shapeParser.getNvGrpSpPr().addChild(xe);
        p.setHandlers(PptxParser.phHandlers);
    }

}
