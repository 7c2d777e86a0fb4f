/*
 * Routes text measuring, font substitution and line layout calls to a text measurer engine, with
 * each method passing its arguments on unchanged. The first instance constructed logs which
 * metrics source applies, as decided by useInternalMetrics.
 */
package net.evsavo.xmlreport;

import java.io.IOException;

import net.evsavo.env.OutputLimitationException;
import net.evsavo.env.SystemWrapper;

import org.apache.log4j.Logger;

/**
 * A function for measuring text.
 */
public class TextMetrics2 {

    public static final int MODE_DEFAULT = 0;
    public static final int MODE_INTERNAL = 1;
    public static final int MODE_EXTERNAL = 2;

    private TextMeasurer engine = new PdfTextMeasurer();
    private static boolean metricsLogged = false;
    private static Logger log = Logger.getLogger(TextMetrics2.class);

    /**
     * Declared after log and metricsLogged so that static initialization has set both before this
     * constructor runs and writes its log line.
     */
    public static final TextMetrics2 DEFAULT = new TextMetrics2(MODE_DEFAULT);

    /**
     * The default is internal on Android or when not running on J#. A "line.break" value of
     * "internal" or "external" overrides it, and any other value keeps the default, so on J# the
     * property "internal" turns false into true.
     */
    public static boolean useInternalMetrics() {
        boolean useInternal = SystemWrapper.isAndroid() || !SystemWrapper.isJSharp();
        String lineBrk = EvsavoReports.getProperty("line.break");
        if (lineBrk != null && lineBrk.length() > 0) {
            if (lineBrk.equals("internal"))
                useInternal = true;
            else if (lineBrk.equals("external"))
                useInternal = false;
        }
        return useInternal;
    }

    public TextMetrics2(int mode) {
        // The flag is static, so the message is written once per class load, not once per
        // instance.
        if (! metricsLogged) {
            metricsLogged = true;
            if (useInternalMetrics())
                log.info("using Evsavo Reports internal text metrics");
            else if (SystemWrapper.isJSharp())
                log.info("using .NET text metrics");
            else
                log.info("using java text metrics");
        }

    }


    public void reset() {
        engine.clear();
    }

    public String substituteText(String fontname, String text) {
        return engine.pickFontForText(fontname, text);
    }

    public LineBreaker getLayout() {
        return engine.createRunMeasurer();
    }

    public TextMetrics layoutText(String text, String fontName, float fontSize, int fontType) throws IOException, OutputLimitationException {
        return engine.measureText(text, fontName, fontSize, fontType);
    }

    public float measureString(String fontName, float fontSize, int fontType, int style, String str, boolean trim) throws IOException, OutputLimitationException {
        return engine.measureWidth(fontName, fontSize, fontType, style, str, trim);
    }

    public Boolean isFontAvailable(String fontName) {
        return engine.hasFont(fontName);
    }
}
