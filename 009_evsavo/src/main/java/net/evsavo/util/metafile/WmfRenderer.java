/*
 * Plays back a Windows metafile from a stream onto a Java2D Graphics2D. The constructor reads the
 * file header and sizes the output from it. createImage or setGraphics then supplies the
 * destination, and play walks the records once, in order. Each record either updates shared
 * drawing state (current pen, brush, font, text colour and alignment, current point, window origin
 * and extents) or draws through that state, with logical coordinates scaled to device pixels by
 * mapPoint. Created objects go into an index table that later select and delete records refer to,
 * while a fixed array holds the stock objects; the static createMetafile does the reverse,
 * wrapping an image in a metafile that play can read back.
 */
package net.evsavo.util.metafile;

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
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.text.AttributedString;
import java.util.ArrayList;
import java.util.List;

import net.evsavo.env.Diagnostics;
import net.evsavo.env.image.ImageHandler;
import net.evsavo.util.AssertException;
import net.evsavo.util.FullImage;
import net.evsavo.util.ImageInfo;

import org.apache.log4j.Logger;

public class WmfRenderer {

    /**
     * This is the destination Graphics2D object for the metafile renderer.
     * Once set it is not redefined.
     */
    private Graphics2D graphics;

    /**
     * Set by the constructor and left just past the header; play carries on reading from that
     * position.
     */
    private LittleEndianReader reader;
    /**
     * Object table for pens, brushes and fonts created by records, indexed as SelectObject and
     * DeleteObject records refer to them; deleted entries stay as null holes until reused.
     */
    private List records;

    // State related to current settings
    private Color textColor;
    /**
     * Read only by drawText, and there only when backgroundOpaque is set.
     */
    private Color backgroundColor;
    private boolean backgroundOpaque;
    /**
     * Holds the masked bits from setTextAlign, so vertical is 0, 8, 16 or 24 and horizontal is 0,
     * 2, 4 or 6.
     */
    private int textVerticalAlign;
    private int textHorizontalAlign;
    /**
     * A null currentBrush or currentPen means shapes get no fill or no outline; currentFont is
     * never set to null here.
     */
    private FontState currentFont;
    private PenState currentPen;
    private BrushState currentBrush;
    /**
     * Current point in device pixels, already mapped, set by MoveTo and LineTo.
     */
    private int currentY;
    private int currentX;
    /**
     * Logical window in metafile units; mapPoint and scaleY divide by the window extents.
     */
    private int windowOriginX;
    private int windowOriginY;
    private int windowWidth;
    private int windowHeight;
    /**
     * The viewport origin stays 0 after initState; the viewport extents are the output size in
     * pixels set by the constructor.
     */
    private int viewportOriginX;
    private int viewportOriginY;
    private int viewportWidth;
    private int viewportHeight;

    /**
     * Each record is in the format:
     * int size
     * short function
     * <p/>
     * The size is specified in number of shorts (2 bytes).
     */

    private GdiObject[] gdiObjects;
    private static Logger log = Logger.getLogger(WmfRenderer.class);
    private static final int BMP_FILE_HEADER_SIZE = 14;
    // BMP file header: "BM", file size, reserved, pixel data offset
    private static byte[] BMP_FILE_HEADER = {66, 77, 0, 0, 0, 0, 0, 0, 0, 0, 54, 0, 0, 0};

    /**
     * dpiX and dpiY set the output pixel density; twipWidth and twipHeight are used only when the
     * file has no placeable header. On return the reader sits at the first record, ready for play.
     */
    public WmfRenderer(InputStream in, int dpiX, int dpiY, int twipWidth, int twipHeight) throws IOException {
        // initState must run first because it resets the extents to 1; the header branches below
        // then overwrite them with the real size.
        initState();

        reader = new LittleEndianReader(in);
        int key = reader.readInt();
        switch (key) {
            // The same 32-bit value that createMetafile writes as the placeable ID (0x9AC6CDD7
            // read as a signed little-endian int); this header carries bounds and units per inch,
            // so the size comes from the file.
            case -1698247209:
                int hmf = reader.readUnsignedShort();
                int boundsLeft = reader.readShort();
                int boundsTop = reader.readShort();
                int boundsRight = reader.readShort();
                int boundsBottom = reader.readShort();
                int inch = reader.readUnsignedShort();

                // Example: bounds 0..2880 at 1440 units per inch on a 96 dpi target give
                // 96*2880/1440 = 192 pixels. Window and viewport start out equal, so mapping is
                // 1:1 until SetWindowExt; a units-per-inch of 0 throws ArithmeticException here.
                windowWidth = viewportWidth = dpiX * Math.abs(boundsRight - boundsLeft) / inch;
                windowHeight = viewportHeight = dpiY * Math.abs(boundsBottom - boundsTop) / inch;

                // Reserved and checksum are read only to advance the stream; neither is checked.
                int Reserved = reader.readInt();
                int Checksum = reader.readUnsignedShort();

                // Skips the 18-byte standard header that follows, leaving the reader on the first
                // record.
                reader.skip(18);
                break;
            // No bounds in the file: the 4 key bytes plus these 14 cover the standard header, and
            // the size comes from the caller's twips, e.g. 2880 twips at 96 dpi give 96*2880/1440
            // = 192.
            case 589825:
                reader.skip(14);

                windowWidth = viewportWidth = dpiX * twipWidth / 1440;
                windowHeight = viewportHeight = dpiY * twipHeight / 1440;
                break;
            default:
                throw new IOException("Not a windows enhanced metafile");
        }
    }

    /**
     * Create a buffer image, filled with white, that becomes the destination of the renderer.
     * @return a BufferedImage of the media
     * @throws java.io.IOException if the destination is already set
     */
    public BufferedImage createImage() throws IOException {
        // This method and setGraphics both refuse a second destination. play dereferences graphics
        // without a check, so one of them must run before play.
        if (graphics != null)
            throw new IOException("Destination Graphics2D object cannot be redefined.");

        // The image is exactly the viewport size computed by the constructor.
        BufferedImage bi = new BufferedImage(viewportWidth, viewportHeight, BufferedImage.TYPE_INT_ARGB_PRE);
        graphics = (Graphics2D) bi.getGraphics();

        graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        graphics.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
        graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        graphics.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);

        // A new ARGB image starts fully transparent, so white is painted first; that white stays
        // the graphics colour until a record changes it.
        graphics.setColor(new Color(255, 255, 255));
        graphics.fillRect(0, 0, viewportWidth, viewportHeight);

        return bi;
    }

    /**
     * Sets the Graphics2D object for the metafile renderer.
     * It may not be redefined once set.
     *
     * @param newGraphics the new Graphics2D object
     * @throws java.io.IOException if the destination is already set
     */
    public void setGraphics(Graphics2D newGraphics) throws IOException {
        Diagnostics.throwIfDebug();
        // A null argument is always accepted, so passing null clears the destination and allows a
        // new one to be set.
        if (graphics != null && newGraphics != null)
            throw new IOException("Destination Graphics2D object cannot be redefined.");

        graphics = newGraphics;
    }

    /**
     * Initializes the current state.
     */
    private void initState() {
    	/*
         * DeviceContext
         */
        // Colors
        textColor = new Color(0, 0, 0);
        backgroundColor = new Color(255, 255, 255);
        backgroundOpaque = false;

        // Text alignment
        textVerticalAlign = 24;
        // In WmfConstants, 24 is TA_BASELINE and 0 is TA_LEFT; this pair is the one that drawText
        // draws without any offset.
        textHorizontalAlign = 0;

        // Mapping mode
        viewportOriginX = viewportOriginY = 0;

        windowOriginX = windowOriginY = 0;
        // Unit extents make mapPoint and scaleY a 1:1 mapping while the stock objects below are
        // built, so the stock fonts keep height 12 (scaleY gives 1*12/1).
        viewportWidth = viewportHeight = 1;
        windowWidth = windowHeight = 1;

        // Current pen
        currentPen = new PenState(0, 1, new Color(0, 0, 0));

        /*
         * State
         */
        records = new ArrayList();

        /*
         * GdiObjects
         */
        gdiObjects = new GdiObject[0x10 + 1];

        // WHITE_BRUSH
        gdiObjects[0] = new BrushState(0, new Color(255, 255, 255), 0);

        // LTGRAY_BRUSH
        gdiObjects[1] = new BrushState(0, new Color(192, 192, 192), 0);

        // GRAY_BRUSH
        gdiObjects[2] = new BrushState(0, new Color(128, 128, 128), 0);

        // DKGRAY_BRUSH
        gdiObjects[3] = new BrushState(0, new Color(64, 64, 64), 0);

        // BLACK_BRUSH
        gdiObjects[4] = new BrushState(0, new Color(0, 0, 0), 0);

        // NULL_BRUSH
        gdiObjects[5] = null;

        // WHITE_PEN
        gdiObjects[6] = new PenState(0, 1, new Color(255, 255, 255));

        // BLACK_PEN
        gdiObjects[7] = new PenState(0, 1, new Color(0, 0, 0));

        // NULL_PEN
        gdiObjects[8] = null;

        // No stock object at index 9; selecting it changes nothing.
        gdiObjects[9] = null;

        // OEM_FIXED_FONT
        gdiObjects[10] = new FontState(12,
                0,
                false,
                false,
                false,
                false,
                0,
                "Courier New");

        // ANSI_FIXED_FONT
        gdiObjects[11] = new FontState(12,
                0,
                false,
                false,
                false,
                false,
                0,
                "Courier New");

        // ANSI_VAR_FONT
        gdiObjects[12] = new FontState(12,
                0,
                false,
                false,
                false,
                false,
                0,
                "Arial");

        // SYSTEM_FONT
        gdiObjects[13] = new FontState(12,
                0,
                false,
                false,
                false,
                false,
                0,
                "Arial");

        // DEVICE_DEFAULT_FONT
        gdiObjects[14] = new FontState(12,
                0,
                false,
                false,
                false,
                false,
                0,
                "Arial");

        // DEFAULT_PALETTE
        gdiObjects[15] = null;

        // SYSTEM_FIXED_FONT
        gdiObjects[16] = new FontState(12,
                0,
                false,
                false,
                false,
                false,
                0,
                "Courier New");

        // The defaults are the same instances held in the stock array (white brush, black pen,
        // Arial font at 14), so selecting those stock indexes reselects these objects.
        currentBrush = (BrushState) gdiObjects[0];
        currentPen = (PenState) gdiObjects[7];
        currentFont = (FontState) gdiObjects[14]; // Arial
    }

    /**
     * Helper function to get WMF image size (from the WMF header).
     *
     * @param in an input stream on the WMF
     * @param dpiX dpi of the destination X.
     * @param dpiY dpi of the destination Y.
     * @return the image size, -1 when the metafile is not placeable.
     * @throws java.io.IOException
     */
    public static ImageInfo getImageInfo(InputStream in, int dpiX, int dpiY) throws IOException {
        // Reads only the header from in, and leaves the stream just after it; for the
        // non-placeable key only the 4 key bytes are consumed. Sizing matches the constructor's
        // placeable branch, while non-placeable files report -1 extents because their size is not
        // stored in the file.
        LittleEndianReader reader = new LittleEndianReader(in);

        int windowWidth = -1;
        int windowHeight = -1;

        int key = reader.readInt();
        // Same value as the constructor's placeable key.
        if (key == -1698247209) {
            int hmf = reader.readUnsignedShort();
            int boundsLeft = reader.readShort();
            int boundsTop = reader.readShort();
            int boundsRight = reader.readShort();
            int boundsBottom = reader.readShort();
            int inch = reader.readUnsignedShort();

            // Example: a 0..1440 bound at 1440 units per inch and 96 dpi gives 96 pixels.
            windowWidth = dpiX * Math.abs(boundsRight - boundsLeft) / inch;
            windowHeight = dpiY * Math.abs(boundsBottom - boundsTop) / inch;

            int Reserved = reader.readInt();
            int Checksum = reader.readUnsignedShort();

            reader.skip(18);
        }
        else if (key != 589825) {
            Diagnostics.throwIfDebug();
            throw new IOException("Not a windows metafile");
        }
        return new ImageInfo(windowWidth, windowHeight, dpiX, dpiY, 6);
    }

    /**
     * Single pass over the records from the reader's current position. It needs a destination from
     * createImage or setGraphics, and the reader is not rewound, so a second call starts where the
     * first stopped.
     */
    public void play() throws IOException {

    	/*
         * Play back records.
		 */
        while (true) {
            // The record start is kept so that the face-name length, the bitmap length and the
            // final skip can be worked out from the bytes already consumed.
            int recordOffset = reader.getPosition();

            int size = reader.readInt();
            // Sizes count 16-bit words, and 3 words (the size int plus the function) is the
            // smallest whole record, so any smaller size ends playback.
            if (size < 3) {
                // end of records
                break;
            }

            int function = reader.readUnsignedShort();

            switch (function) {
                case 763: // CreateFontIndirect
                {
                    // Unpack the structure
                    int lfHeight = Math.abs(reader.readShort());
                    // lfWidth and lfOrientation are passed over; escapement is kept and passed on.
                    reader.skip(2); // lfWidth
                    int lfEscapement = reader.readShort();
                    reader.skip(2); // lfOrientation
                    // A weight of 700 or more counts as bold, so a normal weight of 400 stays
                    // plain.
                    int lfWeight = reader.readShort();
                    boolean lfItalic = reader.readUnsignedByte() != 0;
                    boolean lfUnderline = reader.readUnsignedByte() != 0;
                    boolean lfStrikeOut = reader.readUnsignedByte() != 0;
                    // A charset of 2 later switches readString's symbol mapping on for text drawn
                    // with this font.
                    int lfCharSet = reader.readUnsignedByte();

                    // precisions, quality, pitch and family
                    reader.skip(4);

                    // Create a font
                    String lfFaceName = readString(Math.min(32,
                        2 * size - (reader.getPosition() - recordOffset)), true);
                    // The face name gets the bytes left in the record, capped at 32; for example,
                    // a 21-word record has 42 bytes, 24 are consumed by now (6 header + 18 LOGFONT
                    // fields), leaving 18. Escapement lands in selectFont's width parameter, which
                    // FontState asserts to be zero.
                    selectFont(-1,
                        lfHeight,
                        lfEscapement,
                        lfWeight >= 700,
                        lfItalic,
                        lfUnderline,
                        lfStrikeOut,
                        lfCharSet,
                        lfFaceName);

                    break;
                }

                case 764: // CreateBrushIndirect
                {
                    // Unpack the structure
                    int lbStyle = reader.readUnsignedShort();
                    Color lbColor = reader.readColor();
                    // The hatch value only reaches BrushState for non-hollow styles; BrushState
                    // asserts it is zero.
                    int lbHatch = reader.readUnsignedShort();

                    // Create the brush
                    selectBrush(-1, lbStyle, lbColor, lbHatch);
                    break;
                }

            case 762: // CreatePenIndirect
                {
                    // Unpack the structure
                    int lopnStyle = reader.readUnsignedShort();
                    // The pen width is the x of a point; the y word after it is read and
                    // discarded.
                    int lopnWidth = reader.readShort();
                    reader.readUnsignedShort();
                    Color lopnColor = reader.readColor();

                    // Create the pen
                    selectPen(-1, lopnStyle, lopnWidth, lopnColor);
                    break;
                }

                case 496: // DeleteObject
                {
                    int ihObject = reader.readUnsignedShort();
                    // Deletes by table index; stock objects are never in the table.
                    deleteObject(ihObject);
                    break;
                }

				/* select object by index */
                case 301: // SelectObject
                {
                    int ihObject = reader.readUnsignedShort();
                    selectObject(ihObject);
                    break;
                }

                case 259: // SetMapMode
                {
                    /* set a logical to physical transformation mode */
                    int mode = reader.readUnsignedShort();
                    // Only modes 8 and 7 (anisotropic and isotropic in WmfConstants) are expected;
                    // neither changes any state, because mapping always comes from the window and
                    // viewport fields.
                    AssertException._assert(mode == 8 || mode == 7);

                    break;
                }

                case 258: // SetBkMode
                {
                    int mode = reader.readUnsignedShort();
                    // 2 is OPAQUE in WmfConstants; any other mode is treated as transparent. Only
                    // drawText reads this flag.
                    backgroundOpaque = (mode == 2);
                    break;
                }

                case 513: // SetBkColor
                {
                    backgroundColor = reader.readColor();
                    // Kept in the field for drawText's opaque background as well as on graphics.
                    graphics.setBackground(backgroundColor);
                    break;
                }

                case 521: // SetTextColor
                {
                    textColor = reader.readColor();
                    // The graphics colour set here is overwritten by the next pen or brush select;
                    // drawText takes textColor from the field, so text is unaffected by that.
                    graphics.setColor( textColor );
                    break;
                }

                case 302: // SetTextAlign
                {
                    int align = reader.readUnsignedShort();
                    setTextAlign(align);
                    break;
                }

                case 523: // SetWindowOrg
                {
                    // Parameters are stored y first, then x.
                    windowOriginY = reader.readShort();
                    windowOriginX = reader.readShort();
                    break;
                }

                case 524: // SetWindowExt
                {
                    // Height comes before width. A zero extent makes the integer divisions in
                    // mapPoint and scaleY throw ArithmeticException on the next mapped record.
                    windowHeight = reader.readShort();
                    windowWidth = reader.readShort();
                    break;
                }

                case 531: // LineTo
                {
                    Diagnostics.throwIfDebug();
                    int y = reader.readShort();
                    int x = reader.readShort();

                    // currentX and currentY are already device coordinates, so only the target is
                    // mapped.
                    Point finalPoint = mapPoint(x, y);
                    if (currentPen != null) {
                        graphics.setStroke(currentPen.getStroke());
                        graphics.setColor(currentPen.getColor());
                        graphics.drawLine(currentX, currentY, finalPoint.x, finalPoint.y);
                    }
                    // The current point moves even with a null pen, so a later LineTo starts from
                    // here.
                    currentX = finalPoint.x;
                    currentY = finalPoint.y;
                    break;
                }

                case 532: // MoveTo
                {
                    Diagnostics.throwIfDebug();
                    int y = reader.readShort();
                    int x = reader.readShort();

                    Point pt = mapPoint(x, y);
                    currentX = pt.x;
                    currentY = pt.y;
                    break;
                }

                case 1313: // TextOut
                {
                    // Load string parameter
                    int stringLength = reader.readUnsignedShort();
                    // The text comes before the position in this record; readString also consumes
                    // the pad byte of an odd length, so the y and x reads that follow line up.
                    String text = readString(stringLength, false);
                    int startY = reader.readShort();
                    int startX = reader.readShort();
                    // TextLayout rejects zero-length text, hence the guard here and in ExtTextOut.
                    if (text.length() > 0)
                        drawText(startX, startY, text);

                    break;
                }

                case 2610: // ExtTextOut
                {
                    // Load string parameters
                    int yStart = reader.readShort();
                    int xStart = reader.readShort();
                    int strLength = reader.readUnsignedShort();
                    // The options word precedes the string; its only effect below is whether a
                    // rectangle has to be skipped.
                    int fuOptions = reader.readUnsignedShort();

                    AssertException._assert(fuOptions == 0);
                    // Option bits 2 and 4 mean an 8-byte rectangle comes before the string; it is
                    // skipped, so no clip or opaque box is applied. Any per-character spacing
                    // after the string is left to the final skip.
                    if ((fuOptions & 6) != 0) {
                        // clipping rectangle
                        reader.skip(8);
                    }
                    String text = readString(strLength, false);

                    // Draw the text
                    if (text.length() > 0)
                        drawText(xStart, yStart, text);
                    break;
                }

                case 1051: // Rectangle
                {
                    // Coordinates arrive in reverse order: bottom, right, top, left.
                    int bottom = reader.readShort();
                    int right = reader.readShort();
                    int top = reader.readShort();
                    int left = reader.readShort();
                    Point p1 = mapPoint(left, top);
                    Point p2 = mapPoint(right, bottom);

                    // Corners may come in either order, so min and abs normalise them.
                    int x = Math.min(p1.x, p2.x);
                    int y = Math.min(p1.y, p2.y);

                    // The +1 makes the size inclusive: left 10 and right 20 under a 1:1 mapping
                    // give x 10 and width 11.
                    int width = Math.abs(p2.x - p1.x) + 1;
                    int height = Math.abs(p2.y - p1.y) + 1;
                    // Fill with the brush first, then outline with the pen so the border stays on
                    // top; each select also sets the graphics colour that the draw call uses.
                    if (currentBrush != null) {
                        currentBrush.select();

                        graphics.fillRect(x, y, width, height);
                    }

                    if (currentPen != null) {
                        currentPen.select();

                        graphics.drawRect(x, y, width, height);
                    }

                    break;
                }

                case 1048: // Ellipse
                {
                    // Same layout and fill-then-outline order as Rectangle.
                    int bottom = reader.readShort();
                    int right = reader.readShort();
                    int top = reader.readShort();
                    int left = reader.readShort();

                    Point p1 = mapPoint(left, top);
                    Point p2 = mapPoint(right, bottom);

                    int x = Math.min(p1.x, p2.x);
                    int y = Math.min(p1.y, p2.y);

                    int width = Math.abs(p2.x - p1.x) + 1;
                    int height = Math.abs(p2.y - p1.y) + 1;
                    if (currentBrush != null) {
                        currentBrush.select();

                        graphics.fillOval(x, y, width, height);
                    }

                    if (currentPen != null) {
                        currentPen.select();

                        graphics.drawOval(x, y, width, height);
                    }

                    break;
                }

                case 1055: // SetPixel
                {
                    Diagnostics.throwIfDebug();
                    // Colour, then y, then x, with x read inside the mapPoint call. The graphics
                    // colour is left set to this pixel colour.
                    Color color = reader.readColor();
                    int y = reader.readShort();
                    Point pt = mapPoint(reader.readShort(), y);
                    graphics.setColor(color);
                    graphics.fillRect(pt.x, pt.y, 1, 1);
                    break;
                }

                case 1336: // PolyPolygon
                {
                    // All point counts come before any points.
                    int polygonCount = reader.readUnsignedShort();

                    // Load the point counts
                    int[] pointCounts = new int[polygonCount];
                    for (int i = 0; i < polygonCount; i++) {
                        pointCounts[i] = reader.readUnsignedShort();
                    }

                    // Select the brush and pen that controlls what gets drawn
                    if (currentPen != null) {
                        // The pen is selected before the brush, so when a brush exists its colour
                        // is the one left in graphics. The polygons are then filled only, with no
                        // outline; with no brush, the outline uses the pen's colour.
                        currentPen.select();
                    }

                    if (currentBrush != null) {
                        currentBrush.select();
                    }

                    // Draw the polygons
                    for (int i = 0; i < polygonCount; i++) {
                        Polygon poly = new Polygon();
                        // Java evaluates arguments left to right, so in the mapPoint call below
                        // the first short read is x and the second is y.
                        for (int j = 0; j < pointCounts[i]; j++) {
                            // Apply the mapping mode to this point based on the current
                            // state.
                            Point pt = mapPoint(reader.readShort(), reader.readShort());
                            poly.addPoint(pt.x, pt.y);
                        }

                        if (currentBrush == null) {
                            graphics.drawPolygon(poly);
                        }
                        else {
                            graphics.fillPolygon(poly);
                        }
                    }
                    break;
                }

case 804: // Polygon
{
    // Load parameters
    int numberOfPoints = reader.readUnsignedShort();

    Polygon p = new Polygon();
    for (int i = 0; i < numberOfPoints; i++) {
        // Same x-then-y reading order as in PolyPolygon.
        Point pt = mapPoint(reader.readShort(), reader.readShort());
        p.addPoint(pt.x, pt.y);
    }

    // Set output
    if (currentPen != null) {
        currentPen.select();
    }

    // With a brush the polygon is filled only, even if a pen is set; without one it is outlined in
    // the pen's colour, or in whatever colour graphics last held if the pen is null too.
    if (currentBrush == null) {
        graphics.drawPolygon(p);
    }
    else {
        currentBrush.select();
        graphics.fillPolygon(p);
    }
    break;
}

                case 805: // Polyline
                {
                    // Define the arrays used in the graphics to draw
                    // the polyline.
                    int nPoints = reader.readUnsignedShort();
                    int[] x = new int[nPoints];
                    int[] y = new int[nPoints];

                    // Download the points
                    for (int i = 0; i < nPoints; i++) {
                        Point pt = mapPoint(reader.readShort(), reader.readShort());
                        x[i] = pt.x;
                        y[i] = pt.y;
                    }

                    // Select the current pen then draw the polyline
                    if (currentPen != null) {
                        // Only the pen matters here; the current brush plays no part in a
                        // polyline.
                        currentPen.select();
                        graphics.drawPolyline(x, y, nPoints);
                    }
                    break;
                }

                case 2881: // DIBStretchBlt
                case 3907: // StretchDIB
                {
                    // only SRCCOPY is supported
                    AssertException._assert(reader.readInt() == 0x00CC0020);
                    // StretchDIB carries one extra word before the sizes, asserted to be 0;
                    // otherwise both records share the parameter layout.
                    if (function == 3907) {
                        AssertException._assert(reader.readUnsignedShort() == 0);
                    }
                    // Parameters come in reverse: source height, width, y, x, then destination
                    // height, width, y, x.
                    int srcHeight = reader.readShort();
                    int srcWidth = reader.readShort();
                    int srcY = reader.readShort();
                    int srcX = reader.readShort();
                    int destHeight = reader.readShort();
                    // Destination width is read inside this expression and scaled like mapPoint
                    // without the origin; height goes through scaleY. Example: viewport 192 and
                    // window 100 turn a width of 100 into 192.
                    Point destSize = new Point(viewportWidth * reader.readShort() / windowWidth, scaleY(destHeight));
                    int destY = reader.readShort();
                    // destX is read inside mapPoint. Everything left in the record is the bitmap
                    // with its info header, hence headerLength 0 and no gap; for the record that
                    // createMetafile writes, this is 2*size - 26 bytes.
                    drawBitmap(mapPoint(reader.readShort(), destY), destSize, srcX, srcY, srcWidth, srcHeight, 0, 0,
                        2 * size - (reader.getPosition() - recordOffset));
                    break;
                }

                // Recognised functions that change nothing here; their parameters are passed over
                // by the final skip.
                case 0:
                case 30:    // SaveDC
                case 53:    // RealizePalette
                case 247:   // CreatePalette
                case 260:   // SetROP2
                case 262:   // SetPolyFillMode
                case 263:   // SetStretchBltMode
                case 295:   // RestoreDC
                case 564:   // SelectPalette
                case 1574:  // Escape
                    break;

                default:
                    // Unknown records are logged and then skipped whole, using their size.
                    log.warn("Unknown metafile command: 0x" + Integer.toHexString(function));
                    Diagnostics.throwIfDebug();
                    break;
            }

            // Cases may read less than the whole record, so the reader jumps to recordOffset +
            // 2*size and the next iteration starts on the following size field. Example: a
            // SetTextColor record of 5 words (10 bytes) has had its 4 size, 2 function and 4
            // colour bytes read, so nothing is skipped.
            reader.skip(2 * size - (reader.getPosition() - recordOffset));
        }
    }

    /**
     * Deleting only nulls the slot and leaves later indexes unchanged; insertObject refills the
     * lowest null slot, so the next created object takes this index. The current pen, brush or
     * font fields may still refer to the deleted object.
     */
    private void deleteObject(int index) {
        if (index < records.size()) {
            records.set(index, null);
        } else {
            Diagnostics.throwIfDebug();
        }
    }

    private void selectObject(int index) {
        // Indexes with any of the top four bits set address the stock array through their low 28
        // bits; plain indexes address the records table.
        if ((index & 0xf0000000) != 0) {
            // stock object
            Diagnostics.throwIfDebug();
            // Example: 0x80000004 gives 4, the black brush. Entries 5 and 8 are null in the array,
            // so they clear the current brush or pen instead; 9 and 15 do nothing.
            int stockIndex = index & 0xfffffff;
            if (0 <= stockIndex && stockIndex < gdiObjects.length) {
                if (gdiObjects[stockIndex] != null) {
                    gdiObjects[stockIndex].select();
                } else if (stockIndex == 5) {
                    currentBrush = null;
                } else if (stockIndex == 8) {
                    currentPen = null;
                }
            }
            return;
        }
        // Negative or out-of-range indexes and deleted (null) slots select nothing.
        if (index >= 0 && records.size() > index) {
            if (index < records.size()) {
                GdiObject gdiObject = (GdiObject) records.get(index);
                if (gdiObject != null) {
                    gdiObject.select();
                } else {
                    Diagnostics.throwIfDebug();
                }
            }
            return;
        }
        Diagnostics.throwIfDebug();
    }

    /**
     * Puts the 14-byte file header in front of the record's bytes, patches its size and
     * pixel-offset fields, then decodes the result. headerLength bytes are copied, gapLength
     * skipped, then dataLength copied. At least 40 bytes must arrive in total, because info-header
     * fields are read at offsets 26, 30 and 46 of the built file.
     */
    private void drawBitmap(Point dest, Point size, int srcX, int srcY, int srcWidth, int srcHeight,
                            int headerLength, int gapLength, int dataLength) throws IOException {
        // Rebuild a BMP file from a file header and the bitmap in the record
        if (headerLength < 0 || dataLength < 0 || gapLength < 0
                || (long) headerLength + dataLength < 40) {
            throw new IOException("Invalid bitmap record");
        }
        ByteArrayOutputStream bmpStream = new ByteArrayOutputStream();
        bmpStream.write(BMP_FILE_HEADER, 0, BMP_FILE_HEADER.length);
        for (int i = 0; i < headerLength; i++) {
            bmpStream.write(readRecordByte());
        }
        // The gap sits between a separately supplied info header and the pixel data; play always
        // passes 0.
        reader.skip(gapLength);
        for (int i = 0; i < dataLength; i++) {
            bmpStream.write(readRecordByte());
        }
        byte[] bmp = bmpStream.toByteArray();
        // Offset 2 of a BMP file holds the total file size, known only once all bytes are copied.
        writeLittleEndianInt(bmp, 2, bmp.length);
        if (headerLength != 0) {
            // With a separately supplied header, pixels start right after the file header plus
            // that header.
            writeLittleEndianInt(bmp, 10, BMP_FILE_HEADER.length + headerLength);
        }
        // compressed bitmap
        Diagnostics.throwIfDebugWhen(readLittleEndianInt(bmp, 30) != 0);
        // Otherwise the pixel offset comes from the info header: 14 + 40 + 4 bytes per
        // colour-table entry.
        if (headerLength == 0) {
            // Pixel data follows the info header and the color table
            int colorsUsed = readLittleEndianInt(bmp, 46);
            if (colorsUsed == 0) {
                // Planes (low 16 bits) and bit count (high 16 bits) are read together from offset
                // 26; their product is taken as bits per pixel.
                int planesAndBits = readLittleEndianInt(bmp, 26);
                int bitsPerPixel = (planesAndBits >> 16) * (planesAndBits & 0xffff);
                if (bitsPerPixel <= 8) {
                    // At 8 bits per pixel or fewer, a zero count means a full table: 8 bpp gives
                    // 256 entries and an offset of 14+40+1024 = 1078. Above 8 there is no table
                    // and the offset is 54.
                    colorsUsed = 1 << bitsPerPixel;
                } else {
                    colorsUsed = 0;
                }
            }
            writeLittleEndianInt(bmp, 10, BMP_FILE_HEADER.length + 40 + colorsUsed * 4);
        }
        BufferedImage image = ImageHandler.bitmapToImage(bmp, 4);
        // The source rectangle in bitmap pixels is scaled into the destination rectangle from dest
        // to dest+size.
        graphics.drawImage(image, dest.x, dest.y, dest.x + size.x, dest.y + size.y,
            srcX, srcY, srcX + srcWidth, srcY + srcHeight, null);
    }

    /**
     * Every call from play passes index -1. The new font becomes current at once and is set on
     * graphics, then stored in the table.
     */
    private void selectFont(int index, int height, int width, boolean bold, boolean italic, boolean underline,
                            boolean strikeOut, int charset, String faceName) {
        currentFont = new FontState(height, width, bold, italic, underline, strikeOut, charset, faceName);
        graphics.setFont(currentFont.getFont());
        insertObject(currentFont, index);
    }

    /**
     * Like selectFont, the new brush is made current on creation and then stored in the table.
     */
    private void selectBrush(int index, int style, Color color, int hatch) {
        // Style 1 (BS_NULL in WmfConstants) turns filling off; a HollowBrushState fills the table
        // slot so later indexes stay aligned.
        if (style == 1) {
            // hollow brush
            currentBrush = null;
            insertObject(new HollowBrushState(), index);
        } else {
            // Only solid brushes reach here; BrushState asserts style 0.
            currentBrush = new BrushState(style, color, hatch);
            graphics.setPaint(currentBrush.getPaint());
            graphics.setColor(currentBrush.getColor());
            insertObject(currentBrush, index);
        }
    }

    /**
     * The new pen becomes current and its stroke and colour go to graphics before it is stored, as
     * with fonts and brushes.
     */
    private void selectPen(int index, int style, int width, Color color) {
        currentPen = new PenState(style, width, color);
        graphics.setStroke(currentPen.getStroke());
        graphics.setColor(currentPen.getColor());
        insertObject(currentPen, index);
    }

    /**
     *
     * @param x the number of horizontal units to convert.
     * @param y the number of vertical units to convert.
     * @return a scaled Point object.
     */

    private Point mapPoint(int x, int y) {
        x = (int) (x + 0.5f);
        y = (int) (y + 0.5f);
        // Offset by the window origin, scale by viewport/window extent with truncating integer
        // division, then subtract the viewport origin. Example: viewport 192, window extent 1000,
        // origin 0: x 500 maps to 192*500/1000 = 96.
        Point retval = new Point(viewportWidth * (x - windowOriginX) / windowWidth - viewportOriginX,
            viewportHeight * (y - windowOriginY) / windowHeight - viewportOriginY);
        return retval;
    }

    /**
     *
     * @param x the number of horizontal units to convert.
     * @param y the number of vertical units to convert.
     * @return a scaled Point object.
     */

    private Point mapPointExact(int x, int y) {

        // Same mapping as mapPoint without its extra rounding step; drawText uses this one.
        Point retval = new Point(viewportWidth * (x - windowOriginX) / windowWidth - viewportOriginX,
            viewportHeight * (y - windowOriginY) / windowHeight - viewportOriginY);
        return retval;
    }

    private int scaleY(int value) {
        // Scales a height with no origin offset; used for font heights and for bitmap destination
        // heights. Example: viewport 192 and window 1000 turn 50 into 9.
        return viewportHeight * value / windowHeight;
    }

    /**
     * Every call from play passes -1, so objects take the lowest free slot, or are appended when
     * there is none. Example: with table [pen, null, font], a new brush goes to index 1.
     */
    private void insertObject(GdiObject gdiObject, int index) {
        // If a specific index is specified try to use it
        if (index >= 0) {
            if (index < records.size()) {
                // Overwrite existing
                records.set(index, gdiObject);
                return;
            }
            else if (index == records.size()) {
                // Expand list to contain index
                records.add(gdiObject);
                return;
            }
        }

        // Otherwise:
        // Reuse the list if possible
        for (int i = 0; i < records.size(); i++) {
            if (records.get(i) == null) {
                records.set(i, gdiObject);
                return;
            }
        }

        // Append to the list if there was no index or the index was out of the
        // current range.
        records.add(gdiObject);
    }

    /**
     * Pen stored in the object table; only its width and colour are kept.
     */
    private class PenState extends GdiObject {
        private Stroke stroke;
        private Color color;

        /**
         * Create a pen with the given dimensions
         */
        public PenState(int style, int width, Color color) {
            int scaledWidth;
            // Bits 0xf0000 are PS_TYPE_MASK in WmfConstants; when they are zero the pen is
            // cosmetic.
            if ((style & 0xf0000) == 0) {
                // cosmetic pens are one pixel wide
                scaledWidth = 1;
            }
            else {
                // Geometric widths go through mapPoint's x scaling. Example: viewport 192, window
                // 1000, origin 0: width 20 becomes 3 pixels, and anything below 1 becomes 1.
                scaledWidth = Math.max(1, mapPoint(width, 0).x);
            }

            // Only the width reaches the stroke; the style's dash, end-cap and join bits are not
            // applied.
            this.stroke = new BasicStroke(scaledWidth);
            this.color = color;
        }

        public Stroke getStroke() {
            return stroke;
        }

        public Color getColor() {
            return color;
        }

        /**
         * Select this pen.
         */
        @Override
        public void select() {
            WmfRenderer.this.currentPen = this;
            graphics.setStroke(stroke);
            graphics.setColor(color);
        }
    }

    private class BrushState extends GdiObject {
        private int style;
        private Color color;

        public BrushState(int style, Color color, int hatch) {
            // Only solid brushes with hatch 0 are expected; hollow brushes never get here because
            // selectBrush handles style 1 separately.
            AssertException._assert(style == 0);
            AssertException._assert(hatch == 0);

            this.style = style;
            this.color = color;
        }

        public int getStyle() {
            return style;
        }

        /**
         * Paint and Color are the same solid colour; select sets both so fill calls and
         * colour-based calls agree.
         */
        public Paint getPaint() {
            return color;
        }

        public Color getColor() {
            return color;
        }

        @Override
        public void select() {
            WmfRenderer.this.currentBrush = this;
            graphics.setPaint(color);
            graphics.setColor(color);

        }
    }

    /**
     * Table placeholder for a hollow brush: it keeps the object index occupied so later
     * SelectObject indexes line up, and selecting it turns filling off.
     */
    private class HollowBrushState extends GdiObject {
        @Override
        public void select() {
            WmfRenderer.this.currentBrush = null;
        }
    }

    private class FontState extends GdiObject {
        private Font font;

        private boolean bold;
        private boolean underline;
        private boolean strikeOut;

        private int charset;

        public FontState(int height, int width, boolean bold, boolean italic, boolean underline, boolean strikeOut, int charset, String fontName) {
            // Height is scaled once, with the extents current at creation time, so a later
            // SetWindowExt does not resize existing fonts. Example: window height 1000 and
            // viewport 192 turn 50 into 9.
            height = scaleY(height);
            AssertException._assert(width == 0);
            this.bold = bold;
            this.underline = underline;
            this.strikeOut = strikeOut;
            this.charset = charset;
            int style = 0;
            if (bold) {
                style |= Font.BOLD;
            }

            if (italic) {
                style |= Font.ITALIC;
            }

            // Only bold and italic go into the Font style, and the face name is lower-cased first.
            // Underline and strike-out stay in fields and are applied as text attributes by
            // drawText.
            font = new Font(fontName.toLowerCase(), style, height);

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

        public int getCharset() {
            return charset;
        }

        /**
         * Select this font.
         */
        @Override
        public void select() {
            WmfRenderer.this.currentFont = this;
            graphics.setFont(font);
        }
    }

    /**
     * Names for numeric values that appear as literals elsewhere in the class, e.g.
     * META_SETMAPMODE is 259, TA_BASELINE is 24, BS_NULL is 1.
     */
    private class WmfConstants {
        // Sizes of a WORD and a DWORD
        public static final int WORD_SIZE = 2;
        public static final int DWORD_SIZE = 4;
        // Polygon filling modes
        public static final int ALTERNATE = 1;
        public static final int WINDING = 2;
        // Stock objects
        public static final int WHITE_BRUSH = 0;
        public static final int LTGRAY_BRUSH = 1;
        public static final int GRAY_BRUSH = 2;
        public static final int DKGRAY_BRUSH = 3;
        public static final int BLACK_BRUSH = 4;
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
        // Brush styles
        public static final int BS_SOLID = 0;
        public static final int BS_NULL = 1;
        // Background modes
        public static final int TRANSPARENT = 1;
        public static final int OPAQUE = 2;
        // Mapping modes
        public static final int MM_TEXT = 1;
        public static final int MM_LOMETRIC = 2;
        public static final int MM_HIMETRIC = 3;
        public static final int MM_LOENGLISH = 4;
        public static final int MM_HIENGLISH = 5;
        public static final int MM_TWIPS = 6;
        public static final int MM_ISOTROPIC = 7;
        public static final int MM_ANISOTROPIC = 8;
        // Pen styles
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
        public static final int PS_COSMETIC = 0;
        public static final int PS_GEOMETRIC = 65536;
        public static final int PS_TYPE_MASK = 983040;
        // Text alignment
        public static final int TA_NOUPDATECP = 0;
        public static final int TA_UPDATECP = 1;
        public static final int TA_LEFT = 0;
        public static final int TA_RIGHT = 2;
        public static final int TA_CENTER = 6;
        public static final int TA_TOP = 0;
        public static final int TA_BOTTOM = 8;
        public static final int TA_BASELINE = 24;
        public static final int TA_HORIZONTAL_MASK = 6;
        public static final int TA_VERTICAL_MASK = 24;
        // Record functions
        public static final int META_SETPOLYFILLMODE = 262;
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

    // Helper methods and classes

    private String readString(int maxBytes, boolean foreignOrder) throws IOException {
        // Reads up to maxBytes single-byte characters, then skips to the even-rounded end of the
        // field. Example: maxBytes 5 gives a field of 6 bytes; if the zero byte is the fourth byte
        // read, 4 are consumed and 2 skipped. If all 5 are characters, 1 is skipped.
        int start = reader.getPosition();

        char[] charbuf = new char[maxBytes];
        int i = 0;

        int aByte;
        // Face names pass foreignOrder true and are never remapped; text strings are remapped only
        // while the current font's charset is 2.
        boolean symbolMap = !foreignOrder && currentFont != null && currentFont.getCharset() == 2;

        // Stops at maxBytes or at the first zero byte; the zero is consumed but not stored.
        for (; i < maxBytes && (aByte = reader.readUnsignedByte()) != 0; i++) {
            char value = (char) (aByte & 0xff);

            // map the Windows symbol font into the 0xF000 range
            if (symbolMap && value <= 0xff) {
                charbuf[i] = (char) (0xf000 | value);
            }
            else {
                charbuf[i] = value;
            }
        }

        String str = new String(charbuf, 0, i);

        Diagnostics.throwIfDebugWhen(i == 0);
        // the string is padded to an even number of bytes
        reader.skip(((maxBytes + 1) & ~1) - (reader.getPosition() - start));
        return str;
    }

    /**
     * Byte source for rebuilding bitmaps in drawBitmap.
     */
    private int readRecordByte() throws IOException {
        int value = reader.readUnsignedByte();
        // A negative value from the reader becomes EOFException, so a truncated bitmap ends
        // playback with an IOException rather than writing bad bytes into the BMP.
        if (value < 0) {
            throw new EOFException();
        }
        return value;
    }

    /**
     * Writes val as four bytes, least significant first, at pos..pos+3; 0x1234 becomes 34 12 00
     * 00.
     */
    private static void writeLittleEndianInt(byte[] buf, int pos, int val) {
        buf[pos] = (byte) (val & 0xff);
        buf[pos + 1] = (byte) ((val >> 8) & 0xff);
        buf[pos + 2] = (byte) ((val >> 16) & 0xff);
        buf[pos + 3] = (byte) ((val >> 24) & 0xff);
    }

    /**
     * Inverse of writeLittleEndianInt; each byte is masked with 0xff so sign extension does not
     * spill into the higher bytes.
     */
    private static int readLittleEndianInt(byte[] buf, int pos) {
        return ((buf[pos + 3] & 0xff) << 24) | ((buf[pos + 2] & 0xff) << 16) | ((buf[pos + 1] & 0xff) << 8) | (buf[pos] & 0xff);
    }

    /**
     * Builds a TextLayout for the current font, text colour and optional opaque background, then
     * shifts the baseline start point by the alignment. The caller's coordinates are logical; the
     * result is drawn in device pixels.
     */
    private void drawText(int startX, int startY, String text) {
    	/*
		 * Map the start point to device space.
		 */
        Point scaledText = mapPointExact(startX, startY);

        AttributedString attribString = new AttributedString(text);
        Diagnostics.throwIfDebugWhen(backgroundOpaque);
        // The background attribute is added only in OPAQUE mode; otherwise text is drawn over
        // whatever is already there.
        if (backgroundOpaque) {
            attribString.addAttribute(TextAttribute.BACKGROUND, backgroundColor);
        }

        // Colour and font come from fields, not from graphics, so pens and brushes selected in
        // between do not change how text looks.
        attribString.addAttribute(TextAttribute.FONT, currentFont.getFont());

        attribString.addAttribute(TextAttribute.FOREGROUND, textColor);

        if (currentFont.isBold()) {
            attribString.addAttribute(TextAttribute.WEIGHT, TextAttribute.WEIGHT_BOLD );
        }
        
        if (currentFont.isStrikeOut()) {
            attribString.addAttribute(TextAttribute.STRIKETHROUGH, TextAttribute.STRIKETHROUGH_ON);
        }
        
        if (currentFont.isUnderline()) {
            attribString.addAttribute(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON );
        }

        // Using graphics' FontRenderContext makes ascent, descent and advance match the
        // destination's rendering hints.
        TextLayout textLayout = new TextLayout(attribString.getIterator(), graphics.getFontRenderContext());

        // Baseline with left alignment (24 and 0) draws at the mapped point unchanged; other
        // combinations measure the layout first.
        if( textVerticalAlign != 24 ||
            textHorizontalAlign != 0 ) {

            float width = textLayout.getAdvance();

            switch (textVerticalAlign) {
                case 8: // TA_BOTTOM
                    Diagnostics.throwIfDebug();
                    // Example: a descent of 3.4 moves the point up by 3.
                    scaledText.y -= (int) (textLayout.getDescent() + 0.5f);
                    break;

                // Example: an ascent of 10.6 moves the point down by 11.
                case 0: // TA_TOP
                    // move from the top of the text down to its baseline
                    scaledText.y += (int) (textLayout.getAscent() + 0.5f);
                    break;

            }

            switch (textHorizontalAlign) {
                case 2: // TA_RIGHT
                    Diagnostics.throwIfDebug();
                    // Example: an advance of 40.6 moves the start 41 pixels left so that the text
                    // ends at the point.
                    scaledText.x -= (int) (width + 0.5f);
                    break;

                case 6: // TA_CENTER
                    Diagnostics.throwIfDebug();
                    // Example: an advance of 40.6 moves the start left by (int)(20.3 + 0.5) = 20.
                    scaledText.x -= (int) (width / 2 + 0.5f);
                    break;

            }
        }

        // TextLayout.draw takes the baseline origin, which is why top and bottom alignment were
        // converted to a baseline above.
        textLayout.draw(graphics, scaledText.x, scaledText.y);
    }

    private void setTextAlign(int align) {
        // Example: align 0x1A gives horizontal 2 and vertical 24. The low bit (TA_UPDATECP) falls
        // outside both masks, so text never moves the current point.
        textHorizontalAlign = align & 6;
        textVerticalAlign = align & 0x18;

        // report right, centered and bottom aligned text
        Diagnostics.throwIfDebugWhen(textHorizontalAlign == 2);
        Diagnostics.throwIfDebugWhen(textHorizontalAlign == 6);
        Diagnostics.throwIfDebugWhen(textVerticalAlign == 8);
    }

    /**
     * Common type for all entries of the stock array and the records table; select makes the
     * object current and pushes it into graphics where that applies.
     */
    private abstract class GdiObject {
        public abstract void select();
    }

    /**
     * Returns true until bit 32 is set in infoflags.
     */
    public boolean shouldRedraw(Image img, int infoflags, int x, int y, int width, int height) {
        return ((infoflags & 32) == 0);
    }

    /**
     * Wraps an image in a placeable metafile that holds a single DIBStretchBlt record.
     * @param img the image to wrap.
     * @param width the right bound of the placeable header, in 1/1440 inch.
     * @param height the bottom bound of the placeable header, in 1/1440 inch.
     * @return The new WMF.
     */
    public static byte [] createMetafile(FullImage img, int width, int height) throws IOException {
        // Writes a placeable header, the 18-byte standard header, SetMapMode, SetWindowOrg,
        // SetWindowExt, one DIBStretchBlt carrying the bitmap and an end record, the layout that
        // the constructor and play's DIBStretchBlt case read back. The image is turned into BMP
        // bytes first, and the 14-byte file header is left out of the record because drawBitmap
        // rebuilds it on playback.
        ByteArrayOutputStream stm1 = new ByteArrayOutputStream();
        LittleEndianWriter writer = new LittleEndianWriter(stm1);

        // Convert the image to a BMP byte array.
        FullImage fi2 = ImageHandler.bitmapToBitmap(img, 4);
        // the record holds the bitmap without its 14 byte file header
        int iDataSize = fi2.getData().length - 14;

        // Placeable metafile header
        writer.writeInt(0x9AC6CDD7); // placeable windows metafile ID
        writer.writeShort(0); // metafile handle
        writer.writeShort(0); // left
        writer.writeShort(0); // top;
        writer.writeShort( width ); // right
        writer.writeShort( height ); // bottom;
        writer.writeShort( 1440 ); // units per inch
        writer.writeInt( 0 ); // reserved
        // XOR of a fixed value with width, height and 0x5a0, which is the 1440 written as units
        // per inch.
        writer.writeShort(    // checksum
            0xf61b ^ width ^ height ^ 0x5a0 );

        // Standard metafile header
        writer.writeShort( 1 ); // metafile type
        writer.writeShort( 9 ); // header size in words
        writer.writeShort( 768 ); // version
        // The fixed 100 bytes are the 22-byte placeable header plus 78 bytes for the standard
        // header and the five records without bitmap data; halving gives words.
        writer.writeInt( (100 + iDataSize) / 2 ); // size in words
        writer.writeShort( 1 ); // number of objects
        // 13 words are the DIBStretchBlt's own fields (6 bytes of size and function, 4 of raster
        // op, 16 of eight shorts); the bitmap adds its byte count rounded up to whole words, e.g.
        // 1001 bytes become 501 words.
        writer.writeInt( 13 + (iDataSize + 1) / 2 ); // largest record in words
        writer.writeShort( 0 ); // unused
        // SetMapMode
        writer.writeInt( 4 );
        // Each record is its size in words, its function, then its parameters; SetMapMode is 4
        // words (a 2-word size, 1 function word, 1 mode word).
        writer.writeShort( 259 );
        writer.writeShort( 8 ); // MM_ANISOTROPIC
        // SetWindowOrg
        writer.writeInt( 5 );
        writer.writeShort( 523 );
        writer.writeShort( 0 );
        writer.writeShort( 0 );
        // SetWindowExt
        writer.writeInt( 5 );
        writer.writeShort( 524 );
        // The window extent is the image size in pixels, height first as play reads it. With
        // destination equal to source, the bitmap fills the whole window, which play maps onto the
        // viewport sized from the placeable bounds.
        writer.writeShort( fi2.getSizeY() );
        writer.writeShort( fi2.getSizeX() );
        // DIBStretchBlt
        writer.writeInt( 13 + (iDataSize + 1) / 2 );
        writer.writeShort( 2881 );
        writer.writeInt( 0x00CC0020 ); // SRCCOPY
        writer.writeShort( fi2.getSizeY() );  // source height
        writer.writeShort( fi2.getSizeX() );  // source width
        writer.writeShort( 0 );  // source y
        writer.writeShort( 0 );  // source x
        writer.writeShort( fi2.getSizeY() );  // destination height
        writer.writeShort( fi2.getSizeX() );  // destination width
        writer.writeShort( 0 );  // destination y
        writer.writeShort( 0 );  // destination x
        // The bitmap bytes after the file header (info header, colour table, pixels); play hands
        // them to drawBitmap with headerLength 0.
        writer.writeBytes(fi2.getData(), 14, iDataSize);
        // end of file record
        writer.writeInt( 3 );
        writer.writeShort( 0 );
        writer.flush();

        return stm1.toByteArray();
    }
}
