package net.evsavo.env;

import java.awt.Font;
import java.awt.font.FontRenderContext;
import java.awt.font.LineBreakMeasurer;
import java.awt.font.TextAttribute;
import java.awt.font.TextLayout;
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
import net.evsavo.xmlreport.FormatTypes;
import net.evsavo.xmlreport.ParaFormatter;
import net.evsavo.xmlreport.ReportLayoutEngine;
import net.evsavo.xmlreport.TextMetrics;

import org.apache.log4j.Logger;

import sun.font.CompositeFont;
import sun.font.Font2D;
import sun.font.PhysicalFont;

/**
 * Layout engine that measures text and breaks lines using the Java AWT font support.
 */
public class JavaFontLayout implements ReportLayoutEngine {

    private FontRenderContext renderContext;
    /**
     * The log4j logger for this class.
     */
    private static Logger log = Logger.getLogger(JavaFontLayout.class);
    /**
     * Keep a set/list of the fonts we use so we can tell if a real font is missing.
     */
    private static Map displayedFonts = new HashMap();
    /**
     * Where available, the list of registered fonts is used to see if "our" font happened to load.
     */
    private static Method registeredFontsMethod = null;
    // ensure we only load a font once, even if we ask to create it many times
    private Map fontCache = new HashMap();

    private List glyphFonts;
    private List backupFontNames = new ArrayList();

    static {
        // getRegisteredFonts is looked up reflectively because the class is internal to the JDK.
        // Where it is absent the method stays null, and registerFont then compares font names
        // only.
        try {
            Class cls = Class.forName("sun.font.FontManager");
            registeredFontsMethod = cls.getMethod("getRegisteredFonts", null);
        } catch (Exception ignored) {
        }
    }

    /**
     * Create the processor for the environment we are running in.
     */
    public JavaFontLayout() {
        if (SystemWrapper.isAndroid())
            throw new UnsupportedOperationException("The Java line break engine is not supported on Android (no java.awt.* support)");
        // The context uses the identity transform, no antialiasing and fractional metrics, so
        // widths are not rounded to whole pixels.
        renderContext = new FontRenderContext(null, false, true);

        // a list of ;-separated font names. These are fonts we check for glyphs in if we get a character we can't render
        String fn = EvsavoWrapper.getProperty("check.for.glyphs.fontnames");
        // The property holds a semicolon-separated list of names; blank entries are skipped. When
        // the property is absent or empty, two default names are used.
        if (fn != null && fn.length() > 0) {
            StringTokenizer st = new StringTokenizer(fn, ";", false);
            while (st.hasMoreTokens()) {
                String one = st.nextToken().trim();
                if (one.length() > 0)
                    backupFontNames.add(one);
            }
        } else {
            backupFontNames.add("MS Mincho");
            backupFontNames.add("Arial Unicode MS");
        }

        glyphFonts = new ArrayList();
        // any fonts that cannot be loaded are removed so we stop trying them.
        for (int i = 0; i < backupFontNames.size(); i++) {
            String fontname = (String)backupFontNames.get(i);
            try {
                Font ft = createFont(fontname, Font.PLAIN, 12);
                glyphFonts.add(ft);
            } catch (Exception e) {
                Checks.check();
                // The i-- keeps the loop on the element that moved into the removed slot, which
                // keeps both lists aligned.
                backupFontNames.remove(i--);
                log.warn("the backup font " + fontname + " threw an exception when loading. It is not used.", e);
            }
        }
    }

    /**
     * Dispose of all resources held by this object.
     */
    @Override
    public void close() {
        displayedFonts.clear();
        fontCache.clear();
        glyphFonts.clear();
        backupFontNames.clear();
    }

    @Override
    public ParaFormatter createFormatter() {
        return new ParaFormatterJava();
    }

    /**
     * Get the metrics of the text in the font given.
     *
     * @param text    text to measure.
     * @param name    name of font.
     * @param size    size of font
     * @param style   not used, the plain style is measured
     * @return metrics for the font specified.
     * @throws java.io.IOException
     */
    @Override
    public TextMetrics getLayout(String text, String name, float size, int style) throws IOException {
        TextLayout tlay;
        // The style argument is ignored and the size is truncated to an int, so 10.5 is measured
        // as 10.
        Font ft = createFont(name, Font.PLAIN, (int)size);

        registerFont(name, ft);

        // TextLayout creation is serialized across all instances by the class lock.
        synchronized (JavaFontLayout.class) {
            tlay = new TextLayout(text, ft, renderContext);
            return new TextMetrics(copyMetrics(tlay));
        }
    }

    /**
     * Cache the font creation so each font is only created once.
     *
     * @param fontName name of the font.
     * @param style    see Font
     * @param size     size of the font.
     * @return the cached or newly created font.
     */
    private Font createFont(String fontName, int style, int size) {
        // The cache key joins name, style and size, for example "Arial:0:12". The cache belongs to
        // this instance and grows until close.
        String ftname = fontName + ':' + style + ':' + size;
        Font ft = (Font)fontCache.get(ftname);
        if (ft != null)
            return ft;
        // AWT substitutes a default font for an unknown name instead of failing. That is why
        // registerFont compares the name it actually got.
        ft = new Font(fontName, style, size);
        fontCache.put(ftname, ft);
        return ft;
    }

    /**
     * Get the exact width of a string using this font.
     *
     * @param fontname  name of font.
     * @param size      size of font
     * @param kerning   not used
     * @param style     see Font
     * @param text      string to get width for.
     * @param collapse  if true, the text is trimmed before it is measured
     * @return width of the text.
     * @throws java.io.IOException
     */
    @Override
    public float getWidth(String fontname, float size, int kerning, int style, String text, boolean collapse) throws IOException {
        Font ft = createFont(fontname, style, (int)size);
        registerFont(fontname, ft);
        if (collapse)
            text = text.trim();
        // The bounds are in the font's units, which are points because the size is given in
        // points.
        return (float)ft.getStringBounds(text, renderContext).getWidth();
    }

    /**
     * Determines *other* font that has the requested glyphs. This is used when we get a request to render a string that
     * contains 1 or more glyphs not in the requested font (eg, Japanese text or smart quotes when we need latin text).
     *
     * @param fontname name of the requested font
     * @param text     set of text to check for glyphs
     * @return the font name to use for rendering.
     */
    @Override
    public String getFontWithGlyphs(String fontname, String text) {
        // With no usable backup fonts, the requested font is always returned.
        if (glyphFonts.size() == 0) {
            Checks.check();
            return fontname;
        }

        // first, assume it's latin characters.
        boolean unibreak = true;
        char ch;
        for (int i = 0; i < text.length(); i++) {
            ch = text.charAt(i);
            // Characters up to 127, and characters whose high byte is 0xF0 (0xF000 to 0xF0FF), do
            // not trigger a search.
            if ((ch > 127) && ((ch & 0xff00) != 0xf000)) {
                unibreak = false;
                break;
            }
        }
        if (unibreak)
            return fontname;

        // hmph. Okay - we gotta look for one.
        try {
            // Next, the requested font is tried against every character above 127.
            Font fontreq = createFont(fontname, Font.PLAIN, 12);
            unibreak = true;
            for (int i = 0; i < text.length(); i++) {
                ch = text.charAt(i);
                if ((ch > 127) && (!fontreq.canDisplay(ch))) {
                    unibreak = false;
                    break;
                }
            }
            if (unibreak)
                return fontname;

            // ugh. Okay - lets find the best match
            int[] counts = new int[glyphFonts.size()];
            // Each backup font is scored by how many characters above 127 it can display.
            for (int i = 0; i < text.length(); i++) {
                ch = text.charAt(i);
                if ((ch > 127))
                    for (int j = 0; j < counts.length; j++)
                        if (((Font)glyphFonts.get(j)).canDisplay(ch))
                            counts[j]++;
            }
            // idx holds the best count so far, not an index. Ties keep the earlier font in list
            // order. If every score is 0, the first backup font is returned.
            int idx = counts[0];
            String bestname = (String)backupFontNames.get(0);
            for (int j = 1; j < counts.length; j++)
                if (counts[j] > idx) {
                    idx = counts[j];
                    bestname = (String)backupFontNames.get(j);
                }
            return bestname;
        } catch (Exception e) {
            // On any failure the requested font name is used unchanged.
            Checks.check();
            return fontname;
        }
    }

    /**
     * Register a font with the system - this allows us to tell if the requested font is missing from
     * the system, and if so how to report that to the user.<p>
     *
     * @param fontName name fo font the user requested.
     * @param ft       font we ended up using, or <CODE>null</CODE> if we haven't loaded it yet.
     */
    private void registerFont(String fontName, Font ft) {
        // check if we've registered it, and if so, return
        if (displayedFonts.containsKey(fontName))
            return;
        // When no font is given, the requested name itself is stored as the value.
        displayedFonts.put(fontName, (ft == null) ? fontName : ft.getFontName());

        // this will return a default font if our requested font doesn't exist
        if (ft == null)
            ft = createFont(fontName, Font.PLAIN, 12);
        if (registeredFontsMethod == null) {

            // without the registered font list only the font *name* can be compared.
            if (!ft.getFontName().equals(fontName))
                log.warn("The requested font '" + fontName + "' does not exist on this system. Substituting the font '" + ft.getFontName() + "'");
            return;
        }

        // look for a composite font standing in for the one we want.
        try {
            // The method is static, so it is invoked with a null target. A substituted font shows
            // up as a CompositeFont with the resolved name, and its first slot holds the physical
            // font actually used.
            Font2D[] arr = (Font2D[])registeredFontsMethod.invoke(null, null);
            for (Font2D aFt : arr) {
                if ((aFt instanceof CompositeFont) && aFt.getFontName(Locale.getDefault()).equals(ft.getFontName())) {
                    CompositeFont cfont = (CompositeFont)aFt;
                    PhysicalFont pfont = cfont.getSlotFont(0);
                    log.warn("The requested font '" + fontName + "' does not exist on this system. Substituting the font '" + pfont.getFamilyName(Locale.getDefault()) + "'");
                    break;
                }
            }
        } catch (Exception e) {
            Checks.check();
            // After any reflection failure the method is dropped, so later calls use the name
            // comparison only.
            registeredFontsMethod = null;
            log.warn("Exception calling FontManager.getRegisteredFonts()", e);
        }
    }

    /**
     * Returns a copy of the metrics data for textLayout.
     *
     * @param textLayout layout to read the metrics from.
     * @return the copied metrics.
     */
    private TextMetrics copyMetrics(TextLayout textLayout) {
        TextMetrics textMetrics = new TextMetrics();

        // Metrics are read under the TextLayout.class lock, the same lock that nextLine and
        // measureWidth use.
        synchronized (TextLayout.class) {
            textMetrics.setAdvance(textLayout.getAdvance());
            textMetrics.setCharacterCount(textLayout.getCharacterCount());
            textMetrics.setAscent(textLayout.getAscent());
            textMetrics.setDescent(textLayout.getDescent());
            textMetrics.setLeading(textLayout.getLeading());
        }
        return textMetrics;
    }

    /**
     * These flags are static and close does not reset them, so each warning is logged once per
     * class load.
     */
    private static boolean smallCapsWarned = false;
    private static boolean scalingWarned = false;
    private static boolean spacingWarned = false;
    private static boolean hyphenationWarned = false;

    private class ParaFormatterJava extends ParaFormatter {
        private AttributedString attributedText;
        // The iterator of the text, updated to the start of the next line in calling nextLine().
        private AttributedCharacterIterator textIterator;
        private LineBreakMeasurer lineMeasurer;

        /**
         * Fill in the base data structures based on the input text - a list of Format and Text items.
         *
         * @param items list of Format and Text objects to process.
         */
        @Override
        public void prepare(ArrayList items) {
            this.index = 0;
            this.items = items;
            StringBuilder sbtrm = new StringBuilder();
            StringBuilder sb = new StringBuilder();
            FormatTypes.Format last = null;
            for (FormatTypes.Base item : (ArrayList<FormatTypes.Base>)items) {
                if (item instanceof FormatTypes.Format) {
                    last = (FormatTypes.Format)item;
                    continue;
                }
                if (!(item instanceof FormatTypes.Text))
                    continue;
                String text = ((FormatTypes.Text)item).getText();
                // sbtrm keeps the source text. sb holds the laid-out text: upper-cased after a
                // Format whose getTrimmed is true, with curly quotes swapped for straight ones
                // character for character.
                sbtrm.append(text);
                if ((last != null) && last.getTrimmed())
                    text = text.toUpperCase();
                // replace smart quotes with regular quotes
                sb.append(text.replace('\u2018', '\'').replace('\u2019', '\'').replace('\u201c', '\"').replace('\u201d', '\"'));
            }
            text = sbtrm.toString();
            plainText = sb.toString();
            length = plainText.length();
            // For empty text no measurer is built, and getPosition and getEndIndex return 0.
            if (length == 0)
                return;

            attributedText = new AttributedString(plainText);
            Locale locale = null;

            // apply the formatting tags to the text so I can do the text operations in one step 
            last = null;
            // idx advances by the length of each Text item. A Format applies from its own position
            // up to the next Format, so its attributes are added only when the next Format or the
            // end of the list is reached.
            int lastidx = 0;
            int idx = 0;
            for (FormatTypes.Base aBase : (ArrayList<FormatTypes.Base>)items) {
                if (aBase instanceof FormatTypes.Text) {
                    idx += ((FormatTypes.Text)aBase).getText().length();
                    continue;
                }
                FormatTypes.Format chg = (FormatTypes.Format)aBase;

                if (chg.getNegativeParens() && !smallCapsWarned) {
                    log.warn("Small caps character formatting ignored by Java line breaking. Set \"line.break=internal\" in your properties file to enable support");
                    smallCapsWarned = true;
                }
                if ((chg.getDecimals() != 100) && !scalingWarned) {
                    log.warn("Character scaling ignored by Java line breaking. Set \"line.break=internal\" in your properties file to enable support");
                    scalingWarned = true;
                }
                if ((chg.getWidth() != 0) && !spacingWarned) {
                    log.warn("Character spacing ignored by Java line breaking. Set \"line.break=internal\" in your properties file to enable support");
                    spacingWarned = true;
                }

                // The break locale comes from the first Format only. The default locale is used
                // when there is no Format.
                if (locale == null)
                    locale = chg.getLocale();
                // Empty runs are skipped because AttributedString.addAttribute rejects an empty
                // range.
                if ((last != null) && (idx > lastidx)) {
                    // Bold comes from getDefault, oblique from getGrouping, the family from the
                    // base name of getPattern, and the size from getMinDigits halved, so 24 gives
                    // 12 points.
                    attributedText.addAttribute(TextAttribute.WEIGHT, last.getDefault() ? TextAttribute.WEIGHT_BOLD : TextAttribute.WEIGHT_REGULAR,
                            lastidx, idx);
                    attributedText.addAttribute(TextAttribute.POSTURE, last.getGrouping() ? TextAttribute.POSTURE_OBLIQUE : TextAttribute.POSTURE_REGULAR,
                            lastidx, idx);
                    String font = FontAttributes.getBaseName(last.getPattern());
                    // Registering with a null font logs a warning if the family is missing, once
                    // per name.
                    JavaFontLayout.this.registerFont(font, null);
                    attributedText.addAttribute(TextAttribute.FAMILY, font, lastidx, idx);
                    attributedText.addAttribute(TextAttribute.SIZE, (float)last.getMinDigits() / 2F, lastidx, idx);
                }
                last = chg;
                lastidx = idx;
            }
            // This closes the run of the last Format, which the loop never reaches.
            if ((last != null) && (idx > lastidx)) {
                attributedText.addAttribute(TextAttribute.WEIGHT, last.getDefault() ? TextAttribute.WEIGHT_BOLD : TextAttribute.WEIGHT_REGULAR,
                        lastidx, idx);
                attributedText.addAttribute(TextAttribute.POSTURE, last.getGrouping() ? TextAttribute.POSTURE_OBLIQUE : TextAttribute.POSTURE_REGULAR,
                        lastidx, idx);
                String font = FontAttributes.getBaseName(last.getPattern());
                JavaFontLayout.this.registerFont(font, null);
                attributedText.addAttribute(TextAttribute.FAMILY, font, lastidx, idx);
                attributedText.addAttribute(TextAttribute.SIZE, (float)last.getMinDigits() / 2F, lastidx, idx);
            }
            textIterator = attributedText.getIterator();
            if (locale == null)
                locale = Locale.getDefault();
            BreakIterator bitr = BreakIterator.getLineInstance(locale);
            lineMeasurer = new LineBreakMeasurer(textIterator, bitr, JavaFontLayout.this.renderContext);
        }

        @Override
        protected void buildCharWidths() throws IOException, OutputLimitationException {
            throw new UnsupportedOperationException("not implemented");
        }

        /**
         * Not supported by the Java line breaking.
         *
         * @param tm  TextMetrics to update if we change the font.
         * @param fmt formatting information to apply.
         */
        @Override
        protected float applyFormattingChange(TextMetrics tm, FormatTypes.Format fmt) throws IOException, OutputLimitationException {
            throw new UnsupportedOperationException("not implemented");
        }

        /**
         * Current position in the paragraph.
         */
        @Override
        public int getPosition() {
            // This returns 0 before prepare and for empty text.
            return (lineMeasurer != null) ? lineMeasurer.getPosition() : 0;
        }

        /**
         * End index of the paragraph text.
         */
        @Override
        public int getEndIndex() {
            return (textIterator != null) ? textIterator.getEndIndex() : 0;
        }

        /**
         * Get the next line that fits within the space given.
         *
         * @param widthInTwips numbers of twips the line can occupy.
         * @param justify      if true, justify the text
         * @param hyphenate    if true, hyphenate the text (not supported, a warning is logged)
         * @return metrics of the line, empty if no text remains.
         */
        @Override
        public TextMetrics nextLine(int widthInTwips, boolean justify, boolean hyphenate) {
            TextLayout tl;
            TextMetrics tm;

            if (hyphenate && !hyphenationWarned) {
                log.warn("Hyphenation ignored by Java line breaking. Set \"line.break=internal\" in your properties file to enable support");
                hyphenationWarned = true;
            }

            synchronized (TextLayout.class) {
                // Dividing twips by 20 gives points, so 1440 twips allow a 72-point line. In the
                // justify path requireNextWord is true, so a word that does not fit returns null
                // instead of being split.
                if (justify)
                    tl = lineMeasurer.nextLayout((float)widthInTwips / 20F, textIterator.getEndIndex(), true);
                else
                    tl = lineMeasurer.nextLayout((float)widthInTwips / 20F);
            }
            // A null layout means no text remains, or in the justify path that the next word does
            // not fit. Both give empty metrics.
            if (tl == null)
                tm = new TextMetrics();
            else
                tm = new TextMetrics(JavaFontLayout.this.copyMetrics(tl));
            return tm;
        }

        /**
         * Measure the width of the string from the beginning to the end points.
         *
         * @param begin start index of the run.
         * @param end   end index of the run.
         * @return width of the string in twips.
         */
        @Override
        public int measureWidth(int begin, int end) {
            int rc;
            // An empty range returns 0 without a layout, because TextLayout rejects empty text.
            if (begin == end)
                return 0;

            synchronized (TextLayout.class) {
                // The copy keeps the font attributes of the range [begin, end).
                AttributedString st = new AttributedString(attributedText.getIterator(), begin, end);
                TextLayout tl = new TextLayout(st.getIterator(), JavaFontLayout.this.renderContext);
                // x20 converts from points to twips;
                rc = (int)(tl.getAdvance() * 20.0);
            }
            return rc;
        }


    }
}
