/*
 * Turns a semicolon-separated "name:value" attribute of a chart tag into one object holding font,
 * font color, alignment, number or date format, gradient, line and bar settings. The constructor
 * is private, so instances come only from parseFormat. parseFormat walks the pairs, matches the
 * lower-cased key against fixed names, and builds a Font at the end only if a font-related key
 * appeared, taking any missing family, size or style from the font it is given. getProperty,
 * getPropertyPairs and splitPairs read and split raw attributes for other callers. The getters
 * expose the parsed values: getFormat builds a locale-specific Format from the stored code, and
 * getLineWidth rescales the stored integer.
 */
package net.evsavo.chart;

import java.awt.Color;
import java.awt.Font;
import java.text.DateFormat;
import java.text.Format;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.StringTokenizer;

import net.evsavo.env.Checks;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.ChartTag;

/** Holds the "displayed look" for an object (primarily text) on the chart.
 * <p/>
 * Internal use only.
 */
public class ChartFormatting {
    /**
     * Alignment codes. ALIGN_NONE is the value kept when no align key is given or its value is not
     * one of left, center or right.
     */
    public static final int ALIGN_NONE = -1;
    public static final int ALIGN_CENTER = 0;
    public static final int ALIGN_LEFT = 1;
    public static final int ALIGN_RIGHT = 2;

    /**
     * Format codes read by getFormat. NUMBER_FORMAT_NONE makes getFormat return null.
     */
    public static final int NUMBER_FORMAT_NONE = -1;
    public static final int NUMBER_FORMAT_CURRENCY = 1;
    public static final int NUMBER_FORMAT_INTEGER = 2;
    public static final int NUMBER_FORMAT_NUMBER = 3;
    public static final int NUMBER_FORMAT_PERCENTAGE = 4;
    public static final int NUMBER_FORMAT_DATE_SHORT = 5;
    public static final int NUMBER_FORMAT_DATE_MEDIUM = 6;
    public static final int NUMBER_FORMAT_DATE_LONG = 7;
    public static final int NUMBER_FORMAT_TIME_SHORT = 8;
    public static final int NUMBER_FORMAT_TIME_MEDIUM = 9;
    public static final int NUMBER_FORMAT_TIME_LONG = 10;
    public static final int NUMBER_FORMAT_DATETIME_SHORT = 11;
    public static final int NUMBER_FORMAT_DATETIME_MEDIUM = 12;
    public static final int NUMBER_FORMAT_DATETIME_LONG = 13;

    /**
     * Gradient codes. An unrecognised graph-gradient value calls Checks.trap and leaves the
     * current code unchanged.
     */
    public static final int GRADIENT_NONE = -1;
    public static final int GRADIENT_SOLID = 1;
    public static final int GRADIENT_HORIZONTAL = 2;
    public static final int GRADIENT_VERTICAL = 3;
    public static final int GRADIENT_CENTERED_HORIZONTAL = 4;
    public static final int GRADIENT_CENTERED_VERTICAL = 5;

    /**
     * Stays null unless a bold, italic, font or font-size entry was parsed.
     */
    private Font font = null;
    private Color fontColor = null;
    private int align = ChartFormatting.ALIGN_NONE;
    private int numberFormat = ChartFormatting.NUMBER_FORMAT_NONE;
    private int gradient = GRADIENT_NONE;
    private Color graphColorStart = null, graphColorEnd = null;
    /**
     * -1 means no line-width entry was given. getLineWidth returns values of 0 or less unscaled.
     */
    private int lineWidth = -1;
    private Color lineColor = null;
    /**
     * These defaults are kept whenever the matching key is absent.
     */
    private int barWidth = 100, barSpacing = 100;

    private int seriesOverlap = 0;
    private int gapWidth = 150;

    private ChartFormatting() {
        // intentionally do nothing
    }


    /** Parses the "name:value;..." formatting stored under the given key of the tag. Returns null if the tag has
     * no value for the key.
     */
    public static ChartFormatting parseFormat(final ChartTag tag, final Font origFont, String key) {
        // getProperty already turns a missing or all-blank attribute into null, so a tag without
        // the key yields no object rather than one filled with defaults.
        String props = getProperty(tag, key);
        if ((props == null) || (props.length() == 0))
            return null;

        ChartFormatting ans = new ChartFormatting();

        // State (that can change in loop)
        int style = 0;
        // The style starts from the original font so that "bold:off" can clear an inherited bold.
        // For example, a BOLD|ITALIC original with "italic:off" ends as BOLD.
        if (origFont != null)
            style = origFont.getStyle();
        String fontName = null;
        float fontSize = -1;
        boolean setFont = false;

        // Walk the properties.
        StringTokenizer tokenizer = new StringTokenizer(props, ";");
        while (tokenizer.hasMoreElements()) {
            String entry = tokenizer.nextToken();
            // An entry with no colon makes i -1, and the substring call then throws
            // StringIndexOutOfBoundsException out of parseFormat.
            int i = entry.indexOf(':');
            // The key parameter is reused here. Keys are matched case-insensitively, but values
            // are only trimmed, so "Align:Left" leaves the alignment unchanged.
            key = entry.substring(0, i).trim().toLowerCase();
            String value = entry.substring(i + 1).trim();
            // The entry is rebuilt from the normalised parts so that " Bold : on " compares equal
            // to "bold:on" below.
            entry = key + ":" + value;
            // These four tests compare the lower-cased key and the trimmed value.
            if (entry.equals("bold:on")) {
                // Bits are OR-ed in, so bold and italic combine. Later on/off entries for the same
                // flag override earlier ones.
                style |= Font.BOLD;
                setFont = true;
            } else if (entry.equals("italic:on")) {
                style |= Font.ITALIC;
                setFont = true;
            } else if (entry.equals("bold:off")) {
                style &= ~Font.BOLD;
                setFont = true;
            } else if (entry.equals("italic:off")) {
                style &= ~Font.ITALIC;
                setFont = true;
            } else if (key.equals("align")) {
                // Unknown align values are ignored silently, unlike number-format and
                // graph-gradient, which call Checks.trap.
                if (value.equals("left"))
                    ans.align = ChartFormatting.ALIGN_LEFT;
                else if (value.equals("center"))
                    ans.align = ChartFormatting.ALIGN_CENTER;
                else if (value.equals("right"))
                    ans.align = ChartFormatting.ALIGN_RIGHT;
            } else if (key.equals("font")) {
                // When several font entries appear, the last one wins.
                fontName = value;
                setFont = true;
            } else if (key.equals("font-size")) {
                // A non-numeric size throws NumberFormatException out of parseFormat.
                // Integer.parseInt and Color.decode below behave the same way on bad input.
                fontSize = Float.parseFloat(value);
                setFont = true;
            } else if (key.equals("font-color"))
                ans.fontColor = Color.decode(value);
            else if (key.equals("number-format")) {
                // An unrecognised value calls Checks.trap and leaves numberFormat at its previous
                // value.
                if (value.equals("currency"))
                    ans.numberFormat = ChartFormatting.NUMBER_FORMAT_CURRENCY;
                else if (value.equals("integer"))
                    ans.numberFormat = ChartFormatting.NUMBER_FORMAT_INTEGER;
                else if (value.equals("number"))
                    ans.numberFormat = ChartFormatting.NUMBER_FORMAT_NUMBER;
                else if (value.equals("percentage"))
                    ans.numberFormat = ChartFormatting.NUMBER_FORMAT_PERCENTAGE;
                else if (value.equals("date-short"))
                    ans.numberFormat = ChartFormatting.NUMBER_FORMAT_DATE_SHORT;
                else if (value.equals("date-medium"))
                    ans.numberFormat = ChartFormatting.NUMBER_FORMAT_DATE_MEDIUM;
                else if (value.equals("date-long"))
                    ans.numberFormat = ChartFormatting.NUMBER_FORMAT_DATE_LONG;
                else if (value.equals("time-short"))
                    ans.numberFormat = ChartFormatting.NUMBER_FORMAT_TIME_SHORT;
                else if (value.equals("time-medium"))
                    ans.numberFormat = ChartFormatting.NUMBER_FORMAT_TIME_MEDIUM;
                else if (value.equals("time-long"))
                    ans.numberFormat = ChartFormatting.NUMBER_FORMAT_TIME_LONG;
                else if (value.equals("datetime-short"))
                    ans.numberFormat = ChartFormatting.NUMBER_FORMAT_DATETIME_SHORT;
                else if (value.equals("datetime-medium"))
                    ans.numberFormat = ChartFormatting.NUMBER_FORMAT_DATETIME_MEDIUM;
                else if (value.equals("datetime-long"))
                    ans.numberFormat = ChartFormatting.NUMBER_FORMAT_DATETIME_LONG;
                else
                    Checks.trap();
            } else if (key.equals("graph-gradient")) {
                if (value.equals("solid"))
                    ans.gradient = ChartFormatting.GRADIENT_SOLID;
                else if (value.equals("horizontal"))
                    ans.gradient = ChartFormatting.GRADIENT_HORIZONTAL;
                else if (value.equals("vertical"))
                    ans.gradient = ChartFormatting.GRADIENT_VERTICAL;
                else if (value.equals("centered-horizontal"))
                    ans.gradient = ChartFormatting.GRADIENT_CENTERED_HORIZONTAL;
                else if (value.equals("centered-vertical"))
                    ans.gradient = ChartFormatting.GRADIENT_CENTERED_VERTICAL;
                else
                    Checks.trap();
            } else if (key.equals("graph-color-start"))
                ans.graphColorStart = Color.decode(value);
            else if (key.equals("graph-color-end"))
                ans.graphColorEnd = Color.decode(value);
            else if (key.equals("line-width"))
                ans.lineWidth = Integer.parseInt(value);
            else if (key.equals("line-color"))
                ans.lineColor = Color.decode(value);
            else if (key.equals("bar-width"))
                ans.barWidth = Integer.parseInt(value);
            else if (key.equals("bar-spacing"))
                ans.barSpacing = Integer.parseInt(value);
            else if (key.equals("series-overlap"))
                ans.seriesOverlap = Integer.parseInt(value);
            else if (key.equals("gap-width"))
                ans.gapWidth = Integer.parseInt(value);
        }

        // The font is built only if a font key was seen. A lone font-color entry therefore leaves
        // getFont returning null.
        if (setFont) {
            if (fontName == null)
                fontName = ((origFont != null) ? origFont.getFamily() : "helvetica");
            // Catches both the unset -1 and an explicit zero or negative size. The size then falls
            // back to the original font's size, or to 24 when there is none.
            if (fontSize <= 0)
                fontSize = (origFont != null) ? origFont.getSize() : 24;
            // Adding 0.5 before truncating rounds to the nearest point size. For example, 10.6
            // becomes 11 and 10.4 becomes 10.
            ans.font = new Font(fontName, style, (int) (fontSize + 0.5));
        }

        return ans;
    }


    /** Returns the vaule of the given key in the tag (null if not present or empty). */
    public static String getProperty(BaseTag tag, String key) {
        if (!tag.containsAttribute(key)) {
            return null;
        }
        // The tag must not be null. Surrounding whitespace is removed, so an attribute of only
        // spaces is reported as absent.
        String val = tag.getAttribute(key).trim();
        if (val.length() == 0) {
            return null;
        }
        return val;
    }


    /** Returns the vaule of the given key in the tag as a set of key/values pairs. The
     * value must have a format of "a:1;b:2".
     */
    public static String[][] getPropertyPairs(BaseTag tag, String key) {
        // Unlike parseFormat, this returns an empty array rather than null when the attribute is
        // missing or blank.
        String props = getProperty(tag, key);
        if ((props == null) || (props.length() == 0))
            return new String[0][0];

        return splitPairs(props);
    }


    /**
     * Takes a string in the format of "a:1;b:2" and returns an array of keys and values.
     */
    public static String[][] splitPairs(final String props) {
        // StringTokenizer skips empty tokens, so "a:1;;b:2" gives two pairs. Keys keep their case
        // here, and only the first colon splits, so "t:10:30" gives key "t" and value "10:30".
        ArrayList ans = new ArrayList();
        StringTokenizer tokenizer = new StringTokenizer(props, ";");
        while (tokenizer.hasMoreElements()) {
            String entry = tokenizer.nextToken();
            int i = entry.indexOf(':');
            ans.add(new String[]{entry.substring(0, i).trim(), entry.substring(i + 1).trim()});
        }
        return (String[][]) ans.toArray(new String[0][0]);
    }


    public int getAlign() {
        return align;
    }


    public Font getFont() {
        return font;
    }


    public java.awt.Color getFontColor() {
        return fontColor;
    }


    /**
     * Each call builds a new Format for the given locale, so callers do not share one instance.
     * The NONE code and any unknown code return null.
     */
    public Format getFormat(final Locale locale) {
        switch (numberFormat) {
            case ChartFormatting.NUMBER_FORMAT_CURRENCY:
                return NumberFormat.getCurrencyInstance(locale);
            case ChartFormatting.NUMBER_FORMAT_INTEGER:
                return NumberFormat.getIntegerInstance(locale);
            case ChartFormatting.NUMBER_FORMAT_NUMBER:
                return NumberFormat.getNumberInstance(locale);
            case ChartFormatting.NUMBER_FORMAT_PERCENTAGE:
                return NumberFormat.getPercentInstance(locale);
            case ChartFormatting.NUMBER_FORMAT_DATE_SHORT:
                return DateFormat.getDateInstance(DateFormat.SHORT, locale);
            case ChartFormatting.NUMBER_FORMAT_DATE_MEDIUM:
                return DateFormat.getDateInstance(DateFormat.MEDIUM, locale);
            case ChartFormatting.NUMBER_FORMAT_DATE_LONG:
                return DateFormat.getDateInstance(DateFormat.LONG, locale);
            case ChartFormatting.NUMBER_FORMAT_TIME_SHORT:
                return DateFormat.getTimeInstance(DateFormat.SHORT, locale);
            case ChartFormatting.NUMBER_FORMAT_TIME_MEDIUM:
                return DateFormat.getTimeInstance(DateFormat.MEDIUM, locale);
            case ChartFormatting.NUMBER_FORMAT_TIME_LONG:
                return DateFormat.getTimeInstance(DateFormat.LONG, locale);
            case ChartFormatting.NUMBER_FORMAT_DATETIME_SHORT:
                return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, locale);
            case ChartFormatting.NUMBER_FORMAT_DATETIME_MEDIUM:
                return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, locale);
            case ChartFormatting.NUMBER_FORMAT_DATETIME_LONG:
                return DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG, locale);
            default:
                return null;
        }
    }


    public int getGraphGradient() {
        return gradient;
    }


    public java.awt.Color getGraphColorStart() {
        return graphColorStart;
    }


    public java.awt.Color getGraphColorEnd() {
        return graphColorEnd;
    }


    /**
     * Zero and the unset -1 pass through unchanged. Values from 1 to 9 become 1. Larger values map
     * to (w+10)/20, so 30 gives 2.0 and 25 gives 1.75.
     */
    public float getLineWidth() {
        if (lineWidth <= 0)
            return lineWidth;
        // Without this floor, 9 would become (9+10)/20 = 0.95.
        if (lineWidth < 10)
            return 1;
        return (lineWidth + 10) / 20F;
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
