package net.evsavo.document.element.table;

import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementPsuedoEnd;

/**
 * Placeholder used in object trees to represent the end of a Table.
 */
public class ElementTableEnd extends ElementPsuedoEnd {
  private ElementTable table;

  public ElementTableEnd(ElementTable table) {
    this.table = table;
  }

  /**
   * Duplicate the object without duplicating pointers.
   *
   * @param src source object
   */
  public ElementTableEnd(ElementTableEnd src) {
    super(src);
    table = src.table;
  }

  @Override
  public ElementTableEnd duplicate(int props, int styles) {
    return new ElementTableEnd(this);
  }

  public ElementTable getTable() {
    return table;
  }

  @Override
  public Element getStartElement() {
    return table;
  }

  @Override
  public boolean equals(Object obj) {
    // Every table end equals every other, whatever table it closes; compare getTable() to tell
    // them apart.
    return (obj instanceof ElementTableEnd);
  }

  @Override
  public int getType() {
    return TYPE_TABLE_END;
  }

  @Override
  public String toString() {
    return "ElementTableEnd:" + System.identityHashCode(table);
  }
}
