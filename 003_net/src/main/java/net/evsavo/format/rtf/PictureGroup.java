package net.evsavo.format.rtf;

import java.io.IOException;

import net.evsavo.document.DocHeader;
import net.evsavo.document.element.ElementPict;
import net.evsavo.env.DebugTrace;
import net.evsavo.env.image.ImageHandler;
import net.evsavo.util.ImageInfo;

public class PictureGroup extends DocumentBuilder {
/**
 * The depth when we find a \\sp. If this is not -1, we are inside an \\sp and we ignore text.
 */
    private int dataDepth;
    private PictInfo pictInfo;
    // current depth
    private int depth;
    /**
     * The reader's font collection when this group began. finishGroup restores it.
     */
    private int fontCollection;

    public PictInfo getPictInfo() {
        return pictInfo;
    }

    /**
     * The picture being read and the settings for its data.
     */
    public static class PictInfo {
        /**
         * the picture element being built.
         */
        public ElementPict pict;


        String imageName;
        int bitmapType;


        public PictInfo() {
            pict = new ElementPict();
            imageName = null;
            bitmapType = 0;
        }
    }


    public PictureGroup(RtfReader rr, int fontCollection) {
        super(rr);
        dataDepth = -1;
        pictInfo = new PictInfo();
        this.fontCollection = fontCollection;
        // Starts from the import font's nesting depth, or 0 when the reader has none.
        depth = rr.getImportFont() == null ? 0 : rr.getImportFont().getGroupDepth();
    }


    @Override
    public boolean isCapturing() {
        return true;
    }

    /**
     * A nested group starts.
     *
     * @throws RtfException if error parsing the output.
     */
    @Override
    public void startGroup() throws RtfException {
        depth++;
    }


    @Override
    public void endGroup() throws RtfException {
        depth--;

        // Leaving the \sp group that set dataDepth ends the skipped region.
        if (depth < dataDepth)
            dataDepth = -1;       // finished with data, so resume parsing
    }


    @Override
    public void handleControl(RtfToken token) throws RtfException {
        // Hex text stays ignored from here until the group closes below this depth.
        if (token.text.equals("sp"))
            dataDepth = reader.getImportFont() == null ? depth : reader.getImportFont().getGroupDepth();
    }

    /**
     * Decode this hex data and add it as the picture's image.
     *
     * @param token Token to handle.
     */
    @Override
    public void handleText(RtfToken token) {

        if (dataDepth != -1) {
            return;      // do not save hex from data in {\sp blocks.
        }

        // Two hex digits make one byte, so "0aff" becomes {0x0a, 0xff}. An odd trailing digit is
        // dropped, and a non-hex pair throws NumberFormatException.
        int iLen = token.text.length()/2;
        byte[] abData = new byte[iLen];
        for (int x = 0, ihi = 0; x < iLen; x++, ihi += 2)
            abData[x] = (byte) Integer.parseInt(token.text.substring(ihi, ihi + 2), 16);

        // Every text token adds a separate picture. The element keeps the index of the last one
        // added.
        int iImageIndex = reader.getDocHeader().addPicture(pictInfo.imageName, pictInfo.bitmapType, abData);
        pictInfo.pict.setImageIndex(iImageIndex);
    }


    @Override
    public void finishGroup() throws RtfException {

        if (pictInfo.pict.isLegit()) {

            // figure out picture size if we have not figured it.
            try {
                DocHeader.PictData picture = reader.getDocHeader().getPicture(pictInfo.pict.getImageIndex());
                // A size of -1 means the header gave no size, so the pixel size stays as it was.
                ImageInfo size = ImageHandler.readBitmapHeader(picture.getData(), picture.getBitmapType(), reader.dpi, reader.dpi);
                if (size.getSizeX() != -1 && size.getSizeY() != -1){
                    pictInfo.pict.setPixelWidth(size.getSizeX());
                    pictInfo.pict.setPixelHeight(size.getSizeY());
                }
            }
            catch (IOException e) {
                // A header read failure is only traced. The picture is still sized and added.
                DebugTrace.trace();
            }


            // handle scaling first.
            if (pictInfo.pict.getxScale().getValue() != 100)
                pictInfo.pict.getWidth().setValue(
                        Math.max((pictInfo.pict.getWidth().getValue() *
                                pictInfo.pict.getxScale().getValue() + 50) / 100,
                                1 )
                );
            if (pictInfo.pict.getyScale().getValue() != 100)
                pictInfo.pict.getHeight().setValue(
                        Math.max((pictInfo.pict.getHeight().getValue() *
                                pictInfo.pict.getyScale().getValue() + 50) / 100,
                                1 )
                );

            // apply crop.
            pictInfo.pict.getWidth().setValue( Math.max(
                                   pictInfo.pict.getWidth().getValue() - (pictInfo.pict.getCrop().getLeft() +
                                   pictInfo.pict.getCrop().getRight()), 1)
            );
            pictInfo.pict.getHeight().setValue( Math.max(pictInfo.pict.getHeight().getValue() - (pictInfo.pict.getCrop().getTop() +
                                   pictInfo.pict.getCrop().getBottom()), 1)
            );

            // Inside a shape whose current block is a picture, the shape takes this picture and
            // keeps the properties it has read. Otherwise the picture goes straight into the
            // document.
            ShapeGroup shapeGroup2 = (ShapeGroup) reader.findHandler(ShapeGroup.class);
            if (shapeGroup2 == null || !(shapeGroup2.getCurrentBlock() instanceof ElementPict)) {
                reader.addElement(pictInfo.pict);
            }
            else {
                shapeGroup2.setPict(pictInfo.pict);
            }

        }

        // restore the previous font collection
        reader.setFontCollection(fontCollection);
    }
}
