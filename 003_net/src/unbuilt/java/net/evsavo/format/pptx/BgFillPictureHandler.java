/*
 * Tracks one background-fill reference element from start to end in a fresh ColorSchemeInfo held
 * in pptx.styleHolder. The start parses idx, attaches the element under cNvSpElem and, for indexes
 * above 1000, records the theme background fill's picture index on the current slide. The end, for
 * the same indexes, gives that fill's owner the colour held in styleHolder.color, then recolours
 * the fill's picture pixel by pixel and stores the re-encoded bitmap back in the document header.
 */
package net.evsavo.format.pptx;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.IOException;

import net.evsavo.document.DocHeader;
import net.evsavo.document.HslColor;
import net.evsavo.document.RgbColor;
import net.evsavo.env.image.ImageHandler;
import net.evsavo.format.OfficeXmlUtil.OfficeMLAttributes;

class BgFillPictureHandler extends ElementHandler {

    @Override
    public void startElement(PptxParser pptx, String name, OfficeMLAttributes atts) {
        pptx.styleHolder = new ColorSchemeInfo();
        pptx.styleHolder.element = pptx.elementStack.getLast();
        pptx.cNvSpElem.addChild(pptx.styleHolder.element);
        String idxVal = atts.getAttribute("idx");
        // Integer.parseInt throws NumberFormatException when idx is missing or not a number, and
        // nothing here catches it.
        pptx.styleHolder.colorIndex = Integer.parseInt(idxVal);
        if (pptx.styleHolder.colorIndex > 1000) {
            // Values above 1000 select a background fill style by offset, e.g. idx 1003 gives
            // style index 2.
            int idx = pptx.styleHolder.colorIndex - 1001;
            ElementRef elmRef = pptx.presentation.getTheme().getBgFillStyle(idx);
            if (elmRef != null && elmRef.index != null) {
                pptx.currentSlide.setBgPicInd(elmRef.index);
            }
        }
        pptx.setState(PptxParser.STATE_BG_FILL);
    }

    @Override
    void endElement(PptxParser pptx, String name) {
        if (pptx.styleHolder.colorIndex > 1000) {
            int idx = pptx.styleHolder.colorIndex - 1001;
            ElementRef elmRef = pptx.presentation.getTheme().getBgFillStyle(idx);
            if (elmRef != null && elmRef.owner != null) {
                elmRef.owner.setColor(pptx.styleHolder.color);
                DocHeader.PictData pictData = pptx.document.getHeader().getPicture(elmRef.index.intValue());
                try {
                    BufferedImage bi = ImageHandler.bitmapToImage(pictData.getData(), 2);
                    // recolour each pixel between the start and end colours by its lightness
                    for (int y = 0; y < bi.getHeight(); y++) {
                        for (int x = 0; x < bi.getWidth(); x++) {
                            Color c = new Color(bi.getRGB(x, y));
                            HslColor hc = new HslColor(new RgbColor(c.getRed(), c.getGreen(), c.getBlue()));
                            // Each channel is start + lightness × (end − start), truncated to int;
                            // with start red 0, end red 200 and lightness 0.25 the red becomes 50.
                            int r = (int) (elmRef.owner.getStartColor().getRed() + hc.getLightness() * (elmRef.owner.getEndColor().getRed() - elmRef.owner.getStartColor().getRed()));
                            int g = (int) (elmRef.owner.getStartColor().getGreen() + hc.getLightness() * (elmRef.owner.getEndColor().getGreen() - elmRef.owner.getStartColor().getGreen()));
                            int b = (int) (elmRef.owner.getStartColor().getBlue() + hc.getLightness() * (elmRef.owner.getEndColor().getBlue() - elmRef.owner.getStartColor().getBlue()));
                            bi.setRGB(x, y, new Color(r, g, b).getRGB());
                        }
                    }
                    // Re-encodes with the parser's dpi and the same trailing argument 2 used when
                    // decoding, then replaces the picture bytes.
                    byte[] newBits = ImageHandler.imageToBitmap(bi, pptx.dpi, 2);
                    pictData.setData(newBits);
                } catch (IOException ioe) {
                    // On an IOException the picture keeps its old bytes, while the owner colour
                    // set above stays changed.
                    ioe.printStackTrace();
                }
            }
        }
        // Cleared for every index, so the next background fill starts from a new holder.
        pptx.styleHolder = null;
    }
}
