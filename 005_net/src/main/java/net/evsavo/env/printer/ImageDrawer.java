/*
 * Paints a BitmapImage by copying its decoded image into a new ARGB buffer, then drawing that
 * buffer at the image's stored x, y, scaled to its stored width and height.
 */
package net.evsavo.env.printer;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

public class ImageDrawer implements Paintable {

    private BitmapImage drawImage;

    public ImageDrawer( BitmapImage drawImage ){
        this.drawImage = drawImage;
    }

    @Override
    public void paint( Graphics2D g2d ) {
        BufferedImage bufferedImage = new BufferedImage(
                drawImage.getImage().getWidth( null ),
                drawImage.getImage().getHeight( null ),
                BufferedImage.TYPE_INT_ARGB);

        bufferedImage.getGraphics().drawImage( drawImage.getImage(), 0, 0, null );

        // The float width and height are truncated to int before scaling.
        g2d.drawImage(bufferedImage,
                drawImage.getX(),
                drawImage.getY(),
                (int) drawImage.getWidth(),
                (int) drawImage.getHeight(),
                null );
        g2d.drawRect( 0, 0, 0, 0 );

    }
}
