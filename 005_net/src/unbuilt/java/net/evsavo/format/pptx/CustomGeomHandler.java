/*
 * On a custom-geometry start tag, attaches the element to custGeomContainer when its parent on the
 * XML stack is a:custGeom. It then records the element as currentCustGeom and enters
 * CUST_GEOM_STATE.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OfficeMLReader.OfficeMLAttributes;
import net.evsavo.util.xml.XmlElement;

class CustomGeomHandler extends OfficeMLHandler
{
    @Override
    public void onStartTag(PptxImporter importer, String rawName, OfficeMLAttributes attributes)
    {
        XmlElement elem = importer.xmlStack.getLast();
        String parent = importer.xmlStack.getPrevious().getTagName();
        if (parent.equals("a:custGeom"))
            importer.custGeomContainer.addChild(elem);

        // This is recorded even when the element was not attached, so nested handlers always have
        // a current element.
        importer.currentCustGeom = elem;
        importer.enterState(PptxImporter.CUST_GEOM_STATE);
    }
}
