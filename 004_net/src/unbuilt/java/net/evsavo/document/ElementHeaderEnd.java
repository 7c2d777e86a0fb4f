package net.evsavo.document;

/**
 * Marks the end of a header or footer.
 *
 */
public class ElementHeaderEnd extends Element {
  private static final long serialVersionUID = 1L;

  /**
   * Indicates whether some other object is "equal to" this one.
   *
   * @param obj the reference object with which to compare.
   * @return true if this object is the same as the obj argument; false otherwise.
   */
  public boolean equals(Object obj) {
    // All instances are equal, since the class holds no state.
    if (!(obj instanceof ElementHeaderEnd))
      return false;

    return true;
  } // equals

  /**
   * Create a copy of this element.
   *
   * @param deep Not used.
   * @return This object duplicated to a new object.
   */
  public Element copy (boolean deep) {
    return new ElementHeaderEnd ();
  } // copy

  public int getTypeCode() {
    // Type code 22 is paired with 21 for ElementHeader.
    return 22;
  }

  public String toString() {
    return "ElementHeaderEnd";
  }
}
