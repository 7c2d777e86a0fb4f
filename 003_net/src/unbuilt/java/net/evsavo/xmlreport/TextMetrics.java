/*
 * Holds one font measurer chosen at construction and forwards font resolution, font loading,
 * paragraph formatting and width measurement to it. isInternalMetrics picks internal metrics on
 * Android or when not running on J#, and a "line.break" property of "internal" or "external"
 * overrides that choice. Any other non-empty value keeps the platform default. A flags value other
 * than 0 or 1 always selects the JavaTextLayoutEngine. The first instance logs which metrics
 * apply, once per class load.
 */
package net.evsavo.xmlreport;

import java.io.IOException;

import net.evsavo.env.JavaTextLayoutEngine;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.env.SystemWrapper;

import org.apache.log4j.Logger;

public class TextMetrics {

    private FontMeasurer measurer;

    /**
     * Shared by all instances, so only the first constructor call logs.
     */
    private static boolean infoLogged = false;

    private static Logger logger = Logger.getLogger(TextMetrics.class);

    public static boolean isInternalMetrics() {
        boolean b = SystemWrapper.isAndroid() || ! SystemWrapper.isJSharp();
        // the line.break property overrides the platform default
        String lineBreak = EvsavoReports.getProperty("line.break");
        // A null or empty property leaves the platform default in place.
        if (lineBreak != null && lineBreak.length() > 0) {
            if (lineBreak.equals("internal"))
                b = true;
            else if (lineBreak.equals("external"))
                b = false;
        }
        return b;
    }

    public TextMetrics(int flags) {
        // 1 always uses the internal measurer, 0 only when internal metrics are selected
        if ((flags == 1) || (flags == 0 && isInternalMetrics()))
            measurer = new ITextFontMeasurer();
        else
            measurer = new JavaTextLayoutEngine();

        // The logged message follows isInternalMetrics and the platform, not the measurer that
        // flags chose, so with flags 1 it can name other metrics than the ones in use.
        if (! infoLogged) {
            infoLogged = true;
            if (isInternalMetrics())
                logger.info("using Acme Docs internal text metrics");
            else if (SystemWrapper.isJSharp())
                logger.info("using .NET text metrics");
            else
                logger.info("using java text metrics");
        }
    }

    public void reset()
    {
        measurer.reset();
    }

    public String resolveFont(String fontName, String style)
    {
        return measurer.selectFallbackFont(fontName, style);
    }

    public ParaFormatter getMetrics() {
        return measurer.createParaFormatter();
    }

    public BoxStyle loadFont(String attrib, String fontName, float fontSize, int flags) throws IOException, OutputLimitationException {
        return measurer.getFontMetrics(attrib, fontName, fontSize, flags);
    }

    public float measureWidth(String s, float w,
                              int lang, int mod, String modName,
                              boolean justify) throws IOException, OutputLimitationException {
        return measurer.measureWidth(s, w, lang, mod, modName, justify);
    }
}
