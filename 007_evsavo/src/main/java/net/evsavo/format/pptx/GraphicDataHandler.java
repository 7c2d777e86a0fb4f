/*
 * Reads the a:graphicData element of a graphic frame. It attaches the element to the frame's
 * a:graphic and copies the uri into the frame's graphic container. For a table uri it prepares a
 * render state that carries a new table. The end handler completes any table that the current
 * render state then holds.
 */
package net.evsavo.format.pptx;

import java.util.ArrayList;

import net.evsavo.document.element.table.ElementTable;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.BaseParser.AttributeMap;
import net.evsavo.format.wordml.WordMLException;
import net.evsavo.util.xml.XmlElement2;

/**
 * Handles an a:graphicData node.
 */
class GraphicDataHandler extends ElementHandler {

    @Override
    public void startElement(PptxParser parser, String qName, AttributeMap attrs) {
        XmlElement2 ndGraphicData = parser.elementStack.getLast();
        //<a:graphicData
        GraphicFrameShape graphicFrame = ((GraphicFrameShape) parser.currentShape);
        // currentShape must be a GraphicFrameShape whose graphic GraphicHandler has already set.
        graphicFrame.getGraphic().addChild(ndGraphicData);
        graphicFrame.getGraphicContainer().getGraphicData().setUri(attrs.getAttribute("uri"));

        // For the DrawingML table namespace, the handler pushes the current state and then sets a
        // new table, column-width list and cell list on whatever currentRenderState returns.
        if (attrs.getAttribute("uri").equals("http://schemas.openxmlformats.org/drawingml/2006/table")) {
            parser.pushRenderState(parser.currentRenderState());
            parser.currentRenderState().table = new ElementTable();
            // The counter is incremented before use, so a counter at 0 gives the table level 1.
            parser.currentRenderState().table.setLevel(++parser.shapeCounter);
            parser.currentRenderState().gridColWidths = new ArrayList<Integer>();
            parser.currentRenderState().cellNodes = new ArrayList<XmlElement2>();
        }

        parser.setHandlers(parser.graphicDataChildHandlers);
    }

    @Override
    void endElement(PptxParser parser, String qName) throws TinyException, WordMLException {
        // Completes the table once its rows and cells have been read.
        if (parser.currentRenderState().table != null)
            parser.currentRenderState().table.complete();
    }
}
