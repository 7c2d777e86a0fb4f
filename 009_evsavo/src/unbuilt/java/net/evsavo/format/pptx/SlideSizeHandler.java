/*
 * Stores the slide-size element on the presentation context. Its cx and cy values, passed through
 * emuToTwips, become the page setup's width and height.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OpenXmlFormat.XmlAttributeMap;
import net.evsavo.util.LengthUnits;
import net.evsavo.util.xml.Element2;

/**
 *
 * Sets page size.
 *
 *
 * </p>
 *
 *
 */

class SlideSizeHandler extends ElementHandler {

    @Override
    public void startElement(PptxOutputBuilder2 builder, String name, XmlAttributeMap attributes) {

        Element2 newNode = builder.elementStack.getLast();

        builder.presentationContext.setSlideSize(newNode);
        // Integer.parseInt throws NumberFormatException for non-integer text or for values outside
        // int range. For example, cx "9144000" becomes 9144000, then 9144000.0f for the
        // conversion; ints up to 16,777,216 convert to float exactly.
        int width = Integer.parseInt(newNode.getAttribute("cx").getText());
        int height = Integer.parseInt(newNode.getAttribute("cy").getText());

        builder.document.getMainPart().getPageSetup().getWidthHolder().setValue(LengthUnits.emuToTwips((float) width));
        builder.document.getMainPart().getPageSetup().getHeightHolder().setValue(LengthUnits.emuToTwips((float) height));
    }

}
