/*
 * Draws a placed bitmap by copying its image into an ARGB buffer of the image's own size, then
 * drawing that buffer scaled to the placement's width and height at its x and y.
 */
package net.evsavo.env.printer;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

public class BitmapElement implements Drawable {

	private BitmapPlacement placement;

	public BitmapElement(BitmapPlacement placement) {
		this.placement = placement;
	}

	public void draw(Graphics2D g) {
		BufferedImage bufferedImage = new BufferedImage(placement.getImage().getWidth(null),
				placement.getImage().getHeight(null),
				BufferedImage.TYPE_INT_ARGB);

		bufferedImage.getGraphics().drawImage(placement.getImage(), 0, 0, null);

		g.drawImage(bufferedImage, placement.getX(), placement.getY(),
				(int) placement.getWidth(), (int) placement.getHeight(), null);

		g.drawRect(0, 0, 0, 0);
	}
}
