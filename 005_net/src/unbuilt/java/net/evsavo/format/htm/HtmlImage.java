package net.evsavo.format.htm;

import java.io.OutputStream;

/**
 * Holds info about an image (graphic) file in the htm object.
 */
public class HtmlImage {

    /**
     * These values are stored as ImageData's bitmapType; BITMAP_UNKNOWN (0) is what stringToType
     * rejects.
     */
    public static final int BITMAP_UNKNOWN = 0;
    public static final int BITMAP_PNG = 1;
    public static final int BITMAP_JPG = 2;
    public static final int BITMAP_TIF = 3;
    public static final int BITMAP_BMP = 4;
    public static final int BITMAP_GIF = 5;
    public static final int BITMAP_WMF = 6;
    public static final int BITMAP_WMZ = 7;
    public static final int BITMAP_EMF = 8;
    public static final int BITMAP_EMZ = 9;

    ImageData data;

    /**
     * Keeps image data in memory under an empty name.
     */
    public HtmlImage() {
        data = new ImageData();
    }

    public HtmlImage(String name, OutputStream stream) {
        data = new ImageData(name, stream);
    }

    /**
     * Name only, with no stream, so written bytes are dropped.
     */
    public HtmlImage(String name) {
        this.data = new ImageData(name);
    }

    /**
     * When discardData is true there is neither name nor stream.
     */
    public HtmlImage(boolean discardData) {
        this.data = new ImageData(discardData);
    }

    public String getName() {
        return data.getName();
    }

    public void setBitmapType(int bitmapType) {
        data.setBitmapType(bitmapType);
    }

    public int getBitmapType() {
        return data.getBitmapType();
    }

    public OutputStream getStream() {
        return data.getStream();
    }

    /**
     * Determine what bitmap type the given string (file name or extension) is.
     *
     * @param s String to be tested.
     * @return What bitmap type this string is (BITMAP_xxx).
     * @throws IllegalArgumentException if the type is unknown.
     */
    public static int stringToType(String s) {
        int ret = stringToTypeNoError(s);
        if (ret == BITMAP_UNKNOWN)
            throw new IllegalArgumentException("unknown bitmap type " + s);
        return ret;
    }

    /**
     * Determine what bitmap type the given string (file name or extension) is.
     *
     * @param s String to be tested.
     * @return What bitmap type this string is (BITMAP_xxx), or BITMAP_UNKNOWN if it isn't.
     */
    public static int stringToTypeNoError(String s) {
        // Only the text after the last dot is tested, so "a.photo.JPEG" gives BITMAP_JPG; with no
        // dot the whole string is tested and "a." gives BITMAP_UNKNOWN.
        int ret = s.lastIndexOf('.');
        // if it has dot, do after dot, else do it for whole thing.
        if (ret != -1)
            s = s.substring(ret + 1);
        s = s.toLowerCase();

        if (s.equals("bmp") || s.equals("dib"))
            return BITMAP_BMP;
        else if (s.equals("emf"))
            return BITMAP_EMF;
        else if (s.equals("emz"))
            return BITMAP_EMZ;
        else if (s.equals("gif"))
            return BITMAP_GIF;
        else if (s.equals("jpg") || s.equals("jpeg"))
            return BITMAP_JPG;
        else if (s.equals("png"))
            return BITMAP_PNG;
        else if (s.equals("tif") || s.equals("tiff"))
            return BITMAP_TIF;
        else if (s.equals("wmf"))
            return BITMAP_WMF;
        else if (s.equals("wmz"))
            return BITMAP_WMZ;

        return BITMAP_UNKNOWN;
    }

    /**
     * Returns the file extension for the bitmap type.
     *
     * @param v Int value of the bitmap type (BITMAP_xxx)
     * @return String representing the type. Throws IllegalArgumentException if not a valid type.
     */
    public static String typeToStr(int v) {
        // Each type maps to one extension, so "jpeg", "dib" and "tiff" come back as "jpg", "bmp"
        // and "tif"; BITMAP_UNKNOWN throws.
        switch (v) {
            case BITMAP_BMP:
                return "bmp";
            case BITMAP_EMF:
                return "emf";
            case BITMAP_EMZ:
                return "emz";
            case BITMAP_GIF:
                return "gif";
            case BITMAP_JPG:
                return "jpg";
            case BITMAP_PNG:
                return "png";
            case BITMAP_TIF:
                return "tif";
            case BITMAP_WMF:
                return "wmf";
            case BITMAP_WMZ:
                return "wmz";
        }
        throw new IllegalArgumentException("Unknown file type: " + v);
    }

}
