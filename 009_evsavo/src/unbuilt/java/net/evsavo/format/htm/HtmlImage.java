package net.evsavo.format.htm;

import java.io.OutputStream;

/**
 * This class represents images for HTML.
 *
 */
public class HtmlImage {
    /**
     * 0 means unrecognized; stringToTypeNoError returns it for any extension it does not map.
     */
    public final static int TYPE_UNKNOWN = 0;

    public final static int TYPE_PNG = 1;
    public final static int TYPE_JPG = 2;
    public final static int TYPE_TIFF = 3;
    public final static int TYPE_BMP = 4;
    public final static int TYPE_GIF = 5;
    public final static int TYPE_WMF = 6;

    public final static int TYPE_WMZ = 7;
    
    public final static int TYPE_EMF = 8;
    public final static int TYPE_EMZ = 9;

    /**
     * 10 and 11 map to no extension: stringToTypeNoError never returns them and typeToStr throws
     * for them.
     */
    public final static int TYPE_RESERVED_10 = 10;
    public final static int TYPE_RESERVED_11 = 11;

    /**
     * Every constructor creates this, and all accessors delegate to it.
     */
    ImageData data;
    
    
    public HtmlImage() {
    	data = new ImageData();
    }

    public HtmlImage(String name, OutputStream stream) {
    	data = new ImageData(name, stream);
    }

    public HtmlImage(String name) {
    	data = new ImageData(name);
    }
    
    /**
     * True gives a null name, so getName returns null for data-URL images.
     */
    public HtmlImage(boolean isDataUrl) {
    	data = new ImageData(isDataUrl);
    }

    public String getName() {
    	return data.getName();
    }
    
    public void setBitmapType(int type) {
    	data.setBitmapType(type);
    }
    
    public int getBitmapType() {
    	return data.getBitmapType();
    }
    
    public OutputStream getStream() {
    	return data.getStream();
    }
     /**
     * Convert a file extension to the correct type. If the type is unknown this throws an exception.
     * To check without an exception use <code>stringToTypeNoError</code>.
     *
     * @param ext The file extension (dot optional).
     * @return The correct type in an int (from the HtmlImage def-type values, e.g. HtmlImage.TYPE_PNG).
     */
    public static int stringToType(String ext) {
        // Unlike stringToTypeNoError, an unrecognized extension throws IllegalArgumentException
        // here.
        int type = stringToTypeNoError(ext);
        if (type == HtmlImage.TYPE_UNKNOWN)
            throw (new IllegalArgumentException("unknown bitmap type " + ext));

        return (type);
    }

    /**
     * Convert a file extension to the correct type. If the type is unknown this does not throw an exception
     * so we can use it to check for valid file extensions.
     *
     * @param ext The file extension (dot optional).
     * @return The correct type in an int (from the HtmlImage def-type values, e.g. HtmlImage.TYPE_PNG).
     */
    public static int stringToTypeNoError(String ext) {
        int type;
        // Only the text after the last dot counts, compared case-insensitively. "photo.JPEG" gives
        // TYPE_JPG, "png" without a dot is used as-is, "a.tar.gz" and an empty string give
        // TYPE_UNKNOWN.
        int pos = ext.lastIndexOf('.');
        if (pos != -1)
            ext = ext.substring(pos + 1);
        ext = ext.toLowerCase();
        if (ext.equals("png"))
            type = HtmlImage.TYPE_PNG;
        else if (ext.equals("jpg") || ext.equals("jpeg"))
            type = HtmlImage.TYPE_JPG;
        else if (ext.equals("tiff") || ext.equals("tif"))
            type = HtmlImage.TYPE_TIFF;
        else if (ext.equals("bmp") || ext.equals("dib"))
            type = HtmlImage.TYPE_BMP;
        else if (ext.equals("gif"))
            type = HtmlImage.TYPE_GIF;
        else if (ext.equals("wmf"))
            type = HtmlImage.TYPE_WMF;
        else if (ext.equals("wmz"))
            type = HtmlImage.TYPE_WMZ;
        else if (ext.equals("emf"))
            type = HtmlImage.TYPE_EMF;
        else if (ext.equals("emz"))
            type = HtmlImage.TYPE_EMZ;
        else
            type = HtmlImage.TYPE_UNKNOWN;

        return (type);
    }

    /**
     * Convert a HTML image type to the string to put at the end of the file.
     *
     * @param bitmapType The HTML image type.
     * @return The type string.
     */
    public static String typeToStr(int bitmapType) {
        // Returns one canonical extension per type, so "jpeg" and "tiff" come back as "jpg" and
        // "tif". Unknown, 10 and 11 throw.
        switch (bitmapType) {
            case HtmlImage.TYPE_PNG:
                return ("png");
            case HtmlImage.TYPE_JPG:
                return ("jpg");
            case HtmlImage.TYPE_TIFF:
                return ("tif");
            case HtmlImage.TYPE_BMP:
                return ("bmp");
            case HtmlImage.TYPE_GIF:
                return ("gif");
            case HtmlImage.TYPE_WMF:
                return ("wmf");
            case HtmlImage.TYPE_WMZ:
                return ("wmz");
            case HtmlImage.TYPE_EMF:
                return ("emf");
            case HtmlImage.TYPE_EMZ:
                return ("emz");
            default:
                throw (new IllegalArgumentException("Unknown file type: " + bitmapType));
        }
    }

}
