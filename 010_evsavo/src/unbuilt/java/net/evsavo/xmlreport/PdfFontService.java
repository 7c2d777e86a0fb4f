/*
 * Provides PDF font lookup, availability checks, text measurement and fallback-font choice for
 * non-ASCII text. The constructor loads the PDF fonts, then builds a list of fallback fonts from a
 * property or, on Windows, from a built-in name list, keeping it index-aligned with the parallel
 * list of names. Measuring calls resolve fonts through PdfFontFactory using the instance font
 * cache, while static maps hold availability results and once-per-name warning flags shared by
 * every instance. FontTextMeasurer takes items through setItems, which must run before
 * computeWidths so that the measured text and its length exist; widths are then computed lazily
 * per character.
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
import net.evsavo.env.Assertions;
import net.evsavo.env.Logger;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.format.pdf.output.PdfFont;
import net.evsavo.format.pdf.output.PdfTextUtils;
import net.evsavo.format.pdf.output.column.BaseFontWrapper;
import net.evsavo.util.TextUtils;

/**
 * Font related methods for producing PDF output
 */
public class PdfFontService implements FontService {
    /**
     * Static, so a font's zero-width warning is logged once per JVM rather than once per service;
     * clear() empties it for every instance.
     */
    private static Map<String, String> zeroWidthWarned = new HashMap<>();

    /**
     * Per-instance font cache passed into every PdfFontFactory lookup, so repeated requests for
     * the same font reuse loaded fonts.
     */
    private Map<String, BaseFontWrapper> fontsByName = new HashMap<>();

    /**
     * Loaded fallback fonts; entry i always corresponds to fallbackFontNames entry i, which
     * chooseFallbackFont relies on to map a winning index back to a name.
     */
    private List<BaseFontWrapper> fallbackFonts;

    private List<String> fallbackFontNames = new ArrayList<>();

    /**
     * Names of backup fonts already reported as missing, so the constructor warns only once per
     * name across instances.
     */
    private static Map<String, String> substitutedFonts = new HashMap<>();

    /**
     * Optional requested-to-real font name map read by resolveFontName; while it is null every
     * name resolves to itself.
     */
    private static Map<String, String> fontSubstitutions;

    /**
     * Requested font names already handled by logSubstitution, mapped to the PostScript name
     * substituted for them.
     */
    private static Map<String, String> substitutionLogged = new HashMap<>();

    private static Map<String, String> fontAliases = new HashMap<>();

    /**
     * Results of isFontAvailable keyed by "name:size:type:style"; concurrent because the check is
     * static and may run from several report threads.
     */
    private static ConcurrentHashMap<String, Boolean> availabilityCache = new ConcurrentHashMap<>(100, 0.75f, 1024 /* concurrencyLevel */);

    /**
     * Logger
     */
    private static Logger log = Logger.getLogger(PdfFontService.class);

    /**
     * Never null, because the constructor substitutes an empty ReportProperties.
     */
    private final ReportProperties properties;

    /**
     * Constructor.
     *
     * @param properties the (attached) report properties. If null then an empty report properties will be used.
     */
    public PdfFontService(ReportProperties properties) {
        // A null argument gets an empty property set, so later property lookups need no null
        // checks.
        this.properties = (properties != null ? properties : new ReportProperties());

        // Font loading must happen before any fallback font is resolved below; a missing class is
        // logged with the class path and rethrown so construction fails.
        try {
            // make sure fonts are loaded
            ProcessPdf.loadFonts(1);
        } catch (NoClassDefFoundError cnfe) {
            synchronized (this) {
                String msg = EvsavoReports.getResource("error.itext", System.getProperty("java.class.path"));
                log.error(msg, cnfe);
            }
            throw cnfe;
        }

        // An explicit semicolon-separated list such as "SimSun; Malgun Gothic" replaces the
        // OS-based defaults; blank entries are skipped.
        String names = this.properties.get("check.for.glyphs.fontnames").asString();
        if (!TextUtils.isNullOrEmpty(names)) {
            StringTokenizer tok = new StringTokenizer(names, ";", false);
            while (tok.hasMoreTokens()) {
                String str = tok.nextToken();
                str = str.trim();
                if (str.length() > 0) {
                    fallbackFontNames.add(str);
                }
            }
        } else {
            // Without a property, defaults depend on the OS name; non-Windows systems get mode 0
            // and therefore no fallback fonts.
            String osVer = System.getProperty("os.name");
            osVer = (osVer == null ? "" : osVer.toLowerCase().trim());

            int mode = 0;
            if (osVer.startsWith("windows")) {
                mode = 1;
                // The last word of the OS name is parsed as a version, e.g. "windows 10" gives 10
                // and mode 2, while "windows xp" fails to parse and stays at mode 1.
                osVer = osVer.substring(osVer.lastIndexOf(' ') + 1).trim();
                try {
                    int verNum = Integer.parseInt(osVer);
                    if (verNum >= 10)
                        mode = 2;
                } catch (Exception ex) {
                    // just skip it
                }
            }
            if (mode == 1) {
                Assertions.trap();

                fallbackFontNames.add("MS Mincho");
                fallbackFontNames.add("SimSun");   // Chinese Simplified
                fallbackFontNames.add("PMingLiU"); // Chinese Traditional

                fallbackFontNames.add("Malgun Gothic"); // Korean

                fallbackFontNames.add("Arial Unicode MS");
            } else if (mode == 2) {
                fallbackFontNames.add("Yu Gothic");
                fallbackFontNames.add("SimSun");   // Chinese Simplified
                fallbackFontNames.add("MingLiU-ExtB"); // Chinese Traditional
                fallbackFontNames.add("Malgun Gothic"); // Korean
                fallbackFontNames.add("Lucida Sans Unicode");

                fallbackFontNames.add("Arial Unicode MS");
            }
        }
        // Each name is loaded at size 12; names that fail are removed and the index stepped back
        // so the next name is not skipped and both lists stay aligned.
        fallbackFonts = new ArrayList<BaseFontWrapper>();
        for (int index = 0; index < fallbackFontNames.size(); index++) {
            String fontname = fallbackFontNames.get(index);
            try {
                BaseFontWrapper bf = net.evsavo.format.pdf.PdfFontFactory.getFont(fontsByName, fontname, 12, 4, 0);
                if (bf != null) {
                    fallbackFonts.add(bf);
                } else {
                    if (!substitutedFonts.containsKey(fontname)) {
                        log.warn("the backup font " + fontname + " is not installed on this system.");
                        substitutedFonts.put(fontname, fontname);
                    }
                    // keep the names in step with the loaded fonts
                    fallbackFontNames.remove(index);
                    index--;
                }
            } catch (Exception e) {
                Assertions.trap();

                // remove this from the list
                fallbackFontNames.remove(index);
                index--;
                log.info("the backup font " + fontname + " threw an exception when loading. It is not used.", e);
            }
        }
    }

    @Override
    public void clear() {
        // Clears the shared zero-width warnings plus this instance's caches; after this
        // chooseFallbackFont returns the requested name, because no fallback fonts remain.
        zeroWidthWarned.clear();
        fontsByName.clear();
        fallbackFonts.clear();
        fallbackFontNames.clear();
    }

    /**
     * Resolves the font name (if needed).
     *
     * @param fontName the font name.
     * @return the real name of the font to use (maps font substitutions).
     */
    public static String resolveFontName(String fontName) {
        // Returns the mapped name when a substitution exists, otherwise the input unchanged,
        // including when no map has been set.
        if (fontSubstitutions == null)
            return fontName;

        String rtn = fontSubstitutions.get(fontName);
        if (rtn != null)
            return rtn;

        return fontName;
    }

    /**
     * Logs (once per font name) that a font is substituted.
     *
     * @param fontname the font name requested (if not installed on the system).
     * @param bf the font being substituted.
     */
    private static void logSubstitution(String fontname, BaseFontWrapper bf) {
        // Records the substitution before comparing names, so even a matching font marks the name
        // as done and no later call repeats the work.
        if (substitutionLogged.containsKey(fontname))
            return; // we have already logged this substitution.

        substitutionLogged.put(fontname, bf.getPostscriptFontName());
        if (matchesFontName(fontname, bf))
            return;

        // Builds a semicolon-separated list of the PostScript name followed by each distinct name
        // at index 3 of the full and family name entries, e.g. "Arial-BoldMT;Arial Bold;Arial;".
        Map<String, String> allNames = new HashMap<String, String>();
        StringBuilder buf = new StringBuilder(bf.getPostscriptFontName() + ';');
        String[][] names = bf.getFullFontName();
        for (String[] name : names) {
            if (allNames.containsKey(name[3]))
                continue;

            allNames.put(name[3], "");
            buf.append(name[3]).append(';');
        }

        names = bf.getFamilyFontName();
        for (String[] name : names) {
            if (allNames.containsKey(name[3]))
                continue;

            allNames.put(name[3], "");
            buf.append(name[3]).append(';');
        }

        log.warn("The requested font '" + fontname + "' does not exist on this system. Substituting the font '" + buf +
                "'");
    }

    /**
     * Returns true if the font name specified (or any of its alternatives) matches the first specified font name.
     *
     * @param fontname the font to check.
     * @param baseFont the font to check against.
     * @return true if one of the font names specified is the set of name(s) for this font.
     */
    private static boolean matchesFontName(String fontname, BaseFontWrapper baseFont) {
        // A match against the PostScript name or any index-3 entry of the full or family names
        // means the loaded font is the one requested, not a substitute.
        if (fontname.equals(baseFont.getPostscriptFontName()))
            return true;

        String[][] names = baseFont.getFullFontName();
        for (String[] name : names) {
            if (name[3].equals(fontname))
                return true;
        }

        names = baseFont.getFamilyFontName();
        for (String[] name : names) {
            if (name[3].equals(fontname))
                return true;
        }

        return false;
    }


    @Override
    public boolean hasFont(String fontname) {
        // Checks with size 12, font type 0 and style 4.
        return isFontAvailable(fontname, 12, 0, 4);
    }


    public static boolean isFontAvailable(String fontname, float fontsize, int fonttype, int style) {
        // The key uses the name as requested, before substitution; a float size prints with a
        // decimal, e.g. "Arial:12.0:0:4".
        String fullname = fontname + ':' + fontsize + ':' + fonttype + ':' + style;
        Boolean cachedResult = availabilityCache.get(fullname);
        if (cachedResult != null)
            return cachedResult.booleanValue();
        try {
            fontname = resolveFontName(fontname);
            // Creation can return a different font than asked for, so the name check below decides
            // availability; a null font or wrapper counts as unavailable.
            PdfFont font = net.evsavo.format.pdf.output.FontCreator.createFont(fontname, "Identity-H", false, fontsize, style);
            if ((font == null) || (font.getFontWrapper() == null)) {
                availabilityCache.put(fullname, false);
                return false;
            }

            BaseFontWrapper fontWrapper = font.getFontWrapper();
            if (!matchesFontName(fontname, fontWrapper)) {
                availabilityCache.put(fullname, false);
                return false;
            }

            availabilityCache.put(fullname, true);
            return true;
        } catch (Exception ex) {
            // Failures are cached as unavailable too, so a font that throws is not retried for the
            // same key.
            availabilityCache.put(fullname, false);
            return false;
        }
    }

    @Override
    public TextMeasurer createMeasurer() {
        // The measurer is an inner instance, so it shares this service's font cache.
        return this.new FontTextMeasurer();
    }

    @Override
    public TextMetrics measureText(String text, String fontname, float fontsize, int fonttype) throws IOException,
            OutputLimitationException {
        // Ascent, descent and leading are stored as magnitudes via Math.abs, and the length is the
        // UTF-16 char count of the text.
        BaseFontWrapper bf = net.evsavo.format.pdf.PdfFontFactory.getFallbackFont(fontsByName, fontname, fontsize, fonttype, 0);
        TextMetrics tbl = new TextMetrics();
        tbl.setAscent(Math.abs(bf.getFontDescriptor(9, fontsize)));
        tbl.setDescent(Math.abs(bf.getFontDescriptor(10, fontsize)));
        tbl.setLeading(Math.abs(bf.getFontDescriptor(11, fontsize)));
        tbl.setWidth(bf.getTextWidth(text, fontsize));
        tbl.setLength(text.length());

        return tbl;
    }

    @Override
    public float measureWidth(String fontname, float fontsize, int fonttype, int style, String str, boolean trim) throws IOException,
            OutputLimitationException {
        BaseFontWrapper bf = net.evsavo.format.pdf.PdfFontFactory.getFallbackFont(fontsByName, fontname, fontsize, fonttype, style);
        // Trimming happens before measuring, so leading and trailing whitespace add no width when
        // trim is set.
        if (trim) {
            str = str.trim();
        }

        return bf.getTextWidth(str, fontsize);
    }

    @Override
    public String chooseFallbackFont(String fontname, String text) {
        // With no fallback fonts loaded there is nothing to choose, so the requested font is kept.
        if (fallbackFonts.size() == 0) {
            Assertions.trap();
            return fontname;
        }

        int ind;
        boolean allAscii = true;

        // Characters up to 127 and those in U+F000 to U+F0FF count as ASCII here; text made only
        // of these keeps the requested font without loading it.
        for (ind = 0; ind < text.length(); ind++) {
            char ch = text.charAt(ind);
            if (ch > 127 && (ch & 0xff00) != 0xf000) {
                allAscii = false;
                break;
            }
        }
        if (allAscii)
            return fontname;

        boolean allInFont = true;
        try {
            // If the requested font has every code point above 127, it is kept; surrogate pairs
            // are read as single code points.
            BaseFontWrapper font = net.evsavo.format.pdf.PdfFontFactory.getFallbackFont(fontsByName, fontname, 12, 4, 0);
            for (ind = 0; ind < text.length(); ind += TextUtils.codePointLength(text, ind)) {
                int ch = TextUtils.codePointAt(text, ind);
                if (ch > 127 && !font.charExists(ch)) {
                    allInFont = false;
                    break;
                }
            }
            if (allInFont)
                return fontname;

            // see if any of the fallback fonts can...
            int[] count = new int[fallbackFonts.size()];
            for (ind = 0; ind < text.length(); ind += TextUtils.codePointLength(text, ind)) {
                int ch = TextUtils.codePointAt(text, ind);
                if (ch <= 127)
                    continue;

                for (int chk = 0; chk < count.length; chk++) {
                    if (fallbackFonts.get(chk).charExists(ch))
                        count[chk] += 1;
                }
            }
            int num = 0;
            String rtn = fontname;
            for (int chk = 0; chk < count.length; chk++) {
                if (count[chk] <= num)
                    continue;

                num = count[chk];
                rtn = fallbackFontNames.get(chk);
            }

            return rtn;
        } catch (Exception e) {
            Assertions.trap();
            return fontname;
        }
    }

    /**
     * Measures runs of formatted text, keeping the original and measured strings at equal length
     * so a width index maps to the same position in both.
     */
    private class FontTextMeasurer extends TextMeasurer {
        @Override
        public void setItems(ArrayList<TextItems.TextItem> arrItems) {
            // Resets the cursor and discards old widths so computeWidths recomputes for the new
            // items.
            cursor = 0;
            items = arrItems;
            StringBuilder bufOriginal = new StringBuilder();
            StringBuilder bufForMeasurer = new StringBuilder();

            // The most recent FormatItem applies to the chunks after it; chunks before any format
            // are never uppercased.
            TextItems.FormatItem format = null;
            for (TextItems.TextItem itemOn : items) {
                if (itemOn instanceof TextItems.FormatItem) {
                    format = (TextItems.FormatItem) itemOn;
                    continue;
                } else if (!(itemOn instanceof TextItems.TextChunk))
                    continue;

                String textOn = ((TextItems.TextChunk) itemOn).getText();
                bufOriginal.append(textOn);
                if ((format != null) && format.isAllCaps()) {
                    String textUpperCase = textOn.toUpperCase();
                    // When uppercasing changes the length, e.g. "ß" becoming "SS", characters are
                    // uppercased one by one instead so positions still line up.
                    if (textUpperCase.length() == textOn.length()) {
                        textOn = textUpperCase;
                    } else {
                        StringBuilder buf = new StringBuilder();
                        for (int ind = 0; ind < textOn.length(); ind++) {
                            buf.append(Character.toUpperCase(textOn.charAt(ind)));
                        }

                        textOn = buf.toString();
                    }
                }

                // U+F0xx private-use characters are measured as their low byte
                for (int ind = 0; ind < textOn.length(); ind++) {
                    char ch = textOn.charAt(ind);
                    if ((ch & 0xff00) == 0xf000)
                        bufForMeasurer.append((char) (ch & 0x00ff));
                    else
                        bufForMeasurer.append(ch);
                }
            }

            originalText = bufOriginal.toString();
            measuredText = bufForMeasurer.toString();
            measuredLength = bufForMeasurer.length();
            widths = null;
        }

        @Override
        protected void computeWidths() throws IOException, OutputLimitationException {

            // Widths are computed once per setItems; later calls reuse the array.
            if (widths != null)
                return;

            widths = new float[measuredLength];

            BaseFontWrapper bfSmallCaps = null, bf = null;
            TextItems.FormatItem formatOn = null, formatPrev = null;
            int offsetEndFormatOn = 0;
            int indexAfterTextAfterFormat = 0;
            boolean checkFormat = true;
            float fontsize = 0;
            float bfFontSize = 0; // font size for small caps
            float scaling = 0;
            float spacing = 0;
            float blkWidth = 0;
            StringBuilder blkStr = new StringBuilder();

            // Walks items alongside the characters: offsetEndFormatOn is the end of the text
            // consumed so far, and when the position reaches it further items are read, so a
            // FormatItem must appear before the first text chunk.
            for (int posOn = 0; posOn < measuredLength; posOn++) {

                // update formatOn/format parameters if necessary
                while ((offsetEndFormatOn <= posOn) && (indexAfterTextAfterFormat < items.size())) {
                    TextItems.TextItem item = items.get(indexAfterTextAfterFormat++);
                    if (item instanceof TextItems.FormatItem) {
                        formatPrev = formatOn;
                        formatOn = (TextItems.FormatItem) item;
                        checkFormat = true;
                    } else {
                        offsetEndFormatOn += ((TextItems.TextChunk) item).getText().length();
                    }
                }
                if (checkFormat) {
                    // Fonts are reloaded only when the name, size, bold, italic or font type
                    // changes or small caps turns on; otherwise the previous fonts are reused.
                    if ((bf == null) || (formatPrev == null) || !formatOn.getFontName().equals(formatPrev.getFontName()) ||
                            (formatOn.isSmallCaps() && !formatPrev.isSmallCaps()) ||
                            (formatOn.getFontSize() != formatPrev.getFontSize()) ||
                            (formatOn.isBold() != formatPrev.isBold()) ||
                            (formatOn.isItalic() != formatPrev.isItalic()) ||
                            (formatOn.getFontType() != formatPrev.getFontType())) {
                        int style = 0;
                        if (formatOn.isBold())
                            style |= 1;
                        if (formatOn.isItalic())
                            style |= 2;
                        // The format size is halved, e.g. 24 gives 12; small caps use a second
                        // font at the reduced size from getSmallCapsSize, also halved.
                        fontsize = formatOn.getFontSize() / 2f;
                        bf = net.evsavo.format.pdf.PdfFontFactory.getFallbackFont(fontsByName, formatOn.getFontName(), fontsize, formatOn.getFontType(), style);
                        if (!formatOn.isSmallCaps()) {
                            bfFontSize = fontsize;
                            bfSmallCaps = null;
                        } else {
                            bfFontSize = ElementChar.getSmallCapsSize((float) formatOn.getFontSize()) / 2f;
                            bfSmallCaps = net.evsavo.format.pdf.PdfFontFactory.getFallbackFont(fontsByName, formatOn.getFontName(),
                                    bfFontSize, formatOn.getFontType(), style);
                        }
                        blkWidth = 0;
                        blkStr.delete(0, blkStr.length());
                    }
                    // Scaling is a percentage and spacing is divided by 20, e.g. 90 and 40 give a
                    // factor of 0.9 and an extra 2.0 per character.
                    scaling = ((float) formatOn.getScaling()) / 100f;
                    spacing = ((float) formatOn.getSpacing()) / 20f;
                    checkFormat = false;
                }

                boolean gotIt = false;
                float width = 0;
                char charOn = measuredText.charAt(posOn);
                boolean surrogate = PdfTextUtils.isSurrogate(charOn);

                // Letters, digits and surrogate halves with a non-positive width get a guessed
                // width: the font size for a surrogate half, else twice the space width, warned
                // once per font name.
                if (Character.isLetterOrDigit(charOn) || surrogate) {
                    width = bf.getCharWidth(charOn, fontsize);
                    if (width <= 0) {
                        // Some glyphs do not return a valid width. Guess a width.
                        width = blkWidth + (surrogate ? fontsize : bf.getCharWidth(32, fontsize) * 2);
                        gotIt = true;
                        if (!zeroWidthWarned.containsKey(formatOn.getFontName())) {
                            zeroWidthWarned.put(formatOn.getFontName(), formatOn.getFontName());
                            log.warn("font " + formatOn.getFontName() +
                                    " returns zero width for some glyphs. Using 2x width of space for those glyphs");
                        }
                    }
                }
                // U+2011, the non-breaking hyphen, is measured as one space width.
                if (charOn == 0x2011) {
                    width = blkWidth + bf.getCharWidth(32, fontsize);
                    gotIt = true;
                }
                blkStr.append(charOn);

                // Only this path applies scaling and spacing; lowercase letters in small caps use
                // the smaller font and size.
                if (!gotIt) {
                    float w;
                    if (formatOn.isSmallCaps() && Character.isLowerCase(charOn))
                        w = bfSmallCaps.getCharWidth(charOn, bfFontSize);
                    else
                        w = bf.getCharWidth(charOn, fontsize);
                    width = blkWidth + (w * scaling + spacing);
                }

                // blkWidth is the running total, so each entry is just this character's own width,
                // e.g. a total of 10 plus 5.5 stores 5.5 and moves the total to 15.5.
                widths[posOn] = width - blkWidth;
                blkWidth = width;
            }
        }

        @Override
        protected float accumulateMetrics(TextMetrics tblAll, TextItems.FormatItem formatOn) throws
                IOException, OutputLimitationException {

            // Bold adds 1 and italic adds 2 to the style, matching computeWidths so both resolve
            // the same font.
            int style = 0;
            if (formatOn.isBold())
                style |= 1;
            if (formatOn.isItalic())
                style |= 2;
            float fontsize = formatOn.getFontSize() / 2f;
            BaseFontWrapper bf = net.evsavo.format.pdf.PdfFontFactory.getFallbackFont(fontsByName, formatOn.getFontName(), fontsize, formatOn.getFontType(), style);
            float widDash = bf.getCharWidth(45, fontsize);
            // Raises the running ascent, descent and leading to this font's values when larger,
            // then returns the width of '-' at this size.
            tblAll.setAscent(Math.max(tblAll.getAscent(), Math.abs(bf.getFontDescriptor(9, fontsize))));
            tblAll.setDescent(Math.max(tblAll.getDescent(), Math.abs(bf.getFontDescriptor(10, fontsize))));
            tblAll.setLeading(Math.max(tblAll.getLeading(), Math.abs(bf.getFontDescriptor(11, fontsize))));
            return widDash;
        }
    }

}
