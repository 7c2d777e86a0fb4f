/*
 * Rasterises drawing shapes and picture shapes into ARGB images, then passes them to
 * ImageHandler.imageToBitmap for encoding in the requested format. renderDrawing walks a drawing's
 * shapes. It draws rectangles and ellipses from their presets, a dashed gray box for any other
 * shape, and then each shape's text runs. renderPicture builds one outline, either from a
 * picture's shape or from its shape type's path commands via buildShapePath. It fills and strokes
 * that outline, adds arrow heads and finally mirrors the image if asked. All geometry is converted
 * to pixels at DrawingMLGraphics.getDPI(), and every step changes the same Graphics2D, so colour
 * and stroke carry over to the next shape unless set again.
 */
package net.evsavo.util.metafile;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.font.FontRenderContext;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RectangularShape;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import net.evsavo.env.image.ImageHandler;
import net.evsavo.format.drawingml.Drawing;
import net.evsavo.format.drawingml.DrawingMLGraphics;
import net.evsavo.format.drawingml.Picture;

public class DrawingRenderer
{

    /**
     * The output size is the drawing's extents converted from EMU to whole pixels (the cast
     * truncates), plus two spare pixels in each direction. Shapes are painted at their own
     * converted offsets without any translation.
     */
    public static byte[] renderDrawing(Drawing drawing, int imageFormat) throws IOException
    {
        BufferedImage bi;
        Graphics2D g;
        int dpi = DrawingMLGraphics.getDPI();

        Drawing.Transform2D.Extents ext = drawing.getExtents();
        int width = (int)DrawingMLGraphics.emuToPx(ext.getCx(), dpi);
        int height = (int)DrawingMLGraphics.emuToPx(ext.getCy(), dpi);

        bi = new BufferedImage(width + 2, height + 2, BufferedImage.TYPE_INT_ARGB);
        g = bi.createGraphics(); 
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        // Each shape's text is drawn right after its geometry, so the text sits on top of that
        // shape's fill, and later shapes paint over earlier ones.
        Object[] shapes = drawing.getShapes();
        for (int i = 0; i < shapes.length; i++) {
            Drawing.Shape shape = (Drawing.Shape)shapes[i];
            if (shape.getPresetShape() != null)
                drawPresetShape(shape, g, dpi);
            else
                drawPlaceholder(shape, g, dpi);

            drawText(shape, g, dpi);
        }

        g.dispose();

        return ImageHandler.imageToBitmap(bi, dpi, imageFormat);
    }

    /**
     * Only one of fill and outline is painted: a non-null fill wins and the outline is ignored,
     * and with neither nothing is drawn. Presets other than rectangle and ellipse fall back to the
     * dashed placeholder box and leave p null.
     */
    private static void drawPresetShape(Drawing.Shape shape, Graphics2D g, int dpi)
    {
        Drawing.PresetGeometry.PresetShape presetShape = shape.getPresetShape();
        Drawing.Transform2D.Offset offset = shape.getOffset();
        Drawing.Transform2D.Extents ext = shape.getExtents();

        float x = DrawingMLGraphics.emuToPx(offset.getX(), dpi);
        float y = DrawingMLGraphics.emuToPx(offset.getY(), dpi);
        float w = DrawingMLGraphics.emuToPx(ext.getCx(), dpi);
        float h = DrawingMLGraphics.emuToPx(ext.getCy(), dpi);

        RectangularShape p = null;
        if (presetShape instanceof Drawing.PresetGeometry.RectangleShape)
            p = new Rectangle2D.Float(x, y, w, h);
        else if (presetShape instanceof Drawing.PresetGeometry.EllipseShape)
            p = new Ellipse2D.Float(x, y, w, h);
        else
            drawPlaceholder(shape, g, dpi);

        if (p != null) {
            // Black stays in effect when the outline's fill is null, because applyFill leaves the
            // colour untouched for a null fill.
            g.setColor(Color.black);
            Drawing.SolidFill fill = shape.getFill();
            Drawing.Outline outline = shape.getOutline();
            if (fill != null) {
                applyFill(fill, g);
                g.fill(p);
            } else if (outline != null) {
                // The outline width is given in EMU and is converted at the same dpi as the
                // geometry.
                float lineWidth = DrawingMLGraphics.emuToPx(outline.getLineWidth(), dpi);
                Stroke stroke = new BasicStroke(lineWidth);
                g.setStroke(stroke);
                applyFill(outline.getFill(), g);
                g.draw(p);
            }
        }
    }

    /**
     * Returns silently when the position or size is missing, so a shape without a transform gets
     * no box. The stroke is 1 px wide and dashed 5 on, 5 off, and both this stroke and the gray
     * colour stay set on g afterwards.
     */
    private static void drawPlaceholder(Drawing.Shape shape, Graphics2D g, int dpi)
    {
        Drawing.Transform2D.Offset offset = shape.getOffset();
        Drawing.Transform2D.Extents ext = shape.getExtents();
        
        if (offset == null || ext == null)
            return;

        float x = DrawingMLGraphics.emuToPx(offset.getX(), dpi);
        float y = DrawingMLGraphics.emuToPx(offset.getY(), dpi);
        float w = DrawingMLGraphics.emuToPx(ext.getCx(), dpi);
        float h = DrawingMLGraphics.emuToPx(ext.getCy(), dpi);
        Rectangle2D.Float p = new Rectangle2D.Float(x, y, w, h);

        float dashes[] = new float[] { 5, 5 };
        Stroke stroke = new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10, dashes, 0);
        g.setStroke(stroke);
        g.setColor(Color.gray);
        g.draw(p);
    }

    /**
     * Copies red, green, blue and alpha from the fill's colour. A null fill leaves g's current
     * colour as it is.
     */
    private static void applyFill(Drawing.SolidFill fill, Graphics2D g)
    {
        if (fill != null) {
            Drawing.RgbColor color = fill.getColor();
            g.setColor(new Color(color.getR(), color.getG(), color.getB(), color.getA()));
        }
    }

    /**
     * Paragraphs are lists of runs, and each paragraph becomes one line with its runs laid out
     * left to right. The first pass creates one plain Helvetica font per distinct point size and
     * finds the largest size, which is then used as the line height for every paragraph.
     */
    private static void drawText(Drawing.Shape shape, Graphics2D g, int dpi)
    {
        ArrayList paragraphs = shape.getText();
        if (paragraphs == null)
            return;

        Drawing.Transform2D t2d = shape.getTextTransform2D();
        Drawing.Transform2D.Offset offset;
        if (t2d != null)
            offset = t2d.getOffset();
        else
            offset = shape.getOffset();

        float x = DrawingMLGraphics.emuToPx(offset.getX(), dpi);
        float y = DrawingMLGraphics.emuToPx(offset.getY(), dpi);

        int maxFontSize = 0;
        HashMap fonts = new HashMap();
        for (int i=0; i<paragraphs.size(); i++) {
            ArrayList paragraph = (ArrayList)paragraphs.get(i);
            for (int j=0; j<paragraph.size(); j++) {
                Drawing.TextRun run = (Drawing.TextRun)paragraph.get(j);
                int size = run.getSize() / 100; // Hundredths of a point to points
                // Boxed so that the map key matches the Integer that the drawing loop below looks
                // up with the same division.
                Integer siz = size;
                if (fonts.containsKey(siz))
                    continue;

                Font font = new Font("Helvetica", 0, size);
                fonts.put(siz, font);
                if (maxFontSize < size)
                    maxFontSize = size;
            }
        }

        g.setColor(Color.black);

        for (int i=0; i<paragraphs.size(); i++) {
            ArrayList paragraph = (ArrayList)paragraphs.get(i);
            float xx = x + 3;// Left inset
            // Example: with a largest size of 12 and a text offset y of 100, paragraph 0 sits on
            // baseline 112 and paragraph 1 on 124, even if their own runs are smaller.
            float yy = y + (i + 1) * maxFontSize;// Baseline of this line
            for (int j=0; j<paragraph.size(); j++) {
                Drawing.TextRun run = (Drawing.TextRun)paragraph.get(j);
                Font font = (Font)fonts.get(run.getSize() / 100);
                g.setFont(font);
                String text = run.getText();
                FontRenderContext context = g.getFontRenderContext();
                TextLayout layout = new TextLayout(text, g.getFont(), context);
                // The bounds are the glyph box, so each run advances by its width plus a 3 px gap.
                // For example, a 40 px run starting at x+3 makes the next run start at x+46.
                Rectangle2D bounds = layout.getBounds();
                layout.draw(g, xx, yy);
                xx += bounds.getWidth() + 3;// Some padding
            }
        }
    }

    /**
     * Returns null when the width or height is zero. With arrows, the canvas grows by twice
     * ARROW_LENGTH (16 px) in each direction and drawing is shifted by 8 px, so heads at the ends
     * fit inside. Shape coordinates always start at the origin.
     */
    public static byte[] renderPicture(Picture picture, int imageFormat) throws IOException
    {
        int dpi = DrawingMLGraphics.getDPI();
        int width = picture.getWidth();
        int height = picture.getHeight();

        if ((width == 0) || (height == 0))
            return null;

        Picture.Shape shape = picture.getShape();
        if (shape != null && shape.hasArrows()) {
            width += ArrowHead.ARROW_LENGTH * 2;
            height += ArrowHead.ARROW_LENGTH * 2;
        }

        BufferedImage bi = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = bi.createGraphics(); 
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        if (shape != null) {
            float x = 0;
            float y = 0;
            float w = shape.getWidth();
            float h = shape.getHeight();

            Shape path;
            if (shape instanceof Picture.RoundRectangle) {
            	float arcSize = ((Picture.RoundRectangle)shape).getArcSize();
                path = new RoundRectangle2D.Float(x, y, w, h, arcSize, arcSize);
            }
            else if (shape instanceof Picture.Rectangle) {
                path = new Rectangle2D.Float(x, y, w, h);
            }
            else if (shape instanceof Picture.Oval) {
                path = new Ellipse2D.Float(x, y, w, h);
            }
            else if (shape instanceof Picture.Line) {
                // The line runs from the origin to (w, h), so it always goes from top-left to
                // bottom-right before the final flip.
                path = new Line2D.Float(x, y, w, h);
            }
            else {
            	// For any other shape, a picture with a path gets null here and is built below
            	// from path commands; otherwise it becomes a plain rectangle.
            	if (picture.hasPath())
                    path = null;
            	else
                    path = new Rectangle2D.Float(x, y, w, h);
            }

            // Either the shape type or the shape itself can switch off the stroke or the fill.
            boolean noOutline = ((picture.getShapeType() != null) && picture.getShapeType().isNoStroke())
            		|| shape.isNoStroke();
            boolean noFill = ((picture.getShapeType() != null) && picture.getShapeType().isNoFill())
            		|| shape.isNoFill();

            if (!noOutline) {
                Stroke stroke = new BasicStroke(shape.getStrokeWeight());
                g.setStroke(stroke);
            }

            // A null path means the shape is built from the shape type's path commands.
            ArrayList arrowHeads = null;
            if (path == null) {
                // Element 0 is the outline; any further elements are arrow heads, start before
                // end.
                arrowHeads = buildShapePath(picture, w, h);
                path = (Shape)(arrowHeads.get(0));
            }

            // The shift is applied after the path is built, so it moves the fill, the stroke and
            // the arrow heads alike.
            if (shape.hasArrows()) {
                AffineTransform transform = new AffineTransform();
                transform.setToTranslation(ArrowHead.ARROW_LENGTH, ArrowHead.ARROW_LENGTH);
                g.transform(transform);
            }

            if (path != null) {
            	if (!noFill) {
	                g.setPaint(shape.getFillColor());
	                g.fill(path);
            	}
                
            	if (!noOutline)
                    g.setPaint(shape.getStrokeColor());

                g.draw(path);
            }

            // A start arrow, when present, is at index 1, which pushes the end arrow to index 2;
            // without a start arrow the end arrow is at index 1. Arrow heads exist only for
            // path-built shapes, so rectangles, ovals and lines get none.
            int index = 1;
            if (shape.getStartArrow() != null) {
                if (arrowHeads != null)
                    drawArrow(g, (ArrowHead)arrowHeads.get(index++));
            }

            if (shape.getEndArrow() != null) {
                if (arrowHeads != null)
                    drawArrow(g, (ArrowHead)arrowHeads.get(index));
            }
            
            // flip returns a new image from AffineTransformOp, while g still refers to the
            // original image, which is disposed below.
            bi = flip(bi, shape.getFlip());
        }
        
        g.dispose();

        return ImageHandler.imageToBitmap(bi, dpi, imageFormat);
    }

    /**
     * Handles the flip codes x, y, xy and yx; any other non-empty value leaves the image as it is.
     * Both two-axis orders mirror the image in both directions.
     */
    private static BufferedImage flip(BufferedImage bi, String flip)
    {
    	if (flip.isEmpty())
    		return bi;
    	
    	if (flip.equals("x"))
    		bi = flipHorizontal(bi);
		else if (flip.equals("y"))
			bi = flipVertical(bi);
		else if (flip.equals("xy"))
			bi = flipVertical(flipHorizontal(bi));
		else if (flip.equals("yx"))
			bi = flipHorizontal(flipVertical(bi));
		
		return bi;
	}

	private static BufferedImage flipVertical(BufferedImage bi)
	{
		// Scaling by -1 after translating by -height maps coordinate y to height - y, so for a
		// 50-pixel image the top edge 0 lands at 50.
		AffineTransform tx = AffineTransform.getScaleInstance(1, -1);
		tx.translate(0, -bi.getHeight(null));
		AffineTransformOp op = new AffineTransformOp(tx, AffineTransformOp.TYPE_NEAREST_NEIGHBOR);
		return op.filter(bi, null);
	}

    private static BufferedImage flipHorizontal(BufferedImage bi)
	{
		// Same mapping horizontally: coordinate x becomes width - x.
		AffineTransform tx = AffineTransform.getScaleInstance(-1, 1);
		tx.translate(-bi.getWidth(null), 0);
		AffineTransformOp op = new AffineTransformOp(tx, AffineTransformOp.TYPE_NEAREST_NEIGHBOR);
		return op.filter(bi, null);
	}

	/**
     * Draw the given arrow (path and rotation) on the shape.
     */
    private static void drawArrow(Graphics2D g, ArrowHead arrow)
    {
        // Rotates about the arrow tip, draws, then rotates back by the same angle so later drawing
        // is unaffected.
        g.rotate(arrow.angle, arrow.x, arrow.y);
        g.draw(arrow.path);
        g.rotate(-arrow.angle, arrow.x, arrow.y);
    }

    /**
     * Build the shape's path from the shape type path commands. The first element of the
     * returned list is the path, followed by the arrow heads, if any.
     */       
    private static ArrayList buildShapePath(Picture picture, float w, float h)
    {
        Picture.ShapeType shapeType = picture.getShapeType();
        Picture.Shape shape = picture.getShape();

        GeneralPath polygon = new GeneralPath();
        ArrayList arrowHeads = new ArrayList();
        arrowHeads.add(polygon); 

        float x, y, x1, y1, x2, y2;
        x = y = 0;
        x1 = y1 = 0;

        // m moves to an absolute point, l draws to absolute points, r draws relative to the
        // previous point, and x closes back to the last m point. Parameters are scaled by w and h.
        ArrayList commands = shapeType.getPath();
        for (int i=0; i<commands.size(); i++) {
            Picture.PathCommand command = (Picture.PathCommand)commands.get(i);
            String op = command.getCommand();
            if (op.equals("m")) {
                x = command.getParam(0, true) * w;
                y = command.getParam(1, false) * h;
                polygon.moveTo(x, y);
                x1 = x;
                y1 = y;
            }
            else if (op.equals("l") || op.equals("r")) {
                for (int j = 0; j < command.getParamCount(); j += 2) {
                    // x2 and y2 keep the previous point. For r the target is the previous point
                    // plus the offset, e.g. previous (10, 20) with offset (5, -5) gives (15, 15).
                    x2 = x1; 
                    y2 = y1;
                    x1 = command.getParam(j, true) * w;
                    y1 = command.getParam(j + 1, false) * h;
                    float targetX = op.equals("l") ? x1 : x2 + x1;
                    float targetY = op.equals("l") ? y1 : y2 + y1;
                    polygon.lineTo(targetX, targetY);
                    x1 = targetX;
                    y1 = targetY;

                    // The start arrow uses the first pair of a line command, with its tip at the
                    // last m point and its aim set by the first target. The end arrow uses the
                    // last pair, with its tip at the final target and its aim set by the point
                    // before it.
                    if (shape.getStartArrow() != null && j == 0)
                        arrowHeads.add(createArrow(x1, y1, x, y, true)); 

                    if (shape.getEndArrow() != null && j == command.getParamCount() - 2) 
                        arrowHeads.add(createArrow(x2, y2, x1, y1, false)); 
                }
            }
            else if (op.equals("x")) {
                // x and y still hold the last m point, so this closes the subpath.
                polygon.lineTo(x, y);
            }
        }
        
        return arrowHeads;
    }

    /**
     * For the given point, create the arrow head polygon and the rotation to draw it with.
     */
    private static ArrowHead createArrow(float x1, float y1, float x, float y, boolean isStartArrow)
    {
        ArrowHead arrow = new ArrowHead();
        float len = isStartArrow ?
                x + ArrowHead.ARROW_LENGTH : 
                x - ArrowHead.ARROW_LENGTH;

        arrow.path.moveTo(len, y - ArrowHead.ARROW_LENGTH * ArrowHead.ARROW_RATIO);
        arrow.path.lineTo(x, y);
        arrow.path.lineTo(len, y + ArrowHead.ARROW_LENGTH * ArrowHead.ARROW_RATIO);

        arrow.angle = Math.atan2(isStartArrow ? y1 - y : y - y1, isStartArrow ? x1 - x : x - x1);
        arrow.x = x;
        arrow.y = y;

        return arrow;
    }

    /**
     * Represents a transformed polygon that will be used as an arrow.
     */
    private static class ArrowHead
    {
        public static final float ARROW_LENGTH = 8;
        public static final float ARROW_RATIO = 0.5f;
        public Path2D.Float path = new Path2D.Float();
        public double angle;
        public float x;
        public float y;        

        public ArrowHead()
        {
        }
    }

}
