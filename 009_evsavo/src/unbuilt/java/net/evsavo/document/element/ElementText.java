package net.evsavo.document.element;

import net.evsavo.document.model.TextProps;

/**
 * A text string in the template. Usually a sequence of runs in the template will be broken into more than one
 * ElementText... strings and other variables are delimited. For example, the text "Hello. The price including &nbsp;$
 * ((price)) &nbsp;is ((totprice)) USD." could be: 
 *    attributes: Arial, bold, 10 point 
 *    string: "Hello. The price including" 
 *    variable: ((price)) 
 *    string: "is" 
 *    variable: ((totprice)) 
 *    attributes: Arial, italic, 10 point 
 *    string "USD."
 *
 */
public class ElementText extends ElementDisplay {
  /** The text displayed. */
  private StringBuilder buffer;

  /**
   * true if this is a variable in the template (e.g. ((abc))) and not text.
   */
  private boolean flag;

  /** used for MS Word bookmarks. */
  private String label;

  /**
   * Constructs an empty text element.
   */
  public ElementText() {
    super();
    buffer = new StringBuilder();
  }

  /**
   * Constructs a text element with the given string.
   * @param data  the initial data string.
   */
  public ElementText(String data) {
    super();
    buffer = new StringBuilder(data);
  }

  /**
   * Constructs a text element with the given string.
   * @param data  the initial data string.
   */
  public ElementText(StringBuilder data) {
    super();
    buffer = new StringBuilder(data);
  }

  /**
   * Constructs a text element from the given display-* element.
   * @param element  the element whose display text is used.
   */
  public ElementText(ElementDisplay element) {
    super(element);
    // Takes a snapshot of the other element's display text, such as "-" from a KIND_TWO symbol.
    // The result always starts as plain text, not a variable.
    buffer = new StringBuilder(element.getDisplayType());
    flag = false;
  }

  /**
   * Copy Constructor.
   *
   * @param origElement the element we are copying.
   */
  public ElementText(ElementText origElement) {
    super(origElement);
    // The buffer is copied, so edits to the copy's text do not reach the original.
    buffer = new StringBuilder(origElement.buffer);
    flag = origElement.flag;
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof ElementText))
      return false;
    if (!super.equals(o)) {
      return false;
    }
    // Only what the base class compares and the text take part. flag and label do not, so a
    // variable and plain text with the same string are equal. hashCode uses the same two parts.
    return ((ElementText) o).buffer.toString().equals(buffer.toString());
  }

  @Override
  public int hashCode() {
    return super.hashCode() ^ buffer.toString().hashCode();
  }

  /**
   * Makes a copy of this element.
   * 
   * @param checkInternal not used.
   * @param ttt not used.
   * @return the copy.
   */
  public ElementText copy(int checkInternal, int ttt) {
    ElementText newElement = new ElementText(this);

    return newElement;
  }

  @Override
  public int getType() {
    return 9;
  }

  /**
   * Appends text to the contents of this element.
   * 
   * @param text the string to append.
   */
  public void append2(String text) {
    buffer.append(text);
  }

  /**
   * Returns the internal text buffer of this element.
   * 
   * @return the internal text buffer of this element.
   */
  public StringBuilder getBuffer() {
    // The buffer is returned without copying, so appending to it changes this element's text,
    // equality and hash code.
    return buffer;
  }

  /**
   * Returns the text this element displays.
   * 
   * @return The text this element displays.
   */
  @Override
  public String getDisplayType() {
    return buffer.toString();
  }

  /**
   * Sets the text data contained in this element.
   *
   * @param text the text this element contains.
   */
  public void setText(String text) {
    // Clears the buffer in place, so the same StringBuilder keeps being used, including one handed
    // out by getBuffer. A null text appends "null".
    if (buffer.length() > 0)
      buffer.delete(0, buffer.length());
    buffer.append(text);
  }

  /**
   * TRUE if this comes from a ((expression)).
   * 
   * @return true if this is a variable in the template.
   */
  public boolean isFlag() {
    return flag;
  }

  /**
   * Set TRUE if this comes from a ((expression)).
   * 
   * @param flag true if this is a variable in the template.
   */
  public void setFlag(boolean flag) {
    this.flag = flag;
  }

  /**
   * Returns a string representation of this object; useful for testing and debugging.
   * 
   * @return The class properties as a string.
   */
  @Override
  public String toString() {
    StringBuilder result =
        new StringBuilder("text{").append(super.toString())
            .append(":").append(abbreviate(buffer.toString())).append('}');

    return result.toString();
  }

  /**
   * Shortens a string of 80 or more characters by showing 30 from the front, " ... " then 30 from the
   * back.
   * @param str String to shorten.
   * @return the shortened string.
   */
  public static String abbreviate(String str) {
    StringBuilder buf = new StringBuilder();
    if (str.length() < 80)
      buf.append(str);
    else {
      int end2 = str.length() - 30;
      // A 100-character string becomes characters 0-29, then " ... ", then characters 70-99, 65
      // characters in all. A 79-character string is returned whole.
      buf.append(str.substring(0, 30)).append(" ... ").append(str.substring(end2, end2 + 30));
    }
    return buf.toString();
  }

  /**
   * Return the bookmark name. Only used for MS Word bookmarks.
   *
   * @return Bookmark name, or null if this does not have a label.
   */
  public String getLabel() {
    return label;
  }

  /**
   * Sets the bookmark name. Only used for MS Word bookmarks.
   *
   * @param label Bookmark name or null.
   */
  public void setLabel(String label) {
    this.label = label;
  }

  /**
   * True if this has a bookmark name. Only used for MS Word bookmarks.
   *
   * @return true if this has a bookmark name.
   */
  public boolean hasLabel() {
    return this.label != null;
  }
  
  
  /**
   * Queryable property name.
   *
   * @return The the queryable name for the given element. The queryable name
   *         is the name used when querying for elements from within expressions.
   */
  @Override
  public String queryableName() {
    return "texts";
  }

  /**
   * Specialized constructor that initializes from model TextProps object.
   *
   * @param t The model TextProps object representation loaded from the template xml. 
   */
  public ElementText(TextProps t) {
    super(t);
    if (t.buffer != null)
      this.buffer = (t.buffer);
    else
      this.buffer = new StringBuilder();
    if (t.flag != null)
      this.flag = (t.flag.booleanValue());
    if (t.label != null)
      this.label = (t.label);
  }

  @Override
  public Element duplicate(int i, int i1) {
    return copy(i, i1);
  }
}
