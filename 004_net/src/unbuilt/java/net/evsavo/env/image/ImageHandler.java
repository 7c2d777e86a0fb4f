package net.evsavo.env.image;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import net.evsavo.env.DebugTrap;
import net.evsavo.env.SystemWrapper;
import net.evsavo.format.htm.HtmlImage;
import net.evsavo.util.FullImage;
import net.evsavo.util.ImageInfo;

import org.apache.log4j.Logger;

/**
 * ImageHandler is a class to hide the differences between java 1.3 and java 1.4 image handling routines.
 */

public class ImageHandler {
    /**
     * These are resolved once in the static block. They are usable only when java14Available is
     * true.
     */
    private static Method bitmapToImageMethod = null;
    private static Method imageToBitmapMethod = null;
    private static Method bitmapToBitmapMethod = null;
    private static Method bitmapToBitmapExMethod = null;
    private static Method readBitmapHeaderMethod = null;
    private static boolean java14Available = false;

    private static Logger logger = Logger.getLogger(ImageHandler.class);

    static {
        if (logger.isDebugEnabled()) logger.debug("starting ImageHandler static initialization");
        // the java 1.4 handler is loaded and called by reflection
        if (SystemWrapper.isJava14()) {
            // we are running under 1.4
            try {
                // ImageHandler14 is loaded by name, so this class loads without it. Only
                // Exceptions are caught. A missing class or method leaves java14Available false,
                // and the 1.3 paths apply.
                Class imageHandlerClass = Class.forName("net.evsavo.env.image.ImageHandler14");
                bitmapToImageMethod = imageHandlerClass.getMethod("bitmapToImage", new Class[]{byte[].class, int.class});
                imageToBitmapMethod = imageHandlerClass.getMethod("imageToBitmap", new Class[]{BufferedImage.class, float.class, int.class});
                bitmapToBitmapMethod = imageHandlerClass.getMethod("bitmapToBitmap", new Class[]{FullImage.class, int.class});
                bitmapToBitmapExMethod = imageHandlerClass.getMethod("bitmapToBitmapEx", new Class[]{byte[].class, int.class, int[].class});
                readBitmapHeaderMethod = imageHandlerClass.getMethod("readBitmapHeader", new Class[]{byte[].class, int.class});
                // This is set last, so it is true only when all five lookups succeeded.
                java14Available = true;
            } catch (Exception e) {
                logger.warn("Could not call ImageHandler14 - exception: ", e);
            }
        }
        if (logger.isDebugEnabled()) logger.debug("completed ImageHandler static initialization");
    }

    /**
     * type must not be null. jpg, jpeg and png are accepted without 1.4. Other types need the
     * reflective handler and a nonzero type code.
     */
    public static boolean CanHandle(String type) {
        if (type.equalsIgnoreCase("jpg") || type.equalsIgnoreCase("jpeg") || type.equalsIgnoreCase("png"))
            return true;

        if (!java14Available)
            return false;

        return HtmlImage.stringToTypeNoError(type) != 0;
    }

    /**
     * Load an image from the packed array of bytes in RGB format in the specified format.
     *
     * @param bitmap    The binary RGB values of the bitmap.
     * @param fileType  The format of the bitmap.
     * @return          The newly created image.
     */
    public static BufferedImage bitmapToImage(byte bitmap[], int fileType) throws IOException {
        BufferedImage retImage = null;
        if (java14Available) {
            try {
                // The target is null because the handler methods are static.
                // handleReflectionFailure always throws, so the return below is reached only on
                // success.
                retImage = (BufferedImage)bitmapToImageMethod.invoke(null, new Object[]{bitmap, new Integer(fileType)});
            } catch (InvocationTargetException e) {
                handleReflectionFailure(e.getTargetException(), "bitmapToImage");
            } catch (Exception e) {
                handleReflectionFailure(e, "bitmapToImage");
            }
            return retImage;
        }
        // There is no 1.3 fallback for decoding.
        throw new UnsupportedOperationException("bitmapToImage not supported under java 1.3");
    }

    /**
     * Convert an image to a packed array of bytes (RGB values) in the specified format.
     *
     * @param image    The Image to convert.
     * @param dpi      The desired Dpi (if the new format
     *                 supports it), usually the dpi of the image.
     * @param fileType Desired image type (HtmlImage.TYPE_* value).
     * @return         The binary RGB values of the bitmap.
     */
    public static byte[] imageToBitmap(BufferedImage image, float dpi, int fileType) throws IOException {
        if (java14Available) {
            try {
                byte[] img = (byte[])imageToBitmapMethod.invoke(null, new Object[]{image, new Float(dpi), new Integer(fileType)});
                return img;
            } catch (InvocationTargetException e) {
                handleReflectionFailure(e.getTargetException(), "imageToBitmap");
            } catch (Exception e) {
                handleReflectionFailure(e, "imageToBitmap");
            }
        }
        // This is reached only without 1.4. ImageHandler13 accepts only type 1 and throws for
        // anything else.
        return ImageHandler13.imageToBitmap(image, dpi, fileType);
    }

    /**
     * Convert an image to a packed array of bytes (RGB values) in the specified format.
     *
     * @param image    The Image to convert.
     * @param fileType Desired image type (HtmlImage.TYPE_* value).
     * @return         The binary RGB values of the bitmap.
     */
    public static FullImage bitmapToBitmap(FullImage image, int fileType) throws IOException {
        // The same instance is returned, not a copy.
        if (image.getFormat() == fileType)
            return image;   // no change

        if (java14Available) {
            try {
                FullImage img = (FullImage)bitmapToBitmapMethod.invoke(null, new Object[]{image, new Integer(fileType)});
                return img;
            } catch (InvocationTargetException e) {
                handleReflectionFailure(e.getTargetException(), "bitmapToBitmap");
            } catch (Exception e) {
                handleReflectionFailure(e, "bitmapToBitmap");
            }
        }
        throw new UnsupportedOperationException("bitmapToBitmap not supported under java 1.3");
    }

    /**
     * Convert an image to WMF data.
     *
     * @param image     The image to convert.
     * @return          The WMF data.
     */
    public static byte[] bitmapToWmf(FullImage image, int fileType, int dpiX) throws IOException {
        return ImageInfoReader.process(image, fileType, dpiX);
    }

    /**
     * Convert an image to a packed array of bytes (RGB values) in the specified format.
     * Format codes: 6 = WMF, 7 = compressed WMF, 8 = EMF, 9 = compressed EMF.
     *
     * @param bitmap    The bitmap read in - it's format is in fileType.
     * @param fileType  The current format.
     * @param formats   A list of possible formats. The first one is used if the image has to be rendered.
     * @param dpiX      The dpi in the horizontal direction.
     * @param dpiY      The dpi in the vertical direction.
     * @param defaultX  The target width for vector images - the bitmap width if there is a conversion.
     * @param defaultY  The target height for vector images - the bitmap height if there is a conversion.
     * @return          The converted image.
     */
    public static FullImage bitmapToBitmap(byte[] bitmap, int fileType, int formats[], int dpiX, int dpiY, int defaultX, int defaultY) throws IOException {
        // Vector formats are handled here whether or not 1.4 is available. The order is: exact
        // match, then compression toggle, then rendering. Rendering uses formats[0], so formats
        // must be non-empty when no vector match is found.
        if (((fileType == 6) || (fileType == 7) ||
                (fileType == 8) || (fileType == 9))) {
            // if one of formats is same type, just return this
            for (int i = 0; i < formats.length; i++) {
                if (formats[i] == fileType) {
                    // The stored bytes keep their compression. Only the copy used to read the size
                    // is decompressed.
                    byte[] image = bitmap;
                    if ((fileType == 9) || (fileType == 7))
                        image = decompressWmf(bitmap);
                    ImageInfo iinf = ImageInfoReader.read(new ByteArrayInputStream(image), dpiX, dpiY);
                    // A size of -1 means the header gave none, so the caller's defaults are used.
                    return new FullImage((iinf.getSizeX() == -1) ? defaultX : iinf.getSizeX(), (iinf.getSizeY() == -1) ? defaultY : iinf.getSizeY(),
                            dpiX, dpiY, fileType, bitmap);
                }
            }
            // For an uncompressed source, the compressed variant is accepted by gzipping the data.
            // Example: fileType 8 with formats {9} returns gzipped bytes as format 9.
            if ((fileType == 8) || (fileType == 6)) {
                int zType = 0;
                if (fileType == 8)
                    zType = 9;
                else
                    zType = 7;
                for (int i = 0; i < formats.length; i++) {
                    if (formats[i] == zType) {
                        ImageInfo iinf = ImageInfoReader.read(new ByteArrayInputStream(bitmap), dpiX, dpiY);
                        byte[] out = gzip(bitmap);
                        return new FullImage((iinf.getSizeX() == -1) ? defaultX : iinf.getSizeX(), (iinf.getSizeY() == -1) ? defaultY : iinf.getSizeY(),
                                dpiX, dpiY, zType, out);
                    }
                }
            }
            // For a compressed source, the data is decompressed, and bitmap now holds the plain
            // bytes, which the render step below also uses. Example: fileType 7 with formats {6}
            // returns format 6.
            if ((fileType == 9) || (fileType == 7)) {
                bitmap = decompressWmf(bitmap);
                int zType = 0;
                if (fileType == 9)
                    zType = 8;
                else
                    zType = 6;
                for (int i = 0; i < formats.length; i++) {
                    if (formats[i] == zType) {
                        ImageInfo iinf = ImageInfoReader.read(new ByteArrayInputStream(bitmap), dpiX, dpiY);
                        return new FullImage((iinf.getSizeX() == -1) ? defaultX : iinf.getSizeX(), (iinf.getSizeY() == -1) ? defaultY : iinf.getSizeY(),
                                dpiX, dpiY, zType, bitmap);
                    }
                }
            }

            // we get here, we may have vector but we can't convert - render it and convert as bitmap
            byte[] newImage = imageToBitmap(ImageInfoReader.process(new ByteArrayInputStream(bitmap), dpiX, dpiY, defaultX, defaultY),
                    dpiX, formats[0]);
            // The rendered result is sized at defaultX by defaultY, not at the vector's own size.
            return new FullImage(defaultX, defaultY, dpiX, dpiY, formats[0], newImage);
        }

        if (java14Available) {
            try {
                FullImage img = (FullImage)bitmapToBitmapExMethod.invoke(null, new Object[]{bitmap, new Integer(fileType), formats});
                return img;
            } catch (InvocationTargetException e) {
                handleReflectionFailure(e.getTargetException(), "bitmapToBitmap");
            } catch (Exception e) {
                handleReflectionFailure(e, "bitmapToBitmap");
            }
        }
        // Without 1.4 the formats list is ignored, and ImageHandler13 picks the format itself.
        return ImageHandler13.bitmapToBitmap(bitmap);
    }

    /**
     * This always throws. RuntimeException and IOException are rethrown unchanged. Other checked
     * exceptions and Errors become an IOException whose text holds the class, message and stack
     * trace.
     */
    private static void handleReflectionFailure(Throwable e, String method) throws IOException {
        if (e instanceof RuntimeException)
            throw (RuntimeException)e;
        else if (e instanceof IOException)
            throw (IOException)e;

        StringBuffer context = new StringBuffer("Exception " + e.getClass().getName() + " on " + method);
        context.append("\nError: ").append(e.getMessage());
        StringWriter traceWriter = new StringWriter();
        e.printStackTrace(new PrintWriter(traceWriter));
        context.append("\nStack: ").append(traceWriter.toString());
        throw new IOException(context.toString());
    }

    /**
     * Get information about an image file (it's depth, size, etc.).
     *
     * @param bitmap    The image data.
     * @param fileType  The format the data is in currently (0 to detect it).
     * @param dpiX      The horizontal dpi.
     * @param dpiY      The vertical dpi.
     * @return          net.evsavo.util.ImageInfo filled in for the uncompressed image.
     */
    public static ImageInfo readBitmapHeader(byte[] bitmap, int fileType, int dpiX, int dpiY) throws IOException {
        // A fileType of 0 means detect the format from the data.
        if (fileType == 0)
            fileType = ImageHandler.getFileFormat(bitmap);
        byte[] image = bitmap;

        // The size is read from the decompressed bytes, but the returned ImageInfo keeps the
        // compressed fileType.
        if ((fileType == 9) || (fileType == 7))
            image = decompressWmf(bitmap);
        if (((fileType == 6) || (fileType == 7) ||
                (fileType == 8) || (fileType == 9))) {
            ImageInfo iinf = ImageInfoReader.read(new ByteArrayInputStream(image), dpiX, dpiY);
            return new ImageInfo(iinf.getSizeX(), iinf.getSizeY(), dpiX, dpiY, fileType);
        }

        if (java14Available) {
            try {
                ImageInfo img = (ImageInfo)readBitmapHeaderMethod.invoke(null, new Object[]{image, new Integer(fileType)});
                return img;
            } catch (InvocationTargetException e) {
                handleReflectionFailure(e.getTargetException(), "readBitmapHeader");
            } catch (Exception e) {
                handleReflectionFailure(e, "readBitmapHeader");
            }
        }
        return ImageHandler13.readBitmapHeader(image);
    }

    /**
     * Determine the format of the given image.
     *
     * @param data  The image data (may be gzip compressed).
     * @return      The format it is in, or 0 if unknown.
     */
    public static int getFileFormat(byte[] data) {
        // if too short, return unknown
        if (data.length < 44)
            return 0;

        // is it zipped - if yes, unzip it
        boolean zip = (data[0] == 0x1f) && (data[1] == (byte)0x8b);
        // 1F 8B is the gzip magic number.
        if (zip) {
            try {
                data = ImageHandler.decompressWmf(data); // the real format is still compressed
            } catch (IOException e) {
                // Corrupt gzip data is reported as unknown.
                return 0;
            }
        }

        // placeable WMF: first four bytes are D7 CD C6 9A
        // EMF: " EMF" signature at offset 40
        if ((data[0] == -41) && (data[1] == -51) && (data[2] == -58) && (data[3] == -102))
            return zip ? 7 : 6;
        // Offsets 40 to 43 are covered by the 44-byte minimum for uncompressed input.
        if ((data[40] == ' ') && (data[41] == 'E') && (data[42] == 'M') && (data[43] == 'F'))
            return zip ? 9 : 8;

        // The zip flag only affects the vector formats. A gzipped raster is reported as its plain
        // type.
        if ((data[0] == 'B') && (data[1] == 'M'))
            return 4; // windows BMP/DIB: first two characters are BM
        if (((byte)data[0] == (byte)0xff) && ((byte)data[1] == (byte)0xd8))
            return 2; // JPEG: first two bytes are FFD8
        if ((data[0] == 'G') && (data[1] == 'I') && (data[2] == 'F') && (data[3] == '8') && (data[4] == '9') && (data[5] == 'a'))
            return 5; // GIF: first six bytes are GIF89a
        if (((byte)data[0] == (byte)0x89) && (data[1] == 'P') && (data[2] == 'N') && (data[3] == 'G'))
            return 1; // PNG: 89 50 4e 47
        if (((data[0] == 'I') && (data[1] == 'I')) || ((data[0] == 'M') && (data[1] == 'M') && (data[2] == 42) && (data[3] == 0)))
            return 3; // TIFF

        DebugTrap.check();
        return 0;
    }

    /**
     * Compress one byte array and return it.
     *
     * @param inBytes   The data to compress.
     * @return          The compressed data.
     */
    private static byte[] gzip(byte[] inBytes)
            throws IOException {

        ByteArrayInputStream inStrean = new ByteArrayInputStream(inBytes);
        ByteArrayOutputStream outBytes = new ByteArrayOutputStream();
        OutputStream out = new GZIPOutputStream(outBytes);

        byte[] buffer = new byte[4096];
        while (true) {
            int len = inStrean.read(buffer, 0, buffer.length);
            if (len == -1)
                break;
            out.write(buffer, 0, len);
        }
        // close writes the gzip trailer. Reading outBytes before close would give an incomplete
        // stream.
        out.close();

        return outBytes.toByteArray();
    }

    /**
     * Decompress one byte array and return it.
     *
     * @param inBytes   The data to uncompress.
     * @return          The uncompressed data.
     */
    public static byte[] decompressWmf(byte[] inBytes)
            throws IOException {

        ByteArrayOutputStream outBytes = new ByteArrayOutputStream();
        // This is used for both compressed WMF and compressed EMF. Input without a gzip header
        // throws IOException here.
        GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(inBytes));

        byte[] buffer = new byte[4096];
        while (true) {
            int len = in.read(buffer, 0, buffer.length);
            if (len == -1)
                break;
            outBytes.write(buffer, 0, len);
        }

        return outBytes.toByteArray();
    }
}
