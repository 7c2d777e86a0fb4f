/*
 * Picks a text layout engine once per instance and forwards font, layout, formatter and width
 * queries to it. useInternalMetrics decides from the platform and the line.break property. The
 * constructor's type argument can force FontGlyphService, and the first construction logs which
 * metrics are in use. close passes through to the engine.
 */
package net.evsavo.xmlreport;

import java.io.IOException;

import net.evsavo.env.JavaFontLayout;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.env.SystemWrapper;
import pdf.FontGlyphService;

import org.apache.log4j.Logger;

/**
 *  A wrapper around the text layout engine.
 */

public class TextMetrics {
    private ReportLayoutEngine engine;
    /**
     * Shared by all instances. It is set by the first construction, so later constructions skip
     * the log message.
     */
    private static boolean formatterCreated = false;
    private static Logger logger = Logger.getLogger(TextMetrics.class);

    public static boolean useInternalMetrics() {
        // The default is true on Android or whenever isJSharp is false, so only a non-Android
        // platform where isJSharp is true defaults to false.
        boolean use = SystemWrapper.isAndroid() || !SystemWrapper.isJSharp();

        String brk = EvsavoReports.getProperty("line.break");
        // Only the exact values "internal" and "external" override the default. Any other
        // non-empty value, such as "Internal", leaves it unchanged.
        if (brk != null && brk.length() > 0) {
            if (brk.equals("internal"))
                use = true;
            else if (brk.equals("external"))
                use = false;
        }

        return use;
    }

    /**
     * Any type value other than 0 or 1, such as 2, always gets JavaFontLayout.
     */
    public TextMetrics(int type) {
        // type 1 forces the internal engine, type 0 uses it when internal metrics are enabled
        if (type == 1 || (type == 0 && useInternalMetrics()))
            engine = new FontGlyphService();
        else
            engine = new JavaFontLayout();

        if (!formatterCreated) {
            formatterCreated = true;
            // The message follows useInternalMetrics, not the type argument of this instance.
            if (useInternalMetrics())
                logger.info("using Acme Publisher internal text metrics");
            else if (SystemWrapper.isJSharp())
                logger.info("using .NET text metrics");
            else
                logger.info("using java text metrics");
        }

    }

    public void close() {
        engine.close();
    }

    /**
     * Return the font (or modified font) that will most closely display the text.
     *
     * @param fontName font name
     * @param text     text
     * @return modified font name
     */
    public String getFontWithGlyphs(String fontName, String text) {
        return engine.getFontWithGlyphs(fontName, text);
    }

    public TextFormatter createFormatter() {
        return engine.createFormatter();
    }

    public TextLayout getLayout(String fontName, String text, float fontSize, int style) throws IOException, OutputLimitationException {
        return engine.getLayout(fontName, text, fontSize, style);
    }

    /**
     * Passes straight through, so the IOException and OutputLimitationException come from the
     * chosen engine.
     */
    public float getWidth(String text, float fontSize, int fontStyle, int flags, String fontName, boolean embed) throws IOException, OutputLimitationException {
        return engine.getWidth(text, fontSize, fontStyle, flags, fontName, embed);
    }


}
