/*
 * Positions and scales a picture from its shape properties. Start stores the element as the
 * shape's spPr node and enters spPrChildren. End looks for a transform on the shape, then on its
 * layout placeholder, then on a master placeholder. It converts offset and extent from EMU to
 * twips into pictElem, applies any source-rect crop, and derives pixel size and scale from the
 * stored picture data. If no transform is found anywhere, end returns before touching pictElem.
 */
package net.evsavo.format.pptx;

import java.io.IOException;
import java.util.List;

import net.evsavo.document.DocHeader;
import net.evsavo.env.image.ImageHandler;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.OfficeXmlUtil;
import net.evsavo.format.OfficeXmlUtil.OfficeMLAttributes;
import net.evsavo.format.wordml.WordMLException;
import net.evsavo.util.ImageInfo;
import net.evsavo.util.xml.XmlElement;

class PictureShapeHandler extends ElementHandler {
    @Override
    public void startElement(PptxParser parser, String qName, OfficeMLAttributes attr) {
        parser.setState(PptxParser.spPrChildren);
        parser.currentShape.setNdSpPr((XmlElement) parser.elementStack.getLast());
    }

    @Override
    void endElement(PptxParser parser, String qName) throws TinyException, WordMLException {
        XmlElement ndXfrm = parser.currentShape.getNdXfrm();

        // no own transform: inherit it from the layout or master placeholder
        if (ndXfrm == null) {
            // The layout file is looked up from currentNormal, and the placeholder is matched by
            // the picture's placeholder type and index.
            String layoutfn = parser.findLayoutFile(parser.currentNormal);

            Picture pictureShape = (Picture) parser.currentShape;
            String phType = pictureShape.getPHtype();
            String phIdx = pictureShape.getPHidx();

            SlideLayout layoutSlide = parser.presentation.getLayout(layoutfn);
            TextBox layoutPH = (TextBox) layoutSlide.getPlaceholder(phType, phIdx);
            if (layoutPH != null)
                ndXfrm = layoutPH.getNdXfrm();
            // Masters are scanned without a break, so when several masters have a matching
            // placeholder with a transform, the last one in the list wins.
            if (ndXfrm == null) {
                for (SlideMaster master : (List<SlideMaster>) parser.presentation.getMasters()) {
                    TextBox masterPH = (TextBox) master.getPlaceholder(phType, phIdx);
                    if (masterPH != null && masterPH.getNdXfrm() != null) {
                        ndXfrm = masterPH.getNdXfrm();
                    }
                }
            }
        }

        if (ndXfrm == null)
            return;
        XmlElement offElem = ndXfrm.getFirstDescendent("a:off");
        // Integer.parseInt throws NumberFormatException if an offset or extent attribute is not a
        // plain integer.
        int x = Integer.parseInt(offElem.getAttribute("x").getValue());
        int y = Integer.parseInt(offElem.getAttribute("y").getValue());

        XmlElement extElem = ndXfrm.getFirstDescendent("a:ext");

        int cx = Integer.parseInt(extElem.getAttribute("cx").getValue());
        int cy = Integer.parseInt(extElem.getAttribute("cy").getValue());


        parser.pictElem.getLeft().setValue(OfficeXmlUtil.emuToTwips(x));
        parser.pictElem.getTop().setValue(OfficeXmlUtil.emuToTwips(y));
        // Width and height are held to at least 1, while the Copy setters below receive the
        // unclamped converted values.
        parser.pictElem.getHeight().setValue(Math.max(OfficeXmlUtil.emuToTwips(cy), 1));
        parser.pictElem.getWidth().setValue(Math.max(OfficeXmlUtil.emuToTwips(cx), 1));

        parser.pictElem.setLeftCopy(OfficeXmlUtil.emuToTwips(x));
        parser.pictElem.setTopCopy(OfficeXmlUtil.emuToTwips(y));
        parser.pictElem.setDisplayHeightCopy(OfficeXmlUtil.emuToTwips(cy));
        parser.pictElem.setDisplayWidthCopy(OfficeXmlUtil.emuToTwips(cx));

        parser.pictElem.getWrap().setValue((byte) 110);
        parser.pictElem.getPositionHorizontalRelative().setValue((byte) 2);
        parser.pictElem.getPositionVerticalRelative().setValue((byte) 2);

        parser.pictElem.getPadding().getLeft().setValue(0);
        parser.pictElem.getPadding().getRight().setValue(0);
        parser.pictElem.getPadding().getTop().setValue(0);
        parser.pictElem.getPadding().getBottom().setValue(0);

        parser.pictElem.setShapeTreeElement(parser.currentShape);

        int l;
        int r;
        int b;
        int t;
        // A srcRect edge missing from the element counts as 0, and a present one is read as an
        // integer out of 100000.
        if (((Picture) parser.currentShape).doesPrExist("a:srcRect")) {
            XmlElement srcRect = ((Picture) parser.currentShape).getFirstDescendent("a:srcRect");
            if ((srcRect.getAttribute("l")) == null)
                l = 0;
            else
                l = Integer.parseInt((srcRect.getAttribute("l")).getValue());

            if ((srcRect.getAttribute("r")) == null)
                r = 0;
            else
                r = Integer.parseInt((srcRect.getAttribute("r")).getValue());

            if ((srcRect.getAttribute("b")) == null)
                b = 0;
            else
                b = Integer.parseInt((srcRect.getAttribute("b")).getValue());

            if ((srcRect.getAttribute("t")) == null)
                t = 0;
            else
                t = Integer.parseInt((srcRect.getAttribute("t")).getValue());

            //AdjustPictSizeAfterCropping
            int xbounding = parser.pictElem.getLeft().getValue();
            int ybounding = parser.pictElem.getTop().getValue();
            int hbounding = parser.pictElem.getHeight().getValue();
            int wbounding = parser.pictElem.getWidth().getValue();
            int ww = 100000;
            // Take width 1000, height 500, l 10000, t 5000, with r and b at 0. Left moves back by
            // 2*1000*10000/100000 = 200 and top by 500*5000/100000 = 25. Width grows to 1200 and
            // height to 525, and integer division truncates each term.
            int xNew = xbounding - (2 * wbounding * l) / ww;
            parser.pictElem.getLeft().setValue(xNew);
            int yNew = ybounding - (hbounding * t) / ww;
            parser.pictElem.getTop().setValue(yNew);
            int wNew = wbounding + (2 * wbounding * r) / ww + (2 * wbounding * l) / ww;
            wNew = Math.max((wbounding + (2 * wbounding * r) / ww + (2 * wbounding * l) / ww), 1);
            parser.pictElem.getWidth().setValue(wNew);
            int hNew = hbounding + (hbounding * t) / ww + (hbounding * b) / ww;
            hNew = Math.max((hbounding + (hbounding * t) / ww + (hbounding * b) / ww), 1);
            parser.pictElem.getHeight().setValue(hNew);

            // The full size divides out the cut fractions. With the numbers above, 1200/(1 - 0.1 -
            // 0) is about 1333.3, truncated to 1333, giving a left crop of 10000*1333/100000 +
            // 0.5, cast down to 133. Height gives 525/0.95, truncated to 552, and a top crop of
            // 28.
            float fullPictWidth = (int) (parser.pictElem.getWidth().getValue() /
                    ((1 - ((float) l) / 100000) - ((float) r) / 100000));
            float fullPictHeight = (int) (parser.pictElem.getHeight().getValue() /
                    ((1 - ((float) t) / 100000) - ((float) b) / 100000));
            // A zero edge leaves its crop value untouched instead of writing 0.
            if (l != 0)
                parser.pictElem.getCrop().getLeft().setValue((int) ((l * fullPictWidth) / 100000 + 0.5f));
            if (r != 0)
                parser.pictElem.getCrop().getRight().setValue((int) ((r * fullPictWidth) / 100000 + 0.5f));
            if (t != 0)
                parser.pictElem.getCrop().getTop().setValue((int) ((t * fullPictHeight) / 100000 + 0.5f));
            if (b != 0)
                parser.pictElem.getCrop().getBottom().setValue((int) ((b * fullPictHeight) / 100000 + 0.5f));
        }
        parser.pictElem.setSpTree(parser.shapeTree);

        try {
            ImageInfo imgInfo = null;
            DocHeader.PictData pictstg = parser.document.getHeader().getPicture(parser.pictElem.getImageIndex());
            // these bitmap types get their pixel size from the displayed size in twips
            if (pictstg.getBitmapType() == 9 ||
                    pictstg.getBitmapType() == 7) {
                // Adding 720 rounds the twips-to-pixel conversion at 1440 twips per inch. For
                // example, 2880 twips at 96 dpi gives (276480 + 720)/1440 = 192.
                parser.pictElem.setPixelWidth((parser.pictElem.getWidth().getValue() * parser.dpi +
                        720) /
                        1440);
                parser.pictElem.setPixelHeight((parser.pictElem.getHeight().getValue() * parser.dpi +
                        720) /
                        1440);
                // This early return skips reading the bitmap header, so only the pixel sizes are
                // set and xScale and yScale are left as they were.
                return;
            }
            if (imgInfo == null)
                imgInfo = ImageHandler.readBitmapHeader(parser.document.getHeader()
                        .getPicture(parser.pictElem.getImageIndex()).getData(), pictstg.getBitmapType(), parser.dpi,
                        parser.dpi);

            parser.pictElem.setPixelWidth(imgInfo.getSizeX());
            parser.pictElem.setPixelHeight(imgInfo.getSizeY());

            // Scale is a percentage, since 72*20 is 1440 twips per inch: displayed width plus both
            // crops, turned into pixels at the image dpi, is compared with the image's pixel
            // width. For example, 1440 twips at 96 dpi for a 96-pixel image gives
            // 1440*100*96/(96*1440) = 100. A dpi of -1 from the header falls back to parser.dpi.
            int scalex = (parser.pictElem.getWidth().getValue() +
                    parser.pictElem.getCrop().getLeft().getValue() +
                    parser.pictElem.getCrop().getRight().getValue()) * 100 *
                    (imgInfo.getDpiX() == -1 ? parser.dpi : imgInfo.getDpiX()) /
                    (imgInfo.getSizeX() * 72 * 20);
            // The result is floored at 1, so a very small displayed picture never gets a zero
            // scale.
            parser.pictElem.getxScale().setValue(Math.max(scalex, 1));

            int scaley = (parser.pictElem.getHeight().getValue() +
                    parser.pictElem.getCrop().getTop().getValue() +
                    parser.pictElem.getCrop().getBottom().getValue()) *
                    100 *
                    (imgInfo.getDpiY() == -1 ? parser.dpi : imgInfo.getDpiY()) /
                    (imgInfo.getSizeY() * 72 * 20);
            parser.pictElem.getyScale().setValue(Math.max(scaley, 1));
        } catch (IOException e) {
            // An IOException from reading the picture header is rethrown as a WordMLException
            // carrying the parser's path and element depth.
            throw new WordMLException(e, 2, parser.getPath(), parser.elementDepth);
        }
    }
}
