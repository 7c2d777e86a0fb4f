/*
 * Holds an axis-aligned box as an origin plus non-negative width and height, with y growing
 * downward: top() is y and bottom() is y + height.
 */
package pdf2;

/**
 * This class maintains a rectangular bounding box with an initial origin. Width
 * and height are stored as absolute values.
 */
public class Rectangle implements Cloneable {

    //------------------------------------------------------------------
    //------------------------------------------------------------------
    //
    // Instance Data
    //
    //------------------------------------------------------------------

    public double x;
    public double y;
    public double width;
    public double height;

    /**
     * Not set by the constructor, so they start at 0.
     */
    public double skewX = 0;
    public double skewY = 0;

    //------------------------------------------------------------------
    //------------------------------------------------------------------
    //
    // Construction
    //
    //------------------------------------------------------------------

    /**
     * Constructor.
     */
    public Rectangle(double x, double y, double width, double height) {
        this.x = x;
        this.y = y;
        // The origin is kept as given, so a width of -5 is stored as 5 and the box extends right
        // of x rather than left.
        this.width = Math.abs(width);
        this.height = Math.abs(height);
    }

  public Object clone() {
      try{
		  // All fields are primitive doubles, so the shallow copy is independent.
		  return super.clone();
	  } catch (CloneNotSupportedException e) {
			return null;
	  }
  }

  public String toString() {
      return ("[x = " + x + " y = " + y + " w = " + width + " h = " + height +
              "]");
  }

  //------------------------------------------------------------------
  //------------------------------------------------------------------
  //
  // Public Methods
  //
  //------------------------------------------------------------------

    public double left() {
        return x;
    }

    public double bottom() {
        // For example, y = 10 and height = 5 give 15.
        return y + height;
    }

    public double right() {
        return x + width;
    }

    public double top() {
        return y;
    }

}
