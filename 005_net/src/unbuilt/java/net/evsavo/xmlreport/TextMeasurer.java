package net.evsavo.xmlreport;

import java.io.IOException;

import net.evsavo.env.FontLineBreaker;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.env.SystemWrapper;

import org.apache.log4j.Logger;

/**
 * Supports measuring text using the platform API or our own text metrics (Evsavo Reports).
 * Call initialize() once, then wrapText for each string to wrap.
 */
public class TextMeasurer {
    private ReportOutput delegate;
    private static boolean logged = false;
    private static Logger logger = Logger.getLogger(TextMeasurer.class);

    /**
     * Should we use internal Evsavo line wrapping for text metrics.
     */
    public static boolean isInternalLineBreak() {
        // Default: internal metrics on Android, or on any platform that is not J#.
        boolean inside = SystemWrapper.isAndroid() || !SystemWrapper.isJSharp();
        final String alt = EvsavoReports.getProperty("line.break");
        // The line.break property overrides the platform default. Only the exact, case-sensitive
        // values "internal" and "external" count; others are ignored.
        if (alt != null && alt.length() > 0)
            if (alt.equals("internal"))
                inside = true;
            else if (alt.equals("external"))
                inside = false;
        return inside;
    }

    /**
     * Initialize internal text measurement tools.
     *
     * @param fontLoadMode 1 forces internal metrics; 0 uses internal metrics if isInternalLineBreak(); else external.
     */
    public TextMeasurer(int fontLoadMode) {
        // Any fontLoadMode other than 0 or 1 always selects FontLineBreaker.
        if (fontLoadMode == 1 || (fontLoadMode == 0 && isInternalLineBreak()))
            delegate = new ITextMeasurer();
        else
            delegate = new FontLineBreaker();

        // Static flag, so the choice is logged once per class load, not once per instance.
        if (!logged) {
            logged = true;
            // The logged text depends on isInternalLineBreak() and the platform, not on
            // fontLoadMode. It can therefore differ from the delegate chosen above.
            if (isInternalLineBreak())
                logger.info("using Evsavo Reports internal text metrics");
            else if (SystemWrapper.isJSharp())
                logger.info("using .NET text metrics");
            else
                logger.info("using java text metrics");
        }
    }

    /**
     * Initialize: clear any existing state of the measurer.
     */
    public void initialize() {
        // Call once before measuring so state from earlier text does not carry over.
        delegate.flush();
    }

    /**
     * Given an input string and a format, determine where to break the text into lines.
     *
     * @param inStr  String to wrap.
     * @param format The format.
     * @return wrapped string
     */
    public String wrapText(String inStr, String format) {
        return delegate.getProperty(inStr, format);
    }

    /*
     *  get the layout object
     */
    public ParaFormatter getLayout() {
        return delegate.getContext();
    }

    public float measureWidth(String inStr, float offset, int index, int lineWidth, String format, boolean invisible) throws IOException, OutputLimitationException
    {
        return delegate.computeWidth(inStr, offset,index,lineWidth,format,invisible);
    }

    public TextMetrics measure(String content, String fontFamilyName, float fontSize, int bold) throws IOException, OutputLimitationException {
        return delegate.openElement(content, fontFamilyName, fontSize, bold);
    }

}
