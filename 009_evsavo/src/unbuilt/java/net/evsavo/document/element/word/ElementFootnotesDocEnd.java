/*
 * End marker of a footnotes range. It points back to the ElementFootnotesDoc that opened the range
 * and reports that element as its partner.
 */
package net.evsavo.document.element.word;

import net.evsavo.document.model.FootnotesHolder;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementPsuedoEnd;

public class ElementFootnotesDocEnd extends ElementPsuedoEnd {
  /** the inline which started this range. */
  ElementFootnotesDoc footnotesDoc;


  public ElementFootnotesDocEnd(ElementFootnotesDoc footnote) {
    footnotesDoc = footnote;
  }

  public ElementFootnotesDocEnd(ElementFootnotesDocEnd src) {
    super(src);
    footnotesDoc = src.footnotesDoc;
  }

  /**
   * The indices are ignored; the copy shares the same start element reference.
   */
  public ElementFootnotesDocEnd copy(int startIndex, int endIndex) {
    return new ElementFootnotesDocEnd(this);
  }

  @Override
  public Element getEndElement() {
    // Returns the stored start element, not a new object.
    return footnotesDoc;
  }

  @Override
  public int getType() {
    return 52;
  }

    public ElementFootnotesDocEnd(FootnotesHolder footnotesHolder) {
        super(footnotesHolder);
        // Keeps the link only when the holder supplies footnotes.
        if (footnotesHolder .footnotes != null)footnotesDoc  = footnotesHolder .footnotes;
    }

    @Override
    public Element duplicate(int start, int end) {
        return copy(start, end);
    }
}
