package net.evsavo.format.rtf;

import java.io.IOException;

import net.evsavo.document.DocHeader;
import net.evsavo.document.element.ElementPict;
import net.evsavo.env.Checks;
import net.evsavo.env.image.ImageHandler;
import net.evsavo.util.ImageInfo;

/**
 * Collects the hex picture data of a picture group, adds the picture to the document and sets its size.
 */
public class PictureHandler extends RtfGroupHandler {
    /**
     * Holder for the picture we are processing. It gets filled in by different tokens.
     */
    private PictInfo pictureInfo;

    /**
     * When we encounter a \sp, skipDepth records the depth where we saw it and we skip the text below it.
     */
    private int skipDepth = -1;

    /**
     * The current group depth.
     */
    private int groupDepth;

    /**
     * The depth to restore when this group is finished.
     */
    private int savedDepth;

    public PictureHandler(RtfContext c, int savedDepth) {
        super(c);
        pictureInfo = new PictInfo();
        this.savedDepth = savedDepth;
        groupDepth = context.getState() == null ? 0 : context.getState().depth();
    }

    public static class PictInfo {
        /**
         * This is the picture we are filling in.
         */
        public ElementPict element;
        /**
         * Passed on when the picture data is added to the document.
         */
        String fileName;
        int imageKey;

        public PictInfo() {
            element = new ElementPict();
            fileName = null;
            imageKey = 0;
        }
    }

    public PictInfo getPictureInfo() {
        return pictureInfo;
    }

    @Override
    public boolean flag() {
        return true;
    }

    @Override
    public void begin() throws RtfException {
        ++groupDepth;
    }

    @Override
    public void end() throws RtfException {
        --groupDepth;
        // Skipping stops once the group that held \sp closes.
        if (groupDepth < skipDepth) {
            skipDepth = -1;
        }
    }

    @Override
    public void onControlWord(RtfToken token) throws RtfException {
        // the text of a \sp group is not picture data, so skip it
        if (token.text.equals("sp")) {
            // Records the depth of the \sp group so that its text is ignored until that group
            // ends.
            skipDepth = groupDepth;
        }
    }

    @Override
    public void onText(RtfToken token) {
        if (skipDepth != -1) // if we started a skip blob ignore it
        {
            return;
        }

        // Each two hex digits make one byte, and an odd trailing digit is dropped. Example: "ff0a"
        // gives two bytes. A non-hex pair throws NumberFormatException.
        int length = token.text.length() / 2;
        byte[] binData = new byte[length];
        for (int i = 0, j = 0; i < length; ++i, j += 2) {
            binData[i] = (byte) Integer.parseInt(token.text.substring(j, j + 2), 16);
        }
        // might be a new image -- add it (if new) and store index.
        int index = context.getDocHeader().addPicture(pictureInfo.fileName, pictureInfo.imageKey, binData);
        pictureInfo.element.setImageIndex(index);
    }

    @Override
    public void finish() throws RtfException {
        // if we have a valid picture, fill in its size and add it.
        if (pictureInfo.element.isLegit()) {
            try {
                // If the header cannot be read, the pixel size stays unset and the picture is
                // still added.
                DocHeader.PictData pict = context.getDocHeader().getPicture(pictureInfo.element.getImageIndex());
                ImageInfo info = ImageHandler.readBitmapHeader(pict.getData(), pict.getBitmapType(),
                        context.pathInfo, context.options);
                // A size of -1 means unknown, so the pixel size is left unchanged.
                if (info.getSizeX() != -1 && info.getSizeY() != -1) {
                    pictureInfo.element.setPixelWidth(info.getSizeX());
                    pictureInfo.element.setPixelHeight(info.getSizeY());
                }
            } catch (IOException e) {
                Checks.ignore();
            }

            // apply the x and y scale (percent)
            if (pictureInfo.element.getxScale().getValue() != 100) {
                // Percent scale, rounded, with a minimum of 1. Example: width 1000 at 33 gives
                // (33000 + 50) / 100 = 330.
                pictureInfo.element.getWidth().setValue(Math.max(((pictureInfo.element.getWidth().getValue() * pictureInfo.element.getxScale().getValue() + 50) / 100), 1));
            }
            if (pictureInfo.element.getyScale().getValue() != 100) {
                pictureInfo.element.getHeight().setValue(Math.max(((pictureInfo.element.getHeight().getValue() * pictureInfo.element.getyScale().getValue() + 50) / 100), 1));
            }

            // Cropping is applied after scaling, with a minimum of 1. Example: 330 minus crops 100
            // and 40 gives 190.
            pictureInfo.element.getWidth().setValue(Math.max(pictureInfo.element.getWidth().getValue() - (pictureInfo.element.getCrop().getLeft().getValue() + pictureInfo.element.getCrop().getRight().getValue()), 1));
            pictureInfo.element.getHeight().setValue(Math.max(pictureInfo.element.getHeight().getValue() - (pictureInfo.element.getCrop().getTop().getValue() + pictureInfo.element.getCrop().getBottom().getValue()), 1));

            ShapeHandler shapeHandler = (ShapeHandler) context.findHandler(ShapeHandler.class);
            if (shapeHandler != null && shapeHandler.getElement() instanceof ElementPict) {
                /*
                 * we are inside a shape that holds a picture, so give the picture to the shape.
                 */

                shapeHandler.setPicture(pictureInfo.element);
            } else {
                /*
                 * no one else handles the element. Just add it.
                 */
                context.addElement(pictureInfo.element);
            }
        }

        // Runs whether or not the picture was legit.
        context.restoreDepth(savedDepth);
    }
}
