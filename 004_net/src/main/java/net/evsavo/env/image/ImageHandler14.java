package net.evsavo.env.image;

import com.sun.imageio.plugins.png.PNGMetadata;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Iterator;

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

import net.evsavo.env.DebugTrap;
import net.evsavo.format.htm.HtmlImage;
import net.evsavo.util.FullImage;
import net.evsavo.util.ImageInfo;
import net.evsavo.xmlreport.LocaleUtil;

import org.apache.log4j.Logger;
import org.w3c.dom.NodeList;

/**
 * Handle loading and saving of bitmap images. This is JDK specific, using the Sun Java extensions.
 */
public class ImageHandler14 {
    /**
     * if true, use cache for images.
     */
    private static boolean useCache = false;

    /**
     * if true, only one image per VM (not classloader) can be decoded at a time.
     */
    private static boolean decoderSemaphore = false;

    /**
     * The two switches below are read once, when the class loads. Each accepts only "on" or "off".
     * Any other value throws from the static initializer, so the class then fails to load.
     */
    private static Logger logger = Logger.getLogger(ImageHandler14.class);

    static {
        String iioProp = LocaleUtil.getProperty("iio.cache");
        if (iioProp != null) {
            if (iioProp.equals("off"))
                useCache = false;
            else if (iioProp.equals("on"))
                useCache = true;
            else
                throw new IllegalArgumentException("iio.cache=" + iioProp + " must be on or off");
        }
        // ImageIO.setUseCache is a VM-wide setting, so it is applied again before each decode in
        // decodeImage and readHeader.
        ImageIO.setUseCache(useCache);
        if (useCache)
            logger.info("IIO cache turned on");
        else
            logger.info("IIO cache turned off");

        String decoderProp = LocaleUtil.getProperty("decoder.semaphore");
        if (decoderProp != null) {
            if (decoderProp.equals("off"))
                decoderSemaphore = false;
            else if (decoderProp.equals("on"))
                decoderSemaphore = true;
            else
                throw new IllegalArgumentException("decoder.semaphore=" + decoderProp + " must be on or off");
        }
        if (decoderSemaphore)
            logger.info("decoder semaphore turned on. Image decoding will be single threaded.");
    }

    /**
     * take the byte (bitmap) data in format and convert to a BufferedImage
     *
     * @param data   the image as a byte array
     * @param format the format the data was stored in (Image.FORMAT_XXX)
     * @return a BufferedImage corresponding to data
     */
    public static BufferedImage bitmapToImage(byte[] data, int format) throws IOException {
        ByteArrayInputStream stream = new ByteArrayInputStream(data);
        // Only the first registered reader for the format is used, and only image 0 is read. If no
        // reader exists, next() throws NoSuchElementException.
        ImageReader reader = ImageIO.getImageReadersByFormatName(HtmlImage.typeToStr(format)).next();
        reader.setInput(ImageIO.createImageInputStream(stream));
        return reader.read(0);
    }

    /**
     * convert the image (BufferedImage) to bitmap data in the format given in type.
     *
     * @param image  the image to convert
     * @param dpi    the # of dots (pixels) per inch of the image
     * @param format the format to save it in (Image.FORMAT_XXX)
     * @return a byte[] with image compressed according to type.
     */
    public static byte[] imageToBitmap(BufferedImage image, float dpi, int format) throws IOException {
        PNGMetadata pngmeta = new PNGMetadata();
        // With pHYs unit 1 the density is stored in pixels per meter, and 1 inch is 0.0254 m. For
        // example, 96 dpi gives 96 / 0.0254 = 3779.5, which rounds up to 3780.
        int px = (int) Math.ceil(dpi / 0.0254f);
        pngmeta.pHYs_pixelsPerUnitXAxis = px;
        pngmeta.pHYs_pixelsPerUnitYAxis = px;
        pngmeta.pHYs_unitSpecifier = 1;
        pngmeta.pHYs_present = true;
        IIOImage iio = new IIOImage(image, null, pngmeta);

        // use IOReg to find the writer classes
        Iterator writers = ImageIO.getImageWritersByFormatName(HtmlImage.typeToStr(format));
        // Throws NoSuchElementException when no writer handles the format.
        ImageWriter writer = (ImageWriter) writers.next();

        // write an IIOImage into an PNG in memory
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageOutputStream ios = ImageIO.createImageOutputStream(out);
        try {
            writer.setOutput(ios);
            writer.write(iio);
        } finally {
            writer.dispose();
            ios.close();
        }

        return out.toByteArray();
    }

    /**
     * convert the image (BufferedImage) to a new compression
     *
     * @param image      the image to convert
     * @param compFormat the compression to save it in (Image.FORMAT_XXX).
     * @return a FullImage with image compressed according to type.
     */
    public static FullImage bitmapToBitmap(FullImage image, int compFormat) throws IOException {
        // When the format already matches, the same FullImage object is returned without
        // re-encoding.
        if (image.getFormat() == compFormat) {
            DebugTrap.check();
            return image;
        }
        return bitmapToBitmapEx(image.getData(), image.getFormat(), new int[]{compFormat});
    }

    /**
     * Convert the image data to one of the given compressions. If the image is already in a compression
     * that is in the list, the data is returned unchanged, otherwise the first one in the list is used.
     *
     * @param image       the image data
     * @param compFormat  the compression (Image.FORMAT_XXX) the image data was stored in
     * @param compFormats the possible compressions to save it in (Image.FORMAT_XXX). We will save using
     *                    compression in compFormat if it is in the list, and otherwise we will pick the first on in the list (the best one)
     * @return a FullImage with image compressed according to formats.
     */
    public static FullImage bitmapToBitmapEx(byte[] image, int compFormat, int[] compFormats) throws IOException {
        // when the decoder semaphore is on, decode one image at a time.
        if (!decoderSemaphore)
            return decodeImage(image, compFormat, compFormats);
        // This lock on the class object is the one readBitmapHeader uses, so header reads and full
        // decodes are serialized together.
        synchronized (ImageHandler14.class) {
            return decodeImage(image, compFormat, compFormats);
        }
    }

    /**
     * We will save using compression in compFormat if it is in the list, and otherwise we will pick
     * the first on in the list (the best one). This is not synchronized.
     *
     * @param image       the image data
     * @param compFormat  the compression (Image.FORMAT_XXX) the image data was stored in
     * @param compFormats the possible compressions to save it in (Image.FORMAT_XXX).
     * @return a FullImage with image compressed according to formats.
     */
    private static FullImage decodeImage(byte[] image, int compFormat, int[] compFormats) throws IOException {
        ImageIO.setUseCache(useCache);

        ImageInputStream ios = ImageIO.createImageInputStream(new ByteArrayInputStream(image));

        // A compFormat of 0 means the caller does not know the format, so readers are chosen by
        // sniffing the stream contents. Otherwise they are looked up by format name.
        Iterator<ImageReader> readers = (compFormat != 0 ? ImageIO.getImageReadersByFormatName(HtmlImage.typeToStr(compFormat)) : ImageIO.getImageReaders(ios));
        ImageReader imageReader = null;
        // Prefers the first reader that supports the standard metadata tree needed by getAsTree
        // below. If none does, the last reader seen is kept.
        while (readers.hasNext()) {
            Object ir = readers.next();
            if (!(ir instanceof ImageReader))
                continue;
            imageReader = (ImageReader) ir;
            if (imageReader.getOriginatingProvider().isStandardImageMetadataFormatSupported())
                break;
            // else try next - some installed ImageIO readers (ie BMPImageReader) cause trouble
        }

        // The reader is null only when no reader matched at all. The message lists the length plus
        // up to three leading and three trailing bytes in hex. For arrays shorter than six bytes
        // these two runs overlap. Negative bytes print sign-extended, so (byte)0x89 prints as
        // ffffff89.
        if (imageReader == null) {
            StringBuffer sb = new StringBuffer("cannot find bitmap reader for this format. Image[");
            sb.append(Integer.toString(image.length)).append(']');
            for (int ii = 0; ii < Math.min(3, image.length); ii++)
                sb.append(Integer.toHexString(image[ii])).append(',');
            sb.append("...,");
            for (int ii = Math.max(0, image.length - 3); ii < image.length; ii++)
                sb.append(Integer.toHexString(image[ii])).append(',');
            // Drops the trailing comma. An empty array yields "Image[0]...]".
            sb.deleteCharAt(sb.length() - 1);
            sb.append("]. Do you have the JAI Image IO codecs in your classpath?");
            throw new IOException(sb.toString());
        }
        imageReader.setInput(ios);

        // The type comes from the reader that was actually chosen, not from compFormat. It decides
        // whether conversion is needed.
        int type = HtmlImage.stringToType(imageReader.getFormatName());

        int width = imageReader.getWidth(0);
        int height = imageReader.getHeight(0);
        int dpiX = -1;
        int dpiY = -1;

        IIOMetadata metadata = imageReader.getImageMetadata(0);
        // In the standard tree, HorizontalPixelSize and VerticalPixelSize hold millimeters per
        // pixel, so 25.4 / size gives dpi. For example, 0.26458 mm gives 96. A dpi stays -1 when
        // its node is absent.
        IIOMetadataNode meta = (IIOMetadataNode) metadata.getAsTree("javax_imageio_1.0");

        NodeList list = meta.getElementsByTagName("HorizontalPixelSize");
        if ((list != null) && (list.getLength() > 0))
            dpiX = Math.round(25.4f / Float.parseFloat(list.item(0).getAttributes().item(0).getNodeValue()));

        list = meta.getElementsByTagName("VerticalPixelSize");
        if ((list != null) && (list.getLength() > 0))
            dpiY = Math.round(25.4f / Float.parseFloat(list.item(0).getAttributes().item(0).getNodeValue()));

        // Matching any entry in compFormats counts, not just the first one.
        boolean isValid = false;
        for (int ii = 0; ii < compFormats.length; ii++) {
            if (compFormats[ii] == type) {
                isValid = true;
                break;
            }
        }

        if (isValid) {
            // it's in the compression we want so no translation necessary
            imageReader.dispose();
            ios.close();

            // The caller's byte array is returned as is; no re-encoding takes place.
            return new FullImage(width, height, dpiX, dpiY, type, image);
        }

        // use IOReg to find the writer classes

        Iterator<ImageWriter> writers = ImageIO.getImageWritersByFormatName(HtmlImage.typeToStr(compFormats[0]));
        ImageWriter writer = null;
        // Same preference as for readers: the first writer with standard metadata support wins,
        // otherwise the last one seen. The writer is null only when no writer exists for the
        // format.
        while (writers.hasNext()) {
            writer = writers.next();
            if (writer.getOriginatingProvider().isStandardImageMetadataFormatSupported())
                break;
        }

        if (writer == null)
            throw new IOException("Cannot find png writer. Do you have the Evsavo version of jcommon.jar in your classpath?");
        // setup to write a PNG or JPG with compression
        ImageWriteParam param = writer.getDefaultWriteParam();
        // setCompressionQuality throws IllegalStateException unless a compression type is set,
        // hence the nested check. The quality of 0.95 applies only to writers that compress.
        if (param.canWriteCompressed()) {
            param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            if (param.getCompressionType() != null) {
                param.setCompressionQuality(0.95f);
            }
        }

        // decompress the image (CPU intensive)
        BufferedImage bi = imageReader.read(0);

        // Encode the byte array in the desired output format

        // Write an IIOImage into a stream in memory
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        MemoryCacheImageOutputStream ios2 = new MemoryCacheImageOutputStream(out);
        writer.setOutput(ios2);
        // The source image's metadata is passed along with the write parameters; no stream
        // metadata is written.
        writer.write(null, new IIOImage(bi, null, metadata), param);

        // ios2 must be closed before out.toByteArray so that bytes still cached in the stream
        // reach out.
        imageReader.dispose();
        ios.close();
        writer.dispose();
        ios2.close();

        // Width, height and dpi describe the source image, while the format is the target
        // compFormats[0].
        return new FullImage(width, height, dpiX, dpiY, compFormats[0], out.toByteArray());
    }

    /**
     * read the header of an image and return the image info.
     *
     * @param image   the image data
     * @param compFormat  the compression (Image.FORMAT_XXX) the image data was stored in
     * @return an ImageInfo with the header info from the image.
     */
    public static ImageInfo readBitmapHeader(byte[] image, int compFormat) throws IOException {
        // when the decoder semaphore is on, decode one image at a time.
        if (!decoderSemaphore)
            return readHeader(image, compFormat);
        // Shares the class lock with bitmapToBitmapEx.
        synchronized (ImageHandler14.class) {
            return readHeader(image, compFormat);
        }
    }

    /**
     * read the header of an image and return the image info.
     *
     * @param image   the image data
     * @param compFormat  the compression (Image.FORMAT_XXX) the image data was stored in
     * @return an ImageInfo with the header info from the image.
     */
    private static ImageInfo readHeader(byte[] image, int compFormat) throws IOException {
        ImageIO.setUseCache(useCache);

        ImageInputStream ios = ImageIO.createImageInputStream(new ByteArrayInputStream(image));

        // Reader choice follows the same rules as in decodeImage. Only the header and metadata are
        // read; pixels are never decoded.
        Iterator<ImageReader> readers = (compFormat != 0 ? ImageIO.getImageReadersByFormatName(HtmlImage.typeToStr(compFormat)) : ImageIO.getImageReaders(ios));
        ImageReader imageReader = null;
        while (readers.hasNext()) {
            Object ir = readers.next();
            if (!(ir instanceof ImageReader))
                continue;
            imageReader = (ImageReader) ir;
            if (imageReader.getOriginatingProvider().isStandardImageMetadataFormatSupported())
                break;
            // else try next - some installed ImageIO readers (ie BMPImageReader) cause trouble
        }

        if (imageReader == null) {
            StringBuffer sb = new StringBuffer("cannot find bitmap reader for this format. Image[");
            sb.append(Integer.toString(image.length)).append(']');
            for (int ii = 0; ii < Math.min(3, image.length); ii++)
                sb.append(Integer.toHexString(image[ii])).append(',');
            sb.append("...,");
            for (int ii = Math.max(0, image.length - 3); ii < image.length; ii++)
                sb.append(Integer.toHexString(image[ii])).append(',');
            sb.deleteCharAt(sb.length() - 1);
            sb.append("]. Do you have the JAI Image IO codecs in your classpath?");
            throw new IOException(sb.toString());
        }
        imageReader.setInput(ios);

        int type = HtmlImage.stringToType(imageReader.getFormatName());

        int width = imageReader.getWidth(0);
        int height = imageReader.getHeight(0);
        int dpiX = -1;
        int dpiY = -1;

        IIOMetadata metadata = imageReader.getImageMetadata(0);
        IIOMetadataNode meta = (IIOMetadataNode) metadata.getAsTree("javax_imageio_1.0");

        NodeList list = meta.getElementsByTagName("HorizontalPixelSize");
        if ((list != null) && (list.getLength() > 0))
            dpiX = Math.round(25.4f / Float.parseFloat(list.item(0).getAttributes().item(0).getNodeValue()));

        list = meta.getElementsByTagName("VerticalPixelSize");
        if ((list != null) && (list.getLength() > 0))
            dpiY = Math.round(25.4f / Float.parseFloat(list.item(0).getAttributes().item(0).getNodeValue()));

        // Reader and stream are released on the success path. An exception thrown above skips
        // this.
        imageReader.dispose();
        ios.close();

        return new ImageInfo(width, height, dpiX, dpiY, type);
    }

}
