/*
 * Records a background element as currentBg while it is open, so the background-properties handler
 * can attach to it. Only a background directly under p:cSld is set on the current slide. The end
 * tag clears currentBg.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OfficeMLReader.OfficeMLAttributes;

class SlideBackgroundHandler extends OfficeMLHandler
{
    @Override
    public void onStartTag(PptxImporter importer, String rawName, OfficeMLAttributes attributes)
    {
        importer.currentBg = importer.xmlStack.getLast();
        String parent = importer.xmlStack.getPrevious().getTagName();
        if (parent.equals("p:cSld"))
            importer.currentSlide.setBg(importer.currentBg);
        // The state is entered whatever the parent is.
        importer.enterState(PptxImporter.BACKGROUND_STATE);
    }

    @Override
    void onEndTag(PptxImporter importer, String rawName)
    {
        importer.currentBg = null;
    }
}
