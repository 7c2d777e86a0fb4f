package net.evsavo.format.htm.parse;

/**
 * represents css text-decoration property.
 */
class TextDecorationAttribute extends CssProperty implements TextSource {

  /**
   * text-decoration property value
   */
  private String value;

  /**
   * creates text-decoration property object
   *
   * @param value property value
   */
  public TextDecorationAttribute(String value) {
    super(CssPropertyNames.TEXT_DECORATION);
    // Kept untrimmed and in its original case; getText returns it unchanged.
    this.value = value;
  }

  @Override
  public String getText() {
    return value;
  }
}
