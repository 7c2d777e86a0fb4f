/*
 * On a blip start tag, attaches the element to blipContainer only when its parent on the XML stack
 * is a:blip. Either way it enters BLIP_STATE and becomes currentBlip.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OfficeMLReader.OfficeMLAttributes;
import net.evsavo.util.xml.XmlElement;

class BlipHandler extends OfficeMLHandler
{

    @Override
    public void onStartTag(PptxImporter importer, String rawName, OfficeMLAttributes attributes)
    {
        // getLast is the element just opened, and getPrevious is taken as its parent; the same
        // pattern recurs in the other handlers.
        XmlElement elem = importer.xmlStack.getLast();
        String parent = importer.xmlStack.getPrevious().getTagName();
        if (parent.equals("a:blip"))
            importer.blipContainer.addChild(elem);

        importer.enterState(PptxImporter.BLIP_STATE);
        importer.currentBlip = elem;
    }
}
