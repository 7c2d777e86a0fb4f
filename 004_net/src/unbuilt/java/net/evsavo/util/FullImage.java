/*
 * Pairs the size, resolution and bit depth from ImageInfo with the image bytes, stored as the
 * array passed in.
 */
package net.evsavo.util;

public class FullImage extends ImageInfo {
    private byte[] data;

    public FullImage(int sizeX, int sizeY, int dpiX, int dpiY, int bitDepth, byte[] data) {
        super(sizeX, sizeY, dpiX, dpiY, bitDepth);
        this.data = data;
    }

    public byte[] getData() { return data; }
}
