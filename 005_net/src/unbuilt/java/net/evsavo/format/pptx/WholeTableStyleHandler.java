/*
 * Opens the whole-table region of a table style. The element joins tableStyles and becomes
 * currentWholeTable, to which the region handler attaches a:wholeTbl children, and a new
 * TableStyle named wholeTable starts collecting values. The end tag stores that style in
 * tableStyleSet under wholeTable.
 */
package net.evsavo.format.pptx;

import net.evsavo.document.TableStyle;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.OfficeMLReader.OfficeMLAttributes;
import net.evsavo.util.xml.XmlElement;

class WholeTableStyleHandler extends OfficeMLHandler
{
    @Override
    public void onStartTag(PptxImporter importer, String rawName, OfficeMLAttributes attributes)
    {
        XmlElement elem = importer.xmlStack.getLast();
        importer.tableStyles.addChild(elem);
        importer.currentWholeTable = elem;
        // Cell-border handlers write into this pending style until the end tag registers it.
        importer.pendingTableStyle = new TableStyle("wholeTable");
        importer.enterState(PptxImporter.WHOLE_TABLE_STATE);
    }

    @Override
    public void onEndTag(PptxImporter importer, String rawName) throws TinyException
    {
        importer.tableStyleSet.setTableStyle("wholeTable", importer.pendingTableStyle);
    }

}
