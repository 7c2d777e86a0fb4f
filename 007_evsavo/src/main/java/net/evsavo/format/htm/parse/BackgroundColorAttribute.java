package net.evsavo.format.htm.parse;

import java.awt.Color;

import net.evsavo.env.Checks;
import net.evsavo.util.StringUtil;

/**
 * Represents background-color css property.
 */
class BackgroundColorAttribute extends CssProperty implements HasColor {
  /**
   * background color
   */
  private Color color;

  /**
   * creates object that represents background-color css property.
   *
   * @param value css property value
   */
  public BackgroundColorAttribute(String value) {
    super(CssPropertyNames.BACKGROUND_COLOR);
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
      Checks.fail();
    }
  }

  @Override
  public Color getColor() {
    return color;
  }
}
