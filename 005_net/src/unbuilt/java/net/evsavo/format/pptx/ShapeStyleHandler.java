/*
 * Hands the element just opened to the current shape as its style, then enters STYLE_STATE and
 * keeps the element as currentStyle; currentShape must be set beforehand.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OfficeMLReader.OfficeMLAttributes;
import net.evsavo.util.xml.XmlElement;

class ShapeStyleHandler extends OfficeMLHandler
{
    @Override
    public void onStartTag(PptxImporter importer, String rawName, OfficeMLAttributes attributes)
    {
        XmlElement elem = importer.xmlStack.getLast();
        importer.currentShape.setStyle(elem);
        importer.enterState(PptxImporter.STYLE_STATE);
        importer.currentStyle = elem;
    }
}
