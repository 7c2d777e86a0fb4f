/*
 * Turns a picture's p:spPr into the placement, size, crop and scale of parser.picture. The start
 * tag stores the properties on currentShape and routes the children through spPrHandlers. The end
 * tag first resolves a transform from the shape, its layout placeholder or a master placeholder.
 * It then converts EMU offsets and extents to twips and applies any a:srcRect crop. Last, it
 * derives pixel size and percentage scale from the image data stored in the document header.
 */
package net.evsavo.format.pptx;

import java.io.IOException;

import net.evsavo.document.DocHeader;
import net.evsavo.env.image.ImageHandler;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.BaseParser.AttributeMap;
import net.evsavo.format.htm.HtmlImage;
import net.evsavo.format.wordml.WordMLException;
import net.evsavo.util.ImageInfo;
import net.evsavo.util.Units;
import net.evsavo.util.xml.XmlElement2;

class PictureHandler extends ElementHandler {

    @Override
    public void startElement(final PptxParser parser, final String qName, final AttributeMap attrs) {

        // From here on, child elements of this picture are dispatched through spPrHandlers.
        parser.setHandlers(PptxParser.spPrHandlers);

        // The element just opened (p:spPr) is on top of the stack and is kept as the shape's
        // properties, from which the shape's transform is read.
        parser.currentShape.setSpPr(parser.elementStack.getLast());
    }

    @Override
    void endElement(final PptxParser parser, final String elName) throws TinyException, WordMLException {

        XmlElement2 xfrm = parser.currentShape.getTransform();
        // A picture without its own transform inherits one from a placeholder with the same type
        // and index.
        if (xfrm == null) {

            String filename = parser.findLayoutFilename(parser.slideRef);
            String type;
            String idx;

            PictureShape myPic = (PictureShape) parser.currentShape;
            type = myPic.getPhType();
            idx = myPic.getPhIdx();

            // The layout is found by the filename derived from slideRef, and that layout's
            // placeholder is tried first.
            SlideLayout myLayout = parser.masterLookup.findSlideLayout(filename);
            PptxShape placeholder = (PptxShape) myLayout.findPlaceholder(type, idx);
            if (placeholder != null)
                xfrm = placeholder.getTransform();

            if (xfrm == null) {
                // Every master is scanned without stopping, so when several masters match, the
                // last matching placeholder that has a transform wins.
                for (SlideMaster master : parser.masterLookup.getSlideMasters()) {
                    placeholder = (PptxShape) master.findPlaceholder(type, idx);
                    if (placeholder != null && placeholder.getTransform() != null)
                        xfrm = placeholder.getTransform();
                }
            }
        }

        if (xfrm != null) {
            // Offsets and extents are read as EMU integers from the a:off and a:ext descendants.
            // With no transform at all, position and size are left as they were.
            XmlElement2 temp = xfrm.findDescendant("a:off");
            int offX = Integer.parseInt(temp.getAttribute("x").getValue());
            int offY = Integer.parseInt(temp.getAttribute("y").getValue());

            temp = xfrm.findDescendant("a:ext");
            int extX = Integer.parseInt(temp.getAttribute("cx").getValue());
            int extY = Integer.parseInt(temp.getAttribute("cy").getValue());

            parser.picture.getLeft().setValue(Units.emuToTwips((float) offX));
            parser.picture.getTop().setValue(Units.emuToTwips((float) offY));
            parser.picture.getWidth().setValue(Math.max(Units.emuToTwips((float) extX), 1));
            parser.picture.getHeight().setValue(Math.max(Units.emuToTwips((float) extY), 1));

            parser.picture.setXPos(Units.emuToTwips((float) offX));
            parser.picture.setYPos(Units.emuToTwips((float) offY));
            parser.picture.getHeight().setValue(Units.emuToTwips((float) extY));
            parser.picture.getWidth().setValue(Units.emuToTwips((float) extX));
        }
        parser.picture.getWrap().setValue((byte) 110);
        parser.picture.getPositionHorizontalRelative().setValue((byte) 0x02);
        parser.picture.getPositionVerticalRelative().setValue((byte) 0x02);
        parser.picture.setPadding(0, 0, 0, 0);

        parser.picture.setShape(parser.currentShape);

        // Cropping runs only when the shape holds an a:srcRect. A missing side counts as 0, and
        // values are shares of 100000.
        if (((PictureShape) parser.currentShape).hasProperty("a:srcRect")) {
            // Cropping
            XmlElement2 srcRect = ((PictureShape) parser.currentShape).buildElement("a:srcRect");

            int left=0;
            if (srcRect.getAttribute("l") == null) {
                left = 0;
            } else {
                left = Integer.valueOf(srcRect.getAttribute("l").getValue());
            }

            int right=0;
            if (srcRect.getAttribute("r") == null) {
                right = 0;
            } else {
                right = Integer.valueOf(srcRect.getAttribute("r").getValue());
            }

            int bottom=0;
            if (srcRect.getAttribute("b") == null) {
                bottom = 0;
            } else {
                bottom = Integer.valueOf(srcRect.getAttribute("b").getValue());
            }

            int top=0;
            if (srcRect.getAttribute("t") == null) {
                top = 0;
            } else {
                top = Integer.valueOf(srcRect.getAttribute("t").getValue());
            }

            // Update the offset and extent based on crop region
            int curOffX = parser.picture.getLeft().getValue();
            int curOffY = parser.picture.getTop().getValue();
            int curExtY = parser.picture.getHeight().getValue();
            int curExtX = parser.picture.getWidth().getValue();

            int one = 100000;

            // Example: with width 1440 twips and left 10000, 2*1440*10000/100000 = 288, so the
            // left edge moves 288 twips left. The horizontal shift is doubled while the vertical
            // one is not.
            curOffX = curOffX - (2 * curExtX * left / one);
            parser.picture.getLeft().setValue(curOffX);
            curOffY = curOffY - (curExtY * top / one);
            parser.picture.getTop().setValue(curOffY);

            // The box grows by the cropped share on each side, with horizontal shares doubled.
            // With left 10000 and right 0, a width of 1440 becomes 1728. Each dimension is floored
            // at 1.
            curExtX = curExtX + (2 * curExtX * right / one) + (2 * curExtX * left / one);
            curExtY = curExtY + (curExtY * top / one) + (curExtY * bottom / one);
            parser.picture.getWidth().setValue(Math.max(curExtX, 1));
            parser.picture.getHeight().setValue(Math.max(curExtY, 1));

            // Calculate full image width and height (in twips) before cropping
            float fullWidth = (int) (parser.picture.getWidth().getValue() / (1 - (left / 100000F) - (right / 100000F)));
            // Full sizes divide the grown box by the uncropped fraction and truncate to an int:
            // 1728 / (1 - 0.1) gives 1920 twips.
            float fullHeight = (int) (parser.picture.getHeight().getValue() / (1 - (top / 100000F) - (bottom / 100000F)));

            // Each nonzero share becomes twips of the full size, rounded by adding 0.5: 10000 *
            // 1920 / 100000 + 0.5 = 192.5, truncated to 192.
            if (left != 0) {
                left = (int) (((left * fullWidth) / 100000F) + 0.5F);
            }

            if (right != 0)
                right = (int) (((right * fullWidth) / 100000F) + 0.5F);

            if (top != 0)
                top = (int) (((top * fullHeight) / 100000F) + 0.5F);

            if (bottom != 0)
                bottom = (int) (((bottom * fullHeight) / 100000F) + 0.5F);

            // Crop amounts are passed in left, top, right, bottom order, all in twips.
            parser.picture.setCrop(left, top, right, bottom);
        }

        parser.picture.setShapeParser(parser.shapeTree);

        try {
            ImageInfo ii = null;

            // The image data is looked up in the document header by the picture's image index.
            DocHeader.PictData picData = parser.document.getHeader().getPicture(parser.picture.getImageIndex());
            // No header is read for EMZ and WMZ images. Pixel size is twips times defaultDpi over
            // 1440, rounded by the added 720: 1440 twips at 96 dpi gives 138960/1440, truncated to
            // 96. The method returns without setting the scales.
            if ((picData.getBitmapType() == HtmlImage.BITMAP_EMZ) || (picData.getBitmapType() == HtmlImage.BITMAP_WMZ)) {
                parser.picture.setPixelWidth(((parser.picture.getWidth().getValue() * parser.defaultDpi) + 720) / 1440);
                parser.picture.setPixelHeight(((parser.picture.getHeight().getValue() * parser.defaultDpi) + 720) / 1440);
                return;
            }

            if (ii == null) {
                // Other bitmaps have their header read for pixel size and DPI, with defaultDpi
                // passed for both axes.
                ii = ImageHandler.readBitmapHeader((parser.document.getHeader().getPicture(parser.picture.getImageIndex())).getData(), picData.getBitmapType(), parser.defaultDpi, parser.defaultDpi);
            }

            parser.picture.setPixelWidth(ii.getSizeX());
            parser.picture.setPixelHeight(ii.getSizeY());

            int width = parser.picture.getWidth().getValue() + parser.picture.getPadding().getLeft() + parser.picture.getPadding().getRight();
            // Scale is a percentage of natural size, with 72*20 being twips per inch. For example,
            // 1440 twips for a 96-pixel image at 96 dpi gives 1440*100*96/(96*1440) = 100. A DPI
            // of -1 falls back to defaultDpi, and the result is floored at 1.
            int scale = width * 100 * (ii.getDpiX() == -1 ? parser.defaultDpi : ii.getDpiX()) / (ii.getSizeX() * 72 * 20);
            parser.picture.getxScale().setValue(Math.max(scale, 1));
            int height = parser.picture.getHeight().getValue() + parser.picture.getPadding().getTop() + parser.picture.getPadding().getBottom();
            scale = height * 100 * (ii.getDpiY() == -1 ? parser.defaultDpi : ii.getDpiY()) / (ii.getSizeY() * 72 * 20);
            parser.picture.getyScale().setValue(Math.max(scale, 1));

        } catch (IOException e) {
            // A read failure becomes a WordMLException that carries the parser's path and element
            // depth.
            throw new WordMLException(e, WordMLException.TYPE_GENERAL, parser.getPath(), parser.elementDepth);
        }
    }
}
