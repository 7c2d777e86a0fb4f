/*
 * Turns raw picture bytes into an AWT image through the image handler and records where and how
 * large it should be placed. Later code reads the image and its bounds through the getters.
 */
package net.evsavo.env.printer;

import java.awt.Image;
import java.io.IOException;

import net.evsavo.env.image.ImageHandler;
import net.evsavo.util.FullImage;

public class BitmapImage
{
    private Image bitmap;
    private int left, top, width, height;

    // The source image formats passed to the converter
    private static final int[] sourceTypes = {
        1, 4, 5, 2, 3
    };

    /**
     * The same scalePercent fills both scale arguments, and height is passed before width.
     */
    public BitmapImage(byte[] data, int dataLen, int left, int top, int width, int height, int scalePercent)
            throws IOException
    {
        // Convert the picture to an image
        FullImage fullImage = ImageHandler.bitmapToBitmap(data, dataLen, sourceTypes, scalePercent, scalePercent,
                                                          height, width);

        // The converted data and its format together produce the AWT image kept for drawing.
        bitmap = ImageHandler.bitmapToImage(fullImage.getData(), fullImage.getFormat());
        this.left = left;
        this.top = top;
        this.height = height;
        this.width = width;
    }

    public Image getImage()
    {
        return bitmap;
    }

    public int getLeft()
    {
        return left;
    }

    public int getTop()
    {
        return top;
    }

    /**
     * The int sizes are returned widened to float.
     */
    public float getWidth()
    {
        return width;
    }

    public float getHeight()
    {
        return height;
    }
}
