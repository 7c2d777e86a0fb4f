package net.evsavo.xmlreport;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import net.evsavo.format.image.ImageOutputBuilder;
import net.evsavo.util.LicenseException;

/**
 * Reads in the template and data and outputs as an image. If there is
 * more than one page, it creates an array of byte arrays, each an image.
 */
public class ProcessImage extends ProcessGraphics2D {
    /*
     * the pages, each element in the array as a byte[] that is an image.
     */
    List<byte[]> pages = new ArrayList<byte[]>();

    /**
     * Constructor for bitmap image output, with the format given by name. eps and svg are not accepted here.
     */
    public ProcessImage(InputStream template, String imageFormat, int dpi)
            throws LicenseException, SetupException {
        super(template);

        // A null name throws NullPointerException here. Only eps and svg are refused; any other
        // name is stored as given.
        if (imageFormat.equals("eps") || imageFormat.equals("svg"))
            throw new IllegalArgumentException("Must set an image format of bmp, gif, jpg, png, or tif. Call constructor (InputStream template, int imageFormat) for eps & svg.");
        getProperties().set("image.format", imageFormat);
        // The name is stored with set, while the numeric constructors use setApiInt for the same
        // key. getImageFormat reads it back with getApiInt.
        getProperties().set("image.dpi", dpi);
    }

    /**
     * Constructor for eps or svg image output, with the format given by name.
     */
    public ProcessImage(InputStream template, String imageFormat)
            throws LicenseException, SetupException {
        super(template);

        if (!imageFormat.equals("eps") && !imageFormat.equals("svg"))
            throw new IllegalArgumentException("Must set an image format of eps or svg. Call constructor (InputStream template, int imageFormat, int dpi) for bitmaps.");
        getProperties().set("image.format", imageFormat);
    }

    /**
     * Constructor for bitmap image output, with the format given as a number known to the image output builder.
     */
    public ProcessImage(InputStream template, int imageFormat, int dpi)
            throws LicenseException, SetupException {
        super(template);

        // Any number that FORMAT_NAMES maps to a name is accepted; an unmapped number throws.
        if (ImageOutputBuilder.FORMAT_NAMES.get(imageFormat) == null)
            throw new IllegalArgumentException("Must set an image format of bmp, gif, jpg, png, or tif. Call constructor (InputStream template, int imageFormat) for eps & svg.");
        getProperties().setApiInt("image.format", imageFormat);
        getProperties().set("image.dpi", dpi);
    }

    /**
     * Constructor for eps (12) or svg (10) image output.
     */
    public ProcessImage(InputStream template, int imageFormat)
            throws LicenseException, SetupException {
        super(template);

        // Only 12 (eps) and 10 (svg) pass. These two constructors store no dpi.
        if (imageFormat != 12 && imageFormat != 10)
            throw new IllegalArgumentException("Must set an image format of eps or svg. Call constructor (InputStream template, int imageFormat, int dpi) for bitmaps.");
        getProperties().setApiInt("image.format", imageFormat);
    }

    /**
     * we do not support this for this, as this writes an array of Page objects, not a single output stream.
     */
    @Override
    public ProcessReportAPIBase duplicate(OutputStream out)
            throws AlreadyProcessedException, LicenseException, SetupException {
        // Always throws, so this class cannot be copied through duplicate. Its output is the list
        // in pages, not a stream.
        throw new UnsupportedOperationException("Unsupported for images as this writes an array of page objects, not a single output stream.");
    }

    public int getImageFormat() {
        return getProperties().getApiInt("image.format");
    }

    public int getDpi() {
        return getProperties().getInt("image.dpi");
    }

    /**
     * Once complete, returns the array of pages as byte arrays. @return The "report".
     */
    public List<byte[]> getPages() {
        // Returns the live list, not a copy, so changes made by the caller show in later calls.
        return pages;
    }

    @Override
    public int getReportType() {
        return 13;
    }

    @Override
    public String getReportTypeString() {
        return "image";
    }

    @Override
    public boolean isPageBasedReport() {
        return true;
    }

    public void setEmbededDataMode(int mode) {
        // Only checks the mode and stores nothing. Bit 0x10 is refused, so 0x11 throws and 0x01
        // passes.
        if ((mode & 0x10) != 0)
            throw new IllegalArgumentException("the IMAGE format does not support embedded data");
    }
}
