/*
 * Groups small value holders as static nested classes. Text wraps one string. Format holds
 * number-formatting settings: default use, grouping, percent, scientific notation, precision,
 * scale, pattern, minimum and maximum digits, and a locale. These are fixed at construction, and a
 * second set of getters returns the same fields under text-run names.
 */
package net.evsavo.xmlreport;

import java.util.Locale;

/**
 * Holds the different value types.
 */
public class ValueTypes {
    /**
     * The base class of the value types.
     */
    public static class Base {
        protected boolean flag = false;

        public Base() {
        }
    }

    /**
     * A plain text value.
     */
    public static class Text extends Base {
        private String text;

        public Text(String val) {
            text = val;
        }

        public String getText() {
            return text;
        }
    }

    /**
     * Format of the text that follows: font, size and character attributes.
     */
    public static class Format extends Base {
        private boolean useDefault;
        private boolean grouping;
        private boolean percent;
        private boolean scientific;
        private int precision;
        private int scale;
        private String pattern;
        private int minDigits;
        private int maxDigits;
        private Locale locale;

        /**
         * Every value is set here once and only read afterwards; the class has no setters.
         */
        public Format(boolean useDefault, boolean grouping, boolean percent, boolean scientific, int precision, int scale, String pattern, int minDigits, int maxDigits, Locale loc) {
            this.useDefault = useDefault;
            this.grouping = grouping;
            this.percent = percent;
            this.scientific = scientific;
            this.precision = precision;
            this.scale = scale;
            this.pattern = pattern;
            this.minDigits = minDigits;
            this.maxDigits = maxDigits;
            // A null locale falls back to the JVM default locale read at construction, so
            // getLocale never returns null.
            locale = (loc != null) ? loc : Locale.getDefault();
        }

        public boolean isUseDefault() {
            return useDefault;
        }

        public boolean isGrouping() {
            return grouping;
        }

        public boolean isPercent() {
            return percent;
        }

        public boolean isScientific() {
            return scientific;
        }

        public int getPrecision() {
            return precision;
        }

        public int getScale() {
            return scale;
        }

        public String getPattern() {
            return pattern;
        }

        public int getMinDigits() {
            return minDigits;
        }

        public int getMaxDigits() {
            return maxDigits;
        }

        public Locale getLocale() {
            return locale;
        }

        // The same values under the names of the text run they format: the constructor takes
        // bold, italic, small caps, all caps, char scale, char spacing, font name, font size and
        // encoding in that order.
        public boolean isBold() {
            // Each of these getters returns its field unchanged, with no conversion between the
            // number and text meanings.
            return useDefault;
        }

        public boolean isItalic() {
            return grouping;
        }

        public boolean isSmallCaps() {
            return percent;
        }

        public boolean isAllCaps() {
            return scientific;
        }

        public int getCharScale() {
            return precision;
        }

        public int getCharSpacing() {
            return scale;
        }

        public String getFontName() {
            return pattern;
        }

        public int getFontSize() {
            return minDigits;
        }

        public int getEncoding() {
            return maxDigits;
        }
    }
}
