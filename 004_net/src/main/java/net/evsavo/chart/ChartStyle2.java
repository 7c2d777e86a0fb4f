package net.evsavo.chart;

import java.awt.Color;
import java.awt.Font;
import java.text.DateFormat;
import java.text.Format;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.StringTokenizer;

import net.evsavo.env.DebugTrap;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.ChartTag;

/**
 * The style of a chart element, parsed from a style attribute.<p>
 *
 */

public class ChartStyle2 {

    /**
     * The default font to use.
     */
    private Font font = null;

    /**
     * The default font color to use.
     */
    private Color fontColor = null;

    /**
     * The alignment of the data items.
     */
    private int alignment = -1;

    /**
     * The format of the item data.
     */
    private int numberFormatType = -1;

    /**
     * The gradient of the fill color for the chart colors.
     */
    private int graphGradient = -1;

    /**
     * The color at the start of the color gradient.
     */
    private Color graphColorStart = null;

    /**
     * The color at the end of the color gradient.
     */
    private Color graphColorEnd = null;

    /**
     * The line width (-1 for undefined/auto).
     */
    private int lineWidth = -1;

    /**
     * The line color (null for undefined/auto).
     */
    private Color lineColor = null;

    /**
     * The width of the bars.
     */
    private int barWidth = 100;

    /**
     * The spacing between groups.
     */
    private int barSpacing = 100;

    /**
     * Creates a new (empty) style object.
     */
    private ChartStyle2() {
    }

    /**
     * Parses the style from the given attribute and returns it in a new instance, or null if the attribute is empty.<p>
     *
     * @param baseFont the base font being used for this chart.
     */
    public static ChartStyle2 parseStyle(ChartTag chartTag, Font baseFont, String attributeName) {
        // Returns null when the attribute is absent or only whitespace, so callers must treat a
        // null style as nothing set.
        String s = getNonEmptyAttribute(chartTag, attributeName);
        if (s == null || s.length() == 0)
            return null;

        // Starts from the base font's style so that "bold:off" or "italic:off" can clear a flag
        // inherited from the base font.
        int fontStyle = (baseFont != null ? baseFont.getStyle() : Font.PLAIN);
        String fontName = null;
        float fontSize = -1;
        boolean setFont = false;
        ChartStyle2 info = new ChartStyle2();

        // StringTokenizer skips empty tokens between adjacent semicolons. Every remaining token
        // must contain ':'. A whitespace token after a trailing "; " gives indexOf -1, and
        // substring(0, -1) then throws StringIndexOutOfBoundsException.
        StringTokenizer st = new StringTokenizer(s, ";");
        while (st.hasMoreElements()) {
            String sTok = st.nextToken();
            int pos = sTok.indexOf(':');
            // Keys are lower-cased but values are not, so value matches such as "center" or
            // "currency" are case-sensitive. A later token with the same key overwrites an earlier
            // one.
            String sType = sTok.substring(0, pos).trim().toLowerCase();
            String sVal = sTok.substring(pos + 1).trim();
            sTok = sType + ":" + sVal;

            // These four compare the lower-cased key and the trimmed value.
            if (sTok.trim().equals("bold:on")) {
                fontStyle |= Font.BOLD;
                setFont = true;
            } else if (sTok.trim().equals("italic:on")) {
                fontStyle |= Font.ITALIC;
                setFont = true;
            } else if (sTok.trim().equals("bold:off")) {
                fontStyle &= ~Font.BOLD;
                setFont = true;
            } else if (sTok.trim().equals("italic:off")) {
                fontStyle &= ~Font.ITALIC;
                setFont = true;
            } else if (sType.equals("align")) {
                // Alignment codes are left 1, center 0 and right 2. Any other value leaves -1.
                if (sVal.equals("left"))
                    info.alignment = 1;
                else if (sVal.equals("center"))
                    info.alignment = 0;
                else if (sVal.equals("right"))
                    info.alignment = 2;
            } else if (sType.equals("font")) {
                fontName = sVal;
                setFont = true;
            } else if (sType.equals("font-size")) {
                // Float.parseFloat, Integer.parseInt and Color.decode throw NumberFormatException
                // on a malformed value, which aborts the whole parse.
                fontSize = Float.parseFloat(sVal);
                setFont = true;
            } else if (sType.equals("font-color")) {
                // The font color is kept apart from the font, so on its own it does not cause a
                // Font to be built.
                info.fontColor = Color.decode(sVal);
            } else if (sType.equals("number-format")) {
                // Codes 1 to 13 must stay in step with the switch in getNumberFormat. An unknown
                // value calls DebugTrap.check and keeps the previous code.
                if (sVal.equals("currency"))
                    info.numberFormatType = 1;
                else if (sVal.equals("integer"))
                    info.numberFormatType = 2;
                else if (sVal.equals("number"))
                    info.numberFormatType = 3;
                else if (sVal.equals("percentage"))
                    info.numberFormatType = 4;
                else if (sVal.equals("date-short"))
                    info.numberFormatType = 5;
                else if (sVal.equals("date-medium"))
                    info.numberFormatType = 6;
                else if (sVal.equals("date-long"))
                    info.numberFormatType = 7;
                else if (sVal.equals("time-short"))
                    info.numberFormatType = 8;
                else if (sVal.equals("time-medium"))
                    info.numberFormatType = 9;
                else if (sVal.equals("time-long"))
                    info.numberFormatType = 10;
                else if (sVal.equals("datetime-short"))
                    info.numberFormatType = 11;
                else if (sVal.equals("datetime-medium"))
                    info.numberFormatType = 12;
                else if (sVal.equals("datetime-long"))
                    info.numberFormatType = 13;
                else
                    DebugTrap.check();
            } else if (sType.equals("graph-gradient")) {
                // Gradient codes 1 to 5 are returned unchanged by getGraphGradient. An unknown
                // value keeps -1.
                if (sVal.equals("solid"))
                    info.graphGradient = 1;
                else if (sVal.equals("horizontal"))
                    info.graphGradient = 2;
                else if (sVal.equals("vertical"))
                    info.graphGradient = 3;
                else if (sVal.equals("centered-horizontal"))
                    info.graphGradient = 4;
                else if (sVal.equals("centered-vertical"))
                    info.graphGradient = 5;
                else
                    DebugTrap.check();
            } else if (sType.equals("graph-color-start")) {
                info.graphColorStart = Color.decode(sVal);
            } else if (sType.equals("graph-color-end")) {
                info.graphColorEnd = Color.decode(sVal);
            } else if (sType.equals("line-width")) {
                info.lineWidth = Integer.parseInt(sVal);
            } else if (sType.equals("line-color")) {
                info.lineColor = Color.decode(sVal);
            } else if (sType.equals("bar-width")) {
                info.barWidth = Integer.parseInt(sVal);
            } else if (sType.equals("bar-spacing")) {
                info.barSpacing = Integer.parseInt(sVal);
            }
        }

        // A Font is built only if some font token was seen; otherwise getFont returns null. A
        // missing name, or a size of zero or less, falls back to the base font. Without a base
        // font the fallback is "helvetica" at 24.
        if (setFont) {
            if (fontName == null)
                fontName = (baseFont != null ? baseFont.getFamily() : "helvetica");
            if (fontSize <= 0)
                fontSize = (baseFont != null ? baseFont.getSize() : 24);
            // Rounds the size half up, so 10.5 gives 11 and 10.4 gives 10.
            info.font = new Font(fontName, fontStyle, (int) (fontSize + 0.5));
        }

        return info;
    }

    /**
     * Returns the trimmed value, or null when the attribute is missing or blank.
     */
    public static String getNonEmptyAttribute(BaseTag tag, String attributeName) {
        if (!tag.containsAttribute(attributeName))
            return null;
        String s = tag.getAttribute(attributeName).trim();
        if (s.length() == 0)
            return null;
        return s;
    }

    /**
     * Never returns null. An absent or blank attribute gives an empty array.
     */
    public static String[][] getAttributePairs(BaseTag tag, String attributeName) {
        String s = getNonEmptyAttribute(tag, attributeName);
        if (s == null || s.length() == 0)
            return new String[][]{};
        return parsePairs(s);
    }

    /**
     * Each element is {name, value}, both trimmed, in source order. Duplicates are kept and names
     * keep their case. Each token must contain ':' as in parseStyle.
     */
    public static String[][] parsePairs(String s) {
        // property strings are of the format name:value; name:value; ...
        ArrayList list = new ArrayList();

        StringTokenizer st = new StringTokenizer(s, ";");
        while (st.hasMoreElements()) {
            String sTok = st.nextToken();
            int pos = sTok.indexOf(':');
            String sType = sTok.substring(0, pos).trim();
            String sVal = sTok.substring(pos + 1).trim();
            list.add(new String[]{sType, sVal});
        }
        String[][] ret = new String[0][0];
        return (String[][]) list.toArray(ret);
    }


    /**
     * Returns the alignment.
     * @return Returns the alignment.
     */
    public int getAlignment() {
        return alignment;
    }

    /**
     * Returns the font.
     * @return Returns the font.
     */
    public Font getFont() {
        return font;
    }

    /**
     * Returns the fontColor.
     * @return Returns the fontColor.
     */
    public Color getFontColor() {
        return fontColor;
    }

    /**
     * Returns a new Format for the code set by "number-format", or null when none was set.
     */
    public Format getNumberFormat(Locale locale) {
        switch (numberFormatType) {
            case 1:
                return NumberFormat.getCurrencyInstance(locale);
            case 2:
                return NumberFormat.getIntegerInstance(locale);
            case 3:
                return NumberFormat.getNumberInstance(locale);
            case 4:
                return NumberFormat.getPercentInstance(locale);
            case 5:
                return DateFormat.getDateInstance(DateFormat.SHORT, locale);
            case 6:
                return DateFormat.getDateInstance(DateFormat.MEDIUM, locale);
            case 7:
                return DateFormat.getDateInstance(DateFormat.LONG, locale);
            case 8:
                return DateFormat.getTimeInstance(DateFormat.SHORT, locale);
            case 9:
                return DateFormat.getTimeInstance(DateFormat.MEDIUM, locale);
            case 10:
                return DateFormat.getTimeInstance(DateFormat.LONG, locale);
            case 11:
                return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, locale);
            case 12:
                return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, locale);
            case 13:
                return DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG, locale);
            default:
                return null;
        }
    }

    /**
     * Returns the graph gradient.
     * @return Returns the graph gradient.
     */
    public int getGraphGradient() {
        return graphGradient;
    }

    /**
     * Returns the start graph color.
     * @return Returns the start graph color.
     */
    public Color getGraphColorStart() {
        return graphColorStart;
    }

    /**
     * Returns the end graph color.
     * @return Returns the end graph color.
     */
    public Color getGraphColorEnd() {
        return graphColorEnd;
    }

    /**
     * Returns the line width (-1 for undefined/auto).
     * @return Returns the line width (-1 for undefined/auto).
     */
    public float getLineWidth() {
        // Zero and negative values, including -1 for auto, pass through unchanged. Values 1 to 9
        // become 1.
        if (lineWidth <= 0)
            return lineWidth;

        if (lineWidth < 10)
            return 1;
        // For example, 10 gives 1.0, 20 gives 1.5, 30 gives 2.0 and 100 gives 5.5.
        return (lineWidth + 10) / 20.f;
    }

    /**
     * Returns the line color (null for undefined/auto).
     * @return Returns the line color (null for undefined/auto).
     */
    public Color getLineColor() {
        return lineColor;
    }

    /**
     * Returns the width of the bars.
     * @return Returns the width of the bars.
     */
    public int getBarWidth() {
        return barWidth;
    }

    /**
     * Returns the spacing between groups.
     * @return Returns the spacing between groups.
     */
    public int getBarSpacing() {
        return barSpacing;
    }
}
