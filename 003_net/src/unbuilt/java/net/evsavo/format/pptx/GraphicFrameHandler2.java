/*
 * Attaches the element just opened under the current graphic frame's graphic node and stores its
 * uri. For the DrawingML table uri it also starts a new table context, and in every case it enters
 * graphicFrameState.
 */
package net.evsavo.format.pptx;

import java.util.ArrayList;

import net.evsavo.document.element.table.ElementTable;
import net.evsavo.format.OfficeXmlUtil.OfficeMLAttributes;

class GraphicFrameHandler2 extends ElementHandler {

    @Override
    public void startElement(PptxParser p, String raw, OfficeMLAttributes atts) {
        net.evsavo.util.xml.XmlElement e = (net.evsavo.util.xml.XmlElement) p.elementStack.getLast();
        // currentShape must be a GraphicFrame, or the cast throws ClassCastException.
        GraphicFrame gf = (GraphicFrame) p.currentShape;
        gf.getNdGraphic().addChild(e);
        gf.getGraphic().getGraphicData().setUri(atts.getAttribute("uri"));

        if (atts.getAttribute("uri").equals("http://schemas.openxmlformats.org/drawingml/2006/table")) {
            p.pushPos(p.currentPos());
            p.currentPos().table = new ElementTable();
            // shapeIndex is incremented before use, so a value of 2 gives this table level 3 and
            // leaves shapeIndex at 3.
            p.currentPos().table.setLevel(++p.shapeIndex);
            p.currentPos().tableContent = new ArrayList<>();
        }

        p.changeState(PptxParser.graphicFrameState);
    }

}
