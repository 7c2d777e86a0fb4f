package net.evsavo.env.image;

import xmlloader.ShapeElement;
import xmlloader.ShapeGroup;
import xmlloader.UnitConverter;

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

/**
 * Renders shapes into ARGB images and hands the pixels to ImageHandler.imageToBitmap, which
 * converts them into the requested save format.
 */
public class ShapeRenderer {

    /**
     * This is a simple class used to store the position and orientation of an arrow.
     */
    private static class Arrow {
        /**
         * The head is drawn with its tip at (x, y), pointing along the x axis. drawArrow then
         * rotates it by angle about that tip.
         */
        public Path2D.Float path = new Path2D.Float();
        public double angle;
        public float x;
        public float y;

        public Arrow() {}
    }

    /******************************************************************************************
     *
     * Renders the shapes for a given shape group into a BufferedImage, and then converts this
     * data into a graphic of the type specified by the saveFormat attribute.
     *
     * @param shapeGroup The shape group which represents the list of shapes to be
     *   rendered.
     * @param saveFormat The output format of the graphic to be returned.
     * @return byte[] object which represents the graphic result of rendering the shape list.
     *
     *****************************************************************************************/
    public static byte[] renderShapes( ShapeGroup shapeGroup, int saveFormat ) throws IOException {
        int dpi = UnitConverter.getDpi();

        ShapeGroup.Transform2D.Extents extents = shapeGroup.getExtents();
        int shapeGroupWidth = (int) UnitConverter.toPixels( extents.getWidth(), dpi );
        int shapeGroupHeight = (int) UnitConverter.toPixels( extents.getHeight(), dpi );
        // The image is two pixels larger than the group extents in each direction, so a stroke on
        // the far right or bottom edge is not cut off.
        BufferedImage bufferedImage = new BufferedImage( shapeGroupWidth + 2, shapeGroupHeight + 2, BufferedImage.TYPE_INT_ARGB );

        Graphics2D g = bufferedImage.createGraphics();
        g.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );

        Object[] shapes = shapeGroup.getShapes();

        // Every element must be a ShapeGroup.Shape or the cast throws. Graphics state such as
        // stroke and colour carries over from one shape to the next.
        for ( int i=0; i < shapes.length; i++ ) {
            ShapeGroup.Shape shape = (ShapeGroup.Shape) shapes[i];
            if (shape.getPresetShape() != null)
                drawPresetShape( shape, g, dpi );
            else
                drawDashedBox( shape, g, dpi );
            // Text is drawn after the shape, so it lands on top of the fill, the outline or the
            // dashed box.
            drawText( shape, g, dpi );
        }

        g.dispose();

        return ImageHandler.imageToBitmap( bufferedImage, dpi, saveFormat );
    }

    /**
     * Returns null when the element has zero width or height, because BufferedImage rejects zero
     * dimensions.
     */
    public static byte[] renderShape( ShapeElement ec, int saveFormat ) throws IOException {
        int dpi = UnitConverter.getDpi();

        // Shapes that include an arrow get 16 px of extra room so the arrow
        // heads can be rendered.
        int targetWidth = ec.getWidth(), targetHeight = ec.getHeight();
        if ( targetWidth == 0 || targetHeight == 0 )
            return null;

        ShapeElement.Shape cs = ec.getShape();
        if ( cs != null && cs.hasArrows() ) {
            // The int fields take the float through compound assignment. This adds 8 px on every
            // side, matching the translate(8, 8) below; a 100x50 element becomes a 116x66 image.
            targetWidth += 16.0f;
            targetHeight += 16.0f;
        }

        BufferedImage bufferedImage = new BufferedImage( targetWidth, targetHeight, BufferedImage.TYPE_INT_ARGB );
        Graphics2D g = bufferedImage.createGraphics();
        g.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );

        if ( cs != null ) {
            float x = 0.0f;
            float y = 0.0f;
            float w = cs.getWidth();
            float h = cs.getHeight();

            Shape shape = null;
            if ( cs instanceof ShapeElement.RoundRectangle ) {
                float v = ((ShapeElement.RoundRectangle)cs).getArcSize();
                shape = new RoundRectangle2D.Float( x, y, w, h, v, v);
            }
            else if ( cs instanceof ShapeElement.Rectangle) {
                shape = new Rectangle2D.Float( x, y, w, h );
            }
            else if ( cs instanceof ShapeElement.Oval) {
                shape = new Ellipse2D.Float( x, y, w, h );
            }
            else if ( cs instanceof ShapeElement.Line ) {
                // The line runs from the top-left corner to (w, h). Other directions come from the
                // flip applied afterwards.
                shape = new Line2D.Float( x, y, w, h );
            }
            else if ( ec.hasPath()) {
                // A null shape marks a path shape, which is built from the path commands below.
                // Without a path, the shape falls back to a rectangle.
                shape = null;
            }
            else
                shape = new Rectangle2D.Float( x, y, w, h );

            g.setStroke( new BasicStroke( cs.getStrokeWidth() ) );

            // The path built from the path commands, followed by any arrows.
            ArrayList arrows = null;

            // Element 0 of the list is the path. Arrowheads are therefore drawn only for path
            // shapes, because arrows stays null for every other kind.
            if ( shape == null ) {
                arrows = buildArrowPath( ec, w, h );
                shape = (Shape) arrows.get( 0 );
            }

            if ( cs.hasArrows() ) {
                AffineTransform transform = new AffineTransform();
                transform.setToTranslation( 8, 8 );
                // The translation also affects the fill and the outline, not only the arrows.
                g.transform( transform );
            }

            if ( shape != null ) {
                // Fill the shape only when no border is specified.
                boolean posHasBdr = ( ( ec.getShapeType() != null && ec.getShapeType().hasBorder() ) || cs.hasBorder() );
                if ( !posHasBdr ) {
                    g.setPaint( cs.getFillColor() );
                    g.fill( shape );
                }

                // Draw out the outline and any arrows.
                g.setPaint( cs.getStrokeColor() );
                g.draw( shape );

                // The indexes depend on buildArrowPath appending the start arrow right after the
                // path, followed by the end arrow.
                int i = 1;
                if ( cs.getStartArrow() != null ) {
                    if ( arrows != null )
                        drawArrow( g, (Arrow) arrows.get( i++ ) );// draw the arrow into the graphic
                }

                if ( cs.getEndArrow() != null ) {
                    if ( arrows != null )
                        drawArrow( g, (Arrow) arrows.get( i ) );
                }
            }

            // Handle flip after all drawing is finished.
            bufferedImage = applyFlip( bufferedImage, cs.getFlip() ); // this flips the bitmap if indicated
        }

        g.dispose();

        return ImageHandler.imageToBitmap( bufferedImage, dpi, saveFormat );
    }

    /**
     * Accepts "", "x", "y", "xy" and "yx". Any other value returns the image unchanged.
     */
    private static BufferedImage applyFlip( BufferedImage bufferedImage, String flipState ) {
        if ( flipState.isEmpty() )
            return bufferedImage;

        if ( flipState.equals( "x" ) )
            bufferedImage = flipHorizontal(bufferedImage);
        else if ( flipState.equals( "y" ) )
            bufferedImage = flipVertical(bufferedImage);
        else if ( flipState.equals( "xy" ) ) {
            bufferedImage = flipHorizontal(bufferedImage);
            bufferedImage = flipVertical(bufferedImage);
        }
        else if ( flipState.equals( "yx" ) ) {
            bufferedImage = flipVertical(bufferedImage);
            bufferedImage = flipHorizontal(bufferedImage);
        }
        return bufferedImage;
    }

    private static BufferedImage flipVertical( BufferedImage bufferedImage) {
        AffineTransform transform = AffineTransform.getScaleInstance(1, -1);
        // The scale and translate together map y to height - y. With a height of 66, the top edge
        // 0 lands on 66. Passing a null destination to filter creates a new image.
        transform.translate(0, -bufferedImage.getHeight(null));
        AffineTransformOp op = new AffineTransformOp(transform, AffineTransformOp.TYPE_NEAREST_NEIGHBOR);
        return op.filter(bufferedImage, null);
    }

    private static BufferedImage flipHorizontal( BufferedImage bufferedImage) {
        AffineTransform transform = AffineTransform.getScaleInstance( -1, 1 );
        // Maps x to width - x, mirroring the image left to right into a new image.
        transform.translate( -bufferedImage.getWidth(null), 0 );
        AffineTransformOp op = new AffineTransformOp(transform, AffineTransformOp.TYPE_NEAREST_NEIGHBOR);
        return op.filter(bufferedImage, null);
    }

    /**
     * Draws a arrow into a render context that has been set up for the shape.
     */
    private static void drawArrow(Graphics2D g2d, Arrow arrow ) {
        // The transform is restored so that this arrow's rotation does not leak into later
        // drawing.
        AffineTransform saveTransform = g2d.getTransform();
        g2d.rotate( arrow.angle, arrow.x, arrow.y ); // flip the image so it points where it is needed
        g2d.draw( arrow.path );
        g2d.setTransform( saveTransform );
    }

    /**
     * Builds the path of a shape from its path commands, scaled to the given width and height.
     * The first element of the returned list is the path, followed by the arrows for its start
     * and end if the shape has them.
     */
    private static ArrayList buildArrowPath(ShapeElement ec, float width, float height )   {
        ArrayList list = new ArrayList();

        // shape type holding the path commands
        ShapeElement.ShapeType st = ec.getShapeType();
        // shape attributes (arrows)
        ShapeElement.Shape cs = ec.getShape();
        GeneralPath gp = new GeneralPath();
        list.add( gp );

        float startX = 0, startY = 0, x = 0, y = 0;
        Arrow endArrow = null;

        ArrayList commands = st.getPathCommands();
        for (int i = 0; i < commands.size(); i++) {
            ShapeElement.PathCommand pc = (ShapeElement.PathCommand) commands.get( i );
            String ch = pc.getCommand();
            // "m" moves to a start point, "l" draws to absolute points, "r" draws to points offset
            // from the previous one, and "x" closes back to the start.
            if ( ch.equals( "m" ) ) {
                // Remember the start point of the path.
                startX = pc.getCoordinate( 0, true );
                startY = pc.getCoordinate( 1, false );
                startX *= width;
                startY *= height;
                gp.moveTo( startX, startY );
                x = startX;
                y = startY;
            }
            else if ( ch.equals( "l" ) || ch.equals( "r" ) ) {
                // now add the remaining points
                for ( int pi = 0; pi < pc.getCount(); pi += 2 ) {
                    float xLast = x, yLast = y;
                    x = pc.getCoordinate( pi, true );
                    y = pc.getCoordinate( pi + 1, false );
                    x *= width;
                    y *= height;

                    float drawX, drawY;
                    if ( ch.equals( "l" ) ) {
                        drawX = x;
                        drawY = y;
                    }
                    else {
                        drawX = xLast + x;
                        drawY = yLast + y;
                    }

                    gp.lineTo( drawX, drawY );
                    x = drawX;
                    y = drawY;
                    // the first point gets the start arrow
                    if ( cs.getStartArrow() != null && pi == 0 && list.size() == 1 )
                        list.add( createArrow( x, y, startX, startY, true ) );

                    if ( cs.getEndArrow() != null && pi == pc.getCount() - 2 )
                        endArrow = createArrow( xLast, yLast, x, y, false );
                }
            }
            else if ( ch.equals( "x" ) )
                gp.lineTo( startX, startY ); // close the path back to its start
        }

        if ( endArrow != null )
            list.add( endArrow );
        return list;
    }

    /**
     * Create an arrow of the appropriate size and with the appropriate rotation, so that it can
     * directly draw the arrow into a rendering context.
     * @param xLast the previous points on the line path.
     * @param yLast
     * @param x the point on the line path for where to arrow should be draw.
     * @param y
     * @param tail true if we are drawing the arrow on the tail of the line.
     */
    private static Arrow createArrow(float xLast, float yLast, float x, float y, boolean tail ) {
        // The head is 8 px long and 8 px wide. An end arrow with its tip at (100, 50) runs from
        // (92, 46) to (100, 50) to (92, 54). A tail arrow opens the other way.
        Arrow arrow = new Arrow();
        float w = 8;
        float h = 4;
        float end = tail ? x + w : x - w;
        arrow.path.moveTo(end, y - h );
        arrow.path.lineTo(x, y );
        arrow.path.lineTo(end, y + h);

        // The angle is the direction from the previous point to the tip, with both reversed for a
        // tail. This makes the rotated head point outward from the line.
        arrow.angle = Math.atan2( tail ? yLast - y : y - yLast, tail ? xLast - x : x - xLast );
        arrow.x = x;
        arrow.y = y;
        return arrow;
    }

    /**
     * The offset and extents must not be null, because unlike drawDashedBox this method does not
     * check them. Presets other than a rectangle or an ellipse get the dashed box instead.
     */
    private static void drawPresetShape( ShapeGroup.Shape shape, Graphics2D g2d, int dpi ) {
        ShapeGroup.PresetGeometry.PresetShape preset = shape.getPresetShape();
        ShapeGroup.Transform2D.Offset off = shape.getOffset();
        ShapeGroup.Transform2D.Extents ext = shape.getExtents();
        float x = UnitConverter.toPixels(off.getX(), dpi);
        float y = UnitConverter.toPixels(off.getY(), dpi);
        float width = UnitConverter.toPixels(ext.getWidth(), dpi);
        float height = UnitConverter.toPixels(ext.getHeight(), dpi);

        RectangularShape shapeToDraw = null;
        if ( preset instanceof ShapeGroup.PresetGeometry.RectangleShape ){ // draw rectangle
            shapeToDraw = new java.awt.geom.Rectangle2D.Float( x, y, width, height );
        }
        else if (preset instanceof ShapeGroup.PresetGeometry.EllipseShape) {
            shapeToDraw = new Ellipse2D.Float( x, y, width, height );
        }
        else {
            drawDashedBox( shape, g2d, dpi );
        }

        if ( shapeToDraw != null ) {
            g2d.setColor( Color.black );
            // draw it colored in or just the outline?
            ShapeGroup.SolidFill fillColor = shape.getSolidFill();
            ShapeGroup.Outline outline = shape.getOutline();
            // A fill takes priority over an outline, so a shape with both is only filled. The
            // colour defaults to black when no colour is set.
            if ( fillColor != null ) {
                setFillColor( fillColor, g2d );
                g2d.fill( shapeToDraw );
            }
            else if ( outline != null ) {
                float lineWidth = UnitConverter.toPixels( outline.getWidth(), dpi );
                // The stroke set here stays on the context for the shapes drawn after this one.
                g2d.setStroke( new BasicStroke( lineWidth ) );
                setFillColor( outline.getFill(), g2d );
                g2d.draw( shapeToDraw );
            }
        }
    }

    /**
     * Draws a dashed gray rectangle over the extents of a shape that is not drawn itself,
     * so it is visible but not overly emphasized.
     */
    private static void drawDashedBox( ShapeGroup.Shape shape, Graphics2D g2d, int dpi ) {
        ShapeGroup.Transform2D.Offset off = shape.getOffset();
        ShapeGroup.Transform2D.Extents ext = shape.getExtents();
        if ( off == null || ext == null )
            return;

        float x = UnitConverter.toPixels( off.getX(), dpi );
        float y = UnitConverter.toPixels( off.getY(), dpi );
        float width = UnitConverter.toPixels( ext.getWidth(), dpi );
        float height = UnitConverter.toPixels( ext.getHeight(), dpi );

        Rectangle2D.Float rect = new Rectangle2D.Float( x, y, width, height );

        float dash[] = {5, 5};
        // The dash pattern is 5 px on, 5 px off, with a 1 px width and a miter limit of 10.
        Stroke stroke = new BasicStroke( 1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10, dash, 0 );
        g2d.setStroke( stroke );
        g2d.setColor( Color.gray );
        g2d.draw( rect );
    }

    private static void setFillColor( ShapeGroup.SolidFill solidFill, Graphics2D g2d ) {
        if ( solidFill != null ) {
            ShapeGroup.RgbColor color = solidFill.getColor();
            // Each component must be in the range 0–255, or the Color constructor throws.
            Color fillColor = new Color( color.getRed(), color.getGreen(), color.getBlue(), color.getAlpha() );
            g2d.setColor( fillColor );
        }
    }

    /**
     * Overly basic text support for shapes. We need all the text formatting code to do a real job
     * of this.
     */
    private static void drawText( ShapeGroup.Shape shape, Graphics2D g2d, int dpi ) {
        ArrayList textLines = shape.getTextLines();
        if ( textLines == null ) return;

        ShapeGroup.Transform2D xFormObj = shape.getTransform();
        ShapeGroup.Transform2D.Offset startPos = null;
        if ( xFormObj != null )
            startPos = xFormObj.getOffset();
        else
            startPos = shape.getOffset();
        float x = UnitConverter.toPixels( startPos.getX(), dpi );
        float y = UnitConverter.toPixels( startPos.getY(), dpi );

        // Now, calculate the space required for each line in this text box
        int largestFontSize = 0; // largest font point size found in this text - used to determine row height
        HashMap<Integer, Font> fontCache = new HashMap<Integer, Font>();

        for ( int i = 0; i < textLines.size(); i++ ) {
            ArrayList textRuns = (ArrayList) textLines.get( i );
            for ( int j = 0; j < textRuns.size(); j++ ) {
                ShapeGroup.TextRun textRun = (ShapeGroup.TextRun) textRuns.get( j );
                // Integer division truncates, so every run below 100 gets size 0.
                int dFontSize = textRun.getFontSize() / 100;
                Integer fontSize = new Integer( dFontSize );
                if ( !fontCache.containsKey( fontSize ) ) {
                    fontCache.put( fontSize, new Font( "Helvetica", Font.PLAIN, dFontSize ) );
                    if ( largestFontSize < dFontSize )
                        largestFontSize = dFontSize;
                }
            }
        }

        g2d.setColor( Color.black );

        for ( int i = 0; i < textLines.size(); i++ ) {
            ArrayList textRuns = (ArrayList) textLines.get( i );
            float xPos = x + 3.0f;
            // Every line is spaced by the largest size, used as pixels. With 12 as the largest,
            // the baselines fall at y+12 and y+24.
            float yPos = y + largestFontSize * (i + 1);
            for ( int j = 0; j < textRuns.size(); j++ ) {
                ShapeGroup.TextRun textRun = (ShapeGroup.TextRun) textRuns.get( j );
                int dFontSize = textRun.getFontSize() / 100;
                g2d.setFont( (Font) fontCache.get( new Integer( dFontSize ) ) );
                String txDraw = textRun.getText();
                float spaceWidth = 3.0f; // gap added between runs

                FontRenderContext frc = g2d.getFontRenderContext();
                // TextLayout throws on an empty string, so every run needs some text.
                TextLayout tl = new TextLayout( txDraw, g2d.getFont(), frc );
                Rectangle2D bounds = tl.getBounds();

                tl.draw( g2d, xPos, yPos );
                // Each run starts 3 px after the visual width of the run before it.
                xPos += ((float)(bounds.getWidth() + spaceWidth));
            }
        }
    }
}
