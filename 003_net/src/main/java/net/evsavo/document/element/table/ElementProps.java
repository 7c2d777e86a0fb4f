/*
 * Abstract property holder whose only state is one table width, and every operation (copy, assign,
 * reset, isSet, equality, hashing, text) hands off to that width object. The copy constructor
 * builds a new width object from the source's rather than sharing it.
 */
package net.evsavo.document.element.table;

import net.evsavo.document.Property;

/**
 * ElementProps is the base/root class for RowProps and CellProps.
 */
public abstract class ElementProps extends Property {
  protected TableWidthProperty width;

  protected ElementProps() {
    width = new TableWidthProperty();
  }

  public ElementProps(ElementProps src) {
    width = new TableWidthProperty(src.width);
  }

  /**
   * The flags value is passed unchanged to the width's own assign.
   */
  public void assign(ElementProps src, int flags) {
    width.assign(src.width, flags);
  }

  @Override
  public void reset() {
    width.reset();
  }

  public TableWidthProperty getWidth() {
    return width;
  }

  @Override
  public boolean isSet() {
    return width.isSet();
  }

  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof ElementProps))
      return false;
    return ((ElementProps) obj).width.equals(width);
  }

  @Override
  public int hashCode() {
    return width.hashCode();
  }

  @Override
  public String toString() {
    return width.toString();
  }
}
