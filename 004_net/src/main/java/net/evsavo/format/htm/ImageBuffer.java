package net.evsavo.format.htm;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Holds one image's name, type and output stream.
 */
public class ImageBuffer {
    private String name;
    private OutputStream stream;
    private int type;
    /**
     * This flag is set before the write, so a write that throws is never retried and later calls
     * do nothing.
     */
    private boolean written = false;

    /**
     * Create the image holder with an in-memory stream.
     */
    public ImageBuffer() {
        // The type is left at 0, which is BITMAP_UNKNOWN.
        name = "";
        stream = new ByteArrayOutputStream();
    }

    /**
     * Creates an object that will create an image in the given stream.
     *
     * @param name   name of image (without extension- is changed based on type).
     * @param stream stream to hold image. This can be null.
     */
    public ImageBuffer(String name, OutputStream stream) {
        this.name = (name == null) ? "" : name;
        // A null stream is allowed, and writeData then only marks the data as written.
        this.stream = stream;
    }

    /**
     * Creates an object for the named image without a stream.
     *
     * @param name   name of image (without extension- is changed based on type).
     */
    public ImageBuffer(String name) {
        this.name = (name == null) ? "" : name;
        this.stream = null;
    }

    public void setName(String name) {
        // Unlike the constructors, this does not replace a null name with "".
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Writes the image data to the stream; only the first call writes anything.
     */
    public void writeData(byte[] data) throws IOException {
        if (written)
            return;
        written = true;
        if (stream != null) {
            stream.write(data);
            stream.flush();
        }
    }

    public OutputStream getStream() {
        return stream;
    }

    public void setType(int renderType) {
        type = renderType;
    }

    public int getType() {
        return type;
    }

    public String toString() {
        return "img[" + name + ":" + ((type == HtmlImage.BITMAP_PNG) ? "PNG" : "JPG") + "]" + ((stream != null) ? "DATA" : "");
    }
}
