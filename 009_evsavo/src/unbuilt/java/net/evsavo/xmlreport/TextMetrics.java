/*
 * Reports which text-measuring backend is in use and forwards every layout and measuring request
 * to one PageRenderer, a FontSubstitutor created per instance. useInternalMetrics defaults to
 * internal metrics on Android or when SystemWrapper.isJSharp is false, and the line.break property
 * can force either choice. Only the first instance constructed logs the choice.
 */
package net.evsavo.xmlreport;

import java.io.IOException;

import net.evsavo.env.OutputLimitationException;
import net.evsavo.env.SystemWrapper;

import org.apache.log4j.Logger;

public class TextMetrics
{
    public static final int MODE_DEFAULT = 0;
    public static final int MODE_ALT = 1;
    public static final int MODE_THIRD = 2;

    private PageRenderer engine = new FontSubstitutor();

    private static boolean metricsLogged = false;
    private static Logger log = Logger.getLogger(TextMetrics.class);
    /**
     * Declared after log and metricsLogged so both are initialised before this constructor runs;
     * placed earlier, log would still be null when the constructor logs.
     */
    public static final TextMetrics DEFAULT = new TextMetrics(MODE_DEFAULT);

    public static boolean useInternalMetrics()
    {
        boolean internal = SystemWrapper.isAndroid() || !SystemWrapper.isJSharp();
        String text = EvsavoReports.getProperty("line.break");

        // Only the exact values internal and external change the default; any other value, an
        // empty one or a missing one keeps it.
        if (text != null && text.length() > 0)
        {
            if (text.equals("internal"))
                internal = true;
            else
            if (text.equals("external"))
                internal = false;
        }

        return internal;
    }

	public TextMetrics(int mode)
	{
        if (!metricsLogged)
        {
            metricsLogged = true;

            if (useInternalMetrics())
                log.info("using Evsavo Reports internal text metrics");
            else
            if (SystemWrapper.isJSharp())
                log.info("using .NET text metrics");
            else
                log.info("using java text metrics");
        }
	}

    public void reset()
    {
        engine.flush();
    }

    public String convertText(String value, String type)
    {
        return engine.resolveLink(value, type);
    }

    public TextLayout2 getLayout()
    {
        return engine.currentPosition();
    }

    public LineState layoutLine(String text, String face, float size, int style) throws IOException, OutputLimitationException
    {
        return engine.createSection(text, face, size, style);
    }

	public float measureString(String text, float size, int style, int limit, String trackerName, boolean force) throws IOException, OutputLimitationException
	{
        return engine.measureText(text, size, style, limit, trackerName, force);
    }

    public Boolean isSupported(String face)
    {
        return engine.hasFeature(face);
    }
}
