package net.evsavo.format.htm.parse;

/**
 * represents html css font-family attribute.
 */
class FontFamilyAttribute extends CssProperty {

  /**
   * font family name
   */
  private String family;

  /**
   * creates css font-familiy attribute object.
   *
   * @param value css attribute value (font family name)
   */
  public FontFamilyAttribute(String value) {
    super(CssPropertyNames.FONT_FAMILY);
    // Stored untrimmed and unchanged, so a comma-separated family list stays one string.
    family = value;
  }

  /**
   * gets font-family css property value.
   *
   * @return font-family css property value as String
   */
  public String getFamily() {
    return family;
  }
}
