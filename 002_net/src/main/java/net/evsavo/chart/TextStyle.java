package net.evsavo.chart;

import java.awt.Color;
import java.awt.Font;
import java.text.DateFormat;
import java.text.Format;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.StringTokenizer;

import net.evsavo.env.TraceException;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.ChartTag;

/**
 * A text style (set of fonts, colors, etc that the control or a single tag need).
 *
 */
public class TextStyle
{
    /**
     * Alignment: Left-alignment
     */
    final static private int ALIGN_LEFT = 1;
    /**
     * Alignment: Center-alignment
     */
    final static private int ALIGN_CENTER = 0;
    /**
     * Alignment: Right-alignment
     */
    final static private int ALIGN_RIGHT = 2;

    /**
     * Format codes. This is not a format but an index into a set of standard formats.
     * Format: Currency.
     */
    private static final int FORMAT_CURRENCY = 1;
    /**
     * Format: Integer
     */
    private static final int FORMAT_INTEGER = 2;
    /**
     * Format: Number
     */
    private static final int FORMAT_NUMBER = 3;
    /**
     * Format: Percentage.
     */
    private static final int FORMAT_PERCENTAGE = 4;
    /**
     * Format: Date(short)+Time(none)
     */
    private static final int FORMAT_DATE_SHORT = 5;
    /**
     * Format: Date(medium)+Time(none)
     */
    private static final int FORMAT_DATE_MEDIUM = 6;
    /**
     * Format: Date(long)+Time(none)
     */
    private static final int FORMAT_DATE_LONG = 7;
    /**
     * Format: Date(none)+Time(short)
     */
    private static final int FORMAT_TIME_SHORT = 8;
    /**
     * Format: Date(none)+Time(medium)
     */
    private static final int FORMAT_TIME_MEDIUM = 9;
    /**
     * Format: Date(none)+Time(long)
     */
    private static final int FORMAT_TIME_LONG = 10;
    /**
     * Format: Date(short)+Time(short)
     */
    private static final int FORMAT_DATE_TIME_SHORT = 11;
    /**
     * Format: Date(medium)+Time(medium)
     */
    private static final int FORMAT_DATE_TIME_MEDIUM = 12;
    /**
     * Format: Date(long)+Time(long)
     */
    private static final int FORMAT_DATE_TIME_LONG = 13;

    /**
     * Null or -1 means the style did not set the value. Bar width and spacing default to 100
     * instead.
     */
    private Font font = null;
    private Color fontColor = null;
    private int alignment = -1;
    private int formatCode = -1;

    private int gradient = -1;
    private Color graphColorStart = null;
    private Color graphColorEnd = null;

    private int lineWidth = -1;
    private Color lineColor = null;

    private int barWidth = 100;
    private int barSpacing = 100;


    /**
     * Instances come only from parse().
     */
    private TextStyle()
    {
    }


    /**
     * Parse a style attribute of a chart tag.
     *
     * @param tag         The tag to read the style attribute from.
     * @param defaultFont The default font. If they have a font change then this is what is modified. If null
     *                    a helvetica font is used as the base.
     * @param s           The name of the attribute holding the style.
     * @return A TextStyle object, or null if the attribute is missing or blank.
     */
    public static TextStyle parse(ChartTag tag, Font defaultFont, String s)
    {
        // Blank or absent attributes give null here, so callers get null rather than an empty
        // style.
        String style = getNonEmptyAttribute(tag, s);
        if (style == null || style.length() == 0)
            return null;


        // Style bits start from the default font, so "bold:off" can clear bold inherited from it.
        int styleFont;
        if (defaultFont != null)
            styleFont = defaultFont.getStyle();
        else
            styleFont = Font.PLAIN;
        String fontName = null;
        float fontSize = -1;
        TextStyle ret = new TextStyle();

        // find out what fonts, sizes or colors this tag is changing.
        StringTokenizer st = new StringTokenizer(style, ";");
        boolean changed = false;
        String token;
        int ix;
        // Tokens are applied in order, so a later setting of the same name overrides an earlier
        // one. Empty tokens are skipped by StringTokenizer.
        while (st.hasMoreElements())
        {
            token = st.nextToken();
            // A token with no ':' gives -1 here, and substring then throws
            // StringIndexOutOfBoundsException.
            ix = token.indexOf(':');
            String name = token.substring(0, ix).trim().toLowerCase();
            String value = token.substring(ix + 1).trim();
            token = name + ":" + value;

            // Bold and italic are matched on the lower-cased name and the trimmed value, so
            // "Bold:on" or "bold: on" matches too.
            if (token.trim().equals("bold:on"))
            {
                styleFont |= Font.BOLD;
                changed = true;
            }
            else if (token.trim().equals("italic:on"))
            {
                styleFont |= Font.ITALIC;
                changed = true;
            }
            else if (token.trim().equals("bold:off"))
            {
                styleFont &= ~Font.BOLD;
                changed = true;
            }
            else if (token.trim().equals("italic:off"))
            {
                styleFont &= ~Font.ITALIC;
                changed = true;
            }
            else if (name.equals("align"))
            {
                // Values are matched exactly and case-sensitively. Any other value leaves the
                // alignment at -1.
                if (value.equals("left"))
                    ret.alignment = ALIGN_LEFT;
                else if (value.equals("center"))
                    ret.alignment = ALIGN_CENTER;
                else if (value.equals("right"))
                    ret.alignment = ALIGN_RIGHT;
            }
            else if (name.equals("font"))
            {
                fontName = value;
                changed = true;
            }
            else if (name.equals("font-size"))
            {
                // A non-numeric size throws NumberFormatException.
                fontSize = Float.parseFloat(value);
                changed = true;
            }
            else if (name.equals("font-color"))
                ret.fontColor = Color.decode(value);
            else if (name.equals("number-format"))
            {
                if (value.equals("currency"))
                    ret.formatCode = FORMAT_CURRENCY;
                else if (value.equals("integer"))
                    ret.formatCode = FORMAT_INTEGER;
                else if (value.equals("number"))
                    ret.formatCode = FORMAT_NUMBER;
                else if (value.equals("percentage"))
                    ret.formatCode = FORMAT_PERCENTAGE;
                else if (value.equals("date-short"))
                    ret.formatCode = FORMAT_DATE_SHORT;
                else if (value.equals("date-medium"))
                    ret.formatCode = FORMAT_DATE_MEDIUM;
                else if (value.equals("date-long"))
                    ret.formatCode = FORMAT_DATE_LONG;
                else if (value.equals("time-short"))
                    ret.formatCode = FORMAT_TIME_SHORT;
                else if (value.equals("time-medium"))
                    ret.formatCode = FORMAT_TIME_MEDIUM;
                else if (value.equals("time-long"))
                    ret.formatCode = FORMAT_TIME_LONG;
                else if (value.equals("datetime-short"))
                    ret.formatCode = FORMAT_DATE_TIME_SHORT;
                else if (value.equals("datetime-medium"))
                    ret.formatCode = FORMAT_DATE_TIME_MEDIUM;
                else if (value.equals("datetime-long"))
                    ret.formatCode = FORMAT_DATE_TIME_LONG;
                else
                {
                    // An unknown format is only traced, and the format code keeps its previous
                    // value.
                    TraceException.trace();
                }
            }
            else if (name.equals("graph-gradient"))
            {
                // Gradient modes: 1 solid, 2 horizontal, 3 vertical, 4 centered-horizontal, 5 centered-vertical.
                if (value.equals("solid"))
                    ret.gradient = 1;
                else if (value.equals("horizontal"))
                    ret.gradient = 2;
                else if (value.equals("vertical"))
                    ret.gradient = 3;
                else if (value.equals("centered-horizontal"))
                    ret.gradient = 4;
                else if (value.equals("centered-vertical"))
                    ret.gradient = 5;
                else
                {
                    // An unknown gradient is only traced, and the mode keeps its previous value.
                    TraceException.trace();
                }
            }
            else if (name.equals("graph-color-start"))
                ret.graphColorStart = Color.decode(value);
            else if (name.equals("graph-color-end"))
                ret.graphColorEnd = Color.decode(value);
            else if (name.equals("line-width"))
                ret.lineWidth = Integer.parseInt(value);
            else if (name.equals("line-color"))
                ret.lineColor = Color.decode(value);
            else if (name.equals("bar-width"))
                ret.barWidth = Integer.parseInt(value);
            else if (name.equals("bar-spacing"))
                ret.barSpacing = Integer.parseInt(value);
        }
        // A font is built only when a bold, italic, font or font-size token appeared. Colours
        // alone leave getFont() null.
        if (changed)
        {
            if (fontName == null)
                if (defaultFont != null)
                    fontName = defaultFont.getFamily();
                else
                    fontName = "helvetica";
            // A size of zero or below, or none given, falls back to the default font's size, or 24
            // with no default.
            if (fontSize <= 0)
                if (defaultFont != null)
                    fontSize = (float) defaultFont.getSize();
                else
                    fontSize = 24;
            // The size is rounded to the nearest point: 11.6 gives 12 and 11.4 gives 11.
            ret.font = new Font(fontName, styleFont, (int) (fontSize + 0.5));
        }

        return ret;
    }


    /**
     * Return a non-blank single attribute.
     *
     * @param tag  The tag to pull the attribute from.
     * @param attr The name of the attribute to pull from the tag.
     * @return The value of the attribute, trimmed. Null means blank or no such attribute in tag.
     */
    public static String getNonEmptyAttribute(BaseTag tag, String attr)
    {
        // The attribute must exist before it is read, since getAttribute is trimmed without a null
        // check.
        if (!tag.containsAttribute(attr))
            return null;
        String ret = tag.getAttribute(attr).trim();
        return ret.length() == 0 ? null : ret;
    }

    /**
     * Returns an empty array when the attribute is absent or blank, never null.
     */
    public static String[][] getAttributePairs(BaseTag tag, String attr)
    {
        String s = getNonEmptyAttribute(tag, attr);
        if (s == null || s.length() == 0)
            return new String[0][0];
        return parsePairs(s);
    }

    /**
     * Splits "name:value" pairs on ';'. For example, "a: 1;b:2" gives {{"a","1"},{"b","2"}}. Names
     * keep their case here, and a token without ':' throws StringIndexOutOfBoundsException.
     */
    public static String[][] parsePairs(String s)
    {
        ArrayList arr = new ArrayList();
        String token;
        int ix;
        StringTokenizer st = new StringTokenizer(s, ";");
        while (st.hasMoreElements())
        {
            token = st.nextToken();
            ix = token.indexOf(':');
            arr.add(new String[]{token.substring(0, ix).trim(), token.substring(ix + 1).trim()});
        }
        return (String[][]) arr.toArray(new String[0][0]);
    }


    /**
     * Get the text alignment.
     *
     * @return One of ALIGN_LEFT, ALIGN_CENTER, ALIGN_RIGHT; or -1 if not set.
     */
    public int getAlignment()
    {
        return alignment;
    }

    /**
     * Get the new font for this tag.
     *
     * @return The font for this tag. This will be null if this tag doesn't change the font.
     */
    public Font getFont()
    {
        return font;
    }

    /**
     * Get the new font color for this tag.
     *
     * @return The font color for this tag. This will be null if this tag doesn't set it.
     */
    public Color getFontColor()
    {
        return fontColor;
    }

    /**
     * Get the format object we need to use for formatting the output.
     * @param locale The locale to create the format for.
     * @return A Format object, or null if none is needed.
     */
    public Format getFormat(Locale locale)
    {
        // Each call builds a new Format for the locale. An unset code (-1) returns null.
        switch (formatCode)
        {
            case FORMAT_CURRENCY:
                return NumberFormat.getCurrencyInstance(locale);
            case FORMAT_INTEGER:
                return NumberFormat.getIntegerInstance(locale);
            case FORMAT_NUMBER:
                return NumberFormat.getNumberInstance(locale);
            case FORMAT_PERCENTAGE:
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
            case FORMAT_DATE_TIME_SHORT:
                return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, locale);
            case FORMAT_DATE_TIME_MEDIUM:
                return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, locale);
            case FORMAT_DATE_TIME_LONG:
                return DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG, locale);
        }
        return null;
    }


    /**
     * Get the gradient mode.
     *
     * @return The gradient mode (1 to 5); or -1 if it is not set.
     */
    public int getGradient()
    {
        return gradient;
    }


    /**
     * Get the graph color start.
     *
     * @return The graph color start; null if it is not set.
     */
    public Color getGraphColorStart()
    {
        return graphColorStart;
    }


    /**
     * Get the graph color end.
     *
     * @return The graph color end; null if it is not set.
     */
    public Color getGraphColorEnd()
    {
        return graphColorEnd;
    }


    /**
     * Get the graph line thickness scale.
     * @return The raw value if not positive, 1.0 below 10, else (width + 10) / 20.
     */
    public float getLineWidth()
    {
        // A value of zero or below is returned as given, so -1 still means unset.
        if (lineWidth <= 0)
            return lineWidth;
        // Widths 1 to 9 all give 1.0.
        if (lineWidth < 10)
            return 1f;
        // For example, 10 gives 1.0 and 30 gives 2.0, so the scale continues without a jump at 10.
        return (float) (lineWidth + 10) / 20.0f;
    }

    /**
     * Get the graph line color.
     * @return The graph line color; null if it is not set.
     */
    public Color getLineColor()
    {
        return lineColor;
    }


    /**
     * Get the bar width - the width of a single bar on the bar chart.
     * @return The width; 100 if not set.
     */
    public int getBarWidth()
    {
        return barWidth;
    }


    /**
     * Get the bar spacing - blank space between bars on a bar chart.
     * @return The spacing; 100 if not set.
     */
    public int getBarSpacing()
    {
        return barSpacing;
    }

}
