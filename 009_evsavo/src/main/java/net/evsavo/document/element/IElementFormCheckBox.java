package net.evsavo.document.element;

/**
 * Form fields that are checkable implement this.
 * 
 */
public interface IElementFormCheckBox extends IElementForm {
  /**
   * Returns TRUE/FALSE if the check would be checked.
   * @return TRUE/FALSE if the check would be checked.
   */
   boolean isChecked();
  
  /**
   * Set if the check would be checked.
   * @param b TRUE/FALSE if the check would be checked.
   */
   void setChecked(boolean b);



  /**
   * Returns TRUE if this element is checkable.
   * @return TRUE if this element is checkable.
   */
   boolean isCheckable();

  /**
   * Returns the mode: 0=OFF, 1=ON, 2=toggle.
   * @return the mode: 0=OFF, 1=ON, 2=toggle. 
   */
   int getMode();
}
