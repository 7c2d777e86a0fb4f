/*
 * Holds an x and y coordinate read through synchronized getters. clone builds a new Point from the
 * same values, so a subclass clones to a plain Point.
 */
package pdf2;

/**
 * A point with x and y coordinates
 *
 */
public class Point {
	protected double x;
	protected double y;

	public Point(double x, double y) {
		this.x = x;
		this.y = y;
	}

	public synchronized double getX() {
		return x;
	}

	public synchronized double getY() {
		return y;
	}
	
	public Object clone() throws CloneNotSupportedException {
		return new Point(this.x, this.y);
	}
	
	public String toString() {
		return new String("x = " + x + " y = " + y);
	}
}
