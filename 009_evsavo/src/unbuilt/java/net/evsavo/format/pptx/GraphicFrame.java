/*
 * Treats the newest stacked element as a table cell. On start it becomes handler.currentCell, is
 * added under the a:tc that handler.tableElement's findDescendant returns, and is removed from a
 * deep last child of the frame's graphic data. TABLE_CELL_STATE is then pushed. On end, the cell
 * is added to the current row only while a p:graphicFrame is still on the element stack, and
 * currentCell is cleared either way.
 */
package net.evsavo.format.pptx;

import net.evsavo.env.xml.TinyException;
import net.evsavo.format.OpenXmlFormat.XmlAttributeMap;
import net.evsavo.format.wordml.WordMLException;

class GraphicFrame extends ElementHandler
{

	@Override
	public void startElement(PptxOutputBuilder2 handler, String qName, XmlAttributeMap attributes) 
    {
        handler.currentCell = handler.elementStack.getLast();
        handler.tableElement.findDescendant("a:tc").addChild(handler.currentCell);
        ((GraphicFrame2)handler.currentStyleContext).getGraphic().getGraphicData().getLastChild().getLastChild().getLastChild().removeChild(handler.currentCell);

        handler.pushState(PptxOutputBuilder2.TABLE_CELL_STATE);
	}

	@Override
    void endElement(PptxOutputBuilder2 handler, String qName) throws TinyException, WordMLException
    {
        if (handler.elementStack.containsElement("p:graphicFrame"))
            handler.currentState().row.addCell(handler.currentCell);
        handler.currentCell = null;
    }

}
