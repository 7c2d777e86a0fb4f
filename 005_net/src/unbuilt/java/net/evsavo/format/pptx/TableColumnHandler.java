/*
 * Appends a table column element to tableColumns, keeps it as currentColumn and enters
 * TABLE_COLUMN_STATE. There is no parent check, so every element routed here is collected.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OfficeMLReader.OfficeMLAttributes;
import net.evsavo.util.xml.XmlElement;

class TableColumnHandler extends OfficeMLHandler
{
    @Override
    public void onStartTag(PptxImporter importer, String rawName, OfficeMLAttributes attributes)
    {
        XmlElement elem = (XmlElement)importer.xmlStack.getLast();
        importer.tableColumns.addChild(elem);
        importer.currentColumn = elem;
        importer.enterState(PptxImporter.TABLE_COLUMN_STATE);
    }
}
