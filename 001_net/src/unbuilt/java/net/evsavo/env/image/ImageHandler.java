package net.evsavo.env.image;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;

import net.evsavo.env.Checks;
import net.evsavo.format.htm.HtmlImage;
import net.evsavo.util.FullImage;
import net.evsavo.util.ImageInfo;
import net.evsavo.xmlreport.EvsavoReports;

import org.apache.commons.imaging.ImageFormat;
import org.apache.commons.imaging.ImageFormats;
import org.apache.commons.imaging.Imaging;
import org.apache.commons.imaging.PixelDensity;
import org.apache.commons.lang.ArrayUtils;
import org.apache.log4j.Logger;

/**
 * Routines for handling images.
 * Format codes: 1 png, 2 jpeg, 3 tiff, 4 bmp, 5 gif, 6 wmf, 7 gzipped wmf, 8 emf, 9 gzipped emf.
 */
public class ImageHandler {

	/**
	 * If true, ImageIO caches to disk, else in memory.
	 */
	private static boolean useCache = false;

	/**
	 * If true, limit IIO (decoder/encoder) to single thread.
	 */
	private static boolean singleThreadDecoding = false;

	/**
	 * if non-null, then specific format forced using force.bitmap.format.
	 */
	private static int[] forcedFormatCodes = null;

	private static Logger logger = Logger.getLogger(ImageHandler.class);

	static {

		// Any value other than "on" or "off" throws from the static initializer, so the class
		// fails to load.
		String val = EvsavoReports.getProperty("iio.cache");
		if (val != null) {
			if (val.equals("off"))
				useCache = false;
			else if (val.equals("on"))
				useCache = true;
			else
				throw new IllegalArgumentException("iio.cache=" + val + " must be on or off");
		}
		ImageIO.setUseCache(useCache);
		if (useCache)
			logger.info("IIO cache turned on");
		else
			logger.info("IIO cache turned off");

		val = EvsavoReports.getProperty("decoder.semaphore");
		if (val != null) {
			if (val.equals("off"))
				singleThreadDecoding = false;
			else if (val.equals("on"))
				singleThreadDecoding = true;
			else
				throw new IllegalArgumentException("decoder.semaphore=" + val + " must be on or off");
		}
		if (singleThreadDecoding)
			logger.info("decoder semaphore turned on. Image decoding will be single threaded.");

		// When set, this one format replaces every caller's list of wanted formats in
		// bitmapToBitmapEx.
		val = EvsavoReports.getProperty("force.bitmap.format");
		if (val != null) {
			val = val.toLowerCase().trim();

			forcedFormatCodes = new int[1];
			if (val.equals("bmp"))
				forcedFormatCodes[0] = 4;
			else if (val.equals("gif"))
				forcedFormatCodes[0] = 5;
			else if (val.equals("jpeg"))
				forcedFormatCodes[0] = 2;
			else if (val.equals("png"))
				forcedFormatCodes[0] = 1;
			else if (val.equals("tiff"))
				forcedFormatCodes[0] = 3;
			else
				throw new IllegalArgumentException("force.bitmap.format=" + val + " must be bmp, gif, jpeg, png, or tiff");
			logger.info("All bitmaps will be written in the " + val + " format.");
		}
	}

	/**
	 * Return true if this routine can handle this file extension.
	 *
	 * @param ext extension
	 * @return true if handled
	 */
	public static boolean CanHandle(String ext) {
		// 0 means the extension is not a recognized image type.
		int fmt = HtmlImage.stringToTypeNoError(ext);
		return fmt != 0;
	}

	public static BufferedImage bitmapToImage(byte[] data, final int format) throws IOException {
			BufferedImage ret;
			try {
				// The format argument is not consulted; Commons Imaging detects the type from the
				// bytes.
				ret = Imaging.getBufferedImage(data);
			} catch (org.apache.commons.imaging.ImageReadException e) {
					throw new ImageReadException(e); // turn Commons-Imaging specific exceptions into our own
			}
			return ret;
	}

	public static byte[] imageToBitmap(final BufferedImage img, final float dpi, final int wantedFormat) throws IOException {
		// Only codes 0 to 5 are accepted; metafile codes throw UnsupportedOperationException and
		// anything else IllegalArgumentException.
		final ImageFormat fmt = toImageFormat(wantedFormat); // metafile formats throw UnsupportedOperationException

		// Convert dots per inch to dots per metre:
		final double dotsPerMeter = Math.ceil(dpi / .0254f);
			
		// Create a PixelDensity based on the requested dots-per-inch.
		final PixelDensity pxlDensity = PixelDensity.createFromPixelsPerMetre(dotsPerMeter, dotsPerMeter);
		final Map params = new HashMap();
		params.put("PIXEL_DENSITY", pxlDensity);
		try {
				return Imaging.writeImageToBytes(img /*src*/, fmt /*format*/, params /*params*/);
		} catch (org.apache.commons.imaging.ImageWriteException e) {
				throw new ImageWriteException(e); // turn Commons-Imaging specific exceptions into our own
		}
	}

	/**
	 * Return the full bitmap data from the image. Returns FullImage object.
	 *
	 * @param fullImg FullImage containing original image data
	 * @param format format to convert to
	 * @return the image
	 * @throws IOException - on error
	 */
	public static FullImage bitmapToBitmap(FullImage fullImg, int format) throws IOException {
		// An image already in the requested format is returned as is, even when
		// force.bitmap.format names another format.
		if (fullImg.getFormat() == format) // already in correct format
			return fullImg;

		final FullImage ret = bitmapToBitmapEx(fullImg.getData(), fullImg.getFormat(), new int[] {format});
		return ret;
	}

	/**
	 * Return the full bitmap data from the image. Returns FullImage object.
	 *
	 * @param data uncompressed/pre-decompressed raw inputStream data
	 * @param fmt inputStream format type from HtmlImage
	 * @param format format(s) available to convert to (preferred first)
	 * @return the image
	 * @throws IOException - on error
	 */
	public static FullImage bitmapToBitmapEx(byte[] data, int fmt, int[] format) throws IOException {
		// The ImageIO cache flag is JVM-wide, so it is set again before each decode to keep the
		// configured value.
		ImageIO.setUseCache(useCache);

		if (forcedFormatCodes != null)
			format = forcedFormatCodes;

		if (!singleThreadDecoding)
			return toFullImage(data, fmt, format);

		// decoder semaphore is on, decode one image at a time.
		FullImage fullImg;
		// One class-wide lock serializes decoding here and in readBitmapHeader.
		synchronized (ImageHandler.class) {
			fullImg = toFullImage(data, fmt, format);
		}
		return fullImg;
	}

	/**
	 * Return the metafile data from the image (ie: convert to metafile).
	 *
	 * @param fullImg FullImage containing original image data
	 * @param dpiX - x-DPI
	 * @param dpiY - y-DPI
	 * @return the image
	 * @throws IOException - on file error or format not found
	 */
	public static byte[] bitmapToWmf(FullImage fullImg, int dpiX, int dpiY) throws IOException {
		return MetafileHandler.convertToWmf(fullImg, dpiX, dpiY);
	}

	/**
	 * Return the full bitmap data from the image. Returns FullImage object.
	 *
	 * @param data uncompressed/pre-decompressed raw inputStream data
	 * @param fmt inputStream format type from HtmlImage
	 * @param format format(s) available to convert to (preferred first)
	 * @param dpiX inputStream x-DPI
	 * @param dpiY inputStream y-DPI
	 * @param defWidth if can't determine image width, this value is used
	 * @param defHeight if can't determine image height, this value is used
	 * @return the image
	 * @throws IOException - on error
	 */
	public static FullImage bitmapToBitmap(byte[] data, int fmt, int[] format, int dpiX, int dpiY, int defWidth, int defHeight) throws IOException {

		// not a metafile, handle as a bitmap
		if ((fmt != 9) && (fmt != 7) && (fmt != 8) && (fmt != 6))
			return bitmapToBitmapEx(data, fmt, format);

		// if it is one of the legal formats, just return it
		for (int i = 0; i < format.length; i++) {
			// An exact format match anywhere in the list wins over a compressed or uncompressed
			// variant, even one listed earlier.
			if (format[i] != fmt)
				continue;

			// get header so can fill in image size
			byte[] sdata = data;
			// The compressed data is unpacked only to read its header; the FullImage keeps the
			// original compressed bytes.
			if ((fmt == 9) || (fmt == 7))
				sdata = decompressWmf(data);

			ImageInfo imgInfo = MetafileHandler.readInfo(new ByteArrayInputStream(sdata), dpiX, dpiY);
			// A size of -1 from the metafile header means unknown, so the caller's default is
			// used.
			return new FullImage((imgInfo.getSizeX() == -1) ? defWidth : imgInfo.getSizeX(), (imgInfo.getSizeY() == -1) ? defHeight : imgInfo.getSizeY(),
					dpiX, dpiY, fmt, data);
		}

		// uncompressed metafile, see if the compressed form is wanted
		if ((fmt == 8) || (fmt == 6)) {
			final int wantedFormat = (fmt == 8) ? 9 : 7;

			for (int i = 0; i < format.length; i++) {
				if (format[i] != wantedFormat)
					continue;

				ImageInfo info = MetafileHandler.readInfo(new ByteArrayInputStream(data), dpiX, dpiY);
				byte[] sdata = gzipCompress(data);
				return new FullImage((info.getSizeX() == -1) ? defWidth : info.getSizeX(), (info.getSizeY() == -1) ? defHeight : info.getSizeY(),
						dpiX, dpiY, wantedFormat, sdata);
			}
		}

		// compressed metafile, see if the uncompressed form is wanted
		if ((fmt == 9) || (fmt == 7)) {
			// data is replaced by the uncompressed bytes here, so the render fallback below always
			// receives an uncompressed metafile.
			data = decompressWmf(data);
			final int wantedFormat = (fmt == 9) ? 8 : 6;

			for (int i = 0; i < format.length; i++) {
				if (format[i] != wantedFormat)
					continue;

				ImageInfo info = MetafileHandler.readInfo(new ByteArrayInputStream(data), dpiX, dpiY);
				return new FullImage((info.getSizeX() == -1) ? defWidth : info.getSizeX(), (info.getSizeY() == -1) ? defHeight : info.getSizeY(),
						dpiX, dpiY, wantedFormat, data);
			}
		}

		// no metafile format is wanted, render to a bitmap in the first wanted format
		BufferedImage img;
		// Reached only when no metafile form is wanted. format[0] must be a bitmap code (1 to 5),
		// or imageToBitmap throws UnsupportedOperationException; an empty list throws
		// ArrayIndexOutOfBoundsException. The result records defWidth and defHeight, not the
		// rendered size.
		img = MetafileHandler.renderImage(new ByteArrayInputStream(data), dpiX, dpiY, defWidth, defHeight);
		byte[] sdata = ImageHandler.imageToBitmap(img, dpiX, format[0]);
		return new FullImage(defWidth, defHeight, dpiX, dpiY, format[0], sdata);
	}


	/**
	 * Set the DPI of a png and return the new png.
	 *
	 * @param inImg original image.
	 * @param dpi dpi to set the graphic to.
	 * @return new image with correct resolution.
	 * @throws IOException on errors
	 */
	public static ByteArrayOutputStream rescalePNG(byte[] inImg, double dpi)
		  throws IOException {
		ByteArrayInputStream arrayInput = new ByteArrayInputStream(inImg);
		ImageInputStream in = ImageIO.createImageInputStream(arrayInput);
		ImageReader reader = ImageIO.getImageReadersByFormatName("png").next();
		reader.setInput(in);

		// set DPI
		double mpi = 1.0 / (dpi * 0.03937007874015748);
		IIOMetadataNode IIOPixelSize = new IIOMetadataNode("HorizontalPixelSize");
		IIOPixelSize.setAttribute("value", Double.toString(mpi));
		IIOMetadataNode IIOVerticalSize = new IIOMetadataNode("VerticalPixelSize");
		IIOVerticalSize.setAttribute("value", Double.toString(mpi));
		IIOMetadataNode root = new IIOMetadataNode("Dimension");
		root.appendChild(IIOPixelSize);
		root.appendChild(IIOVerticalSize);
		IIOMetadataNode nativeTree = new IIOMetadataNode("javax_imageio_1.0");
		nativeTree.appendChild(root);
		IIOMetadata metadata = reader.getImageMetadata(0);
		metadata.mergeTree("javax_imageio_1.0", nativeTree);

		// write new image

		ImageWriter writer = ImageIO.getImageWritersByFormatName("png").next();

		ByteArrayOutputStream outputStream;
		outputStream = new ByteArrayOutputStream();

		ImageOutputStream stream = ImageIO.createImageOutputStream(outputStream);
		// Rewinds to the start of the bytes so ImageIO.read decodes the whole image; the image
		// input stream created above may already have consumed the array stream.
		arrayInput.reset();
		BufferedImage bufferedImage = ImageIO.read(arrayInput);
		writer.setOutput(stream);
		writer.write(metadata, new IIOImage(bufferedImage, null, metadata), writer.getDefaultWriteParam());
		writer.dispose();
		reader.dispose();
		stream.close();
		return outputStream;
	}


	/**
	 * Read the header of the image. Returns ImageInfo object.
	 *
	 * @param data uncompressed/pre-decompressed raw inputStream data
	 * @param format inputStream format type from HtmlImage, 0 to determine it from the data
	 * @param dpiX - x-DPI
	 * @param dpiY - y-DPI
	 * @return the image info
	 * @throws IOException - on error
	 */
	public static ImageInfo readBitmapHeader(byte[] data, int format, int dpiX, int dpiY) throws IOException {
		// A sniffed result of 0 still goes on to the bitmap path, where Commons Imaging detects
		// the type from the bytes.
		if (format == 0) {
			format = getFileFormat(data);
		}

		if ((format == 9) || (format == 7)) {
			data = decompressWmf(data);
		}

		if ((format == 9) || (format == 7) || (format == 8) || (format == 6)) {
			// metafile, read its header
			ImageInfo imgInfo = MetafileHandler.readInfo(new ByteArrayInputStream(data), dpiX, dpiY);
			// The result carries the caller's dpi, not any resolution from the metafile header.
			return new ImageInfo(imgInfo.getSizeX(), imgInfo.getSizeY(), dpiX, dpiY, format);
		}

		return readBitmapHeader(data, format);
	}

	/**
	 * Read the header of a bitmap image. Returns ImageInfo object.
	 *
	 * @param data uncompressed/pre-decompressed raw inputStream data
	 * @param fmt inputStream format type from HtmlImage
	 * @return the image info
	 * @throws IOException - on error
	 */
	public static ImageInfo readBitmapHeader(byte[] data, int fmt) throws IOException {
		ImageIO.setUseCache(useCache);

		if (!singleThreadDecoding)
			return _readBitmapHeader(data, fmt);

		// decoder semaphore is on, decode one image at a time.
		ImageInfo fullImg;
		synchronized (ImageHandler.class) {
			fullImg = _readBitmapHeader(data, fmt);
		}
		return fullImg;
	}

	/**
	 * Determine the image format from its data.
	 *
	 * @param data uncompressed or gzipped raw image data
	 * @return the format code, or 0 if unknown
	 */
	public static int getFileFormat(byte[] data) {
		// The EMF check reads bytes 40 to 43, so anything shorter than 44 bytes is reported as
		// unknown (0).
		if (data.length < 44)
			return 0;

		boolean compressed = false;
		// Gzipped input is unpacked and sniffed; only the metafile codes distinguish compressed
		// (7, 9) from uncompressed (6, 8).
		if ((data[0] == 31) && (data[1] == -117)) {
			// its compressed
			try {
				data = decompressWmf(data);
			} catch (IOException e) {
				// Data that looks gzipped but does not decompress is reported as unknown rather
				// than thrown.
				return 0;
			}
			compressed = true;
		}

		if ((data[0] == -41) && (data[1] == -51) && (data[2] == -58) && (data[3] == -102))
			// Placeable Metafile
			return compressed ? 7 : 6;

		if ((data[40] == 32) && (data[41] == 69) && (data[42] == 77) && (data[43] == 70))
			// EMF
			return compressed ? 9 : 8;

		if ((data[0] == 66) && (data[1] == 77))
			// BMP
			return 4;

		if ((data[0] == -1) && (data[1] == -40))
			// JPEG
			return 2;

		if ((data[0] == 71) && (data[1] == 73) && (data[2] == 70) && (data[3] == 56) && (data[4] == 57) && (data[5] == 97))
			// GIF
			return 5;

		if ((data[0] == -119) && (data[1] == 80) && (data[2] == 78) && (data[3] == 71))
			// PNG
			return 1;

		if (((data[0] == 73) && (data[1] == 73)) || ((data[0] == 77) && (data[1] == 77) && (data[2] == 0) && (data[3] == 42)))
			// TIFF
			return 3;

		// not one of our supported formats
		Checks.reportProblem();
		return 0;
	}

	/**
	 * GZIP compress the data.
	 *
	 * @param data - uncompress data
	 * @return compressed data
	 * @throws IOException - on file error or corrupt data
	 */
	private static byte[] gzipCompress(byte[] data) throws IOException {
		ByteArrayInputStream bais = new ByteArrayInputStream(data);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		OutputStream os = new GZIPOutputStream(baos);
		int sz;
		byte[] bufWork = new byte[4096];
		while (true) {
			sz = bais.read(bufWork, 0, 4096);
			if (sz == -1)
				break;
			os.write(bufWork, 0, sz);
		}
		// Closing writes the gzip trailer into baos; reading the bytes before this would give an
		// incomplete stream.
		os.close();
		return baos.toByteArray();
	}

	/**
	 * GUNZIP decompress the data.
	 *
	 * @param cdata - compress data (same as output from gzipCompress)
	 * @return uncompressed data
	 * @throws IOException - on file error or corrupt data
	 */
	public static byte[] decompressWmf(byte[] cdata) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// Truncated or non-gzip input throws IOException from this stream.
		InputStream is = new GZIPInputStream(new ByteArrayInputStream(cdata));
		int sz;
		byte[] bufWork = new byte[4096];
		while (true) {
			sz = is.read(bufWork, 0, 4096);
			if (sz == -1)
				break;
			baos.write(bufWork, 0, sz);
		}
		return baos.toByteArray();
	}

	/**
	 * Ensure file extension is correct by actually checking file format. If incorrect, return user the correct file extension.
	 *
	 * @param fileName original file name.
	 * @param data - image file data.
	 * @return file name with correct extension.
	 */
	public static String ensureCorrectExtension(final String fileName, byte[] data) {

		String fileName2 = fileName;

		try {
			// sniff data
			ImageInfo info = readBitmapHeader(data, 0, 96, 96);
			// The extension is taken after the last dot and compared with the format code sniffed
			// from the data; on a mismatch only the extension is replaced.
			int type = HtmlImage.stringToTypeNoError(fileName.substring(fileName.lastIndexOf('.') + 1));
			if (type != info.getFormat())
				fileName2 = (fileName.lastIndexOf('.') < 0 ? fileName + "." : fileName.substring(0, fileName.lastIndexOf('.') + 1)) + HtmlImage.typeToStr(info.getFormat());
		} catch (IOException ex) {
			// just return what we were given, we can't determine correct extension.
			Checks.reportProblem();
		}
		return fileName2;
	}

	private static FullImage toFullImage(final byte[] data, final int fmt, int[] format) throws IOException {
		// Commons Imaging determines the source type from the bytes themselves.
		final ImageInfo info = _readBitmapHeader(data, fmt); // squirrel away info ...
		// if we don't have a format to convert to, convert to PNG
		if ((format == null) || (format.length < 1)) {
			format = new int[]{1};
		}

		/*
		 * return the image bitmap if it's in one of the wanted formats, else transcode it to the first wanted format
		 * and set the FullImage object's format field accordingly.
		 */
		if (ArrayUtils.contains(format, info.getFormat())) {
			// same format so return
			return new FullImage(info, data);
		}

		// ok, first format is not what we have, convert to our first format
		final ImageFormat outputFormat = toImageFormat(format[0]);  // metafile formats throw UnsupportedOperationException
		final ImageInfo outputInfo = new ImageInfo(info.getSizeX(), info.getSizeY(), info.getDpiX(), info.getDpiY(), format[0]);
		byte[] outputData;
		
		try { // converting data from rasterized inputStream data to desired output method
			final BufferedImage img = Imaging.getBufferedImage(data);
			// The transcoded image is written without pixel density, though outputInfo keeps the
			// source dpi.
			outputData = Imaging.writeImageToBytes(img /*src*/, outputFormat /*format*/, null /*params*/);
		} catch (org.apache.commons.imaging.ImageReadException e) {
			throw new ImageReadException(e);  // return helpful IOException instead of Commons-Imaging specific one
		} catch (org.apache.commons.imaging.ImageWriteException e) {
			// Commons Imaging writes no JPEG: ImageIO writes it, from an image without alpha.
			final BufferedImage img = bitmapToImage(data, fmt);
			final ByteArrayOutputStream out = new ByteArrayOutputStream();
			if (!ImageIO.write(format[0] == 2 ? removeAlpha(img) : img, outputFormat.getName(), out))
				throw new ImageWriteException(e);
			outputData = out.toByteArray();
		}
		
		return new FullImage(outputInfo, outputData); // new image data, new image format
	}

	private static BufferedImage removeAlpha(final BufferedImage img) {
		if (!img.getColorModel().hasAlpha())
			return img;
		final BufferedImage rgbImage = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_RGB);
		final Graphics2D g = rgbImage.createGraphics();
		g.drawImage(img, 0, 0, Color.WHITE, null);
		g.dispose();
		return rgbImage;
	}

	public static ImageInfo _readBitmapHeader(final byte[] data, final int fmt) throws IOException {
		org.apache.commons.imaging.ImageInfo info;
		try { // get info about raw inputStream data
			info = Imaging.getImageInfo(data);
		} catch (org.apache.commons.imaging.ImageReadException e) {
			throw new ImageReadException(e);
		}
		
		// grab what's needed
		final int width     = info.getWidth();
		final int height    = info.getHeight();
		// Dpi values come from the image's own metadata.
		final int xdpi      = info.getPhysicalWidthDpi();
		final int ydpi      = info.getPhysicalHeightDpi();
		final int output    = toFormatCode(info.getFormat());
	
		return new ImageInfo(width, height, xdpi, ydpi, output);
	}
	
	/**
	 * Wraps the Commons Imaging exception so callers only need to handle IOException.
	 */
	public static class ImageReadException extends IOException {
		public ImageReadException(final Throwable e) {
			super(e);
		}
	}
	
	public static class ImageWriteException extends IOException {
		public ImageWriteException(final Throwable e) {
			super(e); // return helpful IOException instead of Commons-Imaging specific one
		}
	}
	
	private static ImageFormat toImageFormat(final int format) {
		switch (format) {
			// Code 0 maps to UNKNOWN rather than throwing.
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
				throw new UnsupportedOperationException("Metafile images are not supported by Apache Commons Imaging, " +
						"therefore, they should be handled elsewhere in the Evsavo engine.");
			default:
				throw new IllegalArgumentException(String.format("format %s is not a valid format", format));
		}
	}
	
	private static int toFormatCode(final ImageFormat format) {
		// The cast assumes the ImageFormats enum; any other ImageFormat implementation throws
		// ClassCastException.
		switch ((ImageFormats) format) {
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
				// Formats other than the five bitmap types map to 0, the unknown code.
				default:
				// any other format is unknown
				return 0;
		}
	}
}
