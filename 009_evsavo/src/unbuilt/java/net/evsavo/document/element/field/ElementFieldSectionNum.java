package net.evsavo.document.element.field;

import net.evsavo.document.ListBody;
import net.evsavo.document.model.KeyedTextPropsC;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementChar;

public class ElementFieldSectionNum extends ElementFieldNumber {

  public ElementFieldSectionNum(boolean fromXMLRule, String keyword, ListBody body) {
    super(fromXMLRule, keyword, body);
  }

  public ElementFieldSectionNum(ElementFieldSectionNum fld, int newStart) {
    super(fld, newStart);
  }

  /**
   * Standard copy "factory".
   */
  public ElementFieldSectionNum copyWithOffset(int offset, int newStart) {
    // The copy shares number formatting with the original through the ElementFieldNumber copy
    // constructor.
    return new ElementFieldSectionNum(this, newStart);
  }

  /**
   * Get called when this is being re-rendered and you have a chance to replace the text within it.
   */
  @Override
  public void update(FieldData fieldData, ElementChar lastCharElement) {
    // The text is rebuilt on every re-render from the current section index, so any previous value
    // is overwritten.
    setText(formatNumber(fieldData.getSectionIndex()));
  }

  @Override
  public String toString() {
    return "field-numpages{" + super.toString() + "}";
  }

  public ElementFieldSectionNum(KeyedTextPropsC source) {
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
