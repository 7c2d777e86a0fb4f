/*
 * Handles graphic data inside a frame. On start it adds the element to the current GraphicFrame2's
 * non-visual properties and copies the element's uri attribute onto the frame's graphic data. When
 * the uri is the DrawingML table namespace, it also prepares table fields on the state before
 * pushing GRAPHIC_DATA_STATE. On end, any table on the current state has its widths resolved.
 */
package net.evsavo.format.pptx;

import java.util.ArrayList;

import net.evsavo.document.element.table.ElementTable;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.OpenXmlFormat.XmlAttributeMap;
import net.evsavo.format.wordml.WordMLException;
import net.evsavo.util.xml.Element2;

class GraphicData extends ElementHandler {

	@Override
	public void startElement(PptxOutputBuilder2 handler, String qName, XmlAttributeMap attributes) 
    {
        Element2 e = handler.elementStack.getLast();
        // The cast requires that a GraphicFrame2 is the current style context, as ChartPicture
        // sets up.
        GraphicFrame2 frame = (GraphicFrame2)handler.currentStyleContext;
        frame.getNvGraphicFramePr().addChild(e);
        frame.getGraphic().getGraphicData().setUri(attributes.get("uri"));

        if (attributes.get("uri").equals("http://schemas.openxmlformats.org/drawingml/2006/table"))
        {
            // The current state is pushed once more, and the table fields are then set on whatever
            // currentState() returns. GRAPHIC_DATA_STATE goes on top of that.
            handler.pushState(handler.currentState());
            handler.currentState().table = new ElementTable();
            // Pre-increment, so the first table gets level 1 and the second gets level 2.
            handler.currentState().table.setLevel(++handler.tableCounter);
            // TableGrid2 appends one twips width per grid column to this list.
            handler.currentState().tableWidths = new ArrayList<Integer>();
        }
        handler.pushState(PptxOutputBuilder2.GRAPHIC_DATA_STATE);
    }

    @Override
    void endElement(PptxOutputBuilder2 handler, String qName) throws TinyException, WordMLException
    {
        // Whether this runs depends on the state that is current at the end tag, not on the uri
        // seen at the start.
        if (handler.currentState().table != null)
        {
            handler.currentState().table.resolveWidths();
        }
    }
}
