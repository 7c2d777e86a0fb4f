package net.evsavo.env.printer;

import java.awt.Image;
import java.io.IOException;

import net.evsavo.env.image.ImageHandler;
import net.evsavo.util.FullImage;

/**
 * Represents a decoded image. It will also store the x, y position of the upper
 * left corner of the image and the width and height that should be used when rendering the image.
 */
public class BitmapImage {

    private java.awt.Image image;

    private int x;

    private int y;

    private int height;

    private int width;

    private final static int[] ORDER = {1, 4, 5, 2, 3};

    /**
     * Creates a new image from the given bitmap.
     * @param bitmap The bitmap which represents this image
     */
    public BitmapImage( byte[] bitmap, int ct, int x, int y, int height, int width, int mipmap ) throws IOException {
        // The constructor takes height before width, but the values go to bitmapToBitmap as width
        // then height. The mipmap value is passed twice.
        FullImage fi = ImageHandler.bitmapToBitmap( bitmap, ct, ORDER, mipmap, mipmap, width, height );
        this.image = ImageHandler.bitmapToImage( fi.getData(), fi.getFormat() );
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }


    public java.awt.Image getImage() {
        return image;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    /**
     * Both sizes are stored as ints and returned as floats.
     */
    public float getHeight() {
        return height;
    }

    public float getWidth() {
        return width;
    }
}
