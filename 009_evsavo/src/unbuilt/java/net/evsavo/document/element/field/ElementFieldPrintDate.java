/*
 * Date field that renders the print timestamp held by the field data instead of a date of its own.
 * Copies made through the copy constructor, copyWithOffset or duplicate keep the format string,
 * and the ListedTextProps constructor can fill it in.
 */
package net.evsavo.document.element.field;

import java.util.Date;

import net.evsavo.document.ListBody;
import net.evsavo.document.model.ListedTextProps;
import net.evsavo.document.element.Element;

public class ElementFieldPrintDate extends ElementFieldDateBase {

  /**
   * Stays null unless the ListedTextProps constructor gets a non-null listText; the copy
   * constructor carries it over unchanged.
   */
  private String format = null;

  public ElementFieldPrintDate(boolean fromXMLRule, String keyword, ListBody body) {
    super(fromXMLRule, keyword, body);
  }

  public ElementFieldPrintDate(ElementFieldPrintDate fld, int newStart) {
    super(fld, newStart);
    this.format = fld.format;
  }

  /**
   * Standard copy "factory".
   */
  public ElementFieldPrintDate copyWithOffset(int offset, int newStart) {
    // Only newStart reaches the copy; offset is accepted but not passed on.
    return new ElementFieldPrintDate(this, newStart);
  }

  @Override
  public boolean hasContent() {
    return true;
  }

  @Override
  protected Date computeDate(FieldData fieldData) {
    // The date comes from the timestamp in the field data rather than anything stored on this
    // element.
    return fieldData.getTimestamp();
  }

  @Override
  public String toString() {
    return "field-printdate{" + super.toString() + "}";
  }

  public ElementFieldPrintDate(ListedTextProps source) {
    super(source);

    if (source.listText != null)
      format = source.listText;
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
    // Routes through copyWithOffset so duplicate and copy-with-offset build the same object.
    return copyWithOffset(offset, newStart);
  }
}
