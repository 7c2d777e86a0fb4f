package app.print;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

/**
 *
 * This handles drawing an image in the content.
 *
 * @class ImageDrawer
 */
public class ImageDrawer implements Drawable
{
   /** Image holder used to access the image. */
   private ImageHolder drawImage; 

   /** 
    * Constructor.
    *
    * @param drawImage Holder of the image to draw.
    */ 
   public ImageDrawer(ImageHolder drawImage)
   {
      this.drawImage = drawImage;
   }

   /**
    * Draws the image using the parm Graphics2D.
    *
    * @param g Graphics2D to draw to.
    */
   public void draw(Graphics2D g)
   {
      // The image is first copied at its natural size into an ARGB buffer, which keeps
      // transparency. It is then scaled to the holder's width and height at its offset.
      BufferedImage image = new BufferedImage(drawImage.getImage().getWidth(null), drawImage.getImage().getHeight(null), BufferedImage.TYPE_INT_ARGB );
      image.getGraphics().drawImage(drawImage.getImage(), 0, 0, null );
      g.drawImage(image, drawImage.getOffsetX(), drawImage.getOffsetY(), (int) drawImage.getWidth(), (int) drawImage.getHeight(), null);
   }
}
