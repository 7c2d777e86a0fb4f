package net.evsavo.format.htm;

import java.io.OutputStream;

/**
 * Defines an image to be written as part of an HTML document.
 * <p/>
 */

public class HtmlImage {
    /**
     * This is the result stringToTypeNoError gives for an unrecognised extension, and typeToStr
     * throws on it.
     */
    static public final int BITMAP_UNKNOWN = 0;
    static public final int BITMAP_PNG = 1;
    static public final int BITMAP_JPG = 2;
    static public final int BITMAP_TIF = 3;
    static public final int BITMAP_BMP = 4;
    static public final int BITMAP_GIF = 5;
    static public final int BITMAP_WMF = 6;
    static public final int BITMAP_WMZ = 7;
    static public final int BITMAP_EMF = 8;
    static public final int BITMAP_EMZ = 9;

    /**
     * Holds the name, the type and the output stream.
     */
    ImageBuffer buffer;

    /**
     * Creates an object that can hold the image. You should use the version that requires a name as you cannot
     * use the image otherwise.
     */
    public HtmlImage() {
        // The name is empty, so getName returns "" for an image made this way.
        buffer = new ImageBuffer();
    }

    /**
     * Creates an object that will create an image in the given stream.
     *
     * @param name   name of image (without extension- is changed based on type).
     * @param stream stream to hold image. This can be null.
     */
    public HtmlImage(String name, OutputStream stream) {
        // A null name becomes "". The stream may be null, in which case ImageBuffer.writeData
        // writes nothing.
        buffer = new ImageBuffer(name, stream);
    }

    /**
     * Creates an object for the named image without a stream.
     *
     * @param name name of image (without extension- is changed based on type).
     */
    public HtmlImage(String name) {
        buffer = new ImageBuffer(name);
    }

    /**
     * Get the name of this object no matter which constructor was used to create it.
     *
     * @return The name of this image.
     */
    public String getName() {
        return buffer.getName();
    }

    /**
     * Set the picture type of the image.
     *
     * @param type the type of the image, one of the BITMAP_* values. This is not checked for validity.
     */
    public void setBitmapType(int type) {
        buffer.setType(type);
    }

    /**
     * Get the picture type of the image.
     *
     * @return the type of the image, one of the BITMAP_* values.
     */
    public int getBitmapType() {
        return buffer.getType();
    }

    /**
     * Get the output stream for the image.
     *
     * @return the output stream.
     */
    public OutputStream getStream() {
        return buffer.getStream();
    }

    /**
     * Converts the extension of a picture-type file to the BITMAP_* enum.
     *
     * @param typeName file extension to convert. The dot in front is optional.
     * @return enum of type. If unknown type, an exception is thrown.
     */
    static public int stringToType(String typeName) {
        // Unlike stringToTypeNoError, an unknown extension throws IllegalArgumentException here
        // instead of returning 0.
        int type = stringToTypeNoError(typeName);
        if (type == BITMAP_UNKNOWN)
            throw new IllegalArgumentException("unknown bitmap type " + typeName);
        return type;
    }

    /**
     * Converts the extension of a picture-type file to the BITMAP_* enum.
     *
     * @param typeName file extension to convert. The dot in front is optional.
     * @return enum of type. If unknown type, no error is thrown but 0 is returned.
     */
    static public int stringToTypeNoError(String typeName) {
        // Only one leading dot is removed, so "..png" is unknown. A null typeName throws
        // NullPointerException.
        if (typeName.startsWith("."))
            typeName = typeName.substring(1);
        typeName = typeName.toLowerCase();
        // Matching is case-insensitive, and dib, jpeg and tiff are accepted as aliases. typeToStr
        // gives back the short form, so "jpeg" maps to BITMAP_JPG and then to "jpg".
        if (typeName.equals("bmp") || typeName.equals("dib"))
            return BITMAP_BMP;
        if (typeName.equals("emf"))
            return BITMAP_EMF;
        if (typeName.equals("emz"))
            return BITMAP_EMZ;
        if (typeName.equals("gif"))
            return BITMAP_GIF;
        if (typeName.equals("jpg") || typeName.equals("jpeg"))
            return BITMAP_JPG;
        if (typeName.equals("png"))
            return BITMAP_PNG;
        if (typeName.equals("tif") || typeName.equals("tiff"))
            return BITMAP_TIF;
        if (typeName.equals("wmf"))
            return BITMAP_WMF;
        if (typeName.equals("wmz"))
            return BITMAP_WMZ;
        return BITMAP_UNKNOWN;
    }

    /**
     * Returns the default extension for a BITMAP_* type.
     *
     * @param type one of the BITMAP_* enumerations.
     * @return String string equivalent with no dots around it (png not .png).
     */
    static public String typeToStr(int type) {
        // The default case covers BITMAP_UNKNOWN and any out-of-range value.
        switch (type) {
            case BITMAP_JPG:
                return "jpg";
            case BITMAP_PNG:
                return "png";
            case BITMAP_TIF:
                return "tif";
            case BITMAP_BMP:
                return "bmp";
            case BITMAP_GIF:
                return "gif";
            case BITMAP_WMF:
                return "wmf";
            case BITMAP_WMZ:
                return "wmz";
            case BITMAP_EMF:
                return "emf";
            case BITMAP_EMZ:
                return "emz";

            default:
                throw new IllegalArgumentException("Unknown file type: " + type);
        }
    }

}
