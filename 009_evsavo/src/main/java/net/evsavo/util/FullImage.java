package net.evsavo.util;

/**
 * FullImage maintains info about an image found in the template, plus the image itself.
 *
 */
public class FullImage  extends ImageInfo
{
    private byte[] data;

    public FullImage(int sizeX, int sizeY, int dpiX, int dpiY, int format, byte[] data)
    {
        super(sizeX, sizeY, dpiX, dpiY, format);
        // The array is kept by reference, so getData returns the caller's array and changes to it
        // show through.
        this.data = data;
    }

    public FullImage(ImageInfo imageFile, byte[] data)
    {
        super(imageFile);
        this.data = data;
    }

    public byte[] getData()
    {
        return data;
    }
}
