/*
 * Uses the same parent test as the custom-geometry handler: a child of a:custGeom goes into
 * custGeomContainer. The element then becomes currentGeomList, which the adjust-list handler
 * attaches to, and CUST_GEOM_LIST_STATE is entered.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OfficeMLReader.OfficeMLAttributes;
import net.evsavo.util.xml.XmlElement;

class CustomGeomListHandler extends OfficeMLHandler
{
    @Override
    public void onStartTag(PptxImporter importer, String rawName, OfficeMLAttributes attributes)
    {
        XmlElement elem = importer.xmlStack.getLast();
        String parent = importer.xmlStack.getPrevious().getTagName();
        if (parent.equals("a:custGeom"))
            importer.custGeomContainer.addChild(elem);

        importer.currentGeomList = elem;
        importer.enterState(PptxImporter.CUST_GEOM_LIST_STATE);
    }
}
