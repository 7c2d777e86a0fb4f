/*
 * Draws a bitmap onto a Graphics2D by first copying it into an ARGB image and then painting that
 * copy scaled to the bitmap's stored width and height.
 */
package net.evsavo.env.printer;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

public class ImageShape implements Drawable
{
    private BitmapImage bitmap;

    public ImageShape(BitmapImage bitmap)
    {
        this.bitmap = bitmap;
    }

    public void draw(Graphics2D d)
    {
        // Copy the bitmap into an ARGB image
        BufferedImage image = new BufferedImage(bitmap.getImage().getWidth(null), bitmap.getImage().getHeight(null),
                                                BufferedImage.TYPE_INT_ARGB);
        // The null observer means the copy is drawn without waiting on asynchronous image loading.
        image.getGraphics().drawImage(bitmap.getImage(), 0, 0, null);

        // Width and height are truncated to int, so 120.9 becomes 120.
        d.drawImage(image, bitmap.getX(), bitmap.getY(), (int)bitmap.getWidth(), (int)bitmap.getHeight(), null);
        d.drawRect(0, 0, 0, 0);
    }
}
