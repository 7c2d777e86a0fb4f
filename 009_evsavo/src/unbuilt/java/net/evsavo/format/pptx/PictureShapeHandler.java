/*
 * Sets the current picture's placement, size, crop and scaling once its element closes. Opening
 * the element enters STATE_PICTURE and stores it as the style context's location. On close the
 * offset and extent come from that location's a:off and a:ext or, failing that, from a placeholder
 * shape with the same type and name in the master found through relId and then in every master.
 * Fixed wrapping and frame values, the a:srcRect crop, and pixel size and scale from the stored
 * picture data follow.
 */
package net.evsavo.format.pptx;

import java.io.IOException;

import net.evsavo.document.DocHeader;
import net.evsavo.document.element.drawing.Dimensions;
import net.evsavo.document.element.drawing.ReferenceFrame;
import net.evsavo.document.element.drawing.RelativeTo;
import net.evsavo.document.element.drawing.TextWrapping;
import net.evsavo.env.image.ImageHandler;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.OpenXmlFormat.XmlAttributeMap;
import net.evsavo.format.wordml.WordMLException;
import net.evsavo.util.ImageInfo;
import net.evsavo.util.LengthUnits;
import net.evsavo.util.xml.Element2;

/**
 * This handler fills in the picture properties from its child elements.
 */
class PictureShapeHandler extends ElementHandler
    {

    @Override
    public void startElement(final PptxOutputBuilder2 builder, final String name, final XmlAttributeMap attrs) {
        builder.setState(PptxOutputBuilder2.STATE_PICTURE);
        // set location to the current element
        builder.currentStyleContext.setLocation(builder.elementStack.getLast());
        }

    /**
     * Handles the end element.
     *
     * @param builder Builder.
     * @param name    Name of last entity.
     */
    @Override
    void endElement(final PptxOutputBuilder2 builder, final String name) throws TinyException, WordMLException {
        // A location without an a:off descendant counts as missing, so the position falls back to
        // the placeholder shapes.
        Element2 loc = builder.currentStyleContext.getLocation();
        if(loc==null || loc.findDescendant("a:off")==null){
            loc = null;
            // image is content placeholder (or title etc.)
            String layoutId = builder.resolveRelId(builder.relId);
            Picture2 pict = (Picture2) builder.currentStyleContext;
            String phType=pict.getPlaceholderType();
            String phName=pict.getPlaceholderName();
            MasterSlide layout = builder.presentationContext.findMaster(layoutId);
            ShapeElement shape = (ShapeElement)layout.findShape(phType, phName);
            if(shape!=null)
                loc = shape.getLocation();
            // Every master is scanned and the loop does not break, so the last master with a
            // matching shape and location wins.
            if(loc==null){
                for(MasterSlide master : builder.presentationContext.getMasters()){
                    ShapeElement masterShape = (ShapeElement)master.findShape(phType, phName);
                    if(masterShape!=null && masterShape.getLocation()!=null)
                        loc=masterShape.getLocation();
                    }
                }
            }
        // When no location was found, offset and size keep whatever values currentPict already
        // had.
        if (loc != null) {
            Element2 off = loc.findDescendant("a:off");
            int osx = Integer.parseInt(off.getAttribute("x").getText());
            int osy = Integer.parseInt(off.getAttribute("y").getText());

            Element2 ext = loc.findDescendant("a:ext");
            int extx = Integer.parseInt(ext.getAttribute("cx").getText());
            int exty = Integer.parseInt(ext.getAttribute("cy").getText());

            builder.currentPict.offsetX=LengthUnits.emuToTwips( osx);
            builder.currentPict.offsetY=LengthUnits.emuToTwips( osy);

            // Dimensions get at least 1 twip per side, while setWidth and setHeight below take the
            // unclamped converted values.
            builder.currentPict.setSize(new Dimensions(Math.max(LengthUnits.emuToTwips( extx), 1), Math.max(LengthUnits.emuToTwips( exty), 1)));
            builder.currentPict.setLeft(LengthUnits.emuToTwips( osx));
            builder.currentPict.setTop(LengthUnits.emuToTwips( osy));
            builder.currentPict.setHeight(LengthUnits.emuToTwips( exty));
            builder.currentPict.setWidth(LengthUnits.emuToTwips( extx));
        }
        // These fixed wrapping, relative-to and frame codes and zero margins apply to every
        // picture, located or not.
        builder.currentPict.wrapping =new TextWrapping((byte) 110);
        builder.currentPict.relativeTo =new RelativeTo((byte) 2);
        builder.currentPict.frame =new ReferenceFrame((byte) 2);
        builder.currentPict.setMargins(0, 0, 0, 0);
        builder.currentPict.setShape(builder.currentStyleContext);

        if (((Picture2) builder.currentStyleContext).hasProperty("a:srcRect")){
            Element2 e = ((Picture2) builder.currentStyleContext).findElement("a:srcRect");

            // crop
            int l, r, t, b;
            // Each absent side counts as 0; the code treats 100000 as the whole image, the
            // DrawingML thousandths-of-a-percent scale.
            l = e.getAttribute("l")==null ? 0 : Integer.valueOf(e.getAttribute("l").getText());
            r = e.getAttribute("r")==null ? 0 : Integer.valueOf(e.getAttribute("r").getText());
            b = e.getAttribute("b")==null ? 0 : Integer.valueOf(e.getAttribute("b").getText());
            t = e.getAttribute("t")==null ? 0 : Integer.valueOf(e.getAttribute("t").getText());

            int x = builder.currentPict.getX(), y = builder.currentPict.getY(), h = builder.currentPict.getHeight(), w = builder.currentPict.getWidth();
            // The left term is doubled but the top term is not: with w=1000, h=800, l=5000 and
            // t=10000, x moves back by 100 and y by 80.
            x = x - 2 * w * l / 100000;
            builder.currentPict.offsetX=x;
            y = y - h * t / 100000;
            builder.currentPict.offsetY=y;
            // With w=1000 and l=r=5000 the width becomes 1000+100+100=1200; with h=800 and
            // t=b=10000 the height becomes 800+80+80=960.
            w = w + 2 * w * r / 100000 + 2 * w * l / 100000;
            h = h + h * t / 100000 + h * b / 100000;
            builder.currentPict.setSize(new Dimensions(Math.max(w, 1), Math.max(h, 1)));

            // Each factor is the current size divided by the remaining fraction and truncated; a
            // width of 1200 with l=r=5000 gives 1200/0.9, so 1333.
            float factorx = (int)(builder.currentPict.getWidth() /(1- (float) l / 100000-(float)r/100000));
            float factory = (int)(builder.currentPict.getHeight() /(1-(float)t/100000-(float)b/100000));
            // Non-zero crops become the factor's units, rounded to nearest: l=5000 with factor
            // 1333 gives (int)(66.65+0.5)=67, while a zero crop stays 0.
            if(l!=0) l=(int)(l*factorx/100000+0.5f);
            if(r!=0) r=(int)(r*factorx/100000+0.5f);
            if(t!=0) t=(int)(t*factory/100000+0.5f);
            if(b!=0) b=(int)(b*factory/100000+0.5f);
            builder.currentPict.setCrop(l, t, r, b);
            }

        builder.currentPict.setBlip(builder.blipInfo);
        try
            {
            DocHeader.PictData pictData;
            pictData = builder.document.clearAll().getPicture(builder.currentPict.getPictureKey());
            // For formats 9 and 7 the pixel size comes from defaultImageDpi alone and the method
            // returns before scaling; adding 720 rounds twips/1440, so 1000 twips at 96 dpi gives
            // 96720/1440=67.
            if ((pictData.getFormat2() == 9) || (pictData.getFormat2() == 7)) {
                // pixel size from the default dpi
                builder.currentPict.setPixelWidth((builder.currentPict.getWidth() * builder.defaultImageDpi + 720) / 1440);
                builder.currentPict.setPixelHeight((builder.currentPict.getHeight() * builder.defaultImageDpi + 720) / 1440);
                return;
                }
            // if it wasn't set yet, get it from the image header.
            ImageInfo imageInfo = null;
            if (imageInfo == null)
                imageInfo = ImageHandler.readBitmapHeader(builder.document.clearAll().getPicture(builder.currentPict.getPictureKey()).getData(), pictData.getFormat2(), builder.defaultImageDpi, builder.defaultImageDpi);
            // For every other format the pixel size comes from the header read from the stored
            // picture bytes.
            builder.currentPict.setPixelWidth(imageInfo.getSizeX());
            builder.currentPict.setPixelHeight(imageInfo.getSizeY());
            // Scale is the uncropped width in twips over the natural width, sizeX*1440/dpi, as a
            // percent: width 1440 with no crop, 96 pixels at 96 dpi gives 100; dpi -1 falls back
            // to defaultImageDpi and results below 1 become 1.
            int val = (builder.currentPict.getWidth() + builder.currentPict.getCrop().getLeft() + builder.currentPict.getCrop().getRight()) * 100 * (imageInfo.getDpiX() == -1 ? builder.defaultImageDpi : imageInfo.getDpiX()) /
                    (imageInfo.getSizeX() * 72 * 20);
            builder.currentPict.getScaleX().setValue(Math.max(val, 1));
            val = (builder.currentPict.getHeight() + builder.currentPict.getCrop().getTop() + builder.currentPict.getCrop().getBottom()) * 100 * (imageInfo.getDpiY() == -1 ? builder.defaultImageDpi : imageInfo.getDpiY()) /
                    (imageInfo.getSizeY() * 72 * 20);
            builder.currentPict.getScaleY().setValue(Math.max(val, 1));
            }
        catch (IOException e)
            {
            // A read failure is wrapped in a WordMLException that carries the part name and the
            // current depth.
            throw new WordMLException(e, 2, builder.getPartName(), builder.depth);
            }
        }
    }
