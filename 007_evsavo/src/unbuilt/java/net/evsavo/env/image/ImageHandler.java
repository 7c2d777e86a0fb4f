package net.evsavo.env.image;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.imageio.ImageIO;

import net.evsavo.env.Diagnostics;
import net.evsavo.format.htm.HtmlImage;
import net.evsavo.util.FullImage;
import net.evsavo.util.ImageInfo;
import net.evsavo.util.metafile.MetafileDecoder;
import net.evsavo.util.wmf.WmfRenderer;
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
 * Handles decoding/encoding/info of bitmap images (JPG, PNG, GIF, BMP, TIF) and metafiles (EMF, WMF).
 * Format codes: 0 none, 1 PNG, 2 JPEG, 3 TIFF, 4 BMP, 5 GIF, 6 WMF, 7 gzipped WMF, 8 EMF, 9 gzipped EMF.
 */
public class ImageHandler
{
    /**
     * If the "synchronized" property is on, a class lock is used so that image
     * decoding runs in one thread at a time (only when the decoder semaphore is on).
     */
    private static boolean synchronizedDecoding = false;
    /**
     * Only the exact value "on" enables locking. Any other value leaves it off rather than
     * throwing, unlike the properties read below.
     */
    static
    {

        String param = EvsavoReports.getProperty("synchronized");
        if(param != null && param.equals("on"))
            synchronizedDecoding = true;
    }

    /**
     * Whether ImageIO uses a cache file (the "iio.cache" property).
     */
    private static boolean iioCacheEnabled = false;                                                      // cache to file flag

    /**
     * Set by the "decoder.semaphore" property; when on, image decoding is single threaded.
     */
    private static boolean decoderSemaphore = false;

    /**
     * Forced bitmap format.
     */
    private static int[] forcedFormats = null;

    /**
     * Class for logging.
     */
    private static Logger logger = Logger.getLogger(ImageHandler.class);

    /**
     * A bad value throws from the static initializer. The class then fails to load, and later uses
     * get NoClassDefFoundError.
     */
    static
    {
    	// -- Configure the IIO settings in one place in this singleton class.
    	// Turn IIO caching on from the EvsavoReports class (goes to the System Properties table).
        String str = EvsavoReports.getProperty("iio.cache");
        if (str != null)
        {
            if (str.equals("off"))
                iioCacheEnabled = false;
            else if (str.equals("on"))
                iioCacheEnabled = true;
            else throw new IllegalArgumentException("iio.cache=" + str + " must be on or off");
        }

        // Sets the ImageIO cache globally. It is set again before each decode so this class's
        // setting is the one in force.
        ImageIO.setUseCache(iioCacheEnabled);

        if (iioCacheEnabled) logger.info("IIO cache turned on");
        else logger.info("IIO cache turned off");


        // Turn decoder semaphore on from the EvsavoReports class (goes to the System Properties table).
        str = EvsavoReports.getProperty("decoder.semaphore");
        if (str != null)
        {
            if (str.equals("off"))
                decoderSemaphore = false;
            else if (str.equals("on"))
                decoderSemaphore = true;
            else throw new IllegalArgumentException("decoder.semaphore=" + str + " must be on or off");
        }

        if (decoderSemaphore) logger.info("decoder semaphore turned on. Image decoding will be single threaded.");

        // Turn forced format on from the EvsavoReports class (goes to the System Properties table).
        str = EvsavoReports.getProperty("force.bitmap.format");
        if (str != null)
        {
            // Lowercased and trimmed, so " PNG " is accepted. The single code found here replaces
            // every caller's format list in bitmapToBitmapEx.
            str = str.toLowerCase().trim();
            forcedFormats = new int[1];
            if (str.equals("bmp"))
                forcedFormats[0] = 4;
            else if (str.equals("gif"))
                forcedFormats[0] = 5;
            else if (str.equals("jpeg"))
                forcedFormats[0] = 2;
            else if (str.equals("png"))
                forcedFormats[0] = 1;
            else if (str.equals("tiff"))
                forcedFormats[0] = 3;
            else throw new IllegalArgumentException("force.bitmap.format=" + str + " must be bmp, gif, jpeg, png, or tiff");

            logger.info("All bitmaps will be written in the " + str + " format.");
        }
    }


    /**
     * This exception is thrown when we encounter a problem while reading a
     * physical (bitmap) file.
     */
    public static class BitmapReadException extends IOException {
        public BitmapReadException(Throwable cause) {
            super(cause);
        }
    }

    /**
     * This exception is thrown when a problem is encountered while writing
     * a bitmap image.
     */
    public static class BitmapWriteException extends IOException {
        public BitmapWriteException(Throwable cause) {
            super(cause);
        }
    }

    /**
     * Do we know how to handle this file type? This is
     * a helper method to simplify client code.
     *
     * @param ext the 3 or 4 character file extension.
     * @return true if it reads a bitmap file type
     */
    @SuppressWarnings("UnusedDeclaration")
    public static boolean CanHandle(String ext) {
        // A non-zero type code means the extension is recognised.
        return HtmlImage.stringToTypeNoError(ext) != 0;
    }

	/**
	 * Create a bitmap (AWT) BufferedImage from a physical (bitmap) byte[].
	 * TIFF images without parameters are read with ImageIO.
	 *
	 * @param data    the bitmap file image.
	 * @param format  the format of the file being read.
	 * @param params  the Commons Imaging read parameters, may be null.
	 * @return the bitmap BufferedImage.
	 * @throws java.io.IOException if there is a problem reading or interpreting the file.
	 */
    public static BufferedImage bitmapToImage(byte[] data, int format, Map params) throws IOException {
		// TIFF read with no params goes through ImageIO, which returns null instead of throwing
		// when no reader fits. Every other case uses Commons Imaging.
		if(format == 3 && params == null)
			return ImageIO.read(new ByteArrayInputStream(data));
        try {
            return Imaging.getBufferedImage(data, params);
        } catch (ImageReadException e) {
            throw new BitmapReadException(e);
        }
    }

	/**
	 * Create a bitmap (AWT) BufferedImage from a physical (bitmap) byte[].
	 *
	 * @param data    the bitmap file image.
	 * @param format  the format of the file being read.
	 * @return the bitmap BufferedImage.
	 * @throws java.io.IOException if there is a problem reading or interpreting the file.
	 */
    public static BufferedImage bitmapToImage(byte[] data, int format) throws IOException {
        return bitmapToImage(data, format, null);
    }

	/**
	 * Convert a bitmap (AWT) BufferedImage to a physical file (bitmap).
	 *
	 * @param image  the BufferedImage of the bitmap.
	 * @param resolution the resolution (DPI) written into the image as its pixel density.
	 * @param format the format to write to.
	 * @return the bitmap bytes.
	 * @throws java.io.IOException if there is an I/O error.
	 */
    public static byte[] imageToBitmap(BufferedImage image, float resolution, int format) throws IOException {
        // Throws for metafile codes 6 to 9 and for unknown codes before any encoding starts.
        ImageFormat imgFormat = toImageFormat(format);

        // Pixel density is stored per metre. For example, 96 DPI / 0.0254 = 3779.53, rounded up to
        // 3780.
        double dotsPerMeter = Math.ceil(resolution / 0.0254f);
        PixelDensity pixelDensity = PixelDensity.createFromPixelsPerMetre(dotsPerMeter, dotsPerMeter);

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("PIXEL_DENSITY", pixelDensity);

        try {
            return Imaging.writeImageToBytes(image, imgFormat, params);
        } catch (ImageWriteException e) {
            ByteArrayOutputStream img = new ByteArrayOutputStream();
            // Fallback writer when Commons Imaging cannot write the image. ImageIO.write returns
            // false when it has no writer for the format name.
            boolean success = ImageIO.write(image, imgFormat.getName(), img);
            if(!success)
                throw new BitmapWriteException(new Exception("Can't convert image!"));
            return img.toByteArray();
        }
    }

	/**
	 * Convert an image to the given format. If it already is in that format it is returned unchanged.
	 *
	 * @param src           The source of this conversion.
	 * @param format        Put the output in this format.
	 * @return The image in the requested format.
	 * @throws java.io.IOException if there is an I/O error.
	 */
    public static FullImage bitmapToBitmap(FullImage src, int format) throws IOException {
		// The same FullImage comes back, not a copy.
		if (src.getFormat() == format) return src;
		return bitmapToBitmapEx(src.getData(), src.getFormat(), new int[] {format});
    }

	/**
	 * Convert a bitmap to one of the given formats. If a forced format is configured it is used instead.
	 *
	 * @param image         The source image bytes.
	 * @param imageFormat   the current format.
	 * @param formats		If We have more than one, they are in priority order (first is highest). We want the output to be one of them.
	 * @return The image in one of the formats.
	 * @throws java.io.IOException if there is an I/O error.
	 */
	public static FullImage bitmapToBitmapEx(byte[] image, int imageFormat, int[] formats) throws IOException
	{
		ImageIO.setUseCache(iioCacheEnabled);

		// A configured forced format replaces the caller's list entirely.
		if (forcedFormats != null) formats = forcedFormats;

		// With the semaphore off there is no diagnostics call and no lock. The class lock is taken
		// only when both decoder.semaphore and synchronized are on.
		if (!decoderSemaphore) return convertBitmap(image, imageFormat, formats);
    	Diagnostics.onImageDecode();
    	if (synchronizedDecoding) {
    		synchronized(ImageHandler.class) {
				return convertBitmap(image, imageFormat, formats);
			}
		} else {
			return convertBitmap(image, imageFormat, formats);
		}
    }


	/**
	 * Given a bitmap of any format, convert to a WMF as a byte array.
	 *
	 * @param src           The source bitmap.
	 * @param widTwips      Place the bitmap at this size, in twips, in the WMF.
	 * @param htTwips       Place the bitmap at this size, in twips, in the WMF.
	 * @throws java.io.IOException if there is an I/O error.
	 * @return The WMF bytes.
	 */
	public static byte[] bitmapToWmf(FullImage src, int widTwips, int htTwips) throws IOException
	{
		return WmfRenderer.encodeWmf(src, widTwips, htTwips);
	}

	/**
	 * Convert an image, metafile or bitmap, to one of the given formats.
	 * Images that are not metafiles are passed on to bitmapToBitmapEx.
	 *
	 * @param data          	The source image.
	 * @param imageFormat   	the current source format
	 * @param formats			If we have more than one, they are in priority order (first is highest). We want the output to be one of them.
	 * @param xDpi				The horizontal resolution (in DPI).
	 * @param yDpi				The vertical resolution (in DPI).
	 * @param widTwips			The width in twips, used when the metafile does not give one.
	 * @param htTwips			The height in twips, used when the metafile does not give one.
	 * @return The newly created bitmap.
	 * @throws java.io.IOException if there is an I/O error.
	 */
	public static FullImage bitmapToBitmap(byte[] data, int imageFormat, int[] formats, int xDpi, int yDpi, int widTwips, int htTwips) throws IOException
	{
		// only metafiles (WMF, EMF and their gzipped forms) are handled here.
		if (imageFormat != 9 && imageFormat != 7 && imageFormat != 8 && imageFormat != 6)
			return bitmapToBitmapEx(data, imageFormat, formats);

		// if source and dest are the same metafile format, then do nothing.
		int ind = 0;
		// The search ends with ind == formats.length when nothing matches; the same pattern is
		// used below.
		for (; ind < formats.length; ind++)
			if (formats[ind] == imageFormat) break;
		if (ind < formats.length) {
			// Data that already matches is returned as it came, still gzipped if it was; only the
			// size is read, from the decompressed bytes.
			byte[] uncData = data;
			if (imageFormat == 9 || imageFormat == 7)
				uncData = decompressWmf(data);
			ImageInfo ii = MetafileDecoder.readInfo(new ByteArrayInputStream(uncData), xDpi, yDpi);
			// A size of -1 from readInfo means the metafile gives none, so the caller's twips
			// values are used instead.
			return new FullImage(ii.getSizeX() == -1 ? widTwips : ii.getSizeX(), ii.getSizeY() == -1 ? htTwips : ii.getSizeY(), xDpi, yDpi, imageFormat, data);
		}

		if (imageFormat == 8 || imageFormat == 6) {
			// handle gz versions
			int compImageFormat = (imageFormat == 8 ? 9 : 7);
			for (ind = 0; ind < formats.length; ind++)
				if (formats[ind] == compImageFormat) break;
			if (ind < formats.length) {
				ImageInfo ii = MetafileDecoder.readInfo(new ByteArrayInputStream(data), xDpi, yDpi);
				// Compressed only after readInfo, which needs the plain metafile bytes.
				data = compressGzip(data);
				return new FullImage(ii.getSizeX() == -1 ? widTwips : ii.getSizeX(), ii.getSizeY() == -1 ? htTwips : ii.getSizeY(), xDpi, yDpi, compImageFormat, data);
			}
		}

		// decompress gzipped metafiles to their plain format.
		if (imageFormat == 9 || imageFormat == 7) {
			data = decompressWmf(data);
			imageFormat = (imageFormat == 9 ? 8 : 6);
			for (ind = 0; ind < formats.length; ind++)
				if (formats[ind] == imageFormat) break;
			if (ind < formats.length) {
				ImageInfo ii = MetafileDecoder.readInfo(new ByteArrayInputStream(data), xDpi, yDpi);
				return new FullImage(ii.getSizeX() == -1 ? widTwips : ii.getSizeX(), ii.getSizeY() == -1 ? htTwips : ii.getSizeY(), xDpi, yDpi, imageFormat, data);
			}
		}


		// Last resort: render the metafile to a bitmap. formats must be non-empty and formats[0]
		// must be a bitmap code, because toImageFormat throws on metafile codes.
		BufferedImage img = MetafileDecoder.decode(new ByteArrayInputStream(data), xDpi, yDpi, widTwips, htTwips);
		data = imageToBitmap(img, xDpi, formats[0]);
		return new FullImage(widTwips, htTwips, xDpi, yDpi, formats[0], data);
	}


    /**
     * Rewrites a PNG image with the given resolution stored as its pixel density.
     *
     * @param originalBytes the original image in PNG format
     * @param newDPI the new resolution
     * @return the PNG image with the new resolution
     * @throws IOException if there is a problem reading or writing the image
     */
    public static ByteArrayOutputStream rescalePNG(byte[] originalBytes, double newDPI) throws IOException
    {
        ByteArrayOutputStream output = new ByteArrayOutputStream();

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("PIXEL_DENSITY", PixelDensity.createFromPixelsPerInch(newDPI, newDPI));

        try
        {
            // Format 1 with non-null params, so this always takes the Commons Imaging path. A read
            // failure surfaces as BitmapReadException.
            BufferedImage image = bitmapToImage(originalBytes, 1, params);
            Imaging.writeImage(image, output, ImageFormats.PNG, params);
        }
        catch (ImageWriteException e)
        {
            throw new IOException("Image write error: " + e.getMessage());
        }

        return output;
    }

	/**
	 * Given a byte array that we believe to have an image format, read the size and format.
	 * Also return the resolution when known - if a metafile, we assume the passed in resolution.
	 *
	 * @param data          the image bytes.
	 * @param imageFormat   the image format, or 0 to detect it from the data.
	 * @param xDpi          the horizontal resolution used for metafiles.
	 * @param yDpi          the vertical resolution used for metafiles.
	 * @return The image information.
	 * @throws java.io.IOException if there is an I/O error.
	 */
	public static ImageInfo readBitmapHeader(byte[] data, int imageFormat, int xDpi, int yDpi) throws IOException {
		// Detection can still return 0, and that then falls to the bitmap path, where Commons
		// Imaging finds the format itself.
		if (imageFormat == 0) imageFormat = getFileFormat(data);

		// gzipped metafiles
		if (imageFormat == 9 || imageFormat == 7)
			data = decompressWmf(data);

		// For the gzipped codes the data is already decompressed here, but 7 or 9 is kept as the
		// reported format.
		if (imageFormat != 9 && imageFormat != 7 && imageFormat != 8 && imageFormat != 6)
			return readBitmapHeader(data, imageFormat);

		ImageInfo ii = MetafileDecoder.readInfo(new ByteArrayInputStream(data), xDpi, yDpi);
		// Metafiles carry no resolution of their own, so the caller's DPI is reported.
		return new ImageInfo(ii.getSizeX(), ii.getSizeY(), xDpi, yDpi, imageFormat);
    }


	/**
	 * Given a byte array that we believe to have a bitmap format, read the size, format and resolution.
	 *
	 * @param image         the image bytes.
	 * @param imageFormat   the image format.
	 * @return The image information.
	 * @throws java.io.IOException if there is an I/O error.
	 */
	public static ImageInfo readBitmapHeader(final byte[] image, int imageFormat) throws IOException
	{
    	ImageIO.setUseCache(iioCacheEnabled);

    	if (!decoderSemaphore) return _readBitmapHeader(image, imageFormat);

    	Diagnostics.onImageDecode();
    	if (synchronizedDecoding)
        {
    		synchronized(ImageHandler.class) {
				return _readBitmapHeader(image, imageFormat);
			}
        }
    	return _readBitmapHeader(image, imageFormat);
    }


	/**
	 * Parse the provided bytes and determine the file format.
	 *
	 * @param data  The beginning of the file bytes. It would be best if you just sent in entire file.
	 * @return the file format code, 0 if unknown.
	 */
    public static int getFileFormat(byte[] data) {
        // The EMF check reads bytes 40 to 43. This length test runs first, so any input shorter
        // than 44 bytes, gzipped or not, returns 0.
        if (data.length < 44)
            return 0;

		// gzipped data - look inside it to determine the type.
		boolean isGzip = false;
		// After decompression, every check below runs on the inner bytes. Gzipped bitmap data
		// therefore returns the plain bitmap code, because isGzip only changes the metafile codes.
		if (data[0] == 0x1f && data[1] == (byte)0x8b) {
			isGzip = true;
			try {
				data = decompressWmf(data);
			} catch (IOException e) {
				// Data that begins like gzip but does not decompress is reported as unknown.
				return 0;
			}
		}

		if (data[0] == (byte)0xd7 && data[1] == (byte)0xcd && data[2] == (byte)0xc6 && data[3] == (byte)0x9a)
			return isGzip ? 7 : 6;

		if (data[40] == (byte)32 && data[41] == (byte)69 && data[42] == (byte)77 && data[43] == (byte)70)
			return isGzip ? 9 : 8;

        if (data[0] == (byte)66 && data[1] == (byte)77)
			return 4;

        if (data[0] == (byte)0xFF && data[1] == (byte)0xD8)
			return 2;

		if (data[0] == (byte)71 && data[1] == (byte)73 && data[2] == (byte)70 && data[3] == (byte)56 &&
			data[4] == (byte)57 && data[5] == (byte)97)
			return 5;

        if (data[0] == (byte)0x89 && data[1] == (byte)0x50 &&
			data[2] == (byte)0x4E && data[3] == (byte)0x47)
			return 1;

        if ((data[0] == (byte)73 && data[1] == (byte)73) ||
			(data[0] == (byte)77 && data[1] == (byte)77 && data[2] == (byte)0 && data[3] == (byte)42))
			return 3;

		return 0;
	}


	/**
	 * The gzip trailer is written only by close, so the bytes must be taken after it.
	 */
	private static byte[] compressGzip(byte[] data) throws IOException {
		ByteArrayInputStream emf = new ByteArrayInputStream(data);
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		GZIPOutputStream gz0s = new GZIPOutputStream(output);
		byte[] buf = new byte[4096];
		int len;
		while ((len = emf.read(buf, 0, buf.length)) != -1) {
			gz0s.write(buf, 0, len);
		}
		gz0s.close();
		return output.toByteArray();
	}


	/**
	 * Uncompress a GZIP file, return the results.
	 *
	 * @param data          The gzip compressed bytes
	 * @return  The file content
	 */
	public static byte[] decompressWmf(byte[] data) throws IOException {
		// Decompresses any gzip data, not only WMF, and throws IOException on input that is not
		// gzip.
		ByteArrayOutputStream emf = new ByteArrayOutputStream();
		InputStream gzis = new GZIPInputStream(new ByteArrayInputStream(data));
		byte[] buf = new byte[4096];
		int len;
		while ((len = gzis.read(buf, 0, buf.length)) != -1)
			emf.write(buf, 0, len);
		return emf.toByteArray();
	}


	/**
	 * Ensure the output extension is the correct one for this image.
	 *
	 * @param filename		base filename (with or without extension)
	 * @param data			file bytes (or at least the beginning of the file!)
	 * @return				correct filename
	 */
	public static String ensureCorrectExtension(String filename, byte[] data) {
		// 96 DPI only matters for metafiles, whose size needs a resolution. Any IOException, such
		// as unreadable data, leaves the name unchanged.
		try {
			// get the proper type from the actual data
			ImageInfo imgInfo = readBitmapHeader( data, 0, 96, 96);
			if (HtmlImage.stringToTypeNoError(filename.substring(filename.lastIndexOf('.') + 1)) != imgInfo.getFormat())
				filename = (filename.lastIndexOf('.') < 0 ? filename + "." : filename.substring(0, filename.lastIndexOf('.') + 1)) + HtmlImage.typeToStr(imgInfo.getFormat());
		} catch (IOException e) {
		}
		return filename;
	}


	/**
	 * Convert the contents of an image to another format, if need be. If the input
     * format is one of the output formats, just return it. Otherwise convert to the
     * first format on the list.
	 *
	 * @param image			input image bytes
     * @param inFormat      the input format.
     * @param acceptableFormats   The image should currently be in, or should be converted over to, one
     *                      of these formats (first one is highest priority).
	 * @return				the converted image content
	 * @throws IOException	if can't convert (can't get image information).
	 */
	private static FullImage convertBitmap(byte[] image, int inFormat, int[] acceptableFormats) throws IOException
	{

		// The format comes from the bytes themselves, because _readBitmapHeader ignores inFormat.
		ImageInfo imageInfo = _readBitmapHeader(image, inFormat);
		// A null or empty list defaults to PNG.
		if (acceptableFormats == null || acceptableFormats.length < 1) acceptableFormats = new int[] {1};
		if (!ArrayUtils.contains(acceptableFormats, imageInfo.getFormat())) {
			// need to convert
			ImageFormat toFormat = toImageFormat(acceptableFormats[0]);
            // The result reports the target format with the source's size and DPI.
            imageInfo = new ImageInfo(imageInfo.getSizeX(), imageInfo.getSizeY(), imageInfo.getDpiX(), imageInfo.getDpiY(), acceptableFormats[0]);

			try
			{
                BufferedImage bufferedImage = bitmapToImage(image, inFormat);
				// Written with null params, so no pixel density is set on the converted image.
				image = Imaging.writeImageToBytes(bufferedImage, toFormat, null);
			}
			catch (ImageWriteException e)
			{
				// Commons Imaging writes no JPEG: ImageIO writes it, from an image without alpha.
				BufferedImage bufferedImage = bitmapToImage(image, inFormat);
				ByteArrayOutputStream stm = new ByteArrayOutputStream();
				if (!ImageIO.write(acceptableFormats[0] == 2 ? removeAlpha(bufferedImage) : bufferedImage, toFormat.getName(), stm))
					throw new BitmapWriteException(e);
				image = stm.toByteArray();
			}
		}
		return new FullImage(imageInfo, image);
	}

	private static BufferedImage removeAlpha(BufferedImage image)
	{
		if (!image.getColorModel().hasAlpha())
			return image;
		BufferedImage rgbImage = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
		Graphics2D g = rgbImage.createGraphics();
		g.drawImage(image, 0, 0, Color.WHITE, null);
		g.dispose();
		return rgbImage;
	}


	/**
	 * Read the image size and format. This does the actual work - the wrapper calls it and makes sure the correct
     * synchronization occurs.
	 *
	 * @param image the image
	 * @param imageFormat the image format (not used, the format is read from the image)
	 * @return the image information.
	 * @throws java.io.IOException if we cannot read the information from the image.
	 */
	public static ImageInfo _readBitmapHeader(final byte[] image, int imageFormat) throws IOException
	{
        // The imageFormat argument is not used; Commons Imaging detects the format from the bytes.
        org.apache.commons.imaging.ImageInfo iinfo;
        try
        {
            iinfo = Imaging.getImageInfo(image);
        }
        catch (ImageReadException e)
        {
            throw new BitmapReadException(e);
        }

        int sizeX = iinfo.getWidth();
        int sizeY = iinfo.getHeight();
        int dpiX = iinfo.getPhysicalWidthDpi();
        // A DPI of 0 means the file stores none, and is reported as -1.
        dpiX = dpiX == 0   ? -1 : dpiX;
        int dpiY = iinfo.getPhysicalHeightDpi();
        dpiY = dpiY == 0   ? -1 : dpiY;
        int format = toFormatCode(iinfo.getFormat());
        return new ImageInfo(sizeX, sizeY, dpiX, dpiY, format);
	}


    /**
     * Map a format code to the Commons Imaging ImageFormat.
     * @param format the format code
     * @return the matching ImageFormat
     */
    private static ImageFormat toImageFormat(int format)
    {
        switch (format)
        {
            case 3:
                return ImageFormats.TIFF;
            case 4:
                return ImageFormats.BMP;
            case 2:
                return ImageFormats.JPEG;
            case 1:
                return ImageFormats.PNG;
            case 0:
                return ImageFormats.UNKNOWN;
            case 5:
                return ImageFormats.GIF;
            case 6:
            case 7:
            case 8:
            case 9:
                throw new UnsupportedOperationException("Metafile images are not supported by Apache Commons Imaging, therefore," +
                        " they should be handled elsewhere in the Evsavo engine.");
            default:
                throw new IllegalArgumentException(String.format("format %s is not a valid format", format));
        }
    }

    /**
     * Map a Commons Imaging ImageFormat to a format code.
     * @param format the ImageFormat
     * @return the format code, 0 if not supported
     */
    private static int toFormatCode(ImageFormat format)
    {
        // The cast requires the ImageFormats enum. Any other ImageFormat implementation throws
        // ClassCastException, and formats outside these five map to 0.
        switch ((ImageFormats)format)
        {
            case TIFF:
                return 3;
            case BMP:
                return 4;
            case JPEG:
                return 2;
            case PNG:
                return 1;
            case GIF:
                return 5;
            default:
                return 0;
        }
    }
}
