/*
 * Enters SHAPE_CHILD_STATE, then appends the element just opened to shapeTreeChildren and keeps it
 * as currentShapeChild. There is no parent check, so every element routed here is collected.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OfficeMLReader.OfficeMLAttributes;
import net.evsavo.util.xml.XmlElement;

class ShapeChildHandler2 extends OfficeMLHandler
{
    @Override
    public void onStartTag(PptxImporter importer, String rawName, OfficeMLAttributes attributes)
    {
        importer.enterState(PptxImporter.SHAPE_CHILD_STATE);
        XmlElement elem = importer.xmlStack.getLast();
        importer.shapeTreeChildren.addChild(elem);
        importer.currentShapeChild = elem;
    }
}
