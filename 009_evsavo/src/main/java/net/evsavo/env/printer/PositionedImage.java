package net.evsavo.env.printer;

import java.awt.Image;
import java.io.IOException;

import net.evsavo.env.image.ImageHandler;
import net.evsavo.util.FullImage;

/**
 *
 * Contains image data with scaling and positioning information.
 *
 */
public class PositionedImage {
    private Image image;
    private int x;
    private int y;
    /**
     * Units are whatever the caller uses. PrintPage passes twips.
     */
    private int height;
    private int width;

    /**
     * Bitmap band order
     */
    private static final int[] bandOrder = { 1, 4, 5, 2, 3 };

    /**
     * @param imageData The image's data
     * @param imageFormat The format of the image data
     * @param x The x location of the image
     * @param y The y location of the image
     * @param height The height of the image
     * @param width The width of the image
     * @param orientation Passed to the bitmap conversion
     */
    public PositionedImage(byte[] imageData, int imageFormat, int x, int y, int height, int width, int orientation) throws IOException {
        // Converts the source bytes to a bitmap of the requested width and height, using the fixed
        // band order, then to an Image. Orientation is passed twice to the conversion.
        FullImage fi = ImageHandler.bitmapToBitmap(imageData, imageFormat, bandOrder, orientation, orientation, width, height);
        image = ImageHandler.bitmapToImage(fi.getData(), fi.getFormat());
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }
    
    public Image getImage() {
        return image;
    }


    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    /**
     * Stored as int and returned as float. ImageShape casts it back to int, so the value is
     * unchanged.
     */
    public float getHeight() {
        return height;
    }

    public float getWidth() {
        return width;
    }
}
