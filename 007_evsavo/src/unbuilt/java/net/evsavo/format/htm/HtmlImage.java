/*
 * Wraps one ImageData and defines integer bitmap type codes, with conversions between file
 * extensions and codes. Each constructor builds an ImageData of the same shape, and the name, type
 * and stream are read straight through it. stringToTypeNoError returns UNKNOWN for an unrecognized
 * extension, while stringToType throws IllegalArgumentException.
 */
package net.evsavo.format.htm;

import java.io.OutputStream;

/**
 * Holds the data for an image.
 */
public class HtmlImage {
    /**
     * UNKNOWN (0) is returned for an unrecognized extension. It is also the type of a fresh
     * ImageData, whose int field starts at 0.
     */
    public static final int UNKNOWN = 0;
    public static final int PNG = 1;
    public static final int JPEG = 2;
    public static final int TIFF = 3;
    public static final int BMP = 4;
    public static final int GIF = 5;
    public static final int WMF = 6;
    public static final int WMZ = 7;
    public static final int EMF = 8;
    public static final int EMZ = 9;
    public static final int SVG = 10;
    public static final int PDF = 11;
    public static final int EPS = 12;

    /**
     * Package-private holder; every accessor of this class delegates to it.
     */
    ImageData data;

    public HtmlImage() {
        data = new ImageData();
    }

    public HtmlImage(String fileName, OutputStream fileStream) {
        data = new ImageData(fileName, fileStream);
    }

    public HtmlImage(String fileName) {
        data = new ImageData(fileName);
    }

    public HtmlImage(boolean embedded) {
        data = new ImageData(embedded);
    }

    public String getName() {
        return data.getName();
    }

    public void setBitmapType(int typ) {
        data.setType(typ);
    }

    public int getBitmapType() {
        return data.getType();
    }

    public OutputStream getStream() {
        return data.getStream();
    }

    public static int stringToType(String ext) {
        final int rtn = stringToTypeNoError(ext);
        if (rtn == UNKNOWN)
            throw new IllegalArgumentException("unknown bitmap type " + ext);
        return rtn;
    }

    /**
     * Uses the text after the last '.', or the whole string when there is no dot, and lowercases
     * it. Example: "Photo.JPEG" gives "jpeg", which returns JPEG, while "notes.txt" returns
     * UNKNOWN. A null argument throws NullPointerException.
     */
    public static int stringToTypeNoError(String ext) {
        final int pos = ext.lastIndexOf('.');
        if (pos != -1) {
            ext = ext.substring(pos + 1);
        }
        ext = ext.toLowerCase();

        if (ext.equals("bmp") || ext.equals("dib"))
            return BMP;
        if (ext.equals("emf"))
            return EMF;
        if (ext.equals("emz"))
            return EMZ;
        if (ext.equals("gif"))
            return GIF;
        if (ext.equals("jpg") || ext.equals("jpeg"))
            return JPEG;
        if (ext.equals("png"))
            return PNG;
        if (ext.equals("tif") || ext.equals("tiff"))
            return TIFF;
        if (ext.equals("wmf"))
            return WMF;
        if (ext.equals("wmz"))
            return WMZ;
        if (ext.equals("svg"))
            return SVG;
        if (ext.equals("pdf"))
            return PDF;
        if (ext.equals("eps"))
            return EPS;

        return UNKNOWN;
    }

    /**
     * Inverse of stringToTypeNoError, returning one extension per code, so "jpeg" maps to JPEG and
     * back to "jpg", and "dib" comes back as "bmp". UNKNOWN or any other code throws
     * IllegalArgumentException.
     */
    public static String typeToStr(int type) {
        switch (type) {
            case PNG:
                return "png";
            case JPEG:
                return "jpg";
            case TIFF:
                return "tif";
            case BMP:
                return "bmp";
            case GIF:
                return "gif";
            case WMF:
                return "wmf";
            case WMZ:
                return "wmz";
            case EMF:
                return "emf";
            case EMZ:
                return "emz";
            case SVG:
                return "svg";
            case PDF:
                return "pdf";
            case EPS:
                return "eps";
            default:
                throw new IllegalArgumentException("Unknown file type: " + type);
        }
    }
}
