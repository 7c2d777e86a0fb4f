/*
 * Handles the start of an adjust-list element. It attaches the element to the current geometry
 * list only when its parent on the XML stack is a:ahLst, then makes it the current adjust list and
 * enters ADJUST_STATE.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OfficeMLReader.OfficeMLAttributes;
import net.evsavo.util.xml.XmlElement;

class AdjustListHandler extends OfficeMLHandler
{
    @Override
    public void onStartTag(PptxImporter importer, String rawName, OfficeMLAttributes attributes)
    {
        XmlElement elem = importer.xmlStack.getLast();
        String parent = importer.xmlStack.getPrevious().getTagName();
        if (parent.equals("a:ahLst"))
            importer.currentGeomList.addChild(elem);

        // This is set even when the parent test fails, so nested handlers still find this element
        // as current.
        importer.currentAdjustList = elem;
        importer.enterState(PptxImporter.ADJUST_STATE);
    }
}
