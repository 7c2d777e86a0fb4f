/*
 * Measures text with Java 2D. Single strings go through createValue and computeFloat. Paragraphs
 * go through lookup, whose formatter first collects attributes, is then bound to a locale, and
 * then hands out wrapped lines or measures ranges. Layout work is serialized on shared Class
 * objects used as locks.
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
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

import net.evsavo.document.FontInfo;
import net.evsavo.xmlreport.ReportRenderer;
import net.evsavo.xmlreport.TextMetrics;
import net.evsavo.xmlreport.ValueResolver;

/**
 * Object that implements the calculation of the widths of text.
 *
 */
public class B implements ValueResolver {

    /**
     * Identity transform, no antialiasing and fractional metrics; every measurement here and in
     * the formatters uses it.
     */
    private FontRenderContext fontRenderContext = new FontRenderContext(null, false, true);

    /** lookup the class - do this once at first use and save it. */
    static Class formatEngineClass;

    /** lookup the class - do this once at first use and save it. */
    static Class textLayoutClass;


    /* (non-Javadoc)
     * @see net.evsavo.xmlreport.ValueResolver#lookup(java.lang.String)
     */
    public ReportRenderer lookup(String s) {
        return new ParaFormatterJava(s);
    }

    public TextMetrics createValue(String s, String fontName, float fontSize, int style) throws IOException {
        // The font is always plain and its size is truncated, so 10.5 becomes 10.
        Font font = new Font(fontName, 0, ((int) fontSize));
        // This class's own Class object is looked up once and then serves as a lock shared by
        // every instance.
        if (formatEngineClass == null) formatEngineClass = loadClass("net.evsavo.env.B");

        synchronized (formatEngineClass) {
            return new TextMetrics(createMetrics(new TextLayout(s, font, this.fontRenderContext)));
        }
    }

    public float computeFloat(String fontName, float fontSize, int style, String text) throws IOException {
        Font font = new Font(fontName, 0, ((int) fontSize));
        // Whitespace at either end is trimmed first, so "ab " measures the same as "ab".
        Rectangle2D r1 = font.getStringBounds(text.trim(), this.fontRenderContext);
        return (float) r1.getWidth();
    }

    private TextMetrics createMetrics(TextLayout layout) {
        TextMetrics metrics = new TextMetrics();
        // The TextLayout Class is cached as a lock so metric reads from any instance or formatter
        // are serialized.
        if (textLayoutClass == null) textLayoutClass = loadClass("java.awt.font.TextLayout");
        synchronized (textLayoutClass) {
            metrics.setWidth(layout.getAdvance());
            metrics.setLines(layout.getCharacterCount());
            metrics.setAscent(layout.getAscent());
            metrics.setDescent(layout.getDescent());
            metrics.setLeading(layout.getLeading());
        }
        return metrics;
    }

    /**
     * Loads the specified class.
     */
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            // A missing class surfaces as an unchecked NoClassDefFoundError whose cause is the
            // original exception.
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
        }
    }



    /**
     * View formatter object that uses Java "AttributedString"s and "LineBreakMeasurer" to format the text.
     */
    private class ParaFormatterJava implements ReportRenderer {

        /**
         * The paragraph text plus the attributes added by the setters; the iterator and measurer
         * stay null until setLocale.
         */
        private AttributedString attributedText;
        private AttributedCharacterIterator characterIterator;
        private LineBreakMeasurer lineMeasurer;

        public ParaFormatterJava(String paraText) {
            this.attributedText = new AttributedString(paraText);
        }

        /**
         * Marks the characters from index isBold up to pos as bold.
         */
        public void setPosition(int isBold, int pos) {
            attributedText.addAttribute(TextAttribute.WEIGHT,
                    TextAttribute.WEIGHT_BOLD, isBold, pos);
        }

        /**
         * Marks the characters from index style up to pos as oblique.
         */
        public void setSize(int style, int pos) {
            attributedText.addAttribute(TextAttribute.POSTURE, TextAttribute.POSTURE_OBLIQUE, style, pos);
        }

        public void setFont(String fontName, float size, int style, int pos, int size2) {
            // Family, normalized through FontInfo, and size both apply to the range pos up to
            // size2.
            String lname = FontInfo.normalizeName(fontName);
            attributedText.addAttribute(TextAttribute.FAMILY, lname, pos, size2);
            attributedText.addAttribute(TextAttribute.SIZE, new Float(size), pos, size2);
        }

        /**
         * Builds the iterator and line measurer from the text as it stands; getWidth2, getHeight,
         * getBlock and measureText all use them, so this must run first.
         */
        public void setLocale(Locale loc) {
            characterIterator = attributedText.getIterator();
            lineMeasurer = new LineBreakMeasurer(
                            characterIterator,
                            BreakIterator.getLineInstance(loc),
                            fontRenderContext);
        }

        /**
         * The measurer's current offset, which moves forward as getBlock consumes lines.
         */
        public int getWidth2() {
            return lineMeasurer.getPosition();
        }

        /**
         * The end index of the paragraph text, which is its character count since the iterator
         * starts at 0.
         */
        public int getHeight() {
            return characterIterator.getEndIndex();
        }

        public TextMetrics getBlock(int wrapWidth, boolean forceWrap) {
            if (textLayoutClass == null) textLayoutClass = loadClass("java.awt.font.TextLayout");
            TextLayout layout = null;
            synchronized (textLayoutClass) {
                if (forceWrap) {
                    // The width is divided by 20, so 2400 gives 120.0. With forceWrap,
                    // requireNextWord is true, so null also comes back when the next whole word
                    // does not fit.
                    layout = lineMeasurer.nextLayout(((float) wrapWidth) / 20.0F,
                                    characterIterator.getEndIndex(),
                                    true);
                } else {
                    layout = lineMeasurer.nextLayout(((float) wrapWidth) / 20.0F);
                }
            }
            // A null layout, at end of text or when nothing fit, yields an empty TextMetrics
            // instead of null.
            if (layout == null) {
                return new TextMetrics();
            } else {
                return new TextMetrics(createMetrics(layout));
            }
        }

        public int measureText(int startPos, int endPos) {
            if (startPos == endPos) {
                return 0;
            }
            if (textLayoutClass == null) textLayoutClass = loadClass("java.awt.font.TextLayout");
            synchronized (textLayoutClass) {
                // Copies the characters and attributes from startPos up to endPos so the range
                // lays out alone; an advance of 36.5 returns 730 after scaling by 20 and
                // truncating.
                AttributedString extract = new AttributedString(characterIterator, startPos, endPos);
                TextLayout layout = new TextLayout(extract.getIterator(), fontRenderContext);
                return (int) (layout.getAdvance() * 20.0);
            }
        }

        public String toString() {
            StringBuffer result = new StringBuffer();

            AttributedCharacterIterator ace = attributedText.getIterator();
            ace.first();
            // Appends each attribute run's characters followed by ", key=value" for every key used
            // anywhere in the text; a key the run lacks prints as null.
            while (ace.getIndex() < ace.getEndIndex()) {
                StringBuffer marker = new StringBuffer();
                Set keys = ace.getAllAttributeKeys();
                Iterator it = keys.iterator();
                while (it.hasNext()) {
                    TextAttribute key = (TextAttribute) it.next();
                    marker.append(", ").append(key.toString())
                                    .append('=')
                                    .append(ace.getAttributes().get(key));
                }

                int count = ace.getRunLimit() - ace.getIndex();
                StringBuffer text = new StringBuffer();
                // Stepping past the run's characters is what moves the outer loop forward.
                while (count-- > 0) {
                    text.append(ace.current());
                    ace.next();
                }

                marker.insert(0, text.toString());
                result.append(marker.toString());
            }

            return result.toString();
        }
    }

}
