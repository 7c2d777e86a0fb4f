package net.evsavo.xmlreport;

import java.util.Locale;

/**
 * Runs for measuring.
 */
public class TextRuns {
    /**
     * An item in the list. Subclasses: FontFormatItem (change font) and TextItem.
     */
    public static class TextRunItem {
        protected boolean flagged = false;

    }


    /**
     * A font format item - change the font, size, etc.
     */
    public static class FontFormatItem extends TextRunItem {
        private boolean bold; // bold or not
        private boolean italic; // italic or not
        private boolean smallCaps; // small caps or not
        private boolean allCaps; // all caps or not
        private int scaling;
        private int spacing;
        private String fontName; // The name of the font to use
        private int fontSize;
        private int fontType; // The type of the font to use
        private Locale locale;

        /**
         * Creates a new instance of FontFormatItem with passed in information.
         *
         * @param bold      True for bold font, false if not.
         * @param italic    True for italic font, false if not.
         * @param smallCaps small caps font
         * @param allCaps   true if all caps is on.
         * @param scaling   The scaling to draw at.
         * @param spacing   The spacing offset.
         * @param fontName  The name of the font to use.
         * @param fontSize  The size of the font to use.
         * @param fontType  The type of the font to use.
         * @param locale    The locale used to draw the string, null for the default locale.
         */
        public FontFormatItem(boolean bold, boolean italic, boolean smallCaps, boolean allCaps, int scaling, int spacing,
                              String fontName, int fontSize, int fontType, Locale locale) {
            this.bold = bold;
            this.italic = italic;
            this.smallCaps = smallCaps;
            this.allCaps = allCaps;
            this.scaling = scaling;
            this.spacing = spacing;
            this.fontName = fontName;
            this.fontSize = fontSize;
            this.fontType = fontType;
            // Locale is never null after construction; a null argument takes the default locale
            // current at this moment, so a later change of the default does not alter this item.
            this.locale = (null != locale ? locale : Locale.getDefault());
        }

        public boolean isBold() {
            return bold;
        }

        public boolean isItalic() {
            return italic;
        }

        public boolean isSmallCaps() {
            return smallCaps;
        }

        public boolean isAllCaps() {
            return allCaps;
        }

        public int getScaling() {
            return scaling;
        }

        public int getSpacing() {
            return spacing;
        }

        public String getFontName() {
            return fontName;
        }

        public int getFontSize() {
            return fontSize;
        }

        public int getFontType() {
            return fontType;
        }

        public Locale getLocale() {
            return locale;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            // Compares getClass() rather than using instanceof, so an instance of a subclass never
            // equals a plain FontFormatItem and equals stays symmetric.
            if (o == null || getClass() != o.getClass()) return false;

            FontFormatItem format = (FontFormatItem) o;

            if (bold != format.bold) return false;
            if (italic != format.italic) return false;
            if (smallCaps != format.smallCaps) return false;
            if (allCaps != format.allCaps) return false;
            if (scaling != format.scaling) return false;
            if (spacing != format.spacing) return false;
            if (fontSize != format.fontSize) return false;
            if (fontType != format.fontType) return false;
            // fontName may be null; two items with null names count as equal.
            if (fontName != null ? !fontName.equals(format.fontName) : format.fontName != null) return false;
            if (locale != null ? !locale.equals(format.locale) : format.locale != null) return false;

            return true;
        }

        @Override
        public int hashCode() {
            // Hashes exactly the fields compared in equals, so equal items hash equally and can
            // serve as map keys; each boolean counts 1 or 0 and every step multiplies by 31.
            int result = (bold ? 1 : 0);
            result = 31 * result + (italic ? 1 : 0);
            result = 31 * result + (smallCaps ? 1 : 0);
            result = 31 * result + (allCaps ? 1 : 0);
            result = 31 * result + scaling;
            result = 31 * result + spacing;
            result = 31 * result + (fontName != null ? fontName.hashCode() : 0);
            result = 31 * result + fontSize;
            result = 31 * result + fontType;
            result = 31 * result + (locale != null ? locale.hashCode() : 0);
            return result;
        }

    }

    /**
     * Text that is drawn.
     */
    public static class TextItem extends TextRunItem {
        private String text;

        /**
         * Creates a new text item.
         *
         * @param text The text.
         */
        public TextItem(String text) {
            // LineBreaker takes the length of this text as the number of characters the item
            // covers, so it must be non-null there.
            this.text = text;
        }

        public String getText() {
            return text;
        }
    }
}
