/*
 * Appends each element routed here to effectList whatever its parent; it changes no state and
 * keeps no reference to the element.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OfficeMLReader.OfficeMLAttributes;
import net.evsavo.util.xml.XmlElement;

class ShapeEffectHandler extends OfficeMLHandler
{
    @Override
    public void onStartTag(PptxImporter importer, String rawName, OfficeMLAttributes attributes)
    {
        XmlElement elem = importer.xmlStack.getLast();
        importer.effectList.addChild(elem);
    }

}
