/*
 * Builds a picture's frame, crop and scale once its shape properties element closes. The start tag
 * enters SP_PR state and stores the element as the shape's spPr. The end tag resolves the position
 * and size, writes them into the shared frame in twips, and turns source-rectangle crop fractions
 * into twip amounts on the picture. It then derives the pixel size and percent scale from the
 * image data. Later steps read the frame and crop values written by earlier ones, so the order of
 * the steps matters.
 */
package net.evsavo.format.pptx;

import java.io.IOException;
import java.util.ListIterator;

import net.evsavo.document.DocHeader;
import net.evsavo.document.element.ppt.ElementShape;
import net.evsavo.document.element.ppt.ElementSlideMaster;
import net.evsavo.document.element.ppt.pptElementPic;
import net.evsavo.env.image.ImageHandler;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.OfficeMLReader;
import net.evsavo.format.OfficeMLReader.OfficeMLAttributes;
import net.evsavo.format.wordml.WordMLException;
import net.evsavo.util.ImageInfo;
import net.evsavo.util.xml.XmlElement;

/**
 * <p/>
 * <p> Set up the frame, crop and scale of a picture from its shape properties.
 */
class PictureShapeHandler extends OfficeMLHandler {

    @Override
    public void onStartTag(PptxImporter i, String elementName, OfficeMLAttributes attributes) {
        i.setState(i.SP_PR);
        i.currentShape.spPr = (XmlElement)i.xmlStack.getLast();
    }

    @Override
    void onEndTag(PptxImporter i, String nm) throws TinyException, WordMLException {
        // SHAPE STEP 1 - The dimensions of this shape come from the shape, its layout placeholder or a master placeholder
        XmlElement xfrm = i.currentShape.getXfrm();

        // A picture without its own transform falls back first to the placeholder with the same
        // type and index in its layout, then to the slide masters.
        if (xfrm == null) {
            String layoutName = i.getLayoutFilename();
            pptElementPic pict = (pptElementPic)i.currentShape;
            String phtype = pict.getPHtype();
            String phidx = pict.getPHidx();
            ElementShape holder = (ElementShape)i.presentation.getLayout(layoutName).getPlaceholder(phtype, phidx);
            if (holder != null)
                xfrm = holder.getXfrm();
            if (xfrm == null) {
                // Each master is checked in turn and every match overwrites xfrm, so the last
                // master that has a transform for this placeholder wins.
                ListIterator lit = i.presentation.getMasters().listIterator();
                while (lit.hasNext()) {
                    ElementSlideMaster master = (ElementSlideMaster)lit.next();
                    holder = (ElementShape)master.getPlaceholder(phtype, phidx);
                    if (holder != null && holder.getXfrm() != null)
                        xfrm = holder.getXfrm();
                }
            }
        }

        // If no transform is found anywhere, this step does not set the frame's position or size.
        if (xfrm != null) {
            XmlElement offset = xfrm.getFirstDescendent("a:off");
            int x = Integer.parseInt(offset.getAttribute("x").getValue());
            int y = Integer.parseInt(offset.getAttribute("y").getValue());
            XmlElement extent = xfrm.getFirstDescendent("a:ext");
            int cx = Integer.parseInt(extent.getAttribute("cx").getValue());
            int cy = Integer.parseInt(extent.getAttribute("cy").getValue());

            i.frame.getLeft().setValue(OfficeMLReader.emuToTwips(x));
            i.frame.getTop().setValue(OfficeMLReader.emuToTwips(y));
            // A zero or negative extent is clamped to 1 twip.
            i.frame.getHeight().setValue(Math.max(OfficeMLReader.emuToTwips(cy), 1));
            i.frame.getWidth().setValue(Math.max(OfficeMLReader.emuToTwips(cx), 1));

            // no matter what crop is applied, this is still the preferred size for the image
            i.frame.setLeftCopy(OfficeMLReader.emuToTwips(x));
            i.frame.setTopCopy(OfficeMLReader.emuToTwips(y));
            i.frame.setDisplayHeightCopy(OfficeMLReader.emuToTwips(cy));
            i.frame.setDisplayWidthCopy(OfficeMLReader.emuToTwips(cx));
        }


        // wrap, positioning and padding of the frame
        i.frame.getWrap().setValue((byte)110);
        i.frame.getPositionHorizontalRelative().setValue((byte)2);
        i.frame.getPositionVerticalRelative().setValue((byte)2);
        i.frame.getPadding().getLeft().setValue(0);
        i.frame.getPadding().getRight().setValue(0);
        i.frame.getPadding().getTop().setValue(0);
        i.frame.getPadding().getBottom().setValue(0);

        i.frame.setShapeTreeElement(i.currentShape);

        // SHAPE STEP 2 - set up the cropping of the picture.
        if (i.currentShape.doesPrExist("a:srcRect")) {
            final XmlElement srcRect = i.currentShape.getFirstDescendent("a:srcRect");
            int l = 0;
            int r = 0;
            int b = 0;
            int t = 0;
            // A missing side attribute counts as no crop on that side.
            l = (srcRect.getAttribute("l") == null) ? 0 : Integer.parseInt(srcRect.getAttribute("l").getValue());
            r = (srcRect.getAttribute("r") == null) ? 0 : Integer.parseInt(srcRect.getAttribute("r").getValue());
            b = (srcRect.getAttribute("b") == null) ? 0 : Integer.parseInt(srcRect.getAttribute("b").getValue());
            t = (srcRect.getAttribute("t") == null) ? 0 : Integer.parseInt(srcRect.getAttribute("t").getValue());

            // crop values are in 1/100000ths of the image size
            int left = i.frame.getLeft().getValue();
            int top = i.frame.getTop().getValue();
            int height = i.frame.getHeight().getValue();
            int width = i.frame.getWidth().getValue();

            // Example: a 1000-twip-wide frame with l=10000 (10%) moves left by 2*1000*10000/100000
            // = 200 twips. With r=0 it widens to 1000 + 200 = 1200. The horizontal terms are
            // doubled, while top and bottom use the height once.
            left -= ((2 * width * l) / 100000);
            i.frame.getLeft().setValue(left);
            top -= ((height * t) / 100000);
            i.frame.getTop().setValue(top);
            int newFrameWidth = width + ((2 * width * r) / 100000) + ((2 * width * l) / 100000);
            i.frame.getWidth().setValue(Math.max(newFrameWidth, 1));
            int newFrameHeight = height + ((height * t) / 100000) + ((height * b) / 100000);
            i.frame.getHeight().setValue(Math.max(newFrameHeight, 1));

            // full image size before cropping, used to turn the crop fractions into amounts
            float newLeft = (float)i.frame.getWidth().getValue() / (1f - (float)l / 100000f - (float)r / 100000f);
            newLeft = (int)newLeft;
            float newTop = (float)i.frame.getHeight().getValue() / (1f - (float)t / 100000f - (float)b / 100000f);
            newTop = (int)newTop;

            // A side with a zero fraction is not written, so the crop on that side keeps whatever
            // value it already had.
            if (l != 0) {
                i.picture.getCrop().getLeft().setValue((int)((float)l * newLeft / 100000f + .5f));
            }
            if (r != 0) {
                i.picture.getCrop().getRight().setValue((int)((float)r * newLeft / 100000f + .5f));
            }
            if (t != 0) {
                i.picture.getCrop().getTop().setValue((int)((float)t * newTop / 100000f + .5f));
            }
            if (b != 0) {
                i.picture.getCrop().getBottom().setValue((int)((float)b * newTop / 100000f + .5f));
            }
        }

        // SHAPE STEP 3 - apply the spPR to this drawingobject group
        i.picture.setSpTree(i.spTree);

        // SHAPE STEP 4 - upscale the image
        try {
            // The picture's image index selects its data in the document header. Only bitmap types
            // other than 7 and 9 have their header read to get the pixel size and dpi.
            DocHeader.PictData pict = i.document.getHeader().getPicture(i.picture.getImageIndex());
            ImageInfo imi = null;
            if (pict.getBitmapType() != 9 && pict.getBitmapType() != 7) {
                if (imi == null)
                    imi = ImageHandler.readBitmapHeader(i.document.getHeader().getPicture(i.picture.getImageIndex()).getData(), pict.getBitmapType(), i.imageDpi, i.imageDpi);
                i.picture.setPixelWidth(imi.getSizeX());
                i.picture.setPixelHeight(imi.getSizeY());
                // scale in percent: displayed twips against the image's pixel size at its dpi
                int xScaleFactor = 100 * ((i.frame.getWidth().getValue() + i.picture.getCrop().getLeft().getValue() + i.picture.getCrop().getRight().getValue()) * (imi.getDpiX() == -1 ? i.imageDpi : imi.getDpiX())) / (imi.getSizeX() * 72 * 20);
                i.picture.getxScale().setValue(Math.max(xScaleFactor, 1));
                int yScaleFactor = 100 * ((i.frame.getHeight().getValue() + i.picture.getCrop().getTop().getValue() + i.picture.getCrop().getBottom().getValue()) * (imi.getDpiY() == -1 ? i.imageDpi : imi.getDpiY())) / (imi.getSizeY() * 72 * 20);
                i.picture.getyScale().setValue(Math.max(yScaleFactor, 1));

            } else {
                // pixel size from the frame size at the image dpi
                i.picture.setPixelWidth((i.frame.getWidth().getValue() * i.imageDpi + 1440 / 2) / 1440);
                i.picture.setPixelHeight((i.frame.getHeight().getValue() * i.imageDpi + 1440 / 2) / 1440);
            }
        } catch (IOException ioe) {
            // An IOException in this step is rethrown as a WordMLException with code 2, carrying
            // the element path and the parse depth.
            throw new WordMLException(ioe, 2, i.getElementPath(), i.depth);
        }
    }
}
