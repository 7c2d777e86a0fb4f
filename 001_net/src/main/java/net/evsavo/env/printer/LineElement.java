/*
 * Holds a straight line segment with its colour and stroke settings, and renders it between its
 * two end points on a Graphics2D.
 */
package net.evsavo.env.printer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;

public class LineElement implements Drawable {

	private float startX;
	private float startY;

	private float endX;
	private float endY;

	private float strokeWidth;
	private boolean solid;
	private float dashLength;
	private float gapLength;

	private ColorHolder color;

	public LineElement(float x1, float y1, float x2, float y2, float strokeWidth, Color color, boolean solid, float dashLength, float gapLength) {
		super();
		this.startX = x1;
		this.startY = y1;

		this.endX = x2;
		this.endY = y2;

		this.strokeWidth = strokeWidth;

		this.color = new ColorHolder(color);

		this.solid = solid;

		this.dashLength = dashLength;
		this.gapLength = gapLength;
	}

	public float getStartX() {
		return startX;
	}

	public float getStartY() {
		return startY;
	}

	public String toString() {
		String s = "";
		return "[(" + startX + "," + startY + "), (" + endX + "," + endY + ")]";
	}

	/**
	 * Coordinates are truncated, e.g. 12.9 becomes 12. When solid is false, a new BasicStroke of
	 * strokeWidth with square caps and bevel joins is installed and stays on the Graphics2D
	 * afterwards. When solid is true, whatever stroke is already set is used.
	 */
	public void draw(Graphics2D g) {
		g.setColor(color.getColor());

		if (!solid) {
			BasicStroke stroke = new BasicStroke(strokeWidth, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_BEVEL);
			g.setStroke(stroke);
		}

		g.drawLine((int) startX, (int) startY, (int) endX, (int) endY);
	}

}
