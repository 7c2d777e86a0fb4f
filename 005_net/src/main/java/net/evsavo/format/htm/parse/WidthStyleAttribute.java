package net.evsavo.format.htm.parse;

import net.evsavo.env.Checks;
import net.evsavo.util.StringUtil;

/**
 * <P>
 * The css style specified width is detected and stored via this class.
 */
class WidthStyleAttribute extends StyleAttribute {
/**
 * The actual width, in twips (1/20th of a point). -1 if the size is a percentage of available width.
 */
private int  widthTwips   = -1;

/**
 * The actual width, as a percentage. -1 if the size is in points.
 */
private int  widthPercent = -1;

/**
 * The width type. "width_twips", "width_percent", or null if no width is set.
 */
private String widthType = null;

/**
 * Constructs a new instance of the width attribute given the String
 * representation.
 * @param value String representation of the width attribute.
 */
  public WidthStyleAttribute(String value) {
    super("width");
    // This parses like HtmlWidthAttribute: pixels, then percent, then a bare number. A value
    // matching none leaves both widths at -1 and the type null.
    if (HtmlSizeParser.isPxSize(value)) {
      try {
        // Half-points times 10 gives twips, so "24px" becomes 360.
        widthTwips = (int)(HtmlSizeParser.parsePxSize(value) * (1000.0 / 100.0));
        // This is the same text as HtmlWidthAttribute.WIDTH_TWIPS.
        widthType = "width_twips";
        }
      catch (HtmlParseException hpe) {Checks.trap();}
      }
    else if (HtmlSizeParser.isPercentSize(value)) {
      try {
        // The percentage is truncated, so "33.9%" stores 33.
        widthPercent = (int)HtmlSizeParser.parsePercentSize(value);
        widthType = "width_percent";
      }
      catch (HtmlParseException hpe) {Checks.trap();}
      }
    else if (StringUtil.isNumeric(value)) {
      widthTwips = (int)(new Double(value).doubleValue() * 20.0);
      widthType = "width_twips";
      }
    }

/**
 * Returns the width specified for this object.
 */
public int getWidthTwips() {
	return widthTwips;
	}

/**
 * Returns the width specified for this object.
 */
public int getWidthPercent() {
	return widthPercent;
	}

/**
 * Returns the width type specified for this object.
 */
public String getWidthType() {
	return widthType;
	}
}
