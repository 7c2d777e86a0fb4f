package net.evsavo.util;

/**
 * Contains all the information for a picture.
 */
public class FullImage extends ImageInfo {
    /**
     * Stored and returned by reference, not copied.
     */
    private byte[] data;     // pointer to the entire picture in a buffer

    public FullImage(int width, int height, int decbits, int hres, int vres, byte[] data) {
        super(width, height, decbits, hres, vres);
        this.data = data;
    }

    public FullImage(ImageInfo ii, byte[] data) {
        super(ii);
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }
}
