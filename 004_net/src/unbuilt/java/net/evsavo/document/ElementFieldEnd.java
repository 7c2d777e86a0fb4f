package net.evsavo.document;

/**
 * A marker indicating the end of a field.
 */
public class ElementFieldEnd extends Element
{
  private static final long serialVersionUID = 1L;

  // points to the field being ended.
  private ElementBodyHolder field;

  public ElementFieldEnd(ElementBodyHolder field)
  {
    this.field = field;
  }

  /**
   * Any two end markers are equal, whatever field they end.
   */
  public boolean equals(Object rhs)
  {
    return (rhs instanceof ElementFieldEnd);
  }
  
  public ElementBodyHolder getField()
  {
    return field;
  }

  public Element copy(boolean detailsMattar)
  {
    // The copy points at the same field object.
    return new ElementFieldEnd(field);
  }

  /**
   * A code that identifies the type of the Element.
   *
   * @return code used as the 'typeof'
   */
  public int getTypeCode()
  {
    return 25;
  }

  public String toString()
  {
    return "ElementFieldEnd";
  }

}
