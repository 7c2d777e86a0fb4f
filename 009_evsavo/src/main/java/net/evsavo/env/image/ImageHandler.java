/*
 * Identifies, converts and encodes images held as byte arrays, using integer format codes (1 png,
 * 2 jpeg, 3 tiff, 4 bmp, 5 gif, 6 wmf, 7 gzipped wmf, 8 emf, 9 gzipped emf). A static initializer
 * reads three properties once and fixes the ImageIO cache setting, an optional class-wide lock
 * around decoding, and an optional forced output format. Metafile conversion in the seven-argument
 * bitmapToBitmap picks a gzipped or plain copy of the metafile bytes, or renders it through
 * MetafileReader. Every other conversion goes through bitmapToBitmapEx and loadFullImage, which
 * read the header and re-encode only when the detected format is not accepted. Encoding uses
 * Commons Imaging first and falls back to ImageIO when it raises a write error.
 */
package net.evsavo.env.image;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.imageio.ImageIO;

import net.evsavo.format.htm.HtmlImage;
import net.evsavo.util.FullImage;
import net.evsavo.util.ImageInfo;
import net.evsavo.util.metafile.MetafileReader;
import net.evsavo.util.metafile.WmfRenderer;
import net.evsavo.xmlreport.EvsavoReports;

import org.apache.commons.imaging.ImageFormat;
import org.apache.commons.imaging.ImageFormats;
import org.apache.commons.imaging.ImageReadException;
import org.apache.commons.imaging.ImageWriteException;
import org.apache.commons.imaging.Imaging;
import org.apache.commons.imaging.PixelDensity;
import org.apache.commons.lang.ArrayUtils;
import org.apache.log4j.Logger;

/**
 * <p>Handles reading, converting and writing images.</p>
 * <p>When no target format is given, images are converted to PNG.</p>
 *
 * Format codes: 0=unknown, 1=png, 2=jpeg, 3=tiff, 4=bmp, 5=gif, 6=wmf, 7=gzipped wmf, 8=emf, 9=gzipped emf.
 */
public class ImageHandler {
    /**
     * Read by the static initializer and passed to ImageIO again before each conversion and header
     * read; it stays false unless iio.cache is set to "on".
     */
    private static boolean cacheEnabled = false;
    /**
     * When true, bitmapToBitmapEx and readBitmapHeader run their decoding while holding the
     * ImageHandler class lock, so only one thread decodes at a time.
     */
    private static boolean decoderSemaphoreEnabled = false;

    /**
     * When set, all bitmaps are written in this format (1=png, 2=jpeg, 3=tiff, 4=bmp, 5=gif).
     */
    private static int[] forcedBitmapFormat = null;

    /**
     * The static initializer uses this logger, so it must be declared above the static block.
     */
    private static Logger log = Logger.getLogger(ImageHandler.class);

    static {
        // Only the exact values "on" and "off" are accepted, and the comparison is case-sensitive.
        // Any other value throws from the static initializer, so the class fails to initialize.
        String s = EvsavoReports.getProperty("iio.cache");
        if (s != null) {
            if (s.equals("off"))
                cacheEnabled = false;
            else if (s.equals("on"))
                cacheEnabled = true;
            else
                throw new IllegalArgumentException("iio.cache=" + s + " must be on or off");
        }
        ImageIO.setUseCache(cacheEnabled);// this alters memory use
        if (cacheEnabled)
            log.info("IIO cache turned on");
        else
            log.info("IIO cache turned off");

        // Same on/off rule as iio.cache, and the default is off; only the enabled state is logged.
        s = EvsavoReports.getProperty("decoder.semaphore");
        if (s != null) {
            if (s.equals("off"))
                decoderSemaphoreEnabled = false;
            else if (s.equals("on"))
                decoderSemaphoreEnabled = true;
            else
                throw new IllegalArgumentException("decoder.semaphore=" + s + " must be on or off");
        }
        if (decoderSemaphoreEnabled)
            log.info("decoder semaphore turned on. Image decoding will be single threaded.");

        // Unlike the two switches above, this value is lowercased and trimmed before matching. It
        // is stored as a one-element array so bitmapToBitmapEx can substitute it directly for the
        // caller's list of accepted formats.
        s = EvsavoReports.getProperty("force.bitmap.format");
        if (null != s) {
            s = s.toLowerCase().trim();

            forcedBitmapFormat = new int[1];
            if (s.equals("bmp"))
                forcedBitmapFormat[0] = 4;
            else if (s.equals("gif"))
                forcedBitmapFormat[0] = 5;
            else if (s.equals("jpeg"))
                forcedBitmapFormat[0] = 2;
            else if (s.equals("png"))
                forcedBitmapFormat[0] = 1;
            else if (s.equals("tiff"))
                forcedBitmapFormat[0] = 3;
            else {
                throw new IllegalArgumentException("force.bitmap.format=" + s + " must be bmp, gif, jpeg, png, or tiff");
            }
            log.info("All bitmaps will be written in the " + s + " format.");
        }
    }

    /**
     * Returns true if we can load the image with this extension.
     *
     * @param ext image file extension.
     * @return true if we can load the image, false if not.
     */
    public static boolean CanHandle(String ext) {
        // Returns true whenever HtmlImage maps the extension to a nonzero code, and 0 is the
        // unknown code.
        return (HtmlImage.stringToTypeNoError(ext) != 0);
    }

    /**
     * Load a bitmap from bytes and return an image.
     */
    public static BufferedImage bitmapToImage(byte[] bitmap, int format) throws IOException {
        try {
            // Commons Imaging finds the type from the bytes themselves; its read error is rethrown
            // as ImageReadFailure, which is an IOException.
            return Imaging.getBufferedImage(bitmap);
        } catch (ImageReadException e) {
            throw new ImageReadFailure(e);
        }
    }

    /**
     * Saves an image as a bitmap.
     *
     * @param img           image to encode.
     * @param dpi           number of dpi for the final image.
     * @param pixelFormat   target format for this bitmap
     * @return data for the resulting bitmap.
     * @throws IOException if there is an error creating the bitmap.
     */
    public static byte[] imageToBitmap(BufferedImage img, float dpi, int pixelFormat) throws IOException {
        // Metafile codes 6 to 9 make toImageFormat throw UnsupportedOperationException, so
        // pixelFormat must be a bitmap code.
        ImageFormat imageFormat = toImageFormat(pixelFormat);
        // Converts dots per inch to pixels per metre and rounds up. For example, 96 dpi gives 96 /
        // 0.0254 = 3779.53, which becomes 3780.
        double pixelsPerMeter = Math.ceil(dpi / 0.0254f);
        PixelDensity pixelDensity = PixelDensity.createFromPixelsPerMetre(pixelsPerMeter, pixelsPerMeter);

        Map<String,Object> params = new HashMap<>();
        params.put("PIXEL_DENSITY", pixelDensity);

        try {
            // If Commons Imaging cannot write this format, ImageIO is tried with the same format
            // name. That fallback drops the pixel-density parameter, and ImageWriteFailure is
            // thrown when ImageIO finds no writer.
            return Imaging.writeImageToBytes(img, imageFormat, params);
        } catch (ImageWriteException iwex) {
            ByteArrayOutputStream stm;
            stm = new ByteArrayOutputStream();

            if (!ImageIO.write(img, imageFormat.getName(), stm))
                throw new ImageWriteFailure(new Exception("Can't convert image!"));

            return stm.toByteArray();
        }
    }

    /**
     * Convert a FullImage bitmap from one bitmap format to another.
     *
     * @param fimg    original bitmap.
     * @param format  desired format.
     * @return new bitmap with the desired format.
     * @throws IOException if there's an error encoding the bitmap.
     */
    public static FullImage bitmapToBitmap(FullImage fimg, int format) throws IOException {
        // short circuit non-conversions
        if (fimg.getFormat() == format)
            return fimg;

        // Wraps the single target in an array, so a forced bitmap format still overrides it inside
        // bitmapToBitmapEx.
        return bitmapToBitmapEx(fimg.getData(), fimg.getFormat(), new int[]{format});
    }

    /**
     * Convert a bitmap from one bitmap format to another.
     *
     * @param bitmap       original bitmap.
     * @param origFormat   format of the original bitmap.
     * @param formats      desired formats.
     * @return new image with the correct formats and data. Will have size set correctly as well.
     * @throws IOException if there's an error decoding the image.
     */
    public static FullImage bitmapToBitmapEx(byte[] bitmap, int origFormat, int[] formats) throws IOException {
        ImageIO.setUseCache(cacheEnabled); // not sure this does anything
        // A configured force.bitmap.format replaces whatever list the caller passed.
        if (forcedBitmapFormat != null)
            formats = forcedBitmapFormat;

        if (!decoderSemaphoreEnabled) {
            return loadFullImage(bitmap, origFormat, formats);
        } else {
            // Holding the class lock serializes decoding with every other locked call in this
            // class, including readBitmapHeader.
            synchronized (ImageHandler.class) {
                return loadFullImage(bitmap, origFormat, formats);
            }
        }
    }


    /**
     * Creates a metafile (as an embedded bitmap) for any format supported.
     *
     * @param fimg        image we are creating a metafile from. This might be in a metafile format, i.e. we
     *                    will extract the enclosed pixels.
     * @return Metafile for the image.
     * @throws IOException if there is a problem creating the metafile or extracting the bitmap.
     */
    public static byte[] bitmapToWmf(FullImage fimg, int metafileWidth, int metafileHeight) throws IOException {
        // Delegates entirely to WmfRenderer.
        return WmfRenderer.createMetafile(fimg, metafileWidth, metafileHeight);
    }

    /**
     * Generate a FullImage object for any valid bitmap. FullImage.getFormat() will
     * be set to one of the desired formats.<br/>
     * This is an extension of bitmapToBitmapEx, but it converts WMF/EMF/GZWMF/GZEMF properly.
     */
    public static FullImage bitmapToBitmap(byte[] bitmap, int origFormat, int[] formats, int dpiX, int dpiY, int defaultWidth, int defaultHeight) throws IOException {
        // 9 = gzipped emf, 7 = gzipped wmf, 8 = emf, 6 = wmf
        if ((origFormat != 9) && (origFormat != 7) &&
            (origFormat != 8) && (origFormat != 6))
            return bitmapToBitmapEx(bitmap, origFormat, formats);

        // see if they want one of the formats we already have (nothing to do but return what we have)
        for (int ii = 0; ii < formats.length; ii++) {
            // An exact match returns the input bytes unchanged, still compressed for codes 7 and
            // 9. Decompression happens here only so the size can be read.
            if (formats[ii] == origFormat) {
                byte[] wmfdata = bitmap;
                if ((origFormat == 9) || (origFormat == 7))
                    wmfdata = decompressWmf(bitmap);

                ImageInfo tii = MetafileReader.readImageInfo(new ByteArrayInputStream(wmfdata), dpiX, dpiY);
                // A size of -1 from MetafileReader means the metafile gave no size, so the
                // caller's default width or height is used instead.
                return new FullImage((tii.getSizeX() == -1) ? defaultWidth : tii.getSizeX(), (tii.getSizeY() == -1) ? defaultHeight : tii.getSizeY(), dpiX, dpiY, origFormat, bitmap);
            }
        }

        // Tried only after no exact match was found. A plain metafile whose gzipped code is
        // accepted (6 becomes 7, 8 becomes 9) is compressed and returned.
        if ((origFormat == 8) || (origFormat == 6)) {
            // uncompressed metafile: see if they accept the compressed version
            int foundformat = (origFormat == 8) ? 9 : 7;
            for (int ii = 0; ii < formats.length; ii++) {
                if (formats[ii] == foundformat) {
                    ImageInfo tii = MetafileReader.readImageInfo(new ByteArrayInputStream(bitmap), dpiX, dpiY);
                    byte[] wmfdata = gzipCompress(bitmap);

                    return new FullImage((tii.getSizeX() == -1) ? defaultWidth : tii.getSizeX(), (tii.getSizeY() == -1) ? defaultHeight : tii.getSizeY(), dpiX, dpiY, foundformat, wmfdata);
                }
            }
        }

        // compressed metafile: decompress it and see if they accept the uncompressed version
        if ((origFormat == 9) || (origFormat == 7)) {
            // The decompressed bytes replace bitmap, so the rendering step below always works on
            // plain metafile data.
            bitmap = decompressWmf(bitmap);

            int foundformat = (origFormat == 9) ? 8 : 6;
            for (int ii = 0; ii < formats.length; ii++) {
                if (formats[ii] == foundformat) {
                    ImageInfo tii = MetafileReader.readImageInfo(new ByteArrayInputStream(bitmap), dpiX, dpiY);
                    return new FullImage((tii.getSizeX() == -1) ? defaultWidth : tii.getSizeX(), (tii.getSizeY() == -1) ? defaultHeight : tii.getSizeY(), dpiX, dpiY, foundformat, bitmap);
                }
            }
        }

        // render the (uncompressed) metafile into the first requested bitmap format
        byte[] wmfdata = imageToBitmap(MetafileReader.readImage(new ByteArrayInputStream(bitmap), dpiX, dpiY, defaultWidth, defaultHeight), dpiX, formats[0]);
        return new FullImage(defaultWidth, defaultHeight, dpiX, dpiY, formats[0], wmfdata);
    }

    /**
     * Load an image (actually PNG) from bytes, then write it out at a scaled resolution.
     * Currently used to scale down images so they don't take up so much memory.
     */
    public static ByteArrayOutputStream rescalePNG(byte[] bitmap, double dpi) throws IOException {
        ByteArrayOutputStream stm;
        stm = new ByteArrayOutputStream();

        Map<String,Object> params = new HashMap<>();
        // The same density is passed both when reading and when writing, so the PNG output carries
        // the requested dpi.
        params.put("PIXEL_DENSITY", PixelDensity.createFromPixelsPerInch(dpi, dpi));

        try {
            BufferedImage bi = Imaging.getBufferedImage(bitmap, params);
            Imaging.writeImage(bi, stm, ImageFormats.PNG, params);
        } catch (ImageWriteException iw) {
            // Only the message of the Commons Imaging exception is kept; the cause is not chained.
            throw new IOException("Image write error: " + iw.getMessage());
        } catch (ImageReadException ir) {
            throw new IOException("Image read error: " + ir.getMessage());
        }

        return stm;
    }

    /**
     * Simply read the header for data about the image, not the image itself.
     *
     * @param bitmap   bitmap to read.
     * @param format   0 for unknown.
     * @param dpiX,dpiY (dpiX, dpiY should usually be the same, but don't have to be)
     *                 Used to estimate the width and height for vector file formats. Otherwise ignored.
     */
    public static ImageInfo readBitmapHeader(byte[] bitmap, int format, int dpiX, int dpiY) throws IOException {
        // Format 0 means unknown, so the code is detected from the magic bytes.
        if (format == 0)
            format = getFileFormat(bitmap);

        // if compressed, pull out the uncompressed wmf data
        if ((format == 9) || (format == 7)) {
            bitmap = decompressWmf(bitmap);
        }

        if ((format == 9) || (format == 8) ||
            (format == 7) || (format == 6)) {
            // For metafiles the dpi values only estimate the size. The returned info carries the
            // caller's dpi and the original code, so a gzipped input still reports 7 or 9.
            ImageInfo tii = MetafileReader.readImageInfo(new ByteArrayInputStream(bitmap), dpiX, dpiY);
            return new ImageInfo(tii.getSizeX(), tii.getSizeY(), dpiX, dpiY, format);
        }

        // For bitmaps the dpi arguments are ignored, and the format comes from what Commons
        // Imaging detects.
        return readBitmapHeader(bitmap, format);
    }

    /**
     * Simply read the header for data about the image, not the image itself.
     *
     * @param bitmap     bitmap to read headers from.
     * @param format   0 for unknown.
     */
    public static ImageInfo readBitmapHeader(byte[] bitmap, int format) throws IOException {
        // Same lock rule as bitmapToBitmapEx, so header reads and conversions never overlap when
        // the semaphore is on.
        ImageIO.setUseCache(cacheEnabled); // not sure this does anything

        if (!decoderSemaphoreEnabled) {
            return _readBitmapHeader(bitmap, format);
        } else {
            synchronized (ImageHandler.class) {
                return _readBitmapHeader(bitmap, format);
            }
        }
    }


    /**
     * Find the format for an image file (as the format coded into the HtmlImage class).
     *
     * @param image file image.
     * @return the image type, as coded into the Image.
     */
    public static int getFileFormat(byte[] image) {
        // At least 44 bytes are required because the EMF test below reads bytes 40 to 43.
        if (image.length < 44)
            return 0;

        boolean zipped = false;
        if ((image[0] == (byte) 0x1F) && (image[1] == (byte) 0x8B)) { // gzip magic number
            try {
                // Gzipped data is decompressed first so the same signature tests can tell WMF from
                // EMF. Data that cannot be decompressed returns 0 rather than throwing.
                image = decompressWmf(image);
            } catch (IOException ioe) {
                return 0;
            }
            zipped = true;
        }

        // see if a WMF file.
        if ((image[0] == (byte) 0xD7) && (image[1] == (byte) 0xCD) && (image[2] == (byte) 0xC6) && (image[3] == (byte) 0x9A)) { // 215, 205, 198, 154 = 0xD7, 0xCD, 0xC6, 0x9A
            // The zipped flag turns a WMF result into 7 and an EMF result into 9. The bitmap tests
            // below ignore the flag.
            return zipped ? 7 : 6;
        }

        // see if a EMF file.
        if ((image[40] == (byte) 32) && (image[41] == (byte) 69) && (image[42] == (byte) 77) && (image[43] == (byte) 70)) { // 32, 69, 77, 70 = " EMF"
            return zipped ? 9 : 8;
        }

        // see if a BMP file.
        if ((image[0] == 'B') && (image[1] == 'M')) // 0x42 and 0x4D= 66, 77=BM
            return 4;

        // see if a JPEG file.
        if ((image[0] == (byte) 255) && (image[1] == (byte) 216)) // 0xFF, 0xD8
            return 2;

        // see if a GIF file.
        if ((image[0] == 'G') && (image[1] == 'I') && (image[2] == 'F') && (image[3] == '8') && (image[4] == '9') && (image[5] == 'a')) // 0x47='G', 0x49='I', 0x46='F', 0x38='8', 0x39='9', 0x61='a'
            return 5;

        // see if a PNG file.
        if ((image[0] == (byte) 0x89) && (image[1] == (byte) 0x50) && (image[2] == (byte) 0x4E) && (image[3] == (byte) 0x47)) // 137, 80, 78, 71 = 0x89, 0x50, 0x4E, 0x47
            return 1;

        // see if a TIFF file.
        // II
        // MM 0x4D, 0x4D, 0x00, 0x2A
        if (((image[0] == 'I') && (image[1] == 'I')) || (((image[0] == 'M') && (image[1] == 'M')) && (image[2] == (byte) 0x00) && (image[3] == (byte) 0x2A)))
            return 3;

        // Nothing matched, so the format is unknown.
        return 0;
    }

    /**
     * Used when a plain metafile is accepted only in gzipped form. Closing the gzip stream writes
     * the gzip trailer, so the close must come before toByteArray.
     */
    private static byte[] gzipCompress(byte[] bitmap) throws IOException {
        ByteArrayInputStream bais = new ByteArrayInputStream(bitmap);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        GZIPOutputStream gzos = new GZIPOutputStream(baos);
        int len;
        byte[] buf = new byte[4096];
        while ((len = bais.read(buf, 0, buf.length)) != -1) {
            gzos.write(buf, 0, len);
        }
        gzos.close();
        return baos.toByteArray();
    }

    /**
     * Inflates the whole gzip stream into memory in 4096-byte chunks. It is used for both WMF and
     * EMF data despite the name.
     */
    public static byte[] decompressWmf(byte[] wmfdata) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int len;
        GZIPInputStream gzis = new GZIPInputStream(new ByteArrayInputStream(wmfdata));
        byte[] buf = new byte[4096];
        while ((len = gzis.read(buf, 0, buf.length)) != -1) {
            baos.write(buf, 0, len);
        }
        return baos.toByteArray();
    }

    /**
     * Adjust the extension of a file name to reflect the proper file type.
     *
     * @param filename original filename to base the fixed name from.
     * @param image    image content, to read the file format from. This is assumed to have correctly defined content.
     * @return fixed (properly ext) filename. If the image content can't be read, the original filename
     *         is returned unchanged.
     */
    public static String ensureCorrectExtension(String filename, byte[] image) {
        try {
            // The 96 dpi values only affect metafile size estimates, which this method does not
            // use.
            ImageInfo imageInfo = readBitmapHeader(image, 0, 96, 96);
            // A name with no dot is treated as if the whole name were the extension, because
            // lastIndexOf returns -1 and substring starts at 0.
            int format = HtmlImage.stringToTypeNoError(filename.substring(filename.lastIndexOf('.') + 1));
            // When the codes differ, everything after the last dot is replaced with HtmlImage's
            // string for the detected code. A name with no dot instead gets a dot and that string
            // appended.
            if (format != imageInfo.getFormat())
                filename = (filename.lastIndexOf('.') < 0 ? filename + "." : filename.substring(0, filename.lastIndexOf('.') + 1)) + HtmlImage.typeToStr(imageInfo.getFormat());
        } catch (IOException e) {
            // ok, ignore
        }
        // Any read failure leaves the original filename unchanged.
        return filename;
    }


    /**
     * Load a BufferedImage from the bitmap data, and return the original image (if it's an allowed format)
     * or the image converted to the first allowed format (PNG if none are given).
     */
    private static FullImage loadFullImage(byte[] bitmap, int origFormat, int[] formats) throws IOException {
        // Called without the class lock; bitmapToBitmapEx takes the lock itself when the semaphore
        // is on. The detected format replaces origFormat.
        ImageInfo tii = _readBitmapHeader(bitmap, origFormat);

        // An empty or missing list of formats defaults to PNG.
        if ((formats == null) || (formats.length < 1))
            formats = new int[]{1};

        // If the detected format is accepted, the original bytes are returned as they are.
        // Otherwise they are re-encoded as formats[0], keeping the size and dpi from the header.
        if (!ArrayUtils.contains(formats, tii.getFormat())) {
            ImageFormat format = toImageFormat(formats[0]);
            tii = new ImageInfo(tii.getSizeX(), tii.getSizeY(), tii.getDpiX(), tii.getDpiY(), formats[0]);

            try {
                // Encoding is attempted with no pixel-density parameters.
                bitmap = Imaging.writeImageToBytes(Imaging.getBufferedImage(bitmap), format, null);
            } catch (ImageReadException iwex) {
                throw new ImageReadFailure(iwex);
            } catch (ImageWriteException iwex) {
                // Commons Imaging writes no JPEG: ImageIO writes it, from an image without alpha.
                BufferedImage img = bitmapToImage(bitmap, origFormat);
                ByteArrayOutputStream stm = new ByteArrayOutputStream();
                if (!ImageIO.write(formats[0] == 2 ? removeAlpha(img) : img, format.getName(), stm))
                    throw new ImageWriteFailure(iwex);
                bitmap = stm.toByteArray();
            }
        }

        return new FullImage(tii, bitmap);
    }

    /**
     * Returns the same object when there is no alpha channel. Otherwise the image is drawn onto an
     * opaque RGB image with a white background, so fully transparent pixels come out white.
     */
    private static BufferedImage removeAlpha(BufferedImage img) {
        if (!img.getColorModel().hasAlpha())
            return img;
        BufferedImage rgbImage = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = rgbImage.createGraphics();
        g.drawImage(img, 0, 0, Color.WHITE, null);
        g.dispose();
        return rgbImage;
    }

    /**
     * Simple read the header for data about the image, not the image itself.
     */
    public static ImageInfo _readBitmapHeader(byte[] bitmap, int format) throws IOException {
        org.apache.commons.imaging.ImageInfo imageInfo;
        try {
            imageInfo = Imaging.getImageInfo(bitmap);
        } catch (ImageReadException ire) {
            throw new ImageReadFailure(ire);
        }

        int sizeX        = imageInfo.getWidth();
        int sizeY        = imageInfo.getHeight();
        int dpiX         = imageInfo.getPhysicalWidthDpi();
        // A physical dpi of 0 is stored as -1.
        if (dpiX == 0) dpiX = -1;
        int dpiY         = imageInfo.getPhysicalHeightDpi();
        if (dpiY == 0) dpiY = -1;

        format = toFormatCode(imageInfo.getFormat());

        return new ImageInfo(sizeX, sizeY, dpiX, dpiY, format);
    }

    /**
     * Maps this class's codes to Commons Imaging formats. Code 0 maps to UNKNOWN, metafile codes
     * throw UnsupportedOperationException, and any other unlisted code throws
     * IllegalArgumentException.
     */
    private static ImageFormat toImageFormat(int format) {
        switch (format) {
        case 4:
            return ImageFormats.BMP;
        case 5:
            return ImageFormats.GIF;
        case 9:
            // fall-thru
        case 7:
            // fall-thru
        case 8:
            // fall-thru
        case 6:
            throw new UnsupportedOperationException("Metafile images are not supported by " +
                "Apache Commons Imaging, therefore, they should be handled elsewhere in " +
                "the Evsavo engine.");
        case 2:
            return ImageFormats.JPEG;
        case 1:
            return ImageFormats.PNG;
        case 3:
            return ImageFormats.TIFF;
        case 0:
            return ImageFormats.UNKNOWN;
        default:
            throw new IllegalArgumentException(
                String.format("format %s is not a valid format", format)
            );
        }
    }

    /**
     * The reverse mapping. Any format outside the five listed bitmaps maps to 0, the unknown code.
     */
    private static int toFormatCode(ImageFormat imageFormat) {
        switch ((ImageFormats) imageFormat) {
        case BMP:
            return 4;
        case GIF:
            return 5;
        case JPEG:
            return 2;
        case PNG:
            return 1;
        case TIFF:
            return 3;
        case UNKNOWN:
                // fall-thru
        default:
            return 0;
        }
    }

    /**
     * Subclasses IOException so existing IOException handlers still catch it, while letting
     * callers tell decode failures apart from write failures.
     */
    public static class ImageReadFailure extends IOException {
        public ImageReadFailure(Throwable cause) {
            super(cause);
        }
    }

    /**
     * Thrown when neither Commons Imaging nor ImageIO can encode the requested format.
     */
    public static class ImageWriteFailure extends IOException {
        public ImageWriteFailure(Throwable cause) {
            super(cause);
        }
    }
}
