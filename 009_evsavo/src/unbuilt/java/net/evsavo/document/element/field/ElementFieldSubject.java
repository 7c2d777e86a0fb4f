/*
 * Text field subclass whose constructors all forward straight to ElementFieldText and add no state
 * of their own. Copying goes through one path: copy and duplicate both call copyWithOffset, which
 * builds a new instance with the copy constructor and passes on only newStart. The public keyword
 * constructor may throw the XML or WordML exceptions the base constructor declares.
 */
package net.evsavo.document.element.field;

import net.evsavo.document.ListBody;
import net.evsavo.document.model.EmptyTextPropsB;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementChar;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.wordml.WordMLException;

public class ElementFieldSubject extends ElementFieldText {

  public ElementFieldSubject(boolean forText, ElementChar eleChar, String keyword, ListBody body, String text)
      throws TinyException, WordMLException {
    super(forText, eleChar, keyword, body, text);
  }

  /**
   * Passes a second text value to the base; unlike the public keyword constructor it declares no
   * checked exceptions.
   */
  private ElementFieldSubject(boolean forText, ElementChar eleChar, String keyword, ListBody body, String text,
      String text2) {
    super(forText, eleChar, keyword, body, text, text2);
  }

  public ElementFieldSubject(ElementFieldSubject fld, int newStart) {
    super(fld, newStart);
  }

  /**
   * Standard copy "factory".
   */
  public ElementFieldSubject copyWithOffset(int offset, int newStart) {
    // The offset argument is dropped; only newStart affects the copy.
    return new ElementFieldSubject(this, newStart);
  }

  public ElementFieldSubject(EmptyTextPropsB source) {
    super(source);
  }

  /**
   * Create/return a copy of this element.
   */
  @Override
  public ElementFieldText copy(int baseOffset, int newStart) {
    // Returns the subclass instance, so callers holding an ElementFieldText still get an
    // ElementFieldSubject.
    return copyWithOffset(baseOffset, newStart);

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
