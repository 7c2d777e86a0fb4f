package net.evsavo.document;

/**
 * Tells the system that it is to insert a header (or footer) here.
 *
 */
public class ElementHeader extends Element {
  private static final long serialVersionUID = 1L;

  private HeaderInfo header;
  private int headerInd;

  /**
   * Create for a given header.
   * @param headerInd The header index.
   * @param header The headers for the document.
   */
  public ElementHeader (int headerInd, HeaderInfo header) {
    this.header = header;
    this.headerInd = headerInd;
  }

  public HeaderInfo getHeader () {
    return header;
  }

  public int getHeaderInd () {
    return headerInd;
  }

  /**
   * Indicates whether some other object is "equal to" this one.
   *
   * @param obj the reference object with which to compare.
   * @return true if this object is the same as the obj argument; false otherwise.
   */
  public boolean equals(Object obj) {
    // Any two ElementHeader objects are equal, whatever their index or header.
    if (!(obj instanceof ElementHeader))
      return false;

    return true;
  } // equals

  /**
   * Create a copy of this element for the same header.
   *
   * @param deep Not used.
   * @return This object duplicated to a new object.
   */
  public Element copy (boolean deep) {
    // The copy shares the same HeaderInfo object rather than duplicating it.
    return new ElementHeader (headerInd, header);
  } // copy

  public int getTypeCode() {
    // Type code 21 is paired with 22 for ElementHeaderEnd.
    return 21;
  }

  public String toString() {
    return "ElementHeader";
  }
}
