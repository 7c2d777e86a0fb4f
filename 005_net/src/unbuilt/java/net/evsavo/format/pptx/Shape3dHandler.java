/*
 * Attaches the element to sp3dContainer only when its parent is a:sp3d. It then makes the element
 * currentSp3d and enters SP3D_STATE, so nested elements are read in that state even when nothing
 * was attached.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OfficeMLReader.OfficeMLAttributes;
import net.evsavo.util.xml.XmlElement;

class Shape3dHandler extends OfficeMLHandler
{
    @Override
    public void onStartTag(PptxImporter importer, String rawName, OfficeMLAttributes attributes)
    {
        XmlElement elem = importer.xmlStack.getLast();
        String parent = importer.xmlStack.getPrevious().getTagName();
        if (parent.equals("a:sp3d"))
            importer.sp3dContainer.addChild(elem);

        importer.currentSp3d = elem;
        importer.enterState(PptxImporter.SP3D_STATE);
    }
}
