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
import net.evsavo.format.pdf.FontLoader;
import net.evsavo.format.pdf.output.CharTypes;
import net.evsavo.format.pdf.output.PdfFont;
import net.evsavo.format.pdf.output.PdfFontFactory;
import net.evsavo.format.pdf.output.font.FontWrapper;
import net.evsavo.util.StringUtil;

import org.apache.log4j.Logger;

/**
 * This class is used to measure text for PDF.
 */
public class PdfTextMeasurer implements TextMeasurer {
    /**
     * List of fonts we have warned about.
     */
    private static Map<String,String> warnedFonts = new HashMap<String, String>();

    /**
     * List of fonts we have loaded and can measure.
     */
    private Map<String,FontWrapper> fonts = new HashMap<String, FontWrapper>();

    /**
     * The list of backup fonts which we can try to use if need a glyph and the primary font does not have it.
     */
    private List<FontWrapper> backupFonts;

    /**
     * The list of backup fonts (names) which we can try to use if need a glyph and the primary font does not have it.
     */
    private List<String> backupFontNames = new ArrayList<String>();

    /**
     * Any replacements we have been asked to make. null if none.
     * Key is the requested font name, value is the name used to measure/render the text.
     */
    private static Map<String, String> substitutes;

    /**
     * Names requested fonts have been resolved to.
     * Key is the requested font name, value is the name of the font actually used.
     */
    private static Map<String,String> resolvedNames = new HashMap<String, String>();

    /**
     * Font names to consider an alias. Key is name, value is alias to measure/render as.
     */
    private static Map<String,String> fontAliases = new HashMap<String, String>();

    /**
     * Keep track of fonts we know the status of, so we do not have to load fonts over and over. Key is font name, size, type and style.
     */
    private static ConcurrentHashMap<String, Boolean> glyphCache = new ConcurrentHashMap<String,Boolean>(100, 0.75f, 1024);

    /**
     * Log4j Logger.
     */
    private static Logger logger = Logger.getLogger(PdfTextMeasurer.class);

    /**
     * True if characters missing from the requested font may be taken from a backup font.
     */
    private static boolean allowSubstitution = EvsavoReports.getBooleanProperty("font.allow-font-substitute", true);

    /**
     * Constructs a PdfTextMeasurer.
     */
    public PdfTextMeasurer() {

        try {
            // A NoClassDefFoundError here is logged together with the class path, then rethrown,
            // so construction fails.
            ProcessPdf.loadFonts(1);
        } catch (NoClassDefFoundError cnfe) {
            synchronized (this) {
                String msg = EvsavoReports.getResource("error.itext", System.getProperty("java.class.path"));
                logger.fatal(msg, cnfe);
                System.err.println(msg);
            }
            throw cnfe;
        }

        // backup fonts to check for glyphs the requested font does not have.
        String names = EvsavoWrapper.getProperty("check.for.glyphs.fontnames");
        if (names != null && !names.toLowerCase().trim().equals("no")) {
            Diagnostics.trap();
            StringTokenizer tok = new StringTokenizer(names, ";", false);

            while (tok.hasMoreTokens()) {
                String str = tok.nextToken();
                str = str.trim();
                if (str.length() > 0)
                    backupFontNames.add(str);
            }
        } else if (names == null) {
            backupFontNames.add("MS Mincho");
            backupFontNames.add("SimSun");
            backupFontNames.add("PMingLiU");
            backupFontNames.add("Malgun Gothic");
            backupFontNames.add("Arial Unicode MS");
        }

        backupFonts = new ArrayList<FontWrapper>();
        // On a load failure the name is removed and index is stepped back. This keeps
        // backupFontNames and backupFonts aligned entry for entry, and pickFontForText depends on
        // that alignment.
        for (int index = 0; index < backupFontNames.size(); index++) {
            String fontname = backupFontNames.get(index);
            try {
                // Backup fonts are loaded once at a fixed 12 point size; only their glyph coverage
                // is used.
                backupFonts.add(FontLoader.getFont(this.fonts, fontname, 12.0f, 4, 0));
            } catch (Exception e) {
                Diagnostics.trap();
                backupFontNames.remove(index);
                index--;
                logger.warn("the backup font " + fontname + " threw an exception when loading. It is not used.", e);
            }
        }
    }

    /**
     * Clear out any cached internal structures.
     */
    @Override
    public void clear() {
        // warnedFonts is static, so clearing any instance re-enables the zero-width warnings for
        // all instances. After clear(), backupFonts is empty and pickFontForText returns the
        // requested name unchanged.
        warnedFonts.clear();
        fonts.clear();
        backupFonts.clear();
        backupFontNames.clear();
    }

    /**
     * Returns the font name to use in place of the given one.
     *
     * @param fontName Name of the requested font.
     * @return The substitute font name, or fontName if there is none.
     */
    public static String substitute(String fontName) {
        // With no substitutes map, every name maps to itself.
        if (substitutes == null)
            return fontName;

        String rtn = substitutes.get(fontName);
        if (rtn != null)
            return rtn;
        return fontName;
    }

    /**
     * Displays a message for a font substitution and adds it to the list to not repeat.
     *
     * @param fontname The name requested.
     * @param bf       The actual font.
     */
    private static void recordSubstitution(String fontname, FontWrapper bf) {
        if (resolvedNames.containsKey(fontname))
            return;

        // report to user that we have substituted the requested name.
        resolvedNames.put(fontname, bf.getFontName());

        if (matchesFontName(fontname, bf))
            return;

        Map<String,String> allNames = new HashMap<String, String>();
        StringBuilder buf = new StringBuilder(bf.getFontName() + ';');
        String[][] names = bf.getFullNames();
        for (String[] name : names) {
            if (!allNames.containsKey(name[3])) {
                allNames.put(name[3], "");
                buf.append(name[3]).append(';');
            }
        }

        names = bf.getFamilyNames();
        for (String[] name : names) {
            if (!allNames.containsKey(name[3])) {
                allNames.put(name[3], "");
                buf.append(name[3]).append(';');
            }
        }

        logger.warn("The requested font '" + fontname + "' does not exist on this system. Substituting the font '" + buf + "'");
    }

    /**
     * Returns true if the given baseFont matches the name given (name including aliases).
     *
     * @param fontname The name to compare (eg
     *                 "Courier New") against.
     * @param baseFont The font to check.
     * @return True if matches.
     */
    private static boolean matchesFontName(String fontname, FontWrapper baseFont) {
        // Comparisons are exact and case-sensitive, against the font name and then the full and
        // family names.
        if (fontname.equals(baseFont.getFontName()))
            return true;

        String[][] names = baseFont.getFullNames();
        for (String[] name : names)
            if (name[3].equals(fontname))
                return true;

        names = baseFont.getFamilyNames();
        for (String[] name : names)
            if (name[3].equals(fontname))
                return true;

        return false;
    }

    /**
     * Return true if the given font exists on this system (as measured).
     *
     * @param fontname The font to check for.
     * @return True if exists, else false.
     */
    @Override
    public boolean hasFont(String fontname) {
        return fontExists(fontname, 12.0f, 0, 4);
    }

    /**
     * Test if a font exists.
     *
     * @param fontname The font to check for.
     * @param size     The size of the font to use, in points.
     * @param fonttype The kind of font to use for the main text.
     * @param style    The style of font (bold/italic).
     * @return True if the font exists.
     */
    public static boolean fontExists(String fontname, float size, int fonttype, int style) {
        String fullname;

        // The cache key uses the requested name before substitution, e.g. "Arial:12.0:0:4". Both
        // true and false results are cached, so a font that fails once is reported missing for the
        // rest of the run.
        fullname = fontname + ':' + size + ':' + fonttype + ':' + style;
        Boolean cachedResult = glyphCache.get(fullname);
        if (cachedResult != null)
            return cachedResult;

        try {
            fontname = substitute(fontname);
            PdfFont font = PdfFontFactory.createFont(fontname, "Identity-H", false, size, style);

            if (null != font && null != font.getFontWrapper()) {
                FontWrapper fontWrapper = font.getFontWrapper();

                // A created font is not enough: its names must match the (substituted) name for
                // the font to count as existing.
                if (matchesFontName(fontname, fontWrapper)) {
                    glyphCache.put(fullname, true);
                    return true;
                }
            }
        } catch (Exception e) {
            // treat anything that doesn't work as a missing font.
        }

        glyphCache.put(fullname, false);
        return false;
    }

    /**
     * Creates an object used for measuring and breaking lines of text.
     *
     * @return The object to do measuring/breaking.
     */
    @Override
    public LineBreaker createRunMeasurer()
    {
        return new TextRunLayout();
    }

    /**
     * Measure the width and height of a piece of text in the given font and size.
     *
     * @param str      The text to be measured.
     * @param fontname The font to measure for.
     * @param fontsize The size of text to use, in points.
     * @param fonttype The type of font.
     * @return The metrics of the text.
     * @throws IOException             on font load error
     * @throws OutputLimitationException on an output limitation
     */
    @Override
    public TextMetrics measureText(String str, String fontname, float fontsize, int fonttype) throws IOException, OutputLimitationException {
        FontWrapper bf;
        TextMetrics tbl;

        bf = FontLoader.getFont(fonts, fontname, fontsize, fonttype, 0);
        tbl = new TextMetrics();
        tbl.setAscent(Math.abs(bf.getFontMetric(9, fontsize)));
        tbl.setCapHeight(Math.abs(bf.getFontMetric(10, fontsize)));
        tbl.setDescent(Math.abs(bf.getFontMetric(11, fontsize)));
        tbl.setWidth(bf.getTextWidth(str, fontsize));
        tbl.setCharCount(str.length());
        return tbl;
    }

    /**
     * Returns the width of the string using the font specified.
     *
     * @param fontname The font to use for measuring.
     * @param size     The size of the font to use, in points.
     * @param fonttype Type of font.
     * @param style    The style of font (bold/italic).
     * @param text     The text to get the width of.
     * @param justify  True to trim the text before measuring.
     * @return Width in points.
     * @throws IOException             on font load error
     * @throws OutputLimitationException on an output limitation
     */
    @Override
    public float measureWidth(String fontname, float size, int fonttype, int style, String text, boolean justify) throws IOException, OutputLimitationException {
        FontWrapper bf;

        bf = FontLoader.getFont(fonts, fontname, size, fonttype, style);
        if (justify)
            text = text.trim();

        return bf.getTextWidth(text, size);
    }

    /**
     * Method to pick the font to use for a run of text. It is expected the majority of text is in the given font, but for any chars
     * that font is unable to display we need to pick a different font. This picks the backup font that has glyphs for the largest number of
     * non-ASCII chars present.
     *
     * @param fontname Font for run.
     * @param text     Text to be printed.
     * @return The font to use for the text, possibly fontname.
     */
    @Override
    public String pickFontForText(String fontname, String text) {
        if (backupFonts.size() == 0) {
            Diagnostics.trap();
            return fontname;
        }

        // Characters 0xF000-0xF0FF are treated like ASCII because they are symbol-encoded.
        // setItems maps them to their low byte for measuring.
        boolean allAscii = true;
        for (int ind = 0; ind < text.length(); ind++) {
            char ch = text.charAt(ind);
            if (ch > 127 && (ch & 0xFF00) != 0xF000) {
                allAscii = false;
                break;
            }
        }

        if (allAscii)
            // only ASCII and symbol encoded chars, so the font is used as is.
            return fontname;

        boolean allInFont = true;
        try {
            FontWrapper font = FontLoader.getFont(this.fonts, fontname, 12.0f, 4, 0);
            // The loop steps by code point, so a surrogate pair is checked as one character.
            for (int ind = 0; ind < text.length(); ind += StringUtil.codePointLength(text, ind)) {
                int ch = StringUtil.codePointAt(text, ind);
                // When substitution is disabled, allInFont stays true and the requested font is
                // always returned.
                if (ch > 127 && !font.hasGlyph(ch) && allowSubstitution) {
                    allInFont = false;
                    break;
                }
            }
            if (allInFont)
                return fontname;

            // OK, we need to look for substitute fonts.
            int[] count = new int[backupFonts.size()];
            // Only non-ASCII code points are counted against each backup font.
            for (int ind = 0; ind < text.length(); ind += StringUtil.codePointLength(text, ind)) {
                int ch = StringUtil.codePointAt(text, ind);
                if (ch > 127) {
                    for (int chk = 0; chk < count.length; chk++) {
                        if (backupFonts.get(chk).hasGlyph(ch))
                            count[chk]++;
                    }
                }
            }
            // Ties keep the earlier font in list order. If no backup font covers any character,
            // the first backup font is still returned.
            int num = count[0];
            String rtn = backupFontNames.get(0);
            for (int chk = 1; chk < count.length; chk++)
                if (count[chk] > num) {
                    num = count[chk];
                    rtn = backupFontNames.get(chk);
                }

            return rtn;
        } catch (Exception e) {
            Diagnostics.trap();
            return fontname;
        }
    }

    /**
     * This class is used to break a run of text into lines (and measure the text as well).
     */
    private class TextRunLayout extends LineBreaker {

        @Override
        protected void prepare() throws IOException, OutputLimitationException {

            // charWidths is computed once per setItems; setItems resets it to null.
            if (null != this.charWidths)
                return;

            // Each entry holds the advance of one char, computed as the running block width minus
            // the previous running width.
            this.charWidths = new float[this.length];
            TextRuns.FontFormatItem formatOn = null;
            TextRuns.FontFormatItem formatPrev = null;
            int offsetEndFormatOn = 0;
            int indexAfterTextAfterFormat = 0;
            boolean checkFormat = true;
            FontWrapper bf = null, bfSmallCaps = null;
            float fontsize = 0.0f, bfFontSize = 0.0f;
            float scaling = 0.0f;
            float spacing = 0.0f;
            float blkWidth = 0.0f;
            StringBuilder blkStr = new StringBuilder();

            for (int posOn = 0; posOn < this.length; posOn++) {
                // Consumes items until the text item covering posOn is reached. Format items met
                // along the way become current. offsetEndFormatOn is the end offset of text
                // consumed so far, so item text lengths must add up to this.length.
                while (offsetEndFormatOn <= posOn && indexAfterTextAfterFormat < this.items.size()) {
                    TextRuns.TextRunItem item = this.items.get(indexAfterTextAfterFormat++);
                    if (item instanceof TextRuns.FontFormatItem) {
                        formatPrev = formatOn;
                        formatOn = (TextRuns.FontFormatItem) item;
                        checkFormat = true;
                    } else
                        offsetEndFormatOn += ((TextRuns.TextItem) item).getText().length();
                }

                if (checkFormat) {
                    // The font is reloaded only when something that affects glyph widths changes.
                    // Otherwise the running block width carries on across format items.
                    if (bf == null || formatPrev == null || !formatOn.getFontName().equals(formatPrev.getFontName())
                            || (formatOn.isSmallCaps() && !formatPrev.isSmallCaps())
                            || formatOn.getFontSize() != formatPrev.getFontSize()
                            || formatOn.isBold() != formatPrev.isBold()
                            || formatOn.isItalic() != formatPrev.isItalic()
                            || formatOn.getFontType() != formatPrev.getFontType()) {
                        int style = 0;
                        if (formatOn.isBold())
                            style |= 1;
                        if (formatOn.isItalic())
                            style |= 2;

                        // The format size is halved to get the point size; e.g. 24 gives 12.
                        fontsize = formatOn.getFontSize() / 2.0f;
                        bf = FontLoader.getFont(PdfTextMeasurer.this.fonts, formatOn.getFontName(), fontsize, formatOn.getFontType(), style);
                        if (!formatOn.isSmallCaps()) {
                            bfFontSize = fontsize;
                            bfSmallCaps = null;
                        } else {
                            bfFontSize = ElementChar.getSmallCapsSize((float) formatOn.getFontSize()) / 2.0f;
                            bfSmallCaps = FontLoader.getFont(PdfTextMeasurer.this.fonts, formatOn.getFontName(), bfFontSize, formatOn.getFontType(), style);
                        }

                        blkWidth = 0.0f;
                        blkStr.delete(0, blkStr.length());
                    }

                    // Scaling and spacing are re-read on every format change, even when the font
                    // is kept. For example, 100 gives 1.0, and 40 twips give 2 points.
                    scaling = formatOn.getScaling() / 100.0f; // convert scaling out of percent
                    spacing = formatOn.getSpacing() / 20.0f; // adjust spacing out of twips
                    checkFormat = false;
                }

                boolean gotIt = false;
                float width = 0.0f;
                char charOn = this.text.charAt(posOn);

                boolean surrogate = CharTypes.isSurrogate(charOn);
                if (Character.isLetterOrDigit(charOn) || surrogate) {
                    width = bf.getCharWidth(charOn, fontsize);
                    // Fallback widths are marked gotIt, so scaling and spacing are not applied to
                    // them.
                    if (width <= 0.0f) {
                        // no width for this glyph - use the font size for surrogates, else twice the width of a space.
                        width = blkWidth + (surrogate ? fontsize : (bf.getCharWidth(32, fontsize) * 2.0f));
                        gotIt = true;
                        // Warns once per font name for the whole process, since warnedFonts is
                        // static.
                        if (!PdfTextMeasurer.warnedFonts.containsKey(formatOn.getFontName())) {
                            PdfTextMeasurer.warnedFonts.put(formatOn.getFontName(), formatOn.getFontName());
                            PdfTextMeasurer.logger.warn("font " + formatOn.getFontName() + " returns zero width for some glyphs. Using 2x width of space for those glyphs");
                        }
                    }
                }

                // No-Break hyphen is the width of one space
                if (charOn == 0x2011) {
                    width = blkWidth + (bf.getCharWidth(32, fontsize));
                    gotIt = true;
                }

                blkStr.append(charOn);
                if (!gotIt) {
                    float glyphWidth;
                    if (formatOn.isSmallCaps() && Character.isLowerCase(charOn))
                        glyphWidth = bfSmallCaps.getCharWidth(charOn, bfFontSize);
                    else
                        glyphWidth = bf.getCharWidth(charOn, fontsize);
                    width = blkWidth + (glyphWidth * scaling + spacing);
                }

                this.charWidths[posOn] = width - blkWidth;
                blkWidth = width;
            }
        }

        @Override
        protected float measureRun(TextMetrics tblAll, TextRuns.FontFormatItem formatOn) throws IOException, OutputLimitationException {
            int style = 0;
            if (formatOn.isBold())
                style |= 1;
            if (formatOn.isItalic())
                style |= 2;

            // This uses the same halving as prepare; bold sets bit 1 and italic sets bit 2 of
            // style.
            float fontsize = formatOn.getFontSize() / 2.0f;
            FontWrapper bf = FontLoader.getFont(PdfTextMeasurer.this.fonts, formatOn.getFontName(), fontsize,
                    formatOn.getFontType(), style);
            float widDash = bf.getCharWidth('-', fontsize);

            // The line metrics keep the largest value seen across all runs. Math.abs stores all
            // three values as positive distances.
            tblAll.setAscent(Math.max(tblAll.getAscent(), Math.abs(bf.getFontMetric(9, fontsize))));
            tblAll.setCapHeight(Math.max(tblAll.getCapHeight(), Math.abs(bf.getFontMetric(10, fontsize))));
            tblAll.setDescent(Math.max(tblAll.getDescent(), Math.abs(bf.getFontMetric(11, fontsize))));

            // The width of '-' at this run's size is returned to the caller.
            return widDash;
        }

        @Override
        public void setItems(ArrayList<TextRuns.TextRunItem> arrItems) {
            this.position = 0;
            this.items = arrItems;
            StringBuilder bufOriginal = new StringBuilder();
            StringBuilder bufForMeasurer = new StringBuilder();
            TextRuns.FontFormatItem format = null;
            for (TextRuns.TextRunItem itemOn : items) {
                if (itemOn instanceof TextRuns.FontFormatItem)
                    format = (TextRuns.FontFormatItem) itemOn;
                else if (itemOn instanceof TextRuns.TextItem) {
                    String textOn = ((TextRuns.TextItem) itemOn).getText();
                    bufOriginal.append(textOn);
                    if (format != null && format.isAllCaps()) {
                        String textUpperCase = textOn.toUpperCase();
                        // toUpperCase can change the length (e.g. "ß" becomes "SS"). Uppercasing
                        // char by char keeps the length unchanged, so offsets in prepare still
                        // line up with item text lengths.
                        if (textUpperCase.length() == textOn.length())
                            textOn = textUpperCase;
                        else {
                            StringBuilder buf = new StringBuilder();
                            for (int ind = 0; ind < textOn.length(); ind++)
                                buf.append(Character.toUpperCase(textOn.charAt(ind)));
                            textOn = buf.toString();
                        }
                    }
                    for (int ind = 0; ind < textOn.length(); ind++) {
                        char ch = textOn.charAt(ind);
                        // A symbol-encoded char such as 0xF041 is measured as 0x41. The length is
                        // unchanged.
                        if ((ch & 0xFF00) == 0xF000)
                            // Symbol encoded character.
                            ch = (char) (ch & 0xFF);
                        bufForMeasurer.append(ch);
                    }
                }
            }

            this.fontName = bufOriginal.toString();
            this.text = bufForMeasurer.toString();
            this.length = bufForMeasurer.length();

            this.charWidths = null;
        }
    }
}
