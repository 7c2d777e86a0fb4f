package net.evsavo.env;

import java.awt.Font;
import java.awt.font.FontRenderContext;
import java.awt.font.LineBreakMeasurer;
import java.awt.font.TextAttribute;
import java.awt.font.TextLayout;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.lang.reflect.Method;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.text.BreakIterator;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;

import net.evsavo.document.FontAttributes;
import net.evsavo.util.StringUtil;
import net.evsavo.xmlreport.LineBreaker;
import net.evsavo.xmlreport.RunItems.FontFormatItem;
import net.evsavo.xmlreport.RunItems.TextItem;
import net.evsavo.xmlreport.RunItems.TextRunItem;
import net.evsavo.xmlreport.TextMeasurer;
import net.evsavo.xmlreport.TextMetrics;
import net.evsavo.xmlreport.EvsavoReports;

import org.apache.log4j.Logger;

import sun.font.CompositeFont;
import sun.font.Font2D;
import sun.font.PhysicalFont;

/**
 * Provide information about text from Java's AWT font classes.
 */
public class JavaTextMeasurer implements TextMeasurer {
    /**
     * Render context used for all measurements.
     */
    private FontRenderContext renderContext;
    private static Logger log = Logger.getLogger(JavaTextMeasurer.class);
    /**
     * This map is static and shared by every instance, so each font name is recorded and warned
     * about once until clear() is called.
     */
    private static Map<String, String> substitutedFonts = new HashMap<String, String>();
    /**
     * When this is null, substitution is detected only by comparing font names.
     */
    private static Method registeredFontsMethod = null;

    /**
     * Set by the property "synchronized=on". When set, calls to get font metrics are synchronized as they do not
     * appear to be thread safe.
     */
    private static boolean synchronizedLayout = false;
    /**
     * Keys have the form "name:style:size", for example "Arial:1:12" for 12pt bold Arial.
     */
    private Map<String, Font> fontCache = new HashMap<String, Font>();
    private List<Font> backupFonts;
    private List<String> backupFontNames = new ArrayList<String>();
    /**
     * These flags are static and are never reset, not even by clear(), so each warning is logged
     * once per JVM.
     */
    private static boolean smallCapsWarned = false;
    private static boolean scalingWarned = false;
    private static boolean spacingWarned = false;
    private static boolean hyphenationWarned = false;

    static {
        // The property is read after the reflective lookup, so if FontManager or its method is
        // missing, synchronizedLayout also stays false.
        try {
            Class hdlrCls = Class.forName("sun.font.FontManager");
            registeredFontsMethod = hdlrCls.getMethod("getRegisteredFonts");
            String param = EvsavoReports.getProperty("synchronized");
            if ((param != null) && param.equals("on"))
                synchronizedLayout = true;
        } catch (Exception ex) {
        }
    }

    public JavaTextMeasurer() {
        if (SystemWrapper.isAndroid())
            throw new UnsupportedOperationException("The Java line break engine is not supported on Android (no java.awt.* support)");

        // This context uses no transform, no antialiasing and fractional metrics; every
        // measurement in this class goes through it.
        renderContext = new FontRenderContext(null, false, true);

        // The property is a ';'-separated list with blank entries dropped, so " A ; ;B" gives
        // ["A","B"]. When it is absent or empty, two default names are used.
        String names = EvsavoWrapper.getProperty("check.for.glyphs.fontnames");
        if ((names != null) && (names.length() > 0)) {
            StringTokenizer tok = new StringTokenizer(names, ";", false);
            while (tok.hasMoreTokens()) {
                String str = tok.nextToken();
                str = str.trim();
                if (str.length() > 0)
                    backupFontNames.add(str);
            }
        } else {
            backupFontNames.add("MS Mincho");
            backupFontNames.add("Arial Unicode MS");
        }

        backupFonts = new ArrayList<Font>();
        for (int index = 0; index < backupFontNames.size(); index++) {
            String fontname = backupFontNames.get(index);
            try {
                backupFonts.add(getCachedFont(fontname, Font.PLAIN, 12));
            } catch (Exception e) {
                Diagnostics.trap();
                // Removing the name and stepping back keeps backupFonts and backupFontNames
                // index-aligned, which pickFontForText relies on.
                backupFontNames.remove(index);
                index--;
                log.warn("the backup font " + fontname + " threw an exception when loading. It is not used.", e);
            }
        }
    }

    @Override
    public void clear() {
        // After this, the backup lists are empty, so pickFontForText returns the requested name
        // unchanged. substitutedFonts is cleared for all instances.
        substitutedFonts.clear();
        fontCache.clear();
        backupFonts.clear();
        backupFontNames.clear();
    }

    /**
     * @return A new line breaker for a run of text.
     */
    @Override
    public LineBreaker createRunMeasurer() {
        return new JavaLineBreaker();
    }

    /**
     * Only setItems, breakLine and measureTwips are usable; prepare and measureRun throw.
     */
    private class JavaLineBreaker extends LineBreaker {
        private AttributedString attributedText;
        private AttributedCharacterIterator charIterator;
        private LineBreakMeasurer lineMeasurer;

        @Override
        public void setItems(ArrayList<TextRunItem> arrItems) {
            position = 0;
            items = arrItems;

            // Two buffers are built: the text as given, and the text the measurer sees with
            // all-caps applied and smart quotes replaced. Each quote replacement swaps one char
            // for one char.
            StringBuilder bufOriginal = new StringBuilder();
            StringBuilder bufForMeasurer = new StringBuilder();
            FontFormatItem format = null;
            for (TextRunItem itemOn : items) {
                if (itemOn instanceof FontFormatItem) {
                    format = (FontFormatItem) itemOn;
                    continue;
                }
                if (!(itemOn instanceof TextItem))
                    continue;
                String textOn = ((TextItem) itemOn).getText();
                bufOriginal.append(textOn);

                if ((format != null) && (format.isAllCaps()))
                    textOn = textOn.toUpperCase();

                // Width and character vary between the smart and non smart versions of quotes and apostrophes.
                textOn = textOn.replace('\u2018', '\'');
                textOn = textOn.replace('\u2019', '\'');
                textOn = textOn.replace('\u201c', '"');
                textOn = textOn.replace('\u201d', '"');
                bufForMeasurer.append(textOn);
            }

            fontName = bufOriginal.toString();
            text = bufForMeasurer.toString();
            length = text.length();
            // With no text, attributedText and lineMeasurer are not rebuilt.
            if (length == 0)
                return;

            attributedText = new AttributedString(text);

            Locale locale = null;
            FontFormatItem formatOn = null;
            int offsetFormatStart = 0;
            int textLength = 0;
            // A format's attributes apply from its position up to the next format and are applied
            // only when the switch happens. For [F1, "ab", F2, "cde"], F1 covers 0-2 in the loop
            // and F2 covers 2-5 after it. A format followed by no text adds nothing.
            for (TextRunItem itemOn : items) {
                if (itemOn instanceof TextItem) {
                    textLength += ((TextItem) itemOn).getText().length();
                    continue;
                }
                format = (FontFormatItem) itemOn;

                if (format.isSmallCaps() && (!smallCapsWarned)) {
                    log.warn("Small caps character formatting ignored by Java line breaking. Set \"line.break=internal\" in your properties file to enable support");
                    smallCapsWarned = true;
                }
                if ((format.getScaling() != 100) && (!scalingWarned)) {
                    log.warn("Character scaling ignored by Java line breaking. Set \"line.break=internal\" in your properties file to enable support");
                    scalingWarned = true;
                }
                if ((format.getSpacing() != 0) && (!spacingWarned)) {
                    log.warn("Character spacing ignored by Java line breaking. Set \"line.break=internal\" in your properties file to enable support");
                    spacingWarned = true;
                }

                // Only the first format's locale is used for line breaking.
                if (locale == null)
                    locale = format.getLocale();

                if ((formatOn != null) && (textLength > offsetFormatStart)) {
                    // we are switching fonts, so set that
                    attributedText.addAttribute(TextAttribute.WEIGHT, formatOn.isBold() ? TextAttribute.WEIGHT_BOLD : TextAttribute.WEIGHT_REGULAR, offsetFormatStart, textLength);
                    attributedText.addAttribute(TextAttribute.POSTURE, formatOn.isItalic() ? TextAttribute.POSTURE_OBLIQUE : TextAttribute.POSTURE_REGULAR, offsetFormatStart, textLength);
                    String fontname = FontAttributes.getFamilyName(formatOn.getFontName());
                    recordFontSubstitution(fontname, (Font) null);
                    attributedText.addAttribute(TextAttribute.FAMILY, fontname, offsetFormatStart, textLength);
                    // The size is getFontSize() halved, so 24 gives 12.0.
                    attributedText.addAttribute(TextAttribute.SIZE, formatOn.getFontSize() / 2.0f, offsetFormatStart, textLength);
                }
                formatOn = format;
                offsetFormatStart = textLength;
            }
            // This applies the last format to the text after it, which the loop never reaches.
            if ((formatOn != null) && (textLength > offsetFormatStart)) {
                // we are switching fonts, so set that
                attributedText.addAttribute(TextAttribute.WEIGHT, formatOn.isBold() ? TextAttribute.WEIGHT_BOLD : TextAttribute.WEIGHT_REGULAR, offsetFormatStart, textLength);
                attributedText.addAttribute(TextAttribute.POSTURE, formatOn.isItalic() ? TextAttribute.POSTURE_OBLIQUE : TextAttribute.POSTURE_REGULAR, offsetFormatStart, textLength);
                String fontname = FontAttributes.getFamilyName(formatOn.getFontName());
                recordFontSubstitution(fontname, (Font) null);
                attributedText.addAttribute(TextAttribute.FAMILY, fontname, offsetFormatStart, textLength);
                attributedText.addAttribute(TextAttribute.SIZE, formatOn.getFontSize() / 2.0f, offsetFormatStart, textLength);
            }

            charIterator = attributedText.getIterator();
            // If no format supplied a locale, the JVM default is used.
            if (locale == null)
                locale = Locale.getDefault();
            lineMeasurer = new LineBreakMeasurer(charIterator, BreakIterator.getLineInstance(locale), renderContext);
        }

        @Override
        protected void prepare() throws IOException, OutputLimitationException {
            throw new UnsupportedOperationException("not implemented");
        }

        @Override
        protected float measureRun(TextMetrics tblAll, FontFormatItem formatOn) throws IOException, OutputLimitationException {
            throw new UnsupportedOperationException("not implemented");
        }

        @Override
        public int getPosition() {
            return (lineMeasurer != null) ? lineMeasurer.getPosition() : 0;
        }

        @Override
        public int getLength() {
            return (charIterator != null) ? charIterator.getEndIndex() : 0;
        }

        @Override
        public TextMetrics breakLine(int twips, boolean noCharOk, boolean hyphenate) {
            if (hyphenate && (!hyphenationWarned)) {
                log.warn("Hyphenation ignored by Java line breaking. Set \"line.break=internal\" in your properties file to enable support");
                hyphenationWarned = true;
            }

            TextLayout tl;

            // When the synchronized property is on, layout runs under the TextLayout.class lock.
            if (synchronizedLayout) {
                synchronized (TextLayout.class) {
                    // Passing true makes nextLayout return null instead of forcing a partial word
                    // when nothing fits.
                    if (noCharOk)   //  allow empty data without an exception
                        tl = lineMeasurer.nextLayout(twips / 20f, charIterator.getEndIndex(), true);
                    else
                        tl = lineMeasurer.nextLayout(twips / 20f);
                }
            } else if (noCharOk)   //  allow empty data without an exception
                tl = lineMeasurer.nextLayout(twips / 20f, charIterator.getEndIndex(), true);
            else
                tl = lineMeasurer.nextLayout(twips / 20f);
            // A null layout, whether from nothing fitting or from the end of the text, becomes an
            // empty TextMetrics.
            if (tl == null)
                return new TextMetrics();
            return new TextMetrics(toTextMetrics(tl));
        }

        /**
         * Get the length in twips for this block of text.
         *
         * @param start - index of first character in text.
         * @param end   - index after the last character.
         * @return The length (in twips) of the text.
         */
        @Override
        public int measureTwips(int start, int end) {
            // TextLayout rejects zero-length text, so an empty range returns 0 before any layout
            // is built.
            if (start == end)
                return 0;

            if (synchronizedLayout) {
                synchronized (TextLayout.class) {
                    AttributedString asBlk = new AttributedString(attributedText.getIterator(), start, end);
                    TextLayout tl = new TextLayout(asBlk.getIterator(), renderContext);
                    // The advance in points is multiplied by 20 and truncated to twips, so 12.34pt
                    // gives 246.
                    return (int) (tl.getAdvance() * 20.0);
                }
            }

            AttributedString asBlk = new AttributedString(attributedText.getIterator(), start, end);
            TextLayout tl = new TextLayout(asBlk.getIterator(), renderContext);
            return (int) (tl.getAdvance() * 20.0);
        }
    }

    /**
     * Measure the specified text as a single line.
     *
     * @param text     - What you want measured.
     * @param fontname - Font name, with font attributes.
     * @param fontsize - In points.
     * @param fonttype - Not used.
     * @return TextMetrics - The metrics of the text.
     * @throws java.io.IOException if there is an error getting the font.
     */
    @Override
    public TextMetrics measureText(String text, String fontname, float fontsize, int fonttype)
            throws IOException {
        // The point size is truncated to an int, so 10.5 is measured as 10.
        Font font = getCachedFont(fontname, Font.PLAIN, (int) fontsize);
        recordFontSubstitution(fontname, font);

        if (synchronizedLayout) {
            // This path locks JavaTextMeasurer.class, not TextLayout.class.
            synchronized (JavaTextMeasurer.class) {
                return new TextMetrics(toTextMetrics(new TextLayout(text, font, renderContext)));
            }
        }

        return new TextMetrics(toTextMetrics(new TextLayout(text, font, renderContext)));
    }

    private Font getCachedFont(String fontname, int style, int fontsize) {
        // Style and size are part of the key, so each combination gets its own Font.
        String fullname = fontname + ':' + style + ':' + fontsize;
        Font font = fontCache.get(fullname);
        if (font != null)
            return font;
        font = new Font(fontname, style, fontsize);
        fontCache.put(fullname, font);
        return font;
    }


    /**
     * Determine the width of the specified text.
     *
     * @param fontname - Font name, with font attributes.
     * @param fontsize - In points.
     * @param fonttype - Not used.
     * @param style    - Style bit mask.
     * @param str      - the text to measure.
     * @param trim     - True to trim leading and trailing whitespace before measuring.
     * @return The width.
     * @throws java.io.IOException if there is an error getting the font.
     */
    @Override
    public float measureWidth(String fontname, float fontsize, int fonttype, int style, String str, boolean trim)
            throws IOException {
        Font fnt = getCachedFont(fontname, style, (int) fontsize);
        recordFontSubstitution(fontname, fnt);
        if (trim)
            str = str.trim();

        // The width is the string's bounds in points under renderContext.
        Rectangle2D rect = fnt.getStringBounds(str, renderContext);
        return (float) rect.getWidth();
    }

    /**
     * Pick the font to use for the specified string. If the requested font can display all its non-ASCII characters
     * it is returned, otherwise the backup font that can display the most of them.
     *
     * @param fontname - the requested font name.
     * @param text     - the chars to check all font glyphs for.
     * @return - the best font to use for the specified text.
     */
    @Override
    public String pickFontForText(String fontname, String text) {
        if (backupFonts.size() == 0) {
            Diagnostics.trap();
            return fontname;
        }

        // A string made only of ASCII and 0xF0xx characters returns the requested name without
        // loading any font.
        boolean allAscii = true;
        for (int ind = 0; ind < text.length(); ind++) {
            char ch = text.charAt(ind);
            if (ch <= 127)
                continue;

            // characters in the 0xF0xx range are not counted as non-ASCII
            if ((ch & 0xff00) == 0xf000)
                continue;

            allAscii = false;
            break;
        }
        if (allAscii)
            return fontname;

        boolean allInFont = true;
        try {
            Font font = getCachedFont(fontname, Font.PLAIN, 12);
            // The scan steps by code point so that a surrogate pair is tested as one character.
            // Unlike the scan above, 0xF0xx characters are tested here.
            for (int ind = 0; ind < text.length(); ind += StringUtil.codePointLength(text, ind)) {
                int ch = StringUtil.codePointAt(text, ind);
                if ((ch > 127) && (!font.canDisplay(ch))) {
                    allInFont = false;
                    break;
                }
            }
            if (allInFont)
                return fontname;

            // check backups
            int[] count = new int[backupFonts.size()];
            for (int ind = 0; ind < text.length(); ind += StringUtil.codePointLength(text, ind)) {
                int ch = StringUtil.codePointAt(text, ind);
                if (ch <= 127)
                    continue;

                for (int chk = 0; chk < count.length; chk++)
                    if (backupFonts.get(chk).canDisplay(ch))
                        count[chk]++;
            }
            // Ties go to the earlier backup: counts {3,5,5} pick index 1. If every count is 0, the
            // first backup is returned.
            int num = count[0];
            String rtn = backupFontNames.get(0);
            for (int chk = 1; chk < count.length; chk++)
                if (count[chk] > num) {
                    num = count[chk];
                    rtn = backupFontNames.get(chk);
                }
            return rtn;
        } catch (Exception e) {
            // Any failure falls back to the requested name.
            Diagnostics.trap();
            return fontname;
        }
    }

    /**
     * Test if we have a valid font for rendering. This implementation always returns true.
     *
     * @param fontname - name of font.
     * @return True.
     */
    @Override
    public boolean hasFont(String fontname) {
        return true;
    }

    /**
     * Call this with each font found on a report. It will record any substitutions for it.
     *
     * @param fontname    the font name.
     * @param logicalFont the font returned by Java for the fontname.
     */
    private void recordFontSubstitution(String fontname, Font logicalFont) {
        // The first call for a name wins; later calls with a real Font do not update the entry.
        if (substitutedFonts.containsKey(fontname))
            return;

        // A null font records the name as its own substitute and is then loaded as 12pt plain for
        // the check.
        substitutedFonts.put(fontname, (logicalFont == null) ? fontname : logicalFont.getFontName());
        if (logicalFont == null)
            logicalFont = getCachedFont(fontname, Font.PLAIN, 12);
        if (registeredFontsMethod == null) {
            // Without FontManager, a substitution is assumed whenever Java's face name differs
            // from the request.
            if (!logicalFont.getFontName().equals(fontname))
                log.warn("The requested font '" + fontname + "' does not exist on this system. Substituting the font '" + logicalFont.getFontName() + "'");
            return;
        }

        try {
            // The method is static, hence the null target. A composite font whose name matches the
            // logical font is reported by its first physical slot.
            Font2D[] allFonts = (Font2D[]) registeredFontsMethod.invoke(null);
            for (Font2D font2D : allFonts) {
                if (!(font2D instanceof CompositeFont))
                    continue;
                if (!font2D.getFontName(Locale.getDefault()).equals(logicalFont.getFontName()))
                    continue;

                PhysicalFont physicalFont = ((CompositeFont) font2D).getSlotFont(0);
                log.warn("The requested font '" + fontname + "' does not exist on this system. Substituting the font '" + physicalFont.getFamilyName(Locale.getDefault()) + "'");
                return;
            }
        } catch (Exception ex) {
            Diagnostics.trap();
            // After one failure, the method is dropped, so all later calls use the name
            // comparison.
            registeredFontsMethod = null;
            log.warn("Exception calling FontManager.getRegisteredFonts()", ex);
        }
    }

    /**
     * Translate Java's TextLayout to our TextMetrics.
     *
     * @param src - Java's TextLayout.
     * @return the metrics of the layout.
     */
    private TextMetrics toTextMetrics(TextLayout src) {
        TextMetrics rtn = new TextMetrics();
        if (synchronizedLayout) {
            // When the property is on, the values are read under the same TextLayout.class lock
            // that breakLine uses.
            synchronized (TextLayout.class) {
                rtn.setAdvance(src.getAdvance());
                rtn.setCharacterCount(src.getCharacterCount());
                rtn.setAscent(src.getAscent());
                rtn.setDescent(src.getDescent());
                rtn.setLeading(src.getLeading());
            }
            return rtn;
        }

        rtn.setAdvance(src.getAdvance());
        rtn.setCharacterCount(src.getCharacterCount());
        rtn.setAscent(src.getAscent());
        rtn.setDescent(src.getDescent());
        rtn.setLeading(src.getLeading());
        return rtn;
    }
}
