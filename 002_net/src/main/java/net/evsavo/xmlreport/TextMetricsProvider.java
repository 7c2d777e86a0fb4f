/*
 * Picks a text measuring engine and forwards font lookups and measurements to it.
 * isInternalLineBreak chooses between the iText-backed engine and the Java one. The constructor
 * applies that choice and logs the engine kind on the first construction only. The three lookup
 * methods then simply delegate to the chosen engine.
 */
package net.evsavo.xmlreport;

import java.io.IOException;

import net.evsavo.env.FormatEngineJava;
import net.evsavo.env.SystemWrapper;
import net.evsavo.env.iText.FormatEngineIText;

import org.apache.log4j.Logger;

/**
 * <p>A class that generates text metrics for a canvas using a set of fonts.</p>
 */
public class TextMetricsProvider
{
    /**
     * The formatting engine used to calculate the sizes and fit pages.
     */
    private ValueResolver formatEngine;

    /**
     * true if we should run with the internal text metrics.
     */
    public static boolean isInternalLineBreak()
    {
        // Defaults to internal metrics everywhere except Windows. The line.break property then
        // overrides this, so on Windows a value of internal yields true, while any value other
        // than internal or external keeps the default.
        boolean internal = !SystemWrapper.isWindows();
        String lb = ReportLocale.getProperty("line.break");
        if (lb != null)
        {
            if (lb.equals("internal"))
                internal = true;
            else if (lb.equals("external"))
                internal = false;
        }

        return internal;
    }

    /**
     * Shared by all instances so that the engine choice is logged once, on the first construction.
     */
    private static boolean logged;

    public TextMetricsProvider()
    {
        if (isInternalLineBreak())
            formatEngine = new FormatEngineIText();
        else
            formatEngine = new FormatEngineJava();

        if (!logged)
        {
            logged = true;
            if (isInternalLineBreak())
                logger.info("using Quillmark Engine internal text metrics");
            else if (SystemWrapper.isJSharp())
                logger.info("using .NET text metrics");
            else
                logger.info("using java text metrics");
        }
    }

    public ReportCanvas getFont(String name)
    {
        return formatEngine.findNode(name);
    }

    public TextMetrics measureText(String text, String fontname, float fontsize, int fontstyle)
            throws IOException
    {
        return formatEngine.resolveObject(text, fontname, fontsize, fontstyle);
    }

    /**
     * The parameter order differs from measureText: the font name comes last here.
     */
    public float measureWidth(String text, float fontsize, int fontstyle, String name)
            throws IOException
    {
        return formatEngine.resolveSize(text, fontsize, fontstyle, name);
    }

	private static Logger logger = Logger.getLogger(net.evsavo.xmlreport.TextMetricsProvider.class);
}
