/*
 * Holds a decoded image with an integer placement offset and size for printing. fromBitmap decodes
 * the bytes through ImageHandler and starts with a zero offset and a 10 by 10 size until setSize
 * and setOffset change them.
 */
package app.print;

import java.awt.Image;
import java.io.IOException;

import net.evsavo.env.image.ImageHandler;

public class ImageHolder {
    private Image image;
    private int offsetX;
    private int offsetY;
    private int width;
    private int height;
    
    public static ImageHolder fromBitmap(byte buffer[], int size) 
    throws IOException
    {
        ImageHolder holder = new ImageHolder();
        holder.image = ImageHandler.bitmapToImage(buffer, size);
        holder.offsetX = 0;
        holder.offsetY = 0;
        holder.width = 10;
        holder.height = 10;
        return holder;
    }
    
    /**
     * Fractions are cut toward zero, so setSize(12.9f, 3.2f) stores 12 by 3.
     */
    public void setSize(float width, float height) {
        this.width = (int)width;
        this.height = (int)height;
    }
    
    public float getHeight() {
        return this.height;
    }
    
    public float getWidth() {
        return this.width;
    }
    
    public void setOffset(float x, float y) {
        this.offsetX = (int)x;
        this.offsetY = (int)y;
    }
    
    public Image getImage() {
        return image;
    }
    
    public int getOffsetX() {
        return offsetX;
    }
    public int getOffsetY() {
        return offsetY;
    }
}
