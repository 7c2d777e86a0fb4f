/*
 * Measures text through one of two engines chosen per instance from the "line.break" property.
 * Exactly "internal" selects ItextFormatEngine, and any other value, or no value, selects
 * TextMeasurer. Every public method delegates to the chosen engine through the ValueResolver
 * field. The first construction also logs which kind of metrics is in use.
 */
package net.evsavo.xmlreport;

import pdf.itext.ItextFormatEngine;

import java.io.IOException;

import net.evsavo.env.TextMeasurer;
import net.evsavo.env.SystemWrapper;

import org.apache.log4j.Logger;

/**
 * The TextMetricsService measures text, using either the internal text metrics or the
 * platform's text metrics (set by the "line.break" property).
 */
public class TextMetricsService {
    private ValueResolver engine;
    /**
     * Static, so the engine message is logged only by the first construction, not once per
     * instance.
     */
    private static boolean loggedEngine = false;
    private static Logger log = Logger.getLogger(TextMetricsService.class);

    /**
     * Instantiates a new text metrics service.
     */
    public TextMetricsService() {
        String param = LocaleUtil.getProperty("line.break");
        // The comparison is case-sensitive. An Evsavo value is trimmed by getProperty before it is
        // compared, and a system property value is not.
        boolean internal = param != null && param.equals("internal");

        if (internal) {
            engine = new ItextFormatEngine();
        }
        else
        {
            engine = new TextMeasurer();
        }

        if (!loggedEngine) {
            loggedEngine = true;
            // The .NET and java messages differ only in the log text; both use the TextMeasurer
            // engine.
            if (internal)
                log.info("using Evsavo Reports internal text metrics");
            else if (SystemWrapper.isJSharp())
                log.info("using .NET text metrics");
            else
                log.info("using java text metrics");
        }
    }

    /**
     * Obtain the font for a family name.
     *
     * @param family the family
     * @return the font
     */
    public ReportRenderer getFont(String family) {
        return engine.lookup(family);
    }

    /**
     * Measure text.
     *
     * @param family the family
     * @param text   the text
     * @param size   the size
     * @param style  the style
     * @return the text metrics
     * @throws IOException Thrown in case of an I/O error.
     */
    public TextMetrics measureText(String family, String text, float size, int style)
            throws IOException {
        // The text is passed second here, while measureWidth passes it last, matching each engine
        // method's parameter order.
        return engine.createValue(family, text, size, style);
    }

    /**
     * Measure the width of the given text.
     *
     * @param family the family
     * @param size   the size
     * @param style  the style
     * @param text   the text
     * @return the width
     * @throws IOException Thrown in case of an I/O error.
     */
    public float measureWidth(String family, float size, int style, String text)
            throws IOException {
        // Returns only the width, without building a TextMetrics object.
        return engine.computeFloat(family, size, style, text);
    }
}
