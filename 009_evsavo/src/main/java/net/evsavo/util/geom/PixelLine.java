/*
 * A Line2D.Double whose translate returns a moved copy and leaves the original unchanged. Its end
 * points are read back as ints through Math.round, which rounds halves up, so 2.5 gives 3 and -2.5
 * gives -2.
 */
package net.evsavo.util.geom;

import java.awt.geom.Line2D;
import java.awt.geom.Point2D;

/** A line whose end points can be read back rounded to whole pixels. */
public class PixelLine extends Line2D.Double {

  public PixelLine translate(double dx, double dy) {
    PixelLine translatedLine = new PixelLine();
    translatedLine.setLine(this);
    translatedLine.x1 += dx;
    translatedLine.x2 += dx;
    translatedLine.y1 += dy;
    translatedLine.y2 += dy;
    return translatedLine;
  }

  public static PixelLine fromPoint(Point2D.Double point) {
    PixelLine line = new PixelLine();

    // Negative coordinates go to the start point as magnitudes and others to the end point, with
    // the unused one staying 0: (-3, 4) gives x1=3, x2=0, y1=0, y2=4.
    if (point.x < 0) {
      line.x1 = (float) Math.abs(point.x);
    }
    else {
      line.x2 = (float) point.x;
    }

    if (point.y < 0) {
      line.y1 = (float) Math.abs(point.y);
    }
    else {
      line.y2 = (float) point.y;
    }

    return line;
  }

  public int roundedX1() {
    return round(x1);
  }

  public int roundedX2() {
    return round(x2);
  }

  public int roundedY1() {
    return round(y1);
  }

  public int roundedY2() {
    return round(y2);
  }

  private static int round(double v) {
    return (int) Math.round(v);
  }
}
