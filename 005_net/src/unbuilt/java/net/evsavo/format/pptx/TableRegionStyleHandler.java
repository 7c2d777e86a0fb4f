/*
 * Files a table-region element under the region its parent names: currentWholeTable for
 * a:wholeTbl, bandRegions for band tags, and currentFirstCol for first-column tags. Those current
 * elements come from the whole-table and first-column handlers. The element then becomes
 * currentRegion, and TABLE_REGION_STATE is entered.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OfficeMLReader.OfficeMLAttributes;
import net.evsavo.util.xml.XmlElement;

class TableRegionStyleHandler extends OfficeMLHandler
{
    @Override
    public void onStartTag(PptxImporter importer, String rawName, OfficeMLAttributes attributes)
    {
        XmlElement elem = importer.xmlStack.getLast();
        String parent = importer.xmlStack.getPrevious().getTagName();

        if (parent.equals("a:wholeTbl"))
            importer.currentWholeTable.addChild(elem);
        else if (PptxImporter.isBandTag(parent))
            importer.bandRegions.addChild(elem);
        else if (PptxImporter.isFirstColTag(parent))
            importer.currentFirstCol.addChild(elem);

        importer.currentRegion = elem;
        importer.enterState(PptxImporter.TABLE_REGION_STATE);
    }
}
