/*
 * Measures text with Java 2D for report layout. resolveObject and resolveSize measure a single
 * string in a plain font. findNode returns a paragraph formatter that collects bold, oblique,
 * family and size runs on an AttributedString, then splits it into lines with a LineBreakMeasurer.
 * Each font name is checked once, through a shared static map, against the system's composite
 * fonts so that a substitution gets logged. All measuring uses one FontRenderContext, and layout
 * work runs under a lock on TextLayout.class or on this class.
 */
package net.evsavo.env;

import java.awt.Font;
import java.awt.font.FontRenderContext;
import java.awt.font.LineBreakMeasurer;
import java.awt.font.TextAttribute;
import java.awt.font.TextLayout;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.text.BreakIterator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.evsavo.document.FontInfo;
import net.evsavo.xmlreport.ReportCanvas;
import net.evsavo.xmlreport.TextMetrics;
import net.evsavo.xmlreport.ValueResolver;

import org.apache.log4j.Logger;

import sun.font.CompositeFont;
import sun.font.Font2D;
import sun.font.PhysicalFont;
import sun.font.SunFontManager;

/**
 * engine interface to Java.
 */
public class FormatEngineJava implements ValueResolver {
    private static Logger logger = Logger.getLogger(FormatEngineJava.class);

    public FormatEngineJava() {
    }
    
    /**
     * This context uses the identity transform, no antialiasing and fractional metrics; every
     * measurement here uses it, so widths stay consistent with each other.
     */
    private FontRenderContext fontRenderContext = new FontRenderContext(null, false, true);

    /**
     * given a paragraph segment, create a paragraph formatter.
     * @param text the segment to format.
     * @return    a ParaFormatter object representing the text segment.
     *              It can then be used to locate line breaks.
     */
    public ReportCanvas findNode(String text)
    {
        return new ParaFormatterJava(text);
    }

    /**
     * given a piece of text and a font, return metrics.
     * @param text
     *          the text to measure.
     * @param fontName
     *          the font to measure in.
     * @param fontSize
     *          the font size to measure in.
     * @param fontAttr
     *          the font attributes.
     * @return  the TextMetrics.
     */
    public TextMetrics resolveObject(String text, String fontName, float fontSize, int fontAttr) throws IOException
    {
        // The size is truncated to whole points, so 10.5 is measured as 10, and the style is
        // plain.
        Font font = new Font(fontName, Font.PLAIN, (int) fontSize);
        registerFont(fontName, font);
        // text layout is done under a shared lock
        synchronized(FormatEngineJava.class) {
	        TextLayout tl = new TextLayout(text, font, fontRenderContext);
	        // The metrics are read while the class lock is held, and the result is wrapped in a
	        // new TextMetrics built from them.
	        TextMetrics tm = toMetrics(tl);
	        return new TextMetrics(tm);
        }
    }
    
    /**
     * return the width of a trimmed text segment. 
     * @param fontName
     *          the font to measure in.
     * @param fontSize
     *          the font size to measure in.
     * @param fontAttr
     *          the font attributes.
     * @param text
     *          the text to measure.
     * @return  the width of the text's bounds.
     */
    public float resolveSize(String fontName, float fontSize, int fontAttr, String text) throws IOException
    {
        Font font = new Font(fontName, Font.PLAIN, (int) fontSize);
        registerFont(fontName, font);
        // Leading and trailing blanks are dropped first, so "  ab " measures the same as "ab"; the
        // result is the width of the string's bounds rather than its advance.
        Rectangle2D bounds = font.getStringBounds(text.trim(), fontRenderContext);
        return (float) bounds.getWidth();
    }

    /**
     * Maps each font name already checked to the name of the font built for it; it is shared by
     * all instances and guarded by synchronizing on itself.
     */
    private static Map fontNames = new HashMap();
    
    /**
     * remember the font and warn once if the system substitutes another font for it.
     */
    private void registerFont(String fontName, Font font) {
        // Only the first call for a given name gets past this block, so the substitution warning
        // is logged at most once per name; the scan itself runs outside the lock.
        synchronized (fontNames) {
            if (fontNames.containsKey(fontName))
                return;
            
            fontNames.put(fontName, (font == null) ? fontName : font.getFontName());
        }
        // drawText passes null, so a 12-point plain font is built here just to learn which font
        // the name resolves to.
        if (font == null)
            font = new Font(fontName, 0, 12);
        
        for (int i=0; i<SunFontManager.getInstance().getRegisteredFonts().length; i++) {
            Font2D f = SunFontManager.getInstance().getRegisteredFonts()[i];
            // If the requested name matches a composite font in the default locale, the system
            // fell back to it, and that font's first slot is reported as the substitute.
            if (f instanceof CompositeFont && f.getFontName(Locale.getDefault()).equals(font.getFontName())) {
                CompositeFont cf = (CompositeFont) f;
                PhysicalFont slot = cf.getSlotFont(0);
                logger.warn("The requested font '" + fontName + "' does not exist on this system. Substituting the font '" + slot.getFamilyName(Locale.getDefault()) + "'");
                break;
            }
        }
    }
    
    /**
     * translate a TextLayout into a TextMetrics structure.
     */
    private TextMetrics toMetrics(TextLayout tl)
    { synchronized(TextLayout.class) {
        // This runs under the TextLayout.class lock, the same lock getPage and measure take; the
        // lines field is filled with the layout's character count.
        TextMetrics tm = new TextMetrics();
        tm.setWidth(tl.getAdvance());
        tm.setLines(tl.getCharacterCount());
        tm.setAscent(tl.getAscent());
        tm.setDescent(tl.getDescent());
        tm.setLeading(tl.getLeading());
        return tm;
    }}


    /**
     * Calls must come in this order: apply runs with moveTo, lineTo and drawText, then call
     * setLocale, then getPage, measure, getWidth2 or getHeight. setLocale snapshots the text, so
     * runs added later are not seen, and the later calls need the fields it sets.
     */
    private class ParaFormatterJava implements ReportCanvas {

        private AttributedString text;

        public ParaFormatterJava(String text) {
            this.text = new AttributedString(text);
        }

        public void moveTo(int startIndex, int endIndex) {
            text.addAttribute(TextAttribute.WEIGHT, TextAttribute.WEIGHT_BOLD, startIndex, endIndex);
        }

        public void lineTo(int startIndex, int endIndex) {
            text.addAttribute(TextAttribute.POSTURE, TextAttribute.POSTURE_OBLIQUE, startIndex, endIndex);
        }

        public void drawText(String family, float size, int attrs, int startIndex, int endIndex) {
            // The family is registered for the substitution check, then applied with the given
            // size to the half-open range.
            family = FontInfo.stripScriptSuffix(family);
            registerFont(family, null);
            text.addAttribute(TextAttribute.FAMILY, family, startIndex, endIndex);
            text.addAttribute(TextAttribute.SIZE, new Float(size), startIndex, endIndex);
        }

        public void setLocale(Locale locale) {
            // Builds the iterator and the line-break measurer for this locale; calling it again
            // restarts line breaking from the first character.
            iterator = text.getIterator();
            measurer = new LineBreakMeasurer(iterator, BreakIterator.getLineInstance(locale), fontRenderContext);
        }
        
        private AttributedCharacterIterator iterator;
        private LineBreakMeasurer measurer;

        /**
         * Returns the measurer's current character offset, which is where the next line will
         * start.
         */
        public int getWidth2() {
            return measurer.getPosition();
        }

        public int getHeight() {
            return iterator.getEndIndex();
        }

        public TextMetrics getPage(int nMaxWidth, boolean block) {
            TextLayout textLayout;
            synchronized(TextLayout.class) {
	            // nMaxWidth is in units 20 times finer than the layout's, so 2000 gives a wrap
	            // width of 100; when block is set, the next word must fit whole or nextLayout
	            // returns null.
	            textLayout = block 
	                    ? measurer.nextLayout(nMaxWidth / 20f, iterator.getEndIndex(), true)
	                    : measurer.nextLayout(nMaxWidth / 20f);
            }
            // A null layout, at the end of the text or when no whole word fits, yields an empty
            // TextMetrics.
            return (textLayout == null) ? new TextMetrics() : new TextMetrics(toMetrics(textLayout));
        }

        public int measure(int startIndex, int endIndex) {
            // An empty range returns 0 at once, since a TextLayout can't be built from zero
            // characters.
            if (startIndex == endIndex)
                return 0;
            synchronized(TextLayout.class) {
	            AttributedString as = new AttributedString(iterator, startIndex, endIndex);
	            TextLayout layout = new TextLayout(as.getIterator(), fontRenderContext);
	            // The advance is scaled by 20 and truncated, so 12.37 gives 247.
	            return (int) (layout.getAdvance() * 20.0);
            }
        }

        public String toString() {
            StringBuffer result = new StringBuffer();
            
            AttributedCharacterIterator i = text.getIterator();
            i.first();
            // Walks the text one attribute run at a time, appending each run's characters followed
            // by ", key=value" for every attribute on it.
            while (i.getIndex() < i.getEndIndex()) {
                StringBuffer attribs = new StringBuffer();
                Set s = i.getAllAttributeKeys();
                for (Iterator j = s.iterator(); j.hasNext(); ) {
                    TextAttribute a = (TextAttribute) j.next();
                    attribs.append(", ").append(a.toString()).append('=').append(i.getAttributes().get(a));
                }
                
                // This is the run length from the current position; reading that many characters
                // leaves the iterator at the start of the next run.
                int limit = i.getRunLimit() - i.getIndex();
                StringBuffer text = new StringBuffer();
                while (limit-- > 0) {
                    text.append(i.current());
                    i.next();
                }
                
                attribs.insert(0, text.toString());
                result.append(attribs.toString());
            }
            
            return result.toString();
        }
    }
}
