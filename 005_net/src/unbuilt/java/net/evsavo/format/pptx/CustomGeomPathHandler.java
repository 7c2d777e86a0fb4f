/*
 * Attaches the element just opened to custGeomContainer only when its parent is a:custGeom. No
 * state is entered and no current-element field is set, so nested elements keep the surrounding
 * state.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OfficeMLReader.OfficeMLAttributes;
import net.evsavo.util.xml.XmlElement;

class CustomGeomPathHandler extends OfficeMLHandler
{
    @Override
    public void onStartTag(PptxImporter importer, String rawName, OfficeMLAttributes attributes)
    {
        XmlElement elem = importer.xmlStack.getLast();
        String parent = importer.xmlStack.getPrevious().getTagName();

        if (parent.equals("a:custGeom"))
            importer.custGeomContainer.addChild(elem);
    }
}
