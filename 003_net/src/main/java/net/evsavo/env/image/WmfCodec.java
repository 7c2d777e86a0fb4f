/*
 * Converts between Windows metafiles and raster images. toWmfBytes wraps a bitmap in a placeable
 * metafile that holds a single StretchDIBits record. readInfo and readImage parse placeable, bare
 * standard or enhanced headers; readImage renders by replaying every record onto a Java2D canvas.
 * Each read builds a fresh instance whose fields hold the device-context state that records
 * change: the input stream, the window, viewport and world transform, the selected pen, brush and
 * font, the text settings and the object list. Rendering must run resetState, set the extents from
 * the header, pass checkCanvasSize and call newCanvas before any record is decoded, because the
 * handlers draw through the graphics field and map coordinates through those extents.
 */
package net.evsavo.env.image;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.font.TextAttribute;
import java.awt.font.TextLayout;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.AttributedString;
import java.util.ArrayList;
import java.util.List;

import net.evsavo.env.DebugTrace;
import net.evsavo.util.AssertException;
import net.evsavo.util.FullImage;
import net.evsavo.util.ImageInfo;

import org.apache.log4j.Logger;

/**
 * Windows MetaFile (WMF) reading and writing routine. It reads placeable and standard header
 * metafiles as well as metafiles with an enhanced (EMF) header, and writes a bitmap as a placeable
 * metafile.<br/>
 * <br/>
 * Since the file format doesn't contain information about its content, one must read through the
 * entire file, decoding each record in order to completely read the file.<br/>
 * <br/>
 * There are a lot of records ignored. Error checking is incomplete.
 * <p/>
 * Major methods:
 * <ul>
 * <li>toWmfBytes - returns the given image as a WMF file in a byte array.</li>
 * <li>readInfo - reads the WMF images header information.</li>
 * <li>readImage - reads the WMF image.</li>
 * </ul>
 */

public class WmfCodec implements ImageObserver {

    private static Logger log = Logger.getLogger(WmfCodec.class);

    /**
     * Builds the metafile in memory. The bitmap from ImageHandler.bitmapToBitmap loses its first
     * 14 bytes, and the rest is embedded as the DIB of one StretchDIBits record. x and y become
     * the right and bottom of the placeable bounding box at 1440 units per inch, so a reader at 96
     * dpi turns x = 2880 into an image 192 pixels wide.
     */
    public static byte[] toWmfBytes(FullImage bitmapBytes, int x, int y) throws IOException {
        ByteArrayOutputStream s = new ByteArrayOutputStream();
        MetaOutputStream out = new MetaOutputStream(s);
        FullImage png = ImageHandler.bitmapToBitmap(bitmapBytes, 4);
        int count = png.getData().length;
        // dibSize is the byte count copied into the StretchDIBits record; the word-count fields
        // below round it up, so 1001 bytes count as 501 words.
        int dibSize = count - 14;

        // Placeable Metafile Header - 22 bytes
        out.writeDword(0x9AC6CDD7);
        // Handle word, then the left and top of the bounding box. With both edges at zero, x and y
        // alone fix the size that placeableInfo and placeableRender compute.
        out.writeWord(0);
        out.writeWord(0);
        out.writeWord(0);
        out.writeWord(x);
        out.writeWord(y);
        out.writeWord(1440); // resolution: 1440 twips per inch
        // Reserved dword. The checksum that follows XORs x, y and the resolution into a fixed
        // constant, so only these three words make it differ between files.
        out.writeDword(0);
        // header checksum
        out.writeWord(0xf61b ^ x ^ y ^ (1440 & 0xffff));

        // Standard Header - 18 bytes
        out.writeWord(1); // Metafile type in memory
        out.writeWord(9); // Header size, always this
        out.writeWord(0x300); // Version, always this
        // The file size counts the DIB plus the fixed record bytes; the readers here skip the
        // whole standard header after the placeable one and never use it.
        out.writeDword((dibSize + 100) / 2); // file size in words

        out.writeWord(1); // number of objects
        // StretchDIBits is the largest record, so its length is also the maximum record length: 13
        // words of fixed fields plus the DIB rounded up to whole words. With a 1001-byte DIB both
        // fields hold 514.
        out.writeDword(13 + (dibSize + 1) / 2); // maximum record length
        out.writeWord(0); // numParams

        // SetMapMode - 8 bytes
        out.writeDword(4); // record length
        // placeableRender asserts that the map mode read from this record is 7 or 8.
        out.writeWord(0x103); // record Function
        out.writeWord(8); // anisotropic, device does non-square pixels
        // SetWindowOrg - 10 bytes
        out.writeDword(5);
        // A window origin of 0,0 means scalePoint subtracts nothing when this file is read back.
        out.writeWord(0x20b);
        out.writeWord(0);
        out.writeWord(0);
        // SetWindowExt - 10 bytes
        out.writeDword(5);
        out.writeWord(0x20c);
        // Height is written before width, and placeableRender reads winExtY first to match. On
        // reading, the window extent is the bitmap size while the viewport comes from the bounding
        // box, so a 200-pixel-wide bitmap with x = 2880 at 96 dpi is drawn 192 pixels wide.
        out.writeWord(png.getSizeY());
        out.writeWord(png.getSizeX());
        // StretchDIBits - 6 bytes pre image
        out.writeDword(13 + (dibSize + 1) / 2);
        // The parameters that follow come in reverse order, height before width and y before x,
        // which is the order placeableRender reads them. On reading, everything after the fixed 26
        // bytes goes to drawDib: 514 words are 1028 bytes, minus 26 leaves 1002 bytes of DIB.
        out.writeWord(0xb41);
        // StretchDIBits - 22 bytes param list
        out.writeDword(0xCC0020); // Boolean operator for merge with background
                                  // colour
        out.writeWord(png.getSizeY()); // source height in source bitmap pixels
        out.writeWord(png.getSizeX()); // source width in source bitmap pixels
        out.writeWord(0); // ySrc - y source coordinate in source bitmap pixels
        out.writeWord(0); // xSrc - x source coordinate in source bitmap pixels
        out.writeWord(png.getSizeY()); // destination rect height, logical (height)
        out.writeWord(png.getSizeX()); // destination rect width, logical (width)
        out.writeWord(0); // destination rect top , logical
        out.writeWord(0); // xDest - destination rect left, logical
        // embedded image
        out.write(png.getData(), 14, dibSize); // skip the first 14 bytes, they aren't used by the
                                               // WMF format
        // EOF - 6 bytes
        out.writeDword(3);
        // Function word zero after the size 3 completes the closing record.
        out.writeWord(0);
        // Flushes so that any bytes held in MetaOutputStream reach the byte array stream before
        // its contents are copied out.
        out.flush();

        return s.toByteArray();
    }

    /**
     * Header-only parse: no canvas is created and no records are replayed. For a bare standard
     * header the size comes back as -1 by -1, because such a file carries no bounds.
     */
    public static ImageInfo readInfo(InputStream input, int resX, int resY) throws IOException {
        WmfCodec codec = new WmfCodec();
        return codec.parseInfo(input, resX, resY);
    }

    /**
     * Read the image from the given input stream.
     * 
     * @param input InputStream containing the WMF image to read.
     * @param resX X resolution for pixel.
     * @param resY Y resolution for pixel.
     * @param sizeX width in twips, used for metafiles without a placeable header.
     * @param sizeY height in twips, used for metafiles without a placeable header.
     * @return the rendered image.
     * @throws IOException Thrown for problems reading the stream.
     */
    public static BufferedImage readImage(InputStream input, int resX, int resY, int sizeX,
            int sizeY) throws IOException {
        // A new instance per call keeps one file's drawing state from leaking into the next.
        WmfCodec codec = new WmfCodec();
        return codec.parseImage(input, resX, resY, sizeX, sizeY);
    }

    /**
     * Instances are made only by readInfo and readImage, each for one parse.
     */
    private WmfCodec() {
        super();
    }

    // initialize the graphics current values
    private void resetState() {
        // Text draws black. The white background is painted behind text only after an opaque
        // SetBkMode sets bkMode to true.
        textColor = new Color(0, 0, 0);
        bkColor = new Color(255, 255, 255);
        bkMode = false;

        // Baseline-left alignment lets drawText skip any offset, because TextLayout.draw already
        // anchors at the left end of the baseline.
        textVAlign = WINGDI.TA_BASELINE;
        textHAlign = WINGDI.TA_LEFT;

        // The transform and extents must be set before the stock pens and fonts below are built,
        // because their constructors call scalePoint and scaleX. Extents of 1 avoid a division by
        // zero and keep the stock font height at 12.
        offsetX = offsetY = 0;
        winOrgX = winOrgY = 0;
        winExtY = winExtX = 1;
        viewExtX = viewExtY = 1;
        m11 = 1;
        m12 = 0;
        dx = 0;
        m21 = 0;
        m22 = 1;
        dy = 0;

        pen = new MetaPen(WINGDI.PS_SOLID, 1, new Color(0, 0, 0));
        // objects receives created objects. objectTable holds stock objects, reached by
        // selectObject through indexes that carry a high flag bit. The null slots 5 and 8 make
        // selectObject clear the brush or pen instead of selecting something.
        objects = new ArrayList();
        objectTable = new MetaObject[17];
        objectTable[WINGDI.STOCK_WHITE_BRUSH] = new MetaBrush(WINGDI.BS_SOLID, new Color(255, 255,
                255), WINGDI.HS_HORIZONTAL);
        objectTable[WINGDI.STOCK_LTGRAY_BRUSH] = new MetaBrush(WINGDI.BS_SOLID, new Color(192, 192,
                192), WINGDI.HS_HORIZONTAL);
        objectTable[WINGDI.STOCK_GRAY_BRUSH] = new MetaBrush(WINGDI.BS_SOLID, new Color(128, 128,
                128), WINGDI.HS_HORIZONTAL);
        objectTable[WINGDI.STOCK_DKGRAY_BRUSH] = new MetaBrush(WINGDI.BS_SOLID, new Color(64, 64,
                64), WINGDI.HS_HORIZONTAL);
        objectTable[WINGDI.STOCK_BLACK_BRUSH] = new MetaBrush(WINGDI.BS_SOLID, new Color(0, 0, 0),
                WINGDI.HS_HORIZONTAL);
        objectTable[WINGDI.STOCK_NULL_BRUSH] = null;
        objectTable[WINGDI.STOCK_WHITE_PEN] = new MetaPen(WINGDI.PS_SOLID, 1, new Color(255, 255,
                255));
        objectTable[WINGDI.STOCK_BLACK_PEN] = new MetaPen(WINGDI.PS_SOLID, 1, new Color(0, 0, 0));
        objectTable[8] = null;
        objectTable[9] = null;
        objectTable[10] = new MetaFont(12, 0, false, false, false, false, WINGDI.ANSI_CHARSET,
                "Courier New");
        objectTable[11] = new MetaFont(12, 0, false, false, false, false, WINGDI.ANSI_CHARSET,
                "Courier New");
        objectTable[12] = new MetaFont(12, 0, false, false, false, false, WINGDI.ANSI_CHARSET,
                "Arial");
        objectTable[13] = new MetaFont(12, 0, false, false, false, false, WINGDI.ANSI_CHARSET,
                "Arial");
        objectTable[14] = new MetaFont(12, 0, false, false, false, false, WINGDI.ANSI_CHARSET,
                "Arial");
        objectTable[15] = null;
        objectTable[16] = new MetaFont(12, 0, false, false, false, false, WINGDI.ANSI_CHARSET,
                "Courier New");

        // The initial selection is the white brush, the black pen and the stock font at slot 14,
        // so records that draw before any SelectObject still have objects to use.
        brush = (MetaBrush) objectTable[WINGDI.STOCK_WHITE_BRUSH];
        pen = (MetaPen) objectTable[WINGDI.STOCK_BLACK_PEN];
        font = (MetaFont) objectTable[14];
    }

    /**
     * Parse and return the image's information from the given stream.
     */
    private ImageInfo parseInfo(InputStream wmfStream, int resX, int resY) throws IOException {
        // create a data stream
        input = new MetaInputStream(wmfStream);

        // The first dword picks the header family. The placeable signature, or the type and
        // header-size words of a bare standard header, go to placeableInfo; any other value is
        // tried as an enhanced header.
        int signature = input.readDword();
        if ((signature == 0x9ac6cdd7) || (signature == 0x00090001))
            return placeableInfo(signature, resX, resY);

        return standardInfo(signature, resX, resY);
    }

    /**
     * Parse and return the image from the given stream.
     */
    private BufferedImage parseImage(InputStream wmfStream, int resX, int resY, int sizeX, int sizeY)
            throws IOException {
        // create a data stream
        input = new MetaInputStream(wmfStream);

        // Same dispatch as parseInfo. The header readers continue from the current stream
        // position, so they must be entered right after this dword.
        int signature = input.readDword();
        if ((signature == 0x9ac6cdd7) || (signature == 0x00090001))
            return placeableRender(signature, resX, resY, sizeX, sizeY);

        return standardRender(signature, resX, resY);
    }

    /**
     * Get information about a metafile with an enhanced (EMF) header<br>
     * 
     * @param signature the first header dword (record type)
     * @param dpiX X resolution for pixel
     * @param dpiY Y resolution for pixel
     * @return ImageInfo header parameters for this file
     * @throws IOException if the file does not have this header format
     */
    private ImageInfo standardInfo(int signature, int dpiX, int dpiY) throws IOException {
        // Only 0x0001 is accepted as the type of the enhanced header record; any other value ends
        // parsing here.
        if (signature != 0x0001)
            throw new IOException("Not a windows metafile");

        // A header shorter than 88 bytes cannot hold the fields read below.
        if (input.readDword() < 88) // minimum header size
            throw new IOException("Not a windows metafile");

        // The 16 skipped bytes come before the frame rectangle that is read next.
        input.skip(16); // not needed, skip
        int x1 = input.readDword();
        int y1 = input.readDword();
        int x2 = input.readDword();
        int y2 = input.readDword();

        // Dividing by 2540 treats the frame as hundredths of a millimetre, 2540 to the inch, so a
        // frame 5080 wide at 96 dpi gives 192 pixels. Window and viewport start out equal, so
        // points map 1:1 until records change them.
        winExtX = viewExtX = (dpiX * (x2 - x1)) / 2540;
        winExtY = viewExtY = (dpiY * (y2 - y1)) / 2540;

        // it is always this value
        if (input.readDword() != 0x464D4520)
            throw new IOException("Not a windows metafile");

        return new ImageInfo(winExtX, winExtY, dpiX, dpiY, 8);
    }

    private BufferedImage standardRender(int signature, int dpiX, int dpiY) throws IOException {
        resetState();
        // An empty object fills slot 0. Objects that the file creates at index 1 onward then
        // append at their own positions instead of being placed by storeObject's free-slot search,
        // so later SelectObject and DeleteObject indexes line up.
        storeObject(new MetaEmpty(), 0);

        if (signature != 0x0001)
            throw new IOException("Not a windows metafile");

        // The header size also decides where the first record starts.
        int headerSize = input.readDword(); // header size in bytes
        if (headerSize < 88) // minimum header size
            throw new IOException("Not a windows metafile");

        input.skip(16); // not needed, skip
        int x1 = input.readDword();
        int y1 = input.readDword();
        int x2 = input.readDword();
        int y2 = input.readDword();

        viewExtX = winExtX = (dpiX * (x2 - x1)) / 2540;
        viewExtY = winExtY = (dpiY * (y2 - y1)) / 2540;

        // it is always this value
        if (input.readDword() != 0x464D4520)
            throw new IOException("Not a windows metafile");

        input.skip(8); // not needed, skip
        // This dword bounds how many records the loop reads. The skip after it relies on
        // getPosition counting from the first byte of the stream: the position is 56 here, so a
        // 108-byte header skips 52 more bytes.
        int numObjects = input.readDword();
        // jump past the rest of the header
        input.skip(headerSize - input.getPosition());

        // Both extents must be positive and their product must fit in an int before newCanvas
        // allocates the pixel buffer.
        checkCanvasSize();
        BufferedImage img = newCanvas();

        // now read records
        while (numObjects-- > 0) {
            // recordStart lets each case read only the fields it needs; the skip at the bottom of
            // the loop then realigns on size + recordStart, whatever was consumed.
            int recordStart = input.getPosition();

            // Enhanced records carry the type first and the size in bytes second, unlike the
            // word-counted records in placeableRender. Type 0x000e stops the loop before its size
            // is read.
            int function = input.readDword();
            // end of file record
            if (function == 0x000e)
                break;
            int size = input.readDword(); // record size in bytes
            // A size below 4 would make the closing skip negative, so it is tolerated only for
            // type zero.
            AssertException._assert((function == 0x0000) || (size >= 4));

            switch (function) {
            // skip these as they don't effect the image in any way
            case 0x0000:
            // These types read nothing; the closing skip passes over them whole.
            case 0x0021:
            case 0x0022:
            case 0x0030:
            case 0x0031:
            case 0x0034:
            case 0x0046:
            case 0x0062:
                break;

            case 0x0009: // window extent
                // Window and viewport records only feed scalePoint and mapPoint. They change how
                // every later coordinate maps, but not the canvas size fixed by newCanvas.
                winExtX = input.readDword();
                winExtY = input.readDword();
                break;

            case 0x000a: // window origin
                winOrgX = input.readDword();
                winOrgY = input.readDword();

                DebugTrace.traceIf((winOrgX != 0) || (winOrgY != 0));
                break;

            case 0x000b: // viewport extent
                viewExtX = input.readDword();
                viewExtY = input.readDword();
                break;

            case 0x000c: // viewport origin
                // The viewport origin is subtracted after scaling in scalePoint; the assertion
                // expects it to stay zero.
                offsetX = input.readDword();
                offsetY = input.readDword();

                AssertException._assert((offsetX == 0) && (offsetY == 0));
                break;

            case 0x0011: { // map mode, only these two are expected
                int rop32 = input.readDword();
                // The map mode is only checked; the mapping itself comes solely from the extent
                // and origin records.
                AssertException._assert((rop32 == 8) || (rop32 == 7));
                break;
            }

            case 0x0012: // SetBkMode
                // Only OPAQUE turns background painting on; drawText then sets bkColor as the text
                // background.
                bkMode = input.readWord() == WINGDI.OPAQUE;
                break;

            case 0x0013:
            case 0x0014:
            case 0x0015:
            case 0x001e:
            case 0x003a:
            case 0x004b:
                // These are logged and skipped; the closing skip still moves past their data.
                log.warn("ignoring metafile command: 0x" + Integer.toHexString(function));
                break;

            case 0x0016: // SetTextAlign
                int align = input.readWord();
                setTextAlign(align);
                break;

            case 0x0018: // SetTextColor
                // The graphics colour set here is short-lived. Shapes reselect their pen or brush
                // colour, and drawText applies textColor as a text attribute.
                textColor = input.readColor();
                graphics.setColor(textColor);
                break;

            case 0x0019: // SetBkColor
                bkColor = input.readColor();
                graphics.setBackground(bkColor);
                break;

            case 0x0024: // world transform
                // Reads the 2x2 matrix and the offset. The second float is stored as m21, which
                // multiplies x when computing y; the third goes to m12, which multiplies y when
                // computing x, matching the formulas in scalePoint.
                m11 = input.readFloat();
                m21 = input.readFloat();
                m12 = input.readFloat();
                m22 = input.readFloat();
                dx = input.readFloat();
                dy = input.readFloat();
                break;

            case 0x0025: // SelectObject
                selectObject(input.readDword());
                break;

            case 0x0026: // CreatePen
            case 0x005f: { // extended CreatePen
                // Both pen records share the tail layout, and the extended one has 16 more bytes
                // before the style. Plain pens get the 0x10000 bit, which lies inside
                // PS_STYLE_MASK, so MetaPen scales their width. skip(4) passes the dword that
                // follows the width.
                int index = input.readDword();
                if (function == 0x005f)
                    input.skip(16);
                int style = input.readDword();
                // these pens always get a scaled width
                if (function == 0x0026)
                    style |= 0x10000;
                int penWidth = input.readDword();
                input.skip(4);
                createPen(index, style, penWidth, input.readColor());
                break;
            }

            case 0x0027: // CreateBrush
                // Java evaluates arguments left to right, so the four reads take index, style,
                // colour and hatch in record order.
                createBrush(input.readDword(), input.readDword(), input.readColor(),
                        input.readDword());
                break;

            case 0x0028: // DeleteObject
                deleteObject(input.readDword());
                break;

            case 0x002a: { // Ellipse
                // Corners go through scalePoint, so the world transform applies. min and abs
                // accept corners in either order, and +1 makes the box inclusive: x values 10 and
                // 4 give left 4 and width 7.
                Point pos = scalePoint(input.readDword(), input.readDword());
                Point pos2 = scalePoint(input.readDword(), input.readDword());
                int rectLeft = Math.min(pos.x, pos2.x);
                int rectTop = Math.min(pos.y, pos2.y);
                int rectWidth = Math.abs(pos2.x - pos.x) + 1;
                int rectHeight = Math.abs(pos2.y - pos.y) + 1;

                // The fill is drawn before the outline so the pen lands on top. A null brush or
                // pen, from BS_NULL or the null stock slots, skips that pass.
                if (brush != null) {
                    brush.select();
                    graphics.fillOval(rectLeft, rectTop, rectWidth, rectHeight);
                }
                if (pen != null) {
                    pen.select();
                    graphics.drawOval(rectLeft, rectTop, rectWidth, rectHeight);
                }
                break;
            }

            case 0x002b: { // Rectangle
                // Same corner handling as Ellipse: scaled corners, normalised order, inclusive
                // size, fill and then outline.
                Point pos = scalePoint(input.readDword(), input.readDword());
                Point pos2 = scalePoint(input.readDword(), input.readDword());
                int rectLeft = Math.min(pos.x, pos2.x);
                int rectTop = Math.min(pos.y, pos2.y);
                int rectWidth = Math.abs(pos2.x - pos.x) + 1;
                int rectHeight = Math.abs(pos2.y - pos.y) + 1;

                if (brush != null) {
                    brush.select();
                    graphics.fillRect(rectLeft, rectTop, rectWidth, rectHeight);
                }
                if (pen != null) {
                    pen.select();
                    graphics.drawRect(rectLeft, rectTop, rectWidth, rectHeight);
                }
                break;
            }

            case 0x004c: { // BitBlt
                // Position and extent go through mapPoint, not scalePoint, so the world transform
                // is ignored. The Math.max calls make zero or negative extents still paint one
                // pixel.
                input.skip(16);
                Point pos = mapPoint(input.readDword(), input.readDword());
                Point extent = mapPoint(input.readDword(), input.readDword());
                int rop = input.readDword();
                AssertException._assert((rop == 0xF00021) || (rop == 0xAA0029));
                // only the first raster operation paints, with the current brush
                if ((rop == 0xF00021) && (brush != null)) {
                    brush.select();
                    graphics.fillRect(pos.x, pos.y, Math.max(1, extent.x), Math.max(1, extent.y));
                }
                break;
            }

            case 0x0051: { // StretchDIBits
                // After the 16 skipped bytes the record holds the destination corner, the source
                // rectangle, the offsets and lengths of the bitmap header and bits (offsets
                // measured from recordStart), two asserted fields, and the destination size.
                input.skip(16);
                int destX = input.readDword();
                int destY = input.readDword();
                // Negative destination coordinates are clamped to 0 before scaling.
                Point destTo = scalePoint(Math.max(destX, 0), Math.max(destY, 0));
                int sourceX = input.readDword();
                int sourceY = input.readDword();
                int sourceWidth = input.readDword();
                int sourceHeight = input.readDword();
                int headerOffset = input.readDword();
                int headerLength = input.readDword();
                int bitsOffset = input.readDword();
                int bitsLength = input.readDword();
                // headerLength must fit within size, and bitsLength within what is left, so the
                // two lengths together cannot exceed the record size.
                checkLength(headerLength, size);
                checkLength(bitsLength, size - headerLength);
                AssertException._assert(input.readDword() == 0);
                AssertException._assert(input.readDword() == 0xCC0020);
                int destWidth = input.readDword();
                int destHeight = input.readDword();
                // The destination size is clipped to the viewport space to the right of and below
                // destTo before scaling. With viewExtX 192, destTo.x 100 and destWidth 150, the
                // width becomes 92.
                Point destSize = scalePoint(Math.min(destWidth, viewExtX - destTo.x),
                        Math.min(destHeight, viewExtY - destTo.y));
                // Skips forward to the bitmap header, using its offset from the record start.
                // drawDib then copies headerLength bytes, skips the gap up to the bits and copies
                // bitsLength bytes. With the header at 80, a length of 40 and the bits at 120, the
                // gap is 0.
                input.skip(headerOffset - (input.getPosition() - recordStart));
                drawDib(destTo, destSize, sourceX, sourceY, sourceWidth, sourceHeight, headerLength,
                        bitsOffset - headerOffset - headerLength, bitsLength);
                break;
            }

            case 0x0052: { // CreateFont
                int index = input.readDword();
                // Negative heights are made positive; a weight of 700 or more counts as bold.
                int height = Math.abs(input.readDword());
                input.skip(4);
                int escapement = input.readDword();
                input.skip(4);
                boolean fontBold = (input.readDword() >= 700);
                boolean fontItalic = (input.readByte() != 0x00);
                boolean fontUnderline = (input.readByte() != 0x00);
                boolean fontStrikeOut = (input.readByte() != 0x00);
                int fontCharSet = input.readByte();
                input.skip(4); // skip past the misc parameters which we will
                // ignore
                String fontTypeface = readUnicodeString(Math.min(32, 2 * size
                        - (input.getPosition() - recordStart)), true);
                // The face name is read as at most 32 UTF-16 units. readUnicodeString stops at the
                // first zero, and the closing skip moves to the next record regardless.
                createFont(index, height, escapement, fontBold, fontItalic, fontUnderline,
                        fontStrikeOut, fontCharSet, fontTypeface);
                break;
            }

            case 0x0054: { // extTextOut
                // Skips 16 bytes, traces the dword that follows if it is not 1, skips 8 more, then
                // reads the reference point. drawText maps it with mapPoint, so the world
                // transform does not apply to text.
                input.skip(16);

                DebugTrace.traceIf(input.readDword() != 1);
                input.skip(8);

                x1 = input.readDword();
                y1 = input.readDword();

                int textLen = input.readDword();
                // The character count may be at most half the record's byte size, since each
                // character takes two bytes.
                checkLength(textLen, size / 2);
                int optionTextLen = input.readDword();
                // The string offset is relative to recordStart; subtracting what has already been
                // consumed turns it into a forward skip.
                input.skip(optionTextLen - (input.getPosition() - recordStart)); // skip
                String text = readUnicodeString(textLen, false);
                if (text.length() > 0)
                    drawText(x1, y1, text);

                break;
            }

            case 0x0056: { // polygon
                input.skip(16);

                // Points are pairs of 16-bit values, four bytes each, hence the size / 4 bound on
                // the count before the arrays are allocated.
                int polyCount = input.readDword();
                checkLength(polyCount, size / 4);
                int[] xPoints = new int[polyCount];
                int[] yPoints = new int[polyCount];

                Point pos;
                for (int h = 0; h < polyCount; h++) {
                    pos = scalePoint(input.readShort(), input.readShort());
                    xPoints[h] = pos.x;
                    yPoints[h] = pos.y;
                }

                // With a brush the polygon is only filled, in the brush colour because the brush
                // is selected last; without one only the outline is drawn, in the pen colour.
                if (pen != null)
                    pen.select();

                if (brush != null) {
                    brush.select();
                    graphics.fillPolygon(xPoints, yPoints, polyCount);
                } else
                    graphics.drawPolygon(xPoints, yPoints, polyCount);

                break;
            }

            case 0x0057: { // polyline
                input.skip(16);

                // Same count bound as Polygon; the line is drawn only while a pen is selected.
                int polyCount = input.readDword();
                checkLength(polyCount, size / 4);
                int[] xPoints = new int[polyCount];
                int[] yPoints = new int[polyCount];

                Point pos;
                for (int h = 0; h < polyCount; h++) {
                    pos = scalePoint(input.readShort(), input.readShort());
                    xPoints[h] = pos.x;
                    yPoints[h] = pos.y;
                }

                if (pen != null) {
                    pen.select();
                    graphics.drawPolyline(xPoints, yPoints, polyCount);
                }

                break;
            }

            case 0x005d:
            case 0x005e:
            case 0x0063:
                // not supported, but the object slot has to be taken
                DebugTrace.trace();
                // A placeholder with index -1 takes the first free slot, so this record still uses
                // up an object slot and the indexes of later objects do not shift.
                storeObject(new MetaEmpty(), -1);
                break;

            default:
                // Unknown types are only logged; the closing skip still moves to the next record.
                log.info("Unknown metafile command: 0x" + Integer.toHexString(function));
                break;
            }

            // jump to the beginning of the next record
            input.skip(size + recordStart - input.getPosition());
        }

        // The loop ends on the end-of-file type or when the header's count runs out; everything
        // drawn up to then is returned.
        return img;
    }

    private void deleteObject(int index) {
        // Setting the slot to null lets storeObject reuse it for the next object created with a
        // negative index, and makes a later select of that index only trace. Indexes past the list
        // are traced and ignored.
        if (index < objects.size())
            objects.set(index, null);
        else
            DebugTrace.trace();
    }

    private void selectObject(int index) {
        // A set high nibble marks a stock object: the flag is masked off and the rest indexes
        // objectTable. Stock slots 5 and 8 clear the brush or pen; the other null slots and
        // out-of-range indexes change nothing.
        if ((index & 0xf0000000) != 0) {
            index = index & 0x0fffffff;

            // select a stock object
            if ((0 <= index) && (index < objectTable.length)) {
                if (objectTable[index] != null)
                    objectTable[index].select();
                else if (index == 0x5)
                    brush = null;
                else if (index == 0x8)
                    pen = null;
            }
            return;
        }

        // select a created object
        if ((index >= 0) && (objects.size() > index)) {
            if (index < objects.size()) {
                MetaObject object = (MetaObject) objects.get(index);
                if (object != null)
                    object.select();
                else
                    DebugTrace.trace();
            }
            return;
        }
        DebugTrace.trace();
    }

    /**
     * Get information about a placeable or standard header metafile<br>
     * 
     * @param signature the first header dword (magic)
     * @param dpiX X resolution for pixel
     * @param dpiY Y resolution for pixel
     * @return ImageInfo header parameters for this file
     * @throws IOException if the file is not a placeable format metafile
     */
    private ImageInfo placeableInfo(int signature, int dpiX, int dpiY) throws IOException {
        // Computes pixel extents the same way placeableRender does but stops after the header; the
        // caller's dpi values scale the bounding box.
        int x1;
        int y1;
        int x2;
        int y2;
        int inch;

        // placeable header
        if (signature == 0x9ac6cdd7) {
            // Placeable layout: handle word, bounding box as signed shorts, units per inch,
            // reserved dword and checksum, 22 bytes counting the signature. The checksum is read
            // but not verified.
            input.readWord(); // should be zero

            x1 = input.readShort();
            y1 = input.readShort();
            x2 = input.readShort();
            y2 = input.readShort();

            inch = input.readWord();
            // A units-per-inch value of zero would divide by zero below.
            if (inch == 0)
                throw new IOException("Not a windows metafile");

            // Pixel size is dpi times the box length over units per inch, and abs accepts boxes
            // whose edges are swapped. A box 2880 wide at 1440 per inch and 96 dpi gives 192.
            winExtX = viewExtX = (dpiX * Math.abs(x2 - x1)) / inch;
            winExtY = viewExtY = (dpiY * Math.abs(y2 - y1)) / inch;

            input.readDword(); // should be zero
            input.readWord(); // checksum
            // Skips the 18-byte standard header that follows the placeable one.
            input.skip(18);
        } else {
            // not a valid form of meta header
            if (signature != 0x00090001)
                throw new IOException("Not a windows metafile");

            // standard header, the size can't be determined
            input.skip(14);
            // Only the last 14 bytes of the standard header remain to skip. With no bounds the
            // size is reported as -1 by -1; placeableRender uses the caller's twip size in this
            // case.
            winExtX = viewExtX = -1;
            winExtY = viewExtY = -1;
        }

        return new ImageInfo(winExtX, winExtY, dpiX, dpiY, 6);
    }

    /**
     * Render a placeable or standard header WMF file.
     * 
     * @param signature the first header dword (magic)
     * @param resX X resolution for pixel
     * @param resY Y resolution for pixel
     * @param sizeX width in twips, used for a standard header
     * @param sizeY height in twips, used for a standard header
     * @return the rendered image
     * @throws IOException if the file is not a placeable format metafile
     */
    private BufferedImage placeableRender(int signature, int resX, int resY, int sizeX, int sizeY)
            throws IOException {
        int x1;
        int y1;
        int x2;
        int y2;
        int inch;

        // resetState runs first so that the header's extents overwrite its unit defaults before
        // the canvas is sized.
        resetState();

        // placeable header
        if (signature == 0x9ac6cdd7) {
            input.readWord(); // should be zero

            x1 = input.readShort();
            y1 = input.readShort();
            x2 = input.readShort();
            y2 = input.readShort();

            inch = input.readWord();
            if (inch == 0)
                throw new IOException("Not a windows metafile");

            winExtX = viewExtX = (resX * Math.abs(x2 - x1)) / inch;
            winExtY = viewExtY = (resY * Math.abs(y2 - y1)) / inch;

            input.readDword(); // should be zero
            input.readWord(); // checksum
            input.skip(18);
        } else if (signature == 0x00090001) {
            // standard header
            input.skip(14);
            // Without bounds, sizeX and sizeY are taken as twips at 1440 per inch: 2880 twips at
            // 96 dpi gives 192 pixels.
            winExtX = viewExtX = (resX * sizeX) / 1440;
            winExtY = viewExtY = (resY * sizeY) / 1440;
        }
        // not a valid form of meta header
        else
            throw new IOException("Not a windows metafile");

        // The extents are validated before newCanvas allocates them.
        checkCanvasSize();
        BufferedImage img = newCanvas();
        do {
            int recordStart = input.getPosition();
            // These records give their size in 16-bit words, counting the 6-byte size and function
            // header. A size below 3 cannot hold that header and ends the loop.
            int size = input.readDword(); // record size in words
            // exit conditions: EOF record or size is zero
            if (size < 3)
                break;
            int function = input.readWord();

            switch (function) {
            // skip these as they don't effect the image in any way
            case 0x0000:
            // These functions read nothing; the closing skip passes over them.
            case 0x001e:
            case 0x0035:
            case 0x00f7:
            case 0x0104:
            case 0x0106:
            case 0x0107:
            case 0x0127:
            case 0x0234:
            case 0x0626:
                break;

            case 0x0102: // SetBkMode
                bkMode = input.readWord() == WINGDI.OPAQUE;
                break;

            case 0x0103: { // SetMapMode, only these two are expected
                int rop32 = input.readWord();
                AssertException._assert((rop32 == 8) || (rop32 == 7));
                break;
            }

            case 0x012d: // SelectObject
                // This SelectObject takes a 16-bit index into the created-object list.
                selectObject(input.readWord());
                break;

            case 0x012e: // SetTextAlign
                setTextAlign(input.readWord());
                break;

            case 0x01f0: // DeleteObject
                deleteObject(input.readWord());
                break;

            case 0x0201: // SetBkColor
                bkColor = input.readColor();
                graphics.setBackground(bkColor);
                break;

            case 0x0209: // SetTextColor
                textColor = input.readColor();
                graphics.setColor(textColor);
                break;

            case 0x020b: // SetWindowOrg
                // These records store y before x, the order toWmfBytes writes them.
                winOrgY = input.readShort();
                winOrgX = input.readShort();
                break;

            case 0x020c: // SetWindowExt
                winExtY = input.readShort();
                winExtX = input.readShort();
                break;

            case 0x0213: { // LineTo
                DebugTrace.trace();
                // LineTo draws from the current position in device pixels to the scaled point and
                // then moves the current position there. The position starts at 0,0 and is changed
                // only by MoveTo and LineTo.
                int yLine = input.readShort();
                Point pos = scalePoint(input.readShort(), yLine);
                graphics.setStroke(pen.getStroke());
                graphics.setColor(pen.getColor());
                graphics.drawLine(curX, curY, pos.x, pos.y);
                curX = pos.x;
                curY = pos.y;
                break;
            }

            case 0x0214: { // MoveTo
                DebugTrace.trace();
                int yMove = input.readShort();
                Point pos = scalePoint(input.readShort(), yMove);
                curX = pos.x;
                curY = pos.y;
                break;
            }

            case 0x02fa: { // CreatePenIndirect
                // Style word, width as a short, one skipped word, then the colour. Index -1 puts
                // the pen in the lowest null slot, or appends it when none is free.
                int read1 = input.readWord();
                int penWidth = input.readShort();
                input.readWord();
                createPen(-1, read1, penWidth, input.readColor());
                break;
            }

            case 0x02fb: { // CreateFontIndirect
                // Same field order as CreateFont, with 16-bit fields; weights of 700 or more count
                // as bold.
                int height = Math.abs(input.readShort());
                input.skip(2);
                int escapement = input.readShort();
                input.skip(2);
                boolean fontBold = (input.readShort() >= 700);
                boolean fontItalic = (input.readByte() != 0x00);
                boolean fontUnderline = (input.readByte() != 0x00);
                boolean fontStrikeOut = (input.readByte() != 0x00);
                int charSet = input.readByte();

                // After the skipped bytes the face name spans the rest of the record, capped at 32
                // bytes; 2 * size minus the bytes consumed turns the word size into remaining
                // bytes.
                input.skip(4); // skip past the misc parameters which we will
                // ignore

                createFont(-1, height, escapement, fontBold, fontItalic, fontUnderline,
                        fontStrikeOut, charSet, readAnsiString(
                                Math.min(32, 2 * size - (input.getPosition() - recordStart)), true));

                break;
            }

            case 0x02fc: // CreateBrushIndirect
                // Arguments are evaluated left to right, so style, colour and hatch are read in
                // record order.
                createBrush(-1, input.readWord(), input.readColor(), input.readWord());
                break;

            case 0x0324: { // polygon
                // The point count comes first, then each point as an x and y short pair, scaled.
                int endPoint = input.readWord();
                Polygon polygon = new Polygon();
                for (int h = 0; h < endPoint; h++) {
                    Point pos = scalePoint(input.readShort(), input.readShort());
                    polygon.addPoint(pos.x, pos.y);
                }

                if (pen != null)
                    pen.select();

                if (brush != null) {
                    brush.select();
                    graphics.fillPolygon(polygon);
                } else
                    graphics.drawPolygon(polygon);

                break;
            }

            case 0x0325: { // polyline
                int endPoint = input.readWord();
                int[] xPoints = new int[endPoint];
                int[] yPoints = new int[endPoint];

                for (int h = 0; h < endPoint; h++) {
                    Point pos = scalePoint(input.readShort(), input.readShort());
                    xPoints[h] = pos.x;
                    yPoints[h] = pos.y;
                }

                // Polyline is drawn with the selected pen.
                pen.select();
                graphics.drawPolyline(xPoints, yPoints, endPoint);

                break;
            }

            case 0x0418: { // Ellipse
                // The rectangle parameters come in reverse, so each corner's y is read before its
                // x; x1 only carries that y into scalePoint.
                x1 = input.readShort();
                Point pos = scalePoint(input.readShort(), x1);
                x1 = input.readShort();
                Point pos2 = scalePoint(input.readShort(), x1);

                int rectLeft = Math.min(pos.x, pos2.x);
                int rectTop = Math.min(pos.y, pos2.y);
                int rectWidth = Math.abs(pos2.x - pos.x) + 1;
                int rectHeight = Math.abs(pos2.y - pos.y) + 1;

                if (brush != null) {
                    brush.select();
                    graphics.fillOval(rectLeft, rectTop, rectWidth, rectHeight);
                }
                if (pen != null) {
                    pen.select();
                    graphics.drawOval(rectLeft, rectTop, rectWidth, rectHeight);
                }
                break;
            }

            case 0x041b: { // Rectangle
                // Same reversed corner order as Ellipse, then the same normalisation into an
                // inclusive box.
                x1 = input.readShort();
                Point pos = scalePoint(input.readShort(), x1);
                x1 = input.readShort();
                Point pos2 = scalePoint(input.readShort(), x1);
                int rectLeft = Math.min(pos.x, pos2.x);
                int rectTop = Math.min(pos.y, pos2.y);
                int rectWidth = Math.abs(pos2.x - pos.x) + 1;
                int rectHeight = Math.abs(pos2.y - pos.y) + 1;

                if (brush != null) {
                    brush.select();
                    graphics.fillRect(rectLeft, rectTop, rectWidth, rectHeight);
                }
                if (pen != null) {
                    pen.select();
                    graphics.drawRect(rectLeft, rectTop, rectWidth, rectHeight);
                }
                break;
            }

            case 0x041f: { // SetPixel
                DebugTrace.trace();
                // Colour first, then y and x; one scaled pixel is filled with that colour, which
                // stays the graphics colour afterwards.
                Color color = input.readColor();
                int yPixel = input.readShort();
                Point pos = scalePoint(input.readShort(), yPixel);
                graphics.setColor(color);
                graphics.fillRect(pos.x, pos.y, 1, 1);
                break;
            }

            case 0x0521: { // TextOut
                // Length word, the string padded to an even length, then y and x. The padding skip
                // in readAnsiString is what brings the stream to the coordinates.
                String str = readAnsiString(input.readWord(), false);
                int yText = input.readShort();
                int xText = input.readShort();
                if (str.length() > 0)
                    drawText(xText, yText, str);
                break;
            }

            case 0x0538: { // PolyPolygon
                // The count of polygons, then each polygon's point count, then all points in
                // sequence.
                int polyCount = input.readWord();
                int[] pointCounts = new int[polyCount];
                for (int h = 0; h < polyCount; h++)
                    pointCounts[h] = input.readWord();

                if (pen != null)
                    pen.select();
                if (brush != null)
                    brush.select();

                // Each polygon is filled in the brush colour when a brush is selected, and
                // otherwise outlined in the pen colour.
                for (int h = 0; h < polyCount; h++) {
                    Polygon polygon = new Polygon();
                    for (int p = 0; p < pointCounts[h]; p++) {
                        Point pos = scalePoint(input.readShort(), input.readShort());
                        polygon.addPoint(pos.x, pos.y);
                    }
                    if (brush == null)
                        graphics.drawPolygon(polygon);
                    else
                        graphics.fillPolygon(polygon);
                }
                break;
            }

            case 0x0a32: { // ExtTextOut
                int yText = input.readShort();
                int xText = input.readShort();
                int textLen = input.readWord();
                // Options are asserted to be zero. When either of the bits 2 or 4 is set, an
                // 8-byte rectangle comes before the string and is skipped.
                int options = input.readWord();
                AssertException._assert(options == 0);
                // skip the clipping rectangle
                if ((options & 6) != 0)
                    input.skip(8);
                String text = readAnsiString(textLen, false);
                if (text.length() > 0)
                    drawText(xText, yText, text);
                break;
            }

            case 0x0b41: // StretchDIBits
            case 0x0f43: {
                // 0x0f43 has one extra word after the raster operation. Otherwise both share the
                // layout toWmfBytes writes, with height before width and y before x.
                AssertException._assert(input.readDword() == 0xcc0020);
                if (function == 0x0f43)
                    AssertException._assert(input.readWord() == 0);
                int sourceSizeY = input.readShort();
                int sourceSizeX = input.readShort();
                int sourceY = input.readShort();
                int sourceX = input.readShort();
                int destSizeY = input.readShort();
                // The destination size scales the raw width and height by viewport over window
                // extent, without the origin shift. The width is read inside this expression,
                // after destSizeY and before destY, which keeps record order.
                Point destSize = new Point(viewExtX * input.readShort() / winExtX, viewExtY * destSizeY / winExtY);
                int destY = input.readShort();
                // rectSize is everything left in the record: bitmap header, colour table and bits
                // together. skipBytes 0 makes drawDib derive the bits offset itself.
                drawDib(scalePoint(input.readShort(), destY), destSize, sourceX, sourceY,
                        sourceSizeX, sourceSizeY, 0, 0, size * 2
                                - (input.getPosition() - recordStart));
                break;
            }

            default:
                log.warn("Unknown metafile command: 0x" + Integer.toHexString(function));
                // Unknown functions are logged and asserted; if execution continues, the closing
                // skip moves to the next record.
                AssertException._assert(false);
                break;
            }

            // jump to the beginning of the next record
            input.skip(2 * size - (input.getPosition() - recordStart));

        }
        while (true);

        // The loop ends only through the size test; the image holds every record drawn before it.
        return img;
    }

    /**
     * Write an integer to a byte array starting at the given offset.
     */
    private static void writeInt(byte[] data, int offset, int i) {
        // little endian
        data[offset + 0] = (byte) ((i >> 0) & 0x00ff);
        // Each byte is the value shifted down by a further 8 bits, lowest first: 0x01020304 is
        // stored as 04 03 02 01 starting at offset.
        data[offset + 1] = (byte) ((i >> 8) & 0x00ff);
        data[offset + 2] = (byte) ((i >> 16) & 0x00ff);
        data[offset + 3] = (byte) ((i >> 24) & 0x00ff);
    }

    /**
     * Read an integer from a byte array starting at the given offset.
     */
    private static int readInt(byte[] data, int offset) {
        // little endian
        return ((data[offset + 3] & 0xff) << 24) | ((data[offset + 2] & 0xff) << 16)
                | ((data[offset + 1] & 0xff) << 8) | (data[offset + 0] & 0xff);
    }

    /**
     * Rebuilds a bitmap file in memory and draws part of it. The first Point and its size give the
     * destination rectangle on the canvas. The next four ints give the source corner, width and
     * height in bitmap pixels, since drawImage takes the destination before the source. skipBytes
     * header bytes are copied, skipForColorTable bytes skipped, then rectSize bytes copied.
     */
    private void drawDib(Point source, Point sourceSize, int xDest, int yDest, int destY, int destX,
            int skipBytes, int skipForColorTable, int rectSize) throws IOException {
        // goal: convert the data from a WMF DIB file and call the drawing
        // routine drawImage() on them
        checkLength(rectSize, Integer.MAX_VALUE - bitmapHeader.length);
        // The two limits guarantee that the array length, 14 + skipBytes + rectSize, fits in an
        // int.
        checkLength(skipBytes, Integer.MAX_VALUE - bitmapHeader.length - rectSize);

        // step 1: generate standard bitmap header
        byte[] bmpData = new byte[bitmapHeader.length + skipBytes + rectSize];

        // it's all filled with zeros except the size
        System.arraycopy(bitmapHeader, 0, bmpData, 0, bitmapHeader.length);
        // The file size field at offset 2 gets the full array length. When the info header was
        // copied separately, the pixel offset at 10 is 14 plus its length, giving 54 for a 40-byte
        // header.
        writeInt(bmpData, 2, bmpData.length);
        if (skipBytes != 0)
            writeInt(bmpData, 10, bitmapHeader.length + skipBytes);

        // step 2: read the data into it
        int pos = bitmapHeader.length;
        for (int i = 0; i < skipBytes; i++)
            bmpData[pos++] = (byte) input.readByte();

        // The bytes between the header and the bits are dropped from the rebuilt file.
        input.skip(skipForColorTable);
        for (int i = 0; i < rectSize; i++)
            bmpData[pos++] = (byte) input.readByte();

        // Offset 30 is the compression field of the info header (14 + 16); a non-zero value is
        // only traced.
        DebugTrace.traceIf(readInt(bmpData, 30) != 0);

        // step 3: calculate the data offset (aka skip size)
        if (skipBytes == 0) {
            // calculate the implied color table
            int count = readInt(bmpData, 46);
            // Offset 46 holds the count of colours used. When it is zero, the table size follows
            // from planes times bits per pixel read at offset 26. At 8 bits that gives 256 entries
            // and a pixel offset of 14 + 40 + 1024 = 1078; above 8 bits there is no table and the
            // offset is 54. The 40 assumes a 40-byte info header.
            if (count == 0) {
                // calculate the implied table size based on bits per pixel
                int planesAndBits = readInt(bmpData, 26);
                int bitsPerPixel = (planesAndBits >> 16) * (planesAndBits & 0x0000ffff);
                // no implied table on more than 8 bits per pixel
                if (bitsPerPixel <= 8)
                    count = 1 << bitsPerPixel;
                else
                    count = 0;
            }
            writeInt(bmpData, 10, bitmapHeader.length + 40 + count * 4);
        }

        // step 4: draw it
        BufferedImage img = ImageHandler.bitmapToImage(bmpData, 4);

        // Passing this as the observer makes imageUpdate keep requesting updates until the image
        // is complete.
        graphics.drawImage(img, source.x, source.y, source.x + sourceSize.x, source.y + sourceSize.y,
                xDest, yDest, xDest + destY, yDest + destX, this);

    }

    /**
     * Negative or oversized counts are rejected with the same error as a bad header, before they
     * are used as array sizes or skip distances.
     */
    private static void checkLength(int length, int limit) throws IOException {
        if ((length < 0) || (length > limit))
            throw new IOException("Not a windows metafile");
    }

    /**
     * The long product catches extents whose pixel count would overflow an int, such as 50000 by
     * 50000.
     */
    private void checkCanvasSize() throws IOException {
        if ((viewExtX <= 0) || (viewExtY <= 0)
                || ((long) viewExtX * (long) viewExtY > Integer.MAX_VALUE))
            throw new IOException("Not a windows metafile");
    }

    /**
     * Sets the graphics field that every record handler draws through, so it must run before the
     * first record. The white fill gives any area the records leave unpainted a white background.
     */
    private BufferedImage newCanvas() {
        BufferedImage img = new BufferedImage(viewExtX, viewExtY, BufferedImage.TYPE_INT_ARGB_PRE);
        graphics = (Graphics2D) img.getGraphics();
        graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        graphics.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS,
                RenderingHints.VALUE_FRACTIONALMETRICS_ON);
        graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        graphics.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);

        graphics.setColor(new Color(255, 255, 255));
        graphics.fillRect(0, 0, viewExtX, viewExtY);
        return img;
    }

    /**
     * Creating a font also selects it: the graphics font and the current font change at once, as
     * they do in createBrush and createPen.
     */
    private void createFont(int index, int fontHeight, int fontEscapement, boolean fontBold,
            boolean fontItalic, boolean fontUnderline, boolean fontStrikeOut, int fontCharSet,
            String fontTypeface) {
        font = new MetaFont(fontHeight, fontEscapement, fontBold, fontItalic, fontUnderline,
                fontStrikeOut, fontCharSet, fontTypeface);
        graphics.setFont(font.getFont());
        storeObject(font, index);
    }

    private void createBrush(int index, int style, Color color, int hatch) {
        // BS_NULL stores a placeholder whose select clears the brush, so selecting that slot again
        // turns filling off.
        if (style == WINGDI.BS_NULL) {
            brush = null;
            // no object to create; selecting it clears the brush
            storeObject(new MetaEmpty() {
                @Override
                public void select() {
                    brush = null;
                }
            }, index);
        } else {
            brush = new MetaBrush(style, color, hatch);
            graphics.setPaint(brush.getPaint());
            graphics.setColor(brush.getColor());
            storeObject(brush, index);
        }
    }

    private void createPen(int index, int style, int penWidth, Color color) {
        // The pen width is scaled in MetaPen with the mapping current at creation, so later extent
        // records do not change it.
        pen = new MetaPen(style, penWidth, color);
        graphics.setStroke(pen.getStroke());
        graphics.setColor(pen.getColor());
        storeObject(pen, index);
    }

    private void setTextAlign(int textAlign) {
        // With TA_RIGHT 2 and TA_CENTER 6 the horizontal mask is 6, giving 0, 2, 4 or 6. The
        // vertical mask is 24, giving 0 for top, 8 for bottom or 24 for baseline; 16 matches no
        // case in drawText.
        textHAlign = textAlign & (WINGDI.TA_RIGHT | WINGDI.TA_CENTER);
        textVAlign = textAlign & (WINGDI.TA_BASELINE | WINGDI.TA_BOTTOM);
        DebugTrace.traceIf(textHAlign == WINGDI.TA_RIGHT);
        DebugTrace.traceIf(textHAlign == WINGDI.TA_CENTER);
        DebugTrace.traceIf(textVAlign == WINGDI.TA_BOTTOM);
    }

    private void drawText(int xPos, int yPos, String content) {
        // The position uses mapPoint, so the world transform is skipped. Background, font, colour
        // and style go onto the string as attributes, so TextLayout renders them without relying
        // on the graphics colour.
        Point pos = mapPoint(xPos, yPos);
        AttributedString attStr = new AttributedString(content);
        DebugTrace.traceIf(bkMode);
        if (bkMode)
            attStr.addAttribute(TextAttribute.BACKGROUND, bkColor);
        attStr.addAttribute(TextAttribute.FONT, font.getFont());
        attStr.addAttribute(TextAttribute.FOREGROUND, textColor);
        if (font.isBold())
            attStr.addAttribute(TextAttribute.WEIGHT, TextAttribute.WEIGHT_BOLD);
        if (font.isStrikeOut())
            attStr.addAttribute(TextAttribute.STRIKETHROUGH, TextAttribute.STRIKETHROUGH_ON);
        if (font.isUnderline())
            attStr.addAttribute(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON);

        TextLayout textLayout = new TextLayout(attStr.getIterator(), graphics.getFontRenderContext());
        // TextLayout draws with its origin at the left end of the baseline, so only other
        // alignments shift the point: top moves down by the ascent, bottom up by the descent,
        // right left by the advance, and centre left by half of it. A centred advance of 40.3
        // shifts 20 pixels.
        if ((textVAlign != WINGDI.TA_BASELINE) || (textHAlign != WINGDI.TA_LEFT)) {
            switch (textVAlign) {
            case WINGDI.TA_TOP:
                pos.y += (int) (textLayout.getAscent() + 0.5f);
                break;
            case WINGDI.TA_BOTTOM:
                DebugTrace.trace();
                pos.y -= (int) (textLayout.getDescent() + 0.5f);
                break;
            default:
                // nothing you can do about it
                break;
            }
            // and now the X value.
            switch (textHAlign) {
            case WINGDI.TA_RIGHT:
                DebugTrace.trace();
                pos.x -= (int) (textLayout.getAdvance() + 0.5f);
                break;
            case WINGDI.TA_CENTER:
                DebugTrace.trace();
                pos.x -= (int) ((textLayout.getAdvance() / 2) + 0.5f);
                break;
            default:
                // nothing you can do about it
                break;
            }
        }
        textLayout.draw(graphics, pos.x, pos.y);
    }

    private String readAnsiString(int maxSize, boolean fontFace) throws IOException {
        checkLength(maxSize, Integer.MAX_VALUE - 1);
        int recordStart = input.getPosition();
        // Text in a symbol-charset font is moved into the range starting at SYMBOL_INDEX_ZERO by
        // OR-ing each byte into it; face names are never remapped.
        boolean symbolFont = ((!fontFace) && (font != null) && (font.getCharSet() == WINGDI.SYMBOL_CHARSET));

        char[] readbytes = new char[maxSize];

        int actualSize;
        // Reading stops at the first zero byte or after maxSize bytes.
        for (actualSize = 0; actualSize < maxSize; actualSize++) {
            // read to the end of the allocated space
            char charValue = (char) input.readByte();
            if (charValue == 0x00)
                // quit if end of string
                break;
            else if (symbolFont && (charValue <= 0x00FF))
                // if the original value is a symbol space value, change to unicode symbol
                // font location
                readbytes[actualSize] = (char) (WINGDI.SYMBOL_INDEX_ZERO | charValue);
            else
                // if we are not a symbol font, or we are a char above the space of a symbol font
                readbytes[actualSize] = charValue;
        }
        // The padding skip below makes each call consume maxSize rounded up to an even number of
        // bytes. With maxSize 5 and the terminator as the fourth byte, 4 bytes are read and 2
        // skipped.
        String str = new String(readbytes, 0, actualSize);
        DebugTrace.traceIf(actualSize == 0);

        // strings are padded to an even length
        input.skip(((maxSize + 1) & ~1)
                - (input.getPosition() - recordStart));

        return str;
    }

    private String readUnicodeString(int maxSize, boolean fontFace) throws IOException {
        // Same scheme as readAnsiString with two-byte units. Rounding up to an even count of units
        // means maxSize 32 always consumes 64 bytes.
        checkLength(maxSize, Integer.MAX_VALUE / 2 - 1);
        int recordStart = input.getPosition();
        boolean symbolFont = ((!fontFace) && (font != null) && (font.getCharSet() == WINGDI.SYMBOL_CHARSET));

        char[] readbytes = new char[maxSize];

        int actualSize;
        for (actualSize = 0; actualSize < maxSize; actualSize++) {
            // read to the end of the allocated string
            char charValue = (char) input.readWord();
            if (charValue == 0x00)
                // quit if end of string
                break;
            else if (symbolFont && (charValue <= 0x00FF))
                // if the original value is a symbol space value, change to unicode symbol
                // font location
                readbytes[actualSize] = (char) (WINGDI.SYMBOL_INDEX_ZERO | charValue);
            else
                // if we are not a symbol font, or we are a char above the space of a symbol font
                readbytes[actualSize] = charValue;
        }
        // The padding skip below counts in characters times two, so the stream ends at the same
        // place whether or not a terminator appeared early.
        String str = new String(readbytes, 0, actualSize);

        // strings are padded to an even length
        input.skip(((maxSize + 1) & ~1)
                * 2 - (input.getPosition() - recordStart));

        return str;
    }

    /**
     * returns a Point corresponding to a point (x,y).
     * 
     * @param x x-coordinate.
     * @param y y-coordinate.
     */
    public Point scalePoint(int x, int y) {
        // apply the world transform
        int castedX = (int) (((float) x) * m11 + ((float) y) * m12 + dx + 0.5f);
        // The world transform comes first, with 0.5 added before truncation to round non-negative
        // results; then the window is mapped to the viewport. Multiplying before dividing keeps
        // the integer ratio accurate.
        int castedY = (int) (((float) x) * m21 + ((float) y) * m22 + dy + 0.5f);

        // map from the window to the viewport
        int pointX = viewExtX * (castedX - winOrgX) / winExtX - offsetX;
        // With the identity transform, winOrg 0, winExt 1000 and viewExt 500, x = 200 maps to 100;
        // a zero winExt here would divide by zero.
        int pointY = viewExtY * (castedY - winOrgY) / winExtY - offsetY;
        return new Point(pointX, pointY);
    }

    /**
     * Same window-to-viewport mapping as scalePoint without the world transform; BitBlt and
     * drawText use it.
     */
    public Point mapPoint(int x, int y) {
        // map from the window to the viewport
        int pointX = viewExtX * (x - winOrgX) / winExtX - offsetX;
        int pointY = viewExtY * (y - winOrgY) / winExtY - offsetY;
        return new Point(pointX, pointY);
    }

    /*
     * utility functions
     */

    public int scaleX(int w) {
        // Scales a length by the vertical viewport/window ratio; MetaFont uses it for the height,
        // so 24 with viewExtY 192 and winExtY 384 becomes 12.
        return viewExtY * w / winExtY;
    }

    /**
     * Returning true asks for further updates; once ALLBITS is set the image is complete, and
     * false ends them.
     */
    @Override
    public boolean imageUpdate(Image img, int newInfo, int x, int y, int width, int height) {
        // keep receiving updates until the image is complete
        return ((newInfo & ImageObserver.ALLBITS) == 0);
    }

    /**
     * Store an object at the given index, or in the first free slot if the index is negative or
     * past the end of the list.
     */
    private void storeObject(MetaObject object, int index) {
        // An index equal to the list size appends. Larger or negative indexes go to the first null
        // slot, or are appended when none is free: with a list of pen, null, brush, index -1 fills
        // slot 1.
        if (index >= 0) {
            if (index < objects.size()) {
                objects.set(index, object);
                return;
            }
            if (index == objects.size()) {
                objects.add(object);
                return;
            }
        }
        for (int i = 0; i < objects.size(); i++) {
            if (objects.get(i) == null) {
                objects.set(i, object);
                return;
            }
        }
        objects.add(object);
    }

    /**
     * Chunk to be drawn. Used to have a pen or a brush correctly parsed.
     */
    private abstract class MetaObject {

        /**
         * Makes the object current in the codec's state and applies it to graphics; selectObject
         * calls it for both stock and created objects.
         */
        public abstract void select();
    }

    /**
     * Placeholder that keeps an object slot taken without changing any state when selected.
     */
    private class MetaEmpty extends MetaObject {

        @Override
        public void select() {
            // don't do anything
        }
    }

    /**
     * Class for meta files pens.
     */
    private class MetaPen extends MetaObject {

        private Stroke stroke;

        private Color color;

        public MetaPen(int style, int thickness, Color color) {
            super();

            int size;
            // Styles with no bit inside the mask get a 1-pixel stroke. Others scale the thickness
            // through scalePoint, at least 1 pixel: 10 with viewport/window 1/2 and origin 0 gives
            // 5.
            if ((style & WINGDI.PS_STYLE_MASK) == 0)
                size = 1;
            else
                size = Math.max(1, scalePoint(thickness, 0).x);

            stroke = new BasicStroke(size);
            this.color = color;
        }

        public Stroke getStroke() {
            return stroke;
        }

        public Color getColor() {
            return color;
        }

        @Override
        public void select() {
            // Becomes the current pen and applies its stroke and colour.
            pen = this;

            graphics.setStroke(stroke);
            graphics.setColor(color);
        }
    }

    /**
     * Class for meta files brushes.
     */
    private class MetaBrush extends MetaObject {

        private int style;

        private Color color;

        public MetaBrush(int style, Color color, int hatch) {
            super();
            // Only solid brushes with horizontal hatch are expected; the paint is always the plain
            // colour.
            AssertException._assert(style == WINGDI.BS_SOLID);
            AssertException._assert(hatch == WINGDI.HS_HORIZONTAL);

            this.style = style;
            this.color = color;
        }

        public int getStyle() {
            return style;
        }

        public Paint getPaint() {
            return color;
        }

        public Color getColor() {
            return color;
        }

        @Override
        public void select() {
            brush = this;

            graphics.setPaint(color);
            graphics.setColor(color);
        }
    }

    /**
     * Class for meta files fonts.
     */
    private class MetaFont extends MetaObject {

        private Font font;

        private boolean bold;

        private boolean underline;

        private boolean strikeOut;

        private int charSet;

        public MetaFont(int height, int escapement, boolean bold, boolean italic,
                boolean underline, boolean strikeOut, int charSet, String facename) {
            super();

            // The height is scaled once here, so later extent changes do not resize the font.
            int size = scaleX(height);

            // font escapement is not supported
            AssertException._assert(escapement == 0);

            this.bold = bold;
            this.underline = underline;
            this.strikeOut = strikeOut;
            this.charSet = charSet;

            int fontStyle = (bold ? Font.BOLD : Font.PLAIN);
            if (italic)
                fontStyle |= Font.ITALIC;
            // The face name is lowercased before Font looks it up.
            font = new Font(facename.toLowerCase(), fontStyle, size);
        }

        public Font getFont() {
            return font;
        }

        public boolean isBold() {
            return bold;
        }

        public boolean isUnderline() {
            return underline;
        }

        public boolean isStrikeOut() {
            return strikeOut;
        }

        public int getCharSet() {
            return charSet;
        }

        @Override
        public void select() {
            // Sets the enclosing codec's font, which drawText and the symbol test in the string
            // readers consult.
            WmfCodec.this.font = this;
            graphics.setFont(font);
        }
    }

    /**
     * Stream that all header and record readers consume; a new one is set for each parse.
     */
    private MetaInputStream input;

    /**
     * Created objects in file index order; null marks a deleted slot that storeObject reuses.
     */
    private List objects;

    private Color textColor;

    private Color bkColor;

    /**
     * True after an opaque SetBkMode; drawText then paints bkColor behind text.
     */
    private boolean bkMode;

    private int textVAlign;

    private int textHAlign;

    /**
     * Currently selected objects. A null pen or brush makes shape handlers skip the outline or the
     * fill.
     */
    private MetaFont font;

    private MetaPen pen;

    private MetaBrush brush;

    /**
     * Current position in device pixels, used only by MoveTo and LineTo.
     */
    private int curX;

    private int curY;

    /**
     * Window origin, subtracted before scaling by the extent ratio.
     */
    private int winOrgX;

    private int winOrgY;

    /**
     * Window and viewport extents give the scale ratio viewExt/winExt. viewExt also sets the
     * canvas size at newCanvas, and winExt must be non-zero whenever points are mapped.
     */
    private int winExtX;

    private int winExtY;

    /**
     * Viewport origin, subtracted after scaling.
     */
    private int offsetX;

    private int offsetY;

    private int viewExtX;

    private int viewExtY;

    /**
     * World transform applied by scalePoint: x' = x*m11 + y*m12 + dx and y' = x*m21 + y*m22 + dy.
     */
    private float m11;

    private float m12;

    private float dx;

    private float m21;

    private float m22;

    private float dy;

    /**
     * Stock objects indexed by the masked value of a flagged SelectObject index.
     */
    private MetaObject[] objectTable;

    /**
     * Drawing surface of the canvas, set by newCanvas.
     */
    private Graphics2D graphics;

    /**
     * File-header template copied to the start of each bitmap that drawDib builds; drawDib always
     * overwrites the size and pixel-offset fields.
     */
    private static byte[] bitmapHeader = new byte[] { (byte) 0x42, (byte) 0x4D, // 'BM' signature
            (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, // file size (4 bytes, little
                                                                // endian)
            (byte) 0x00, (byte) 0x00, // reserved
            (byte) 0x00, (byte) 0x00, // reserved
            (byte) 0x36, (byte) 0x00, (byte) 0x00, (byte) 0x00, // offset to pixel data
    };

    /**
     * Named values for the record fields this codec interprets.
     */
    private class WINGDI {

        public static final int BS_SOLID = 0x0000;

        public static final int BS_NULL = 0x0001;

        public static final int HS_HORIZONTAL = 0x0000;

        public static final int ANSI_CHARSET = 0;

        public static final int SYMBOL_CHARSET = 2;

        public static final int TA_BASELINE = 24;

        public static final int TA_BOTTOM = 8;

        public static final int TA_CENTER = 6;

        public static final int TA_LEFT = 0;

        public static final int TA_RIGHT = 2;

        public static final int TA_TOP = 0;

        public static final int OPAQUE = 2;

        public static final int STOCK_WHITE_BRUSH = 0;

        public static final int STOCK_LTGRAY_BRUSH = 1;

        public static final int STOCK_GRAY_BRUSH = 2;

        public static final int STOCK_DKGRAY_BRUSH = 3;

        public static final int STOCK_BLACK_BRUSH = 4;

        public static final int STOCK_NULL_BRUSH = 5;

        public static final int STOCK_WHITE_PEN = 6;

        public static final int STOCK_BLACK_PEN = 7;

        public static final int SYMBOL_INDEX_ZERO = 0xf000;

        public static final int PS_SOLID = 0x0000;

        public static final int PS_STYLE_MASK = 0x000f0000; // mask for the pen type bits
    }

}
