/*
 * Handles a background style reference that points into the theme's background fill styles. On
 * start it creates the parser's shared bgRefColor holder and, for theme styles, gives the owner
 * context that style's picture index. While the element is open, child color handlers store the
 * referenced color in the holder. On end the style's picture is recolored pixel by pixel, blending
 * between the fill's two colors by each pixel's lightness. The holder is then set back to null.
 */
package net.evsavo.format.pptx;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.IOException;

import net.evsavo.document.DocHeader;
import net.evsavo.document.HSLColor;
import net.evsavo.document.RgbColor;
import net.evsavo.env.image.ImageHandler;

// handler for p:bgRef

class BgFillStyleHandler extends ElementHandler {
    // methods

    @Override
    public void startElement(PptxParser parser, String qName, net.evsavo.format.BaseParser.AttributeMap attrs) {
        // A new holder is made for each element, and ColorHandler fills its color when the parent
        // tag is p:bgRef.
        parser.bgRefColor = new ColorHolder();
        parser.bgRefColor.node = parser.elementStack.getLast();
        parser.bgNode.addChild(parser.bgRefColor.node);

        // set up the fill colors
        parser.bgRefColor.index = Integer.parseInt(attrs.getAttribute("idx"));

        // indexes above 1000 refer to the theme's background fill styles
        if (parser.bgRefColor.index > 1000) {
            // Index 1001 selects style 0, and 1003 selects style 2.
            int bgFillStyleInd = parser.bgRefColor.index - 1001;

            FillStyleEntry bgFillStyle = parser.masterLookup.getTheme().getBgFillStyle(bgFillStyleInd);
            // The owner's index changes only when the style already has a picture index, which
            // BlipEmbedHandler sets while the theme is read.
            if ((bgFillStyle != null) && (bgFillStyle.index != null))
                parser.ownerContext.setIndex(bgFillStyle.index);
        }

        // The color handlers run before endElement, so bgRefColor.color is set by the time the
        // image is recolored.
        parser.setHandlers(parser.bgRefHandlers);
    }

    @Override
    void endElement(PptxParser parser, String qName) {
        // indexes above 1000 refer to the theme's background fill styles
        if (parser.bgRefColor.index > 1000) {
            // This is computed from the same holder index as in startElement, so start and end
            // pick the same style.
            int bgFillStyleInd = parser.bgRefColor.index - 1001;

            FillStyleEntry bgFillStyle = parser.masterLookup.getTheme().getBgFillStyle(bgFillStyleInd);

            if ((bgFillStyle != null) && (bgFillStyle.fill != null)) {
                // The color applied here is the one the child color element stored after start.
                bgFillStyle.fill.applyPlaceholderColor(parser.bgRefColor.color);
                DocHeader.PictData pict =
                        parser.document.getHeader().getPicture(bgFillStyle.index);
                try {
                    BufferedImage img = ImageHandler.bitmapToImage(pict.getData(), 2);
                    for (int y = 0; y < img.getHeight(); y++) {
                        for (int x = 0; x < img.getWidth(); x++) {

                            // Each pixel is converted to HSL only so its lightness can weight the
                            // blend below.
                            Color pc = new Color(img.getRGB(x, y));
                            HSLColor pixelColor = new HSLColor(new RgbColor(pc.getRed(), pc.getGreen(), pc.getBlue()));
                            // convert this pixel's luminance into a new color along the spectrum of the provided one...
                            int newRed = (int) (bgFillStyle.fill.getFillColor().getRed() + pixelColor.getLightness() * (bgFillStyle.fill.getBgColor().getRed() - bgFillStyle.fill.getFillColor().getRed()));
                            // Each channel is blended the same way as red. With a fill red of 0, a
                            // background red of 200 and a lightness of 0.5, the result is (int)(0
                            // + 0.5 * 200) = 100, and the cast truncates any fraction.
                            int newGreen = (int) (bgFillStyle.fill.getFillColor().getGreen() + pixelColor.getLightness() * (bgFillStyle.fill.getBgColor().getGreen() - bgFillStyle.fill.getFillColor().getGreen()));
                            int newBlue = (int) (bgFillStyle.fill.getFillColor().getBlue() + pixelColor.getLightness() * (bgFillStyle.fill.getBgColor().getBlue() - bgFillStyle.fill.getFillColor().getBlue()));
                            Color newPixelColor = new Color(newRed, newGreen, newBlue);
                            img.setRGB(x, y, newPixelColor.getRGB());
                        }
                    }
                    // The recolored image replaces the stored picture's data for this style's
                    // picture index.
                    pict.setData(ImageHandler.imageToBitmap(img, parser.defaultDpi, 2));
                }
                catch (IOException e) {
                    // If converting the image in either direction fails, the error is logged and
                    // the picture data keeps its old value.
                    LOG.warn("endElement (parser, " + qName + ")", e);
                }
            }
        }
        // The holder lives only for this element, and the next p:bgRef creates its own.
        parser.bgRefColor = null;
    }
}
