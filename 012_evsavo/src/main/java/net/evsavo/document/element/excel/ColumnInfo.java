/*
 * Describes one run of spreadsheet columns, minColumn to maxColumn, with optional width, style,
 * visibility and outline attributes, and writes it as a "col" element. Instances are immutable: a
 * Builder collects values, parsed from attribute strings or set from numbers and a flag mask, and
 * build() copies them. ColumnList changes a range by copying it into a new Builder. Unset
 * attributes stay null, so getters supply defaults while writeXml emits only what was set. Widths
 * are held in characters and converted to and from twips using a maximum digit width.
 */
package net.evsavo.document.element.excel;

import net.evsavo.format.OfficeXmlParser;
import net.evsavo.util.StringUtil;
import net.evsavo.env.xml.TinyException;
import net.evsavo.util.xml.XmlElementWriter;

@SuppressWarnings("WeakerAccess")
public class ColumnInfo {
    /**
     * Bit values combined by getFlags and split by setFlags; for example, hidden plus customWidth
     * gives 2 | 4 = 6.
     */
    private static final int FLAG_NONE = 0;
    private static final int FLAG_BEST_FIT = 1;
    private static final int FLAG_CUSTOM_WIDTH = 2;
    private static final int FLAG_HIDDEN = 4;

    /**
     * Default column width in twips.
     */
    @SuppressWarnings("WeakerAccess")
    public static final int DEFAULT_WIDTH = charsToTwips(10, 5 * 24.0);

    /**
     * Column numbers are 1-based and inclusive, so a single column has minColumn equal to
     * maxColumn.
     */
    private final int minColumn;
    private final int maxColumn;
    /**
     * Width in characters, possibly fractional; null means unset, which getWidth reads as 10 and
     * writeXml does not write.
     */
    private final Double width;
    private final Integer style;
    /**
     * A null Boolean means the attribute was absent, so writeXml can tell an explicit false,
     * written as "0", from no attribute at all.
     */
    private final Boolean hidden, bestFit, customWidth, phonetic;
    private final Byte outlineLevel;
    private final Boolean collapsed;

    /**
     * The String setters take raw attribute values and skip null or empty ones, keeping any
     * earlier value; minColumn and maxColumn are 0 until set.
     */
    public static class Builder {
        private int minColumn, maxColumn;
        private Double width;
        private Integer style;
        private Boolean hidden, bestFit, customWidth, phonetic;
        private Byte outlineLevel;
        private Boolean collapsed;

        public Builder() {
        }

        /**
         * Copies every value of an existing range, so a caller can change one or two of them and
         * build a new instance while the original stays as it was.
         */
        Builder(ColumnInfo column) {
            minColumn = column.minColumn;
            maxColumn = column.maxColumn;
            width = column.width;
            style = column.style;
            hidden = column.hidden;
            bestFit = column.bestFit;
            customWidth = column.customWidth;
            phonetic = column.phonetic;
            outlineLevel = column.outlineLevel;
            collapsed = column.collapsed;
        }

        public Builder setMinColumn(String val) {
            // Integer.parseInt throws NumberFormatException on empty or non-numeric text, because
            // this setter has no empty check.
            minColumn = Integer.parseInt(val);
            return this;
        }

        public Builder setMinColumn(int val) {
            minColumn = val;
            return this;
        }

        public Builder setMaxColumn(String val) {
            maxColumn = Integer.parseInt(val);
            return this;
        }

        public Builder setMaxColumn(int val) {
            maxColumn = val;
            return this;
        }

        public Builder setWidth(String val) {
            if (!StringUtil.isNullOrEmpty(val))
                width = Double.parseDouble(val);
            return this;
        }

        public Builder setWidth(double val) {
            width = val;
            return this;
        }

        public Builder setStyle(String val) {
            if (!StringUtil.isNullOrEmpty(val))
                style = Integer.parseInt(val);
            return this;
        }

        public Builder setHidden(String val) {
            if (!StringUtil.isNullOrEmpty(val))
                hidden = OfficeXmlParser.isTrue(val);
            return this;
        }

        public Builder setBestFit(String val) {
            if (!StringUtil.isNullOrEmpty(val))
                bestFit = OfficeXmlParser.isTrue(val);
            return this;
        }

        public Builder setCustomWidth(String val) {
            if (!StringUtil.isNullOrEmpty(val))
                customWidth = OfficeXmlParser.isTrue(val);
            return this;
        }

        public Builder setPhonetic(String val) {
            if (!StringUtil.isNullOrEmpty(val))
                phonetic = OfficeXmlParser.isTrue(val);
            return this;
        }

        public Builder setOutlineLevel(String val) {
            if (!StringUtil.isNullOrEmpty(val))
                outlineLevel = Byte.parseByte(val);
            return this;
        }

        public Builder setCollapsed(String val) {
            if (!StringUtil.isNullOrEmpty(val))
                collapsed = OfficeXmlParser.isTrue(val);
            return this;
        }

        public Builder setFlags(int flags) {
            // All three Booleans become non-null, so writeXml then writes each one, as "0" when
            // its bit is clear; phonetic and collapsed are left as they were.
            bestFit = (flags & FLAG_BEST_FIT) != 0;
            customWidth = (flags & FLAG_CUSTOM_WIDTH) != 0;
            hidden = (flags & FLAG_HIDDEN) != 0;
            return this;
        }

        public Builder setWidthFromTwips(int twips, double maxDigitWidthTwips) {
            width = twipsToChars(twips, maxDigitWidthTwips);
            return this;
        }

        public ColumnInfo build() {
            return new ColumnInfo(this);
        }
    }

    private ColumnInfo(Builder builder) {
        minColumn = builder.minColumn;
        maxColumn = builder.maxColumn;
        width = builder.width;
        style = builder.style;
        hidden = builder.hidden;
        bestFit = builder.bestFit;
        customWidth = builder.customWidth;
        phonetic = builder.phonetic;
        outlineLevel = builder.outlineLevel;
        collapsed = builder.collapsed;
    }

    /**
     * Returns the first column number of this range.
     */
    public int getMinColumn() {
        return minColumn;
    }

    /**
     * Returns the last column number of this range.
     */
    public int getMaxColumn() {
        return maxColumn;
    }

    /**
     * Returns the width of this column in characters, or 10 if it has not been specified.
     */
    public double getWidth() {
        return width!=null? width : 10;
    }

    /**
     * Returns the XF index of the column's style record
     */
    public int getStyle() {
        return (style != null) ? style : 0;
    }

    /**
     * Returns whether this column is hidden or not (true for hidden)
     */
    public boolean isHidden() {
        return (hidden != null) ? hidden : false;
    }

    /**
     * Returns whether the column width is a best fit.
     */
    private boolean isBestFit() {
        return (bestFit != null) ? bestFit : false;
    }

    private boolean isCustomWidth() {
        return (customWidth != null) ? customWidth : false;
    }

    /**
     * Returns if or if not the column is "collapsed"
     */
    public boolean isCollapsed() {
        return (collapsed != null) ? collapsed : false;
    }

    /**
     * Returns the bitmask excluding the style index.  Normally you don't need to
     * use this method, but would use the more specific methods.
     */
    public int getFlags() {
        // Unset Booleans read as false through the getters, so a range with none set yields 0.
        int flags = 0;
        if (isBestFit())
            flags |= FLAG_BEST_FIT;
        if (isCustomWidth())
            flags |= FLAG_CUSTOM_WIDTH;
        if (isHidden())
            flags |= FLAG_HIDDEN;
        return flags;
    }

    /**
     * Writes one "col" child under the given "cols" element. min and max are always written, the
     * rest only when set. Booleans are written as "1" or "0", and width goes through
     * String.valueOf, so 10.0 becomes "10.0".
     */
    public void writeXml(XmlElementWriter xmlCols) throws TinyException {
        XmlElementWriter xmlCol = xmlCols.addChild("col");
        xmlCol.setAttribute("min", String.valueOf(minColumn));
        xmlCol.setAttribute("max", String.valueOf(maxColumn));
        if (width != null)
            xmlCol.setAttribute("width", String.valueOf(width));
        if (style != null)
            xmlCol.setAttribute("style", String.valueOf(style));
        if (hidden != null)
            xmlCol.setAttribute("hidden", hidden ? "1" : "0");
        if (bestFit != null)
            xmlCol.setAttribute("bestFit", bestFit ? "1" : "0");
        if (customWidth != null)
            xmlCol.setAttribute("customWidth", customWidth ? "1" : "0");
        if (phonetic != null)
            xmlCol.setAttribute("phonetic", phonetic ? "1" : "0");
        if (outlineLevel != null)
            xmlCol.setAttribute("outlineLevel", String.valueOf(outlineLevel));
        if (collapsed != null)
            xmlCol.setAttribute("collapsed", collapsed ? "1" : "0");
    }

    /**
     * Converts twips to pixels at 96 per 1440 twips, takes off 5 px of padding, and divides by the
     * digit width in pixels. It then adds the padding back and truncates to whole 256ths of a
     * character. For example, 1200 twips with a 120-twip (8 px) digit width gives 80 px and
     * numOfChars 9.38. Then (9.38 × 8 + 5) / 8 × 256 = 2561.28, truncated to 2561, which is about
     * 10.004 characters.
     */
    private static double twipsToChars(int twips, double maxDigitWidthTwips) {
        double px = twips / 1440.0 * 96;
        double maxDigitWidthPx = maxDigitWidthTwips / 1440.0 * 96;
        double numOfChars = ((px - 5) / maxDigitWidthPx * 100 + 0.5) / 100.0;
        return truncate(((numOfChars * maxDigitWidthPx + 5) / maxDigitWidthPx * 256)) / 256.0;
    }

    /**
     * Adds a rounding term of truncate(128 / digit px) to the width in 256ths, scales to pixels,
     * truncates and converts back to twips. DEFAULT_WIDTH uses 10 characters and 120 twips: digit
     * width 8 px, term 16, (2560 + 16) / 256 × 8 = 80.5, truncated to 80 px, and 80 × 1440 / 96 =
     * 1200 twips.
     */
    static int charsToTwips(double width, double maxDigitWidthTwips) {
        double maxDigitWidthPx = maxDigitWidthTwips / 1440.0 * 96;
        double px = truncate((width * 256 + truncate(128.0 / maxDigitWidthPx)) / 256.0 * maxDigitWidthPx);
        return (int) (px * 1440 / 96);
    }

    /** Drops the fractional part, rounding toward zero. */
    private static double truncate(double x) {
        // The int cast truncates, and a double outside the int range becomes Integer.MIN_VALUE or
        // Integer.MAX_VALUE.
        return (int) x;
    }
}
