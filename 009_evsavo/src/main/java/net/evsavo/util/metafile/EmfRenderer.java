/*
 * Renders an EMF byte stream onto a Java2D image by replaying its records in order. The
 * constructor loads the whole stream into a little-endian buffer, checks the header, and derives
 * both the image size and a device-to-image transform from the picture frame. createImage must be
 * called before play, because it builds the white destination image and the Graphics2D that every
 * draw call uses. play walks the records and passes each one to playRecord, which either updates
 * the current State (pens, brushes, fonts, mapping, world transform, current point) or draws
 * through draw, textOut or stretchDIBits. SAVEDC and RESTOREDC push and pop copies of State, and
 * records between BEGINPATH and ENDPATH are collected into path instead of being drawn at once.
 */
package net.evsavo.util.metafile;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RectangularShape;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.LinkedList;

import net.evsavo.env.image.ImageHandler;
import net.evsavo.util.ImageInfo;
import net.evsavo.util.IoUtils;

import org.apache.log4j.Logger;

/**
 * Plays an enhanced metafile (EMF) into a Graphics2D, as WmfRenderer does for WMF.
 * It draws the GDI records for lines, shapes, paths, text and bitmaps;
 * other records (clipping, palettes, EMF+ comments) are skipped.
 */
public class EmfRenderer {

    /**
     * Shared logger for records that play skips after a runtime failure.
     */
    private static Logger log = Logger.getLogger(EmfRenderer.class);
    /**
     * Compared with the int at header offset 40; the constructor rejects a stream holding any
     * other value there.
     */
    private static final int EMF_SIGNATURE = 0x464d4520;
    /** EMF image format, as ImageHandler numbers the formats. */
    private static final int FORMAT_EMF = 8;
    /**
     * Fourteen-byte file header put in front of the bitmap in stretchDIBits; the ints at offsets 2
     * and 10 are overwritten there with the file size and the bits offset.
     */
    private static final byte[] BMP_FILE_HEADER = {66, 77, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    /**
     * The whole metafile, read by absolute offsets so nothing is consumed; play reads it from
     * headerSize up to its limit.
     */
    private final ByteBuffer data;
    /**
     * Header record length taken from offset 4; the record walk in play starts there.
     */
    private final int headerSize;
    /**
     * Image size in pixels, at least 1 in each direction; createImage sizes the bitmap from these,
     * and deviceToImage maps the frame onto them.
     */
    private final int imageWidth;
    private final int imageHeight;
    /** Maps reference device pixels (the space of the header bounds) to image pixels. */
    private final AffineTransform deviceToImage;
    /**
     * Set once by createImage; every drawing method needs it to be non-null.
     */
    private Graphics2D graphics;
    /**
     * Object table indexed by the handle number in each record; storeObject grows it and
     * DELETEOBJECT clears a slot.
     */
    private Object[] objects;
    /**
     * Current device context; restoreState replaces it with a saved copy.
     */
    private State state = new State();
    /**
     * Copies made by SAVEDC, newest first, because push and pop both work at the head of the list.
     */
    private LinkedList<State> savedStates = new LinkedList<State>();
    /**
     * Path being built between BEGINPATH and ENDPATH; while it is non-null, shape records append
     * to it instead of drawing.
     */
    private GeneralPath path;
    /**
     * Path closed by ENDPATH, kept until FILLPATH, STROKEANDFILLPATH or STROKEPATH draws and
     * clears it.
     */
    private GeneralPath lastPath;

    /**
     * Reads the metafile; its picture frame sized at the given resolution is the image size.
     */
    public EmfRenderer(InputStream in, int dpiX, int dpiY) throws IOException {
        // The full stream is read into memory because records are addressed by offset, and textOut
        // and stretchDIBits jump to offsets inside a record.
        data = ByteBuffer.wrap(IoUtils.readAll(in)).order(ByteOrder.LITTLE_ENDIAN);
        // At least 88 bytes are required so that every header field read below, up to offset 84,
        // exists; the first record type must also be 1 and offset 40 must hold the expected value.
        if (data.limit() < 88 || data.getInt(0) != 1 || data.getInt(40) != EMF_SIGNATURE)
            throw new IOException("Not a windows enhanced metafile");
        headerSize = data.getInt(4);
        // Handle count from the header, read as an unsigned 16-bit value; a count of 0 still gives
        // one slot.
        objects = new Object[Math.max(1, data.getShort(52) & 0xffff)];

        int frameLeft = data.getInt(24);
        int frameTop = data.getInt(28);
        int frameRight = data.getInt(32);
        int frameBottom = data.getInt(36);
        // The frame is in hundredths of a millimeter and an inch is 2540 of them, so a frame 21000
        // wide at 96 dpi gives 21000 * 96 / 2540 = 793.7, rounded to 794 pixels. abs accepts a
        // frame given right to left.
        imageWidth = Math.max(1, (int) Math.round(Math.abs(frameRight - frameLeft) * dpiX / 2540.0));
        imageHeight = Math.max(1, (int) Math.round(Math.abs(frameBottom - frameTop) * dpiY / 2540.0));

        // Reference device pixels per 0.01 mm, from the device size in pixels and in millimeters.
        double devPerFrameX = data.getInt(80) == 0 ? 1 : data.getInt(72) / (data.getInt(80) * 100.0);
        // A zero millimeter size at offset 80 or 84 falls back to 1 device pixel per unit. For
        // example, 1920 pixels over 508 mm gives 1920 / 50800, about 0.0378 pixels per 0.01 mm.
        double devPerFrameY = data.getInt(84) == 0 ? 1 : data.getInt(76) / (data.getInt(84) * 100.0);
        // Floored at 1 so the scale below never divides by zero.
        double frameWidthDev = Math.max(1, Math.abs(frameRight - frameLeft) * devPerFrameX);
        double frameHeightDev = Math.max(1, Math.abs(frameBottom - frameTop) * devPerFrameY);
        deviceToImage = new AffineTransform();
        // Scaling and then translating means a point is first shifted so the frame's top-left
        // corner lands at 0, and then scaled so the far corner lands at imageWidth, imageHeight.
        deviceToImage.scale(imageWidth / frameWidthDev, imageHeight / frameHeightDev);
        deviceToImage.translate(-Math.min(frameLeft, frameRight) * devPerFrameX, -Math.min(frameTop, frameBottom) * devPerFrameY);
    }

    /**
     * The image size of an EMF (from its picture frame) at the given resolution.
     */
    public static ImageInfo readImageInfo(InputStream in, int dpiX, int dpiY) throws IOException {
        // Reads only the start of the header, one int at a time, without loading the whole file as
        // the constructor does.
        LittleEndianReader reader = new LittleEndianReader(in);
        if (reader.readInt() != 1)
            throw new IOException("Not a windows enhanced metafile");
        reader.skip(20); // record size and bounds
        int frameLeft = reader.readInt();
        int frameTop = reader.readInt();
        int frameRight = reader.readInt();
        int frameBottom = reader.readInt();
        // Same rounding as the constructor but without the minimum of 1, so an empty frame reports
        // 0.
        int width = (int) Math.round(Math.abs(frameRight - frameLeft) * dpiX / 2540.0);
        int height = (int) Math.round(Math.abs(frameBottom - frameTop) * dpiY / 2540.0);
        return new ImageInfo(width, height, dpiX, dpiY, FORMAT_EMF);
    }

    /**
     * Creates a white image of the metafile's size that becomes the destination of play().
     */
    public BufferedImage createImage() throws IOException {
        // Only one destination per renderer; a second call throws instead of replacing the
        // Graphics2D that play draws on.
        if (graphics != null)
            throw new IOException("Destination Graphics2D object cannot be redefined.");
        BufferedImage bi = new BufferedImage(imageWidth, imageHeight, BufferedImage.TYPE_INT_ARGB_PRE);
        graphics = (Graphics2D) bi.getGraphics();
        graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        graphics.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        // The white fill means areas that no record paints come out white rather than transparent.
        graphics.setColor(Color.WHITE);
        graphics.fillRect(0, 0, imageWidth, imageHeight);
        return bi;
    }

    /**
     * Plays the records onto the image made by createImage().
     */
    public void play() throws IOException {
        if (graphics == null)
            throw new IOException("No destination; call createImage first.");
        // The first record follows the header.
        int pos = headerSize;
        // The loop stops when fewer than 8 bytes remain, which is the size of a record's type and
        // length fields.
        while (pos + 8 <= data.limit()) {
            int type = data.getInt(pos);
            int size = data.getInt(pos + 4);
            // A size below 8 would leave pos in place or move it back, and a size past the limit
            // would read outside the buffer, so either one ends play with an IOException.
            if (size < 8 || pos + size > data.limit())
                throw new IOException("Invalid metafile record at " + pos);
            if (type == 14) // EOF
                break;
            // A runtime failure in one record, such as an offset outside the buffer, is logged and
            // the walk goes on with the next record; an IOException is not caught and ends play.
            try {
                playRecord(type, pos + 8);
            } catch (RuntimeException e) {
                log.warn("Metafile record " + type + " not drawn: " + e);
            }
            pos += size;
        }
    }

    /**
     * p points past the 8-byte type and size, at the record's own fields; stretchDIBits and
     * textOut step back 8 to reach the record start, because their inner offsets count from there.
     */
    private void playRecord(int type, int p) throws IOException {
        switch (type) {
            // Mapping values are only stored here; logicalToImage reads them again on every draw.
            case 9: state.windowExtX = data.getInt(p); state.windowExtY = data.getInt(p + 4); break; // SETWINDOWEXTEX
            case 10: state.windowOrgX = data.getInt(p); state.windowOrgY = data.getInt(p + 4); break; // SETWINDOWORGEX
            case 11: state.viewportExtX = data.getInt(p); state.viewportExtY = data.getInt(p + 4); break; // SETVIEWPORTEXTEX
            case 12: state.viewportOrgX = data.getInt(p); state.viewportOrgY = data.getInt(p + 4); break; // SETVIEWPORTORGEX
            case 17: state.mapMode = data.getInt(p); break; // SETMAPMODE
            case 18: state.opaqueBackground = data.getInt(p) == 2; break; // SETBKMODE
            case 19: state.windingFill = data.getInt(p) == 2; break; // SETPOLYFILLMODE
            case 22: state.textAlign = data.getInt(p); break; // SETTEXTALIGN
            case 24: state.textColor = readColor(p); break; // SETTEXTCOLOR
            case 25: state.backgroundColor = readColor(p); break; // SETBKCOLOR
            case 27: moveTo(data.getInt(p), data.getInt(p + 4)); break; // MOVETOEX
            case 54: lineTo(data.getInt(p), data.getInt(p + 4)); break; // LINETO
            // Pushes a copy, so later changes to state leave the saved one untouched.
            case 33: savedStates.push(new State(state)); break; // SAVEDC
            case 34: restoreState(data.getInt(p)); break; // RESTOREDC
            case 35: state.world = readTransform(p); break; // SETWORLDTRANSFORM
            case 36: modifyWorldTransform(readTransform(p), data.getInt(p + 24)); break; // MODIFYWORLDTRANSFORM
            case 37: selectObject(data.getInt(p)); break; // SELECTOBJECT
            case 38: // CREATEPEN
                // Fields after the handle: style at +4, width at +8, and color at +16, past the
                // second width value.
                storeObject(data.getInt(p), new Pen(data.getInt(p + 4), data.getInt(p + 8), readColor(p + 16)));
                break;
            case 95: // EXTCREATEPEN
                // The extended pen record has a longer header, so style, width and color come from
                // +20, +24 and +32.
                storeObject(data.getInt(p), new Pen(data.getInt(p + 20), data.getInt(p + 24), readColor(p + 32)));
                break;
            case 39: // CREATEBRUSHINDIRECT
                storeObject(data.getInt(p), new Brush(data.getInt(p + 4), readColor(p + 8)));
                break;
            case 82: storeObject(data.getInt(p), readFont(p + 4)); break; // EXTCREATEFONTINDIRECTW
            case 40: // DELETEOBJECT
                // An out-of-range handle is ignored; stock objects are never stored, so there is
                // nothing to delete for them.
                int index = data.getInt(p);
                if (index >= 0 && index < objects.length)
                    objects[index] = null;
                break;
            // The four bounds follow directly at p, and passing true lets both brush and pen apply
            // when no path is open.
            case 42: drawShape(new Ellipse2D.Double(), p, true); break; // ELLIPSE
            case 43: drawShape(new Rectangle2D.Double(), p, true); break; // RECTANGLE
            case 44: // ROUNDRECT
                // Corner width and height follow the four bounds, at +16 and +20; drawShape then
                // sets the frame.
                drawShape(new RoundRectangle2D.Double(0, 0, 0, 0, data.getInt(p + 16), data.getInt(p + 20)), p, true);
                break;
            // The 16 bytes skipped are the record's bounds; the point count follows them, and
            // polyline reads the points 4 bytes further on.
            case 3: polyline(p + 16, data.getInt(p + 16), false, true, false); break; // POLYGON
            case 4: polyline(p + 16, data.getInt(p + 16), false, false, false); break; // POLYLINE
            case 86: polyline(p + 16, data.getInt(p + 16), true, true, false); break; // POLYGON16
            case 87: polyline(p + 16, data.getInt(p + 16), true, false, false); break; // POLYLINE16
            case 85: bezier(p + 16, data.getInt(p + 16), false); break; // POLYBEZIER16
            case 88: bezier(p + 16, data.getInt(p + 16), true); break; // POLYBEZIERTO16
            case 89: polyline(p + 16, data.getInt(p + 16), true, false, true); break; // POLYLINETO16
            case 90: polyPolygon(p + 16, false); break; // POLYPOLYLINE16
            case 91: polyPolygon(p + 16, true); break; // POLYPOLYGON16
            // The path starts at the current point, so a first LINETO in it connects from there.
            case 59: path = new GeneralPath(); path.moveTo(state.currentX, state.currentY); break; // BEGINPATH
            // The path is parked in lastPath, and later shape records draw directly again.
            case 60: lastPath = path; path = null; break; // ENDPATH
            case 61: if (path != null) path.closePath(); break; // CLOSEFIGURE
            case 62: drawPath(true, false); break; // FILLPATH
            case 63: drawPath(true, true); break; // STROKEANDFILLPATH
            case 64: drawPath(false, true); break; // STROKEPATH
            case 84: textOut(p); break; // EXTTEXTOUTW
            // Passes the record start, because the bitmap offsets inside the record count from it.
            case 81: stretchDIBits(p - 8); break; // STRETCHDIBITS
            default:
                break;
        }
    }

    // ------------------------------------------------------------------ drawing

    private void moveTo(int x, int y) {
        // Outside a path the position is only remembered for the next LINETO or TO record; inside
        // a path a new subpath begins.
        state.currentX = x;
        state.currentY = y;
        if (path != null)
            path.moveTo(x, y);
    }

    private void lineTo(int x, int y) {
        // Outside a path this draws one segment with the pen only; either way the current point
        // moves to the end.
        if (path != null)
            path.lineTo(x, y);
        else
            draw(new Line2D.Double(state.currentX, state.currentY, x, y), false, true);
        state.currentX = x;
        state.currentY = y;
    }

    private void drawShape(RectangularShape shape, int p, boolean fill) {
        double left = data.getInt(p), top = data.getInt(p + 4);
        double right = data.getInt(p + 8), bottom = data.getInt(p + 12);
        // setFrameFromDiagonal orders the corners, so bounds given in any order still give a
        // positive size.
        shape.setFrameFromDiagonal(left, top, right, bottom);
        if (path != null)
            path.append(shape, false);
        else
            draw(shape, fill, true);
    }

    /**
     * Points follow the count at p; 16-bit records hold shorts, the others ints.
     */
    private void polyline(int p, int count, boolean shorts, boolean closed, boolean fromCurrent) {
        // The fill rule is taken from the polyfill mode in force when the record is played.
        GeneralPath shape = new GeneralPath(state.windingFill ? Path2D.WIND_NON_ZERO : Path2D.WIND_EVEN_ODD);
        int q = p + 4;
        for (int i = 0; i < count; i++) {
            int x = shorts ? data.getShort(q) : data.getInt(q);
            int y = shorts ? data.getShort(q + 2) : data.getInt(q + 4);
            q += shorts ? 4 : 8;
            // For POLYLINETO16 with two points the figure runs current point, first, second, and
            // the current point ends at the second; in the other modes the first point only moves
            // the pen.
            if (i == 0 && !fromCurrent)
                shape.moveTo(x, y);
            else {
                if (i == 0)
                    shape.moveTo(state.currentX, state.currentY);
                shape.lineTo(x, y);
            }
            if (fromCurrent) {
                state.currentX = x;
                state.currentY = y;
            }
        }
        if (closed)
            shape.closePath();
        if (path != null)
            path.append(shape, fromCurrent);
        else
            draw(shape, closed, true);
    }

    private void bezier(int p, int count, boolean fromCurrent) {
        GeneralPath shape = new GeneralPath();
        int q = p + 4;
        int i = 0;
        // The TO variant starts at the current point and uses every point in the record for
        // curves; the other variant takes its first point as the start.
        if (fromCurrent)
            shape.moveTo(state.currentX, state.currentY);
        else if (count > 0) {
            shape.moveTo(data.getShort(q), data.getShort(q + 2));
            q += 4;
            i = 1;
        }
        // The points after the start come in threes: two control points and an end point.
        for (; i + 3 <= count; i += 3) {
            shape.curveTo(data.getShort(q), data.getShort(q + 2), data.getShort(q + 4), data.getShort(q + 6),
                    data.getShort(q + 8), data.getShort(q + 10));
            // The current point follows each curve's end. With count 7 in the non-TO variant, the
            // start plus two triples draws two curves; an incomplete group left over at the end is
            // ignored.
            state.currentX = data.getShort(q + 8);
            state.currentY = data.getShort(q + 10);
            q += 12;
        }
        if (path != null)
            path.append(shape, fromCurrent);
        else
            draw(shape, false, true);
    }

    private void polyPolygon(int p, boolean closed) {
        // Layout after the bounds: polygon count at p, total point count at p+4, then one count
        // per polygon, then all points as short pairs. With 2 polygons the counts sit at p+8 and
        // p+12, and the points start at p+16.
        int polygons = data.getInt(p);
        int q = p + 8 + polygons * 4;
        GeneralPath shape = new GeneralPath(state.windingFill ? Path2D.WIND_NON_ZERO : Path2D.WIND_EVEN_ODD);
        for (int n = 0; n < polygons; n++) {
            int count = data.getInt(p + 8 + n * 4);
            // q runs through the points of all polygons one after another, so each polygon starts
            // where the previous one ended.
            for (int i = 0; i < count; i++, q += 4) {
                if (i == 0)
                    shape.moveTo(data.getShort(q), data.getShort(q + 2));
                else
                    shape.lineTo(data.getShort(q), data.getShort(q + 2));
            }
            if (closed)
                shape.closePath();
        }
        if (path != null)
            path.append(shape, false);
        else
            draw(shape, closed, true);
    }

    private void drawPath(boolean fill, boolean stroke) {
        // Draws the open path if ENDPATH has not come yet; otherwise it draws the last ended path.
        GeneralPath shape = path != null ? path : lastPath;
        if (shape == null)
            return;
        // The winding rule is applied at draw time, so a SETPOLYFILLMODE between ENDPATH and
        // FILLPATH still counts.
        shape.setWindingRule(state.windingFill ? Path2D.WIND_NON_ZERO : Path2D.WIND_EVEN_ODD);
        path = null;
        draw(shape, fill, stroke);
        // Both fields are cleared, so each path is drawn at most once and a second FILLPATH draws
        // nothing.
        lastPath = null;
    }

    /**
     * Fills with the current brush and outlines with the current pen, in logical coordinates.
     */
    private void draw(Shape shape, boolean fill, boolean stroke) {
        // The transform is rebuilt on every draw, so mapping changes made between records take
        // effect.
        graphics.setTransform(logicalToImage());
        // A missing brush or brush style 1 leaves the interior unfilled; stock object 5 is such a
        // brush.
        if (fill && state.brush != null && state.brush.style != 1) {
            graphics.setColor(state.brush.color);
            graphics.fill(shape);
        }
        // A pen whose low four style bits are 5 draws no outline, as with stock object 8. Width 0
        // gives the thinnest line Java2D draws, and the width is in logical units scaled by the
        // transform.
        if (stroke && state.pen != null && (state.pen.style & 0x0f) != 5) {
            graphics.setColor(state.pen.color);
            graphics.setStroke(new BasicStroke(Math.max(0, state.pen.width)));
            graphics.draw(shape);
        }
    }

    private void textOut(int p) {
        // EMRTEXT follows the bounds, graphics mode and scales.
        int x = data.getInt(p + 28);
        int y = data.getInt(p + 32);
        int chars = data.getInt(p + 36);
        int offString = data.getInt(p + 40);
        // offString counts from the record start, not from p.
        int recordStart = p - 8;
        StringBuilder text = new StringBuilder();
        // Reads UTF-16 code units, little-endian because of the buffer's byte order.
        for (int i = 0; i < chars; i++)
            text.append(data.getChar(recordStart + offString + 2 * i));
        if ((state.textAlign & 1) != 0) { // TA_UPDATECP
            x = state.currentX;
            y = state.currentY;
        }

        graphics.setTransform(logicalToImage());
        // Without a selected font, Arial at 12 logical units is used.
        Font font = state.font != null ? state.font : new Font("Arial", Font.PLAIN, 12);
        graphics.setFont(font);
        FontMetrics metrics = graphics.getFontMetrics();
        String s = text.toString();
        // The width is measured with the transformed font, so the alignment offsets below are in
        // logical units.
        int width = metrics.stringWidth(s);
        // Centering needs both bits 2 and 4 set; for example, textAlign 6 with a width of 80 moves
        // x left by 40.
        if ((state.textAlign & 6) == 6) // TA_CENTER
            x -= width / 2;
        else if ((state.textAlign & 2) != 0) // TA_RIGHT
            x -= width;
        // Vertical bits: 0 (top) moves the baseline down by the ascent, 8 (bottom) moves it up by
        // the descent, and 24 keeps the reference point on the baseline.
        if ((state.textAlign & 24) == 0) // TA_TOP
            y += metrics.getAscent();
        else if ((state.textAlign & 24) == 8) // TA_BOTTOM
            y -= metrics.getDescent();
        if (state.opaqueBackground) {
            graphics.setColor(state.backgroundColor);
            // The opaque box spans the full line height, starting at the top of the ascent.
            graphics.fillRect(x, y - metrics.getAscent(), width, metrics.getHeight());
        }
        graphics.setColor(state.textColor);
        graphics.drawString(s, x, y);
        // With the current position updated, the next text continues at this one's right end.
        if ((state.textAlign & 1) != 0)
            state.currentX = x + width;
    }

    /**
     * Rebuilds a BMP file from the record's bitmap info and bits and draws it into the destination
     * rectangle.
     */
    private void stretchDIBits(int r) throws IOException {
        // r is the record start, and every field offset below counts from it.
        int xDest = data.getInt(r + 24), yDest = data.getInt(r + 28);
        int xSrc = data.getInt(r + 32), ySrc = data.getInt(r + 36);
        int cxSrc = data.getInt(r + 40), cySrc = data.getInt(r + 44);
        int offBmi = data.getInt(r + 48), cbBmi = data.getInt(r + 52);
        int offBits = data.getInt(r + 56), cbBits = data.getInt(r + 60);
        int cxDest = data.getInt(r + 72), cyDest = data.getInt(r + 76);
        // Fewer than 40 bytes cannot hold a bitmap info header, so the record is skipped.
        if (cbBmi < 40)
            return;
        // The file header, the info block and the bits are laid out back to back.
        byte[] bmp = new byte[BMP_FILE_HEADER.length + cbBmi + cbBits];
        System.arraycopy(BMP_FILE_HEADER, 0, bmp, 0, BMP_FILE_HEADER.length);
        for (int i = 0; i < cbBmi; i++)
            bmp[BMP_FILE_HEADER.length + i] = data.get(r + offBmi + i);
        for (int i = 0; i < cbBits; i++)
            bmp[BMP_FILE_HEADER.length + cbBmi + i] = data.get(r + offBits + i);
        ByteBuffer header = ByteBuffer.wrap(bmp).order(ByteOrder.LITTLE_ENDIAN);
        // The file size goes at offset 2 and the offset of the bits at offset 10, which is the
        // header length plus the info size.
        header.putInt(2, bmp.length);
        header.putInt(10, BMP_FILE_HEADER.length + cbBmi);
        // A null result from ImageHandler draws nothing.
        BufferedImage image = ImageHandler.bitmapToImage(bmp, 4);
        if (image == null)
            return;
        graphics.setTransform(logicalToImage());
        // The destination rectangle is in logical coordinates; the source rectangle selects part
        // of the bitmap.
        graphics.drawImage(image, xDest, yDest, xDest + cxDest, yDest + cyDest,
                xSrc, ySrc, xSrc + cxSrc, ySrc + cySrc, null);
    }

    // ------------------------------------------------------------------ state

    /**
     * World transform, then window to viewport (extents only in the anisotropic and isotropic
     * mapping modes), then reference device to image.
     */
    private AffineTransform logicalToImage() {
        // Each call appends a step that acts on points before the earlier steps, so a logical
        // point goes through world, minus window origin, times extent ratio, plus viewport origin,
        // then deviceToImage. With window extent 1000, viewport extent 500 and mapMode 8, the
        // point (1000, 0) with zero origins becomes device x 500.
        AffineTransform t = new AffineTransform(deviceToImage);
        t.translate(state.viewportOrgX, state.viewportOrgY);
        // In other map modes the extents are ignored, and a zero window extent skips the scale so
        // nothing is divided by zero.
        if ((state.mapMode == 7 || state.mapMode == 8) && state.windowExtX != 0 && state.windowExtY != 0)
            t.scale((double) state.viewportExtX / state.windowExtX, (double) state.viewportExtY / state.windowExtY);
        t.translate(-state.windowOrgX, -state.windowOrgY);
        t.concatenate(state.world);
        return t;
    }

    private AffineTransform readTransform(int p) {
        // The six floats are passed in AffineTransform constructor order: m00, m10, m01, m11, m02,
        // m12.
        return new AffineTransform(data.getFloat(p), data.getFloat(p + 4), data.getFloat(p + 8),
                data.getFloat(p + 12), data.getFloat(p + 16), data.getFloat(p + 20));
    }

    private void modifyWorldTransform(AffineTransform xform, int mode) {
        switch (mode) {
            case 1: state.world = new AffineTransform(); break; // MWT_IDENTITY
            // concatenate applies xform to points before the existing world transform, and
            // preConcatenate applies it after. Both change state.world in place, which is why the
            // State copy constructor duplicates it.
            case 2: state.world.concatenate(xform); break; // MWT_LEFTMULTIPLY
            case 3: state.world.preConcatenate(xform); break; // MWT_RIGHTMULTIPLY
            case 4: state.world = xform; break; // MWT_SET
            // Unknown modes leave the world transform unchanged.
            default: break;
        }
    }

    /**
     * A negative number counts back from the latest saved state; a positive one is absolute.
     */
    private void restoreState(int which) {
        // With saves s1, s2, s3 on the stack, -1 pops once and gives s3; 2 pops 3 - 2 + 1 = 2
        // times, which leaves s2 as state and s1 on the stack. Popping stops early when the stack
        // is empty.
        int pops = which < 0 ? -which : savedStates.size() - which + 1;
        for (int i = 0; i < pops && !savedStates.isEmpty(); i++)
            state = savedStates.pop();
    }

    private Color readColor(int p) {
        // Bytes at p, p+1 and p+2 are red, green and blue; the fourth byte is not read, so the
        // color is opaque.
        return new Color(data.get(p) & 0xff, data.get(p + 1) & 0xff, data.get(p + 2) & 0xff);
    }

    private Font readFont(int p) {
        // abs makes negative and positive heights give the same size, which is used as the Java
        // font size in logical units.
        int height = Math.abs(data.getInt(p));
        int weight = data.getInt(p + 16);
        boolean italic = data.get(p + 20) != 0;
        StringBuilder face = new StringBuilder();
        // At most 32 UTF-16 characters are read, stopping at the first zero character.
        for (int i = 0; i < 32; i++) {
            char c = data.getChar(p + 28 + 2 * i);
            if (c == 0)
                break;
            face.append(c);
        }
        // A weight of 700 or more counts as bold.
        int style = (weight >= 700 ? Font.BOLD : Font.PLAIN) | (italic ? Font.ITALIC : Font.PLAIN);
        return new Font(face.length() == 0 ? "Arial" : face.toString(), style, height == 0 ? 12 : height);
    }

    private void storeObject(int index, Object object) {
        // The table grows to exactly index + 1 slots; a negative index is stored nowhere.
        if (index >= objects.length) {
            Object[] grown = new Object[index + 1];
            System.arraycopy(objects, 0, grown, 0, objects.length);
            objects = grown;
        }
        if (index >= 0)
            objects[index] = object;
    }

    private void selectObject(int index) {
        Object object;
        // The high bit marks a stock object, and the low 31 bits choose a case in stockObject.
        if ((index & 0x80000000) != 0)
            object = stockObject(index & 0x7fffffff);
        else
            object = (index >= 0 && index < objects.length) ? objects[index] : null;
        // Any other object, or null, leaves the current selection unchanged.
        if (object instanceof Pen)
            state.pen = (Pen) object;
        else if (object instanceof Brush)
            state.brush = (Brush) object;
        else if (object instanceof Font)
            state.font = (Font) object;
    }

    private static Object stockObject(int index) {
        // Each call returns a new instance; 9, 15 and anything above 16 return null and so select
        // nothing.
        switch (index) {
            case 0: return new Brush(0, Color.WHITE);
            case 1: return new Brush(0, Color.LIGHT_GRAY);
            case 2: return new Brush(0, Color.GRAY);
            case 3: return new Brush(0, Color.DARK_GRAY);
            case 4: return new Brush(0, Color.BLACK);
            case 5: return new Brush(1, Color.WHITE);
            case 6: return new Pen(0, 0, Color.WHITE);
            case 7: return new Pen(0, 0, Color.BLACK);
            case 8: return new Pen(5, 0, Color.BLACK);
            case 10: case 11: case 16: return new Font("Courier New", Font.PLAIN, 12);
            case 12: case 13: case 14: return new Font("Arial", Font.PLAIN, 12);
            default: return null;
        }
    }

    /**
     * Style, width in logical units and color of a pen; draw reads all three on each stroke.
     */
    private static class Pen {
        final int style;
        final int width;
        final Color color;

        Pen(int style, int width, Color color) {
            this.style = style;
            this.width = width;
            this.color = color;
        }
    }

    private static class Brush {
        /** 0 solid, 1 null; hatched and pattern brushes fill with their color. */
        final int style;
        final Color color;

        Brush(int style, Color color) {
            this.style = style;
            this.color = color;
        }
    }

    /** The device context state that SAVEDC and RESTOREDC keep. */
    private static class State {
        /**
         * Defaults before any selection are a black pen and a solid white brush; with no font,
         * textOut falls back to Arial.
         */
        Pen pen = new Pen(0, 0, Color.BLACK);
        Brush brush = new Brush(0, Color.WHITE);
        Font font;
        Color textColor = Color.BLACK;
        Color backgroundColor = Color.WHITE;
        /**
         * Background is opaque by default, so text gets a background box until SETBKMODE says
         * otherwise.
         */
        boolean opaqueBackground = true;
        boolean windingFill;
        int textAlign;
        /**
         * With map mode 1, logicalToImage ignores the extents.
         */
        int mapMode = 1;
        int windowOrgX, windowOrgY, windowExtX = 1, windowExtY = 1;
        int viewportOrgX, viewportOrgY, viewportExtX = 1, viewportExtY = 1;
        /**
         * Current position in logical units, moved by MOVETOEX, LINETO, the TO records and text
         * with update set.
         */
        int currentX, currentY;
        AffineTransform world = new AffineTransform();

        State() {
        }

        State(State s) {
            // Pens, brushes and fonts are shared between copies because Pen and Brush fields are
            // final and playRecord never changes them; only world is changed in place.
            pen = s.pen;
            brush = s.brush;
            font = s.font;
            textColor = s.textColor;
            backgroundColor = s.backgroundColor;
            opaqueBackground = s.opaqueBackground;
            windingFill = s.windingFill;
            textAlign = s.textAlign;
            mapMode = s.mapMode;
            windowOrgX = s.windowOrgX;
            windowOrgY = s.windowOrgY;
            windowExtX = s.windowExtX;
            windowExtY = s.windowExtY;
            viewportOrgX = s.viewportOrgX;
            viewportOrgY = s.viewportOrgY;
            viewportExtX = s.viewportExtX;
            viewportExtY = s.viewportExtY;
            currentX = s.currentX;
            currentY = s.currentY;
            // A new AffineTransform, because modifyWorldTransform changes world in place and would
            // otherwise alter the saved state too.
            world = new AffineTransform(s.world);
        }
    }
}
