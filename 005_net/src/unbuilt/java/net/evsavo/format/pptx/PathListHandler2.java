/*
 * Attaches a path-list element to custGeomContainer when its parent is a:custGeom. It then makes
 * the element currentPathList and enters PATH_LIST_STATE, whether or not it was attached.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OfficeMLReader.OfficeMLAttributes;
import net.evsavo.util.xml.XmlElement;

class PathListHandler2 extends OfficeMLHandler
{
    @Override
    public void onStartTag(PptxImporter importer, String rawName, OfficeMLAttributes attributes)
    {
        XmlElement elem = importer.xmlStack.getLast();
        String parent = importer.xmlStack.getPrevious().getTagName();
        if (parent.equals("a:custGeom"))
            importer.custGeomContainer.addChild(elem);

        importer.currentPathList = elem;
        importer.enterState(PptxImporter.PATH_LIST_STATE);
    }
}
