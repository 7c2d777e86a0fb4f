/*
 * Plays Windows metafile records onto a Java2D Graphics2D, and also wraps a bitmap into a small
 * placeable metafile. The constructor reads the file header and sizes the drawing area from it.
 * renderToImage or setGraphics must then supply the destination before playRecords walks the
 * remaining records one by one. Each record either changes drawing state held in shared fields
 * (mapping window, current pen, brush and font, text colors, alignment, current position) or draws
 * with that state, and logical coordinates pass through mapPoint before reaching the graphics.
 * Created pens, brushes and fonts live in a handle list so later select and delete records can
 * find them by index, while stock objects come from a fixed table; the static encodeWmf writes the
 * reverse direction.
 */
package net.evsavo.util.wmf;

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
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.AttributedString;
import java.util.ArrayList;
import java.util.List;

import net.evsavo.env.Checks;
import net.evsavo.env.image.ImageHandler;
import net.evsavo.util.AssertException;
import net.evsavo.util.FullImage;
import net.evsavo.util.ImageInfo;
import net.evsavo.util.metafile.LittleEndianReader;
import net.evsavo.util.metafile.LittleEndianWriter;

import org.apache.log4j.Logger;

/**
 * One instance holds a reader positioned inside one file and the drawing state its records change;
 * because the stream is consumed as records play and the graphics can be set only once, each
 * instance renders a single pass over a single metafile.
 */
public class WmfRenderer {

    /**
     * The graphics we are drawing this component on.
     */
    private Graphics2D graphics;

    /**
     * The stream of data from the file..
     */
    private LittleEndianReader stream;

    /**
     * The objects the file uses (pens, fonts, etc).
     */
    private List objects;

    /**
     * The color the text is drawn in.
     */
    private Color textColor;

    /**
     * The background color for text.
     */
    private Color backgroundColor;

    /**
     * Whether the background is opaque or not.
     */
    private boolean opaqueBackground;

    /**
     * Alignment for text (TA_TOP, TA_BASELINE, TA_BOTTOM).
     */
    private int verticalAlign;

    /**
     * Alignment for text (TA_LEFT, TA_RIGHT, TA_CENTER).
     */
    private int horizontalAlign;

    /**
     * The selected font to use.
     */
    private FontObject font;

    /**
     * The selected pen to use for any outlines drawn.
     */
    private Pen pen;

    /**
     * The selected brush to use.
     */
    private Brush brush;

    /**
     * The current position, set by MOVETO and used as the start of LINETO.
     */
    private int currentY, currentX;

    /**
     * the top/left of the window in logical units.
     */
    private int windowOrgX, windowOrgY;

    /**
     * the size of the window in logical units.
     */
    private int windowExtX, windowExtY;

    /**
     * the top/left of the viewport in pixels.
     */
    private int viewportOrgX, viewportOrgY;

    /**
     * the size of the viewport in pixels.
     */
    private int viewportWidth, viewportHeight;

    /**
     * These GDI objects are built-in (handle F0000000 and above).
     */
    private GdiObject objectTable[];

    /**
     * Standard log for this class.
     */
    private static Logger logger = Logger.getLogger(WmfRenderer.class);

    /**
     * Size of a bitmap file header.
     */
    private static final int BITMAP_FILE_HEADER_SIZE = 14;

    /**
     * Set up the renderer for reading from this file. This read the header information from the file and prepares for
     * reading the contents of the file.
     *
     * @param in    The stream to read the data from.
     * @param xDpi  The X DPI to use for this image / size.
     * @param yDpi  The Y DPI to use for this image / size.
     * @param widTwips The width of the area to us. This is in twips.
     * @param htTwips The height of the area to us. This is in twips.
     *
     * @throws IOException if an error reading the file.
     */
    public WmfRenderer(InputStream in, int xDpi, int yDpi, int widTwips, int htTwips) throws IOException {
        // Defaults come first so the stock object table and the 1-by-1 mapping exist before the
        // header overwrites the extents; the header reads below then leave the stream at the first
        // record for playRecords.
        initDefaults();
        stream = new LittleEndianReader(in);

        // The first little-endian int decides the layout: the placeable header signature carries
        // the picture bounds in the file itself, the other accepted value means a bare metafile
        // sized from the caller's twip arguments, and anything else is rejected before any drawing
        // happens.
        int sig = stream.readInt();
        switch (sig) {
            case 0x9ac6cdd7: {     /* In an APM Header */
                /* Read the header */
                stream.readUnsignedShort();    // handle
                // Bounds are signed 16-bit values in the header's own units; only their
                // differences are used, and Math.abs keeps the size positive even if left is
                // greater than right.
                int left = stream.readShort();
                int top = stream.readShort();
                int right = stream.readShort();
                int bottom = stream.readShort();
                // Units per inch is the divisor of both size formulas below, so a header holding 0
                // here makes the constructor throw ArithmeticException.
                int inch = stream.readUnsignedShort();

                // Window extent starts equal to the viewport size, so mapping is one-to-one until
                // a SETWINDOWEXT record arrives. Example: xDpi 96, left 0, right 2880, inch 1440
                // gives 96 * 2880 / 1440 = 192 pixels; multiplying before dividing means integer
                // truncation only touches the final result.
                windowExtX = (viewportWidth = xDpi * Math.abs(right - left) / inch);
                windowExtY = (viewportHeight = yDpi * Math.abs(bottom - top) / inch);

                // The signature, handle, four bounds, units, reserved int and checksum make 4 + 2
                // + 8 + 2 + 4 + 2 = 22 bytes; the skip after them passes the 18-byte metafile
                // header, so the next read is the first record.
                stream.readInt();     // reserved
                stream.readUnsignedShort();    // checksum

                /* skip the metafile header */
                stream.skip(18);
                break;
            }
            // A bare metafile header gives no physical size, so 14 more bytes are skipped (18 with
            // the signature) and the caller's twips decide the pixel size at 1440 twips per inch:
            // 2880 twips at 96 dpi gives 192 pixels.
            case 0x00090001: {
                stream.skip(14);

                windowExtX = (viewportWidth = (xDpi * widTwips / 1440));
                windowExtY = (viewportHeight = (yDpi * htTwips / 1440));
                break;
            }
            default:
                // Any other signature stops construction with an exception, so no renderer exists
                // for an unrecognised stream.
                throw new IOException("Not a windows enhanced metafile");
        }
    }

    /**
     * Create the image this metafile is drawn onto and make its graphics the destination for drawing. The image is
     * filled with white.
     * @return The image created for this metafile.
     * @throws IOException if the graphics object was already provided.
     */
    public BufferedImage renderToImage()
            throws IOException {
        // renderToImage and setGraphics share this guard, so whichever runs first sets the
        // destination and any later call to either throws.
        if (graphics != null) {
            throw new IOException("Destination Graphics2D object cannot be redefined.");
        }

        // The image takes the pixel size computed by the constructor; TYPE_INT_ARGB_PRE stores
        // premultiplied alpha, and the white fill below makes every pixel opaque before any record
        // draws, so areas the metafile never touches come out white rather than transparent.
        BufferedImage img = new BufferedImage(viewportWidth, viewportHeight, BufferedImage.TYPE_INT_ARGB_PRE);
        graphics = (Graphics2D)img.getGraphics();
        // These hints are set before any record plays, so every later stroke, fill and text layout
        // uses antialiasing and quality rendering; fractional metrics also change the font render
        // context that drawText measures with.
        graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        graphics.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
        graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        graphics.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        // make it an opaque surface
        graphics.setColor(new Color(255, 255, 255));
        graphics.fillRect(0, 0, viewportWidth, viewportHeight);
        // The caller gets back the image that playRecords will later paint into through the
        // graphics kept in this object.
        return img;
    }

    /**
     * Set the Graphics2D object to use. If already set, it is an error to call this again for this object.
     *
     * @param graphic  The graphics object to use to draw this image.
     * @throws IOException if the graphics object was already provided.
     */
    public void setGraphics(Graphics2D graphic)
            throws IOException {
        Checks.check();

        if (graphics != null) {
            throw new IOException("Destination Graphics2D object cannot be redefined.");
        }

        // The caller keeps ownership of this graphics; its transform, clip and hints are used as
        // given, and records then overwrite its color, stroke, paint and font as they play.
        graphics = graphic;
    }

    /**
     * Set up the defaults for the current settings.
     */
    private void initDefaults() {
        // Runs only from the constructor, before the header is read, so these 1-pixel extents are
        // replaced by the header; meanwhile they give the stock fonts built below a 1:1 scale,
        // which keeps their height at 12.
        textColor = new Color(0, 0, 0);
        backgroundColor = new Color(255, 255, 255);
        opaqueBackground = false;
        verticalAlign = WmfConstants.TA_BASELINE;
        horizontalAlign = WmfConstants.TA_LEFT;
        viewportOrgY = 0;
        viewportOrgX = 0;
        windowOrgY = 0;
        windowOrgX = 0;
        viewportHeight = 1;
        viewportWidth = 1;
        windowExtY = 1;
        windowExtX = 1;
        pen = new Pen(WmfConstants.PS_SOLID, 1, new Color(0, 0, 0));
        // The handle list starts empty; storeObject fills it in creation order, and its indexes
        // are the handles that select and delete records refer to.
        objects = new ArrayList<>();

        // Slots are indexed by the low bits of a built-in handle in selectObject. A null slot
        // still has meaning: slot 5 makes selection clear the brush and slot 8 clears the pen,
        // while slots 9 and 15 select nothing.
        objectTable = new GdiObject[17];
        objectTable[0] = new Brush(WmfConstants.BS_SOLID, new Color(255, 255, 255), 0);    // WHITE_BRUSH
        objectTable[1] = new Brush(WmfConstants.BS_SOLID, new Color(192, 192, 192), 0);    // LTGRAY_BRUSH
        objectTable[2] = new Brush(WmfConstants.BS_SOLID, new Color(128, 128, 128), 0);    // GRAY_BRUSH
        objectTable[3] = new Brush(WmfConstants.BS_SOLID, new Color(64, 64, 64), 0);      // DKGRAY_BRUSH
        objectTable[4] = new Brush(WmfConstants.BS_SOLID, new Color(0, 0, 0), 0);      // BLACK_BRUSH
        objectTable[5] = null;                                                        // NULL_BRUSH
        objectTable[6] = new Pen(WmfConstants.PS_SOLID, 1, new Color(255, 255, 255));    // WHITE_PEN
        objectTable[7] = new Pen(WmfConstants.PS_SOLID, 1, new Color(0, 0, 0));      // BLACK_PEN
        objectTable[8] = null;                                                        // NULL_PEN
        objectTable[9] = null;
        objectTable[10] = new FontObject(12, 0, false, false, false, false, 0, "Courier New");  // OEM_FIXED_FONT
        objectTable[11] = new FontObject(12, 0, false, false, false, false, 0, "Courier New");  // ANSI_FIXED_FONT
        objectTable[12] = new FontObject(12, 0, false, false, false, false, 0, "Arial");        // ANSI_VAR_FONT
        objectTable[13] = new FontObject(12, 0, false, false, false, false, 0, "Arial");        // SYSTEM_FONT
        objectTable[14] = new FontObject(12, 0, false, false, false, false, 0, "Arial");        // DEVICE_DEFAULT_FONT
        objectTable[15] = null;                                                        // DEFAULT_PALETTE
        objectTable[16] = new FontObject(12, 0, false, false, false, false, 0, "Courier New");  // SYSTEM_FIXED_FONT
        // The starting selection is the white brush, black pen and default font instances from the
        // table itself, so a later stock select hands back these same objects.
        brush = (Brush)objectTable[0];
        pen = (Pen)objectTable[7];
        font = (FontObject)objectTable[14];
    }

    /**
     * Read the header of this metafile and return the image information it gives.
     *
     * @param in    The stream to read the data from.
     * @param xDpi  The X DPI to use for this image / size.
     * @param yDpi  The Y DPI to use for this image / size.
     * @return The image information. The size is -1 if the file has no placeable header.
     *
     * @throws IOException if an error reading the file.
     */
    public static ImageInfo readImageInfo(InputStream in, int xDpi, int yDpi)
            throws IOException {
        // Static variant that only inspects the header, for sizing without rendering; it wraps the
        // caller's stream in its own reader and needs no graphics.
        LittleEndianReader stream = new LittleEndianReader(in);

        int sig = stream.readInt();
        // -1 marks an unknown size and is returned only for the bare metafile signature, whose
        // header gives no physical bounds.
        int viewportWidth = -1;
        int viewportHeight = -1;
        switch (sig) {
            case 0x9ac6cdd7: {     /* In an APM Header */
                /* Read the header */
                stream.readUnsignedShort();    // handle
                int left = stream.readShort();
                int top = stream.readShort();
                int right = stream.readShort();
                int bottom = stream.readShort();
                int inch = stream.readUnsignedShort();

                // Same arithmetic as the constructor: 96 dpi with bounds 0 to 1440 at 1440 units
                // per inch gives 96 pixels.
                viewportWidth = xDpi * Math.abs(right - left) / inch;
                viewportHeight = yDpi * Math.abs(bottom - top) / inch;

                stream.readInt();     // reserved
                stream.readUnsignedShort();    // checksum

                /* skip the metafile header */
                stream.skip(18);
                break;
            }
            // For a bare metafile only the 4-byte signature has been consumed here, unlike the
            // constructor, which also skips the rest of that header.
            case 0x00090001:
                break;
            default:
                Checks.check();
                throw new IOException("Not a windows metafile");
        }

        // The DPI values are reported back unchanged next to the computed or -1 sizes.
        return new ImageInfo(viewportWidth, viewportHeight, xDpi, yDpi, 6);
    }

    /**
     * Read in the records from the stream and render the output - starting from the current stream position and going
     * to the end of the file.
     *
     * @throws IOException if an error reading the file.
     */
    public void playRecords()
            throws IOException {
        // Precondition: the constructor left the stream at a record and a destination graphics has
        // been set, since most cases below call graphics directly. Each record is a size in 16-bit
        // words, a function word, then parameters.
        while (true) {
            // The record start is remembered so the skip at the end of the loop can reach the next
            // record however many bytes the case actually read.
            int offCmd = stream.getPosition();

            int tsize = stream.readInt();
            // A size below 3 words cannot even hold the size and function fields, so it ends
            // playback.
            if (tsize < 3) {
                break;
            }
            int function = stream.readUnsignedShort();
            switch (function) {
                // These records change state this renderer does not model (saved contexts,
                // palettes, raster ops, fill and stretch modes, escapes), so their parameters are
                // left for the skip at the bottom.
                case 0:                                        // end of file record
                case WmfConstants.META_SAVEDC:
                case WmfConstants.META_REALIZEPALETTE:
                case WmfConstants.META_CREATEPALETTE:
                case WmfConstants.META_SETROP2:
                case WmfConstants.META_SETPOLYFILLMODE:
                case WmfConstants.META_SETSTRETCHBLTMODE:
                case WmfConstants.META_RESTOREDC:
                case WmfConstants.META_SELECTPALETTE:
                case WmfConstants.META_ESCAPE:
                    break;                        // ignore

                case WmfConstants.META_SETBKMODE: {                  // background mode
                    // Any mode other than OPAQUE, including TRANSPARENT, turns the text background
                    // off; only drawText reads this flag.
                    opaqueBackground = (stream.readUnsignedShort() == WmfConstants.OPAQUE);
                    break;
                }
                case WmfConstants.META_SETMAPMODE: {                  // mapping mode
                    // The mode is checked but not stored; mapping always works from the window and
                    // viewport fields whatever mode the file names.
                    int mode = stream.readUnsignedShort();
                    AssertException._assert((mode == WmfConstants.MM_ANISOTROPIC) || (mode == WmfConstants.MM_ISOTROPIC));
                    break;
                }
                case WmfConstants.META_SELECTOBJECT: {
                    int index = stream.readUnsignedShort();
                    this.selectObject(index);
                    break;
                }
                case WmfConstants.META_SETTEXTALIGN: {
                    setTextAlign(stream.readUnsignedShort());
                    break;
                }
                case WmfConstants.META_DELETEOBJECT: {
                    int index = stream.readUnsignedShort();
                    this.deleteObject(index);
                    break;
                }
                case WmfConstants.META_SETBKCOLOR: {                  // background color
                    // The color is kept for drawText's opaque background; on the graphics it only
                    // affects clearRect, which no record handler here calls.
                    backgroundColor = stream.readColor();
                    graphics.setBackground(backgroundColor);
                    break;
                }
                case WmfConstants.META_SETTEXTCOLOR: {                  // text color
                    // The graphics color set here lasts only until the next pen or brush select,
                    // which is why drawText also passes textColor as a text attribute.
                    textColor = stream.readColor();
                    graphics.setColor(textColor);
                    break;
                }
                case WmfConstants.META_SETWINDOWORG: {                  // window origin
                    // The record holds y before x, as do the extent, line and shape records below;
                    // the origin is subtracted in mapPoint before scaling, and only records after
                    // this one see the change.
                    windowOrgY = stream.readShort();
                    windowOrgX = stream.readShort();
                    break;
                }
                case WmfConstants.META_SETWINDOWEXT: {                  // window size
                    // A zero extent from the file would make every later mapPoint divide by zero
                    // and throw ArithmeticException, ending playback; shapes already drawn keep
                    // the old scale.
                    windowExtY = stream.readShort();
                    windowExtX = stream.readShort();
                    break;
                }
                case WmfConstants.META_LINETO: {
                    Checks.check();
                    int y = stream.readShort();
                    int x = stream.readShort();
                    // The end point is mapped to pixels and joined to currentX/currentY, which
                    // already hold pixels, so the current position never needs remapping.
                    Point pt = mapPoint(x, y);
                    // With the null pen selected nothing is drawn, but the position still advances
                    // exactly as a MOVETO would.
                    if (pen != null) {
                        // Stroke and color are reapplied because a brush select, pixel or text
                        // color record may have replaced the graphics color since this pen was
                        // chosen.
                        graphics.setStroke(pen.getStroke());
                        graphics.setColor(pen.getColor());
                        graphics.drawLine(currentX, currentY, pt.x, pt.y);
                    }
                    currentX = pt.x;
                    currentY = pt.y;
                    break;
                }
                case WmfConstants.META_MOVETO: {
                    Checks.check();
                    int y = stream.readShort();
                    int x = stream.readShort();
                    Point pt = mapPoint(x, y);
                    currentX = pt.x;
                    currentY = pt.y;
                    break;
                }
                case WmfConstants.META_CREATEPENINDIRECT: {
                    // Pen record layout: style, width held as a point's x, an ignored y word, then
                    // the color; -1 lets storeObject pick the handle, and createPen also makes the
                    // pen current.
                    int style = stream.readUnsignedShort();
                    int width = stream.readShort();
                    stream.readUnsignedShort();
                    Color color = stream.readColor();
                    createPen(-1, style, width, color);
                    break;
                }
                case WmfConstants.META_CREATEFONTINDIRECT: {
                    // A negative height gives the same size as a positive one because only its
                    // magnitude is kept.
                    int fntHt = Math.abs(stream.readShort());
                    stream.skip(2);                                  // width
                    int fntEscapement = stream.readShort();
                    stream.skip(2);                                  // orientation
                    // Weights of 700 and up count as bold; lighter values, including 0, are
                    // regular.
                    boolean bold = stream.readShort() >= 700;        // FW_BOLD
                    boolean bfItalic = stream.readUnsignedByte() != 0;
                    boolean bfUL = stream.readUnsignedByte() != 0;
                    boolean bfSO = stream.readUnsignedByte() != 0;
                    int cSet = stream.readUnsignedByte();
                    stream.skip(4);                                  // precision, quality, pitch and family
                    // The face name fills the rest of the record, capped at 32 bytes. Example: the
                    // 6-byte record head plus 18 bytes of font fields put the position 24 bytes
                    // in; a 28-word record leaves 56 - 24 = 32 bytes, and a longer one still reads
                    // only 32, leaving the rest to the skip below.
                    int fntSz = Math.min(32, tsize * 2 - (stream.getPosition() - offCmd));

                    // Passing true keeps face names unmapped even while a symbol-charset font is
                    // current.
                    String faceName = readText(fntSz, true);
                    this.createFont(-1, fntHt, fntEscapement, bold, bfItalic, bfUL, bfSO, cSet, faceName);
                    break;
                }
                case WmfConstants.META_CREATEBRUSHINDIRECT: {
                    // Brush record: style, color, hatch; Brush asserts a solid style with hatch 0,
                    // while the null style is routed to NullObject by createBrush.
                    int style = stream.readUnsignedShort();
                    Color color = stream.readColor();
                    int hatch = stream.readUnsignedShort();
                    this.createBrush(-1, style, color, hatch);
                    break;
                }
                case WmfConstants.META_POLYGON: {
                    // Unlike the line and rectangle records, polygon points are read x first and
                    // then y.
                    int len = stream.readUnsignedShort();
                    Polygon poly = new Polygon();
                    for (int ind = 0; ind < len; ind++) {
                        int x = stream.readShort();
                        int y = stream.readShort();
                        Point pt = mapPoint(x, y);
                        poly.addPoint(pt.x, pt.y);
                    }
                    // The pen is selected before the brush so the graphics ends with the brush
                    // color; with a brush the polygon is only filled, and with the null brush it
                    // is outlined in whatever color the graphics holds, the pen's when one is
                    // selected.
                    if (pen != null)
                        pen.select();
                    if (brush == null) {
                        graphics.drawPolygon(poly);
                        break;
                    }
                    brush.select();
                    graphics.fillPolygon(poly);
                    break;
                }
                case WmfConstants.META_POLYLINE: {
                    // Polylines are never filled, so the brush plays no part and the null pen
                    // means nothing is drawn.
                    int len = stream.readUnsignedShort();
                    int[] xPts = new int[len];
                    int[] yPts = new int[len];
                    for (int ind = 0; ind < len; ind++) {
                        int x = stream.readShort();
                        int y = stream.readShort();
                        Point pt = mapPoint(x, y);
                        xPts[ind] = pt.x;
                        yPts[ind] = pt.y;
                    }
                    if (pen != null) {
                        pen.select();
                        graphics.drawPolyline(xPts, yPts, len);
                    }
                    break;
                }
                case WmfConstants.META_ELLIPSE: {
                    // The two corners arrive as y,x pairs; after mapping, min and abs make their
                    // order irrelevant, so a record listing the far corner first yields the same
                    // box.
                    int y = stream.readShort();
                    int x = stream.readShort();
                    Point pt1 = mapPoint(x, y);
                    y = stream.readShort();
                    x = stream.readShort();
                    Point pt2 = mapPoint(x, y);
                    x = Math.min(pt1.x, pt2.x);
                    y = Math.min(pt1.y, pt2.y);
                    // One pixel is added so both corners are covered. Example: corners (10,20) and
                    // (30,25) give x 10, y 20, width 21, height 6.
                    int cx = Math.abs(pt2.x - pt1.x) + 1;
                    int cy = Math.abs(pt2.y - pt1.y) + 1;
                    // Fill comes first and the outline second, so the pen's edge stays visible on
                    // top of the interior.
                    if (brush != null) {
                        brush.select();
                        graphics.fillOval(x, y, cx, cy);
                    }
                    if (pen != null) {
                        pen.select();
                        graphics.drawOval(x, y, cx, cy);
                    }
                    break;
                }
                case WmfConstants.META_RECTANGLE: {
                    int y = stream.readShort();
                    int x = stream.readShort();
                    Point pt1 = mapPoint(x, y);
                    y = stream.readShort();
                    x = stream.readShort();
                    Point pt2 = mapPoint(x, y);
                    // Same box computation as the ellipse, so fillRect and drawRect cover both
                    // corners inclusively.
                    x = Math.min(pt1.x, pt2.x);
                    y = Math.min(pt1.y, pt2.y);
                    int cx = Math.abs(pt2.x - pt1.x) + 1;
                    int cy = Math.abs(pt2.y - pt1.y) + 1;
                    if (brush != null) {
                        brush.select();
                        graphics.fillRect(x, y, cx, cy);
                    }
                    if (pen != null) {
                        pen.select();
                        graphics.drawRect(x, y, cx, cy);
                    }
                    break;
                }
                case WmfConstants.META_SETPIXEL: {
                    Checks.check();
                    // The pixel color goes straight to the graphics and is not remembered; later
                    // shapes reselect their own pen or brush color.
                    Color color = stream.readColor();
                    int y = stream.readShort();
                    int x = stream.readShort();
                    Point pt = mapPoint(x, y);
                    graphics.setColor(color);
                    graphics.fillRect(pt.x, pt.y, 1, 1);
                    break;
                }
                case WmfConstants.META_TEXTOUT: {
                    // TEXTOUT holds the byte count, the padded string, then y and x; readText
                    // consumes the padding so the coordinates are read from the right place.
                    int sz = stream.readUnsignedShort();
                    String text = readText(sz, false);
                    int y = stream.readShort();
                    int x = stream.readShort();
                    // Empty strings are skipped because a TextLayout cannot be built from empty
                    // text.
                    if (text.length() > 0)
                        drawText(x, y, text);
                    break;
                }
                case WmfConstants.META_POLYPOLYGON: {
                    // All point counts precede all points, so the counts are collected first; each
                    // polygon's points are then read in turn and filled, or outlined when no brush
                    // is selected.
                    int numPolys = stream.readUnsignedShort();
                    int[] len = new int[numPolys];
                    for (int ind = 0; ind < numPolys; ind++)
                        len[ind] = stream.readUnsignedShort();
                    // Pen and brush are selected once for the whole set, the brush last so fills
                    // use its color.
                    if (pen != null)
                        pen.select();
                    if (brush != null)
                        brush.select();
                    for (int p = 0; p < numPolys; p++) {
                        Polygon poly = new Polygon();
                        for (int ind = 0; ind < len[p]; ind++) {
                            int x = stream.readShort();
                            int y = stream.readShort();
                            Point pt = mapPoint(x, y);
                            poly.addPoint(pt.x, pt.y);
                        }
                        if (brush == null)
                            graphics.drawPolygon(poly);
                        else
                            graphics.fillPolygon(poly);
                    }
                    break;
                }
                case WmfConstants.META_EXTTEXTOUT: {
                    // EXTTEXTOUT places y, x, count and options before the optional rectangle and
                    // the string; any per-character spacing after the string is passed over by the
                    // record skip.
                    int y = stream.readShort();
                    int x = stream.readShort();
                    int sz = stream.readUnsignedShort();
                    int fuOptions = stream.readUnsignedShort();
                    AssertException._assert(fuOptions == 0);
                    // The 8-byte rectangle is present only when one of these option bits is set
                    // and must be skipped before the string starts.
                    if ((fuOptions & (WmfConstants.ETO_OPAQUE | WmfConstants.ETO_CLIPPED)) != 0) {
                        /* rectangle */
                        stream.skip(8);
                    }
                    String text = readText(sz, false);
                    if (text.length() > 0)
                        drawText(x, y, text);
                    break;
                }

                case WmfConstants.META_DIBSTRETCHBLT:
                case WmfConstants.META_STRETCHDIB: {
                    // Both bitmap records start with a raster operation expected to be a plain
                    // copy; only STRETCHDIB carries the extra color-usage word, and after it the
                    // shared reads line up for both.
                    int rop = stream.readInt();
                    AssertException._assert(rop == 0x00CC0020);     // SRCCOPY

                    if (function == WmfConstants.META_STRETCHDIB) {
                        int usage = stream.readUnsignedShort();
                        AssertException._assert(usage == WmfConstants.DIB_RGB_COLORS);
                    }
                    int srcHeight = stream.readShort();
                    int srcWidth = stream.readShort();
                    int ySrc = stream.readShort();
                    int xSrc = stream.readShort();

                    int y = stream.readShort();
                    int x = stream.readShort();
                    // The destination size is a length, so it scales by the extents without
                    // subtracting origins: with viewport 192 over window 2880 on both axes, a
                    // 1440-unit wide image becomes 192 * 1440 / 2880 = 96 pixels wide.
                    Point destSize = new Point(viewportWidth * x / windowExtX, scaleHeight(y));

                    y = stream.readShort();
                    x = stream.readShort();
                    // The destination corner is a position, so it goes through the full mapping
                    // including origins.
                    Point destOrig = this.mapPoint(x, y);
                    // Whatever remains in the record is the info header, color table and bits;
                    // with cbHdr and skip both 0, drawBitmap copies all of it behind a synthetic
                    // file header.
                    drawBitmap(destOrig, destSize, xSrc, ySrc, srcWidth, srcHeight, 0, 0, tsize * 2 - (stream.getPosition() - offCmd));
                    break;
                }

                default: {
                    // Unknown records are logged and then passed over whole by the skip below, so
                    // playback continues with the next record.
                    logger.warn("Unknown metafile command: 0x" + Integer.toHexString(function));
                    Checks.check();
                    break;
                }
            }

            // Moves to the next record whatever the case consumed: size words * 2 bytes minus
            // bytes read since the record start. Example: a 5-word SETWINDOWORG reads 4 + 2 + 4 =
            // 10 bytes, so the skip is 0.
            stream.skip(tsize * 2 - (stream.getPosition() - offCmd));
        }
    }

    /**
     * Delete this object. Frees it for reuse.
     *
     * @param hdl The object handle.
     */
    private void deleteObject(int hdl) {
        // The slot is set to null rather than removed so later objects keep their indexes as
        // handles, and storeObject can reuse the hole; handles outside the list change nothing.
        if (hdl < objects.size())
            objects.set(hdl, null);
        else
            Checks.check();
    }

    /**
     * Make the object at this handle the currently selected object. What "selected" means depends on the type of
     * object.
     *
     * @param hdl The object handle.
     */
    private void selectObject(int hdl) {
        // Any of the top four bits marks a stock object; the low 28 bits index objectTable, and
        // indexes outside it select nothing.
        if ((hdl & 0xf0000000) != 0) {
            // builtin object
            Checks.check();
            hdl = hdl & 0x0fffffff;
            if ((0 <= hdl) && (hdl < objectTable.length)) {
                if (objectTable[hdl] != null)
                    objectTable[hdl].select();
                else {
                    // A null table entry at the null brush or null pen index clears that
                    // selection, so shapes skip their fill or outline; other null slots leave the
                    // selection unchanged.
                    if (hdl == WmfConstants.NULL_BRUSH)
                        brush = null;
                    else if (hdl == WmfConstants.NULL_PEN)
                        pen = null;
                }
            }
        } else {
            // created object
            if ((hdl < 0) || (objects.size() <= hdl)) {
                // Handles beyond the list select nothing, and a deleted slot found below is
                // ignored too, so the current selection stays as it was.
                Checks.check();
                return;
            }

            if (hdl < objects.size()) {
                // The object's own select sets the matching current field and pushes its stroke,
                // paint, color or font into the graphics.
                GdiObject mo = (GdiObject)objects.get(hdl);
                if (mo != null)
                    mo.select();
                else
                    Checks.check();
            }
        }
    }

    /**
     * Put this value into the byte array at this offset, in little endian format.
     *
     * @param data   The array to set the value in.
     * @param offset The location to set the value.
     * @param value  The value to set.
     */
    private static void putInt(byte[] data, int offset, int value) {
        // Least significant byte first, as the BMP header fields expect; value 0x00001234 is
        // stored as 34 12 00 00.
        data[offset] = (byte)((value) & 0xff);
        data[offset + 1] = (byte)(((value) >> 8) & 0xff);
        data[offset + 2] = (byte)(((value) >> 16) & 0xff);
        data[offset + 3] = (byte)(((value) >> 24) & 0xff);
    }

    /**
     * Get a value from the byte array at this offset, in little endian format.
     *
     * @param data   The array to get the value from.
     * @param offset The location of the value.
     */
    private static int getInt(byte[] data, int offset) {
        // The top byte is left unmasked so its sign carries into the result; the lower three are
        // masked to stop sign extension. Bytes 36 00 04 00 read back as 0x00040036.
        return (data[offset + 3] << 24) | ((data[offset + 2] & 0xff) << 16) | ((data[offset + 1] & 0xff) << 8) | (data[offset] & 0xff);
    }

    /**
     * Draw a bitmap to this area, onto the graphics, as a scaled image.
     *
     * @param destOrig The x/y to draw the image at (top/left).
     * @param destSize The size of the area to draw the image at.
     * @param xSrc     The x in the bitmap to start at.
     * @param ySrc     The y in the bitmap to start at.
     * @param srcWidth The width (X) of the area to get on the bitmap.
     * @param srcHeight The height (Y) of the area to get on the bitmap.
     * @param cbHdr    The size of the header record to use.
     * @param skip     The number of bytes to skip in the stream before the bitmap.
     * @param cbBits   The size of the data.
     */
    private void drawBitmap(Point destOrig, Point destSize, int xSrc, int ySrc, int srcWidth, int srcHeight, int cbHdr, int skip, int cbBits)
            throws IOException {
        // The buffer is the 14-byte file header template, then the header bytes, then the bits;
        // the template is copied, so the shared static array is never changed.
        byte[] data = new byte[bitmapFileHeader.length + cbHdr + cbBits];
        System.arraycopy(bitmapFileHeader, 0, data, 0, bitmapFileHeader.length);
        // bfSize at offset 2 is the length of the whole buffer.
        putInt(data, 2, data.length);
        if (cbHdr != 0) {
            // With a separate header, the pixel data starts right after the file header plus that
            // header.
            putInt(data, 10, bitmapFileHeader.length + cbHdr);
        }
        int off = bitmapFileHeader.length;
        for (int ind = 0; ind < cbHdr; ind++)
            data[off++] = (byte)stream.readUnsignedByte();
        stream.skip(skip);
        for (int ind = 0; ind < cbBits; ind++)
            data[off++] = (byte)stream.readUnsignedByte();

        // compression other than BI_RGB
        Checks.check(getInt(data, 30) != 0);
        // When the info header arrived with the bits, bfOffBits is computed as 14 file bytes, a
        // 40-byte info header, then 4 bytes per color-table entry. Offset 46 is the info header's
        // color count; offset 26 reads planes and bit count as one int, whose product is bits per
        // pixel.
        if (cbHdr == 0) {
            // set the offset to the bits past the color table
            int len = getInt(data, 46);
            if (len == 0) {
                len = getInt(data, 26);
                // Example: 1 plane and 8 bits give 8, so 1 << 8 = 256 entries and the bits start
                // at 14 + 40 + 1024 = 1078; 24 bits give 0 entries and an offset of 54.
                len = (len >> 16) * (len & 0xffff);
                if (len <= 8)
                    len = 1 << len;
                else
                    len = 0;
            }
            putInt(data, 10, bitmapFileHeader.length + 40 + (len * 4));
        }
        // The completed in-memory BMP is turned into an image by ImageHandler, then the chosen
        // source rectangle is stretched onto the destination.
        Image bmp = ImageHandler.bitmapToImage(data, 4);
        // drawImage takes both rectangles as corner pairs, so the size is added to each origin;
        // the null observer means no progress callbacks are requested.
        graphics.drawImage(bmp, destOrig.x, destOrig.y, destOrig.x + destSize.x, destOrig.y + destSize.y, xSrc, ySrc,
                xSrc + srcWidth, ySrc + srcHeight, null);
    }

    /**
     * Create a font definition with these settings.
     *
     * @param hdl        The handle of the font, or -1 to use the first free handle.
     * @param fntHt      The height of this font.
     * @param angle      The rotation angle of this font.
     * @param bold       Whether this font is bold or not.
     * @param italic     Whether this font is italic or not.
     * @param underline  Whether this font is underline or not.
     * @param strikeout  Whether this font is strikeout or not.
     * @param charset    The character set of this font.
     * @param faceName   The name for this font.
     */
    private void createFont(int hdl, int fntHt, int angle, boolean bold, boolean italic, boolean underline, boolean strikeout, int charset, String faceName) {
        // Creating a font also makes it current and sets it on the graphics before storing it; its
        // pixel height uses the vertical mapping in force at this moment.
        font = new FontObject(fntHt, angle, bold, italic, underline, strikeout, charset, faceName);
        graphics.setFont(font.getFont());
        storeObject(font, hdl);
    }

    /**
     * Create a brush definition with this handle and these settings.
     *
     * @param hdl    The handle of the brush.
     * @param style  The style of this brush.
     * @param color  The color of this brush.
     * @param hatch  The hatch pattern for this brush.
     */
    private void createBrush(int hdl, int style, Color color, int hatch) {
        // A null-style brush still takes a handle slot, filled with NullObject, so a later select
        // by that handle clears the brush instead of finding an empty slot.
        if (style == WmfConstants.BS_NULL) {
            brush = null;
            storeObject(new NullObject(), hdl);
        } else {
            brush = new Brush(style, color, hatch);

            // Paint and color are both set to the brush color, the same state Brush.select would
            // leave.
            graphics.setPaint(brush.getPaint());
            graphics.setColor(brush.getColor());
            storeObject(brush, hdl);
        }
    }

    /**
     * Create a pen with this handle for these settings.
     *
     * @param hdl    The handle to use for this pen.
     * @param style  The style for this pen.
     * @param width  The width of this pen.
     * @param color  The color for the pen.
     */
    private void createPen(int hdl, int style, int width, Color color) {
        // A new pen becomes current at once and is pushed into the graphics, the same state
        // Pen.select would leave.
        pen = new Pen(style, width, color);

        graphics.setStroke(pen.getStroke());
        graphics.setColor(pen.getColor());
        storeObject(pen, hdl);
    }

    /**
     * Set the alignment for text that will be displayed.
     *
     * @param textAlign The mode (TA_TOP, TA_BOTTOM, etc).
     */
    private void setTextAlign(int textAlign) {
        // TA_LEFT and TA_TOP are both 0, so the two masks pull the horizontal bits (mask 6) and
        // vertical bits (mask 24) apart. Example: 30 gives center and baseline; 8 gives left and
        // bottom.
        horizontalAlign = textAlign & WmfConstants.TA_HORZ_MASK;
        verticalAlign = textAlign & WmfConstants.TA_VERT_MASK;
        Checks.check(horizontalAlign == WmfConstants.TA_RIGHT);
        Checks.check(horizontalAlign == WmfConstants.TA_CENTER);
        Checks.check(verticalAlign == WmfConstants.TA_BOTTOM);
    }

    /**
     * Draw this text at this location in this mode.
     *
     * @param x    The x to write the text at.
     * @param y    The y to write the text at.
     * @param text The string to be drawn.
     */
    private void drawText(int x, int y, String text) {
        // Text uses the same formula as mapPoint but without its float round trip.
        Point pt = mapPointUnrounded(x, y);

        // Color, font and styles travel as attributes rather than graphics state, so a pen or
        // brush color left on the graphics does not leak into text.
        AttributedString str = new AttributedString(text);
        Checks.check(opaqueBackground);
        // The background is painted behind the glyphs only while SETBKMODE has chosen opaque.
        if (opaqueBackground)
            str.addAttribute(TextAttribute.BACKGROUND, backgroundColor);
        str.addAttribute(TextAttribute.FONT, font.getFont());
        str.addAttribute(TextAttribute.FOREGROUND, textColor);
        // Bold is also applied as a weight attribute; underline and strikeout exist only as these
        // attributes, because the AWT font carries just bold and italic style bits.
        if (font.isBold())
            str.addAttribute(TextAttribute.WEIGHT, TextAttribute.WEIGHT_BOLD);
        if (font.isStrikeout())
            str.addAttribute(TextAttribute.STRIKETHROUGH, TextAttribute.STRIKETHROUGH_ON);
        if (font.isUnderline())
            str.addAttribute(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON);
        // The layout is measured with the graphics' font render context, so ascent, descent and
        // advance follow the hints set on that graphics.
        TextLayout lay = new TextLayout(str.getIterator(), graphics.getFontRenderContext());
        // apply alignments, the layout draws at the baseline / left
        if ((verticalAlign != WmfConstants.TA_BASELINE) || (horizontalAlign != WmfConstants.TA_LEFT)) {
            switch (verticalAlign) {
                case WmfConstants.TA_TOP:
                    // Top alignment moves the baseline down by the rounded ascent: an ascent of
                    // 11.6 shifts 12 pixels.
                    pt.y += (int)(lay.getAscent() + 0.5f);
                    break;
                case WmfConstants.TA_BOTTOM:
                    Checks.check();
                    // Bottom alignment lifts the baseline by the rounded descent so the lowest
                    // glyph parts end at y.
                    pt.y -= (int)(lay.getDescent() + 0.5f);
                    break;
                default:
                    break;
            }
            switch (horizontalAlign) {
                case WmfConstants.TA_RIGHT:
                    Checks.check();
                    // Right alignment moves the start left by the full advance; center moves it by
                    // half, so an advance of 50.3 shifts 25 pixels.
                    pt.x -= (int)(lay.getAdvance() + 0.5f);
                    break;
                case WmfConstants.TA_CENTER:
                    Checks.check();
                    pt.x -= (int)(lay.getAdvance() / 2 + 0.5f);
                    break;
                default:
                    break;
            }
        }

        lay.draw(graphics, pt.x, pt.y);
    }

    /**
     * Read in the string data from the file and return it. Text read in is trimmed of padding.
     *
     * @param count The number of characters to read.
     * @param alwaysMap true to never map the characters of a symbol font into the private use area.
     * @return The string read in.
     * @throws IOException if an error reading the file.
     */
    private String readText(int count, boolean alwaysMap)
            throws IOException {
        // The start is kept so the padding skip can subtract what the loop consumed.
        int offset = stream.getPosition();
        // characters of a SYMBOL_CHARSET font are mapped to 0xf000 and up
        boolean noMap = !alwaysMap && ((font != null) && (font.getCharset() == 2));
        char[] text = new char[count];
        int ind;
        for (ind = 0; ind < count; ind++) {
            // Each byte becomes one char directly, so bytes above 127 land on the matching Latin-1
            // code points; a NUL ends the string early and leaves the remaining bytes to the skip.
            char ch = (char)stream.readUnsignedByte();
            if (ch == '\0')
                break;
            if (noMap && (ch <= 255))
                text[ind] = (char)(0xf000 | ch);
            else
                text[ind] = ch;
        }
        String str = new String(text, 0, ind);
        Checks.check(ind == 0);

        /* The string is padded to an even number of bytes, so skip past that */
        count = (count + 1) & ~1;
        stream.skip(count - (stream.getPosition() - offset));
        return str;
    }

    /**
     * Convert the x and y given in the file's coords, into the x and y for the actual pixels that will be drawn on the
     * screen.
     *
     * @param x The source x.
     * @param y The source y.
     * @return The Point for the converted pixels.
     */
    private Point mapPoint(int x, int y) {
        // The float round trip with +0.5 leaves non-negative integers unchanged; the mapping
        // itself is done in integer arithmetic.
        float fx = x;
        float fy = y;

        x = (int)(fx + 0.5f);
        y = (int)(fy + 0.5f);

        // Logical to pixel: subtract the window origin, scale by viewport over window extent, then
        // subtract the viewport origin. Example: viewport 192, window extent 2880, origins 0: x
        // 1440 maps to 192 * 1440 / 2880 = 96; multiplying first keeps precision, and the product
        // must fit in an int.
        x = (viewportWidth * (x - windowOrgX) / windowExtX) - viewportOrgX;
        y = (viewportHeight * (y - windowOrgY) / windowExtY) - viewportOrgY;

        return new Point(x, y);
    }

    /**
     * Convert this point, without rounding. This is used to place text.
     *
     * @param x The x to convert.
     * @param y The y to convert.
     * @return The converted point.
     */
    private Point mapPointUnrounded(int x, int y) {
        // Integer division truncates toward zero, so a result of 95.9 pixels becomes 95.
        x = (viewportWidth * (x - windowOrgX) / windowExtX) - viewportOrgX;
        y = (viewportHeight * (y - windowOrgY) / windowExtY) - viewportOrgY;

        return new Point(x, y);
    }

    /**
     * Scale a value according to the current mapping mode (used for converting Y values).
     *
     * @param ht  The value to scale.
     * @return The scaled value.
     */
    private int scaleHeight(int ht) {
        // Lengths scale by the extent ratio with no origin: viewport 192 over window 2880 turns a
        // 240-unit font height into 16 pixels. FontObject calls this when built, so each font
        // keeps the scale current at its creation.
        return (viewportHeight * ht / windowExtY);
    }

    /**
     * Update the image.
     *
     * @param img The image to update.
     * @param infoflags The image observer flags.
     * @param x not used (ignored).
     * @param y not used (ignored).
     * @param width not used (ignored).
     * @param height not used (ignored).
     * @return True while the image is not yet complete.
     */
    public boolean imageUpdate(Image img, int infoflags, int x, int y, int width, int height) {
        // 0x20 is ImageObserver.ALLBITS
        return ((infoflags & 0x20) == 0);
    }

    /**
     * Remember this item so it can be selected and deleted later.
     *
     * @param mo  the object to store.
     * @param hdl The handle to use.
     */
    private void storeObject(GdiObject mo, int hdl) {
        // A handle inside the list replaces that slot and one equal to the size appends, so an
        // explicit handle keeps its index.
        if (hdl >= 0) {
            if (hdl < objects.size()) {
                objects.set(hdl, mo);
                return;
            } else if (hdl == objects.size()) {
                objects.add(mo);
                return;
            }
        }
        // we don't know the handle - or the one they gave us is wrong. so find a
        //  hole in the objects list or else add on the end
        for (int ind = 0; ind < objects.size(); ind++) {
            if (null == objects.get(ind)) {
                objects.set(ind, mo);
                return;
            }
        }
        objects.add(mo);
    }

    /**
     * Internal class for a plain GDI object.
     */
    private abstract class GdiObject {
        /**
         * Each stock or created object makes itself current here by setting the renderer field of
         * its kind and updating the graphics; selectObject relies on this and never checks the
         * type.
         */
        public abstract void select();
    }

    /**
     * Internal class for a NULL (hollow) brush.
     */
    private class NullObject extends GdiObject {
        @Override
        public void select() {
            // Selecting a stored null brush only clears the current brush; shapes then skip their
            // fill, and polygons are outlined instead.
            brush = null;
        }
    }

    /**
     * Internal class for a Pen object.
     */
    private class Pen extends GdiObject {
        /**
         * The stroke is built once from the width at creation, so later window changes do not
         * resize an existing pen.
         */
        private Stroke stroke;
        private Color color;

        /**
         * Create a Pen.
         *
         * @param style  the ms style for this pen.
         * @param width  the size of the width for this pen.
         * @param color  the color of this pen.
         */
        public Pen(int style, int width, Color color) {
            // Pens whose type bits are all clear (cosmetic) are 1 pixel wide whatever width the
            // record gives; other types scale the width through mapPoint on the x axis with a
            // 1-pixel floor. Example: width 30, viewport 192 over window 2880, origin 0 gives 2
            // pixels.
            if ((style & WmfConstants.PS_TYPE_MASK) == WmfConstants.PS_COSMETIC)
                width = 1;
            else
                width = Math.max(1, mapPoint(width, 0).x);
            this.stroke = new BasicStroke(width);
            this.color = color;
        }

        /**
         * Get the stroke associated with this pen.
         */
        public Stroke getStroke() {
            return stroke;
        }

        /**
         * Get the color of this pen.
         */
        public Color getColor() {
            return color;
        }

        /**
         * Make this pen the current pen.
         */
        @Override
        public void select() {
            // Both the renderer's current pen and the graphics are updated; drawing code tests the
            // field for the null pen and reapplies the stroke itself before lines.
            pen = this;

            graphics.setStroke(stroke);
            graphics.setColor(color);
        }
    }

    /**
     * Internal class for a Brush object.
     */
    private class Brush extends GdiObject {
        /**
         * The style is kept only for getStyle; drawing uses the color alone.
         */
        private int style;
        private Color color;

        /**
         * Create a new brush.
         *
         * @param style the ms style for this brush.
         * @param color the color of this brush.
         * @param hatch the hatch pattern of this brush.
         */
        public Brush(int style, Color color, int hatch) {
            // Only solid brushes with hatch 0 are expected, so the paint is simply the color.
            AssertException._assert(style == WmfConstants.BS_SOLID);
            AssertException._assert(hatch == 0);
            this.style = style;
            this.color = color;
        }

        /**
         * Get the current style for this brush.
         *
         * @return The style.
         */
        public int getStyle() {
            return style;
        }

        /**
         * Get the paint associated with this brush.
         *
         * @return The paint.
         */
        public Paint getPaint() {
            return color;
        }

        /**
         * Get the current color for this brush.
         *
         * @return The color.
         */
        public Color getColor() {
            return color;
        }

        /**
         * Make this the currently selected brush.
         */
        @Override
        public void select() {
            brush = this;

            // This overwrites any pen color on the graphics, which is why shape code selects the
            // brush after the pen.
            graphics.setPaint(color);
            graphics.setColor(color);
        }
    }

    /**
     * Internal class for a Font object.
     */
    private class FontObject extends GdiObject {
        /**
         * The AWT font, already scaled to pixels, with only bold and italic as style bits.
         */
        private Font font;
        private boolean bold;
        private boolean underline;
        private boolean strikeout;
        /**
         * Kept for readText, where charset 2 turns on the private-use character mapping.
         */
        private int charset;

        /**
         * Create a font.
         *
         * @param height    The font height (or em height).
         * @param angle     The rotation angle. ignored for now.
         * @param bold      Whether this font should be rendered in bold mode or not.
         * @param italic    Whether this font should be rendered in italicized mode or not.
         * @param underline Whether this font should be rendered in underline mode or not.
         * @param strikeout Whether this font should be rendered in strikeout mode or not.
         * @param charset   The character set.
         * @param name      The font name.
         */
        public FontObject(int height, int angle, boolean bold, boolean italic, boolean underline, boolean strikeout, int charset, String name) {
            // The height becomes pixels through the current vertical extent ratio before the font
            // is built; stock fonts built in initDefaults see the 1:1 defaults and stay at 12.
            height = scaleHeight(height);
            AssertException._assert(angle == 0);
            this.bold = bold;
            this.underline = underline;
            this.strikeout = strikeout;
            this.charset = charset;

            int style = 0;
            if (bold)
                style |= java.awt.Font.BOLD;
            if (italic)
                style |= java.awt.Font.ITALIC;

            // The face name is lowercased before the lookup, and the scaled height becomes the AWT
            // font size.
            this.font = new java.awt.Font(name.toLowerCase(), style, height);
        }

        /**
         * Get the Java font object associated with this metafile font.
         *
         * @return The font.
         */
        public Font getFont() {
            return font;
        }

        /**
         * Is this a bold font?
         */
        public boolean isBold() {
            return bold;
        }

        /**
         * Is this an underline font?
         */
        public boolean isUnderline() {
            return underline;
        }

        /**
         * Is this a strikeout font?
         */
        public boolean isStrikeout() {
            return strikeout;
        }

        /**
         * Get the character set of this font.
         */
        public int getCharset() {
            return charset;
        }

        /**
         * Make this the currently active font.
         */
        @Override
        public void select() {
            // The outer field is named explicitly because this inner class has its own font field.
            WmfRenderer.this.font = this;

            graphics.setFont(font);
        }
    }

    /**
     * Build a metafile (wmf) of this bitmap.
     */
    public static byte[] encodeWmf(FullImage fi, int width, int height)
            throws IOException {
        // Writes the same record kinds playRecords understands: a placeable header, a metafile
        // header, map mode, window origin, a window extent equal to the image size, one
        // DIBSTRETCHBLT carrying the bitmap, and an end record.
        ByteArrayOutputStream wmf = new ByteArrayOutputStream();
        LittleEndianWriter stream = new LittleEndianWriter(wmf);

        // The converted image's data starts with a 14-byte file header; the record carries
        // everything after it, so bmpLen covers the info header, colors and bits.
        fi = ImageHandler.bitmapToBitmap(fi, 4);
        // 14 is the size of the BitmapFileHeader, which we want to skip
        int bmpLen = fi.getData().length - 14;

        /* 1. ALDUS_PLACEABLE_METAFILE_HEADER */
        stream.writeInt(0x9AC6CDD7);   // magic number
        // Bounds run from 0,0 to width,height at 1440 units per inch, so width and height are
        // twips: 2880 by 1440 describes a 2-by-1 inch picture.
        stream.writeShort(0);            // metafile HANDLE number (always 0)
        stream.writeShort(0);            // left
        stream.writeShort(0);            // top
        stream.writeShort(width);        // right
        stream.writeShort(height);       // bottom
        stream.writeShort(1440);         // units/inch
        stream.writeInt(0);            // reserved
        // The checksum folds width and height into fixed words with XOR, so it changes with every
        // picture size.
        stream.writeShort(0xf61b ^ width ^ height ^ 0x05a0);  // checksum

        /* 2. METAHEADER */
        stream.writeShort(1);            // mtType (1=in-memory)
        stream.writeShort(9);            // mtHeaderSize
        stream.writeShort(0x0300);       // mtVersion
        // Sizes here are in 16-bit words. The fixed parts total 100 bytes: 22 placeable header, 18
        // metafile header, 8 map mode, 10 window origin, 10 window extent, 26 bitmap record head
        // and 6 end record; the bitmap is added and the sum halved.
        stream.writeInt((100 + bmpLen) / 2);   // mtSizeReal
        stream.writeShort(1);            // mtNumberObjects
        // The bitmap record is the largest, at 13 words of head plus the bitmap rounded up to
        // whole words; 1001 bitmap bytes give 13 + 501 = 514.
        stream.writeInt(13 + (bmpLen + 1) / 2);      // mtMaxRecordSize
        stream.writeShort(0);            // mtMemoryNeeded

        /* 3. Map mode */
        stream.writeInt(4);
        // playRecords accepts only this mode or the isotropic one when it reads the file back.
        stream.writeShort(0x0103);       // META_SETMAPMODE
        stream.writeShort(8);            // MM_ANISOTROPIC

        /* 4. Set window origin to 0,0 */
        stream.writeInt(5);
        stream.writeShort(0x020b);       // META_SETWINDOWORG
        stream.writeShort(0);            // y
        stream.writeShort(0);            // x

        /* 5. Set window extent to image */
        stream.writeInt(5);            // rdSize
        stream.writeShort(0x020c);       // META_SETWINDOWEXT
        // The extent is written y first, the order playRecords reads, and equals the pixel size,
        // so one logical unit is one image pixel.
        stream.writeShort(fi.getSizeY());         // y
        stream.writeShort(fi.getSizeX());         // x

        /* 6. DIBStretchBlt */
        stream.writeInt(13 + (bmpLen + 1) / 2);     // rdSize
        stream.writeShort(0x0b41);       // META_DIBSTRETCHBLT
        // The destination size equals the source size in logical units, so the bitmap covers the
        // whole window; its real pixel size is decided when a reader maps the window onto its
        // viewport.
        stream.writeInt(0xCC0020);     // ternary raster operation = SRCCOPY
        stream.writeShort(fi.getSizeY());         // wSrcHeight
        stream.writeShort(fi.getSizeX());         // wSrcWidth
        stream.writeShort(0);            // ySrc
        stream.writeShort(0);            // xSrc
        stream.writeShort(fi.getSizeY());           // nDestHeight
        stream.writeShort(fi.getSizeX());           // nDestWidth
        stream.writeShort(0);            // yDest
        stream.writeShort(0);            // xDest

        /* 7. The actual bitmap (skip the BITMAPFILEHEADER) */
        stream.writeBytes(fi.getData(), 14, bmpLen);         // finally, the image bits

        /* 8. End of file record */
        stream.writeInt(3);
        // The end record is 3 words: the size field itself and a zero function.
        stream.writeShort(0);

        // Flushing moves any bytes buffered in the writer into the byte array before it is copied
        // out.
        stream.flush();

        return wmf.toByteArray();
    }

    /**
     * Standard bitmap header.
     */
    private static byte[] bitmapFileHeader = new byte[]{
            (byte)'B', (byte)'M',   // BitmapFileHeader.bfType
            (byte)0, (byte)0, (byte)0, (byte)0,     // BitmapFileHeader.bfSize (eventually)
            (byte)0, (byte)0, (byte)0, (byte)0,     // BitmapFileheader.reserved
            (byte)(14 + 40), (byte)0, (byte)0, (byte)0 // BitmapFileHeader.bfOffsetBits
    };

    /**
     * WMF Constants.
     */
    private class WmfConstants {
        /**
         * EXTTEXTOUT option bits that announce the rectangle playRecords skips before the string.
         */
        public static final int ETO_OPAQUE = 2;
        public static final int ETO_CLIPPED = 4;

        /**
         * SETBKMODE values; only OPAQUE is tested when reading.
         */
        public static final int TRANSPARENT = 1;
        public static final int OPAQUE = 2;

        // stock objects
        public static final int WHITE_BRUSH = 0;
        public static final int LTGRAY_BRUSH = 1;
        public static final int GRAY_BRUSH = 2;
        public static final int DKGRAY_BRUSH = 3;
        public static final int BLACK_BRUSH = 4;
        /**
         * Stock indexes match the objectTable slots; NULL_BRUSH and HOLLOW_BRUSH share slot 5.
         */
        public static final int NULL_BRUSH = 5;
        public static final int HOLLOW_BRUSH = 5;
        public static final int WHITE_PEN = 6;
        public static final int BLACK_PEN = 7;
        public static final int NULL_PEN = 8;
        public static final int OEM_FIXED_FONT = 10;
        public static final int ANSI_FIXED_FONT = 11;
        public static final int ANSI_VAR_FONT = 12;
        public static final int SYSTEM_FONT = 13;
        public static final int DEVICE_DEFAULT_FONT = 14;
        public static final int DEFAULT_PALETTE = 15;
        public static final int SYSTEM_FIXED_FONT = 16;

        /**
         * Color-usage values; STRETCHDIB records are expected to carry RGB colors.
         */
        public static final int DIB_RGB_COLORS = 0;
        public static final int DIB_PAL_COLORS = 1;

        public static final int ALTERNATE = 1;
        public static final int WINDING = 2;

        // mapping modes
        public static final int MM_TEXT = 1;
        public static final int MM_LOMETRIC = 2;
        public static final int MM_HIMETRIC = 3;
        public static final int MM_LOENGLISH = 4;
        public static final int MM_HIENGLISH = 5;
        public static final int MM_TWIPS = 6;
        public static final int MM_ISOTROPIC = 7;
        public static final int MM_ANISOTROPIC = 8;

        // pen styles
        public static final int PS_SOLID = 0;
        public static final int PS_DASH = 1;
        public static final int PS_DOT = 2;
        public static final int PS_DASHDOT = 3;
        public static final int PS_DASHDOTDOT = 4;
        public static final int PS_NULL = 5;
        public static final int PS_INSIDEFRAME = 6;
        public static final int PS_USERSTYLE = 7;
        public static final int PS_ALTERNATE = 8;
        public static final int PS_STYLE_MASK = 15;
        public static final int PS_ENDCAP_ROUND = 0;
        public static final int PS_ENDCAP_SQUARE = 256;
        public static final int PS_ENDCAP_FLAT = 512;
        public static final int PS_ENDCAP_MASK = 3840;
        public static final int PS_JOIN_ROUND = 0;
        public static final int PS_JOIN_BEVEL = 4096;
        public static final int PS_JOIN_MITER = 8192;
        public static final int PS_JOIN_MASK = 61440;
        /**
         * PS_COSMETIC is 0, so a style counts as cosmetic when all of its PS_TYPE_MASK bits are
         * clear.
         */
        public static final int PS_COSMETIC = 0;
        public static final int PS_GEOMETRIC = 65536;
        public static final int PS_TYPE_MASK = 983040;

        // brush styles
        public static final int BS_SOLID = 0;
        public static final int BS_NULL = 1;

        // text alignment
        public static final int TA_LEFT = 0;
        public static final int TA_RIGHT = 2;
        public static final int TA_CENTER = 6;
        public static final int TA_TOP = 0;
        public static final int TA_BOTTOM = 8;
        public static final int TA_BASELINE = 24;
        /**
         * Horizontal values 0, 2 and 6 fit mask 6 and vertical values 0, 8 and 24 fit mask 24, so
         * one alignment word holds both.
         */
        public static final int TA_HORZ_MASK = 6;
        public static final int TA_VERT_MASK = 24;

        // record functions
        public static final int META_SETPOLYFILLMODE = 262;
        /**
         * Function numbers compared with the unsigned 16-bit function word read from each record.
         */
        public static final int META_RESTOREDC = 295;
        public static final int META_ANIMATEPALETTE = 1078;
        public static final int META_ARC = 2071;
        public static final int META_BITBLT = 2338;
        public static final int META_CHORD = 2096;
        public static final int META_CREATEBRUSHINDIRECT = 764;
        public static final int META_DIBCREATEPATTERNBRUSH = 322;
        public static final int META_CREATEFONTINDIRECT = 763;
        public static final int META_CREATEPALETTE = 247;
        public static final int META_CREATEPATTERNBRUSH = 505;
        public static final int META_CREATEPENINDIRECT = 762;
        public static final int META_DELETEOBJECT = 496;
        public static final int META_ELLIPSE = 1048;
        public static final int META_ESCAPE = 1574;
        public static final int META_EXCLUDECLIPRECT = 1045;
        public static final int META_EXTFLOODFILL = 1352;
        public static final int META_EXTTEXTOUT = 2610;
        public static final int META_FILLREGION = 552;
        public static final int META_FLOODFILL = 1049;
        public static final int META_FRAMEREGION = 1065;
        public static final int META_INTERSECTCLIPRECT = 1046;
        public static final int META_INVERTREGION = 298;
        public static final int META_LINETO = 531;
        public static final int META_MOVETO = 532;
        public static final int META_OFFSETCLIPRGN = 544;
        public static final int META_OFFSETVIEWPORTORG = 529;
        public static final int META_PAINTREGION = 299;
        public static final int META_PATBLT = 1565;
        public static final int META_PIE = 2074;
        public static final int META_POLYGON = 804;
        public static final int META_POLYLINE = 805;
        public static final int META_POLYPOLYGON = 1336;
        public static final int META_REALIZEPALETTE = 53;
        public static final int META_RECTANGLE = 1051;
        public static final int META_RESIZEPALETTE = 313;
        public static final int META_ROUNDRECT = 1564;
        public static final int META_SAVEDC = 30;
        public static final int META_SCALEVIEWPORTEXT = 1042;
        public static final int META_SCALEWINDOWEXT = 1040;
        public static final int META_SELECTCLIPREGION = 300;
        public static final int META_SELECTOBJECT = 301;
        public static final int META_SELECTPALETTE = 564;
        public static final int META_SETBKCOLOR = 513;
        public static final int META_SETBKMODE = 258;
        public static final int META_SETDIBTODEV = 3379;
        public static final int META_SETMAPMODE = 259;
        public static final int META_SETMAPPERFLAGS = 561;
        public static final int META_SETPALENTRIES = 564;
        public static final int META_SETPIXEL = 1055;
        public static final int META_SETROP2 = 260;
        public static final int META_SETSTRETCHBLTMODE = 263;
        public static final int META_SETTEXTALIGN = 302;
        public static final int META_SETTEXTCHAREXTRA = 264;
        public static final int META_SETTEXTCOLOR = 521;
        public static final int META_SETTEXTJUSTIFICATION = 522;
        public static final int META_SETVIEWPORTEXT = 526;
        public static final int META_SETVIEWPORTORG = 525;
        public static final int META_SETWINDOWEXT = 524;
        public static final int META_SETWINDOWORG = 523;
        public static final int META_STRETCHBLT = 2851;
        public static final int META_STRETCHDIB = 3907;
        public static final int META_TEXTOUT = 1313;
        public static final int META_DIBSTRETCHBLT = 2881;
    }

}
