/*
 * Converts a color attribute value into a Color at construction, accepting only rgb and hex forms.
 */
package net.evsavo.format.htm.parse;

import com.google.code.appengine.awt.Color;

import net.evsavo.env.ErrorLog;
import net.evsavo.util.HtmlValues;

/**
 * A representation of an extended attribute for color for html.
 */
class HtmlColorAttribute extends HtmlTagAttribute {
  private Color color;

  public HtmlColorAttribute(String attrStr, HtmlTag parent) {
    super("color", attrStr, parent);

    try {
      // Unlike bgcolor, named colors are not tried, so such a value, or a failed parse reported
      // below, leaves getColor returning null.
      if (HtmlValues.isRgbColor(attrStr)) {
        color = HtmlValues.parseRgbColor(attrStr);
      }
      else if (HtmlColorParser.isHexColor(attrStr)) {
        color = HtmlColorParser.parseHexColor(attrStr);
      }
    }
    catch (HtmlParseException hpe) {
      ErrorLog.report();
    }
  }

  public Color getColor() {
    return color;
  }
}
