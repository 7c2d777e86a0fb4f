/*
 * Holds one image's name, bitmap type, optional output stream and optional Base64 text. Image
 * bytes reach the stream through writeBytes at most once per instance. getEncodedData returns null
 * until encodeData has been called.
 */
package net.evsavo.format.htm;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.codec.binary.Base64;

/**
 * Image within a htm object.
 */
public class ImageData {
    private String name;

    //	Used so we don't write data more than once!
    private boolean written = false;
    private OutputStream stream;
    private int bitmapType;

    // Base64 encoding of the image data.
    private String encodedData;

    public ImageData() {
        name = "";
        stream = new ByteArrayOutputStream();
    }

    public ImageData(String name, OutputStream stream) {
        this.name = (name != null) ? name : "";
        this.stream = stream;
    }

    public ImageData(String name) {
        this.name = (name != null) ? name : "";
        this.stream = null;
    }

    /**
     * With discardData true, both name and stream stay null, so writeBytes drops the bytes and
     * toString prints the name as "null".
     */
    public ImageData(boolean discardData) {
        //	discardData	if true, no name and no stream are kept,
        // else a stream is opened to keep the data.
        this.name = (discardData) ? null : "";
        this.stream = (discardData) ? null : new ByteArrayOutputStream();
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void writeBytes(byte[] bytes) throws IOException {
        if (written)
            return;
        // The flag is set before the null-stream check, so the first call uses up the single write
        // even when there is no stream.
        written = true;
        if (stream != null) {
            stream.write(bytes);
            stream.flush();
        }
    }

    public OutputStream getStream() {
        return stream;
    }

    public void setBitmapType(int bitmapType) {
        this.bitmapType = bitmapType;
    }

    public int getBitmapType() {
        return bitmapType;
    }

    @Override
    public String toString() {
        // Every bitmap type other than BITMAP_PNG prints as JPG.
        return "img[" + name + ":" + ((bitmapType == HtmlImage.BITMAP_PNG) ? "PNG" : "JPG") + "]" + ((stream != null) ? "DATA" : "");
    }

    public String getEncodedData() {
        if (encodedData != null)
            return encodedData;
        else
            return null;
    }

    /**
     * Each call replaces the cached text with the encoding of the whole array.
     */
    public String encodeData(byte [] imData) {
        encodedData = new String(Base64.encodeBase64(imData));
        return encodedData;
    }
}
