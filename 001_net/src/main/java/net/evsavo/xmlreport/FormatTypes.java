package net.evsavo.xmlreport;

import java.util.Locale;

/**
 * Used to hold various format attributes of Elements.
 */
public class FormatTypes
{
    /**
     * Create an empty FormatTypes.
     */
    public FormatTypes()
    {
    }

    /**
     * Used to hold a text value.
     */
    static public class Text extends Base
    {
        private String text;

        /**
         * Create new FormatTypes.Text with the specified value.
         *
         * @param text the text for this Text.
         */
        public Text(String text)
        {
            // Stored as given; a null text is allowed, and getText then returns null.
            this.text = text;
        }

        /**
         * Get the text.
         * @return the text.
         */
        public String getText()
        {
            return text;
        }
    }

    /**
     * Used to hold a specified format that a value should be displayed in.
     */
    static public class Format extends Base
    {
        /**
         * default format
         */
        private boolean defaultFormat;

        /**
         * show the grouping?
         */
        private boolean grouping;

        /**
         * show negative values in ()
         */
        private boolean negativeParens;
        
        /**
         * trimmed
         */
        private boolean trimmed;

        /**
         * number of decimals
         */
        private int decimals;

        /**
         * total width
         */
        private int width;

        /**
         * Format using pattern.
         */
        private String pattern;

        /**
         * min digits
         */
        private int minDigits;

        /**
         * max digits
         */
        private int maxDigits;

        /**
         * the locale, the default locale if none was given
         */
        private Locale locale;

        /**
         * Create a new format.
         * @param def default format?
         * @param group show the grouping?
         * @param neg show negative values in ()
         * @param trim trimmed
         * @param dec number of decimals
         * @param width total width
         * @param pat format using pattern. Can be null.
         * @param min min digits
         * @param max max digits
         * @param loc locale, the default locale is used if null
         */
        public Format(boolean def, boolean group, boolean neg, boolean trim, int dec, int width, String pat, int min, int max, Locale loc)
        {
            // Values are stored without checks, so nothing ties decimals, width, minDigits and
            // maxDigits to each other or rules out negatives. There are no setters, so a Format is
            // fixed once built.
            defaultFormat = def;
            grouping = group;
            negativeParens = neg;
            trimmed = trim;
            decimals = dec;
            this.width = width;
            // Kept as null when not given, and getPattern returns it unchanged.
            pattern = pat;
            minDigits = min;
            maxDigits = max;
    		// The default locale is read once, here, so getLocale never returns null, and later
    		// changes to the JVM default do not affect this format.
    		locale = (loc != null) ? loc : Locale.getDefault();
        }

        /**
         * Get the defaultFormat.
         * @return the defaultFormat.
         */
        public boolean getDefault()
        {
            return defaultFormat;
        }

        /**
         * Get the grouping.
         * @return the grouping.
         */
        public boolean getGrouping()
        {
            return grouping;
        }

        /**
         * Get the negativeParens.
         * @return the negativeParens.
         */
        public boolean getNegativeParens()
        {
            return negativeParens;
        }

        /**
         * Get the trimmed.
         * @return the trimmed.
         */
        public boolean getTrimmed()
        {
            return trimmed;
        }

        /**
         * Get the decimals.
         * @return the decimals.
         */
        public int getDecimals()
        {
            return decimals;
        }

        /**
         * Get the width.
         * @return the width.
         */
        public int getWidth()
        {
            return width;
        }

        /**
         * Get the pattern.
         * @return the pattern.
         */
        public String getPattern()
        {
            return pattern;
        }

        /**
         * Get the min digits.
         * @return the min digits.
         */
        public int getMinDigits()
        {
            return minDigits;
        }

        /**
         * Get the max digits.
         * @return the max digits.
         */

        public int getMaxDigits()
        {
            return maxDigits;
        }

        /**
         * Get locale being used. Default to current locale if not defined.
         * @return the locale.
         */
        
        public Locale getLocale()
        {
        	// Never null; the constructor substitutes the default locale.
        	return locale;
        }
        
    }

    /**
     * Base of the format types.
     */
    static public class Base
    {
        /**
         * if this is enabled
         */
        protected boolean enabled = false;

    }

}
