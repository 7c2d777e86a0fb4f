/*
 * Appends the element just opened to the current slide's colour-map override, so currentSlide must
 * already be set when this tag arrives.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OfficeMLReader.OfficeMLAttributes;
import net.evsavo.util.xml.XmlElement;

class ColorMapOverrideHandler extends OfficeMLHandler
{
    @Override
    public void onStartTag(PptxImporter importer, String rawName, OfficeMLAttributes attributes)
    {
        XmlElement elem = importer.xmlStack.getLast();
        importer.currentSlide.getClrMapOvr().addChild(elem);
    }
}
