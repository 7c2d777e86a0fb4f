/*
 * Appends the element to tableCellProps, makes it currentCellProps and enters
 * TABLE_CELL_PROPS_STATE. Unlike the border handler, it starts no Border and does no work at the
 * end tag.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OfficeMLReader.OfficeMLAttributes;
import net.evsavo.util.xml.XmlElement;

class TableCellPropsHandler extends OfficeMLHandler
{
    @Override
    public void onStartTag(PptxImporter importer, String rawName, OfficeMLAttributes attributes)
    {
        XmlElement elem = importer.xmlStack.getLast();

        importer.tableCellProps.addChild(elem);
        importer.currentCellProps = elem;
        importer.enterState(PptxImporter.TABLE_CELL_PROPS_STATE);
    }
}
