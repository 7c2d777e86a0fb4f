/*
 * Measures text with java.awt fonts for the report engine: string widths, single-layout metrics,
 * fallback fonts for characters the requested font cannot draw, and line breaking of whole
 * paragraphs. Fonts are built once per name, style and whole-point size and kept in a per-instance
 * cache. A static map records every family name already seen, so a missing font is reported only
 * once until flush() clears it. Paragraph work goes through ParaFormatterJava: init() turns the
 * run list into an AttributedString with a LineBreakMeasurer, then nextLine() takes successive
 * lines and getWidth() measures sub-ranges. Layout calls run under class-level locks shared by all
 * instances.
 */
package net.evsavo.env;

import java.awt.Font;
import java.awt.font.FontRenderContext;
import java.awt.font.LineBreakMeasurer;
import java.awt.font.TextLayout;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;

import net.evsavo.xmlreport.ParaFormatter;
import net.evsavo.xmlreport.ReportOutput;
import net.evsavo.xmlreport.Runs.Base;
import net.evsavo.xmlreport.Runs.Format;
import net.evsavo.xmlreport.Runs.Text;
import net.evsavo.xmlreport.TextMetrics;

import org.apache.log4j.Logger;

import sun.font.CompositeFont;
import sun.font.Font2D;
import sun.font.PhysicalFont;

/**
 * <p>Works with the Java engine to compute where to break lines, using the java.awt font metrics.</p>
 * <p/>
 * <p>We load and cache the fonts in a local font cache, which is used to compute text widths.</p>
 */
@SuppressWarnings({"JavaDoc", "unchecked", "RedundantIfStatement", "RedundantCast", "ReuseOfLocalVariable", "UnusedDeclaration"})
public class FontLineBreaker implements ReportOutput {
    /**
     * the render context used for all measuring (no antialiasing, fractional metrics).
     */
    private FontRenderContext renderContext;


    /**
     * The default logging point for the Engine.
     */
    private static Logger log = Logger.getLogger(FontLineBreaker.class);

    /**
     * Each warning about formatting ignored by Java line breaking is logged only once.
     */
    private static boolean smallCapsWarned;
    // These flags are static, so each warning appears once per JVM across all instances, and
    // nothing resets them, not even flush().
    private static boolean scalingWarned;
    private static boolean spacingWarned;
    private static boolean hyphenWarned;

    /**
     * the font names we have used, mapped to the name of the font Java actually uses for them.
     * This cache is global to the app and is emptied by flush().
     */
    private static Map fontNames;

    static {
        // The map is static and shared by every instance: a font one breaker has reported is not
        // reported again by another, and flush() on any instance clears the map for all of them.
        fontNames = new HashMap();
    }

    /**
     * sun.font.FontManager.getRegisteredFonts(), loaded via reflection. null if it is not available.
     */
    private static java.lang.reflect.Method registeredFontsMethod;

    static {
        // The method is looked up by reflection so the class still loads when sun.font.FontManager
        // or getRegisteredFonts() is missing. Any failure leaves the field null, and recordFont
        // then falls back to comparing font names.
        registeredFontsMethod = null;
        try {
            Class cls = Class.forName("sun.font.FontManager");
            registeredFontsMethod = cls.getMethod("getRegisteredFonts");
            } catch (Exception e) {
            }
        }


    /**
     * The fonts we have created, keyed by name:style:size.
     */
    private Map fontCache;


    /**
     * fonts to check for glyphs in
     */
    private List glyphFonts;
    /**
     * names of the fonts to check for glyphs in
     */
    private List fallbackFonts;


    // Refuses to run on Android. It then builds the fallback list from the semicolon-separated
    // check.for.glyphs.fontnames property, dropping blank entries, or uses two fixed names when
    // the property is unset, and loads each font at 12pt plain. fallbackFonts and glyphFonts must
    // stay index-aligned: a name whose load throws is removed, and i is stepped back so the
    // following name is not skipped.
    public FontLineBreaker() {
        if (SystemWrapper.isAndroid())
            throw new UnsupportedOperationException("The Java line break engine is not supported on Android (no java.awt.* support)");

        fontCache = new HashMap();
        fallbackFonts = new ArrayList();

        renderContext = new FontRenderContext(null, false, true);

        // in Java, we can look for a default glyph handler set of fonts to check.
        String checkGlyph = EvsavoWrapper.getProperty("check.for.glyphs.fontnames");
        if (checkGlyph != null && checkGlyph.length() > 0) {
            StringTokenizer st = new StringTokenizer(checkGlyph, ";", false);
            while (st.hasMoreTokens()) {
                String str = st.nextToken();
                str = str.trim();
                if (str.length() > 0)
                    fallbackFonts.add(str);
                }
            }

        // if not set we default to 2 safe bets
        else {
            fallbackFonts.add("MS Mincho");
            fallbackFonts.add("Arial Unicode MS");
            }

        java.awt.Font font;
        glyphFonts = new ArrayList();
        for (int i = 0; i < fallbackFonts.size(); i++)
            {
            String name = (String) fallbackFonts.get(i);
            try {
                font = getFont(name, java.awt.Font.PLAIN, 12);
                glyphFonts.add(font);
                } catch (Exception e) {
                BugException.ignore();
                fallbackFonts.remove(i--);
                log.warn("the backup font " + name + " threw an exception when loading. It is not used.", e);
                }
            }
        }


    /**
     * Called when the engine is done with it.<br>
     * Releases the cached fonts and font names.
     */
    @Override
    public void flush() {
        // After this, getProperty finds no glyph fonts and returns the requested name unchanged,
        // and getFont rebuilds fonts as they are requested.
        fontNames.clear();
        fontCache.clear();
        glyphFonts.clear();
        fallbackFonts.clear();
        }


    @Override
    public ParaFormatter getContext() {
        // Each call returns a new formatter that shares this breaker's font caches and render
        // context.
        return new ParaFormatterJava();
        }


    @Override
    public TextMetrics openElement(String font, String name, float size, int style) throws java.io.IOException {
        // The size is truncated to a whole point, so 10.5 builds a 10pt font. The text laid out is
        // the font argument, drawn in the family given by name.
        java.awt.Font fn = getFont(name, java.awt.Font.PLAIN, (int) size);
        recordFont(name, fn);

        synchronized (FontLineBreaker.class) {
            return new TextMetrics(toTextMetrics(new TextLayout(font, fn, renderContext)));
            }
        }


    /**
     * Get a Font from cache or instantiate one and put it in cache.
     *
     * @param font the name of the font
     * @param i    the style of the font
     * @param size the size, in points, of the font
     * @return the Font we need to draw with
     */
    private java.awt.Font getFont(String font, int i, int size) {
        // For family "X", bold, size 12, the key is "X:1:12". Java builds a Font even for an
        // unknown name, so the cache can hold a substituted font under the requested name.
        String key = font + ':' + i + ':' + size;
        java.awt.Font fn = (java.awt.Font) fontCache.get(key);
        if (fn != null)
            return fn;

        fn = new java.awt.Font(font, i, size);
        fontCache.put(key, fn);
        return fn;
        }


    /**
     * Get width of a string in points.
     *
     * @param font     Name of font to use for the string.
     * @param size     font size in points. ie, 12f
     * @param size72th not used.
     * @param style    style is fontStyle of Font: PLAIN, BOLD, ITALIC, or BOLD+ITALIC
     * @param str      string to be sized.
     * @param trim     if true, the string is trimmed before it is sized.
     * @return width in points
     */
    @Override
    public float computeWidth(String font, float size, int size72th, int style, String str, boolean trim)
            throws java.io.IOException {
        // The width is the logical bounds width in points at the truncated integer size; trimming
        // happens after the font is recorded.
        java.awt.Font fn = getFont(font, style, (int) size);
        recordFont(font, fn);
        if (trim)
            str = str.trim();
        return (float) fn.getStringBounds(str, renderContext).getWidth();
        }


    /**
     * Get the best fit alternate font to the current font. This is catching cases where the HTML or doc required a CJK font
     * but the system does not have that font. If the requested font can display the text, the original font name is returned.
     *
     * @param fontName the original font name
     * @param str      string to be displayed.
     */
    @Override
    public String getProperty(String fontName, String str) {
        // No fallback fonts were loaded, or flush() has run, so there is nothing to compare
        // against.
        if (glyphFonts.size() == 0) {
            BugException.ignore();
            return fontName;
            }

        // quick check for latin text (and the 0xF0xx symbol range) first
        boolean all = true;
        // Characters up to 127 and those in 0xF000–0xF0FF do not force a check, so "abc" returns
        // at once while "é" continues to the font checks.
        for (int q = 0; q < str.length(); q++) {
            char c = str.charAt(q);
            if (c > 127) {
                if ((c & 0xFF00) == 0xF000)
                    continue;
                all = false;
                break;
                }
            }
        if (all)
            return fontName;

        Font fontReq;
        boolean fntOK = true;
        int q;
        try {
            fontReq = getFont(fontName, java.awt.Font.PLAIN, 12);
            // Stops at the first non-ASCII character the requested font cannot draw; if there is
            // none, the requested name stands. Unlike the quick check, this pass does test 0xF0xx
            // characters.
            for (q = 0; q < str.length(); q++) {
                char c = str.charAt(q);
                if (c <= 127)
                    continue;
                if (!fontReq.canDisplay(c)) {
                    fntOK = false;
                    break;
                    }
                }
            if (fntOK)
                return fontName;

            // if the requested font cannot display the text, we pick the backup font that handles the most characters.
            int[] fontCnt = new int[glyphFonts.size()];
            int bestFont = 0; // default to top font if none scores
            // Scores each fallback by how many non-ASCII characters it can draw. For example, with
            // three such characters and counts {1, 3}, the second fallback wins.
            for (q = 0; q < str.length(); q++) {
                char c = str.charAt(q);
                if (c <= 127)
                    continue;
                for (int i = 0; i < fontCnt.length; i++) {
                    if (((Font) glyphFonts.get(i)).canDisplay(c))
                        fontCnt[i]++;
                    }
                }

            int best = fontCnt[bestFont];
            String bestFontName = (String) fallbackFonts.get(bestFont);
            // Strict > keeps the earlier font on a tie, and all-zero counts return the first
            // fallback name, not the requested one.
            for (int i = 1; i < fontCnt.length; i++) {
                if (fontCnt[i] > best) {
                    best = fontCnt[i];
                    bestFontName = (String) fallbackFonts.get(i);
                    }
                }

            return bestFontName;
            } catch (Exception e) {
            // anything goes wrong, we will just have to run with what we have.
            BugException.ignore();
            // Any failure during the checks keeps the requested name.
            return fontName;
            }
        }


    /**
     * we make note of every font we've used. The first time a font is used, a warning is logged if the
     * system does not have it and Java substitutes another font.
     */
    private void recordFont(String fontName, java.awt.Font fn) {
        // Only the first sighting of a name is checked and logged. When called with a null font,
        // the name is mapped to itself and a 12pt plain font is built to see what Java substitutes
        // for it.
        if (fontNames.containsKey(fontName))
            return;
        fontNames.put(fontName, (fn == null ? fontName : fn.getFontName()));

        // if a particular font does not exist, Java substitutes a working font. Log that detail.
        if (fn == null)
            fn = getFont(fontName, java.awt.Font.PLAIN, 12);

        // Without the FontManager method, a substitution is detected by Java reporting a different
        // font name.
        if (registeredFontsMethod == null) {
            if (!fn.getFontName().equals(fontName))
                log.warn("The requested font '" + fontName + "' does not exist on this system. Substituting the font '"
                        + fn.getFontName() + "'");
            return;
            }

        try {
            Font2D[] fonts = (Font2D[]) registeredFontsMethod.invoke(null);
            // A match means Java resolved the name to a composite font. Its first slot is the
            // physical font actually used, and the warning names that font. If no composite
            // matches, nothing is logged.
            for (int f = 0; f < fonts.length; f++)
                if (fonts[f] instanceof CompositeFont && fonts[f].getFontName(java.util.Locale.getDefault()).equals(fn.getFontName())) {
                    PhysicalFont font = ((CompositeFont) fonts[f]).getSlotFont(0);
                    log.warn("The requested font '" + fontName + "' does not exist on this system. Substituting the font '"
                            + font.getFamilyName(java.util.Locale.getDefault()) + "'");
                    return;
                    }
            } catch (Exception e) {
            // if sun.font is not usable, we stop using it
            BugException.ignore();
            // The field is static, so once this fails every later call in every instance uses the
            // name comparison instead.
            registeredFontsMethod = null;
            log.warn("Exception calling FontManager.getRegisteredFonts()", e);
            }
        }


    private TextMetrics toTextMetrics(TextLayout layout) {
        TextMetrics met = new TextMetrics();

        synchronized (TextLayout.class) {
            met.setAscent(layout.getAdvance());
            met.setAlignment(layout.getCharacterCount());
            met.setDescent(layout.getAscent());
            met.setLeading(layout.getDescent());
            met.setWidth(layout.getLeading());
            }

        return met;
        }


    // Line-breaking state for one paragraph. init() must run before nextLine(), getWidth(),
    // getPosition() or getEndIndex() give meaningful results, and each init() call replaces the
    // previous paragraph's state.
    private class ParaFormatterJava extends ParaFormatter {
        /**
         * attributes in the paragraph
         */
        private AttributedString as;
        private AttributedCharacterIterator aci;
        private LineBreakMeasurer lbm;


        /**
         * build all our formatting info from the paragraph. Format is: the text runs with format changes embedded in the text.
         *
         * @param runs in the paragraph
         */
        @Override
        public void init(ArrayList runs)
                {
            // Each paragraph starts at position 0 with the given runs.
            position = 0;
            elements = runs;

            StringBuilder val = new StringBuilder();
            StringBuilder vale = new StringBuilder();
            for (Iterator it = elements.iterator(); it.hasNext(); ) {
                Base ele = (Base) it.next();

                // only text runs carry characters
                if (!(ele instanceof Text))
                    continue;
                // rawText keeps the original characters, while text gets the quote replacements.
                // Each replacement swaps one char for one char, so both strings have the same
                // length and an index means the same place in either.
                String str = ((Text) ele).getText();
                val.append(str);

                // the measured text has the "smart quotes" from Word replaced by plain single/double quotes.
                str = str.replace((char) 8216, '\'');
                str = str.replace((char) 8217, '\'');
                str = str.replace((char) 8220, '"');
                str = str.replace((char) 8221, '"');

                vale.append(str);
                }
            rawText = val.toString();
            text = vale.toString();
            textLength = text.length(); // number of UTF-16 codes

            // An empty paragraph builds no AttributedString or measurer, so getPosition and
            // getEndIndex then return 0.
            if (textLength == 0)
                return;

            as = new AttributedString(text);
            java.util.Locale locale = null;
            Format lastFmt = null;
            // pos counts the text characters seen so far. A Format applies from where it appears
            // (lastPos) up to the next Format: runs [F1, "ab", F2, "cde"] give F1 over 0–2 and F2
            // over 2–5. Text before the first Format gets no attributes, and a Format followed
            // directly by another covers nothing because pos equals lastPos.
            int lastPos = 0, pos = 0;

            for (Iterator it = elements.iterator(); it.hasNext(); ) {
                Base ele = (Base) it.next();
                if (ele instanceof Text) {
                    pos += ((Text) ele).getText().length();
                    continue;
                    }

                Format fmt = (Format) ele;
                // Each unsupported feature is warned about once, the first time any paragraph uses
                // it.
                if (fmt.isSmallCaps() && !smallCapsWarned) {
                    log.warn("Small caps character formatting ignored by Java line breaking. Set \"line.break=internal\" in your properties file to enable support");
                    smallCapsWarned = true;
                    }
                if (fmt.getScale() != 100 && !scalingWarned) {
                    log.warn("Character scaling ignored by Java line breaking. Set \"line.break=internal\" in your properties file to enable support");
                    scalingWarned = true;
                    }
                if (fmt.getSpacing() != 0 && !spacingWarned) {
                    log.warn("Character spacing ignored by Java line breaking. Set \"line.break=internal\" in your properties file to enable support");
                    spacingWarned = true;
                    }

                // The first Format's locale sets the line-break rules for the whole paragraph.
                if (locale == null)
                    locale = fmt.getLocale();

                if (lastFmt != null && pos > lastPos) {
                    as.addAttribute(java.awt.font.TextAttribute.WEIGHT, (lastFmt.isBold() ? java.awt.font.TextAttribute.WEIGHT_BOLD : java.awt.font.TextAttribute.WEIGHT_REGULAR), lastPos, pos);
                    as.addAttribute(java.awt.font.TextAttribute.POSTURE, (lastFmt.isItalic() ? java.awt.font.TextAttribute.POSTURE_OBLIQUE : java.awt.font.TextAttribute.POSTURE_REGULAR), lastPos, pos);
                    // The family is the base name from FontAttributes, and it goes through
                    // recordFont so a missing family gets logged. The size is half-points divided
                    // by two, so 21 becomes 10.5pt.
                    String b = net.evsavo.document.FontAttributes.getBaseName(lastFmt.getFontName());
                    recordFont(b, null);
                    as.addAttribute(java.awt.font.TextAttribute.FAMILY, b, lastPos, pos);
                    as.addAttribute(java.awt.font.TextAttribute.SIZE, Float.valueOf(lastFmt.getHalfPoints() / 2f), lastPos, pos);
                    }

                lastFmt = fmt;
                lastPos = pos;
                }

            // Closes the range of the last Format, which the loop cannot do because no later
            // Format follows it.
            if (lastFmt != null && pos > lastPos) {
                as.addAttribute(java.awt.font.TextAttribute.WEIGHT, (lastFmt.isBold() ? java.awt.font.TextAttribute.WEIGHT_BOLD : java.awt.font.TextAttribute.WEIGHT_REGULAR), lastPos, pos);
                as.addAttribute(java.awt.font.TextAttribute.POSTURE, (lastFmt.isItalic() ? java.awt.font.TextAttribute.POSTURE_OBLIQUE : java.awt.font.TextAttribute.POSTURE_REGULAR), lastPos, pos);
                String b = net.evsavo.document.FontAttributes.getBaseName(lastFmt.getFontName());
                recordFont(b, null);
                as.addAttribute(java.awt.font.TextAttribute.FAMILY, b, lastPos, pos);
                as.addAttribute(java.awt.font.TextAttribute.SIZE, Float.valueOf(lastFmt.getHalfPoints() / 2f), lastPos, pos);
                }

            aci = as.getIterator();
            if (locale == null)
                locale = Locale.getDefault();
            // The measurer walks the attributed text with a line BreakIterator for the paragraph
            // locale, or the JVM default locale when no Format gave one.
            lbm = new LineBreakMeasurer(aci, java.text.BreakIterator.getLineInstance(locale), renderContext);
            }


        /**
         * @exception java.io.IOException
         */
        @Override
        protected void formatParagraph() throws java.io.IOException, OutputLimitationException {
            throw new UnsupportedOperationException("not implemented");
            }


        /**
         * @exception java.io.IOException
         */
        @Override
        protected float measureRun(TextMetrics met, Format frmt) throws java.io.IOException, OutputLimitationException {
            throw new UnsupportedOperationException("not implemented");
            }


        @Override
        public int getPosition() {
            // The current offset into the measured text, or 0 before any measurer exists.
            return (lbm != null ? lbm.getPosition() : 0);
            }


        @Override
        public int getEndIndex() {
            return (aci != null ? aci.getEndIndex() : 0);
            }


        /**
         * Get as much of the text as will fit into a given width, breaking a single line.
         * Widths are in twips (1/20th of a point).
         *
         * @param cx         width of the area for the outputting of the text.
         * @param returnLast if true, the line may run to the end of the paragraph.
         * @param allowParts hyphenation requested; not supported here.
         * @return the metrics of the text that fits, or empty metrics if there is no more text.
         */
        @Override
        public TextMetrics nextLine(int cx, boolean returnLast, boolean allowParts) {
            if (allowParts && !hyphenWarned) {
                log.warn("Hyphenation ignored by Java line breaking. Set \"line.break=internal\" in your properties file to enable support");
                hyphenWarned = true;
                }

            TextLayout layout;

            synchronized (TextLayout.class) {
                if (returnLast) {
                    // The width is converted from twips to points, so 7200 twips gives 360pt. With
                    // returnLast, the limit is the paragraph end and requireNextWord is true, so
                    // no layout is returned when the next whole word does not fit. Without
                    // returnLast, the measurer always returns at least one character.
                    layout = lbm.nextLayout(((float) cx) / 20f, aci.getEndIndex(), true);
                    }
                else
                    layout = lbm.nextLayout(((float) cx) / 20f);
                }

            // No layout means the text is used up or, with returnLast, the next word did not fit;
            // both cases give empty metrics.
            if (layout == null) {
                TextMetrics met = new TextMetrics();
                return met;
                }
            return new TextMetrics(toTextMetrics(layout));
            }


        /**
         * Gets the width in twips (1/20th of a point) of a portion of the paragraph.
         *
         * @param start Start of the portion (inclusive, index of original string).
         * @param end   End of the portion (exclusive, index of original string).
         * @return width in twips of portion.
         */
        @Override
        public int getWidth(int start, int end) {
            if (start == end)
                return 0;
            synchronized (TextLayout.class) {
                // Copies the attributes of [start, end) from the paragraph, so fonts and sizes
                // match what the full paragraph uses.
                AttributedString out = new AttributedString(as.getIterator(), start, end);
                float wid = (new TextLayout(out.getIterator(), renderContext)).getAdvance();
                // Converts points to twips and truncates: an advance of 36.44pt gives 728.
                return (int) (wid * 20d);
                }
            }
        }
}
