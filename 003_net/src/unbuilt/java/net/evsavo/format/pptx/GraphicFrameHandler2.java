package net.evsavo.format.pptx;

import java.util.ArrayList;

import net.evsavo.document.element.table.ElementTable;
import net.evsavo.format.BaseParser.AttributeMap;

class GraphicFrameHandler2 extends ElementHandler {

    @Override
    public void startElement(PptxParser p, String raw, AttributeMap atts) {
        net.evsavo.util.xml.XmlElement2 e = (net.evsavo.util.xml.XmlElement2) p.elementStack.getLast();
        GraphicFrameShape gf = (GraphicFrameShape) p.currentShape;
        gf.getGraphic().addChild(e);
        // Adds a graphic element to the current graphic frame and records its uri on the graphic
        // data.
        gf.getGraphicContainer().getGraphicData().setUri(atts.getAttribute("uri"));

        // The DrawingML table URI starts a table; any other content only records its uri.
        if (atts.getAttribute("uri").equals("http://schemas.openxmlformats.org/drawingml/2006/table")) {
            // The current position is pushed before the table fields are replaced.
            p.pushRenderState(p.currentRenderState());
            p.currentRenderState().table = new ElementTable();
            // Pre-increment: with shapeIndex 2 the table gets level 3 and shapeIndex becomes 3.
            p.currentRenderState().table.setLevel(++p.shapeIndex);
            p.currentRenderState().tableContent = new ArrayList<>();
        }

        p.changeState(PptxParser.graphicFrameState);
    }

}
