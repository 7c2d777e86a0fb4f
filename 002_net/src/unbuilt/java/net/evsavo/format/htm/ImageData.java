package net.evsavo.format.htm;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class ImageData {

    /**
     * Create a new, empty <code>ImageData</code> object. The image data will be placed in a new
     * <code>ByteArrayOutputStream</code>.
     */
    public ImageData() {
        // Unlike the alt-text-only constructor, this one always has a buffer to receive data.
        this.altText = "";
        this.output = new ByteArrayOutputStream();
    }

    /**
     * Create a new <code>ImageData</code> object.
     *
     * @param altText The image's alt text.
     * @param output  The output object to write data to.
     */
    public ImageData(String altText, OutputStream output) {
        // Null alt text becomes empty here.
        this.altText = altText == null ? "" : altText;
        this.output = output;
    }

    /**
     * Create a new <code>ImageData</code> object.
     *
     * @param altText The image's alt text.
     */
    public ImageData(String altText) {
        this.altText = altText == null ? "" : altText;
        // With no output, writeData still marks the data as written but discards the bytes.
        this.output = null;
    }

    /**
     * Set the alt text for this object.
     *
     * @param altText The new alt text for this object.
     */
    public void setAltText(String altText) {
        // Stored as given; unlike the constructors, null is not replaced with empty.
        this.altText = altText;
    }

    /**
     * Get the current alt text for this object.
     *
     * @return The current alt text for this object.
     */
    public String getAltText() {
        return this.altText;
    }

    /**
     * Write data to the output object. If the data has already been written for this object,
     * do not write anything. This prevents multiple copies of an image from having data written.
     *
     * @param bytes The bytes to write.
     */
    public void writeData(byte[] bytes) throws IOException {
        // Only the first call writes. Later calls return even if the first had no output to write
        // to.
        if (written)
            return;

        // The flag is set before writing, so if write throws, later calls still do nothing.
        written = true;

        if (output != null) {
            output.write(bytes);
            // The stream is flushed but never closed here; the caller keeps ownership.
            output.flush();
        }
    }

    /**
     * Get the output for this object. If this object was created with no output, may return null;
     *
     * @return The output for this object.
     */
    public OutputStream getOutput() {
        return output;
    }

    /**
     * Set the format for this image.
     *
     * @param format The format for this image.
     */
    public void setFormat(int format) {
        this.format = format;
    }

    /**
     * Get the format for this image.
     *
     * @return The format for this image.
     */
    public int getFormat() {
        return format;
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("img[");
        sb.append(altText);
        sb.append(":");
        // format 1 is shown as PNG, any other value as JPG
        sb.append(format == 1 ? "PNG" : "JPG");
        sb.append("]");
        // "DATA" means an output stream exists, not that anything was written.
        sb.append(output != null ? "DATA" : "");
        return sb.toString();
    }

    private String altText;
    private OutputStream output;
    private boolean written = false;
    /**
     * Defaults to 0, so toString shows JPG until a format is set.
     */
    private int format;
}
