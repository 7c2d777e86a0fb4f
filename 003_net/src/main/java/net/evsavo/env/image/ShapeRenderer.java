/*
 * Draws diagram shapes with Java 2D onto ARGB images and returns them encoded by
 * ImageHandler.imageToBitmap. renderShapes places each DiagramDrawing shape on one canvas sized
 * from the drawing extents, converting EMU offsets and sizes to pixels at the default DPI.
 * Rectangles and ellipses are drawn as such, anything else as a dashed gray box, and each shape's
 * text runs follow. renderShape draws one VML shape at the origin, either as a Java 2D primitive
 * chosen by its subclass or as a path built from the parser's m, l, r and x commands, then adds
 * arrowheads and applies any flip. Stroke, color and font set by one helper stay on the shared
 * Graphics2D for the next shape.
 */
package net.evsavo.env.image;

import app.diagram.DiagramDrawing;
import app.diagram.DiagramRenderer;
import app.diagram.VmlShapeParser;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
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

public class ShapeRenderer {

    // Draw shapes on a new BufferedImage
    public static byte[] renderShapes(DiagramDrawing shapes, int imageType) throws IOException
    {
        int dpi = DiagramRenderer.getDefaultDpi();
        DiagramDrawing.Transform2D.Extents canvasSize = shapes.getExtents();
        int width = (int)DiagramRenderer.emuToPixels(canvasSize.getWidth(), dpi);
        int height = (int)DiagramRenderer.emuToPixels(canvasSize.getHeight(), dpi);

        // The pixel sizes are truncated to whole pixels. A stroke lying on the right or bottom
        // extent reaches past it by half its width, and the two extra pixels keep part of that
        // inside the image.
        BufferedImage image = new BufferedImage(width+2, height+2, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2d = image.createGraphics();
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        Object[] graphic_frame = shapes.getShapes();
        // Each element is cast to DiagramDrawing.Shape, so the array must hold only those; a null
        // array yields an empty transparent image.
        for (int i = 0; graphic_frame != null && i < graphic_frame.length; i++) {
            DiagramDrawing.Shape shape = (DiagramDrawing.Shape)graphic_frame[i];

            // Draw shape
            if (shape.getGeometry() != null) {
               // drawPresetShape falls back to drawPlaceholder itself for preset geometries other
               // than rectangle and ellipse.
               drawPresetShape(shape, g2d, dpi);
            } else {
                drawPlaceholder(shape, g2d, dpi);
            }

            // Draw text
            drawText(shape, g2d, dpi);
        }

        g2d.dispose();
        // The same dpi used to convert EMUs to pixels is handed to the encoder.
        return ImageHandler.imageToBitmap(image, dpi, imageType);
    }

    // Render individual shape on a new BufferedImage
    public static byte[] renderShape(VmlShapeParser shapeParser, int imageType) throws IOException
    {
       int dpi = DiagramRenderer.getDefaultDpi();
       int width = shapeParser.getWidth();
       int height = shapeParser.getHeight();
       // A zero width or height yields null instead of image bytes, so callers must handle a null
       // result.
       if (width == 0 || height == 0) {
          return null;
       }

       VmlShapeParser.Shape shape = shapeParser.getShape();
       if (shape != null && shape.hasArrows()) {
          // This adds 8 pixels of margin on each side, which matches the translate(8, 8) below and
          // the 8-pixel arrowheads from createArrowhead.
          width += 16;
          height += 16;
       }

       BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
       Graphics2D g2d = image.createGraphics();
       g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

       if (shape != null) {
          float x = 0;
          float y = 0;
          float w = shape.getWidth();
          float h = shape.getHeight();
          Shape path = null;

          if (shape instanceof VmlShapeParser.RoundRectangle) {
             VmlShapeParser.RoundRectangle roundRect = (VmlShapeParser.RoundRectangle)shape;
             float r = roundRect.getArcSize();
             path = new RoundRectangle2D.Float(x, y, w, h, r, r);
          } else if (shape instanceof VmlShapeParser.Rectangle) {
             path = new Rectangle2D.Float(x, y, w, h);
          } else if (shape instanceof VmlShapeParser.Oval) {
             path = new Ellipse2D.Float(x, y, w, h);
          } else if (shape instanceof VmlShapeParser.Line) {
             // The line runs diagonally from the top-left corner (0,0) to (w,h).
             path = new Line2D.Float(x, y, w, h);
          } else if (shapeParser.hasPath()) {
             // Use the shape type path
          } else {
             path = new Rectangle2D.Float(x, y, w, h);   // Unknown shape
          }

          g2d.setStroke(new BasicStroke(shape.getStrokeWeight()));

          ArrayList paths = null;
          if (path == null) {
             paths = buildPath(shapeParser, w, h);
             // Entry 0 of the list is always the GeneralPath; any Arrow entries follow it.
             path = (Shape)paths.get(0);
          }

          // The translation is applied after the path is built, so both the outline and the
          // arrowheads shift into the 8-pixel margin.
          if (shape.hasArrows()) {
             AffineTransform transform = new AffineTransform();
             transform.setToTranslation(8, 8);
             g2d.transform(transform);
          }

          if (path != null) {

             // Draw fill
             boolean noFill = false;
             if (shapeParser.getShapeType() != null && shapeParser.getShapeType().isFilled()) {
                noFill = true;
             }
             if (shape.isFilled()) {
                noFill = true;
             }
             if (!noFill) {
                g2d.setPaint(shape.getFillColor());
                g2d.fill(path);
             }

             // Draw outline
             g2d.setPaint(shape.getStrokeColor());
             g2d.draw(path);
          }

          // Arrows are read from index 1 onward. With both arrows the start is at 1 and the end at
          // 2; with only an end arrow it sits at 1.
          int arrowCount = 1;

          if (shape.getStartArrow() != null && paths != null) {
             Arrow arrow = (Arrow)paths.get(arrowCount++);
             drawArrow(g2d, arrow);
          }
          if (shape.getEndArrow() != null && paths != null) {
             Arrow arrow = (Arrow)paths.get(arrowCount);
             drawArrow(g2d, arrow);
          }

          // Flip the image if needed
          image = applyFlip(image, shape.getFlip());
       }

       g2d.dispose();
       return ImageHandler.imageToBitmap(image, dpi, imageType);
    }

    // Apply any flip to the image
    private static BufferedImage applyFlip(BufferedImage image, String flip)
    {
       // flip must not be null; an empty string or any value other than x, y, xy or yx leaves the
       // image unchanged.
       if (flip.isEmpty()) {
          return image;
       }

       if (flip.equals("x")) {  // mirror around the y axis
          image = flipHorizontal(image);
       } else if (flip.equals("y")) {  // mirror around the x axis
          image = flipVertical(image);
       } else if (flip.equals("xy")) {  // rotate 180
          image = flipHorizontal(image);
          image = flipVertical(image);
       } else if (flip.equals("yx")) {  // rotate 180
          image = flipVertical(image);
          image = flipHorizontal(image);
       }

       return image;
    }

    private static BufferedImage flipVertical(BufferedImage image)
    {
       // Scaling by (1,-1) after translating by -height maps y to height - y. For a height of 100,
       // row 0 moves to 100 and row 100 moves to 0, so the image stays inside its bounds.
       AffineTransform tx = AffineTransform.getScaleInstance(1, -1);
       tx.translate(0, -image.getHeight(null));
       AffineTransformOp op = new AffineTransformOp(tx, AffineTransformOp.TYPE_NEAREST_NEIGHBOR);
       // Nearest-neighbour sampling copies pixels without blending, and a null destination makes
       // filter allocate a new image.
       return op.filter(image, null);
    }

    private static BufferedImage flipHorizontal(BufferedImage image)
    {
       // This maps x to width - x, the horizontal counterpart of flipVertical.
       AffineTransform tx = AffineTransform.getScaleInstance(-1, 1);
       tx.translate(-image.getWidth(null), 0);
       AffineTransformOp op = new AffineTransformOp(tx, AffineTransformOp.TYPE_NEAREST_NEIGHBOR);
       return op.filter(image, null);
    }

    // Draw the arrow on the graphics object
    private static void drawArrow(Graphics2D g2d, Arrow arrow)
    {
       // Each arrowhead is built pointing along the x axis, so it is rotated about its tip to aim
       // along the line. The reverse rotation afterwards restores the transform for the next
       // drawing call.
       g2d.rotate(arrow.angle, arrow.centerX, arrow.centerY);
       g2d.draw(arrow.path);
       g2d.rotate(-arrow.angle, arrow.centerX, arrow.centerY);
    }

    // Build path as defined by the parsed commands
    private static ArrayList buildPath(VmlShapeParser shapeParser, float w, float h)
    {
       // Entry 0 is the GeneralPath. The start arrow, then the end arrow, are appended after it
       // when present.
       ArrayList paths = new ArrayList();
       VmlShapeParser.ShapeType paramsType = shapeParser.getShapeType();
       VmlShapeParser.Shape paramsShape = shapeParser.getShape();

       GeneralPath path = new GeneralPath();
       paths.add(path);

       // x/y hold the last move-to point
       float x = 0;
       float y = 0;
       float lastX = 0;
       float lastY = 0;
       Arrow endArrow = null;
       ArrayList commands = paramsType.getCommands();
       for (int i = 0; i < commands.size(); i++) {
          VmlShapeParser.PathCommand command = (VmlShapeParser.PathCommand)commands.get(i);

          String cmd = command.getName();
          if (cmd.equals("m")) {   // move to directly
             // Coordinates are multiplied by the shape size; for example, a value of 0.5 with w =
             // 200 lands at x = 100.
             x = command.getValue(0, true) * w;
             y = command.getValue(1, false) * h;
             path.moveTo(x, y);
             lastX = x;
             lastY = y;
          } else if (cmd.equals("l") || cmd.equals("r")) {    // lineto directly or by a relative amount
             for (int k = 0; k < command.getArgCount(); k += 2) {
                // lastX/lastY keep the current pen position. For r, the new pair is added to it
                // instead of being used directly.
                float lastXSaved = lastX;
                float lastYSaved = lastY;
                // For r, lastX/lastY briefly hold the scaled offset and are reset to the absolute
                // point below. For example, a pen at x = 10 with an offset of 5 ends at x = 15.
                lastX = command.getValue(k, true) * w;
                lastY = command.getValue(k + 1, false) * h;
                float toX;
                float toY;
                if (cmd.equals("l")) {
                   toX = lastX;
                   toY = lastY;
                } else {
                   toX = lastXSaved + lastX;
                   toY = lastYSaved + lastY;
                }
                path.lineTo(toX, toY);
                lastX = toX;
                lastY = toY;

                // The start arrow sits on the last move-to point and is aimed from the first pair
                // of the first l or r command.
                if (paramsShape.getStartArrow() != null && k == 0 && paths.size() == 1) {
                   Arrow arrow = createArrowhead(lastX, lastY, x, y, true);
                   paths.add(arrow);
                }
                // The end arrow sits on the last pair of the last l or r command and is aimed from
                // the pair before it.
                if (paramsShape.getEndArrow() != null && k == command.getArgCount() - 2) {
                   // Later l or r commands overwrite this, so only the last one's final segment
                   // keeps the end arrow. It is appended after the loop so that it follows the
                   // start arrow in the list.
                   endArrow = createArrowhead(lastXSaved, lastYSaved, lastX, lastY, false);
                }
             }
          } else if (cmd.equals("x")) {    // line to the start
             // The pen returns to the last move-to point with lineTo rather than closePath, and
             // lastX/lastY are not updated.
             path.lineTo(x, y);
          }
       }

       if (endArrow != null) {
          paths.add(endArrow);
       }

       return paths;
    }

    // Return the arrowhead as defined by the arrow parms
    private static Arrow createArrowhead(float x1, float y1, float x2, float y2, boolean start)
    {
       final int w = 8;
       final int h = 8;

       Arrow arrow = new Arrow();

       // The tip is at (x2,y2) and the open V's back corners sit 8 pixels behind it and 4 above
       // and below. A start arrow points toward -x and an end arrow toward +x before rotation.
       float x = start ? x2 + w : x2 - w;
       float y = y2;
       arrow.path.moveTo(x, y - h / 2.0f);
       arrow.path.lineTo(x2, y2);
       arrow.path.lineTo(x, y + h / 2.0f);

       // For an end segment from (0,0) to (10,0), the angle is 0 and the head points right at
       // (10,0). For a start tip at (0,0) with the first line point at (0,10), the angle is π/2,
       // which turns the back corners toward the line.
       double angle = start ? Math.atan2(y1 - y2, x1 - x2) : Math.atan2(y2 - y1, x2 - x1);
       arrow.angle = angle;
       arrow.centerX = x2;
       arrow.centerY = y2;

       return arrow;
    }

    // Draw a preset shape of a diagram
   private static void drawPresetShape(DiagramDrawing.Shape shape, Graphics2D g2d, int dpi)
   {
       DiagramDrawing.PresetGeometry.PresetShape geometry = shape.getGeometry();
       DiagramDrawing.Transform2D.Offset shapeOffset = shape.getOffset();
       DiagramDrawing.Transform2D.Extents shapeExtents = shape.getExtents();

       float x = DiagramRenderer.emuToPixels(shapeOffset.getX(), dpi);
       float y = DiagramRenderer.emuToPixels(shapeOffset.getY(), dpi);
       float width = DiagramRenderer.emuToPixels(shapeExtents.getWidth(), dpi);
       float height = DiagramRenderer.emuToPixels(shapeExtents.getHeight(), dpi);

       RectangularShape renderer = null;
       if (geometry instanceof DiagramDrawing.PresetGeometry.RectangleShape) {
          renderer = new Rectangle2D.Float(x, y, width, height);
       } else if (geometry instanceof DiagramDrawing.PresetGeometry.EllipseShape) {
          renderer = new Ellipse2D.Float(x, y, width, height);
       } else {
          // renderer stays null here, so nothing further is drawn for this shape.
          drawPlaceholder(shape, g2d, dpi);
       }

       if (renderer != null) {
          // Black is the fallback when setFillColor receives a null fill.
          g2d.setColor(Color.black);
          DiagramDrawing.SolidFill solidFill = shape.getFill();
          DiagramDrawing.Outline outline = shape.getOutline();
          // A solid fill is painted without any outline; the outline is stroked only when there is
          // no fill.
          if (solidFill != null) {
             setFillColor(solidFill, g2d);
             g2d.fill(renderer);
          } else if (outline != null) {
             float lineWidth = DiagramRenderer.emuToPixels(outline.getWidth(), dpi);
             g2d.setStroke(new BasicStroke(lineWidth));
             setFillColor(outline.getFill(), g2d);
             g2d.draw(renderer);
          }
       }
    }

   // Plot a gray dashed rectangle for unknown shapes
   private static void drawPlaceholder(DiagramDrawing.Shape shape, Graphics2D g2d, int dpi)
   {
      DiagramDrawing.Transform2D.Offset shapeOffset = shape.getOffset();
      DiagramDrawing.Transform2D.Extents shapeExtents = shape.getExtents();
      if (shapeOffset == null || shapeExtents == null) {
         return;
      }

      float x = DiagramRenderer.emuToPixels(shapeOffset.getX(), dpi);
      float y = DiagramRenderer.emuToPixels(shapeOffset.getY(), dpi);
      float width = DiagramRenderer.emuToPixels(shapeExtents.getWidth(), dpi);
      float height = DiagramRenderer.emuToPixels(shapeExtents.getHeight(), dpi);

      RectangularShape renderer = new Rectangle2D.Float(x, y, width, height);

      float dash[] = { 5.0f, 5.0f };
      // This draws a 1-pixel line with 5 pixels on and 5 off. The stroke and gray color remain on
      // g2d after this returns.
      g2d.setStroke(new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10.0f, dash, 0.0f));
      g2d.setColor(Color.gray);
      g2d.draw(renderer);
   }

   private static void setFillColor(DiagramDrawing.SolidFill fill, Graphics2D g2d)
    {
       if (fill != null) {
          DiagramDrawing.RgbColor rgb = fill.getColor();
          // The alpha component is kept, so translucent fills blend with whatever is already
          // drawn.
          Color color = new Color(rgb.getRed(), rgb.getGreen(), rgb.getBlue(), rgb.getAlpha());
          g2d.setColor(color);
       }
    }

    // Draw the text runs of all paragraphs of the shape
    private static void drawText(DiagramDrawing.Shape shape, Graphics2D g2d, int dpi)
    {
       // Get text and text properties
       ArrayList paragraphs = shape.getTextRuns();
       if (paragraphs == null) {
          return;
       }

       // The transform's offset is preferred over the shape's own offset; one of them must be
       // non-null.
       DiagramDrawing.Transform2D transform = shape.getTransform();
       DiagramDrawing.Transform2D.Offset textOffset;
       if (transform != null) {
          textOffset = transform.getOffset();
       } else {
          textOffset = shape.getOffset();
       }
       float x = DiagramRenderer.emuToPixels(textOffset.getX(), dpi);
       float y = DiagramRenderer.emuToPixels(textOffset.getY(), dpi);

       // Create fonts for the text
       int maxFontSize = 0;
       HashMap fonts = new HashMap();
       for (int i = 0; i < paragraphs.size(); i++) {
          ArrayList text_runs = (ArrayList)paragraphs.get(i);
          for (int j = 0; j < text_runs.size(); j++) {
             DiagramDrawing.TextRun text_run = (DiagramDrawing.TextRun)text_runs.get(j);
             // Integer division drops the remainder, so a size of 1850 gives an 18-point font, and
             // sizes under 100 give 0.
             int fontSize = text_run.getSize() / 100;

             Integer key = new Integer(fontSize);
             // Fonts are cached per size, so runs sharing a size reuse one Font. maxFontSize is
             // taken over all runs of all paragraphs.
             if (!fonts.containsKey(key)) {
                fonts.put(key, new Font("Helvetica", Font.PLAIN, fontSize));
                if (maxFontSize < fontSize) {
                   maxFontSize = fontSize;
                }
             }
          }
       }

       // Render the text
       g2d.setColor(Color.black);

       for (int i = 0; i < paragraphs.size(); i++) {
          ArrayList text_runs = (ArrayList)paragraphs.get(i);
          float xPos = x + 3;
          // Every paragraph advances by the largest font size. For example, with y = 50 and a
          // maximum of 18, the baselines fall at 68, 86 and so on.
          float yPos = y + maxFontSize * (i + 1);

          for (int j = 0; j < text_runs.size(); j++) {
             DiagramDrawing.TextRun text_run = (DiagramDrawing.TextRun)text_runs.get(j);
             int fontSize = text_run.getSize() / 100;

             Font font = (Font)fonts.get(new Integer(fontSize));
             g2d.setFont(font);

             String text = text_run.getText();
             FontRenderContext fontRenderContext = g2d.getFontRenderContext();
             TextLayout textLayout = new TextLayout(text, g2d.getFont(), fontRenderContext);
             Rectangle2D textBounds = textLayout.getBounds();
             textLayout.draw(g2d, xPos, yPos);
             // The next run starts after this run's visual bounds plus a 3-pixel gap.
             xPos += textBounds.getWidth() + 3;
          }
       }
    }

    /**
     * Holds an open V-shaped arrowhead together with the rotation, in radians, about its tip
     * (centerX, centerY) that aims it along its line.
     */
    private static class Arrow
    {
       public Path2D.Float path = new Path2D.Float();
       public double angle;
       public float centerX;
       public float centerY;

       public Arrow()
       {
       }
    }
}
