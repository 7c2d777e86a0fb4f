package net.evsavo.format.htm.parse;

import java.awt.Color;

import net.evsavo.env.Diagnostics;
import net.evsavo.util.StringUtil;

/**
 * represents html css color attribute.
 */
class ColorAttribute extends CssProperty {

  /**
   * font color
   */
  private Color color;

  /**
   * creates object representing css color attribute.
   *
   * @param value String value of css color attribute
   */
  public ColorAttribute(String value) {
    super(CssPropertyNames.COLOR);
    // Hex is tried first, then named colors, then rgb(); a value matching none leaves color null.
    try {
      if (StringUtil.isHexColor(value)) {
        color = StringUtil.parseHexColor(value);
      } else if (HtmlColors.isColorName(value)) {
        color = HtmlColors.toAwtColor(value);
      } else if (StringUtil.isRgbColor(value)) {
        color = StringUtil.parseRgbColor(value);
      }
    } catch (HtmlParseException ex) {
      // A parse failure is only reported, and the property is still built, with a null color.
      Diagnostics.onException();
    }
  }

  /**
   * gets font color.
   *
   * @return color property value as Color object
   */
  public Color getColor() {
    return color;
  }
}
