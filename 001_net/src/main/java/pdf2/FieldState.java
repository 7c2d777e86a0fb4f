package pdf2;

public class FieldState implements Cloneable{

  private boolean clone = true;
  private int mode = 1;
  private int level = 1;
  /**
   * rawWidth and width are stored independently. Setting one never updates the other.
   */
  private double rawWidth = 0.0;
  private double width = 0.0;
  private boolean dirty = false;

  /**
   * Returns a clone of this FieldState object.
   * @return a clone of this FieldState object.
   */
  @Override
  public Object clone(){
    FieldState state = null;
    try{
      // This class implements Cloneable, so Object.clone does not throw here. Every field is a
      // primitive, so the shallow copy shares no state with the original.
      state = (FieldState) super.clone();
    }catch (CloneNotSupportedException ignored){

    }

    return state;
  }

  /**
   * Sets the width of an annotation feature.
   * @param d the new width
   */
  public synchronized void setWidth(double d){
    width = d;
  }


  /**
   * Gets the mode of an annotation feature.
   * @return the mode
   */
  public synchronized int getMode(){
    return mode;
  }

  /**
   * Gets the width of an annotation feature.
   * @return the width
   */
  public synchronized double getWidth(){
    return width;
  }


  /**
   * Sets the mode of an annotation feature.
   * @param m the new mode
   */
  public synchronized void setMode(int m){
    mode = m;
  }


  /**
   * Gets the raw width of an annotation feature.
   * @return the raw width
   */
  synchronized double getRawWidth(){
    return rawWidth;
  }


  /**
   * Sets the raw width of an annotation feature.
   * @param d the new raw width
   */
  synchronized void setRawWidth(double d){
    rawWidth = d;
  }

}
