/*
 * Supplies font metrics, string widths and a glyph-coverage font choice to the report layout, plus
 * a ParaFormatter subclass that measures each character of a paragraph. The constructor first
 * loads fonts through ProcessPdf, then builds a list of backup fonts from the
 * check.for.glyphs.fontnames property or from two default names. getProperty uses those backups to
 * pick a font that covers non-ASCII text. Every font request passes this instance's fontCache to
 * FontLoader.loadFont until flush() empties it. In the inner formatter, setParagraph must run
 * before computeWidths, which fills a per-character width array once per paragraph.
 */
package net.evsavo.xmlreport;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import net.evsavo.document.element.ElementChar;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.env.EvsavoWrapper;
import net.evsavo.env.iText.FontLoader;

import org.apache.log4j.Logger;

/** Measures text size and metrics for the ReportOutput interface using iText fonts. */
public class ITextMeasurer implements ReportOutput {

    /** used to warn (once) about fonts returning zero width for some characters */
    private static Map warnedFonts = new HashMap();

    /** all the loaded fonts so far */
    private Map fontCache = new HashMap();

    /** backup fonts (if all the other fonts fail, we try these to find a font that supports the character) */
    private List backupFonts;

    /** backup font names (if all the other fonts fail, we try these to find a font that supports the character) */
    private List backupFontNames = new ArrayList();

    /** logger */
    private static Logger log = Logger.getLogger(ITextMeasurer.class);

    /** create a new instance */
    public ITextMeasurer() {
        String lic = null;
        try {
            // A NoClassDefFoundError from this call is logged as fatal with a message built from
            // the class path, printed to stderr and rethrown, so no instance is created.
            ProcessPdf.loadFonts(1);
        } catch (NoClassDefFoundError err) {
            synchronized (this) {
                lic = EvsavoReports.getResource("error.itext", System.getProperty("java.class.path"));
                log.fatal(lic, err);
                System.err.println(lic);
            }
            // must rethrow as object isn't set up properly.
            throw err;
        }

        // we set up a backup font if all else fails.
        String fontList = EvsavoWrapper.getProperty("check.for.glyphs.fontnames");
        if (fontList != null) {
            net.evsavo.env.Checks.check();
            // A value of "no" (any case, surrounding spaces ignored) gives an empty token list, so
            // no backup fonts are used. Any other value is split on ';' and each name is trimmed;
            // empty entries such as the middle one in "A;;B" are dropped.
            StringTokenizer token = new StringTokenizer(fontList.toLowerCase().trim().equals("no") ? "" : fontList, ";", false);
            while (token.hasMoreTokens()) {
                String t = token.nextToken().trim();
                if (t.length() > 0)
                    backupFontNames.add(t);
            }
        } else { // set up defaults.
            // With the property unset these two names are the backups, in this order; getProperty
            // prefers the earlier one on a tie.
            backupFontNames.add("MS Mincho");
            backupFontNames.add("Arial Unicode MS");
        }
        backupFonts = new ArrayList();
        // backupFonts and backupFontNames must stay index-aligned because getProperty looks up a
        // name by the index of the winning font. When a load fails, its name is removed and i is
        // stepped back, so the next name, now shifted into slot i, is not skipped.
        for (int i = 0; i < backupFontNames.size(); i++) {
            String fn = (String) backupFontNames.get(i);
            try {
                backupFonts.add(FontLoader.loadFont(fontCache, fn, 12, 4, 0));
            } catch (Exception e) {
                net.evsavo.env.Checks.check();
                backupFontNames.remove(i);
                i--;
                log.warn("the backup font " + fn + " threw an exception when loading. It is not used.", e);
            }
        }
    }

    /** clear all the data we stored for this report. */
    @Override
    public void flush() {
        // warnedFonts is static, so clearing it resets the once-per-font warnings for every
        // instance, not just this one.
        warnedFonts.clear();

        fontCache.clear();

        // After this, backupFonts is empty, so getProperty returns its failFontName argument on
        // every call.
        backupFonts.clear();
        backupFontNames.clear();
    }

    /** create the ParaFormatter to use.
     * @return the ParaFormatter.
     */
    @Override
    public ParaFormatter getContext() {
        return new ParaFormatterIText();
    }

    /** Called when about to open an element (that will have output). This computes the metrics for it. */
    @Override
    public TextMetrics openElement(String text, String fontName, float fontSize, int style) throws IOException, OutputLimitationException {
        // Loads the font with no effects and fills a TextMetrics from the absolute values of font
        // descriptor codes 9, 10 and 11 and from the string width; the text length is stored
        // through setAlignment.
        FontLoader fl = FontLoader.loadFont(fontCache, fontName, fontSize, style, 0);
        TextMetrics meas = new TextMetrics();
        meas.setDescent(Math.abs(fl.getFontDescriptor(9, fontSize)));
        meas.setLeading(Math.abs(fl.getFontDescriptor(10, fontSize)));
        meas.setWidth(Math.abs(fl.getFontDescriptor(11, fontSize)));
        meas.setAscent(fl.getStringWidth(text, fontSize));
        meas.setAlignment(text.length()); // we already did the width so just stash it here.
        return meas;
    }

    /** Compute the width of the given string in the given font/style. */
    @Override
    public float computeWidth(String fontName, float fontSize, int style, int effects, String text, boolean nfnd) throws IOException, OutputLimitationException {
        // When nfnd is true, leading and trailing whitespace is trimmed before measuring, so it
        // adds no width.
        FontLoader fl = FontLoader.loadFont(fontCache, fontName, fontSize, style, effects);
        if (nfnd)
            text = text.trim();
        return fl.getStringWidth(text, fontSize);
    }

    /** Find a font that can draw the string passed in. If we fail, we return failFontName. */
    @Override
    public String getProperty(String failFontName, String test) {
        // With no usable backup fonts there is nothing to switch to, so the requested font is
        // kept.
        if (backupFonts.size() == 0) {
            net.evsavo.env.Checks.check();
            return failFontName;
        }

        // f stays true when every character is ASCII or has high byte 0xF0. For example, a string
        // containing U+00E9 needs the glyph check, while a string made only of U+F041 characters
        // does not.
        boolean f = true;
        for (int i = 0; i < test.length(); i++) { // any large characters (and not pua) and we need to check it out...
            char c = test.charAt(i);
            if (c > 127) {
            if ((c & 0xff00) != 0xF000) {
                    f = false;
                    break;
                }
            }
        }
        if (f)
            return failFontName;

        // most people only use one font, so first check if the requested font has all the glyphs.
        f = true;
        try {
            // The requested font is loaded with the same arguments as the backups; if it has every
            // character above 127, it is returned unchanged.
            FontLoader test1 = FontLoader.loadFont(fontCache, failFontName, 12, 4, 0);
            for (int i = 0; i < test.length(); i++) { // any large characters and we need to check it out...
                char c = test.charAt(i);
                if (c > 127 && !test1.hasChar(c)) {
                    f = false;
                    break;
                }
            }
            if (f)
                return failFontName;

            // Otherwise each backup font scores one point per non-ASCII character it has, counting
            // repeats. For a string with three such characters, scores of 2 and 3 pick the second
            // font. Ties keep the lower index, and if no backup covers anything the first backup
            // name is still returned.
            int index = -1; // currently using more than one font so test by how many glyphs each font has.
            int[] testCnt = new int [backupFonts.size()];
            for (int i = 0; i < test.length(); i++) {
                char c = test.charAt(i);
                if (c > 127) {
                    for (int j = 0; j < testCnt.length; j++) {
                        if (((FontLoader) backupFonts.get(j)).hasChar(c))
                            testCnt[j]++;
                    }
                }
            }

            index = 0;
            for (int j = 1; j < testCnt.length; j++) {
                if (testCnt[j] > testCnt[index])
                    index = j;
            }
            return (String) backupFontNames.get(index);
        } catch (Exception e) {
            net.evsavo.env.Checks.check();
            return failFontName;
        }
    }


    /** This class provides the abstract definition for formatting any text that will be in a report.
     * The main use is for handling line breaks (wordwrap). It is written however to gracefully
     * handle style and verticle layout and fit as well.
     */
    private class ParaFormatterIText extends ParaFormatter {
        /** @inheritDoc */
        @Override
        public void setParagraph(ArrayList paraInfo)    {
            // position is reset so a reused formatter starts from the beginning of the new
            // paragraph.
            position = 0;

            runs = paraInfo;

            StringBuilder sbText = new StringBuilder();
            StringBuilder sbMeasure = new StringBuilder();
            for (Iterator it = runs.iterator(); it.hasNext();) {
                ParaRun.Base fmt = (ParaRun.Base) it.next();
                // Only ParaRun.Text entries contribute characters, so text and measureText hold
                // the same characters in the same positions.
                if (!(fmt instanceof ParaRun.Text))
                    continue;
                String s = ((ParaRun.Text) fmt).getText();
                sbText.append(s);
                for (int i = 0; i < s.length(); i++) {
                    char c = s.charAt(i);
                    // private use area characters are measured by their low byte.
                    if ((c & 0xff00) == 0xF000)
                        sbMeasure.append((char) (c & 0xff));
                    else
                        sbMeasure.append(c);
                }
            }

            text = sbText.toString();
            measureText = sbMeasure.toString();
            // Each character maps to exactly one measured character, so textLength is also the
            // length of text.
            textLength = sbMeasure.length();
            // Clearing widths makes the next computeWidths call recompute for this paragraph.
            widths = null;
        }


        /** Compute the width of each character. */
        @Override
        protected void computeWidths() throws IOException, OutputLimitationException {
            if (widths != null)
                return; // perform only once per paragraph.
            widths = new float [textLength]; // need to get blocks for font/style

            ParaRun.Format fmt1 = null;
            ParaRun.Format fmt = null;
            ParaRun.Base info;
            int len = 0;
            int idx2 = 0;
            boolean first = true;
            FontLoader fontTemp = null;
            FontLoader fontTemp2 = null;
            float tempWd = 0;
            float tempWd2 = 0;
            float curmul = 0;     // text scaling (100 default).
            float curOffset = 0;  // Offset for the font.
            int bidx = 0;
            float prevWd = 0;
            for (int i = 0; i < textLength; i++) {
                // Consumes runs until the Text runs read so far cover index i. A Format run met on
                // the way becomes fmt, the previous one moves to fmt1, and first is set so block
                // values are recomputed. fmt must be set by the first character, so the paragraph
                // has to start with a Format run.
                while (len <= i && idx2 < runs.size()) {   // this is made up of multiple blocks.
                    info = (ParaRun.Base) runs.get(idx2++);
                    if (info instanceof ParaRun.Format) {
                        fmt1 = fmt;
                        fmt = (ParaRun.Format) info;
                        first = true;
                        continue;
                    }
                    String test = ((ParaRun.Text) info).getText();
                    len += test.length();
                }

                if (first) { // new block computations
                    // Fonts are reloaded only when there is no previous font or format, when the
                    // name, size or style changes, or when small caps is switched on. Otherwise
                    // bidx is kept, so running widths continue across the format change and only
                    // scaling and spacing are refreshed.
                    if (fontTemp == null || fmt1 == null || !fmt.getFontName().equals(fmt1.getFontName()) || (fmt.isSmallCaps() && !fmt1.isSmallCaps())
                            || fmt.getFontSize() != fmt1.getFontSize() || fmt.getStyle() != fmt1.getStyle()) {
                        int style = 0;
                        if (fmt.isStrikethrough())
                            style |= 1;
                        if (fmt.isUnderline())
                            style |= 2;

                        // The font is loaded and measured at half of getFontSize(); for example, a
                        // format size of 24 measures at 12.
                        tempWd = fmt.getFontSize() / 2.0f;
                        fontTemp = FontLoader.loadFont(fontCache, fmt.getFontName(), tempWd, fmt.getStyle(), style);

                        // small caps uses a second font at a reduced size.
                        if (!fmt.isSmallCaps()) {
                            tempWd2 = tempWd;
                            fontTemp2 = null;
                        } else {
                            tempWd2 = ElementChar.reduceFontSizeForSmallCaps(fmt.getFontSize()) / 2.0f;
                            fontTemp2 = FontLoader.loadFont(fontCache, fmt.getFontName(), tempWd2, fmt.getStyle(), style);
                        }

                        // bidx marks where the current font block starts. Widths are taken as the
                        // growth of the substring width from bidx, so spacing the font applies
                        // between characters within the block is included.
                        bidx = i;
                        prevWd = 0;
                    }
                    // Scaling 100 gives a multiplier of 1, and spacing is divided by 20. For
                    // scaling 150 and spacing 40, a raw width of 6 becomes 6*1.5+2 = 11.
                    curmul = fmt.getScaling() / 100.0f;
                    curOffset = fmt.getSpacing() / 20.0f;
                    first = false;
                }

                boolean miss = false;
                float wd = 0;
                char c = measureText.charAt(i);
                // Only letters and digits are checked for zero width. A missing one advances the
                // running total by twice the space width, and its font name is logged once through
                // the static warnedFonts map.
                if (Character.isLetterOrDigit(c)) {
                    wd = fontTemp.getCharWidth(c, tempWd);
                    if (wd <= 0) {
                        wd = prevWd + 2 * fontTemp.getCharWidth(' ', tempWd);
                        miss = true;
                        if (!warnedFonts.containsKey(fmt.getFontName())) {
                            warnedFonts.put(fmt.getFontName(), fmt.getFontName());
                            log.warn("font " + fmt.getFontName() + " returns zero width for some glyphs. Using 2x width of space for those glyphs");
                        }
                    }
                }
                if (!miss) {
                    // A lowercase letter in small caps is measured as its uppercase form in the
                    // reduced font and added to the running total; every other character uses the
                    // width of the whole block substring so far.
                    if (fmt.isSmallCaps() && Character.isLowerCase(c))
                        wd = prevWd + fontTemp2.getCharWidth(Character.toUpperCase(c), tempWd2);
                    else
                        wd = fontTemp.getStringWidth(measureText.substring(bidx, i + 1), tempWd);
                }

                // Each character's width is the increase over the previous running total. For
                // example, if the block up to i-1 measures 10.0 and up to i measures 14.5, the
                // character gets 4.5 before scaling and spacing.
                float wd2 = wd - prevWd;
                if (wd2 == 0) // keep it at an exact 0 rather than 0.000001 if there is rounding error.
                    widths[i] = 0;
                else
                    widths[i] = wd2 * curmul + curOffset;
                // prevWd carries the running total to the next character and is reset to 0
                // whenever a new font block starts.
                prevWd = wd;
            }
        }

        /** Update the metrics for a format change.
         * @param meas The text metrics object for the current run.
         * @param fmt The new format
         * @return The width of a hyphen in the new format.
         */
        @Override
        protected float measureFormat(TextMetrics meas, ParaRun.Format fmt) throws IOException, OutputLimitationException {
            // Effect bits are 1 for strikethrough and 2 for underline, the same as in
            // computeWidths, so both request the font with the same arguments.
            int style = 0;
            if (fmt.isStrikethrough())
                style |= 1;
            if (fmt.isUnderline())
                style |= 2;
            // As in computeWidths, the font is loaded at half the format size.
            float space = fmt.getFontSize() / 2.0f;
            FontLoader fl = FontLoader.loadFont(fontCache, fmt.getFontName(), space, fmt.getStyle(), style);
            float spaceAv = fl.getCharWidth('-', space);

            // Each metric only grows, so a line that mixes formats keeps the largest descent,
            // leading and descriptor-11 value seen across its runs.
            meas.setDescent(Math.max(meas.getDescent(), Math.abs(fl.getFontDescriptor(9, space))));
            meas.setLeading(Math.max(meas.getLeading(), Math.abs(fl.getFontDescriptor(10, space))));
            meas.setWidth(Math.max(meas.getWidth(), Math.abs(fl.getFontDescriptor(11, space))));
            // The returned hyphen width is measured in the new format at the half size.
            return spaceAv;
        }
    }
}
