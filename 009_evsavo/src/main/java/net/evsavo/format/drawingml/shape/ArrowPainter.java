/*
 * Draws arrowheads at the two ends of a straight line. drawArrows reads the shape's line width and
 * colour, then sends the head arrow to the start point and the tail arrow to the end point. Each
 * side turns the arrow width into a ratio along the line. drawArrowHead picks a style from the
 * arrow type, and computeWings finds the two base corners on either side of the line. The head
 * painters set stroke and paint on the shared graphics and leave them set.
 */
package net.evsavo.format.drawingml.shape;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;

import net.evsavo.document.element.drawing.ElementShape;
import net.evsavo.document.element.drawing.LineArrow;
import net.evsavo.graphics.DelegatingGraphics2D;

class ArrowPainter {

	/**
	 * Immutable pair of base corner points of an arrowhead, one on each side of the line.
	 */
	static class ArrowWings {
		final double wing1X;
		final double wing1Y;
		final double wing2X;
		final double wing2Y;

		ArrowWings(double wing1X, double wing1Y, double wing2X, double wing2Y) {
			this.wing1X = wing1X;
			this.wing1Y = wing1Y;
			this.wing2X = wing2X;
			this.wing2Y = wing2Y;
		}
	}

	/**
	 * Draws neither head when the line has zero width or no colour.
	 */
	static void drawArrows(final DelegatingGraphics2D g, final ElementShape shape, final double startX, final double startY, final double endX, final double endY) {
		float lineWeight = shape.getLineWidth();
		Color lineColor = shape.getLineColor();
		if (lineWeight == 0 || lineColor == null)
			return;

		drawStartArrow(shape.getHeadArrow(), g, startX, startY, endX, endY);
		drawEndArrow(shape.getTailArrow(), g, startX, startY, endX, endY);
	}

	private static void drawStartArrow(final LineArrow arrow, final DelegatingGraphics2D g, final double startX, final double startY, final double endX, final double endY) {
		// Places the wing base one arrow width from the start. A line of length 100 with width 10
		// gives 10/90, which computeWings turns into a base point 10 along the line. The ratio is
		// positive and finite only while the line is longer than the width.
		final double lenRatio = arrow.getWidth() / (distance(startX, startY, endX, endY) - arrow.getWidth());
		drawArrowHead(g, arrow, startX, startY, endX, endY, lenRatio, startX, startY);
	}

	private static void drawEndArrow(final LineArrow arrow, final DelegatingGraphics2D g, final double startX, final double startY, final double endX, final double endY) {
		// Places the wing base one arrow width before the end. Length 100 and width 10 give 90/10
		// = 9, so the base sits 90 from the start. A zero arrow width makes the ratio infinite.
		final double lenRatio = (distance(startX, startY, endX, endY) - arrow.getWidth()) / arrow.getWidth();
		drawArrowHead(g, arrow, startX, startY, endX, endY, lenRatio, endX, endY);
	}

	private static void drawArrowHead(DelegatingGraphics2D g, LineArrow arrow, double startX, double startY, double endX, double endY, double lenRatio, double arrowX, double arrowY) {
		// Arrow types with no case here draw nothing.
		switch (arrow.getType()) {
			case triangle:
				drawTriangleHead(g, arrow, startX, startY, endX, endY, lenRatio, arrowX, arrowY);
				break;
			case arrow:
				drawOpenHead(g, arrow, startX, startY, endX, endY, lenRatio, arrowX, arrowY);
				break;
			case stealth:
				drawStealthHead(g, arrow, startX, startY, endX, endY, lenRatio, arrowX, arrowY);
				break;
			case diamond:
				drawDiamondHead(g, arrow, startX, startY, endX, endY, lenRatio, arrowX, arrowY);
				break;
			case oval:
				drawOvalHead(g, arrow, startX, startY, endX, endY, lenRatio, arrowX, arrowY);
				break;
		}
	}

	private static void drawTriangleHead(DelegatingGraphics2D g, LineArrow arrow, double startX, double startY, double endX, double endY, double lenRatio, double arrowX, double arrowY) {
		// The arrow width sets the head's depth along the line, and half the arrow length sets how
		// far each wing stands off it.
		ArrowWings wings = computeWings(startX, startY, endX, endY, lenRatio, arrow.getLength() / 2.0);
		g.setStroke(new BasicStroke(arrow.getLineWidth(), BasicStroke.CAP_ROUND, BasicStroke.JOIN_MITER));
		g.setPaint(arrow.getColor());
		Path2D path = new Path2D.Double();
		path.moveTo(wings.wing1X, wings.wing1Y);
		path.lineTo(arrowX, arrowY);
		path.lineTo(wings.wing2X, wings.wing2Y);
		path.closePath();
		// Filled as a closed triangle from one wing through the tip to the other wing.
		g.fill(path);
	}

	private static void drawOpenHead(DelegatingGraphics2D g, LineArrow arrow, double startX, double startY, double endX, double endY, double lenRatio, double arrowX, double arrowY) {
		ArrowWings wings = computeWings(startX, startY, endX, endY, lenRatio, arrow.getLength() / 2.0);
		g.setStroke(new BasicStroke(arrow.getLineWidth(), BasicStroke.CAP_ROUND, BasicStroke.JOIN_MITER));
		g.setPaint(arrow.getColor());
		// Only the two sides are stroked, so the base stays open and nothing is filled.
		g.draw(new Line2D.Double(wings.wing1X, wings.wing1Y, arrowX, arrowY));
		g.draw(new Line2D.Double(arrowX, arrowY, wings.wing2X, wings.wing2Y));
	}

	private static void drawStealthHead(DelegatingGraphics2D g, LineArrow arrow, double startX, double startY, double endX, double endY, double lenRatio, double arrowX, double arrowY) {
		//TODO
	}

	private static void drawDiamondHead(DelegatingGraphics2D g, LineArrow arrow, double startX, double startY, double endX, double endY, double lenRatio, double arrowX, double arrowY) {
		//TODO
	}

	private static void drawOvalHead(DelegatingGraphics2D g, LineArrow arrow, double startX, double startY, double endX, double endY, double lenRatio, double arrowX, double arrowY) {
		//TODO
	}

	/**
	 * @param lenRatio : ratio in which the base of the wings divides the line, measured from the start
	 */
	static ArrowWings computeWings(double startX, double startY, double endX, double endY, double lenRatio, double wingLength) {
		// Splits start→end in lenRatio:1 to get the base point, then steps wingLength each way
		// along the unit normal (endY-startY, startX-endX)/lineLen. Take start (0,0), end (100,0),
		// ratio 9 and wingLength 4: the base is (90,0) and the wings are (90,-4) and (90,4). A
		// zero-length line divides by zero.
		final double lineLen = distance(startX, startY, endX, endY);
		final double midPtX = (startX + lenRatio * endX) / (1.0 + lenRatio);
		final double midPtY = (startY + lenRatio * endY) / (1.0 + lenRatio);
		final double p1x = midPtX - wingLength * ((startY - endY) / lineLen);
		final double p1y = midPtY + wingLength * ((startX - endX) / lineLen);
		final double p2x = midPtX + wingLength * ((startY - endY) / lineLen);
		final double p2y = midPtY - wingLength * ((startX - endX) / lineLen);
		return new ArrowWings(p1x, p1y, p2x, p2y);
	}

	static double distance(final double startX, final double startY, final double endX, final double endY) {
		// Euclidean length of the segment.
		return Math.sqrt(Math.pow(endX - startX, 2) + Math.pow(endY - startY, 2));
	}
}
