/*
 * Handles a shape transform. On start it stores the newest stacked element as the location of the
 * current GraphicFrame2 and pushes TRANSFORM_STATE. On end it reads the location's a:ext cx and cy
 * values, converts them from EMU to twips, and sets them as currentPict's extent.
 */
package net.evsavo.format.pptx;

import net.evsavo.document.element.drawing.Dimensions;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.OpenXmlFormat.XmlAttributeMap;
import net.evsavo.format.wordml.WordMLException;
import net.evsavo.util.LengthUnits;
import net.evsavo.util.xml.Element2;

class ShapeExtent extends ElementHandler
{
    @Override
    public void startElement(PptxOutputBuilder2 handler, String qName, XmlAttributeMap attributes)
    {
        Element2 location = handler.elementStack.getLast();

        ((GraphicFrame2)handler.currentStyleContext).setLocation(location);

        handler.pushState(PptxOutputBuilder2.TRANSFORM_STATE);
    }

    @Override
    void endElement(PptxOutputBuilder2 handler, String qName) throws TinyException, WordMLException
    {
        // Read back through currentStyleContext without a cast. A null location skips the extent
        // entirely.
        Element2 location = handler.currentStyleContext.getLocation();

        if (location != null)
        {
            Element2 ext = location.findDescendant("a:ext");

            // cx and cy must be integer strings, or parseInt throws NumberFormatException.
            int cx = Integer.parseInt(ext.getAttribute("cx").getText());
            int cy = Integer.parseInt(ext.getAttribute("cy").getText());

            // Any converted value below 1 twip is raised to 1, so the extent is never zero or
            // negative.
            handler.currentPict.setExtent(new Dimensions(Math.max(LengthUnits.emuToTwips(cx), 1), Math.max(LengthUnits.emuToTwips(cy), 1)));
        }
    }
}
