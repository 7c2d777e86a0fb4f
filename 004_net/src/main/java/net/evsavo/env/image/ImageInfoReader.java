/*
 * Parses Windows metafiles in two layouts and also writes a bitmap out as a placeable metafile.
 * The first layout is a record stream whose sizes count 16-bit words, optionally preceded by a
 * placeable header; the second is the enhanced layout keyed by 0x00000001, whose records are sized
 * in bytes. Each static entry point builds a fresh reader, reads the first dword from a
 * MetaInputStream and branches on it to the matching info or render path. Rendering first fixes
 * the canvas size and creates a Graphics2D, then replays records through a switch that updates
 * shared state: the world transform, window and viewport extents, text settings and the current
 * pen, brush and font. Created objects live in a handle-indexed table and become current through
 * select(); coordinates pass through worldToDevice or pointToDevice before drawing.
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

import net.evsavo.env.DebugTrap;
import net.evsavo.util.AssertException;
import net.evsavo.util.FullImage;
import net.evsavo.util.ImageInfo;

import org.apache.log4j.Logger;

/**
 * Reads information from and renders Windows metafiles (WMF and EMF), and writes
 * a bitmap as a placeable metafile.
 */
public class ImageInfoReader implements ImageObserver {
    private static Logger logger = Logger.getLogger(ImageInfoReader.class);
    private Graphics2D graphics;
    /**
     * Template for the 14-byte header that drawDibBits puts in front of a DIB; the dwords at
     * offsets 2 and 10 are patched per image in a copy, so this shared array itself is not written
     * to.
     */
    private static byte[] bmpHeader = {0x42, 0x4d, 0, 0, 0, 0, 0, 0, 0, 0, 0x36, 0, 0, 0};

    /**
     * Stream being parsed; set by readInfoFromStream or readImageFromStream and read by every
     * helper, so one instance handles one stream.
     */
    private MetaInputStream input;

    /**
     * Handle table for created objects: the index is the handle that select and delete records
     * use, and a null entry is a free slot that storeObject reuses.
     */
    private List objectTable; // MetaObject []
    private MetaFont currentFont;
    private MetaPen currentPen;
    private MetaBrush currentBrush;
    private Color textColor;
    private Color backgroundColor;
    private boolean opaqueBackground;
    /**
     * Alignment bits split out by setTextAlign; drawText treats vertical 24 with horizontal 0 as
     * baseline-left, which needs no adjustment of the start point.
     */
    private int textAlignVertical, textAlignHorizontal;
    /**
     * Viewport origin, subtracted after scaling in worldToDevice and pointToDevice.
     */
    private int offsetY, offsetX;
    /**
     * Window origin, subtracted before scaling.
     */
    private int originY, originX;
    /**
     * Viewport extent; with the window extent it gives the scale factor deviceWidth / windowWidth
     * applied to every coordinate, and its starting value is also the canvas size.
     */
    private int deviceHeight, deviceWidth;
    private int windowHeight, windowWidth;
    /**
     * World transform: x' = xx*x + xy*y + dx and y' = yx*x + yy*y + dy; init resets it to
     * identity.
     */
    private float xx, xy, dx, yx, yy, dy;
    /**
     * Current drawing position in device pixels, set by move-to and advanced by line-to records.
     */
    private int penX, penY;

    /**
     * Indexed by stock object number once selectObject masks off the high flag bits; the null
     * entries at 5 and 8 stand for the null brush and null pen, and other null entries are ignored
     * when selected.
     */
    private MetaObject[] stockObjects; // mapping of the windows stock objects to our objects

    /**
     * Instances are only made by the static readers, so each parse starts from fresh state.
     */
    private ImageInfoReader() {
    }

    /**
     * Writes an image as a placeable metafile.
     *
     * @param img  the image to write.
     * @param xPix the right edge of the metafile bounding box.
     * @param yPix the bottom edge of the metafile bounding box.
     * @return the bytes of the metafile.
     * @throws java.io.IOException on a write error.
     */
    public static byte[] writeMetafile(FullImage img, int xPix, int yPix)
        throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        MetaOutputStream op = new MetaOutputStream(baos);
        // The converted image's data must start with a 14-byte file header, which the record later
        // copies past; bmpSize is everything after it, the DIB header and pixels.
        img = ImageHandler.bitmapToBitmap(img, 4);

        byte[] bmp = img.getData(); // the metafile does NOT contain BITMAPFILEHEADER
        int bmpSize = bmp.length - 14; // remove BITMAPFILEHEADER

        // placable metafile header (22 bytes)
        op.writeDword(0x9ac6cdd7); //key: always 0x9ac6cdd7
        op.writeWord(0); //metafile handle
        op.writeWord(0); //left: always 0?
        op.writeWord(0); //top: always 0?
        op.writeWord(xPix); //right
        op.writeWord(yPix); //bottom
        op.writeWord(1440); //inch: 72 point per inch times 20
        op.writeDword(0); //reserved
        // The checksum is an XOR over the header words; xPix, yPix and 0x5a0 (the 1440 written as
        // the inch value) are folded in here, so changing any of those header values needs the
        // same change in this expression.
        op.writeWord(0xf61b ^ xPix ^ yPix ^ 0x5a0); //checksum

        // metafile-header (18 bytes)
        op.writeWord(1); // type: 0 memory metafile, 1 disk metafile
        op.writeWord(9); // HeaderSize: 9 words follow (always)
        op.writeWord(0x300); // Version
        // Counts 100 fixed bytes plus the DIB: 22 of placeable header, 18 of metafile header and
        // 60 of records (8 + 10 + 10 + 26 + 6). Example: a 3000-byte DIB gives (100 + 3000) / 2 =
        // 1550 words.
        op.writeDword((100 + bmpSize) / 2); //  total file Size (in words)
        op.writeWord(1); // number of objects
        // max record size in words
        op.writeDword(13 + ((bmpSize + 1) / 2));
        op.writeWord(0); // number of Params ???

        // records
        op.writeDword(4); // recordSize
        // The renderers accept only map modes 8 and 7; any other value trips their assertion.
        op.writeWord(0x103); // EMF_SETMAPMODE
        op.writeWord(8);
        op.writeDword(5); // recordSize
        op.writeWord(0x20b); // EMF_SETWINDOWORG
        op.writeWord(0);
        op.writeWord(0);
        op.writeDword(5); // recordSize
        // The window extent is written height first, then width, the order renderPlaceable reads
        // it back in; with the origin at 0,0 one logical unit is one image pixel.
        op.writeWord(0x20c); // EMF_SETWINDOWEXT
        op.writeWord(img.getSizeY());
        op.writeWord(img.getSizeX());
        op.writeDword(13 + ((bmpSize + 1) / 2)); // recordSize
        op.writeWord(0xb41); // EMF_DIBSTRETCHBLT
        // Same raster code that the reader asserts for stretch-blit records.
        op.writeDword(0xCC0020); // raster code
        // Destination and source rectangles both cover the whole image from 0,0, each written
        // height first.
        op.writeWord(img.getSizeY()); // SizeYDest
        op.writeWord(img.getSizeX()); // SizeXDest
        op.writeWord(0); // YDest
        op.writeWord(0); // XDest
        op.writeWord(img.getSizeY()); // SizeYSource
        op.writeWord(img.getSizeX()); // SizeXSource
        op.writeWord(0); // YSource
        op.writeWord(0); // XSource
        // Offset 14 skips the file header so only the DIB follows the record fields.
        op.write(bmp, 14, bmpSize);

        // A 3-word record with type 0 ends the metafile.
        op.writeDword(3); // recordSize
        op.writeWord(0); // end of file
        op.flush();
        return baos.toByteArray();
    }

    /**
     * Reads the statitics on an image from the stream.
     *
     * @return an ImageInfo containing the image's statitics.
     * @throws java.io.IOException on a read error or if the stream is not a metafile.
     */
    public static ImageInfo readInfo(InputStream istr, int xDpi, int yDpi) throws IOException {
        // A fresh reader per call keeps the mutable parse state unshared; only the headers are
        // read, and records are not replayed.
        ImageInfoReader emf = new ImageInfoReader();
        return emf.readInfoFromStream(istr, xDpi, yDpi);
    }

    /**
     * Reads an image from the stream.
     *
     * @return a Image containing the image.
     * @throws java.io.IOException on a read error or if the stream is not a metafile.
     */
    public static BufferedImage readImage(InputStream istr, int xDpi, int yDpi, int sizeX, int sizeY) throws IOException {
        // xDpi and yDpi convert header units to pixels; sizeX and sizeY are only used when the
        // stream starts directly with the metafile header and has no placeable header.
        ImageInfoReader emf = new ImageInfoReader();
        return emf.readImageFromStream(istr, xDpi, yDpi, sizeX, sizeY);
    }

    /**
     * Resets all drawing state before a render. Extents are set to 1 first because the stock pens
     * and fonts built below convert sizes through scaleY and worldToDevice, so they are created at
     * unit scale and the stock fonts keep size 12. The default selection is stock brush 0, pen 7
     * and font 14.
     */
    private void init() {
        textColor = new Color(0, 0, 0);
        backgroundColor = new Color(255, 255, 255);
        opaqueBackground = false;
        textAlignVertical = 24;
        textAlignHorizontal = 0;
        offsetY = 0;
        offsetX = 0;
        originY = 0;
        originX = 0;
        deviceHeight = 1;
        deviceWidth = 1;
        windowHeight = 1;
        windowWidth = 1;
        xx = 1f;
        xy = 0;
        dx = 0;
        yx = 0;
        yy = 1f;
        dy = 0;
        currentPen = new MetaPen(0, 1, new Color(0, 0, 0));
        objectTable = new ArrayList();
        stockObjects = new MetaObject[17];
        stockObjects[0] = new MetaBrush(0, new Color(255, 255, 255), 0);
        stockObjects[1] = new MetaBrush(0, new Color(192, 192, 192), 0);
        stockObjects[2] = new MetaBrush(0, new Color(128, 128, 128), 0);
        stockObjects[3] = new MetaBrush(0, new Color(64, 64, 64), 0);
        stockObjects[4] = new MetaBrush(0, new Color(0, 0, 0), 0);
        stockObjects[5] = null;
        stockObjects[6] = new MetaPen(0, 1, new Color(255, 255, 255));
        stockObjects[7] = new MetaPen(0, 1, new Color(0, 0, 0));
        stockObjects[8] = null;
        stockObjects[9] = null;
        stockObjects[10] = new MetaFont(12, 0, false, false, false, false, 0, "Courier New");
        stockObjects[11] = new MetaFont(12, 0, false, false, false, false, 0, "Courier New");
        stockObjects[12] = new MetaFont(12, 0, false, false, false, false, 0, "Arial");
        stockObjects[13] = new MetaFont(12, 0, false, false, false, false, 0, "Arial");
        stockObjects[14] = new MetaFont(12, 0, false, false, false, false, 0, "Arial");
        stockObjects[15] = null;
        stockObjects[16] = new MetaFont(12, 0, false, false, false, false, 0, "Courier New");
        currentBrush = (MetaBrush)stockObjects[0];
        currentPen = (MetaPen)stockObjects[7];
        currentFont = (MetaFont)stockObjects[14];
    }

    private ImageInfo readInfoFromStream(InputStream istr, int xDpi, int yDpi) throws IOException {
        input = new MetaInputStream(istr);

        // The placeable key, or the dword that opens a bare metafile header, selects the
        // word-record path; everything else goes to the enhanced path, which rejects anything but
        // 0x00000001.
        int key = input.readDword();
        if (key == 0x9AC6CDD7 || key == 0x00090001)
            return readPlaceableInfo(key, xDpi, yDpi);

        return readStandardInfo(key, xDpi, yDpi);
    }

    private BufferedImage readImageFromStream(InputStream istr, int xDpi, int yDpi, int sizeX, int sizeY) throws IOException {
        input = new MetaInputStream(istr);

        // Same dispatch as readInfoFromStream, but it replays the records onto a canvas.
        int key = input.readDword();
        if (key == 0x9AC6CDD7 || key == 0x00090001)
            return renderPlaceable(key, xDpi, yDpi, sizeX, sizeY);

        return renderStandard(key, xDpi, yDpi);
    }

    private ImageInfo readStandardInfo(int key, int xDpi, int yDpi) throws IOException {
        int x0, y0, x1, y1;
        int version;
        // The dword already read is the enhanced record type; the header must be at least 0x58
        // bytes to hold the fields read here.
        if (key != 0x00000001) throw new IOException("Not a windows metafile");

        int headerSize = input.readDword();
        if (headerSize < 0x58) throw new IOException("Not a windows metafile");

        // Skips the 16-byte bounds; the frame that follows is in hundredths of a millimetre, 2540
        // per inch. Example: a frame 21000 wide at 96 dpi gives 96 * 21000 / 2540 = 793 pixels,
        // since integer division truncates.
        input.skip(16);
        x0 = input.readDword();
        y0 = input.readDword();
        x1 = input.readDword();
        y1 = input.readDword();
        windowWidth = deviceWidth = xDpi * (x1 - x0) / 2540;
        windowHeight = deviceHeight = yDpi * (y1 - y0) / 2540;
        version = input.readDword();

        // A mismatch of this signature dword means the data is not an enhanced metafile.
        if (version != 0x464D4520) throw new IOException("Not a windows metafile");
        return new ImageInfo(windowWidth, windowHeight, xDpi, yDpi, 8);
    }

    private BufferedImage renderStandard(int key, int xDpi, int yDpi) throws IOException {
        int x0, y0, x1, y1;
        int version;

        // init runs before the key check so the object table exists; slot 0 holds a placeholder,
        // so explicit handles from 1 up append in order, and the free-slot search does not hand
        // slot 0 out unless it is deleted.
        init();
        storeObject(new MetaEmpty(), 0);
        if (key != 0x00000001) throw new IOException("Not a windows metafile");

        int headerSize = input.readDword();
        if (headerSize < 0x58) throw new IOException("Not a windows metafile");

        input.skip(16);
        x0 = input.readDword();
        y0 = input.readDword();
        x1 = input.readDword();
        y1 = input.readDword();
        // Both extents start equal, a 1:1 mapping until extent records arrive; the viewport size
        // also fixes the canvas size.
        windowWidth = deviceWidth = xDpi * (x1 - x0) / 2540;
        windowHeight = deviceHeight = yDpi * (y1 - y0) / 2540;
        version = input.readDword();

        if (version != 0x464D4520) throw new IOException("Not a windows metafile");

        // Skips two dwords to reach the record count; the loop stops after that many records or at
        // an end record, whichever comes first.
        input.skip(8);
        int recordCount = input.readDword();

        // Jumps past any header bytes beyond those read, measured from the stream start; the
        // canvas is created only once the size is known.
        input.skip(headerSize - input.getPosition());
        BufferedImage bi = createCanvas();

        for (; recordCount > 0; recordCount--) {
            int cmdStart = input.getPosition();
            int type = input.readDword();
            // Type 0x000E ends the records before its size is read.
            if (type == 0x000E) break;

            int recordSize = input.readDword();
            // recordSize counts bytes from cmdStart, and the realigning skip after the switch
            // depends on it.
            AssertException._assert(type == 0 || recordSize >= 4);
            switch (type) {
                case 0x0000: // EMF... totally unknown. sub-element?
                case 0x0021: // EMF_SAVEDC
                case 0x0022: // EMF_RESTOREDC
                case 0x0030: // EMF_SELECTPALETTE
                case 0x0031: // EMF_CREATEPALETTE
                case 0x0034: // EMF_REALIZEPALETTE
                case 0x0046: // EMF_GDICOMMENT
                case 0x0062: // EMF_SETICMMODE
                    break;
                case 0x0009: // EMF_SETWINDOWEXT
                    // Extent records only change the mapping for later coordinates; shapes already
                    // drawn stay where they are.
                    windowWidth = input.readDword();
                    windowHeight = input.readDword();
                    break;
                case 0x000a: // EMF_SETWINDOWORG
                    originX = input.readDword();
                    originY = input.readDword();
                    DebugTrap.checkIf(originX != 0 || originY != 0);
                    break;
                case 0x000b: // EMF_SETVIEWPORTEXT
                    deviceWidth = input.readDword();
                    deviceHeight = input.readDword();
                    break;
                case 0x000c: // EMF_SETVIEWPORTORG
                    offsetX = input.readDword();
                    offsetY = input.readDword();
                    AssertException._assert(offsetX == 0 && offsetY == 0);
                    break;
                case 0x0011: { // EMF_SETMAPMODE
                    int mode = input.readDword();
                    AssertException._assert(mode == 8 || mode == 7);
                    break;
                }
                case 0x0012: // EMF_SETBKMODE
                    // Mode value 2 means opaque, and drawText then paints the background colour
                    // behind text.
                    opaqueBackground = input.readWord() == 2;
                    break;
                case 0x0013: // EMF_SETPOLYFILLMODE
                case 0x0014: // EMF_SETROP2
                case 0x0015: // EMF_SETSTRETCHBLTMODE
                case 0x001e: // EMF_INTERSECTCLIPRECT
                case 0x003a: // EMF_SETMITERLIMIT
                case 0x004b: // EMF_EXTSELECTCLIPRGN
                    // These records affect state this renderer does not model, so they are logged
                    // and their bodies skipped.
                    logger.warn("ignoring metafile command: 0x" + Integer.toHexString(type));
                    break;
                case 0x0016: // EMF_SETTEXTALIGN
                    setTextAlign(input.readWord());
                    break;
                case 0x0018: // EMF_SETTEXTCOLOR
                    textColor = input.readColor();
                    graphics.setColor(textColor);
                    break;
                case 0x0019: // EMF_SETBKCOLOR
                    backgroundColor = input.readColor();
                    graphics.setBackground(backgroundColor);
                    break;
                case 0x0024: // EMF_MODIFYWORLDTRANSFORM
                    // The six floats are stored column-wise, so the second goes to yx and the
                    // third to xy; the previous transform is replaced, not multiplied.
                    xx = input.readFloat();
                    yx = input.readFloat();
                    xy = input.readFloat();
                    yy = input.readFloat();
                    dx = input.readFloat();
                    dy = input.readFloat();
                    break;
                case 0x0025: // EMF_SELECTOBJECT
                    selectObject(input.readDword());
                    break;
                case 0x0026: // EMF_CREATEPEN
                case 0x005f: // EMF_EXTCREATEPEN
                    // EXTCREATEPEN has 16 more bytes before the style. The older record gets bit
                    // 0x00010000 set so MetaPen scales its width instead of using 1. A 4-byte
                    // field before the colour is skipped.
                    int objId = input.readDword();
                    if (type == 0x005f) input.skip(16);
                    int penType = input.readDword();
                    if (type == 0x0026) penType |= 0x00010000; // was OLD pen
                    int penSize = input.readDword();
                    input.skip(4);
                    selectPen(objId, penType, penSize, input.readColor());
                    break;
                case 0x0027: // EMF_CREATEBRUSHINDIRECT
                    // Creating a brush also makes it current and puts its colour into the
                    // Graphics2D.
                    int brushObj = input.readDword();
                    int brushStyle = input.readDword();
                    Color brushColor = input.readColor();
                    int brushHatch = input.readDword();
                    selectBrush(brushObj, brushStyle, brushColor, brushHatch);
                    break;
                case 0x0028: // EMF_DELETEOBJECT
                    deleteObject(input.readDword());
                    break;
                case 0x002a: { // EMF_ELLIPSE
                    // Corners may come in any order: min gives the top-left and abs + 1 the
                    // inclusive size. Example: device points (10,20) and (4,25) give x 4, y 20,
                    // width 7, height 6. The brush fill comes first so the pen outline is drawn on
                    // top of it.
                    Point p0 = worldToDevice(input.readDword(), input.readDword());
                    Point p1 = worldToDevice(input.readDword(), input.readDword());
                    int elx = Math.min(p0.x, p1.x);
                    int ely = Math.min(p0.y, p1.y);
                    int elw = Math.abs(p1.x - p0.x) + 1;
                    int elh = Math.abs(p1.y - p0.y) + 1;
                    if (currentBrush != null) {
                        currentBrush.select();
                        graphics.fillOval(elx, ely, elw, elh);
                    }
                    if (currentPen != null) {
                        currentPen.select();
                        graphics.drawOval(elx, ely, elw, elh);
                    }
                    break;
                }
                case 0x002b: { // EMF_RECTANGLE
                    Point p0 = worldToDevice(input.readDword(), input.readDword());
                    Point p1 = worldToDevice(input.readDword(), input.readDword());
                    // Same corner handling as the ellipse; the fill is drawn before the outline so
                    // the outline stays visible.
                    DebugTrap.checkIf(currentBrush != null && currentPen != null);
                    int rctx = Math.min(p0.x, p1.x);
                    int rcty = Math.min(p0.y, p1.y);
                    int rctw = Math.abs(p1.x - p0.x) + 1;
                    int rcth = Math.abs(p1.y - p0.y) + 1;
                    if (currentBrush != null) {
                        currentBrush.select();
                        graphics.fillRect(rctx, rcty, rctw, rcth);
                    }
                    if (currentPen != null) {
                        currentPen.select();
                        graphics.drawRect(rctx, rcty, rctw, rcth);
                    }
                    break;
                }
                case 0x004c: { // EMF_BITBLT
                    // Skips the 16-byte bounds. Corner and extent go through pointToDevice, which
                    // does not apply the world transform, and the extent is used as width and
                    // height clamped to at least 1 pixel. Other raster operations draw nothing.
                    input.skip(16);
                    Point p0 = pointToDevice(input.readDword(), input.readDword());
                    Point p1 = pointToDevice(input.readDword(), input.readDword());
                    int rop = input.readDword();
                    AssertException._assert(rop == 0x00f00021 || rop == 0x00aa0029);

                    if (rop == 0x00f00021) { // pattern copy: fill with the current brush
                        currentBrush.select();
                        graphics.fillRect(p0.x, p0.y, Math.max(1, p1.x), Math.max(1, p1.y));
                    }
                    break;
                }
                case 0x0051: { // EMF_STRETCHDIBITS
                    // Offsets in this record count from cmdStart. The skip lands on the DIB
                    // header, and the gap between its end and the pixel bits is passed as slop.
                    // Example: dibOffset 80, dibSize 40 and bitsOffset 120 give slop 0.
                    input.skip(16);
                    Point dst = worldToDevice(input.readDword(), input.readDword());
                    int srcx = input.readDword();
                    int srcy = input.readDword();
                    int srcw = input.readDword();
                    int srch = input.readDword();
                    int dibOffset = input.readDword();
                    int dibSize = input.readDword();
                    int bitsOffset = input.readDword();
                    int bitsSize = input.readDword();
                    AssertException._assert(input.readDword() == 0);    // container usage
                    AssertException._assert(input.readDword() == 0xcc0020);  // copy
                    // The destination size goes through worldToDevice, so it is mapped like a
                    // point.
                    Point dstSize = worldToDevice(input.readDword(), input.readDword());
                    input.skip(dibOffset - (input.getPosition() - cmdStart));
                    drawDibBits(dst, dstSize, srcx, srcy, srcw, srch, dibSize, bitsOffset - dibOffset - dibSize, bitsSize);
                    break;
                }
                case 0x0052: { // EMF_EXTCREATEFONTINDIRECT
                    int fontObj = input.readDword();
                    // The height's sign is dropped and MetaFont scales it to device pixels with
                    // scaleY; a weight of 700 or more counts as bold.
                    int fontSize = Math.abs(input.readDword());
                    input.skip(4);
                    int fontEsc = input.readDword();
                    input.skip(4);  // Orientation
                    boolean fontBold = input.readDword() >= 700;
                    boolean fontItalic = input.readByte() != 0;
                    boolean fontUnderline = input.readByte() != 0;
                    boolean fontStrikeOut = input.readByte() != 0;
                    int fontCharSet = input.readByte();
                    input.skip(4);  // OutPrecision, ClipPrecision, Quality, PitchAndFamily
                    // The face name is capped at 32 characters; readUnicodeString then skips its
                    // padded length, and the trailing skip to recordSize realigns the stream.
                    String lfFaceName = readUnicodeString(Math.min(32, 2 * recordSize - (input.getPosition() - cmdStart)), true);
                    selectFont(fontObj, fontSize, fontEsc, fontBold, fontItalic, fontUnderline, fontStrikeOut, fontCharSet, lfFaceName);
                    break;
                }
                case 0x0054: { // EMF_EXTTEXTOUT
                    // After 16 bytes of bounds, one dword is checked and 8 more bytes skipped
                    // before the reference point; the string offset is relative to cmdStart, so
                    // the skip reaches the characters wherever they sit.
                    input.skip(16);
                    DebugTrap.checkIf(input.readDword() != 1);
                    input.skip(8);
                    int x = input.readDword();
                    int y = input.readDword();
                    int dstLen = input.readDword();
                    int dstOfs = input.readDword();
                    input.skip(dstOfs - (input.getPosition() - cmdStart));
                    String text = readUnicodeString(dstLen, false);
                    drawText(x, y, text);
                    break;
                }
                case 0x005d: // unsupported objects: only hold their slot in the object table
                case 0x005e:
                case 0x0063:
                    DebugTrap.check();
                    // With -1, storeObject puts the placeholder in the first null slot, or appends
                    // it if there is none.
                    storeObject(new MetaEmpty(), -1);
                    break;
                case 0x0056: { // EMF_POLYGON16
                    input.skip(16);
                    // Points are 16-bit pairs after a 16-byte bounds. With a brush the polygon is
                    // filled in the brush colour, which replaces the pen colour set just before;
                    // without one, only the outline is drawn with the pen.
                    int nNumPts = input.readDword();
                    Polygon polygon = new Polygon();
                    for (int i = 0; i < nNumPts; i++) {
                        Point pt = worldToDevice(input.readShort(), input.readShort());
                        polygon.addPoint(pt.x, pt.y);
                    }
                    if (currentPen != null) currentPen.select();
                    if (currentBrush == null) graphics.drawPolygon(polygon);
                    else {
                        currentBrush.select();
                        graphics.fillPolygon(polygon);
                    }
                    break;
                }
                case 0x0057: { // EMF_POLYLINE16
                    input.skip(16);
                    int nNumPts = input.readDword();
                    Polygon polyline = new Polygon();
                    for (int i = 0; i < nNumPts; i++) {
                        Point pt = worldToDevice(input.readShort(), input.readShort());
                        polyline.addPoint(pt.x, pt.y);
                    }
                    // Polylines are never filled, so only the pen is selected.
                    currentPen.select();
                    graphics.drawPolyline(polyline.xpoints, polyline.ypoints, polyline.npoints);
                    break;
                }
                default:
                    logger.info("Unknown metafile command: 0x" + Integer.toHexString(type));
                    break;
            }
            // Realigns to the next record from cmdStart whatever the case read, so unknown or
            // partly parsed records are skipped whole.
            input.skip(recordSize + cmdStart - input.getPosition());
        }
        return bi;
    }

    /**
     * Clears the slot instead of removing it, so other handles keep their indexes and storeObject
     * can reuse the slot; an out-of-range handle only triggers DebugTrap.check.
     */
    private void deleteObject(int objId) {
        if (objId < objectTable.size())
            objectTable.set(objId, null);
        else
            DebugTrap.check();
    }

    /**
     * A handle with any of the top four bits set is a stock object, and the mask keeps its low 28
     * bits as an index into stockObjects; for example 0x80000007 selects stock pen 7. A null entry
     * at 5 clears the brush and one at 8 clears the pen, so later shapes skip the fill or the
     * outline. Other handles index objectTable, and a deleted (null) slot is only reported.
     */
    private void selectObject(int objId) {
        if ((objId & 0xF0000000) != 0) {
            // stock object
            objId &= 0xFFFFFFF;
            if (0 <= objId && objId < stockObjects.length) {
                if (stockObjects[objId] != null) stockObjects[objId].select();
                else if (objId == 5) currentBrush = null;
                else if (objId == 8) currentPen = null;
            }
        } else if (objId >= 0 && objectTable.size() > objId) {
            if (objId < objectTable.size()) {
                MetaObject obj = (MetaObject)objectTable.get(objId);
                if (obj != null) obj.select();
                else DebugTrap.check();
            }
        } else DebugTrap.check();
    }

    /**
     * Reads the placeable header for size only. inch is logical units per inch, so the pixel width
     * is xDpi * |right - left| / inch.
     */
    private ImageInfo readPlaceableInfo(int key, int xDpi, int yDpi) throws IOException {
        if (key == 0x9AC6CDD7) {
            input.readWord(); // metafile handle
            int left = input.readShort();
            int top = input.readShort();
            int right = input.readShort();
            int bottom = input.readShort();
            int inch = input.readWord();
            // Example: right - left 2880 with inch 1440 at 96 dpi gives 192 pixels.
            windowWidth = deviceWidth = xDpi * Math.abs(right - left) / inch;
            windowHeight = deviceHeight = yDpi * Math.abs(bottom - top) / inch;
            input.readDword(); //reserved
            input.readWord(); //checksum
            input.skip(18); // metafile header

        } else if (key == 0x00090001) {
            // already read 2 words of 6 in WMR
            input.skip(14);
            deviceWidth = -1;
            windowWidth = -1;
            deviceHeight = -1;
            windowHeight = -1;
        } else throw new IOException("Not a windows metafile");

        return new ImageInfo(windowWidth, windowHeight, xDpi, yDpi, 6);
    }

    private BufferedImage renderPlaceable(int key, int xDpi, int yDpi, int sizeX, int sizeY) throws IOException {
        // init must come before the header, because extents set below would otherwise be reset.
        init();
        if (key == 0x9AC6CDD7) {
            input.readWord(); // metafile handle
            int left = input.readShort();
            int top = input.readShort();
            int right = input.readShort();
            int bottom = input.readShort();
            int inch = input.readWord();
            windowWidth = deviceWidth = xDpi * Math.abs(right - left) / inch;
            windowHeight = deviceHeight = yDpi * Math.abs(bottom - top) / inch;
            input.readDword(); //reserved
            input.readWord(); //checksum
            input.skip(18); // metafile header

        } else if (key == 0x00090001) {
            // already read 2 words of 6 in WMR
            input.skip(14);
            // Without a placeable header, sizeX and sizeY are taken as 1440 units per inch.
            // Example: sizeX 2880 at 96 dpi gives 192 pixels.
            windowWidth = deviceWidth = xDpi * sizeX / 1440;
            windowHeight = deviceHeight = yDpi * sizeY / 1440;
        } else throw new IOException("Not a windows metafile");

        BufferedImage bi = createCanvas();

        // Each record starts with its size in 16-bit words and a type word; a size under 3 ends
        // the loop, and the skip at the bottom moves exactly recordSize * 2 bytes from cmdStart.
        while (true) {
            int cmdStart = input.getPosition();
            int recordSize = input.readDword();
            if (recordSize < 3) break;

            int type = input.readWord();
            // Parameters in these records are stored last to first, which is why y is read before
            // x in the single-point cases below.
            switch (type) {
                case 0x0000: // end of EMF
                case 0x001e: // EMF_SAVEDC
                case 0x0035: // EMF_REALIZEPALETTE
                case 0x00f7: // EMF_CREATEPALETTE
                case 0x0104: // EMF_SETROP2
                case 0x0106: // EMF_SETPOLYFILLMODE
                case 0x0107: // EMF_SETSTRETCHBLTMODE
                case 0x0127: // EMF_RESTOREDC
                case 0x0234: // EMF_SELECTPALETTE
                case 0x0626: // EMF_ESCAPE
                    break;
                case 0x0102: // EMF_SETBKMODE
                    opaqueBackground = input.readWord() == 2;
                    break;
                case 0x0103: { // EMF_SETMAPMODE
                    int mode = input.readWord();
                    AssertException._assert(mode == 8 || mode == 7);

                    break;
                }
                case 0x012d: // EMF_SELECTOBJECT
                    // Word-record handles are table indexes assigned by storeObject's
                    // first-free-slot rule, since creation here always passes -1.
                    selectObject(input.readWord());
                    break;
                case 0x012e: { // EMF_TEXTALIGN
                    int obj = input.readWord();
                    setTextAlign(obj);
                    break;
                }
                case 0x01f0: { // EMF_DELETEOBJECT
                    int obj = input.readWord();
                    deleteObject(obj);
                    break;
                }
                case 0x0201: // EMF_SETBKCOLOR
                    backgroundColor = input.readColor();
                    graphics.setBackground(backgroundColor);
                    break;
                case 0x0209: // EMF_SETTEXTCOLOR
                    textColor = input.readColor();
                    graphics.setColor(textColor);
                    break;
                case 0x020b: // EMF_SETWINDOWORG
                    originY = input.readShort();
                    originX = input.readShort();
                    break;
                case 0x020c: // EMF_SETWINDOWEXT
                    windowHeight = input.readShort();
                    windowWidth = input.readShort();
                    break;
                case 0x0213: { // EMF_LINETO
                    // Draws from the stored position to the new point and moves the position
                    // there, taking stroke and colour straight from the current pen.
                    DebugTrap.check();
                    int py = input.readShort();
                    int px = input.readShort();
                    Point point1 = worldToDevice(px, py);
                    graphics.setStroke(currentPen.getStroke());
                    graphics.setColor(currentPen.getColor());
                    graphics.drawLine(penX, penY, point1.x, point1.y);
                    penX = point1.x;
                    penY = point1.y;
                    break;
                }
                case 0x0214: { // EMF_MOVETO
                    DebugTrap.check();
                    int py = input.readShort();
                    int px = input.readShort();
                    Point point = worldToDevice(px, py);
                    penX = point.x;
                    penY = point.y;
                    break;
                }
                case 0x02fa: { // EMF_CREATEPENINDIRECT
                    // MetaPen scales the width only if the read style has bits in 0x000F0000;
                    // otherwise the pen is 1 pixel wide. The word after the width is skipped.
                    int penType = input.readWord();
                    int penSize = input.readShort();
                    input.readWord();
                    Color c = input.readColor();
                    selectPen(-1, penType, penSize, c);
                    break;
                }
                case 0x02fb: { // EMF_CREATEFONTINDIRECT
                    // The face name may use the rest of the record, measured from recordSize in
                    // words, capped at 32 bytes.
                    int fontSize = Math.abs(input.readShort());
                    input.skip(2);
                    int fontEsc = input.readShort();
                    input.skip(2);  // Orientation
                    boolean fontBold = input.readShort() >= 700;
                    boolean fontItalic = input.readByte() != 0;
                    boolean fontUnderline = input.readByte() != 0;
                    boolean fontStrikeOut = input.readByte() != 0;
                    int fontCharSet = input.readByte();
                    input.skip(4);  // OutPrecision, ClipPrecision, Quality, PitchAndFamily
                    String lfFaceName = readAnsiString(Math.min(32, 2 * recordSize - (input.getPosition() - cmdStart)), true);
                    selectFont(-1, fontSize, fontEsc, fontBold, fontItalic, fontUnderline, fontStrikeOut, fontCharSet, lfFaceName);
                    break;
                }
                case 0x02fc: { // EMF_CREATEBRUSHINDIRECT
                    int brushType = input.readWord();
                    Color brushColor = input.readColor();
                    int brushHatch = input.readWord(); // hatch
                    selectBrush(-1, brushType, brushColor, brushHatch);
                    break;
                }
                case 0x0324: { // EMF_POLYGON
                    // Java evaluates arguments left to right, so in each point pair the first
                    // short is x.
                    int numPts = input.readWord();
                    Polygon polygon = new Polygon();
                    for (int i = 0; i < numPts; i++) {
                        Point pt = worldToDevice(input.readShort(), input.readShort());
                        polygon.addPoint(pt.x, pt.y);
                    }
                    if (currentPen != null) currentPen.select();
                    if (currentBrush == null) graphics.drawPolygon(polygon);
                    else {
                        currentBrush.select();
                        graphics.fillPolygon(polygon);
                    }
                    break;
                }
                case 0x0325: { // EMF_POLYLINE
                    int numPts = input.readWord();
                    // The polyline is drawn with the pen only and is never filled.
                    int[] xp = new int[numPts];
                    int[] yp = new int[numPts];
                    for (int i = 0; i < numPts; i++) {
                        Point pt = worldToDevice(input.readShort(), input.readShort());
                        xp[i] = pt.x;
                        yp[i] = pt.y;
                    }
                    currentPen.select();
                    graphics.drawPolyline(xp, yp, numPts);
                    break;
                }
                case 0x0418: { // EMF_ELLIPSE
                    // min and abs make the corner order irrelevant, and + 1 keeps the right and
                    // bottom edges inclusive.
                    int y0 = input.readShort();
                    int x0 = input.readShort();
                    Point p0 = worldToDevice(x0, y0);
                    int y1 = input.readShort();
                    int x1 = input.readShort();
                    Point p1 = worldToDevice(x1, y1);
                    int elx = Math.min(p0.x, p1.x);
                    int ely = Math.min(p0.y, p1.y);
                    int elw = Math.abs(p1.x - p0.x) + 1;
                    int elh = Math.abs(p1.y - p0.y) + 1;
                    if (currentBrush != null) {
                        currentBrush.select();
                        graphics.fillOval(elx, ely, elw, elh);
                    }
                    if (currentPen != null) {
                        currentPen.select();
                        graphics.drawOval(elx, ely, elw, elh);
                    }
                    break;
                }
                case 0x041b: { // EMF_RECTANGLE
                    int y0 = input.readShort();
                    int x0 = input.readShort();
                    Point p0 = worldToDevice(x0, y0);
                    int y1 = input.readShort();
                    int x1 = input.readShort();
                    Point p1 = worldToDevice(x1, y1);
                    int rctx = Math.min(p0.x, p1.x);
                    int rcty = Math.min(p0.y, p1.y);
                    int rctw = Math.abs(p1.x - p0.x) + 1;
                    int rcth = Math.abs(p1.y - p0.y) + 1;
                    if (currentBrush != null) {
                        currentBrush.select();
                        graphics.fillRect(rctx, rcty, rctw, rcth);
                    }
                    if (currentPen != null) {
                        currentPen.select();
                        graphics.drawRect(rctx, rcty, rctw, rcth);
                    }
                    break;
                }
                case 0x041f: { // EMF_SETPIXEL
                    // Colour comes first, then y, then x; the 1x1 fill draws the pixel and leaves
                    // the Graphics2D colour set to it.
                    DebugTrap.check();
                    Color color = input.readColor();
                    int y = input.readShort();
                    Point point = worldToDevice(input.readShort(), y);
                    graphics.setColor(color);
                    graphics.fillRect(point.x, point.y, 1, 1);
                    break;
                }
                case 0x0521: { // EMF_TEXTOUT
                    // The string comes first with its byte count and is padded to an even length,
                    // which readAnsiString skips, so the y and x shorts follow directly.
                    String text = readAnsiString(input.readWord(), false);
                    int y = input.readShort();
                    int x = input.readShort();
                    drawText(x, y, text);
                    break;
                }
                case 0x0538: { // EMF_POLYPOLYGON
                    DebugTrap.check();
                    // All vertex counts come before any points. Pen and brush are selected once
                    // for every polygon; polygons are filled only when a brush with non-zero style
                    // is current and outlined otherwise.
                    int polys = input.readWord();
                    int[] polyLen = new int[polys];
                    for (int i = 0; i < polys; i++)
                        polyLen[i] = input.readWord();
                    if (currentPen != null) currentPen.select();
                    if (currentBrush != null && currentBrush.getStyle() != 0)
                        currentBrush.select();
                    for (int i = 0; i < polys; i++) {
                        Polygon polygon = new Polygon();
                        for (int j = 0; j < polyLen[i]; j++) {
                            Point pt = worldToDevice(input.readShort(), input.readShort());
                            int x = pt.x;
                            int y = pt.y;
                            polygon.addPoint(x, y);
                        }
                        if (currentBrush == null || currentBrush.getStyle() == 0) graphics.drawPolygon(polygon);
                        else graphics.fillPolygon(polygon);
                    }
                    break;
                }
                case 0x0a32: { // EMF_EXTTEXTOUT
                    // Flags 0 is expected; if bit 2 or bit 4 were set, the 8-byte rectangle would
                    // be skipped before the string.
                    int py = input.readShort();
                    int px = input.readShort();
                    int count = input.readWord();
                    int flags = input.readWord();
                    AssertException._assert(flags == 0);
                    if ((flags & 6) != 0) { // clipping rectangle
                        input.skip(8);
                    }
                    String text = readAnsiString(count, false);
                    drawText(px, py, text);
                    break;
                }
                case 0x0f43: // EMF_STRETCHDIB
                case 0x0b41: { // EMF_DIBSTRETCHBLT
                    // After the raster code, source height, width, y and x are read. The first
                    // destination short (held in dsty) becomes the scaled height and the next the
                    // width; then the short held in dstx becomes the y coordinate and the last
                    // short x. All remaining record bytes are the DIB, header included, so dibSize
                    // 0 is passed.
                    AssertException._assert(input.readDword() == 0xcc0020);
                    if (type == 0x0f43) {
                        int colorUse = input.readWord();
                        AssertException._assert(colorUse == 0);
                    }
                    int srch = input.readShort();
                    int srcw = input.readShort();
                    int srcy = input.readShort();
                    int srcx = input.readShort();
                    int dsty = input.readShort();
                    Point dstSize = new Point(input.readShort() * deviceWidth / windowWidth, scaleY(dsty));
                    int dstx = input.readShort();
                    Point dst = worldToDevice(input.readShort(), dstx);
                    int bitsSize = 2 * recordSize - (input.getPosition() - cmdStart);
                    drawDibBits(dst, dstSize, srcx, srcy, srcw, srch, 0, 0, bitsSize);
                    break;
                }
                default:
                    // Unknown word records are logged and asserted, then skipped by the trailing
                    // realignment.
                    logger.warn("Unknown metafile command: 0x" + Integer.toHexString(type));
                    AssertException._assert(false);
                    break;
            } // switch
            // Sizes here count words, hence the factor 2.
            input.skip(recordSize * 2 - (input.getPosition() - cmdStart));
        } // while
        return bi;
    }

    /**
     * Stores value little-endian at pos to pos + 3, the byte order of the bitmap header fields
     * patched in drawDibBits.
     */
    private static void writeInt(byte[] buffer, int pos, int value) {
        buffer[pos + 0] = (byte)((value) & 0xFF);
        buffer[pos + 1] = (byte)((value >> 8) & 0xFF);
        buffer[pos + 2] = (byte)((value >> 16) & 0xFF);
        buffer[pos + 3] = (byte)((value >> 24) & 0xFF);
    }

    /**
     * Little-endian read. Only the top byte is unmasked, because shifting it by 24 discards its
     * sign extension and leaves its sign as the result's sign.
     */
    private static int readInt(byte[] buffer, int pos) {
        return (buffer[pos + 3] << 24) | ((buffer[pos + 2] & 0xFF) << 16) | ((buffer[pos + 1] & 0xFF) << 8) | (buffer[pos + 0] & 0xFF);
    }

    /**
     * Rebuilds a complete bitmap file in memory from the header template, dibSize header bytes,
     * slop skipped bytes and bitsSize further bytes. It then decodes the file with
     * ImageHandler.bitmapToImage and draws the source rectangle scaled into the destination, whose
     * far corner is dst + dstSize.
     */
    private void drawDibBits(Point dst, Point dstSize, int srcx, int srcy, int srcw, int srch, int dibSize, int slop, int bitsSize) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        buf.write(bmpHeader, 0, bmpHeader.length);
        for (int i = 0; i < dibSize; i++)
            buf.write(input.readByte());
        input.skip(slop);
        for (int i = 0; i < bitsSize; i++)
            buf.write(input.readByte()); // continuous memory block
        byte[] bmp = buf.toByteArray();
        // The total length goes at offset 2; when the DIB header was read separately, the pixel
        // data starts right after it.
        writeInt(bmp, 2, bmp.length);
        if (dibSize != 0) writeInt(bmp, 10, bmpHeader.length + dibSize);
        DebugTrap.checkIf(readInt(bmp, 30) != 0);

        // For word records the header and palette came inside bitsSize, so the pixel offset is
        // computed: 40 header bytes plus 4 per palette entry, where a zero count at offset 46
        // means a full palette for 8 bits or fewer. The dword at 26 holds two 16-bit halves whose
        // product is taken as bits per pixel. Example: halves 1 and 8 give 8 bits, 256 entries and
        // an offset of 14 + 40 + 1024 = 1078; 24 bits gives no palette and 54.
        if (dibSize == 0) {
            int numCol = readInt(bmp, 46);
            if (numCol == 0) {
                int bpp = readInt(bmp, 26);
                bpp = (bpp >> 16) * (bpp & 0xFFFF);
                if (bpp <= 8) numCol = 1 << bpp;
                else numCol = 0;
            }
            writeInt(bmp, 10, (bmpHeader.length + 40) + (numCol * 4)); // InfoHeader + NumCol
        }
        BufferedImage tmpimg = ImageHandler.bitmapToImage(bmp, 4);
        // Passing this as the observer routes loading updates to imageUpdate.
        graphics.drawImage(tmpimg, dst.x, dst.y, dst.x + dstSize.x, dst.y + dstSize.y, srcx, srcy, srcx + srcw, srcy + srch, this);
    }


    /**
     * Must run after deviceWidth and deviceHeight hold the output size, since the canvas uses them
     * and BufferedImage throws IllegalArgumentException if either is zero or negative. The white
     * fill forms the background, and graphics is shared by all drawing helpers for the rest of the
     * render.
     */
    private BufferedImage createCanvas() {
        BufferedImage bi = new BufferedImage(deviceWidth, deviceHeight, BufferedImage.TYPE_INT_ARGB_PRE);
        graphics = (Graphics2D)bi.getGraphics();
        graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        graphics.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
        graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        graphics.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        graphics.setColor(new Color(255, 255, 255));
        graphics.fillRect(0, 0, deviceWidth, deviceHeight);
        return bi;
    }

    /**
     * Builds the font, makes it current on the Graphics2D and stores it under objId, or in the
     * first free slot when objId is -1.
     */
    private void selectFont(int objId, int fontSize, int fontEsc,
                            boolean fontBold,
                            boolean fontItalic,
                            boolean fontUnderline, boolean fontStrikeOut,
                            int fontCharSet,
                            String lfFaceName) {
        currentFont = new MetaFont(fontSize, fontEsc, fontBold, fontItalic, fontUnderline, fontStrikeOut, fontCharSet, lfFaceName);
        graphics.setFont(currentFont.getFont());
        storeObject(currentFont, objId);
    }

    /**
     * Type 1 is the null brush: it clears currentBrush now and stores a placeholder whose select()
     * clears it again, so later shapes skip their fill. Any other type becomes the current brush
     * at once.
     */
    private void selectBrush(int objId, int type, Color brushColor, int brushHatch) {
        if (type == 1) { // null brush
            currentBrush = null;
            storeObject(new MetaEmpty() {
                public void select() {
                    currentBrush = null;
                }
            }, objId);
        } else {
            currentBrush = new MetaBrush(type, brushColor, brushHatch);
            graphics.setPaint(currentBrush.getPaint());
            graphics.setColor(currentBrush.getColor());
            storeObject(currentBrush, objId);
        }
    }

    /**
     * The pen becomes current at creation and is stored like a brush.
     */
    private void selectPen(int objId, int penType, int penSize, Color penColor) {
        currentPen = new MetaPen(penType, penSize, penColor);
        graphics.setStroke(currentPen.getStroke());
        graphics.setColor(currentPen.getColor());
        storeObject(currentPen, objId);
    }

    /**
     * Splits the flags with masks 6 and 0x18, and the lowest bit is expected clear. Example: 0x1E
     * gives horizontal 6, drawn centred, and vertical 0x18 = 24, the baseline.
     */
    private void setTextAlign(int obj) {
        textAlignHorizontal = obj & 6;
        textAlignVertical = obj & 0x18;
        AssertException._assert((obj & 1) == 0);
        DebugTrap.checkIf(textAlignHorizontal == 2);
        DebugTrap.checkIf(textAlignHorizontal == 6);
        DebugTrap.checkIf(textAlignVertical == 8);
    }

    /**
     * Positions text with pointToDevice, so the world transform is not applied to text. Style
     * comes from the current font and the text and background colours; underline and strikethrough
     * are carried only as attributes.
     */
    private void drawText(int x, int y, String text) {
        if (text.length() == 0) return;
        Point point = pointToDevice(x, y);
        AttributedString str = new AttributedString(text);
        DebugTrap.checkIf(opaqueBackground);
        if (opaqueBackground) str.addAttribute(TextAttribute.BACKGROUND, backgroundColor);
        str.addAttribute(TextAttribute.FONT, currentFont.getFont());
        str.addAttribute(TextAttribute.FOREGROUND, textColor);
        if (currentFont.getBold()) str.addAttribute(TextAttribute.WEIGHT, TextAttribute.WEIGHT_BOLD);
        if (currentFont.getStrikeout()) str.addAttribute(TextAttribute.STRIKETHROUGH, TextAttribute.STRIKETHROUGH_ON);
        if (currentFont.getUnderline()) str.addAttribute(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON);
        TextLayout layout = new TextLayout(str.getIterator(), graphics.getFontRenderContext());
        // anything other than baseline / left alignment moves the start point
        if (textAlignVertical != 24 || textAlignHorizontal != 0) {
            switch (textAlignVertical) {
                case 24: // baseline
                    break;
                case 0: // top
                    point.y += (int)(layout.getAscent() + 0.5f);
                    break;
                case 8: // bottom
                    DebugTrap.check();
                    point.y -= (int)(layout.getDescent() + 0.5f);
                    break;
            }
            switch (textAlignHorizontal) {
                case 2: // right
                    DebugTrap.check();
                    point.x -= (int)(layout.getAdvance() + 0.5f);
                    break;
                case 6: // center
                    DebugTrap.check();
                    point.x -= (int)(layout.getAdvance() / 2f + 0.5f);
                    break;
            }
        }
        layout.draw(graphics, point.x, point.y);
    }

    /**
     * Reads up to maxLen bytes, stopping at a zero byte, then skips to maxLen rounded up to even,
     * measured from the start. Example: maxLen 5 with a zero at the fourth byte reads 4 bytes and
     * skips 2 to reach 6. Text (lf false) in a font with charset 2 is mapped to 0xF000 plus the
     * byte; face names are never mapped.
     */
    private String readAnsiString(int maxLen, boolean lf) throws IOException {
        int p = input.getPosition();
        boolean symbolCharSet = !lf && (currentFont != null && currentFont.getCharset() == 2);
        int nLen = 0;
        StringBuilder chars = new StringBuilder();
        for (; nLen < maxLen; nLen++) {
            char nChar = (char)input.readByte();
            if (nChar == 0)
                break;
            else if (symbolCharSet && nChar <= 255)
                chars.append((char)(0xf000 | nChar));
            else
                chars.append(nChar);
        }
        String ret = chars.toString();
        DebugTrap.checkIf(nLen == 0);
        int padded = (maxLen + 1) & ~1;  // part of ALIGN
        input.skip(padded - (input.getPosition() - p));
        return ret;
    }

    /**
     * Same scheme in 16-bit units: maxLen counts characters while the padding skip counts bytes,
     * so maxLen 5 ends 12 bytes after the start.
     */
    private String readUnicodeString(int maxLen, boolean lf) throws IOException {
        int p = input.getPosition();
        boolean symbolCharSet = !lf && (currentFont != null && currentFont.getCharset() == 2);
        int nLen = 0;
        StringBuilder chars = new StringBuilder();
        for (; nLen < maxLen; nLen++) {
            char nChar = (char)input.readWord();
            if (nChar == 0)
                break;
            else if (symbolCharSet && nChar <= 255)
                chars.append((char)(0xf000 | nChar));
            else
                chars.append(nChar);
        }
        String ret = chars.toString();
        int padded = (maxLen + 1) & ~1;  // part of ALIGN
        input.skip(padded * 2 - (input.getPosition() - p));
        return ret;
    }

    /**
     * Converts a windows point to a device point.
     */
    public Point worldToDevice(int ux, int uy) {
        // Applies the world transform, rounds by adding 0.5 and truncating, subtracts the window
        // origin, scales by viewport over window extent with integer division, then subtracts the
        // viewport origin. Example: identity transform, zero origins, window 1000 and viewport 500
        // turn ux 301 into 301 * 500 / 1000 = 150.
        float lx = xx * ux + xy * uy + dx + 0.5f;
        float ly = yx * ux + yy * uy + dy + 0.5f;
        int px = ((int)lx - originX) * deviceWidth / windowWidth - offsetX;
        int py = ((int)ly - originY) * deviceHeight / windowHeight - offsetY;
        return new Point(px, py);
    }

    /**
     * Same mapping without the world transform; drawText and the bit-blit case use it.
     */
    public Point pointToDevice(int x, int y) {
        int px = (x - originX) * deviceWidth / windowWidth - offsetX;
        int py = (y - originY) * deviceHeight / windowHeight - offsetY;
        return new Point(px, py);
    }

    /**
     * Scales a length without any origin; used for font heights and for the destination height of
     * word-record blits. Example: window height 2000 and viewport 1000 turn 24 into 12.
     */
    public int scaleY(int i) {
        return i * deviceHeight / windowHeight;
    }

    /**
     * Class ImageObserver method.
     */
    public boolean imageUpdate(Image img,
                               int infoflags,
                               int x,
                               int y,
                               int width,
                               int height) {
        // Returns true, asking for more updates, until ALLBITS reports the image complete.
        return (infoflags & ALLBITS) == 0;
    }

    /**
     * An explicit id replaces that slot, or appends when it is exactly the next index; -1, or an
     * id past the end, takes the first null slot or appends. Example: table [brush, null, pen]
     * with id -1 puts the object at index 1.
     */
    private void storeObject(MetaObject obj, int objId) {
        if (objId >= 0) {
            if (objId < objectTable.size()) {
                objectTable.set(objId, obj);
                return;
            } else if (objId == objectTable.size()) {
                objectTable.add(obj);
                return;
            }
        }

        for (int i = 0; i < objectTable.size(); i++) {
            if (objectTable.get(i) == null) {
                objectTable.set(i, obj);
                return;
            }
        }

        objectTable.add(obj);
    }

    private class WINGDI {
    }

    /**
     * select() makes the object current in the reader and pushes its state into graphics, so it
     * needs the canvas to exist.
     */
    private abstract class MetaObject {
        public abstract void select();
    }

    /**
     * Holds a handle slot without changing any state when selected.
     */
    private class MetaEmpty extends MetaObject {
        private MetaEmpty() {
        }

        public void select() {
        }
    }

    /**
     * Keeps the Java font plus the flags drawText needs: underline, strikeout and the charset that
     * triggers the 0xF000 mapping.
     */
    private class MetaFont extends MetaObject {
        private Font font;
        private boolean bold, underline, strikeout;
        private int charset;
        public MetaFont(int fontSize, int fontEsc,
                        boolean fontBold,
                        boolean fontItalic,
                        boolean fontUnderline, boolean fontStrikeOut,
                        int fontCharSet,
                        String lfFaceName) {

            // The height is scaled once, at creation, with the extents current at that moment.
            // Names are lowercased before lookup, and Java's Font falls back to a default family
            // when a name is not found.
            fontSize = scaleY(fontSize);
            AssertException._assert(fontEsc == 0);
            bold = fontBold;
            underline = fontUnderline;
            strikeout = fontStrikeOut;
            charset = fontCharSet;
            int style = fontBold ? Font.BOLD : Font.PLAIN;
            if (fontItalic) style |= Font.ITALIC;
            // lower-case font name
            font = new Font(lfFaceName.toLowerCase(), style, fontSize);
        }

        public Font getFont() {
            return font;
        }

        public boolean getBold() {
            return bold;
        }

        public boolean getUnderline() {
            return underline;
        }

        public boolean getStrikeout() {
            return strikeout;
        }

        public int getCharset() {
            return charset;
        }

        public void select() {
            currentFont = this;
            graphics.setFont(this.font);
        }
    }

    /**
     * Solid colour only: paint and colour are the same Color.
     */
    private class MetaBrush extends MetaObject {
        private int style;
        private Color col;

        public MetaBrush(int type, Color brushColor, int brushHatch) {
            AssertException._assert(type == 0);
            AssertException._assert(brushHatch == 0); // hatch
            style = type;
            col = brushColor;
        }

        public int getStyle() {
            return style;
        }

        public Paint getPaint() {
            return col;
        }

        public Color getColor() {
            return col;
        }

        public void select() {
            currentBrush = this;
            graphics.setPaint(col);
            graphics.setColor(col);
        }
    }

    private class MetaPen extends MetaObject {
        private Stroke stroke;
        private Color col;

        /**
         * The width is 1 unless the type has bits in 0x000F0000; then penSize goes through
         * worldToDevice's x mapping and is clamped to at least 1. Example: window width 1000,
         * viewport 500, penSize 10 and no translation give width 5.
         */
        public MetaPen(int penType, int penSize, Color penColor) {
            int size;
            if ((penType & 0x000F0000) == 0)
                size = 1;
            else
                size = Math.max(1, worldToDevice(penSize, 0).x);
            stroke = new BasicStroke(size);
            col = penColor;
        }

        public Stroke getStroke() {
            return stroke;
        }

        public Color getColor() {
            return col;
        }

        /**
         * Selecting restores this pen's stroke and colour, which fills and text colours may have
         * replaced in between.
         */
        public void select() {
            currentPen = this;
            graphics.setStroke(this.stroke);
            graphics.setColor(this.col);
        }
    }
}
