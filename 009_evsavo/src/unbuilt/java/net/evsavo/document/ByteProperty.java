package net.evsavo.document;

import net.evsavo.document.model.ByteAttributes;

/**
 * Byte value with a separate set flag. An unset property still holds a value (0 after reset) so it
 * can always be written out.
 */
public class ByteProperty extends Property {
  /**
   * The value of this property.
   */
  private byte value;

  /**
   * True if the value attribute is set.
   */
  private boolean set;

  /**
   * Construct a new ByteProperty with value = 0, set = false.
   */
  public ByteProperty() {
    value = 0;
    set = false;
  }

  /**
   * Construct a new ByteProperty with set = false.
   * @param value the value to use.
   */
  public ByteProperty(byte value) {
    this.value = value;
    set = false;
  }

  /**
   * Construct a new ByteProperty as a copy.
   * @param copyFrom the prototype.
   */
  public ByteProperty(ByteProperty copyFrom) {
    value = copyFrom.value;
    set = copyFrom.set;
  }

  /**
   * This method processes the merge step from a core document model merge to
   * the OO.org version of this property.
   *  @param prop to create this property from.
   * @param mergeFlags the style merge flags.
   */
  public void merge(ByteProperty prop, int mergeFlags) {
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
  public byte getValue() {
    return value;
  }

  /**
   * This method sets the value of this property, setting the set property
   * true.
   * @param value the new value to set.
   */
  public void setValue(byte value) {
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
  public void setRaw(byte value) {
    // Changes only the value. The set flag is left as it was.
    this.value = value;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    final ByteProperty that = (ByteProperty) o;

    if (set != that.set) return false;
    if (value != that.value) return false;

    return true;
  }

  @Override
  public int hashCode() {
    // The byte is sign-extended. For example, value -1 with set true hashes to 30. This matches
    // equals, which compares both fields.
    return value + (set ? 31 : 0);
  }

  @Override
  public String toString() {
    return value + "/" + (char) value + "(" + set + ')';
  }

  /**
   * Construct a new ByteProperty from its IR equivalent.
   * @param attrs the attribute set to use.
   */
  public ByteProperty(ByteAttributes attrs) {
    super(attrs);
    // IR fields that are null keep the defaults, value 0 and set false.
    if (attrs.value != null)
      value = attrs.value;
    if (attrs.set != null)
      set = attrs.set;
  }
}
