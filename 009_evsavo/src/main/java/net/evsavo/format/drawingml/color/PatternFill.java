/*
 * Renders a DrawingML preset pattern fill as an encoded bitmap. A static cache shared by all
 * instances maps preset names to base images loaded from bundled PNG resources, and several
 * presets reuse one image with rotation or scaling. patternImage fills the cache on first use and
 * picks the image for the preset, or the default image. It then resolves the foreground and
 * background colors against the theme and repaints a copy pixel by pixel in those two colors.
 * isSet and placeholder replacement work through the nested foreground and background fills.
 */
package net.evsavo.format.drawingml.color;

import java.awt.Color;
import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.WritableRaster;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import net.evsavo.document.ColorProperty;
import net.evsavo.document.Theme;
import net.evsavo.env.ChartImageRenderer;
import net.evsavo.env.Diagnostics;
import net.evsavo.env.SystemWrapper;
import net.evsavo.env.image.ImageHandler;
import net.evsavo.xmlreport.LoadStream;

import org.apache.commons.imaging.ImageReadException;
import org.apache.commons.imaging.Imaging;
import org.apache.log4j.Logger;

@XmlRootElement(name = "pattFill")
public class PatternFill extends BaseFill
{
    public static Logger log = Logger.getLogger(ChartImageRenderer.class);
    public static final String PRESET_IMAGE_PATH = "net/evsavo/format/drawingml/color/presetpatterns/";

    private static final String DEFAULT_PATTERN_IMAGE_KEY = "defaultPatternKey";
    /**
     * Shared by all instances and threads. Entries are written only by initalizeImageMap and are
     * never removed.
     */
    private static ConcurrentHashMap<String, BufferedImage> patternImageMap = new ConcurrentHashMap<String, BufferedImage>(50, 0.75f, 1024);

    @XmlAttribute(name = "prst")
    private String prst;

    /**
     * The color getters, isSet, replacePlaceholderColor and patternImage read fgClr and bgClr
     * without null checks, so both elements must be present.
     */
    @XmlElement(name = "fgClr")
    private BaseFill fgClr;

    @XmlElement(name = "bgClr")
    private BaseFill bgClr;

    public ColorProperty getForegroundColor()
    {
        return fgClr.getColor();
    }

    public ColorProperty getBackgroundColor()
    {
        return bgClr.getColor();
    }

    public String getPattern()
    {
        return prst;
    }

    @Override
    public boolean isSet()
    {
        // True only when the background holds a scheme color whose resolved theme color has a
        // non-null value. The foreground is not checked.
        return bgClr.getSchemeColor() != null
                && bgClr.getSchemeColor().getColor() != null
                && bgClr.getSchemeColor().getColor().getThemeColor() != null
                && bgClr.getSchemeColor().getColor().getThemeColor().getValue() != null;
    }

    @Override
    public void replacePlaceholderColor(BaseColor.SchemeColor placeholder)
    {
        // Both nested fills receive the placeholder. Each one creates or overwrites its own scheme
        // color, which BaseFill.getColorTransform then prefers over sRGB or system colors.
        bgClr.replacePlaceholderColor(placeholder);
        fgClr.replacePlaceholderColor(placeholder);
    }

    public byte[] patternImage(Theme theme) throws Exception
    {
        // Has to run before the lookup, because the cache is empty until the first call.
        initalizeImageMap();

        // prst must be non-null, since ConcurrentHashMap rejects null keys. An unknown preset, or
        // one whose image failed to load, falls back to the default image.
        BufferedImage baseImage = patternImageMap.get(getPattern());
        if (baseImage == null)
        {
            baseImage = patternImageMap.get(DEFAULT_PATTERN_IMAGE_KEY);
        }

        // Both colors are resolved against the theme, with null as the second argument, before the
        // image is colorized.
        return colorizeImage(baseImage, fgClr.getColor().resolve(theme, null).getJavaColor(), bgClr.getColor().resolve(theme, null).getJavaColor());
    }

    private static byte[] colorizeImage(BufferedImage baseImage, Color fgClr, Color bgClr) throws IOException
    {
        // Works on a copy so the cached base image keeps its original pixels for later calls.
        BufferedImage image = cloneImage(baseImage);

        for (int x = 0; x < image.getWidth(); x++)
        {
            for (int y = 0; y < image.getHeight(); y++)
            {
                // new Color(int) reads only the RGB bits and ignores the pixel's alpha.
                Color pixel = new Color(image.getRGB(x, y));

                // dark pixels take the foreground color, all others the background color
                if (pixel.getBlue() < 50 && pixel.getRed() < 50 && pixel.getGreen() < 50)
                {
                    // For example, a pixel (30, 40, 20) takes the foreground color, while (30, 40,
                    // 60) fails the blue test and takes the background color.
                    image.setRGB(x, y, fgClr.getRGB());
                }
                else
                {
                    image.setRGB(x, y, bgClr.getRGB());
                }
            }

        }

        return ImageHandler.imageToBitmap(image, 96.0F, 1);
    }

    private static void initalizeImageMap()
    {
        // The default entry is loaded first and marks the table as filled. While it is absent, for
        // example after a failed load, the next call loads the whole table again. Concurrent first
        // calls may both load, and later puts replace the earlier images from the same files.
        if (patternImageMap.get(DEFAULT_PATTERN_IMAGE_KEY) == null)
        {
            createPatternImage(DEFAULT_PATTERN_IMAGE_KEY, "leftUpwardDiagonal.png");

            createPatternImage("ltUpDiag", "leftUpwardDiagonal.png");
            // A PatternTransform(angle, scale) scales first when scale is non-zero, then rotates
            // when angle is non-zero. A scale of 0.0 means no scaling.
            createPatternImage("upDiag", "leftUpwardDiagonal.png", new PatternTransform(90, 0.0));
            createPatternImage("dkDnDiag", "leftUpwardDiagonal.png", new PatternTransform(90, 0.0));
            createPatternImage("wdUpDiag", "leftUpwardDiagonal.png", new PatternTransform(0, 2));
            createPatternImage("wdDnDiag", "leftUpwardDiagonal.png", new PatternTransform(90, 2));

            createPatternImage("narVert", "narHorz.png", new PatternTransform(90, 0.0));
            createPatternImage("narHorz", "narHorz.png");
            createPatternImage("dkHorz", "narHorz.png", new PatternTransform(0, 4.0));
            createPatternImage("dkVert", "narHorz.png", new PatternTransform(90, 4.0));

            createPatternImage("smGrid", "grid-small.png");
            createPatternImage("lgGrid", "grid-small.png", new PatternTransform(0, 2.0));

            createPatternImage("smCheck", "checkerboard-small.png");
            createPatternImage("lgCheck", "checkerboard-small.png", new PatternTransform(0, 1.5));

            createPatternImage("horzBrick", "brick.png");
            createPatternImage("diagBrick", "diagBrick.png");

            createPatternImage("dashVert", "vertDash.png");
            createPatternImage("dashHorz", "vertDash.png", new PatternTransform(90, 0.0));

            createPatternImage("plaid", "plaid.png");

            createPatternImage("pct75", "pct.png");
        }
    }

    private static void createPatternImage(String key, String filePath, PatternTransform transform)
    {
        try
        {
            // A missing transform is replaced by one with angle 0 and scale 0.0, for which apply
            // returns the image unchanged.
            if (transform == null) transform = new PatternTransform();

            BufferedImage baseImage = transform.apply(readImageResource(PRESET_IMAGE_PATH + filePath));
            // Reached only after a successful read. A failed read is logged in a catch block below
            // and leaves the key absent.
            patternImageMap.put(key, baseImage);
        }
        catch (IOException e)
        {
            log.error("Failed to load preset image " + filePath);
        }
        catch (ImageReadException e)
        {
            log.error("Failed to load preset image " + filePath);
        }
    }

    private static void createPatternImage(String key, String filePath)
    {
        createPatternImage(key, filePath, null);
    }

    private static class PatternTransform
    {
        public int angle = 0;
        public double scale = 0.0;

        public PatternTransform()
        {
        }

        public PatternTransform(int angle, double scale)
        {
            this.scale = scale;
            this.angle = angle;
        }

        public BufferedImage apply(BufferedImage baseImage)
        {
            BufferedImage transformedImage = baseImage;

            // Scaling runs before rotation, so the rotation turns the already scaled image.
            if (this.scale != 0)
            {
                transformedImage = scaleImage(transformedImage);
            }
            if (this.angle != 0)
            {
                transformedImage = rotateImage(transformedImage);
            }

            return transformedImage;
        }

        private BufferedImage scaleImage(BufferedImage image)
        {
            // The destination keeps the source size. A scale of 2 therefore fills the tile with
            // the top-left half of the source in each direction, and a scale of 1.5 with the
            // top-left two thirds.
            BufferedImage newImage = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_ARGB);

            AffineTransform transform = new AffineTransform();

            transform.scale(this.scale, this.scale);

            // Scales with bicubic interpolation. filter writes into newImage and returns it.
            AffineTransformOp atop = new AffineTransformOp(transform, AffineTransformOp.TYPE_BICUBIC);
            return atop.filter(image, newImage);
        }

        private BufferedImage rotateImage(BufferedImage image)
        {
            AffineTransform transform = new AffineTransform();

            // Rotates by angle degrees around the image centre, using integer halves of the width
            // and height.
            transform.rotate(Math.toRadians(this.angle), image.getWidth() / 2, image.getHeight() / 2);

            AffineTransformOp atop = new AffineTransformOp(transform, AffineTransformOp.TYPE_BILINEAR);
            // With a null destination, AffineTransformOp creates a compatible image to hold the
            // result.
            return atop.filter(image, null);
        }
    }

    private static BufferedImage readImageResource(String name) throws IOException, ImageReadException
    {
        LoadStream loadStream = SystemWrapper.loadResource(name, SystemWrapper.ALL);

        Map<String, Object> params = new HashMap<String, Object>();
        // Decodes the resource through Apache Commons Imaging with an empty parameter map.
        BufferedImage imageData = Imaging.getBufferedImage(loadStream.getStream(), params);
        Diagnostics.throwIfDebug();
        // Closed once the image is decoded, since the BufferedImage holds its own pixel data.
        loadStream.close();

        return imageData;
    }

    private static BufferedImage cloneImage(BufferedImage bi)
    {
        ColorModel cm = bi.getColorModel();
        boolean isAlphaPremultiplied = cm.isAlphaPremultiplied();
        // copyData(null) allocates a new raster with the same pixels, so writing to the clone
        // leaves bi untouched.
        WritableRaster raster = bi.copyData(null);

        // Reuses the original color model and premultiplication flag, so the clone interprets its
        // pixels the same way.
        return new BufferedImage(cm, raster, isAlphaPremultiplied, null);
    }


}
