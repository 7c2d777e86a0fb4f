package net.evsavo.format.htm.parse;

import net.evsavo.util.HtmlValues;

/**
 * A representation of an extended attribute for border spacing in html tables
 */
class HtmlBorderAttribute extends HtmlTagAttribute {
  /** The width of the border in twips.  In HTML, the default unit is pixels. */
  private int widthTwips;

  public HtmlBorderAttribute(String attrValue, HtmlTag parent) {
    super("border", attrValue, parent);

    // A null, empty or blank value means no border.
    if (attrValue == null || attrValue.trim().length() <= 0) {
      widthTwips = 0;
      return;
    }

    attrValue = attrValue.trim();
    // Emulate the default HTML behaviour for number only-valued border attribute
    // values; assume that # means pixels.
    if (HtmlValues.isNumber(attrValue)) {
      attrValue += "px";
    }

    if (!CssLength.isValid(attrValue)) {
      // A value that CssLength rejects gets one more chance as a pixel string. If that also fails,
      // the width is 0.
      String val = HtmlValues.toPixelString(attrValue);
      if (val == null) {
        widthTwips = 0;
        return;
      }
      attrValue = val + "px";
    }

    try {
      double points = CssLength.parseLength(attrValue);
      // The result is multiplied by 10 and truncated toward zero, so 1.5 gives 15 and 0.09 gives
      // 0.
      widthTwips = (int) (10.0 * points);
    }
    catch (HtmlParseException hpe) {
      widthTwips = 0;
    }
  }

  public int getWidthTwips() {
    return widthTwips;
  }
}
