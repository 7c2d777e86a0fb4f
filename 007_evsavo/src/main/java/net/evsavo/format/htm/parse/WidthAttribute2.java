package net.evsavo.format.htm.parse;

import net.evsavo.env.Checks;
import net.evsavo.util.StringUtil;

/**
 * Represents html css width attribute.
 */
class WidthAttribute2 extends CssProperty {

  /**
   * table element's width in twips
   */
  private int twips = -1;

  /**
   * table element's width in percents
   */
  private int percent = -1;

  /**
   * attribute value units - twentieths of a point or percent
   */
  private String unit = null;

  /**
   * twentieths of a point unit
   */
  public static final String TWIPS_UNIT = "width_twips";

  /**
   * percent unit
   */
  public static final String PERCENT_UNIT = "width_percent";

  /**
   * creates object representing html css "width" attribute.
   *
   * @param value attribute value.
   */
  public WidthAttribute2(String value) {
    super(CssPropertyNames.WIDTH);
    // Checked in order: pixel size, then percent, then bare number. At most one of twips or
    // percent is set, the other stays -1, and if nothing matches unit stays null.
    if (FontSizes.isPixelSize(value)) {
      /* get size in twips */
      try {
        // The parsed pixel size times 10 gives twips; the cast drops any fraction.
        twips = (int) (10.0 * FontSizes.parsePixelSize(value));
        unit = TWIPS_UNIT;
      } catch (HtmlParseException ex) {
        // On failure unit stays null and twips stays -1.
        Checks.fail();
      }
    } else if (FontSizes.isPercentSize(value)) {
      try {
        // The cast drops any fractional percent.
        percent = (int) FontSizes.parsePercentSize(value);
        unit = PERCENT_UNIT;
      } catch (HtmlParseException ex) {
        Checks.fail();
      }
    } else {
      // A bare number counts as pixels at 15 twips each, as the px path gives, so "100" gives
      // 1500; the cast drops fractions.
      if (StringUtil.isNumeric(value)) {
        /* pixels */
        twips = (int) (15.0 * new Double(value).doubleValue());
        unit = TWIPS_UNIT;
      }
    }
  }

  /**
   * gets value of uttribute in twentieths of point or -1 if value cannot be converted to twentieths.
   *
   * @return value of width attribute in twentieths of a point
   */
  public int getTwips() {
    return twips;
  }

  /**
   * gets width attribute value in percents or -1 if value cannot be converted to percents.
   *
   * @return value of width attribute in percents
   */
  public int getPercent() {
    return percent;
  }

  /**
   * gets value of attribute units (twentieths of point or percents)
   *
   * @return value of attribute units
   */
  public String getUnit() {
    return unit;
  }
}
