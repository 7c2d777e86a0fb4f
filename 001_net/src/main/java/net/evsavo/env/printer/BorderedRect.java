/*
 * Draws an axis-aligned rectangle with an optional fill and an optional outline onto a Graphics2D,
 * truncating its float geometry to ints only at draw time.
 */
package net.evsavo.env.printer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;

public class BorderedRect implements Drawable {
	private float x;
	private float y;

	private float width;
	private float height;

	private ColorHolder fillColor;
	private ColorHolder strokeColor;
	private float strokeWidth;

	public BorderedRect(float x, float y, float width, float height,
			Color fillColor, Color strokeColor, float strokeWidth) {

		super();

		this.x = x;
		this.y = y;

		this.width = width;
		this.height = height;

		// A null colour leaves the holder null, which makes draw skip the fill or the outline
		// entirely.
		this.fillColor = fillColor == null ? null : new ColorHolder(fillColor);
		this.strokeColor = strokeColor == null ? null : new ColorHolder(strokeColor);

		this.strokeWidth = strokeWidth;
	}

	/**
	 * Fill is painted before the outline so the border lies on top of the fill's edge; strokeWidth
	 * is applied only when the outline is drawn.
	 */
	public void draw(Graphics2D g) {
		if (fillColor != null) {
			g.setColor(fillColor.getColor());
			g.fillRect((int) x, (int) y, (int) width, (int) height);
		}

		if (strokeColor != null) {
			g.setStroke(new BasicStroke(strokeWidth));
			g.setColor(strokeColor.getColor());
			g.drawRect((int) x, (int) y, (int) width, (int) height);
		}
	}

	public String toString() {
		String s = "";
		return "[(" + x + "," + y + "), w:" + width + ", h:" + height + "]";
	}
}
