/*
 * Tracks one fill reference through a BlipState held in builder.currentStyleStack between start
 * and end. Start adds the element to the current container and reads idx; a value above 1000 picks
 * a theme fill entry, and that entry's picture index becomes the slide id. ColorHandler writes
 * colors nested under p:bgRef into the state. End then recolors the entry's picture from them.
 */
package net.evsavo.format.pptx;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.IOException;

import net.evsavo.document.DocHeader;
import net.evsavo.document.HSLColor;
import net.evsavo.document.RgbColor;
import net.evsavo.env.image.ImageHandler;
import net.evsavo.format.OpenXmlFormat.XmlAttributeMap;

/**
 * Handles a background fill reference and recolors the referenced picture with its duotone colors.
 *
 */
class BlipFillHandler extends ElementHandler {
    @Override
    public void startElement(PptxOutputBuilder2 builder, String data, XmlAttributeMap attributeMap){
        builder.currentStyleStack = new BlipState();
        builder.currentStyleStack.element = builder.elementStack.getLast();
        builder.currentContainer.addChild(
                builder.currentStyleStack.element
        );
        // A non-numeric idx makes parseInt throw NumberFormatException.
        builder.currentStyleStack.index = Integer.parseInt(attributeMap.get("idx"));
        // indexes above 1000 refer to the theme's fill entries
        if (builder.currentStyleStack.index > 1000){
            FillInfo info = null;
            // Subtracting 1001 gives a zero-based entry position: idx 1001 selects entry 0, and
            // idx 1003 selects entry 2.
            int idx = builder.currentStyleStack.index - 1001;
            info = builder.presentationContext.getFirstExtraProperties().getEntry(idx);
            if (info != null && info.fillIndex != null) {
                builder.currentCommonSlide.setSldId(info.fillIndex.intValue());
            }
        }
        // Nested color elements are expected to set currentStyleStack.color before endElement
        // reads it.
        builder.pushState(PptxOutputBuilder2.STATE_BLIP);
    }

    @Override
    void endElement(PptxOutputBuilder2 builder, String name) {
        if (builder.currentStyleStack.index > 1000){
            FillInfo info = null;
            int idx = builder.currentStyleStack.index - 1001;
            info = builder.presentationContext.getFirstExtraProperties().getEntry(idx);
            // The picture is recolored only when the entry has both a fill style and a picture
            // index.
            if (info != null && info.fillStyle != null && info.fillIndex != null) {
                info.fillStyle.applyColor(builder.currentStyleStack.color);
                DocHeader.PictData pictData = builder.document.getHeader().getPicture(info.fillIndex.intValue());
                try {
                    BufferedImage image = ImageHandler.bitmapToImage(pictData.getData(), 2);
                    for (int y = 0; y < image.getHeight(); y++) {
                        for (int x = 0; x < image.getWidth(); x++) {
                            Color original = new Color(image.getRGB(x, y));
                            HSLColor lightness = new HSLColor(new RgbColor( original.getRed(), original.getGreen(), original.getBlue()));

                            // Each channel moves from the fill color toward the line color by the
                            // pixel's lightness. With fill red 40, line red 240 and lightness 0.5,
                            // red becomes 40 + 0.5 × 200 = 140. A result outside 0 to 255 makes
                            // the Color constructor throw IllegalArgumentException.
                            int r = (int) (info.fillStyle.getFillColor().getRed() + lightness.getLightness() * (info.fillStyle.getLineColor().getRed() - info.fillStyle.getFillColor().getRed()));
                            int g = (int) (info.fillStyle.getFillColor().getGreen() + lightness.getLightness() * (info.fillStyle.getLineColor().getGreen() - info.fillStyle.getFillColor().getGreen()));
                            int b = (int) (info.fillStyle.getFillColor().getBlue() + lightness.getLightness() * (info.fillStyle.getLineColor().getBlue() - info.fillStyle.getFillColor().getBlue()));
                            Color modified = new Color(r,g,b);
                            image.setRGB(x, y, modified.getRGB());
                        }
                    }
                    // The recolored bitmap replaces the picture bytes held by the document header.
                    byte[] modified = ImageHandler.imageToBitmap(image, builder.defaultImageDpi, 2);
                    pictData.setData(modified);
                } catch (IOException e) {
                    // On IOException the picture keeps its old bytes, although applyColor has
                    // already run.
                    e.printStackTrace();
                }
            }
        }
        builder.currentStyleStack = null;
    }
}
