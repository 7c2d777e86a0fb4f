package net.evsavo.document.element.field;

import net.evsavo.document.ListBody;
import net.evsavo.document.model.KeyedTextPropsD;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementChar;

public class ElementFieldSectionNumPages extends ElementFieldNumber {

  public ElementFieldSectionNumPages(boolean fromXMLRule, String keyword, ListBody body) {
    super(fromXMLRule, keyword, body);
  }

  public ElementFieldSectionNumPages(ElementFieldSectionNumPages fld, int newStart) {
    super(fld, newStart);
  }

  /**
   * Standard copy "factory".
   */
  public ElementFieldSectionNumPages copyWithOffset(int offset, int newStart) {
    // The copy keeps number formatting through the ElementFieldNumber copy constructor.
    return new ElementFieldSectionNumPages(this, newStart);
  }

  /**
   * Get called when this is being re-rendered and you have a chance to replace the text within it.
   */
  @Override
  public void update(FieldData fieldData, ElementChar lastCharElement) {
    // Counts pages of the current section only, not the whole document. The text is replaced on
    // each re-render.
    setText(formatNumber(fieldData.getSection().getPageCount()));
  }

  @Override
  public String toString() {
    return "field-numpages{" + super.toString() + "}";
  }

  public ElementFieldSectionNumPages(KeyedTextPropsD source) {
    super(source);
  }

  /**
   * Create/return an exact duplicate.
   *
   * @param offset the starting offset.
   * @param newStart the new starting offset.
   * @return the duplicate.
   */
  @Override
  public Element duplicate(int offset, int newStart) {
    return copyWithOffset(offset, newStart);
  }
}
