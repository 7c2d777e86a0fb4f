package net.evsavo.env.image;

import com.sun.imageio.plugins.png.PNGMetadata;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;
import javax.imageio.stream.MemoryCacheImageOutputStream;

import net.evsavo.document.ElementPict;
import net.evsavo.env.TraceException;
import net.evsavo.format.htm.HtmlImage;
import net.evsavo.util.FullImage;
import net.evsavo.util.ImageInfo;
import net.evsavo.xmlreport.ReportLocale;

import org.apache.log4j.Logger;
import org.w3c.dom.NodeList;

/**
 * Handle reading and writing various images as used by reports.
 * <p>
 * Format codes: 0 = unknown, 1 = PNG, 2 = JPEG, 3 = TIFF, 4 = BMP, 5 = GIF, 6 = WMF, 7 = gzipped WMF, 8 = EMF,
 * 9 = gzipped EMF.
 */
public class ImageHandler {

	/**
	 * If true, ImageIO uses its cache. Set by the property "iio.cache={on|off}"; off if the property is not set.
	 */
	static private boolean			useCache = false;

	/** If true, only one "Image to bitmap" can be executing at once. */
	static private boolean			decoderSemaphore = false;

	/** If not null, then write all images using this format. */
	static private int[]			forcedFormat = null;


	/**
	 * Return true if the bitmaps of the specified type are handled by the environment (can be formated).
	 *
	 * @param type The image type's name.
	 * @return true if the bitmaps of the specified type are handled by the environment (can be formated).
	 */
	static public boolean CanHandle(String type) {
		return (HtmlImage.stringToTypeNoError(type) != 0);
	}

	/**
	 * Read a bitmap image (jpg, png, etc) and return it as a bufferedImage.
	 *
	 * @param imageData The image's raw data as a byte array.
	 * @param type One of ElementPict.BITMAP_TYPE_*
	 * @return Returns the image as a BufferedImage.
	 */
	static public BufferedImage bitmapToImage(byte[] imageData, int type) throws IOException {
		ByteArrayInputStream bais = new ByteArrayInputStream(imageData);

		String name = HtmlImage.typeToStr(type);
		Iterator iter = ImageIO.getImageReadersByFormatName(name);
		ImageReader reader = (ImageReader) iter.next();
		reader.setInput(ImageIO.createImageInputStream(bais));
		BufferedImage bi = reader.read(0);

		return bi;
	}

	/**
	 * Create an image of the specified type.
	 *
	 * @param bi The image as a BufferedImage.
	 * @param dpi The resolution of this image as dots per inch.
	 * @param type One of ElementPict.BITMAP_TYPE_*
	 * @return Returns the image as a byte array.
	 */
	static public byte[] imageToBitmap(BufferedImage bi, float dpi, int type) throws IOException {
		IIOMetadata img_md;

		// currently, only PNGMetadata implemented
		PNGMetadata pngmd = new PNGMetadata();
		int dpm = (int) Math.ceil(dpi / 0.0254f);
		pngmd.pHYs_pixelsPerUnitXAxis = dpm;
		pngmd.pHYs_pixelsPerUnitYAxis = dpm;
		pngmd.pHYs_unitSpecifier = 1;
		pngmd.pHYs_present = true;
		img_md = pngmd;

		IIOImage ii = new IIOImage(bi, null, img_md);

		ImageWriter writer;
		String name = HtmlImage.typeToStr(type);

		Iterator iter = ImageIO.getImageWritersByFormatName(name);
		writer = (ImageWriter) iter.next();
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		ImageOutputStream ios = ImageIO.createImageOutputStream(baos);
		writer.setOutput(ios);
		writer.write(ii);

		writer.dispose();
		ios.close();
		return baos.toByteArray();
	} // imageToBitmap()

	/**
	 * Convert image to the specified format if it is not already in that format.
	 *
	 * @param srcImg Image to convert.
	 * @param format One of ElementPict.BITMAP_TYPE_*
	 * @return The same image object if it is already in the right format. If not, returns a new image object with same
	 *         attributes in the desired format.
	 */
	static public FullImage bitmapToBitmap(FullImage srcImg, int format) throws IOException {
		if (srcImg.getFormat() == format)
			return srcImg;
		else
			return bitmapToBitmapEx(srcImg.getData(), srcImg.getFormat(), new int[]{format});
	}

	/**
	 * Convert an image to one of the specified formats as needed. If the image is already in one of the formats, it is
	 * returned as is, otherwise it is converted to the preferred (first) format.
	 *
	 * @param imageData The image's data (as read from a file).
	 * @param imgFormat One of ElementPict.BITMAP_TYPE_*
	 * @param allowedFormats the bitmap formats that may be returned. If the imageData is in a bitmap format that is in
	 *        this list, then it is returned as is. sample: Get all images that are not in a word document format into
	 *        exactly where the network will let them go (jpg, gif, png). If the image data is any of the jpg, gif, or
	 *        png, you get it back as is. Otherwise the image is converted to png.
	 * @return The image data as a byte array in the right format (converted if needed).
	 */
	static public FullImage bitmapToBitmapEx(byte[] imageData, int imgFormat, int[] allowedFormats) throws IOException {
		if (!decoderSemaphore)
			return decodeImage(imageData, imgFormat, allowedFormats);

		synchronized (ImageHandler.class) {
			return decodeImage(imageData, imgFormat, allowedFormats);
		}
	}

	/**
	 * Convert an image to one of the specified formats as needed. If the image is already in one of the formats, it is
	 * returned as is, otherwise it is converted to the preferred (first) format.
	 *
	 * @param imageData The image's data (as read from a file).
	 * @param imgFormat One of ElementPict.BITMAP_TYPE_*
	 * @param allowedFormats the bitmap formats that may be returned. If the imageData is in a bitmap format that is in
	 *        this list, then it is returned as is. sample: Get all images that are not in a word document format into
	 *        exactly where the network will let them go (jpg, gif, png). If the image data is any of the jpg, gif, or
	 *        png, you get it back as is. Otherwise the image is converted to png.
	 * @return The image data as a byte array in the right format (converted if needed).
	 */
	private static FullImage decodeImage(byte[] imageData, int imgFormat, int[] allowedFormats) throws IOException {

		ImageIO.setUseCache(useCache);
		ImageWriter writer;
		BufferedImage bmpImage;

		// see if the production system wants to force the file format here.
		if (forcedFormat != null)
			allowedFormats = forcedFormat;

		ImageInputStream iis = ImageIO.createImageInputStream(new ByteArrayInputStream(imageData));

		Iterator<ImageReader> iter;
		if (imgFormat != 0)
			iter = ImageIO.getImageReadersByFormatName(HtmlImage.typeToStr(imgFormat));
		else
			iter = ImageIO.getImageReaders(iis);

		ImageReader reader = null;
		while (iter.hasNext()) {
			Object r = iter.next();
			if (!(r instanceof ImageReader))
				continue;
			reader = (ImageReader) r;

			if (reader.getOriginatingProvider().isStandardImageMetadataFormatSupported())
				break;
		} // while

		if (reader == null) {
			StringBuffer sb = new StringBuffer("cannot find bitmap reader for this format. Image[");
			sb.append(Integer.toString(imageData.length));
			sb.append(']');
			for (int ii = 0; ii < Math.min(3, imageData.length); ii++)
				sb.append(Integer.toHexString(imageData[ii])).append(',');
			sb.append("...,");
			for (int ii = Math.max(0, imageData.length - 3); ii < imageData.length; ii++)
				sb.append(Integer.toHexString(imageData[ii])).append(',');
			sb.deleteCharAt(sb.length() - 1);
			sb.append("]. Do you have the JAI Image IO codecs in your classpath?");
			throw new IOException(sb.toString());
		}

		reader.setInput(iis);
		int curFormat = HtmlImage.stringToType(reader.getFormatName());
		int width = reader.getWidth(0);
		int height = reader.getHeight(0);
		int dpix = -1; // -1 if the image does not say.
		int dpiy = -1; // -1 if the image does not say.
		IIOMetadata meta;
		try {
			meta = reader.getImageMetadata(0);
			IIOMetadataNode iiom = (IIOMetadataNode) meta.getAsTree("javax_imageio_1.0");
			NodeList nl = iiom.getElementsByTagName("HorizontalPixelSize");
			if ((nl != null) && (nl.getLength() > 0))
				dpix = Math.round(25.4f / Float.parseFloat(nl.item(0).getAttributes().item(0).getNodeValue()));
			nl = iiom.getElementsByTagName("VerticalPixelSize");
			if ((nl != null) && (nl.getLength() > 0))
				dpiy = Math.round(25.4f / Float.parseFloat(nl.item(0).getAttributes().item(0).getNodeValue()));
		} catch (Exception ex) {
			meta = null;
		}

		for (int ii = 0; ii < allowedFormats.length; ii++)
			if (allowedFormats[ii] == curFormat) {
				reader.dispose();
				iis.close();
				return new FullImage(width, height, dpix, dpiy, curFormat, imageData);
			}

		String name = HtmlImage.typeToStr(allowedFormats[0]);
		Iterator iter2 = ImageIO.getImageWritersByFormatName(name);
		writer = null;
		while (iter2.hasNext()) {
			Object r = iter2.next();

			writer = (ImageWriter) r;
			if (writer.getOriginatingProvider().isStandardImageMetadataFormatSupported())
				break;
		} // while

		if (writer == null)
			throw new IOException("Cannot find " + name + " writer.");

		ImageWriteParam iwp = writer.getDefaultWriteParam();
		if (iwp.canWriteCompressed()) {
			iwp.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
			if (iwp.getCompressionType() == null && iwp.getCompressionTypes() != null)
				iwp.setCompressionType(iwp.getCompressionTypes()[0]);
			if (iwp.getCompressionType() != null) {
				if (iwp.getCompressionQuality() < (float) 0.95)
					iwp.setCompressionQuality((float) 0.95);
			}
		} // if (iwp.canWriteCompressed())

		bmpImage = reader.read(0);

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		MemoryCacheImageOutputStream imageOut = new MemoryCacheImageOutputStream(baos);
		writer.setOutput(imageOut);
		TraceException.traceIf(meta == null);
		IIOImage ii = new IIOImage(bmpImage, null, meta);

		writer.write(null, ii, iwp);
		reader.dispose();
		iis.close();
		writer.dispose();
		imageOut.close();
		return new FullImage(width, height, dpix, dpiy, allowedFormats[0], baos.toByteArray());
	}

	/**
	 * Create a WMF image of the specified image.
	 *
	 * @param fullImage image(full content) to convert to wmf.
	 * @param dpix the number of dots (pixels) per horizontal inch in the image.
	 * @param dpiy the number of dots (pixels) per vertical inch in the image.
	 * @return Returns the image as a byte array.
	 */
	static public byte[] bitmapToWmf(FullImage fullImage, int dpix, int dpiy) throws IOException {
		return MetafileConverter.bitmapToWmf(fullImage, dpix, dpiy);
	}

	/**
	 * Convert an image to one of the specified formats as needed. If the image is already in one of the formats, it is
	 * returned as is, otherwise it is converted to the first allowed format.
	 *
	 * @param imageData The image's data (as read from a file).
	 * @param imgFormat One of ElementPict.BITMAP_TYPE_*
	 * @param allowedFormats the bitmap formats that may be returned. If the imageData is in a bitmap format that is in
	 *        this list, then it is returned as is. (sample: Get all images that are not in a word document format into
	 *        exactly where the network will let them go (jpg, gif, png). If the image data is any of the jpg, gif, or
	 *        png, you get it back as is. Otherwise the image is converted to png.)
	 * @param dpix the number of dots (pixels) per horizontal inch in the image.
	 * @param dpiy the number of dots (pixels) per vertical inch in the image.
	 * @param sizeX2 the number of dots (pixels) along the horizontal dimension in the image.
	 * @param sizeY2 the number of dots (pixels) along the vertical dimension in the image.
	 * @return The image data as a byte array in the right format (converted if needed).
	 */
	static public FullImage bitmapToBitmap(byte[] imageData, int imgFormat, int[] allowedFormats, int dpix, int dpiy,
	                                       int sizeX2,
	                                       int sizeY2) throws IOException {
		// special handling for metafile types (EMF, gzipped EMF, WMF, gzipped WMF)
		if ((imgFormat == 8)
		    || (imgFormat == 9)
		    || (imgFormat == 6)
		    || (imgFormat == 7)) {
			// if file is in one of the allowed formats, then we are set.
			for (int ii = 0; ii < allowedFormats.length; ii++)
				if (allowedFormats[ii] == imgFormat) {
					byte[] wmf = imageData;
					if ((imgFormat == 7) || (imgFormat == 9))
						wmf = decompressWmf(imageData);
					ImageInfo img = MetafileConverter.readHeader(new ByteArrayInputStream(wmf), dpix, dpiy);
					return new FullImage(img.getSizeX() == -1 ? sizeX2 : img.getSizeX(),
					                     img.getSizeY() == -1 ? sizeY2 : img.getSizeY(), dpix, dpiy,
					                     imgFormat, imageData);
				}

			// if file is not allowed, but it is uncompressed and its gzipped form is allowed, gzip it.
			if ((imgFormat == 6) || (imgFormat == 8)) {
				int fmt = imgFormat == 6 ? 7 : 9;
				for (int ii = 0; ii < allowedFormats.length; ii++)
					if (allowedFormats[ii] == fmt) {
						ImageInfo img = MetafileConverter.readHeader(new ByteArrayInputStream(imageData), dpix, dpiy);
						byte[] gz = gzipCompress(imageData);
						return new FullImage(img.getSizeX() == -1 ? sizeX2 : img.getSizeX(),
						                     img.getSizeY() == -1 ? sizeY2 : img.getSizeY(), dpix, dpiy,
						                     fmt, gz);
					}
			}

			// if file is not allowed, but it is gzipped and its uncompressed form is allowed, gunzip it.
			if (((imgFormat == 7) || (imgFormat == 9))) {
				imageData = decompressWmf(imageData);
				int fmt = imgFormat == 7 ? 6 : 8;
				for (int ii = 0; ii < allowedFormats.length; ii++)
					if (allowedFormats[ii] == fmt) {
						ImageInfo img = MetafileConverter.readHeader(new ByteArrayInputStream(imageData), dpix, dpiy);
						return new FullImage(img.getSizeX() == -1 ? sizeX2 : img.getSizeX(),
						                     img.getSizeY() == -1 ? sizeY2 : img.getSizeY(), dpix, dpiy,
						                     fmt, imageData);
					}
			}

			// no metafile form is allowed: draw the metafile and write it as a bitmap in the first allowed format
			// (the result is marked with that format).
			BufferedImage img = MetafileConverter.toImage(new ByteArrayInputStream(imageData), dpix, dpiy, sizeX2, sizeY2);
			byte[] wmf = imageToBitmap(img, dpix, allowedFormats[0]);
			return new FullImage(sizeX2, sizeY2, dpix, dpiy, allowedFormats[0], wmf);
		} // if ((imgFormat == 8) ...

		FullImage retImg = bitmapToBitmapEx(imageData, imgFormat, allowedFormats);
		return retImg;
	}

	/**
	 * Read the image's header to determine the dpi of the image (-1 if unknown) and the number of dots horizontal and
	 * vertical.
	 *
	 * @param imageData The image's data (as read from a file).
	 * @param imgFormat One of ElementPict.BITMAP_TYPE_* or 0 if unknown.
	 * @param dpix the resolution (dots per horizontal inch) used for metafiles.
	 * @param dpiy the resolution (dots per vertical inch) used for metafiles.
	 * @return the image's information.
	 */
	static public ImageInfo readBitmapHeader(byte[] imageData, int imgFormat, int dpix, int dpiy) throws IOException {
		if (imgFormat == 0)
			imgFormat = getFileFormat(imageData);

		if ((imgFormat == 7) || (imgFormat == 9))
			imageData = decompressWmf(imageData);
		// special handling for metafile types
		if ((imgFormat == 8)
		    || (imgFormat == 9)
		    || (imgFormat == 6)
		    || (imgFormat == 7)) {
			ImageInfo img = MetafileConverter.readHeader(new ByteArrayInputStream(imageData), dpix, dpiy);
			return new ImageInfo(img.getSizeX(), img.getSizeY(), dpix, dpiy, imgFormat);
		}

		ImageInfo retImg = readBitmapHeader(imageData, imgFormat);
		return retImg;
	}

	/**
	 * Read the image's header to determine the dpi of the image (-1 if unknown) and the number of dots horizontal and
	 * vertical.
	 *
	 * @param imageData The image's data (as read from a file).
	 * @param imgFormat One of ElementPict.BITMAP_TYPE_* or 0 if unknown.
	 * @return the image's information.
	 */
	static public ImageInfo readBitmapHeader(byte[] imageData, int imgFormat) throws IOException {
		if (!decoderSemaphore)
			return decodeHeader(imageData, imgFormat);

		synchronized (ImageHandler.class) {
			return decodeHeader(imageData, imgFormat);
		}
	}

	/**
	 * Decode and return the header information about the image.
	 *
	 * @param imageData The image's data (as read from a file).
	 * @param imgFormat One of ElementPict.BITMAP_TYPE_* or 0 if unknown.
	 * @return the Header information.
	 */
	private static ImageInfo decodeHeader(byte[] imageData, int imgFormat) throws IOException {

		ImageIO.setUseCache(useCache);

		ImageInputStream iis = ImageIO.createImageInputStream(new ByteArrayInputStream(imageData));

		Iterator<ImageReader> iter;
		if (imgFormat != 0)
			iter = ImageIO.getImageReadersByFormatName(HtmlImage.typeToStr(imgFormat));
		else
			iter = ImageIO.getImageReaders(iis);

		ImageReader reader = null;
		while (iter.hasNext()) {
			Object r = iter.next();
			if (!(r instanceof ImageReader))
				continue;
			reader = (ImageReader) r;

			if (reader.getOriginatingProvider().isStandardImageMetadataFormatSupported())
				break;
		} // while

		if (reader == null) {
			StringBuffer sb = new StringBuffer("cannot find bitmap reader for this format. Image[");
			sb.append(Integer.toString(imageData.length));
			sb.append(']');
			for (int ii = 0; ii < Math.min(3, imageData.length); ii++)
				sb.append(Integer.toHexString(imageData[ii])).append(',');
			sb.append("...,");
			for (int ii = Math.max(0, imageData.length - 3); ii < imageData.length; ii++)
				sb.append(Integer.toHexString(imageData[ii])).append(',');
			sb.deleteCharAt(sb.length() - 1);
			sb.append("]. Do you have the JAI Image IO codecs in your classpath?");
			throw new IOException(sb.toString());
		}

		reader.setInput(iis);
		int curFormat = HtmlImage.stringToType(reader.getFormatName());
		int width = reader.getWidth(0);
		int height = reader.getHeight(0);
		int dpix = -1; // -1 if the image does not say.
		int dpiy = -1; // -1 if the image does not say.
		try {
			IIOMetadataNode iiom = (IIOMetadataNode) reader.getImageMetadata(0).getAsTree("javax_imageio_1.0");

			NodeList nl = iiom.getElementsByTagName("HorizontalPixelSize");
			if ((nl != null) && (nl.getLength() > 0))
				dpix = Math.round(25.4f / Float.parseFloat(nl.item(0).getAttributes().item(0).getNodeValue()));

			nl = iiom.getElementsByTagName("VerticalPixelSize");
			if ((nl != null) && (nl.getLength() > 0))
				dpiy = Math.round(25.4f / Float.parseFloat(nl.item(0).getAttributes().item(0).getNodeValue()));
		} catch (Exception ex) {
			// no usable resolution in the metadata; keep -1.
		}

		reader.dispose();
		iis.close();
		return new ImageInfo(width, height, dpix, dpiy, curFormat);
	}

	/**
	 * Return the file format (BITMAP_TYPE_*) or 0 if it is not a format we read.
	 *
	 * @param imageData the image's data (as read from a file)
	 * @return the file format (BITMAP_TYPE_*) or 0 if it is not a format we read.
	 */
	static public int getFileFormat(byte[] imageData) {
		if (imageData.length < 44)
			return 0;

		boolean zip = false;
		if ((imageData[0] == (byte) 0x1f) && (imageData[1] == (byte) 0x8b)) {
			zip = true;
			try {
				imageData = decompressWmf(imageData);
			} catch (IOException e) {
				return 0;
			}
		}

		if ((imageData[0] == (byte) 0xd7) && (imageData[1] == (byte) 0xcd) &&
				(imageData[2] == (byte) 0xc6) && (imageData[3] == (byte) 0x9a)) // WMF
			return zip ? 7 : 6;
		if ((imageData[40] == (byte) 0x20) && (imageData[41] == (byte) 0x45) &&
				(imageData[42] == (byte) 0x4D) && (imageData[43] == (byte) 0x46)) // EMF
			return zip ? 9 : 8;
		if ((imageData[0] == (byte) 0x42) && (imageData[1] == (byte) 0x4d)) // BMP
			return 4;
		if ((imageData[0] == (byte) 0xff) && (imageData[1] == (byte) 0xd8)) // JPEG
			return 2;
		if ((imageData[0] == 'G') && (imageData[1] == 'I') && (imageData[2] == 'F') &&
				(imageData[3] == '8') && (imageData[4] == '9') && (imageData[5] == 'a')) // GIF
			return 5;
		if ((imageData[0] == (byte) 0x89) && (imageData[1] == (byte) 0x50) &&
				(imageData[2] == (byte) 0x4e) && (imageData[3] == (byte) 0x47)) // PNG
			return 1;
		if (((imageData[0] == 'I') && (imageData[1] == 'I')) ||
				((imageData[0] == 'M') && (imageData[1] == 'M') && (imageData[2] == 42) && (imageData[3] == 0))) // TIFF
			return 3;

		TraceException.trace();
		return 0;
	}

	/**
	 * Compress a bitmap byte array to a gziped-marked one.
	 *
	 * @param data a bitmap in a byte array.
	 * @return The compressed image.
	 */
	static private byte[] gzipCompress(byte[] data) throws IOException {
		ByteArrayInputStream in = new ByteArrayInputStream(data);
		ByteArrayOutputStream out = new ByteArrayOutputStream();

		OutputStream out2 = new GZIPOutputStream(out);

		byte[] buf = new byte[4096];
		int bytesread;
		while ((bytesread = in.read(buf, 0, buf.length)) != -1)
			out2.write(buf, 0, bytesread);

		out2.close();
		return out.toByteArray();
	}

	/**
	 * Decompress a gziped bitmap byte array.
	 *
	 * @param data a compressed bitmap in a byte array.
	 * @return The image uncompressed.
	 */
	static public byte[] decompressWmf(byte[] data) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();

		InputStream in2 = new GZIPInputStream(new ByteArrayInputStream(data));

		byte[] buf = new byte[4096];
		int bytesread;
		while ((bytesread = in2.read(buf, 0, buf.length)) != -1)
			out.write(buf, 0, bytesread);

		return out.toByteArray();
	}

	/**
	 * This looks at the bytes of the picture and determines if it is a png, jpeg, gif, etc and sets the picture
	 * pict.bitmapType based on that and changes the file extension (if needed) to the right type.
	 *
	 * @param elem picture element whose bitmap type is set.
	 * @param fileName the image's file name.
	 * @param data the image's data.
	 * @return the input filename modified to be a proper filename.
	 */
	static public String determineFileType(ElementPict elem, String fileName, byte[] data) {
		try {
			ImageInfo ii = readBitmapHeader(data, 0, 96, 96);
			elem.setBitmapType(ii.getFormat());

			// change file's extension if wrong.
			String ext = fileName.substring(fileName.lastIndexOf('.') + 1);
			if (HtmlImage.stringToTypeNoError(ext) != ii.getFormat())
				fileName = (fileName.lastIndexOf('.') < 0 ? fileName + "." : fileName.substring(0, fileName.lastIndexOf('.') + 1)) + HtmlImage.typeToStr(ii.getFormat());
		} catch (IOException ex) {
			TraceException.trace();
			if (elem.getBitmapType() == 0)
				elem.setBitmapType(HtmlImage.stringToTypeNoError(fileName.substring(fileName.lastIndexOf('.') + 1)));
		}
		return fileName;
	}

	static {
		Logger log = Logger.getLogger(ImageHandler.class);

		// Set the useCache flag.
		String iio = ReportLocale.getProperty("iio.cache");
		if (iio != null) {
			if (iio.equals("off"))
				useCache = false;
			else if (iio.equals("on"))
				useCache = true;
			else
				throw new IllegalArgumentException("iio.cache=" + iio + " must be on or off");
		}

		ImageIO.setUseCache(useCache);
		if (useCache)
			log.info("IIO cache turned on");
		else
			log.info("IIO cache turned off");

		// Set the decoder semaphore flag.
		String decoderSem = ReportLocale.getProperty("decoder.semaphore");
		if (decoderSem != null) {
			if (decoderSem.equals("off"))
				decoderSemaphore = false;
			else if (decoderSem.equals("on"))
				decoderSemaphore = true;
			else
				throw new IllegalArgumentException("decoder.semaphore=" + decoderSem + " must be on or off");
		}

		if (decoderSemaphore)
			log.info("decoder semaphore turned on. Image decoding will be single threaded.");

		// Set the forcedFormat flag.
		iio = ReportLocale.getProperty("force.bitmap.format");
		if (iio != null) {
			iio = iio.toLowerCase().trim();
			forcedFormat = new int[1];
			if (iio.equals("bmp"))
				forcedFormat[0] = 4;
			else if (iio.equals("gif"))
				forcedFormat[0] = 5;
			else if (iio.equals("jpeg"))
				forcedFormat[0] = 2;
			else if (iio.equals("png"))
				forcedFormat[0] = 1;
			else if (iio.equals("tiff"))
				forcedFormat[0] = 3;
			else
				throw new IllegalArgumentException("force.bitmap.format=" + iio + " must be bmp, gif, jpeg, png, or tiff");
			log.info("All bitmaps will be written in the " + iio + " format.");
		}
	} // static
} // ImageHandler
