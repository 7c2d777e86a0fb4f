/*
 * Holds an image's name, output stream, type code and, optionally, its Base64 text. write passes
 * bytes to the stream only on its first call. The no-argument and boolean constructors create a
 * ByteArrayOutputStream, while the name-only constructor leaves the stream null, so write then
 * discards the data but still counts as done. A null name marks an embedded image.
 */
package net.evsavo.format.htm;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.codec.binary.Base64;

/**
 * Holds the data for an image.
 */
public class ImageData {
    private String name;
    private OutputStream stream;
    private int type;
    /**
     * Set by the first write call, so later writes are ignored.
     */
    private boolean written = false;
    private String encoded;

    public ImageData() {
        name = "";
        stream = new ByteArrayOutputStream();
    }

    public ImageData(String fileName, OutputStream fileStream) {
        name = (fileName == null) ? "" : fileName;
        stream = fileStream;
    }

    public ImageData(String fileName) {
        name = (fileName == null) ? "" : fileName;
        stream = null;
    }

    public ImageData(boolean embedded) {
        if (embedded) {
            name = null;
            stream = new ByteArrayOutputStream();
        }
        else {
            name = "";
            stream = new ByteArrayOutputStream();
        }
    }

    public void setName(String fileName) {
        name = fileName;
    }

    public String getName() {
        return name;
    }

    /**
     * The flag is set before writing. If stream.write throws, later calls still return early and
     * the data is not written again.
     */
    public void write(byte[] data) throws IOException {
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

    public void setType(int typ) {
        type = typ;
    }

    public int getType() {
        return type;
    }

    /**
     * Returns a String that represents the value of this object.
     *
     * @return a string representation of the receiver
     */
    @Override
    public String toString() {
        // Any type other than PNG is labeled JPG. "DATA" is added whenever a stream is set.
        return "img[" + name + ":" + ((type == HtmlImage.PNG) ? "PNG" : "JPG") + "]" +
                ((stream != null) ? "DATA" : "");
    }

    /**
     * Returns null until encodeBase64 has been called.
     */
    public String getEncoded() {
        if (encoded != null)
            return encoded;
        return null;
    }

    public String encodeBase64(byte[] data) {
        encoded = new String(Base64.encodeBase64(data));
        return encoded;
    }

}
