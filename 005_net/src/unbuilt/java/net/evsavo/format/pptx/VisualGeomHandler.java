/*
 * Adds the geometry element to the current shape's visual properties, enters RUN_PROPS_STATE and
 * keeps the element as currentGeom. While inShapeGeom is set, it also becomes the preset geometry
 * of currentPict.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OfficeMLReader.OfficeMLAttributes;
import net.evsavo.util.xml.XmlElement;

class VisualGeomHandler extends OfficeMLHandler
{
    @Override
    public void onStartTag(PptxImporter importer, String rawName, OfficeMLAttributes attributes)
    {
        XmlElement elem = importer.xmlStack.getLast();
        importer.currentShape.getVisPr().addChild(elem);
        importer.enterState(PptxImporter.RUN_PROPS_STATE);
        importer.currentGeom = elem;
        if (importer.inShapeGeom)
            importer.currentPict.setPrstGeom(elem);
    }
}
