package net.evsavo.document.element;

/**
 * Drop down form fields implement this.
 * 
 */
public interface IElementFormDropDown extends IElementForm {
  /**
   * Returns the index of the selected item.
   * @return index of the selected item; -1 if no match.
   */
   int getSelectedIndex();


  /**
   * Count the number of rows (items) in the list.
   *
   * @return the number of rows (items) in the list.
   */
   int getItemCount();

  /**
   * Returns a list of the items in the drop down.
   *
   * @return a list of the items in the drop down.
   */
   String[] getItems();

  /**
   * Sets the list of items in the drop down.
   *
   * @param items a list of the items in the drop down.
   */
   void setItems(String[] items);



  /**
   * Returns TRUE if you can enter text that is not an item.
   * @return TRUE if you can enter text that is not an item.
   */
   boolean isEditable();
}
