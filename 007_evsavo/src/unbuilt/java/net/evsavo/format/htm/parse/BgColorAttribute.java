package net.evsavo.format.htm.parse;

import java.awt.Color;

import net.evsavo.env.Diagnostics;
import net.evsavo.util.StringUtil;

/**
 * represents html BGCOLOR attribute. Represents color for the background of an element.
 */
class BgColorAttribute extends Attribute implements HasColor {

  /**
   * background color.
   */
  private Color color;

  /**
   * creates BGCOLOR attribute.
   *
   * @param value given BGCOLOR value
   * @param tag   html tag that this attribute relates to
   */
  public BgColorAttribute(String value, HtmlTag2 tag) {
    super("bgcolor", value, tag);

    try {
      // Hex is tried first, then named colors, then rgb(); a value matching none leaves color
      // null.
      if (StringUtil.isHexColor(value)) {
        color = StringUtil.parseHexColor(value);
      } else if (HtmlColors.isColorName(value)) {
        color = HtmlColors.toAwtColor(value);
      } else if (StringUtil.isRgbColor(value)) {
        color = StringUtil.parseRgbColor(value);
      }
    } catch (HtmlParseException ex) {
      // A parse failure is only reported, and the attribute is still built, with a null color.
      Diagnostics.onException();
    }
  }

  @Override
  public Color getColor() {
    return color;
  }
}
