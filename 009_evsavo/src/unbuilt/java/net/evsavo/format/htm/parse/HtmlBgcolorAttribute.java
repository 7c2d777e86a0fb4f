/*
 * Turns a bgcolor attribute value into a Color once, at construction, and exposes it through
 * ColorProvider.
 */
package net.evsavo.format.htm.parse;

import com.google.code.appengine.awt.Color;

import net.evsavo.env.ErrorLog;
import net.evsavo.util.HtmlValues;

/**
 * A representation of an extended attribute for background color for html.
 */
class HtmlBgcolorAttribute extends HtmlTagAttribute implements ColorProvider {
  private Color color;

  public HtmlBgcolorAttribute(String attrValue, HtmlTag parent) {
    super("bgcolor", attrValue, parent);

    try {
      // The forms are tried in order (rgb, then hex, then named), and the first test that accepts
      // the value decides; a value none accepts leaves color null.
      if (HtmlValues.isRgbColor(attrValue)) {
        color = HtmlValues.parseRgbColor(attrValue);
      }
      else if (HtmlColorParser.isHexColor(attrValue)) {
        color = HtmlColorParser.parseHexColor(attrValue);
      }
      else if (HtmlValues.isNamedColor(attrValue)) {
        color = HtmlValues.parseNamedColor(attrValue);
      }
    }
    catch (HtmlParseException hpe) {
      // A failed parse is reported, construction still completes, and color stays null.
      ErrorLog.report();
    }
  }

  @Override
  public Color getColor() {
    return color;
  }
}
