/*
 * Picks and runs the drawer for one shape. select() maps the shape's geometry name to a drawer
 * class, uses a path-based drawer when the name is unknown but the shape has its own paths, and
 * otherwise keeps a default whose draw does nothing; it then sets the theme and binds the shape.
 * Subclasses build an AWT Shape inside the shape's box and pass it to render(), which translates,
 * rotates, fills and strokes it in that order on one graphics context. Every geometry and style
 * read goes through the bound shape, so setShape must come before draw.
 */
package net.evsavo.format.drawingml.shape;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.util.HashMap;
import java.util.Map;

import net.evsavo.document.Theme;
import net.evsavo.document.element.drawing.ElementShape;
import net.evsavo.document.element.drawing.LineArrow;
import net.evsavo.env.Diagnostics;
import net.evsavo.graphics.DelegatingGraphics2D;
import net.evsavo.util.LengthUnits;

/**
 * This is the base class for the various shape drawing classes. It provides common behaviour
 * and methods for handling translation, rotation, scaling and style.
 */
public class ShapeDrawer {
    private ElementShape shape;

    /**
     * One shared instance; select binds each unmatched shape to it, so it holds whichever shape
     * was bound to it last.
     */
    private static final ShapeDrawer DEFAULT_DRAWER = new ShapeDrawer();
    /**
     * Names are matched exactly and case-sensitively; values are drawer classes created through
     * their no-argument constructors, and several names may share one class, as line and
     * straightConnector1 do.
     */
    private static final Map<String, Class> KNOWN_GEOMETRIES = new HashMap<String, Class>();

    static {
        KNOWN_GEOMETRIES.put("line", LineDrawer.class);
        KNOWN_GEOMETRIES.put("straightConnector1", LineDrawer.class);

        KNOWN_GEOMETRIES.put("rect", RectangleDrawer.class);
        KNOWN_GEOMETRIES.put("roundRect", RoundRectDrawer.class);
        KNOWN_GEOMETRIES.put("round1Rect", RectangleDrawer.class);
        KNOWN_GEOMETRIES.put("ellipse", EllipseDrawer.class);
        KNOWN_GEOMETRIES.put("triangle", TriangleDrawer.class);
        KNOWN_GEOMETRIES.put("rtTriangle", RightTriangleDrawer.class);

        KNOWN_GEOMETRIES.put("rightArrow", LeftArrowDrawer.class);
        KNOWN_GEOMETRIES.put("leftArrow", RightArrowDrawer.class);
        KNOWN_GEOMETRIES.put("downArrow", DownArrowDrawer.class);
        KNOWN_GEOMETRIES.put("upArrow", UpArrowDrawer.class);
    }

    /**
     * Known geometry names take precedence over the shape's own paths. Example: "ellipse" yields a
     * new EllipseDrawer, an unlisted name with paths yields a CustomDrawer, and an unlisted name
     * without paths yields the shared default, which draws nothing.
     */
    public static ShapeDrawer select(ElementShape shape, Theme theme) {
        ShapeDrawer drawer = DEFAULT_DRAWER;

        String geometryName = shape.getGeometryName();
        if(KNOWN_GEOMETRIES.containsKey(geometryName)) {
            try {
                drawer = (ShapeDrawer) KNOWN_GEOMETRIES.get(geometryName).newInstance();
            } catch (InstantiationException | IllegalAccessException e) {
                // If the diagnostics call returns, drawer is still the default and the shape is
                // not drawn.
                Diagnostics.throwIfDebug();
            }
        }
        else if(shape.getPaths() != null)
            drawer = new CustomDrawer();

        shape.setTheme(theme);
        drawer.setShape(shape);

        return drawer;
    }

    public void setShape(ElementShape shape) {
        this.shape = shape;
    }

    public ElementShape getShape() {
        return shape;
    }

    /**
     * This method is the entry point to each of the shape drawing iteration. Here each shape driver
     * renders the shape on to the provided Graphics2D context.
     * @param graphics The graphics context.
     */
    public void draw(DelegatingGraphics2D graphics) {
    }

    /**
     * Apply a translation to the graphics context to render the shape at the correct offset.
     * @param graphics The graphics context to draw the shape on.
     */
    protected void translate(DelegatingGraphics2D graphics, Shape path) {
        // Half the line width is added because a stroke is centred on its path; without it the
        // outline would overhang the top and left of the box. Example: an effect extent converting
        // to 20 twips with line width 10 gives 25.
        double lineOffset = shape.getLineWidth() / 2.0;
        double centerTX = LengthUnits.emuToTwips(shape.getEffectExtent().getLeft()) + lineOffset;
        double centerTY = LengthUnits.emuToTwips(shape.getEffectExtent().getTop()) + lineOffset;

        // After scale(-1, 1) the translation works in mirrored x, and centerTX - (width +
        // centerTX) reduces to -width. Example: width 1000 gives translate(-1000), so local x from
        // 0 to 1000 lands from 1000 back to 0, covering the same span without the effect and line
        // offsets. A zero width instead negates the offset.
        if (shape.isFlipH()) {
            graphics.scale(-1, 1);
            // Why do we apply the translation to the opposite side of object ??
            centerTX -= (getWidth() != 0 ? getWidth() : centerTX) + centerTX;
        }
        // The same reduction applies vertically: centerTY becomes -height, or the negated offset
        // when height is zero.
        if (shape.isFlipV()) {
            graphics.scale(1, -1);
            // Why do we apply the translation to the opposite side of object ??
            centerTY -= (getHeight() != 0 ? getHeight() : centerTY) + centerTY;
        }

        // Called after any flip, so the offset is expressed in the flipped coordinate space.
        graphics.translate(centerTX, centerTY);
    }

    /**
     * Apply a rotation transformation to the graphics context to render the shape at the correct
     * rotation angle.
     * @param graphics The graphics context to draw the shape on.
     */
    protected void rotate(DelegatingGraphics2D graphics, Shape path) {
        // Degrees are converted to radians, and the pivot is the box centre in the already
        // translated space. Example: 90 on a 1000 by 500 box turns about (500, 250). A zero angle
        // leaves the transform untouched.
        double rotation = shape.getRotation().getValue();
        if (rotation != 0) {
            double px = getWidth() / 2.0;
            double py = getHeight() / 2.0;
            graphics.rotate(Math.toRadians(rotation), px, py);
        }
    }

    /**
     * Set the fill paint and render the fill path.
     * @param graphics
     * @param path
     */
    protected void fill(DelegatingGraphics2D graphics, Shape path) {
        // A null fill colour skips filling entirely, leaving only the outline.
        Color color = shape.getFillColor();
        if (color == null) return;

        graphics.setPaint(color);
        graphics.fill(path);
    }

    /**
     * Set the stroke properties and render the stroke path.
     * @param graphics
     * @param path
     */
    protected void stroke(DelegatingGraphics2D graphics, Shape path) {
        float lineWidth = shape.getLineWidth();
        Color strokeColor = shape.getLineColor();
        // A zero width or missing line colour skips the outline, and the stroke is only built when
        // it will be used.
        if (lineWidth == 0 || strokeColor == null) return;

        graphics.setStroke(createStroke());
        graphics.setPaint(strokeColor);
        graphics.draw(path);
    }

    /**
     * Renders the specified AWT Shape on to the provided graphics context.
     * @param graphics The graphics context to draw the shape on.
     */
    protected void render(DelegatingGraphics2D graphics, Shape path) {
        // Both transforms must be in place before fill and stroke, and the stroke is drawn after
        // the fill so it sits on top. Nothing here restores the transform, so it stays changed
        // after render returns.
        translate(graphics, path);
        rotate(graphics, path);
        fill(graphics, path);
        stroke(graphics, path);
    }

    /**
     * Dash arrays are multiples of the line width, so patterns keep their proportions at any
     * thickness. Example: width 10 with dash gives 40 on, 30 off; lgDashDot gives 80, 30, 10, 30.
     * Dashed strokes pass a miter limit of 1, while the solid default uses the BasicStroke default
     * of 10.
     */
    private Stroke createStroke() {
        int lineWidth = shape.getLineWidth();

        BasicStroke s;
        switch (shape.getDash()) {
            case dash:
                s = new BasicStroke(lineWidth, createLineCap(), createLineMiter(), 1, new float[]{4 * lineWidth, 3 * lineWidth}, 0f);
                break;
            case dashDot:
                s = new BasicStroke(lineWidth, createLineCap(), createLineMiter(), 1, new float[]{4 * lineWidth, 3 * lineWidth, lineWidth, 3 * lineWidth}, 0f);
                break;
            case lgDash:
                s = new BasicStroke(lineWidth, createLineCap(), createLineMiter(), 1, new float[]{8 * lineWidth, 3 * lineWidth}, 0f);
                break;
            case lgDashDot:
                s = new BasicStroke(lineWidth, createLineCap(), createLineMiter(), 1, new float[]{8 * lineWidth, 3 * lineWidth, lineWidth, 3 * lineWidth}, 0f);
                break;
            case lgDashDotDot:
                s = new BasicStroke(lineWidth, createLineCap(), createLineMiter(), 1, new float[]{8 * lineWidth, 3 * lineWidth, lineWidth, 3 * lineWidth, lineWidth, 3 * lineWidth}, 0f);
                break;
            case sysDash:
                s = new BasicStroke(lineWidth, createLineCap(), createLineMiter(), 1, new float[]{3 * lineWidth, lineWidth}, 0f);
                break;
            case sysDot:
                s = new BasicStroke(lineWidth, createLineCap(), createLineMiter(), 1, new float[]{lineWidth, lineWidth}, 0f);
                break;
            default:
                s = new BasicStroke(lineWidth, createLineCap(), createLineMiter());
                break;
        }
        return s;
    }

    private int createLineMiter() {
        return shape.getLineJoin();
    }

    private int createLineCap() {
        return shape.getLineCap();
    }

    /**
     * Each arrowhead is built axis-aligned beside its endpoint, then turned about that endpoint by
     * the line's angle. The open arrow type is only outlined; every other type is also filled.
     */
    protected void drawArrows(Line2D path, DelegatingGraphics2D graphics) {
        Path2D headArrow = drawHeadArrow(path, graphics);
        Path2D tailArrow = drawTailArrow(path, graphics);

        if (headArrow != null || tailArrow != null) {
            // Example: from (0, 0) to (100, 100) the slope is 1, so each head turns by atan(1), 45
            // degrees. A vertical line gives an infinite slope, whose arctangent is a right angle.
            double m = (path.getY2() - path.getY1()) / (path.getX2() - path.getX1());

            // Heads are built from the anchor's y down to y + arrowH, so shifting up by half
            // centres them on the line; this shift is not undone.
            graphics.translate(0, -arrowH() / 2.0d);
            if (headArrow != null) {
                // Each rotation is undone straight after its arrow, so the tail turns about its
                // own endpoint rather than adding to the head's angle.
                graphics.rotate(Math.atan(m), path.getX1(), path.getY1());
                drawArrow(graphics, headArrow, shape.getHeadArrow().getType() != LineArrow.Type.arrow);
                graphics.rotate(-Math.atan(m), path.getX1(), path.getY1());
            }

            if (tailArrow != null) {
                graphics.rotate(Math.atan(m), path.getX2(), path.getY2());
                drawArrow(graphics, tailArrow, shape.getTailArrow().getType() != LineArrow.Type.arrow);
                graphics.rotate(-Math.atan(m), path.getX2(), path.getY2());
            }
        }
    }

    private void drawArrow(DelegatingGraphics2D graphics, Path2D arrow, boolean bFill) {
        // Set the stroke and color.
        int lineWidth = shape.getLineWidth();
        Color clrLine = shape.getLineColor();
        // Same skip rule as stroke; the outline uses round caps and the fill reuses the same
        // paint.
        if (lineWidth == 0 || clrLine == null) return;

        graphics.setStroke(new BasicStroke(lineWidth, BasicStroke.CAP_ROUND, BasicStroke.JOIN_MITER));
        graphics.setPaint(clrLine);
        graphics.draw(arrow);

        if (bFill)
            graphics.fill(arrow);
    }

    private Path2D drawHeadArrow(Line2D path, DelegatingGraphics2D graphics) {
        return drawArrowAtPoint(shape.getHeadArrow(), path.getP1(), graphics, true);
    }

    private Path2D drawTailArrow(Line2D path, DelegatingGraphics2D graphics) {
        return drawArrowAtPoint(shape.getTailArrow(), path.getP2(), graphics, false);
    }

    private Path2D drawArrowAtPoint(LineArrow spec, Point2D anchor, DelegatingGraphics2D graphics, boolean start) {
        // A missing spec or type none returns null, which drawArrows treats as no arrow at that
        // end.
        if(spec == null) return null;

        Path2D arrowPath = null;
        switch(spec.getType()) {
            case arrow:
                arrowPath = drawOpenArrow(anchor, spec, graphics, start);
                break;
            case diamond:
                arrowPath = drawDiamonArrow(anchor, spec, graphics, start);
                break;
            case none:
                // no op.
                break;
            case oval:
                arrowPath = drawOvalArrow(anchor, spec, graphics, start);
                break;
            case stealth:
                arrowPath = drawStealthArrow(anchor, spec, graphics, start);
                break;
            case triangle:
                arrowPath = drawTriangleArrow(anchor, spec, graphics, start);
                break;
        }
        return arrowPath;
    }

    /**
     * The tip sits at the anchor: at the start the body extends right by arrowW, at the end left.
     * Example: anchor (0, 0) with arrowW 100 at the start gives (100, 0), (0, 50), (100, 100),
     * left open as a chevron.
     */
    private Path2D drawOpenArrow(Point2D anchor, LineArrow spec, DelegatingGraphics2D graphics, boolean start) {
        Path2D path = new Path2D.Double();
        if (start) {
            double px = anchor.getX();
            double py = anchor.getY();
            double px1 = px + arrowW();
            double py1 = py + arrowH();

            path.moveTo(px1, py);
            path.lineTo(px, py + arrowH() / 2.0d);
            path.lineTo(px1, py1);
        } else {
            double px = anchor.getX() - arrowW();
            double py = anchor.getY();
            double px1 = anchor.getX();
            double py1 = py + arrowH();

            path.moveTo(px, py);
            path.lineTo(px1, py + arrowH() / 2.0d);
            path.lineTo(px, py1);
        }

        return path;
    }

    /**
     * The four points are the edge midpoints of the arrowW by arrowH box beside the anchor, on its
     * right at the start and on its left at the end.
     */
    private Path2D drawDiamonArrow(Point2D anchor, LineArrow spec, DelegatingGraphics2D graphics, boolean start) {
        Path2D path = new Path2D.Double();
        if (start) {
            double px = anchor.getX();
            double py = anchor.getY();
            double px1 = px + arrowW();
            double py1 = py + arrowH();

            path.moveTo((px1 + px) / 2.0d, py);
            path.lineTo(px1, (py1 + py) / 2.0d);
            path.lineTo((px1 + px) / 2.0d, py1);
            path.lineTo(px, (py1 + py) / 2.0d);
        } else {
            double px = anchor.getX() - arrowW();
            double py = anchor.getY();
            double px1 = anchor.getX();
            double py1 = py + arrowH();

            path.moveTo((px1 + px) / 2.0d, py);
            path.lineTo(px1, (py1 + py) / 2.0d);
            path.lineTo((px1 + px) / 2.0d, py1);
            path.lineTo(px, (py1 + py) / 2.0d);
        }

        path.closePath();

        return path;
    }

    /**
     * Like the triangle, but a fourth point pulls the base in by a third of arrowW toward the tip.
     * Example: arrowW 90 at the start puts the base corners at x 90 and the notch at x 60.
     */
    private Path2D drawStealthArrow(Point2D anchor, LineArrow spec, DelegatingGraphics2D graphics, boolean start) {
        Path2D path = new Path2D.Double();

        if (start) {
            double px = anchor.getX();
            double py = anchor.getY();
            double px1 = px + arrowW();
            double py1 = py + arrowH();

            path.moveTo(px1, py);
            path.lineTo(px, py + arrowH() / 2.0d);
            path.lineTo(px1, py1);
            path.lineTo(px1 - arrowW() / 3.0d, py + arrowH() / 2.0d);
        } else {
            double px = anchor.getX() - arrowW();
            double py = anchor.getY();
            double px1 = anchor.getX();
            double py1 = py + arrowH();

            path.moveTo(px, py);
            path.lineTo(px1, py + arrowH() / 2.0d);
            path.lineTo(px, py1);
            path.lineTo(px + arrowW() / 3.0d, py + arrowH() / 2.0d);
        }

        path.closePath();
        return path;
    }

    private Path2D drawTriangleArrow(Point2D anchor, LineArrow spec, DelegatingGraphics2D graphics, boolean start) {
        Path2D path = new Path2D.Double();
        if (start) {
            double px = anchor.getX();
            double py = anchor.getY();
            double px1 = px + arrowW();
            double py1 = py + arrowH();

            path.moveTo(px1, py);
            path.lineTo(px, py + arrowH() / 2.0d);
            path.lineTo(px1, py1);
        } else {
            double px = anchor.getX() - arrowW();
            double py = anchor.getY();
            double px1 = anchor.getX();
            double py1 = py + arrowH();

            path.moveTo(px, py);
            path.lineTo(px1, py + arrowH() / 2.0d);
            path.lineTo(px, py1);
        }
        path.closePath();

        return path;
    }

    /**
     * The ellipse's top-left corner is the anchor at both ends, so unlike the other types it is
     * not tipped at the anchor.
     */
    private Path2D drawOvalArrow(Point2D anchor, LineArrow spec, DelegatingGraphics2D graphics, boolean start) {
        Path2D path = new Path2D.Double();

        double px = anchor.getX();
        double py = anchor.getY();

        path.append(new Ellipse2D.Double(px, py, arrowW(), arrowH()), false);
        path.closePath();

        return path;
    }

    /**
     * Ten times the line width, capped at 65000. Example: width 10 gives 100, width 7000 gives
     * 65000. Width and height are equal, so heads fit a square box.
     */
    private double arrowW() {
        return Math.min(shape.getLineWidth() * 10, 65000);
    }

    private double arrowH() {
        return Math.min(shape.getLineWidth() * 10, 65000);
    }

    /**
     * Returns x limited to the range min to max, e.g. clamp(0, -5, 10) is 0; if min exceeds max,
     * low inputs return min and high ones max.
     */
    double clamp(double min, double x, double max) {
        if (x < min) return min;
        if (x > max) return max;
        return x;
    }

    /**
     * The base box starts at (0, 0) in the translated space and ends at the width and height
     * extents; subclasses in this package can override these to inset the path.
     */
    double getOriginX() {
        return 0;
    }

    double getOriginY() {
        return 0;
    }

    double getExtentX() {
        return getWidth();
    }

    double getExtentY() {
        return getHeight();
    }

    /**
     * The shape's width in twips, the unit drawing is done in.
     */
    double getWidth() {
        return shape.getWidth().getValue();
    }

    double getWidthDividedBy(int div) {
        return getWidth() / div;
    }

    double getHeight() {
        return shape.getHeight().getValue();
    }

    double getHalfWidth() {
        return getWidth() / 2.0;
    }

    double getHalfHeight() {
        return getHeight() / 2.0;
    }

    double getMinDimension() {
        return Math.min(getWidth(), getHeight());
    }
}
