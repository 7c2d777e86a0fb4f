/*
 * Treats the element just opened as background properties: it becomes currentBgPr and a child of
 * currentBg, which the slide-background handler must already have set. The end tag clears
 * currentBgPr, closing the window in which fill handlers attach to it.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OfficeMLReader.OfficeMLAttributes;

class ShapeGroupHandler extends OfficeMLHandler
{
    @Override
    public void onStartTag(PptxImporter importer, String rawName, OfficeMLAttributes attributes)
    {
        importer.currentBgPr = importer.xmlStack.getLast();
        importer.currentBg.addChild(importer.currentBgPr);
        importer.enterState(PptxImporter.SHAPE_GROUP_STATE);
    }

    @Override
    void onEndTag(PptxImporter importer, String rawName)
    {
        importer.currentBgPr = null;
    }
}
