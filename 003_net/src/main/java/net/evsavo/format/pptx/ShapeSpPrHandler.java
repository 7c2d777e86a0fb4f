package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;

class ShapeSpPrHandler extends ElementHandler
{
    @Override
    public void startElement(PptxParser p, String name, AttributeMap atts)
    {
        // Needs a current shape. The attributes are added to its spPr element.
        p.currentShape.getSpPr().addAttributes(atts);
        p.setHandlers(p.gridSpacingHandlers);
    }
}
