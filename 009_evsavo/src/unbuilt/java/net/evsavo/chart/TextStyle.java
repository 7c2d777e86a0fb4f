package net.evsavo.chart;

import java.awt.Color;
import java.awt.Font;
import java.text.DateFormat;
import java.text.Format;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

import net.evsavo.env.Diagnostics;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.ChartTag;

/**
 * A data object that captures the various text and graph formatting options parsed from a tag attribute
 * and provides the matching locale specific formats.
 */
public class TextStyle {

  /**
   * The text alignment has not been set.
   */
  public final static int ALIGN_UNSET = -1;
  /**
   * The text is center justified.
   */
  public final static int ALIGN_CENTER = 0;
  /**
   * The text is left justified.
   */
  public final static int ALIGN_LEFT = 1;
  /**
   * The text is right justified.
   */
  public final static int ALIGN_RIGHT = 2;

  /**
   * Defines that no number style is being used.
   */
  public final static int NUMBER_FORMAT_UNSET = -1;
  /**
   * Defines that the text is a numeric value and to use the local currency format.
   */
  public final static int FORMAT_CURRENCY = 1;
  /**
   * Defines that the text is a numeric value and to use the local integer format.
   */
  public final static int FORMAT_INTEGER = 2;
  /**
   * Defines that the text is a numeric value and to use the local number format.
   */
  public final static int FORMAT_NUMBER = 3;
  /**
   * Defines that the text is a numeric value and to use the local percentage format (multiply value by 100 and add "%" character).
   */
  public final static int FORMAT_PERCENTAGE = 4;
  /**
   * Defines that the text is a date value and to print it in the local short format.
   */
  public final static int FORMAT_DATE_SHORT = 5;
  /**
   * Defines that the text is a date value and to print it in the local medium format.
   */
  public final static int FORMAT_DATE_MEDIUM = 6;
  /**
   * Defines that the text is a date value and to print it in the local long format.
   */
  public final static int FORMAT_DATE_LONG = 7;
  /**
   * Defines that the text is a time value and to print it in the local short format (where applicable).
   */
  public final static int FORMAT_TIME_SHORT = 8;
  /**
   * Defines that the text is a time value and to print it in the local medium format (where applicable).
   */
  public final static int FORMAT_TIME_MEDIUM = 9;
  /**
   * Defines that the text is a time value and to print it in the local long format (where applicable).
   */
  public final static int FORMAT_TIME_LONG = 10;
  /**
   * Defines that the text is a date/time value and to print it in the local short format.
   */
  public final static int FORMAT_DATETIME_SHORT = 11;
  /**
   * Defines that the text is a date/time value and to print it in the local medium format.
   */
  public final static int FORMAT_DATETIME_MEDIUM = 12;
  /**
   * Defines that the text is a date/time value and to print it in the local long format.
   */
  public final static int FORMAT_DATETIME_LONG = 13;

  /**
   * Defines that the graph color fill style has not been set.
   */
  public final static int GRADIENT_UNSET = -1;
  /**
   * Defines that the graph color fill style is solid.
   */
  public final static int GRADIENT_SOLID = 1;
  /**
   * Defines that the graph color fill style is a horizontal gradient.
   */
  public final static int GRADIENT_HORIZONTAL = 2;
  /**
   * Defines that the graph color fill style is a vertical gradient.
   */
  public final static int GRADIENT_VERTICAL = 3;
  /**
   * Defines that the graph color fill style is a centered horizontal gradient.
   */
  public final static int GRADIENT_CENTERED_HORIZONTAL = 4;
  /**
   * Defines that the graph color fill style is a centered vertical gradient.
   */
  public final static int GRADIENT_CENTERED_VERTICAL = 5;

  /**
   * Stays null unless the style sets bold, italic, font or font-size. Font-color alone does not
   * build a font.
   */
  private Font font = null;
  private Color color = null;
  private int alignment = ALIGN_UNSET;

  private int numberFormat = NUMBER_FORMAT_UNSET;

  private int gradient = GRADIENT_UNSET;
  private Color colorStart = null;
  private Color colorEnd = null;
  /**
   * -1 means unset, and getLineWidth returns it unchanged.
   */
  private int lineWidth = -1;
  private Color lineColor = null;
  /**
   * These defaults apply when the style string does not set the value.
   */
  private int barWidth = 100;
  private int barSpacing = 100;
  private int seriesOverlap = 0;
  private int gapWidth = 150;

  /**
   * This is private so we can use static methods to construct the object (which in turns allows us to return null if there is no style).
   */
  private TextStyle() {
  }

  /**
   * Extracts a text style from an XML tag, using the specified atttibute.
   * If the tag does not have the attribute we return null, so the consumer can deal with it.
   *
   * @param tag           The tag to extract the style information from.
   * @param def           The default font to use. For properties in the style not present, we default to the same.
   * @param attributeName The attribute name to store the style information in.
   * @return The text style to use for this tag and attribute, or null if the tag does not define a style under that name.
   */
  public static TextStyle parse(ChartTag tag, Font def, String attributeName) {
    // A missing or blank attribute yields null rather than an empty style.
    String sty = getAttribute(tag, attributeName);
    if ((sty == null) || (sty.length() == 0))
      return null;

    // Starts from the default font's style, so bold and italic tokens only set or clear their own
    // bit.
    int newStyle = (def != null) ? def.getStyle() : Font.PLAIN;
    String newFontName = null;
    float newSize = -1;
    final String BOLD_ON = "bold:on";
    final String BOLD_OFF = "bold:off";
    final String ITALIC_ON = "italic:on";
    final String ITALIC_OFF = "italic:off";
    final String ALIGN = "align";
    final String FONT = "font";
    final String FONTSIZE = "font-size";
    final String FONTCOLOR = "font-color";
    final String V_LEFT = "left";
    final String V_CENTER = "center";
    final String V_RIGHT = "right";

    final String NUMFORMAT = "number-format";
    final String V_CURRENCY = "currency";
    final String V_INTEGER = "integer";
    final String V_NUMBER = "number";
    final String V_PERCENTAGE = "percentage";
    final String V_DATE_SHORT = "date-short";
    final String V_DATE_MEDIUM = "date-medium";
    final String V_DATE_LONG = "date-long";
    final String V_TIME_SHORT = "time-short";
    final String V_TIME_MEDIUM = "time-medium";
    final String V_TIME_LONG = "time-long";
    final String V_DATETIME_SHORT = "datetime-short";
    final String V_DATETIME_MEDIUM = "datetime-medium";
    final String V_DATETIME_LONG = "datetime-long";

    final String GRAPHGRADIENT = "graph-gradient";
    final String V_SOLID = "solid";
    final String V_HORIZONTAL = "horizontal";
    final String V_VERTICAL = "vertical";
    final String V_CENTERED_HORIZONTAL = "centered-horizontal";
    final String V_CENTERED_VERTICAL = "centered-vertical";

    final String GRAPHCOLORSTART = "graph-color-start";
    final String GRAPHCOLOREND = "graph-color-end";
    final String LINEWIDTH = "line-width";
    final String LINECOLOR = "line-color";
    final String BARWIDTH = "bar-width";
    final String BARSPACING = "bar-spacing";
    final String SERIESOVERLAP = "series-overlap";
    final String GAPWIDTH = "gap-width";

    boolean chk = false;
    TextStyle rt = new TextStyle();
    // The format is "key:value;key:value". Keys that are not recognized are ignored without any
    // signal.
    StringTokenizer tok = new StringTokenizer(sty, ";");
    while (tok.hasMoreElements()) {
      String therest = tok.nextToken();
      // A token with no ':' gives -1 here, and the substring call then throws
      // StringIndexOutOfBoundsException.
      int ndx = therest.indexOf(':');
      // The key is trimmed and lower-cased. The value is only trimmed, so value matches below are
      // case-sensitive.
      String token = therest.substring(0, ndx).trim().toLowerCase();
      String value = therest.substring(ndx + 1).trim();
      therest = token + ":" + value;

      // we don't toLowerCase the value, as it may be the font name

      if (therest.equals(BOLD_ON)) {
        // Tokens apply in order, so "bold:on;bold:off" ends up not bold.
        newStyle |= Font.BOLD;
        chk = true;
      }
      else if (therest.equals(ITALIC_ON)) {
        newStyle |= Font.ITALIC;
        chk = true;
      }
      else if (therest.equals(BOLD_OFF)) {
        newStyle &= ~Font.BOLD;
        chk = true;
      }
      else if (therest.equals(ITALIC_OFF)) {
        newStyle &= ~Font.ITALIC;
        chk = true;
      }
      else if (token.equals(ALIGN)) {
        // Values other than these leave the alignment unchanged.
        if (value.equals(V_LEFT))
          rt.alignment = ALIGN_LEFT;
        else if (value.equals(V_CENTER))
          rt.alignment = ALIGN_CENTER;
        else if (value.equals(V_RIGHT))
          rt.alignment = ALIGN_RIGHT;
      }
      else if (token.equals(FONT)) {
        chk = true;
        newFontName = value;
      }
      else if (token.equals(FONTSIZE)) {
        chk = true;
        // A non-numeric size throws NumberFormatException.
        newSize = Float.parseFloat(value);
      }
      else if (token.equals(FONTCOLOR))
        rt.color = Color.decode(value);
      else if (token.equals(NUMFORMAT)) {
        // Values not listed here call Diagnostics.trap and leave the format unset.
        if (value.equals(V_CURRENCY))
          rt.numberFormat = FORMAT_CURRENCY;
        else if (value.equals(V_INTEGER))
          rt.numberFormat = FORMAT_INTEGER;
        else if (value.equals(V_NUMBER))
          rt.numberFormat = FORMAT_NUMBER;
        else if (value.equals(V_PERCENTAGE))
          rt.numberFormat = FORMAT_PERCENTAGE;
        else if (value.equals(V_DATE_SHORT))
          rt.numberFormat = FORMAT_DATE_SHORT;
        else if (value.equals(V_DATE_MEDIUM))
          rt.numberFormat = FORMAT_DATE_MEDIUM;
        else if (value.equals(V_DATE_LONG))
          rt.numberFormat = FORMAT_DATE_LONG;
        else if (value.equals(V_TIME_SHORT))
          rt.numberFormat = FORMAT_TIME_SHORT;
        else if (value.equals(V_TIME_MEDIUM))
          rt.numberFormat = FORMAT_TIME_MEDIUM;
        else if (value.equals(V_TIME_LONG))
          rt.numberFormat = FORMAT_TIME_LONG;
        else if (value.equals(V_DATETIME_LONG))
          rt.numberFormat = FORMAT_DATETIME_LONG;
        else if (value.equals(V_DATETIME_SHORT))
          rt.numberFormat = FORMAT_DATETIME_SHORT;
        else if (value.equals(V_DATETIME_MEDIUM))
          rt.numberFormat = FORMAT_DATETIME_MEDIUM;
        else
          Diagnostics.trap();
      }
      else if (token.equals(GRAPHGRADIENT)) {
        if (value.equals(V_SOLID))
          rt.gradient = GRADIENT_SOLID;
        else if (value.equals(V_HORIZONTAL))
          rt.gradient = GRADIENT_HORIZONTAL;
        else if (value.equals(V_VERTICAL))
          rt.gradient = GRADIENT_VERTICAL;
        else if (value.equals(V_CENTERED_HORIZONTAL))
          rt.gradient = GRADIENT_CENTERED_HORIZONTAL;
        else if (value.equals(V_CENTERED_VERTICAL))
          rt.gradient = GRADIENT_CENTERED_VERTICAL;
        else
          Diagnostics.trap();
      }
      else if (token.equals(GRAPHCOLORSTART))
        rt.colorStart = Color.decode(value);
      else if (token.equals(GRAPHCOLOREND))
        rt.colorEnd = Color.decode(value);
      else if (token.equals(LINEWIDTH))
        rt.lineWidth = Integer.parseInt(value);
      else if (token.equals(LINECOLOR))
        rt.lineColor = Color.decode(value);
      else if (token.equals(BARWIDTH))
        rt.barWidth = Integer.parseInt(value);
      else if (token.equals(BARSPACING))
        rt.barSpacing = Integer.parseInt(value);
      else if (token.equals(SERIESOVERLAP))
        rt.seriesOverlap = Integer.parseInt(value);
      else if (token.equals(GAPWIDTH))
        rt.gapWidth = Integer.parseInt(value);
    }

    if (chk) {
      // A missing name falls back to the default family, or "helvetica" when there is no default.
      // A size of 0 or less falls back to the default size, or 24.
      if (newFontName == null)
        newFontName = (def != null) ? def.getFamily() : "helvetica";
      if (newSize <= 0)
        newSize = (def != null) ? def.getSize() : 24;

      // Rounds half up to a whole point size: 10.5 becomes 11 and 10.4 becomes 10.
      rt.font = new Font(newFontName, newStyle, (int) (newSize + .5));
    }

    return rt;
  }

  /**
   * Gets the specified attribute from the specified tag.
   *
   * @param tag  The tag to get the text from.
   * @param attr The name of the attribute to get.
   * @return The trimmed value of the attribute, or null if not present or empty.
   */
  public static String getAttribute(BaseTag tag, String attr) {
    // The tag must not be null.
    if (!tag.containsAttribute(attr))
      return null;
    String val = tag.getAttribute(attr).trim();
    if (val.length() == 0)
      return null;
    return val;
  }

  /**
   * Gets the specified attribute from the specified tag, parsing the array value stored in it.
   *
   * @param tag   The tag to get the text from.
   * @param whole The name of the attribute to get.
   * @return The name/value pairs stored in the attribute, or an empty array if not stored in that attribute.
   */
  public static String[][] getArrayAttribute(BaseTag tag, String whole) {
    String value = getAttribute(tag, whole);
    if (value == null || value.length() == 0) {
      // Returns an empty array, not null, so callers can loop over it without a check.
      return new String[0][0];
    }

    String[][] rt = parseArray(value);
    return rt;
  }

  /**
   * Parse an array of attributes in the format of "a_name:A_Value;b_name:B_Value;...".
   *
   * @param value The text string with the array to split.
   * @return The values parsed out of the string.
   */
  public static String[][] parseArray(String value) {
    List<String[]> list = new ArrayList<String[]>();
    StringTokenizer tok = new StringTokenizer(value, ";");
    while (tok.hasMoreElements()) {
      // get the next token/value set from the property.
      String whole = tok.nextToken();
      // Only the first ':' splits, so "a:x:y" gives key "a" and value "x:y". Keys are not
      // lower-cased here. A token without ':' throws StringIndexOutOfBoundsException.
      int ndx = whole.indexOf(':');
      String token = whole.substring(0, ndx).trim();
      String val = whole.substring(ndx + 1).trim();
      list.add(new String[]{token, val});
    }

    // For example, "a:1;b:2" gives {{"a","1"},{"b","2"}}.
    String[][] rt = list.toArray(new String[0][0]);
    return rt;
  }

  public int getAlignment() {
    return alignment;
  }

  public Font getFont() {
    return font;
  }

  public Color getColor() {
    return color;
  }

  public Format getNumberFormat(Locale locale) {
    // Returns null when no format was set or the code is unknown.
    switch (numberFormat) {
      case FORMAT_CURRENCY:
        return NumberFormat.getCurrencyInstance(locale);
      case FORMAT_INTEGER:
        return NumberFormat.getIntegerInstance(locale);
      case FORMAT_NUMBER:
        return NumberFormat.getNumberInstance(locale);
      case FORMAT_PERCENTAGE:
        // The percent format multiplies by 100, so 0.25 prints as "25%".
        return NumberFormat.getPercentInstance(locale);
      case FORMAT_DATE_SHORT:
        return DateFormat.getDateInstance(DateFormat.SHORT, locale);
      case FORMAT_DATE_MEDIUM:
        return DateFormat.getDateInstance(DateFormat.MEDIUM, locale);
      case FORMAT_DATE_LONG:
        return DateFormat.getDateInstance(DateFormat.LONG, locale);
      case FORMAT_TIME_SHORT:
        return DateFormat.getTimeInstance(DateFormat.SHORT, locale);
      case FORMAT_TIME_MEDIUM:
        return DateFormat.getTimeInstance(DateFormat.MEDIUM, locale);
      case FORMAT_TIME_LONG:
        return DateFormat.getTimeInstance(DateFormat.LONG, locale);
      case FORMAT_DATETIME_SHORT:
        return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, locale);
      case FORMAT_DATETIME_MEDIUM:
        return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, locale);
      case FORMAT_DATETIME_LONG:
        return DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG, locale);
    }

    // no number format set
    return null;
  }

  public int getGradient() {
    return gradient;
  }

  public Color getColorStart() {
    return colorStart;
  }

  public Color getColorEnd() {
    return colorEnd;
  }

  public float getLineWidth() {
    // Values of 0 or less, including the unset -1, are returned as they are.
    if (lineWidth <= 0)
      return lineWidth;
    // widths below 10 map to 1, larger ones are scaled down by 20
    if (lineWidth < 10)
      return 1;
    // For example, 30 gives 2.0 and 10 gives 1.0, so the result is continuous with the value 1
    // returned below 10.
    return (lineWidth + 10) / 20f;
  }

  public Color getLineColor() {
    return lineColor;
  }

  public int getBarWidth() {
    return barWidth;
  }

  public int getBarSpacing() {
    return barSpacing;
  }

  public int getSeriesOverlap() {
    return seriesOverlap;
  }

  public int getGapWidth() {
    return gapWidth;
  }
}
