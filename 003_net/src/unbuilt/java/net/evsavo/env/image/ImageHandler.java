package net.evsavo.env.image;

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
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;
import javax.imageio.stream.MemoryCacheImageOutputStream;

import net.evsavo.env.DebugTrace;
import net.evsavo.format.htm.HtmlImage;
import net.evsavo.util.FullImage;
import net.evsavo.util.ImageInfo;
import net.evsavo.xmlreport.EvsavoReports;

import org.apache.log4j.Logger;
import org.w3c.dom.NodeList;

// misc stuff that is very Java specific

public class ImageHandler {

	/**
	 * An invalid property value throws from the static initializer, so the class fails to load,
	 * surfacing as ExceptionInInitializerError.
	 */
	private static boolean cacheEnabled = false;
    private static boolean semaphoreEnabled = false;

    private static int[] forcedFormat = null;

    private static Logger log = Logger.getLogger(ImageHandler.class);

    static {
        String val = EvsavoReports.getProperty("iio.cache");
        if (val != null) {
            if ("off".equals(val))
                cacheEnabled = false;
            else if ("on".equals(val))
                cacheEnabled = true;
            else {
                throw new IllegalArgumentException("iio.cache=" + val + " must be on or off");
            }
        }
        ImageIO.setUseCache(cacheEnabled);
        if (cacheEnabled)
            log.info("IIO cache turned on");
        else
            log.info("IIO cache turned off");

        val = EvsavoReports.getProperty("decoder.semaphore");
        if (val != null) {
            if ("off".equals(val)) {
                semaphoreEnabled = false;
            }
            else if ("on".equals(val)) {
                semaphoreEnabled = true;
            }
            else {
                throw new IllegalArgumentException("decoder.semaphore=" + val + " must be on or off");
            }
        }

        if (semaphoreEnabled) {
            log.info("decoder semaphore turned on. Image decoding will be single threaded.");
        }

        val = EvsavoReports.getProperty("force.bitmap.format");
        if (val != null) {
            val = val.toLowerCase().trim();
            // A one-element array, so it can replace destFormats wholesale. The codes match those
            // returned by getFileFormat.
            forcedFormat = new int[1];
            if (val.equals("bmp"))
                forcedFormat[0] = 4;
            else if (val.equals("gif"))
                forcedFormat[0] = 5;
            else if (val.equals("jpeg"))
                forcedFormat[0] = 2;
            else if (val.equals("png"))
                forcedFormat[0] = 1;
            else if (val.equals("tiff"))
                forcedFormat[0] = 3;
            else
                throw new IllegalArgumentException("force.bitmap.format=" + val + " must be bmp, gif, jpeg, png, or tiff");
            log.info("All bitmaps will be written in the " + val + " format.");
        }  // if (val ...
    }

	/**
	 * Can we handle the format (IIO or WMF)
	 * @param format a HtmlImage format name
	 * @return true if we can handle it, false if not.
	 */
	public static boolean CanHandle(String format) {
		// 0 means the name is not a known format.
		return HtmlImage.stringToTypeNoError(format) != 0;
	}

	public static BufferedImage bitmapToImage(byte[] bytes, int format) throws IOException {
		BufferedImage bi;
		ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
		// next() throws NoSuchElementException when no reader exists for the format.
		ImageReader reader = (ImageReader) ImageIO.getImageReadersByFormatName(
			HtmlImage.typeToStr(format)).next();
		reader.setInput(ImageIO.createImageInputStream(bais));
		bi = reader.read(0);
		return bi;
	}

	/**
	 * Convert the BufferedImage into a byte array of a bitmap of type 'format'.
	 * @param bi image to write.
	 * @param dpi resolution to store in the metadata.
	 * @param format image format
	 * @return the byte array with the bitmap file.
	 * @throws IOException
	 */
	public static byte[] imageToBitmap(BufferedImage bi, float dpi, int format) throws IOException {
        // The metadata comes from the PNG writer whatever 'format' is, and it is then handed to
        // the target format's writer.
        IIOMetadata md = null;

        // build PNG metadata carrying the DPI information.
        Iterator it = ImageIO.getImageWritersByFormatName("png");
        if (it.hasNext()) {
            ImageWriter iw = (ImageWriter) it.next();
            ImageWriteParam param = iw.getDefaultWriteParam();

            ImageTypeSpecifier type = new ImageTypeSpecifier(bi);
            md = iw.getDefaultImageMetadata(type, param);

            String nativeFormat = md.getNativeMetadataFormatName();
            IIOMetadataNode root = (IIOMetadataNode) md.getAsTree(nativeFormat);
            IIOMetadataNode nd = null;
            NodeList nl = root.getElementsByTagName("pHYs");
            // No pHYs node means a new one is appended. Exactly one is reused. More than one drops
            // the metadata, and the image is then written without a DPI.
            if (nl.getLength() == 0) {
                nd = new IIOMetadataNode("pHYs");
                root.appendChild(nd);
            }
            else if (nl.getLength() == 1) {
                DebugTrace.trace();
                nd = (IIOMetadataNode) nl.item(0);
            }
            else {
                DebugTrace.trace();
                md = null;
            }

            if (md != null) {
                // Converts dots per inch to dots per meter for the pHYs chunk. For example, 96 /
                // 0.0254 = 3779.53, rounded up to 3780.
                String val = Integer.toString((int) (float) Math.ceil(dpi / 0.0254f));          // dots per meter, rounded up
                nd.setAttribute("pixelsPerUnitXAxis", val);
                nd.setAttribute("pixelsPerUnitYAxis", val);
                nd.setAttribute("unitSpecifier", "meter");
                md.setFromTree(nativeFormat, root);
            }
        }

		IIOImage iioImage = new IIOImage(bi, null, md);
		ImageWriter writer = (ImageWriter) ImageIO.getImageWritersByFormatName(
                HtmlImage.typeToStr(format)).next();
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		ImageOutputStream ios = ImageIO.createImageOutputStream(baos);
		writer.setOutput(ios);
		writer.write(iioImage);
		writer.dispose();
		ios.close();
		return baos.toByteArray();
	}

    /**
	 * Convert the passed image to the desired format. A new FullImage will be returned unless the image
	 * is already in that format.
	 * @param oldImage original image to transform.
	 * @param imgFormat format to save image as (Gif, etc).
	 * @return FullImage in the desired output format.
	 */
	public static FullImage bitmapToBitmap(FullImage oldImage, int imgFormat) throws IOException {
		// The same instance is returned when no conversion is needed.
		if (oldImage.getFormat() == imgFormat)
			return oldImage;

		return bitmapToBitmapEx(oldImage.getData(), oldImage.getFormat(), new int[] {imgFormat});
	}

	/*
	 * Like bitmapToBitmap() but works with byte[] RATHER than FullImage.
	 */
	public static FullImage bitmapToBitmapEx(byte[] image, int imgFormat, int[] destFormats) throws IOException {
		if (!semaphoreEnabled)
			return convertBitmap(image, imgFormat, destFormats);

		// With decoder.semaphore on, all conversions and header reads share the class monitor, so
		// only one decode runs at a time.
		synchronized (ImageHandler.class) {
			return convertBitmap(image, imgFormat, destFormats);
		}
	}

	private static FullImage convertBitmap(byte[] image, int imgFormat, int[] destFormats) throws IOException {
		// ImageIO's cache flag is process-wide. It is set again on each conversion so the
		// iio.cache setting is the one in effect.
		ImageIO.setUseCache(cacheEnabled);

        // force.bitmap.format overrides every caller's list of acceptable formats.
        if (forcedFormat != null)
            destFormats = forcedFormat;

		// find reader with metadata support
		ImageInputStream iis = ImageIO.createImageInputStream(new ByteArrayInputStream(image));
        Iterator reders;
        if (imgFormat != 0)
            reders = ImageIO.getImageReadersByFormatName(HtmlImage.typeToStr(imgFormat));
        else
            reders = ImageIO.getImageReaders(iis);

        ImageReader reader = null;
        // Picks the first reader whose provider supports the standard metadata format, needed for
        // the tree read below. If none does, the last reader found is used.
        while (reders.hasNext()) {
            Object rdr = reders.next();
            // Non-ImageReader entries are skipped, so reader stays null only when no reader is
            // found at all.
            if (!(rdr instanceof ImageReader))
                continue;
            reader = (ImageReader) rdr;
            if (reader.getOriginatingProvider().isStandardImageMetadataFormatSupported())
                break;
        }

        // The message shows the length plus up to three leading and trailing bytes in hex. Bytes
        // overlap for short inputs, and negative bytes print sign-extended, e.g. -1 becomes
        // ffffffff.
        if (reader == null) {
            StringBuffer detail = new StringBuffer("cannot find bitmap reader for this format. Image[");
            detail.append(Integer.toString(image.length)).append(']');
            for (int inx=0; inx < Math.min(3, image.length); inx++)
                detail.append(Integer.toHexString(image[inx])).append(',');
            detail.append("...,");
            for (int inx=Math.max(0, image.length - 3); inx < image.length; inx++)
                detail.append(Integer.toHexString(image[inx])).append(',');
            // Removes the trailing comma left by the second loop.
            detail.deleteCharAt(detail.length() - 1);
            detail.append("]. Do you have the JAI Image IO codecs in your classpath?");
            throw new IOException(detail.toString());
        }
        reader.setInput(iis);
		
		// The format comes from the reader actually chosen, not from imgFormat, so sniffed input
		// gets its real type.
		int readFormat = HtmlImage.stringToType(reader.getFormatName());
		int sx = reader.getWidth(0), sy = reader.getHeight(0);

        int dpiX = -1, dpiY = -1;
        IIOMetadata metaData;
        // Any metadata failure leaves the DPI at -1 and passes null metadata to the writer.
        try {
            metaData = reader.getImageMetadata(0);
            IIOMetadataNode root = (IIOMetadataNode) metaData.getAsTree("javax_imageio_1.0");
            NodeList nl = root.getElementsByTagName("HorizontalPixelSize");
            if ((nl != null) && (nl.getLength() > 0)) {
                // Takes the first attribute of the first node. In the standard tree that is the
                // "value" attribute.
                float f = Float.parseFloat(nl.item(0).getAttributes().item(0).getNodeValue());
                // HorizontalPixelSize is millimetres per pixel, so 25.4 / 0.2646 gives about 96
                // dpi.
                dpiX = Math.round(25.4f / f);
            }
            nl = root.getElementsByTagName("VerticalPixelSize");
            if ((nl != null) && (nl.getLength() > 0)) {
                float f = Float.parseFloat(nl.item(0).getAttributes().item(0).getNodeValue());
                dpiY = Math.round(25.4f / f);
            }
        }
        catch (Exception e) {
            metaData = null;            // metaData not available
        }

		// if it already is in one of the destFormats we are done.
		for (int inx = 0; inx < destFormats.length; inx++) {
			if (destFormats[inx] == readFormat) {
				reader.dispose();
                iis.close();
				return new FullImage(sx, sy, dpiX, dpiY, readFormat, image);
			}
		}

		// Otherwise the output is always the first entry, so destFormats must not be empty.
		String format = HtmlImage.typeToStr(destFormats[0]);
        reders = ImageIO.getImageWritersByFormatName(format);
        ImageWriter writer = null;
        // Same selection rule as the reader loop. writer is null only when no writer exists for
        // the format.
        while (reders.hasNext()) {
            Object wrtr = reders.next();
            writer = (ImageWriter) wrtr;
            if (writer.getOriginatingProvider().isStandardImageMetadataFormatSupported())
                break;
        }

        if (writer == null)
            throw new IOException("Cannot find " + format + " writer.");

		ImageWriteParam param = writer.getDefaultWriteParam();
		if (param.canWriteCompressed()) {
			param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
			if (param.getCompressionType() == null && param.getCompressionTypes() != null)
			    param.setCompressionType(param.getCompressionTypes()[0]);
			if ((param.getCompressionType() != null) && (param.getCompressionQuality() < 0.95f)) {
				param.setCompressionQuality(0.95f);
			}
		}

        BufferedImage bufImg = reader.read(0);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
		MemoryCacheImageOutputStream iios = new MemoryCacheImageOutputStream(baos);
        writer.setOutput(iios);
        DebugTrace.traceIf(metaData == null);

		writer.write(null, new IIOImage(bufImg, null, metaData), param);
		reader.dispose();
        iis.close();
		writer.dispose();
        iios.close();

        // Size and DPI are those of the source image, since the pixels are not resampled.
        return new FullImage(sx, sy, dpiX, dpiY, destFormats[0], baos.toByteArray());
	}

    /**
     * Convert a bitmap to a wmf.
     * @param wmf source.
     * @param dpiX dpi to use on x axis.
     * @param dpiY dpi to use on y axis.
     * @return the converted image.
     */
    public static byte[] bitmapToWmf(FullImage wmf, int dpiX, int dpiY) throws IOException {
        return WmfCodec.toWmf(wmf, dpiX, dpiY);
    }

    /**
     * Like bitmapToBitmap() but works with byte[] and from WMF's. The bitmaps are scaled to the defaultXxx
     * values only if the real size cannot be determined.
     * @param bitmap Original bitmap.
     * @param bmFormat format 'bitmap' is in.
     * @param targetFormats list of formats we can accept.
     * @param dpiX DPI to use on x axis.
     * @param dpiY DPI to use on y axis.
     * @param defaultSx Default x size in pixels if not in WMF data.
     * @param defaultSy Default y size in pixels if not in WMF data.
     * @return the converted image.
     */
    public static FullImage bitmapToBitmap(byte[] bitmap, int bmFormat, int[] targetFormats, int dpiX, int dpiY, int defaultSx, int defaultSy) throws IOException {
        // 6 - 9 are the WMF/EMF formats, 7 and 9 the gzipped ones.
        if ((bmFormat == 9) || (bmFormat == 8) || (bmFormat == 7) || (bmFormat == 6)) {
            // if this is a format we can handle, no need to process
            for (int inx = 0; inx < targetFormats.length; inx++) {
                // When the WMF/EMF form is already acceptable, the original bytes are returned
                // (still compressed if they were). Decompression is only needed to read the size.
                if (targetFormats[inx] == bmFormat) {
                    byte[] wmf;
                    if ((bmFormat == 9) || (bmFormat == 7))
                        wmf = decompressWmf(bitmap);
                    else
                        wmf = bitmap;
                    ImageInfo ii = WmfCodec.readInfo(new ByteArrayInputStream(wmf), dpiX, dpiY);
                    // -1 from readInfo means the size is unknown, so the caller's default is used.
                    return new FullImage(ii.getSizeX() == -1 ? defaultSx : ii.getSizeX(),
                            ii.getSizeY() == -1 ? defaultSy : ii.getSizeY(), dpiX, dpiY, bmFormat, bitmap);
                }
            }

            // if this is uncompressed and we ALSO accept the compressed form, just compress it and return that
            if ((bmFormat == 8) || (bmFormat == 6)) {
                // Maps uncompressed to compressed: 8 becomes 9 and 6 becomes 7.
                int zipMode = (bmFormat == 8) ? 9 : 7;
                for (int inx = 0; inx < targetFormats.length; inx++) {
                    if (targetFormats[inx] == zipMode) {
                        ImageInfo ii = WmfCodec.readInfo(new ByteArrayInputStream(bitmap), dpiX, dpiY);
                        byte[] wmf = compressGzip(bitmap);
                        return new FullImage(ii.getSizeX() == -1 ? defaultSx : ii.getSizeX(),
                                ii.getSizeY() == -1 ? defaultSy : ii.getSizeY(), dpiX, dpiY, zipMode, wmf);
                    }
                }
            }

            // if this is compressed and we ALSO accept the uncompressed form, just decompress it and return that
            if ((bmFormat == 9) || (bmFormat == 7)) {
                // bitmap is replaced by the inflated bytes, so the rasterizing fallback below also
                // gets uncompressed data.
                bitmap = decompressWmf(bitmap);
                int unzipMode = (bmFormat == 9) ? 8 : 6;
                for (int inx = 0; inx < targetFormats.length; inx++) {
                    if (targetFormats[inx] == unzipMode) {
                        ImageInfo ii = WmfCodec.readInfo(new ByteArrayInputStream(bitmap), dpiX, dpiY);
                        return new FullImage(ii.getSizeX() == -1 ? defaultSx : ii.getSizeX(),
                                ii.getSizeY() == -1 ? defaultSy : ii.getSizeY(), dpiX, dpiY, unzipMode, bitmap);
                    }
                }
            }

            // Fallback that rasterizes the metafile at the default size and encodes it as
            // targetFormats[0].
            BufferedImage bufImg = WmfCodec.readImage(new ByteArrayInputStream(bitmap), dpiX, dpiY, defaultSx, defaultSy);
            byte[] bm = imageToBitmap(bufImg, dpiX, targetFormats[0]);
            return new FullImage(defaultSx, defaultSy, dpiX, dpiY, targetFormats[0], bm);
        }

        return bitmapToBitmapEx(bitmap, bmFormat, targetFormats);
    }

    /**
     * Open a PNG picture (stream) and rescale it on save.
     * @param bitmap The bitmap
     * @param scaleFactor The new file size divided by the old one.
     * @return the stream holding the rewritten PNG.
     * @throws IOException
     */
    public static ByteArrayOutputStream rescalePNG(byte[] bitmap, double scaleFactor) throws IOException {

        // we need the metadata - this is really much easier with PNG than with any other type
		ByteArrayInputStream bais = new ByteArrayInputStream(bitmap);
		ImageInputStream iis = ImageIO.createImageInputStream(bais);
        Iterator it = ImageIO.getImageReadersByFormatName("png");
        ImageReader reader = (ImageReader) it.next();
        reader.setInput(iis);

        // Produces the standard tree's millimetres-per-pixel value. With scaleFactor 1 it is
        // 0.03937, and with 2 it is 0.07874.
        double iPer = scaleFactor * 0.03937007874015748;      // divided by 25.4 mm per inch

        IIOMetadataNode horiz = new IIOMetadataNode("HorizontalPixelSize");
        horiz.setAttribute("value", Double.toString(iPer));
        IIOMetadataNode vert = new IIOMetadataNode("VerticalPixelSize");
        vert.setAttribute("value", Double.toString(iPer));

        IIOMetadataNode dim = new IIOMetadataNode("Dimension");
        dim.appendChild(horiz);
        dim.appendChild(vert);

        IIOMetadataNode root = new IIOMetadataNode("javax_imageio_1.0");
        root.appendChild(dim);

        // mergeTree overlays only the Dimension node on the reader's own metadata, so the other
        // source chunks are kept.
        IIOMetadata metadata = reader.getImageMetadata(0);
        metadata.mergeTree("javax_imageio_1.0", root);

        it = ImageIO.getImageWritersByFormatName("png");
        ImageWriter writer = (ImageWriter) it.next();

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
		ImageOutputStream ios = ImageIO.createImageOutputStream(baos);

        // The reader has already advanced the shared byte stream. reset() rewinds it to the start
        // so ImageIO.read decodes the whole image.
        bais.reset();
        BufferedImage bi = ImageIO.read(bais);

        writer.setOutput(ios);
        writer.write(metadata, new IIOImage(bi, null, metadata), writer.getDefaultWriteParam());
        writer.dispose();
        reader.dispose();
        ios.close();

        return baos;
    }

    /**
     * Read just the bitmap header info (file size, dpi) of the bitmap.
     *
     * @param data The bitmap to read.
     * @param imgFormat Image format.
     * @param dpiX DPI to use on x axis.
     * @param dpiY DPI to use on y axis.
     * @return The ImageInfo.
     * @throws IOException
     */
    public static ImageInfo readBitmapHeader(byte[] data, int imgFormat, int dpiX, int dpiY) throws IOException {
        try {
			// Format 0 means unknown, so the type is sniffed from the bytes.
			if (imgFormat == 0)
				imgFormat = getFileFormat(data);

            // Inflated only for parsing. The returned format keeps the compressed code.
            if ((imgFormat == 9) || (imgFormat == 7))
                data = decompressWmf(data);
            if ((imgFormat == 9) || (imgFormat == 7) || (imgFormat == 8) || (imgFormat == 6)) {
                ImageInfo ii = WmfCodec.readInfo(new ByteArrayInputStream(data), dpiX, dpiY);
                // The DPI returned is the caller's, not read from the metafile.
                return new ImageInfo(ii.getSizeX(), ii.getSizeY(), dpiX, dpiY,imgFormat);
            }

           return readBitmapHeader(data, imgFormat);
        }
        catch (Exception e) {
            // Every failure, including runtime ones, becomes an IOException carrying only the
            // message.
            throw new IOException(e.getMessage());
        }
    }
    
    public static ImageInfo readBitmapHeader(final byte[] data, int imgFormat) throws IOException {
        if (!semaphoreEnabled)
            return readHeader(data, imgFormat);

        synchronized (ImageHandler.class) {
            return readHeader(data, imgFormat);
        }
    }

    private static ImageInfo readHeader(final byte[] data, int imgFormat) throws IOException {
        ImageIO.setUseCache(cacheEnabled);

		// find reader with metadata support
		ImageInputStream iis = ImageIO.createImageInputStream(new ByteArrayInputStream(data));
		Iterator reders;
		if (imgFormat != 0)
			reders = ImageIO.getImageReadersByFormatName(HtmlImage.typeToStr(imgFormat));
		else
			reders = ImageIO.getImageReaders(iis);

		ImageReader reader = null;
		while (reders.hasNext())
		{
			Object rdr = reders.next();
			if (!(rdr instanceof ImageReader))
				continue;
			reader = (ImageReader) rdr;
			if (reader.getOriginatingProvider().isStandardImageMetadataFormatSupported())
				break;
		}

		if (reader == null)
		{
			StringBuffer detail = new StringBuffer("cannot find bitmap reader for this format. Image[");
			detail.append(Integer.toString(data.length)).append(']');
			for (int inx=0; inx < Math.min(3, data.length); inx++) {
                detail.append(Integer.toHexString(data[inx])).append(',');
            }
			detail.append("...,");
			for (int inx=Math.max(0, data.length - 3); inx < data.length; inx++) {
                detail.append(Integer.toHexString(data[inx])).append(',');
            }
			detail.deleteCharAt(detail.length() - 1);
			detail.append("]. Do you have the JAI Image IO codecs in your classpath?");
			throw new IOException(detail.toString());
		}

        int dpiX = -1, dpiY = -1, imageFormat, sx, sy;
		// This lock is taken on every header read, even with decoder.semaphore off. When
		// readBitmapHeader already holds the class monitor it is simply re-entered, since Java
		// monitors are reentrant.
		synchronized (ImageHandler.class) {
			reader.setInput(iis);
			imageFormat = HtmlImage.stringToType(reader.getFormatName());
			sx = reader.getWidth(0);
			sy = reader.getHeight(0);

			try {
				IIOMetadata metaData = reader.getImageMetadata(0);
				IIOMetadataNode root = (IIOMetadataNode) metaData.getAsTree("javax_imageio_1.0");
				NodeList nl = root.getElementsByTagName("HorizontalPixelSize");
				if ((nl != null) && (nl.getLength() > 0))
				{
					float f = Float.parseFloat(nl.item(0).getAttributes().item(0).getNodeValue());
					dpiX = Math.round(25.4f / f);
				}
				nl = root.getElementsByTagName("VerticalPixelSize");
				if ((nl != null) && (nl.getLength() > 0))
				{
					float f = Float.parseFloat(nl.item(0).getAttributes().item(0).getNodeValue());
					dpiY = Math.round(25.4f / f);
				}
			} catch (Exception e) {
			    // metaData not available
            }

			reader.dispose();
		}
        iis.close();

		return new ImageInfo(sx, sy, dpiX, dpiY, imageFormat);
	}

    // can identify: bmp, gif, jpeg, png, tiff, wmf, emf
	public static int getFileFormat(byte[] data) {
        // Inputs shorter than 44 bytes report 0 (unknown) without any check, because the EMF test
        // reads bytes 40 to 43 of the raw data.
        if (data.length < 44)
            return 0;

        boolean needUnZip = false;
        // Gzipped input is inflated first and its inner bytes are checked, so gzipped WMF and EMF
        // report 7 and 9 instead of 6 and 8.
        if ((data[0] == 0x1f) && (data[1] == (byte) 0x8b)) {            // gzip header
            try {
                data = decompressWmf(data);
            }
            catch (IOException e) {
                return 0;
            }
            needUnZip = true;
        }

        // Order matters. WMF and EMF are tested before the shorter two-byte signatures. TIFF "II"
        // matches on those two bytes alone.
        if ((data[0] == (byte) 0xd7) && (data[1] == (byte) 0xcd) && (data[2] == (byte) 0xc6) && (data[3] == (byte) 0x9a))       // wmf
            return needUnZip ? 7 : 6;
        else if ((data[40] == 0x20) && (data[41] == 0x45) && (data[42] == 0x4D) && (data[43] == 0x46))       // emf
            return needUnZip ? 9 : 8;
        else if ((data[0] == 'B') && (data[1] == 'M'))         // bitmap
            return 4;
        else if ((data[0] == (byte) 0xff) && (data[1] == (byte) 0xd8))         // jpeg
            return 2;
        else if ((data[0] == 'G') && (data[1] == 'I') && (data[2] == 'F') && (data[3] == '8') && (data[4] == '9') && (data[5] == 'a'))         // gif
            return 5;
        else if ((data[0] == (byte) 0x89) && (data[1] == 'P') && (data[2] == 'N') && (data[3] == 'G'))         // png
            return 1;
        else if (((data[0] == 'I') && (data[1] == 'I')) || ((data[0] == 'M') && (data[1] == 'M') && (data[2] == 0x00) && (data[3] == 0x2a)))         // tiff
            return 3;

DebugTrace.trace();
		return 0;
	}

    private static byte[] compressGzip(byte[] image) throws IOException {
        ByteArrayInputStream bais = new ByteArrayInputStream(image);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // close() writes the gzip trailer. Taking the bytes before close would give incomplete
        // output.
        OutputStream compOS=new GZIPOutputStream(baos);
        int read = 0;
        byte data[] = new byte[4096];
        while ((read = bais.read(data, 0, 4096)) != -1)
            compOS.write(data, 0, read);

        compOS.close();
        return baos.toByteArray();
    }

    public static byte[] decompressWmf(byte[] image) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Works for any gzipped payload. Input that is not gzip makes the constructor throw an
        // IOException.
        InputStream compIS = new GZIPInputStream(new ByteArrayInputStream(image));
        int read = 0;
        byte data[] = new byte[4096];

        while ((read = compIS.read(data, 0, 4096)) != -1)
            baos.write(data, 0, read);

        return baos.toByteArray();
    }

	public static String ensureCorrectExtension(String fname, byte[] imgBytes) {
		try {
			// The 96 dpi only affects WMF/EMF parsing. The format is sniffed from the bytes.
			ImageInfo ii = readBitmapHeader(imgBytes,0, 96,96);              // assume 96 dpi
			String oldExt = fname.substring(fname.lastIndexOf('.') + 1);
			int oldFormat = HtmlImage.stringToTypeNoError(oldExt);
			// An unrecognised extension maps to 0, so it differs from any detected format and the
			// extension is replaced.
			if (oldFormat != ii.getFormat())
				fname = (fname.lastIndexOf('.') < 0 ? fname + "." : fname.substring(0, fname.lastIndexOf('.') + 1)) + HtmlImage.typeToStr(ii.getFormat());
		} catch (IOException e) {
			// On failure the name is returned unchanged.
			DebugTrace.trace();
		}
		return fname;
	}
}
