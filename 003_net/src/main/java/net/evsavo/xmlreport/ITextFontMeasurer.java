package net.evsavo.xmlreport;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import net.evsavo.document.element.ElementChar;
import net.evsavo.env.DebugTrace;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.env.EvsavoWrapper;
import net.evsavo.env.iText.FontLoader;

import org.apache.log4j.Logger;

/**
 * Measures text with FontLoader fonts, kept in a per-instance font cache. It also keeps a list of
 * fallback fonts for text the requested font can't display.
 */
public class ITextFontMeasurer implements FontMeasurer {

    /**
     * Static, so a font is warned about at most once across all instances until a reset clears the
     * map for every instance.
     */
    private static Map warnedFonts = new HashMap();
    /**
     * Cache for all of the fonts we create.
     */
    private Map fontCache;
    /**
     * Parallel to fallbackFontNames: index i in one list matches index i in the other.
     * selectFallbackFont relies on this pairing.
     */
    private List fallbackMeasurers;
    private List fallbackFontNames = new ArrayList();

    /**
     * log for debugging.
     */
    private static Logger logger = Logger.getLogger(ITextFontMeasurer.class);

    /**
     * Builds a new measurer object.
     */
    public ITextFontMeasurer() {
        fontCache = new HashMap();

        // If the iText classes are absent, the classpath message is logged and the error is
        // rethrown, so construction fails.
        try {
            ProcessPdf.loadFonts(1);
        } catch (NoClassDefFoundError ex) {
            synchronized (this) {
                String msg = EvsavoReports.getResource("error.itext", System.getProperty("java.class.path"));
                logger.fatal(msg, ex);
                System.err.println(msg);
            }
            throw ex;
        }

        String names = EvsavoWrapper.getProperty("check.for.glyphs.fontnames");
        if (names == null || names.trim().length() == 0) {
            fallbackFontNames.add("MS Mincho");
            fallbackFontNames.add("Arial Unicode MS");
        } else if (!names.toLowerCase().trim().equals("no")) {
            DebugTrace.trace();
            StringTokenizer toker = new StringTokenizer(names, ";", false);
            while (toker.hasMoreTokens()) {
                String token = toker.nextToken().trim();
                if (token.length() > 0)
                    fallbackFontNames.add(token);
            }
        }
        fallbackMeasurers = new ArrayList();
        // A fallback that fails to load is removed from the names, and no measurer is added for
        // it, which keeps both lists aligned. i is decremented so the name that moved into slot i
        // is not skipped.
        for (int i = 0; i < fallbackFontNames.size(); i++) {
            String fontname = (String) fallbackFontNames.get(i);
            try {
                FontLoader sc = FontLoader.loadFont(fontCache, fontname, 12f, 4, 0);
                fallbackMeasurers.add(sc);
            } catch (Exception ex) {

                DebugTrace.trace();
                fallbackFontNames.remove(i);
                i--;
                logger.warn("the backup font " + fontname + " threw an exception when loading. It is not used.", ex);
                continue;
            }
        }
    }

    /**
     * Clears the shared warned-font map and also this instance's fallback lists. After a reset,
     * selectFallbackFont returns the given name unchanged.
     */
    @Override
    public void reset() {
        warnedFonts.clear();
        fontCache.clear();
        fallbackMeasurers.clear();
        fallbackFontNames.clear();
    }

    /**
     * Create and returns a paragraph formatter.
     *
     * @return Paragraph formatter.
     */
    @Override
    public LineBreaker createParaFormatter() {
        return new ParaFormatterIText();
    }

    /**
     * Get the information about a font for use in determining the height of a row.
     *
     * @param strTest
     * @param fontName
     * @param fontSize
     * @param encoding
     * @return The BoxStyle is returned with as much as possible filled in (note not the width/height).
     * @throws java.io.IOException
     * @throws OutputLimitationException
     */
    @Override
    public BoxStyle getFontMetrics(String strTest, String fontName, float fontSize, int encoding)
            throws IOException, OutputLimitationException {
        // Metrics 9, 10 and 11 become the left, top and right margins, stored as absolute values.
        // Opacity receives the measured string and level the character count.
        net.evsavo.env.iText.FontLoader fontInfo = net.evsavo.env.iText.FontLoader.loadFont(fontCache, fontName, fontSize, encoding, 0);

        BoxStyle box = new BoxStyle();
        box.setLeftMargin(Math.abs(fontInfo.getFontDescriptor(9, fontSize)));
        box.setTopMargin(Math.abs(fontInfo.getFontDescriptor(10, fontSize)));
        box.setRightMargin(Math.abs(fontInfo.getFontDescriptor(11, fontSize)));

        float opacity = fontInfo.getStringWidth(strTest, fontSize);
        box.setOpacity(opacity);
        box.setLevel(strTest.length());

        return box;
    }

    /**
     * Measure a string of character.
     *
     * @param fontName
     * @param fontSize
     * @param encoding
     * @param styles
     * @param str
     * @param trim     true if whitespace should be trimmed off before measuring.
     * @return Width.
     * @throws java.io.IOException
     * @throws OutputLimitationException
     */
    @Override
    public float measureWidth(String fontName, float fontSize, int encoding, int styles, String str,
                                     boolean trim) throws IOException, OutputLimitationException {
        net.evsavo.env.iText.FontLoader fontInfo = net.evsavo.env.iText.FontLoader.loadFont(fontCache, fontName, fontSize, encoding, styles);

        // trim removes leading and trailing characters at or below a space before measuring.
        String txt = trim ? str.trim() : str;
        return fontInfo.getStringWidth(txt, fontSize);
    }

    /**
     * Given a string of text and a primary font, this looks for a fallback font that can display it.
     *
     * @param fontName
     * @param text  Text that has to be displayed.
     * @return Font name, could be the same as input.
     */
    @Override
    public String selectFallbackFont(String fontName, String text) {
        // No fallbacks are available, either because none loaded or because reset was called.
        if (fallbackMeasurers.size() == 0) {
            DebugTrace.trace();
            return fontName; // can't test if we don't have any fallback fonts
        }

        // litmus test: if nothing beyond ASCII then our original font probably works
        boolean latin1 = true;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // For example 'A' (0x41) and 0xF041 pass, but 'é' (0xE9) fails and leads to a glyph
            // check.
            if (c <= 127 || (c & 0xFF00) == 0xF000)
                continue; // ASCII and symbol-font characters (0xF000-0xF0FF) pass the test.
            latin1 = false;
            break;
        }
        if (latin1)
            return fontName; // litmus test passed so we don't need to check

        // see if primary font supports all chars we need (if it does, no change)
        boolean itSupported = true;
        try {
            // Loaded at 12 points with encoding 4 and no styles, only to test glyphs. Every
            // character above 127 must have a glyph for fontName to be kept.
            net.evsavo.env.iText.FontLoader measurer = net.evsavo.env.iText.FontLoader.loadFont(fontCache, fontName, 12f, 4, 0);
            for (int i = 0; i < text.length(); i++) {
                char c = text.charAt(i);
                if (c <= 127)
                    continue; // anything less than this will be supported in the font.
                if (!measurer.hasChar(c)) {
                    itSupported = false;
                    break;
                }
            }
            if (itSupported)
                return fontName; // original font has all the characters we need

            // check the fallback fonts until we find one with all the characters we need
            int[] matches = new int[fallbackMeasurers.size()];
            for (int i = 0; i < text.length(); i++) {
                char c = text.charAt(i);
                if (c <= 127) // anything less than this will be supported in every font.
                    continue;
                // look for whichever font has the most characters in it, if any have any characters
                for (int j = 0; j < matches.length; j++)
                    if (((FontLoader) fallbackMeasurers.get(j)).hasChar(c))
                        matches[j]++;
            }
            // use the fallback font that had the most
            int max = matches[0];
            String maxName = (String) fallbackFontNames.get(0);
            for (int j = 1; j < matches.length; j++)
                if (matches[j] > max) {
                    max = matches[j];
                    maxName = (String) fallbackFontNames.get(j);
                }
            return maxName;
        } catch (Exception ex) {
            // a font could not be loaded or tested
            DebugTrace.trace();
            // Any failure while loading or testing keeps the given font.
            return fontName;
        }
    }

    /**
     * Paragraph formatter that measures text with the iText fonts.
     *
     */
    private class ParaFormatterIText extends LineBreaker {

        /**
         * Sets the items and builds the original and the displayed text of the paragraph.
         */
        @Override
        public void setItems(ArrayList items) {
            // Resets the position and drops the cached widths so that measure recomputes for the
            // new items.
            position = 0;
            this.items = items;

            StringBuilder sb = new StringBuilder(); // our original string.
            StringBuilder sb2 = new StringBuilder(); // the displayed string, altered for all caps and symbol-font characters.
            ValueTypes.Format format = null;

            for (Iterator iter = items.iterator(); iter.hasNext(); ) {
                ValueTypes.Base next = (ValueTypes.Base) iter.next();
                if (next instanceof ValueTypes.Format)
                    format = (ValueTypes.Format) next;
                else if (next instanceof ValueTypes.Text) {
                    String txt = ((ValueTypes.Text) next).getText();
                    sb.append(txt);
                    if (format != null && format.isAllCaps())
                        txt = txt.toUpperCase();
                    for (int i = 0; i < txt.length(); i++) {
                        char c = txt.charAt(i);
                        // One output character per input character. A symbol-area character keeps
                        // only its low byte, for example 0xF041 becomes 0x41.
                        if ((c & 0xFF00) == 0xF000)
                            sb2.append((char) (c & 0xFF));
                        else
                            sb2.append(c);
                    }
                }
            }
            name = sb.toString();
            text = sb2.toString();
            end = sb2.length();

            // A null value marks the widths as stale, so the next measure call computes them.
            widths = null;
        }

        @Override
        protected void measure() throws IOException, OutputLimitationException {
            // Widths are computed once per setItems.
            if (widths != null)
                return;

            // Holds one width per displayed character.
            widths = new float[end];

            Iterator itemIter = items.iterator();
            ValueTypes.Format format = null;
            ValueTypes.Format lastFormat = null;

            int curChar = 0;
            net.evsavo.env.iText.FontLoader ourFontInfo = null;
            net.evsavo.env.iText.FontLoader caprFontInfo = null;
            boolean needFont = true;
            float lastOurFontSize = 0f;
            float caprFontSize = 0f;
            float scale = 0f;
            float spacing = 0f;
            int strStart = 0;
            float accumWidth = 0f;
            for (int i = 0; i < end; i++) {
                // Reads items until the text item covering character i has been consumed. curChar
                // is the number of text characters read so far. A format item met on the way
                // forces the font check below.
                while (curChar <= i && itemIter.hasNext()) {
                    ValueTypes.Base base = (ValueTypes.Base) itemIter.next();
                    if (base instanceof ValueTypes.Format) {
                        lastFormat = format;
                        format = (ValueTypes.Format) base;
                        needFont = true;
                    } else
                        curChar += ((ValueTypes.Text) base).getText().length();
                }
                if (needFont) {
                    // A new font is built only on a change of face, size or encoding, or on a
                    // switch into small caps. Otherwise the current font is kept, and only scale
                    // and spacing are refreshed.
                    if (ourFontInfo == null || lastFormat == null ||
                            !format.getFontName().equals(lastFormat.getFontName()) ||
                            (format.isSmallCaps() && !lastFormat.isSmallCaps()) ||
                            format.getFontSize() != lastFormat.getFontSize() ||
                            format.getEncoding() != lastFormat.getEncoding()) {
                        int styles = 0;
                        if (format.isBold())
                            styles |= 1;
                        if (format.isItalic())
                            styles |= 2;

                        // Example: a format size of 24 gives fonts built and measured at 12.
                        float fs = format.getFontSize() / 2f; // measure at half size
                        lastOurFontSize = fs;
                        ourFontInfo = net.evsavo.env.iText.FontLoader.loadFont(fontCache, format.getFontName(), fs, format.getEncoding(), styles);
                        caprFontSize = fs;
                        caprFontInfo = null;
                        if (format.isSmallCaps()) {
                            // smaller font for the lower case letters shown as capitals
                            caprFontSize = ElementChar.reduceFontSizeForSmallCaps(format.getFontSize()) / 2f;
                            caprFontInfo = net.evsavo.env.iText.FontLoader.loadFont(fontCache, format.getFontName(), caprFontSize, format.getEncoding(), styles);
                        }
                        // Widths come from measuring a growing prefix starting at strStart. Each
                        // character's width is the growth over the previous prefix, so accumWidth
                        // must restart at zero with the new font. Example: prefix widths of 5, 11
                        // and 18 give character widths of 5, 6 and 7.
                        strStart = i;
                        accumWidth = 0f; // starting anew
                    }
                    // Scale is a percentage: 100 leaves widths unchanged and 150 widens them by
                    // half. Spacing is divided by 20, so 40 adds 2 to every non-zero width.
                    scale = format.getCharScale() / 100f;
                    spacing = format.getCharSpacing() / 20f;
                    needFont = false;
                }

                boolean failedMeasurement = false;
                float width = 0f;
                char testChar = text.charAt(i);
                if (Character.isLetterOrDigit(testChar)) {
                    // a letter or digit measured as zero width gets twice the width of a space
                    width = ourFontInfo.getCharWidth(testChar, lastOurFontSize);
                    if (width <= 0) {
                        failedMeasurement = true;
                        width = accumWidth + ourFontInfo.getCharWidth(' ', lastOurFontSize) * 2;
                        // Logged once per font name, shared across all measurers.
                        if (!warnedFonts.containsKey(format.getFontName())) {
                            warnedFonts.put(format.getFontName(), format.getFontName());
                            logger.warn("font " + format.getFontName() + " returns zero width for " +
                                    "some glyphs. Using 2x width of space for those glyphs");
                        }
                    }
                }
                if (!failedMeasurement) {
                    // A lowercase letter in small caps is measured as its capital in the smaller
                    // font. That width is added to the running total instead of re-measuring the
                    // prefix.
                    if (format.isSmallCaps() && Character.isLowerCase(testChar))
                        width = accumWidth + caprFontInfo.getCharWidth(Character.toUpperCase(testChar), caprFontSize);
                    else
                        width = ourFontInfo.getStringWidth(text.substring(strStart, i + 1), lastOurFontSize);
                }
                // A character that adds no width stays at 0 and does not get spacing.
                if (width - accumWidth == 0)
                    widths[i] = 0f;
                else
                    widths[i] = (width - accumWidth) * scale + spacing;
                // Carries the prefix total forward to the next character.
                accumWidth = width;
            }
        }

        /**
         * Returns the width of a hyphen in this format's font at half size. It also raises the
         * line's left, top and right margins to at least this font's metrics 9, 10 and 11, taken
         * as absolute values.
         */
        @Override
        protected float measureFormat(BoxStyle lineStyle, ValueTypes.Format format)
                throws IOException, OutputLimitationException {
            int styles = 0;
            if (format.isBold())
                styles |= 1;
            if (format.isItalic())
                styles |= 2;

            float fs = format.getFontSize() / 2f; // measure at half size
            net.evsavo.env.iText.FontLoader si = net.evsavo.env.iText.FontLoader.loadFont(fontCache, format.getFontName(), fs, format.getEncoding(), styles);
            float width = si.getCharWidth('-', fs);
            lineStyle.setLeftMargin(Math.max(lineStyle.getLeftMargin(), Math.abs(si.getFontDescriptor(9, fs))));
            lineStyle.setTopMargin(Math.max(lineStyle.getTopMargin(), Math.abs(si.getFontDescriptor(10, fs))));
            lineStyle.setRightMargin(Math.max(lineStyle.getRightMargin(), Math.abs(si.getFontDescriptor(11, fs))));
            return width;
        }
    }
}
