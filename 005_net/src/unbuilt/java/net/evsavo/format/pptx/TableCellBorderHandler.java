/*
 * Opens a cell-border element: it joins tableCellProps, becomes currentCellProps, and starts a new
 * empty Border that nested handlers can fill. At the end tag, if hasBottomBorder is set, that
 * border is copied into the bottom border of the pending table style.
 */
package net.evsavo.format.pptx;

import net.evsavo.document.Border;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.OfficeMLReader.OfficeMLAttributes;
import net.evsavo.util.xml.XmlElement;

class TableCellBorderHandler extends OfficeMLHandler
{
    @Override
    public void onStartTag(PptxImporter importer, String rawName, OfficeMLAttributes attributes)
    {
        XmlElement elem = importer.xmlStack.getLast();
        importer.tableCellProps.addChild(elem);
        importer.currentCellProps = elem;
        importer.enterState(PptxImporter.TABLE_CELL_PROPS_STATE);
        // A fresh Border for each element keeps values from an earlier border from carrying over.
        importer.pendingBorder = new Border();
    }


    @Override
    public void onEndTag(PptxImporter importer, String rawName) throws TinyException
    {
        // pendingTableStyle comes from the whole-table or first-column handler, so this end tag
        // relies on one of those having run.
        if (importer.hasBottomBorder)
            importer.pendingTableStyle.getBorder().getBottom().assign(importer.pendingBorder, 47);
    }
}
