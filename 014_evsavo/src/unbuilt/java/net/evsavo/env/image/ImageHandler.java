package net.evsavo.env.image;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.stream.ImageOutputStream;

import net.evsavo.env.Assertions;
import net.evsavo.env.Logger;
import net.evsavo.format.htm.HtmlImage;
import net.evsavo.format.image.BitmapUtils;
import net.evsavo.util.FullImage;
import net.evsavo.util.ImageInfo;
import net.evsavo.util.StringUtils;
import net.evsavo.util.image.MetafileImage;
import net.evsavo.util.image.WmfImage;
import net.evsavo.xmlreport.ReportProperties;
import net.evsavo.xmlreport.SystemProperties;

import org.apache.commons.imaging.ImageFormat;
import org.apache.commons.imaging.ImageFormats;
import org.apache.commons.imaging.ImageReadException;
import org.apache.commons.imaging.ImageWriteException;
import org.apache.commons.imaging.Imaging;
import org.apache.commons.imaging.PixelDensity;
import org.apache.commons.lang3.ArrayUtils;

public class ImageHandler
{
	/**
	 * If true, synchronize all the image reading/writing commands.
	 */
	private static boolean synchronizedDecoding = false;

	/**
	 * If true then ImageIO caches to disk.
	 */
	private static boolean useIioCache = false;

	/**
	 * If true then image decoding is single threaded.
	 */
	private static boolean singleThreadDecoding = false;

	/**
	 * External setting to force the format all bitmaps are written in.
	 */
	private static int[] forcedBitmapFormats = null;

	private static Logger log = Logger.getLogger(ImageHandler.class);

	public ImageHandler()
	{
	}

	/*
	 * Static constructor.
	 */
	static
	{
		synchronizedDecoding = SystemProperties.Props.getBoolean("synchronized");

		useIioCache = SystemProperties.Props.getBoolean("iio.cache");
		// ImageIO's cache flag is global to the JVM. bitmapToBitmapEx and readBitmapHeader set it
		// again on every call, overriding any change made elsewhere.
		ImageIO.setUseCache(useIioCache);
		if (useIioCache)
			log.info("IIO cache turned on");
		else
			log.info("IIO cache turned off");

		singleThreadDecoding = SystemProperties.Props.getBoolean("decoder.semaphore");
		if (singleThreadDecoding)
			log.info("decoder semaphore turned on. Image decoding will be single threaded.");

		// An unrecognised value throws from this static initializer. That fails class
		// initialization, so ImageHandler is unusable afterwards. Only "jpeg" is accepted, not
		// "jpg".
		String forcedFormat = new ReportProperties().getString("force.bitmap.format");
		if (!StringUtils.isNullOrEmpty(forcedFormat))
		{
			// bmp, gif, jpeg, png, or tiff
			forcedFormat = forcedFormat.toLowerCase().trim();
			// The codes match toImageFormat. When set, this one-element list replaces whatever
			// formats the caller passes to bitmapToBitmapEx.
			forcedBitmapFormats = new int[1];
			if (forcedFormat.equals("bmp"))
				forcedBitmapFormats[0] = 4;
			else if (forcedFormat.equals("gif"))
				forcedBitmapFormats[0] = 5;
			else if (forcedFormat.equals("jpeg"))
				forcedBitmapFormats[0] = 2;
			else if (forcedFormat.equals("png"))
				forcedBitmapFormats[0] = 1;
			else if (forcedFormat.equals("tiff"))
				forcedBitmapFormats[0] = 3;
			else
				throw new IllegalArgumentException("force.bitmap.format=" + forcedFormat + " must be bmp, gif, jpeg, png, or tiff");

			log.info("All bitmaps will be written in the " + forcedFormat + " format.");
		}
	}


	public static boolean saveAsBitmap(final BufferedImage image, String formatName, int dpi, int bufferedImageType, final OutputStream output)
			throws IOException
	{
		// The match ignores case. "jpeg" and any other name go straight to ImageIO.write at the
		// end.
		if (formatName.toLowerCase().equals("png") || formatName.toLowerCase().equals("jpg") || formatName.toLowerCase().equals("tif") ||
				formatName.toLowerCase().equals("tiff") || formatName.toLowerCase().equals("gif"))
		{
			final Iterator<ImageWriter> iw = ImageIO.getImageWritersByFormatName(formatName);
			while (iw.hasNext())
			{
				final ImageWriter writer = iw.next();
				final ImageTypeSpecifier typeSpecifier = ImageTypeSpecifier.createFromBufferedImageType(bufferedImageType);
				final IIOMetadata metadata = writer.getDefaultImageMetadata(typeSpecifier, null);
				// Writers whose default metadata cannot carry the DPI are skipped. Only the first
				// usable writer is tried, and a failed write returns false without trying the next
				// one.
				if (metadata == null || metadata.isReadOnly() || !metadata.isStandardMetadataFormatSupported())
					continue;
				BitmapUtils.setDpi(metadata, dpi);
				try (ImageOutputStream stream = ImageIO.createImageOutputStream(output))
				{
					writer.setOutput(stream);
					if (!formatName.toLowerCase().equals("jpg"))
					{
						BitmapUtils.setBackground(image, Color.WHITE);
						writer.write(null, new IIOImage(image, null, metadata), null);
					} else
					{
						// jpg is saved with no alpha.
						BufferedImage jpgImage = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_3BYTE_BGR);
						BitmapUtils.copyImage(jpgImage, image, null);
						writer.write(null, new IIOImage(jpgImage, null, metadata), null);
					}
				} catch (Exception E)
				{
					return (false);
				}
				return (true);
			}
			return (false);
		}

		// any other format is written by ImageIO directly
		return (ImageIO.write(image, formatName, output));
	}


	public static boolean CanHandle(String ext)
	{
		return (HtmlImage.stringToTypeNoError(ext) != 0);
	}

	/**
	 * These wrap library exceptions as IOException subclasses, so callers can tell a failed read
	 * from a failed write.
	 */
	public static class ImageReadFailure extends IOException
	{
		public ImageReadFailure(Throwable cause)
		{
			super(cause);
		}
	}

	public static class ImageWriteFailure extends IOException
	{
		public ImageWriteFailure(Throwable cause)
		{
			super(cause);
		}
	}

	/**
	 * Given bitmap 'data' of type in given in format, convert it to an Image to be used in a (java) document.
	 *
	 * @param data   the image as a byte stream
	 * @param format the image format
	 * @return the image in Java native format (valid only for java)
	 * @throws IOException if image can't be created
	 */
	public static BufferedImage bitmapToImage(byte[] data, int format) throws IOException
	{

		return decodeImage(data, format, new HashMap());
	}

	/*
	 * Metafiles are not decoded and return null. Otherwise the image is decoded with Apache Commons Imaging (ACI),
	 * except for TIFF without parameters, and ImageIO is used when ACI can't read it. ImageIO handles formats that
	 * ACI can't (e.g., binary TIFF), but ignores the DPI during decoding.
	 */
	private static BufferedImage decodeImage(byte[] data, int format, Map<String, Object> params) throws IOException
	{
		if (isMetafileFormat(format))
		{
			return null;
		}

		// 3 is TIFF
		if (format != 3 || !params.isEmpty())
		{
			try
			{
				return Imaging.getBufferedImage(data, params);
			} catch (ImageReadException e)
			{
				// fall through to ImageIO
			}
		}
		return ImageIO.read(new ByteArrayInputStream(data));
	}

	/*
	 * Formats 6 to 9 are the metafiles (WMF, EMF, and their compressed versions).
	 */
	private static boolean isMetafileFormat(int format)
	{
		return format == 8 ||
				format == 9 ||
				format == 6 ||
				format == 7;
	}

	public static FullImage transformBitmap(byte[] data, int format, float scaleX, float scaleY, int cropLeft,
											int cropTop, int cropRight, int cropBottom, boolean flip, boolean mirror,
											int rotate) throws IOException
	{
		if (HtmlImage.isMetafile(format))
		{
			// Metafiles are returned with their data untouched, so crop, scale, flip, mirror and
			// rotate are not applied to them. The header is read at 96 dpi.
			ImageInfo imageInfo = readBitmapHeader(data, format, 96, 96);
			return new FullImage(imageInfo, data);
		}

		BufferedImage image = bitmapToImage(data, format);

		// Crop amounts are in source pixels and are taken before scaling. For example, width 200
		// with left 10 and right 20 gives 170. getSubimage throws RasterFormatException if the
		// region leaves the image.
		if (cropLeft != 0 || cropTop != 0 || cropRight != 0 || cropBottom != 0)
			image = image.getSubimage(cropLeft, cropTop, image.getWidth() - cropLeft - cropRight,
					image.getHeight() - cropTop - cropBottom);

		// Scaling is skipped only when both factors are exactly 1. For example, 200x100 at 0.5 by
		// 0.5 gives 100x50. The fraction is truncated by the int cast.
		if (scaleX != 1f || scaleX != scaleY)
		{
			int newWidth = (int) (image.getWidth() * scaleX);
			int newHeight = (int) (image.getHeight() * scaleY);
			// A type of 0 is TYPE_CUSTOM, which the BufferedImage constructor rejects, so ARGB is
			// used instead.
			int imageType = image.getType() != 0 ? image.getType() : BufferedImage.TYPE_INT_ARGB;
			BufferedImage destImage = new BufferedImage(newWidth, newHeight, imageType);
			Graphics2D g = destImage.createGraphics();
			g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			g.drawImage(image, 0, 0, newWidth, newHeight, 0, 0, image.getWidth(), image.getHeight(), null);
			g.dispose();
			image = destImage;
		}

		if (flip)
		{
			AffineTransform at = new AffineTransform();
			at.concatenate(AffineTransform.getScaleInstance(1, -1));
			// Concatenated transforms apply to a point last-first: translate, then scale. So y
			// maps to h - y. With h = 100, row 0 lands at 100 and row 100 lands at 0.
			at.concatenate(AffineTransform.getTranslateInstance(0, -image.getHeight()));
			image = transformImage(image, at);
		}

		if (mirror)
		{
			AffineTransform at = new AffineTransform();
			at.concatenate(AffineTransform.getScaleInstance(-1, 1));
			// The same order as the flip, on the x axis: x maps to w - x.
			at.concatenate(AffineTransform.getTranslateInstance(-image.getWidth(), 0));
			image = transformImage(image, at);
		}
		if (rotate != 0)
			image = rotateImage(image, rotate / 60000);

		// SVG (10) is written out as PNG (1).
		if (format == 10)
			format = 1;

		// The header is read back from the newly encoded bytes, so the size reflects every
		// transform applied above.
		if (format == 2)
			image = removeAlpha(image);
		data = imageToBitmap(image, 96f, format);
		ImageInfo imageInfo = _readBitmapHeader(data, format);
		return new FullImage(imageInfo, data);
	}

	private static BufferedImage rotateImage(BufferedImage srcImage, int angle)
	{
		double rads = Math.toRadians(angle);
		double sin = Math.abs(Math.sin(rads)), cos = Math.abs(Math.cos(rads));
		int srcWidth = srcImage.getWidth();
		int srcHeight = srcImage.getHeight();
		// These are the bounds of the rotated rectangle. 100x50 at 90 degrees gives 50x100. At 45
		// degrees, (100 + 50) * 0.7071 = 106.07, floored to 106 for both sides.
		int rotatedWidth = (int) Math.floor(srcWidth * cos + srcHeight * sin);
		int rotatedHeight = (int) Math.floor(srcHeight * cos + srcWidth * sin);

		BufferedImage rotated = new BufferedImage(rotatedWidth, rotatedHeight, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2d = rotated.createGraphics();
		AffineTransform at = new AffineTransform();
		// Rotation is applied first, about the source centre. The translation then moves the
		// result by half the growth of the canvas, so it stays centred.
		at.translate((rotatedWidth - srcWidth) / 2.0, (rotatedHeight - srcHeight) / 2.0);
		at.rotate(rads, srcWidth / 2.0, srcHeight / 2.0);

		g2d.setTransform(at);
		g2d.drawImage(srcImage, 0, 0, null);
		g2d.dispose();
		return rotated;
	}

	private static BufferedImage transformImage(BufferedImage srcImage, AffineTransform at)
	{
		BufferedImage destImage = new BufferedImage(srcImage.getWidth(), srcImage.getHeight(), BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = destImage.createGraphics();
		g.transform(at);
		g.drawImage(srcImage, 0, 0, null);
		g.dispose();

		return destImage;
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

	/*
	 * Meters per inch
	 */
	private static final float DPCM = 0.0254f;

	public static byte[] imageToBitmap(BufferedImage image, float resolution, int format) throws IOException
	{
		ImageFormat imgFormat = toImageFormat(format);
		// DPCM is meters per inch. 96 / 0.0254 = 3779.53, rounded up to 3780 pixels per meter.
		double dotsPerMeter = Math.ceil(resolution / DPCM);  // dots per meter (pixels/meter)
		PixelDensity pixelDensity = PixelDensity.createFromPixelsPerMetre(dotsPerMeter, dotsPerMeter);
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("PIXEL_DENSITY", pixelDensity);


		// 3 is TIFF
		if (format == 3)
		{
			try
			{
				return encodeWithImageIO(image, imgFormat);
			} catch ( IOException e )
			{
				// fall through
			}
			try
			{
				return encodeWithParams(image, imgFormat, params);
			} catch (ImageWriteException e)
			{
				throw new ImageWriteFailure(e);
			}
		}

		try
		{
			return encodeWithParams(image, imgFormat, params);
		} catch ( ImageWriteException e )
		{
			return encodeWithImageIO(image, imgFormat);
		}
	}

	private static byte[] encodeWithParams( BufferedImage image, ImageFormat format,
											Map<String, Object> params ) throws ImageWriteException, IOException
	{
		return Imaging.writeImageToBytes(image, format, params);
	}

	private static byte[] encodeWithImageIO( BufferedImage image, ImageFormat format) throws IOException
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// ImageIO.write returns false when no writer is registered for the name. That case is
		// turned into an ImageWriteFailure.
		if (!ImageIO.write(image, format.getName(), baos))
		{
			throw new ImageWriteFailure(new Exception("Can't convert image!"));
		}
		baos.flush();
		return baos.toByteArray();
	}

	/**
	 * The same instance is returned when no conversion is needed.
	 */
	public static FullImage bitmapToBitmap(FullImage src, int format) throws IOException
	{
		if (src.getFormat() == format)
			return (src);
		return (bitmapToBitmapEx(src.getData(), src.getFormat(), new int[]{format}));
	}


	/**
	 * Our function to convert a bitmap to one of the given formats.
	 *
	 * @param image        the data
	 * @param imageFormat  the format (as per HtmlImage)
	 * @param formats      the acceptable formats. If the image is in one of them it is kept, otherwise it is
	 *                     converted to the first one. A format forced in the properties replaces this list.
	 * @return a FullImage with the outputted data and the format
	 * @throws IOException errors decoding
	 */
	public static FullImage bitmapToBitmapEx(byte[] image, int imageFormat,
											 int[] formats) throws IOException
	{
		ImageIO.setUseCache(useIioCache);
		if (forcedBitmapFormats != null)
			formats = forcedBitmapFormats;
		// The synchronized property has effect only when decoder.semaphore is also on.
		if (!singleThreadDecoding)
			return (convertToFormats(image, imageFormat, formats));

		Assertions.check();

		if (synchronizedDecoding)
			synchronized (ImageHandler.class)
			{
				return (convertToFormats(image, imageFormat, formats));
			}
		else
			return (convertToFormats(image, imageFormat, formats));
	}

	/**
	 * Our function to convert from bitmap to WMF (aka metafile).
	 *
	 * @param src                source bitmap
	 * @param widTwips           width (in twips)
	 * @param htTwips            height (in twips)
	 * @return the wmf
	 * @throws IOException errors decoding
	 */
	public static byte[] bitmapToWmf(FullImage src, int widTwips, int htTwips) throws IOException
	{
		return (WmfImage.fromBitmap(src, widTwips, htTwips));
	}

	/**
	 * Converts image data to one of the accepted formats. Bitmaps are converted by bitmapToBitmapEx. Metafile data
	 * (formats 6 to 9) is kept, compressed or decompressed as needed, or else rendered to a bitmap.
	 *
	 * @param data       image data
	 * @param imageFormat image format
	 * @param formats    formats we accept
	 * @param xDpi       the x resolution
	 * @param yDpi       the Y resolution
	 * @param widTwips   width (in twips). Used when the metafile has no width (-1) and when rendering.
	 * @param htTwips    height (in twips). Used when the metafile has no height (-1) and when rendering.
	 * @return converted data in acceptable format
	 */
	public static FullImage bitmapToBitmap(byte[] data, int imageFormat, int[] formats,
										   int xDpi, int yDpi, int widTwips, int htTwips) throws IOException
	{
		if (imageFormat != 9 && imageFormat != 7 && imageFormat != 8 && imageFormat != 6)
			return (bitmapToBitmapEx(data, imageFormat, formats));

		// already in an acceptable format
		for (int ind = 0; ind < formats.length; ind++)
		{
			if (formats[ind] == imageFormat)
			{
				byte[] outp = data;
				if (imageFormat == 9 || imageFormat == 7)
					outp = decompressWmf(data);
				ImageInfo ii = MetafileImage.readHeader(new ByteArrayInputStream(outp), xDpi, yDpi);
				return (new FullImage(ii.getSizeX() == -1 ? widTwips : ii.getSizeX(),
									  ii.getSizeY() == -1 ? htTwips : ii.getSizeY(),
									  xDpi, yDpi, imageFormat, data));
			}
		}

		// check if simple conversion to compressed
		if (imageFormat == 8 || imageFormat == 6)
		{
			int compImageFormat = (imageFormat == 8 ? 9 : 7);
			for (int ind = 0; ind < formats.length; ind++)
			{
				if (formats[ind] == compImageFormat)
				{
					// The header is read before gzipping because readHeader needs plain metafile
					// bytes.
					ImageInfo ii = MetafileImage.readHeader(new ByteArrayInputStream(data), xDpi, yDpi);
					data = gzipBytes(data);
					return (new FullImage(ii.getSizeX() == -1 ? widTwips : ii.getSizeX(),
									ii.getSizeY() == -1 ? htTwips : ii.getSizeY(),
									xDpi, yDpi, compImageFormat, data));
				}
			}
		}

		// check if simple conversion to uncompressed
		if (imageFormat == 9 || imageFormat == 7)
		{
			data = decompressWmf(data);
			imageFormat = (imageFormat == 9 ? 8 : 6);
			for (int ind = 0; ind < formats.length; ind++)
			{
				if (formats[ind] == imageFormat)
				{
					ImageInfo ii = MetafileImage.readHeader(new ByteArrayInputStream(data), xDpi, yDpi);
					return (new FullImage(ii.getSizeX() == -1 ? widTwips : ii.getSizeX(),
										  ii.getSizeY() == -1 ? htTwips : ii.getSizeY(),
										  xDpi, yDpi, imageFormat, data));

				}
			}
		}


		// render the metafile and write it as a bitmap in the first requested format
		BufferedImage img = MetafileImage.toImage(new ByteArrayInputStream(data), xDpi, yDpi, widTwips, htTwips);
		// If formats is empty this throws ArrayIndexOutOfBoundsException. A metafile code in
		// formats[0] makes toImageFormat throw UnsupportedOperationException.
		data = imageToBitmap(img, xDpi, formats[0]);
		return (new FullImage(widTwips, htTwips, xDpi, yDpi, formats[0], data));
	}
	public static ByteArrayOutputStream rescalePNG(byte[] originalBytes, double newDPI) throws IOException
	{
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		final Map<String,Object> params = new HashMap<String, Object>();
		// Only the density changes. The pixel size of the decoded image is written back unchanged.
		params.put("PIXEL_DENSITY", PixelDensity.createFromPixelsPerInch(newDPI, newDPI));
		try
		{
			BufferedImage image = decodeImage(originalBytes, 1, params);
			Imaging.writeImage(image, output, ImageFormats.PNG, params);
		} catch (ImageWriteException e)
		{
			throw new IOException("Image write error: " + e.getMessage());
		}
		return output;
	}


	/**
	 * Given bitmap 'data', read and return the data describing the image (height width, type, etc.)
	 *
	 * @param data        image data encode in the imageFormat.
	 * @param imageFormat type of bitmap, 0 to detect it from the data.
	 * @param xDpi        horizontal resolution for metafiles.
	 * @param yDpi        vertical resolution for metafiles.
	 * @return the size of the image in twips and the resolution in dpi (can be used to fetch the stream with the data)
	 * @throws IOException if image can't be created
	 */
	public static ImageInfo readBitmapHeader(byte[] data, int imageFormat, int xDpi, int yDpi) throws IOException
	{
		if (imageFormat == 0)
			imageFormat = getFileFormat(data);

		// we have to decomp first
		if (imageFormat == 9 || imageFormat == 7)
		{
			data = decompressWmf(data);
		}

		// compressed files are close enough that using the same logic will work (getting the
		// width and height) so just use that logic.
		if (imageFormat == 9 || imageFormat == 7 ||
				imageFormat == 8 || imageFormat == 6)
		{
			ImageInfo ii;
			switch (imageFormat)
			{
				// Only plain WMF (6) goes through WmfImage. Code 7 is already decompressed here
				// but keeps its code, so it goes to MetafileImage along with 8 and 9.
				case 6:
					ii = WmfImage.readHeader(new ByteArrayInputStream(data), xDpi, yDpi);
					break;

				default:
					ii = MetafileImage.readHeader(new ByteArrayInputStream(data), xDpi, yDpi);

			}
			// The returned info keeps the compressed code and the caller's dpi.
			return (new ImageInfo(ii.getSizeX(), ii.getSizeY(), xDpi, yDpi, imageFormat));
		}

		return (readBitmapHeader(data, imageFormat));
	}

	public static ImageInfo readBitmapHeader(byte[] image, int imageFormat) throws IOException
	{
		ImageIO.setUseCache(useIioCache);
		if (!singleThreadDecoding)
			return (_readBitmapHeader(image, imageFormat));

		Assertions.check();

		if (synchronizedDecoding)
			synchronized (ImageHandler.class)
			{
				return (_readBitmapHeader(image, imageFormat));
			}
		else
			return (_readBitmapHeader(image, imageFormat));
	}

	public static int getFileFormat(byte[] data)
	{
		// The EMF check reads indexes 40 to 43, so input shorter than 44 bytes is reported as
		// unknown (0) before any index is read.
		if (data.length < 44)
			return (0);

		boolean isGzip = false;
		// These are the gzip magic bytes 0x1F 0x8B. The data is replaced by its decompressed form,
		// and all later checks run on that. Only the WMF and EMF checks return the compressed
		// codes 7 and 9. A gzipped bitmap gets its plain code. Data that fails to decompress gives
		// 0.
		if (data[0] == 31 && data[1] == -117)
		{
			try
			{
				data = decompressWmf(data);
				isGzip = true;
			}
			catch (IOException e)
			{
				return(0);
			}
		}

		// placeable WMF
		if (data[0] == -41 && data[1] == -51 && data[2] == -58 && data[3] == -102)
			return (isGzip ? 7 : 6);

		// EMF
		if (data[40] == 32 && data[41] == 69 && data[42] == 77 && data[43] == 70)
			return (isGzip ? 9 : 8);

		if (data[0] == 66 && data[1] == 77)
			return (4);

		if (data[0] == 0xffffffff && data[1] == 0xffffffd8)
			return (2);

		if (data[0] == 71 && data[1] == 73 && data[2] == 70 && data[3] == 56 && data[4] == 57 && data[5] == 97)
			return (5);

		if (data[0] == 0xffffff89 && data[1] == 80 && data[2] == 78 && data[3] == 71)
			return (1);

		// && binds tighter than ||, so the first alternative needs only the two bytes 73, 73,
		// while the second needs all four bytes.
		if (data[0] == 73 && data[1] == 73 || data[0] == 77 && data[1] == 77 && data[2] == 42 && data[3] == 0)
			return (3);

		return (0);
	}


	private static byte[] gzipBytes(byte[] data) throws IOException
	{
        ByteArrayInputStream input = new ByteArrayInputStream(data);
        ByteArrayOutputStream output = new ByteArrayOutputStream();
		GZIPOutputStream gzipOut = new GZIPOutputStream(output);

		byte[] buf = new byte[1024*4];
		int len;
		while ((len = input.read(buf, 0, buf.length)) != -1)
			gzipOut.write(buf, 0, len);

		// close() writes the gzip trailer. Reading the buffer before closing would give incomplete
		// gzip data.
		gzipOut.close();

		return(output.toByteArray());
	}

	/**
	 * Given compressed wmf data, decompress it to a regular WMF file.
	 *
	 * @param data the compressed data
	 * @return the decompressed data
	 * @throws IOException
	 */
	public static byte[] decompressWmf(byte[] data) throws IOException
	{
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // The GZIPInputStream constructor throws an IOException when the data does not start with
        // a gzip header.
        InputStream gzis = new GZIPInputStream(new ByteArrayInputStream(data));

		byte[] buf = new byte[1024*4];
		int len;
		while ((len = gzis.read(buf, 0, buf.length)) != -1)
			output.write(buf, 0, len);

		return(output.toByteArray());
	}


	/**
	 * Even if the filename has an extension, the data may be of another format (someone may just take an image
	 * and rename it). As such, this checks the file data and sets the extension to match it.
	 *
	 * @param filename the name of the image
	 * @param data     the image
	 * @return the same filename with the extension changed appropriately depending on the image data
	 */
	public static String ensureCorrectExtension(String filename, byte[] data)
	{
		try
		{
			ImageInfo imgInfo = readBitmapHeader(data, 0, 96, 96);
			// With no dot, lastIndexOf gives -1, so the whole name is compared as the extension.
			// An unreadable image keeps the original name.
			if (HtmlImage.stringToTypeNoError(filename.substring(filename.lastIndexOf('.') + 1)) != imgInfo.getFormat())
			{
				// a name without an extension keeps its name and gets one appended
				String baseName = filename.lastIndexOf('.') < 0 ? filename + "." : filename.substring(0, filename.lastIndexOf('.') + 1);
				filename = baseName + HtmlImage.typeToStr(imgInfo.getFormat());
			}
		} catch (IOException e)
		{
			// fall through with original filename
		}

		return (filename);
	}


	/**
	 * @param image             the bitmap to be converted
	 * @param inFormat          format of image parameter above
	 * @param acceptableFormats the list of acceptable formats
	 * @return the image, with it's format
	 * @throws IOException if the image can't be read or written
	 */
	private static FullImage convertToFormats(byte[] image, int inFormat, int[] acceptableFormats) throws IOException
	{
		ImageInfo imageInfo = _readBitmapHeader(image, inFormat);
		// A null or empty list means PNG. The header is read first, so unreadable data fails even
		// when the list is empty.
		if (acceptableFormats == null || acceptableFormats.length < 1)
			acceptableFormats = new int[]{1};
		if (!ArrayUtils.contains(acceptableFormats, imageInfo.getFormat()))
		{
			ImageFormat toFormat = toImageFormat(acceptableFormats[0]);
			// The source size and dpi are kept. Only the format code changes.
			imageInfo = new ImageInfo(imageInfo.getSizeX(), imageInfo.getSizeY(), imageInfo.getDpiX(), imageInfo.getDpiY(), acceptableFormats[0]);
			try
			{
				BufferedImage bufferedImage = bitmapToImage(image, inFormat);
				// It is written without parameters, so no density is set on the converted image.
				image = Imaging.writeImageToBytes(bufferedImage, toFormat, null);
			} catch (ImageWriteException e)
			{
				BufferedImage bufferedImage = bitmapToImage(image, inFormat);
				image = encodeWithImageIO(acceptableFormats[0] == 2 ? removeAlpha(bufferedImage) : bufferedImage, toFormat);
			}
		}

		return (new FullImage(imageInfo, image));
	}


	/*
	 * This method reads the header from the image. A resolution that is unknown (or a GIF's) is -1.
	 */
	public static ImageInfo _readBitmapHeader(byte[] image, int imageFormat) throws IOException
	{
		final org.apache.commons.imaging.ImageInfo iinfo;
		try
		{
			iinfo = Imaging.getImageInfo(image);
		} catch (ImageReadException e)
		{
			throw new ImageReadFailure(e);
		}

		int sizeX = iinfo.getWidth();
		int sizeY = iinfo.getHeight();
		int format = toFormatCode(iinfo.getFormat());
		int dpiX = (format == 5 ? -1 : iinfo.getPhysicalWidthDpi());
		// A density of 0 is treated as unknown (-1).
		dpiX = (dpiX == 0 ? -1 : dpiX);
		int dpiY = (format == 5 ? -1 : iinfo.getPhysicalHeightDpi());
		dpiY = (dpiY == 0 ? -1 : dpiY);

		return new ImageInfo(sizeX, sizeY, dpiX, dpiY, format);
	}

	private static ImageFormat toImageFormat(int format)
	{
		switch (format)
		{
			// These codes are the inverse of toFormatCode. SVG (10) and any other code hit the
			// default and throw, which is why transformBitmap maps 10 to 1 before encoding.
			case 0:
				return ImageFormats.UNKNOWN;

			case 1:
				return ImageFormats.PNG;

			case 2:
				return ImageFormats.JPEG;

			case 3:
				return ImageFormats.TIFF;

			case 4:
				return ImageFormats.BMP;

			case 5:
				return ImageFormats.GIF;

			case 6:
			case 7:
			case 8:
			case 9:
				throw new UnsupportedOperationException("Metafile images are not " +
						"supported by Apache Commons Imaging, therefore, they should be " +
						"handled elsewhere in the Northgate engine.");

			default:
				throw new IllegalArgumentException(String.format("format %s is not a valid format", format));
		}
	}

	private static int toFormatCode(ImageFormat format)
	{
		// This cast assumes the ImageFormats enum. Any other ImageFormat implementation would
		// throw ClassCastException.
		switch ((ImageFormats) format)
		{
			case PNG:
				return 1;

			case JPEG:
				return 2;

			case TIFF:
				return 3;

			case BMP:
				return 4;

			case GIF:
				return 5;

			default:
				return 0;
		}
	}

	public static int[] getSvgWidthHeight( byte[] svgBytes ) throws IOException
	{
		// 10 is SVG
		BufferedImage svgImage = bitmapToImage(svgBytes, 10);
		return new int[]{svgImage.getWidth(), svgImage.getHeight()};
	}
}
