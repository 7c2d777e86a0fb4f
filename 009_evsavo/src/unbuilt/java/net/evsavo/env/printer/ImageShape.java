/*
 * Draws a PositionedImage by first painting it into an ARGB buffer of its natural size, then
 * scaling that buffer onto the stored position and size, and returns 0.
 */
package net.evsavo.env.printer;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

/**
 * A image shape
 *
 * 
 */

public class ImageShape implements Drawable {

    private PositionedImage pi;

    public ImageShape(PositionedImage pi)
    {
        this.pi = pi;
    }

    public int draw(Graphics2D g2d) {
        BufferedImage bim = new BufferedImage(pi.getImage().getWidth(null), pi.getImage().getHeight(null), BufferedImage.TYPE_INT_ARGB);
        bim.getGraphics().drawImage(pi.getImage(), 0, 0, null);
        g2d.drawImage(bim, pi.getX(), pi.getY(), (int) pi.getWidth(), (int) pi.getHeight(), null);
	
	    g2d.drawRect(0, 0, 0, 0);
        return 0;
    }
}
