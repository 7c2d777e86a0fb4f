/*
 * Describes a run of text as a flat sequence of Fragment items, where CharFragment entries carry
 * character attributes and PlainTextRun entries carry text. Attributes hold from one CharFragment
 * until the next, so the order of the list decides the styling. For example, the sequence
 * CharFragment(bold), "a", "b", CharFragment(plain), "c" draws a and b bold and c plain.
 */
package net.evsavo.xmlreport;

import java.util.Locale;

import net.evsavo.document.ColorProperty;

/**
 * The run of text a line breaker lays out (TextLayout2.setItems): plain text pieces, each styled by
 * the CharFragment before it.
 */
public class TextRunModel {

    /**
     * One item of a run.
     */
    public abstract static class Fragment {
    }

    /**
     * Text drawn with the attributes of the last CharFragment before it.
     */
    public static class PlainTextRun extends Fragment {
        /**
         * Stored exactly as given; the constructor does no null check.
         */
        private final String text;

        public PlainTextRun(String text) {
            this.text = text;
        }

        public String getText() {
            return text;
        }
    }

    /**
     * Character attributes for the text that follows, up to the next CharFragment.
     * Sizes are in half points, spacing in twips and scale in percent (100 is unscaled).
     */
    public static class CharFragment extends Fragment {
        private final boolean bold;
        private final boolean italic;
        private final boolean underline;
        private final boolean strikeout;
        private boolean superscript;
        private boolean subscript;
        private boolean allCaps;
        private boolean smallCaps;
        private ColorProperty color;
        private ColorProperty background;
        private final String fontName;
        private final int size;
        /** the font family code the font cache takes (4 Helvetica, 3 Courier, 6 Times, 7 Symbol) */
        private final int family;
        private int spacing;
        /**
         * 100 means unscaled, and neither constructor changes it.
         */
        private int scale = 100;
        /**
         * Neither constructor sets it, so it stays null and getLocale returns null.
         */
        private Locale locale;

        /**
         * Attributes of a character element, as the line layout builds them.
         */
        public CharFragment(boolean bold, boolean italic, boolean underline, boolean strikeout, ColorProperty color,
                ColorProperty background, String fontName, int size, int family, int spacing) {
            // With this constructor, superscript, subscript, allCaps and smallCaps stay false.
            this.bold = bold;
            this.italic = italic;
            this.underline = underline;
            this.strikeout = strikeout;
            this.color = color;
            this.background = background;
            this.fontName = fontName;
            this.size = size;
            this.family = family;
            this.spacing = spacing;
        }

        /**
         * Attributes for measuring a piece of text in one font.
         */
        public CharFragment(boolean bold, boolean italic, boolean underline, boolean strikeout, boolean superscript,
                boolean subscript, String fontName, int size, int family, ColorProperty color) {
            // This form leaves background null, spacing 0, allCaps and smallCaps false.
            this.bold = bold;
            this.italic = italic;
            this.underline = underline;
            this.strikeout = strikeout;
            this.superscript = superscript;
            this.subscript = subscript;
            this.fontName = fontName;
            this.size = size;
            this.family = family;
            this.color = color;
        }

        public boolean isBold() {
            return bold;
        }

        public boolean isItalic() {
            return italic;
        }

        public boolean isAllCaps() {
            return allCaps;
        }

        public boolean isSmallCaps() {
            return smallCaps;
        }

        public String getFontName() {
            return fontName;
        }

        /**
         * @return the font size in half points
         */
        public int getSize() {
            // Returns the same value as getFontSize; a 12-point font gives 24.
            return size;
        }

        /**
         * @return the font size in half points
         */
        public int getFontSize() {
            return size;
        }

        /**
         * @return the font family code, which the font cache takes as its family argument
         */
        public int getCharset() {
            // Returns the family code rather than a character set, for example 3 for Courier.
            return family;
        }

        public int getSpacing() {
            return spacing;
        }

        public int getScale() {
            return scale;
        }

        /**
         * @return the locale whose line break rules apply, or null for the default
         */
        public Locale getLocale() {
            return locale;
        }
    }
}
