/*
 * Handles a table style's first-row element. The start tag adds the element under
 * tableStylesElement, makes it the current table style element, creates a new firstRow TableStyle
 * and enters TABLE_STYLE_CELL state. The end tag hands that style to tableStyleOwner under the
 * name firstRow.
 */
package net.evsavo.format.pptx;

import net.evsavo.document.TableStyle;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.OfficeMLReader.OfficeMLAttributes;
import net.evsavo.util.xml.XmlElement;

/**
 * The first row of the table.
 *
 */
class TableStyleFirstRowHandler extends OfficeMLHandler
{
    @Override
    public void onStartTag(PptxImporter i, String elementName,
        OfficeMLAttributes attributes)
    {

        // create a tblStyle object
        XmlElement child = (XmlElement)i.xmlStack.getLast();
        i.tableStylesElement.addChild(child);
        i.currentTableStyleElement = child;

        i.firstRowStyle = new TableStyle("firstRow");
        i.setState(i.TABLE_STYLE_CELL);
    }

    @Override
    public void onEndTag(PptxImporter i, String elementName) throws TinyException {
       i.tableStyleOwner.setTableStyle("firstRow", i.firstRowStyle);
    }
}
