package net.evsavo.document;

/**
 * CharProperty holds a char value and whether that value has been set. A CharProperty value is initially unset.
 */
public class CharProperty extends Property {
  /**
   * The char value.
   */
  private char value;

  /**
   * Indicates whether this CharProperty is set or not.
   */
  private boolean set;

  /**
   * Constructs an unset CharProperty set to 0.
   */
  public CharProperty() {
    super();
    // Starts unset; only setValue() or assign() can mark it set.
    value = '\0';
    set = false;
  }

  /**
   * Constructs an unset CharProperty holding the value specified by <code>val</code>.
   * 
   * @param val
   *          the CharProperty's initial value.
   */
  public CharProperty(final char val) {
    super();

    value = val;
    // The value is stored but the property stays unset.
    set = false;
  }

  /**
   * Copy Constructor.
   * 
   * @param cp
   *          CharProperty to copy
   */
  public CharProperty(final CharProperty cp) {
    super();

    value = cp.value;
    set = cp.set;
  }

  /**
   * Assigns the value of <code>cp</code> to this CharProperty depending on the set states of both properties and the
   * assignment mode requested by <code>mode</code>. The value is not copied when bit 0x400 of <code>mode</code> is
   * set.
   * 
   * @param cp
   *          The CharProperty to take the value from.
   * @param mode
   *          Assignment mode controlling (in part) this assignment operation.
   */
  public void assign(final CharProperty cp, final int mode) {
    boolean valueChange = false;
    // Compared before any copy, so calcSet() sees whether the values matched originally.
    final boolean sameValues = (value == cp.value);

    if (calcAssignMode(set, cp.set, mode)) {
      // With bit 0x400 the value stays, but the set flag is still recomputed below.
      if ((mode & 0x400) == 0) {
        value = cp.value;
        valueChange = true;
      }
    }

    set = calcSet(sameValues, set, cp.set, valueChange, mode);
  }

  /**
   * Reset Property to be unset and set value to 0.
   */
  @Override
  public void reset() {
    value = '\0';
    set = false;
  }

  /**
   * Returns this CharProperty's current char value.
   * 
   * @return This CharProperty's current char value.
   */
  public char getValue() {
    return value;
  }

  /**
   * Set CharProperty's value.
   * 
   * @param val
   *          New CharProperty value.
   */
  public void setValue(final char val) {
    value = val;
    set = true;
  }

  /**
   * Indicates whether or not this CharProperty is set (to a value).
   * 
   * @return <code>true</code> if this CharProperty is set; <code>false</code> otherwise.
   */
  @Override
  public boolean isSet() {
    return set;
  }

  /**
   * Set CharProperty's value without marking it as set.
   * 
   * @param val
   *          New CharProperty value.
   */
  public void setValueNoDirty(final char val) {
    // The set flag is left unchanged.
    value = val;
  }

  /**
   * Compares this Property to the given Object.
   * 
   * @param obj
   *          The object to compare with this Property.
   * 
   * @return <code>true</code> if the given Object is the same as this Property; <code>false</code> otherwise.
   */
  @Override
  public boolean equals(final Object obj) {
    if (this == obj) {
      return true;
    }
    if ((obj == null) || (getClass() != obj.getClass())) {
      return false;
    }

    final CharProperty cp = (CharProperty) obj;

    // A set and an unset property holding the same char are not equal.
    if (set != cp.set) {
      return false;
    }

    if (value != cp.value) {
      return false;
    }

    return true;
  }

  /**
   * Returns a hashCode for this CharProperty.
   * 
   * @return A hashCode for this CharProperty.
   */
  @Override
  public int hashCode() {
    // For example, 'A' gives 65 when unset and 96 when set.
    return (int) value + (set ? 31 : 0);
  }

  /**
   * Returns a string representation of this CharProperty.
   * 
   * @return A string representation of this CharProperty.
   */
  @Override
  public String toString() {
    // For example, x(false).
    return value + "(" + set + ')';
  }
}
