/*
 * Collects an element into shapeExtras only when isShapeChildTag accepts its parent's tag name.
 * Elements under any other parent are left unattached, and no state is entered.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OfficeMLReader.OfficeMLAttributes;
import net.evsavo.util.xml.XmlElement;

class ShapeExtraChildHandler extends OfficeMLHandler
{
    @Override
    public void onStartTag(PptxImporter importer, String rawName, OfficeMLAttributes attributes)
    {
        XmlElement elem = importer.xmlStack.getLast();
        String parent = importer.xmlStack.getPrevious().getTagName();
        if (importer.isShapeChildTag(parent))
            importer.shapeExtras.addChild(elem);
    }
}
