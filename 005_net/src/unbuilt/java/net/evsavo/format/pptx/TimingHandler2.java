/*
 * Stores the element just opened as the current slide's timing, replacing any earlier one;
 * currentSlide must already be set.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OfficeMLReader.OfficeMLAttributes;

class TimingHandler2 extends OfficeMLHandler
{
    @Override
    public void onStartTag(PptxImporter importer, String rawName, OfficeMLAttributes attributes)
    {
        importer.currentSlide.timing = importer.xmlStack.getLast();
    }

}
