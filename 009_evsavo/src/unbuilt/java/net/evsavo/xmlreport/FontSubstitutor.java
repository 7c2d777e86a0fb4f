/*
 * Measures text for PDF output and chooses a fallback font when a string holds characters the
 * requested font has no glyphs for. The constructor loads the fallback fonts named by a property,
 * or two defaults. resolveLink later counts glyph coverage across those fonts to pick one.
 * GlyphLayout objects from currentPosition compute per-character advance widths lazily over a list
 * of formatting and text fragments, and they share this instance's font cache. Font availability
 * checks and substitution notices are kept in static maps, so they are shared by all instances.
 */
package net.evsavo.xmlreport;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;

import net.evsavo.document.element.ElementChar;
import net.evsavo.env.Diagnostics;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.env.EvsavoWrapper;
import net.evsavo.format.pdf.FontCache;
import net.evsavo.format.pdf.output.CharClassifier;
import net.evsavo.format.pdf.output.FontEntry;
import net.evsavo.format.pdf.output.PdfFontFactory;
import net.evsavo.format.pdf.output.font.PdfFont;
import net.evsavo.util.StringUtils2;
import net.evsavo.xmlreport.TextRunModel.CharFragment;
import net.evsavo.xmlreport.TextRunModel.Fragment;
import net.evsavo.xmlreport.TextRunModel.PlainTextRun;

import org.apache.log4j.Logger;

/**
 * Measures text and picks a substitute font when a string has characters that do not exist in the requested font.
 */
public class FontSubstitutor implements PageRenderer {
    /** fonts already warned about returning zero width glyphs. */
    private static Map<String, String> zeroWidthWarned = new HashMap<>();
    /** the fonts we've loaded. */
    private Map<String, PdfFont> fontCache = new HashMap<>();
    /** the fonts to substitute. */
    private List<PdfFont> fallbackFonts;
    /** list of font names to substitute. */
    private List<String> fallbackNames = new ArrayList<>();
    /** Mapping of deprecated font names to replacements. */
    private static Map<String, String> fontAliases;
    /** Mapping of font fontNames to the name of font actually used. */
    private static Map<String, String> resolvedNames = new HashMap<>();
    private static Map<String, String> fontFallbacks = new HashMap<>();
    /** mapping of (font, size, charSet, style) to if the font is available. */
    private static ConcurrentHashMap<String, Boolean> glyphCheckCache = new ConcurrentHashMap<>(100, 0.75F, 1024);

    /** Log4J logger. */
    private static Logger log = Logger.getLogger(FontSubstitutor.class);

    /**
     * Read once when the class loads and defaults to true. When it is false, resolveLink never
     * finds a missing glyph, so it always returns the requested font name.
     */
    private static boolean allowFontSubstitute = EvsavoReports.getBooleanProperty("font.allow-font-substitute", true);

    /** Create the substitutor - load the fonts and the backup fonts. */
    public FontSubstitutor() {
        // A NoClassDefFoundError during font loading is logged at fatal level with a message that
        // includes the class path. The message is also printed to standard error, and the error is
        // then rethrown, so construction fails.
        try {
            ProcessPdf.loadFonts(1);
        } catch (NoClassDefFoundError e) {
            synchronized (this) {
                String msg = EvsavoReports.getResource("error.itext", System.getProperty("java.class.path"));
                log.fatal(msg, e);
                System.err.println(msg);
            }
            throw e;
        }

        String fallbacks = EvsavoWrapper.getProperty("check.for.glyphs.fontnames");
        // The property value is a semicolon-separated list of font names. The value "no" (any
        // case, surrounding spaces ignored) leaves the list empty, which makes resolveLink return
        // the requested name unchanged. A missing property falls through to the two default names.
        if (fallbacks != null && !fallbacks.toLowerCase().trim().equals("no")) {
            Diagnostics.trap();
            StringTokenizer fnTokens = new StringTokenizer(fallbacks, ";", false);
            while (fnTokens.hasMoreTokens()) {
                String prop = fnTokens.nextToken().trim();
                // Blank entries, such as those left by ";;" or a trailing ";", are skipped.
                if (prop.length() > 0)
                    fallbackNames.add(prop);
            }
        } else if (fallbacks == null) {
            fallbackNames.add("MS Mincho");
            fallbackNames.add("Arial Unicode MS");
        }
        fallbackFonts = new ArrayList<>();
        // fallbackNames and fallbackFonts must stay index-aligned, because resolveLink reads a
        // winner's name by its font index. A name whose font fails to load is therefore removed,
        // and idx is stepped back so the next name, which shifts into this slot, is not skipped.
        for (int idx = 0; idx < fallbackNames.size(); idx++) {
            String name = fallbackNames.get(idx);
            try {
                fallbackFonts.add(FontCache.getFont(fontCache, name, 12, 4, 0));
            } catch (Exception e) {
                Diagnostics.trap();
                fallbackNames.remove(idx);
                idx--;
                log.warn("the backup font " + name + " threw an exception when loading. It is not used.", e);
            }
        }
    }

    /** Flush the saved font information. */
    @Override
    public void flush() {
        // After this call fallbackFonts is empty, so resolveLink returns every requested name
        // unchanged until a new instance is built. zeroWidthWarned is static, so the once-per-font
        // warnings reset for all instances.
        zeroWidthWarned.clear();
        fontCache.clear();
        fallbackFonts.clear();
        fallbackNames.clear();
    }

    /**
     * Fix written font names - check for fonts with obsolete names and map to newer names.
     * @param origName the name in the file.
     * @return the name to use.
     */
    public static String resolveAlias(String origName) {
        // Returns the mapped name only when the alias map exists and has an entry. Otherwise the
        // original name comes back as given.
        if (fontAliases != null) {
            String newFn = fontAliases.get(origName);
            if (newFn != null) return newFn;
        }
        return origName;
    }

    /**
     * Write notice to log that a different font was substituted.
     * @param requestedName the name the template asked for.
     * @param font the font actually found - will be either the name asked for or an alternate name.
     */
    private static void warnSubstitution(String requestedName, PdfFont font) {
        // resolvedNames records the first font found for each requested name. Every later call for
        // that name returns here, so the warning appears at most once per name.
        if (resolvedNames.containsKey(requestedName)) //already dealt with.
            return;
        resolvedNames.put(requestedName, font.getFontName());

        // No warning is needed when the requested name is the font's own name or one of its full
        // or family names.
        if (fontMatches(requestedName, font))
            return;

        Map seen = new HashMap();
        // Builds a ';'-separated list made of the font's name and then each distinct alt[3] entry
        // from its full and family names. The seen map drops duplicates across the two lists.
        StringBuilder alternatives = new StringBuilder(font.getFontName() + ';');
        for (String[] alt : font.getFullFontNames()) {
            if (!seen.containsKey(alt[3])) {
                seen.put(alt[3], "");
                alternatives.append(alt[3]).append(';');
            }
        }
        for (String[] alt : font.getFamilyFontNames()) {
            if (!seen.containsKey(alt[3])) {
                seen.put(alt[3], "");
                alternatives.append(alt[3]).append(';');
            }
        }

        log.warn("The requested font '" + requestedName + "' does not exist on this system. Substituting the font '" + alternatives + "'");
    }

    /**
     * Check if the font has this name, either as its own name or as one of its alternate names.
     * @param fontName the font name to match.
     * @param font the font info.
     * @return true if this is the font.
     */
    private static boolean fontMatches(String fontName, PdfFont font) {
        // A font matches when the name equals its own name or the alt[3] entry of any full or
        // family name.
        if (fontName.equals(font.getFontName()))
            return true;
        for (String[] alt : font.getFullFontNames())
            if (alt[3].equals(fontName))
                return true;
        for (String[] alt : font.getFamilyFontNames())
            if (alt[3].equals(fontName))
                return true;
        return false;
    }

    /**
     * Returns if this font exists.
     * @param fontName the (aliased) font name to check for.
     * @return true if this font exists.
     */
    @Override
    public boolean hasFeature(String fontName) {
        // Checks with size 12 and the argument values 0 and 4 in the charset and style positions.
        return checkFontAvailable(fontName, 12, 0, 4);
    }

    /**
     * Check font availability, caching the result.
     * @param fontName font name to check.
     * @param size font size.
     * @param charset the character set.
     * @param style the font style.
     * @return true if the font is available.
     */
    public static boolean checkFontAvailable(String fontName, float size, int charset, int style) {
        // The key joins every argument, and the float prints with a decimal. For example,
        // ("Arial", 12, 0, 4) gives "Arial:12.0:0:4".
        String key = fontName + ':' + size + ':' + charset + ':' + style;
        Boolean cached = glyphCheckCache.get(key);
        if (cached != null)
            return cached;

        try {
            // The font counts as available only when the factory returns a font whose names
            // include the alias-resolved name. A different font returned in its place is treated
            // as unavailable.
            String cmapName = resolveAlias(fontName);
            FontEntry font = PdfFontFactory.createFont(cmapName, "Identity-H", false, size, style);
            if (font != null && font.getFont() != null && fontMatches(cmapName, font.getFont())) {
                glyphCheckCache.put(key, true);
                return true;
            }
        } catch (Exception e) {
            //if the font doesn't exist, that is fine - it is reported as not available.
        }
        // Failures are cached too, including exceptions, so an absent font is not looked up again
        // for the same key.
        glyphCheckCache.put(key, false);
        return false;
    }

    /**
     * Layout over a fragment list in which CharFragment entries set formatting for the
     * PlainTextRun text that follows them. setItems builds the strings, and prepare fills widths
     * on first use.
     */
    private class GlyphLayout extends TextLayout2 {
        @Override
        public void setItems(ArrayList<TextRunModel.Fragment> items) {
            // text keeps the runs as written, while content holds the measured form. That form is
            // upper-cased where the active fragment is all caps, and characters in 0xF000 to
            // 0xF0FF are folded to their low byte. Clearing widths forces prepare to recompute for
            // the new items.
            index = 0;
            this.items = items;
            StringBuilder text2 = new StringBuilder();
            StringBuilder content2 = new StringBuilder();
            CharFragment charFrag = null;
            for (Fragment frag : this.items) {
                if (frag instanceof CharFragment)
                    charFrag = (CharFragment) frag;
                else if (frag instanceof PlainTextRun) {
                    String run = ((PlainTextRun) frag).getText();
                    text2.append(run);
                    if (charFrag != null && charFrag.isAllCaps()) {
                        // runLower holds the upper-cased run. It is used only if its length is
                        // unchanged, because content positions must stay aligned with the text
                        // positions.
                        String runLower = run.toUpperCase();
                        if (runLower.length() == run.length())
                            run = runLower;
                        else {
                            //If the toUpperCase() produces a different number of characters, we uppercase
                            //char by char so the length stays the same.
                            StringBuilder temp = new StringBuilder();
                            for (int i = 0; i < run.length(); i++)
                                temp.append(Character.toUpperCase(run.charAt(i)));
                            run = temp.toString();
                        }
                    }

                    for (int i = 0; i < run.length(); i++) {
                        char c = run.charAt(i);
                        // Only the low byte is kept for these characters, so 0xF041 becomes 0x41.
                        if (((int) c & 0xff00) == 0xf000) {
                            content2.append((char) ((int) c & 0xff));
                        }
                        else
                            content2.append(c);
                    }
                }
            }
            text = text2.toString();
            content = content2.toString();
            length = content2.length();
            widths = null;
        }

        @Override
        protected void prepare() throws IOException, OutputLimitationException {
            // widths is rebuilt only after setItems resets it to null.
            if (widths != null)
                return;

            widths = new float[length];

            CharFragment frag = null;
            CharFragment lastFrag = null;
            int strPos = 0;
            int itemPos = 0;
            boolean changedFrag = true;
            PdfFont font = null;
            PdfFont fontSC = null;
            float fontSize = 0;
            float scale = 0;
            float spacing = 0;
            float width = 0;
            float lastWidth = 0;
            StringBuilder partial = new StringBuilder();
            // strPos is the end offset of all run text consumed so far. When idx reaches it, items
            // are read until the run that covers idx has been passed, and any CharFragment read on
            // the way becomes the current formatting.
            for (int idx = 0; idx < length; idx++) {
                if (!(idx < strPos))
                    while (strPos <= idx && itemPos < items.size()) {
                        Fragment item = items.get(itemPos++);
                        if (item instanceof CharFragment) {
                            lastFrag = frag;
                            frag = (CharFragment) item;
                            changedFrag = true;
                        }
                        else
                            strPos += ((PlainTextRun) item).getText().length();
                    }
                if (changedFrag) {
                    changedFrag = false;
                    // The font is reloaded when there is no font or previous fragment yet, or when
                    // the name, size, bold, italic or charset differ, or when small caps switch
                    // on. Otherwise the loaded font is reused and only scale and spacing are
                    // refreshed.
                    if (font == null || lastFrag == null || !(frag.getFontName().equals(lastFrag.getFontName()) &&
                            !(frag.isSmallCaps() && !lastFrag.isSmallCaps()) && frag.getSize() == lastFrag.getSize() && frag.isBold() == lastFrag.isBold() && frag.isItalic() == lastFrag.isItalic() &&
                            frag.getCharset() == lastFrag.getCharset())) {
                        int style = 0;
                        if (frag.isBold())
                            style |= 1;
                        if (frag.isItalic())
                            style |= 2;
                        // The fragment size is halved, so 24 gives 12. Bold is style bit 1 and
                        // italic is style bit 2, so bold italic gives style 3.
                        fontSize = frag.getSize() / 2.0F;
                        font = FontCache.getFont(fontCache, frag.getFontName(), fontSize, frag.getCharset(), style);
                        if (frag.isSmallCaps()) {
                            float smallSize = ElementChar.getSmallCapsSize((float) frag.getSize()) / 2.0F;
                            fontSC = FontCache.getFont(fontCache, frag.getFontName(), smallSize, frag.getCharset(), style);
                        } else
                            fontSC = null;
                        lastWidth = 0;

                        partial.delete(0, partial.length());
                    }

                    // Scale is a percentage and spacing is divided by 20. For example, scale 100
                    // gives 1.0, and spacing 40 adds 2.0 to every character.
                    scale = frag.getScale() / 100.0F;
                    spacing = frag.getSpacing() / 20.0F;
                }

                boolean bogusX2Width = false;
                width = 0;

                char curChar = content.charAt(idx);
                boolean curIdeographic = CharClassifier.isIdeographic(curChar);
                // Letters, digits and ideographs that report a zero or negative width get a
                // substitute width. Ideographs get the font size, and other characters get twice
                // the width of a space. The warning is logged once per font name.
                if (Character.isLetterOrDigit(curChar) || curIdeographic) {
                    width = font.getCharWidth(curChar, fontSize);
                    if (width <= 0)
                    {
                        width = lastWidth + (curIdeographic ? fontSize : (font.getCharWidth(' ', fontSize) * 2));
                        bogusX2Width = true;
                        if (!zeroWidthWarned.containsKey(frag.getFontName())) {
                            zeroWidthWarned.put(frag.getFontName(), frag.getFontName());
                            log.warn("font " + frag.getFontName() + " returns zero width for some glyphs. Using 2x width of space for those glyphs");
                        }
                    }
                }
                // 8209 (U+2011) is measured as one space width.
                if (curChar == 8209) //non-breaking hyphen
                {
                    width = lastWidth + font.getCharWidth(' ', fontSize);
                    bogusX2Width = true;
                }

                partial.append(curChar);
                // Normal characters use lastWidth + glyph width × scale + spacing. Lower-case
                // letters in a small-caps fragment are measured with the small-caps font at its
                // reduced size. Substitute widths skip both scale and spacing.
                if (!bogusX2Width)
                    width = lastWidth + (((frag.isSmallCaps() && Character.isLowerCase(curChar)) ? fontSC.getCharWidth(curChar, ElementChar.getSmallCapsSize((float) frag.getSize()) / 2.0F) : font.getCharWidth(curChar, fontSize)) * scale + spacing);

                // width accumulates from the last font change, so this difference is the advance
                // of this character alone. With scale 1, spacing 2 and glyph width 6, each entry
                // is 8.
                widths[idx] = width - lastWidth;

                lastWidth = width;
            }
        }

        @Override
        protected float measureSegment(LineState line, CharFragment fs) throws IOException, OutputLimitationException {
            int style = 0;
            if (fs.isBold())
                style |= 1;
            if (fs.isItalic())
                style |= 2;

            // Uses the same halved size and style bits as prepare. The returned value is the width
            // of a '-' in this fragment's font, and the line metrics only ever grow.
            float fontSize = fs.getSize() / (float) 2;
            PdfFont fv = FontCache.getFont(fontCache, fs.getFontName(), fontSize, fs.getCharset(), style);
            float width = fv.getCharWidth('-', fontSize);
            // metrics 9, 10 and 11 are ascent, descent and leading
            line.setAscent(Math.max(line.getAscent(), Math.abs(fv.getMetric(9, fontSize))));
            line.setDescent(Math.max(line.getDescent(), Math.abs(fv.getMetric(10, fontSize))));
            line.setLeading(Math.max(line.getLeading(), Math.abs(fv.getMetric(11, fontSize))));
            return width;
        }
    }

    /** Return a new glyph/width layout object. */
    @Override
    public TextLayout2 currentPosition() {
        return new GlyphLayout();
    }

    /** Calculate the width of the string with the font passed in. The font has not been checked or subbed for the string. */
    @Override
    public LineState createSection(String txt, String fontName, float fontSize, int charSet) throws IOException, OutputLimitationException {
        // Measures the whole string in the unstyled variant of the font and fills a new LineState
        // with its absolute metrics, its total width, and one segment per char.
        PdfFont fv = FontCache.getFont(fontCache, fontName, fontSize, charSet, 0);
        LineState section = new LineState();
        section.setAscent(Math.abs(fv.getMetric(9, fontSize)));
        section.setDescent(Math.abs(fv.getMetric(10, fontSize)));
        section.setLeading(Math.abs(fv.getMetric(11, fontSize)));
        section.setWidth(fv.getStringWidth(txt, fontSize));
        section.setSegments(txt.length());
        return section;
    }

    @Override
    public float measureText(String fontName, float fontSize, int charSet, int style, String text, boolean strip) throws IOException, OutputLimitationException {
        PdfFont fv = FontCache.getFont(fontCache, fontName, fontSize, charSet, style);
        // With strip set, leading and trailing whitespace is removed before measuring.
        if (strip)
            text = text.trim();
        return fv.getStringWidth(text, fontSize);
    }

    /**
     * If the font has all the characters of the text, simply return it.
     * Otherwise return the backup font that has the most of those characters.
     * @param hasTagFontName font name to check.
     * @param text String to check.
     * @return Font fontName to use.
     */
    @Override
    public String resolveLink(String hasTagFontName, String text) {
        // The requested font name is returned unchanged in four cases. There are no fallback
        // fonts. Every char is at most 0x7F or lies in 0xF000 to 0xF0FF. The font has a glyph for
        // every code point above 127. Or an exception occurs.
        if (fallbackFonts.size() == 0) {
            Diagnostics.trap();
            return hasTagFontName;
        }

        //optimization - check for all normal characters first.
        boolean allBasic = true;
        for (int idx = 0; idx < text.length(); idx++) {
            char ch = text.charAt(idx);
            if (ch > 0x7f) {
                if (((int) ch & 0xff00) != 0xf000) //special Wingdings hack
                {
                    allBasic = false;
                    break;
                }
            }
        }

        if (allBasic) {
            return hasTagFontName;
        }

        boolean ok = true; //assume everything is fine.
        try {
            PdfFont oFnt = FontCache.getFont(fontCache, hasTagFontName, 12, 4, 0);

            // Steps by code point, so a surrogate pair is checked once as a single character.
            for (int i = 0; i < text.length(); i += StringUtils2.charCountAt(text, i)) {
                int codepoint = StringUtils2.codePointAt(text, i);
                if (codepoint > 127 && !oFnt.hasGlyph(codepoint) && allowFontSubstitute) {
                    ok = false;
                    break;
                }
            }

            if (ok)
                return hasTagFontName; //if the font has all the chars, we use it.

            //we need to replace it. Count the number of chars that exist in each alternate font, and pick the font with
            //the most.
            int[] matches = new int[fallbackFonts.size()];
            // Counts, for each fallback font, how many code points above 127 it has a glyph for.
            // Repeated characters count each time they occur.
            for (int i = 0; i < text.length(); i += StringUtils2.charCountAt(text, i)) {
                int codepoint = StringUtils2.codePointAt(text, i);
                if (codepoint > 127)
                    for (int idx = 0; idx < matches.length; idx++)
                        if (fallbackFonts.get(idx).hasGlyph(codepoint))
                            matches[idx]++;
            }

            int maxCnt = matches[0]; //see if this one matches more chars.
            String newFontName = fallbackNames.get(0);

            // The comparison is strict, so on a tie the earlier font in the property list wins.
            // For example, counts [3, 5, 5] pick the second name.
            for (int idx = 1; idx < matches.length; idx++) {
                if (matches[idx] > maxCnt) {
                    maxCnt = matches[idx];
                    newFontName = fallbackNames.get(idx);
                }
            }
            return newFontName;
        } catch (Exception e) {
            Diagnostics.trap();
        }
        return hasTagFontName;
    }
}
