package net.evsavo.document.element;

import net.evsavo.document.RectangleInt;

/**
 * Form fields implement this.
 * 
 */
public interface IElementForm {
  /**
   * Returns TRUE if the form is in read/write mode, FALSE if read-only.
   * @return TRUE if the form is in read/write mode, FALSE if read-only.
   */
  boolean isEnabled();
  
/**
 * Returns a string representing the form value.
 * @return a string representing the form value.
 */
  String getValue5();


  /**
   * Sets the form value to value.
   *
   * @param value Value to set to; a string representing the various field types.
   */
  void setValue(String value);

  /**
   * Returns the bounding box of the element.
   * @param line the line to use for the height/position.
   * @return the bounding box of the element.
   */
   RectangleInt getBounds(ElementLine line);


}
