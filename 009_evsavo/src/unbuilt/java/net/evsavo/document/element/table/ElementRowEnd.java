package net.evsavo.document.element.table;

import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementPsuedoEnd;
import net.evsavo.document.model.RowHolder;

public class ElementRowEnd extends ElementPsuedoEnd {
  private ElementRow r;


  public ElementRowEnd(ElementRow r) {
    this.r = r;
  }

  public ElementRow getRow() {
    return r;
  }

  @Override
  public Element getEndElement() {
    return r;
  }


  @Override
  public boolean equals(Object object) {
    // Any two row ends are equal, whatever row each one refers to.
    return object instanceof ElementRowEnd;
  }


  @Override
  public int getType() {
    return 18;
  }

  @Override
  public String toString() {
    return "ElementRowEnd:" + System.identityHashCode(r);
  }

  /**
   * Creates a duplicate of the specified ElementRowEnd object. Any references are retained.
   *
   * @param source ElementRowEnd instance to clone.
   */
  public ElementRowEnd(ElementRowEnd source) {
    super(source);
    this.r = source.r;
  }

  /**
   * Creates a duplicate of the specified ElementRowEnd object. Any references are retained.
   *
   * @return a copy of this object.
   */
  public ElementRowEnd cloneWith(int propsMode, int cellMode) {
    // The modes are ignored, and the copy refers to the same row.
    return new ElementRowEnd(this);
  }

  /**
   * Creates a row end from a submitted row end.
   * @param model Important fields are used, others ignored.
   */
  public ElementRowEnd(RowHolder model) {
    super(model);
    // Without a row in the model, r stays null.
    if (model.row != null)
      r = model.row;
  }

  @Override
  public Element duplicate(int propsMode, int cellMode) {
    return cloneWith(propsMode, cellMode);
  }
}
