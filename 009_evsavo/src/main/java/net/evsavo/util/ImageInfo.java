/*
 * Holds an image's size, resolution and format code as five int fields that only a constructor
 * sets and nothing changes afterwards, since there are no setters; FullImage extends it to carry
 * the image bytes.
 */
package net.evsavo.util;

/**
 * ImageInfo contains basic info about an image found in the template.
 *
 */
public class ImageInfo
{
    private int sizeX;
    private int sizeY;
    private int dpiX;
    private int dpiY;
    private int format;

    public ImageInfo(int sizeX, int sizeY, int dpiX, int dpiY, int format)
    {
        this.sizeX = sizeX;
        this.sizeY = sizeY;
        this.dpiX = dpiX;
        this.dpiY = dpiY;
        this.format = format;
    }

    /**
     * Copies the five fields one by one; a null src throws NullPointerException.
     */
    public ImageInfo(ImageInfo src)
    {
        this.sizeX = src.sizeX;
        this.sizeY = src.sizeY;
        this.dpiX = src.dpiX;
        this.dpiY = src.dpiY;
        this.format = src.format;
    }

    public int getSizeX()
    {
        return sizeX;
    }

    public int getSizeY()
    {
        return sizeY;
    }

    public int getDpiX()
    {
        return dpiX;
    }

    public int getDpiY()
    {
        return dpiY;
    }

    public int getFormat()
    {
        return format;
    }
}
