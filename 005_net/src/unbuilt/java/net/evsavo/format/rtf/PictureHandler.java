/*
 * Builds a picture element from a picture group. Hex text becomes bytes stored in the document
 * header, and the returned index is set on the element. Text inside an \sp subgroup is skipped by
 * tracking group depth. At the end a legit picture is sized from its bitmap header, scaled by its
 * percentages and cropped. It then goes to an enclosing shape whose current block is a picture, or
 * else to the document. The codepage captured at construction is restored last.
 */
package net.evsavo.format.rtf;

import java.io.IOException;

import net.evsavo.document.DocHeader;
import net.evsavo.document.element.ElementPict;
import net.evsavo.env.Checks;
import net.evsavo.env.image.ImageHandler;
import net.evsavo.util.ImageInfo;

/**
 * Handles a picture ({\pict...}).
 */
public class PictureHandler extends RtfDestination {

    /**
     * Optional structure for tracking more info about picture.
     */
    public static class PictInfo {
        public ElementPict element = new ElementPict();

        /**
         * Passed with the bytes to the header's addPicture; null and 0 unless set elsewhere.
         */
        String pictFormat = null;

        int pictType = 0;
    }

    private PictInfo pictInfo;

    private int codepage;

    /**
     * Group depth of an \sp group, or -1 if not in one.
     */
    private int shapeDepth = -1;

    /** Current group depth. */
    private int groupDepth;

    public PictureHandler(RtfParser sink, int curCodepage) {
        super(sink);
        pictInfo = new PictInfo();

        codepage = curCodepage;

        // Starts from the tokenizer's depth, or 0 without a font tokenizer; onStart and onClose
        // keep it current.
        groupDepth = sink.getFontTokenizer() == null ? 0 : sink.getFontTokenizer().getGroupDepth();
    }

    public PictInfo getPictInfo() {
        return pictInfo;
    }

    @Override
    public boolean acceptsText() {
        return true;
    }

    @Override
    public void onStart() throws RtfException {
        groupDepth++;
    }

    @Override
    public void onClose() throws RtfException {
        groupDepth--;
        // Leaving the group that held \sp ends skip mode, so later hex text is read again.
        if (groupDepth < shapeDepth)
            shapeDepth = -1;
    }

    @Override
    public void onToken(RtfToken tk) throws RtfException {

        if (tk.text.equals("sp")) {
            // Records the depth where \sp appeared; onText ignores text until that depth is left.
            shapeDepth = groupDepth;
        }

    }

    /** Process the \pict data. */
    @Override
    public void onText(RtfToken xk) {
        if (shapeDepth != -1) {
            return;
        }

        // Two hex digits make one byte, e.g. "ff00" gives 255 and 0, stored as -1 and 0; an odd
        // last digit is dropped.
        int nBytes = xk.text.length() / 2;
        byte[] bytes = new byte[nBytes];
        for (int iByte = 0, iText = 0; iByte < nBytes; iByte++, iText += 2) {
            bytes[iByte] = (byte) Integer.parseInt(xk.text.substring(iText, iText + 2), 16);
        }

        // Each text token stores a new picture and overwrites the element's index, so the element
        // keeps the last one.
        int offset = sink.getHeader4().addPicture(pictInfo.pictFormat, pictInfo.pictType, bytes);

        pictInfo.element.setImageIndex(offset);

    }

    /**
     * At the end of the picture, sizes it and adds it to the enclosing shape or the document.
     */
    @Override
    public void onEnd() throws RtfException {

        if (pictInfo.element.isLegit()) {
            // read the pixel size from the image data.
            try {
                DocHeader.PictData pictData = sink.getHeader4().getPicture(pictInfo.element.getImageIndex());
                ImageInfo ii = ImageHandler.readBitmapHeader(pictData.getData(), pictData.getBitmapType(),
                        sink.dpi, sink.dpi);
                // A size of -1 means the header gave none, and the pixel size is then left as it
                // was.
                if (ii.getSizeX() != -1 && ii.getSizeY() != -1) {
                    pictInfo.element.setPixelWidth(ii.getSizeX());
                    pictInfo.element.setPixelHeight(ii.getSizeY());
                }
            }
            catch (IOException e) {
                Checks.trap();
            }

            // Scale is a percent rounded half up with a floor of 1, e.g. width 300 at 50 gives
            // (15000+50)/100 = 150.
            if (pictInfo.element.getxScale().getValue() != 100)
                pictInfo.element.getWidth().setValue(Math.max((pictInfo.element.getWidth().getValue() *
                    pictInfo.element.getxScale().getValue() + 50) / 100, 1));
            if (pictInfo.element.getyScale().getValue() != 100)
                pictInfo.element.getHeight().setValue(Math.max((pictInfo.element.getHeight().getValue() *
                    pictInfo.element.getyScale().getValue() + 50) / 100, 1));
            // do crop after scaling

            pictInfo.element.getWidth().setValue(Math.max(pictInfo.element.getWidth().getValue() -
                    (pictInfo.element.getCrop().getLeft().getValue() + pictInfo.element.getCrop().getRight()
                            .getValue()), 1));
            // Crop is subtracted after scaling, never below 1, e.g. height 150 with top 20 and
            // bottom 30 gives 100.
            pictInfo.element.getHeight().setValue(Math.max(pictInfo.element.getHeight().getValue() -
                    (pictInfo.element.getCrop().getTop().getValue() + pictInfo.element.getCrop().getBottom()
                            .getValue()), 1));

            ShapeHandler shape = (ShapeHandler) sink.findCommand(ShapeHandler.class);
            // A shape takes the picture only while its current block is still a picture; after it
            // became a textbox the picture is added directly.
            if (shape != null && shape.getCurrentBlock() instanceof ElementPict)
                shape.setPict(pictInfo.element);
            else
                sink.addElement(pictInfo.element);
        }
        // Restored whether or not the picture was legit.
        sink.setCodepage2(codepage);
    }
}
