package net.evsavo.document;

/**
 * Is an end of line marker.
 *
 * @see ElementPosition
 * @see ElementDisplay
 */
public class ElementEoln extends ElementLine
//=======================================
{
  private static final long serialVersionUID = 1L;

  /**
   * Default is SOFT. toString shows any value other than SOFT as hard.
   */
  public static final int HARD = 1;
  public static final int SOFT = 2;
  private int breakType = SOFT;

  /** Constructor for this class.
   * @param breakType HARD or SOFT. */
  public ElementEoln(int breakType)
  //-------------------------------
  {
    // The value is stored as given. Nothing restricts it to HARD or SOFT.
    this.breakType = breakType;
  }

  /** Copy constructor for this class. */
  public ElementEoln(ElementEoln copy)
  //----------------------------------
  {
    assign(copy);
  }

  /** Assigns the values of one object. */
  public void assign(ElementEoln copy)
  //----------------------------------
  {
    super.assign(copy);
    breakType = copy.breakType;
  }

  /** @return true iff they are equivalent. */
  public boolean equals(Object obj)
  //-------------------------------
  {
    if (!(obj instanceof ElementEoln))
      return false;
    return (super.equals(obj) && breakType == ((ElementEoln)obj).breakType);
  }

  /** @return the break type as the hash code. */
  public int hashCode()
  //-------------------
  {
    // Only breakType is hashed. Elements that are equal share it, so this stays consistent with
    // equals.
    return breakType;
  }

  /** Returns a copy of the element. */
  public Element copy(boolean copy)
  //-------------------------------
  {
    // The constructor argument is overwritten right away by assign, which copies the rest of the
    // line state too.
    ElementEoln copyEln = new ElementEoln(breakType);
    copyEln.assign(this);
    return copyEln;
  }

  /** Returns the type code of an end of line. */
  public int getTypeCode()
  //----------------------
  {
    return 4;
  }

  /** @return HARD or SOFT. */
  public int getBreak()
  //------------------
  {
    return breakType;
  }

  public String toString()
  //----------------------
  {
    return "eoln " + (breakType == SOFT ? "{soft} " : "{hard} ") + super.toString();
  }

}
