package net.evsavo.document;

import net.evsavo.document.model.CharAttributes;

/**
 * This class represents a character property for OO.org styles in our
 * common document model.
 */
public class CharProperty extends Property {
  /**
   * The value of this property.
   */
  private char value;

  /**
   * True if the value attribute is set.
   */
  private boolean set;

  /**
   * Construct a new CharProperty with value = 0, set = false.
   */
  public CharProperty() {
    value = 0;
    set = false;
  }

  /**
   * Construct a new CharProperty with set = false.
   * @param value the value to use.
   */
  public CharProperty(char value) {
    this.value = value;
    set = false;
  }

  /**
   * Construct a new CharProperty as a copy.
   * @param copyFrom the prototype.
   */
  public CharProperty(CharProperty copyFrom) {
    value = copyFrom.value;
    set = copyFrom.set;
  }

  /**
   * This method checks if this property has been set and if it has not then
   * copies the missing data from 'inheritFrom' if the source property is
   * set.
   *
   *  @param inheritFrom the property to inherit from.
   */
  public void inheritIfUnset(CharProperty inheritFrom) {
    // Copies only into an unset property from a set one. setValue is used, so this property
    // becomes set afterwards.
    if (!set && inheritFrom.set)
      setValue(inheritFrom.getValue());
  }

  /**
   * This method processes the merge step from a core document model merge to
   * the OO.org version of this property.
   *  @param prop to create this property from.
   * @param mergeFlags the style merge flags.
   */
  public void merge(CharProperty prop, int mergeFlags) {
    boolean changed = false;
    // Taken before the value may be overwritten, so it records whether the two values matched on
    // entry. calcSet uses it.
    boolean unset = (value == prop.value);
    // When bit 0x400 is present in mergeFlags, the copy is suppressed even if calcAssignMode
    // allows it. changed then stays false.
    if (calcAssignMode(set, prop.set, mergeFlags) && ((mergeFlags & 0x400) == 0)) {
      value = prop.value;
      changed = true;
    }
    set = calcSet(unset, set, prop.set, changed, mergeFlags);
  }

  /**
   * This method resets this property to 0 and also sets the set flag to
   * false. Note that while the property does not have an actual value when
   * unset, the OO.org document model does not have a 'reset' function so we
   * need a value so that we can always set the OO.org version. Nevertheless,
   * an unset property does not affect style merging to determine if an
   * object has changed.
   */
  @Override
  public void reset() {
    value = 0;
    set = false;
  }

  /**
   * This method returns the value of this property.
   *
   * @return the value.
   */
  public char getValue() {
    return value;
  }

  /**
   * This method sets the value of this property, setting the set property
   * true.
   * @param value the new value to set.
   */
  public void setValue(char value) {
    this.value = value;
    set = true;
  }

  @Override
  public boolean isSet() {
    return set;
  }

  /**
   * This method sets the internal value, not the OO.org value.
   * @param value the raw value.
   */
  public void setRaw(char value) {
    // Changes only the value. The set flag is left as it was.
    this.value = value;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    final CharProperty that = (CharProperty) o;

    if (set != that.set) return false;
    if (value != that.value) return false;

    return true;
  }

  @Override
  public int hashCode() {
    // The char is widened to its code. For example, 'A' (65) with set true hashes to 96.
    return value + (set ? 31 : 0);
  }

  @Override
  public String toString() {
    return value + "(" + set + ')';
  }

  /**
   * Construct a new CharProperty from its IR equivalent.
   * @param attrs the attribute set to use.
   */
  public CharProperty(CharAttributes attrs) {
    super(attrs);
    if (attrs.value != null)
      value = attrs.value;
    if (attrs.set != null)
      set = attrs.set;
  }
}
