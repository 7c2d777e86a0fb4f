/*
 * Measures text for PDF output with iText. It resolves a font name, size, family and style to a
 * BaseFont, falling back to a standard built-in font, and reports widths and font metrics in
 * points. lookup creates a per-paragraph formatter that keeps the text as contiguous chunks, each
 * with its own font and bold and italic flags. Callers mark ranges on it, then call getBlock
 * repeatedly to take one line that fits, or measureText for a range; both work in twentieths of a
 * point.
 */
package pdf.itext;

import com.lowagie.text.DocumentException;
import com.lowagie.text.Font;
import com.lowagie.text.FontFactory;
import com.lowagie.text.pdf.BaseFont;

import java.io.IOException;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;

import net.evsavo.document.FontInfo;
import net.evsavo.env.DebugTrap;
import net.evsavo.xmlreport.LocaleUtil;
import net.evsavo.xmlreport.ProcessPdf;
import net.evsavo.xmlreport.ReportRenderer;
import net.evsavo.xmlreport.TextMetrics;
import net.evsavo.xmlreport.ValueResolver;

import org.apache.log4j.Logger;

/**
 * Calculates field and text sizes for the PDF output format using the iText library.
 */
public class ItextFormatEngine implements ValueResolver {

    /** logger. */
    private static Logger log = Logger.getLogger(ItextFormatEngine.class);

    /**
     * Maps font names to replacements, parsed once from the font.map property. It stays null when
     * that property is absent or empty, and mapFontName then returns names unchanged.
     */
    private static Map fontMap;

    static {
        // set up font map from properties (if any).
        String fm = LocaleUtil.getProperty("font.map");
        if (fm != null && fm.length() > 0) {
            fontMap = new Hashtable();
            // The property is a semicolon-separated list of pairs, so "A=B; C = D" maps A to B and
            // C to D once both sides are trimmed.
            StringTokenizer st = new StringTokenizer(fm, ";");
            while (st.hasMoreTokens()) {
                String tok = st.nextToken();
                int eq = tok.indexOf('=');
                // A pair without '=' is skipped, and a later pair for the same name replaces the
                // earlier one.
                if (eq < 0)
                    continue;
                fontMap.put(tok.substring(0, eq).trim(), tok.substring(eq + 1).trim());
            }
        }
    }

    public static String mapFontName(String name) {
        if (fontMap == null)
            return (name);
        String mapTo = (String) fontMap.get(name);
        if (mapTo != null)
            return (mapTo);
        return (name);
    }

    static String[] courierNames = {"Courier", "Courier-Bold", "Courier-Oblique", "Courier-BoldOblique"};
    static String[] helveticaNames = {"Helvetica", "Helvetica-Bold", "Helvetica-Oblique", "Helvetica-BoldOblique"};
    static String[] timesNames = {"Times-Roman", "Times-Bold", "Times-Italic", "Times-BoldItalic"};

    /**
     * Fonts are loaded when the engine is built. If iText classes are missing, a message carrying
     * the class path goes to the log and standard error, and the error is rethrown.
     */
    public ItextFormatEngine() {
        try {
            ProcessPdf.loadFonts(1);
        } catch (NoClassDefFoundError e) {
            synchronized (this) {
                String msg = LocaleUtil.formatMessageWithArg("error.itext", System.getProperty("java.class.path"));
                log.fatal(msg, e);
                System.err.println(msg);
            }
            throw (e);
        }
    }

    /** Creates the formatter for a paragraph of text.
     * @param text a paragraph of text.
     * @return ReportRenderer the report renderer to render this text.
     */
    public ReportRenderer lookup(String text) {
        return (new ParaFormatterIText(text));
    }

    /**
     * Measures a whole string with the plain (style 0) font, with ascent, descent and leading
     * stored as absolute values. lines is set to the character count, the same per-character count
     * that getBlock keeps.
     */
    public TextMetrics createValue(String value, String fontName, float fontSize, int family) throws IOException {
        BaseFont bf = resolveBaseFont(fontName, fontSize, family, 0);
        TextMetrics tm = new TextMetrics();
        tm.setAscent(Math.abs(bf.getFontDescriptor(BaseFont.AWT_ASCENT, fontSize)));
        tm.setDescent(Math.abs(bf.getFontDescriptor(BaseFont.AWT_DESCENT, fontSize)));
        tm.setLeading(Math.abs(bf.getFontDescriptor(BaseFont.AWT_LEADING, fontSize)));
        tm.setWidth(bf.getWidthPoint(value, fontSize));
        tm.setLines(value.length());
        return (tm);
    }

    /** Computes the width of the trimmed value in points.
     * @param fontName name of the font
     * @param fontSize size of the font in points.
     * @param family the font family.
     * @param value string value to measure.
     * @return width of the trimmed value
     */
    public float computeFloat(String fontName, float fontSize, int family, String value) throws IOException {
        BaseFont bf = resolveBaseFont(fontName, fontSize, family, 0);
        return (bf.getWidthPoint(value.trim(), fontSize));
    }

    /** Gets a BaseFont object for the font with the given name and style.
     * @param fontName a string containing the name of the font.
     * @param fontSize a float indicating the desired point size of the font.
     * @param family the font family, used when no font of that name is found.
     * @param style the style bits (bold = 1, italic = 2).
     * @return a BaseFont object representing the requested font.
     */
    private BaseFont resolveBaseFont(String fontName, float fontSize, int family, int style) throws IOException {
        // First asks FontFactory for the mapped name with Cp1252 encoding, not embedded. Only when
        // that yields no Font, or a Font without a BaseFont, is a standard name built from family
        // and style.
        Font itf = null;

        fontName = mapFontName(fontName);
        itf = FontFactory.getFont(fontName, "Cp1252", false, fontSize, style);
        if (itf != null) {
            BaseFont bf = itf.getBaseFont();
            if (bf != null)
                return (bf);
        }

        // Okay, find a generic one that will at least convert.
        String baseName = "";
        String timesSuffix = "";
        // Times uses Italic where the other families use Oblique. Style 0, or any value above 3,
        // leaves both suffixes empty.
        switch (style) {
            case 1: // Font.BOLD
                baseName = "-Bold";
                timesSuffix = "-Bold";
                break;
            case 2: // Font.ITALIC
                baseName = "-Oblique";
                timesSuffix = "-Italic";
                break;
            case 3: // Font.BOLD + Font.ITALIC
                baseName = "-BoldOblique";
                timesSuffix = "-BoldItalic";
                break;
            default:
                break;
        }

        String name;
        // Family 6 with style 3 gives Times-BoldItalic, family 3 with style 2 gives
        // Courier-Oblique and family 7 gives Symbol whatever the style. Unlisted families fall
        // back to Helvetica, so family 5 with style 1 gives Helvetica-Bold.
        switch (family) {
            case 3:
                name = "Courier" + baseName;
                break;
            case 4:
                name = "Helvetica" + baseName;
                break;
            case 6:
                if (timesSuffix.length() > 0) {
                    name = "Times" + timesSuffix;
                    break;
                }
                name = "Times-Roman";
                break;
            case 7:
                name = "Symbol";
                break;
            default:
                name = "Helvetica" + baseName;
                break;
        }
        try {
            return (BaseFont.createFont(name, BaseFont.CP1252, false));
        } catch (DocumentException e) {
            synchronized (this.getClass()) {
                String msg = LocaleUtil.formatMessageWithArg("error.itextAsian.$", System.getProperty("java.class.path"));
                log.fatal(msg, e);
                System.err.println(msg);
            }
            throw (new IOException(e.getMessage()));
        }
    }

    /**
     * Holds one paragraph and a read position into it. The chunk list always covers the text from
     * 0 to its length in order with no gaps, which every loop below relies on when walking forward
     * to the chunk containing a position.
     */
    private class ParaFormatterIText implements ReportRenderer {
        /**
         * A half-open character range [start, end) with the font and style that apply to it. The
         * copy constructor lets a chunk be split into two with the same attributes.
         */
        private class TextChunk {
            String fontName;
            float fontSize;
            int family;
            boolean bold = false;
            boolean italic = false;
            int start;
            int end;

            public TextChunk() {
            }

            public TextChunk(TextChunk tc) {
                fontName = tc.fontName;
                fontSize = tc.fontSize;
                family = tc.family;
                bold = tc.bold;
                italic = tc.italic;
                start = tc.start;
                end = tc.end;
            }
        }

        private LinkedList chunks = new LinkedList();
        private String text;
        private int position;
        private int size;

        /**
         * Starts with one chunk over the whole text, with no font name, size 0 and no style.
         */
        public ParaFormatterIText(String text) {
            this.text = text;
            TextChunk tc = new TextChunk();
            tc.start = 0;
            tc.end = size = text.length();
            chunks.add(tc);
        }

        /**
         * Makes sure chunk boundaries exist at start and end, so a range can be styled by whole
         * chunks. With one chunk [0,10) and the range (3,7), the first loop yields [0,3) and
         * [3,10), and the second splits [3,10) into [3,7) and [7,10).
         */
        private void splitChunks(int start, int end) {
            for (ListIterator li = chunks.listIterator(); li.hasNext(); ) {
                TextChunk tc = (TextChunk) li.next();
                if (tc.start > start || start >= tc.end)     // is not overlapping?
                    continue;
                // we know tc overlaps start, so split it at start.
                if (tc.start == start) {
                    if (tc.end == end)      // this is exactly the chunk we want.
                        return;
                } else {
                    TextChunk newTc = new TextChunk(tc);
                    tc.end = start;
                    newTc.start = start;
                    // The new right half goes straight after its source, keeping the order. The
                    // loop must stop at once because the list was changed outside the iterator.
                    chunks.add(li.nextIndex(), newTc);
                }
                break;
            }
            for (ListIterator li = chunks.listIterator(); li.hasNext(); ) {
                TextChunk tc = (TextChunk) li.next();
                // Finds the chunk with tc.start < end <= tc.end. A chunk that ends exactly at end
                // means a boundary is already there.
                if (tc.start >= end || end > tc.end)     // is not overlapping?
                    continue;
                // we know tc overlaps end, so split it at end.
                DebugTrap.checkIf(tc.start < start && tc.end > end);
                DebugTrap.checkIf(tc.start < start && tc.end == end);
                if (tc.end == end)      // this is exactly the chunk we want.
                    return;
                TextChunk newTc = new TextChunk(tc);
                tc.end = end;
                newTc.start = end;
                chunks.add(li.nextIndex(), newTc);
                break;
            }
        }

        /**
         * After splitting, sets bold on each chunk that starts inside [start, end). The walk stops
         * at the first chunk starting at or after end.
         */
        public void setPosition(int start, int end) {
            splitChunks(start, end);
            // now just set the appropriate chunk(s) to bold.
            for (ListIterator li = chunks.listIterator(); li.hasNext(); ) {
                TextChunk tc = (TextChunk) li.next();
                if (end <= tc.start)
                    break;
                if (start <= tc.start)
                    tc.bold = true;
            }
        }

        public void setSize(int start, int end) {
            splitChunks(start, end);
            // now just set the appropriate chunk(s) to italic.
            for (ListIterator li = chunks.listIterator(); li.hasNext(); ) {
                TextChunk tc = (TextChunk) li.next();
                if (end <= tc.start)
                    break;
                if (start <= tc.start)
                    tc.italic = true;
            }
        }

        /**
         * Same walk, but assigns the normalized font name, size and family.
         */
        public void setFont(String fontName, float fontSize, int family, int start, int end) {
            fontName = FontInfo.normalizeName(fontName);
            splitChunks(start, end);
            // now just set the font of the appropriate chunk(s).
            for (ListIterator li = chunks.listIterator(); li.hasNext(); ) {
                TextChunk tc = (TextChunk) li.next();
                if (end <= tc.start)
                    break;
                if (start <= tc.start) {
                    tc.fontName = fontName;
                    tc.fontSize = fontSize;
                    tc.family = family;
                }
            }
        }

        /**
         * Rewinds the read position so lines can be taken again from the start of the text.
         */
        public void setLocale(Locale locale) {
            position = 0;
        }

        public int getWidth2() {
            return (position);
        }

        public int getHeight() {
            return (size);
        }

        public TextMetrics getBlock(int width, boolean force) throws IOException {
            // 2880 twentieths allows 144 points.
            float maxWidth = (float) ((float) width / 20.0);
            int initPos = position;
            int breakPoint = position;
            float x = 0;
            TextMetrics tmm = new TextMetrics();
            TextMetrics tmi = null;
            BaseFont font = null;

            ListIterator li = chunks.listIterator();
            TextChunk tc = (TextChunk) li.next();

            while (position < size) {
                // The font is resolved again only when the position enters a later chunk. Ascent,
                // descent and leading keep the largest values of every font used on this line.
                if (font == null || position >= tc.end) {
                    // set the correct font from this chunk.
                    while (tc.end <= position)
                        tc = (TextChunk) li.next();
                    int style = 0;
                    if (tc.bold)
                        style |= Font.BOLD;
                    if (tc.italic)
                        style |= Font.ITALIC;
                    font = resolveBaseFont(tc.fontName, tc.fontSize, tc.family, style);
                    tmm.setAscent(Math.max(Math.abs(font.getFontDescriptor(BaseFont.AWT_ASCENT, tc.fontSize)), tmm.getAscent()));
                    tmm.setDescent(Math.max(Math.abs(font.getFontDescriptor(BaseFont.AWT_DESCENT, tc.fontSize)), tmm.getDescent()));
                    tmm.setLeading(Math.max(Math.abs(font.getFontDescriptor(BaseFont.AWT_LEADING, tc.fontSize)), tmm.getLeading()));
                }

                char nextChar = text.charAt(position);
                x += font.getWidthPoint(nextChar, tc.fontSize);
                // An overflowing character ends the line. Without force, the first character of a
                // line is kept even when it alone is too wide, so each call makes progress; with
                // force, the call can end with nothing taken.
                if (x > maxWidth) {
                    if (force || (position > initPos))
                        break;
                }
                tmm.setWidth(x);
                tmm.setLines(tmm.getLines() + 1);
                position++;
                // A breakable character stays on this line, and breakPoint and tmi record the line
                // as it stands just after it.
                if (isBreakable(nextChar)) {
                    // we finished labeling a word, back up so we are before next one.
                    breakPoint = position;
                    tmi = new TextMetrics(tmm);
                }
            }
            if (position == size) {   // no more words to check.
                breakPoint = position;
                tmi = tmm;
            }

            // Without a break opportunity, force returns empty metrics and leaves position where
            // the call began, and no force cuts mid-word. Otherwise position rewinds to the last
            // break, so for "ab cd" with d overflowing, position returns to 3 and the metrics
            // cover "ab ".
            if (tmi == null) {  // no spaces on this line
                if (force) {
                    position = initPos;
                    tmi = new TextMetrics();
                } else
                    tmi = tmm;
            } else
                position = breakPoint;

            return (tmi);
        }

        /**
         * Control characters, space and hyphen allow a break after them, and below 0x2E80 nothing
         * else does. Every character from 0x2E80 to 0xD79F, and in three higher bands, is
         * breakable on its own, so 'a' gives false and 0x4E00 gives true.
         */
        private boolean isBreakable(char c) {
            if (c <= 0x20 || c == '-')
                return true;
            if (c < 0x2E80)
                return false;
            if (c < 0xD7A0 || (c >= 0xF900 && c < 0xFB00) || (c >= 0xFE30 && c < 0xFE50) || (c >= 0xFF61 && c < 0xFFA0))
                return true;
            return false;
        }

        /**
         * Sums the widths from start up to, but not including, end, using each chunk's font, and
         * returns truncated twentieths of a point, so 12.5 points gives 250. An empty range
         * returns 0 without walking the chunks.
         */
        public int measureText(int start, int end) throws IOException {
            if (start == end)
                return (0);

            int pos = start;
            float x = 0;
            BaseFont font = null;
            ListIterator li = chunks.listIterator();
            TextChunk tc = (TextChunk) li.next();
            while (tc.end <= start)
                tc = (TextChunk) li.next();

            while (pos < end) {
                if (font == null || pos >= tc.end) {
                    // set the correct font from this chunk.
                    while (tc.end <= pos)
                        tc = (TextChunk) li.next();
                    int style = 0;
                    if (tc.bold)
                        style |= Font.BOLD;
                    if (tc.italic)
                        style |= Font.ITALIC;
                    font = resolveBaseFont(tc.fontName, tc.fontSize, tc.family, style);
                }
                x += font.getWidthPoint(text.charAt(pos), tc.fontSize);
                pos++;
            }
            return ((int) (x * 20.0));
        }
    }
}
