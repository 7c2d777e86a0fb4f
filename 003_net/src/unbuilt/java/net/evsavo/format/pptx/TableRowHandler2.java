/*
 * Handles a table row. It attaches the element to nvElem and adds a row to the last table of the
 * current shape, cast to GraphicFrame. It then starts a new ElementRow in the current position's
 * table.
 */
package net.evsavo.format.pptx;

import net.evsavo.document.element.table.ElementRow;
import net.evsavo.format.OfficeXmlUtil;
import net.evsavo.format.OfficeXmlUtil.OfficeMLAttributes;
import net.evsavo.util.xml.XmlElement;

/**
 * Corresponds to the a:tr element.
 */
class TableRowHandler2 extends ElementHandler
{
    @Override
  public void startElement(PptxParser parser, String name, OfficeMLAttributes attributes)
  {
    parser.nvElem.addChild((XmlElement) parser.elementStack.getLast()); // will append data while parsing

    ((GraphicFrame)parser.currentShape).getGraphic().getGraphicData().getLastTable().addRow(attributes);

    parser.currentPos().row = new ElementRow();
    parser.currentPos().table.addRow(parser.currentPos().row);
    // The h attribute goes through Integer.parseInt, so a non-numeric value throws. The parsed
    // value is converted with emuToTwips before it is stored as the row height.
    int h = OfficeXmlUtil.emuToTwips(Integer.parseInt(attributes.getAttribute("h")));
    parser.currentPos().row.getProps().getHeight().setValue(h);
    parser.pushPos(PptxParser.tableRowProps);
  }

    @Override
  void endElement(PptxParser parser, String name) {
    // End clears only the current row reference.
    parser.currentPos().row = null;
  }
}
