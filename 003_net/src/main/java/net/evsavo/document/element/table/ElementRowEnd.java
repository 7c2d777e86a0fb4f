/*
 * Marker that closes a row in an element tree, holding a reference to the row it ends and
 * returning that row as its start element. Duplicates share the same row reference and ignore the
 * props and styles modes.
 */
package net.evsavo.document.element.table;

import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementPsuedoEnd;

/**
 * Placeholder used in object trees to represent the end of a Row.
 */
public class ElementRowEnd extends ElementPsuedoEnd {
  private ElementRow row;

  public ElementRowEnd(ElementRow row) {
    this.row = row;
  }

  public ElementRowEnd(ElementRowEnd src) {
    super(src);
    row = src.row;
  }

  @Override
  public ElementRowEnd duplicate(int props, int styles) {
    return new ElementRowEnd(this);
  }

  public ElementRow getRow() {
    return row;
  }

  @Override
  public Element getStartElement() {
    return row;
  }

  @Override
  public boolean equals(Object obj) {
    // Any two row-end markers compare equal, whichever row each refers to.
    return (obj instanceof ElementRowEnd);
  }

  @Override
  public int getType() {
    return TYPE_ROW_END;
  }

  @Override
  public String toString() {
    return "ElementRowEnd:" + System.identityHashCode(row);
  }
}
