/*
 * Measures text for a report formatter using java.awt font layout. Single strings are measured by
 * layoutText and getStringWidth. Paragraphs use an inner formatter that collects bold, italic and
 * font runs on an attributed string, then breaks it into lines with a LineBreakMeasurer. Widths
 * arrive in twips and are divided by 20 to get points, and measured widths go back multiplied by
 * 20. Each font name is first given to registerFont, which logs a warning once per name when the
 * font seems to be substituted.
 */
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
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import net.evsavo.document.FontNames;
import net.evsavo.xmlreport.FormatEngine;
import net.evsavo.xmlreport.ParaFormatter;
import net.evsavo.xmlreport.TextMetrics;

import org.apache.log4j.Logger;

import sun.font.CompositeFont;
import sun.font.Font2D;
import sun.font.PhysicalFont;

public class B implements FormatEngine {
    /**
     * Null transform means identity, with antialiasing off and fractional metrics on, so advances
     * keep fractions instead of being rounded to whole pixels.
     */
    private FontRenderContext fontRenderContext = new FontRenderContext(null, false, true);

    public ParaFormatter createParaFormatter(String text) {
        return new ParaFormatterJava(text);
    }

    public TextMetrics layoutText(String text, String fontName, float fontPoints, int mode) throws IOException {
        // The cast truncates the size, so a request for 10.5 points builds a 10-point font.
        Font font = new Font(fontName, 0, (int) fontPoints); // 0=Font.PLAIN
        registerFont(fontName, font);
        // Locking B's Class object serializes layout across all instances. textMetrics then takes
        // the TextLayout class lock inside this one, so the lock order is B first, then
        // TextLayout.
        synchronized ((B.formatEngineClass == null) ? (B.formatEngineClass = classForName("net.evsavo.env.B")) : B.formatEngineClass) {
            return new TextMetrics(textMetrics(new TextLayout(text, font, fontRenderContext)));
        }
    }

    public float getStringWidth(String fontName, float fontPoints, int mode, String text) throws IOException {
        Font font = new Font(fontName, 0, (int) fontPoints); // 0=Font.PLAIN
        registerFont(fontName, font);
        // Leading and trailing whitespace is dropped, so "  ab " is measured as "ab". The result
        // is in points, not twips.
        return (float) font.getStringBounds(text.trim(), fontRenderContext).getWidth();
    }

    /**
     * Field initializers run in source order, so logger is set before the static block below uses
     * it.
     */
    private static Logger logger = Logger.getLogger((B.formatEngineClass == null) ? (B.formatEngineClass = classForName("net.evsavo.env.B")) : B.formatEngineClass);

    /**
     * java.awt does silent and unlogged substitution if the specified font doesn't exist.
     * We thus do some logging to help people figure out why are results are not
     * quite as expected.
     */
    private static Map seenFonts = new HashMap();

    /**
     * Log when fonts are mapped to physical fonts.
     * This method could fire errors if JRE implementation changes.
     */
    private void registerFont(String fontName, Font font) {
        // The first call for a name records it and later calls return here, so each name is logged
        // at most once for all instances.
        if (seenFonts.containsKey(fontName)) {
            return;
        }

        // Stores the face name the font resolved to, or the requested name when applyFont passed
        // no font.
        seenFonts.put(fontName, (font != null) ? font.getFontName() : fontName);

        if (font == null) {
            // applyFont passes null, so a 12-point plain font is built only to learn which face
            // the name resolves to.
            font = new Font(fontName, Font.PLAIN, 12);
        }

        // If the reflective lookup is unavailable, this falls back to comparing names. For
        // example, a request for "Foo" that resolves to a face with another name logs a warning.
        if (registeredFontsMethod == null) {
            if (!font.getFontName().equals(fontName))
                logger.warn("The requested font '" + fontName + "' does not exist on this system. Substituting the font '" + font.getFontName() + "'");
            return;
        }

        // The logger message is only displayed if mapping logging is turned on
        // for the net.evsavo.env.B logging category
        try {
            // Calls the static getRegisteredFonts with no arguments. It looks for a composite font
            // named like the resolved face and reports that font's first-slot physical font as the
            // substitute. Only the first match is logged.
            Font2D[] fonts = (Font2D[]) (Font2D[]) registeredFontsMethod.invoke(null, null);
            for (int i = 0; i < fonts.length; i++) {
                Font2D f2d = fonts[i];
                if (f2d instanceof CompositeFont && f2d.getFontName(Locale.getDefault()).equals(font.getFontName())) {
                    CompositeFont cf = (CompositeFont) f2d;
                    PhysicalFont slot0 = cf.getSlotFont(0);
                    logger.warn("The requested font '" + fontName + "' does not exist on this system. Substituting the font '" + slot0.getFamilyName(Locale.getDefault()) + "'");
                    break;
                }
            }
        } catch (Exception e) {
            Check.trap(); // when mapping fails we disable further mapping
            // Clearing the method makes every later call take the name-comparison path.
            registeredFontsMethod = null;
            logger.warn("Exception calling FontManager.getRegisteredFonts()", e);
        }
    }

    private TextMetrics textMetrics(TextLayout layout) {
        TextMetrics metrics = new TextMetrics();
        synchronized ((textLayoutClass == null) ? (textLayoutClass = classForName("java.awt.font.TextLayout")) : textLayoutClass) {
            metrics.setAdvance(layout.getAdvance());
            metrics.setCharacterCount(layout.getCharacterCount());
            metrics.setAscent(layout.getAscent());
            metrics.setDescent(layout.getDescent());
            metrics.setLeading(layout.getLeading());
        }
        return metrics;
    }

    /**
     * Filled lazily by classForName and used only as lock monitors.
     */
    static Class formatEngineClass;
    static Class textLayoutClass;
    private static Method registeredFontsMethod = null;

    static {
        try {
            // If sun.font.FontManager or its method cannot be found, registeredFontsMethod stays
            // null.
            Class fm = Class.forName("sun.font.FontManager");
            registeredFontsMethod = fm.getMethod("getRegisteredFonts", (Class[]) null);
        } catch (Exception e) {
            logger.warn("Cannot log when fonts are mapped on Java 1.7 or later");
        }
    }

    /**
     * Shares the outer fontRenderContext and registerFont. All apply calls are meant to come
     * before beginLayout, and beginLayout must run before the position, line and width methods,
     * which use the measurer and iterator.
     */
    private class ParaFormatterJava implements ParaFormatter  {

        private AttributedString attributedText;
        private AttributedCharacterIterator textIterator;
        private LineBreakMeasurer measurer;

        public ParaFormatterJava(String text) {
            attributedText = new AttributedString(text);
        }


        public void applyBold(int start, int end) {
            // The range covers start inclusive to end exclusive, and it must lie within the text.
            attributedText.addAttribute(TextAttribute.WEIGHT, TextAttribute.WEIGHT_BOLD, start, end);
        }

        public void applyItalic(int start, int end) {
            attributedText.addAttribute(TextAttribute.POSTURE, TextAttribute.POSTURE_OBLIQUE, start, end);
        }

        public void applyFont(String fontName, float fontPoints, int mode, int start, int end) {
            // The resolved name is the one logged and stored as the family. The size is stored in
            // points.
            fontName = FontNames.resolve(fontName);
            registerFont(fontName, null);
            attributedText.addAttribute(TextAttribute.FAMILY, fontName, start, end);
            attributedText.addAttribute(TextAttribute.SIZE, new Float(fontPoints), start, end);
        }

        public void beginLayout(Locale locale) {
            // Create a LineBreakMeasurer over the attributed text
            textIterator = attributedText.getIterator();
            // Line-break opportunities follow the rules of the given locale.
            measurer = new LineBreakMeasurer(textIterator, BreakIterator.getLineInstance(locale), fontRenderContext);
        }

        public int getLinePosition() {
            // This is the index of the first character not yet laid out, and it reaches getTextEnd
            // when the paragraph is done.
            return measurer.getPosition();
        }

        public int getTextEnd() {
            return textIterator.getEndIndex();
        }

        public TextMetrics nextLine(int wrappingWidth, boolean atEndOfParagraph) {
            synchronized ((textLayoutClass == null) ? (textLayoutClass = classForName("java.awt.font.TextLayout")) : textLayoutClass) {
                // A width of 7200 twips becomes 360 points. At paragraph end the limit is the text
                // end and requireNextWord is true, so a null layout can come back when the next
                // word does not fit.
                TextLayout layout = atEndOfParagraph ? measurer.nextLayout(wrappingWidth / 20.0F, textIterator.getEndIndex(), true) : measurer.nextLayout(wrappingWidth
                        / 20.0F);
                // A null layout yields an empty TextMetrics instead of failing.
                if (layout == null)
                    return new TextMetrics();
                return new TextMetrics(textMetrics(layout));
            }
        }

        public int measureWidth(int start, int end) {
            // An empty range returns early, because TextLayout does not accept zero-length text.
            if (start == end)
                return 0;
            synchronized ((textLayoutClass == null) ? (textLayoutClass = classForName("java.awt.font.TextLayout")) : textLayoutClass) {
                // Copies [start, end) with its attributes and lays it out alone. For example, an
                // advance of 36.7 points truncates to 734 twips.
                AttributedString str = new AttributedString(textIterator, start, end);
                TextLayout layout = new TextLayout(str.getIterator(), fontRenderContext);
                return (int) (layout.getAdvance() * 20.0); // convert points to twips
            }
        }
        /**
         * Diagnostic method for dumping contents of AttributedString.
         */
        public String toString() {
            StringBuffer strBuf = new StringBuffer();
            AttributedCharacterIterator str = attributedText.getIterator();
            str.first();
            while (str.getIndex() < str.getEndIndex()) {
                StringBuffer sb = new StringBuffer();
                // getAllAttributeKeys covers the whole text, so a key missing from this run prints
                // null. The cast holds because only TextAttribute keys are added here.
                Iterator iter = str.getAllAttributeKeys().iterator();
                while (iter.hasNext()) {
                    TextAttribute key = (TextAttribute) iter.next();
                    sb.append(", ").append(key.toString()).append('=').append(str.getAttributes().get(key));
                }
                // The run length is taken before the loop moves the index. The output for each run
                // is its characters followed by ", key=value" pairs.
                int n = str.getRunLimit() - str.getIndex();
                StringBuffer subStr = new StringBuffer();
                while (n-- > 0) {
                    subStr.append(str.current());
                    str.next();
                }
                sb.insert(0, subStr.toString());
                strBuf.append(sb.toString());
            }
            return strBuf.toString();
        }
    }
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            // Wraps the checked exception in an Error with its cause, so static initializers and
            // lock expressions can call this without try blocks.
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
        }
    }
}
