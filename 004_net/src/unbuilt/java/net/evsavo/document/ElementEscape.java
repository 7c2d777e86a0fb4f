package net.evsavo.document;

/**
 * Is an escaped formatting string.
 *
 * @see ElementPosition
 * @see ElementDisplay
 */
public class ElementEscape extends Element
//=========================================
{
  private static final long serialVersionUID = 1L;

  private StringBuffer buf;

  /** An escape element constructor. */
  public ElementEscape(String txt)
  //-----------------------------------------------
  {
    // The text is copied into a new buffer. A null txt throws NullPointerException from
    // StringBuffer.
    buf = new StringBuffer(txt);
  }

  /** @return true iff they are equivalent. */
  public boolean equals(Object obj)
  //-------------------------------
  {
    if (!(obj instanceof ElementEscape))
      return false;
    // Equality and hashCode both use the buffer's current text content.
    return ((ElementEscape)obj).buf.toString().equals(buf.toString());
  }

  /** @return the hash code of the escape string. */
  public int hashCode()
  //-------------------
  {
    return buf.toString().hashCode();
  }

  /**
   * Returns a copy of the element.
   */
  public Element copy(boolean copyPos)
  //----------------------------------
  {
    // The copy gets its own buffer with the same text.
    return new ElementEscape(buf.toString());
  }

  /** Returns the type code of an escape. */
  public int getTypeCode()
  //------------------------
  {
    return 14;
  }

  /** @return the escape string. */
  public String getEscape()
  //----------------
  {
    return buf.toString();
  }

  /** Returns human-readable text. */
  public String toString()
  //---------------------
  {
    return "{esc:" + buf.toString() + "}";
  }

}
