/*
 * Opens the first-column region of a table style. The element joins tableStyles and becomes
 * currentFirstCol for the region handler, and a new TableStyle named firstCol starts collecting
 * values. The end tag stores that style in tableStyleSet under firstCol.
 */
package net.evsavo.format.pptx;

import net.evsavo.document.TableStyle;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.OfficeMLReader.OfficeMLAttributes;
import net.evsavo.util.xml.XmlElement;

class FirstColumnStyleHandler extends OfficeMLHandler
{
    @Override
    public void onStartTag(PptxImporter importer, String rawName, OfficeMLAttributes attributes)
    {
        XmlElement elem = importer.xmlStack.getLast();
        importer.tableStyles.addChild(elem);
        importer.currentFirstCol = elem;
        // Replaces any earlier pending style, so nested cell-border handlers write into this one.
        importer.pendingTableStyle = new TableStyle("firstCol");
        importer.enterState(PptxImporter.FIRST_COL_STATE);
    }

    @Override
    public void onEndTag(PptxImporter importer, String rawName) throws TinyException
    {
        // The key matches the name given to the style at the start tag.
        importer.tableStyleSet.setTableStyle("firstCol", importer.pendingTableStyle);
    }
}
