/*
 * Routes a font element by its parent. Under a:defRPr it joins the default run properties, and
 * under a:majorFont or a:minorFont it is applied to the current theme's font scheme through
 * fontMap. Under any other parent it is left unattached.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OfficeMLReader.OfficeMLAttributes;
import net.evsavo.util.xml.XmlElement;

class DefaultFontHandler extends OfficeMLHandler
{
    @Override
    public void onStartTag(PptxImporter importer, String rawName, OfficeMLAttributes attributes)
    {
        XmlElement elem = importer.xmlStack.getLast();
        String parent = importer.xmlStack.getPrevious().getTagName();
        if (parent.equals("a:defRPr"))
            importer.defRunProps.addChild(elem);
        else if (parent.equals("a:majorFont") || parent.equals("a:minorFont"))
            PptxImporter.applyFontScheme(importer.currentTheme.getFontScheme(), importer.fontMap, elem);
    }
}
