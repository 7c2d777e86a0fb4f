/*
 * Holds a shape's optional fill and line formats plus tiled and rotated flags; the copy
 * constructor builds new Point2 and LineFormat objects from the source's when present and copies
 * both flags.
 */
package net.evsavo.document.element.drawing;

public class ShapeFormat {
    private Point2 fillFormat;
    private LineFormat lineFormat;
    private boolean tiled;
    private boolean rotated;

    public ShapeFormat() {
    }

    public ShapeFormat(ShapeFormat source) {
        if (source.fillFormat != null)
            fillFormat = new Point2(source.fillFormat);
        if (source.lineFormat != null)
            lineFormat = new LineFormat(source.lineFormat);
        tiled = source.tiled;
        rotated = source.rotated;
    }

    public boolean hasFillFormat() {
        return fillFormat != null;
    }

    public Point2 getFillFormat() {
        return fillFormat;
    }

    public void setFillFormat(Point2 val) {
        fillFormat = val;
    }

    public boolean hasLineFormat() {
        return lineFormat != null;
    }

    public LineFormat getLineFormat() {
        return lineFormat;
    }

    public void setLineFormat(LineFormat val) {
        lineFormat = val;
    }

    /**
     * The flags can only be switched on, since no setter clears them; resetting one needs a new
     * instance.
     */
    public void setTiled() {
        tiled = true;
    }

    public void setRotated() {
        rotated = true;
    }

    public boolean isTiled() {
        return tiled;
    }

    public boolean isRotated() {
        return rotated;
    }
}
